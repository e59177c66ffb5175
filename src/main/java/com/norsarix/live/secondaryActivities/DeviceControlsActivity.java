/*
 * Tabbed device-controls screen with a controls page and a headers page, which follows device
 * connection events to refresh its UI. The listener is registered in onCreate and onRestart and
 * unregistered in onStop, each time only when tabLayout exists, so the registrations pair up
 * across stop and restart. Dialogs drive a purge flow: confirming type 6 sends the device's
 * handler a message straight away if oxygen is enabled, otherwise it first shows a type 5
 * confirmation. Confirming type 5 sends the same message, and cancelling it while the tracker's
 * auto command runs resets the purge.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.norsarix.PreferenceStore;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.components.viewpagers.FragmentPage;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.helper.AlertDialogFragment;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.BasicViewFragment;
import com.norsarix.live.devicepicker.ControlsFragment;
import com.norsarix.live.devicepicker.HeadersFragment;

/**
 * <h1>Controls Activity</h1>
 */
public class DeviceControlsActivity extends BaseSlideActivity implements AlertDialogFragment.AlertDialogListener, DeviceListener {

    /**
     * Last connection state seen by onConnectionStatus. It starts at 0, so an initial state of 0
     * does not trigger a refresh.
     */
    protected int selectedItem = 0;

    public DeviceControlsActivity() {
        super(BasicViewFragment.newInstance(false, R.layout.dialogfragment_tabbed, R.string.fragment_name_analyser_controls),
                R.string.fragment_name_analyser_controls);
    }

    @Override
    protected void onTabSaved() {

        // Restores the tab saved in onStop; index 0 is controls and 1 is headers.
        setFragments(PreferenceStore.INSTANCE.lastDeviceControlsTab,
                new FragmentPage(ControlsFragment.newInstance(false, R.string.fragment_name_analyser_controls), getString(R.string.fragment_name_analyser_controls), R.drawable.ic_controls_svg_1),
                new FragmentPage(HeadersFragment.newInstance(false, R.string.fragment_name_headers), getString(R.string.fragment_name_headers), R.drawable.ic_header_svg));
    }

    @Override
    public void onDisconnected() {
        //nothing to do here at the moment
    }

    @Override
    public void onVerificationChanged(DeviceSession item, boolean remoteChange) {
        refreshOnUiThread();
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {

        if(dialog.getArguments() != null) {

            int dialogType = dialog.getArguments().getInt("DialogType");
            int targetId = dialog.getArguments().getInt("Item");
            final DeviceTracker controller = DeviceTracker.INSTANCE;
            final DeviceSession target = controller.getDeviceById(targetId);

            // The cancel only resets the purge while the tracker's auto command is running and the
            // device id from the dialog's "Item" argument still resolves to a session.
            if(dialogType == 5 && controller.isAutoCmdRunning() && target != null) { //purge process active
                target.resetPurge();
            }
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {

        if(dialog.getArguments() != null) {

            int dialogType = dialog.getArguments().getInt("DialogType");
            int targetId = dialog.getArguments().getInt("Item");
            final DeviceSession target = DeviceTracker.INSTANCE.getDeviceById(targetId);

            if(dialogType == 6) {

                if (target != null) {

                    // This handler message is the same one sent when a type 5 confirmation is
                    // accepted. The type 5 dialog carries the device id as its item, so
                    // onPositiveClick and onNegativeClick can look the device up again.
                    if (target.isOxygenEnabled())
                        target.getHandler().obtainMessage(-1, targetId, 1, this).sendToTarget();
                    else
                        UiMessages.showDialogFragment(5, R.string.title_please_prepare, R.string.dialog_purge_user_asking, R.drawable.ic_warning_svg, R.string.dialog_option_continue, R.string.dialog_option_cancel, 0, 0, false, this, target.getDeviceId(), "purgeMessage");
                }

            } else if(dialogType == 5 && target != null) //resuming purge
                target.getHandler().obtainMessage(-1, targetId, 1, this).sendToTarget();
        }
    }

    @Override
    public void onNeutralClick(DialogFragment dialog) {
        //nothing to do here at the moment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActiveTabColour(R.color.focusColour);
        setInactiveTabColour(R.color.item_unselected);

        onTabSaved();

        setScreenSide(getIntent().getIntExtra("ScreenSideTouching", 0), true);

        // Registration depends on the same tabLayout check as the unregistration in onStop, which
        // keeps the two balanced.
        if(tabLayout != null)
            DeviceTracker.INSTANCE.registerDeviceConnectionListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if(tabLayout != null)
            DeviceTracker.INSTANCE.registerDeviceConnectionListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(tabLayout != null) {
            PreferenceStore.INSTANCE.lastDeviceControlsTab = tabLayout.getSelectedTabPosition();

            PreferenceStore.INSTANCE.putIntPref(KaneApp.appContext, "lastDeviceControlsTabPref", tabLayout.getSelectedTabPosition());
            // Unregistering while stopped means connection callbacks stop refreshing a hidden
            // screen, until onRestart registers again.
            DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(this);
        }
    }

    @Override
    public void onConnectionStatus(DeviceSession item, int state) {

        // Duplicate states are dropped. For example, states 2, 2, 3 cause refreshes only for the
        // first 2 and for 3.
        if(selectedItem == state)
            return;
        else
            selectedItem = state;

        refreshOnUiThread();
    }
}
