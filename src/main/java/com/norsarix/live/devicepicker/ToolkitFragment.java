/*
 * Shows a panel of image toggles, each mirroring a field of the PreferenceStore singleton; a
 * change writes that field, persists it under a matching key, and sometimes triggers a side effect
 * such as night mode, the light sensor, orientation lock or a main-handler message. onCreateView
 * finds each toggle and restores its state from stored preferences. onResume attaches this
 * fragment as toggle listener and registers it with DeviceTracker, and onPause undoes both, so
 * onToggled and device events reach it only while resumed. Device events are posted through
 * runOnUiThread to enable or disable the device shortcut toggle. commitOrDefer rebuilds the
 * fragment in the root container when no action is pending.
 */
package com.norsarix.live.devicepicker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.norsarix.PreferenceStore;
import com.norsarix.bluetooth.ShortcutHelper;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.egg.EasterEgg;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.AppLog;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.services.LightSensor;
import com.norsarix.services.NightMode;
import com.norsarix.util.Logger;
import com.norsarix.util.ScreenInfo;
import com.norsarix.helper.util.UiMessages;

/**
 * Receives toggle changes from the image toggles and connection events from DeviceTracker; both
 * listener roles are active only between onResume and onPause.
 */
public class ToolkitFragment extends BaseRevealFragment
        implements ImageToggleView.ToggleListener, DeviceListener {

    private ImageToggleView orientationToggle;
    private ImageToggleView themeReadingsToggle;
    private ImageToggleView themeGlobalToggle;
    private ImageToggleView disableAnimationsToggle;
    private ImageToggleView nerveCenterToggle;
    private ImageToggleView devToolsToggle;
    private ImageToggleView timeDateToggle;
    private ImageToggleView deviceShortcutToggle;
    /**
     * Target of setStatusText and host of the time/date easter egg; stays null until onCreateView
     * runs.
     */
    private TextView mDateTimeText;
    private ImageToggleView nightModeToggle;
    private ImageToggleView gpsToggle;
    private ImageToggleView lightSensorToggle;
    private ImageToggleView advancedModeToggle;
    private ImageToggleView invertDeviceTypeToggle;
    private ImageToggleView emulateMobileToggle;
    private ImageToggleView textParsingToggle;
    private ImageToggleView debugShowToggle;
    private ImageToggleView mainLayoutStyleToggle;
    private ImageToggleView exitAnimationToggle;

    /**
     * Wired with a click listener rather than a toggle listener, so it never reaches onToggled.
     */
    private ImageToggleView calculatorToggle;

    /**
     * Opens a BasicViewFragment with the blank layout, titled with the calculator name, in the
     * upper area of the given activity.
     */
    private void onBackClicked(FragmentActivity context, View view) {
        showInUpper(context, BasicViewFragment.newInstanceFromActivity(true, R.layout.fragment_blank, R.string.fragment_name_calculator, context),
                R.string.fragment_name_calculator);
    }

    /**
     * Activation callback of the time/date easter egg: swaps the time/date icon and starts a
     * repeated scale with the argument 2. Returns null; only the side effects matter.
     */
    private Object applyFluxEgg() throws Exception {
        timeDateToggle.setImage(R.drawable.ic_flux_capacitor_svg);
        timeDateToggle.scaleRepeatedly(2);
        return null;
    }

    /**
     * Deactivation counterpart of applyFluxEgg: restores the normal icon and calls
     * fadeRepeatedly(0).
     */
    private Object resetTimeDateIcon() throws Exception {
        timeDateToggle.setImage(R.drawable.ic_datetime_svg);
        timeDateToggle.fadeRepeatedly(0);
        return null;
    }

    /**
     * Uses the session passed by the click handler, which is the device that is current at click
     * time.
     */
    private void onDeviceShortcutClick(DeviceSession session, View view) {
        ShortcutHelper.showColourChooserForDevice(getActivity(), session);
    }

    /**
     * Enables the shortcut only for a non-null session with pressure enabled; a null session,
     * meaning no current device, disables it. Does nothing when the layout has no shortcut toggle.
     */
    private void updateDeviceShortcut(DeviceSession session) {
        if (deviceShortcutToggle != null) {
            if (session != null && session.isPressureEnabled()) {
                deviceShortcutToggle.setEnabled(true);
            } else {
                deviceShortcutToggle.setEnabled(false);
            }
        }
    }

    /**
     * Shows a new instance with the back button off and the same title in the root container.
     */
    private void replaceWithSelf() {
        ToolkitFragment fragment = newInstance(false, getTitleResId());
        showInRoot(getActivity(), fragment, getTitleResId());
    }

    /**
     * Builds the argument bundle the base class reads: layout, back-button flag, title, and NaN
     * reveal coordinates. These are the same values WebViewFragment.newInstanceWithBounds uses
     * when the activity supplies no position.
     */
    public static ToolkitFragment newInstance(boolean backButton, int titleId) {
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.fragment_toolkit);
        args.putBoolean("enableBackButton", backButton);
        args.putInt("name", titleId);
        args.putFloat("fromX",  Float.NaN);
        args.putFloat("fromY", Float.NaN);
        ToolkitFragment reveal = new ToolkitFragment();
        reveal.setArguments(args);
        return reveal;
    }

    /**
     * Chooses one of three icons: unlocked shows the rotation icon; locked shows the landscape or
     * portrait lock icon depending on ScreenInfo.orientation. onToggled refreshes
     * ScreenInfo.orientation before calling this, so the icon matches the screen at lock time.
     */
    private void updateOrientationIcon() {
        if (orientationToggle == null) return;
        if (PreferenceStore.INSTANCE.lockOrientation) {
            if (ScreenInfo.INSTANCE.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientationToggle.setImage(R.drawable.ic_screen_lock_landscape_svg);
            } else {
                orientationToggle.setImage(R.drawable.ic_screen_lock_portrait_svg);
            }
        } else {
            orientationToggle.setImage(R.drawable.ic_screen_lock_rotation_svg);
        }
    }

    /**
     * Null-tolerant, because findViewById returns null when the layout lacks a toggle.
     */
    private void attachListener(ImageToggleView view) {
        if (view != null) view.addListener(this);
    }

    /**
     * A level of 0 or below leaves the view at its own default level. Returning the view lets a
     * caller look it up, restore it and assign the field in one expression.
     */
    private ImageToggleView restoreLevel(ImageToggleView view, int level) {
        if (view != null && level > 0) view.setStateLevel(level);
        return view;
    }

    /**
     * Mirrors attachListener, with the same null tolerance.
     */
    private void detachListener(ImageToggleView view) {
        if (view != null) view.removeListener(this);
    }

    /**
     * Skips the update when the fragment is detached, the activity is finishing, or animateOnStart
     * is false. Otherwise it posts the update to the UI thread, because view state must change
     * there.
     */
    private void updateDeviceShortcutAsync(DeviceSession session) {
        if (getActivity() != null && !getActivity().isFinishing()
                && animateOnStart) {
            getActivity().runOnUiThread(() -> {
                updateDeviceShortcut(session);
            });
        }
    }

    /**
     * Lets the base class run first; if it leaves an action pending, nothing more happens.
     * Otherwise, under the same activity and animateOnStart guards as device updates, the fragment
     * replaces itself with a fresh instance.
     */
    @Override
    public void commitOrDefer() {
        super.commitOrDefer();
        if (isPendingAction()) {
            return;
        }

        if (getActivity() != null && !getActivity().isFinishing()
                && animateOnStart) {
            getActivity().runOnUiThread(() -> {
                replaceWithSelf();
            });
        }
    }

    /**
     * A no-op until onCreateView has assigned the text view.
     */
    public void setStatusText(String message) {
        if (mDateTimeText != null) mDateTimeText.setText(message);
    }

    @Override
    public void onVerificationChanged(DeviceSession session, boolean unwantedDevice) {

        updateDeviceShortcutAsync(session);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionStatus(DeviceSession session, int initialSource) {
        updateDeviceShortcutAsync(session);
    }

    /**
     * Has no null check, so it may only be called after onCreateView has assigned gpsToggle.
     */
    public void syncGpsToggle() {
        gpsToggle.setToggled(PreferenceStore.INSTANCE.gpsTaggingEnabled);
    }

    /**
     * Dispatches by comparing the button's identity with each field. Two-state branches persist
     * the checked flag; multi-level branches (layout style, both themes, exit animation) read
     * getCurrentStateLevel instead. The root view found here anchors the snackbars.
     */
    @Override
    public void onToggled(ImageToggleView button, boolean checked) {
        FragmentActivity context = getActivity();
        if (context == null) return;
        View root = context.findViewById(R.id.super_slideControl_parent);

        // Logs the toggle's state description at level 4 before any branch runs.
        AppLog.getInstance().log(4, button.describeState(button.getId()));

        if (button == invertDeviceTypeToggle) {
            PreferenceStore.INSTANCE.invertDeviceType = checked;
            PreferenceStore.INSTANCE.saveBoolean(KaneLive.instance, "invertDeviceTypePref", checked);
        } else if (button == nerveCenterToggle) {
            PreferenceStore.INSTANCE.outputToNerveCenter = checked;
            PreferenceStore.INSTANCE.saveBoolean(KaneLive.instance, "outputToNerveCenterPref", checked);
        } else if (button == devToolsToggle) {
            PreferenceStore.INSTANCE.devToolsVisible = checked;
            PreferenceStore.INSTANCE.saveBoolean(KaneLive.instance, "showDevToolsPref", checked);

        } else if (button == timeDateToggle) {

            PreferenceStore.INSTANCE.autoSetTimeDate = checked;
            PreferenceStore.INSTANCE.saveBoolean(KaneLive.instance, "autoSetTimeDatePref", checked);

        } else if (button == emulateMobileToggle) {

            PreferenceStore.INSTANCE.emulateMobile = checked;
            PreferenceStore.INSTANCE.saveBoolean(KaneLive.instance, "emulateMobilePref", checked);

        } else if (button == textParsingToggle) {

            PreferenceStore.INSTANCE.textParsingPassThrough = checked;
            PreferenceStore.INSTANCE.saveBoolean(KaneLive.instance, "textParsingPassThruPref", checked);
        } else if (button == debugShowToggle) {

            PreferenceStore.INSTANCE.debugShowEnabled = checked;
            PreferenceStore.INSTANCE.saveBoolean(KaneLive.instance, "debugShowPref", checked);
        } else if (button == orientationToggle) {

            PreferenceStore.INSTANCE.lockOrientation = checked;
            PreferenceStore.INSTANCE.saveBoolean(KaneLive.instance, "lockOrientationPref", checked);
            // Detects the current orientation, stores it in ScreenInfo.orientation and persists
            // the same value in one expression. For example, locking while in landscape saves the
            // landscape value, and the next line shows the landscape lock icon.
            PreferenceStore.INSTANCE.saveInt(KaneLive.instance, "orientationValuePref", ScreenInfo.INSTANCE.orientation = ScreenInfo.INSTANCE.getScreenOrientation(context));
            updateOrientationIcon();
            // Posted only after the lock flag and the orientation are saved.
            KaneApp.mainHandler.obtainMessage(36).sendToTarget();
        } else if (button == mainLayoutStyleToggle) {
            PreferenceStore.INSTANCE.mainLayoutStyle = button.getCurrentStateLevel();
            PreferenceStore.INSTANCE.saveInt(KaneLive.instance, "mainLayoutStylePref", button.getCurrentStateLevel());
            // Because default sits on case 0 with no break between them, any level outside 0..2,
            // such as 3, shows "regular".
            switch (button.getCurrentStateLevel()) {
                default:
                case 0:
                    UiMessages.showSnackbarText(root, "regular");
                    break;
                case 1:
                    UiMessages.showSnackbarText(root, "staggered");
                    break;
                case 2:
                    UiMessages.showSnackbarText(root, "circular");
                    break;

            }

        } else if (button == themeReadingsToggle) {
            PreferenceStore.INSTANCE.readingsThemeIndex = button.getCurrentStateLevel();
            PreferenceStore.INSTANCE.saveInt(KaneLive.instance, "ThemeReadingsPref", button.getCurrentStateLevel());
            switch (button.getCurrentStateLevel()) {
                default:
                case 0:
                    UiMessages.showSnackbarText(root, "'Original'");
                    break;
                case 1:
                    UiMessages.showSnackbarText(root, "Cool Mint");
                    break;
                case 2:
                    UiMessages.showSnackbarText(root, "Mexicana");
                    break;
            }
            // Message 200 is posted on every change to the readings theme, even when only the
            // snackbar text differs.
            KaneApp.mainHandler.obtainMessage(200).sendToTarget();

        } else if (button == themeGlobalToggle) {
            // The previous theme is captured before it is overwritten, so message 201 is posted
            // only when the level really changes; going from 1 to 1 posts nothing.
            int oldTheme = PreferenceStore.INSTANCE.themeGlobal;
            PreferenceStore.INSTANCE.themeGlobal = button.getCurrentStateLevel();
            PreferenceStore.INSTANCE.saveInt(KaneLive.instance, "ThemeGlobalPref", button.getCurrentStateLevel());
            switch (button.getCurrentStateLevel()) {
                default:
                case 0:
                    UiMessages.showSnackbarText(root, "'Original'");
                    break;
                case 1:
                    UiMessages.showSnackbarText(root, "Vanilla");
                    break;
                case 2:
                    UiMessages.showSnackbarText(root, "Emerald City");
                    break;
            }
            if (oldTheme != PreferenceStore.INSTANCE.themeGlobal) KaneApp.mainHandler.obtainMessage(201).sendToTarget();

        } else if (button == exitAnimationToggle) {

            PreferenceStore.INSTANCE.exitAnimationStyle = button.getCurrentStateLevel();
            PreferenceStore.INSTANCE.saveInt(KaneLive.instance, "exitAnimationPref", button.getCurrentStateLevel());
            // Only level 1 means inwards; levels 0, 2 or any other value show "collapse
            // downwards".
            if (button.getCurrentStateLevel() != 1) {
                UiMessages.showSnackbarText(root, "collapse downwards");
            } else {
                UiMessages.showSnackbarText(root, "collapse inwards");
            }

        } else if (button == nightModeToggle) {

            // On API 23 and above, night mode needs the draw-over-apps permission. Without it,
            // dialog 14 with the tag "OverlayMeaning" is shown and night mode is not toggled here.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(KaneApp.appContext)) {

                    getActivity().getSupportFragmentManager();
                    UiMessages.showDialogFragment(14, R.string.title_permission_explained,
                            R.string.dialog_overlay_permission_explained,
                            R.drawable.ic_info_svg, R.string.dialog_option_continue, R.string.dialog_option_cancel, 0, 0, false,
                            getActivity(),
                            0, "OverlayMeaning");


                } else {
                    NightMode.toggle();
                }

            } else {
                NightMode.toggle();

            }

        } else if (button == advancedModeToggle) {
            PreferenceStore.INSTANCE.advancedOptionsEnabled = checked;
            PreferenceStore.INSTANCE.saveBoolean(KaneLive.instance, "advancedOptionsPref", checked);

        } else if (button == gpsToggle) {
            // GPS handling is delegated to PreferenceStore, which receives both the activity and
            // the button.
            PreferenceStore.INSTANCE.onGpsToggled(context, button);
        } else if (button == lightSensorToggle) {
            // Unlike most branches, this one keeps the flag only in memory and saves no
            // preference. The sensor starts only when the toggle is checked, night mode is active
            // and the sensor is supported; every other combination stops both. For example,
            // checking it while night mode is off still stops the sensor.
            PreferenceStore.INSTANCE.lightSensorEnabled = checked;
            if (checked && NightMode.isActive() && LightSensor.isSupported()) {
                LightSensor.start();
                NightMode.enableLightSensor();
            } else {
                LightSensor.stop();
                NightMode.disableLightSensor();
            }
        } else if (button == disableAnimationsToggle) {
            PreferenceStore.INSTANCE.advancedAnimationsDisabled = checked;
            PreferenceStore.INSTANCE.saveBoolean(KaneLive.instance, "disableAdvancedAnimationsPref", checked);
        }
    }


    /**
     * Only logs; any result handling is left to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.debug("TK_Fragment", "onActivityResult");

    }

    /**
     * Request code 666 is handled here; all others go to the base class. Action is taken only on
     * API 23+ when the overlay permission is already granted, and it reads grantResults[0], so the
     * array must be non-empty. Granted toggles night mode; denied unchecks the night mode toggle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        Logger.debug("TK_Fragment", "onRequestPermissionsResult");

        if (requestCode == 666) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getActivity())) {
                    switch (grantResults[0]) {
                        case PackageManager.PERMISSION_GRANTED:
                            // Permission Granted
                            NightMode.toggle();
                            break;
                        case PackageManager.PERMISSION_DENIED:
                            // Permission Denied
                            nightModeToggle.setToggled(false);


                            break;
                        default:
                            break;
                    }
                }
            }

        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reuses the existing view when one exists; otherwise the base class inflates the layout named
     * in the arguments. Every lookup is null-checked because layouts may omit toggles. setToggled
     * calls here run before onResume attaches this fragment as listener, so restoring state does
     * not go through onToggled and re-save preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        View mainView;

        if (getView() != null) {
            mainView = getView();
        } else {
            mainView = super.onCreateView(inflater, container, savedInstanceState);
        }

        final FragmentActivity context = getActivity();
        ImageToggleView imageToggleView;


        if (mainView != null) {
            imageToggleView = mainView.findViewById(R.id.imageToggleView_Settings_NightMode);
            nightModeToggle = imageToggleView;
            if (imageToggleView != null) {
                // No NightMode instance means the feature is unavailable, so the toggle is
                // disabled instead of being set.
                if (NightMode.instance == null) {
                    imageToggleView.setEnabled(false);
                } else if (NightMode.isActive()) {
                    imageToggleView.setToggled(true);
                } else {
                    imageToggleView.setToggled(false);
                }
            }

            imageToggleView = mainView.findViewById(R.id.imageToggleView_Settings_gps);
            gpsToggle = imageToggleView;
            if (imageToggleView != null) {
                // A null disableGpsTagging on the application instance hides and disables the GPS
                // toggle; otherwise it is shown and checked only when tagging is enabled.
                if (KaneLive.instance.disableGpsTagging == null) {
                    imageToggleView.setEnabled(false);
                    imageToggleView.setVisibility(View.GONE);
                } else {
                    imageToggleView.setVisibility(View.VISIBLE);
                    if (PreferenceStore.INSTANCE.gpsTaggingEnabled) imageToggleView.setToggled(true);
                }
            }

            imageToggleView = mainView.findViewById(R.id.imageToggleView_Settings_lightSensor);
            lightSensorToggle = imageToggleView;
            if (imageToggleView != null) {
                // Without a LightSensor instance the toggle is disabled.
                if (LightSensor.instance == null) {
                    imageToggleView.setEnabled(false);
                } else if (PreferenceStore.INSTANCE.lightSensorEnabled) {
                    imageToggleView.setToggled(true);
                }
            }
            imageToggleView = mainView.findViewById(R.id.imageToggleView_Settings_Calculator);
            calculatorToggle = imageToggleView;
            if (imageToggleView != null) {
                imageToggleView.setOnClickListener(view -> onBackClicked(context, view));
            }

            imageToggleView = mainView.findViewById(R.id.imageToggleView_Settings_Orientation);
            orientationToggle = imageToggleView;
            if (imageToggleView != null) {
                // A fixed orientation hides the toggle entirely, and its icon and checked state
                // are not restored.
                if (PreferenceStore.INSTANCE.orientationFixed) {
                    imageToggleView.setVisibility(View.GONE);
                } else {
                    updateOrientationIcon();
                    if (PreferenceStore.INSTANCE.lockOrientation) {
                        imageToggleView.setToggled(true);
                    }
                }
            }

            imageToggleView = mainView.findViewById(R.id.imageToggleView_Settings_advancedMode);
            advancedModeToggle = imageToggleView;
            if (imageToggleView != null) {
                if (PreferenceStore.INSTANCE.advancedOptionsEnabled)
                    imageToggleView.setToggled(true);
            }

            imageToggleView = mainView.findViewById(R.id.imageToggleView_DisableAnimationsForPerformance);
            disableAnimationsToggle = imageToggleView;
            if (imageToggleView != null) {
                if (PreferenceStore.INSTANCE.advancedAnimationsDisabled)
                    imageToggleView.setToggled(true);
            }

            // Multi-level toggles restore their stored level in one step through restoreLevel.
            themeReadingsToggle = restoreLevel(mainView.findViewById(R.id.imageToggleView_ThemeReadings), PreferenceStore.INSTANCE.readingsThemeIndex);
            themeGlobalToggle = restoreLevel(mainView.findViewById(R.id.imageToggleView_ThemeGlobal), PreferenceStore.INSTANCE.themeGlobal);
            mainLayoutStyleToggle = restoreLevel(mainView.findViewById(R.id.imageToggleView_MainLayoutStyle), PreferenceStore.INSTANCE.mainLayoutStyle);
            exitAnimationToggle = restoreLevel(mainView.findViewById(R.id.imageToggleView_ExitAnimation), PreferenceStore.INSTANCE.exitAnimationStyle);

            // Shows the time/date group; the calculator group is hidden further down.
            ConstraintLayout group = mainView.findViewById(R.id.toolkit_timeDate);
            if (group != null) {
                group.setVisibility(View.VISIBLE);
            }

            imageToggleView = mainView.findViewById(R.id.imageToggleView_TimeDateToggle);
            timeDateToggle = imageToggleView;
            if (imageToggleView != null) {
                if (PreferenceStore.INSTANCE.autoSetTimeDate)
                    imageToggleView.setToggled(true);
            }


            TextView textView = mainView.findViewById(R.id.textView_timeDate);
            mDateTimeText = textView;

            // Attaches the easter egg to the time/date text, with tap count 8, timeout 8000 ms,
            // key "timeDateEgg", and the icon swap functions as callbacks. Taps are registered
            // from long clicks.
            EasterEgg egg = EasterEgg.attachTo(textView);
            egg.setSymbol("⏳");
            egg.setEnabled(true);
            egg.setTapCount(8);
            egg.setTimeoutMillis(8000L);
            egg.setKey("timeDateEgg");
            egg.setOnActivate(() -> applyFluxEgg());
            egg.setOnDeactivate(() -> resetTimeDateIcon());

            textView.setOnLongClickListener((v) -> {
                egg.registerTap();
                // Returning false leaves the long click unconsumed.
                return false;
            });

            // Restores the swapped icon when the view is rebuilt while the egg is still activated.
            if (egg.isActivated() && timeDateToggle != null) {
                timeDateToggle.setImage(R.drawable.ic_flux_capacitor_svg);
            }

            imageToggleView = mainView.findViewById(R.id.imageToggleView_DeviceShortcut);
            deviceShortcutToggle = imageToggleView;
            if (imageToggleView != null) {
                // The session read here sets the initial enabled state. The click handler reads
                // the current device at click time; later device events refresh the enabled
                // state.
                DeviceSession deviceSession = DeviceTracker.INSTANCE.getCurrentDevice();

                imageToggleView.setOnClickListener(v -> onDeviceShortcutClick(DeviceTracker.INSTANCE.getCurrentDevice(), v));

                if (deviceSession != null && deviceSession.isPressureEnabled()) {
                    imageToggleView.setEnabled(true);
                } else {
                    imageToggleView.setEnabled(false);
                }
            }

            group = mainView.findViewById(R.id.toolkit_calculator);
            if (group != null) {
                group.setVisibility(View.GONE);
            }
        }

        return mainView;
    }

    /**
     * Detaches from the same eleven toggles that onResume attaches to, and unregisters from the
     * tracker, so no preference writes or device updates happen while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        detachListener(lightSensorToggle);
        detachListener(advancedModeToggle);
        detachListener(gpsToggle);
        detachListener(nightModeToggle);
        detachListener(orientationToggle);
        detachListener(disableAnimationsToggle);
        detachListener(timeDateToggle);
        detachListener(themeReadingsToggle);
        detachListener(themeGlobalToggle);
        detachListener(mainLayoutStyleToggle);
        detachListener(exitAnimationToggle);

        DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(this);
    }

    /**
     * Reverses onPause. The calculator and device shortcut toggles are absent because they use
     * click listeners.
     */
    @Override
    public void onResume() {
        super.onResume();


        attachListener(lightSensorToggle);
        attachListener(advancedModeToggle);
        attachListener(gpsToggle);
        attachListener(nightModeToggle);
        attachListener(orientationToggle);
        attachListener(disableAnimationsToggle);
        attachListener(timeDateToggle);
        attachListener(themeReadingsToggle);
        attachListener(themeGlobalToggle);
        attachListener(mainLayoutStyleToggle);
        attachListener(exitAnimationToggle);

        DeviceTracker.INSTANCE.registerDeviceConnectionListener(this);

    }
}
