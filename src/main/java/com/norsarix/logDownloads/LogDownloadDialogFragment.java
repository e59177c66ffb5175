/*
 * Shows a non-cancellable progress dialog for a log download and starts a background service that
 * hands the request to the device's handler. newInstance packs the device index, log type, handler
 * message code, title, extras bundle and app name into the arguments; onCreateDialog reads them,
 * builds the dialog and, on first creation, sends them on to WorkerIntentService. Progress reaches
 * the dialog as local broadcasts: "getStatus" updates the texts and the Cancel button, and
 * "dieDieDie" dismisses it. The Cancel button is forwarded to the hosting activity through
 * LogDownloadListener.
 */
package com.norsarix.logDownloads;

import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norsarix.CertificateConfig;
import com.norsarix.components.KaneApp;
import com.norsarix.components.ThemedAlertDialog;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.dialog.AlertDialogBase;
import com.norsarix.dialog.BaseDialogFragment;
import com.norsarix.live.R;
import com.norsarix.util.ColorUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LogDownloadDialogFragment extends BaseDialogFragment
{
    private int deviceIndex, logType;
    private int titleRes;
    private Bundle logBundle;
    private LocalBroadcastManager broadcastManager;
    private String appName;
    /**
     * Message code the device handler receives as msg.what to start the download.
     */
    private int handlerMessage;
    private AlertDialogBase progressDialog;
    private TextView messageView;
    private TextView secondaryTextView;
    private TextView bannerTitleView;

    /**
     * Registered in onCreateDialog and unregistered in onDestroy; it writes to the views held in
     * the fields above.
     */
    private LogDownloadDialogFragment.StatusReceiver statusReceiver;
    private LogDownloadListener listener;

    /**
     * The argument keys must match those read in onCreateDialog, and the host reads "kaneDevice"
     * back when cancel is requested. Back press and outside touches cannot cancel the dialog.
     */
    public static LogDownloadDialogFragment newInstance(int deviceIndex, int logType, int handlerMessage, int title, Bundle bundle, String appName)
    {
        LogDownloadDialogFragment fragment = new LogDownloadDialogFragment();
        Bundle args = new Bundle();
        args.putInt("kaneDevice", deviceIndex);
        args.putInt("logType", logType);
        args.putBundle("bundle", bundle);
        args.putString("appName", appName);
        args.putInt("handlerMessage", handlerMessage);
        args.putInt("title", title);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    /**
     * Forwards the Cancel button press to the host that was attached in onAttach.
     */
    private void onCancelClicked(DialogInterface dialog, int which)
    {
        listener.onDownloadCancelRequested(this);
    }

    /**
     * Listens on the app-wide LocalBroadcastManager, so senders need no reference to this
     * fragment. Each call creates a new receiver, so this pairs with the single unregister in
     * onDestroy only when called once per dialog.
     */
    private void registerStatusReceiver()
    {
        if (broadcastManager == null)
        {
            broadcastManager = LocalBroadcastManager.getInstance(KaneApp.appContext);
        }
        statusReceiver = new LogDownloadDialogFragment.StatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("getStatus");
        filter.addAction("dieDieDie");
        if (broadcastManager != null)
        {
            broadcastManager.registerReceiver(statusReceiver, filter);
        }
    }

    /**
     * Returns the themed dialog built in onCreateDialog, typed as AlertDialogBase; it is null
     * until onCreateDialog has run, which StatusReceiver checks for.
     */
    @Override
    public AlertDialogBase getDialog()
    {
        return progressDialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host activity must implement LogDownloadListener; otherwise attaching fails at
            // once with a ClassCastException naming the host.
            listener = (LogDownloadListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement LogDownloadDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (getArguments() != null)
        {
            deviceIndex = getArguments().getInt("kaneDevice");
            logType = getArguments().getInt("logType");
            logBundle = getArguments().getBundle("bundle");
            appName = getArguments().getString("appName");
            handlerMessage = getArguments().getInt("handlerMessage");
            titleRes = getArguments().getInt("title");
        }
        if (getActivity() != null)
        {
            progressDialog = new ThemedAlertDialog(getActivity(), R.style.KaneThemeAlertDialog);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null)
            {
                View dialogLayout;
                if (getView() != null)
                {
                    dialogLayout = getView();
                }
                else
                {
                    dialogLayout = inflater.inflate(R.layout.dialog_log_downloading, null);
                }
                progressDialog.setView(dialogLayout);
                bannerTitleView = dialogLayout.findViewById(R.id.banner_title);
                if (bannerTitleView != null)
                {
                    // A title of 0 means none was passed, so the default log download title is
                    // used.
                    if (titleRes != 0)
                    {
                        bannerTitleView.setText(titleRes);
                    }
                    else
                    {
                        bannerTitleView.setText(R.string.title_log_download);
                    }
                    if(CertificateConfig.INSTANCE.initialized)
                        bannerTitleView.setTypeface(CertificateConfig.INSTANCE.boldTypeface,Typeface.NORMAL);
                }
                secondaryTextView = dialogLayout.findViewById(R.id.banner_secondaryText);
                if (secondaryTextView != null)
                {
                    // Starts empty; the log type text arrives with the first status broadcast.
                    secondaryTextView.setText("");
                    // Set the opacity to 25% of the normal colour
                    secondaryTextView.setTextColor(ColorUtils.applyOpacity(secondaryTextView.getCurrentTextColor(), 0.25f));
                    secondaryTextView.setVisibility(View.VISIBLE);
                }
                messageView = dialogLayout.findViewById(R.id.textView_Message);
                if (messageView != null)
                {
                    // Stays empty until a status broadcast supplies the message.
                    messageView.setText("");
                }
                // The positive button is labelled Cancel and routes to onCancelClicked.
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, KaneApp.appContext.getString(R.string.button_cancel), this::onCancelClicked);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        if (progressDialog.getWindow() != null)
        {
            progressDialog.getWindow().getAttributes().windowAnimations = R.style.KaneStyleAlertDialogAnimation;
        }
        registerStatusReceiver();
        // The service is started only on first creation; a dialog recreated from saved state just
        // re-registers for broadcasts from the work already running instead of requesting a second
        // download.
        if (savedInstanceState == null && KaneApp.appContext != null)
        {
            Intent intent = new Intent(KaneApp.appContext, LogDownloadDialogFragment.WorkerIntentService.class);
            // This action must match the one onHandleIntent checks; any other action makes the
            // service report an error and dismiss the dialog.
            intent.setAction("com.norsarix.workerintentservice.getData");
            intent.putExtra("kaneDevice", deviceIndex);
            intent.putExtra("logType", logType);
            intent.putExtra("bundle", logBundle);
            intent.putExtra("appName", appName);
            intent.putExtra("handlerMessage", handlerMessage);
            KaneApp.appContext.startService(intent);
        }
        return progressDialog;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (broadcastManager != null)
        {
            broadcastManager.unregisterReceiver(statusReceiver);
        }
    }

    public interface LogDownloadListener
    {
        void onDownloadCancelRequested(LogDownloadDialogFragment dialog);
    }

    /**
     * IntentService handles its intents one at a time on a worker thread. This one only dispatches
     * the request to the device's handler, and its static helpers let callers report progress to
     * the dialog from any thread.
     */
    public static class WorkerIntentService extends IntentService
    {
        public WorkerIntentService()
        {
            super("WorkerIntentService");
        }

        public static void sendStopBroadcast()
        {
            // Received by StatusReceiver, which dismisses the dialog if it is showing.
            Intent cancelBroadcastIntent = new Intent("dieDieDie");
            LocalBroadcastManager.getInstance(KaneApp.appContext).sendBroadcast(cancelBroadcastIntent);
        }

        public static void broadcastStatus(String logType,String message)
        {
            // Status update that leaves the Cancel button enabled.
            broadcastStatusWithButton(logType, message, true);
        }

        /**
         * logType becomes the secondary banner text when non-null, message replaces the main text,
         * and button sets whether Cancel is enabled.
         */
        public static void broadcastStatusWithButton(String logType, String message, boolean button)
        {
            Intent statusIntent = new Intent(KaneApp.appContext, LogDownloadDialogFragment.StatusReceiver.class);
            statusIntent.setAction("getStatus");
            statusIntent.putExtra("logType", logType);
            statusIntent.putExtra("message", message);
            statusIntent.putExtra("button",button);
            LocalBroadcastManager.getInstance(KaneApp.appContext).sendBroadcast(statusIntent);
        }

        @Override
        protected void onHandleIntent(Intent intent)
        {
            if (intent != null)
            {
                // The defaults -1 and -2 mark a missing device index or log type; if the lookup
                // finds no device, the intent is ignored.
                int deviceIndex = intent.getIntExtra("kaneDevice", -1);
                DeviceSession device = DeviceTracker.INSTANCE.getDeviceFromIndex(deviceIndex);
                int logType = intent.getIntExtra("logType", -2);
                Bundle logBundle = intent.getBundleExtra("bundle");
                if (logBundle != null)
                {
                    // appName travels to the handler inside the bundle; without a bundle it is
                    // dropped.
                    logBundle.putString("appName", intent.getStringExtra("appName"));
                }
                int hand = intent.getIntExtra("handlerMessage", 0);
                String action = intent.getAction();
                if (device != null && action != null)
                {
                    if ("com.norsarix.workerintentservice.getData".equals(action))
                    {
                        // Clears the log manager's state from any earlier transfer before the new
                        // request is queued.
                        device.getLogManager().reset();
                        // Builds the device handler's message with what set to the handler message
                        // code, arg1 to the device id, arg2 to the log type and obj to the bundle.
                        Message msg = device.getHandler().obtainMessage(hand, device.getDeviceId(), logType, logBundle);
                        msg.sendToTarget();
                    }
                    else
                    {
                        broadcastStatus("", "Bad action request!");
                        try
                        {
                            // Leaves the error visible for 3 seconds before the stop broadcast
                            // dismisses the dialog; the sleep blocks only the service's worker
                            // thread.
                            Thread.sleep(3000L);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        sendStopBroadcast();
                    }
                }
            }
        }
    }

    /**
     * An inner rather than static class, so it can write to the enclosing fragment's views;
     * LocalBroadcastManager calls onReceive on the main thread.
     */
    public class StatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null)
            {
                switch (action)
                {
                    case "getStatus":
                        String logTypeText = intent.getStringExtra("logType");
                        if (logTypeText != null)
                        {
                            secondaryTextView.setText(logTypeText);
                        }
                        String statusmessage = intent.getStringExtra("message");
                        messageView.setText(statusmessage);
                        // The button can only be updated while the dialog exists
                        if (getDialog() != null)
                        {
                            // A status without the "button" extra leaves Cancel enabled.
                            boolean button = intent.getBooleanExtra("button",true);
                            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(button);
                        }
                        break;
                    case "dieDieDie":
                        // The dismiss is skipped if the dialog was never built or is no longer
                        // showing.
                        if (getDialog() != null && getDialog().isShowing())
                        {
                            getDialog().dismiss();
                        }
                        break;
                }
            }
        }
    }
}
