/*
 * Fragment that picks one of three layouts from the state of the current device session and, in
 * the controls layout, sends commands through the session's handler. onCreate takes the tracker's
 * current device once and registers for connection callbacks until onDestroy. onCreateView shows
 * the unconnected layout when there is no session or it is neither connected nor ready. It shows
 * the controls when the session is not ready but its header is committed, and the connecting
 * layout otherwise; each branch records a connectionState code. Connection and verification
 * callbacks call commitOrDefer, which rebuilds the view or defers this to onStart once state is
 * saved.
 */
package com.norsarix.live.devicepicker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceTracker;
import com.norsarix.i.sensor.DataListener2;
import com.norsarix.i.sensor.Reading;
import com.norsarix.flowlayout.FlowLayout;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;

/**
 * Fragment offering control commands for the current device.
 */
public class ControlsFragment extends BaseRevealFragment implements DeviceListener, DataListener2 {
	/**
	 * The current controller.
	 */
	private DeviceSession controller;

	/**
	 * Assigned only when the controls layout is built.
	 */
	private ImageToggleView liveLogToggle;

	/**
	 * Sends a purge command to the current device.
	 */
	public static void sendPurge(final DeviceSession controller, final Activity activity) {
		AppLog.getInstance().log(Log.VERBOSE, "Controls -> Purge");
		// Each command is a message with what 9, the device id as arg1, a per-command code as arg2
		// and the activity as obj, sent to the session's handler.
		final Message message = controller.getHandler().obtainMessage(9, controller.getDeviceId(), 1, activity);
		message.sendToTarget();
	}

	private void onUnconnectedClicked(final View view) {
		if ((getActivity() != null)) {
			// Finishes the activity first, then posts message 10 on the app's main handler; both
			// are skipped when no activity is attached.
			getActivity().finish();
			KaneApp.mainHandler.obtainMessage(10).sendToTarget();
		}
	}

	private void onPumpClicked(final View view) {
		sendPumpToggle(controller, getActivity());
	}

	private void onLiveLogClicked(final View view) {
		sendLiveLog(controller, getActivity());
	}

	private void onPurgeClicked(final View view) {
		sendPurge(controller, getActivity());
	}

	private void onTimeDateClicked(final View view) {
		sendTimeDate(controller, getActivity());
	}

