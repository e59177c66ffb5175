/*
 * Runs the printout screen: a list of device records shown through the shared printout manager's
 * adapter, a slide-out controls panel for font size and the two GPS settings, and action buttons
 * for delete, share, copy, add note and new line. onCreate sets weak references to the manager,
 * its adapter and the host activity and registers for device events; onCreateView depends on those
 * references to wire the views, animations, scroll listener, per-item listener and a data set
 * observer. When items are selected, action clicks usually open a confirmation dialog first, and
 * the dialog results come back through public methods such as deleteSelected, shareText and the
 * note-dialog save callbacks. Device connection and verification changes both go through
 * commitOrDefer, which shows or hides the language refresh control. The action buttons are
 * disabled while the panel is open or a save runs, and are enabled again when the panel closes or
 * the adapter reports a change.
 */
package com.norsarix.printout;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norsarix.PreferenceStore;
import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.components.ScrollListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceTracker;
import com.norsarix.dialog.BaseDialogFragment;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.AppLog;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.BaseRevealFragment;
import com.norsarix.live.devicepicker.PrintoutDetailsFragment;
import com.norsarix.live.printout.DeviceRecord;
import com.norsarix.user.UserDetails;
import com.norsarix.util.AndroidUtils;
import com.norsarix.util.CircularReveal;
import com.norsarix.util.Logger;
import com.norsarix.util.RevealCallback;
import com.norsarix.util.TextHelper;

import java.lang.ref.WeakReference;

/**
 * Listens for device connection and verification events, and for toggle events from the two GPS
 * toggles. The toggle listeners are attached only between onResume and onPause.
 */
public class PrintoutFragment extends BaseRevealFragment implements DeviceListener, ImageToggleView.ToggleListener {

    private TextView languageText;
    private ImageToggleView languageToggle;
    private ImageToggleView deleteToggle;
    private ImageToggleView shareToggle;
    private ImageToggleView copyToggle;
    private ImageToggleView addNoteToggle;
    private ImageToggleView newLineToggle;
    /**
     * Device session cached from the tracker. It is refreshed in onCreateView and
     * updateToggleVisibility and read by the scroll listener to decide whether the language label
     * may be shown or hidden.
     */
    private DeviceSession deviceState;
    private ListView listView;
    private TextView loadingText;
    private ConstraintLayout controlsLayout;
    private View controlsBackground;
    /**
     * Reused buffer for the settings toggle's window coordinates, with x at index 0 and y at index
     * 1. getLocationInWindow fills it before each reveal.
     */
    private final int[] controlsLocation = new int[2];
    private ImageToggleView settingsToggle;
    private ImageToggleView gpsToggle;
    private ImageToggleView exportGpsToggle;
    /**
     * Set in onCreate together with adapterRef. Most methods call get() on them, and those that
     * skip the null check assume onCreate has already run.
     */
    private WeakReference<PrintoutManager> repositoryRef;
    private WeakReference<PrintoutAdapter> adapterRef;
    private Animation selectedInAnimation;
    private Animation selectedOutAnimation;
    private SeekBar fontSizeSeekBar;
    /**
     * Set in onCreate only when an activity is attached at that point. Later code calls get() on
     * it, so it must have been created by then.
     */
    private WeakReference<FragmentActivity> activityRef;
    /**
     * True while the controls panel is open. The data set observer reads it so that it does not
     * re-enable the action buttons that opening the panel disabled.
     */
    private boolean controlsVisible = false;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation fadeExitAnimation;
    /**
     * Seek bar progress, saved as fontScalePref with a default of 50. Text size is baseFontSize
     * times (fontScale + 50) / 100, so 50 keeps the base size of 20 and 0 halves it to 10.
     */
    private int fontScale;
    private float baseFontSize;
    private float scaledFontSize;
    private Animation enterTopAnimation;
    private Animation exitTopAnimation;
    private ClipboardManager clipboardManager;
    /**
     * Registered on the adapter in onCreateView and removed in onDestroyView, so adapter changes
     * stop reaching views that no longer exist.
     */
    private DataSetObserver dataSetObserver;

    @Override
    public void commitOrDefer() {
        // The base commit runs first. After that, nothing more happens while an action is pending
        // or when there is no live activity to post to.
        super.commitOrDefer();

        if(isPendingAction()) {
            return;
        }

        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The language toggle is refreshed only when animateOnStart is set. runOnUiThread is used
        // because the refresh touches views and starts animations.
        if(animateOnStart) {
            getActivity().runOnUiThread(this::updateToggleVisibility);
        }
    }

    /**
     * Builds the arguments the reveal base class reads: the layout to inflate, whether a back
     * button is shown and the header string resource. Both reveal origin coordinates are set to
     * NaN rather than to a point.
     */
    public static PrintoutFragment newInstance(boolean showBackButton, int headerResId) {
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.fragment_printout);
        args.putBoolean("enableBackButton", showBackButton);
        args.putInt("name", headerResId);
        args.putFloat("fromX", Float.NaN);
        args.putFloat("fromY", Float.NaN);

        PrintoutFragment fragment = new PrintoutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Acts only when the tracker's current device has committed its header. In that case it spins
     * the given toggle and posts message 8 to the device's handler, with the device id and the
     * getRegisterL value as arguments. With no device, or with an uncommitted header, it only
     * shows a toast asking the user to connect a device first.
     */
    private void spinAndRefresh(final ImageToggleView toggleView) {
        final DeviceSession deviceController = DeviceTracker.INSTANCE.getCurrentDevice();
        if(deviceController != null && deviceController.isHeaderCommitted()) {
            // Rotates about the view's centre from 0 to 359 degrees over 1.5 seconds, with easing
            // at both ends.
            final RotateAnimation spinRight = new RotateAnimation(0, 359, toggleView.getWidth()/2.0f, toggleView.getHeight()/2.0f);
            spinRight.setInterpolator(new AccelerateDecelerateInterpolator());
            spinRight.setDuration(1500L);
            toggleView.startAnimation(spinRight);

            deviceController.getHandler().obtainMessage(8, deviceController.getDeviceId(), deviceController.getRegisterL()).sendToTarget();
        } else {
            UiMessages.showToast(R.string.message_connect_device_first);
        }
    }

