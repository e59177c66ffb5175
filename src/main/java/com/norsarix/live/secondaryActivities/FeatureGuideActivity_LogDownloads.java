/*
 * Sets up a two-page guide about log downloads by passing two page descriptions to the inherited
 * guide screen. It has no middle page, so the start layouts are followed directly by the end
 * layouts.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;

import com.norsarix.components.GuideActivity;
import com.norsarix.components.viewpagers.Margins;
import com.norsarix.live.R;

import java.util.Arrays;

public class FeatureGuideActivity_LogDownloads extends GuideActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The information you wish to display in each page, 2 pages are shown.
		setPages(Arrays.asList(
				new Margins(R.layout.fragment_guide_landscape_start, R.layout.fragment_guide_portrait_start,
						R.string.label_guide_logs_01_title, R.string.label_guide_logs_01, R.drawable.feature_guide_logs_01,
						R.string.content_description_guide_logs_01),
				new Margins(R.layout.fragment_guide_landscape_end, R.layout.fragment_guide_portrait_end,
						R.string.label_guide_logs_02_title, R.string.label_guide_logs_02, R.drawable.feature_guide_logs_02,
						R.string.content_description_guide_logs_02)));

		// Called only after setPages, so the list is in place when the base onCreate runs.
		super.onCreate(savedInstanceState);
	}
}
