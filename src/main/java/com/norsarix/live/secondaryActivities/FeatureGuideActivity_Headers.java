/*
 * Sets up a three-page feature guide about headers by handing the inherited guide screen a fixed
 * list of page descriptions. Each Margins entry pairs a landscape and a portrait layout with a
 * title string, a body string, an image and that image's content description. The first page uses
 * the start layouts, the second the middle ones and the last the end ones.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;

import com.norsarix.components.GuideActivity;
import com.norsarix.components.viewpagers.Margins;
import com.norsarix.live.R;

import java.util.Arrays;

public class FeatureGuideActivity_Headers extends GuideActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The information you wish to display in each page, 3 pages are shown.
		setPages(Arrays.asList(
				new Margins(R.layout.fragment_guide_landscape_start, R.layout.fragment_guide_portrait_start,
						R.string.label_guide_headers_01_title, R.string.label_guide_headers_01,
						R.drawable.feature_guide_header_01, R.string.content_description_guide_headers_01),
				new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle,
						R.string.label_guide_headers_02_title, R.string.label_guide_headers_02,
						R.drawable.feature_guide_header_02, R.string.content_description_guide_headers_02),
				new Margins(R.layout.fragment_guide_landscape_end, R.layout.fragment_guide_portrait_end,
						R.string.label_guide_headers_03_title, R.string.label_guide_headers_03,
						R.drawable.feature_guide_header_03, R.string.content_description_guide_headers_03)));

		// The page list is handed over before the base class's onCreate runs, rather than after
		// it.
		super.onCreate(savedInstanceState);
	}
}
