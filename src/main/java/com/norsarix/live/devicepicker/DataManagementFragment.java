/*
 * Shows a data-management screen with a title and two buttons that post numbered messages to the
 * DeviceTracker handler for the current device. Connection status reports and closing both go
 * through applyDataState, which picks a KaneLive action from the device's connected and
 * header-committed flags and then always selects tab 2. Closing first sets the intro animation
 * from DeviceTracker's connecting state, then applies the state with a pending count of 0, then
 * runs the base close.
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

public class DataManagementFragment extends BaseLiveFragment
{
	public static DataManagementFragment newInstance(int titleResId, String titleStr)
	{
		final DataManagementFragment f = new DataManagementFragment();
		final Bundle args = new Bundle();
		args.putInt( "fragmentIndex", titleResId );
		args.putString( "fragmentTitle", titleStr );
		f.setArguments( args );
		return f;
	}

	/**
	 * A connected, header-committed device gets onWedgeStateChanged(1, pendingData), and a null,
	 * disconnected or uncommitted device selects tab 1 instead. Either way tab 2 is selected last;
	 * for example, a null device gives selectTab(1) and then selectTab(2).
	 */
	private void applyDataState(DeviceSession currentDevice, int pendingData)
	{
		if( currentDevice != null )
		{
			if( currentDevice.isConnected() && currentDevice.isHeaderCommitted() )
				KaneLive.instance.onWedgeStateChanged( 1, pendingData );
			else
				KaneLive.instance.selectTab( 1 );

		}
		else
			KaneLive.instance.selectTab( 1 );

		KaneLive.instance.selectTab( 2 );
	}

	/**
	 * Builds a handler Message whose what is the command code, arg1 the device id and arg2 0. With
	 * no current device nothing is sent and the tap is silently dropped.
	 */
	private void sendToDevice(int what)
	{
		final DeviceSession device = DeviceTracker.INSTANCE.getCurrentDevice();
		if( device != null )
			DeviceTracker.INSTANCE.getHandler().obtainMessage( what, device.getDeviceId(), 0 ).sendToTarget();
	}

	@Override
	public void onConnectionStatus(DeviceSession currentDevice, int pendingData)
	{
		applyDataState( currentDevice, pendingData );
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
		if( dt.isConnecting() )
			KaneLive.instance.showIntroAnimation();
		else
			KaneLive.instance.hideIntroAnimation();

		// Passing 0 as the pending count means a committed device triggers onWedgeStateChanged(1,
		// 0) on close.
		applyDataState( dt.getCurrentDevice(), 0 );

		super.requestClose();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView( inflater, container, savedInstanceState );

		// Reuses an existing view rather than inflating a second copy of the layout.
		final View inflated = getView() != null ? getView() : inflater.inflate( R.layout.fragment_mainlayout_data_management, container, false );

		TextView titleView = inflated.findViewById( R.id.banner_title );
		if( titleView != null )
			titleView.setText( title );

		// Save/share (26) and clear (27) go through the tracker to the current device.
		inflated.findViewById( R.id.button_data_save ).setOnClickListener( v -> sendToDevice( 26 ) );
		inflated.findViewById( R.id.button_data_clear ).setOnClickListener( v -> sendToDevice( 27 ) );

		setRetainInstance( true );
		return inflated;
	}
}
