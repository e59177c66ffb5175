/*
 * Shows a graphs screen that holds only a banner title; its behaviour lies in applyGraphState,
 * which maps the current device's state to a KaneLive call. Connection status reports pass their
 * pending count through. Closing applies the state with a count of 0, then sets the intro
 * animation from DeviceTracker's connecting flag, then runs the base close.
 */
package com.norsarix.live.devicepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;

public class GraphsFragment extends BaseLiveFragment
{
	public static GraphsFragment newInstance(int titleResId, String titleStr)
	{
		final GraphsFragment f = new GraphsFragment();
		final Bundle args = new Bundle();
		args.putInt( "fragmentIndex", titleResId );
		args.putString( "fragmentTitle", titleStr );
		f.setArguments( args );
		return f;
	}

	/**
	 * Has three outcomes. A connected, header-committed device calls onWedgeStateChanged(0,
	 * pendingData). A null device, or a disconnected one with no collected data, selects tab 0. A
	 * connected but uncommitted device, or a disconnected one that has collected data, changes
	 * nothing.
	 */
	private void applyGraphState(DeviceSession currentDevice, int pendingData)
	{
		if( currentDevice != null )
		{
			if( currentDevice.isConnected() && currentDevice.isHeaderCommitted() )
				KaneLive.instance.onWedgeStateChanged( 0, pendingData );
			else if( !currentDevice.isConnected() && !currentDevice.hadCollectedData() )
				KaneLive.instance.selectTab( 0 );
		}
		else
			KaneLive.instance.selectTab( 0 );
	}

	@Override
	public void onConnectionStatus(DeviceSession currentDevice, int pendingData)
	{
		applyGraphState( currentDevice, pendingData );
	}

	@Override
	public void onDisconnected()
	{
	}

	@Override
	public void onDeviceStatusChanged(DeviceSession current, int prevStatus)
	{
	}

	@Override
	public void onVerificationChanged(DeviceSession current, boolean healthy)
	{

	}

	@Override
	public void onActivated()
	{
	}

	@Override
	public void onDeactivated()
	{

	}

	@Override
	public void requestClose()
	{
		DeviceTracker dt = DeviceTracker.INSTANCE;
		// The state is applied with a pending count of 0, so a committed device triggers
		// onWedgeStateChanged(0, 0) before the animation choice.
		applyGraphState( dt.getCurrentDevice(), 0 );

		if( dt.isConnecting() )
			KaneLive.instance.showIntroAnimation();
		else
			KaneLive.instance.hideIntroAnimation();

		super.requestClose();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView( inflater, container, savedInstanceState );

		// Reuses an existing view rather than inflating the layout again.
		final View inflated = getView() != null ? getView() : inflater.inflate( R.layout.fragment_mainlayout_graphs, container, false );

		TextView titleView = inflated.findViewById( R.id.banner_title );
		if( titleView != null )
			titleView.setText( title );

		setRetainInstance( true );
		return inflated;
	}
}