    /**
     * Tolerates null because the GPS toggles are looked up by id and may be missing from the
     * layout. This fragment itself is the listener, so events arrive in onToggled.
     */
    private void addToggleListener(ImageToggleView toggleView) {
        if(toggleView != null) {
            toggleView.addListener(this);
        }
    }

    /**
     * Counterpart of addToggleListener. onPause removes what onResume added, so the fragment
     * receives no toggle events while paused.
     */
    private void removeToggleListener(ImageToggleView toggleView) {
        if(toggleView != null) {
            toggleView.removeListener(this);
        }
    }

    /**
     * Shows both marker views of a list row with the slide-in animation, then confirms with a
     * snackbar. Either marker may be absent from the row layout, which is why each is
     * null-checked.
     */
    private void showSelectedMarker(ConstraintLayout constraintLayout) {
        final View selectedView = constraintLayout.findViewById(R.id.printout_selected);
        if(selectedView!=null) {
            selectedView.setVisibility(View.VISIBLE);
            selectedView.startAnimation(selectedInAnimation);
        }

        final View selectedLinesView = constraintLayout.findViewById(R.id.printout_selected_lines);
        if(selectedLinesView!=null) {
            selectedLinesView.setVisibility(View.VISIBLE);
            selectedLinesView.startAnimation(selectedInAnimation);
        }

        UiMessages.showSnackbarText(constraintLayout, getString(R.string.message_item_marked));
    }

    /**
     * Reverses showSelectedMarker: each marker's slide-out animation starts before the marker is
     * set GONE, and an unmark snackbar follows.
     */
    private void hideSelectedMarker(ConstraintLayout constraintLayout) {
        final View selectedView = constraintLayout.findViewById(R.id.printout_selected);
        if(selectedView!=null) {
            selectedView.startAnimation(selectedOutAnimation);
            selectedView.setVisibility(View.GONE);
        }
        final View selectedLinesView = constraintLayout.findViewById(R.id.printout_selected_lines);
        if(selectedLinesView!=null) {
            selectedLinesView.startAnimation(selectedOutAnimation);
            selectedLinesView.setVisibility(View.GONE);
        }

        UiMessages.showSnackbarText(constraintLayout, getString(R.string.message_item_unmarked));
    }

    /**
     * Builds an ACTION_SEND intent with a selected-only flag in a custom extra and a subject. It
     * wraps that intent in an ACTION_PICK_ACTIVITY chooser and starts the chooser for a result on
     * the host activity.
     */
    private void sendPrintoutIntent(boolean onlySelected, final int requestCode) {

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra("com.norsarix.live.selectedOnly", onlySelected);
        // Request code 10 selects application/pdf and later result code 10. Any other value
        // selects text/plain and result code 9, so passing 6 would still start with 9.
        if(requestCode != 10) {
            intent.setType("text/plain");
        } else {
            intent.setType("application/pdf");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title_printout));

        final UserDetails userDetails = UserDetails.INSTANCE;
        // The body text is the user name. If a company name is set, a newline, the company name
        // and a blank line follow it, for example "Ann\nAcme\n\n".
        String addTo = userDetails.userName;
        if(userDetails.companyName !=null) {
            addTo += "\n" + userDetails.companyName + "\n\n";
        }
        intent.putExtra(Intent.EXTRA_TEXT, addTo);

