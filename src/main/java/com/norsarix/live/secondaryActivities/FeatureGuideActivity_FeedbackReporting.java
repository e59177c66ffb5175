/*
 * Four-page feature guide about feedback reporting, run by GuideActivity. Each Margins entry pairs
 * a landscape and a portrait layout with a title, body text, image and content description. The
 * first page uses the start layouts, the last the end layouts and the two between the middle ones.
 * The page list is handed over before super.onCreate runs, so the base class already holds it
 * during its own creation.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;

import com.norsarix.components.GuideActivity;
import com.norsarix.components.viewpagers.Margins;
import com.norsarix.live.R;

import java.util.Arrays;

public class FeatureGuideActivity_FeedbackReporting extends GuideActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setPages(Arrays.asList(

                new Margins(R.layout.fragment_guide_landscape_start, R.layout.fragment_guide_portrait_start, R.string.label_guide_feedback_01_title, R.string.label_guide_feedback_01, R.drawable.feature_guide_feedback_01, R.string.content_description_guide_feedback_01),
                new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle, R.string.label_guide_feedback_02_title, R.string.label_guide_feedback_02, R.drawable.feature_guide_feedback_02, R.string.content_description_guide_feedback_02),
                new Margins(R.layout.fragment_guide_landscape_middle, R.layout.fragment_guide_portrait_middle, R.string.label_guide_feedback_03_title, R.string.label_guide_feedback_03, R.drawable.feature_guide_feedback_03, R.string.content_description_guide_feedback_03),
                new Margins(R.layout.fragment_guide_landscape_end, R.layout.fragment_guide_portrait_end, R.string.label_guide_feedback_04_title, R.string.label_guide_feedback_04, R.drawable.feature_guide_feedback_04, R.string.content_description_guide_feedback_04)));
        super.onCreate(savedInstanceState);
    }
}
