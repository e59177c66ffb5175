/*
 * Device selection screen around a DevicePickerFragment, with a collapsible filter panel and a
 * notice that shows while a filter is active. onResumeFragments looks up the views again on every
 * resume and resets the panel to hidden. The search button, and taps on the panel passed on to it,
 * call toggleFilter, which animates the switch between open and closed. The activity also listens
 * to the colour picker, creating a device shortcut when all the chosen values are present.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norsarix.PreferenceStore;
import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.bluetooth.ShortcutHelper;
import com.norsarix.colour.ColourPickerDialog;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.device.DeviceTracker;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.DevicePickerFragment;
import com.norsarix.util.UiHelper;

import androidx.transition.Transition;
import androidx.transition.TransitionManager;

public class DevicePickerActivity extends BaseSlideActivity implements ColourPickerDialog.ColourPickerListener {

    private ImageToggleView searchButton;
    private ConstraintLayout searchPanel;
    private TextView noticeView;
    private ListView deviceList;
    private LinearLayout filterPanel;
    private EditText filterInput;
    private RelativeLayout rootLayout;

    /**
     * Tracks whether the filter panel is open. It is reset to false on each onResumeFragments,
     * matching a freshly inflated, collapsed panel.
     */
    private boolean filterVisible = false;

    public DevicePickerActivity() {
        super(DevicePickerFragment.newInstance(false, R.string.fragment_name_device_picker), R.string.fragment_name_device_picker);
    }

    private void onSearchClick(View v) {
        AnalyticsEvents.logFunctionUsed("BT Filter");
        toggleFilter();
    }

    private void onPanelClick(View v) {
        // Passing the tap to the button keeps one path for both, including the "BT Filter"
        // analytics event.
        searchButton.performClick();
    }

    private void toggleFilter() {

        if(searchPanel != null) {

            Transition transition = new androidx.transition.AutoTransition();
            if(deviceList != null)
                transition.addTarget(deviceList);
            if(filterPanel != null)
                transition.addTarget(filterPanel);
            transition.addTarget(searchButton);
            // beginDelayedTransition has to run before the visibility changes below, because it
            // captures the current layout and animates the list, panel and button into the new
            // one.
            TransitionManager.beginDelayedTransition(rootLayout, transition);

            // Opening hides the notice, since the filter text is in view. Closing hides the
            // keyboard first and shows the notice again only when the adapter's filter text is not
            // empty, so a filtered list stays marked.
            if (!filterVisible) {

                AppLog.getInstance().log(2, "DevicePicker -> Show Filter");
                filterVisible = true;
                searchButton.setStateLevel(1);
                searchButton.setImage(R.drawable.ic_chevron_up_svg);
                searchPanel.setVisibility(View.VISIBLE);
                noticeView.setVisibility(View.GONE);

            } else {

                AppLog.getInstance().log(2, "DevicePicker -> Hide Filter");
                filterVisible = false;
                UiHelper.hideKeyboard(filterInput);
                searchButton.setStateLevel(0);
                searchButton.setImage(R.drawable.ic_chevron_down_svg);
                searchPanel.setVisibility(View.GONE);

                if(baseFragment instanceof DevicePickerFragment && ((DevicePickerFragment)baseFragment).getDeviceAdapter().getFilterText().length() > 0)
                    noticeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onColourPickerAccepted(ColourPickerDialog dialog) {
        // A shortcut is made only when the address and name are non-empty, the type is 0 or more
        // and the colour is not 0. Any missing value silently skips it.
        if(dialog != null && dialog.getShortcutAddress().length() > 0 && dialog.getDeviceName().length() > 0 && dialog.getDeviceType() > -1 && dialog.getChosenColour() != 0) {

            ShortcutHelper.createDeviceShortcut(this, dialog.getDeviceName(), dialog.getShortcutAddress(), dialog.getDeviceType(), dialog.getChosenColour());
        }
    }

    @Override
    public void onColourPickerCancelled(ColourPickerDialog dialog) {
        //nothing to do here at the moment
    }

    @Override
    protected void onTabSaved() {
        //do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActiveTabColour(R.color.focusColour);
        setInactiveTabColour(R.color.item_unselected);

        // Unlike the other slide screens, this uses applyScreenSide with a third flag set to
        // false.
        applyScreenSide(getIntent().getIntExtra("ScreenSideTouching", 0), true, false);

        setSearchImage(R.drawable.ic_chevron_down_svg);

        final DeviceTracker controller = DeviceTracker.INSTANCE;
        // The Kac list is read only while the tracker reports it is not ready, so later creations
        // skip the read.
        if(!controller.isKacReady())
            controller.readKacListIfNeeded();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        filterVisible = false;
        rootLayout = findViewById(R.id.devicePicker_root);

        if(rootLayout != null) {

            searchButton = findViewById(R.id.imageButton_search);
            searchPanel = findViewById(R.id.constraintLayout_search);
            noticeView = findViewById(R.id.textView_notice);
            deviceList = findViewById(R.id.deviceList_list);
            filterPanel = findViewById(R.id.linearLayout_search);
            filterInput = findViewById(R.id.editText_filter);

            // The nested ifs mean the list loses its layout animation only when animations are
            // disabled and the list view exists.
            if(PreferenceStore.INSTANCE.advancedAnimationsDisabled) //disable list animation
                if(deviceList != null)
                    deviceList.setLayoutAnimation(null);

            if(searchButton != null)
                searchButton.setOnClickListener(this::onSearchClick);
            if(searchPanel != null)
                searchPanel.setOnClickListener(this::onPanelClick);

            // Restores the notice after a resume if the fragment's adapter still holds filter text
            // from before.
            if(baseFragment instanceof DevicePickerFragment && ((DevicePickerFragment)baseFragment).getDeviceAdapter().getFilterText().length() > 0)
                noticeView.setVisibility(View.VISIBLE);
        }
    }
}
