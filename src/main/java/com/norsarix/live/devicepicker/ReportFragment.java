/*
 * Runs the reports screen: it builds a phone or tablet layout, binds the buttons for per-region
 * certificate reports, developer PDF tests and live reading statistics, and keeps every section in
 * step with the current DeviceSession. DeviceTracker callbacks and onResume all lead to
 * onDisconnected, which refreshes the connect tab, the stats panel and the DI and landlord
 * sections on the UI thread. Work is split across three places. PDF building runs on a
 * single-thread executor that is also handed to the device. DI certificate creation runs on the
 * ReportThread looper through message 23. Certificate list downloads report back to ReportHandler
 * on the main looper. The stats list is read from reading callbacks and changed on the UI thread,
 * so every access that matters locks on the list itself.
 */
package com.norsarix.live.devicepicker;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsarix.CertificateConfig;
import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.device.AutoCommandListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DevicePointerListener;
import com.norsarix.device.DeviceTracker;
import com.norsarix.i.sensor.DataListener;
import com.norsarix.i.sensor.GraphSeries;
import com.norsarix.i.sensor.Reading;
import com.norsarix.i.sensor.ReadingStats;
import com.norsarix.i.sensor.SensorParameter;
import com.norsarix.flowlayout.FlowLayout;
import com.norsarix.helper.DownloadTask;
import com.norsarix.helper.OnlineFile;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.AppLog;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.live.printout.LiveStat;
import com.norsarix.live.view.LiveStatAdapter;
import com.norsarix.pdf.KanePDFNoSignActivity;
import com.norsarix.pdf.KanePdfFlowActivity;
import com.norsarix.pdf.PdfHelper;
import com.norsarix.pdf.attestation.AttestationAdapter;
import com.norsarix.pdf.attestation.AttestationData;
import com.norsarix.printout.PrintoutManager;
import com.norsarix.receivers.LiveDataBroadcastNotifier;
import com.norsarix.tabbuttonview.TabButtonView;
import com.norsarix.util.Logger;
import com.norsarix.util.ScreenInfo;
import com.norsarix.util.TextHelper;
import com.pspdfkit.annotations.FreeTextAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.ui.PdfActivity;
import com.pspdfkit.forms.FormProvider;
import com.pspdfkit.forms.FormType;
import com.pspdfkit.forms.SignatureFormConfiguration;
import com.pspdfkit.forms.TextFormElement;
import com.pspdfkit.forms.FormField;

import androidx.transition.AutoTransition;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Listens to DeviceTracker for device, connection and auto-command events, to the region and GPS
 * toggles, and to reading data. Every listener is registered in onCreate and released in
 * onDestroy, so callbacks can arrive while no view exists.
 */
public class ReportFragment extends BaseLiveFragment implements DeviceListener , AutoCommandListener, ImageToggleView.ToggleListener, DevicePointerListener, DataListener {


    /**
     * Captured in onCreateView. Click handlers and postSetEnabled quietly do nothing while it is
     * null.
     */
    private FragmentActivity hostActivity;

    /**
     * A single worker thread shared with the current device through setExecutor and with
     * attestation and landlord creation. A PDF task submitted here waits behind any device work
     * already queued. After onDestroy's shutdown, submissions are rejected, and the PDF runners
     * drop them without a message.
     */
    private ExecutorService executor;
    /**
     * A ReportHandler made in onCreateView on the main thread, so it runs on the main looper. It
     * receives download completions and attestation messages and also runs the show and hide
     * Runnables. Anything that posts to it must run after onCreateView.
     */
    private Handler uiHandler;
    /**
     * Loaded once and shared by the connect tab and the stop-live layout, which slide in from the
     * top and out to the top.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * The last state reported by onConnectionStatus, starting at 0. A repeat of the same state is
     * ignored, so only a change triggers a refresh.
     */
    protected int connectionState = 0;

    /**
     * The session shown on this screen. It is null until a device is chosen and is swapped in
     * onCurrentDeviceChanged. Most refresh paths check it for null first.
     */
    private DeviceSession device;
    /**
     * Supplies the numeric suffix that keeps generated PDF file names apart. nextLong can be
     * negative, so a suffix such as -4211 is possible.
     */
    private Random random;
    /**
     * The path of the newest PDF built by the developer tools. It is restored from the
     * "lastCreatedPDFPref" preference, so it can be null or empty when nothing has been saved yet.
     */
    private String lastPdfPath;

    /**
     * Stays null when onCreate ran without an activity. Only buildDemoFormPdf uses it, when it
     * shows the saved form.
     */
    private com.pspdfkit.configuration.activity.PdfActivityConfiguration pdfConfig;

    /**
     * Kept as fields so that onDestroyView can remove these exact instances from uiHandler. A
     * fresh lambda would not match a pending callback.
     */
    private Runnable showStopLiveTask;
    private Runnable hideStopLiveTask;

    private Runnable showConnectTask;
    private Runnable hideConnectTask;

    private View rootView;
    private ConstraintLayout stopLiveLayout;

    private ImageToggleView ukToggle;
    private ConstraintLayout ukRegionLayout;
    private ImageToggleView franceToggle;
    private ConstraintLayout franceRegionLayout;
    private ImageToggleView italyToggle;
    private ConstraintLayout italyRegionLayout;

    /**
     * Holds the DI entry list. It is shown only when a connected, supported device has at least
     * one attestation entry.
     */
    private LinearLayout logsLayout;
    /**
     * Lists attestation entries in three rows that scroll sideways. toggleDiReportUi sets its
     * adapter lazily, and the adapter is cleared when the device changes or is unsupported, so a
     * new adapter is built for the next attestation.
     */
    private RecyclerView logRecycler;
    private Button updateDiCertsButton;
    private Button startDiButton;
    private Button createDiButton;
    private Button updateLandlordCertsButton;
    private Button startLandlordButton;
    private Button continueLandlordButton;
    private Button landlord1aButton;
    private Button landlord11Button;

    private TextView textViewLogs;
    private TextView textViewTime;
    private RecyclerView recyclerViewStats;

    /**
     * Backing list for statsAdapter. Reading callbacks look up entries while the UI thread fills
     * or clears the list, so lookups, adds and clears lock on this object.
     */
    private final List<LiveStat> statsItems = new ArrayList<>();
    private LiveStatAdapter statsAdapter;
    private ImageToggleView gpsToggle;
    /**
     * A background looper that runs handleDiReport for message 23. Its handler exists only after
     * createHandler in onCreate.
     */
    private ReportThread chartThread;


    ////////////////////////////////////////
    //
    //          Lifecycle
    //
    ////////////////////////////////////////

    public static ReportFragment newInstance(int index, String title) {
        // The index and title travel as fragment arguments, so the framework restores them when it
        // recreates the fragment.
        final ReportFragment fragment = new ReportFragment();
        final Bundle args = new Bundle();
        args.putInt("fragmentIndex", index);
        args.putString("fragmentTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // All three listeners are registered here and removed in onDestroy, not in the view
        // callbacks. They therefore stay active while the view is torn down and rebuilt.
        DeviceTracker tracker = DeviceTracker.INSTANCE;
        device = tracker.getCurrentDevice();
        tracker.registerDeviceConnectionListener(this);
        tracker.registerAutoCommandListener(this);
        tracker.registerDevicePointerListener(this);

        // The executor is created before any device receives it. Every later device swap hands
        // over this same executor.
        executor = Executors.newSingleThreadExecutor();
        if (device != null) {
            device.setExecutor(executor);
        }
        random = new Random();

        // The PDF viewer configuration needs a context. Without an activity, pdfConfig stays null.
        if (getActivity() != null) {
            Logger.debug("PdfReport", getTitle());

            final com.pspdfkit.configuration.activity.PdfActivityConfiguration.Builder configBuilder = new com.pspdfkit.configuration.activity.PdfActivityConfiguration.Builder(getActivity());
            configBuilder.textSelectionEnabled(true);
            configBuilder.useImmersiveMode(true);
            pdfConfig = configBuilder.build();
        } else {
            pdfConfig = null;
        }

        // start() must come before createHandler(), because a HandlerThread's getLooper returns
        // null until the thread has started. After start it blocks until the looper is ready, so
        // the handler is always bound to a live looper.
        chartThread = new ReportThread(this);
        chartThread.start();
        chartThread.createHandler();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        KaneLive live = KaneLive.instance;
        ScreenInfo screenInfo = ScreenInfo.INSTANCE;
        screenInfo.loadMetrics(live);
        PreferenceStore prefs = PreferenceStore.INSTANCE;
        // Restores the path used by the "open last saved" button. It may be absent, and
        // openLastSavedPdf handles that case with a toast.
        lastPdfPath = prefs.getStringPref(KaneApp.appContext, "lastCreatedPDFPref");
        hostActivity = getActivity();

        // Created on the main thread, so the ReportHandler takes the main looper. It holds the
        // fragment only weakly.
        uiHandler = new ReportHandler(this);
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_top);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_top);

        // The tablet layout is used only when the screen is neither compact nor a narrow portrait.
        // Any other combination falls back to the phone layout.
        int layout = R.layout.fragment_mainlayout_reports_mobile;
        if (!screenInfo.isCompactLayout() && !ScreenInfo.INSTANCE.isNarrowPortrait(hostActivity))
            layout = R.layout.fragment_mainlayout_reports_tablet;

        // An existing view is reused rather than inflated again. In that case the lookups below
        // bind to the same widgets again.
        if (getView() != null)
            rootView = getView();
        else
            rootView = inflater.inflate(layout, container, false);

