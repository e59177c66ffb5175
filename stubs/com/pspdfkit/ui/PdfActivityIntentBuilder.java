// Stand-in for PSPDFKit's com.pspdfkit.ui.PdfActivityIntentBuilder (proprietary SDK, not served):
// the intent that opens a document in a PdfActivity (or subclass) with a configuration.
package com.pspdfkit.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;

public class PdfActivityIntentBuilder {

    private final Context context;
    private final Uri uri;
    private PdfActivityConfiguration configuration;
    private Class<? extends PdfActivity> activityClass = PdfActivity.class;

    private PdfActivityIntentBuilder(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /** Only the first document is opened; this viewer shows one document at a time. */
    public static PdfActivityIntentBuilder fromUri(Context context, Uri... uris) {
        return new PdfActivityIntentBuilder(context, uris[0]);
    }

    public PdfActivityIntentBuilder configuration(PdfActivityConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public PdfActivityIntentBuilder activityClass(Class<? extends PdfActivity> activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, activityClass);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (configuration != null) {
            intent.putExtra(PdfActivity.EXTRA_CONFIGURATION, configuration);
        }
        return intent;
    }
}
