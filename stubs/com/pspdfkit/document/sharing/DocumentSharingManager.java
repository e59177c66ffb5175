// Stand-in for PSPDFKit's com.pspdfkit.document.sharing.DocumentSharingManager (proprietary SDK,
// not served): writes a processed (flattened) copy of the document with pdfbox-android and hands
// it to other apps through the app's FileProvider and an Android chooser.
package com.pspdfkit.document.sharing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.processor.PdfProcessor;
import com.pspdfkit.document.processor.PdfProcessorTask;

import java.io.File;
import java.io.IOException;

public class DocumentSharingManager {

    public static void shareDocument(Context context, PdfDocument document, ShareAction action, SharingOptions options) {
        try {
            String name = document.getUri().getLastPathSegment();
            if (name == null || !name.toLowerCase().endsWith(".pdf")) {
                name = "document.pdf";
            }
            File dir = new File(context.getFilesDir(), "shared");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File copy = new File(dir, new File(name).getName());
            PdfProcessorTask task = PdfProcessorTask.fromDocument(document);
            if (options != null && options.processingMode != null) {
                task.changeAllAnnotations(options.processingMode);
            }
            PdfProcessor.processDocument(task, copy);

            Uri uri = shareUri(context, copy);
            Intent intent = new Intent(action.action);
            if (action == ShareAction.SEND) {
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setDataAndType(uri, "application/pdf");
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, null);
            if (!(context instanceof android.app.Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (IOException e) {
            Log.e("DocumentSharing", "Could not share the document", e);
        }
    }

    /** A content address from the app's own FileProvider, as the receiving app cannot read our files. */
    private static Uri shareUri(Context context, File file) throws IOException {
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                for (ProviderInfo p : providers) {
                    if (FileProvider.class.getName().equals(p.name)) {
                        return FileProvider.getUriForFile(context, p.authority, file);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            throw new IOException("The shared copy has no content address: " + file, e);
        }
        throw new IOException("No FileProvider is declared for sharing " + file);
    }
}
