// Stand-in for PSPDFKit's com.pspdfkit.forms.ChoiceFormElement (proprietary SDK, not served): the
// options of a pdfbox-android list or combo box and which of them are chosen.
package com.pspdfkit.forms;

import com.pspdfkit.annotations.WidgetAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDChoice;

import java.util.ArrayList;
import java.util.List;

public class ChoiceFormElement extends FormElement {

    ChoiceFormElement(FormField formField, WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    public List<FormOption> getOptions() {
        PDChoice choice = (PDChoice) pdField();
        List<String> labels = choice.getOptionsDisplayValues();
        List<String> values = choice.getOptionsExportValues();
        List<FormOption> options = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            options.add(new FormOption(labels.get(i), i < values.size() ? values.get(i) : labels.get(i)));
        }
        return options;
    }

    public List<Integer> getSelectedIndexes() {
        PDChoice choice = (PDChoice) pdField();
        List<String> values = choice.getOptionsExportValues();
        List<Integer> selected = new ArrayList<>();
        for (String v : choice.getValue()) {
            int i = values.indexOf(v);
            if (i < 0) {
                i = choice.getOptionsDisplayValues().indexOf(v);
            }
            if (i >= 0) {
                selected.add(i);
            }
        }
        return selected;
    }
}
