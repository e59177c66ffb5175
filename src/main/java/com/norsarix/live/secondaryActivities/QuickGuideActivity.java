/*
 * Sets up a seven-page quick-start guide by passing Margins page descriptions to the inherited
 * guide screen before its base onCreate runs. The first page uses the start layouts, pages two to
 * six share the middle layouts, and page seven uses the end layouts. Only the first page's image
 * depends on the device: it is chosen from the API level at creation time.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Build;
import android.os.Bundle;

import com.norsarix.components.GuideActivity;
import com.norsarix.components.viewpagers.Margins;
import com.norsarix.live.R;

import java.util.Arrays;

public class QuickGuideActivity extends GuideActivity {

	/**
	 * All pages are static resource ids, so rebuilding the list on recreation gives the same
	 * result.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The information you wish to display in each page, 7 pages are shown.
		setPages(Arrays.asList(
				new Margins(R.layout.fragment_guide_landscape_start, R.layout.fragment_guide_portrait_start,
						R.string.label_quick_guide_01_title, R.string.label_quick_guide_01,
						(Build.VERSION.SDK_INT >= 24) ? R.drawable.guide_01_v2 : R.drawable.guide_01_simple,
						R.string.content_description_guide_01),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_quick_guide_02_title, R.string.label_quick_guide_02, R.drawable.guide_02,
						R.string.content_description_guide_02),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_quick_guide_03_title, R.string.label_quick_guide_03, R.drawable.guide_03,
						R.string.content_description_guide_03),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_quick_guide_04_title, R.string.label_quick_guide_04, R.drawable.guide_04,
						R.string.content_description_guide_04),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_quick_guide_05_title, R.string.label_quick_guide_05, R.drawable.guide_05,
						R.string.content_description_guide_05),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_quick_guide_06_title, R.string.label_quick_guide_06, R.drawable.guide_06,
						R.string.content_description_guide_06),
				new Margins(R.layout.fragment_guide_landscape_end, R.layout.fragment_guide_portrait_end,
						R.string.label_quick_guide_07_title, R.string.label_quick_guide_07, R.drawable.guide_07,
						R.string.content_description_guide_07)));

		// Called after setPages, the same order used by every guide screen here.
		super.onCreate(savedInstanceState);
	}
}
