/*
 * Abstract fragment base that listens for live status and device connection events while its view
 * exists, and that reads its tab index and title from the arguments. onCreateView reads the
 * "fragmentIndex" and "fragmentTitle" arguments and registers with KaneLive and DeviceTracker.
 * onDestroyView removes both registrations, so each view creation is matched by one removal.
 * onSaveInstanceState writes the same two keys.
 */
package com.norsarix.live.devicepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceTracker;
import com.norsarix.live.KaneLive;
import com.norsarix.live.LiveListener;

/**
 * Abstract base fragment that registers for live status and device connection callbacks
 * while its view exists.
 */
public abstract class BaseLiveFragment extends Fragment implements LiveListener, DeviceListener {
	/**
	 * Starts empty, but becomes null when arguments exist without a "fragmentTitle" key.
	 */
	String title = "";
	int fragmentIndex = 0;

	private void setLiveModeEnabled() {
		KaneLive.instance.setTabChanging(true);
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Bundle arguments = getArguments();
		if (arguments != null) {
			fragmentIndex = arguments.getInt("fragmentIndex", 0);
			title = arguments.getString("fragmentTitle");
		}

		KaneLive.instance.addStatusListener(this);

		DeviceTracker.INSTANCE.registerDeviceConnectionListener(this);

		// Fragment's own implementation supplies the view, so this class inflates no layout
		// itself.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		KaneLive.instance.removeStatusListener(this);

		DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(this);
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("fragmentIndex", fragmentIndex);
		outState.putString("fragmentTitle", title);
	}

	/**
	 * Handles fragment activation.
	 */
	public abstract void onActivated();

	/**
	 * Handles fragment deactivation.
	 */
	public abstract void onDeactivated();

	/**
	 * Gets the title for the fragment.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Empty hook; subclasses override it to react to offsets.
	 */
	public void onOffsetChanged(final float x, final float y) {

	}

	public void requestClose() {
		// Closing only raises KaneLive's tab-changing flag; nothing here removes the fragment.
		setLiveModeEnabled();
	}
}
