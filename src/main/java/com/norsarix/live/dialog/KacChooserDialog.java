/*
 * Shows a non-cancelable chooser that lets the user pick one ProbeSnapshot for a tracked device
 * and reports the outcome to the device tracker. newInstance packs the device index, the snapshot
 * list and the initial Accept state into the fragment arguments, and onCreateDialog reads them
 * back, resolves the DeviceSession and builds a themed alert with the list, title, message and
 * Accept/Cancel buttons. Picking a row stores the snapshot in the device's matchedKac and enables
 * Accept. Accept or Cancel then posts message 39 on the tracker handler with the device id and a
 * result code, and writes a "Stage 3b" log line.
 */
package com.norsarix.live.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsarix.CertificateConfig;
import com.norsarix.components.KaneApp;
import com.norsarix.components.ThemedAlertDialog;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.i.sensor.ProbeSnapshot;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.dialog.AlertDialogBase;
import com.norsarix.dialog.BaseDialogFragment;
import com.norsarix.live.AppLog;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.live.view.KacChooserAdapter;

import java.util.ArrayList;

/**
 * Create it through newInstance, because onCreateDialog takes the device and list only from the
 * arguments, and the click handlers dereference the device it resolves.
 */
public class KacChooserDialog extends BaseDialogFragment {

    /**
     * Static, so every newInstance call replaces it. onKacItemSelected writes "choice" into
     * the fragment's own arguments, not into this field.
     */
    private static Bundle dialogArgs;

    /**
     * Resolved from DeviceTracker in onCreateDialog. The list handler writes matchedKac into it,
     * and the button handlers read its id and processing result.
     */
    private DeviceSession device;
    /**
     * Built on each onCreateDialog call and handed out through the getDialog override.
     */
    private AlertDialogBase dialog;

    private ArrayList<ProbeSnapshot> kacList;
    /**
     * Initial enabled state of Accept, read back from the arguments so a recreated dialog matches
     * the last list pick.
     */
    private boolean choice = false;

