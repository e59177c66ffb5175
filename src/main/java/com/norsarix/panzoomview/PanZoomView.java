/*
 * A ViewGroup that hosts one child and lets the user pan it with one finger and zoom it by
 * pinching, by a quick second tap followed by a vertical drag, or back to the fitted view with a
 * triple tap. One Matrix holds the current scale and translation: onLayout fits the child into the
 * view once, onTouchEvent rebuilds the matrix from a snapshot taken at gesture start, and
 * dispatchDraw applies its scale and translation to the canvas before drawing the child. Incoming
 * touches are mapped through the inverse matrix, so the child sees its own unscaled coordinates.
 * Zoom and pan changes are pushed to the registered TransformListener objects.
 */
package com.norsarix.panzoomview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PanZoomView extends ViewGroup {
	private static final byte NONE = 0;
	private static final byte DRAG = 1;
	private static final byte ZOOM = 2;
	/**
	 * Longest gap in milliseconds between two down events for them to count as consecutive taps.
	 */
	private static final long SLOP_TIME = 300L;

	private final float density;
	private ArrayList<TransformListener> transformListeners;
	/**
	 * Committed zoom; a gesture in progress multiplies it by pendingZoom, and the product is
	 * stored only when a finger lifts.
	 */
	private float currentZoom;
	private float maxZoom = 2.0f;
	private float minZoom = 0.5f;
	private float measuredHeight;
	private float measuredWidth;
	/**
	 * Committed pan offsets; a drag in progress adds dragX and dragY on top until the finger
	 * lifts.
	 */
	private float translationX;
	private float translationY;
	private float startZoom;
	/**
	 * Pan limits at zoom 1, set to half the child's measured size each way and multiplied by
	 * currentZoom when a drag is checked.
	 */
	private float minTranslateX;
	private float minTranslateY;
	private float maxTranslateX;
	private float maxTranslateY;
	private boolean interceptEnabled;
	private View child;
	private boolean debugEnabled;
	private TextPaint textPaint;
	private Paint errorBackgroundPaint;
	private Paint infoPaint;
	private Paint borderPaint;
	private Rect contentRect;
	private String paddingInfo;
	private String sizeInfo;
	private byte touchMode = NONE;
	/**
	 * matrix maps content to view and inverseMatrix is its inverse, so each change to matrix is
	 * followed by invert before the next touch is mapped; savedMatrix is the snapshot each move
	 * restores before applying the gesture's whole offset or scale.
	 */
	private Matrix matrix = new Matrix();
	private Matrix inverseMatrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	int tapCount = 0;
	float dragX = 0f;
	float dragY = 0f;
	/**
	 * pendingZoom is the factor of the zoom gesture in progress relative to currentZoom; baseZoom
	 * is the fit scale while fitContent runs and ends at 1.
	 */
	float pendingZoom;
	float baseZoom;
	float initialX;
	float initialY;
	private PointF downPoint = new PointF();
	private PointF midPoint = new PointF();
	private float startSpan = 1f;
	private float[] startPointers = null;
	private long lastTapTime = 0L;
	/**
	 * Makes the child be fitted only once; resetMatrix clears it so the next layout fits the child
	 * again.
	 */
	private boolean fitted = false;
	private boolean preZoomedIn = false;
	/**
	 * Reused two-element buffers for one touch point; mapPoints overwrites them in place.
	 */
	private float[] rawTouch = new float[2];
	private float[] mappedTouch = new float[2];
	private float[] matrixValues = new float[9];

	public PanZoomView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		translationX = 0f;
		translationY = 0f;
		minTranslateX = 0f;
		minTranslateY = 0f;
		maxTranslateX = 0f;
		maxTranslateY = 0f;
		interceptEnabled = true;
		debugEnabled = false;
		// Initialize all final values
		density = getResources().getDisplayMetrics().density;
		init(context, attrs);
	}

	private void init(final Context context, final AttributeSet attrs) {
		// Attribute initialization
		final TypedArray attributes = context.obtainStyledAttributes(attrs, PanZoomStyleable.styleableIds, 0, 0);
		if (null != attributes) {
			debugEnabled = attributes.getBoolean(PanZoomStyleable.debugIndex, false);
			// startZoom defaults to 1 and must be read before resetMatrix, which copies it into
			// currentZoom and pendingZoom.
			startZoom = attributes.getFloat(PanZoomStyleable.startZoomIndex, 1f);
			attributes.recycle();
		}
		transformListeners = new ArrayList<>();
		resetMatrix();
		updateDebugInfo();
		initPaints();
		// Throws IllegalArgumentException from the constructor if more than one child is already
		// present.
		if (getChildCount() > 1) {
			throwError("There can only be one child view in " + getClass().getName());
		}
		final ViewConfiguration vc = ViewConfiguration.get(context);
		final int touchSlop = vc.getScaledTouchSlop();
	}

	private void updateDebugInfo() {
		// The strings are built only for debug or the layout editor, and sizeInfo reflects the
		// measured size at the time of the call, so it is rebuilt from onSizeChanged and during
		// drags.
		if (debugEnabled || isInEditMode()) {
			paddingInfo = " Padding: " + String.valueOf(getPaddingLeft()) + "," + String.valueOf(getPaddingTop()) + "," +
					String.valueOf(getPaddingRight()) + "," + String.valueOf(getPaddingBottom());
			sizeInfo = " WxH: " + String.valueOf(getMeasuredWidth()) + "x" + String.valueOf(getMeasuredHeight());
		}
	}

	private static void throwError(final String msg) {
		throw new IllegalArgumentException(msg + ". ");
	}

	/**
	 * Under AT_MOST the smaller of content and spec wins, falling back to the spec when that is
	 * zero: content 0 under AT_MOST 800 gives 800, content 300 gives 300.
	 */
	private int measureHeight(final int contentHeight, final int measureSpec) {
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		int height;

		switch (specMode) {
			case MeasureSpec.UNSPECIFIED:
				// No constraint; use the spec's size
				height = specSize;
				break;
			case MeasureSpec.AT_MOST:
				// Child can be as big as it wants up to the specSize
				height = Math.min(contentHeight, specSize);
				if (0 == height) {
					height = specSize;
				}
				break;
			case MeasureSpec.EXACTLY:
			default:
				// Child must be this specific size
				height = specSize;
				break;
		}

		if (height < contentHeight) {
			Log.e("PZV", "The view is too small height-wise and content may be chopped");
		}
		return height;
	}

	/**
	 * Same rules as measureHeight, for the horizontal axis.
	 */
	private int measureWidth(final int contentWidth, final int measureSpec) {
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		int width;

		switch (specMode) {
			case MeasureSpec.UNSPECIFIED:
				// No constraint; use the spec's size
				width = specSize;
				break;
			case MeasureSpec.AT_MOST:
				// Child can be as big as it wants up to the specSize
				width = Math.min(contentWidth, specSize);
				if (0 == width) {
					width = specSize;
				}
				break;
			case MeasureSpec.EXACTLY:
			default:
				// Child must be this specific size
				width = specSize;
				break;
		}

		if (width < contentWidth) {
			Log.e("PZV", "The view is too small width-wise and content may be chopped");
		}
		return width;
	}

	/**
	 * Reads pointers 0 and 1, so the event must carry at least two pointers.
	 */
	private void midpoint(final PointF point, final MotionEvent event) {
		final float x = event.getX(0) + event.getX(1);
		final float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Distance between the first two pointers, used as the pinch span; pointers at (0,0) and
	 * (30,40) give 50.
	 */
	private float spacing(final MotionEvent event) {
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private float angle(final MotionEvent event) {
		final double delta_x = (event.getX(0) - event.getX(1));
		final double delta_y = (event.getY(0) - event.getY(1));
		final double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Maps in place through matrix, content to view, and returns the same array.
	 */
	private float[] mapToContent(final float[] events) {
		matrix.mapPoints(events);
		return events;
	}

	/**
	 * Maps in place through inverseMatrix, turning view coordinates into the child's unscaled
	 * coordinates.
	 */
	private float[] mapToView(final float[] events) {
		inverseMatrix.mapPoints(events);
		return events;
	}


	/**
	 * Called from onLayout; only while not fitted does it fit the first child and set the pan
	 * limits, so a 600x400 child allows ±300 horizontally and ±200 vertically at zoom 1.
	 */
	private void updateChildBounds() {
		if (getChildCount() > 0) {
			if (!fitted) {
				child = getChildAt(0);
				fitContent(child.getWidth(), child.getHeight(), measuredWidth, measuredHeight);
				maxTranslateX = child.getMeasuredWidth() * 0.5f;
				maxTranslateY = child.getMeasuredHeight() * 0.5f;
				minTranslateX = -child.getMeasuredWidth() * 0.5f;
				minTranslateY = -child.getMeasuredHeight() * 0.5f;
			}
		}
	}

	/**
	 * Returns all three matrices to identity, clears the committed pan and restores startZoom;
	 * clearing fitted makes the next layout refit the child.
	 */
	private void resetMatrix() {
		float[] identity = new float[]{
				1f, 0f, 0f,
				0f, 1f, 0f,
				0f, 0f, 1f};
		matrix.setValues(identity);
		matrix.invert(inverseMatrix);
		savedMatrix.setValues(identity);
		fitted = false;
		translationX = 0f;
		translationY = 0f;
		currentZoom = pendingZoom = startZoom;
	}

	/**
	 * Paints exist only in debug or the layout editor, and the debug overlay in dispatchDraw draws
	 * with infoPaint and borderPaint created here.
	 */
	private void initPaints() {
		if (debugEnabled || isInEditMode()) {
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			textPaint.setColor(Color.argb(255, 255, 50, 50));

			errorBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			errorBackgroundPaint.setColor(Color.parseColor("#220909"));
			errorBackgroundPaint.setStyle(Paint.Style.FILL);

			// Info text Paint
			if (null == infoPaint) {
				infoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				int mTextColor = -2130754492;
				infoPaint.setColor(mTextColor);
				infoPaint.setTextSize(20.0f);
				if (!isInEditMode()) {
					// Drop shadow only outside the layout editor
					infoPaint.setShadowLayer(3.0f, 0.0f, 0.0f, 0xC0000000);
				}
			}

			// Border Paint
			if (null == borderPaint) {
				borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				borderPaint.setColor(-2130754492);
				borderPaint.setStrokeCap(Paint.Cap.ROUND);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setPathEffect(new DashPathEffect(new float[]{5.0f, 5.0f}, 0.0f));
				borderPaint.setStrokeWidth(1.5f);
			}
		}
	}

	/**
	 * Sends the fit offsets plus the smaller measured side of the child; child must already be set
	 * by updateChildBounds.
	 */
	private void notifyInitialized() {
		float[] initialStuff = new float[]{initialX, initialY,
				Math.min(child.getMeasuredWidth(), child.getMeasuredHeight())};
		if (0 < transformListeners.size()) {
			for (TransformListener listener : transformListeners) {
				listener.onContentLaidOut(initialStuff);
			}
		}
	}

	private void notifyZoomChanged(float newZoom) {
		if (0 < transformListeners.size()) {
			for (TransformListener listener : transformListeners) {
				listener.onZoomed(newZoom);
			}
		}
	}

	private void notifyTranslationChanged(float x, float y) {
		if (0 < transformListeners.size()) {
			for (TransformListener listener : transformListeners) {
				listener.onTranslated(x, y);
			}
		}
	}


	/**
	 * Scales the content to fit the view and centers it, storing the initial X and Y offsets.
	 */
	private void fitContent(int contentWidth, int contentHeight, float viewWidth, float viewHeight) {
		// The tighter axis sets the scale. For a 1000x500 view and 400x400 content, viewAspect 2
		// is not below contentAspect 1, so height rules: scale 1.25, scaled content 500x500,
		// initialX 250 and initialY 0, centring it. The scale and translation are post-multiplied,
		// so callers start from an identity matrix.
		float width = contentWidth;
		float height = contentHeight;
		float viewAspect = viewWidth / viewHeight;
		float contentAspect = width / height;
		if (viewAspect < contentAspect) {
			baseZoom = viewWidth / width;
			matrix.postScale(baseZoom, baseZoom);
			initialX = (-1f * (width * baseZoom - viewWidth) / 2f);
			initialY = (-1f * (height * baseZoom - viewHeight) / 2f);
			matrix.postTranslate(initialX, initialY);
			matrix.invert(inverseMatrix);
		} else {
			baseZoom = viewHeight / height;
			matrix.postScale(baseZoom, baseZoom);
			initialX = (-1f * (width * baseZoom - viewWidth) / 2f);
			initialY = (-1f * (height * baseZoom - viewHeight) / 2f);
			matrix.postTranslate(initialX, initialY);
			matrix.invert(inverseMatrix);
		}
		matrix.getValues(matrixValues);
		float scaleX = matrixValues[Matrix.MSCALE_X];
		float scaleY = matrixValues[Matrix.MSCALE_Y];
		// baseZoom ends at 1, so zoomToInitial treats the fitted state as zoom 1.
		baseZoom = 1f;
		fitted = true;
		invalidate();
	}

	public boolean isPreZoomedIn() {
		return preZoomedIn;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// Only the translation and scale entries reach the canvas, and the child is drawn between
		// save and restore so the overlays below stay in view coordinates.
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		canvas.save();
		canvas.translate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
		canvas.scale(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSCALE_Y]);
		super.dispatchDraw(canvas);
		canvas.restore();

		// Error layout in the layout editor
		if (isInEditMode()) {
			if (getChildCount() > 1) {
				if (null != textPaint && null != errorBackgroundPaint) {
					canvas.drawRect(0, 0, getMeasuredWidth() - 1, getMeasuredHeight() - 1,
							errorBackgroundPaint);
					canvas.drawText("Error! Only 1 child allowed", 20, (getHeight() / 2f), textPaint);
				}
			}
		}
		// Draw debugging info - if debug is turned on
		if (debugEnabled) {
			if (null != contentRect) {
				canvas.drawRect(contentRect, borderPaint);
			}

			// Rotating by -90 and shifting by the height draws the padding and size lines along
			// the right edge, reading bottom to top.
			canvas.save();
			canvas.rotate(-90f);
			canvas.translate(-getMeasuredHeight(), 0);
			float yPos = getMeasuredWidth() - infoPaint.getTextSize();
			canvas.drawText(paddingInfo, 30, yPos - infoPaint.getTextSize(), infoPaint);
			canvas.drawText(sizeInfo, 30, yPos, infoPaint);
			canvas.restore();
			// During a drag the touch point as mapped in onTouchEvent is printed at mid-height.
			if (touchMode == DRAG) {
				canvas.drawText(String
						.format("%.0f", mappedTouch[0])
						+ " , "
						+ String.format("%.0f",
						mappedTouch[1])
						+ "", 30,
						(getMeasuredHeight() / 2f),
						infoPaint);

			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// Every event, before intercept or child dispatch, is moved through inverseMatrix into the
		// child's coordinates so a tap lands where the child is drawn; setLocation changes the
		// event object itself.
		rawTouch[0] = event.getX();
		rawTouch[1] = event.getY();
		final float[] viewCoords = mapToView(rawTouch);
		rawTouch = viewCoords;
		event.setLocation(rawTouch[0], rawTouch[1]);
		return super.dispatchTouchEvent(event);
	}

	public float getCurrentZoom() {
		return currentZoom;
	}

	public float[] getInitialCoords() {
		return new float[]{initialX, initialY};
	}

	public float getStartZoom() {
		return startZoom;
	}

	public float[] getTranslationCoords() {
		return new float[]{translationX, translationY};
	}

	/**
	 * Duplicates are ignored; on a new add, every registered listener, not only the new one, is
	 * sent the current zoom and translation.
	 */
	public void addTransformListener(TransformListener listener) {
		if (!transformListeners.contains(listener)) {
			transformListeners.add(listener);
			notifyZoomChanged(currentZoom);
			notifyTranslationChanged(translationX, translationY);
		}
	}

	public void zoomToInitial() {
		// Refits from identity and clears the pan, leaving currentZoom at 1 because fitContent
		// last set baseZoom to 1; child must already be set by a layout pass.
		currentZoom = baseZoom;
		matrix.reset();
		fitContent(child.getWidth(), child.getHeight(), measuredWidth, measuredHeight);
		matrix.invert(inverseMatrix);
		invalidate();
		translationX = 0F;
		translationY = 0F;
		maxTranslateX = child.getMeasuredWidth() * 0.5f;
		maxTranslateY = child.getMeasuredHeight() * 0.5f;
		minTranslateX = -child.getMeasuredWidth() * 0.5f;
		minTranslateY = -child.getMeasuredHeight() * 0.5f;
		notifyZoomChanged(currentZoom);
		notifyTranslationChanged(translationX, translationY);
	}

	public void clearPreZoomedIn() {
		preZoomedIn = false;
	}

	public void resetZoom() {
		// Unlike zoomToInitial, this returns to startZoom and leaves the refit to the layout that
		// requestLayout schedules; only zoom is notified.
		currentZoom = pendingZoom = startZoom;
		resetMatrix();
		requestLayout();
		notifyZoomChanged(currentZoom);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		// While true, gestures go to this view's onTouchEvent instead of the child.
		return interceptEnabled;
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// Each visible child keeps its measured size at the padding origin; zoom and pan are
		// applied at draw time, not here.
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			}
		}
		// Fit the child once its size is known
		updateChildBounds();
		// Runs on every layout pass with a child, so listeners get onContentLaidOut each time.
		if (null != child) {
			notifyInitialized();
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Suggested minimum plus padding is the content size checked against each spec.
		int contentHeight = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
		int contentWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();

		int widthSize = measureWidth(contentWidth, widthMeasureSpec);
		int heightSize = measureHeight(contentHeight, heightMeasureSpec);

		measuredWidth = widthSize;
		measuredHeight = heightSize;
		setMeasuredDimension(widthSize, heightSize);
		// With more than one child nothing is measured; init and the editor overlay treat that
		// case as an error.
		if (getChildCount() > 1) {
			return;
		}
		// Child View Sizes
		final int measureWidth = MeasureSpec.makeMeasureSpec(widthSize - getPaddingLeft() - getPaddingRight()
				, MeasureSpec.EXACTLY);
		final int measureHeight = MeasureSpec.makeMeasureSpec(heightSize - getPaddingTop() - getPaddingBottom()
				, MeasureSpec.EXACTLY);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChild(child, measureWidth, measureHeight);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		// Only the enabled flag is saved and restored; zoom and pan are not part of the saved
		// state.
		final SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setEnabled(savedState.getEnabled());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		return new SavedState(superState, isEnabled());
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// contentRect is the padding-inset area drawn as the dashed debug border; the error text
		// size is 2% of the height with a floor of 40, so 2400 high gives 48.
		contentRect = new Rect(getPaddingLeft(), getPaddingTop(), w - getPaddingRight() - 1, h - getPaddingBottom() - 1);
		updateDebugInfo();
		if (textPaint != null) {
			textPaint.setTextSize(Math.max(40F, 0.02F * h));
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent motionEvent) {
		if (VISIBLE == getVisibility()) {
			// With intercepting off, touches that reach here are consumed without effect.
			if (!interceptEnabled) {
				return true;
			}
			// The location set in dispatchTouchEvent is mapped back through matrix, so the gesture
			// math below works in view pixels and mappedTouch feeds the debug overlay.
			mappedTouch[0] = motionEvent.getX();
			mappedTouch[1] = motionEvent.getY();
			final float[] coords = mapToContent(mappedTouch);
			mappedTouch = coords;
			motionEvent.setLocation(coords[0], coords[1]);
			switch (motionEvent.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Every down snapshots the matrix and starts a drag; the tap checks below can
					// turn it into a zoom.
					performClick();
					savedMatrix.set(matrix);
					touchMode = DRAG;
					dragX = dragY = 0f;
					startPointers = null;
					final long touchTime = motionEvent.getDownTime();
					// Downs less than 300 ms apart count as consecutive taps; a drag longer than
					// 20 dp sets lastTapTime to 0 so the next down starts a new count.
					if (touchTime - lastTapTime < SLOP_TIME) {
						// A third quick tap resets to the initial zoom
						if (3 == ++tapCount && 0 < getChildCount()) {
							zoomToInitial();
						}
						// A quick second tap near the first starts a one-finger zoom
						if (Math.max(Math.abs(downPoint.x - motionEvent.getX()), Math.abs(downPoint.y - motionEvent.getY())) < 40.0f * density) {
							savedMatrix.set(matrix);
							midPoint.set(motionEvent.getX(), motionEvent.getY());
							touchMode = ZOOM;
							startPointers = new float[]{motionEvent.getX(), motionEvent.getX(), motionEvent.getY(), motionEvent.getY()};
						}
						lastTapTime = touchTime;
					} else {
						lastTapTime = touchTime;
						tapCount = 1;
					}
					downPoint.set(motionEvent.getX(), motionEvent.getY());
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// A pinch starts only if the fingers are more than 10 pixels apart, and a drag
					// in progress is first folded into the committed pan so it is kept; touchMode
					// becomes ZOOM below either way.
					startSpan = spacing(motionEvent);
					if (startSpan > 10f) {
						if (touchMode == DRAG) {
							translationX += dragX;
							translationY += dragY;
						}
						savedMatrix.set(matrix);
						midpoint(midPoint, motionEvent);
						touchMode = ZOOM;
					}
					startPointers = new float[]{motionEvent.getX(0), motionEvent.getX(1), motionEvent.getY(0), motionEvent.getY(1)};
					float startAngle = angle(motionEvent);
					touchMode = ZOOM;
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					startPointers = null;
					// The count includes the pointer being lifted, so 2 means one of two fingers
					// is leaving; committing turns currentZoom 1.2 and pendingZoom 1.5 into 1.8.
					int pointerCount = motionEvent.getPointerCount();
					if (pointerCount == 2) {
						touchMode = NONE;
						currentZoom = pendingZoom * currentZoom;
						pendingZoom = 1f;
					} else if (pointerCount == 1) {
						if (touchMode == ZOOM) {
							currentZoom = pendingZoom * currentZoom;
							pendingZoom = 1f;
							touchMode = NONE;

						} else if (touchMode == DRAG) {
							translationX += dragX;
							translationY += dragY;
							touchMode = NONE;
						}
						// After the last finger lifts, false is returned instead of true.
						return false;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode == DRAG) {
						// Each move restores the snapshot and applies the whole offset from
						// downPoint, clamped so pan plus drag stays within the limits times
						// currentZoom: with limits ±300, zoom 1 and translationX 250, a 100-pixel
						// drag is cut to 50.
						matrix.set(savedMatrix);
						dragX = (motionEvent.getX() - downPoint.x);
						dragY = (motionEvent.getY() - downPoint.y);
						if ((dragX + translationX) < minTranslateX * currentZoom) {
							dragX = (minTranslateX * currentZoom) - translationX;
						} else if ((dragX + translationX) > maxTranslateX * currentZoom) {
							dragX = (maxTranslateX * currentZoom) - translationX;
						}
						if ((dragY + translationY) < minTranslateY * currentZoom) {
							dragY = (minTranslateY * currentZoom) - translationY;
						} else if ((dragY + translationY) > maxTranslateY * currentZoom) {
							dragY = (maxTranslateY * currentZoom) - translationY;
						}
						matrix.postTranslate(dragX, dragY);
						matrix.invert(inverseMatrix);
						float dragDist = Math.max(Math.abs(downPoint.x - motionEvent.getX()), Math.abs(downPoint.y - motionEvent.getY()));
						if (dragDist > 20f * density) {
							lastTapTime = 0;
						}
						updateDebugInfo();
						notifyTranslationChanged(translationX + dragX, translationY + dragY);
					} else if (touchMode == ZOOM && (currentZoom >= minZoom || currentZoom <= maxZoom)) {
						// One finger: the factor is current y over the down y, scaled about the
						// tapped point. From y 200 to 300 gives 1.5; at currentZoom 1.5 that is
						// 2.25, so with maxZoom 2 it is clamped to 2 / 1.5, about 1.33.
						if (motionEvent.getPointerCount() == 1) {
							matrix.set(savedMatrix);
							pendingZoom = motionEvent.getY() / downPoint.y;
							if (currentZoom * pendingZoom < minZoom) {
								pendingZoom = minZoom / currentZoom;
							} else if (currentZoom * pendingZoom > maxZoom) {
								pendingZoom = maxZoom / currentZoom;
							}
							matrix.postScale(pendingZoom, pendingZoom, midPoint.x, midPoint.y);
							matrix.invert(inverseMatrix);
						} else if (motionEvent.getPointerCount() == 2) {
							// Two fingers: the factor is span over the starting span, so 150 over
							// 100 gives 1.5, clamped the same way and scaled about the pinch
							// midpoint; spans of 10 dp or less leave the matrix as it was.
							float span = spacing(motionEvent);
							if (span > 10f * density) {
								matrix.set(savedMatrix);
								pendingZoom = span / startSpan;
								if (currentZoom * pendingZoom < minZoom) {
									pendingZoom = minZoom / currentZoom;
								} else if (currentZoom * pendingZoom > maxZoom) {
									pendingZoom = maxZoom / currentZoom;
								}
								matrix.postScale(pendingZoom, pendingZoom, midPoint.x, midPoint.y);
								matrix.invert(inverseMatrix);
							}
						}
						// Listeners get the live product, while currentZoom itself changes only
						// when a finger lifts.
						notifyZoomChanged(currentZoom * pendingZoom);
					}
					break;
			}
			// Redraws after every event handled while visible.
			invalidate();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Sets the zoom limits for pan-zoom and clamps the start zoom into them.
	 *
	 * @param min Minimum allowable zoom level
	 * @param max Maximum allowable zoom level
	 */
	public void setZoomLimits(final float min, final float max) {
		// An inverted range is only logged and the limits are still stored; startZoom is clamped
		// into the new range, so 1 becomes 1.5 for limits 1.5 to 3, while currentZoom is left as
		// it is.
		if (min >= max) {
			Log.e("PanZoomView", "Zoom limits do not make sense!");
		}
		if (startZoom < min) {
			startZoom = min;
		} else if (startZoom > max) {
			startZoom = max;
		}
		minZoom = min;
		maxZoom = max;
	}

	public void setInterceptTouchEvent(boolean enabled) {
		this.interceptEnabled = enabled;
	}

	public void setPreZoomedIn(int overShoot) {
		// The parent must use RelativeLayout.LayoutParams or the cast throws; each margin shrinks
		// by overShoot, so 0 becomes -20 for 20 and the view reaches past its slot on every side.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.setMargins(
				params.leftMargin - overShoot,
				params.topMargin - overShoot,
				params.rightMargin - overShoot,
				params.bottomMargin - overShoot
		);
		preZoomedIn = true;
	}

	public void removeTransformListener(final TransformListener transformListener) {
		transformListeners.remove(transformListener);
	}

	/**
	 * Parcels only the enabled flag, written as a one-element boolean array, so both constructors
	 * and writeToParcel must keep that layout.
	 */
	protected static class SavedState extends View.BaseSavedState {
		public static final Creator<SavedState> CREATOR =
				new Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(final Parcel parcel) {
						return new SavedState(parcel);
					}

					@Override
					public SavedState[] newArray(final int num) {
						return new SavedState[num];
					}
				};
		private final boolean enabled;

		private SavedState(final Parcelable superState, final boolean enabled) {
			super(superState);
			this.enabled = enabled;
		}

		private SavedState(final Parcel parcel) {
			super(parcel);
			boolean[] states = new boolean[1];
			parcel.readBooleanArray(states);
			enabled = states[0];
		}

		public boolean getEnabled() {
			return enabled;
		}

		@Override
		public void writeToParcel(final Parcel parcel, final int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeBooleanArray(new boolean[]{enabled});
		}
	}

	/**
	 * Listener which can be used to notify on pan-zoom layout changes
	 * We get the onContentLaidOut notification after the view is laid-out
	 */
	public interface TransformListener {
		/**
		 * Receives initialX, initialY and the smaller measured side of the child, in that order,
		 * after every layout pass.
		 */
		void onContentLaidOut(float[] initialCoords);

		/**
		 * Total pan, including any drag still in progress.
		 */
		void onTranslated(float tx, float ty);

		/**
		 * Live zoom, currentZoom times pendingZoom while a gesture is in progress.
		 */
		void onZoomed(float newZoom);
	}
}
