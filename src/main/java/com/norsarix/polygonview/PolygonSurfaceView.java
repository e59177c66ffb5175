/*
 * Paints a title and two subtitle lines sized to fit inside a Polygon's circle onto a SurfaceView,
 * and turns touches on that circle into press animations and debounced clicks or long clicks.
 * Construction inflates a detached layout holding the Polygon and a text view, and reads styled
 * attributes. Each size change lays that layout out by hand, derives three text bands from the
 * polygon's centre and radius, and fits text to them for dispatchDraw to paint. Touches are
 * hit-tested against the polygon's radius: the view shrinks on down, scales back on release, and
 * dispatches the click from the release animator's end callback. A render thread posts frames
 * while running is true, and SavedState carries the rotation speed, enabled and rotating flags,
 * and the title text across recreation.
 */
package com.norsarix.polygonview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.norsarix.live.R;

/**
 * Acts as its own render Runnable and surface callback, so surfaceCreated and surfaceDestroyed set
 * the start and end of the loop in run.
 */
public class PolygonSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback {

    // View
    private Polygon   polygon;
    /**
     * Inflated without a parent; onSizeChanged measures and lays it out by hand so the polygon's
     * coordinates and radius have values for that size.
     */
    private View      layout;
    /**
     * Text bands in view pixels, built in onSizeChanged. They stay null until the first non-zero
     * size, and dispatchDraw skips any that are null.
     */
    private Rect      titleRect;
    private Rect      leftRect;
    private Rect      rightRect;
    private String    titleText;
    private String    leftText;
    private String    rightText;
    /**
     * The title paint uses textColor; the subtitle paint uses the same colour at three quarters of
     * its alpha, as set up in init.
     */
    private TextPaint titlePaint;
    private TextPaint subtitlePaint;

    // Variables
    private int   polygonColor          = 0;
    private int   textColor             = 0;
    private int   shadowColor           = 0;
    /**
     * Percentage the view shrinks by on touch down; the default of 2 gives a scale of 0.98.
     */
    private float pressDepth            = 0;
    /**
     * Minimum number of milliseconds between dispatched user clicks, read from attributes with a
     * default of 250.
     */
    private int   clickDelay;
    private int   fontResId;
    /**
     * Vertical shift that centres the title layout inside titleRect; it is negative when wrapping
     * makes the layout taller than the band.
     */
    private float titleOffset;
    private StaticLayout titleLayout;
    private StaticLayout leftLayout;
    private StaticLayout rightLayout;
    private AppCompatTextView textView;
    /**
     * Whether continual rotation was requested; it is saved and restored through SavedState.
     */
    private boolean rotating = false;
    private boolean touchAnimations = true;
    private boolean continualRotationEnabled = false;
    private float   rotationSpeed            = 1;
    private boolean enabled                  = true;
    /**
     * Set when onRestoreInstanceState has run, and read through getRestoredState.
     */
    private boolean restoredState            = false;
    private boolean debugMode                = false;
    private boolean pendingRestart           = false;
    /**
     * elapsedRealtime of the last user click attempt, whether or not it was dispatched, used by
     * dispatchClick for debouncing.
     */
    private long    lastClickTime            = 0;
    /**
     * Pointer ids down in the current gesture; ACTION_MOVE only hit-tests pointers recorded here.
     */
    private final SparseBooleanArray activePointers   = new SparseBooleanArray();
    private boolean ignoreUntilUp = false; // used to ignore the rest of the gesture until an up action

    // Touch
    private boolean touchDown         = false;     // selects the debug paints while a touch is down
    private boolean longPressTriggered = false;    // stores whether a long click was performed
    private boolean pointerBlocked     = false;           // blocks incoming touch events while dispatching a click/long press so animation is not cancelled due to off target events
    private boolean longPressEnabled  = false;
    /**
     * Event time of ACTION_DOWN, compared with the system long-press timeout on each move event.
     */
    private long    downTime = 0;

    // Touch coords
    private float   touchX            = 0;
    private float   touchY            = 0;
    private float   downX = 0;    // downX, downY used when cancelling an event so we can revert to the last on target
    private float   downY = 0;
    private float   debugX = 0;
    private float   debugY = 0;
    /**
     * Prefix for the debug readout, set by the most recent hitTest.
     */
    private String  hitLabel          = "Out: ";

