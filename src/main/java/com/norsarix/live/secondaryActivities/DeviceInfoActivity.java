/*
 * Single-page device statistics screen built on BaseSlideActivity. Its tab set comes from
 * onTabSaved, and onStop records the selected tab in memory and in prefs. As the dialog listener,
 * it runs the same purge confirmation flow as the controls screen: a confirmed type 6 sends the
 * device's handler a message, directly if oxygen is enabled and otherwise after a type 5
 * confirmation. Cancelling type 5 resets the purge.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.norsarix.PreferenceStore;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.components.viewpagers.FragmentPage;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.helper.AlertDialogFragment;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.StatsFragment;

/**
 * <h1>Info Activity</h1>
 */
public class DeviceInfoActivity extends BaseSlideActivity implements AlertDialogFragment.AlertDialogListener {

    public DeviceInfoActivity() {
        super(StatsFragment.newInstance(false, R.string.fragment_name_stats), R.string.fragment_name_stats);
    }

    @Override
    protected void onTabSaved() {

        // With only one page, the saved index normally refers to the stats page.
        setFragments(PreferenceStore.INSTANCE.lastDeviceInfoTab
                , new FragmentPage(StatsFragment.newInstance(false, R.string.fragment_name_stats), getString(R.string.fragment_name_stats), R.drawable.ic_stats_svg));
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {

        if(dialog.getArguments() != null) {

            int dialogType = dialog.getArguments().getInt("DialogType");
            int targetId = dialog.getArguments().getInt("Item");
            final DeviceSession target = DeviceTracker.INSTANCE.getDeviceById(targetId);

            // Unlike the controls screen, this checks isAutoCmdRunning on the device session
            // itself rather than on the tracker. The null check on target comes first, so the call
            // never runs on a missing session.
            if(dialogType == 5 && target != null && target.isAutoCmdRunning()) { //purge process active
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

                    // Devices with oxygen enabled skip the preparation prompt. The others must
                    // confirm a type 5 dialog, whose positive button sends the same handler
                    // message below.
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

        // The entry edge comes from the "ScreenSideTouching" extra, defaulting to 0.
        setScreenSide(getIntent().getIntExtra("ScreenSideTouching", 0), true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(tabLayout != null) {

            PreferenceStore.INSTANCE.lastDeviceInfoTab = tabLayout.getSelectedTabPosition();

            PreferenceStore.INSTANCE.putIntPref(KaneApp.appContext, "lastDeviceInfoTabPref", tabLayout.getSelectedTabPosition());
        }
    }
}
