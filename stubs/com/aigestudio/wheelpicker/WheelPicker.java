// Stand-in for WheelPicker (cn.aigestudio.wheelpicker:WheelPicker, not served): a vertical wheel
// of text items that the user scrolls and flings; it settles with one item in the middle, the
// current item. Only the members the app calls are here.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_DRAGGING = 1;
	private static final int SCROLL_STATE_SCROLLING = 2;
	/** Items shown above and below the current one. */
	private static final int HALF_VISIBLE = 2;

	public interface OnWheelChangeListener {
		void onWheelScrolled(int offset);

		void onWheelSelected(int position);

		void onWheelScrollStateChanged(int state);
	}

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final OverScroller scroller;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private final int touchSlop;
	private final int itemHeight;
	private List<?> data = new ArrayList<>();
	private OnWheelChangeListener listener;
	private VelocityTracker velocityTracker;
	/** Scroll offset in pixels: item i is in the middle at offset i * itemHeight. */
	private int offset;
	private int currentPosition;
	private float lastY;
	private float downY;
	private boolean dragging;
	private int state = SCROLL_STATE_IDLE;

	public WheelPicker(Context context) {
		this(context, null);
	}

	/**
	 * The attribute set is handed only to View, and none of the picker's own styled attributes are
	 * read. Item text size, line colour, item height and the five visible items are fixed in this
	 * stub, unlike the library, which reads its wheel attributes from XML.
	 */
	public WheelPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		textPaint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(density);
		itemHeight = (int) (40 * density);
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
	}

	public void setData(List<?> data) {
		this.data = data;
		scroller.forceFinished(true);
		currentPosition = Math.max(0, Math.min(currentPosition, data.size() - 1));
		offset = currentPosition * itemHeight;
		requestLayout();
		invalidate();
	}

	public List<?> getData() {
		return data;
	}

	public int getCurrentItemPosition() {
		return currentPosition;
	}

	public void setOnWheelChangeListener(OnWheelChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float widest = 0;
		for (Object item : data) {
			widest = Math.max(widest, textPaint.measureText(String.valueOf(item)));
		}
		int width = (int) widest + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * (2 * HALF_VISIBLE + 1) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centreX = getWidth() / 2f;
		float centreY = getHeight() / 2f;
		float textOffset = (textPaint.descent() + textPaint.ascent()) / 2f;
		int first = offset / itemHeight - HALF_VISIBLE - 1;
		for (int i = Math.max(0, first); i < data.size() && i <= first + 2 * HALF_VISIBLE + 2; i++) {
			float y = centreY + i * itemHeight - offset;
			float distance = Math.min(1f, Math.abs(y - centreY) / (itemHeight * (HALF_VISIBLE + 1)));
			textPaint.setColor(i == currentPosition && state == SCROLL_STATE_IDLE ? Color.BLACK : Color.DKGRAY);
			textPaint.setAlpha((int) (255 * (1 - distance * 0.8f)));
			canvas.drawText(String.valueOf(data.get(i)), centreX, y - textOffset, textPaint);
		}
		canvas.drawLine(0, centreY - itemHeight / 2f, getWidth(), centreY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centreY + itemHeight / 2f, getWidth(), centreY + itemHeight / 2f, linePaint);
	}

	private int maxOffset() {
		return Math.max(0, data.size() - 1) * itemHeight;
	}

	private void setState(int newState) {
		if (state != newState) {
			state = newState;
			if (listener != null) {
				listener.onWheelScrollStateChanged(newState);
			}
		}
	}

	private void scrollToOffset(int newOffset) {
		newOffset = Math.max(0, Math.min(newOffset, maxOffset()));
		if (newOffset != offset) {
			offset = newOffset;
			if (listener != null) {
				listener.onWheelScrolled(offset);
			}
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (data.isEmpty()) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				getParent().requestDisallowInterceptTouchEvent(true);
				scroller.forceFinished(true);
				lastY = downY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
					dragging = true;
					setState(SCROLL_STATE_DRAGGING);
				}
				if (dragging) {
					scrollToOffset(offset + (int) (lastY - event.getY()));
					lastY = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				float velocity = velocityTracker.getYVelocity();
				if (dragging && Math.abs(velocity) > minFlingVelocity) {
					scroller.fling(0, offset, 0, (int) -velocity, 0, 0, 0, maxOffset());
					// The fling ends on an item.
					int end = Math.round(scroller.getFinalY() / (float) itemHeight) * itemHeight;
					scroller.setFinalY(end);
				} else if (dragging) {
					settle();
				} else {
					// A tap above or below the middle moves to that item.
					int steps = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
					scroller.startScroll(0, offset, 0, (currentPosition + steps) * itemHeight - offset);
					performClick();
				}
				setState(SCROLL_STATE_SCROLLING);
				recycleTracker();
				postInvalidateOnAnimation();
				return true;
			case MotionEvent.ACTION_CANCEL:
				recycleTracker();
				settle();
				setState(SCROLL_STATE_SCROLLING);
				postInvalidateOnAnimation();
				return true;
			default:
				return true;
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	private void recycleTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void settle() {
		int target = Math.round(offset / (float) itemHeight) * itemHeight;
		target = Math.max(0, Math.min(target, maxOffset()));
		scroller.startScroll(0, offset, 0, target - offset);
	}

	@Override
	public void computeScroll() {
		if (state != SCROLL_STATE_SCROLLING) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			scrollToOffset(scroller.getCurrY());
			postInvalidateOnAnimation();
		} else {
			scrollToOffset(scroller.getFinalY());
			int position = Math.max(0, Math.min(Math.round(offset / (float) itemHeight), data.size() - 1));
			setState(SCROLL_STATE_IDLE);
			if (position != currentPosition) {
				currentPosition = position;
				if (listener != null) {
					listener.onWheelSelected(position);
				}
			}
			invalidate();
		}
	}
}