    // Debug paints, strokes, path, circle
    private Paint     debugFillPaint;
    /**
     * These debug paints are created only when debugMode comes from attributes. dispatchDraw tests
     * debugFillPaint for null because setDebugState can switch debug on later without creating
     * them.
     */
    private Paint     debugFillPaintAlt;
    private Paint     debugStrokePaint;
    private Paint     debugStrokePaintAlt;
    private TextPaint debugTextPaint;

    /**
     * Outline of the hit circle, rebuilt by each hitTest while debug mode is on.
     */
    private Path debugCirclePath;

    // Animation
    private       ObjectAnimator touchAnimator;
    /**
     * touchAnimator runs both the press-down scale and the release scale. mainAnimatorSet and
     * followAnimatorSet are only checked, cancelled or started when non-null; while either runs,
     * the touch scaling is skipped.
     */
    private       AnimatorSet    mainAnimatorSet;
    private       ObjectAnimator rotationAnimator;
    private       AnimatorSet    followAnimatorSet;

    // Thread
    private SurfaceHolder holder;
    private Thread        renderThread;
    /**
     * Volatile so that the render thread sees the write from stopThread and leaves its loop.
     */
    private volatile boolean running;

    /**
     * Lets ObjectAnimator drive this view's own scaleX; each set also invalidates the view so it
     * redraws.
     */
    private final Property<PolygonSurfaceView, Float> scaleXProperty =
            new Property<PolygonSurfaceView, Float>(float.class, "scaleX") {
                @Override
                public Float get(PolygonSurfaceView object) {
                    return object.getScaleX();
                }

                @Override
                public void set(PolygonSurfaceView object, Float value) {
                    object.setScaleX(value);
                    invalidate();
                }
            };

    private final Property<PolygonSurfaceView, Float> scaleYProperty =
            new Property<PolygonSurfaceView, Float>(float.class, "scaleY") {
                @Override
                public Float get(PolygonSurfaceView object) {
                    return object.getScaleY();
                }

                @Override
                public void set(PolygonSurfaceView object, Float value) {
                    object.setScaleY(value);
                    invalidate();
                }
            };

    /**
     * Animates the Polygon child's rotation, and invalidates this enclosing view rather than the
     * polygon on each step.
     */
    private final Property<Polygon, Float> rotationProperty =
            new Property<Polygon, Float>(float.class, "rotation") {
                @Override
                public Float get(Polygon object) {
                    return object.getRotation();
                }

                @Override
                public void set(Polygon object, Float value) {
                    object.setRotation(value);
                    invalidate();
                }
            };

    private final Property<PolygonSurfaceView, Float> alphaProperty =
            new Property<PolygonSurfaceView, Float>(float.class, "alpha") {
                @Override
                public Float get(PolygonSurfaceView object) {
                    return object.getAlpha();
                }

                @Override
                public void set(PolygonSurfaceView object, Float value) {
                    // Clamps to the range 0 to 1, so an overshooting value of 1.2 sets 1 and -0.1
                    // sets 0.
                    object.setAlpha(value <= 1f ? (value >= 0f ? value : 0f) : 1f);
                    invalidate();
                }
            };

    public PolygonSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    /**
     * Linear interpolation keeps the angular speed constant across a turn, so a repeating
     * 360-degree sweep shows no easing at each restart.
     */
    private ObjectAnimator createRotationAnimator(long duration, float... values) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(polygon, rotationProperty, values);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /**
     * Scales X and Y together to the same target. The duration is a fifth of the value given, so
     * the 25 ms used by callers becomes 5 ms.
     */
    private ObjectAnimator createScaleAnimator(long duration, float scale, TimeInterpolator interpolator) {
        ObjectAnimator animator = ObjectAnimator
                .ofPropertyValuesHolder(this,
                        PropertyValuesHolder.ofFloat(scaleXProperty, scale),
                        PropertyValuesHolder.ofFloat(scaleYProperty, scale));
        animator.setInterpolator(interpolator);
        animator.setDuration((long) (duration * 0.2));
        return animator;
    }

