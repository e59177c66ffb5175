// Stand-in for PSPDFKit's com.pspdfkit.ui.PdfActivity (proprietary SDK, not served): a viewer
// activity that shows the configured layout, opens the document of its intent with pdfbox-android,
// hands it to onDocumentLoaded for the form flow, and saves it when the activity stops. It draws
// no pages.
package com.pspdfkit.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;

import java.io.IOException;

public class PdfActivity extends AppCompatActivity {

    static final String EXTRA_CONFIGURATION = "com.pspdfkit.ui.PdfActivity.CONFIGURATION";
    private static final String TAG = "PdfActivity";

    private PdfActivityConfiguration configuration;
    private PdfFragment pdfFragment;

    public static void showDocument(Context context, Uri uri, PdfActivityConfiguration configuration) {
        context.startActivity(PdfActivityIntentBuilder.fromUri(context, uri).configuration(configuration).build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.pspdfkit.internal.ContextProvider.setContext(getApplicationContext());
        configuration = (PdfActivityConfiguration) getIntent().getSerializableExtra(EXTRA_CONFIGURATION);
        if (configuration == null) {
            configuration = new PdfActivityConfiguration.Builder(this).build();
        }
        if (configuration.getLayout() != 0) {
            setContentView(configuration.getLayout());
        }
        Uri uri = getIntent().getData();
        final PdfDocument document;
        try {
            document = PdfDocumentLoader.openDocument(this, uri);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot open " + uri, e);
            finish();
            return;
        }
        // Handed over after onCreate has returned, as the real viewer loads documents in the background.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            pdfFragment = new PdfFragment(document);
            onSetActivityTitle(configuration, document);
            onDocumentLoaded(document);
        });
    }

    /** Null until the document is loaded. */
    public PdfFragment getPdfFragment() {
        return pdfFragment;
    }

    public void onDocumentLoaded(PdfDocument document) {
    }

    /** Called before the document is saved; false skips the save. */
    public boolean onDocumentSave(PdfDocument document, DocumentSaveOptions saveOptions) {
        return true;
    }

    public void onSetActivityTitle(PdfActivityConfiguration configuration, PdfDocument document) {
        String title = document.getPDDocument().getDocumentInformation().getTitle();
        setTitle(title != null && !title.isEmpty() ? title : String.valueOf(document.getUri().getLastPathSegment()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pdfFragment != null) {
            PdfDocument document = pdfFragment.getDocument();
            DocumentSaveOptions options = new DocumentSaveOptions(null, null, true, null);
            if (onDocumentSave(document, options)) {
                try {
                    document.saveIfModified(options);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot save " + document.getUri(), e);
                }
            }
        }
    }
}
