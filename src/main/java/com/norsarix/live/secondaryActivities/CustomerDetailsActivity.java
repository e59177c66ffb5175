/*
 * Tabbed user-details screen built on BaseSlideActivity, with a profile page and a signature page.
 * onCreate sets the tab colours, builds the pages through onTabSaved and applies the entry edge,
 * and onStop stores the selected tab so the next visit opens on it. As the dialog listener, it
 * handles a confirmation of dialog type 14 by opening the system overlay-permission settings. When
 * that settings screen returns with request code 666 and the permission is granted, it toggles
 * NightMode.
 */
package com.norsarix.live.secondaryActivities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.norsarix.PreferenceStore;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.components.viewpagers.FragmentPage;
import com.norsarix.helper.AlertDialogFragment;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.ProfileFragment;
import com.norsarix.live.devicepicker.SignatureCreatorFragment;
import com.norsarix.services.NightMode;
import com.norsarix.util.Logger;

public class CustomerDetailsActivity extends BaseSlideActivity implements AlertDialogFragment.AlertDialogListener {

    /**
     * The base class receives a ProfileFragment and its title here, before any tabs exist; the
     * full page set is built later in onTabSaved.
     */
    public CustomerDetailsActivity() {
        super(ProfileFragment.newInstance(false, R.string.label_user_details_title), R.string.label_user_details_title);
    }

    @Override
    protected void onTabSaved() {

        // The first argument is the tab index saved in onStop. Page order matters: index 0 is the
        // profile page and 1 the signature page, so reordering shifts what a saved index opens.
        // The signature page receives this activity as an argument.
        setFragments(PreferenceStore.INSTANCE.lastCustomerDetailsTab,
                new FragmentPage(ProfileFragment.newInstance(false, R.string.label_user_details_title), getString(R.string.label_user_details_title), R.drawable.ic_user_details_svg),
                new FragmentPage(SignatureCreatorFragment.newInstance(false, R.string.fragment_name_signature, this), getString(R.string.fragment_name_signature), R.drawable.ic_menu_signature_svg));
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        //nothing to do here at the moment
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {

        if(dialog.getArguments() != null) {

            int dialogType = dialog.getArguments().getInt("DialogType");

            // The overlay-permission settings screen is only requested on API level 23 and above,
            // so a type 14 confirmation does nothing on older devices.
            if(dialogType == 14 && Build.VERSION.SDK_INT >= 23) { //permission to float window requested

                //ask the user for permission to draw over other apps
                Intent permissionRequest = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // Request code 666 must match the check in onActivityResult, or the returning
                // result is ignored.
                startActivityForResult(permissionRequest, 666);
            }
        }
    }

    @Override
    public void onNeutralClick(DialogFragment dialog) {
        //nothing to do here at the moment
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 666) {

            if (Build.VERSION.SDK_INT >= 23) {

                // The result code is not used; the permission is checked again directly, so
                // NightMode toggles only if overlays are actually allowed now.
                if (Settings.canDrawOverlays(this)) {

                    NightMode.toggle();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActiveTabColour(R.color.focusColour);
        setInactiveTabColour(R.color.item_unselected);

        // Called after the tab colours are set, then the entry edge is applied from the
        // "ScreenSideTouching" extra.
        onTabSaved();

        setScreenSide(getIntent().getIntExtra("ScreenSideTouching", 0), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final View ibCloseInit = findViewById(R.id.imageButton_close);

        if(ibCloseInit != null)
            Logger.debug("CustomerDetailsActivity", "IB resume width = " + ibCloseInit.getWidth());
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(tabLayout != null) {

            // Written to both the in-memory PreferenceStore field, which onTabSaved reads, and
            // persistent prefs under "lastCustomerDetailsTabPref". This only happens when
            // tabLayout exists.
            PreferenceStore.INSTANCE.lastCustomerDetailsTab = tabLayout.getSelectedTabPosition();

            PreferenceStore.INSTANCE.putIntPref(KaneApp.appContext,
                    "lastCustomerDetailsTabPref", tabLayout.getSelectedTabPosition());
        }
    }
}
