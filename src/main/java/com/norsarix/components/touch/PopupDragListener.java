/*
 * Moves or resizes a PopupWindow from the touch events of the view it listens to. With one finger
 * down, ACTION_DOWN records a start point and each ACTION_MOVE that has moved more than half the
 * touch slop since the previous move repositions the popup by the raw screen position minus that
 * start point. When zoom is allowed and a second finger lands more than 10 pixels from the first,
 * zoom mode takes over. Zoom mode scales the popup's size at that moment by the ratio of the
 * current finger span to the starting span, clamped between the popup's size at construction and
 * the anchor view's size. Lifting the last finger or a cancel sets the mode to none.
 */
package com.norsarix.components.touch;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

/**
 * Handles both dragging a popup window around and scaling the popup window using pinch gestures. Dragging and scaling are mutually exclusive. Dragging happens when a single finger is down. Scaling
 * happens when two fingers are down
 */
public class PopupDragListener implements View.OnTouchListener {
	/**
	 * Keyed by pointer id: set true on each down, removed on each pointer up, and emptied when a
	 * gesture starts or ends.
	 */
	private final SparseBooleanArray pointerDown;
	private final PopupWindow popup;
	/**
	 * Scaled touch slop in pixels from ViewConfiguration; half of it is the per-move threshold for
	 * a drag step.
	 */
	private final int touchSlop;
	/**
	 * Lower bound for zooming, taken from the popup's size at construction, so pinching can never
	 * shrink it below its initial size.
	 */
	private final int minWidth;
	private final int minHeight;
	private final float density;
	private boolean allowZoom;
	/**
	 * -1 means no pointer is being followed; ACTION_DOWN sets it to the first pointer.
	 */
	private int activePointerId = -1;
	private float startRawX;
	private float startRawY;
	private float currentX;
	private float currentY;
	private float lastX;
	private float lastY;
	/**
	 * Changed by ACTION_DOWN (drag), a wide enough ACTION_POINTER_DOWN (zoom) and ACTION_UP or
	 * ACTION_CANCEL (none).
	 */
	private int mode = MODE_DRAG;

	private final PointF midpoint = new PointF();
	/**
	 * startSpan is the finger distance when the second finger lands; scale keeps its last value
	 * between gestures because nothing resets it.
	 */
	private float startSpan = 1.0f;
	private float scale = 1.0f;
	/**
	 * Filled with the popup content view's screen position at zoom start and passed as x and y to
	 * every zoom update.
	 */
	private final int[] anchorLocation = new int[2];
	private int startPopupHeight = 1;
	private int startPopupWidth = 1;
	/**
	 * Upper bounds read from the anchor once at construction. If the anchor has no size yet, both
	 * are 0; a zoomed width then clamps to 0 and then back up to minWidth, so the popup stays at
	 * its initial size.
	 */
	private final int maxHeight;
	private final int maxWidth;

	private final static int MODE_NONE = 0;
	private final static int MODE_DRAG = 1;
	private final static int MODE_ZOOM = 2;

	/**
	 * All bounds are captured here, so later size changes of the anchor or popup do not change the
	 * zoom limits.
	 */
	public PopupDragListener(final PopupWindow popUpWindow, final Context context, final View anchor, final boolean allow) {
		popup = popUpWindow;
		allowZoom = allow;
		pointerDown = new SparseBooleanArray();
		final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
		touchSlop = viewConfiguration.getScaledTouchSlop();
		maxWidth = anchor.getWidth();
		maxHeight = anchor.getHeight();
		currentX = 0.0f;
		currentY = 0.0f;
		lastX = 0.0f;
		lastY = 0.0f;
		minWidth = popUpWindow.getWidth();
		minHeight = popUpWindow.getHeight();
		density = context.getResources().getDisplayMetrics().density;
	}

	private void clearPointers() {
		pointerDown.clear();
	}

	/**
	 * Averages pointer indices 0 and 1, so the event must hold at least two pointers; for example
	 * (100,200) and (300,400) give (200,300).
	 */
	private void computeMidpoint(final PointF out, final MotionEvent event) {
		final float x = (event.getX(0) + event.getX(1)) / 2.0f;
		final float y = (event.getY(0) + event.getY(1)) / 2.0f;
		out.set(x, y);
	}