        Intent intentChooser = new Intent();
        intentChooser.setAction(Intent.ACTION_PICK_ACTIVITY);
        intentChooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.message_share_printout_via));
        intentChooser.putExtra(Intent.EXTRA_INTENT, intent);

        // Nothing is started, and no message is shown, when the activity reference is empty.
        if(activityRef.get()!=null) {
            if(requestCode != 10) {
                this.activityRef.get().startActivityForResult(intentChooser, 9);
            } else {
                this.activityRef.get().startActivityForResult(intentChooser, 10);
            }
        }
    }

    /**
     * Any open row actions are closed first. With content and a selection, dialog 4 (tag
     * DiscardSelected) offers a choice between the selected items and all items. With content but
     * no selection, dialog 1 (tag DiscardPrintout) asks about discarding everything. With no
     * content, the list is cleared at once without asking.
     */
    private void onDeleteClick(final View v) {
        if(adapterRef.get().isActionsVisible()) {
            adapterRef.get().hideControlsAnimated(0);
        }

        if(adapterRef.get().hasContent()) {
            if(adapterRef.get().hasSelection()) {

                UiMessages.showDialogFragment(4, R.string.dialog_title_delete_selected, R.string.dialog_delete_selected_or_all, R.drawable.ic_warning_svg, R.string.dialog_option_selected, R.string.dialog_option_all, R.string.dialog_option_cancel, 0, true, this.activityRef.get(), -1, "DiscardSelected");

            } else {
                UiMessages.showDialogFragment(1, R.string.title_please_confirm, R.string.dialog_delete_printout, R.drawable.ic_warning_svg, R.string.dialog_option_discard, R.string.dialog_option_keep, R.string.dialog_option_cancel, 0, true, this.activityRef.get(), -1, "DiscardPrintout");
            }
        } else {
            clearAll();
        }
    }

    /**
     * Turns off all five action buttons. This happens when the controls panel opens and when a
     * save is in progress while the view is built.
     */
    private void disableActionButtons() {
        if(this.deleteToggle!=null) {
            this.deleteToggle.setEnabled(false);
        }
        if(this.shareToggle!=null) {
            this.shareToggle.setEnabled(false);
        }
        if(this.copyToggle!=null) {
            this.copyToggle.setEnabled(false);
        }
        if(this.addNoteToggle!=null) {
            this.addNoteToggle.setEnabled(false);
        }
        if(this.newLineToggle!=null) {
            this.newLineToggle.setEnabled(false);
        }
    }

    /**
     * Turns the five action buttons back on. This happens when the panel closes, and from the data
     * set observer once no save is running and the panel is closed.
     */
    private void enableActionButtons() {
        if(this.deleteToggle!=null) {
            this.deleteToggle.setEnabled(true);
        }
        if(this.shareToggle!=null) {
            this.shareToggle.setEnabled(true);
        }
        if(this.copyToggle!=null) {
            this.copyToggle.setEnabled(true);
        }
        if(this.addNoteToggle!=null) {
            this.addNoteToggle.setEnabled(true);
        }
        if(this.newLineToggle!=null) {
            this.newLineToggle.setEnabled(true);
        }
    }

    /**
     * With a selection, dialog 5 (tag ShareSelected) lets the user choose between selected and
     * all. Without one, the whole printout is shared as text straight away. With no content, a
     * toast reports that there is nothing to export.
     */
    private void onShareClick(final View v) {
        if(adapterRef.get().isActionsVisible()) {
            adapterRef.get().hideControlsAnimated(0);
        }

        if(adapterRef.get().hasContent()) {

            if(adapterRef.get().hasSelection()) {

                UiMessages.showDialogFragment(5, R.string.dialog_title_share_selected, R.string.dialog_share_selected_or_all, R.drawable.ic_info_svg, R.string.dialog_option_selected, R.string.dialog_option_all, R.string.dialog_option_cancel, 0, true, this.activityRef.get(), -1, "ShareSelected");

            } else {

                shareText(false);

            }
        } else {
            UiMessages.showToast(R.string.message_nothing_to_export);
        }
    }

    /**
     * Follows the same pattern as sharing. With a selection, dialog 7 (tag CopySelected) asks
     * selected or all; without one, copyPrintout copies everything; with no content, only a toast
     * is shown.
     */
    private void onCopyClick(final View v) {
        if(adapterRef.get().isActionsVisible()) {
            adapterRef.get().hideControlsAnimated(0);
        }

        if(adapterRef.get().hasContent()) {

            if(adapterRef.get().hasSelection()) {

                UiMessages.showDialogFragment(7, R.string.dialog_title_copy_selected, R.string.dialog_copy_selected_or_all, R.drawable.ic_info_svg, R.string.dialog_option_selected, R.string.dialog_option_all, R.string.dialog_option_cancel, 0, true, this.activityRef.get(), -1, "CopySelected");

            } else {
                copyPrintout();
            }
        } else {
            UiMessages.showToast(R.string.message_nothing_to_copy);
        }
    }

    /**
     * Open row actions are closed before the note flow starts, as they are for every action
     * button.
     */
    private void onAddNoteClick(final View v) {
        if(adapterRef.get().isActionsVisible()) {
            adapterRef.get().hideControlsAnimated(0);
        }

        addNote();
    }

    /**
     * Closes any open row actions, then adds a blank line through addBlankLine.
     */
    private void onNewLineClick(final View v) {
        if(adapterRef.get().isActionsVisible()) {
            adapterRef.get().hideControlsAnimated(0);
        }

        addBlankLine();
    }

    /**
     * Tapping the label behaves exactly like tapping the language toggle, including the logging
     * and the spin.
     */
    private void onLanguageTextClick(final View view) {
        languageToggle.performClick();
    }

    private void onLanguageClick(final View view) {
        AppLog.getInstance().log(2, "Printout -> Refresh Language");
        spinAndRefresh(languageToggle);
    }

    /**
     * Needs onCreateView to have found languageToggle, languageText and the enter and exit
     * animations, since none of them is null-checked here. The device is read again rather than
     * taken from the cache.
     */
    private void updateToggleVisibility() {
        deviceState = DeviceTracker.INSTANCE.getCurrentDevice();

        // With no device, the toggle slides out, and the label slides out too if it was showing.
        if(deviceState == null) {
            languageToggle.startAnimation(exitTopAnimation);
            languageToggle.setVisibility(View.GONE);
            if(languageText.getVisibility()==View.VISIBLE) {
                languageText.startAnimation(exitTopAnimation);
                languageText.setVisibility(View.GONE);
            }
        } else if(deviceState.isTimeEnabled() && deviceState.isConnected() && deviceState.isHeaderCommitted()){
            languageToggle.setVisibility(View.VISIBLE);
            languageToggle.startAnimation(enterTopAnimation);
        } else {
            // In every other device state, the toggle hides and the label is always set GONE. The
            // label is animated only if it was visible.
            languageToggle.startAnimation(exitTopAnimation);
            languageToggle.setVisibility(View.GONE);
            if(languageText.getVisibility()==View.VISIBLE) languageText.startAnimation(exitTopAnimation);
            languageText.setVisibility(View.GONE);
        }
    }

    /**
     * Animates only on a real change from visible to gone, so repeated scroll callbacks do not
     * restart the exit animation.
     */
    private void hideLanguageText() {
        if(languageText!=null && languageText.getVisibility()==View.VISIBLE) {
            languageText.startAnimation(exitTopAnimation);
            languageText.setVisibility(View.GONE);
        }
    }

    /**
     * Animates only on a real change from gone to visible. A null label, which happens before the
     * view is built, is ignored.
     */
    private void showLanguageText() {
        if(languageText!=null && languageText.getVisibility()==View.GONE) {
            languageText.setVisibility(View.VISIBLE);
            languageText.startAnimation(enterTopAnimation);
        }
    }

    /**
     * Open row actions close first. The panel's own visibility, not controlsVisible, decides
     * whether the click opens or closes it.
     */
    private void toggleControls(final View v) {
        AppLog.getInstance().log(2, "Printout -> Show Settings");

        if(adapterRef.get().isActionsVisible()) {
            adapterRef.get().hideControlsAnimated(0);
        }

        if(controlsLayout.getVisibility() == View.VISIBLE) {
            // The reveal takes window coordinates. For closing it is centred on the toggle: a 48
            // px toggle at (600, 100) gives (624, 124).
            settingsToggle.getLocationInWindow(controlsLocation);

            controlsVisible = false;
            this.controlsBackground.startAnimation(fadeOutAnimation);
            this.controlsBackground.setVisibility(View.GONE);

            // The panel is set GONE only in onRevealEnd, so it stays visible while the reveal
            // animation runs.
            CircularReveal.startReveal(getActivity(), controlsLayout, KaneApp.mainHandler, controlsLocation[0] + (settingsToggle.getWidth()/2f), controlsLocation[1] + (settingsToggle.getHeight()/2f), R.color.control_panel_bk, new RevealCallback() {
                @Override
                public void onRevealEnd() {
                    Logger.debug("printout", "controlsView Gone");
                    controlsLayout.setVisibility(View.GONE);
                }

                @Override
                public void onRevealStart() {
                    // do nothing
                }
            });

            enableActionButtons();
        } else {
            // For opening, the reveal is anchored at the toggle's horizontal centre but its top
            // edge: with the same example, (624, 100).
            settingsToggle.getLocationInWindow(controlsLocation);

            this.controlsBackground.setVisibility(View.VISIBLE);
            this.controlsBackground.startAnimation(fadeInAnimation);
            controlsLayout.setVisibility(View.VISIBLE);
            CircularReveal.startRevealOnLayout(getActivity(), controlsLayout, KaneApp.mainHandler, controlsLocation[0] + (settingsToggle.getWidth()/2f), controlsLocation[1], R.color.control_panel_bk);

            controlsVisible = true;
            // The seek bar is synced from fontScale on every opening. The listener ignores this
            // change because fromUser is false.
            if(this.fontSizeSeekBar!=null) this.fontSizeSeekBar.setProgress(fontScale);

            disableActionButtons();
        }
    }

    /**
     * Tapping the dimmed background closes the panel by simulating a click on the settings toggle,
     * which runs toggleControls. The toggle is then made focusable according to the updated
     * controlsVisible and is shown untoggled.
     */
    private void onControlsBackgroundClick(final View v) {
        if(adapterRef.get().isActionsVisible()) {
            adapterRef.get().hideControlsAnimated(0);
        }

        settingsToggle.performClick();
        settingsToggle.setFocusable(controlsVisible);
        settingsToggle.setToggled(false);
    }

    /**
     * Lets other code push the stored GPS tagging preference onto the toggle. gpsToggle must exist
     * because it is not null-checked.
     */
    public void syncGpsToggle() {
        gpsToggle.setToggled(PreferenceStore.INSTANCE.gpsTaggingEnabled);
    }

    /**
     * The line is added asynchronously through the manager's list adapter. The listView check only
     * makes sure the view has been built, and nothing happens if the manager is gone.
     */
    public void addBlankLine() {
        if(repositoryRef.get() != null) {
            AnalyticsEvents.logFunctionUsed("Printout Add Blank Line");

            if (listView != null) {
                repositoryRef.get().getPrintoutList().addBlankLineAsync();
            }
        }
    }

    /**
     * Verification changes take the same path as connection changes, so the language toggle
     * follows the device state.
     */
    @Override
    public void onVerificationChanged(DeviceSession deviceController, boolean showErrorDialog) {
        commitOrDefer();
    }

    /**
     * Reads the text from the dialog's EditText and appends it through the adapter asynchronously.
     * It then scrolls so that the position stored under DialogId in the dialog arguments sits at
     * the top. Nothing happens if the dialog has already been dismissed.
     */
    public void onAddNoteDialogSave(NoteDialog dialog) {
        if(this.adapterRef.get() != null) {
            final Dialog dialogBox = dialog.getDialog();

            if(dialogBox != null) {
                final EditText noteText = dialogBox.findViewById(R.id.editText_add_note_title);
                adapterRef.get().addNoteLineAsync(noteText.getText().toString());

                if(dialog.getArguments()!=null) {
                    final int insertionPoint = dialog.getArguments().getInt("DialogId");
                    listView.smoothScrollToPositionFromTop(insertionPoint, 0, 0);
                }
            }
        }
    }

    /**
     * An insertion index equal to the adapter's count means the end of the list, and a blank note
     * dialog opens with first argument 1 and the list view's count. With 5 items, index 5 opens a
     * blank note, while index 2 goes to addNoteAfter for item 2.
     */
    public void addNote() {
        if(adapterRef.get() != null) {
            AnalyticsEvents.logFunctionUsed("Printout Add Note");

            final int insertionIndex = adapterRef.get().findInsertionIndex();
            if (insertionIndex == adapterRef.get().getCount()) {
                BaseDialogFragment noteDialog = NoteDialog.newInstance(1, listView.getCount(), getString(R.string.label_add_note), "");
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    noteDialog.show(activityRef.get().getSupportFragmentManager(), "NewNote");
                }
            } else {
                addNoteAfter(insertionIndex);
            }
        }
    }

    /**
     * Uses the same chooser pattern as sendPrintoutIntent, with type image/png. The item position
     * goes in a custom extra and the result code is 6.
     */
    public void sharePng(final int selectedItem) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra("com.norsarix.live.imageView", selectedItem);

        Intent intentChooser = new Intent();
        intentChooser.setAction(Intent.ACTION_PICK_ACTIVITY);
        intentChooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.message_share_image_via));
        intentChooser.putExtra(Intent.EXTRA_INTENT, intent);

        if(activityRef.get()!=null) {
            this.activityRef.get().startActivityForResult(intentChooser, 6);
        }
    }

    /**
     * Always uses request code 9, so the share is text/plain with result code 9.
     */
    public void shareText(boolean selectedOnly) {
        sendPrintoutIntent(selectedOnly, 9);
    }

    /**
     * Copies the whole printout through the manager, passing true and the clipboard captured in
     * onCreate.
     */
    public void copyPrintout() {
        if (repositoryRef.get() != null) {
            repositoryRef.get().copyAllToClipboard(true, clipboardManager);
        }
    }

    /**
     * Copies through the manager's selected-items method, using the clipboard captured in
     * onCreate.
     */
    public void copyAll() {
        if (repositoryRef.get() != null) {
            repositoryRef.get().copySelectedToClipboard(clipboardManager);
        }
    }

    /**
     * Removes the item through the manager. It does nothing until the list view exists or when the
     * manager is gone.
     */
    public void deleteNote(final int selectedItem) {
        if(repositoryRef.get() != null) {
            AnalyticsEvents.logFunctionUsed("Printout Delete Note");

            if (listView != null) {
                repositoryRef.get().removeItemAt(selectedItem);
            }
        }
    }

    /**
     * Deletion goes through the adapter, which keeps track of which items are checked.
     */
    public void deleteSelected() {
        if (this.adapterRef.get() != null) {
            AnalyticsEvents.logFunctionUsed("Printout Delete Selected");
            adapterRef.get().deleteSelected();
        }
    }

    @Override
    public void onToggled(ImageToggleView itv, boolean bPressedTrue) {

        // Returns early when the fragment is detached, because the GPS handler needs the activity
        // and the preference write needs a context.
        FragmentActivity activity = this.getActivity();
        if(activity ==null) return;

        // Every toggle event is logged with the toggle's state description, even when neither
        // branch below matches.
        final String thisStatusName = itv.describeState(itv.getId());
        AppLog.getInstance().log(4, thisStatusName);

        if(itv == gpsToggle){
            PreferenceStore.INSTANCE.onGpsToggled(activity, gpsToggle);
        } else if(itv == exportGpsToggle) {
            // The in-memory flag is updated first and then saved under gpsInPrintoutPref. The
            // branch below reads the flag it just set.
            PreferenceStore.INSTANCE.gpsInPrintout = bPressedTrue;

            PreferenceStore.INSTANCE.putBooleanPref(getContext(), "gpsInPrintoutPref", bPressedTrue);

            if (PreferenceStore.INSTANCE.gpsInPrintout) {
                AnalyticsEvents.logFunctionUsed("Enabled Export GPS in Files");
                UiMessages.showToast(R.string.message_geotagging_exported);
            } else {
                AnalyticsEvents.logFunctionUsed("Disabled Export GPS in Files");
            }
        }
    }

    /**
     * Clears the printout through the manager. When the manager is gone this does nothing.
     */
    public void clearAll() {
        if(repositoryRef.get() != null) {
            repositoryRef.get().clearPrintout();
        }
    }

    /**
     * Left empty. The language toggle is refreshed through onConnectionStatus and
     * onVerificationChanged instead.
     */
    @Override
    public void onDisconnected() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before onCreateView, which uses the references set here without checks.
        super.onCreate(savedInstanceState);
        this.repositoryRef = new WeakReference<>(PrintoutManager.INSTANCE);
        // The adapter is the manager's own printout list, so changes made through the manager and
        // through this adapter act on the same object.
        this.adapterRef = new WeakReference<>(repositoryRef.get().getPrintoutList());

        if(getActivity() != null) {
            this.activityRef = new WeakReference<>(getActivity());
            // The clipboard is captured once and passed to every manager copy call.
            this.clipboardManager = (ClipboardManager)activityRef.get().getSystemService(Context.CLIPBOARD_SERVICE);
        }

        // Registered here, and unregistered in onDestroy.
        DeviceTracker.INSTANCE.registerDeviceConnectionListener(PrintoutFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Reuses an already attached view instead of inflating again. Otherwise the base class
        // inflates the layout named in the arguments.
        if(getView() != null) {
            v = getView();
        } else {
            v = super.onCreateView(inflater, container, savedInstanceState);
        }

        deviceState = DeviceTracker.INSTANCE.getCurrentDevice();

        if(v != null) {
            listView = v.findViewById(R.id.printout);

            // All wiring below depends on finding the list view and reaching the adapter. If
            // either fails, the bare view is returned and every later view field stays null.
            if(listView != null && adapterRef.get()!= null) {
                selectedInAnimation = AnimationUtils.makeInAnimation(KaneApp.appContext, false);
                selectedOutAnimation = AnimationUtils.makeOutAnimation(KaneApp.appContext, true);

                fadeInAnimation = AnimationUtils.loadAnimation(KaneApp.appContext, R.anim.fade_in);
                // Each of these animations lasts three quarters of intro_animation in integer
                // maths, so 400 ms gives 300 ms.
                fadeInAnimation.setDuration(getResources().getInteger(R.integer.intro_animation) * 3 / 4);
                fadeOutAnimation = AnimationUtils.loadAnimation(KaneApp.appContext, R.anim.fade_out);
                fadeOutAnimation.setDuration(getResources().getInteger(R.integer.intro_animation) * 3 / 4);
                fadeExitAnimation = AnimationUtils.loadAnimation(KaneApp.appContext, R.anim.fade_exit_to_bottom);
                fadeExitAnimation.setDuration(getResources().getInteger(R.integer.intro_animation) * 3 / 4);
                enterTopAnimation = AnimationUtils.loadAnimation(KaneApp.appContext, R.anim.enter_from_top);
                enterTopAnimation.setDuration(getResources().getInteger(R.integer.intro_animation) * 3 / 4);
                exitTopAnimation = AnimationUtils.loadAnimation(KaneApp.appContext, R.anim.exit_to_top);
                exitTopAnimation.setDuration(getResources().getInteger(R.integer.intro_animation) * 3 / 4);

                // A ClassCastException from the preference read falls back to 50, the same value
                // as the default.
                try {
                    fontScale = PreferenceStore.INSTANCE.getIntPref(getContext(), "fontScalePref", 50);
                } catch (ClassCastException ignored) {
                   fontScale = 50;
                }

                // The header layout is wrapped in a LinearLayout with 2 dp side margins. As a list
                // header it shifts list positions by one, which getItemView adds back.
                final View headerView = inflater.inflate(R.layout.object_printout_header, null, false);
                if (headerView != null) {
                    LinearLayout layoutContainer = new LinearLayout(getContext());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(AndroidUtils.dpToPx(2), 0, AndroidUtils.dpToPx(2), 0);
                    layoutContainer.addView(headerView, layoutParams);

                    listView.addHeaderView(layoutContainer);
                }

                // The initial size comes from the saved scale: 50 gives 20 × 1.0 = 20 and 100
                // gives 20 × 1.5 = 30.
                baseFontSize = 20;
                adapterRef.get().setTextSize(baseFontSize * ((fontScale + 50)/100f));

                // The header is added before the adapter is set. On older platform versions,
                // addHeaderView is not allowed after setAdapter.
                this.listView.setAdapter(adapterRef.get());
                adapterRef.get().bindControls(v);
                // Hiding the label only needs a known device, while showing it again also needs
                // time to be enabled. Any scroll state change closes open row actions.
                this.listView.setOnScrollListener(new ScrollListener() {
                    @Override
                    protected void onHide() {
                        if(deviceState!=null) {
                            hideLanguageText();
                        }
                    }

                    @Override
                    protected void onScrollState(AbsListView view, int scrollState) {
                        if(adapterRef.get().isActionsVisible()) {
                            adapterRef.get().hideControlsAnimated(0);
                        }
                    }

                    @Override
                    protected void onShow() {
                        if (deviceState != null) {
                            if(deviceState.isTimeEnabled()) {
                                showLanguageText();
                            }
                        }
                    }
                });

                // From here on, these three views are used without null checks, so the layout must
                // provide them.
                controlsLayout = v.findViewById(R.id.controls);
                controlsBackground = v.findViewById(R.id.controls_bk);
                settingsToggle = v.findViewById(R.id.controls_settings);

                gpsToggle = v.findViewById(R.id.imageToggleView_Settings_gps);
                exportGpsToggle = v.findViewById(R.id.imageToggleView_Settings_ExportGPSinTXT);
                fontSizeSeekBar = v.findViewById(R.id.seekbar_printout_fontsize);

                settingsToggle.setOnClickListener(this::toggleControls);
                controlsBackground.setOnClickListener(this::onControlsBackgroundClick);

                // GPS tagging is offered only when the application singleton exists and has
                // disableGpsTagging set. Otherwise the toggle is disabled and forced off, whatever
                // the stored preference says. When the toggle is enabled, it is only switched on
                // when the preference is set and is never explicitly switched off.
                if (gpsToggle != null) {
                    final KaneLive kaneLive = KaneLive.instance;
                    if (kaneLive != null && kaneLive.disableGpsTagging != null) {
                        gpsToggle.setEnabled(true);

                        if (PreferenceStore.INSTANCE.gpsTaggingEnabled) {
                            gpsToggle.setToggled(true);
                        }
                    } else {
                        gpsToggle.setEnabled(false);
                        gpsToggle.setToggled(false);
                    }
                }

                // Mirrors the stored export preference in both directions, so the toggle always
                // matches the flag.
                if (exportGpsToggle != null) {
                    if (PreferenceStore.INSTANCE.gpsInPrintout) {
                        exportGpsToggle.setToggled(true);
                    } else {
                        exportGpsToggle.setToggled(false);
                    }
                }

                if (this.fontSizeSeekBar != null) {
                    this.fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags count. The scale is saved, the size recomputed and
                            // the list redrawn, so progress 80 gives 20 × 1.3 = 26.
                            if (fromUser) {
                                fontScale = progress;
                                PreferenceStore.INSTANCE.putIntPref(PrintoutFragment.this.getContext(), "fontScalePref", fontScale);
                                scaledFontSize = baseFontSize * ((progress + 50) / 100f);
                                adapterRef.get().setTextSize(scaledFontSize);
                                adapterRef.get().notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            Logger.debug("PrintoutFragment", "Started");
                            AppLog.getInstance().log(2, "Printout -> Change Font Size");

                            // While the user drags, the panel fades to 75% opacity, and fill-after
                            // keeps it at that level until the release animation replaces it.
                            AlphaAnimation fadeOutAnimation = new AlphaAnimation(controlsLayout.getAlpha(), 0.75f);
                            fadeOutAnimation.setDuration(getResources().getInteger(R.integer.animation_transition_dialogs_out));
                            fadeOutAnimation.setFillAfter(true);

                            controlsLayout.startAnimation(fadeOutAnimation);
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            Logger.debug("PrintoutFragment", "Stopped");

                            AlphaAnimation fadeInAnimation = new AlphaAnimation(controlsLayout.getAlpha(), 1.0f);
                            fadeInAnimation.setDuration(getResources().getInteger(R.integer.animation_transition_dialogs_out));

                            controlsLayout.startAnimation(fadeInAnimation);
                        }
                    });
                }

                loadingText = v.findViewById(R.id.textView_printoutLoading);

                // If the manager is saving when the view is built, the loading label shows and the
                // action buttons stay off. They come back once the data set observer sees a change
                // after the save has ended.
                if (loadingText != null) {
                    if (PrintoutManager.INSTANCE.isSaving()) {
                        loadingText.setVisibility(View.VISIBLE);
                        disableActionButtons();
                    } else {
                        loadingText.setVisibility(View.GONE);
                    }
                }

                deleteToggle = v.findViewById(R.id.controls_delete);
                if (deleteToggle != null) {
                    deleteToggle.setOnClickListener(this::onDeleteClick);
                }

                shareToggle = v.findViewById(R.id.controls_share);
                if (shareToggle != null) {
                    shareToggle.setOnClickListener(this::onShareClick);
                }

                copyToggle = v.findViewById(R.id.controls_copy);
                if (copyToggle != null) {
                    copyToggle.setOnClickListener(this::onCopyClick);
                }

                addNoteToggle = v.findViewById(R.id.controls_add_note);
                if (addNoteToggle != null) {
                    addNoteToggle.setOnClickListener(this::onAddNoteClick);
                }

                newLineToggle = v.findViewById(R.id.controls_new_line);
                if (newLineToggle != null) {
                    newLineToggle.setOnClickListener(this::onNewLineClick);
                }

                languageToggle = v.findViewById(R.id.imageToggleView_Language);
                languageText = v.findViewById(R.id.textView_Language);
                // Click handlers are attached only when both views exist.
                if (languageToggle != null && languageText != null) {
                    languageText.setOnClickListener(this::onLanguageTextClick);
                    languageToggle.setOnClickListener(this::onLanguageClick);
                    // The initial state checks only that time is enabled, without the connection
                    // and header checks that updateToggleVisibility makes. The label is left as it
                    // is when the toggle shows.
                    if (deviceState != null && deviceState.isTimeEnabled()) {
                        languageToggle.setVisibility(View.VISIBLE);
                    } else {
                        languageToggle.setVisibility(View.GONE);
                        languageText.setVisibility(View.GONE);
                    }
                }

                // The listeners below capture this separate weak copy of the activity.
                final WeakReference<FragmentActivity> activityWeak = new WeakReference<>(activityRef.get());
                // Routes row events: a tap shares the row as a PNG, a long press asks to discard
                // it with dialog 3 carrying its position, and the menu toggles its mark. The
                // delete callback opens the note editor, copy goes to the clipboard and share
                // opens the details screen.
                this.adapterRef.get().setListener(new PrintoutItemListener() {
                    @Override
                    public void onItemClicked(final int selectedItem) {
                        AnalyticsEvents.logFunctionUsed("Printout Save PNG");
                        sharePng(selectedItem);
                    }

                    @Override
                    public void onItemLongClicked(final int selectedItem) {
                        UiMessages.showDialogFragment(3, R.string.title_please_confirm, R.string.dialog_delete_item, R.drawable.ic_warning_svg, R.string.dialog_option_discard, R.string.dialog_option_keep, R.string.dialog_option_cancel, 0, true, activityWeak.get(), selectedItem, "DiscardItem");
                    }

                    @Override
                    public void onItemMenuClicked(final View v, final int selectedItem) {
                        AnalyticsEvents.logFunctionUsed("Printout (Un)Mark Item");

                        // The item's isActive value decides the direction: active items are
                        // unchecked and their markers hidden, inactive ones are checked and
                        // marked. The marker animation runs only when the clicked view is a
                        // ConstraintLayout, but the list is always redrawn.
                        DeviceRecord item = adapterRef.get().getItem(selectedItem);
                        if (item != null) {
                            if (item.isActive()) {
                                adapterRef.get().setItemChecked(selectedItem, false);
                                if (v instanceof ConstraintLayout) {
                                    hideSelectedMarker((ConstraintLayout) v);
                                }
                            } else {
                                adapterRef.get().setItemChecked(selectedItem, true);
                                if (v instanceof ConstraintLayout) {
                                    showSelectedMarker((ConstraintLayout) v);
                                }
                            }
                            adapterRef.get().notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onItemDeleted(final int selectedItem) {
                        editNote(selectedItem);
                    }

                    @Override
                    public void onItemCopied(DeviceRecord item) {
                        repositoryRef.get().copyItemToClipboard(clipboardManager, item);
                    }

                    @Override
                    public void onItemShared(DeviceRecord item) {
                        AnalyticsEvents.logFeatureUsed("Printout Details");

                        // Keeps the arguments from newInstance and extends them with the item's
                        // location, whether any item has a location, the name truncated to 20, and
                        // the touching screen side when the host is a slide activity.
                        Fragment printoutDetails = PrintoutDetailsFragment.newInstance(true, R.string.fragment_name_printout_details, activityWeak.get());
                        Bundle bundle = printoutDetails.getArguments();
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        bundle.putParcelable("printout_details_package", item.getLocation());
                        bundle.putBoolean("printout_details_got_location", adapterRef.get().hasLocations());
                        bundle.putString("printout_details_snippet", TextHelper.truncate(item.getName(), 20));

                        if (activityWeak.get() instanceof BaseSlideActivity) {
                            bundle.putInt("ScreenSideTouching", ((BaseSlideActivity) activityWeak.get()).getScreenSide());
                        }

                        printoutDetails.setArguments(bundle);
                        showInUpper(activityWeak.get(), printoutDetails, R.string.fragment_name_printout_details);
                    }
                });

                // On each adapter change it does nothing while a save is still running. Otherwise
                // it hides the loading label and, unless the panel is open, re-enables the
                // actions. The work is posted with runOnUiThread because it touches views.
                this.dataSetObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();

                        activityWeak.get().runOnUiThread(() -> updateEmptyState());
                    }

                    private void updateEmptyState() {
                        if (loadingText == null || PrintoutManager.INSTANCE.isSaving()) {
                            return;
                        }

                        loadingText.setVisibility(View.GONE);
                        if (!controlsVisible) {
                            enableActionButtons();
                        }
                    }
                };
                this.adapterRef.get().registerDataSetObserver(dataSetObserver);
            }
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // After the observer is removed, the field is set to null so that a second call does
        // nothing.
        super.onDestroyView();
        if (dataSetObserver != null && adapterRef.get() != null) {
            adapterRef.get().unregisterDataSetObserver(dataSetObserver);
        }
        dataSetObserver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(PrintoutFragment.this);
    }

    @Override
    public void onPause() {
        // Stops GPS toggle events while paused. onResume adds them back, so each listener is
        // attached once per resume.
        super.onPause();

        removeToggleListener(gpsToggle);
        removeToggleListener(exportGpsToggle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-attaches the toggle listeners and posts message -10 to the tracker's handler. It then
        // redraws the list so that changes made while paused appear.
        addToggleListener(gpsToggle);
        addToggleListener(exportGpsToggle);

        DeviceTracker.INSTANCE.getHandler().obtainMessage(-10).sendToTarget();

        adapterRef.get().notifyDataSetChanged();
    }

    /**
     * Opens the note dialog in mode 3 for that position. The text is prefilled with the item's
     * trimmed text plus two newlines, so " Hi \n" becomes "Hi\n\n".
     */
    public void addNoteAfter(final int itemPosition) {
        if(this.adapterRef.get() != null) {
            final DeviceRecord existingNote = adapterRef.get().getItem(itemPosition);

            if(existingNote != null) {
                String currentText = existingNote.getName().trim();

                currentText += "\n\n";

                BaseDialogFragment noteDialog = NoteDialog.newInstance(3, itemPosition, getString(R.string.label_add_note), currentText);
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    noteDialog.show(activityRef.get().getSupportFragmentManager(), "EditAddingNewNote");
                }
            }
        }
    }

    /**
     * Opens the dialog in mode 2 with the item's trimmed text and nothing added. Both the wrapping
     * newlines stored by onEditNoteDialogSave and any surrounding spaces are removed.
     */
    public void editNote(final int selectedItem) {

        if(this.adapterRef.get() != null) {
            AnalyticsEvents.logFunctionUsed("Printout Edit Note");

            DeviceRecord existingNote = adapterRef.get().getItem(selectedItem);
            if (existingNote != null) {
                String currentText = existingNote.getName().trim();

                BaseDialogFragment noteDialog = NoteDialog.newInstance(2, selectedItem, getString(R.string.label_add_note), currentText);
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    noteDialog.show(activityRef.get().getSupportFragmentManager(), "EditNote");
                }
            }
        }
    }

    /**
     * Empty text causes no update. Instead, dialog 2 asks whether to discard the note, passing its
     * index and offering no third option. Otherwise the text is stored between two newlines, so
     * "abc" becomes "\nabc\n".
     */
    public void onEditNoteDialogSave(final NoteDialog dialog) {
        if(this.adapterRef.get() != null) {
            final Dialog dialogBox = dialog.getDialog();

            if (dialogBox != null) {
                final EditText noteText = dialogBox.findViewById(R.id.editText_add_note_title);

                if (dialog.getArguments() != null) {
                    final int noteIndex = dialog.getArguments().getInt("DialogId");
                    if (noteText.getText().length() == 0) {
                        UiMessages.showDialogFragment(2, R.string.title_please_confirm, R.string.dialog_delete_empty_note, R.drawable.ic_info_svg, R.string.dialog_option_discard, R.string.dialog_option_amend, 0, 0, false, this.activityRef.get(), noteIndex, "DiscardEmptyNote");
                    } else {
                        adapterRef.get().updateItemTextAsync(noteIndex, "\n" + noteText.getText().toString() + "\n");
                    }
                }
            }
        }
    }

    /**
     * Returns the empty string when the manager can no longer be reached.
     */
    public String getNoteText(final int selectedItem) {
        if(repositoryRef.get() != null) {
            return repositoryRef.get().getPrintoutText(selectedItem);
        }

        return "";
    }

    /**
     * Maps an adapter position to its visible row by adding the header count, and returns null
     * when the row is off screen. With one header, first visible 3 and 6 children, position 4 maps
     * to 5, which lies within 3 to 8 and gives child 2.
     */
    public View getItemView(final int position) {
        final int adjustedIndex = position+listView.getHeaderViewsCount();

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = firstVisiblePosition + listView.getChildCount() - 1;

        if (adjustedIndex < firstVisiblePosition || adjustedIndex > lastVisiblePosition) {
            return null;
        }

        return listView.getChildAt(adjustedIndex - firstVisiblePosition);
    }

    @Override
    public void onConnectionStatus(DeviceSession deviceController, final int connectionState) {
        // Repeats of the stored state are ignored, so commitOrDefer runs only on an actual change.
        // The stored field is inherited.
        if(this.connectionState == connectionState) return;
        this.connectionState = connectionState;

        commitOrDefer();
    }
}
