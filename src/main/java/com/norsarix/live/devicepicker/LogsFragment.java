/*
 * Shows the device log screen by choosing a layout from the current DeviceSession: unconnected,
 * connecting, unsupported tool, or a WheelPicker listing the session's device record keys, whose
 * chosen index is sent to the session handler for download. onCreate registers the fragment with
 * DeviceTracker for connection and auto-command callbacks, and onDestroy unregisters it.
 * Connection and verification changes go through commitOrDefer, which swaps in a fresh instance so
 * onCreateView re-reads the session. A Handler built in onCreateView runs the show and hide tasks
 * for the stop-live bar; onAutoCommandStatus posts them and onDestroyView removes any still
 * pending.
 */
package com.norsarix.live.devicepicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.aigestudio.wheelpicker.WheelPicker;
import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.components.KaneApp;
import com.norsarix.device.AutoCommandListener;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.i.sensor.ColumnSpec;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;
import com.norsarix.receivers.LiveDataBroadcastNotifier;

import java.util.ArrayList;
import java.util.List;

public class LogsFragment extends BaseRevealFragment implements DeviceListener, AutoCommandListener {
    private View               rootView;
    private LinearLayout       logStopLayout;
    private DeviceSession      session;
    /**
     * Records taken from the session, read by picker position. Only the picker branch of
     * onCreateView sets this, and downloadSelectedLog depends on it.
     */
    private SparseArray<ColumnSpec> logTypes;
    private Animation          enterAnimation;
    private Animation          exitAnimation;
    /**
     * Created in onCreateView, so it is null until the first view build; onAutoCommandStatus
     * checks for that.
     */
    private Handler            handler;
    /**
     * Both tasks are built only when a root view exists and are posted through handler.
     */
    private Runnable           showStopLayoutTask;
    private Runnable           hideStopLayoutTask;

