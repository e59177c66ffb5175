package com.norsarix.pdf.certificates.uk;

import com.pspdfkit.ui.e5.b.d_2;
import com.pspdfkit.ui.e5.b.e_2;
import com.pspdfkit.v.t;

/**
 * Forwards selections to the activity; preparing a selection is left to e_2.a.
 */
public final class FieldSelectionListener implements d_2.d_3 {
    public final LandlordFlowActivity activity;

    public FieldSelectionListener(LandlordFlowActivity landlordFlowActivity) {
        this.activity = landlordFlowActivity;
    }

    @Override
    public final void onFormElementSelected(t pdfFormElement) {
        this.activity.onFieldSelected(pdfFormElement);
    }

    @Override
    public boolean onPrepareFormElementSelection(t pdfFormElement) {
        return e_2.a(this, pdfFormElement);
    }
}
