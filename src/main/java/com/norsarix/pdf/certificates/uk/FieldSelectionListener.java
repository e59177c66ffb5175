/*
 * Passes each selected form element to LandlordFlowActivity, which records it as
 * selectedFormElement. Deselection does not come here; the activity registers its own deselect
 * listener, which clears that reference only when it still matches.
 */
package com.norsarix.pdf.certificates.uk;

import com.pspdfkit.forms.FormElement;
import com.pspdfkit.ui.special_mode.manager.FormManager;

/**
 * Forwards selections to the activity; preparing a selection is left to the listener's default.
 */
public final class FieldSelectionListener implements FormManager.OnFormElementSelectedListener {
    public final LandlordFlowActivity activity;

    public FieldSelectionListener(LandlordFlowActivity landlordFlowActivity) {
        this.activity = landlordFlowActivity;
    }

    @Override
    public final void onFormElementSelected(FormElement pdfFormElement) {
        this.activity.onFieldSelected(pdfFormElement);
    }

    @Override
    public boolean onPrepareFormElementSelection(FormElement pdfFormElement) {
        return FormManager.OnFormElementSelectedListener.super.onPrepareFormElementSelection(pdfFormElement);
    }
}