    /**
     * Releases a press: it scales back to 1 and dispatches the click only when that animation
     * ends, so the click follows the visual release. With touch animations off, or while
     * mainAnimatorSet runs, it clicks at once. While followAnimatorSet runs it returns with no
     * click at all.
     */
    private void animatePress(boolean userClick) {
        if (!touchAnimations || (mainAnimatorSet != null && mainAnimatorSet.isRunning())) {
            dispatchClick(userClick);
            return;
        }

        if (followAnimatorSet != null && followAnimatorSet.isRunning()) {
            return;
        }
        // Cancelling also fires the cancelled animator's onAnimationEnd, so a release still
        // pending from an earlier call dispatches its click here.
        if (touchAnimator != null && touchAnimator.isRunning()) {
            touchAnimator.cancel();
        }

        long duration = 25L;
        touchAnimator = createScaleAnimator(duration, 1f, new DecelerateInterpolator(2.0f));

        touchAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                dispatchClick(userClick);
                if (pendingRestart && followAnimatorSet != null) followAnimatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        touchAnimator.start();
    }

    private void clearPointers() {
        activePointers.clear();
    }

    /**
     * Debounces user clicks. With clickDelay 250, clicks at 1000, 1200 and 1400 ms fire only the
     * first: each attempt, even a dropped one, moves lastClickTime, so the next click to fire must
     * come more than 250 ms after the previous attempt.
     */
    private void dispatchClick(boolean userClick) {
        // dispatch the touch event only if this was instigated by the user
        if (userClick) {
            if (SystemClock.elapsedRealtime() - lastClickTime > clickDelay) {
                // A long press recorded by onTouchEvent turns this release into performLongClick
                // instead of performClick.
                if (longPressTriggered) {
                    performLongClick();
                } else {
                    performClick();
                }
            }
            lastClickTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Finds the largest size at which one line of text fits the rect: the rect must be taller than
     * the paint's descent minus ascent and wider than the measured text. It grows in steps of 10
     * until the text overflows, then shrinks in steps of 1 until it fits. If the text fits up to
     * 37 px, it tries 10, 20, 30, 40, 39, 38 and 37, then returns 35 after the final 2 px cut.
     * Empty text or an empty rect returns 0. The text size of paint and the contents of out are
     * left changed.
     */
    private static float fitTextSize(Rect out, Rect rect, String text, TextPaint paint) {
        float desiredTextSize = 0;

        if (text.length() == 0) return desiredTextSize;
        if (rect.isEmpty()) return desiredTextSize;

        final int TESTMAXTEXTSIZE = 0;
        final int TESTMINTEXTSIZE = 1;
        final int FITTEXT = 2;

        int testSize = TESTMAXTEXTSIZE;
        boolean good;

        while (testSize < FITTEXT) {
            // FINETUNE: grow in steps of 10 until the text no longer fits, then shrink in steps of 1 until it fits
            if (testSize == TESTMAXTEXTSIZE) desiredTextSize += 10;
            if (testSize == TESTMINTEXTSIZE) desiredTextSize -= 1;

            paint.setTextSize(desiredTextSize);
            paint.getTextBounds(text, 0, text.length(), out);
            out.offsetTo(rect.left, rect.top);

            boolean textFits = rect.bottom - rect.top > (paint.descent() - paint.ascent()) && rect.right - rect.left > paint.measureText(text);

            // Advances to the next phase: the first size that overflows while growing ends growth,
            // and the first size that fits while shrinking ends the search.
            good = (testSize == TESTMAXTEXTSIZE && !textFits) || (testSize == TESTMINTEXTSIZE && textFits);

            if (good) {
                ++testSize; // be happy with this text size
            }
        }

        return desiredTextSize - 2.0f; //  FINETUNE: Final text size adjustment (uses pixels)
    }

    /**
     * Reads attributes, finds the polygon and text view in the inflated layout, and builds the
     * paints. Unset title, left and right strings become empty, so fitTextSize and StaticLayout
     * always receive text.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layout = inflater.inflate(R.layout.xml_polygon_surface_view, null);
        layout.setClickable(true);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PolygonSurfaceView);

        titleText  = a.getString(R.styleable.PolygonSurfaceView_titleText);
        leftText   = a.getString(R.styleable.PolygonSurfaceView_leftText);
        rightText  = a.getString(R.styleable.PolygonSurfaceView_rightText);

        if (titleText == null) titleText = "";
        if (leftText == null) leftText = "";
        if (rightText == null) rightText = "";

        // Colours default to 0, and a zero shadowColor means no shadow layer is added to the text
        // view or to either paint.
        polygonColor = a.getColor(R.styleable.PolygonSurfaceView_polygonColor, polygonColor);
        textColor = a.getColor(R.styleable.PolygonSurfaceView_textColor, textColor);
        shadowColor = a.getColor(R.styleable.PolygonSurfaceView_shadowColor, shadowColor);
        touchAnimations = a.getBoolean(R.styleable.PolygonSurfaceView_touchAnimations, true);
        continualRotationEnabled = a.getBoolean(R.styleable.PolygonSurfaceView_continualRotationEnabled, false);
        debugMode = a.getBoolean(R.styleable.PolygonSurfaceView_debugMode, false);

        pressDepth   = a.getFloat(R.styleable.PolygonSurfaceView_pressDepth, 2);
        clickDelay   = a.getInt(R.styleable.PolygonSurfaceView_clickDelay, 250);
        fontResId = a.getResourceId(R.styleable.PolygonSurfaceView_fontResId, 0);

        a.recycle();

        holder = getHolder();

        polygon = layout.findViewById(R.id.polygon);
        polygon.setupExternally(attrs);
        textView = layout.findViewById(R.id.textView);

        if (textView != null && shadowColor != 0) textView.setShadowLayer(17, 0, 0, shadowColor);    // adds a shadow to the textview

        polygon.setTouchAnimations(!touchAnimations);

        if (debugMode) {
            debugFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            debugFillPaint.setStrokeWidth(2f);
            debugFillPaint.setColor(Color.argb(100, 255, 196, 0));
            debugFillPaint.setStyle(Paint.Style.FILL);
            debugFillPaint.setStrokeJoin(Paint.Join.ROUND);

            debugFillPaintAlt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            debugFillPaintAlt.setStrokeWidth(2f);
            debugFillPaintAlt.setColor(Color.argb(100, 230, 200, 200));
            debugFillPaintAlt.setStyle(Paint.Style.FILL);
            debugFillPaintAlt.setStrokeJoin(Paint.Join.ROUND);

            debugStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            debugStrokePaint.setStrokeWidth(2f);
            debugStrokePaint.setColor(Color.argb(175, 255, 196, 0));
            debugStrokePaint.setStyle(Paint.Style.STROKE);
            debugStrokePaint.setStrokeJoin(Paint.Join.ROUND);

            debugStrokePaintAlt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            debugStrokePaintAlt.setStrokeWidth(2f);
            debugStrokePaintAlt.setColor(Color.argb(175, 230, 200, 200));
            debugStrokePaintAlt.setStyle(Paint.Style.STROKE);
            debugStrokePaintAlt.setStrokeJoin(Paint.Join.ROUND);

            debugTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            debugTextPaint.setColor(Color.argb(175, 255, 196, 0));
            debugTextPaint.setTextSize(40);
        }

        // alphaOf uses an unsigned shift, so an opaque colour gives 255. The subtitle then gets
        // 255 * 0.75 truncated to 191, so 0xFFFFFFFF becomes 0xBFFFFFFF.
        final int alpha = alphaOf(textColor);

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        titlePaint.setColor(textColor);
        subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        subtitlePaint.setColor(withAlpha(textColor, (int) (alpha * 0.75)));

        if (shadowColor != 0) {
            titlePaint.setShadowLayer(17, 0, 0, shadowColor);
            subtitlePaint.setShadowLayer(17, 0, 0, shadowColor);
        }
        // Fonts are skipped in the layout editor. If the font resource is not found, both paints
        // keep their default typeface, including the subtitle, whose italic is set only after the
        // title font loads.
        try {
            if (!isInEditMode()) {
                Typeface font;
                font = ResourcesCompat.getFont(getContext(), fontResId);
                titlePaint.setTypeface(Typeface.create(font, Typeface.NORMAL));
                subtitlePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    /**
     * Tests against a circle of the polygon's radius around its translation coords, not against
     * the polygon's edges; a point exactly on the circle counts as inside. With centre (200, 200)
     * and radius 100, a touch at (260, 280) is at distance 100 and so is inside.
     */
    private boolean hitTest(float x, float y) {
        // Work out hit inside polygon
        float[] translationCoords = polygon.getTranslationCoords();
        if (debugMode) {
            debugCirclePath = new Path();
            debugCirclePath.addCircle(translationCoords[0], translationCoords[1], polygon.getRadius(), Path.Direction.CW);
        }
        if (Math.sqrt(Math.pow((translationCoords[0] - x), 2) + Math.pow((translationCoords[1] - y), 2)) <= polygon.getRadius()) {
            hitLabel = "In: ";
            return true;
        } else {
            hitLabel = "Out: ";
            return false;
        }
    }

    /**
     * Paints the debug overlay, then the title, left and right layouts at their rects. Because
     * canvas translations add up, each translate first undoes the previous one. x and y start at
     * 0, so when titleRect is null the first undo does nothing.
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Draw the childView
        super.dispatchDraw(canvas);

        // Draw the debug overlay for the last touch position
        if (debugMode) {
            if (debugFillPaint != null) {
                canvas.drawText(hitLabel + String.format("%.0f", debugX) + "," + String.format("%.0f", debugY), 0, getHeight() - 10, debugTextPaint);

                // touchDown picks the stronger debug paints; after release the paler alternates
                // mark the last position.
                if (touchDown) {
                    canvas.drawCircle(debugX, debugY, 40, debugFillPaint);
                    if (debugCirclePath != null) canvas.drawPath(debugCirclePath, debugStrokePaint);
                    if (titleRect != null) canvas.drawRect(titleRect, debugStrokePaint);
                    if (leftRect != null) canvas.drawRect(leftRect, debugStrokePaint);
                    if (rightRect != null) canvas.drawRect(rightRect, debugStrokePaint);
                } else {
                    canvas.drawCircle(debugX, debugY, 40, debugFillPaintAlt);
                    if (debugCirclePath != null) canvas.drawPath(debugCirclePath, debugStrokePaintAlt);
                    if (titleRect != null) canvas.drawRect(titleRect, debugStrokePaintAlt);
                    if (leftRect != null) canvas.drawRect(leftRect, debugStrokePaintAlt);
                    if (rightRect != null) canvas.drawRect(rightRect, debugStrokePaintAlt);
                }
            }
        }

        float x = 0, y = 0;

        if (titleRect != null) {
            x = titleRect.left;
            y = titleRect.top;
            y += titleOffset;
            canvas.translate(x, y);
            titleLayout.draw(canvas);
        }
        if (leftRect != null) {
            canvas.translate(-x, -y);
            x = leftRect.left;
            y = leftRect.top;
            canvas.translate(x, y);
            leftLayout.draw(canvas);
        }
        if (rightRect != null) {
            canvas.translate(-x, -y);
            x = rightRect.left;
            y = rightRect.top;
            canvas.translate(x, y);
            rightLayout.draw(canvas);
        }
    }

    public boolean getRestoredState() {
        return restoredState;
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public float getTouchX() {
        return touchX;
    }

    public float getTouchY() {
        return touchY;
    }

    /**
     * Reads back what onSaveInstanceState stored and restarts or stops the rotation to match. The
     * cast expects the state to be this class's SavedState.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        rotationSpeed = ss.getSpeed();
        enabled = ss.isEnabled();
        // Assigns rotating from the saved state and tests it in one step; restarting still depends
        // on continualRotationEnabled.
        if (rotating = ss.isRotating()) {
            startContinualRotation(rotationSpeed);
        } else {
            stopContinualRotation();
        }
        // Only the title text is carried in the saved state; the left and right texts keep the
        // values read from attributes.
        titleText = ss.getText2();
        restoredState = true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, rotationSpeed, enabled, rotating, titleText);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero or negative sizes are ignored, so the rects stay null until a real size arrives.
        if (w <= 0 || h <= 0) return;

        // set up the text areas once the polygon child has been laid out
        polygon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // only run once
                polygon.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                textView.setTextColor(textColor);
                textView.setAllCaps(true);

                // Sets the text view's width to half the polygon's smaller side, after conversion
                // through pxToDp.
                int px      = Math.min(polygon.getHeight(), polygon.getWidth());
                int textDps = (int) (pxToDp(px) * 0.5);
                textView.setWidth(textDps);

                float[] coords = polygon.getTranslationCoords();
                float radius = polygon.getRadius();

                // With centre (200, 200) and radius 100, the title is (120, 180, 280, 220), left
                // is the band above it at (140, 168, 260, 180), and right is the band below at
                // (140, 220, 260, 232).
                titleRect = new Rect(
                        (int) (coords[0] - (8f * radius / 10f)),
                        (int) (coords[1] - (radius / 5f)),
                        (int) (coords[0] + (8f * radius / 10f)),
                        (int) (coords[1] + (radius / 5f))
                );

                leftRect = new Rect(
                        (int) (coords[0] - (6f * radius / 10f)),
                        (int) (coords[1] - (1.6f * radius / 5f)),
                        (int) (coords[0] + (6f * radius / 10f)),
                        (int) (coords[1] - (radius / 5f))
                );

                rightRect = new Rect(
                        (int) (coords[0] - (6f * radius / 10f)),
                        (int) (coords[1] + (radius / 5f)),
                        (int) (coords[0] + (6f * radius / 10f)),
                        (int) (coords[1] + (1.6f * radius / 5f))
                );

                float titleTextSize = fitTextSize(new Rect(), titleRect, titleText, titlePaint);
                titlePaint.setTextSize(titleTextSize);
                titleLayout = new StaticLayout(titleText, titlePaint, titleRect.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                titleOffset = (titleRect.height() - titleLayout.getHeight()) / 2.0f;

                // Both subtitles share one paint and size, so the smaller fitted size wins. An
                // empty side fits to 0 and takes the other side's size, so it does not force the
                // shared size to 0.
                float leftTextSize = fitTextSize(new Rect(), leftRect, leftText, subtitlePaint);
                float rightTextSize = fitTextSize(new Rect(), rightRect, rightText, subtitlePaint);
                if (leftTextSize == 0) leftTextSize = rightTextSize;
                if (rightTextSize == 0) rightTextSize = leftTextSize;
                subtitlePaint.setTextSize(Math.min(leftTextSize, rightTextSize));
                leftLayout = new StaticLayout(leftText, subtitlePaint, leftRect.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                rightLayout = new StaticLayout(rightText, subtitlePaint, rightRect.width(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            }
        });
        // The inflated layout is never attached to a window, so it is laid out here at this size
        // and the listener is run directly.
        layout.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        layout.layout(0, 0, w, h);
        polygon.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /**
     * Handles one gesture at a time. DOWN must hit the circle or the gesture is refused. MOVE
     * checks whether any tracked pointer stays inside and whether the long-press timeout has
     * passed. UP releases with a click unless the gesture was abandoned or a long press already
     * fired. A disabled view refuses every event.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!enabled) return false;
        // While a gesture is abandoned or a long press has fired, only ACTION_UP passes, and UP
        // resets those flags.
        if (ignoreUntilUp && e.getActionMasked() != MotionEvent.ACTION_UP) return false;
        if (pointerBlocked && e.getActionMasked() != MotionEvent.ACTION_UP) return false;

        final int pointerIndex = e.getActionIndex();
        int numPoints;

        // Work out the kind of event
        switch (e.getActionMasked()) {

            // Resets every gesture flag, since a new gesture starts here whatever state the last
            // one left behind.
            case MotionEvent.ACTION_DOWN: {    // most important action to keep running without cancelling
                clearPointers();
                pointerBlocked = false;
                ignoreUntilUp = false;
                touchDown = true;
                longPressTriggered = false;
                downTime = e.getEventTime();
                activePointers.put(e.getPointerId(0), true);

                downX = e.getX(pointerIndex);    // keep track of down coords for reference
                downY = e.getY(pointerIndex);

                debugX = downX;
                debugY = downY;

                // Returning false for a missed DOWN tells the framework this view does not want
                // the rest of the gesture.
                if (hitTest(downX, downY)) {
                    touchX = downX; // assume touch coords are last known on target coords
                    touchY = downY;

                    // pressDepth is a percentage, so the default of 2 gives a target scale of
                    // 0.98.
                    float depth = 1.0f - (pressDepth / 100);
                    animateScale(depth);

                    return true;
                } else {
                    // bale off event
                    return false;
                }
            }

            case MotionEvent.ACTION_MOVE: {
                numPoints = e.getPointerCount();
                int onTargetTouches = 0;

                // go through all the points of contact
                for (int i = 0; i < numPoints; i++) {
                    // get the pointer ID
                    int pointerId = e.getPointerId(i);
                    if (activePointers.get(pointerId)) {
                        if (hitTest(e.getX(i), e.getY(i))) onTargetTouches++;
                    }
                }

                // Every tracked pointer has left the circle, so the gesture is abandoned: the view
                // scales back without a click and events are ignored until UP.
                if (onTargetTouches == 0) {
                    ignoreUntilUp = true;
                    touchDown = false;
                    longPressTriggered = false;
                    animatePress(false);

                    // this ensures the final touch x, y are of an on target touch if one exists
                    touchX = downX;
                    touchY = downY;

                    return false;
                }

                // getActionIndex is 0 for ACTION_MOVE, so this reads the first pointer in the
                // event.
                touchX = e.getX(e.getActionIndex()); // assume touch coords  last known on target coords
                touchY = e.getY(e.getActionIndex());

                if (debugMode) {
                    debugX = touchX;
                    debugY = touchY;
                    invalidate();
                }

                // Long presses are only detected on move events. Once the system timeout has
                // passed, the press is released as a long click, and pointerBlocked keeps the rest
                // of the gesture from cancelling it.
                if (longPressEnabled) {
                    long eventTime =  e.getEventTime();
                    long timeout = ViewConfiguration.getLongPressTimeout();

                    if ((eventTime - downTime) >= timeout) {
                        pointerBlocked = true;
                        ignoreUntilUp  = false;
                        touchDown      = false;
                        longPressTriggered = true;

                        animatePress(true);
                        return false;
                    }
                }
            }

            break;

            // A cancelled gesture scales back without clicking, unless a long press has already
            // released it.
            case MotionEvent.ACTION_CANCEL:
                clearPointers();

                // Any pending events to cancel? i.e. a pointer blocked due to a MOVE
                if (!pointerBlocked) {
                    animatePress(false);

                    touchDown = false;
                    longPressTriggered = false;
                }
                pointerBlocked = false;
                break;

            case MotionEvent.ACTION_UP: // release all touches
                clearPointers();

                // Any pending events to cancel? i.e. a pointer blocked due to a MOVE
                if (!pointerBlocked) {
                    // ignoreUntilUp means the gesture was abandoned during MOVE and has already
                    // been scaled back, so UP only clears the flags.
                    if (!ignoreUntilUp) {
                        animatePress(true);
                        touchX = e.getX(pointerIndex);
                        touchY = e.getY(pointerIndex);
                    }
                    ignoreUntilUp = false;
                    touchDown = false;
                    longPressTriggered = false;
                }
                pointerBlocked = false;
                break;

            // Pointers added after DOWN join activePointers and leave it when lifted, so only
            // fingers that are still down count toward the MOVE hit test.
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerId = e.getPointerId(pointerIndex);
                // release one touch
                activePointers.delete(pointerId);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                final int pointerId = e.getPointerId(pointerIndex);
                // Add a finger
                activePointers.put(pointerId, true);
                break;
            }
        }
        return true;
    }

    /**
     * Debug mode suppresses both clicks and long clicks, returning false so no listener runs.
     */
    @Override
    public boolean performClick() {
        return !debugMode && super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return !debugMode && super.performLongClick();
    }

    /**
     * Each pass locks the surface canvas, using a hardware canvas on Android O and later, and
     * posts it back until running turns false.
     */
    @Override
    public void run() {
        Canvas canvas;
        while (running) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas = holder.lockHardwareCanvas();
            } else {
                canvas = holder.lockCanvas();
            }
            canvas.save();
            canvas.restore();
            holder.unlockCanvasAndPost(canvas);
        }
    }

