/*
 * Forwards each tapped form element to LandlordFlowActivity.onFieldClicked. A true return consumes
 * the tap, and a false return leaves it to the viewer. Clickability keeps the interface default.
 */
package com.norsarix.pdf.certificates.uk;

import com.pspdfkit.forms.FormElement;
import com.pspdfkit.ui.special_mode.manager.FormManager;

public final class FieldClickListener implements FormManager.OnFormElementClickedListener {
    public final LandlordFlowActivity activity;

    public FieldClickListener(LandlordFlowActivity landlordFlowActivity) {
        this.activity = landlordFlowActivity;
    }

    @Override
    public boolean isFormElementClickable(FormElement pdfFormElement) {
        return FormManager.OnFormElementClickedListener.super.isFormElementClickable(pdfFormElement);
    }

    @Override
    public final boolean onFormElementClicked(FormElement pdfFormElement) {
        return this.activity.onFieldClicked(pdfFormElement);
    }
}
