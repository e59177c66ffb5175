package com.norsarix.pdf.certificates.uk;

import com.pspdfkit.ui.e5.b.c_2;
import com.pspdfkit.ui.e5.b.d_2;
import com.pspdfkit.v.t;

/**
 * Forwards taps to onFieldClicked; a true return means the tap was handled.
 */
public final class FieldClickListener implements d_2.a {
    public final LandlordFlowActivity activity;

    public FieldClickListener(LandlordFlowActivity landlordFlowActivity) {
        this.activity = landlordFlowActivity;
    }

    @Override
    public boolean isFormElementClickable(t pdfFormElement) {
        return c_2.a(this, pdfFormElement);
    }

    @Override
    public final boolean onFormElementClicked(t pdfFormElement) {
        return this.activity.onFieldClicked(pdfFormElement);
    }
}
