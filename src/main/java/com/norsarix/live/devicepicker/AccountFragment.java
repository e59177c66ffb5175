/*
 * Builds an account screen that shows a banner title and a JavaScript-enabled WebView opened on a
 * fixed sign-in page, and keeps every link the page follows inside that same view. Device
 * callbacks come in through the base fragment type, and only a connection status report reacts, by
 * selecting tab 0 on the KaneLive instance. Closing sets the intro animation from whether
 * DeviceTracker is connecting, selects tab 0 and then hands off to the base close.
 */
package com.norsarix.live.devicepicker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;

public class AccountFragment extends BaseLiveFragment
{
	/**
	 * The title resource id is stored under the "fragmentIndex" key and the text under
	 * "fragmentTitle". They travel in the arguments Bundle, so they survive the fragment being
	 * recreated by the system.
	 */
	public static AccountFragment newInstance(int titleResId, String titleStr)
	{
		final AccountFragment f = new AccountFragment();
		final Bundle args = new Bundle();
		args.putInt( "fragmentIndex", titleResId );
		args.putString( "fragmentTitle", titleStr );
		f.setArguments( args );
		return f;
	}

	@Override
	public void onConnectionStatus(DeviceSession currentDevice, int pendingData)
	{
		// Any connection status sends the app back to tab 0, whatever the device or pending count.
		KaneLive.instance.selectTab( 0 );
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
		// The intro animation is shown while a connection attempt is in progress and hidden
		// otherwise, before the tab switch and the base close run.
		if( dt.isConnecting() )
			KaneLive.instance.showIntroAnimation();
		else
			KaneLive.instance.hideIntroAnimation();

		KaneLive.instance.selectTab( 0 );

		super.requestClose();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView( inflater, container, savedInstanceState );

		// A view that already exists is returned as is instead of inflating the layout a second
		// time.
		final View inflated = getView() != null ? getView() : inflater.inflate( R.layout.fragment_mainlayout_mykane, container, false );

		TextView titleView = inflated.findViewById( R.id.banner_title );
		if( titleView != null )
			titleView.setText( title );

		WebView webView = inflated.findViewById( R.id.webView_kane );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setLoadWithOverviewMode( true );  // loads the website zoomed out
		webView.getSettings().setUseWideViewPort( true );
		webView.getSettings().setBuiltInZoomControls( true );  // asks for zoom controls
		webView.setWebChromeClient( new WebChromeClient() );
		// API 21 and later call the WebResourceRequest overload, while older releases only call
		// the String overload, so each gets its own client.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			webView.setWebViewClient( new WebViewClient()
			{
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
				{
					// Keep navigation inside this WebView
					view.loadUrl( request.getUrl().toString() );
					// Returning true cancels the original navigation; the loadUrl call above has
					// already restarted it in this WebView, so links never leave for another app.
					return true;
				}
			} );
		}
		else
		{
			webView.setWebViewClient( new WebViewClient()
			{
				@SuppressWarnings("deprecation")
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					view.loadUrl( url );
					return true;
				}
			} );
		}
		webView.loadUrl( "https://www.example-maker.example/dashboard/sign-in" );

		// Retaining the instance keeps this fragment object alive across configuration changes.
		setRetainInstance( true );
		return inflated;
	}
}
