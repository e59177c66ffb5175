// Stand-in for PSPDFKit's com.pspdfkit.forms.FormOption (proprietary SDK, not served): one option
// of a choice field (label shown, value exported).
package com.pspdfkit.forms;

public class FormOption {

    private final String label;
    private final String value;

    FormOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }
}
