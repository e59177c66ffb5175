// Stand-in for PSPDFKit's com.pspdfkit.forms.FormProvider (proprietary SDK, not served): the
// AcroForm of a document, read with pdfbox-android. Field and element objects are made once per
// document, so the same field is always the same object.
package com.pspdfkit.forms;

import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.document.PdfDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDChoice;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDComboBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDPushButton;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDRadioButton;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;

public class FormProvider {

    private final PdfDocument document;
    private Map<String, FormField> fields;

    public FormProvider(PdfDocument document) {
        this.document = document;
    }

    public List<FormField> getFormFields() {
        return new ArrayList<>(fields().values());
    }

    public FormField getFormFieldWithFullyQualifiedName(String name) {
        return fields().get(name);
    }

    public Single<List<FormElement>> getFormElementsAsync() {
        return Single.fromCallable(() -> {
            List<FormElement> out = new ArrayList<>();
            for (FormField f : fields().values()) {
                out.addAll(f.elements);
            }
            return out;
        });
    }

    public FormElement addFormElementToPage(String fullyQualifiedName, SignatureFormConfiguration configuration) {
        synchronized (document) {
            PDDocument doc = document.getPDDocument();
            PDAcroForm form = acroForm(doc);
            PDSignatureField field;
            try {
                field = new PDSignatureField(form);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            field.setPartialName(fullyQualifiedName);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            android.graphics.RectF r = configuration.boundingBox;
            widget.setRectangle(new PDRectangle(Math.min(r.left, r.right), Math.min(r.top, r.bottom),
                    Math.abs(r.right - r.left), Math.abs(r.bottom - r.top)));
            PDPage page = doc.getPage(configuration.pageIndex);
            widget.setPage(page);
            widget.setPrinted(true);
            try {
                page.getAnnotations().add(widget);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            form.getFields().add(field);
            document.markModified();
            fields = null;
            return fields().get(field.getFullyQualifiedName()).getFormElement();
        }
    }

    private static PDAcroForm acroForm(PDDocument doc) {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
        if (form == null) {
            form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
        }
        return form;
    }

    private Map<String, FormField> fields() {
        synchronized (document) {
            if (fields != null) {
                return fields;
            }
            Map<String, FormField> map = new LinkedHashMap<>();
            PDDocument doc = document.getPDDocument();
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
            if (form != null) {
                for (PDField pd : form.getFieldTree()) {
                    if (pd.getWidgets().isEmpty()) {
                        continue;
                    }
                    FormField field = field(pd);
                    for (PDAnnotationWidget w : pd.getWidgets()) {
                        int page = w.getPage() != null ? doc.getPages().indexOf(w.getPage()) : pageOf(doc, w);
                        field.elements.add(element(field, document.getAnnotationProvider().widget(w, pd, Math.max(page, 0))));
                    }
                    map.put(pd.getFullyQualifiedName(), field);
                }
            }
            fields = map;
            return map;
        }
    }

    private FormField field(PDField pd) {
        if (pd instanceof PDTextField) {
            return new TextFormField(document, pd, FormType.TEXT);
        } else if (pd instanceof PDChoice) {
            return new ChoiceFormField(document, pd, pd instanceof PDComboBox ? FormType.COMBOBOX : FormType.LISTBOX);
        } else if (pd instanceof PDSignatureField) {
            return new SignatureFormField(document, pd, FormType.SIGNATURE);
        } else if (pd instanceof PDCheckBox) {
            return new FormField(document, pd, FormType.CHECKBOX);
        } else if (pd instanceof PDRadioButton) {
            return new FormField(document, pd, FormType.RADIOBUTTON);
        } else if (pd instanceof PDPushButton) {
            return new FormField(document, pd, FormType.PUSHBUTTON);
        }
        return new FormField(document, pd, FormType.UNKNOWN);
    }

    private static FormElement element(FormField field, com.pspdfkit.annotations.WidgetAnnotation widget) {
        switch (field.type) {
            case TEXT:
                return new TextFormElement(field, widget);
            case CHECKBOX:
                return new CheckBoxFormElement(field, widget);
            case COMBOBOX:
            case LISTBOX:
                return new ChoiceFormElement(field, widget);
            case SIGNATURE:
                return new SignatureFormElement(field, widget);
            default:
                return new FormElement(field, widget);
        }
    }

    private static int pageOf(PDDocument doc, PDAnnotationWidget widget) {
        for (int i = 0; i < doc.getNumberOfPages(); i++) {
            try {
                for (com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation a : doc.getPage(i).getAnnotations()) {
                    if (a.getCOSObject() == widget.getCOSObject()) {
                        return i;
                    }
                }
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }
}
