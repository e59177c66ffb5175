/*
 * Shows a menu of five feature guides and opens the matching guide activity when one of its views
 * is tapped, logging each choice at level 2 first. Instances are built through the static
 * factories, which pack the layout, the enableBackButton flag, the title resource and slide origin
 * coordinates into the arguments bundle. onCreateView wires the click handlers onto whichever
 * guide views the layout contains. When the base class has no pending action and animateOnStart is
 * set, commitOrDefer swaps in a fresh instance built with false.
 */
package com.norsarix.live.devicepicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsarix.components.BaseSlideActivity;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;
import com.norsarix.live.secondaryActivities.FeatureGuideActivity_FeedbackReporting;
import com.norsarix.live.secondaryActivities.FeatureGuideActivity_Headers;
import com.norsarix.live.secondaryActivities.FeatureGuideActivity_LogDownloads;
import com.norsarix.live.secondaryActivities.FeatureGuideActivity_Printouts;
import com.norsarix.live.secondaryActivities.FeatureGuideActivity_Shortcuts;
import com.norsarix.slide.SlideActivity;

public class FeatureGuidesFragment extends BaseRevealFragment {

    public FeatureGuidesFragment() {
        // Required empty public constructor
    }

    /**
     * Each of the five click handlers logs the chosen guide at level 2, then delegates to the
     * matching open method that starts that guide's activity.
     */
    private void onPrintoutsClick(View view) {
        AppLog.getInstance().log(2, "Feature Guides -> Printouts");
        openPrintouts();
    }

    private void onLogDownloadsClick(View view) {
        AppLog.getInstance().log(2, "Feature Guides -> Log Downloads");
        openLogDownloads();
    }

    private void onHeadersClick(View view) {
        AppLog.getInstance().log(2, "Feature Guides -> Headers");
        openHeaders();
    }

    private void onShortcutsClick(View view) {
        AppLog.getInstance().log(2, "Feature Guides -> App ShortcutBuilder");
        openShortcuts();
    }

    private void onFeedbackClick(View view) {
        AppLog.getInstance().log(2, "Feature Guides -> Feedback & Reporting");
        openFeedback();
    }

    /**
     * Rebuilds this screen with false as the enableBackButton argument and the same title, then
     * shows it in the root.
     */
    private void replaceSelf() {
        FeatureGuidesFragment featureGuidesFragment = newInstance(false, getTitleResId());
        showInRoot(getActivity(), featureGuidesFragment, getTitleResId());
    }

    /**
     * Both slide coordinates are NaN here, so no origin point is supplied; newInstanceFrom is the
     * variant that can carry one. The animate parameter is stored under the enableBackButton key
     * and appName under name.
     */
    public static FeatureGuidesFragment newInstance(boolean animate, int appName) {
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.fragment_feature_guides);
        args.putBoolean("enableBackButton", animate);
        args.putInt("name", appName);
        args.putFloat("fromX", Float.NaN);
        args.putFloat("fromY", Float.NaN);

        FeatureGuidesFragment fragment = new FeatureGuidesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static FeatureGuidesFragment newInstanceFrom(boolean animate, int appName, androidx.fragment.app.FragmentActivity parentScreen) {
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.fragment_feature_guides);
        args.putBoolean("enableBackButton", animate);
        args.putInt("name", appName);

        // Only a BaseSlideActivity parent can report where its slide sits, so its getSlideX and
        // getSlideY values become the fromX and fromY origin; any other parent, including null,
        // falls back to NaN as in newInstance.
        if (parentScreen instanceof BaseSlideActivity) {
            SlideActivity animateActivity = (BaseSlideActivity) parentScreen;
            args.putFloat("fromX", animateActivity.getSlideX());
            args.putFloat("fromY", animateActivity.getSlideY());
        }
        else {
            args.putFloat("fromX", Float.NaN);
            args.putFloat("fromY", Float.NaN);
        }

        FeatureGuidesFragment fragment = new FeatureGuidesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void openShortcuts() {
        startActivity(new Intent(getActivity(), FeatureGuideActivity_Shortcuts.class));
    }

    private void openFeedback() {
        startActivity(new Intent(getActivity(), FeatureGuideActivity_FeedbackReporting.class));
    }

    private void openHeaders() {
        startActivity(new Intent(getActivity(), FeatureGuideActivity_Headers.class));
    }

    private void openLogDownloads() {
        startActivity(new Intent(getActivity(), FeatureGuideActivity_LogDownloads.class));
    }

    private void openPrintouts() {
        startActivity(new Intent(getActivity(),FeatureGuideActivity_Printouts.class));
    }

    @Override
    public void commitOrDefer() {
        // The base call runs first; if it leaves an action pending, nothing more happens on this
        // pass.
        super.commitOrDefer();

        if (isPendingAction()) return;

        if (getActivity() != null && !getActivity().isFinishing()) {
            // runOnUiThread posts replaceSelf to the UI thread, so commitOrDefer can be called
            // from any thread; the swap is skipped when the activity is gone or finishing.
            if (animateOnStart) {
                getActivity().runOnUiThread(this::replaceSelf);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View answer;

        // An existing view is reused rather than inflated again, and the listeners below are
        // simply set on it again.
        if (getView() != null) {
            answer = getView();
        }
        else {
            answer = super.onCreateView(inflater, container, savedInstanceState);
        }

        getActivity();

        if (answer != null) {
            // Each lookup is null-checked, so a layout that omits one of the five guide views
            // still works and the others keep their handlers.
            View printouts = answer.findViewById(R.id.iv_feature_printouts);
            if (printouts != null)
                printouts.setOnClickListener(this::onPrintoutsClick);

            View log_downloads = answer.findViewById(R.id.iv_feature_log_downloads);
            if (log_downloads != null)
                log_downloads.setOnClickListener(this::onLogDownloadsClick);

            View headers = answer.findViewById(R.id.iv_feature_headers);
            if (headers != null)
                headers.setOnClickListener(this::onHeadersClick);

            View connect_shortcuts = answer.findViewById(R.id.iv_feature_connect_shortcuts);
            if (connect_shortcuts != null)
                connect_shortcuts.setOnClickListener(this::onShortcutsClick);

            View feedback_reporting = answer.findViewById(R.id.iv_feature_feedback_reporting);
            if (feedback_reporting != null)
                feedback_reporting.setOnClickListener(this::onFeedbackClick);
        }

        return answer;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is refreshed on every start, so it is set again when the screen returns from a
        // guide activity.
        updateTitle(getActivity());
    }
}
