/*
 * Hosts the toolkit settings fragment in the slide base screen. It also handles that fragment's
 * dialogs, colour picker, overlay permission request and GPS permission result. The name from the
 * "KacName" extra is read in onCreate and pushed into the fragment in onPostCreate, which
 * lifecycle order runs later. The selected tab index is shared through PreferenceStore: onStop
 * writes it both to memory and to persisted preferences, and onTabSaved rebuilds the fragments
 * starting from it. The overlay request uses code 666 in both startActivityForResult and
 * onActivityResult.
 */
package com.norsarix.live.secondaryActivities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.norsarix.bluetooth.ShortcutHelper;
import com.norsarix.colour.ColourPickerDialog;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.components.viewpagers.FragmentPage;
import com.norsarix.helper.AlertDialogFragment;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.ToolkitFragment;
import com.norsarix.PreferenceStore;
import com.norsarix.services.NightMode;
import com.norsarix.services.location.LocationTracker;

public class KaneToolkitActivity extends BaseSlideActivity
		implements AlertDialogFragment.AlertDialogListener, ColourPickerDialog.ColourPickerListener {

	/**
	 * Holds the "KacName" extra between onCreate and onPostCreate. It is null when the extra is
	 * absent.
	 */
	private String kacName;

	public KaneToolkitActivity() {
		super(ToolkitFragment.newInstance(false, R.string.fragment_name_toolkit_settings), R.string.fragment_name_toolkit_settings);
	}

	@Override
	protected void onTabSaved() {
		// Rebuilds the page list with a new ToolkitFragment, using the tab index last stored by
		// onStop.
		setFragments(PreferenceStore.INSTANCE.customerSetupTabIndex,
				new FragmentPage(ToolkitFragment.newInstance(false,
						R.string.fragment_name_toolkit_settings),
						getString(R.string.fragment_name_toolkit_settings),
						R.drawable.ic_menu_settings_svg_outline));
	}




	@Override
	public void onColourPickerAccepted(ColourPickerDialog dialog) {

		// A shortcut is created only when every field is usable: a non-empty address and name, a
		// device type of 0 or more, and a non-zero colour. Otherwise accepting the picker does
		// nothing.
		if (dialog != null && dialog.getShortcutAddress().length() > 0 && dialog.getDeviceName().length() > 0 &&
				dialog.getDeviceType() > -1 && dialog.getChosenColour() != 0)
			ShortcutHelper.createDeviceShortcut(this, dialog.getDeviceName(), dialog.getShortcutAddress(),
					dialog.getDeviceType(), dialog.getChosenColour());
	}



	@Override
	public void onPositiveClick(DialogFragment dialog) {

		// Dialogs without arguments are ignored. Only dialog type 14 triggers any action here.
		if (dialog.getArguments() != null) {
			int dialogType = dialog.getArguments().getInt("DialogType");

			// For managing the overlay permission
			if (dialogType == 14) {
				// The overlay settings screen exists only from API 23 (M). On older versions,
				// tapping positive does nothing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					// The result is routed back to onActivityResult under request code 666.
					startActivityForResult(intent, 666);
				}
			}
		}
	}

	@Override
	public void onNeutralClick(DialogFragment dialog) {
	}

	@Override
	public void onNegativeClick(DialogFragment dialog) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode is not used. Instead, the current overlay permission is checked directly, so
		// NightMode is toggled only if the user actually granted it.
		if (requestCode == 666) { //From overlay dialog
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.canDrawOverlays(this))
					NightMode.toggle();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActiveTabColour(R.color.focusColour);
		setInactiveTabColour(R.color.item_unselected);

		int screenSide = getIntent().getIntExtra("ScreenSideTouching", 0);
		setScreenSide(screenSide, true);

		// Stored rather than applied here, because the fragment is looked up only in onPostCreate.
		kacName = getIntent().getStringExtra("KacName");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The fragment's views exist from onStart. The fragment may not be found, so the status
		// text is set only when it exists.
		ToolkitFragment fragment = (ToolkitFragment) findFragment(ToolkitFragment.class);
		if (fragment != null)
			fragment.setStatusText(kacName);
	}

	@Override
	public void onColourPickerCancelled(ColourPickerDialog dialog) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request code 2 is handled. Other codes fall through to the base class alone.
		if (requestCode == 2) { //GPS tagging

			// If this tracker is null, the permission result is dropped and the toggle is not
			// resynced.
			LocationTracker locationService = KaneLive.instance.disableGpsTagging;

			if (locationService != null) {

				// The tracker consumes the grant result first, so that syncGpsToggle afterwards
				// shows the updated state.
				locationService.onRequestPermissionsResult(grantResults, this);

				ToolkitFragment fragment = (ToolkitFragment) findFragment(ToolkitFragment.class);
				if (fragment != null)
					fragment.syncGpsToggle();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The tab position is written twice: to the in-memory field that onTabSaved reads, and to
		// the "lastCustomerSetupTabPref" preference.
		if (tabLayout != null) {
			PreferenceStore.INSTANCE.customerSetupTabIndex = tabLayout.getSelectedTabPosition();
			PreferenceStore.INSTANCE.putIntPref(KaneApp.appContext, "lastCustomerSetupTabPref",
					tabLayout.getSelectedTabPosition());
		}
	}
}
