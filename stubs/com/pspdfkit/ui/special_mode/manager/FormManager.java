// Stand-in for PSPDFKit's com.pspdfkit.ui.special_mode.manager.FormManager (proprietary SDK, not
// served): the listener types for taps on, and selection of, form elements in the viewer.
package com.pspdfkit.ui.special_mode.manager;

import com.pspdfkit.forms.FormElement;

public interface FormManager {

    interface OnFormElementClickedListener {
        boolean onFormElementClicked(FormElement formElement);

        default boolean isFormElementClickable(FormElement formElement) {
            return true;
        }
    }

    interface OnFormElementSelectedListener {
        void onFormElementSelected(FormElement formElement);

        default boolean onPrepareFormElementSelection(FormElement formElement) {
            return true;
        }
    }

    interface OnFormElementDeselectedListener {
        void onFormElementDeselected(FormElement formElement, boolean reenableEditing);
    }
}
