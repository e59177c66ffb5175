/*
 * Backs a list view of printout records kept in one static list that every adapter instance
 * shares. The *Async methods post each change to a main-looper handler, where the list is changed
 * and notifyDataSetChanged redraws it. getView styles each row as a note, a plain line or a blank
 * line, and attaches gesture handling to it. A tap opens or closes a blurred control overlay that
 * bindControls wired earlier, whose buttons pass the tapped row's position to the
 * PrintoutItemListener; swipes check or uncheck rows. readFromFile and toJson load and save the
 * list as JSON off the main thread, and buildExportText renders it as text in one of five formats.
 */
package com.norsarix.printout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.norsarix.CertificateConfig;
import com.norsarix.components.KaneApp;
import com.norsarix.components.touch.SwipeGestureListener;
import com.norsarix.helper.ThreadCheck;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.R;
import com.norsarix.live.printout.DeviceRecord;
import com.norsarix.services.location.LocationTracker;
import com.norsarix.services.parts.GPSPack;
import com.norsarix.util.AndroidUtils;
import com.norsarix.util.BitmapUtils;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;
import com.norsarix.util.UiHelper;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrintoutAdapter extends ArrayAdapter<DeviceRecord> {

	private static final String TAG = "PrintoutAdapter";

	/**
	 * Static, so every adapter instance and every recreation of it shares one list. It is also
	 * handed to super, so ArrayAdapter's own clear() empties this same list. A save on the
	 * executor iterates a snapshot of it while the main thread goes on changing it.
	 */
	private static final CopyOnWriteArrayList<DeviceRecord> items = new CopyOnWriteArrayList<>();

	/**
	 * Read by getView only while useCustomFont is true; otherwise rows use Typeface.MONOSPACE.
	 */
	private Typeface regularTypeface;

	private Typeface noteTypeface;

	private boolean useCustomFont = false;

	private final Drawable dividerDrawable;

	/**
	 * View ids that bindControls looks up in the parent view: the overlay, the animated group
	 * inside it, and the container passed to the blur task.
	 */
	private final int controlsId;

	private final int groupId;

	private final int containerId;

	/**
	 * Resource dimensions are resolved once per adapter; getDimension gives pixels as a float and
	 * the cast drops the fraction.
	 */
	private final int marginSides = (int) KaneApp.appContext.getResources().getDimension(R.dimen.main_printout_margin_sides);

	private final int padding = (int) KaneApp.appContext.getResources().getDimension(R.dimen.printout_padding);

	private final int noteBackgroundColor = ContextCompat.getColor(KaneApp.appContext, R.color.printout_note_background_dark);

	private final int paperColor = ContextCompat.getColor(KaneApp.appContext, R.color.paper_dark);

	private final int noteTextColor = ContextCompat.getColor(KaneApp.appContext, R.color.printout_text_note_dark);

	private final int textColor = ContextCompat.getColor(KaneApp.appContext, R.color.printout_text_dark);

	/**
	 * Text size applied to every row on each bind; setTextSize changes it and redraws.
	 */
	private float textSize = 10;

	private PrintoutItemListener listener;

	private WeakReference<View> controlsView;

	private WeakReference<Group> controlsGroup;

	private WeakReference<ViewGroup> containerView;

	/**
	 * Number of active (checked) records; setItemChecked and removeItemAt keep it in step, and
	 * hasSelection reads it.
	 */
	private int selectedCount = 0;

	/**
	 * Holder of the row last single-tapped; the control buttons act on its position field, which
	 * getView refreshes each time the view is rebound.
	 */
	private ItemHolder selectedHolder;

	/**
	 * Timestamp of the previous appendToLastLine call, used to decide whether the next append
	 * joins the last record.
	 */
	private Long lastAddTime = 0L;

	/**
	 * Main-looper handler: every *Async method posts here, so those changes run on the main thread
	 * one after another in posting order.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Animation fadeAnimation;

	/**
	 * True from the start of showOverlay until the controls are hidden or the blur task's second
	 * callback runs.
	 */
	private boolean actionsVisible;

	/**
	 * Whether any record has non-blank text; the add and update paths set it, removal recomputes
	 * it over the whole list, and clear resets it.
	 */
	private boolean hasText = false;

	PrintoutAdapter(Context context, int textViewResourceId, int controlsId, int groupId, int containerId) {

		// Passing the static list makes ArrayAdapter's own operations, such as clear, act on the
		// same shared list.
		super(context, textViewResourceId, items);

		// Below Lollipop the divider is loaded through AppCompatResources; from Lollipop on,
		// ContextCompat is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dividerDrawable = ContextCompat.getDrawable(context, R.drawable.printout_divider);
		} else {
			dividerDrawable = AppCompatResources.getDrawable(context, R.drawable.printout_divider);
		}

		this.controlsId = controlsId;

		this.groupId = groupId;

		this.containerId = containerId;

		fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_zoom);

		fadeAnimation.setInterpolator(new OvershootInterpolator());

		fadeAnimation.setDuration(1000);

		fadeAnimation.setStartOffset(500);
	}

	/**
	 * Runs on the main thread via addBlankLineAsync. Consecutive blank lines grow one blank record
	 * instead of stacking records: a blank last record gets one more CRLF through a second post.
	 * On an empty list isBlankAt(-1) is false, so a new record is added.
	 */
	private void addBlankLine() {

		if (isBlankAt(items.size() - 1)) {
			updateItemTextAsync(items.size() - 1, items.get(items.size() - 1).getName() + "\r\n");
		} else {
			items.add(new DeviceRecord("\r\n", false, false, LocationTracker.getGpsPack()));
			Logger.debug(TAG, "Adding blank line");
		}

		notifyDataSetChanged();
	}

	private void addLine(String text, boolean enabled) {

		// The enabled flag marks the record as a note (isNoteAt reads isEnabled); the text is
		// stored with a leading CRLF.
		DeviceRecord record = new DeviceRecord("\r\n" + text, enabled, false, LocationTracker.getGpsPack());

		items.add(record);

		if (!TextHelper.isBlank(text)) {
			hasText = true;
		}

		notifyDataSetChanged();
	}

	private void addNoteLine(String text) {

		// A note is stored with CRLF on both sides and followed by its own plain blank record,
		// e.g. "x" becomes "\r\nx\r\n" plus a separate "\r\n".
		DeviceRecord record = new DeviceRecord("\r\n" + text + "\r\n", true, false, LocationTracker.getGpsPack());

		items.add(record);

		items.add(new DeviceRecord("\r\n", false, false, LocationTracker.getGpsPack()));

		if (!TextHelper.isBlank(text)) {
			hasText = true;
		}

		notifyDataSetChanged();
	}

	/**
	 * Positions at or past the end are ignored. Removing a record also removes the blank records
	 * right after it, e.g. [A, blank, blank, B] minus position 0 leaves [B].
	 */
	private void removeItemAt(int position) {

		if (position >= items.size()) return;

		DeviceRecord item = items.get(position);

		// An active record leaves the selection, so the count drops before it goes.
		if (item.isActive()) {
			selectedCount--;
		}

		items.remove(position);

		// clean up blank lines that follow!
		while (items.size() > position && isBlankAt(position)) {
			items.remove(position);
		}

		hasText = hasNonBlankText();

		notifyDataSetChanged();
	}

	/**
	 * Each control button hides the overlay first and then forwards the tapped row to one listener
	 * method; nothing happens until a row has been tapped and a listener set.
	 */
	private void onEditNoteClick(View view) {
		if (listener != null && selectedHolder != null) {
			hideControls();
			listener.onItemDeleted(selectedHolder.position);
		}
	}

	private void onCopyClick(View view) {
		if (listener != null && selectedHolder != null) {
			hideControls();
			// The record is fetched by the holder's position at click time, so that position must
			// still be inside the list.
			listener.onItemCopied(items.get(selectedHolder.position));
		}
	}

	private void onMarkClick(View view) {
		if (listener != null && selectedHolder != null) {
			hideControls();
			listener.onItemMenuClicked(selectedHolder.layout, selectedHolder.position);
		}
	}

	private void onDeleteClick(View view) {
		if (listener != null && selectedHolder != null) {
			hideControls();
			listener.onItemLongClicked(selectedHolder.position);
		}
	}

	private void onSaveClick(View view) {
		if (listener != null && selectedHolder != null) {
			hideControls();
			listener.onItemClicked(selectedHolder.position);
		}
	}

	private void onDetailsClick(View view) {
		if (listener != null && selectedHolder != null) {
			hideControls();
			listener.onItemShared(items.get(selectedHolder.position));
		}
	}

	/**
	 * Runs on the main thread, posted by readFromFile. hasText is set on the first non-blank name
	 * found, and loading is then marked finished.
	 */
	private void replaceItems(ArrayList list) {

		items.clear();
		items.addAll(list);

		for (DeviceRecord item : items) {
			if (!TextHelper.isBlank(item.getName())) {
				hasText = true;
				break;
			}
		}

		PrintoutManager.INSTANCE.stopLoading();

		notifyDataSetChanged();
	}

	/**
	 * Past the end, the text goes to the last record only if that record is a note; otherwise the
	 * update is dropped. The list must not be empty on that path.
	 */
	private void updateItemText(int position, String text) {

		if (position >= items.size()) {
			if (items.get(items.size() - 1).isEnabled()) {
				items.get(items.size() - 1).setName(text);
			}
		} else {
			items.get(position).setName(text);
		}

		if (!TextHelper.isBlank(text)) {
			hasText = true;
		}

		notifyDataSetChanged();
	}

	/**
	 * The edit button is enabled only for notes; a position outside the list, or a layout without
	 * the button, leaves it as it is.
	 */
	private void updateEditButton(int position, View controlsView) {
		DeviceRecord item = getItem(position);

		if (item == null) {
			return;
		}

		int id = R.id.controls_item_edit_note;
		ImageToggleView editButton = controlsView.findViewById(id);
		if (editButton == null) {
			return;
		}

		boolean enabled = item.isEnabled();
		if (enabled) {
			editButton.setEnabled(true);
		} else {
			editButton.setEnabled(false);
		}
	}

	/**
	 * Linear scan that stops at the first non-blank name.
	 */
	private boolean hasNonBlankText() {
		for (DeviceRecord item : items) {
			if (!TextHelper.isBlank(item.getName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * setFillAfter keeps the view invisible after the fade until the listener clears its
	 * background and sets it GONE.
	 */
	private void fadeOutView(View view, int duration) {

		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(duration);
		fadeOut.setFillAfter(true);

		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				view.setBackground(null);
				view.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
				// not needed
			}

			public void onAnimationStart(Animation animation) {
				// not needed
			}
		});

		view.startAnimation(fadeOut);
	}

	/**
	 * @return nearest applicable index where text can be appended.
	 */
	int findInsertionIndex() {

		// With fewer than two records the answer is always the end. Example: [plain "\r\nhi", note
		// "\r\nx\r\n", blank "\r\n"]: the last record is no note, it is blank, and the one before
		// is a note, so if TextHelper counts fewer than three trailing newlines, index 1 is
		// returned and the text joins that note.
		int lastIndex = items.size() - 1;
		int secondLastIndex = items.size() - 2;

		if (lastIndex < 0 || secondLastIndex < 0) {
			return items.size();
		}

		// 1- check if the last item is an enabled note.  Return if so.
		if (isNoteAt(lastIndex)) {
			return lastIndex;
		}

		// 2- count the trailing line-feeds of the last item.
		int lastLineCount = TextHelper.countTrailingNewlines(items.get(lastIndex).getName());

		// 3- if last line is blank with fewer than three line-feeds, then append to the preceding note
		if (isBlankAt(lastIndex) && lastLineCount < 3 && isNoteAt(secondLastIndex)) {
			return secondLastIndex;
		}

		// 4- otherwise append after the last item
		return items.size();
	}

	@Override
	public int getCount() {
		// Reads the shared list directly, so the row count follows every change to it.
		return items.size();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// enabled marks a note row; position must be a valid index.
		final boolean enabled = items.get(position).isEnabled();

		final ItemHolder itemHolder;
		// Rows are recycled: only a null convertView is inflated and gets its ItemHolder stored in
		// the tag. Otherwise the cached holder is reused, and every style below is set again,
		// since a recycled view may still carry another row's state.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) KaneApp.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (inflater == null) {
				itemHolder = new ItemHolder();
			} else {
				convertView = inflater.inflate(R.layout.object_printout_items, parent, false);

				itemHolder = new ItemHolder();

				// pick out the item Views
				itemHolder.layout = convertView.findViewById(R.id.printout_layout);
				itemHolder.text = convertView.findViewById(R.id.printout_text);
				itemHolder.textBackground = convertView.findViewById(R.id.printout_text_bk);
				itemHolder.divider = convertView.findViewById(R.id.printout_divider);
				itemHolder.noteIndicator = convertView.findViewById(R.id.printout_note_indicator);
				itemHolder.selectedIndicator = convertView.findViewById(R.id.printout_selected);
				itemHolder.selectedLines = convertView.findViewById(R.id.printout_selected_lines);

				itemHolder.layout.setFocusable(true);
				itemHolder.layout.setFocusableInTouchMode(true);

				convertView.setTag(itemHolder);
			}
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}

		final ItemHolder bound = itemHolder;

		// Updated on every bind so the touch handlers and control buttons act on this row, not the
		// one the view showed before.
		bound.position = position;

		// font styles
		if (enabled) {
			bound.noteIndicator.setVisibility(View.VISIBLE);
			bound.text.setTextSize(1.0f * textSize);
			bound.text.setPadding(padding, padding, padding, padding);
			bound.text.setTextColor(noteTextColor);
			bound.textBackground.setBackgroundColor(noteBackgroundColor);

			if (useCustomFont) {
				bound.text.setTypeface(noteTypeface, Typeface.ITALIC);
			} else {
				bound.text.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
			}
		} else {
			bound.noteIndicator.setVisibility(View.GONE);
			bound.text.setTextSize(textSize);
			bound.text.setTextColor(textColor);
			bound.textBackground.setBackgroundColor(paperColor);

			if (useCustomFont) {
				bound.text.setTypeface(regularTypeface, Typeface.NORMAL);
			} else {
				bound.text.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
			}

			// Blank plain lines get only side margins and no vertical padding, so they take less
			// height than text lines.
			if (TextHelper.isBlank(items.get(position).getName())) {
				bound.text.setPadding(marginSides, 0, marginSides, 0);
			} else {
				bound.text.setPadding(padding, padding / 2, padding, padding / 2);
			}
		}

		// selection styles
		if (!TextHelper.isBlank(items.get(position).getName()) && items.get(position).isActive()) {
			bound.selectedIndicator.setVisibility(View.VISIBLE);
			bound.selectedLines.setVisibility(View.VISIBLE);
		} else {
			bound.selectedIndicator.setVisibility(View.GONE);
			bound.selectedLines.setVisibility(View.GONE);
		}

		// divider styles
		if (!items.get(position).isEnabled() && position > 1 && !items.get(position - 1).isEnabled() && !isBlankAt(position - 1)) {
			bound.divider.setVisibility(View.VISIBLE);
			bound.divider.setBackground(dividerDrawable);
		} else {
			bound.divider.setVisibility(View.GONE);
		}

		// set text
		String text = TextHelper.normalizeLineEndings(items.get(position).getName());

		bound.text.setText(text);

		if (convertView != null) {
			// Each row view gets an id derived from its position through UiHelper.generateId.
			convertView.setId(UiHelper.generateId(1399 + position));
		}

		final View anchor = convertView;

		// A new listener is attached on every bind, so its captured position and anchor match the
		// current row.
		bound.layout.setOnTouchListener(new SwipeGestureListener(getContext()) {

			@Override
			public void onSingleTap() {

				// Computed before selectedHolder is reassigned: tapping the row whose controls are
				// showing only hides them, while tapping another row hides them and reopens them
				// for the new row.
				boolean itemSelected = selectedHolder == bound;

				selectedHolder = bound;

				// With controls not yet bound, the tap only records the selection.
				if(controlsView==null) {
					return;
				}

				if (controlsView.get().getVisibility() != View.VISIBLE) {
					showOverlay();
				} else {
					hideControls();

					// if we've clicked a new item, after hiding old controls, display the new one.
					// but don't show the controls if user has clicked a blank line...

					if (!itemSelected) {
						showOverlay();
					}
				}

			}

			@Override
			public void onSwipeRight() {
				// Swiping right unchecks the row and swiping left checks it; the return value is
				// ignored here.
				setItemChecked(bound.position, false);
			}

			@Override
			public void onSwipeLeft() {
				setItemChecked(bound.position, true);
			}

			/**
			 * Reveals controls
			 */
			private void showOverlay() {

				// A blank row or a missing listener never opens the overlay.
				if (TextHelper.isBlank(selectedHolder.text.getText().toString())) {
					return;
				}

				if (listener == null) {
					return;
				}

				actionsVisible = true;

				Rect r = new Rect();

				if (anchor == null) {
					return;
				}

				anchor.getGlobalVisibleRect(r);

				if (r.height() < AndroidUtils.dpToPx(60)) {
					int[] vis = new int[2];
					int[] cont = new int[2];

					anchor.getLocationOnScreen(vis);
					containerView.get().getLocationOnScreen(cont);
				}

				// The first callback refreshes the edit button and fades the control group in; the
				// second clears actionsVisible.
				new BitmapUtils.BlurTask(KaneApp.appContext, CertificateConfig.renderScript, anchor, controlsView.get(), containerView.get(), 60, () -> {

					// update button state
					updateEditButton(position, controlsView.get());
					controlsGroup.get().startAnimation(fadeAnimation);

					controlsGroup.get().setVisibility(View.VISIBLE);

					return null;
				}, () -> {
					actionsVisible = false;

					return null;
				}, 1.50f, 10, 125, R.color.white_25_percent).execute();
			}
		});


		return convertView;
	}

	/**
	 * View holder cached in each row view's tag; position stays -1 until getView binds it.
	 */
	public static class ItemHolder {
		public ConstraintLayout layout;

		public AppCompatTextView text;

		public View textBackground;

		public ImageButton noteIndicator;

		public ImageButton selectedIndicator;

		public LinearLayout selectedLines;

		public View divider;

		public int position = -1;
	}

	/**
	 * @return whether the checked state of the item changed
	 */
	boolean setItemChecked(final int position, final boolean checked) {

		// Blank rows can't be checked. The count changes only when the state really flips, so a
		// repeated swipe returns false and leaves selectedCount alone.
		DeviceRecord item = items.get(position);

		if (TextHelper.isBlank(item.getName())) {
			return false;
		}

		if (item.isActive() != checked) {
			item.setActive(checked);
			if (checked) {
				selectedCount++;
			} else {
				selectedCount--;
			}

			return true;
		} else {
			return false;
		}

	}

	public void setListener(PrintoutItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Negative positions give false; a position at or past the end throws from the list's get.
	 */
	public boolean isNoteAt(int position) {

		if (position < 0) {
			return false;
		}

		return items.get(position).isEnabled();
	}

	/**
	 * trim removes CR, LF and spaces, so a record holding only "\r\n\r\n" counts as blank;
	 * negative positions give false.
	 */
	public boolean isBlankAt(int position) {

		if (position < 0) {
			return false;
		}

		return items.get(position).getName().trim().length() == 0;
	}

	public boolean isActionsVisible() {
		return actionsVisible;
	}

	void addBlankLineAsync() {

		handler.post(() -> addBlankLine());
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;

		notifyDataSetChanged();
	}

	void addLineAsync(String text, boolean enabled) {

		handler.post(() -> addLine(text, enabled));
	}

	void addNoteLineAsync(String text) {

		handler.post(() -> addNoteLine(text));
	}

	void appendToLastLineAsync(String text, long timeStamp) {

		handler.post(() -> appendToLastLine(text, timeStamp));
	}

	/**
	 * Like the other mutators, this one changes the list on the main thread, where
	 * appendToLastLineAsync posts it. A list emptied by clear() gets the text as a new record.
	 */
	synchronized void appendToLastLine(String text, long timeStamp) {

		// Text joins the last record when this call's timestamp is less than 1500 after the
		// previous call's, and otherwise starts a new record. Example: previous 10000, now 11000
		// gives an append; a following 12600 gives a new record. lastAddTime starts at 0 and is
		// updated either way.
		DeviceRecord lastRecord = items.isEmpty() ? null : items.get(items.size() - 1);

		boolean newFlag = lastRecord != null && (timeStamp - lastAddTime) < 1500;

		lastAddTime = timeStamp;

		if (newFlag) {
			// Extending a record also moves its location's end time to this timestamp.
			lastRecord.getLocation().setEndTime(timeStamp);
			lastRecord.setName(lastRecord.getName() + text);

			if (lastRecord.getLocation().getLocation() == null) {
				lastRecord.getLocation().setLocationIfMissing(null);
			}

			if (!TextHelper.isBlank(text)) {
				hasText = true;
			}

		} else {
			items.add(new DeviceRecord("\r\n" + text, false, false, LocationTracker.getGpsPack()));

			if (!TextHelper.isBlank(text)) {
				hasText = true;
			}
		}

		notifyDataSetChanged();
	}

	void hideControls() {
		// bindControls must have run first, because the weak references are dereferenced without
		// checks.
		hideControlsAnimated(125);
	}

	void hideControlsAnimated(int duration) {
		// The group vanishes at once, while the outer controls view fades over duration and is
		// hidden when the fade ends.
		actionsVisible = false;

		controlsGroup.get().setEnabled(false);
		fadeOutView(controlsView.get(), duration);
		controlsGroup.get().setVisibility(View.GONE);

	}

	public boolean hasSelection() {
		return selectedCount > 0;
	}

	/**
	 * Going from the end keeps the lower indices still queued valid, since removeItemAt only
	 * deletes at and after its own position.
	 */
	void deleteSelected() {

		// iterate backwards
		for (int idx = items.size() - 1; idx >= 0; idx--) {

			if (items.get(idx).isActive()) {

				// removal (and the selection count update) happens on the handler thread
				removeItemAsync(idx);
			}
		}
	}

	void removeItemAsync(int position) {

		handler.post(() -> removeItemAt(position));
	}

	/**
	 * Looks up the overlay views by the ids given to the constructor and wires each control button
	 * the overlay contains. The views are held weakly, so get may return null once they are gone.
	 * This must run before any tap can show or hide controls.
	 */
	public void bindControls(View parentView) {

		this.controlsView = new WeakReference<>(parentView.findViewById(controlsId));
		this.controlsGroup = new WeakReference<>(parentView.findViewById(groupId));

		this.containerView = new WeakReference<>(parentView.findViewById(containerId));

		if (this.controlsView != null) {
			ImageToggleView editButton;

			editButton = this.controlsView.get().findViewById(R.id.controls_item_edit_note);
			if (editButton != null) {
				editButton.setOnClickListener(this::onEditNoteClick);
			}

			editButton = this.controlsView.get().findViewById(R.id.controls_item_copy);
			if (editButton != null) {
				editButton.setOnClickListener(this::onCopyClick);
			}

			editButton = this.controlsView.get().findViewById(R.id.controls_item_mark);
			if (editButton != null) {
				editButton.setOnClickListener(this::onMarkClick);
			}

			editButton = this.controlsView.get().findViewById(R.id.controls_item_delete);
			if (editButton != null) {
				editButton.setOnClickListener(this::onDeleteClick);
			}

			editButton = this.controlsView.get().findViewById(R.id.controls_item_save);
			if (editButton != null) {
				editButton.setOnClickListener(this::onSaveClick);
			}

			editButton = this.controlsView.get().findViewById(R.id.controls_item_details);
			if (editButton != null) {
				editButton.setOnClickListener(this::onDetailsClick);
			}
		}
	}

	public DeviceRecord[] getItems() {

		// Copies the shared list into a new array, so callers can't change the list through it.
		DeviceRecord[] items = new DeviceRecord[PrintoutAdapter.items.size()];

		PrintoutAdapter.items.toArray(items);

		return items;
	}

	@Override
	public DeviceRecord getItem(int index) {

		// Out-of-range indices give null instead of throwing, which updateEditButton relies on.
		if (index < 0 || index >= items.size()) {
			return null;
		}

		return items.get(index);
	}

	/**
	 * Formats: 0 writes every name; 1 does the same but prefixes notes with the label_note string;
	 * 2 is 1 plus a number before each record with text, followed after four CRLFs by a numbered
	 * list of each such record's detailed location. 3 and 4 are 1 and 2 limited to checked
	 * records. Unknown formats and whitespace-only results give an empty string.
	 */
	public String buildExportText(int exportFormat) {

		int idx = 0;

		StringBuilder exportText = new StringBuilder();

		StringBuilder exportNotesText = new StringBuilder();

		int numberCounter = 1;

		switch (exportFormat) {
			case 0:

				for (DeviceRecord item : items) {

					if (idx == 0) {
						// Only the record at list index 0 goes through stripStart. In formats 3 and 4
						// this means the list's first record, not the first one exported.
						exportText.append(StringUtils.stripStart(item.getName(), null));
						exportText.append("\r\n");
						idx = 1;
					} else {
						exportText.append(item.getName());
						exportText.append("\r\n");
					}

				}

				break;

			case 1:

				// stripStart with null strips leading whitespace, so record 0 loses the CRLF that
				// every record begins with.
				while (idx < items.size()) {

					if (items.get(idx).isEnabled()) {
						if (idx == 0) {
							exportText.append(KaneApp.appContext.getString(R.string.label_note));
							exportText.append(StringUtils.stripStart(items.get(idx).getName(), null));
							exportText.append("\r\n");
						} else {
							exportText.append(KaneApp.appContext.getString(R.string.label_note));
							exportText.append(items.get(idx).getName());
							exportText.append("\r\n");
						}
					} else {
						if (idx == 0) {
							exportText.append(StringUtils.stripStart(items.get(idx).getName(), null));
							exportText.append("\r\n");
						} else {
							exportText.append(items.get(idx).getName());
							exportText.append("\r\n");
						}
					}

					idx++;
				}

				break;

			case 2:

				while (idx < items.size()) {

					// number every entry that has content
					if (items.get(idx).getName().trim().length() > 0) {
						exportNotesText.append(numberCounter);
						exportNotesText.append(") ");
						exportNotesText.append(items.get(idx).getLocation().describeDetailed(", "));
						exportNotesText.append("\r\n");

						exportText.append("\r\n");
						exportText.append("\r\n");

						exportText.append(numberCounter);
						exportText.append(") ");
						exportText.append("\r\n");

						numberCounter++;
					}

					if (items.get(idx).isEnabled()) {
						if (idx == 0) {
							exportText.append(KaneApp.appContext.getString(R.string.label_note));
							exportText.append(StringUtils.stripStart(items.get(idx).getName(), null));
							exportText.append("\r\n");
						} else {
							exportText.append(KaneApp.appContext.getString(R.string.label_note));
							exportText.append(items.get(idx).getName());
							exportText.append("\r\n");
						}
					} else {
						if (idx == 0) {
							exportText.append(StringUtils.stripStart(items.get(idx).getName(), null));
							exportText.append("\r\n");
						} else {
							exportText.append(items.get(idx).getName());
							exportText.append("\r\n");
						}
					}

					idx++;
				}

				exportText.append("\r\n");
				exportText.append("\r\n");
				exportText.append("\r\n");
				exportText.append("\r\n");

				exportText.append(exportNotesText.toString());

				break;

			case 3:

				while (idx < items.size()) {

					// Only checked records are written; unchecked ones are skipped with no
					// separator.
					if (items.get(idx).isActive()) {

						if (items.get(idx).isEnabled()) {
							if (idx == 0) {
								exportText.append(KaneApp.appContext.getString(R.string.label_note));
								exportText.append(StringUtils.stripStart(items.get(idx).getName(), null));
								exportText.append("\r\n");
							} else {
								exportText.append(KaneApp.appContext.getString(R.string.label_note));
								exportText.append(items.get(idx).getName());
								exportText.append("\r\n");
							}
						} else {
							if (idx == 0) {
								exportText.append(StringUtils.stripStart(items.get(idx).getName(), null));
								exportText.append("\r\n");
							} else {
								exportText.append(items.get(idx).getName());
								exportText.append("\r\n");
							}
						}
					}

					idx++;
				}

				break;

			case 4:

				while (idx < items.size()) {

					if (items.get(idx).isActive()) {

						if (items.get(idx).getName().trim().length() > 0) {
							exportNotesText.append(numberCounter);
							exportNotesText.append(") ");
							exportNotesText.append(items.get(idx).getLocation().describeDetailed(", "));
							exportNotesText.append("\r\n");

							exportText.append("\r\n");
							exportText.append("\r\n");

							exportText.append(numberCounter);
							exportText.append(") ");
							exportText.append("\r\n");

							numberCounter++;
						}


						if (items.get(idx).isEnabled()) {
							if (idx == 0) {
								exportText.append(KaneApp.appContext.getString(R.string.label_note));
								exportText.append(StringUtils.stripStart(items.get(idx).getName(), null));
								exportText.append("\r\n");
							} else {
								exportText.append(KaneApp.appContext.getString(R.string.label_note));
								exportText.append(items.get(idx).getName());
								exportText.append("\r\n");
							}
						} else {
							if (idx == 0) {
								exportText.append(StringUtils.stripStart(items.get(idx).getName(), null));
								exportText.append("\r\n");
							} else {
								exportText.append(items.get(idx).getName());
								exportText.append("\r\n");
							}
						}
					}

					idx++;
				}

				exportText.append("\r\n");
				exportText.append("\r\n");
				exportText.append("\r\n");
				exportText.append("\r\n");

				exportText.append(exportNotesText.toString());

				break;

			default:
				return "";
		}

		if (TextHelper.isBlank(exportText.toString())) {
			return "";
		} else {
			return exportText.toString();
		}
	}

	public boolean hasLocations() {

		for (DeviceRecord item : items) {

			// A record counts only if it has a GPS pack and that pack holds a location.
			if (item.getLocation() != null && item.getLocation().getLocation() != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Must run off the main thread, and throws otherwise. Only a non-empty list replaces the
	 * contents. Null, empty, IOException or JSON of another shape leaves the list unchanged and
	 * returns false.
	 */
	boolean readFromFile(File snapshotFile) {

		if (ThreadCheck.isOnMainThread()) {
			throw new IllegalStateException("You cannot read-in the printout json file on the main UI thread.  Move this to another thread using either a Handler or Executor.");
		}

		// The GPS adapter is registered so the GPSPack in each record can be parsed; toJson builds
		// the same adapter for writing.
		Moshi.Builder config = new Moshi.Builder();
		config.add(new GPSPack.GPSJsonAdapter());

		JsonAdapter jsonAdapter = config.build().adapter(Types.newParameterizedType(List.class, DeviceRecord.class));

		try (Source fileSource = Okio.source(snapshotFile); BufferedSource bufferedSource = Okio.buffer(fileSource)) {

			ArrayList list = (ArrayList<DeviceRecord>) jsonAdapter.fromJson(bufferedSource);

			if (list != null && list.size() > 0) {

				// The list is swapped in on the main thread; this thread only parses.
				handler.post(() -> replaceItems(list));

				return true;
			}

		} catch (IOException | JsonDataException ex) {
			// unreadable file: fall through to the empty result
		}

		// On every failure path loading is still marked finished, and a refresh is posted to the
		// main thread.
		PrintoutManager.INSTANCE.stopLoading();

		handler.post(this::notifyDataSetChanged);

		return false;
	}

	public boolean hasContent() {
		return hasText;
	}

	@Override
	public void clear() {
		// Empties the shared static list through ArrayAdapter, then queues a blank placeholder, so
		// the list stays empty until that post runs.
		super.clear();

		hasText = false;

		addBlankIfEmpty();
	}

	void updateItemTextAsync(int position, String s) {

		if (handler == null) {
			return;
		}

		handler.post(() -> updateItemText(position, s));
	}

	/**
	 * Must run off the main thread, and throws otherwise. It writes the shared list as it stood
	 * when the write began.
	 */
	String toJson() {

		if (ThreadCheck.isOnMainThread()) {
			throw new IllegalStateException("You cannot write-out the printout json file on the main UI thread.  Move this to another thread using either a Handler or Executor.");
		}

		Moshi.Builder config = new Moshi.Builder();
		config.add(new GPSPack.GPSJsonAdapter());

		JsonAdapter jsonAdapter = config.build().adapter(Types.newParameterizedType(List.class, DeviceRecord.class));

		return jsonAdapter.toJson(items);
	}

	public void addBlankIfEmpty() {

		if (items.size() == 0) {
			// Once addLine adds its CRLF the placeholder is a plain record of three CRLFs; it is
			// blank, so hasText stays false.
			addLineAsync("\r\n\r\n", false);
		}
	}

}
