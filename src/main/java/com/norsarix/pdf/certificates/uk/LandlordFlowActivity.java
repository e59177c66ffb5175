/*
 * Runs a form-filling flow on a loaded PDF in which chosen text fields are filled from a connected
 * device and the user can take photos by advancing the page. Once the document loads, it builds
 * two lists of form elements. Special fields are named in the launching intent; tapping one starts
 * a device insert or offers to clear it. Sensitive fields are those filled by insert; their names
 * persist in preferences and are saved in onDestroy. Taps, selections and deselections reach it
 * through listeners registered in onDocumentLoaded, and dialog answers of type 1 either close the
 * screen or reconnect a device.
 */
package com.norsarix.pdf.certificates.uk;

import android.os.Bundle;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.norsarix.PreferenceStore;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.helper.AlertDialogFragment;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.pdf.KanePdfFlowActivity;
import com.norsarix.util.Logger;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.forms.FormField;
import com.pspdfkit.forms.TextFormElement;

import java.util.ArrayList;

public class LandlordFlowActivity extends KanePdfFlowActivity implements AnnotationProvider.OnAnnotationUpdatedListener {

    /**
     * Elements filled from the device; their names are stored as one comma-separated preference
     * under "landlordSensitiveList".
     */
    private ArrayList<FormElement> sensitiveFields;
    /**
     * Elements named in the "landlordSpecialList" intent extra; handleFieldTap consumes any tap on
     * one of them.
     */
    private ArrayList<FormElement> specialFields;

    private void loadSensitiveFields() {

        sensitiveFields = new ArrayList<>();

        String s = PreferenceStore.INSTANCE.getStringPref(this, "landlordSensitiveList");

        String[] sa = null;

        // A null or empty preference leaves the list empty. Each name adds at most one element,
        // from the first form field whose name matches ignoring case, and an element already
        // listed is skipped.
        if(s != null && s.length() > 0) {
            sa = s.split(",");
        }

        if(sa != null) {

            for (String value : sa) {

                for (FormField aField : formFields) {

                    if (aField.getName().equalsIgnoreCase(value) && !sensitiveFields.contains(aField.getFormElement())) {
                        sensitiveFields.add(aField.getFormElement());
                        break;
                    }
                }
            }
        }
    }

    private void saveSensitiveFields() {

        if(sensitiveFields != null) {

            final StringBuilder sb = new StringBuilder();

            for(FormElement f : sensitiveFields) {
                // Each name is followed by a comma, as in "Name,Address,"; String.split drops the
                // trailing empty piece when the list is loaded again.
                sb.append(f.getName()).append(",");
            }

            PreferenceStore.INSTANCE.putStringPref(this, "landlordSensitiveList", sb.toString());
        }
    }

    private void onShareFabClick(View view) {

        // advancePage runs 200 ms after the click, on the main handler.
        mainHandler.postDelayed( () -> advancePage(), 200 );
    }

    private void insertFieldData(FormElement f) {

        final DeviceSession d = currentDevice;

        // Inserting needs a connected device; otherwise a toast shows the no-longer-connected
        // message with the Continue button's label.
        if (d != null && d.isConnected()) {

            // Message 44 goes to the device's handler with the device id as arg1 and the element
            // as obj.
            final Message insertMessage = currentDevice.getHandler().obtainMessage(44, currentDevice.getDeviceId(), 0, f);
            insertMessage.sendToTarget();

            if (!sensitiveFields.contains(f)) {
                sensitiveFields.add(f);
            }

            // After sending, the element is recorded as sensitive and its annotation unlocked so
            // it can take the device's text.
            setAnnotationLocked(f.getAnnotation(), false);

            logInsertEnd();
        }
        else {
            UiMessages.showToastText(String.format(getString(R.string.message_no_longer_connected_continue), getString(R.string.button_continue)));
        }
    }

    private void logInsertEnd() {

        Logger.debug("LLFlow", "End insert process");
    }

    private void loadSpecialFields() {

        specialFields = new ArrayList<>();

        final ArrayList<String> arrayList = getIntent().getStringArrayListExtra("landlordSpecialList");

        if(arrayList != null) {

            for (String value : arrayList) {

                for (FormField aField : formFields) {

                    if (aField.getName().equalsIgnoreCase(value) && !specialFields.contains(aField.getFormElement())) {
                        specialFields.add(aField.getFormElement());
                        break;
                    }
                }
            }
        }
    }

    private void advancePage() {

        if (getPdfFragment() != null) {

            // Jumps with animation to the page in getPageIndex2, which is 1 after loading. The
            // photo waits 300 ms when the page actually changed, as from page 0, and is taken at
            // once when already on that page.
            final int wasPageIndex = getPdfFragment().getPageIndex();

            getPdfFragment().setPageIndex(getPageIndex2(), true);

            takePhoto(wasPageIndex == getPageIndex2() ? 0L : 300L);
        }
    }

