/*
 * Connects to one Bluetooth measuring device, identifies it, polls its sensors into a live data
 * store and downloads its stored logs. probeKacMatch sends cr1 to cr5, compares the replies with
 * the known KACs in DeviceTracker.INSTANCE.kacList and loads the chosen one through setupDevice,
 * which fills trackedProfiles, trackedCommands and autoCommands. verifyAutoCmd then prunes those
 * lists and creates the LiveDataStore. Work runs on three threads: the MessageWorker handler
 * thread handles requests sent as Messages, autoExecutor runs one poll cycle of runAutoCmdCycle at
 * a time and re-arms it through message 37, and ioExecutor runs every SendTask in order. A request
 * made while a cycle runs first calls waitForDevice, which sets waitTicks so the cycle parks with
 * waitingReply set, and ends with releaseHold; every send goes through sendWithReply, whose
 * SendTask shares replyPending, replyPattern, reply and timeoutCount with the DeviceLineParser.
 */
package com.norsarix.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.CertificateConfig;
import com.norsarix.PreferenceStore;
import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.bluetooth.BluetoothConnector;
import com.norsarix.components.KaneApp;
import com.norsarix.crypto.ConfigValueCheck;
import com.norsarix.debug.LogEntry;
import com.norsarix.debug.LogStore;
import com.norsarix.i.export.LiveDataExporter;
import com.norsarix.i.sensor.ColumnSpec;
import com.norsarix.i.sensor.UnitGroupSet;
import com.norsarix.i.sensor.GraphSeries;
import com.norsarix.i.sensor.ListenerRegistry;
import com.norsarix.i.sensor.LiveDataStore;
import com.norsarix.i.sensor.ProbeSnapshot;
import com.norsarix.i.sensor.Reading;
import com.norsarix.i.sensor.SensorParameter;
import com.norsarix.i.sensor.SensorStatus;
import com.norsarix.i.sensor.SensorTables;
import com.norsarix.i.sensor.SensorTypes;
import com.norsarix.i.sensor.StatusCheck;
import com.norsarix.helper.ThreadCheck;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.AppLog;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.live.dialog.KacChooserDialog;
import com.norsarix.logDownloads.LogCsvExporter;
import com.norsarix.logDownloads.LogDownloadDialogFragment;
import com.norsarix.logDownloads.LogTransferState;
import com.norsarix.pdf.attestation.AttestationData;
import com.norsarix.pdf.attestation.AttestationManager;
import com.norsarix.pdf.certificates.uk.LandlordCertificateGenerator;
import com.norsarix.printout.PrintoutManager;
import com.norsarix.dialog.BaseDialogFragment;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;
import com.norsarix.util.UiHelper;
import com.pspdfkit.forms.TextFormElement;

import androidx.collection.ArrayMap;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Each instance owns its own worker thread, two single-thread executors and a Bluetooth connector,
 * and is addressed by its deviceId in the arg1 of every Message, both on its own handler and on
 * the tracker's handler.
 */
public class DeviceSession {
    private static final String TAG = "o";
    // [ Attributes
    // Feature flags
    protected boolean pressureOn = false;
    /**
     * Set when a purge is started or the purge dialog is raised. While it is set, a purge state of
     * zero or below in the poll cycle does not raise the dialog again; a positive state read by
     * the cycle clears it, and so does resetPurge.
     */
    boolean purgeNeeded = false;
    protected String statusPrefixText = "";
    protected String statusSuffixText = "";
    protected String statusPrefix = "";
    protected String statusSuffix = "";
    /**
     * Passed with every message to the printout window in logMessage.
     */
    protected int fuelSelector = 0;
    /**
     * -1 stands for an unknown pump state, either from a non-numeric reply or before any read.
     * togglePump and the poll cycle set it from the first field of the pump register reply.
     */
    protected int pumpState = -1;
    /**
     * When positive, this is the value togglePump writes to switch the pump on; at zero or below,
     * 1 is written instead.
     */
    protected int pumpOnValue = -1;
    /**
     * Last value read from the purge register. -999 marks a non-numeric reply, 9999 makes
     * purgeSystem ask whether to purge anyway, and zero or below in the poll cycle can raise the
     * purge dialog. When nothing can be parsed, the previous value is kept.
     */
    protected int purgeState = 0;
    /**
     * Active sensor parameters picked by setupDevice. verifyAutoCmd builds the LiveDataStore from
     * this list, and removeCommand deletes entries from it, so it must be rebuilt before a new
     * session is created.
     */
    private ArrayList<SensorParameter> trackedProfiles;
    // Flag for limiting reply processing to screen
    public Boolean enabledFlag = Boolean.TRUE;
    /**
     * Command strings such as mm12 whose readings applyRecord stores in the live session. Entries
     * leave only through removeCommand, so a command dropped from autoCommands alone is still
     * recorded.
     */
    private List<String> trackedCommands;
    /**
     * Number of 50 ms pauses the poll cycle still owes to another request. waitForDevice sets it,
     * the cycle counts it down between commands, and releaseHold sets it to zero.
     */
    private int waitTicks = 0;
    // Set while the auto command cycle is paused for another process
    private boolean waitingReply = false;
    protected boolean hasOxygen = false;
    protected String commandPrefix;
    protected String fuelUnit;
    protected String unitText;
    protected String deviceModel;
    protected float oxygenAlarm;
    /**
     * First fuel index that holds a user fuel name. refreshUserFuelNames selects indices
     * fuelOffset to fuelOffset + fuelNameCount - 1, and replaces list entries from this position
     * onwards.
     */
    protected int fuelOffset = 0;
    /**
     * Register number that requestLog reads as rd followed by this value.
     */
    protected int logIndex = 0;
    /**
     * Number of user fuel names on the device. At zero or below, no refresh takes place and
     * userFuelNames is set to null.
     */
    protected int fuelNameCount = 0;
    /**
     * Position of the fuel name list in getTrackedValues() and getCollectedNames(). At -1 the
     * merge of user names and the staleness check in the download methods are skipped.
     */
    protected int fuelNameIndex = -1;
    protected int logRegister;
    protected int unitRegister = 0;
    /**
     * Register read and written as gp followed by this number by togglePump and the poll cycle. It
     * is also the probe name of the synthetic pump reading.
     */
    protected int pumpRegister = 0;
    protected int torchRegister = 0;
    /**
     * Date register used by setCurrentTime. At zero or below that method returns without sending
     * anything.
     */
    protected int dateRegister = 0;
    protected int oxygenAlarmRegister;
    protected int oxygenRefRegister = 0;
    /**
     * Time register used by setDate. At zero or below that method returns without sending
     * anything.
     */
    protected int timeRegister = 0;
    /**
     * Registers read and written for the two header texts by requestHeaders and setHeaders.
     */
    protected int headerRegister1 = 0;
    protected int headerRegister2 = 0;
    /**
     * Read at the start of every poll cycle while autoCmdEnabled is set.
     */
    protected int autoCmdRegister = 0;
    /**
     * Register that setFuel writes fuelValue to. getRegisterH returns it.
     */
    protected int fuelRegister = 0;
    protected int prsUnitRegister = 0;
    /**
     * Purge register. purgeSystem and the poll cycle read it, purgeConfirm writes =1 to it, and
     * getFuelOffset returns it.
     */
    protected int purgeBase = 0;
    protected int headerIndex = 0;
    protected int modelIndex;
    protected int logCount;
    int retryCount;
    /**
     * Chooses the first log line index returned by getRecordCount: 0 when set and 1 when clear.
     * downloadLogsPrimary starts reading at that index.
     */
    protected boolean defaultUnits = true;
    int fuelIndex;
    /**
     * Value that setFuel writes, and compares with the first field of the echo.
     */
    public int fuelValue = 0;
    /**
     * Value that setPrsUnits writes to prsUnitRegister, and compares with the first field of the
     * echo.
     */
    public int unitValue = 0;
    /**
     * Reference value that setOxygenRef writes, in Java's double text form.
     */
    public double oxygenRef = 0.0;
    /**
     * Header texts sent by setHeaders. When the device echoes them back, their trimmed forms are
     * saved in the default preferences.
     */
    public String headerOne;
    public String headerTwo;
    protected boolean supportedOption = false;
    protected boolean pumpEnabled = false;
    /**
     * When set, the poll cycle reads the purge register in every round and may raise the purge
     * dialog.
     */
    protected boolean headerEnabled = false;
    protected boolean torchEnabled = false;
    /**
     * When set, each poll cycle starts by reading autoCmdRegister. isTimeEnabled reports this
     * flag.
     */
    protected boolean autoCmdEnabled = false;
    /**
     * When set, purgeSystem starts the purge at once through purgeConfirm instead of showing the
     * preparation dialog.
     */
    protected boolean oxygenEnabled = false;
    protected boolean fuelEnabled = false;
    protected boolean supported = false;
    protected boolean purgeDone = false;
    protected boolean fuelNameEnabled;
    protected boolean tempEnabled;
    protected boolean mainsEnabled;
    protected boolean timeEnabled;
    protected boolean headerCommitted;
    /**
     * Makes getDeviceName return the branded name instead of the display name while a KAC is
     * loaded.
     */
    boolean manualMode = false;
    protected boolean liveLogEnabled;
    protected boolean dataCollected;
    protected boolean hasLandlordUk;
    protected ArrayList<String> fuelNameBackup;
    protected int refreshCount;
    protected String tempUnitCommand;
    protected double fuelRate;
    protected int lastPurgeCount;
    // Set when the app itself asks for the disconnect
    private boolean disconnectRequested = false;

    // Commands to run
    List<String> autoCommands;
    // Set of data received
    private LiveDataStore logSession;
    protected UnitGroupSet deviceProfile;
    private SensorStatus deviceSpec;
    protected ArrayList<String> userFuelNames;
    /**
     * Time in milliseconds of the last successful user fuel name read. The download paths and
     * messages 20 and 30 refresh the names only after more than 60000 ms have passed.
     */
    protected long fuelNamesTime;
    /**
     * getFuelValue parses element 0 of this list, and getStatusSecond returns element 1 when it
     * exists.
     */
    protected ArrayList<String> versionParts;
    protected ArrayList<ArrayList<String>> rowGroups;
    /**
     * Set by probeKacMatch only when exactly one KAC remains after matching. Otherwise it keeps
     * its earlier value, and processExistingKac loads that value.
     */
    public ProbeSnapshot matchedKac;
    protected ArrayList<String> enumNames;
    /**
     * Each row holds a command in column 1, which readLandlordValue sends and also uses as the
     * reply pattern.
     */
    protected ArrayList<ArrayList<String>> landlordCommands;
    /**
     * Last delayed message 37 posted to this session's handler to start the next poll cycle.
     */
    private Message autoCmdMessage;
    private AttestationManager attestor;
    private LandlordCertificateGenerator landlordUk;
    /**
     * Bluetooth name accepted by setDeviceName. getDeviceName returns it while the KacParser
     * reports no valid KAC.
     */
    private String connectedName = "";
    /**
     * Address saved by connect. reconnectDevice needs it to be non-empty.
     */
    private String bluetoothAddress;

    // Evaluator of timeouts
    int timeoutCount = 0;
    // Logging timestamps
    private long commandStart = 0L, commandEnd = 0L;
    // Pause between blindly sent commands
    protected int replyTimeout = 100;
    // Time interval for auto command timer
    protected int autoCmdDelay = 2500;
    /**
     * Messages 14 and 15 set and clear this flag, so each change is forwarded to the tracker once.
     * stopAutoCmdCycle also clears it, and isAutoCmdStopped reports it.
     */
    private boolean autoCmdRunning = false;
    /**
     * True while the poll cycle should run. startAutoCmdCycle sets it; stopAutoCmdCycle, the purge
     * check, a rejected submit and sendCrlfs's timeout limit clear it. waitForDevice, waitForHold
     * and each step of the cycle test it.
     */
    private boolean processHold = false;
    /**
     * Set when a cycle is started. Cleared when a run of missed replies stops the cycle or the
     * submit is rejected.
     */
    boolean autoCmdFirst = true;
    // Processing tags
    private boolean crcParsing = false;
    /**
     * Set by startKacProcessing and cleared by startAutoCmd. While it is set, processExistingKac
     * returns true without loading the matched KAC again.
     */
    private boolean kacLoaded = false;

    /**
     * Sent as arg1 in every Message this session posts, so that handlers can find the session
     * again through DeviceTracker.getDeviceById.
     */
    private final int deviceId;
    /**
     * Owns the buffer of downloaded log lines (getLogLines) and the transfer state with the cancel
     * flag (getLogManager).
     */
    private LogCsvExporter logDownloader;
    /**
     * Held weakly, so this session does not keep the printout manager alive.
     */
    private WeakReference<PrintoutManager> logWindow;
    // Transmissions handler
    private KacParser dataStore;
    /**
     * Line parser shared with SendTask. Its replyPending, replyPattern, reply, skipLine,
     * errorPending and timeoutCount fields form the link between a send and its reply.
     */
    private DeviceLineParser kacProcessor;
    private BluetoothConnector btManager;
    /**
     * Lists parsed from the cr1, cr2 and cr3 replies. The getters read only element 0.
     * probeKacMatch replaces the lists, and clearTrackedLists empties them.
     */
    protected List<String> kacNames;
    protected List<String> kacIds;
    protected List<String> kacVersions;
    protected List<String> kacTypes;
    protected List<String> kacExtras;
    /**
     * -1 until probeKacMatch parses a value from cr4. setupDevice passes it to
     * SensorTypes.isSensorActive, except for devices that isKaneDevice() accepts, which get -1.
     */
    private long connectTimeout;

    // Files storage
    File dataDir;

    /**
     * Runs on a single thread, so every SendTask, with its write and its wait for a reply, runs
     * strictly one after another in submit order.
     */
    private ExecutorService ioExecutor;
    /**
     * Runs on a single thread for AutoCmdTask and releaseLogs, so padding the stores never
     * overlaps a running poll cycle.
     */
    private ExecutorService autoExecutor;
    /**
     * Handler thread that receives this session's Messages. The constructor starts it and creates
     * its handler.
     */
    private MessageWorker messageThread;

    // ] Constructor code

    DeviceSession() {
        // DeviceTracker.INSTANCE supplies the handler given to the Bluetooth connector and the
        // root folder checked below.
        DeviceTracker tracker;
        try {
            tracker = DeviceTracker.INSTANCE;
        } catch (ClassCastException e) {
            throw new ClassCastException(DeviceTracker.INSTANCE.toString() + " must implement KaneDeviceCallback");
        }
        // Drawn once here. Every Message to and from this session carries this id.
        deviceId = UiHelper.generateId(2462);
        System.nanoTime();
        logDownloader = new LogCsvExporter();
        logWindow = new WeakReference<>(PrintoutManager.INSTANCE);
        // Data handlers
        dataStore = new KacParser();
        // The same parser instance goes to the BluetoothConnector below. It is also the one whose
        // reply fields SendTask waits on.
        kacProcessor = new DeviceLineParser(this, dataStore);
        btManager = new BluetoothConnector(KaneApp.appContext, tracker.getHandler(), kacProcessor, getDeviceId());
        // Tracked data and configuration
        kacNames = new ArrayList<>();
        kacIds = new ArrayList<>();
        kacVersions = new ArrayList<>();
        kacTypes = new ArrayList<>();
        kacExtras = new ArrayList<>();
        // Connection process dependant
        connectTimeout = -1L;

        if (tracker.rootFolder != null) {
            new File(tracker.rootFolder.getAbsolutePath() + "//KACs//");
        }

        // Create worker for sending data to the device
        ioExecutor = Executors.newSingleThreadExecutor();
        // Additional worker thread for the auto command
        autoExecutor = Executors.newSingleThreadExecutor();
        // Infrastructure for processing of messages
        messageThread = new MessageWorker();
        // start() must come before createHandler(), because HandlerThread.getLooper() returns null
        // until the thread is alive.
        messageThread.start();
        messageThread.createHandler();
    }

