/*
 * Viewer whose custom button shares the document; the listener is set before the superclass
 * handles the loaded document.
 */
package com.norsarix.pdf;

import android.view.View;

import com.pspdfkit.document.PdfDocument;

public class KanePDFNoSignActivity extends KanePdfFlowActivity {

    private void onShareClick(View view) {
        shareDocument();
    }

    @Override
    public void onDocumentLoaded(final PdfDocument document) {

        setCustomClickListener( view -> onShareClick(view) );
        super.onDocumentLoaded(document);
    }
}