	/**
	 * Euclidean distance between pointer indices 0 and 1; for example (0,0) and (30,40) give 50.
	 */
	private float pointerSpan(final MotionEvent event) {
		final float xDiff = event.getX(0) - event.getX(1);
		final float yDiff = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// For pointer down and pointer up actions, this is the index of the finger that changed.
		final int index = event.getActionIndex();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				clearPointers();
				activePointerId = -1;
				mode = MODE_NONE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				final int pointerId = event.getPointerId(index);
				pointerDown.put(pointerId, true);
				if (allowZoom) {
					startSpan = pointerSpan(event);
					// A second finger 10 pixels or closer leaves the mode unchanged. Because
					// startSpan is later the divisor for scale, this check also keeps it away from
					// zero.
					if (startSpan > 10) {
						computeMidpoint(midpoint, event);
						mode = MODE_ZOOM;
						// The position is recorded so each zoom update keeps the popup at the spot
						// where the pinch began.
						popup.getContentView().getLocationOnScreen(anchorLocation);
						startPopupWidth = popup.getWidth();
						startPopupHeight = popup.getHeight();
					}
				}
				// Consumes the event so later pointer events of this gesture keep arriving.
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				final int pointerId1 = event.getPointerId(index);
				pointerDown.delete(pointerId1);
				// If the followed finger lifts, the other of indices 0 and 1 becomes the followed
				// one. Its last position is reseeded so the next delta does not jump.
				if (pointerId1 == activePointerId) {
					// This is our active pointer going up. Choose a new
					// active pointer and adjust accordingly.
					final int newPointerIndex = index == 0 ? 1 : 0;
					lastX = event.getX(newPointerIndex);
					lastY = event.getY(newPointerIndex);
					activePointerId = event.getPointerId(newPointerIndex);
				}
				break;
			case MotionEvent.ACTION_DOWN:
				mode = MODE_DRAG;
				clearPointers();
				// A fresh gesture starts: old pointers are dropped and the first finger is
				// recorded.
				pointerDown.put(event.getPointerId(0), true);
				lastX = event.getX(index);
				lastY = event.getY(index);
				//store the initial position for when we are non resizing only
				startRawX = lastX;
				startRawY = lastY;
				activePointerId = event.getPointerId(0);
				// The click is reported at the start of every gesture, before any drag.
				v.performClick();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mode == MODE_DRAG) {
					final int activeIndex = event.findPointerIndex(activePointerId);
					currentX = event.getX(activeIndex);
					currentY = event.getY(activeIndex);
					final float deltaX = currentX - lastX;
					final float deltaY = currentY - lastY;
					final float diffX = event.getRawX() - startRawX;
					final float diffY = event.getRawY() - startRawY;
					// With a slop of 16 the finger must move more than 8 pixels on either axis
					// since the previous move. Because lastX and lastY are updated on every move,
					// steps of 5 pixels each never move the popup.
					if (Math.abs(deltaX) > touchSlop * 0.5 || Math.abs(deltaY) > touchSlop * 0.5) {
						// Width and height of -1 tell PopupWindow.update to keep the current size.
						popup.update((int) diffX, (int) diffY, -1, -1);
					}
					lastX = currentX;
					lastY = currentY;
				} else if (mode == MODE_ZOOM && event.getPointerCount() >= 2) {
					final float span = pointerSpan(event);
					// Spans of 10 dp or less keep the previous scale. For example, with startSpan
					// 100, a span of 150 gives scale 1.5, so a width of 200 becomes 300 before
					// clamping.
					if (span > 10 * density) {
						scale = span / startSpan;
					}
					float newHeight = startPopupHeight * scale;
					// The maximum is applied first and the minimum second, so the minimum wins
					// when it exceeds the maximum.
					newHeight = newHeight > maxHeight ? maxHeight : newHeight;
					newHeight = newHeight < minHeight ? minHeight : newHeight;
					float newWidth = startPopupWidth * scale;
					newWidth = newWidth > maxWidth ? maxWidth : newWidth;
					newWidth = newWidth < minWidth ? minWidth : newWidth;
					popup.update(anchorLocation[0], anchorLocation[1], (int) newWidth, (int) newHeight);
				}
				break;
		}
		// Up, cancel, pointer up and move events are reported as not consumed.
		return false;
	}
}
