package com.norsarix.live.devicepicker;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceTracker;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;
import com.norsarix.live.secondaryActivities.QuickGuideActivity;
import com.norsarix.live.secondaryActivities.SystemReportActivity;
import com.norsarix.live.secondaryActivities.WelcomeActivity;
import com.norsarix.user.UserDetails;
import com.norsarix.util.AndroidUtils;
import com.norsarix.util.Logger;
import com.norsarix.util.UiHelper;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public class HelpFragment extends BaseRevealFragment
{
	/**
	 * Set by the connection callback and cleared on unbind; while it is null, obtainSession yields
	 * null.
	 */
	private CustomTabsClient tabsClient;
	private CustomTabsSession tabsSession;
	/**
	 * Found by tag or created in onCreate.
	 */
	private WebViewFragment webFragment;

	/**
	 * Creates the session at most once per bound client. With no client the cached session is
	 * dropped, so this returns null until onCustomTabsServiceConnected delivers one.
	 */
	private CustomTabsSession obtainSession()
	{
		if( tabsClient == null )
			tabsSession = null;
		else if( tabsSession == null )
			tabsSession = tabsClient.newSession( null );

		return tabsSession;
	}

	private void onWelcomeClick(View v)
	{
		AppLog.getInstance().log( 2, "Help -> Welcome Intro" );

		openWelcome();
	}

	private void onTwitterClick(View v)
	{
		AppLog.getInstance().log( 2, "Help -> Social -> Twitter" );
		AnalyticsEvents.logFunctionUsed( "Social Twitter" );

		// The cast requires the host to be a BaseSlideActivity. The page address comes from a
		// string resource and opens with the web view title and a colour resource.
		if( getActivity() != null )
			((BaseSlideActivity)getActivity()).openWebPage( (BaseSlideActivity)getActivity(), getString( R.string.company_twitter ), R.string.fragment_name_webView, R.color.kane_green_dark );
	}

	private void onInstagramClick(View v)
	{
		AppLog.getInstance().log( 2, "Help -> Social -> Instagram" );
		AnalyticsEvents.logFunctionUsed( "Social Instagram" );

		if( getActivity() != null )
			((BaseSlideActivity)getActivity()).openWebPage( (BaseSlideActivity)getActivity(), getString( R.string.company_instagram ), R.string.fragment_name_webView, R.color.kane_green_dark );
	}

	private void onFacebookClick(View v)
	{
		AppLog.getInstance().log( 2, "Help -> Social -> Facebook" );
		AnalyticsEvents.logFunctionUsed( "Social Facebook" );

		if( getActivity() != null )
			((BaseSlideActivity)getActivity()).openWebPage( (BaseSlideActivity)getActivity(), getString( R.string.company_facebook ), R.string.fragment_name_webView, R.color.kane_green_dark );
	}

	private void onYouTubeClick(View v)
	{
		AppLog.getInstance().log( 2, "Help -> Social -> YouTube" );
		AnalyticsEvents.logFunctionUsed( "Social YouTube" );

		if( getActivity() != null )
			((BaseSlideActivity)getActivity()).openWebPage( (BaseSlideActivity)getActivity(), getString( R.string.company_youtube ), R.string.fragment_name_webView, R.color.kane_green_dark );
	}

	private void onQuickGuideClick(View v)
	{
		AppLog.getInstance().log( 2, "Help -> Quick Guide" );

		openQuickGuide();
	}

	private void onFeatureGuidesClick(FragmentActivity activity, View v)
	{
		AppLog.getInstance().log( 2, "Help -> Feature Guides" );

		// Feature guides open as a new fragment in the upper area, and the same string resource
		// serves as its name and title.
		FeatureGuidesFragment fragment = FeatureGuidesFragment.newInstanceFrom( true, R.string.fragment_name_feature_guides, activity );
		showInUpper( activity, fragment, R.string.fragment_name_feature_guides );
	}

	private void onSystemReportClick(FragmentActivity activity, View v)
	{
		AppLog.getInstance().log( 2, "Help -> Generate System Report" );
		AnalyticsEvents.logFunctionUsed( "System Report" );

		// Side stays 0 when the host is not a BaseSlideActivity, which includes a null host. It
		// reaches the report activity as the "ScreenSideTouching" extra.
		int side = 0;
		if( activity instanceof BaseSlideActivity )
			side = ((BaseSlideActivity)activity).getScreenSide();

		Intent intent = new Intent( activity, SystemReportActivity.class );
		intent.putExtra( "ScreenSideTouching", side );
		startActivity( intent );

		// The host is finished after the report activity starts, so leaving the report does not
		// return to this screen.
		if( activity != null )
			activity.finish();
	}

	private void onFeedbackClick(View v)
	{
		AppLog.getInstance().log( 2, "Help -> Feedback" );

		sendFeedbackEmail();
	}

	private void onPrivacyClick(View v)
	{
		// ACTION_VIEW hands the privacy page to whatever app handles the link, outside this app.
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.example-maker.example/about/privacy-policy" ) );
		startActivity( intent );
	}

	private void onLicencesClick(FragmentActivity activity, View v)
	{
		AppLog.getInstance().log( 2, "Help -> Licences" );
		// Licences show a static layout inside a BasicViewFragment placed in the upper area.
		BasicViewFragment fragment = BasicViewFragment.newInstanceFromActivity( true, R.layout.fragment_licences, R.string.fragment_name_license, activity );
		showInUpper( activity, fragment, R.string.fragment_name_license );
	}

	private void onRefreshKacClick(Button kacButton, View v)
	{
		// Disabling the button blocks repeated taps. onCreateView enables it again when the view
		// is rebuilt.
		kacButton.setEnabled( false );
		DeviceTracker.INSTANCE.readKacListIfNeeded();
		// After 2000 ms refreshTask runs commitOrDefer; onDestroy removes this callback if the
		// fragment is destroyed first.
		KaneApp.mainHandler.postDelayed( refreshTask, 2000 );
	}

	private void onWebsiteClick(View v)
	{
		AppLog.getInstance().log( 2, "Help -> Social -> Website" );
		AnalyticsEvents.logFunctionUsed( "Social Website" );

		if( getActivity() != null )
			((BaseSlideActivity)getActivity()).openWebPage( (BaseSlideActivity)getActivity(), getString( R.string.company_website ), R.string.fragment_name_webView, R.color.kane_green_dark );
	}

	private void showHelpPage()
	{
		// Creates a fresh HelpFragment with slideWithActivity false and the same title, and shows
		// it at the root level.
		HelpFragment frag = newInstance( false, getTitleResId() );
		showInRoot( getActivity(), frag, getTitleResId() );
	}

	public static HelpFragment newInstance(boolean slideWithActivity, int titleResId)
	{
		// "layout" selects the help layout, "enableBackButton" mirrors slideWithActivity and
		// "name" holds the title resource id.
		final Bundle args = new Bundle();
		args.putInt( "layout", R.layout.fragment_help );
		args.putBoolean( "enableBackButton", slideWithActivity );
		args.putInt( "name", titleResId );

		// fromX and fromY are stored as NaN instead of a screen position.
		args.putFloat( "fromX", Float.NaN );
		args.putFloat( "fromY", Float.NaN );

		HelpFragment frag = new HelpFragment();
		frag.setArguments( args );
		return frag;
	}

	private void sendFeedbackEmail()
	{
		Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
		emailIntent.setType( "text/plain" );
		emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, getString( R.string.app_feedback ) );
		emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[]{ getString( R.string.app_feedback_email_link ) } );

		UserDetails ud = UserDetails.INSTANCE;
		// The user's own address is added as CC only when it is non-empty, so an empty email adds
		// no CC.
		if( ud.email.length() > 0 )
			emailIntent.putExtra( android.content.Intent.EXTRA_CC, new String[]{ ud.email } );

		// A chooser is shown so the user picks the mail app each time instead of going straight to
		// a default.
		startActivity( Intent.createChooser( emailIntent, getString( R.string.title_select_email_app ) ) );
	}

	private void openQuickGuide()
	{
		Intent intent = new Intent( getActivity(), QuickGuideActivity.class );
		startActivity( intent );
	}

	private void openWelcome()
	{
		UserDetails ud = UserDetails.INSTANCE;
		// The stored user details are loaded into the singleton before the welcome activity
		// starts.
		ud.load( KaneApp.appContext );

		Intent intent = new Intent( getActivity(), WelcomeActivity.class );
		startActivity( intent );
	}

	@Override
	public void commitOrDefer()
	{
		// The base step runs first. The help page is shown again only when no action is pending,
		// the host exists and is not finishing, and animateOnStart is set.
		super.commitOrDefer();

		if( isPendingAction() )
			return;
		else if( getActivity() == null || getActivity().isFinishing() )
			return;

		// runOnUiThread runs the call at once when already on the UI thread and posts it
		// otherwise, so showHelpPage always changes fragments on that thread.
		if( animateOnStart )
			getActivity().runOnUiThread( () -> showHelpPage() );
	}

	/**
	 * Kept as one Runnable instance so that removeCallbacks in onDestroy matches the one the
	 * refresh button posted.
	 */
	private final Runnable refreshTask = this::commitOrDefer;
	/**
	 * Root view of the screen, reused by onCreateView when a view already exists.
	 */
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		// The tag is the resource id written as decimal text, not the string that the id points
		// to. A match reuses the existing fragment.
		if( getFragmentManager() != null )
			webFragment = (WebViewFragment)getFragmentManager().findFragmentByTag( String.valueOf( R.string.fragment_name_webView ) );

		// With no match, a new WebViewFragment is created for the host activity.
		if( webFragment == null )
			webFragment = WebViewFragment.newInstanceWithBounds( true, R.string.fragment_name_webView, getActivity() );

		// The connection must exist before onStart binds with it and before onDestroyView unbinds
		// it.
		connection = new CustomTabsServiceConnection()
		{
			@Override
			public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client)
			{
				tabsClient = client;
				// warmup(0) lets the custom tabs provider start early. obtainSession then creates
				// and caches a session for this new client.
				tabsClient.warmup( 0 );

				obtainSession();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) { }
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reuses the existing view, otherwise the base class creates it. All setup below is
		// skipped when that returns null.
		rootView = getView() != null ? getView() : super.onCreateView( inflater, container, savedInstanceState );
		final FragmentActivity hostActivity = getActivity();
		if( rootView != null )
		{
			TextView kacList = rootView.findViewById( R.id.textView_help_kacSupport );
			if( kacList != null )
			{
				DeviceTracker dt = DeviceTracker.INSTANCE;
				// Shows the tracker's analyser list when it has one; otherwise the same label is
				// filled with a refresh prompt.
				if( dt.getKacListString() != null )
					kacList.setText( String.format( getString( R.string.label_help_analysers_supported ), dt.getKacListString() ) );
				else
					kacList.setText( String.format( getString( R.string.label_help_analysers_supported ), getString( R.string.label_help_analysers_supported_refresh ) ) );
			}

			ImageToggleView appIcon = rootView.findViewById( R.id.help_permissions_app );
			if( appIcon != null )
			{
				if( hostActivity != null )
				{
					try
					{
						AppLog.getInstance().log( 2, "Help -> App Settings" );
						PackageManager packMan = hostActivity.getPackageManager();
						// The icon resource comes from this app's own ApplicationInfo. If the
						// package lookup fails, the image is left unchanged and only a debug line
						// is logged.
						ApplicationInfo ainfo = packMan.getApplicationInfo( hostActivity.getPackageName(), PackageManager.GET_META_DATA );
						appIcon.setImage( ainfo.icon );
					}
					catch( PackageManager.NameNotFoundException e1 )
					{
						Logger.debug( HelpFragment.class.getSimpleName(), "Cannot get icon resource" );
					}
				}
				// Finishes the host before opening the system settings for this app, which uses
				// the application context because the activity is finishing.
				appIcon.setOnClickListener( v -> {
					if( hostActivity != null )
						hostActivity.finish();

					UiHelper.openAppSettings( KaneApp.appContext );
				} );
			}

			TextView version = rootView.findViewById( R.id.help_textView_version );
			if( version != null )
			{
				// The software number comes first. The version-name line is added only when a host
				// activity exists.
				String name = getString( R.string.app_sw_number );
				if( hostActivity != null )
					name += "\n" + String.format( getString( R.string.label_help_software_version_name ), AndroidUtils.getAppVersionName( hostActivity ) );
				version.setText( name );
			}

			TextView copyright = rootView.findViewById( R.id.help_textView_copyright );
			if( copyright != null )
				copyright.setText( getString( R.string.label_help_copyright_notice ) );

			Button welcome = rootView.findViewById( R.id.help_welcome_button );
			if( welcome != null )
				welcome.setOnClickListener( v -> onWelcomeClick( v ) );

			Button quickGuide = rootView.findViewById( R.id.help_quick_guide_button );
			if( quickGuide != null )
				quickGuide.setOnClickListener( v -> onQuickGuideClick( v ) );

			Button featureGuides = rootView.findViewById( R.id.help_help_guides_button );
			if( featureGuides != null )
			{
				// Forced visible whatever the layout's default is.
				featureGuides.setVisibility( View.VISIBLE );
				featureGuides.setOnClickListener( v -> onFeatureGuidesClick( hostActivity, v ) );
			}

			Button systemReport = rootView.findViewById( R.id.help_report_button );
			if( systemReport != null )
				systemReport.setOnClickListener( v -> onSystemReportClick( hostActivity, v ) );

			Button feedback = rootView.findViewById( R.id.help_feedback_button );
			if( feedback != null )
				feedback.setOnClickListener( v -> onFeedbackClick( v ) );

			Button privacy = rootView.findViewById( R.id.help_privacy_button );
			if( privacy != null )
				privacy.setOnClickListener( v -> onPrivacyClick( v ) );

			Button licences = rootView.findViewById( R.id.button_licences );
			if( licences != null )
				licences.setOnClickListener( v -> onLicencesClick( hostActivity, v ) );

			Button kac = rootView.findViewById( R.id.button_refresh_kac );
			if( kac != null )
			{
				DeviceTracker dt = DeviceTracker.INSTANCE;
				// The refresh button is hidden once the analyser list is ready. It is re-enabled
				// each time the view is built, which undoes the disable in onRefreshKacClick.
				kac.setVisibility( dt.isKacReady() ? View.GONE : View.VISIBLE );
				kac.setEnabled( true );
				kac.setOnClickListener( v -> onRefreshKacClick( kac, v ) );
			}

			View spacerButton = rootView.findViewById( R.id.button_spacer );
			// Counts the social icons that stay visible. For example, a non-empty website link and
			// one other non-empty link give 2, so the spacer is shown.
			int social = 0;

			ImageToggleView web = rootView.findViewById( R.id.help_social_web );
			if( web != null )
			{
				web.setOnClickListener( v -> onWebsiteClick( v ) );
				// An empty string resource hides the icon. Its click listener is still set, but
				// the icon cannot be tapped while it is gone.
				if( getString( R.string.company_website ).length() != 0 )
					social++;
				else
					web.setVisibility( View.GONE );
			}

			ImageToggleView twitter = rootView.findViewById( R.id.help_social_twitter );
			if( twitter != null )
			{
				twitter.setOnClickListener( v -> onTwitterClick( v ) );
				if( getString( R.string.company_twitter ).length() != 0 )
					social++;
				else
					twitter.setVisibility( View.GONE );
			}

			ImageToggleView instagram = rootView.findViewById( R.id.help_social_instagram );
			if( instagram != null )
			{
				instagram.setOnClickListener( v -> onInstagramClick( v ) );
				if( getString( R.string.company_instagram ).length() != 0 )
					social++;
				else
					instagram.setVisibility( View.GONE );
			}

			ImageToggleView facebook = rootView.findViewById( R.id.help_social_facebook );
			if( facebook != null )
			{
				facebook.setOnClickListener( v -> onFacebookClick( v ) );
				if( getString( R.string.company_facebook ).length() != 0 )
					social++;
				else
					facebook.setVisibility( View.GONE );
			}

			ImageToggleView youtube = rootView.findViewById( R.id.help_social_youtube );
			if( youtube != null )
			{
				youtube.setOnClickListener( v -> onYouTubeClick( v ) );
				if( getString( R.string.company_youtube ).length() != 0 )
					social++;
				else
					youtube.setVisibility( View.GONE );
			}

			// The spacer is only shown when at least one social link is visible
			if( spacerButton != null )
				spacerButton.setVisibility( social > 0 ? View.VISIBLE : View.GONE );
		}
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cancels a pending refreshTask so commitOrDefer does not run after destruction.
		if( KaneApp.mainHandler != null )
			KaneApp.mainHandler.removeCallbacks( refreshTask );
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Pairs with the bind in onStart, and clears the cached client and session.
		unbindTabsService( getActivity() );
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binds against the "com.android.chrome" package. The result arrives later through
		// connection.onCustomTabsServiceConnected().
		if( getActivity() != null )
			CustomTabsClient.bindCustomTabsService( getActivity(), "com.android.chrome", connection );
	}

	private void unbindTabsService(FragmentActivity activity)
	{
		// Returns without unbinding when onCreate never made a connection.
		if( connection == null )
			return;

		activity.unbindService( connection );
		// Clearing both makes obtainSession return null until a new client connects.
		tabsClient = null;
		tabsSession = null;
	}

	// Connection object that receives the bound client in the onCustomTabsServiceConnected callback.
	private CustomTabsServiceConnection connection;
}