    /**
     * Pads the stores of the current live data session.
     */
    private void releaseLogs() {
        // Does nothing while no live session exists, for example before verifyAutoCmd has created
        // one or after releaseLogSession.
        if (logSession != null)
            logSession.padStores();
    }

    /**
     * Refresh the user definable fuel names from the device.
     */
    private void refreshUserFuelNames() {
        String resReply;
        // Asks a running cycle to pause for 3500 ms, which is 70 ticks of 50 ms, and gives it 500
        // ms to park. If it does not park in time, the current names stay unchanged.
        if (!(waitForDevice(3000, 500, "Get UserFuel Names -> wait timeout")))
            return;
        // With no user fuel names configured, the list becomes null below, so getKacOptions
        // appends nothing.
        if (fuelNameCount > 0) {
            // Check if the list is initialized
            if (userFuelNames == null)
                userFuelNames = new ArrayList<>();
            else
                userFuelNames.clear();
            // Request the names
            if (isConnected() && isHeaderCommitted()) {
                // Remember the current selection to restore it afterwards
                String savedSelection = CsvLineParser.valueAfterEquals(sendWaitingForReply("ld1", null, "ld1", 1000));
                // Example: fuelOffset 20 and fuelNameCount 3 select ld1=20, 21 and 22. A name is
                // read with ld2 only when the ld1 echo starts with that index, so the list ends up
                // shorter than fuelNameCount if a selection fails.
                for (int i = fuelOffset; i < (fuelOffset + fuelNameCount); i++) {
                    resReply = CsvLineParser.valueAfterEquals(sendWaitingForReply("ld1=" + i, null, "ld1", 1000));
                    if (resReply != null && resReply.startsWith(String.valueOf(i))) {
                        // Get the fuel name and trim it
                        resReply = CsvLineParser.valueAfterEquals(sendWaitingForReply("ld2", null, "ld2", 1000));
                        if (resReply != null)
                            userFuelNames.add(resReply.trim());
                    }
                }
                // Selects again the fuel read before the loop, so the device ends on the fuel it
                // started with.
                CsvLineParser.valueAfterEquals(sendWaitingForReply("ld1=" + savedSelection, null, "ld1", 1000));
                // Check if any names have been received
                if (userFuelNames.size() > 0) {
                    // Save the time that we got them
                    fuelNamesTime = Calendar.getInstance().getTimeInMillis();
                    // Integrate them into the names
                    if (fuelNameIndex >= 0) {
                        // Example: a list of 23 names with fuelOffset 20 loses positions 20 to 22
                        // and then gets the fresh user names appended. A list shorter than
                        // fuelOffset is left unchanged.
                        ArrayList<String> names = (ArrayList<String>) getTrackedValues().get(fuelNameIndex);

                        if (names.size() >= fuelOffset) {
                            // Removing from the end keeps the positions still to be checked from
                            // shifting.
                            for (int i = names.size() - 1; i >= 0; i--) {
                                if (i >= fuelOffset)
                                    names.remove(i);
                            }
                            // Copy the names
                            names.addAll(userFuelNames);
                            // Save the set
                            getTrackedValues().set(fuelNameIndex, names);
                            Logger.debug(TAG, "processed userFuels");
                        }
                    }
                }
            } else {
                // Fill with placeholders as we are not connected
                for (int i = 0; i < fuelNameCount; i++)
                    userFuelNames.add(KaneApp.appContext.getString(R.string.label_user_fuel_name) + " " + (i + 1));
            }
        } else
            userFuelNames = null;
        releaseHold();
    }

