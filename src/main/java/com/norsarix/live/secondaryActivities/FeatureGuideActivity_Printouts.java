/*
 * Sets up a six-page guide about printouts by passing a fixed list of Margins page descriptions to
 * the inherited guide screen, before the base onCreate runs. The first entry uses the start
 * layouts, the last uses the end layouts, and the four entries between them share the middle
 * layouts. Each entry differs only in its numbered title, body, image and content-description
 * resources.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;

import com.norsarix.components.GuideActivity;
import com.norsarix.components.viewpagers.Margins;
import com.norsarix.live.R;

import java.util.Arrays;

public class FeatureGuideActivity_Printouts extends GuideActivity {

	/**
	 * All setup happens in this single override. To add a page, insert another middle-layout entry
	 * between the first and last, and keep the end layouts on the final entry.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The information you wish to display in each page, 6 pages are shown.
		setPages(Arrays.asList(
				new Margins(R.layout.fragment_guide_landscape_start, R.layout.fragment_guide_portrait_start,
						R.string.label_guide_printout_01_title, R.string.label_guide_printout_01,
						R.drawable.feature_guide_print_01, R.string.content_description_guide_printout_01),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_guide_printout_02_title, R.string.label_guide_printout_02,
						R.drawable.feature_guide_print_02, R.string.content_description_guide_printout_02),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_guide_printout_03_title, R.string.label_guide_printout_03,
						R.drawable.feature_guide_print_03, R.string.content_description_guide_printout_03),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_guide_printout_04_title, R.string.label_guide_printout_04,
						R.drawable.feature_guide_print_04, R.string.content_description_guide_printout_04),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_guide_printout_05_title, R.string.label_guide_printout_05,
						R.drawable.feature_guide_print_05, R.string.content_description_guide_printout_05),
				new Margins(R.layout.fragment_guide_landscape_end, R.layout.fragment_guide_portrait_end,
						R.string.label_guide_printout_06_title, R.string.label_guide_printout_06,
						R.drawable.feature_guide_print_06, R.string.content_description_guide_printout_06)));

		// Runs after setPages, matching the order used by the other guide screens.
		super.onCreate(savedInstanceState);
	}
}
