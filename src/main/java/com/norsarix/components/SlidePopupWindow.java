/*
 * Shows a non-focusable popup with a title and a close button that can be dragged through a
 * PopupDragListener on its content view. Each call to dismiss, from the close button or elsewhere,
 * first closes the window and then tells each registered DismissListener.
 */
package com.norsarix.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norsarix.CertificateConfig;
import com.norsarix.components.touch.PopupDragListener;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.R;
import com.norsarix.util.AndroidUtils;

import java.util.ArrayList;

public class SlidePopupWindow extends PopupWindow {
	private final View contentView;
	private final TextView titleView;
	private final PopupDragListener touchListener;

	/**
	 * Notified in list order on dismiss; null entries are skipped.
	 */
	private final ArrayList<DismissListener> listeners = new ArrayList<>();

	@SuppressLint("InflateParams")
	public SlidePopupWindow(Context c, long closeTime, View anchor) {
		super(c);

		LayoutInflater ll = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = ll.inflate(R.layout.popup_live_reading, null, false);

		setContentView(contentView);
		// The size is given in dp and converted to pixels, 350 by 250.
		setWidth(AndroidUtils.dpToPx(350));
		setHeight(AndroidUtils.dpToPx(250));

		// we can handle touches!
		touchListener = new PopupDragListener(this, c, anchor, true);
		contentView.setOnTouchListener(touchListener);
		// Touches outside do not reach the popup, and it takes no focus, so the window behind
		// keeps input.
		setOutsideTouchable(false);
		setFocusable(false);
		// popup show in and away from top and left sides
		setAnimationStyle(R.style.KaneStyleAnimationPopup_TopLeft);

		ImageToggleView close = contentView.findViewById(R.id.imageButton_close);
		close.setOnClickListener(this::onCloseClicked);

		titleView = contentView.findViewById(R.id.banner_title);
		// The title starts empty and is set later by callers through titleView.
		titleView.setText("");
		final CertificateConfig cc = CertificateConfig.INSTANCE;
		if (cc.initialized) {
			titleView.setTypeface(cc.boldTypeface, Typeface.NORMAL);
		}
	}

	private void onCloseClicked(View v) {
		dismiss();
	}

	public void removeListener(DismissListener dl) {
		listeners.remove(dl);
	}

	@Override
	public void dismiss() {
		// Listeners run after the window is closed. Calling removeListener from onDismissed would
		// change the list while it is being iterated.
		super.dismiss();

		for (DismissListener dl : listeners) {
			if (dl != null) {
				dl.onDismissed(this);
			}
		}
	}

	public interface DismissListener {
		void onDismissed(SlidePopupWindow src);
	}
}
