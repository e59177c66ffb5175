/*
 * Lets the user read, edit and write two header lines on the current device session. onCreate
 * captures that session from DeviceTracker and registers for connection events. Once the header is
 * committed, it also listens for gp replies and posts message 8 with the device id and register L.
 * onCreateView picks one of four layouts: unconnected, connecting, unsupported when getMaxAlarm()
 * is not positive, or the editor. Get and Set post message 9, and incoming readings fill the
 * fields on the UI thread. Connection changes go through commitOrDefer, which detaches and
 * reattaches this fragment so the layout choice runs again. onDestroy unregisters and saves the
 * field text.
 */
package com.norsarix.live.devicepicker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceTracker;
import com.norsarix.i.sensor.DataListener2;
import com.norsarix.i.sensor.Reading;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;

public class HeadersFragment extends BaseRevealFragment
        implements DataListener2, DeviceListener
{
    /**
     * Device session captured in onCreate; when it is null, onCreateView shows the unconnected
     * layout.
     */
    private DeviceSession settings;
    private EditText headerLine1Input;
    private EditText headerLine2Input;
    /**
     * True once this fragment is registered as the gp reply listener and has sent the message-8
     * request; it guards against registering twice and tells onDestroy whether to remove the
     * listener.
     */
    private boolean headerListening;

    public HeadersFragment() {
        // Required empty public constructor
    }

    /**
     * Tapping the unconnected screen closes the hosting activity and posts message 10 to the app's
     * main handler; nothing happens if the fragment is already detached.
     */
    private void onCloseClick(View view) {
        if (getActivity() != null) {
            getActivity().finish();
            KaneApp.mainHandler.obtainMessage(10).sendToTarget();
        }
    }

    /**
     * Get and Set both post message 9 with the device id as arg1 and the activity as obj,
     * differing only in arg2, which is 2 for Get and 3 for Set.
     */
    private void onGetClick(View view) {
        AppLog.getInstance().log(2, "Headers -> Get");
        settings.getHandler()
                .obtainMessage(9,
                        settings.getDeviceId(), 2, getActivity())
                .sendToTarget();
    }

    private void onSetClick(View view) {
        AppLog.getInstance().log(2, "Headers -> Set");
        // Set copies both edit fields into the session's headerOne and headerTwo before posting
        // its message.
        settings.headerOne = headerLine1Input.getText().toString();
        settings.headerTwo = headerLine2Input.getText().toString();
        settings.getHandler()
                .obtainMessage(9,
                        settings.getDeviceId(), 3, getActivity())
                .sendToTarget();
    }

    private void onDefaultsClick(View view) {
        AppLog.getInstance().log(2, "Headers -> Defaults");
        applyDefaults();
    }

    private void applyHeaderEvent(Reading event) {
        if (event.getProbeName().equalsIgnoreCase(String.valueOf(settings.getRegisterD()))) {
            if (settings != null && headerLine1Input != null) {
                if (settings.getMaxAlarm() > 0) {
                    headerLine1Input.setText(truncateToLength(event.getEmptyText(), settings.getMaxAlarm()));
                }
                else {
                    headerLine1Input.setText(event.getEmptyText());
                }
            }
        }
        else if (event.getProbeName().equalsIgnoreCase(String.valueOf(settings.getRegisterE()))) {
            if (settings != null && headerLine2Input != null) {
                if (settings.getMaxAlarm() > 0) {
                    headerLine2Input.setText(truncateToLength(event.getEmptyText(), settings.getMaxAlarm()));
                }
                else {
                    headerLine2Input.setText(event.getEmptyText());
                }
            }
        }
    }

    /**
     * Detaching and reattaching itself in one transaction destroys and recreates this fragment's
     * view, so onCreateView runs again and picks the layout for the current connection state.
     */
    private void replaceSelf() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction;

        if (fragmentManager != null) {
            transaction = fragmentManager.beginTransaction();
            transaction.detach(this);
            transaction.attach(this);
            transaction.commit();
        }
    }

    public static HeadersFragment newInstance(boolean animate, int appName) {
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.fragment_headers);
        args.putBoolean("enableBackButton", animate);
        args.putInt("name", appName);
        args.putFloat("fromX", Float.NaN);
        args.putFloat("fromY", Float.NaN);

        HeadersFragment fragment = new HeadersFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fills both fields from the session's status prefix and suffix. It does nothing until the
     * session and both fields exist, which happens only after the editor layout was inflated.
     */
    private void applyDefaults() {
        if (settings != null && headerLine1Input != null && headerLine2Input != null) {
            if (settings.getMaxAlarm() > 0) {
                headerLine1Input.setText(truncateToLength(settings.getStatusPrefix(), settings.getMaxAlarm()));
                headerLine2Input.setText(truncateToLength(settings.getStatusSuffix(), settings.getMaxAlarm()));
            }
            else {
                headerLine1Input.setText(settings.getStatusPrefix());
                headerLine2Input.setText(settings.getStatusSuffix());
            }
        }
    }

    /**
     * Returns an empty string for null and the first length characters of longer text. A negative
     * length would make substring throw, but every caller passes a positive getMaxAlarm() value.
     */
    private String truncateToLength(String source, int length) {
        if (source != null) {
            if (source.length() > length) {
                return source.substring(0, length);
            }

            return source;
        }

        return "";
    }

    @Override
    public void commitOrDefer() {
        // Unlike FeatureGuidesFragment, the rebuild happens only when animateOnStart is false, and
        // it reattaches this same instance instead of creating a new one.
        super.commitOrDefer();

        if (isPendingAction()) return;

        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!animateOnStart) {
                getActivity().runOnUiThread(this::replaceSelf);
            }
        }
    }

    @Override
    public void onVerificationChanged(DeviceSession controller, boolean deviceDisconnected) {
        // Verification changes always trigger a rebuild attempt, whereas onConnectionStatus
        // filters out repeated states.
        commitOrDefer();
    }

    @Override
    public void onData(Reading event) {
        // Applying the reading is posted to the activity's UI thread because it sets text on
        // views; a reading that arrives while detached is dropped.
        Activity activity = getActivity();
        if (activity !=null) {
            activity.runOnUiThread(() -> applyHeaderEvent(event));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is captured only here; later callbacks rebuild the view against this same
        // session object.
        DeviceTracker tracker = DeviceTracker.INSTANCE;
        settings = tracker.getCurrentDevice();
        tracker.registerDeviceConnectionListener(this);

        // Registration and the message-8 request happen only once the header is committed.
        // onDestroy undoes the registration if it was made.
        if (settings != null && settings.isHeaderCommitted()) {
            headerListening = true;
            settings.getReplyState().addListener(this, "gp");
            settings.getHandler().obtainMessage(
                    8,
                    settings.getDeviceId(),
                    settings.getRegisterL()).sendToTarget();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View answer;
        Button headerGetButton;
        Button headerSetButton;
        Button headerDefaultButton;

        // make sure some device is connected...
        if (settings == null || (!settings.isConnected() && !settings.isDeviceReady())) {
            // connectionState records which layout was chosen (0 unconnected, 2 connecting, 3 past
            // the connection checks), so onConnectionStatus can skip rebuilds when the reported
            // state matches.
            connectionState = 0;
            answer = inflater.inflate(R.layout.fragment_unconnected, container, false);
            answer.setOnClickListener(this::onCloseClick);
            return answer;
        }

        // wait for devices to respond
        if (settings.isDeviceReady() || !settings.isHeaderCommitted()) {
            // The connecting layout is shown while isDeviceReady() is true or the header is not
            // yet committed, and no listeners are attached to it.
            connectionState = 2;
            answer = inflater.inflate(R.layout.fragment_connecting, container, false);
            return answer;
        }

        connectionState = 3;

        // Covers the case where the header was not committed during onCreate: the first view built
        // after commit makes the registration and message-8 request that onCreate skipped.
        if (!headerListening) {
            headerListening = true;
            settings.getReplyState().addListener(this, "gp");
            settings.getHandler().obtainMessage(
                    8,
                    settings.getDeviceId(),
                    settings.getRegisterL()).sendToTarget();
        }

        // make sure the firmware version supports headers
        if (settings.getMaxAlarm() <= 0) {
            // The unsupported layout is reached only after the listener is registered, so
            // onDestroy still removes it.
            answer = inflater.inflate(R.layout.fragment_unsupported_tool, container, false);
            return answer;
        }

        // real business starts here..
        //
        // get references to any interesting widgets
        answer = super.onCreateView(inflater, container, savedInstanceState);

        if (answer != null) {
            headerLine1Input = answer.findViewById(R.id.editText_headerLine1);
            headerLine2Input = answer.findViewById(R.id.editText_headerLine2);
            headerGetButton = answer.findViewById(R.id.button_headerGet);
            headerSetButton = answer.findViewById(R.id.button_headerSet);
            headerDefaultButton = answer.findViewById(R.id.button_headerDefault);

            // restore values ... only load values if persisted
            headerLine1Input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(settings.getMaxAlarm())});
            headerLine2Input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(settings.getMaxAlarm())});

            // Text saved by the last onDestroy is loaded first and truncated to the limit.
            // Non-empty header1 and header2 values from the default shared preferences then
            // overwrite it, and the length filters set above clip those on setText.
            headerLine1Input.setText(truncateToLength(
                    PreferenceStore.INSTANCE
                            .getStringPref(KaneApp.appContext, "tempHeaderLine1Pref"), settings.getMaxAlarm()));
            headerLine2Input.setText(truncateToLength(
                    PreferenceStore.INSTANCE
                            .getStringPref(KaneApp.appContext, "tempHeaderLine2Pref"), settings.getMaxAlarm()));

            // get preferences ... no need to persist anything
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KaneApp.appContext);
                String pref1 = prefs.getString("header1", "");
                String pref2 = prefs.getString("header2", "");

                if (!pref1.equalsIgnoreCase("")) {
                    headerLine1Input.setText(pref1);
                }
                if (!pref2.equalsIgnoreCase("")) {
                    headerLine2Input.setText(pref2);
                }
            }
            catch (Exception e) {
                // Any failure reading the shared preferences is reported in a long toast and
                // leaves the restored text in place.
                Toast.makeText(KaneApp.appContext, "2004 Error >>" + e, Toast.LENGTH_LONG).show();
            }

            // hook up button listeners...
            headerGetButton.setOnClickListener(this::onGetClick);
            headerSetButton.setOnClickListener(this::onSetClick);
            // Defaults is only enabled when the session has a non-empty status prefix or suffix;
            // otherwise applyDefaults would just clear both fields.
            headerDefaultButton.setEnabled(settings.getStatusPrefix().length() > 0 || settings.getStatusSuffix().length() > 0);
            headerDefaultButton.setOnClickListener(this::onDefaultsClick);
        }
        return answer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection listener is always unregistered, but the gp reply listener is removed
        // only when headerListening shows it was added.
        DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(this);

        if (settings != null && headerListening) {
            settings.getReplyState().removeListener(this, "gp");
        }

        // Field text is saved to the temp preferences so the next editor view can restore it; the
        // fields stay null if the editor layout was never inflated, and then nothing is written.
        if (headerLine1Input != null) {
            PreferenceStore.INSTANCE
                    .putStringPref(KaneApp.appContext, "tempHeaderLine1Pref", headerLine1Input.getText().toString());
        }

        if (headerLine2Input != null) {
            PreferenceStore.INSTANCE
                    .putStringPref(KaneApp.appContext, "tempHeaderLine2Pref", headerLine2Input.getText().toString());
        }
    }

    @Override
    public void onDisconnected() {
        // Handled by activity
    }

    @Override
    public void onConnectionStatus(DeviceSession controller, int connectState) {
        // Only a change of state rebuilds the view; the new value is stored before commitOrDefer,
        // so repeated reports of the same state are ignored.
        if (connectionState == connectState) return;
        connectionState = connectState;
        commitOrDefer();
    }
}