        if (rootView != null) {
            TabButtonView tabConnect =  rootView.findViewById(R.id.tabButton_connect);
            tabConnect.setOnClickListener(v -> KaneLive.instance.connectButtonPress(tabConnect));

            // Both tasks capture this particular tab. scheduleConnectUpdate posts them, and
            // onDestroyView removes them.
            showConnectTask = () -> showConnectTab(tabConnect);
            hideConnectTask = () -> hideConnectTab(tabConnect);

            franceRegionLayout = rootView.findViewById(R.id.report_di);

            TextView textViewEmoji  = franceRegionLayout.findViewById(R.id.textView_Emoji_attestation);
            if (textViewEmoji != null) {
                // Below Lollipop a two-letter string resource is shown in place of the escaped
                // symbol string used on newer versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    textViewEmoji.setText(R.string.label_country_2_letter_fr);
                else
                    textViewEmoji.setText("\uD83C\uDDEB\uD83C\uDDF7");

            }

            ukRegionLayout = rootView.findViewById(R.id.report_landlord_uk);
            italyRegionLayout = rootView.findViewById(R.id.report_landlord_it);
            textViewEmoji  = rootView.findViewById(R.id.report_dev).findViewById(R.id.textView_Emoji_dev);
            if (textViewEmoji != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    textViewEmoji.setText("Poo");
                else
                    textViewEmoji.setText("\uD83D\uDCA9");

            }

            // Shows or hides the developer section from the devToolsVisible preference. onResume
            // runs it again.
            postUpdateDevReport();

            Button buttonChange = rootView.findViewById(R.id.button_report_region_selection_change);
            Button buttonUpdate = rootView.findViewById(R.id.button_report_region_selection_update);
            FlowLayout ukRegionCountriesLayout = rootView.findViewById(R.id.flowLayout_report_region_countries);

            if (buttonChange != null) {
                // Change reveals the country toggles and the Done button. Done hides them and
                // calls updateRegionTools, so region choices take effect only when Done is
                // pressed.
                buttonChange.setOnClickListener(v1 -> showRegionSelection(buttonChange, ukRegionCountriesLayout, buttonUpdate, v1));
            }
            if (buttonUpdate != null) {
                buttonUpdate.setOnClickListener(v1 -> hideRegionSelection(buttonUpdate, ukRegionCountriesLayout, buttonChange, v1));
            }
            ukToggle = ukRegionCountriesLayout.findViewById(R.id.region_flag_uk);

            if (ukToggle != null) {
                ukToggle.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ukToggle.setText(R.string.label_country_2_letter_uk);
                    ukToggle.setTreatAsTextImage(true);
                } else {
                    ukToggle.setText("\uD83C\uDDEC\uD83C\uDDE7");
                }
                // The toggles start from the stored preferences. This fragment's toggle listeners
                // are attached only in onResume and removed in onPause.
                ukToggle.setToggled(prefs.regionUkEnabled);
            }

