package com.norsarix.components;

import android.view.View;
import android.widget.AbsListView;

/**
 * List scroll listener that calls onHide when the list is scrolled down (content moves up) and
 * onShow when it is scrolled back up, once per change of direction. Scroll state changes are
 * passed on to onScrollState.
 */
public abstract class ScrollListener implements AbsListView.OnScrollListener {
	private int lastFirstItem = -1;
	private int lastTop;
	private boolean shown = true;

	protected abstract void onHide();

	protected abstract void onShow();

	protected abstract void onScrollState(AbsListView view, int scrollState);

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		onScrollState(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		View first = view.getChildCount() > 0 ? view.getChildAt(0) : null;
		int top = first != null ? first.getTop() : 0;

		if (lastFirstItem >= 0) {
			boolean down;
			if (firstVisibleItem != lastFirstItem) {
				down = firstVisibleItem > lastFirstItem;
			} else if (top != lastTop) {
				down = top < lastTop;
			} else {
				return;
			}

			if (down && shown) {
				shown = false;
				onHide();
			} else if (!down && !shown) {
				shown = true;
				onShow();
			}
		}
		lastFirstItem = firstVisibleItem;
		lastTop = top;
	}
}
