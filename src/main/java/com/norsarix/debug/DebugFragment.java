/*
 * Screen over the shared log list held by LogStore's adapter. It filters the list by text
 * remembered in a preference and offers clear, export, copy, send-message and a text-parsing
 * pass-through toggle. onCreateView wires every view. onResume and onPause add and remove the
 * toggle listener, so toggles are handled only while the screen is resumed. Clicking a row copies
 * it to the clipboard, and the save button writes every entry to a timestamped file.
 */
package com.norsarix.debug;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;
import com.norsarix.PreferenceStore;
import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.AppLog;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.BaseRevealFragment;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;
import com.norsarix.util.UiHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DebugFragment extends BaseRevealFragment implements ImageToggleView.ToggleListener{

	private ListView logList;
	private EditText filterInput;
	private ImageToggleView toggleView;

	/**
	 * The count covers all stored entries, not just the filtered rows. The file is named from the
	 * current milliseconds inside a debug_logs folder.
	 */
	private void exportLogs(final Button ignoredButton, final View ignoredView) {
		AppLog.getInstance().log(2, "Nerve Center -> Export");
		AnalyticsEvents.logFunctionUsed("Nerve Center Export");
		final int count = getAdapter().getEntryCount();
		// Every entry, whatever the filter shows, goes to a new text file in the app's files.
		final File file = FileUtils.getFileInFilesDir("NerveCenter_" + System.currentTimeMillis() + ".txt", "debug_logs");
		// Try-with-resources closes the writer even when the write fails. An IO or null failure is
		// only logged and no snackbar appears.
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(getAdapter().getAllText());
			UiMessages.showSnackbarText(logList, getString(R.string.message_debug_saved, count, file.getPath()));
		} catch (IOException | NullPointerException e) {
			Logger.error("DebugFragment", "Save failed: " + e.getMessage());
		}
	}

	/**
	 * The entry comes from the list's adapter at the clicked position, so it is the filtered row.
	 * Its text holds date, time, message and source.
	 */
	private void copyEntry(final AdapterView<?> parent, View ignoredView, int position, long ignoredL) {
		if (getActivity() != null) {
			final LogEntry entry = (LogEntry) parent.getAdapter().getItem(position);
			final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			final String entryText = entry.toString();
			// A missing clipboard or blank text copies nothing and only logs.
			if (clipboard != null && !TextHelper.isBlank(entryText)) {
				AppLog.getInstance().log(2, "Nerve Center -> Copied Item");
				AnalyticsEvents.logFunctionUsed("Nerve Center Copied Item");
				ClipData clip = ClipData.newPlainText(getActivity().getString(R.string.clip_data_debug_entry), entryText);
				clipboard.setPrimaryClip(clip);
				UiMessages.showSnackbarText(logList, entry.getSource());
			} else {
				Logger.debug("DebugFragment", "Copy fail");
			}
		} else {
			Logger.debug("DebugFragment", "No activity!");
		}
	}

	/**
	 * A fresh instance with the same title replaces this one in the root container.
	 */
	private void reloadFragment() {
		DebugFragment fragment = DebugFragment.newInstance(false, getTitleResId());
		showInRoot(getActivity(), fragment, getTitleResId());
	}

	/**
	 * The arguments the base fragment reads: the layout, back-button flag, title, NaN reveal
	 * origin and a background chosen by API level, textured on 21 and above.
	 */
	public static DebugFragment newInstance(final boolean enableBackButton, final int name) {
		final Bundle args = new Bundle();
		args.putInt("layout", R.layout.fragment_debug_constraint);
		args.putBoolean("enableBackButton", enableBackButton);
		args.putInt("name", name);
		args.putFloat("fromX", Float.NaN);
		args.putFloat("fromY", Float.NaN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			args.putInt("background", R.drawable.bk_main_noise_texture_asphalt_green_bordered);
		} else {
			args.putInt("background", R.drawable.bk_main_clear_green_bordered);
		}
		DebugFragment fragment = new DebugFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void commitOrDefer() {
		super.commitOrDefer();
		// Nothing more happens while the base class still has an action pending.
		if (isPendingAction()) {
			return;
		}
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (animateOnStart){
				// The reload runs only for a live activity with the start animation enabled, and
				// it is posted to the UI thread.
				getActivity().runOnUiThread(this::reloadFragment);
			}
		}
	}

	@Override
	public void onToggled(final ImageToggleView view, final boolean isToggled) {
		// Toggles are ignored once the fragment is detached.
		if (getActivity() == null) {
			return;
		}
		AppLog.getInstance().log(4, view.describeState(view.getId()));
		// Only the pass-through toggle changes settings. It updates the in-memory flag and
		// persists it under textParsingPassThruPref.
		if (view == toggleView) {
			final PreferenceStore preferenceStore = PreferenceStore.INSTANCE;
			preferenceStore.textParsingPassThrough = isToggled;
			preferenceStore.putBooleanPref(KaneLive.instance, "textParsingPassThruPref", isToggled);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater ignoredInflater, final ViewGroup ignoredContainer, final Bundle ignoredSavedInstanceState) {
		final View v;
		// An existing view is reused instead of being inflated again.
		if (getView() != null) {
			v = getView();
		} else {
			v = super.onCreateView(ignoredInflater, ignoredContainer, ignoredSavedInstanceState);
		}
		// If no view could be produced, null is returned unwired.
		if (v != null) {
			filterInput = v.findViewById(R.id.editText_filter);
			logList = v.findViewById(R.id.debugList_list);
			final Button clearButton = v.findViewById(R.id.debugList_buttonClear);
			clearButton.setOnClickListener(sView -> {
				AppLog.getInstance().log(2, "Nerve Center -> Clear");
				AnalyticsEvents.logFunctionUsed("Nerve Center Clear");
				// Clearing goes through the store, which does nothing if the adapter has never
				// been created.
				LogStore.INSTANCE.clearEntries();
			});
			final Button saveButton = v.findViewById(R.id.debugList_buttonSave);
			// The listener routes back to onExportClick with this button.
			saveButton.setOnClickListener(new SaveClickListener(this, saveButton));
			final EditText editText = v.findViewById(R.id.editText_dialog_message);
			final TextInputLayout debugLayout = v.findViewById(R.id.textInputLayout_debug);
			// Losing focus on the input layout hides the keyboard.
			debugLayout.setOnFocusChangeListener((thisView, hasFocus) ->
			{
				if (!hasFocus) {
					UiHelper.hideKeyboard(thisView);
				}
			});
			final Button sendButton = v.findViewById(R.id.panel_send);
			sendButton.setOnClickListener(sView ->
			{
				AppLog.getInstance().log(2, "Nerve Center -> Send Message");
				AnalyticsEvents.logFunctionUsed("Nerve Center Send Message");
				final DeviceTracker tracker = DeviceTracker.INSTANCE;
				final DeviceSession device = tracker.getCurrentDevice();
				if (device != null) {
					// The text is sent to the tracker's handler as message code 18, with the
					// current device id as the first argument.
					tracker.getHandler().obtainMessage(18, device.getDeviceId(), 0, editText.getText().toString()).sendToTarget();
					editText.clearFocus();
				} else {
					// With no current device, a not-connected snackbar is shown instead.
					UiMessages.showSnackbarInView(sendButton, R.string.label_not_connected);
				}
			});

			final Button pipeButton = v.findViewById(R.id.button_broken_pipe);
			pipeButton.setOnClickListener(sView ->
			{
				if (editText != null) {
					AppLog.getInstance().log(2, "Nerve Center -> Add Pipe");
					AnalyticsEvents.logFunctionUsed("Nerve Center Add Pipe");
					// The broken-bar character U+00A6 is appended at the end of the text wherever
					// the cursor is.
					editText.getText().append("\u00A6");
					editText.clearFocus();
				}
			});
			final PreferenceStore preferenceStore = PreferenceStore.INSTANCE;
			// The saved filter is applied before the watcher is attached, so restoring it does not
			// write the preference again.
			final String filterText = preferenceStore.getStringPref(KaneApp.appContext, "DEBUGFilterTextPref");
			if (filterInput != null) {
				filterInput.setText(filterText);
				getAdapter().setFilter(filterText);
				// Typed text filters the list at once and is kept for the next visit.
				filterInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Every keystroke rebuilds the filtered rows and saves the text for the
						// next visit.
						getAdapter().setFilter(s.toString());
						preferenceStore.putStringPref(KaneApp.appContext, "DEBUGFilterTextPref", s.toString());
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
			// The adapter is the shared one from LogStore, so the list shows entries added while
			// this screen was away.
			logList.setAdapter(getAdapter());
			logList.setOnItemClickListener((parent, view, position, id) -> copyEntry(parent, view, position, id));
			// Normal transcript mode scrolls to new rows only when the last row is already
			// visible.
			logList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			toggleView = v.findViewById(R.id.imageToggleView_Settings_TextParsing_PassThru);
			// The toggle is only ever set on; when the flag is false it keeps its layout default.
			if (preferenceStore.textParsingPassThrough) {
				toggleView.setToggled(true);
			}
		}
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		toggleView.removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		toggleView.addListener(this);
		if (filterInput != null && getAdapter() != null) {
			getAdapter().getFilter();
		}
	}

	@SuppressWarnings("WeakerAccess")
	public LogAdapter getAdapter() {
		return LogStore.INSTANCE.getAdapter();
	}

	public void onExportClick(final Button button, final View view) {
		exportLogs(button, view);
	}
}