    /**
     * Get header registers from the device, and notify the user.
     *
     * @param view Parent window
     */
    private void requestHeaders(FragmentActivity view) {
        if (!(waitForDevice(3000, 500, "Get Headers -> wait timeout")))
            return;
        // Both reads use sendWaitingThenProcess, which leaves skipLine false on the parser. The
        // snackbar appears only when both replies arrive and a window is given.
        String reply1 = sendWaitingThenProcess("gp" + headerRegister1, null, "gp" + headerRegister1, 1000);
        String reply2 = sendWaitingThenProcess("gp" + headerRegister2, null, "gp" + headerRegister2, 1000);
        if (reply1 != null && reply2 != null && view != null)
            UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_headers_received);
        releaseHold();
    }

    /**
     * Pads the live data stores on the auto command worker thread.
     */
    private void releaseAsync() {
        // Queued behind any cycle already on the single auto executor. Once that executor has been
        // shut down, nothing is queued.
        if (!autoExecutor.isShutdown())
            autoExecutor.submit(this::releaseLogs);
    }

    /**
     * Downloads one log, or every log when the index is -1, and reports the outcome.
     *
     * @param resultCode  Index of the log to download, or -1 for all
     * @param data        Extras for the export
     * @param maxLogLines Number of lines to generate
     */
    private void handleDownloadResult(int resultCode, Bundle data, int maxLogLines) {
        // With -1, every log from getDeviceRecords() is downloaded in turn through downloadLogs;
        // otherwise resultCode is the position of one log. Reached through message 101 with
        // maxLogLines 10000.
        int result;
        String filePath;
        if (resultCode == -1) {
            // The size is read again on each pass and in the checks below, because
            // getDeviceRecords() builds a new array on every call.
            for (int i = 0; i < getDeviceRecords().size(); i++) {
                result = downloadLogs(this, i, true, maxLogLines);
                switch (result) {
                    case 0:
                        // On success, the buffered lines are exported under the file name from the
                        // appName extra, or an empty name when the extra is missing. resultCode is
                        // passed as it is, so a batch passes -1.
                        filePath = data.getString("appName", "");
                        LogCsvExporter.exportLogs(KaneApp.appContext, this, data, filePath, resultCode, dataStore);
                        break;
                    case 1:
                        // A cancel (1) and a timeout (2) show the same timeout text.
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_timeout));
                        // Off the main thread, the broadcast is followed by a 1.5 s sleep; on the
                        // main thread a toast is shown instead and nothing sleeps.
                        if (!ThreadCheck.isOnMainThread()) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException ignored) {
                            }
                        } else
                            UiMessages.showToast(R.string.message_log_timeout);
                        // In a batch, the stop broadcast is sent only after the last log, so a
                        // failure on one log lets the batch go on with the next.
                        if (i == (getDeviceRecords().size() - 1))
                            LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                    case 2:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_timeout));
                        if (!ThreadCheck.isOnMainThread()) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException ignored) {
                            }
                        } else
                            UiMessages.showToast(R.string.message_log_timeout);
                        if (i == (getDeviceRecords().size() - 1))
                            LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                    case 3:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_size_mismatch));
                        if (!ThreadCheck.isOnMainThread()) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException ignored) {
                            }
                        } else
                            UiMessages.showToast(R.string.message_log_size_mismatch);
                        if (i == (getDeviceRecords().size() - 1))
                            LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                    case 4:
                        // Codes 4 and 5 name the log by its key in the status; codes 1 to 3 pass
                        // no title.
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(getDeviceRecords().get(i).getKey(), KaneApp.appContext.getString(R.string.dialog_download_nothing_to_get));
                        if (!ThreadCheck.isOnMainThread()) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException ignored) {
                            }
                        } else
                            UiMessages.showToast(R.string.dialog_download_nothing_to_get);
                        if (i == (getDeviceRecords().size() - 1))
                            LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                    case 5:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(getDeviceRecords().get(i).getKey(), KaneApp.appContext.getString(R.string.dialog_download_not_connected));
                        if (!ThreadCheck.isOnMainThread()) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException ignored) {
                            }
                        } else
                            UiMessages.showToast(R.string.dialog_download_not_connected);
                        // Not connected sends the stop broadcast at once, even in a batch. The
                        // loop still tries the remaining logs, which return 5 again while the link
                        // stays down.
                        LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                }
            }
        } else {
            // For a single log, every failure code sends the stop broadcast at once.
            result = downloadLogs(this, resultCode, true, maxLogLines);
            switch (result) {
                case 0:
                    filePath = data.getString("appName", "");
                    LogCsvExporter.exportLogs(KaneApp.appContext, this, data, filePath, resultCode, dataStore);
                    break;
                case 1:
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_timeout));
                    if (!ThreadCheck.isOnMainThread()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignored) {
                        }
                    } else
                        UiMessages.showToast(R.string.message_log_timeout);
                    LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                    break;
                case 2:
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_timeout));
                    if (!ThreadCheck.isOnMainThread()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignored) {
                        }
                    } else
                        UiMessages.showToast(R.string.message_log_timeout);
                    LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                    break;
                case 3:
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_size_mismatch));
                    if (!ThreadCheck.isOnMainThread()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignored) {
                        }
                    } else
                        UiMessages.showToast(R.string.message_log_size_mismatch);
                    LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                    break;
                case 4:
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(getDeviceRecords().get(resultCode).getKey(), KaneApp.appContext.getString(R.string.dialog_download_nothing_to_get));
                    if (!ThreadCheck.isOnMainThread()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignored) {
                        }
                    } else
                        UiMessages.showToast(R.string.dialog_download_nothing_to_get);
                    LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                    break;
                case 5:
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(getDeviceRecords().get(resultCode).getKey(), KaneApp.appContext.getString(R.string.dialog_download_not_connected));
                    if (!ThreadCheck.isOnMainThread()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignored) {
                        }
                    } else
                        UiMessages.showToast(R.string.dialog_download_not_connected);
                    LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                    break;
            }
        }
    }

    /**
     * Same handling of result codes as handleDownloadResult, but each log is read line by line
     * through downloadLogsPrimary. The number of lines therefore comes from the device's own count
     * rather than a fixed maximum. Reached through message 29.
     */
    private void handleDownloadResultPrimary(int resultCode, Bundle data) {
        int result;
        String filePath;
        if (resultCode == -1) {
            for (int i = 0; i < getDeviceRecords().size(); i++) {
                // No line limit is passed. The loop reads as many entries as the device reports,
                // or two in debug mode.
                result = downloadLogsPrimary(this, i, true);
                switch (result) {
                    case 0:
                        filePath = data.getString("appName", "");
                        LogCsvExporter.exportLogs(KaneApp.appContext, this, data, filePath, resultCode, dataStore);
                        break;
                    case 1:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_timeout));
                        if (!ThreadCheck.isOnMainThread()) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException ignored) {
                            }
                        } else
                            UiMessages.showToast(R.string.message_log_timeout);
                        if (i == (getDeviceRecords().size() - 1))
                            LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                    case 2:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_timeout));
                        if (!ThreadCheck.isOnMainThread()) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException ignored) {
                            }
                        } else
                            UiMessages.showToast(R.string.message_log_timeout);
                        if (i == (getDeviceRecords().size() - 1))
                            LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                    case 3:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_size_mismatch));
                        if (!ThreadCheck.isOnMainThread()) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException ignored) {
                            }
                        } else
                            UiMessages.showToast(R.string.message_log_size_mismatch);
                        if (i == (getDeviceRecords().size() - 1))
                            LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                    case 4:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(getDeviceRecords().get(i).getKey(), KaneApp.appContext.getString(R.string.dialog_download_nothing_to_get));
                        if (!ThreadCheck.isOnMainThread()) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException ignored) {
                            }
                        } else
                            UiMessages.showToast(R.string.dialog_download_nothing_to_get);
                        if (i == (getDeviceRecords().size() - 1))
                            LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                    case 5:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(getDeviceRecords().get(i).getKey(), KaneApp.appContext.getString(R.string.dialog_download_not_connected));
                        if (!ThreadCheck.isOnMainThread()) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException ignored) {
                            }
                        } else
                            UiMessages.showToast(R.string.dialog_download_not_connected);
                        // As in the other method, a lost connection sends the stop broadcast at
                        // once and the batch loop goes on.
                        LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                }
            }
        } else {
            result = downloadLogsPrimary(this, resultCode, true);
            switch (result) {
                case 0:
                    filePath = data.getString("appName", "");
                    LogCsvExporter.exportLogs(KaneApp.appContext, this, data, filePath, resultCode, dataStore);
                    break;
                case 1:
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_timeout));
                    if (!ThreadCheck.isOnMainThread()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignored) {
                        }
                    } else
                        UiMessages.showToast(R.string.message_log_timeout);
                    LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                    break;
                case 2:
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_timeout));
                    if (!ThreadCheck.isOnMainThread()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignored) {
                        }
                    } else
                        UiMessages.showToast(R.string.message_log_timeout);
                    LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                    break;
                case 3:
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_size_mismatch));
                    if (!ThreadCheck.isOnMainThread()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignored) {
                        }
                    } else
                        UiMessages.showToast(R.string.message_log_size_mismatch);
                    LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                    break;
                case 4:
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(getDeviceRecords().get(resultCode).getKey(), KaneApp.appContext.getString(R.string.dialog_download_nothing_to_get));
                    if (!ThreadCheck.isOnMainThread()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignored) {
                        }
                    } else
                        UiMessages.showToast(R.string.dialog_download_nothing_to_get);
                    LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                    break;
                case 5:
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(getDeviceRecords().get(resultCode).getKey(), KaneApp.appContext.getString(R.string.dialog_download_not_connected));
                    if (!ThreadCheck.isOnMainThread()) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException ignored) {
                        }
                    } else
                        UiMessages.showToast(R.string.dialog_download_not_connected);
                    LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                    break;
            }
        }
    }

    /**
     * Generic method for sending plain commands, e.g., cr1 or gp104
     *
     * @param commandName The command to send to the KAC
     */
    private void sendQuery(String commandName, int mode) {
        // Only a positive mode sends anything. For example, message 7 with arg2 3 sends cr3 and
        // accepts a reply that starts with cr3 within 500 ms; zero or a negative value only logs.
        if (mode > 0) {
            Logger.debug(TAG, "Query: " + commandName + mode);
            // Asks a running cycle for a 2500 ms pause, which is 50 ticks, before sending.
            if (!(waitForDevice(2000, 500, "Device Query -> wait timeout")))
                return;
            sendWaitingThenProcess(commandName + mode, null, commandName + mode, 500);
            releaseHold();
            return;
        }

        Logger.debug(TAG, "Dumb query sent: " + commandName + mode);
    }

    /**
     * Translates a KAC error message to something friendly.
     *
     * @param error The cleaned up error message from the KAC
     * @return The readable message for that error
     */
    private String translateError(String error) {
        // Codes are matched as substrings anywhere in the reply, in the order below, and the first
        // matching group decides the result. For example, a reply holding -6666 becomes the
        // out-of-range oxygen text. A reply containing none of the codes is returned unchanged, so
        // normal values pass through.
        if (error.contains("-5000") || error.contains("-1001") || error.contains("-273")) {
            return KaneApp.appContext.getString(R.string.value_sub_no_probe_fitted);
        } else if (error.contains("-6000") || error.contains("-1004"))
            return KaneApp.appContext.getString(R.string.value_display_blank);
        else if (error.contains("-6666") || error.contains("-1003"))
            return KaneApp.appContext.getString(R.string.value_sub_out_of_range_o2);
        else if (error.contains("-5010") || error.contains("-1000"))
            return KaneApp.appContext.getString(R.string.value_sub_dtha_connected);
        else if (error.contains("-8000") || error.contains("-1005"))
            return "Low Flow";
        else
            return error;
    }

    /**
     * Clears the data collected from the current device, and tells the user.
     */
    private void clearData() {
        // Resets only a session that holds data, so the snackbar tells the user whether anything
        // was actually cleared.
        if (logSession != null && logSession.hasData()) {
            logSession.reset();
            UiMessages.showSnackbarInView(KaneLive.instance.getSuperParent(), R.string.message_data_cleared);
        } else
            UiMessages.showSnackbarInView(KaneLive.instance.getSuperParent(), R.string.message_data_nothing_to_clear);
    }

    /**
     * Clear the buffered log.
     */
    private void clearLogBuffer() {
        // Empties the same SparseArray that getLogLines returns. Both download methods call this
        // first, so verifyLogCount sees only the first line of the new log.
        logDownloader.getValueMap().clear();
    }

    /**
     * Sends a request to read the log, based on the current <code>logIndex</code>.
     */
    private void requestLog(FragmentActivity view) {
        String reply;
        if (!(waitForDevice(2000, 500, "Request Log -> wait timeout")))
            return;
        // Example: logIndex 3 sends rd3 and accepts a reply starting with rd3 within 1 s. The
        // snackbar needs both a reply and a window.
        reply = sendWaitingThenProcess("rd" + logIndex, null, "rd" + logIndex, 1000);
        if (reply != null && view != null)
            UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_device_logged_data);
        releaseHold();
    }

    /**
     * Asks the device for the number of entries stored in a log.
     *
     * @return The number of entries, or -1 if unknown.
     */
    private int readLogCount(int register) {

        // Example: a reply whose first parsed field is 42 gives 42. No reply, no parsed fields or
        // a non-numeric first field give -1.
        int result = -1;
        // Sent with sendWaitingForReply, so skipLine is set, and with a 3 s limit.
        String reply = sendWaitingForReply("rd" + register, null, "rd" + register, 3000);
        if (reply != null) {
            String[] linePieces = CsvLineParser.parseValues(reply);
            if (linePieces != null && linePieces.length > 0) {
                if (TextHelper.isNumeric(linePieces[0]))
                    result = Integer.parseInt(linePieces[0]);
            }
        }

        return result;
    }

    /**
     * Reads the number of entries in the given log of the device.
     *
     * @param device   The device holding the data object.
     * @param fuelType Index of the log.
     * @return The number of entries, or -1 if unavailable.
     */
    public static int readLogCountFor(DeviceSession device, int fuelType) {
        // fuelType is a position in the filtered list from getDeviceRecords(), not a raw log type.
        // An out-of-range position or a lost connection gives -1. The count is read from the
        // column's getDecimals() register, the same one the download methods read before moving to
        // the data register.
        if (device.getDeviceRecords().size() > fuelType) {
            if (!device.isConnected()) {
                AppLog.getInstance().record(16, "Logs -> Not connected anymore: " + device.getDeviceName());
                return -1;
            }

            return device.readLogCount(device.getDeviceRecords().get(fuelType).getDecimals());
        }
        return -1;
    }

    /**
     * Downloads a log by reading its first line and generating the following ones.
     *
     * @return 0 if success, 1 if cancelled, 2 if timeout, 3 if size discrepancy, 4 if no data, 5 if not connected
     */
    public static int downloadLogs(DeviceSession device, int fuelType, boolean batchMode, int maxLogLines) {
        int logRegister;

        if (device.getDeviceRecords().size() > fuelType) {
            // User fuel names are read again first when this log's column matches the fuel name
            // entry and the names are more than 60 s old.
            if (device.fuelNameCount > 0 && device.fuelNameIndex >= 0) {
                String names = device.getCollectedNames().get(device.fuelNameIndex);
                if (device.getDeviceRecords().get(fuelType).matches(names) && (Calendar.getInstance().getTimeInMillis() - device.fuelNamesTime > 60000L)) {
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatusWithButton("", KaneApp.appContext.getString(R.string.message_reading_user_fuel_names), false);
                    device.refreshUserFuelNames();
                }
            }

            String sessionTitle = device.getDeviceRecords().get(fuelType).getKey();

            if (!device.isConnected()) {
                AppLog.getInstance().record(16, "Logs -> Not connected anymore: " + device.getDeviceName());
                return 5;
            }

            // Drops lines from an earlier download, so the field check below looks at this log
            // only.
            device.clearLogBuffer();

            logRegister = device.getDeviceRecords().get(fuelType).getDecimals();

            // Check the number of entries in the KAC log
            int entries = device.readLogCount(logRegister++);
            // -1 means no usable count and maps to the timeout code 2. A count of 0 maps to code
            // 4, nothing to download.
            if (entries < 0) {
                AppLog.getInstance().record(16, "Logs -> Timeout asking for number of logs : " + sessionTitle);
                return 2;
            } else
                AppLog.getInstance().record(16, "Logs -> '" + sessionTitle + "' size: " + entries);
            if (entries <= 0) {
                return 4;
            }

            device.getLogManager().setFileCount(fuelType);

            LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(batchMode ? sessionTitle : "", KaneApp.appContext.getString(R.string.dialog_download_started));

            // Read the first data line
            String reply = device.sendWaitingThenProcess("rd" + logRegister + "=0", null, "rd" + logRegister, 7500);
            if (reply == null)
                return 2;
            if (device.kacProcessor.isErrorLine(reply))
                device.kacProcessor.logEntry(reply);
            // Validate the size of the lines received
            if (device.getLogLines().size() > 0) {
                // The field count is checked only when something was buffered; an empty buffer
                // skips the check.
                if (!device.verifyLogCount(fuelType))
                    return 3;
            }

            int startIndex = 0;
            int stopIndex = 0;
            String delimiter = ",";
            String[] lineParts = CsvLineParser.parseValues(CsvLineParser.valueAfterEquals(reply));
            StringBuilder lineEnds = new StringBuilder();
            // Example: a first field 0007 followed by 1.2 and 3.4 gives startIndex 8, and the tail
            // 1.2,3.4 is reused for every generated line. If the first field is not numeric,
            // startIndex and the pad width stay 0. With fewer than two fields the tail is empty.
            if (lineParts != null && lineParts.length > 1) {
                String start = lineParts[0];
                if (TextHelper.isNumeric(start)) {
                    // Next in line after first element
                    startIndex = (Integer.parseInt(start) + 1);
                    // Width of the zero padded index
                    stopIndex = TextHelper.countLeadingChars(start, '0');
                }

                for (int i = 1; i < lineParts.length; i++) {
                    if (i < lineParts.length - 1)
                        lineEnds.append(lineParts[i]).append(delimiter);
                    else
                        lineEnds.append(lineParts[i]);
                }
            }

            String completeLine, lineIndex, lineEndsStr = lineEnds.toString();

            // Generate the remaining lines from the first one
            int i = startIndex;
            while (i < maxLogLines) {
                if (!device.getLogManager().isCancelRequested()) {
                    lineIndex = StringUtils.leftPad(String.valueOf(i), stopIndex, "0");
                    completeLine = lineIndex + "," + lineEndsStr;
                    // Each built line is handed to the line parser directly; no command is sent to
                    // the device for it.
                    device.kacProcessor.injectLine(completeLine);
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(batchMode ? sessionTitle : "", String.format(KaneApp.appContext.getString(R.string.dialog_download_status), (i + 1), maxLogLines));
                } else
                    return 1;
                i++;
            }

            Logger.debug(TAG, "DataLinesCount: " + device.getLogLines().size());
        }
        // Also reached when fuelType is out of range, so a return of 0 alone does not prove that
        // any lines were read.
        return 0;
    }

    /**
     * Requests a wait on the auto command cycle when it is running, then waits for the hold.
     *
     * @param timeoutTime    The time requested for the operation.
     * @param progressMarker The time to wait for the hold.
     * @param cancelMessage  Message logged when the wait fails.
     */
    private boolean waitForDevice(int timeoutTime, int progressMarker, String cancelMessage) {
        // Only a running cycle gets a pause request. The timeout plus the progress marker becomes
        // waitTicks in 50 ms units; for example, 5000 + 500 gives 110 ticks, 5.5 s. In every case
        // waitForHold then waits up to progressMarker ms for the cycle to park.
        if (processHold) {
            // Track the requested time
            int time = timeoutTime + progressMarker;
            if (time > 0) {
                Logger.debug(TAG, "Requested " + time + "ms wait");
                waitTicks = time / 50;
            }
        }
        // False means the cycle did not park in time. Callers then return without sending anything
        // and without calling releaseHold.
        if (!(waitForHold(progressMarker))) {
            Logger.debug(TAG, cancelMessage);
            return false;
        }

        return true;
    }

    /**
     * Process the requested log download, reading every line from the device.
     *
     * @param device    Device holding the data
     * @param fuelType  Index of the log to fetch data from
     * @param batchMode Whether the call is part of a multi-download operation
     * @return 0 if success, 1 if cancelled, 2 if timeout, 3 if size discrepancy, 4 if no data, 5 if not connected
     */
    public static int downloadLogsPrimary(DeviceSession device, int fuelType, boolean batchMode) {
        // Reads every entry from the device, one rd request per line with up to 7.5 s each, and
        // reports progress against the device's count. The return codes match those of
        // downloadLogs, including 0 for an out-of-range position.
        int logRegister;

        if (device.getDeviceRecords().size() > fuelType) {
            ColumnSpec column = device.getDeviceRecords().get(fuelType);
            // Same rule as in downloadLogs: the user fuel names are refreshed first when this
            // column matches the fuel name entry and the names are more than 60 s old.
            if (device.fuelNameCount > 0 && device.fuelNameIndex >= 0 && column.matches(device.getCollectedNames().get(device.fuelNameIndex))
                    && (Calendar.getInstance().getTimeInMillis() - device.fuelNamesTime > 60000L)) {
                LogDownloadDialogFragment.WorkerIntentService.broadcastStatusWithButton("", KaneApp.appContext.getString(R.string.message_reading_user_fuel_names), false);
                device.refreshUserFuelNames();
            }

            String sessionTitle = column.getKey();

            if (!device.isConnected()) {
                AppLog.getInstance().record(16, "Logs -> Not connected anymore: " + device.getDeviceName());
                return 5;
            }

            device.clearLogBuffer();

            // The count register is getDecimals() and the data register is the next number, as in
            // downloadLogs.
            logRegister = column.getDecimals();

            // Check the number of entries in the KAC log
            int entries = device.readLogCount(logRegister++);
            if (entries < 0) {
                AppLog.getInstance().record(16, "Logs -> Timeout asking for number of logs : " + sessionTitle);
                return 2;
            } else
                AppLog.getInstance().record(16, "Logs -> '" + sessionTitle + "' size: " + entries);
            if (entries <= 0) {
                return 4;
            }

            device.getLogManager().setFileCount(fuelType);

            // Limit the download in debug mode
            if (CertificateConfig.debugMode)
                entries = Math.min(entries, 2);

            LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(batchMode ? sessionTitle : "", KaneApp.appContext.getString(R.string.dialog_download_started));

            // Example: with count register 40, getRecordCount() 1 and 3 entries, the requests are
            // rd41=1, rd41=2 and rd41=3; with getRecordCount() 0 they are =0 to =2.
            int base = device.getRecordCount();
            // Now read the actual data lines, depending on the entries
            for (int i = base; i < base + entries; i++) {
                if (!device.getLogManager().isCancelRequested()) {
                    String reply = device.sendWaitingThenProcess("rd" + logRegister + "=" + i, null, "rd" + logRegister, 7500);
                    if (reply == null)
                        return 2;
                    Logger.debug("MessageReply + ", reply + "  + " + String.valueOf(logRegister));
                    if (device.kacProcessor.isErrorLine(reply))
                        device.kacProcessor.logEntry(reply);
                    // Validate the size of the lines received
                    if (i == 0 && device.getLogLines().size() > 0) {
                        // Runs only when i is 0, so when getRecordCount() returns 1 the field
                        // count is never checked.
                        if (!device.verifyLogCount(fuelType))
                            return 3;
                    }
                    // (i - base) + 1 gives a 1-based progress figure, for example 2 of 3 for the
                    // second line.
                    LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(batchMode ? sessionTitle : "", String.format(KaneApp.appContext.getString(R.string.dialog_download_status), ((i - base) + 1), entries));
                } else
                    return 1;
            }

            Logger.debug(TAG, "DataLinesCount: " + device.getLogLines().size());
        }
        return 0;
    }

    /**
     * Send the supplied lines to the KAC.
     * The commands are separated by the '¦' character.
     *
     * @param messageQueue Lines to send to the device, separated by '¦'.
     */
    private void sendCommandLines(String messageQueue) {
        // The whole batch is skipped when LogStore's filter matches it.
        if (LogStore.INSTANCE.matchesFilter(messageQueue))
            return;

        // Example: mm1¦sleep1000¦pad¦mm2 sends mm1 and waits 100 ms, sleeps 1 s, queues the store
        // padding, then sends mm2 and waits another 100 ms. Blank pieces are skipped.
        String[] commands = messageQueue.split("\u00a6");
        for (String m : commands) {
            if (!(handleSpecialCommand(m)) && !TextHelper.isBlank(m)) {
                // Sent without waiting for a reply. The fixed replyTimeout pause after each send
                // is the only spacing between commands.
                sendBlindly(m, null);
                try {
                    Thread.sleep(replyTimeout);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Fetch the parameters of the current KAC.
     *
     * @return List of available sensors
     */
    private ArrayList<SensorParameter> getTrackedItems() {
        // Full parameter list of the loaded KAC, used by getAutoCmdSession. trackedProfiles holds
        // only the active subset.
        return dataStore.params;
    }

    /**
     * Clears the information on the connected device.
     */
    private void clearTrackedLists() {
        // Called on a vital connect, so getters such as getPrimaryCrName and getKacId return empty
        // strings until the next probe.
        kacNames.clear();
        kacTypes.clear();
        kacIds.clear();
        kacVersions.clear();
        kacExtras.clear();
    }

    /**
     * Erases the previous LiveDataStore to start fresh.
     */
    private void releaseLogSession() {
        // After this, getRecords returns an empty map and applyRecord drops readings until
        // verifyAutoCmd builds a new session.
        if (logSession != null) {
            logSession.reset();
            logSession = null;
        }
    }

    /**
     * Loads the KAC parameters for the given record, and builds the lists of tracked sensors
     * and auto commands.
     *
     * @param record The matching KAC.
     */
    private boolean setupDevice(ProbeSnapshot record) {
        Log.d("TestingSSD2", "Tracking deviceSetup >> " + record);
        // When loading fails, false is returned and the tracked and auto command lists keep their
        // previous contents.
        if (dataStore.load(this, record)) {
            Log.d("TestingSS2", "Tracking if condition in deviceSetup");
            // indexOf gives -1 when the primary CR name is not among the record's labels, and that
            // -1 is passed on as the selected index.
            int devIndex = record.getLabels().indexOf(getPrimaryCrName());
            dataStore.setSelectedIndex(devIndex);
            trackedCommands = new ArrayList<>();
            autoCommands = new ArrayList<>();
            trackedProfiles = new ArrayList<>();
            for (SensorParameter entry : dataStore.params) {
                // Devices that isKaneDevice() accepts are checked with -1 instead of the timeout
                // parsed from cr4.
                long timeOut = connectTimeout;
                if (isKaneDevice())
                    timeOut = -1L;

                if (SensorTypes.isSensorActive(timeOut, entry, deviceProfile))
                    trackedProfiles.add(entry);
            }
            // Create a list of auto commands that is suitable for this device
            for (int i = 0; i < trackedProfiles.size(); i++) {
                Log.d("TestingSSD2", "Tracking for loop postion >> " + i);
                // Only parameters with a positive command number become commands; command 12, for
                // example, becomes mm12 in both lists. Parameters with 0 stay in trackedProfiles
                // but get no mm entry.
                if (trackedProfiles.get(i).getComCommand() > 0) {
                    Log.d("TestingSSD2", "Tracking if condition in for loop " + i + " >>> value >>" + trackedProfiles.get(i).getComCommand());
                    trackedCommands.add("mm" + trackedProfiles.get(i).getComCommand());
                    autoCommands.add("mm" + trackedProfiles.get(i).getComCommand());
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Handled for message 100. The log position and the activity go to the exporter's share flow.
     */
    private void startLogDownload(int fuelType, FragmentActivity fragmentManager) {
        LogCsvExporter.startShareLogsWithRequest100(fragmentManager, fuelType);
    }

    private void postRefresh() {
        // Asks the tracker's handler to process message 41 for this session 200 ms later.
        Message msg = DeviceTracker.INSTANCE.getHandler().obtainMessage(41, getDeviceId(), 0);
        DeviceTracker.INSTANCE.getHandler().sendMessageDelayed(msg, 200L);
    }

    /**
     * Shares the acquired values, if any.
     */
    private void saveData() {
        // Shares only when the live session holds stored values. With no session,
        // getCollectedLength is 0 and only the snackbar appears.
        if (getCollectedLength() > 0L) {
            LiveDataExporter.shareLiveData(KaneLive.instance);
        } else {
            UiMessages.showSnackbarInView(KaneLive.instance.getSuperParent(), R.string.value_no_data_save);
        }
    }

    /**
     * Handled for message 28. Like startLogDownload, it passes the log position and the activity
     * to the exporter, through the other share entry point.
     */
    private void showLogDialog(int fuelType, FragmentActivity view) {
        LogCsvExporter.startShareLogs(view, fuelType);
    }

    /**
     * Checks the command for any occurrence of the built-in keywords.
     *
     * @param keyword Single command to process
     */
    private boolean handleSpecialCommand(String keyword) {
        // True means the keyword was handled here, so sendCommandLines does not send it to the
        // device.
        switch (keyword) {
            case "pad":
                // Padding is queued on the auto executor, not done on this thread, so it waits for
                // any running cycle.
                releaseAsync();
                return true;
            case "sleep1000":
                Logger.debug(TAG, "[Sleep 1000ms]");
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ignored) {
                }
                return true;
        }
        return false;
    }

    /**
     * Reads the purge register and asks the user how to proceed with the purge.
     */
    private void purgeSystem(FragmentActivity view) {
        // Asks a running cycle for a 1.5 s pause before reading the purge register.
        if (!(waitForDevice(1000, 500, "Purge p1 -> wait timeout")))
            return;
        String resReply = sendWaitingForReply("gp" + purgeBase, KaneApp.appContext.getString(R.string.message_device_purging), "gp" + purgeBase, 500);
        // If nothing is parsed, purgeState keeps its earlier value and that value decides the
        // branch below.
        String[] parts = CsvLineParser.parseValues(resReply);
        if (parts != null && parts.length > 0) {
            if (TextHelper.isNumeric(parts[0]))
                purgeState = Integer.parseInt(parts[0]);
            else
                purgeState = -999;
        }
        // At 9999 the hold is released first, then dialog type 6 asks the user to confirm. Without
        // a window only a debug line is logged.
        if (purgeState == 9999) {
            releaseHold();
            if (view == null) {
                Logger.debug(TAG, "Purge fail -> Not a valid FragmentActivity");
                return;
            }
            // Dialog to confirm purging isn't needed
            UiMessages.showDialogFragment(6, R.string.title_please_confirm, R.string.dialog_purge_not_required_user_asking, R.drawable.ic_info_svg, R.string.dialog_option_yes, R.string.dialog_option_no, 0, 0, false, view, getDeviceId(), "purgeMessageForced");
        } else {
            // With oxygenEnabled the purge starts at once. purgeConfirm waits for the hold again
            // before writing.
            if (oxygenEnabled) {
                purgeConfirm(view);
                return;
            }
            // Otherwise dialog type 5 asks the user to prepare. A message -1 with arg2 1 reaching
            // the worker then calls purgeConfirm.
            UiMessages.showDialogFragment(5, R.string.title_please_prepare, R.string.dialog_purge_user_asking, R.drawable.ic_warning_svg, R.string.dialog_option_continue, R.string.dialog_option_cancel, 0, 0, false, view, getDeviceId(), "purgeMessage");
        }
    }

    /**
     * Sends the command without waiting for a reply.
     *
     * @param message Command sent to device
     */
    private void sendBlindly(String message, String debugMessage) {
        Log.d(TAG, "sendBlindly: ============");
        // anywhereInLine false leaves replyPending false, so the task returns as soon as the write
        // is done. The 100 ms limit applies only to that step, and the result is discarded.
        sendWithReply(message, debugMessage, null, false, 100);

    }

    /**
     * Starts the purge on the device.
     *
     * @param view The parent view used to show the message.
     */
    private void purgeConfirm(FragmentActivity view) {
        if (!(waitForDevice(1000, 500, "Purge p2 -> wait timeout")))
            return;
        // Writes 1 to the purge register. Any accepted reply sets purgeNeeded, which stops the
        // poll cycle from raising the purge dialog until a positive state is read.
        String resReply = sendWaitingForReply("gp" + purgeBase + "=1", KaneApp.appContext.getString(R.string.message_device_purging), "gp" + purgeBase, 500);
        if (resReply != null) {
            purgeNeeded = true;
            if (view != null)
                UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_device_purging);
        }
        releaseHold();
    }

    /**
     * Sends two CRLFs to the device with text parsing disabled, to reset the parser.
     *
     * @param extraCharge When set, nothing is sent unless the headers were committed.
     */
    private void sendCrlfs(boolean extraCharge) {
        Log.d(TAG, "sendCRLFs: ===");
        // With extraCharge set, nothing happens unless isHeaderCommitted() holds. With extraCharge
        // false the reset always runs.
        if (!(extraCharge && !isHeaderCommitted())) {
            // textParsingPassThrough is a global flag on PreferenceStore, so parsing is switched
            // off for every session until it is reset. Each exit path below resets it.
            PreferenceStore.INSTANCE.textParsingPassThrough = true;
            Logger.debug("CRLFBlitz", "Disabled parsing");
            // More than 20 executor timeouts recorded on the parser end the session here:
            // processHold is cleared and stopDevice disconnects.
            if (kacProcessor.timeoutCount > 20) {
                AppLog.getInstance().record(16, "Future Timeouts exceeded limit (20)");
                PreferenceStore.INSTANCE.textParsingPassThrough = false;
                processHold = false;
                stopDevice();
                return;
            }
            if (!isConnected()) {
                Logger.warning("CRLFBlitz", "Already disconnected");
                PreferenceStore.INSTANCE.textParsingPassThrough = false;
                return;
            }
            // An empty pattern accepts any reply. Two sends of up to 2 s each and the final 500 ms
            // sleep limit this step to about 4.5 s.
            sendWaitingForReply("\r\n", null, "", 2000);
            sendWaitingForReply("\r\n", null, "", 2000);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
            PreferenceStore.INSTANCE.textParsingPassThrough = false;
            Logger.debug("CRLFBlitz", "Enabled parsing");
        }
    }

    /**
     * Sends a raw command to the device without checking the reply pattern.
     *
     * @param command Instruction for the KAC
     */
    private void sendInstruction(String command) {
        // Null, empty and blank commands are only logged; nothing is sent and no hold is
        // requested.
        if (command != null && command.length() > 0 && !TextHelper.isBlank(command)) {
            Logger.debug(TAG, "Query: " + command);
            if (!(waitForDevice(2000, 500, "Device Instruction -> wait timeout")))
                return;
            // By passing a null as the check pattern, we skip any checks
            sendWaitingForReply(command, null, null, 500);
            releaseHold();
        } else
            Logger.warning(TAG, "Nothing to send");
    }

    /**
     * Sends a command to the device on the IO executor and blocks until the reply arrives
     * or the time-out expires.
     *
     * @param message        Command sent to device
     * @param debugMessage   Message logged before sending
     * @param checkPattern   Expected start of the reply
     * @param anywhereInLine Whether to wait for the reply
     * @param timeOut        Milliseconds to wait for reply
     * @return The translated reply, or null
     */
    private String sendWithReply(String message, String debugMessage, String checkPattern, boolean anywhereInLine, int timeOut) {
        // Blocks the calling thread for up to timeOut ms. The SendTask runs on ioExecutor, behind
        // any earlier task still waiting for its reply, so queueing time counts against the limit.
        Log.d(TAG, "sendMaybeWaitingForReply: MESSAGETODEVICE= " + message + " messagetouser= " + debugMessage + " replaystartswith= " + checkPattern);
        if (debugMessage != null)
            Logger.debug(TAG, debugMessage + "\n" + message);

        ThreadCheck.isOnMainThread();

        // After shutdown, every send returns null at once.
        if (ioExecutor.isShutdown())
            return null;

        // A null pattern becomes empty, so any non-null reply passes the prefix check below.
        if (checkPattern == null)
            checkPattern = "";
        // Building the task already writes replyPending and replyPattern on the shared parser, on
        // this thread and before the task is queued.
        SendTask activity = new SendTask(message, checkPattern, anywhereInLine);

        String result;
        Future<String> reply;

        try {
            reply = ioExecutor.submit(activity);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Example: with timeOut 3000 and no reply, the wait fails, the parser's timeoutCount
            // rises by one and its reply is cleared. The task keeps waiting on the executor; when
            // it ends, it sees a count above zero, lowers it and returns null.
            result = reply.get(timeOut, TimeUnit.MILLISECONDS);
        } catch (CancellationException | InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof TimeoutException) {
                kacProcessor.timeoutCount++;
                Logger.warning(TAG, "Executor timeout (" + timeOut + "ms): " + e.toString());
            } else
                Logger.warning(TAG, "Executor exception: " + e.toString());
            kacProcessor.clearReply();
            if (kacProcessor.timeoutCount > 0)
                Logger.debug(TAG, "FutureTimeout: " + kacProcessor.timeoutCount);
            return null;
        }
        // While errorPending is set, any reply is accepted whatever it starts with, so error
        // replies reach translateError and the callers' isErrorLine checks.
        if (!kacProcessor.errorPending && !StringUtils.startsWith(result, checkPattern)) {
            Logger.debug(TAG, "Bogus reply: " + result);
            return null;
        }

        Logger.debug(TAG, "Device answer: " + result);

        return translateError(result);
    }

    /**
     * Sends the command and waits for the reply, which is returned without being processed.
     *
     * @param command      Command to send to device.
     * @param debugMessage Debug text message to add to log.
     * @param checkPattern Expected start of the reply.
     * @param timeOut      Milliseconds to wait for reply
     */
    private String sendWaitingForReply(String command, String debugMessage, String checkPattern, int timeOut) {
        // Differs from sendWaitingThenProcess only in skipLine, which is set true here on the
        // shared parser. The flag stays set until the next call of either method.
        kacProcessor.skipLine = true;
        Log.d(TAG, "sendWaitingForReply:==== " + command);
        return sendWithReply(command, debugMessage, checkPattern, true, timeOut);
    }

    /**
     * Sets skipLine false on the shared parser, then sends and waits exactly as
     * sendWaitingForReply does.
     */
    private String sendWaitingThenProcess(String command, String debugMessage, String checkPattern, int timeOut) {
        kacProcessor.skipLine = false;
        Log.d(TAG, "sendWaitingForReplyThenProcess: ======");
        return sendWithReply(command, debugMessage, checkPattern, true, timeOut);

    }

    /**
     * Sends the system date to the device.
     */
    private void setCurrentTime(FragmentActivity view) {
        ThreadCheck.checkMainThread(true);
        if (!(waitForDevice(5000, 500, "Set Current Time -> wait timeout")))
            return;
        // When no positive date register is configured, the method returns here after the hold was
        // requested, without sending.
        if (dateRegister <= 0) {
            return;
        }
        // The text from TextHelper.formatToday(0) is sent as gp plus the register, then =, then
        // that text. The echo only decides whether the snackbar appears.
        String timeNow = TextHelper.formatToday(0);
        Logger.debug(TAG, "Sending: gp" + dateRegister + "=" + timeNow);
        String reply = sendWaitingForReply("gp" + dateRegister + "=" + timeNow, null, "gp" + dateRegister, 2000);
        if (reply != null && view != null) {
            UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_date_sent);
        }
        releaseHold();
    }

    /**
     * Sends the system time to the device.
     */
    private void setDate(FragmentActivity view) {
        String reply;
        if (!(waitForDevice(5000, 500, "Set Current Time -> wait timeout")))
            return;
        if (timeRegister <= 0) {
            return;
        }
        // Same flow as setCurrentTime, with the text from TextHelper.getCurrentTime() and
        // timeRegister.
        String timeNow = TextHelper.getCurrentTime();
        Logger.debug(TAG, "Sending: gp" + timeRegister + "=" + timeNow);
        reply = sendWaitingForReply("gp" + timeRegister + "=" + timeNow, null, "gp" + timeRegister, 2000);
        if (reply != null && view != null) {
            UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_time_sent);
        }
        releaseHold();
    }

    /**
     * Sends the currently selected fuel type to the device.
     */
    private void setFuel(FragmentActivity view) {
        String reply;
        if (!(waitForDevice(5000, 500, "Set Fuel -> wait timeout")))
            return;
        // Example: fuelRegister 8 and fuelValue 3 send gp8=3. An echoed first field of 3 succeeds
        // silently, another number or no parsed field shows the failure snackbar, and a
        // non-numeric field shows nothing.
        reply = sendWaitingThenProcess("gp" + fuelRegister + "=" + fuelValue, null, "gp" + fuelRegister, 2000);
        String[] parts = CsvLineParser.parseValues(reply);
        if (parts != null && parts.length > 0) {
            if (TextHelper.isNumeric(parts[0])) {
                if (Integer.parseInt(parts[0]) != fuelValue && view != null)
                    UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_failed_to_set_parameter);
            }
        } else if (view != null)
            UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_failed_to_set_parameter);

        releaseHold();
    }

    /**
     * Sends the two headers to the device, and stores them when confirmed.
     */
    private void setHeaders(FragmentActivity view) {
        String reply1, reply2;
        if (!(waitForDevice(5000, 500, "Set Headers -> wait timeout")))
            return;
        // Both headers are written before either reply is checked.
        reply1 = sendWaitingThenProcess("gp" + headerRegister1 + "=" + headerOne, null, "gp" + headerRegister1, 2000);
        reply2 = sendWaitingThenProcess("gp" + headerRegister2 + "=" + headerTwo, null, "gp" + headerRegister2, 2000);
        reply1 = CsvLineParser.valueAfterEquals(reply1);
        reply2 = CsvLineParser.valueAfterEquals(reply2);
        // Preferences change only when both replies arrive and a window is given. Matching trimmed
        // echoes store the trimmed headers under header1 and header2; a mismatch stores empty
        // strings in both keys.
        if (reply1 != null && reply2 != null) {
            if (view != null) {
                String header1 = headerOne.trim();
                String header2 = headerTwo.trim();
                if (reply1.trim().equals(header1) && reply2.trim().equals(header2)) {
                    UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_headers_sent);
                    try {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(KaneApp.appContext);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("header1", header1);
                        editor.putString("header2", header2);
                        editor.apply();
                    } catch (Exception e) {
                        Toast.makeText(KaneApp.appContext, "1004 Error >>" + e, Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(KaneApp.appContext);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("header1", "");
                        editor.putString("header2", "");
                        editor.apply();
                    } catch (Exception e) {
                        Toast.makeText(KaneApp.appContext, "1005 Error >>" + e, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        releaseHold();
    }

    private void setOxygenRef(FragmentActivity view) {
        String reply;
        if (!(waitForDevice(5000, 500, "Set Oxygen Ref -> wait timeout")))
            return;
        // oxygenRef is written in Java's double text form, for example 21 becomes 21.0. mm9 is
        // sent right after. The check compares the echo as a float with the value cast to float.
        reply = sendWaitingThenProcess("gp" + oxygenRefRegister + "=" + oxygenRef, null, "gp" + oxygenRefRegister, 2000);
        sendWaitingThenProcess("mm9", null, "mm", 2000);
        String[] parts = CsvLineParser.parseValues(reply);
        if (parts != null && parts.length > 0) {
            if (TextHelper.isNumeric(parts[0])) {
                if (Float.parseFloat(parts[0]) != (float) oxygenRef && view != null)
                    UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_failed_to_set_parameter);
            }
        } else if (view != null)
            UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_failed_to_set_parameter);
        releaseHold();
    }

    /**
     * Sends the currently selected pressure units to the device.
     */
    private void setPrsUnits(FragmentActivity view) {
        String reply;
        if (!(waitForDevice(5000, 500, "Set Prs units -> wait timeout")))
            return;
        // Same pattern as setFuel, with unitValue and prsUnitRegister: a numeric mismatch or no
        // parsed field shows the failure snackbar.
        reply = sendWaitingThenProcess("gp" + prsUnitRegister + "=" + unitValue, null, "gp" + prsUnitRegister, 2000);
        String[] parts = CsvLineParser.parseValues(reply);
        if (parts != null && parts.length > 0) {
            if (TextHelper.isNumeric(parts[0])) {
                if (Integer.parseInt(parts[0]) != unitValue && view != null)
                    UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_failed_to_set_parameter);
            }
        } else if (view != null)
            UiMessages.showSnackbarInView(view.getWindow().getDecorView(), R.string.message_failed_to_set_parameter);
        releaseHold();
    }

    /**
     * Run one cycle of the auto commands, and schedule the next one.
     */
    private void runAutoCmdCycle() {
        // Runs on autoExecutor. It optionally reads the auto command, pump and purge registers,
        // then sends one command per graph, then posts message 37 so the next cycle starts
        // autoCmdDelay ms later. It stops itself after as many missed replies in a row as there
        // are graphs.
        if (!(isConnected() && processHold)) {
            Logger.debug(TAG, "Not going to run AutoCmd cycle as... already running or not connected??");
            return;
        }
        if (autoCmdEnabled) {
            if (processHold) {
                // The reply is not used here; with skipLine false the parser handles it.
                sendWaitingThenProcess("gp" + autoCmdRegister, null, "gp" + autoCmdRegister, 3000);
            }
        }
        // Check the pump state
        if (pumpEnabled && (processHold)) {
            // The pump register is read without processing, then replayed as a synthetic Reading
            // with group gp and the register number as its name. This way the listeners of
            // dataSink receive the pump state.
            String reply = sendWaitingForReply("gp" + pumpRegister, null, "gp" + pumpRegister, 3000);
            if (!(kacProcessor.isErrorLine(reply))) {
                String[] parts = CsvLineParser.parseValues(reply);
                if (parts != null && parts.length > 0) {
                    if (TextHelper.isNumeric(parts[0]))
                        pumpState = Integer.parseInt(parts[0]);
                    else
                        pumpState = -1;
                    // Fake a record behind the scenes
                    Reading pump = new Reading();
                    pump.setProbeGroup("gp");
                    pump.setProbeName(String.valueOf(pumpRegister));
                    pump.setValue(pumpState);
                    pump.setValid(true);
                    pump.setUnitSymbol("");
                    kacProcessor.dataSink.dispatch(pump);
                }
            }
        }
        // Check the purge register in the device
        if (headerEnabled && (processHold)) {
            // The purge state goes to the listeners the same way, under the purge register number.
            String reply = sendWaitingForReply("gp" + purgeBase, null, "gp" + purgeBase, 3000);
            if (!(kacProcessor.isErrorLine(reply))) {
                String[] parts = CsvLineParser.parseValues(reply);
                if (parts != null && parts.length > 0) {
                    if (TextHelper.isNumeric(parts[0]))
                        purgeState = Integer.parseInt(parts[0]);
                    else
                        purgeState = -999;
                    // Fake a record behind the scenes
                    Reading purge = new Reading();
                    purge.setProbeGroup("gp");
                    purge.setProbeName(String.valueOf(purgeBase));
                    purge.setValue(purgeState);
                    purge.setValid(true);
                    purge.setUnitSymbol("");
                    kacProcessor.dataSink.dispatch(purge);
                }
                // With a state of zero or below and purgeNeeded clear, the dialog is shown unless
                // one tagged purge_system_dialog already exists, and the cycle ends without
                // scheduling another. With purgeNeeded set, polling goes on. A positive state
                // clears purgeNeeded.
                if (purgeState <= 0 && !purgeNeeded) {
                    // Trigger the dialog
                    if (UiHelper.findFragmentByTag(KaneLive.instance, "purge_system_dialog") == null) {
                        purgeNeeded = true;
                        UiMessages.showDialogFragment(4, R.string.message_device_purge_now, R.string.dialog_purge_required, R.drawable.ic_info_svg, R.string.dialog_option_ready, R.string.dialog_option_cancel, 0, 0, false, KaneLive.instance, getDeviceId(), "purge_system_dialog");
                    }
                    processHold = false;
                    return;
                } else if (purgeState > 0)
                    purgeNeeded = false;
            } else
                Logger.debug(TAG, "AutoCmd purge got error");
        }
        GraphSeries data;
        SensorParameter entry;
        // listSize is read once. Graphs are then looked up by the Integer key t, so the loop
        // covers keys 0 to listSize - 1 and skips a missing key.
        int listSize = getRecords().size();
        for (int t = 0; t < listSize; t++) {
            data = getRecords().get(t);

            if (data != null) {
                entry = data.getProbe();
            } else
                entry = null;
            // Nothing to query for this record
            if (entry == null)
                continue;
            // A stop from the tracker or a lost link ends the cycle through stopAutoCmdCycle,
            // which also clears processHold.
            if (!(isConnected() && DeviceTracker.INSTANCE.isAutoCmdRunning())) {
                stopAutoCmdCycle();
                return;
            }

            if (!(processHold))
                break;

            // Pause while another process holds the device
            try {
                // A pending waitForDevice request is honoured here, between commands. waitingReply
                // stays set for the whole pause so waitForHold sees the cycle parked; 70 ticks
                // give 3.5 s unless releaseHold sets waitTicks to zero first.
                if (waitTicks > 0) {
                    do {
                        waitingReply = true;
                        waitTicks--;
                        TimeUnit.MILLISECONDS.sleep(50L);
                    } while (waitTicks > 0);
                    waitingReply = false;
                }
            } catch (InterruptedException ignored) {
            }

            // The command is the parameter's description followed by its command number, so mm and
            // 12 give mm12. The same string is the reply pattern.
            String message = entry.getDescription() + entry.getComCommand();
            String reply = sendWaitingThenProcess(message, null, message, 3000);

            // Only a reply resets timeoutCount, so misses are counted in a row across cycles.
            if (reply == null) {
                Logger.warning(TAG, "Reply not received!");
                timeoutCount++;
            } else
                timeoutCount = 0;
            // Example: with 4 graphs, two misses at the end of one cycle and two at the start of
            // the next reach 4. The cycle stops and message 42 goes to the tracker.
            if (timeoutCount >= listSize) {
                stopAutoCmdCycle();
                autoCmdFirst = false;
                timeoutCount = 0;
                Message msg = DeviceTracker.INSTANCE.getHandler().obtainMessage(42, getDeviceId(), 0);
                msg.sendToTarget();
                return;
            }
        }
        // Do not chain timers if disconnected, or if auto command is stopped
        if (isConnected() && DeviceTracker.INSTANCE.isAutoCmdRunning() && processHold) {
            // The next cycle is started by message 37 on this session's handler, which calls
            // startAutoCmdCycle. stopAutoCmdCycle removes a pending one.
            autoCmdMessage = getHandler().obtainMessage(37, getDeviceId(), 0);
            getHandler().sendMessageDelayed(autoCmdMessage, autoCmdDelay);
        }
    }

    /**
     * Toggle the state of the pump in the device.
     */
    private void togglePump(FragmentActivity view) {
        String reply;
        if (!(waitForDevice(2000, 500, "Pump toggle -> wait timeout")))
            return;
        // The current state is read first without processing. A non-numeric reply gives -1, and no
        // parsed field keeps the old pumpState.
        reply = sendWaitingForReply("gp" + pumpRegister, KaneApp.appContext.getString(R.string.message_device_checking_pump), "gp" + pumpRegister, 500);

        String[] parts = CsvLineParser.parseValues(reply);
        if (parts != null && parts.length > 0) {
            if (TextHelper.isNumeric(parts[0]))
                pumpState = Integer.parseInt(parts[0]);
            else
                pumpState = -1;
        }
        // The busy text stays unless the echo confirms the value just written.
        int message = R.string.message_device_busy;
        // Switch off the pump
        if (pumpState > 0) {
            // Example: a state of 2 writes 0. A state of 0 with pumpOnValue 3 writes 3 and reports
            // the pump as on only if the echo is 3. With pumpOnValue 0 or below, 1 is written.
            reply = sendWaitingThenProcess("gp" + pumpRegister + "=0", KaneApp.appContext.getString(R.string.message_device_pump_off), "gp" + pumpRegister, 500);
            parts = CsvLineParser.parseValues(reply);
            if (parts != null && parts.length > 0) {
                if (TextHelper.isNumeric(parts[0]))
                    if (Integer.parseInt(parts[0]) == 0)
                        message = R.string.message_device_pump_off;
            }
        } else if (pumpOnValue > 0) {
            reply = sendWaitingThenProcess("gp" + pumpRegister + "=" + pumpOnValue, KaneApp.appContext.getString(R.string.message_device_pump_on), "gp" + pumpRegister, 500);
            parts = CsvLineParser.parseValues(reply);
            if (parts != null && parts.length > 0) {
                if (TextHelper.isNumeric(parts[0]))
                    if (Integer.parseInt(parts[0]) == pumpOnValue)
                        message = R.string.message_device_pump_on;
            }
        } else {
            reply = sendWaitingThenProcess("gp" + pumpRegister + "=1", KaneApp.appContext.getString(R.string.message_device_pump_on), "gp" + pumpRegister, 500);
            parts = CsvLineParser.parseValues(reply);
            if (parts != null && parts.length > 0) {
                if (TextHelper.isNumeric(parts[0]))
                    if (Integer.parseInt(parts[0]) == 1)
                        message = R.string.message_device_pump_on;
            }
        }
        if (view != null) {
            UiMessages.showSnackbarInView(view.getWindow().getDecorView(), message);
        }
        releaseHold();
    }

    /**
     * Toggle the state of the torch in the device.
     */
    private void toggleTorch(FragmentActivity view) {
        String reply;
        if (!(waitForDevice(2000, 500, "Torch toggle -> wait timeout")))
            return;
        reply = sendWaitingForReply("gp" + torchRegister, null, "gp" + torchRegister, 500);

        // Anything other than a numeric 1, including no reply, counts as off, so the torch is then
        // switched on.
        Boolean result = Boolean.FALSE;
        String[] parts = CsvLineParser.parseValues(reply);
        if (parts != null && parts.length > 0) {
            if (TextHelper.isNumeric(parts[0]))
                result = ((Integer.parseInt(parts[0])) == 1);
        }

        if (result) {
            sendWaitingThenProcess("gp" + torchRegister + "=0", null, "gp" + torchRegister, 500);
        } else {
            sendWaitingThenProcess("gp" + torchRegister + "=1", null, "gp" + torchRegister, 500);
        }
        releaseHold();
    }

    /**
     * Checks for a consistent amount of fields in the first downloaded line, depending on the
     * layout of the selected log.
     *
     * @param logBase index of the log selected for downloading.
     * @return Whether the line matches the layout.
     */
    private boolean verifyLogCount(int logBase) {
        boolean result = false;
        SparseArray<String> lines = getLogLines();
        String temp = lines.get(0);
        Logger.debug("BeforeTrimming", temp);
        temp = temp.trim();
        if (temp.endsWith(",")) {
            StringBuilder sb = new StringBuilder();
            sb.append(temp, 0, temp.length() - 1);
            temp = sb.toString();
        }
        // Splits on commas with any surrounding whitespace, so "a, b ,c" gives three elements.
        String[] elements = temp.split("\\s*,\\s*");
        int lineCount = elements.length;

        ColumnSpec column = getDeviceRecords().get(logBase);
        switch (column.getWidth()) {
            case 0: {
                // Example for width 0: 2 exact fields, 3 partial, max count 4 and 1 variant need 2
                // + 1 + 3 + 4 * 2 + 1 = 15 fields.
                int requestedLength = column.getExact().size() + 1 + column.getPartial().size() + column.getMaxCount() * 2 + column.getVariants().size();
                AppLog.getInstance().record(16, "LogVerification 'Basic' => Got " + lineCount + " expected " + requestedLength);
                result = (requestedLength == lineCount);
                break;
            }
            case 1: {
                // Width 1: after the first field, the rest must be whole groups of partial fields.
                // For example, 13 fields with 4 partial leave 12 % 4 = 0, which passes.
                int rem = (lineCount - 1) % column.getPartial().size();
                AppLog.getInstance().record(16, "LogVerification 'RepeatBasic' => Remainder " + rem);
                result = (rem == 0);
                break;
            }
            case 2: {
                // Width 2: the exact fields plus one lead the line. For example, 2 exact and 3
                // partial fields with 12 fields in all give (12 - 3) % 3 = 0, which passes.
                int rem = (lineCount - (column.getExact().size() + 1)) % column.getPartial().size();
                AppLog.getInstance().record(16, "LogVerification 'RepeatIntermediate' => Remainder " + rem);
                result = (rem == 0);
                break;
            }
            case 4: {
                // Width 4 also subtracts the variant fields. For example, 2 exact, 1 variant and 4
                // partial with 15 fields give (15 - 3 - 1) % 4 = 3, which fails.
                int gap = (column.getExact().size() + 1);
                int lineElements = column.getPartial().size();
                int rem = (lineCount - (gap) - column.getVariants().size()) % lineElements;
                AppLog.getInstance().record(16, "LogVerification 'RepeatAdvanced' => Remainder " + rem);
                result = (rem == 0);
                break;
            }
        }
        return result;
    }

    /**
     * Waits until the auto command cycle pauses, when it is running.
     *
     * @param timeOut The milliseconds to wait, at most
     * @return Success of the wait
     */
    private boolean waitForHold(int timeOut) {
        // Polls every 10 ms for waitingReply and counts ticks against timeOut / 10, for example 50
        // ticks for 500 ms. It returns true when the cycle parked or processHold dropped before
        // the count ran out, and false otherwise. With no cycle running it returns true at once,
        // and a timeOut under 10 can only fail.
        int tickerMs = 0;
        if (processHold) {
            while (!(waitingReply)) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10L);
                    tickerMs++;
                    if (!(processHold) || tickerMs >= (timeOut / 10)) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (tickerMs < timeOut / 10)
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Lets the auto command cycle resume.
     */
    private void releaseHold() {
        // Setting waitTicks to zero ends the cycle's pause after its current 50 ms sleep. With no
        // cycle running there is nothing to release.
        if (processHold) {
            Logger.debug(TAG, "Process-hold yielded");
            waitTicks = 0;
        }
    }

    /**
     * Show a chooser for the correct <code>KAC</code>.
     */
    private void showKacChooser(ArrayList<ProbeSnapshot> candidates) {
        // The chooser gets the tracker's current device index and the candidates. It is shown only
        // while the main activity is not finishing.
        BaseDialogFragment chooserPopup = KacChooserDialog.newInstance(DeviceTracker.INSTANCE.getCurrentDeviceIndex(), candidates);
        if (!(KaneLive.instance.isFinishing()))
            chooserPopup.show(KaneLive.instance.getSupportFragmentManager(), "fragKACChooser");
    }

    /**
     * Returns the graphs of the live data session.
     *
     * @return Set of sensor data records for this device.
     */
    public ArrayMap<Integer, GraphSeries> getRecords() {
        // Without a session, a new empty map is returned, so callers see size 0 rather than null.
        return (logSession == null ? new ArrayMap<>() : logSession.getGraphs());
    }

    public Handler getHandler() {
        Log.d("Marlowe", "getHandler in Message.class >>> " + messageThread.getHandler());
        // Messages sent to this handler are handled on the worker thread by the callback set up in
        // MessageWorker.createHandler.
        return messageThread.getHandler();
    }

    /**
     * Appends text to the printout window.
     */
    void logMessage(String message) {
        // The text goes to the printout window together with the KacParser and fuelSelector.
        logWindow.get().appendTextAsync(dataStore, message, fuelSelector);
    }

    public int getMaxAlarm() {
        return unitRegister;
    }

    /**
     * The order is: reset the live data, close Bluetooth, stop the executors and the message
     * thread, then remove the
     * session from the tracker. Work already queued still runs after the shutdown calls.
     */
    void shutdownAll() {
        // disconnectRequested is set first, so isUnexpectedDisconnect reports false for the
        // disconnect this causes.
        disconnectRequested = true;
        if (logSession != null) {
            logSession.reset();
        }

        btManager.close();

        ioExecutor.shutdown();
        autoExecutor.shutdown();
        // After the tracker forgets the session, getDeviceById no longer finds this id, so the
        // worker's callback drops messages that still carry it.
        messageThread.quitSafely();
        // Remove from the global cache
        DeviceTracker.INSTANCE.forgetDevice(this);
    }

    /**
     * Does nothing until createAttestation has run. Generation is then submitted through the
     * manager, which was built with the executor given at creation or later by setExecutor.
     */
    public void attachAttestation(AttestationData data, DeviceSession device) {
        if (attestor == null)
            return;
        ThreadCheck.checkMainThread(true);
        attestor.submitPdfGeneration(data, device);
    }

    /**
     * Provides the assigned ID for this device.
     *
     * @return The identifier for in this session.
     */
    public int getDeviceId() {
        return deviceId;
    }

    public void clearPendingReply() {
        kacProcessor.onStart();
    }

    public boolean isPurgeNeeded() {
        return purgeNeeded;
    }

    public void resetReplyState() {
        kacProcessor.onStop();
    }

    public List<ArrayList<String>> getTrackedValues() {
        return dataStore.getEnumTitleParts();
    }

    /**
     * Queries the connection replies cr1 to cr5 and looks for the matching KAC.
     */
    int probeKacMatch() {
        // Runs the connection handshake and reports the outcome twice: as message 39 to the
        // tracker with the code in arg2, and as the return value. Codes: 0 no KAC matched, 1 cr1
        // unusable while cr2 and cr3 answered, 2 a CR error reply, 3 connected or chooser shown, 5
        // KAC could not be processed, 6 no usable CR replies.
        Log.d("SSDChecking", "probeConnectionMatchKAC >>>> ");
        Log.d(TAG, "probeConnectionMatchKAC: ============ ");
        ThreadCheck.isOnMainThread();

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The CRLF pair resets parsing before cr1. With false as the argument, it runs even before
        // the headers are committed.
        sendCrlfs(false);
        String reply1, reply2, reply3, reply4, reply5;
        String brandName;

        String[][] tempPVs;
        String[] typeParts, extraParts;
        // cr1 to cr3 use the connect timeout and cr4 and cr5 the read timeout, both from
        // CertificateConfig.
        Integer timeOut = CertificateConfig.connectTimeoutMs;
        reply1 = sendWaitingForReply("cr1", null, "cr", timeOut);
        // Any error line on cr1 ends the probe with code 2.
        if (kacProcessor.isErrorLine(reply1)) {
            DeviceTracker.INSTANCE.getHandler().obtainMessage(39, getDeviceId(), 2).sendToTarget();
            AppLog.getInstance().record(16, "Stage 3a: Connection failure - CR error message: '" + reply1 + "'");
            Log.d(TAG, "probeConnectionMatchKAC: cr1 if = 2");
            return 2;
        }

        tempPVs = kacProcessor.parseVersionTable(reply1);
        reply2 = sendWaitingForReply("cr2", null, "cr", timeOut);
        if (kacProcessor.isErrorLine(reply2)) {
            Log.d(TAG, "probeConnectionMatchKAC: log 1");
            // An error on cr2 is tolerated only when ConfigValueCheck.isMarker accepts it. The
            // reply is still parsed for types afterwards.
            if (!ConfigValueCheck.isMarker(reply2)) {
                DeviceTracker.INSTANCE.getHandler().obtainMessage(39, getDeviceId(), 2).sendToTarget();
                AppLog.getInstance().record(16, "Stage 3a: Connection failure - CR error message: '" + reply2 + "'");
                Log.d(TAG, "probeConnectionMatchKAC: log 3");
                return 2;
            }
            Log.d(TAG, "probeConnectionMatchKAC: log 2");
        }
        typeParts = kacProcessor.parseCommaList(reply2);
        reply3 = sendWaitingForReply("cr3", null, "cr", timeOut);
        if (kacProcessor.isErrorLine(reply3)) {
            // For cr3, cr4 and cr5, the error texts at positions 5 and 8 of
            // SensorTables.errorMessages are tolerated and turn the reply into an empty string.
            // Any other error ends with code 2.
            if (reply3.equalsIgnoreCase(SensorTables.errorMessages[8]))
                Log.d(TAG, "probeConnectionMatchKAC: log 4");
            else if (!reply3.equalsIgnoreCase(SensorTables.errorMessages[5])) {
                DeviceTracker.INSTANCE.getHandler().obtainMessage(39, getDeviceId(), 2).sendToTarget();
                AppLog.getInstance().record(16, "Stage 3a: Connection failure - CR error message: '" + reply3 + "'");
                Log.d(TAG, "probeConnectionMatchKAC: log 5");
                return 2;
            }
            reply3 = "";
        }
        extraParts = kacProcessor.parseCommaValues(reply3);
        Integer readTimetout = CertificateConfig.readTimeoutMs;
        reply4 = sendWaitingForReply("cr4", null, "cr", readTimetout);
        Log.d(TAG, "probeConnectionMatchKAC: log 6");
        if (kacProcessor.isErrorLine(reply4)) {
            if (!reply4.equalsIgnoreCase(SensorTables.errorMessages[8]) && !reply4.equalsIgnoreCase(SensorTables.errorMessages[5])) {
                DeviceTracker.INSTANCE.getHandler().obtainMessage(39, getDeviceId(), 2).sendToTarget();
                AppLog.getInstance().record(16, "Stage 3a: Connection failure - CR error message: '" + reply4 + "'");
                Log.d(TAG, "probeConnectionMatchKAC: log 7");
                return 2;
            }
            reply4 = "";
        } else if (kacProcessor.containsErrorToken(reply4)) {
            // A reply that is not an error line but still contains an error token is logged and
            // treated as empty.
            Logger.warning(TAG, "ComSpec Implemented Badly - CR error message: '" + reply4 + "'");
            AppLog.getInstance().record(16, "Stage 3a: ComSpec Implemented Badly - CR error message: '" + reply4 + "'");
            Log.d(TAG, "probeConnectionMatchKAC: 8");
            reply4 = "";
        }

        Log.d(TAG, "probeConnectionMatchKAC: log 9");
        ProbeSnapshot selected = null;
        reply5 = sendWaitingForReply("cr5", null, "cr", readTimetout);
        if (kacProcessor.isErrorLine(reply5)) {
            Log.d(TAG, "probeConnectionMatchKAC: log 10");
            if (reply5.equalsIgnoreCase(SensorTables.errorMessages[8]))
                Log.d(TAG, "probeConnectionMatchKAC: log 11");
            else {
                if (!reply5.equalsIgnoreCase(SensorTables.errorMessages[5])) {
                    DeviceTracker.INSTANCE.getHandler().obtainMessage(39, getDeviceId(), 2).sendToTarget();
                    AppLog.getInstance().record(16, "Stage 3a: Connection failure - CR error message: '" + reply5 + "'");
                    Log.d(TAG, "probeConnectionMatchKAC: log 13");
                    return 2;
                }
                Log.d(TAG, "probeConnectionMatchKAC: log 12");
            }
            reply5 = "";
        } else if (kacProcessor.containsErrorToken(reply5)) {
            Logger.warning(TAG, "ComSpec Implemented Badly - CR error message: '" + reply5 + "'");
            AppLog.getInstance().record(16, "Stage 3a: ComSpec Implemented Badly - CR error message: '" + reply5 + "'");
            Log.d(TAG, "probeConnectionMatchKAC: log 14");
            reply5 = "";
        }
        brandName = kacProcessor.getAssignedText(reply5);
        // Requires a first row whose first cell is not empty; otherwise the else branch reports
        // code 1 or 6.
        if (tempPVs != null && tempPVs[0][0].length() > 0) {
            // Keep the major and minor parts of the version
            double temp;
            try {
                Log.d(TAG, "probeConnectionMatchKAC: log 15");
                // Only the first two dot-separated pieces form the version, so 3.12.7 becomes
                // 3.12. Anything that cannot be parsed counts as version 1.0.
                String[] pieces = tempPVs[0][2].split("\\.");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < pieces.length; i++) {
                    if (i < 2) {
                        if (i > 0)
                            sb.append('.');
                        sb.append(pieces[i].trim());
                    }
                }
                temp = Double.parseDouble(sb.toString());
                Log.d(TAG, "probeConnectionMatchKAC: ver no =  " + temp);
            } catch (NumberFormatException ignored) {
                temp = 1.0;
            }
            kacNames = new ArrayList<>();
            kacIds = new ArrayList<>();
            kacVersions = new ArrayList<>();
            // Parse the contents
            for (String[] piece : tempPVs) {
                // Only rows with exactly three cells (name, ID, version) are kept, so element 0 of
                // each list comes from the first such row.
                if (piece.length == 3) {
                    kacNames.add(piece[0]);
                    kacIds.add(piece[1]);
                    kacVersions.add(piece[2]);
                }
            }
            // Save the types
            kacTypes = new ArrayList<>();
            if (typeParts != null) {
                kacTypes.addAll(Arrays.asList(typeParts));
                Log.d(TAG, "probeConnectionMatchKAC: log 16");
            }
            // Extract the secondary name
            kacExtras = new ArrayList<>();
            if (extraParts != null) {
                kacExtras.addAll(Arrays.asList(extraParts));
                Log.d(TAG, "probeConnectionMatchKAC: log 17");
            }

            String result;
            // Locate and parse device status, depending on the device
            if (isKaneDevice()) {
                deviceSpec = SensorStatus.parse(reply4);
                if (deviceSpec != null)
                    result = deviceSpec.getMask("Hardware").toString();
                else
                    result = null;
            } else
                result = kacProcessor.getAssignedValue(reply4);
            // Extract the connection timeout
            if (result != null) {
                // A non-numeric value sets -1, and so does a primary CR name containing the
                // literal checked here. When no value was found, connectTimeout keeps its previous
                // value.
                try {
                    if (getPrimaryCrName().contains("KANE9206")) {
                        setConnectTimeout(-1L);
                        Log.d(TAG, "probeConnectionMatchKAC: KANE9206");
                    } else {
                        setConnectTimeout(Long.parseLong(result));
                        Log.d(TAG, "probeConnectionMatchKAC: " + Long.parseLong(result));
                    }
                } catch (NumberFormatException e) {
                    setConnectTimeout(-1L);
                }
            }

            Log.d(TAG, "probeConnectionMatchKAC: getPrimaryCR_Name = " + getPrimaryCrName());
            // A non-blank cr5 value becomes the branded name on the KacParser. That name later
            // breaks ties between several matching KACs.
            if (brandName != null && brandName.length() > 0 && !TextHelper.isBlank(brandName)) {
                if (!(getPrimaryCrName().contains("KANE9206"))) {
                    Log.d(TAG, "probeConnectionMatchKAC:  kacProcessor.setCR5_BrandName(this, partCR5);");
                }
                dataStore.setBrandedName(this, brandName);
            }

            Log.d(TAG, "probeConnectionMatchKAC: 17.1");
            ArrayList<ProbeSnapshot> matches = new ArrayList<>();
            int nameIndex;
            boolean nameMatch;
            // Compare the known KACs to the replies
            for (ProbeSnapshot config : DeviceTracker.INSTANCE.kacList) {
                // A known KAC matches when its labels hold the primary CR name (ignoring case and
                // surrounding spaces), the cr1 version lies within its minimum and maximum, and
                // its range entry at that label's position equals the KAC ID. Devices that
                // isKaneDevice() accepts skip the name test and use position 0.
                nameIndex = 0;
                nameMatch = false;
                if (isKaneDevice()) {
                    nameMatch = true;
                } else {
                    // Find the index of the KAC name
                    for (int i = 0; i < config.getLabels().size(); i++) {
                        if (config.getLabels().get(i).trim().equalsIgnoreCase(getPrimaryCrName())) {
                            Log.d(TAG, "probeConnectionMatchKAC: log 19");
                            nameIndex = i;
                            nameMatch = true;
                            break;
                        }
                    }
                }

                // Compare the version range and the KAC ID
                if (nameMatch && temp >= config.getMinimum() && temp <= config.getMaximum() && (config.getRanges()).get(nameIndex).equalsIgnoreCase(getKacId())) {
                    Log.d(TAG, "probeConnectionMatchKAC: log 20");
                    matches.add(config);
                }
            }

            // Narrow multiple matches down by brand name
            if (matches.size() > 1) {
                // Several matches are narrowed by brand: exactly one candidate whose aliases
                // contain the branded name wins. None or several open the chooser and return 3
                // without sending message 39.
                String brand = dataStore.getBrandedName();
                Integer orphaned = 0;
                for (int i = 0; i < matches.size(); i++) {
                    ProbeSnapshot candidate = matches.get(i);
                    if (candidate.getAliases().contains(brand)) {
                        orphaned = orphaned + 1;
                        selected = candidate;
                    }
                }
                if (orphaned != 1) {
                    showKacChooser(matches);
                    Log.d(TAG, "probeConnectionMatchKAC: log 21");
                    return 3;
                }
                if (selected != null) {
                    matches.clear();
                    matches.add(selected);
                }
            }
            // With no match, matchedKac keeps its earlier value, and processExistingKac then tries
            // to load that value.
            if (matches.size() == 1)
                matchedKac = matches.get(0);
            Log.d(TAG, "probeConnectionMatchKAC: log 22");

            // Process the selected KAC, if valid
            if (processExistingKac()) {
                // processExistingKac returns true at once while kacLoaded is set, so a session
                // already marked as loaded reports code 3 without loading again.
                DeviceTracker.INSTANCE.getHandler().obtainMessage(39, getDeviceId(), 3).sendToTarget();
                AppLog.getInstance().record(16, "Stage 3b: Connected using '" + matchedKac.getName() + "' ID: " + matchedKac.getUnit());
                Log.d(TAG, "probeConnectionMatchKAC: log 23");
                return 3;
            } else if (dataStore.getErrorCode() > 0) {
                DeviceTracker.INSTANCE.getHandler().obtainMessage(39, getDeviceId(), 5).sendToTarget();
                AppLog.getInstance().record(16, "Stage 3b: Connection failure - KAC process error " + dataStore.getErrorCode());
                Log.d(TAG, "probeConnectionMatchKAC: log 24");
                return 5;
            } else {
                DeviceTracker.INSTANCE.getHandler().obtainMessage(39, getDeviceId(), 0).sendToTarget();
                AppLog.getInstance().record(16, "Stage 3b: Connection failure - no KAC matches");
                Log.d(TAG, "probeConnectLog.d(TAG, \"probeConnectionMatchKAC: log 24\");ionMatchKAC: log 25");
                return 0;
            }
        } else {
            // cr2 and cr3 both answered but cr1 gave no usable version table, so the code is 1;
            // otherwise the code is 6.
            if (typeParts != null && typeParts[0].length() != 0 && extraParts != null && extraParts[0].length() != 0) {
                DeviceTracker.INSTANCE.getHandler().obtainMessage(39, getDeviceId(), 1).sendToTarget();
                AppLog.getInstance().record(16, "Stage 3a: Connection failure - bad CR1: '" + reply1 + "'");
                Log.d(TAG, "probeConnectionMatchKAC: log 28");
                return 1;
            }
            DeviceTracker.INSTANCE.getHandler().obtainMessage(39, getDeviceId(), 6).sendToTarget();
            AppLog.getInstance().record(16, "Stage 3a: Connection failure - null CRs");
            Log.d(TAG, "probeConnectionMatchKAC: log 26");
            return 6;
        }
    }

    /**
     * Tests the reply to a simple CR1.
     */
    boolean checkConnection() {
        // A shorter probe: the same 500 ms delay and CRLF reset, then only cr1. The result is true
        // when cr1 answers without an error line.
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendCrlfs(false);
        String reply1 = sendWaitingForReply("cr1", null, "cr", CertificateConfig.connectTimeoutMs);
        return reply1 != null && !kacProcessor.isErrorLine(reply1);
    }

    public List<String> getCollectedNames() {
        return dataStore.getEnumTitles();
    }

    /**
     * Name of the matching KAC.
     *
     * @return Current display name.
     */
    public String getPrimaryName() {
        // Empty until probeKacMatch has matched a KAC.
        return (matchedKac != null) ? matchedKac.getName() : "";
    }

    public LandlordCertificateGenerator getLandlordUk() {
        return landlordUk;
    }

    // [ Executors

    /**
     * Sets the executor object for asynchronous PDF generation.
     *
     * @param executor Shared Executor object
     */
    public void setExecutor(ExecutorService executor) {
        // Only managers that already exist get the executor. A manager created later uses the
        // executor passed to its create method.
        if (attestor != null)
            attestor.setExecutor(executor);
        if (landlordUk != null)
            landlordUk.setExecutor(executor);
    }

    /**
     * Null until createLandlordUk has run, or after clearLandlordUk.
     */
    public String getLandlordValue() {
        return (landlordUk != null) ? landlordUk.lastPdfForDevice(this) : null;
    }

    /**
     * Reconnect the device, provided it is not connected and it has a bluetooth address.
     */
    void reconnectDevice() {
        // Needs btManager.getState() below 2 and a saved address. The connect starts before the
        // executors are replaced. The old executors are only shut down, so tasks already queued on
        // them still run, while new sends go to the fresh ones.
        if (!(isBusyState()) && (bluetoothAddress != null && bluetoothAddress.length() > 0)) {
            BluetoothDevice btDevice = btManager.getAdapter().getRemoteDevice(bluetoothAddress);
            disconnectRequested = false;
            kacProcessor.resetState();
            btManager.connect(btDevice);
            // Re-instantiate the executors
            ioExecutor.shutdown();
            autoExecutor.shutdown();
            ioExecutor = Executors.newSingleThreadExecutor();
            autoExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * The command number is everything after the first two characters, so mm12 gives 12. A shorter
     * or non-numeric string throws. Only the first profile with that number is removed, plus the
     * string itself from both command lists.
     */
    public void removeCommand(String commandString) {
        Integer command = Integer.parseInt(commandString.substring(2));
        Iterator<SensorParameter> iterator = trackedProfiles.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getComCommand() == command.intValue()) {
                iterator.remove();
                break;
            }
        }
        autoCommands.remove(commandString);
        trackedCommands.remove(commandString);
    }

    public int getCollectedLength() {
        return (logSession != null ? logSession.getStoreSize() : 0);
    }

    /**
     * Loads the matched KAC, unless one is already loaded.
     */
    public boolean processExistingKac() {
        // true only when a KAC was matched and its setup succeeded, or when one is already marked
        // as loaded.
        boolean result;
        if (kacLoaded) {
            Logger.debug(TAG, "Stage 3a: Using existing KAC");
            AppLog.getInstance().record(16, "Stage 3a: Using existing KAC");
            return true;
        }
        result = setupDevice(matchedKac);
        if (matchedKac != null && result) {
            Logger.debug(TAG, "Stage 3a: Processed KAC for " + getDeviceName());
            AppLog.getInstance().record(16, "Stage 3a: Processed KAC for " + getDeviceName());
            return true;
        }
        return false;
    }

    /**
     * Getter for the Live Data collector, returns a new instance if null.
     */
    public LiveDataStore getAutoCmdSession() {
        // Without a session, a new LiveDataStore over all parameters is returned on every call and
        // not stored. Values added to it therefore do not reach logSession.
        return logSession == null ? new LiveDataStore(this, getTrackedItems()) : logSession;
    }

    /**
     * Connects to the specified <code>Bluetooth</code> address.
     *
     * @param btAddress Target MAC address for Bluetooth connection.
     * @param mode      Connection type.
     * @param vital     Whether to clear the previous device information.
     */
    void connect(String btAddress, int mode, boolean vital) {
        // The address is saved for reconnectDevice. A vital connect also asks the parser for
        // verification, clears the cr lists and drops the live session, so the device is
        // identified again from nothing.
        bluetoothAddress = btAddress;
        disconnectRequested = false;
        BluetoothDevice btDevice = btManager.getAdapter().getRemoteDevice(btAddress);
        btManager.setConnectionType(mode);
        kacProcessor.resetState();
        Logger.debug("KD", "connection type: " + mode);
        Logger.debug("KD", "connecting to: " + btAddress);
        Logger.debug("KD", "bluetooth unit: " + btDevice.getName());
        if (vital) {
            kacProcessor.requestVerification();
            clearTrackedLists();
            releaseLogSession();
        }
        btManager.connect(btDevice);
    }

    public ListenerRegistry getReplyState() {
        return (kacProcessor != null ? kacProcessor.dataSink : null);
    }

    /**
     * Returns the first log line index to read.
     */
    public Integer getRecordCount() {
        // downloadLogsPrimary starts reading at this index, and skips the field check when it is
        // 1.
        if (defaultUnits)
            return 0;
        return 1;
    }

    /**
     * Create an attestation object for this device, if it isn't created already.
     *
     * @param activity Parent window reference
     * @param handler  Handler that processes the messages
     * @param executor PDF generation executor
     */
    public void createAttestation(FragmentActivity activity, Handler handler, ExecutorService executor) {
        // Created once. Later calls keep the first manager and ignore their arguments until
        // clearAttestation.
        if (attestor == null) {
            attestor = new AttestationManager(activity, handler, executor);
            Logger.debug(TAG, "Created Attestation class");
        }
    }

    /**
     * Provide access to the current file counter and cancellation flag.
     */
    public LogTransferState getLogManager() {
        // This state is shared with both download loops, which read its cancel flag before each
        // line.
        return logDownloader.getFormatSettings();
    }

    /**
     * Create a Landlord UK object for this device, if it isn't created already.
     *
     * @param activity Parent window reference
     * @param handler  Handler that processes the messages
     * @param executor Certificate generation executor
     */
    public void createLandlordUk(FragmentActivity activity, Handler handler, ExecutorService executor) {
        // Created once, like the attestation manager. Later calls are ignored until
        // clearLandlordUk.
        if (landlordUk == null) {
            landlordUk = new LandlordCertificateGenerator(activity, handler, executor);
            Logger.debug(TAG, "Created Landlord UK class");
        }
    }

    @SuppressLint("HardwareIds")
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    void resetTimeouts() {
        timeoutCount = 0;
    }

    /**
     * Marks the end of the connection process.
     */
    public void startAutoCmd() {
        // Ends the timing started in startKacProcessing and clears kacLoaded, so a later probe
        // loads the KAC again.
        kacLoaded = false;
        commandEnd = System.nanoTime();
        AnalyticsEvents.logConnectionEnded(this);
    }

    public void clearAttestation() {
        attestor = null;
    }

    /**
     * Retrieves the first KAC name.
     *
     * @return The primary name, or a blank string if there is none.
     */
    public String getPrimaryCrName() {
        // Element 0 of the names from cr1. Empty before the first probe and after
        // clearTrackedLists.
        return kacNames.size() > 0 ? kacNames.get(0) : "";
    }

    public String getSecondaryName() {
        return kacExtras.size() > 0 ? kacExtras.get(0) : "";
    }

    public void clearLandlordUk() {
        landlordUk = null;
    }

    public boolean supportsLandlord() {
        return hasLandlordUk;
    }

    /**
     * The session holds no Italy report, so there is nothing to clear.
     */
    public void clearItalyReport() {
    }

    /**
     * Fetches the KAC ID from the connection reply.
     *
     * @return The KAC ID, or blank if it wasn't retrieved.
     */
    public String getKacId() {
        // Element 0 of the IDs from cr1, compared with each KAC's range entry during matching.
        return kacIds.size() > 0 ? kacIds.get(0) : "";
    }

    /**
     * Starts the cycle of auto commands on the auto command executor.
     */
    void startAutoCmdCycle() {
        // processHold is set before the submit so the cycle's first check passes. A rejected
        // submit, for example after shutdown, clears both flags again.
        processHold = true;
        autoCmdFirst = true;
        try {
            autoExecutor.submit(new AutoCmdTask(this));
        } catch (RejectedExecutionException e) {
            e.getStackTrace();
            processHold = false;
            autoCmdFirst = false;
        }
    }

    public String getKacType() {
        return kacTypes.size() > 0 ? kacTypes.get(0) : "";
    }

    /**
     * Stores the reading in the live data session, if its command is tracked.
     *
     * @param reading Reading received from the device.
     */
    void applyRecord(Reading reading) {
        // Matched by group plus name, so group mm and name 12 match the tracked mm12. Readings for
        // untracked commands, or that arrive before verifyAutoCmd has built a session, are
        // dropped.
        if (reading != null && logSession != null && trackedCommands.contains(reading.getProbeGroup() + reading.getProbeName())) {
            logSession.addReading(reading);
        }
    }

    /**
     * Shuts down the executors and closes the Bluetooth communication.
     */
    public void stopDevice() {
        // disconnectRequested is set even when nothing is connected. The disconnect and executor
        // shutdown happen only when btManager.getState() is 2 or more.
        disconnectRequested = true;
        if (isBusyState()) {
            btManager.disconnect();
            ioExecutor.shutdown();
            autoExecutor.shutdown();
        }
    }

    public boolean isUnexpectedDisconnect() {
        return !disconnectRequested;
    }

    public String getKacVersion() {
        return kacVersions.size() > 0 ? kacVersions.get(0) : "";
    }

    public int getKacProcessCode() {
        return dataStore.getErrorCode();
    }

    /**
     * Finds the sensor parameter of the graph matching the reading.
     */
    public SensorParameter findRecord(ArrayMap<Integer, GraphSeries> data, Reading reading) {
        // Graphs are looked up by Integer key 0 to size - 1. The command number is compared as
        // text with the reading's name and the description with its group, both ignoring case.
        for (int i = 0; i < data.size(); i++) {
            GraphSeries series = data.get(i);
            if (series != null && String.valueOf(series.getProbe().getComCommand()).equalsIgnoreCase(reading.getProbeName())
                    && series.getProbe().getDescription().equalsIgnoreCase(reading.getProbeGroup())) {
                return series.getProbe();
            }
        }
        return null;
    }

    /**
     * Returns the connector's state value, the same number that isBusyState and isDeviceReady
     * compare with 2.
     */
    public int getMatchCount() {
        return btManager.getState();
    }

    public int getPurgeState() {
        return purgeState;
    }

    /**
     * Reports the parser's errorPending flag.
     */
    public boolean isReplyProcessed() {
        return kacProcessor.errorPending;
    }

    public ArrayList<String> getUserFuelNames() {
        return userFuelNames;
    }

    /**
     * Returns a copy, so callers cannot change autoCommands through it; with no list yet the copy
     * is empty.
     */
    public List<String> getCollectedCommandList() {
        return autoCommands == null ? new ArrayList<>() : new ArrayList<>(autoCommands);
    }

    public AttestationManager getAttestation() {
        return attestor;
    }

    public int getCollectedCount() {
        return autoCommands == null ? 0 : autoCommands.size();
    }

    BluetoothConnector getBtManager() {
        return btManager;
    }

    /**
     * Get the name of the selected KAC, or the Bluetooth name if no KAC is loaded.
     */
    public String getDeviceName() {
        // While the KacParser holds a valid KAC, its branded name in manual mode or its display
        // name otherwise; before that, the accepted Bluetooth name.
        if (dataStore.isValid())
            return (manualMode ? dataStore.getBrandedName() : dataStore.getDisplayName());
        else
            return connectedName;
    }

    public int getBtState() {
        return btManager.getConnectionType();
    }

    public boolean hadCollectedData() {
        boolean result = (logSession != null && logSession.getStoreSize() > 0);
        Logger.debug(TAG, "hadCollectedData: " + result);

        return result;
    }

    /**
     * Returns the options of the given set, followed by the user fuel names.
     */
    public List<String> getKacOptions(int i) {
        // The user fuel names are appended to the list taken from getTrackedValues(), not to a new
        // list built here.
        List<String> value = getTrackedValues().get(i);
        if (getUserFuelNames() != null)
            value.addAll(getUserFuelNames());
        return value;
    }

    /**
     * Reports processHold. verifyAutoCmd checks this to stop early while a cycle runs.
     */
    public boolean isAutoCmdRunning() {
        return processHold;
    }

    /**
     * Parses element 0 of versionParts; a non-integer element throws NumberFormatException.
     */
    public int getFuelValue() {
        if (versionParts.size() > 0)
            return Integer.parseInt(versionParts.get(0));
        return 0;
    }

    public boolean isOxygenEnabled() {
        return oxygenEnabled;
    }

    /**
     * Applies the Bluetooth name, if it looks like a Kane device name.
     */
    void setDeviceName(String theName) {
        // Accepts a name starting with the literal prefix checked here, or a K followed by exactly
        // nine digits such as K123456789. Any other name leaves connectedName unchanged.
        if (theName.startsWith("KANE") || theName.matches("K\\d{9}"))
            connectedName = theName;
    }

    /**
     * Returns purgeBase, the purge register number.
     */
    public int getFuelOffset() {
        return purgeBase;
    }

    public boolean isSupportedOption() {
        return supportedOption;
    }

    void setCrcParsing(boolean state) {
        crcParsing = state;
    }

    public int getRegisterH() {
        return fuelRegister;
    }

    public boolean isPressureEnabled() {
        return pressureOn;
    }

    /**
     * Marks the KAC as loaded and the start of the connection process.
     */
    void startKacProcessing() {
        // Marks the start of the connection timing and makes processExistingKac skip loading until
        // startAutoCmd clears the flag.
        kacLoaded = true;
        commandStart = System.nanoTime();
        AnalyticsEvents.logConnectionStarted(this);

    }

    public int getRegisterD() {
        return headerRegister1;
    }

    public boolean isHeaderEnabled() {
        return headerEnabled;
    }

    public int getRegisterE() {
        return headerRegister2;
    }

    public boolean isFuelEnabled() {
        return fuelEnabled;
    }

    protected void setConnectTimeout(long newValue) {
        connectTimeout = newValue;
    }

    public int getRegisterL() {
        return autoCmdRegister;
    }

    /**
     * Reports autoCmdEnabled.
     */
    public boolean isTimeEnabled() {
        return autoCmdEnabled;
    }

    public int getRegisterK() {
        return oxygenRefRegister;
    }

    public boolean isSupported() {
        return supported;
    }

    public int getRegisterA() {
        return pumpRegister;
    }

    public boolean isPurgeDone() {
        return purgeDone;
    }

    public int getFuelIndex() {
        return fuelIndex;
    }

    public boolean isPumpEnabled() {
        return pumpEnabled;
    }

    /**
     * Getter for the elapsed time of the connection, in seconds.
     *
     * @return -1 if the connection is still in process, otherwise seconds.
     */
    public long getElapsedSeconds() {
        // Nanoseconds are reduced with integer division, so 3.7e9 ns gives 3 s. The result is -1
        // while either mark is still unset.
        if (!((commandStart == 0L) || (commandEnd == 0L)))
            return (commandEnd - commandStart) / 1000000000L;
        else return -1L;
    }

    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    /**
     * Reports crcParsing as set through setCrcParsing. refreshUserFuelNames and sendCrlfs(true)
     * depend on it.
     */
    public boolean isHeaderCommitted() {
        return crcParsing;
    }

    /**
     * Queries the current value for the Landlord certificate field.
     */
    public void readLandlordValue(TextFormElement ref, int index) {
        // Asks a running cycle for a 3 s pause. Column 1 of the selected landlordCommands row is
        // both the command and the reply pattern. The text after = fills the form field, and no
        // reply leaves the field as it was.
        String reply;
        if (!(waitForDevice(2500, 500, "Obtaining Landlord values -> wait timeout")))
            return;
        reply = CsvLineParser.valueAfterEquals(sendWaitingForReply(landlordCommands.get(index).get(1), null, landlordCommands.get(index).get(1), 1000));
        Log.d(TAG, "getCurrentLandlordValue_UK: => " + reply);
        if (reply != null)
            ref.setText(reply);
        releaseHold();
    }

    public boolean isConnected() {
        return btManager.isConnected();
    }

    /**
     * Stops the auto command cycle and removes the pending timer message.
     */
    void stopAutoCmdCycle() {
        // Clears processHold so a cycle in progress stops at its next check, then drops any
        // pending message 37. Afterwards it asks for a refresh, queues store padding behind the
        // cycle on autoExecutor, and tells the tracker with message 34.
        processHold = false;
        getHandler().removeMessages(37);
        autoCmdRunning = false;
        postRefresh();
        releaseAsync();
        DeviceTracker.INSTANCE.getHandler().obtainMessage(34, getDeviceId(), 0).sendToTarget();
    }

    public ArrayList<ArrayList<String>> getLandlordRows() {
        return rowGroups;
    }

    /**
     * State 2 or above counts as busy. reconnectDevice requires a lower state, and stopDevice acts
     * only at this level.
     */
    public boolean isBusyState() {
        return (btManager.getState() >= 2);
    }

    public boolean isKacAutoCheck() {
        return enabledFlag;
    }

    public String getStatusSecond() {
        return (versionParts != null && versionParts.size() > 1 ? versionParts.get(1) : null);
    }

    /**
     * True only for state 2 exactly.
     */
    public boolean isDeviceReady() {
        Logger.debug(TAG, "State: " + btManager.getState());
        return btManager.getState() == 2;
    }

    public void refreshLandlordUk() {
        if (landlordUk == null)
            return;
        ThreadCheck.checkMainThread(true);
        landlordUk.generateAndWait(this);
    }

    /**
     * Reports autoCmdRunning, which messages 14 and 15 and stopAutoCmdCycle maintain.
     */
    public boolean isAutoCmdStopped() {
        return autoCmdRunning;
    }

    public String getStatusPrefix() {
        return statusPrefixText;
    }

    /**
     * Detects if the connected device is a Kane unit.
     */
    public boolean isKaneDevice() {
        // Only the first version starting with 2 decides, by whether any cr1 name equals kOS. For
        // example, versions 1.3 and 2.0 with names A and kOS give true. With no such version the
        // result is false.
        for (String version : kacVersions)
            if (version.startsWith("2"))
                return kacNames.contains("kOS");
        return false;
    }

    /**
     * Checks which auto commands the connected device supports, and creates the live data session.
     *
     * @return Whether no auto commands remain.
     */
    boolean verifyAutoCmd() {
        // Returns false without a command list, and also when the link drops or a cycle starts
        // running partway through.
        if (autoCommands == null)
            return false;
        int index = 0;
        String reply, command;
        // Loops over a copy, because the loop removes entries from autoCommands.
        ArrayList<String> cmdCopy = new ArrayList<>(autoCommands);
        while (index < cmdCopy.size()) {
            // Cut it short if not connected anymore, or if we are running
            if (!(isConnected()) || isAutoCmdRunning())
                return false;

            Log.d(TAG, "verifyAutoCmd: =========");

            command = cmdCopy.get(index);
            reply = sendWaitingForReply(command, null, cmdCopy.get(index), 3000);
            if (reply != null) {
                Log.d(TAG, reply);
                // When handleStatusLine accepts the reply, only the text unsupported removes the
                // command, from trackedProfiles and both lists. When it does not accept the reply,
                // the command leaves autoCommands only and stays in trackedCommands for
                // applyRecord. No reply keeps the command and adds an entry to LogStore.
                if (kacProcessor.handleStatusLine(reply)) {
                    if (reply.equalsIgnoreCase("unsupported"))
                        removeCommand(cmdCopy.get(index));
                } else {
                    autoCommands.remove(cmdCopy.get(index));
                }
            } else {
                LogEntry record = new LogEntry("verifyAutoCmd - no response " + command, "", Calendar.getInstance().getTimeInMillis());
                LogStore.INSTANCE.addEntry(record);
            }
            index++;
        }
        // The session is created after every command has been tried, from the trackedProfiles left
        // after removals.
        logSession = new LiveDataStore(this, trackedProfiles);

        // Example: 5 commands of which 2 stay in autoCommands give false.
        return autoCommands.size() == 0;
    }

    public String getStatusSuffix() {
        return statusSuffixText;
    }

    public boolean isRawMode() {
        return hasOxygen;
    }

    /**
     * Localised name of the current bluetooth type.
     *
     * @param context Main application context.
     */
    public String getBluetoothTypeName(Context context) {
        // Reads the string array one place past the connection type, so type 0 reads element 1.
        // Without a connector, element 1 is used.
        String[] options = context.getResources().getStringArray(R.array.bluetooth_types);
        return (btManager == null ? options[1] : options[btManager.getConnectionType() + 1]);
    }

    public void resetPurge() {
        purgeNeeded = false;
    }

    public SparseArray<String> getLogLines() {
        return logDownloader.getValueMap();
    }

    public boolean isKacLoaded() {
        return kacLoaded;
    }

    /**
     * Returns the logs whose status checks pass for the connected device.
     */
    public SparseArray<ColumnSpec> getDeviceRecords() {
        // Builds a new array on each call, numbered 0 to n-1. An index is therefore a position in
        // this filtered list, not a key of dataStore.logTypes. A log is kept only when all its
        // checks pass. An empty check list leaves result false, so that log is left out. Logs with
        // no checks, and all logs when deviceProfile is null, are kept.
        if (dataStore == null)
            return null;

        SparseArray<ColumnSpec> defined = dataStore.logTypes;
        SparseArray<ColumnSpec> results = new SparseArray<>();

        if (defined != null) {
            ColumnSpec device;
            for (int i = 0; i < defined.size(); i++) {
                device = defined.get(i);
                ArrayList<StatusCheck> items = device.getSeries();
                if (items != null && deviceProfile != null) {
                    boolean result = false;
                    // Evaluation stops at the first failing check, so later checks of that log are
                    // not evaluated.
                    for (StatusCheck range : items) {
                        result = range.evaluate(deviceSpec, deviceProfile);
                        if (!(result))
                            break;
                    }
                    if (result)
                        results.append(results.size(), device);
                } else
                    // Put it in the resulting collection if it doesn't have status checks
                    results.append(results.size(), device);
            }
        }

        return results;
    }

    void prepareConnection() {
    }

    public void resetSession() {
    }

    public String getBlankText() {
        return "";
    }

    /**
     * Worker thread with a Handler that dispatches the device messages.
     */
    private static class MessageWorker extends HandlerThread {
        /**
         * Used as the thread name and as the tag for this worker's warnings.
         */
        private static final String logTag = MessageWorker.class.getSimpleName();
        private Handler handler;

        /**
         * The callback runs on this worker thread and handles messages one at a time. A long step,
         * such as a 10000-line download for message 101, therefore delays every later message for
         * the session.
         */
        private void createHandler() {
            handler = new Handler(getLooper(), message -> {
                // The target session is looked up by arg1 for every message, and a message whose
                // id the tracker no longer knows is dropped.
                DeviceTracker tracker = DeviceTracker.INSTANCE;
                // Make sure the device is still around
                DeviceSession device = tracker.getDeviceById(message.arg1);
                if (device != null) {
                    switch (message.what) {
                        // Message -1 with arg2 1 starts the purge; other arg2 values are ignored.
                        case -1:
                            if (message.arg2 == 1)
                                device.purgeConfirm((FragmentActivity) message.obj);
                            break;

                        case 7:
                            // arg2 is the number appended to the prefix, so 7 with arg2 3 sends
                            // cr3, and message 8 does the same for gp registers.
                            device.sendQuery("cr", message.arg2);
                            break;

                        case 8:
                            device.sendQuery("gp", message.arg2);
                            break;

                        case 9: {
                            // arg2 selects the action, and obj carries the activity used for
                            // snackbars and dialogs, which may be null.
                            FragmentActivity v = (FragmentActivity) message.obj;
                            switch (message.arg2) {
                                case 0:
                                    device.togglePump(v);
                                    break;
                                case 1:
                                    device.purgeSystem(v);
                                    break;
                                case 2:
                                    device.requestHeaders(v);
                                    break;
                                case 3:
                                    device.setHeaders(v);
                                    break;
                                case 4:
                                    device.requestLog(v);
                                    break;
                                case 5:
                                    device.setFuel(v);
                                    break;
                                case 6:
                                    device.setPrsUnits(v);
                                    break;
                                case 7:
                                    device.setOxygenRef(v);
                                    break;
                                case 8:
                                    device.setDate(v);
                                    break;
                                case 9:
                                    device.setCurrentTime(v);
                                    break;
                                case 10:
                                    device.toggleTorch(v);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        case 14:
                            // 14 and 15 are forwarded to the tracker only when they change
                            // autoCmdRunning, so a repeated start or stop goes no further.
                            if (!device.autoCmdRunning) {
                                device.autoCmdRunning = true;
                                tracker.getHandler().obtainMessage(14, device.getDeviceId(), message.arg2, message.obj).sendToTarget();
                            }
                            break;

                        case 15:
                            if (device.autoCmdRunning) {
                                device.autoCmdRunning = false;
                                tracker.getHandler().obtainMessage(15, device.getDeviceId(), message.arg2, message.obj).sendToTarget();
                            }
                            break;

                        case 16:
                            tracker.getHandler().obtainMessage(16, device.getDeviceId(), message.arg2, message.obj).sendToTarget();
                            break;

                        case 18:
                            Log.d(logTag, "prepareHandler: SENDING MESSAGE BLINDLI + " + message.obj);
                            // obj is the command batch separated by the broken bar character.
                            device.sendCommandLines((String) message.obj);
                            return true;

                        case 20:
                            // Reads the user fuel names again when they are more than 60 s old,
                            // then hands the download to the attestation manager, which
                            // createAttestation must have created.
                            if (device.fuelNameCount > 0 && Calendar.getInstance().getTimeInMillis() - device.fuelNamesTime > 60000L) {
                                LogDownloadDialogFragment.WorkerIntentService.broadcastStatusWithButton("", KaneApp.appContext.getString(R.string.message_reading_user_fuel_names), false);
                                device.refreshUserFuelNames();
                            }
                            device.attestor.downloadLogs(device);
                            return true;

                        case 22:
                            device.sendInstruction((String) message.obj);
                            break;

                        case 26:
                            device.saveData();
                            return true;

                        case 27:
                            device.clearData();
                            return true;

                        case 28:
                            device.showLogDialog(message.arg2, (FragmentActivity) message.obj);
                            return true;

                        case 29:
                            device.handleDownloadResultPrimary(message.arg2, (Bundle) message.obj);
                            return true;

                        case 30:
                            if (device.fuelNameCount > 0 && Calendar.getInstance().getTimeInMillis() - device.fuelNamesTime > 60000L) {
                                device.refreshUserFuelNames();
                            }
                            break;

                        case 33:
                            device.verifyAutoCmd();
                            break;

                        case 37:
                            // Each message 37 submits exactly one cycle. The cycle itself posts
                            // the next one.
                            device.startAutoCmdCycle();
                            break;

                        case 43:
                            device.refreshLandlordUk();
                            break;

                        case 44:
                            device.readLandlordValue((TextFormElement) message.obj, message.arg2);
                            break;

                        case 100:
                            device.startLogDownload(message.arg2, (FragmentActivity) message.obj);
                            return true;

                        case 101:
                            // Generated downloads are capped at 10000 lines per log.
                            device.handleDownloadResult(message.arg2, (Bundle) message.obj, 10000);
                            break;

                        default:
                            Logger.warning(logTag, "Seen unknown message: " + message.toString());
                            break;
                    }
                }

                // The return value only tells Handler whether its own handleMessage should also
                // run. This Handler does not override it, so true and false have the same effect.
                return false;
            });
        }

        Handler getHandler() {
            return handler;
        }

        /**
         * Private; DeviceSession starts the thread and then calls createHandler.
         */
        private MessageWorker() {
            super(logTag);
        }
    }

    /**
     * Runs one auto command cycle on the auto command executor.
     */
    private class AutoCmdTask implements Callable<Void> {
        final DeviceSession controller;

        AutoCmdTask(DeviceSession device) {
            controller = device;
        }

        @Override
        public Void call() {
            // Runs exactly one cycle. Scheduling the next one is left to runAutoCmdCycle through
            // message 37.
            DeviceSession device = controller;
            if (device != null)
                device.runAutoCmdCycle();
            return null;
        }
    }

    /**
     * Writes a command to the device and waits until the reply has been parsed.
     */
    private class SendTask implements Callable<String> {
        final String command;

        /**
         * @param command        Single command to be sent to the device.
         * @param checkPattern   Expected start of the reply.
         * @param anywhereInLine Whether to wait for the reply.
         */
        SendTask(String command, String checkPattern, boolean anywhereInLine) {
            // Runs in the constructor on the caller's thread. A task created while an earlier one
            // still waits therefore changes the flag that earlier task is polling.
            kacProcessor.replyPending = anywhereInLine;
            this.command = command;
            // Set the pattern to check for
            kacProcessor.replyPattern = checkPattern;
        }

        @Override
        public String call() throws Exception {
            // Writes the command, then polls every 10 ms until the parser's replyPending flag
            // drops. With anywhereInLine false there is no wait.
            btManager.write(command);
            // Wait until the reply has been processed
            while (kacProcessor.replyPending)
                TimeUnit.MILLISECONDS.sleep(10L);
            // A positive count means an earlier caller stopped waiting. This completion uses up
            // one count and returns null instead of the reply.
            if (kacProcessor.timeoutCount > 0) {
                kacProcessor.timeoutCount--;
                return null;
            }
            // Read from the shared parser, so it is whatever reply the parser held when the flag
            // dropped.
            return (kacProcessor.reply);
        }
    }

}
