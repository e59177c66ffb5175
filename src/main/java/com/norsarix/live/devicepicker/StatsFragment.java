/*
 * Shows details of the device returned by DeviceTracker.getCurrentDevice() and keeps the
 * calibration-due and purge rows up to date from incoming readings. onCreate captures that device
 * once and registers for connection events. If the device's header is committed and it has a
 * listener registry, onCreate also subscribes to the "cr" and "gp" probe groups and asks the
 * device handler for fresh values; onDestroy reverses these registrations. onData moves each
 * reading to the UI thread, and dispatchEvent routes it by group. onCreateView chooses one of
 * three screens from the device state and records a matching connectionState, which
 * onConnectionStatus compares against to skip redundant commitOrDefer calls.
 */
package com.norsarix.live.devicepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.i.sensor.DataListener2;
import com.norsarix.i.sensor.ListenerRegistry;
import com.norsarix.i.sensor.Reading;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.infoview.InfoView;
import com.norsarix.live.R;
import com.norsarix.live.AppLog;
import com.norsarix.util.TimeUtils;

/**
 * Displays all info regarding a particular {@link DeviceSession}.  Always call
 * {@link #newInstance(boolean, int)} to create a
 * <code>StatsFragment</code> instance.
 */
public class StatsFragment extends BaseRevealFragment implements DeviceListener, DataListener2
{
	/**
	 * Captured once in onCreate and used by every later read, except copyAnalyserInfo, which asks
	 * the tracker again.
	 */
	private DeviceSession analyser;
	/**
	 * Purge row, set in onCreateView. It stays null until then, or if the layout lacks it, and
	 * updatePurgeStatus checks for that.
	 */
	private InfoView purgeView;

	/**
	 * Changes the colour of the value based on the number of days.
	 *
	 * @param infoView
	 *            the {@link InfoView}
	 * @param days
	 *            the number of days as a String
	 */
	private void applyStatusColour(final InfoView infoView, final String days)
	{
		// Text that isn't a number leaves the colours unchanged. Below 10 is red, 10 to 29 is
		// orange, and 30 or more keeps the view's existing colour: "7" gives red, "15" orange,
		// "45" no change.
		try
		{
			final int daysVal = Integer.parseInt(days);

			if(daysVal < 10)
			{
				infoView.setImageColour(R.color.letter_tile_red_50_percent);
				infoView.setTextColour(R.color.letter_tile_red_50_percent);
			}
			else if(daysVal < 30)
			{
				infoView.setImageColour(R.color.letter_tile_orange_50_percent);
				infoView.setTextColour(R.color.letter_tile_orange_50_percent);
			}
		}
		catch(final NumberFormatException nfe)
		{
			// Do nothing
		}
	}


