/*
 * Hosts a DebugFragment as the single slide-activity page and colours the tabs, banner and search
 * icon with the debug palette. On every resume it looks the views up again, reads the search state
 * from the panel's visibility and wires the toggle button. Each click animates the list, filter
 * bar and button with an AutoTransition while it shows or hides the search panel and swaps the
 * chevron.
 */
package com.norsarix.debug;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norsarix.components.BaseSlideActivity;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.R;
import com.norsarix.util.UiHelper;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

/**
 * Nerve Center
 */


public class DebugActivity extends BaseSlideActivity{
	/**
	 * Mirrors whether the search panel is visible; it is reset on each resume from the panel
	 * itself.
	 */
	private boolean searchOpen;
	private ConstraintLayout rootLayout;
	private ImageToggleView toggleButton;
	private ConstraintLayout searchPanel;
	private TextView noticeView;
	private ListView logList;
	private LinearLayout filterContainer;
	private EditText filterInput;

	public DebugActivity(){
		// The base activity receives the fragment and its title resource at construction, before
		// onCreate.
		super(DebugFragment.newInstance(false, R.string.fragment_name_debugLines),R.string.fragment_name_debugLines);
		searchOpen = false;
	}

	@Override
	protected void onTabSaved(){

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setActiveTabColour(R.color.debugActivePrimary);
		setInactiveTabColour(R.color.item_unselected);
		// The screen side comes from an intent extra and defaults to 0 when absent.
		applyScreenSide(getIntent().getIntExtra("ScreenSideTouching", 0), true, false);
		setSearchImage(R.drawable.ic_chevron_down_svg);
		setSearchIcon(R.color.debugActivePrimary, R.color.debugActivePrimary, R.color.debugActivePrimary);
		setBannerTextColour(R.color.debugActivePrimary);
	}


	@Override
	protected void onResumeFragments(){
		super.onResumeFragments();
		rootLayout = findViewById(R.id.debug_root);// for the animations
		// Views are looked up again on every resume, and the search state is taken from whether the
		// search panel is currently shown.
		searchOpen = false;
		// Without the root layout, the view fields keep their earlier values and the toggle is not
		// wired.
		if (rootLayout != null){
			toggleButton = findViewById(R.id.imageButton_search);
			searchPanel = findViewById(R.id.constraintLayout_search);// like a handle to show hide
			searchOpen = searchPanel != null && searchPanel.getVisibility() == View.VISIBLE;
			noticeView = findViewById(R.id.textView_notice);
			logList = findViewById(R.id.debugList_list);// list of the messages
			filterContainer = findViewById(R.id.linearLayout_search);// this is the search bar
			filterInput = findViewById(R.id.editText_filter);// the textbox to enter the search term
			if (toggleButton != null){
				toggleButton.setOnClickListener(this::onToggleClick);
			}
			if (baseFragment instanceof DebugFragment){
				((DebugFragment) baseFragment).getAdapter().getFilterText();
			}
		}
	}

	/**
	 * Toggles whether the search bar is displayed or not.
	 *
	 * @param view should be the toggle button
	 */
	private void onToggleClick(final View view){
		toggleSearch();
	}

	private void toggleSearch(){
		// Nothing happens until the search panel has been found on resume.
		if (searchPanel != null){
			final Transition transition = new AutoTransition();
			if (logList != null){
				transition.addTarget(logList);
			}
			if (filterContainer != null){
				transition.addTarget(filterContainer);
			}
			transition.addTarget(toggleButton);
			// The transition must begin before the visibility changes so it captures the start
			// state and animates to the new one.
			TransitionManager.beginDelayedTransition(rootLayout, transition);
			if (!searchOpen){
				searchOpen = true;
				// State level 1 with the up chevron marks search open; level 0 with the down
				// chevron marks it closed.
				toggleButton.setStateLevel(1);
				toggleButton.setImage(R.drawable.ic_chevron_up_svg);
				searchPanel.setVisibility(View.VISIBLE);
				// The notice is hidden when search opens and is not shown again when it closes.
				noticeView.setVisibility(View.GONE);
			}else{
				searchOpen = false;
				// The keyboard is dismissed before the panel holding the filter box is removed.
				UiHelper.hideKeyboard(filterInput);
				onSearchHidden();
				toggleButton.setStateLevel(0);
				toggleButton.setImage(R.drawable.ic_chevron_down_svg);
				searchPanel.setVisibility(View.GONE);
				if (baseFragment instanceof DebugFragment){
					((DebugFragment) baseFragment).getAdapter().getFilterText();
				}
			}
		}
	}
}
