/*
 * Shows the help content as a single HelpFragment inside the slide-style base screen, titled with
 * the help string. It tints the tabs and places the screen on the side passed in through the
 * intent. Its dialog-listener callbacks and tab-save hook are all empty.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.norsarix.components.BaseSlideActivity;
import com.norsarix.helper.AlertDialogFragment;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.HelpFragment;

public class HelpActivity extends BaseSlideActivity implements AlertDialogFragment.AlertDialogListener {

	/**
	 * The base class receives the fragment to show and its title resource at construction time,
	 * before onCreate.
	 */
	public HelpActivity() {
		super(HelpFragment.newInstance(false, R.string.fragment_name_help), R.string.fragment_name_help);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActiveTabColour(R.color.focusColour);
		setInactiveTabColour(R.color.item_unselected);

		// Defaults to side 0 when the launching intent carries no "ScreenSideTouching" extra.
		int screenSide = getIntent().getIntExtra("ScreenSideTouching", 0);
		setScreenSide(screenSide, true);
	}

	/**
	 * Nothing is persisted when a tab is saved, unlike the toolkit screen.
	 */
	@Override
	protected void onTabSaved() {

	}

	/**
	 * The dialog button callbacks are implemented only to satisfy the listener interface and do
	 * nothing.
	 */
	@Override
	public void onPositiveClick(DialogFragment dialog) {

	}

	@Override
	public void onNeutralClick(DialogFragment dialog) {

	}

	@Override
	public void onNegativeClick(DialogFragment dialog) {

	}
}