    public LogsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the layout, back-button flag and title resource in the arguments, with fromX and
     * fromY set to NaN.
     */
    static public LogsFragment newInstance(boolean backButton, int titleResId) {
        final Bundle   args = new Bundle();
        final LogsFragment   fragment = new LogsFragment();

        args.putInt("layout", R.layout.fragment_logs);
        args.putBoolean("enableBackButton", backButton);
        args.putInt("name", titleResId);
        args.putFloat("fromX", Float.NaN);
        args.putFloat("fromY", Float.NaN);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Acts only while attached: it finishes the host activity, then sends message 10 to
     * KaneApp.mainHandler.
     */
    private void finishOnClick(@SuppressWarnings("unused") View button) {
        if (getActivity() != null) {
            // Finish the activity and notify the main handler
            getActivity().finish();
            KaneApp.mainHandler.obtainMessage(10).sendToTarget();
        }
    }

    /**
     * Picker data and logTypes are filled in the same order, so picker position n matches record
     * n. For example, with the third entry selected, index is 2 and message (28, deviceId, 2,
     * activity) goes to the session handler.
     */
    private void downloadSelectedLog(WheelPicker picker, View view) {
        int           index = picker.getCurrentItemPosition();
        ColumnSpec    colSpec;

        picker.getData().get(index).toString();
        colSpec = logTypes.get(picker.getCurrentItemPosition());
        AppLog.getInstance().log(2, "Logs -> Download '" + colSpec.getDecimals() + "'");
        AnalyticsEvents.logFunctionUsed("Logs Download Single");
        session.getHandler().obtainMessage(28, session.getDeviceId(), index, getActivity()).sendToTarget();
    }

    /**
     * beginDelayedTransition runs before the visibility change so the layout shift animates.
     * Nothing happens when logStopLayout is null, which is the case before the picker layout is
     * built or if it lacks the bar.
     */
    private void showStopLayout() {
        if (logStopLayout != null) {
            if (rootView instanceof ViewGroup) {
                androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup)rootView);
            }
            logStopLayout.setVisibility(View.VISIBLE);
            logStopLayout.startAnimation(enterAnimation);
        }
    }

    /**
     * Starts the exit animation and then sets GONE, under the same delayed transition as
     * showStopLayout.
     */
    private void hideStopLayout() {
        if (logStopLayout != null) {
            if (rootView instanceof ViewGroup) {
                androidx.transition.TransitionManager.beginDelayedTransition((ViewGroup)rootView);
            }
            logStopLayout.startAnimation(exitAnimation);
            logStopLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an explicit intent for LiveDataBroadcastNotifier that carries the pause action and
     * the session's device id under "intent.kane.ID". It is sent only while the fragment is
     * attached.
     */
    private void sendPauseBroadcast(@SuppressWarnings("unused") View button) {
        Intent i = new Intent(KaneApp.appContext, LiveDataBroadcastNotifier.class);

        i.setAction("com.norsarix.live.intent.action.LIVE_DATA_PAUSE");
        i.putExtra("intent.kane.ID", session.getDeviceId());
        if (getActivity() != null) {
            getActivity().sendBroadcast(i);
        }
    }

    /**
     * super runs first; if it leaves an action pending, nothing more is done. Otherwise the reload
     * runs only when the activity is alive and animateOnStart is set, and runOnUiThread moves it
     * onto the UI thread whichever thread made the call.
     */
    @Override
    public void commitOrDefer() {
        super.commitOrDefer();
        if (isPendingAction())
            return;
        if (getActivity() != null && !getActivity().isFinishing() && animateOnStart) {
            getActivity().runOnUiThread(() -> reloadFragment());
        }
    }

    /**
     * The replacement has no back button and keeps this title, and its onCreateView picks the
     * layout for the session's current state.
     */
    private void reloadFragment() {
        final LogsFragment fragment = LogsFragment.newInstance(false, getTitleResId());

        showInRoot(getActivity(), fragment, getTitleResId());
    }

    @Override
    public void onVerificationChanged(DeviceSession device, boolean reconnecting) {
        commitOrDefer();
    }

    /**
     * The session is read once here and is only refreshed when the fragment is rebuilt through
     * reloadFragment.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        DeviceTracker tracker = DeviceTracker.INSTANCE;

        session = tracker.getCurrentDevice();
        tracker.registerDeviceConnectionListener(this);
        tracker.registerAutoCommandListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WheelPicker          picker;
        ConstraintLayout     instructionsLayout;
        TextView             instructions;
        Button               instrumentTypeButton;
        Button               fakeLogs;

        handler = new Handler();
        enterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_top);
        exitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_top);

        // Outer branch: a missing session, or one neither connected nor ready, gives state 0.
        // Inside it, not ready with a committed header gives state 3; anything else gives state 2.
        // For example, connected, not ready and header not committed leads to the connecting
        // layout.
        rootView = null;
        if (session != null && (session.isConnected() || session.isDeviceReady())) {
            if (!session.isDeviceReady() && session.isHeaderCommitted()) {
                connectionState = 3;

                // Returns the unsupported-tool layout early, so rootView stays null and the
                // stop-bar tasks are never built.
                if (!session.isSupportedOption()) {
                    return inflater.inflate(R.layout.fragment_unsupported_tool, container, false);
                }
                // Reuses the view already attached to this fragment rather than building a second
                // one.
                if (getView() != null)
                    rootView = getView();
                else
                    rootView = super.onCreateView(inflater, container, savedInstanceState);
                if (rootView != null) {
                    picker = rootView.findViewById(R.id.wheelPicker_Logs);
                    instrumentTypeButton = rootView.findViewById(R.id.button_SingleLogType);
                    fakeLogs = rootView.findViewById(R.id.button_FakeLogs);
                    if (picker != null && instrumentTypeButton != null){
                        if( session != null){
                            // In this branch the option is supported and the header is committed,
                            // so in practice the connection state decides whether the picker is
                            // filled.
                            if (session.isSupportedOption() && session.isConnected() && session.isHeaderCommitted()) {
                                List<String> data = new ArrayList<>();

                                logTypes = session.getDeviceRecords();
                                // The loop looks up keys 0 to size-1, so picker entry n comes from
                                // record key n.
                                for (int index = 0; index < logTypes.size(); index++)
                                    data.add(logTypes.get(index).getKey());
                                picker.setData(data);
                                instrumentTypeButton.setText(getString(R.string.button_logs_download));
                                instrumentTypeButton.setOnClickListener(button -> downloadSelectedLog(picker, button));
                                fakeLogs.setVisibility(View.GONE);
                                // All three callbacks are empty; the selection is read only when
                                // the download button is pressed.
                                picker.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
                                    @Override
                                    public void onWheelScrollStateChanged(int position) {
                                        // Empty
                                    }

                                    @Override
                                    public void onWheelScrolled(int position) {
                                        // Empty
                                    }

                                    @Override
                                    public void onWheelSelected(int position) {
                                        // Empty
                                    }
                                });
                            }
                            // With exactly one record there is nothing to choose, so the wheel
                            // container is hidden and the single-log instructions are shown
                            // instead.
                            if( session.getDeviceRecords().size() == 1) {
                                instructionsLayout = rootView.findViewById(R.id.constraintLayout_wheel_picker);
                                if (instructionsLayout != null)
                                    instructionsLayout.setVisibility(View.GONE);
                                instructions = rootView.findViewById(R.id.log_instructions);
                                if (instructions != null)
                                    instructions.setText(R.string.label_instructions_log_single_only);
                            }
                        }
                    }
                    logStopLayout = rootView.findViewById(R.id.layout_LogStopLive);
                    Button stopButton = rootView.findViewById(R.id.button_StopLiveReadings);
                    showStopLayoutTask = () -> showStopLayout();
                    hideStopLayoutTask = () -> hideStopLayout();
                    if (logStopLayout != null) {
                        // A running auto command shows the stop bar 500 ms after the view is
                        // built. Otherwise the bar starts hidden until onAutoCommandStatus reports
                        // state 1.
                        if (session.isAutoCmdRunning())
                            handler.postDelayed(showStopLayoutTask, 500);
                        else
                            logStopLayout.setVisibility(View.GONE);
                        // The stop button sends the pause broadcast for this session's device.
                        stopButton.setOnClickListener(button -> sendPauseBroadcast(button));
                    }
                }
            } else {
                connectionState = 2;
                return inflater.inflate(R.layout.fragment_connecting, container, false);
            }
        } else {
            // State 0: a tap anywhere on the unconnected layout calls finishOnClick.
            connectionState = 0;
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_unconnected, container, false);
            rootView.setOnClickListener(view -> finishOnClick(view));
            return rootView;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceTracker tracker = DeviceTracker.INSTANCE;

        // Reverses the two registrations made in onCreate.
        tracker.unregisterDeviceConnectionListener(this);
        tracker.unregisterAutoCommandListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes pending show or hide tasks, including the 500 ms delayed one, so they cannot run
        // after the view is destroyed.
        handler.removeCallbacks(showStopLayoutTask);
        handler.removeCallbacks(hideStopLayoutTask);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onAutoCommandStatus(DeviceSession device, int state) {
        // State 1 shows the stop-live layout, any other state hides it
        if (handler == null)
            return;
        // Posting puts the change on the handler's looper, the one in use when onCreateView ran.
        if (state == 1)
            handler.post(showStopLayoutTask);
        else
            handler.post(hideStopLayoutTask);
    }

    @Override
    public void onConnectionStatus(DeviceSession device, int state) {
        // Ignores repeated states. With 2 stored, another 2 does nothing, while 3 is stored and
        // triggers a reload.
        if (connectionState == state)
            return;
        connectionState = state;
        commitOrDefer();
    }
}
