/*
 * Sets up a four-page guide about device shortcuts by passing Margins page descriptions to the
 * inherited guide screen. Pages one and four use the start and end layouts, and pages two and
 * three share the middle layouts.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;

import com.norsarix.components.GuideActivity;
import com.norsarix.components.viewpagers.Margins;
import com.norsarix.live.R;

import java.util.Arrays;

public class FeatureGuideActivity_Shortcuts extends GuideActivity {

	/**
	 * The list is built fresh on each creation, including recreation after rotation. Only resource
	 * ids are involved, with no saved state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The information you wish to display in each page, 4 pages are shown.
		setPages(Arrays.asList(
				new Margins(R.layout.fragment_guide_landscape_start, R.layout.fragment_guide_portrait_start,
						R.string.label_guide_shortcuts_01_title, R.string.label_guide_shortcuts_01,
						R.drawable.feature_guide_shortcuts_01, R.string.content_description_guide_shortcuts_01),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_guide_shortcuts_02_title, R.string.label_guide_shortcuts_02,
						R.drawable.feature_guide_shortcuts_02, R.string.content_description_guide_shortcuts_02),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_guide_shortcuts_03_title, R.string.label_guide_shortcuts_03,
						R.drawable.feature_guide_shortcuts_03, R.string.content_description_guide_shortcuts_03),
				new Margins(R.layout.fragment_guide_landscape_end, R.layout.fragment_guide_portrait_end,
						R.string.label_guide_shortcuts_04_title, R.string.label_guide_shortcuts_04,
						R.drawable.feature_guide_shortcuts_04, R.string.content_description_guide_shortcuts_04)));

		// The base onCreate is invoked last, after the four pages have been registered.
		super.onCreate(savedInstanceState);
	}
}