    /**
     * deviceIndex is the tracker's index, which onCreateDialog turns back into a DeviceSession.
     * The fragment is made non-cancelable so back or outside taps cannot close it without a result
     * message.
     */
    public static KacChooserDialog newInstance(int deviceIndex, ArrayList<ProbeSnapshot> kacList) {
        KacChooserDialog f = new KacChooserDialog();

        dialogArgs = new Bundle();
        dialogArgs.putInt("kaneDevice", deviceIndex);
        dialogArgs.putParcelableArrayList("kacList", kacList);
        // f.choice still holds its default false here, so a fresh dialog opens with Accept
        // disabled.
        dialogArgs.putBoolean("choice", f.choice);

        f.setArguments(dialogArgs);
        f.setCancelable(false);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments, device and kacList keep their null defaults.
        if (getArguments() != null) {
            int deviceIndex = getArguments().getInt("kaneDevice");
            this.device = DeviceTracker.INSTANCE.getDeviceFromIndex(deviceIndex);
            this.kacList = getArguments().getParcelableArrayList("kacList");
            this.choice = getArguments().getBoolean("choice");
        }

        dialog = new ThemedAlertDialog(KaneLive.instance, R.style.KaneThemeAlertDialog);
        LayoutInflater inflater = (LayoutInflater) KaneLive.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Reuses the fragment's view if there is one; otherwise it inflates the chooser layout
            // without a parent.
            View dialogView = (getView() != null) ? getView() : inflater.inflate(R.layout.dialog_kac_chooser, null);

            dialog.setView(dialogView);

            ListView listView = dialogView.findViewById(R.id.listView_kacChooser);
            {
                KacChooserAdapter itemAdapter = new KacChooserAdapter(KaneApp.appContext, kacList);
                listView.setAdapter(itemAdapter);
            }

            // An empty title string means no title is set and the whole top panel is hidden
            // further down.
            boolean mute = org.apache.commons.lang3.StringUtils.isEmpty(getString(R.string.title_kac_chooser));

            ImageToggleView mainLogo = dialogView.findViewById(R.id.kane_icon);
            if (mainLogo != null) {
                mainLogo.setImage(R.drawable.ic_question_mark_svg);
            }

            if (!mute) {
                TextView titleView = dialogView.findViewById(R.id.kane_alertTitle);
                if (titleView != null) {
                    titleView.setText(getString(R.string.title_kac_chooser));
                    // The bold typeface is used only after CertificateConfig is initialized; until
                    // then the layout's font stays.
                    if (CertificateConfig.INSTANCE.initialized) {
                        titleView.setTypeface(CertificateConfig.INSTANCE.boldTypeface, Typeface.NORMAL);
                    }
                }
            }

            TextView subTitleView = dialogView.findViewById(R.id.kane_message);
            if (subTitleView != null) {
                subTitleView.setText(getString(R.string.dialog_kac_chooser));
            }

            if (mute) {
                LinearLayout topPanel = dialogView.findViewById(R.id.kane_topPanel);
                if (topPanel != null) {
                    topPanel.setVisibility(View.GONE);
                }
            }

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, KaneApp.appContext.getString(R.string.button_accept),
                    (alertDialog, whichButton) -> onAcceptClicked(alertDialog, whichButton));

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, KaneApp.appContext.getString(R.string.dialog_option_cancel),
                    (alertDialog, whichButton) -> onCancelClicked(alertDialog, whichButton));

            // Set on the alert as well as on the fragment, so neither layer can be dismissed
            // without a button.
            dialog.setCancelable(false);

            dialog.show();

            // Fetched after show, then enabled only if a choice was already recorded in the
            // arguments.
            final Button buttonOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            buttonOK.setEnabled(choice);

            // Handle list box selector state.
            listView.setOnItemClickListener((parent, view, position, id) ->
                    onKacItemSelected(buttonOK, parent, view, position, id));
        }

        return dialog;
    }

    /**
     * Stores the picked item on the device, and a null item disables Accept again. The flag also
     * goes into this dialog's arguments so that a recreated dialog restores the button state.
     */
    private void onKacItemSelected(Button buttonOK, AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter item at the clicked position replaces any earlier match, so the last click
        // wins.
        device.matchedKac = (ProbeSnapshot) adapterView.getAdapter().getItem(position);
        if (device.matchedKac != null) {
            buttonOK.setEnabled(true);
            getArguments().putBoolean("choice", true);
        } else {
            buttonOK.setEnabled(false);
            getArguments().putBoolean("choice", false);
        }
    }

    /**
     * The result code in arg2 depends on processExistingKac. A true result sends 3 (connected); a
     * false one sends 0 and logs that nothing was chosen.
     */
    private void onAcceptClicked(DialogInterface dialog, int whichButton) {
        if (device.processExistingKac()) {
            DeviceTracker.INSTANCE.getHandler().obtainMessage(39, device.getDeviceId(), 3).sendToTarget();
            AppLog.getInstance().log(16, "Stage 3b: Connected using '" + device.matchedKac.getName() + "' ID: " + device.matchedKac.getUnit());

            // A positive process code adds a second message with code 5 after code 3. For example,
            // a code of 2 sends (39, id, 3) and then (39, id, 5).
            if (device.getKacProcessCode() > 0) {
                DeviceTracker.INSTANCE.getHandler().obtainMessage(39, device.getDeviceId(), 5).sendToTarget();
                AppLog.getInstance().log(16, "Stage 3b: Connection failure - KAC process error " + device.getKacProcessCode());
            }
        } else {
            DeviceTracker.INSTANCE.getHandler().obtainMessage(39, device.getDeviceId(), 0).sendToTarget();
            AppLog.getInstance().log(16, "Stage 3b: No KAC chosen");
        }
    }

    private void onCancelClicked(DialogInterface dialog, int whichButton) {
        // Code -1 tells the handler the user cancelled, which is distinct from 0 for "no KAC
        // chosen".
        DeviceTracker.INSTANCE.getHandler().obtainMessage(39, device.getDeviceId(), -1).sendToTarget();
        AppLog.getInstance().log(16, "Stage 3b: User cancelled");
    }

    /**
     * Returns the alert built in onCreateDialog instead of the base fragment's dialog; it is null
     * until that method has run.
     */
    @Override
    public AlertDialogBase getDialog() {
        return dialog;
    }
}
