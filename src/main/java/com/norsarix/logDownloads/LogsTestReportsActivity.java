/*
 * Hosts the logs page in a sliding tab screen, routes results from log-source pickers to
 * LogCsvExporter's download dialogs, and turns the dialog's Cancel into a cancel request on the
 * device's log manager. It listens to DeviceTracker from create or restart until stop, refreshing
 * when a device's verification or connection state changes, and persists the selected tab on stop.
 */
package com.norsarix.logDownloads;

import android.content.Intent;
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
import com.norsarix.live.devicepicker.LogsFragment;

public class LogsTestReportsActivity extends BaseSlideActivity implements
        AlertDialogFragment.AlertDialogListener,
        DeviceListener,
        LogDownloadDialogFragment.LogDownloadListener
{
    /**
     * Holds the last connection state passed to onConnectionStatus and is used to skip repeated
     * notifications.
     */
    private int tabIndex = 0;

    public LogsTestReportsActivity()
    {
        super(LogsFragment.newInstance(false, R.string.fragment_name_logs), R.string.fragment_name_logs);
    }

    @Override
    protected void onTabSaved()
    {
        // Rebuilds the page list at the tab index last saved by onStop.
        setFragments(PreferenceStore.INSTANCE.logsTabIndex, new FragmentPage(LogsFragment.newInstance(false, R.string.fragment_name_logs), getString(R.string.fragment_name_logs), R.drawable.ic_download_svg));
    }

    @Override
    public void onVerificationChanged(DeviceSession device, boolean isCurrent)
    {
        refreshOnUiThread();
    }

    @Override
    public void onDownloadCancelRequested(LogDownloadDialogFragment dialog)
    {
        if (dialog.getArguments() != null)
        {
            // Reads the device index that LogDownloadDialogFragment.newInstance stored under
            // "kaneDevice".
            int deviceIndex = dialog.getArguments().getInt("kaneDevice", -1);
            DeviceSession device = DeviceTracker.INSTANCE.getDeviceFromIndex(deviceIndex);
            if (device != null)
            {
                // Only flags the cancel on the device's log manager; the snackbar tells the user
                // it is under way.
                device.getLogManager().requestCancel();
                UiMessages.showSnackbarText(this.getWindow().getDecorView(), getString(R.string.message_cancelling_process));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 12 and 100 differ only in the exporter entry point, with 12 using the
        // legacy dialog. appName is the returned intent's flattened component, if it has one, and
        // LOG_TYPE defaults to -2, the same default the worker service uses.
        switch (requestCode)
        {
            case 12:
                if (resultCode == RESULT_OK && null != data)
                {
                    String appName = null;
                    if (data.getComponent() != null)
                    {
                        appName = data.getComponent().flattenToString();
                    }
                    Bundle bundle = data.getExtras();
                    int logType = data.getIntExtra("LOG_TYPE", -2);
                    LogCsvExporter.showLogDownloadDialogLegacy(this, DeviceTracker.INSTANCE.getCurrentDevice(), bundle, appName, logType);
                }
                break;

            case 100:
                if (resultCode == RESULT_OK && null != data)
                {
                    String appName = null;
                    if (data.getComponent() != null)
                    {
                        appName = data.getComponent().flattenToString();
                    }
                    Bundle bundle = data.getExtras();
                    int logType = data.getIntExtra("LOG_TYPE", -2);
                    LogCsvExporter.showLogDownloadDialog(this, DeviceTracker.INSTANCE.getCurrentDevice(), bundle, appName, logType);
                }
                break;
        }
    }

    @Override
    public void onNeutralClick(DialogFragment dialog)
    {
    }

    @Override
    public void onNegativeClick(DialogFragment dialog)
    {
    }

    @Override
    public void onPositiveClick(DialogFragment dialog)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActiveTabColour(R.color.focusColour);
        setInactiveTabColour(R.color.item_unselected);
        setScreenSide(getIntent().getIntExtra("ScreenSideTouching", 0), true);
        // The device listener is registered only when the tab layout exists, matching the check in
        // onStop that unregisters it.
        if (this.tabLayout != null)
        {
            DeviceTracker.INSTANCE.registerDeviceConnectionListener(this);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // onStop removed the listener, so returning from the stopped state registers it again.
        if (this.tabLayout != null)
        {
            DeviceTracker.INSTANCE.registerDeviceConnectionListener(this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (tabLayout!= null)
        {
            // Kept in memory for onTabSaved and in preferences so it outlasts the process.
            PreferenceStore.INSTANCE.logsTabIndex = tabLayout.getSelectedTabPosition();
            PreferenceStore.INSTANCE.putIntPref(KaneApp.appContext, "lastLogsTestsReportsTabPref", tabLayout.getSelectedTabPosition());
            DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(this);
        }
    }

    @Override
    public void onDisconnected()
    {
    }

    @Override
    public void onConnectionStatus(DeviceSession device, int connectionState)
    {
        // Example: since tabIndex starts at 0, a first notification with state 0 is ignored; two
        // calls with state 2 then refresh once, and a following 0 refreshes again.
        if (this.tabIndex == connectionState)
        {
            return;
        }
        this.tabIndex = connectionState;
        refreshOnUiThread();
    }

}