    public void setDebugState(boolean state) {
        debugMode = state;
    }

    public void setSupportLongPress(boolean supportLongPress) {
        longPressEnabled = supportLongPress;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The render thread runs from surfaceCreated until surfaceDestroyed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopThread();
    }

    private static int alphaOf(int argb) {
        return argb >>> 24;
    }

    /**
     * Clamps alpha to 0 through 255 and replaces the top byte; -1 >>> 8 is the 0x00FFFFFF mask
     * that keeps red, green and blue.
     */
    private static int withAlpha(int argb, int alpha) {
        if (alpha > 255) alpha = 255;
        else if (alpha < 0) alpha = 0;
        return (alpha << 24) | (argb & (-1 >>> 8));
    }

    /**
     * Divides by the system display density and truncates, so 301 px at density 2 gives 150.
     */
    private static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Starts or retunes an endless linear turn. One turn takes 10000 / speed ms, so speed 1 takes
     * 10 s and speed 2 takes 5 s. It does nothing when disabled, when touch animations are off,
     * while mainAnimatorSet runs, or when the view is already turning at this speed.
     */
    private void startRotation(float speed) {
        Log.d("PV", "Running continual rotation " + speed);

        // Only rotate while enabled and touch animations are on
        if (!enabled || !touchAnimations) return;

        // don't run while the main animator set is running
        if (mainAnimatorSet != null && mainAnimatorSet.isRunning()) return;

        // Don't run if the ObjectAnimator is already running with the same speed
        if ((rotationAnimator != null && rotationAnimator.isRunning()) && rotationSpeed == speed) return;

        rotationSpeed = speed;

        // Starting from the current angle mod 360 avoids a jump: at 725 degrees, the turn runs
        // from 5 to 365.
        float from = polygon.getRotation() % 360f;
        // A running animator is retuned in place and keeps the infinite repeat it was created
        // with; otherwise a new repeating animator is built.
        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
            rotationAnimator.setFloatValues(from, from + 360f);
            rotationAnimator.setDuration((long) (10000f / speed));
            rotationAnimator.start();
        } else {
            rotationAnimator = createRotationAnimator((long) (10000f / speed), from, from + 360f);
            rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotationAnimator.start();
        }
    }

    /**
     * Starts the press-down scale, with no click attached. It skips entirely while mainAnimatorSet
     * or followAnimatorSet runs. Cancelling a running release animator here still dispatches that
     * release's click through onAnimationEnd.
     */
    private void animateScale(float scale) {

        if (!enabled || !touchAnimations) return;

        if (mainAnimatorSet != null && mainAnimatorSet.isRunning()) return;

        if (followAnimatorSet != null && followAnimatorSet.isRunning()) return;

        if (touchAnimator != null && touchAnimator.isRunning()) {
            touchAnimator.cancel();
        }

        // cancel any further animations on the next click
        if (pendingRestart && followAnimatorSet != null && followAnimatorSet.isRunning()) {    // handle multiple clicks
            pendingRestart = false;    // prevent it from triggering another animation
            followAnimatorSet.cancel();
            pendingRestart = true;
        }

        long duration = 25L;
        touchAnimator = createScaleAnimator(duration, scale, new DecelerateInterpolator(2.0f));

        touchAnimator.start();
    }

    /**
     * Clears running and waits for the loop in run to exit. It expects startThread to have set
     * renderThread, and an interruption ends the wait early.
     */
    public void stopThread() {
        running = false;
        try {
            renderThread.join();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Each call creates and starts a new thread, which shares the running flag with any earlier
     * one.
     */
    public void startThread() {
        running = true;
        renderThread = new Thread(this);
        renderThread.start();
    }

    /**
     * Does nothing unless continualRotationEnabled was set in attributes. Otherwise it marks
     * rotating and sets the glow level to 1, even if startRotation declines to start.
     */
    public void startContinualRotation(float speed) {

        if (!continualRotationEnabled) return;

        rotating = true;
        startRotation(speed);
        polygon.setGlowLevel(1);
    }

    /**
     * Clears rotating and cancels the rotation, which leaves the polygon at its current angle.
     */
    public void stopContinualRotation() {

        rotating = false;

        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
        }
    }

    /**
     * Carries the speed, the enabled and rotating flags, and the title text. writeToParcel and the
     * Parcel constructor must use the same order: a float, then a two-element boolean array of
     * enabled and rotating, then the string.
     */
    protected static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private final float speed;
        private final boolean enabled;
        private final boolean rotating;
        private final String text;

        private SavedState(Parcelable superState, float speed, boolean enabled, boolean rotating, String text) {
            super(superState);

            this.speed    = speed;
            this.rotating = rotating;
            this.enabled  = enabled;
            this.text     = text;
        }

        private SavedState(Parcel in) {
            super(in);

            speed    = in.readFloat();
            // The array length must match the two booleans written by writeToParcel.
            boolean[] array = new boolean[2];
            in.readBooleanArray(array);
            enabled  = array[0];
            rotating = array[1];
            text     = in.readString();
        }

        public boolean isEnabled() {
            return enabled;
        }

        public float getSpeed() {
            return speed;
        }

        public String getText2() {
            return text;
        }

        public boolean isRotating() {
            return rotating;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(speed);
            out.writeBooleanArray(new boolean[]{enabled, rotating});
            out.writeString(text);
        }
    }
}