    /**
     * Assumes the field is a text element. Empties it, locks it again and forgets it.
     */
    private void clearSensitiveField(FormElement field, View view) {

        final TextFormElement tff = (TextFormElement) field;
        tff.setText("");

        setAnnotationLocked(field.getAnnotation(), true);

        sensitiveFields.remove(field);
    }

    private boolean handleFieldTap(FormElement f) {

        // A special field with no text starts a device insert, and one with text shows a snackbar
        // whose Clear action empties it. The tap is consumed either way, while other fields
        // dismiss pending messages and return false so the viewer handles them.
        if (specialFields.contains(f)) {

            // The cast assumes that every special field is a text element.
            final TextFormElement tff = (TextFormElement) f;

            if(tff.getText() == null || tff.getText().length() == 0) {
                insertFieldData(f);
            }
            else {

                UiMessages.showSnackbarWithAction(multiActionFab,
                        R.string.message_pdf_field_sensitive_data,
                        R.string.button_clear, R.color.dialogAccentColour, view -> {

                            clearSensitiveField(f, view);

                        });
            }

            return true;
        }

        UiMessages.dismissSnackbar();
        UiMessages.cancelToast();

        return false;
    }

    private void setSelectedField(FormElement field) {
        selectedFormElement = field;
    }

    /**
     * Clears selectedFormElement only if it still holds this element.
     */
    private void onFieldDeselected(FormElement field, boolean selected) {

        if(selectedFormElement == field) {
            selectedFormElement = null;
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        super.onNegativeClick(dialog);

        if(dialog != null) {
            if (dialog.getArguments() != null) {
                // A negative answer to a type 1 dialog closes the activity, sliding it out to the
                // bottom.
                if (dialog.getArguments().getInt("DialogType") == 1) {
                    overridePendingTransition(0, R.anim.exit_to_bottom);
                    finish();
                }
            }
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        super.onPositiveClick(dialog);

        if(dialog != null) {
            if(dialog.getArguments() != null) {

                final int type = dialog.getArguments().getInt("DialogType");
                // Item holds a device id. When no device has it, the current device is
                // reconnected instead.
                final int key = dialog.getArguments().getInt("Item");

                if (type == 1 && dialog instanceof AlertDialogFragment) {

                    final DeviceTracker dt = DeviceTracker.INSTANCE;
                    final DeviceSession dc = dt.getDeviceById(key);

                    if(dc != null) {
                        dt.reconnectDevice(dc);
                    }
                    else {
                        dt.reconnectDevice(currentDevice);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the sensitive names for the next session; when the document never loaded the
        // list is null and nothing is written.
        saveSensitiveFields();
    }

    @Override
    public void onDocumentLoaded(final PdfDocument document) {

        // The load methods below read formFields, so they run after the superclass has handled the
        // document.
        super.onDocumentLoaded(document);

        // Page 1 becomes the target of advancePage.
        setPageIndex2(1);

        refreshImageAttachments(document.getAnnotationProvider());

        loadSensitiveFields();

        loadSpecialFields();

        final boolean hasCamera = hasCamera();

        // Without a camera the photo button is disabled and hidden; with one it gets the add-photo
        // icon, and a click advances the page before taking a photo.
        if(!hasCamera) {

            multiActionEnabled = false;
            multiActionFab.setEnabled(false);
            multiActionFab.setVisibility(View.GONE);
        }
        else {

            multiActionEnabled = true;

            multiActionFab.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_add_a_photo_black_24dp));
            multiActionFab.setOnClickListener(this::onShareFabClick);
        }

        // Listeners are attached only when the fragment exists; without them, taps on special
        // fields are not intercepted.
        if( getPdfFragment() != null) {
            getPdfFragment().addOnFormElementClickedListener(new FieldClickListener(this));
            getPdfFragment().addOnFormElementSelectedListener(new FieldSelectionListener(this));
            getPdfFragment().addOnFormElementDeselectedListener((pdfFormElement, aBoolean) -> onFieldDeselected(pdfFormElement, aBoolean));
        }

        addLocationStamp();
    }

    @Override
    public void onConnectionStatus(DeviceSession deviceController, int timestamp) {
        super.onConnectionStatus(deviceController, timestamp);
    }

    /**
     * @param p The tapped field
     * @return Tapped field was handled
     */
    public boolean onFieldClicked(FormElement p) {
        return handleFieldTap(p);
    }

    /**
     * @param p The selected field
     */
    public void onFieldSelected(FormElement p) {
        setSelectedField(p);
    }
}