            franceToggle = ukRegionCountriesLayout.findViewById(R.id.region_flag_france);
            if (franceToggle != null) {
                franceToggle.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    franceToggle.setText(R.string.label_country_2_letter_fr);
                    franceToggle.setTreatAsTextImage(true);
                } else {
                    franceToggle.setText("\uD83C\uDDEB\uD83C\uDDF7");
                }
                franceToggle.setToggled(prefs.regionFranceEnabled);
            }
            // Applies the stored region choices now. This can start a certificate list download
            // for each enabled region.
            updateRegionTools();

            Button buttonDevTest = rootView.findViewById(R.id.button_report_dev_test);
            // The developer test button and the custom file button both run the scratch PDF task.
            bindDevTestButton(buttonDevTest);

            Button buttonNewOpen = rootView.findViewById(R.id.button_report_dev_open_custom);
            bindOpenCustomButton(buttonNewOpen);

            Button buttonSaveLogs = rootView.findViewById(R.id.button_report_dev_write);
            bindWriteButton(buttonSaveLogs);

            Button buttonOpenLast = rootView.findViewById(R.id.button_report_dev_last_saved);
            bindLastSavedButton(buttonOpenLast);

            Button buttonOpenCustomLog = rootView.findViewById(R.id.button_report_dev_custom_file);
            bindCustomFileButton(buttonOpenCustomLog);

            logsLayout = rootView.findViewById(R.id.linearLayout_logs);

            updateDiCertsButton = rootView.findViewById(R.id.button_report_di_update_certs);

            if (updateDiCertsButton != null) {
                ProgressBar progressBar = rootView.findViewById(R.id.progress_di);
                // A manual certificate refresh. The France list reports through request code 1 and
                // then 998, and the 998 case enables the button again.
                updateDiCertsButton.setOnClickListener(v1 -> updateFranceCerts(progressBar, v1));
            }

            startDiButton = rootView.findViewById(R.id.button_report_di_start);
            if (startDiButton != null) {
                startDiButton.setOnClickListener(arg0 -> startDiReport(arg0));
            }
            logRecycler = rootView.findViewById(R.id.recyclerView_pick_logs);
            // A span count of 3 with horizontal orientation gives three rows that scroll sideways.
            GridLayoutManager layoutManager = new GridLayoutManager(this.getContext(), 3, RecyclerView.HORIZONTAL, false);
            logRecycler.setLayoutManager(layoutManager);
            logRecycler.setItemAnimator(new DefaultItemAnimator());
            logRecycler.setHasFixedSize(true);

            createDiButton = rootView.findViewById(R.id.button_report_di_create);
            if (createDiButton != null) {
                // Sends message 23 to the report thread, which runs handleDiReport off the UI
                // thread.
                createDiButton.setOnClickListener(v1 -> requestDiCreation(v1));
            }

            updateLandlordCertsButton = rootView.findViewById(R.id.button_report_landlord_uk_update_certs);

            if (updateLandlordCertsButton != null) {
                ProgressBar progressBar = rootView.findViewById(R.id.progress_landlord_uk);
                // The UK list reports through request code 0 and then 999, and the 999 case
                // enables this button again.
                updateLandlordCertsButton.setOnClickListener(v1 -> updateLandlordCerts(progressBar, v1));
            }

            startLandlordButton = rootView.findViewById(R.id.button_report_landlord_start);
            if (startLandlordButton != null) {
                startLandlordButton.setOnClickListener(arg0 -> requestLandlordCreation(arg0));
            }

            continueLandlordButton = rootView.findViewById(R.id.button_report_landlord_continue);
            if (continueLandlordButton != null) {
                continueLandlordButton.setOnClickListener(arg0 -> continueLandlord(arg0));
            }


            landlord1aButton = rootView.findViewById(R.id.button_report_landlord_1a);
            if (landlord1aButton != null) {
                landlord1aButton.setOnClickListener(arg0 -> createItalianLandlord1a(arg0));
            }

            landlord11Button = rootView.findViewById(R.id.button_report_landlord_11);
            if (landlord11Button != null) {
                landlord11Button.setOnClickListener(arg0 -> createItalianLandlord11(arg0));
            }

            gpsToggle = rootView.findViewById(R.id.imageToggleView_GPS);
            if (gpsToggle != null) {
                // When disableGpsTagging is null, the toggle is disabled and left as the layout
                // declares it. Otherwise it is made visible and turned on only when the stored
                // preference is set.
                if (KaneLive.instance.disableGpsTagging == null)
                    gpsToggle.setEnabled(false);
                else {
                    gpsToggle.setVisibility(View.VISIBLE);
                    if (prefs.gpsTaggingEnabled)
                        gpsToggle.setToggled(true);
                }
            }

            stopLiveLayout = rootView.findViewById(R.id.layout_ReportStopLive);

            Button stopAutoButton = rootView.findViewById(R.id.button_StopLiveReadings);

            if (stopAutoButton != null) {
                stopAutoButton.setOnClickListener(arg0 -> stopLiveReadings(arg0));
            }

            showStopLiveTask = () -> showStopLiveLayout();

            hideStopLiveTask = () -> hideStopLiveLayout();

            // The stop-live bar appears, after a 500 ms delay, only for a supported device whose
            // auto command is running. In every other case it is hidden at once.
            if (stopLiveLayout != null) {
                if (device != null && device.isSupported()) {
                    if (device.isAutoCmdRunning())
                        uiHandler.postDelayed(showStopLiveTask, 500);
                    else
                        uiHandler.post(hideStopLiveTask);
                } else {
                    uiHandler.post(hideStopLiveTask);
                }
            }

            // Both calls post to uiHandler. The DI and landlord sections are therefore rebuilt
            // after this method returns, using the device captured now.
            refreshDiReportUi(device);
            refreshLandlordReportUi(device);

            textViewLogs = rootView.findViewById(R.id.textView_logs);
            textViewTime = rootView.findViewById(R.id.textView_time_collecting);

            statsAdapter = new LiveStatAdapter(statsItems);

            recyclerViewStats = rootView.findViewById(R.id.recyclerView_stats);
            // One row that scrolls sideways. Each stat is a column.
            GridLayoutManager statsLayoutManager = new GridLayoutManager(this.getContext(), 1, RecyclerView.HORIZONTAL, false);

            recyclerViewStats.setLayoutManager(statsLayoutManager);
            recyclerViewStats.setItemAnimator(new DefaultItemAnimator());
            recyclerViewStats.setHasFixedSize(true);

            Button buttonCopy = rootView.findViewById(R.id.button_report_stats_create);
            if (buttonCopy != null) {
                buttonCopy.setOnClickListener(arg0 -> copyAllStats(arg0));
            }
            // A single tap copies that stat's toString text. The copy button copies every stat's
            // describe text under a header.
            statsAdapter.setOnItemClickListener((arg0, position) -> copyStatItem(arg0, position));

            recyclerViewStats.setAdapter(statsAdapter);

            // The counters are filled only after the session header is committed. A zero store
            // size or a zero duration shows "----"; a store size of 12 shows "12".
            if (device != null && device.isHeaderCommitted()) {
                if (textViewLogs != null) {
                    if (device.getAutoCmdSession().getStoreSize() == 0) {
                        textViewLogs.setText("----");
                    } else {
                        textViewLogs.setText(String.valueOf(device.getAutoCmdSession().getStoreSize()));
                    }
                    if (textViewTime != null) {
                        if (device.getAutoCmdSession().getDuration() == 0) {
                            textViewTime.setText("----");
                        } else {
                            textViewTime.setText(TextHelper.formatDuration(KaneApp.appContext, device.getAutoCmdSession().getDuration()));
                        }
                    }
                }
            }

            // Fills the stats list when the device is connected with a committed header. Otherwise
            // the list is cleared and the no-data text is shown.
            postRefreshReportState();

            // The GPS and snapshot sections are always hidden on this screen.
            View sensorLayout = rootView.findViewById(R.id.report_gps);
            if (sensorLayout != null) {
                sensorLayout.setVisibility(View.GONE);
            }
            View chartLayout = rootView.findViewById(R.id.report_snapshot);
            if (chartLayout != null) {
                chartLayout.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate. shutdown lets queued executor work finish but
        // rejects new submissions. quit drops any messages still pending on the report thread.
        DeviceTracker tracker = DeviceTracker.INSTANCE;
        tracker.unregisterDeviceConnectionListener(this);
        tracker.unregisterAutoCommandListener(this);
        tracker.unregisterDevicePointerListener(this);
        executor.shutdown();
        chartThread.quit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending show or hide tasks would touch views of the destroyed hierarchy, so they are
        // removed. The stats listener is also detached from the current session.
        uiHandler.removeCallbacks(showStopLiveTask);
        uiHandler.removeCallbacks(hideStopLiveTask);
        uiHandler.removeCallbacks(showConnectTask);
        uiHandler.removeCallbacks(hideConnectTask);
        unregisterDeviceListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Toggle listeners are removed while paused, so no preference writes happen from toggles
        // until onResume attaches them again.
        detachToggleListener(gpsToggle);
        detachToggleListener(ukToggle);
        detachToggleListener(franceToggle);
    }

    @Override
    public void onResume() {
        super.onResume();
        attachToggleListener(gpsToggle);
        attachToggleListener(ukToggle);
        attachToggleListener(franceToggle);
        // On resume the developer section is evaluated again and a full refresh runs through
        // onDisconnected.
        postUpdateDevReport();
        onDisconnected();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    ////////////////////////////////////////
    //
    //          DeviceListener
    //
    ////////////////////////////////////////


    @Override
    public void onVerificationChanged(DeviceSession device, boolean connected) {
        // Any verification change, whatever its flag, triggers the full refresh.
        onDisconnected();
    }

    @Override
    public void onDeviceStatusChanged(DeviceSession device, int status) {
        // Resets the connection indicator to 0 and then decides again whether the connect tab
        // should show.
        postFlakyOrDisconnect();
        scheduleConnectUpdate();
    }

    @Override
    public void onCurrentDeviceChanged(DeviceSession device) {
        // The listener must be removed from the old session before the field is replaced, because
        // unregisterDeviceListener reads the field. The new device then receives the shared
        // executor, stale stats are cleared and every section refreshes.
        unregisterDeviceListener();
        this.device = device;
        device.setExecutor(executor);
        postClearStats();
        onDisconnected();
    }

    @Override
    public void onCurrentDeviceChanging(DeviceSession device) {
        // Dropping the adapter makes toggleDiReportUi build a new one for the next device's
        // attestation. An existing adapter is never replaced.
        logRecycler.setAdapter(null);
    }

    @Override
    public void onAutoCommandStatus(DeviceSession device, int mode) {
        // This callback can arrive before onCreateView has made uiHandler. It is ignored in that
        // case.
        if (uiHandler == null)
            return;
        // For a supported device, mode 1 shows the stop-live bar and any other mode hides it. An
        // unsupported device leaves the bar as it is.
        if (device.isSupported()) {
            if (mode == 1)
                uiHandler.post(showStopLiveTask);
            else
                uiHandler.post(hideStopLiveTask);
        }
    }


    @Override
    public void onConnectionStatus(DeviceSession device, int state) {
        // Repeated reports of the same state cause no refresh.
        if (connectionState == state)
            return;
        connectionState = state;
        onDisconnected();
    }

    ////////////////////////////////////////
    //
    //          Auto Command Listener
    //
    ////////////////////////////////////////

    @Override
    public void onReading(final Reading reading) {
        // A reading updates only a stat that already exists. The key joins group and name
        // directly, so group "T" with name "1" looks up "T1". The lookup locks the list because
        // the UI thread may be clearing it.
        if (device != null) {
            final LiveStat stat;
            synchronized (statsItems) {
                stat = statsAdapter.findStatById(
                        reading.getProbeGroup() + reading.getProbeName());
            }
            if (stat == null)
                return;
            // Minimum, maximum and average come from the session's accumulated series, not from
            // this single reading. If the session holds no series, the reading is ignored.
            final ReadingStats readingStats = device.getAutoCmdSession()
                    .findSeries(reading.getProbeGroup(), reading.getProbeName());
            if (readingStats == null)
                return;
            stat.setMinValue(readingStats.getMinimum());
            stat.setMaxValue(readingStats.getMaximum());
            stat.setAverageValue(readingStats.getAverage());
            // The reading callback may not run on the UI thread, so the adapter notification is
            // posted to the RecyclerView.
            recyclerViewStats.post(() -> notifyStatItemChanged(stat));
        }
    }

    @Override
    public void requestClose() {
        // Before the base class closes, the indicator is reset, the intro animation follows the
        // tracker's connecting flag, the connect tab is evaluated again and the current device
        // gets the shared executor once more.
        postFlakyOrDisconnect();
        if (DeviceTracker.INSTANCE.isConnecting()) {
            KaneLive.instance.showIntroAnimation();
        } else {
            KaneLive.instance.hideIntroAnimation();
        }

        scheduleConnectUpdate();
        if (device != null)
            device.setExecutor(executor);
        super.requestClose();
    }

    @Override
    public void onDisconnected() {
        // This is the general refresh entry used by resume, connection and verification callbacks,
        // not only disconnection. It does nothing while the fragment is detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> refreshAllOnUi());
        }
    }

    @Override
    public void onToggled(ImageToggleView view, boolean toggled) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        activity.findViewById(R.id.super_slideControl_parent);
        AppLog.getInstance().log(4, view.describeState(view.getId()));
        if (view == gpsToggle) {
            // GPS handling belongs to PreferenceStore. Each region toggle writes its in-memory
            // flag and its stored preference through one chained assignment.
            PreferenceStore.INSTANCE.onGpsToggled(activity, gpsToggle);
        } else if (view == ukToggle) {
            PreferenceStore prefs = PreferenceStore.INSTANCE;
            // Only the preference changes here. The region sections are shown or hidden when
            // updateRegionTools runs from the Done button.
            boolean enabled = prefs.regionUkEnabled = view.getToggleState();
            prefs.putBooleanPref(KaneApp.appContext, "regionUKPref", enabled);
            Logger.debug("Reports", "UK enabled: " + view.getToggleState());
        } else if (view == franceToggle) {
            PreferenceStore prefs = PreferenceStore.INSTANCE;
            boolean enabled = prefs.regionFranceEnabled = view.getToggleState();
            prefs.putBooleanPref(KaneApp.appContext, "regionFrancePref", enabled);
            Logger.debug("Reports", "France enabled: " + view.getToggleState());
        } else if (view == italyToggle) {
            PreferenceStore prefs = PreferenceStore.INSTANCE;
            boolean enabled = prefs.regionItalyEnabled = view.getToggleState();
            prefs.putBooleanPref(KaneApp.appContext, "regionItalyPref", enabled);
            Logger.debug("Reports", "Italy enabled: " + view.getToggleState());
        }
    }

    @Override
    public void onActivated() {
    }

    @Override
    public void onDeactivated() {

    }

    private void postFlakyOrDisconnect() {
        // Sets the shared connection indicator to 0.
        KaneLive.instance.setConnectionIndicator(0);
    }

    private void refreshAllOnUi() {
        // Runs on the UI thread through onDisconnected. The stats, DI and landlord refreshes each
        // post further work of their own.
        scheduleConnectUpdate();
        postRefreshReportState();
        refreshDiReportUi(device);
        refreshLandlordReportUi(device);
    }

    private void scheduleConnectUpdate() {
        if (device == null) {
            uiHandler.postDelayed(showConnectTask, 750L);
        } else if (device.isKacLoaded() && device.isHeaderCommitted() || device.isConnected()) {
            uiHandler.post(hideConnectTask);
        } else {
            uiHandler.postDelayed(showConnectTask, 750L);
        }
    }

    private void showConnectTab(TabButtonView tab) {
        // The transition has to begin before the visibility change so the change is animated. The
        // tab is enabled even when it is already visible.
        if (tab.getParent() instanceof ViewGroup)
            androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) tab.getParent());
        tab.setEnabled(true);
        // Returning when the tab is already visible avoids restarting the slide-in animation.
        if (tab.getVisibility() == View.VISIBLE)
            return;
        if (tab.getParent() instanceof ViewGroup) {
            tab.setVisibility(View.VISIBLE);
            tab.startAnimation(showAnimation);
        } else {
            tab.setVisibility(View.VISIBLE);
            tab.getParent().requestLayout();
        }
    }

    private void hideConnectTab(TabButtonView tab) {
        if (tab.getParent() instanceof ViewGroup)
            androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) tab.getParent());
        // Hiding is also idempotent. The slide-out animation starts just before the view becomes
        // GONE.
        if (tab.getVisibility() == View.GONE)
            return;
        if (tab.getParent() instanceof ViewGroup) {
            tab.startAnimation(hideAnimation);
            tab.setVisibility(View.GONE);
        } else {
            tab.setVisibility(View.GONE);
            tab.getParent().requestLayout();
        }
    }

    /**
     * Hiding and showing are both idempotent, so repeated auto-command callbacks do not restart
     * animations. A LinearLayout parent also gets a layout request so its siblings move.
     */
    private void showStopLiveLayout() {
        if (stopLiveLayout == null)
            return;
        if (stopLiveLayout.getVisibility() == View.VISIBLE)
            return;
        if (stopLiveLayout.getParent() instanceof ViewGroup)
            androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) stopLiveLayout.getParent());
        stopLiveLayout.setVisibility(View.VISIBLE);
        stopLiveLayout.startAnimation(showAnimation);
        if (stopLiveLayout.getParent() instanceof LinearLayout)
            stopLiveLayout.getParent().requestLayout();
    }

    private void hideStopLiveLayout() {
        if (stopLiveLayout == null)
            return;
        if (stopLiveLayout.getVisibility() == View.GONE)
            return;
        if (stopLiveLayout.getParent() instanceof ViewGroup)
            androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) stopLiveLayout.getParent());
        stopLiveLayout.startAnimation(hideAnimation);
        stopLiveLayout.setVisibility(View.GONE);
        if (stopLiveLayout.getParent() instanceof LinearLayout)
            stopLiveLayout.getParent().requestLayout();
    }

    private void stopLiveReadings(View view) {
        // An explicit broadcast to LiveDataBroadcastNotifier asks it to pause live data for this
        // device's ID. It relies on device being set, because the bar is shown only for a
        // supported device.
        Intent intent = new Intent(KaneApp.appContext, LiveDataBroadcastNotifier.class);
        intent.setAction("com.norsarix.live.intent.action.LIVE_DATA_PAUSE");
        intent.putExtra("intent.kane.ID", device.getDeviceId());
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
    }

    ////////////////////////////////////////
    //
    //          PDF Stuff
    //
    ////////////////////////////////////////

    private void runScratchPdfTask(final FragmentActivity activity) {
        // Submission can be rejected after onDestroy shuts the executor down, and the request is
        // then dropped without a message. Otherwise a helper thread waits for the result.
        final Runnable task = () -> createScratchPdf(activity);
        final Future<?> future;
        try {
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            return;
        }
        awaitPdfTask(activity, future);
    }

    /**
     * Waits for a dev PDF task on its own thread, so the UI thread is not held while the executor
     * is busy; a failure of the task shows a toast.
     */
    private static void awaitPdfTask(final FragmentActivity activity, final Future<?> future) {
        new Thread(() -> {
            try {
                future.get();
            } catch (ExecutionException e) {
                // ExecutionException carries whatever the task threw. createScratchPdf handles its
                // own IOException, so only unchecked failures reach this toast.
                activity.runOnUiThread(() -> UiMessages.showToastText(KaneApp.appContext.getString(R.string.dev_message_something_gone_wrong)));
            } catch (CancellationException | InterruptedException e) {
                return;
            }
        }).start();
    }

    /**
     * Same waiting and failure rules as runScratchPdfTask, for the demo form.
     */
    private void runDemoFormPdfTask(final FragmentActivity activity) {
        // The task is queued on the executor behind any earlier PDF or device work.
        final Runnable task = () -> buildDemoFormPdf(activity);
        final Future<?> future;
        try {
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            return;
        }
        awaitPdfTask(activity, future);
    }

    private void createScratchPdf(FragmentActivity activity) {
        try {
            // The name gets a random long, for example "TestCert_scratch_-4211.pdf" in the
            // cert_data folder. A null file skips all the work without a message.
            File file = FileUtils.getFileInFilesDir("TestCert_scratch_" + random.nextLong() + ".pdf", "cert_data");
            if (file != null) {
                // First writes a PDF with one blank A4 page into the file. The loader then opens
                // that file so the annotation can be added.
                com.pspdfkit.document.processor.PdfProcessor.processDocument(com.pspdfkit.document.processor.PdfProcessorTask.newPage(com.pspdfkit.document.processor.NewPage.emptyPage(com.pspdfkit.document.processor.NewPage.PAGE_SIZE_A4).build()), file);
                final PdfDocument document = PdfDocumentLoader.openDocument(activity, Uri.fromFile(file));
                String text = PrintoutManager.INSTANCE.getPrintoutText(1);
                // The printout text goes on page 0 in the box from (30, 50) to (200, 500), in the
                // colour of the printout_text resource.
                FreeTextAnnotation annotation = new FreeTextAnnotation(0, new RectF(30.0F, 50.0F, 200.0F, 500.0F), text);
                annotation.setTextSize(14.0F);
                annotation.setTextStrokeColor(ContextCompat.getColor(KaneApp.appContext, R.color.printout_text));
                document.getAnnotationProvider().addAnnotationToPage(annotation);
                // Saves the annotation into the first file in place, before a flattened copy is
                // produced from the opened document.
                document.saveIfModified(new com.pspdfkit.document.DocumentSaveOptions(null, null, false, null));
                List<com.pspdfkit.annotations.Annotation> annotations = new ArrayList<>();
                annotations.add(annotation);
                com.pspdfkit.document.processor.PdfProcessorTask documentTask = com.pspdfkit.document.processor.PdfProcessorTask.fromDocument(document);
                com.pspdfkit.document.processor.PdfProcessorTask.AnnotationProcessingMode flatten = com.pspdfkit.document.processor.PdfProcessorTask.AnnotationProcessingMode.FLATTEN;
                documentTask.changeAllAnnotations(flatten);
                com.pspdfkit.document.processor.PdfProcessorTask annotationTask = com.pspdfkit.document.processor.PdfProcessorTask.fromDocument(document);
                // Flattening burns the listed annotations into the page content, so the output no
                // longer has an editable text box.
                annotationTask.changeAnnotations(annotations, flatten);
                // The export is subscribed asynchronously into its own file; progress and errors
                // only reach the log, and completion opens the result.
                final File flatFile = new File(file.getParentFile(), "TestCert_scratch_" + random.nextLong() + ".pdf");
                com.pspdfkit.document.processor.PdfProcessor.processDocumentAsync(annotationTask, flatFile).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.subscribers.DisposableSubscriber<com.pspdfkit.document.processor.PdfProcessor.ProcessorProgress>() {
                            @Override
                            public void onNext(com.pspdfkit.document.processor.PdfProcessor.ProcessorProgress progress) {
                                Logger.debug("Subs", progress.toString());
                            }

                            @Override
                            public void onComplete() {
                                Logger.debug("Subs", "Done!");
                                lastPdfPath = flatFile.getAbsolutePath();
                                PreferenceStore.INSTANCE.putStringPref(KaneApp.appContext, "lastCreatedPDFPref", lastPdfPath);
                                final Uri uri = FileUtils.getShareUri(lastPdfPath);
                                if (uri != null) {
                                    // Opens the flattened file in the flow activity together with
                                    // the current device.
                                    PdfHelper.openDocument(uri, true, activity, KanePdfFlowActivity.class, device, null);
                                } else {
                                    Logger.debug("PDF", "No Uri");
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                Logger.error("Subs", throwable.getMessage());
                            }
                        });
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // Only IOException from creating or opening the file lands here. Errors from the
            // asynchronous export are only logged by onError.
            UiMessages.showToastText(getString(R.string.dev_message_something_gone_wrong));
        }
    }

    private void buildDemoFormPdf(FragmentActivity activity) {
        try {
            // Opens a bundled asset form. Each field below is filled only when it exists under
            // that exact name and is a text field.
            final PdfDocument document = PdfDocumentLoader.openDocument(activity, Uri.parse("file:///android_asset/pdf/DeathOriginal.pdf"));
            final FormProvider formProvider = document.getFormProvider();

            final FormField field1 = formProvider.getFormFieldWithFullyQualifiedName("DOB 1");
            if (field1 != null) {
                FormType type = field1.getType();
                if (type == FormType.TEXT) {
                    TextFormElement textField1 = (TextFormElement) field1.getFormElement();
                    textField1.setText("Born today");
                    // LOCKED and LOCKEDCONTENTS stop the filled annotation from being moved,
                    // deleted or edited in the viewer.
                    textField1.getAnnotation().setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS));
                }
            }
            final FormField field2 = formProvider.getFormFieldWithFullyQualifiedName("DOB 2");
            if (field2 != null) {
                FormType type = field2.getType();
                if (type == FormType.TEXT) {
                    TextFormElement textField = (TextFormElement) field2.getFormElement();
                    textField.setText("Jan 1st 2014");
                    textField.getAnnotation().setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS));
                }
            }
            final FormField field3 = formProvider.getFormFieldWithFullyQualifiedName("DOB 3");
            if (field3 != null) {
                FormType type = field3.getType();
                if (type == FormType.TEXT) {
                    TextFormElement textField = (TextFormElement) field3.getFormElement();
                    textField.setText("便便 is not Δ, λ, Д or 便");
                    textField.getAnnotation().setFlags(EnumSet.of(com.pspdfkit.annotations.AnnotationFlags.LOCKED, com.pspdfkit.annotations.AnnotationFlags.LOCKEDCONTENTS));
                }
            }

            // Adds a signature form element on page 0 at this rectangle, with the name
            // signatureField_1.
            final RectF formElementRectF = new RectF(30, 190, 200, 160);
            final SignatureFormConfiguration.Builder formElementBuilder = new SignatureFormConfiguration.Builder(0, formElementRectF);
            formProvider.addFormElementToPage("signatureField_1", formElementBuilder.build());

            File myOutputFile = FileUtils.getFileInFilesDir("TestCert_" + random.nextLong() + ".pdf", "cert_data");
            final boolean saved;
            if (myOutputFile != null)
                saved = document.saveIfModified(myOutputFile.getAbsolutePath());
            else
                saved = false;
            if (saved) {
                lastPdfPath = myOutputFile.getAbsolutePath();
                PreferenceStore.INSTANCE.putStringPref(KaneApp.appContext, "lastCreatedPDFPref", lastPdfPath);
                final Uri uri = FileUtils.getShareUri(lastPdfPath);
                if (uri != null) {
                    PdfActivity.showDocument(activity, uri, pdfConfig);
                } else {
                    Logger.debug("PDF", "No Uri");
                }
            } else {
                Logger.debug("PDF", "Couldn't save PDF");
            }
        } catch (IOException e) {
            // Unlike the scratch task, a failure here is only printed and shows no toast.
            e.printStackTrace();
        }
    }

    private void openLastSavedPdf(FragmentActivity activity) {
        String path = lastPdfPath;
        // A missing or empty path gets a toast. A path with no share Uri is only logged. A file
        // that no longer exists gets its own toast before any viewer opens.
        if (path != null && path.length() > 0) {
            final Uri uri = FileUtils.getShareUri(lastPdfPath);
            if (uri != null) {
                if (!new File(lastPdfPath).exists()) {
                    UiMessages.showToastText(getString(R.string.message_error_last_saved_file_no_longer_exists));
                    return;
                }
                PdfHelper.openDocument(uri, true, activity, KanePdfFlowActivity.class, device, null);
            } else {
                Logger.debug("PDF", "No Uri");
            }
        } else {
            UiMessages.showToastText(getString(R.string.message_error_no_last_saved_file_to_open));
        }
    }

    private void bindCustomFileButton(Button button) {
        if (button != null) {
            // Each bind method tolerates a button that the current layout lacks.
            button.setOnClickListener(view -> onCustomFileClick(view));
        }
    }

    private void bindLastSavedButton(Button button) {
        if (button != null) {
            button.setOnClickListener(view -> onLastSavedClick(view));
        }
    }

    private void bindOpenCustomButton(Button button) {
        if (button != null) {
            button.setOnClickListener(view -> onOpenCustomClick(view));
        }
    }

    private void bindDevTestButton(Button button) {
        if (button != null) {
            button.setOnClickListener(view -> onDevTestClick(view));
        }
    }

    private void bindWriteButton(Button button) {
        if (button != null) {
            button.setOnClickListener(view -> onWriteClick(view));
        }
    }

    private void onCustomFileClick(View view) {
        FragmentActivity activity = hostActivity;
        if (activity != null) {
            runScratchPdfTask(activity);
        }
    }

    private void onLastSavedClick(View view) {
        FragmentActivity activity = hostActivity;
        if (activity != null) {
            openLastSavedPdf(activity);
        }
    }

    private void onOpenCustomClick(View view) {
        if (hostActivity != null) {
            PdfHelper.openDocument(Uri.parse("file:///android_asset/pdf/Letterhead A4 landscape - WGC 2019.pdf"), true, hostActivity,
                    KanePdfFlowActivity.class, device, null);
        }
    }

    /**
     * Runs the same scratch PDF task as the custom file button.
     */
    private void onDevTestClick(View view) {
        FragmentActivity activity = hostActivity;
        if (activity != null) {
            runScratchPdfTask(activity);
        }
    }

    private void onWriteClick(View view) {
        FragmentActivity activity = hostActivity;
        if (activity != null) {
            // Builds and shows the filled demo form.
            runDemoFormPdfTask(activity);
        }
    }


    private void logFormattedMessage(String prePend, boolean first, String text, String another) {
        // Chooses text when first is true and another otherwise, then puts it into the %1$s
        // placeholder or appends it. Example: ("DI cert button %1$s", false, "enabled",
        // "disabled") logs "DI cert button disabled".
        if (!first)
            text = another;
        if (prePend.contains("%1$s"))
            prePend = prePend.replace("%1$s", text);
        else
            prePend += text;
        Logger.debug("Breadcrumbs", prePend);
    }

    private void logBreadcrumb(String message) {
        Logger.debug("Breadcrumbs", message);
    }

    private void selectDiItem(View view, int position, AttestationAdapter adapter) {
        // The adapter has already toggled the row's selection before calling back.
    }

    private void onDiItemClick(AttestationAdapter adapter, View view, int position) {
        selectDiItem(view, position, adapter);
    }

    /**
     * selectedIndices holds adapter positions. It is cleared after notifying so the next pass only
     * sees new changes.
     */
    private void notifyDiItemsChanged() {
        // Notifies only the rows whose positions were recorded. refreshDiLogs posts this only
        // after confirming the adapter exists. Example: indices [2, 5] notify rows 2 and 5 and
        // then empty the list.
        for (int i = 0; i < device.getAttestation().selectedIndices.size(); i++) {
            int index = device.getAttestation().selectedIndices.get(i).intValue();
            logBreadcrumb("DI item changed -> [" + index + "]");
            logRecycler.getAdapter().notifyItemChanged(index);
        }
        device.getAttestation().selectedIndices.clear();
    }

    private void notifyDiLogsChanged() {
        logBreadcrumb("recyclerViewDILogs adapter notifyDataSetChanged");
        // With no recorded positions every row is rebound, for example after the entry list is
        // replaced.
        logRecycler.getAdapter().notifyDataSetChanged();
    }

    private void refreshDiLogs() {
        // Chooses partial or full notification. Both run through post, so they happen on the UI
        // thread after the current layout pass.
        if (logRecycler != null && logRecycler.getAdapter() != null) {
            if (device.getAttestation().selectedIndices.size() > 0) {
                logRecycler.post(() -> notifyDiItemsChanged());
            } else {
                logRecycler.post(() -> notifyDiLogsChanged());
            }
        }
    }


    private void copyAllStats(View view) {
        // Nothing is copied when there are no stats or when the text built from them is blank.
        if (statsAdapter == null || statsAdapter.getItemCount() <= 0)
            return;
        final ClipboardManager clipMan = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        final StringBuilder statsBuilder = new StringBuilder();
        // Each stat contributes its describe text and a newline. Null entries are skipped.
        for (int i = 0; i < statsAdapter.getItemCount(); i++) {
            final LiveStat stat = statsItems.get(i);
            if (stat != null)
                statsBuilder.append("").append(stat.describe()).append("\n");
        }
        final String copyText = statsBuilder.toString();
        if (clipMan == null || TextHelper.isBlank(copyText))
            return;

        final Calendar c = Calendar.getInstance();
        final long nowMillis = c.getTimeInMillis();
        // The header begins with the current time and then the date, followed by the device name,
        // the stored log count and the auto-command duration, each on its own line.
        final String timeString = TextHelper.formatTime(nowMillis)
                + " " + TextHelper.formatDate(nowMillis);
        final String timeElapsedText = TextHelper.formatDuration(KaneApp.appContext,
                device.getAutoCmdSession().getDuration()) + "\n";

        int count = device.getAutoCmdSession().getStoreSize();
        final String logsCountText = count + "\n";

        final String stringHeader = getString(R.string.title_stats)
                + " (" + timeString + ")\n"
                + device.getDeviceName() + "\n"
                + getString(R.string.label_logs_title) + ": " + logsCountText
                + getString(R.string.label_time_elapsed) + ": " + timeElapsedText;
        // The clip text is the header followed by every stat line. A toast confirms the copy.
        final ClipData clipData = ClipData.newPlainText(hostActivity.getString(R.string.clip_data_live_stats), stringHeader + copyText);
        clipMan.setPrimaryClip(clipData);

        UiMessages.showToast(R.string.message_copied_stats);
    }

    private void copyStatItem(View view, int position) {
        LiveStat stat = statsAdapter.getStat(position);
        if (stat != null) {
            final ClipboardManager clipMan = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies one stat through toString, which can differ from the describe text used by
            // copyAllStats.
            final String copyText = stat.toString();
            if (clipMan == null || TextHelper.isBlank(copyText))
                return;
            final ClipData clipData = ClipData.newPlainText(hostActivity.getString(R.string.clip_data_live_stat_item), copyText);
            clipMan.setPrimaryClip(clipData);
            UiMessages.showToast(R.string.message_copied_item);
        }
    }

    private void notifyStatItemChanged(LiveStat stat) {
        // The position is looked up when the posted task runs, so it reflects the list as it is
        // then.
        statsAdapter.notifyItemChanged(statsAdapter.indexOfStat(stat));
    }

    private void postUpdateDevReport() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> updateDevReportVisibility());
        }
    }

    private void updateDevReportVisibility() {
        final ConstraintLayout devLayout = rootView.findViewById(R.id.report_dev);
        // The transition is targeted at the root view so the developer section's appearance or
        // disappearance is animated.
        androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) rootView, new AutoTransition().addTarget(rootView));
        if (PreferenceStore.INSTANCE.devToolsVisible)
            devLayout.setVisibility(View.VISIBLE);
            else
                devLayout.setVisibility(View.GONE);
    }

    private void postRefreshReportState() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> refreshReportState());
        }
    }

    private void refreshReportState() {
        // Stats load only for a connected device whose header is committed. Every other case, a
        // null device included, clears them.
        if (device == null) {
            postClearStats();
        } else {
            if (device.isHeaderCommitted()) {
                if (device.isConnected()) {
                    recyclerViewStats.post(() -> loadStatsAndRefresh());
                } else {
                    postClearStats();
                }
            } else {
                postClearStats();
            }
        }
    }

    private void loadStatsAndRefresh() {
        // The list is built only while it is empty, so repeated refreshes do not add duplicates.
        // Each integer from 0 to size−1 is used as a key into the record map, and keys that map to
        // null are skipped.
        if (statsItems.isEmpty()) {
            androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) rootView);
            androidx.collection.SimpleArrayMap series = device.getRecords();
            if (series.size() > 0) {
                for (int i = 0; i < series.size(); i++) {
                    GraphSeries graphSeries = (GraphSeries) series.get(i);
                    if (graphSeries != null) {
                        SensorParameter parameter = graphSeries.getProbe();
                        synchronized (statsItems) {
                            statsItems.add(new LiveStat(getContext(), parameter));
                        }
                    }
                }
            }
            statsAdapter.notifyDataSetChanged();
        }
        // Registers for readings so that onReading and onSizeChanged2 keep the panel current, then
        // shows the stats panel.
        device.getAutoCmdSession().addListener(this, "");
        updateStatsState(true);
    }

    private void postClearStats() {
        recyclerViewStats.post(() -> clearStats());
    }

    private void clearStats() {
        androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) rootView);
        // The clear locks the list because a reading callback may be looking up a stat at the same
        // moment. The no-data text replaces the panel.
        synchronized (statsItems) {
            statsItems.clear();
        }
        statsAdapter.notifyDataSetChanged();
        updateStatsState(false);
    }

    private void unregisterDeviceListener() {
        if (device != null) {
            // Removes the listener from the session currently held in the field. Callers must run
            // it before replacing device.
            device.getAutoCmdSession().removeListener(this, "");
        }
    }

    private void postDisableButton(final View view, final long delayMs) {
        if (hostActivity == null)
            return;
        // Used as a debounce. The button is disabled on the UI thread and enabled again after
        // delayMs, for example after 2000 ms for the landlord buttons.
        hostActivity.runOnUiThread(() -> disableButtonBriefly(view, delayMs));
    }

    private void disableButtonBriefly(View view, long delayMs) {
        view.setEnabled(false);
        uiHandler.postDelayed(() -> view.setEnabled(true), delayMs);
    }

    private void updateStatsState(final boolean hasData) {
        // The views are looked up at once, but the visibility change is applied on the UI thread,
        // and only while attached.
        ConstraintLayout statsLayout = rootView.findViewById(R.id.constraintLayout_stats);
        TextView textViewNoData = rootView.findViewById(R.id.textView_stats_no_data);

        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> applyStatsState(hasData, statsLayout, textViewNoData));
    }

    private void applyStatsState(boolean hasData, ConstraintLayout statsLayout, TextView textViewNoData) {
        // Shows the stats panel and hides the no-data text when there is data, and the reverse
        // when there is none.
        if (recyclerViewStats.getParent() instanceof ViewGroup)
            androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) rootView);
        if (hasData) {
            statsLayout.setVisibility(View.VISIBLE);
            textViewNoData.setVisibility(View.GONE);
        } else {
            statsLayout.setVisibility(View.GONE);
            textViewNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static and holding the fragment only weakly, so queued messages do not keep a destroyed
     * fragment alive. Messages that arrive after it is collected are ignored. Every case treats
     * the fragment as a ReportFragment.
     */
    private static class ReportHandler extends Handler {

        private final WeakReference<BaseLiveFragment> fragmentRef;

        ReportHandler(final BaseLiveFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            BaseLiveFragment reportFragment = fragmentRef.get();
            // For message 21, arg1 is a device ID. For message 12 the same arg1 is the download
            // request code, so this lookup only matters for 21.
            DeviceSession mReportDevice = DeviceTracker.INSTANCE.getDeviceById(msg.arg1);
            ProgressBar progressBar;

            if (reportFragment != null) {
                // 12: a download finished, 21: DI logs changed, 25: certificate missing
                switch (msg.what) {
                    case 21: {
                        ReportFragment fragment = (ReportFragment) reportFragment;
                        fragment.refreshDiLogs();
                        fragment.updateDiButtons(mReportDevice);
                        // The DI log area and the Refresh label appear only when the device has at
                        // least one attestation entry.
                        if (mReportDevice != null && mReportDevice.getAttestation().getEntries().size() > 0) {
                            fragment.postShowDiLogArea();
                            fragment.postDiStartLabel(true);
                        } else {
                            fragment.postHideDiLogArea();
                            fragment.postDiStartLabel(false);
                        }
                        break;
                    }
                    case 25:
                        UiMessages.showDialogFragmentWithText(25,
                                KaneApp.appContext.getString(R.string.title_cert_missing), String.format(KaneApp.appContext.getString(R.string.dialog_cert_missing),
                                        KaneApp.appContext.getString(R.string.button_update_certificates)), R.drawable.ic_warning_svg,
                                KaneApp.appContext.getString(R.string.dialog_option_ok), null, null, null, false, reportFragment.getActivity(), 0, "certMissing");
                        break;
                    case 12:
                        // For a download result, obj is the path of the downloaded list file,
                        // which processCertFileList reads.
                        final String json = (String) msg.obj;

                        // arg1 carries the request code given to the download task
                        switch (msg.arg1) {
                            // Code 0 is the UK list requested by checkUkCerts or
                            // updateLandlordCerts. Its files download with request code 999.
                            case 0:
                                try {
                                    progressBar = null;

                                    if (reportFragment.getView() != null) {
                                        progressBar = reportFragment.getView().findViewById(R.id.progress_landlord_uk);
                                    }
                                    processCertFileList(json, reportFragment.getContext(), this, progressBar,
                                            CertificateConfig.ukCertDirectory, 999, R.string.message_all_up_to_date);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    UiMessages.showToast(R.string.message_error_cannot_find_file);
                                }
                                break;
                            case 1:
                                // Code 1 is the France list. An arg2 of 0 is treated as success,
                                // and its files download with request code 998.
                                if (msg.arg2 == 0) {
                                    try {
                                        progressBar = null;
                                        if (reportFragment.getView() != null) {
                                            progressBar = reportFragment.getView().findViewById(R.id.progress_di);
                                        }

                                        processCertFileList(json, reportFragment.getContext(), this, progressBar,
                                                CertificateConfig.franceCertDirectory, 998, R.string.message_all_up_to_date);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        UiMessages.showToast(R.string.message_error_cannot_find_file);
                                    }
                                } else {
                                    UiMessages.showToastText("Unable to download json");
                                }
                                break;
                            case 998: {
                                // Only the final file of a list reports here, so this toast
                                // reflects that one download's arg2. The DI update button is
                                // enabled again in either case.
                                if (msg.arg2 == 0) {
                                    UiMessages.showToastText(String.format(reportFragment.getString(R.string.message_ready_to_create_certificates),
                                            reportFragment.getString(R.string.title_attestation_d_entretien)));
                                } else {
                                    UiMessages.showToastText(String.format(reportFragment.getString(R.string.message_error_obtaining_certs),
                                            reportFragment.getString(R.string.title_attestation_d_entretien)));
                                }
                                ReportFragment fragment = (ReportFragment) reportFragment;
                                fragment.postSetEnabled(fragment.updateDiCertsButton, true);
                                break;
                            }
                            case 999: {
                                // The same outcome handling for the UK landlord list. It enables
                                // the landlord update button again.
                                if (msg.arg2 == 0) {
                                    UiMessages.showToastText(String.format(reportFragment.getString(R.string.message_ready_to_create_certificates),
                                            reportFragment.getString(R.string.title_landlord_certificate_uk)));
                                } else {
                                    UiMessages.showToastText(String.format(reportFragment.getString(R.string.message_error_obtaining_certs),
                                            reportFragment.getString(R.string.title_landlord_certificate_uk)));
                                }
                                ReportFragment fragment = (ReportFragment) reportFragment;
                                fragment.postSetEnabled(fragment.updateLandlordCertsButton, true);
                                break;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * A background looper that runs DI certificate creation. It holds the fragment weakly, like
     * ReportHandler.
     */
    private static class ReportThread extends HandlerThread {

        private final static String TAG = ReportThread.class.getSimpleName();

        private final WeakReference<BaseLiveFragment> fragmentRef;
        private Handler handler;

        private ReportThread(BaseLiveFragment fragment) {
            super(TAG);
            fragmentRef = new WeakReference<>(fragment);
        }

        private boolean handleLogMessage(Message msg) {
            // Messages whose device ID no longer resolves are dropped. Only message 23 does any
            // work, and any other message is logged.
            DeviceSession reportDevice = DeviceTracker.INSTANCE.getDeviceById(msg.arg1);
            if (reportDevice != null) {
                if (msg.what == 23) {
                    ((ReportFragment) fragmentRef.get()).handleDiReport(fragmentRef.get().getActivity(), reportDevice);
                } else {
                    Logger.warning(TAG, "Seen unknown message: " + msg.toString());
                }
            }
            // Returning false lets the Handler's own handleMessage run afterwards. The plain
            // Handler used here does nothing there.
            return false;
        }

        private void createHandler() {
            // Binds the callback to this thread's looper. It must be called after start().
            this.handler = new Handler(this.getLooper(), this::handleLogMessage);
        }

        Handler getHandler() {
            return handler;
        }
    }

    @Override
    public void onSizeChanged2(int newSize) {

        if (getActivity() != null) {
            // Size updates may arrive off the UI thread, so the counters are set on the UI thread.
            getActivity().runOnUiThread(() -> setLogCount(newSize));
        }
    }

    private void setLogCount(int count) {
        if (textViewLogs != null) {
            // The count goes into the value_number_logs format string. The time is read again from
            // the session's duration on each update.
            textViewLogs.setText(String.format(KaneApp.appContext.getString(R.string.value_number_logs), String.valueOf(count)));
        }
        if (textViewTime != null) {
            textViewTime.setText(TextHelper.formatDuration(KaneApp.appContext, device.getAutoCmdSession().getDuration()));
        }
    }



    private void postShowDiLogArea() {
        if (getActivity() == null)
            return;
        // Showing the area also refreshes the entry list, so rows added while it was hidden
        // appear.
        getActivity().runOnUiThread(this::showDiLogArea);
    }

    private void showDiLogArea() {
        androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) rootView);
        logBreadcrumb("Showing DI log area");
        logsLayout.setVisibility(View.VISIBLE);
        refreshDiLogs();
    }



    private void postHideDiLogArea() {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(this::hideDiLogArea);
    }

    private void hideDiLogArea() {
        androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) rootView);
        logBreadcrumb("Hiding DI log area");
        logsLayout.setVisibility(View.GONE);
    }

    private void startDiReport(View view) {
        // Without a device, a snackbar asks the user to connect. An unsupported device makes the
        // button do nothing.
        if (device == null) {
            UiMessages.showSnackbarInView(startDiButton, R.string.message_please_connect_first);
        } else {
            if (device.isSupported()) {

                // A 750 ms debounce, after which the attestation's download dialog opens with the
                // device's fuel value.
                postDisableButton(startDiButton, 750);

                AppLog.getInstance().log(2, "Create France Attestation d'Entretien certificates");
                (device.getAttestation()).showDownloadDialog(device, device.getFuelValue());
            }
        }
    }

    private void performDiRefreshClick() {
        startDiButton.performClick();
    }

    private void performDiStartClick() {
        startDiButton.performClick();
    }

    private void requestDiCreation(View view) {
        // The create button is blocked for 2 s. Message 23 carries the device ID in arg1, and the
        // report thread resolves it back to a session.
        postDisableButton(createDiButton, 2000);
        // the certificates are built on the report thread
        chartThread.getHandler().obtainMessage(23, device.getDeviceId(), 0).sendToTarget();
    }

    private void postSetEnabled(View view, boolean enabled) {
        if (hostActivity == null)
            return;
        // Applies the state on the UI thread. Both certificate buttons use it, and it logs through
        // the "DI cert button" message.
        hostActivity.runOnUiThread(() -> setDiEnabled(enabled, view));
    }

    private void setDiEnabled(boolean enabled, View view) {
        logFormattedMessage("DI cert button %1$s", enabled, "enabled", "disabled");
        view.setEnabled(enabled);
    }

    /**
     * Runs on the report thread. A null device or a missing attestation stops here before any
     * staleness check.
     */
    private void handleDiReport(final FragmentActivity activity, DeviceSession device) {

        if (device == null) {
            UiMessages.showSnackbarInView(rootView, R.string.message_please_connect_first);
            return;
        }

        if (device.getAttestation() == null)
            return;

        // The 120.0 threshold is checked first. A stale attestation that needsRefresh gets a toast
        // and a click on the start button. One that is also past 300.0 gets a different toast and
        // the same click. If it is stale at 120.0 but not at 300.0 and needs no refresh, it goes
        // on to creation.
        if (device.getAttestation().isStale(120.0)) {
            if (device.getAttestation().needsRefresh(device)) {
                UiMessages.showToastText(getString(R.string.message_device_data_updated));
                // Button clicks must happen on the UI thread, so the click is sent there from this
                // background thread.
                activity.runOnUiThread(this::performDiRefreshClick);
                return;
            }
            if (device.getAttestation().isStale(300.0)) {
                UiMessages.showToastText(getString(R.string.message_current_data_old));
                activity.runOnUiThread(this::performDiStartClick);
                return;
            }
        }

        List<AttestationData> selectedEntries = device.getAttestation().getSelectedEntries();
        // At least one entry has to be selected. Otherwise a toast asks for a choice and nothing
        // is created.
        if (selectedEntries.size() == 0) {
            UiMessages.showToastText(getString(R.string.message_please_choose_at_least_one));
            return;
        }
        // Pending entries are marked for this device before each selected entry is attached to the
        // session, one at a time in list order.
        device.getAttestation().selectPendingEntries(device.getDeviceId());
        for (int i = 0; i < selectedEntries.size(); i++) {
            device.attachAttestation(selectedEntries.get(i), device);
        }
    }

    private void postDiStartLabel(boolean refreshButton) {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> setDiStartLabel(refreshButton));
    }

    private void setDiStartLabel(boolean refreshButton) {
        // The start button reads Refresh once entries exist and Begin otherwise.
        if (refreshButton) {
            startDiButton.setText(R.string.dialog_option_refresh);
        } else {
            startDiButton.setText(R.string.button_begin);
        }
    }

    private void postDiUnsupportedMessage(boolean unsupported) {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> setDiUnsupportedMessage(unsupported));
    }

    private void setDiUnsupportedMessage(boolean unsupported) {
        // Also logs whether the unsupported note ended up visible or hidden.
        androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) rootView);
        TextView textViewUnsupported = franceRegionLayout.findViewById(R.id.textView_attestation_unsupported);
        if (textViewUnsupported != null) {
            textViewUnsupported.setVisibility(unsupported ? View.VISIBLE : View.GONE);
            logFormattedMessage("Unsupported message %1$s", textViewUnsupported.getVisibility() == View.VISIBLE, "visible", "hidden");
        }
    }

    private void postLandlordUnsupportedMessage(boolean unsupported) {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {});
    }

    private void refreshDiReportUi(DeviceSession device) {
        // The device is captured when this is called and the toggle runs later on the main looper,
        // so a device swap in between still refreshes the device captured here.
        final Runnable task = () -> toggleDiReportUi(device);
        uiHandler.post(task);
    }

    private void refreshLandlordReportUi(DeviceSession device) {
        final Runnable task = () -> toggleLandlordReportUi(device);
        uiHandler.post(task);
    }

    private void toggleDiReportUi(DeviceSession device) {
        // Three cases: no device resets the section, a supported device builds what it needs, and
        // an unsupported device shows the note only when connected with a committed header. Every
        // case ends by updating the buttons.
        if (device == null) {
            logBreadcrumb("toggleReportUI_DI -> KaneDevice == null");
            postDiUnsupportedMessage(false);
            postHideDiLogArea();
            postDiStartLabel(false);
        } else if (device.isSupported()) {
            logBreadcrumb("toggleReportUI_DI -> AttestationDEntretien supported");
            postDiUnsupportedMessage(false);
            if (device.getAttestation() == null) {
                logBreadcrumb("toggleReportUI_DI -> building new AttestationDEntretien");
                // The attestation is created lazily and given uiHandler and the shared executor.
                device.createAttestation(hostActivity, uiHandler, executor);
            }
            // An existing adapter is kept, so showing a different attestation requires
            // setAdapter(null) first, as onCurrentDeviceChanging does.
            if (logRecycler.getAdapter() == null) {
                // The adapter shows the attestation's entry list together with the device's fuel
                // offset.
                final AttestationAdapter adapter = new AttestationAdapter(device.getAttestation().getEntries(), device.getFuelOffset());
                adapter.setOnItemClickListener((view, position) -> onDiItemClick(adapter, view, position));
                logRecycler.setAdapter(adapter);
            }
            // The log area and the Refresh label need both a connection and at least one entry.
            if (device.isConnected() && device.getAttestation().getEntries().size() > 0) {
                logBreadcrumb("toggleReportUI_DI -> KD connected -> Att > 0");
                postShowDiLogArea();
                postDiStartLabel(true);
            } else {
                logBreadcrumb("toggleReportUI_DI -> KD unconnected OR Att == 0");
                postHideDiLogArea();
                postDiStartLabel(false);
            }
        } else {
            logBreadcrumb("toggleReportUI_DI -> AttestationDEntretien unsupported");
            if (device.isConnected() && device.isHeaderCommitted()) {
                logBreadcrumb("toggleReportUI_DI -> KD connected OR Att == 0");
                postDiUnsupportedMessage(true);
            } else {
                logBreadcrumb("toggleReportUI_DI -> KD unconnected OR Att == 0");
                postDiUnsupportedMessage(false);
            }
            // Dropping the adapter makes a later supported device build a new one.
            logRecycler.setAdapter(null);
            postHideDiLogArea();
            postDiStartLabel(false);
        }
        updateDiButtons(device);
    }

    /**
     * Only the unsupported state depends on connection and header. A supported device just gets
     * its landlord report created lazily with uiHandler and the shared executor.
     */
    private void toggleLandlordReportUi(DeviceSession device) {
        if (device == null) {
            logBreadcrumb("toggleReportUI_Landlord_UK -> KaneDevice == null");
            postLandlordUnsupportedMessage(false);
        } else if (device.supportsLandlord()) {
            logBreadcrumb("toggleReportUI_Landlord_UK -> Landlord supported");
            postLandlordUnsupportedMessage(false);
            if (device.getLandlordUk() == null) {
                logBreadcrumb("toggleReportUI_Landlord_UK -> building new Landlord");
                device.createLandlordUk(hostActivity, uiHandler, executor);
            }
        } else {
            logBreadcrumb("toggleReportUI_Landlord_UK -> Landlord unsupported");
            if (device.isConnected() && device.isHeaderCommitted()) {
                logBreadcrumb("toggleReportUI_Landlord_UK -> KD connected OR Landlord == 0");
                postLandlordUnsupportedMessage(true);
            } else {
                logBreadcrumb("toggleReportUI_Landlord_UK -> KD unconnected OR Landlord == 0");
                postLandlordUnsupportedMessage(false);
            }
        }
    }

    private void updateDiButtons(DeviceSession device) {
        // Start needs a device that is connected, has a committed header and is supported. Create
        // also needs at least one entry. Example: a connected, supported device with 0 entries has
        // Start enabled and Create disabled.
        boolean connected = device != null && device.isConnected() && device.isHeaderCommitted() && device.isSupported();
        int entryCount;
        if (device != null && connected) {
            entryCount = device.getAttestation().getEntries().size();
        } else {
            entryCount = 0;
        }

        if (startDiButton != null) {
            startDiButton.setEnabled(connected);
        }
        if (createDiButton != null) {
            createDiButton.setEnabled(connected && entryCount > 0);
        }
    }

    private void requestLandlordCreation(View view) {
        postDisableButton(startLandlordButton, 2000);
        AppLog.getInstance().log(2, "Create UK Landlord certificate");
        // Message 43 goes to the device's own handler with its ID in arg1, so creation is handled
        // by the session, not by this fragment.
        device.getHandler().obtainMessage(43, device.getDeviceId(), 0, null).sendToTarget();
    }

    private void continueLandlord(View view) {
        postDisableButton(continueLandlordButton, 2000);
        AppLog.getInstance().log(2, "Continue editing UK Landlord certificate");
        // Reopens the last PDF stored for this device. When there is none, the press only
        // debounces and logs.
        String path = device.getLandlordUk().lastPdfForDevice(device);
        if (path != null) {
            device.getLandlordUk().reopenExisting(hostActivity, path, device);
        }
    }

    private void createItalianLandlord1a(View view) {
        postDisableButton(landlord1aButton, 2000);
        AppLog.getInstance().log(2, "Create Italian Landlord 1a certificate");
        if (hostActivity != null) {
            // Opens the bundled 1a form in the flow activity together with the current device.
            PdfHelper.openDocument(Uri.parse("file:///android_asset/pdf/1a.IT_cert_1a.1.pdf"), true, hostActivity,
                    KanePdfFlowActivity.class, device, null);
        }
    }

    private void createItalianLandlord11(View view) {
        postDisableButton(landlord11Button, 2000);
        AppLog.getInstance().log(2, "Create Italian Landlord 11 certificate");
        if (hostActivity != null) {
            // The 11 form opens in the no-signature activity instead of the flow activity.
            PdfHelper.openDocument(Uri.parse("file:///android_asset/pdf/11.IT_cert_11.1.pdf"), true, hostActivity,
                    KanePDFNoSignActivity.class, device, null);
        }
    }

    private boolean hasCertificates(String certDirectory) {
        // Any file in the directory counts as having certificates.
        return FileUtils.listFilesInFilesDir(certDirectory).length > 0;
    }

    private void checkFranceCerts() {
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        // Certificates that are present and were fetched recently skip the check. If no
        // certificates are present, the list is always fetched. A stored time of 0 means never
        // fetched. Example: a fetch 3 days ago gives 259,200,000 ms, which is below 7 × 24 × 3600
        // × 1000 = 604,800,000, so the check is skipped.
        if (hasCertificates(CertificateConfig.franceCertDirectory)) {
            PreferenceStore prefs = PreferenceStore.INSTANCE;
            long lastDownload = prefs.diCertDownloadTime;
            // skip the check if the certificates were fetched within the last 7 days
            if (lastDownload > 0L && timeInMillis - lastDownload < 604800000L) {
                Logger.debug("Reports", "Attestation d'Entretien Check - less than 7 days @" + (timeInMillis - prefs.diCertDownloadTime));
                return;
            }
        }
        AppLog.getInstance().log(16, "Update France Attestation d'Entretien Certificates");
        try {
            ProgressBar progressBar = rootView.findViewById(R.id.progress_di);
            // The list is written to a new temporary file in the cache folder. Request code 1
            // sends it through ReportHandler, which then downloads the files with code 998.
            DownloadTask.Builder task = new DownloadTask.Builder(getActivity(), uiHandler,
                    "https://downloads.example/Certificates/France/v7/fileList_FR_AttnDEntretien_7.json",
                    File.createTempFile("tempFile", ".json", KaneApp.appContext.getCacheDir()).getAbsolutePath());
            task.setSuppressHandler(false);
            task.setSilent(false);
            task.setProgressBar(progressBar);
            // Request code 1 routes the finished list to case 1 of ReportHandler.
            task.setWhat(1);
            task.build().execute(new Void[0]);
            PreferenceStore prefs = PreferenceStore.INSTANCE;
            // The time is stored once the download has started, not when it finishes.
            long now = prefs.diCertDownloadTime = Calendar.getInstance().getTimeInMillis();
            prefs.putLongPref(KaneApp.appContext, "certDownloadTimeDIPref", now);
        } catch (IOException ex) {
            // Only a failure to create the temporary file lands here, and it gets a toast naming
            // the report.
            UiMessages.showToastText(String.format(getString(R.string.message_error_cert_download_failed),
                    getString(R.string.title_attestation_d_entretien)));
        }
    }

    private void checkUkCerts() {
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        // The same 7-day rule as the France check, using the UK timestamp and directory.
        if (hasCertificates(CertificateConfig.ukCertDirectory)) {
            PreferenceStore prefs = PreferenceStore.INSTANCE;
            long lastDownload = prefs.ukCertDownloadTime;
            // skip the check if the certificates were fetched within the last 7 days
            if (lastDownload > 0L && timeInMillis - lastDownload < 604800000L) {
                Logger.debug("Reports", "UK Landlord Check - less than 7 days @" + (timeInMillis - prefs.ukCertDownloadTime));
                return;
            }
        }
        AppLog.getInstance().log(16, "Update UK Landlord Certificate");
        try {
            ProgressBar progressBar = rootView.findViewById(R.id.progress_landlord_uk);
            DownloadTask.Builder task = new DownloadTask.Builder(getActivity(), uiHandler,
                    "https://downloads.example/Certificates/UK/fileList_UK_Landlord.json",
                    File.createTempFile("tempFile", ".json", KaneApp.appContext.getCacheDir()).getAbsolutePath());
            task.setSuppressHandler(false);
            task.setSilent(false);
            task.setProgressBar(progressBar);
            // Request code 0 sends the UK list to ReportHandler, which downloads its files with
            // code 999.
            task.setWhat(0);
            task.build().execute(new Void[0]);
            PreferenceStore prefs = PreferenceStore.INSTANCE;
            long now = prefs.ukCertDownloadTime = Calendar.getInstance().getTimeInMillis();
            prefs.putLongPref(KaneApp.appContext, "certDownloadTimeLL_UK_Pref", now);
        } catch (IOException ex) {
            UiMessages.showToastText(String.format(getString(R.string.message_error_cert_download_failed),
                    getString(R.string.title_landlord_certificate_uk)));
        }
    }

    private void updateFranceCerts(ProgressBar progressBar, View view) {
        AppLog.getInstance().log(2, "Update France Attestation d'Entretien Certificates");
        // Disables the button at once. It is enabled again when the final file's message, code
        // 998, reaches ReportHandler.
        postSetEnabled(updateDiCertsButton, false);
        UiMessages.showToastText(KaneApp.appContext.getString(R.string.message_check_downloading_certs));
        try {
            DownloadTask.Builder task = new DownloadTask.Builder(getActivity(), uiHandler,
                    "https://downloads.example/Certificates/France/v7/fileList_FR_AttnDEntretien_7.json",
                    File.createTempFile("tempFile", ".json", KaneApp.appContext.getCacheDir()).getAbsolutePath());
            task.setSuppressHandler(false);
            task.setSilent(false);
            // The manual path uses the same request code as checkFranceCerts but skips the 7-day
            // rule. It also leaves the stored download time unchanged.
            task.setWhat(1);
            task.setViewGroup((ViewGroup) rootView);
            task.setProgressBar(progressBar);
            task.addView(updateDiCertsButton);
            task.build().execute(new Void[0]);
        } catch (IOException ex) {
            Logger.warning("KL", "Failed to download online file");
        }
    }

    private void updateLandlordCerts(ProgressBar progressBar, View view) {
        AppLog.getInstance().log(2, "Update UK Landlord Certificates");
        // The UK equivalent. The button comes back on when the code 999 message arrives.
        postSetEnabled(updateLandlordCertsButton, false);
        UiMessages.showToastText(KaneApp.appContext.getString(R.string.message_check_downloading_certs));
        try {
            DownloadTask.Builder task = new DownloadTask.Builder(getActivity(), uiHandler,
                    "https://downloads.example/Certificates/UK/fileList_UK_Landlord.json",
                    File.createTempFile("tempFile", ".json", KaneApp.appContext.getCacheDir()).getAbsolutePath());
            task.setSuppressHandler(false);
            task.setSilent(false);
            task.setWhat(0);
            task.setViewGroup((ViewGroup) rootView);
            task.setProgressBar(progressBar);
            task.addView(updateLandlordCertsButton);
            task.build().execute(new Void[0]);
        } catch (IOException ex) {
            Logger.warning("KL", "Failed to download online file");
        }
    }

    /**
     * Reads the downloaded list JSON at path and asks DownloadTask which of its files to fetch
     * into certDirectory, then downloads each one. Only the last download gets the handler and
     * requestCode, so exactly one completion message reaches the handler per list; the rest run
     * silently with no handler. An empty list only shows noUpdatesMessage and sends no completion
     * message. Read and parse failures propagate to the caller, which shows a toast.
     */
    private static void processCertFileList(String path, Context context, Handler handler, ProgressBar progressBar,
                                            String certDirectory, int requestCode, int noUpdatesMessage) throws Exception {
        String json;
        try {
            File file = new File(path);
            FileInputStream stream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            // Lines are joined without separators. That is harmless for JSON, whose line breaks
            // are only whitespace.
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
            }
            reader.close();
            json = builder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        // The list is parsed as OnlineFile entries, and DownloadTask.selectFilesToDownload reduces
        // it to the files to fetch into certDirectory.
        List files = DownloadTask.selectFilesToDownload((List) new com.google.gson.Gson().fromJson(json, new com.google.gson.reflect.TypeToken<List<OnlineFile>>() {}.getType()), certDirectory);
        if (files.size() == 0) {
            UiMessages.showToastText(KaneApp.appContext.getString(noUpdatesMessage));
        }
        for (int i = 0; i < files.size(); i++) {
            OnlineFile onlineFile = (OnlineFile) files.get(i);
            // The stored name joins key, file name, version and type with dots. For example key
            // "a", file name "b", version 3 and type "pdf" give "a.b.3.pdf". Entries whose file
            // cannot be made are skipped.
            File file = FileUtils.getFileInFilesDir(onlineFile.getKey() + "." + onlineFile.getFilename() + "."
                    + onlineFile.getVersion() + "." + onlineFile.getType(), certDirectory);
            if (file != null) {
                // only the last download reports back to the handler
                if (i == files.size() - 1) {
                    // Only the final download carries the handler and request code. Earlier ones
                    // run silently with no handler, and all of them share the progress bar.
                    DownloadTask.Builder task = new DownloadTask.Builder(context, handler,
                            onlineFile.getFileUrl(), file.getAbsolutePath());
                    task.setSuppressHandler(false);
                    task.setSilent(false);
                    task.setProgressBar(progressBar);
                    task.setWhat(requestCode);
                    task.build().execute(new Void[0]);
                } else {
                    DownloadTask.Builder task = new DownloadTask.Builder(context, null,
                            onlineFile.getFileUrl(), file.getAbsolutePath());
                    task.setSuppressHandler(false);
                    task.setSilent(true);
                    task.setProgressBar(progressBar);
                    task.build().execute(new Void[0]);
                }
            }
        }
    }

    private void showRegionSelection(Button changeButton, FlowLayout layout, Button doneButton, View v1) {
        if (rootView instanceof ViewGroup)
            androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) rootView);
        // Hides Change and reveals the country toggles and the Done button, with an animated
        // transition.
        changeButton.setVisibility(View.GONE);
        if (layout != null)
            layout.setVisibility(View.VISIBLE);
        if (doneButton != null)
            doneButton.setVisibility(View.VISIBLE);
    }


    private void hideRegionSelection(Button doneButton, FlowLayout layout, Button changeButton, View v1) {
        if (rootView instanceof ViewGroup)
            androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) rootView);
        // Done hides the selection and then applies the toggle choices through updateRegionTools.
        doneButton.setVisibility(View.GONE);
        if (layout != null)
            layout.setVisibility(View.GONE);
        if (changeButton != null)
            changeButton.setVisibility(View.VISIBLE);
        updateRegionTools();
    }

    private void attachToggleListener(ImageToggleView toggleView) {
        if (toggleView != null) {
            // Both methods tolerate a toggle missing from the current layout.
            toggleView.addListener(this);
        }
    }

    private void detachToggleListener(ImageToggleView toggleView) {
        if (toggleView != null) {
            toggleView.removeListener(this);
        }
    }

    private void updateRegionTools() {
        if (rootView instanceof ViewGroup)
            androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup) rootView);
        PreferenceStore prefs = PreferenceStore.INSTANCE;
        // An enabled region shows its section and checks its certificates, which can start a
        // download. A disabled region hides its section and clears the device's report object,
        // which toggle*ReportUi rebuilds lazily if the region is enabled again. Nothing happens to
        // a region whose layout is missing.
        if (prefs.regionUkEnabled) {
            if (ukRegionLayout != null) {
                ukRegionLayout.setVisibility(View.VISIBLE);
                checkUkCerts();
            }
        } else {
            if (ukRegionLayout != null) {
                ukRegionLayout.setVisibility(View.GONE);
                if (device != null) {
                    device.clearLandlordUk();
                }
            }
        }
        if (prefs.regionFranceEnabled) {
            if (franceRegionLayout != null) {
                logBreadcrumb("updateRegionTools -> DI visible");
                franceRegionLayout.setVisibility(View.VISIBLE);
                checkFranceCerts();
            }
        } else {
            if (franceRegionLayout != null) {
                franceRegionLayout.setVisibility(View.GONE);
                if (device != null) {
                    device.clearAttestation();
                }
            }
        }
        if (italyRegionLayout != null) {
            // Always hidden; the session keeps no Italian report to clear.
            italyRegionLayout.setVisibility(View.GONE);
        }
    }

}