	/**
	 * Adds all the stats to the clipboard.
	 */
	private void copyAnalyserInfo()
	{
		// Reads the tracker's current device instead of the captured analyser, so the copied text
		// follows whichever device is current at click time; with no device, nothing is copied.
		// The text is the name followed by four label/value lines, the last without a trailing
		// newline.
		final StringBuilder statsText = new StringBuilder();
		final DeviceSession deviceSession = DeviceTracker.INSTANCE.getCurrentDevice();

		if(deviceSession != null)
		{
			statsText.append(deviceSession.getDeviceName()).append("\n")
					.append(getString(R.string.label_analyser_serial_number)).append(": ")
					.append(deviceSession.getKacType()).append("\n")
					.append(getString(R.string.label_analyser_software_number))
					.append(": ")
					.append(deviceSession.getKacId()).append("\n")
					.append(getString(R.string.label_analyser_version_number)).append(": ")
					.append(deviceSession.getKacVersion()).append("\n")
					.append(getString(R.string.label_analyser_cal_due_days)).append(": ")
					.append(deviceSession.getSecondaryName());

			if(getActivity() != null)
			{
				final ClipboardManager clipboard =
						(ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				final String statsPageClipData = statsText.toString();

				if(clipboard != null)
				{
					final ClipData clip =
							ClipData.newPlainText(getActivity().getString(R.string.clip_data_analyser_info),
									statsPageClipData);

					clipboard.setPrimaryClip(clip);

					UiMessages.showToast(R.string.message_copied_stats);
				}
			}
		}
	}


	@SuppressWarnings("UnusedParameters")
	private void onCloseClick(View view)
	{
		if(getActivity() != null)
		{
			getActivity().finish();
		}

		// The message is posted even when there is no activity to finish.
		KaneApp.mainHandler
				.obtainMessage(10)
				.sendToTarget();
	}


	/**
	 * Handles onClick events for the copy button.
	 */
	@SuppressWarnings("UnusedParameters")
	private void onCopyClick(View view)
	{
		AppLog log = AppLog.getInstance();

		log.log(2,"Stats -> Copy Details");

		copyAnalyserInfo();
	}


	/**
	 * Handles onClick events for the purge {@link InfoView}.
	 */
	@SuppressWarnings("UnusedParameters")
	private void onPurgeClick(View view)
	{
		AppLog log = AppLog.getInstance();

		log.log(2,"Stats -> Initiate Purge");
		// A purge request is sent only when the purge state is 0 or less and the device doesn't
		// report a purge as needed. The message carries the device id, an argument of 1 and the
		// activity.
		if(analyser.getPurgeState() <= 0 && !analyser.isPurgeNeeded())
		{
			analyser.getHandler()
					.obtainMessage(9, analyser.getDeviceId(), 1,
							getActivity()).sendToTarget();
		}
	}


	@SuppressWarnings("UnusedParameters")
	private void onRefreshClick(ImageToggleView i, View view)
	{
		AppLog log = AppLog.getInstance();

		log.log(2,"Stats -> Refresh Stats");

		// Spins the refresh icon once about its centre, 0 to 359 degrees over 1.5 s. The cal-due
		// and purge rows change only when matching readings later arrive in onData.
		Animation rotate = new RotateAnimation(0f, 359f, i.getWidth() / 2f, i.getHeight() / 2f);
		rotate.setInterpolator(new AccelerateDecelerateInterpolator());
		rotate.setDuration(1500);

		i.startAnimation(rotate);

		requestStatsRefresh();
	}


	private void dispatchEvent(final Reading reading)
	{
		// Readings from other groups fall through unhandled; only the two groups subscribed in
		// onCreate are routed.
		switch(reading.getProbeGroup())
		{
			case "cr":
				updateCalDueDays(reading);
				break;

			case "gp":
				updatePurgeStatus(reading);
				break;
		}
	}


	private void openStats()
	{
		StatsFragment frag = StatsFragment.newInstance(false, getTitleResId());
		showInRoot(getActivity(), frag, getTitleResId());
	}


	/**
	 * Updates the calibration due days.
	 *
	 * @param reading
	 *            the {@link Reading}
	 */
	private void updateCalDueDays(final Reading reading)
	{
		// Only probe "3" updates the row. The value shown is read from the session's
		// getSecondaryName(), not from the reading, and is recoloured through applyStatusColour.
		if(reading.getProbeName().equalsIgnoreCase("3"))
		{
			InfoView calDueDaysView =
					getContentView().findViewById(R.id.infoView_stats_cal_due_days);

			if(calDueDaysView != null)
			{
				calDueDaysView.setValue(analyser.getSecondaryName());
				applyStatusColour(calDueDaysView, analyser.getSecondaryName());
			}
		}
	}


	/**
	 * Updates the gas purge screen.
	 *
	 * @param reading
	 *            the {@link Reading}
	 */
	private void updatePurgeStatus(final Reading reading)
	{
		// Acts only on the probe whose name equals the fuel offset written as text, and only while
		// the header is enabled. A value of 0 or less shows "purge now", exactly 9999.0 shows "not
		// needed", and anything else is cast to long and converted with TimeUtils.toMinutes; for
		// example, 120.7 becomes 120 before conversion.
		if(reading.getProbeName().equalsIgnoreCase(String.valueOf(analyser.getFuelOffset())) && purgeView != null && analyser.isHeaderEnabled())
		{
			if(reading.getValue() <= 0)
			{
				purgeView.setValue(getString(R.string.message_device_purge_now));
				purgeView.setUnits("");
			}
			else if(reading.getValue() == 9999.0)
			{
				purgeView.setUnits("");
				purgeView
						.setValue(getString(R.string.message_device_purge_not_needed));
			}
			else
			{
				purgeView.setValue(String.valueOf(TimeUtils.toMinutes((long) reading.getValue(), true)));
				purgeView.setUnits(getString(R.string.value_mins));
			}
		}
	}


	/**
	 * Requests fresh stats from the analyser.
	 */
	private void requestStatsRefresh()
	{
		// Sends three requests to the device handler, each with the device id. Two use message 8,
		// one for getRegisterL() and one for the fuel offset; the third uses message 7 with
		// argument 3.
		analyser.getHandler()
				.obtainMessage(8, analyser.getDeviceId(), analyser.getRegisterL())
				.sendToTarget();
		analyser.getHandler()
				.obtainMessage(8, analyser.getDeviceId(), analyser.getFuelOffset())
				.sendToTarget();
		analyser.getHandler()
				.obtainMessage(7, analyser.getDeviceId(), 3)
				.sendToTarget();
	}


	/**
	 * Populates all the {@link TextView} and {@link InfoView} items.
	 */
	private void populateStats(DeviceSession deviceSession)
	{
		// When the name view exists but the header isn't committed, the method returns early and
		// leaves every field unset. When the name view is missing, the other fields are still
		// filled.
		TextView name = getContentView().findViewById(R.id.textView_stats_name);

		if(name != null)
		{
			if(!deviceSession.isHeaderCommitted())
			{
				return;
			}

			name.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			name.setText(deviceSession.getDeviceName());
		}

		InfoView serial = getContentView().findViewById(R.id.infoView_stats_serial);

		if(serial != null)
		{
			serial.setValue(deviceSession.getKacType());
		}

		InfoView sw = getContentView().findViewById(R.id.infoView_stats_sw);

		if(sw != null)
		{
			sw.setValue(deviceSession.getKacId());
		}

		InfoView version = getContentView().findViewById(R.id.infoView_stats_version);

		if(version != null)
		{
			version.setValue(deviceSession.getKacVersion());
		}

		InfoView calDueDays =
				getContentView().findViewById(R.id.infoView_stats_cal_due_days);

		if(calDueDays != null)
		{
			calDueDays.setValue(deviceSession.getSecondaryName());
			applyStatusColour(calDueDays, deviceSession.getSecondaryName());
		}
	}


	public static StatsFragment newInstance(boolean showBackButton, @StringRes int name)
	{
		final Bundle args = new Bundle();
		args.putInt("layout", R.layout.fragment_stats);
		args.putBoolean("enableBackButton", showBackButton);
		args.putInt("name", name);
		args.putFloat("fromX", Float.NaN);
		args.putFloat("fromY", Float.NaN);

		final StatsFragment frag = new StatsFragment();
		frag.setArguments(args);
		return frag;
	}


	@Override
	public void commitOrDefer()
	{
		super.commitOrDefer();

		if(isPendingAction())
		{
			return;
		}

		// Reopens the stats screen in the root area only when animateOnStart is set. Connection
		// changes reach this method from onVerificationChanged and onConnectionStatus.
		if(getActivity() != null && !getActivity().isFinishing() && animateOnStart)
		{
			getActivity().runOnUiThread(this::openStats);
		}
	}


	@Override
	public void onVerificationChanged(final DeviceSession deviceSession, final boolean removed)
	{
		commitOrDefer();
	}


	@Override
	public void onData(final Reading reading)
	{
		// Dispatch is posted to the UI thread because it updates views; when the fragment has no
		// activity, the reading is dropped.
		Activity activity = getActivity();

		if(activity != null)
		{
			activity.runOnUiThread(() ->
			{
				dispatchEvent(reading);
			});
		}
	}


	@Override
	public void onDisconnected()
	{
		// Do nothing...
	}


	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		analyser = DeviceTracker.INSTANCE.getCurrentDevice();

		// Registers even when there is no device, so onConnectionStatus still runs; onDestroy
		// undoes this registration.
		DeviceTracker.INSTANCE.registerDeviceConnectionListener(this);

		if(analyser != null && analyser.isHeaderCommitted())
		{
			final ListenerRegistry registry = analyser.getReplyState();

			if(registry != null)
			{
				registry.addListener(this, "cr");
				registry.addListener(this, "gp");

				// Initial values are requested only after both listeners are added, so replies to
				// these requests can reach dispatchEvent.
				requestStatsRefresh();
			}
		}
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View v;

		// There are three outcomes. Connected or ready, not yet ready, with a committed header
		// gives the stats screen (connectionState 3). Any other connected or ready case gives the
		// connecting layout (2). Everything else gives the unconnected layout (0). For example, a
		// ready device shows the connecting layout.
		if(analyser != null && (analyser.isConnected() || analyser.isDeviceReady()))
		{
			if(!analyser.isDeviceReady() && analyser.isHeaderCommitted())
			{
				connectionState = 3;

				if(getView() != null)
				{
					v = getView();
				}
				else
				{
					v = super.onCreateView(inflater, container, savedInstanceState);
				}

				if(v != null)
				{
					populateStats(analyser);

					Button copy = getContentView().findViewById(R.id.button_copy);
					if(copy != null)
					{
						copy.setOnClickListener(this::onCopyClick);
					}

					purgeView = v.findViewById(R.id.infoView_stats_purge);

					if(purgeView != null)
					{
						// With the header enabled, the purge row starts from the session's stored
						// purge state, using the same thresholds as updatePurgeStatus. With the
						// header disabled, the row is disabled and keeps its inflated text.
						purgeView.setEnabled(analyser.isHeaderEnabled());
						purgeView.setOnClickListener(this::onPurgeClick);

						if(analyser.isHeaderEnabled())
						{
							if(analyser.getPurgeState() <= 0)
							{
								purgeView.setValue(getString(R.string.message_device_purge_now));
								purgeView.setUnits("");
							}
							else if(analyser.getPurgeState() == 9999)
							{
								purgeView.setUnits("");
								purgeView.setValue(getString(R.string.message_device_purge_not_needed));
							}
							else
							{
								purgeView.setValue(String.valueOf(TimeUtils.toMinutes(analyser.getPurgeState(), true)));
								purgeView.setUnits(getString(R.string.value_mins));
							}
						}
					}

					ImageToggleView refreshButton = v.findViewById(R.id.imageToggleView_refresh);

					if(refreshButton != null)
					{
						// The lambda passes the toggle view itself, so onRefreshClick can place
						// the rotation pivot from its size.
						refreshButton.setOnClickListener(
								(v12) ->
										onRefreshClick(refreshButton, v12));
					}
				}

				return v;
			}

			connectionState = 2;

			// The connecting layout is freshly inflated and gets no listeners.
			return inflater.inflate(R.layout.fragment_connecting, container, false);
		}

		connectionState = 0;

		if(getView() != null)
		{
			v = getView();
		}
		else
		{
			v = inflater.inflate(R.layout.fragment_unconnected, container, false);
		}

		// Tapping anywhere on the unconnected screen runs onCloseClick, which finishes the
		// activity.
		v.setOnClickListener(this::onCloseClick);

		return v;
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(this);

		// Mirrors the registration in onCreate, using the same captured device and conditions.
		if(analyser != null && analyser.isHeaderCommitted())
		{
			final ListenerRegistry registry = analyser.getReplyState();

			if(registry != null)
			{
				registry.removeListener(this, "cr");
				registry.removeListener(this, "gp");
			}
		}
	}


	@Override
	public void onConnectionStatus(DeviceSession device, int state)
	{
		// Repeats of the recorded state are ignored, so an unchanged status doesn't trigger
		// commitOrDefer again.
		if(connectionState == state)
		{
			return;
		}

		connectionState = state;

		commitOrDefer();
	}
}