	/**
	 * Detaches and re-attaches this fragment to rebuild its view.
	 */
	private void switchToLive() {
		// Detaching and attaching in one transaction destroys the view and calls onCreateView
		// again, which rereads the session state and picks the layout anew.
		final FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			final FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.detach(this);
			ft.attach(this);
			ft.commit();
		}
	}

	/**
	 * Sends a live log command to the current device.
	 */
	public static void sendLiveLog(final DeviceSession controller, final Activity activity) {
		AppLog.getInstance().log(Log.VERBOSE, "Controls -> Live Log");
		final Message message = controller.getHandler().obtainMessage(9, controller.getDeviceId(), 4, activity);
		message.sendToTarget();
	}

	/**
	 * Creates a new controls fragment.
	 */
	public static ControlsFragment newInstance(final boolean isBackButtonVisible,
											   @StringRes final int titleResId) {
		final Bundle bundle = new Bundle();
		bundle.putInt("layout", R.layout.fragment_controls);
		bundle.putBoolean("enableBackButton", isBackButtonVisible);
		bundle.putInt("name", titleResId);
		bundle.putFloat("fromX", Float.NaN);
		bundle.putFloat("fromY", Float.NaN);

		final ControlsFragment fragment = new ControlsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	private void onTorchClicked(final View view) {
		sendTorchToggle(controller, getActivity());
	}

	/**
	 * Sends a "toggle pump" command to the current device.
	 */
	public static void sendPumpToggle(final DeviceSession controller, final Activity activity) {
		AppLog.getInstance().log(Log.VERBOSE, "Controls -> Pump Toggle");
		final Message message = controller.getHandler().obtainMessage(9, controller.getDeviceId(), 0, activity);
		message.sendToTarget();
	}

    /**
     * Sends the time/date commands to the current device.
     */
	public static void sendTimeDate(final DeviceSession controller, final Activity activity) {
		AppLog.getInstance().log(Log.VERBOSE, "Controls -> Time/Date");
		// The time/date action takes two messages, codes 8 and 9.
		Message message = controller.getHandler().obtainMessage(9, controller.getDeviceId(), 8, activity);
		message.sendToTarget();
		// The second command follows after 750 ms.
		message = controller.getHandler().obtainMessage(9, controller.getDeviceId(), 9, activity);
		// Sent on the same handler 750 ms later, so it is queued behind the first message.
		controller.getHandler().sendMessageDelayed(message, 750);
	}

	/**
	 * Sends a "toggle torch" command to the current device.
	 */
	public static void sendTorchToggle(final DeviceSession controller, final Activity activity) {
		AppLog.getInstance().log(Log.VERBOSE, "Controls -> Torch Toggle");
		final Message message = controller.getHandler().obtainMessage(9, controller.getDeviceId(), 10, activity);
		message.sendToTarget();
	}

	@Override
	public void commitOrDefer() {
		super.commitOrDefer();

		if (isPendingAction()) {
			return;
		}

		// Rebuilds only while animateOnStart is false. Its default is true, so without
		// setAnimateOnStart(false) connection changes never refresh the view.
		if ((getActivity() != null) && !getActivity().isFinishing() && !animateOnStart) {
			getActivity().runOnUiThread(this::switchToLive);
		}
	}

	@Override
	public void onVerificationChanged(final DeviceSession device, final boolean state) {
		// The state value is ignored, so any verification change asks for a rebuild.
		commitOrDefer();
	}

	@Override
	public void onDisconnected() {
		// ignore
	}

	@Override
	public void onData(final Reading reading) {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(() -> {
			});
		}
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final DeviceTracker tracker = DeviceTracker.INSTANCE;
		// Taken once. The detach/attach rebuild does not call onCreate again, so rebuilt views
		// keep using this same session.
		controller = tracker.getCurrentDevice();
		tracker.registerDeviceConnectionListener(this);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
							 @Nullable final Bundle savedInstanceState) {
		View contentView;
		// Code 0 is recorded for the unconnected layout, whose tap handler closes the activity.
		if ((controller == null) || (!controller.isConnected() && !controller.isDeviceReady())) {
			connectionState = 0;
			contentView = inflater.inflate(R.layout.fragment_unconnected, container, false);
			contentView.setOnClickListener(this::onUnconnectedClicked);
			return contentView;
		} else if (!controller.isDeviceReady() && controller.isHeaderCommitted()) {
			connectionState = 3;

			// The base class returns the view it inflated in onCreate from the "layout" argument,
			// which newInstance sets to the controls layout.
			contentView = super.onCreateView(inflater, container, savedInstanceState);
			if (contentView != null) {
				final ImageToggleView imageToggleView_PumpToggle = contentView.findViewById(R.id.imageToggleView_PumpToggle);
				if (imageToggleView_PumpToggle != null) {
					// Each toggle's enabled state comes from a session flag: pump from
					// isPumpEnabled, purge from isHeaderEnabled, time/date from isFuelEnabled,
					// torch from isTorchEnabled, live log from isPressureEnabled.
					imageToggleView_PumpToggle.setEnabled(controller.isPumpEnabled());
					imageToggleView_PumpToggle.setOnClickListener(this::onPumpClicked);
				}

				final ImageToggleView imageToggleView_AnalyserPurge = contentView.findViewById(R.id.imageToggleView_AnalyserPurge);
				if (imageToggleView_AnalyserPurge != null) {
					imageToggleView_AnalyserPurge.setEnabled(controller.isHeaderEnabled());
					imageToggleView_AnalyserPurge.setOnClickListener(this::onPurgeClicked);
				}

				final ImageToggleView imageToggleView_TimeDate = contentView.findViewById(R.id.imageToggleView_TimeDate);
				if (imageToggleView_TimeDate != null) {
					imageToggleView_TimeDate.setEnabled(controller.isFuelEnabled());
					imageToggleView_TimeDate.setOnClickListener(this::onTimeDateClicked);
				}

				final ImageToggleView imageToggleView_TorchToggle = contentView.findViewById(R.id.imageToggleView_TorchToggle);
				if (imageToggleView_TorchToggle != null) {
					imageToggleView_TorchToggle.setEnabled(controller.isTorchEnabled());
					imageToggleView_TorchToggle.setOnClickListener(this::onTorchClicked);
				}

				FlowLayout flowLayout_Demo = contentView.findViewById(R.id.flowLayout_Demo);
				if (flowLayout_Demo != null) {
					// The demo row is always hidden in this fragment.
					flowLayout_Demo.setVisibility(View.GONE);
                }

				liveLogToggle = contentView.findViewById(R.id.imageToggleView_LiveLog);
				if (liveLogToggle != null) {
					liveLogToggle.setEnabled(controller.isPressureEnabled());
					liveLogToggle.setOnClickListener(this::onLiveLogClicked);
				}
			}
		} else {
			// Code 2 is recorded for the connecting layout.
			connectionState = 2;
			contentView = inflater.inflate(R.layout.fragment_connecting, container, false);

			return contentView;
		}


		return contentView;
	}


	/**
	 * Stops device connection callbacks for this fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Registration lasts from onCreate to onDestroy, not the view's lifetime, so callbacks can
		// arrive without a view; commitOrDefer checks for an attached activity first.
		DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(this);
	}

	@Override
	public void onConnectionStatus(final DeviceSession device, final int connectionState) {
		// Repeated reports of one state are dropped. For example, if onCreateView recorded 3 and
		// the callback reports 3, nothing happens; a report of 2 stores 2 and asks for a rebuild,
		// and the rebuilt view then records its own code.
		if (this.connectionState == connectionState) {
			return;
		}
		this.connectionState = connectionState;

		commitOrDefer();
	}
}
