/*
 * Draws a touchable polygon button with a centred main label and smaller labels above and below
 * it, painted over an inflated child layout that holds a Polygon view. Construction reads styled
 * attributes and builds the paints. Each size change waits for the polygon's next layout, then
 * places three text rectangles around its centre and sizes the text to fit them, and dispatchDraw
 * paints those layouts over the children. Touches are intercepted and hit-tested against a circle
 * of the polygon's radius, driving a press scale-down, a release scale-up and a debounced click or
 * long click. Rotation, pulse and bounce animators share the enabled and animationsEnabled guards
 * and check each other's running state before starting, while speed, enabled, pulsing and the main
 * text survive recreation through SavedState.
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
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Property;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import androidx.core.content.res.ResourcesCompat;

public class PolygonView extends RelativeLayout {

    /**
     * The inflated child whose centre and radius position all text and hit tests; it is also the
     * target of the rotation animator.
     */
    private Polygon polygon;
    /**
     * Two-step grow-and-shrink scale sequence from startPulse; while it runs, press and release
     * scaling are skipped.
     */
    private AnimatorSet pulseAnimator;
    /**
     * Minimum milliseconds between accepted clicks, 250 by default from the attributes; see
     * fireClick.
     */
    private int doubleClickInterval;
    private View contentView;
    private String mainText;
    private String topText;
    private String bottomText;
    /**
     * Fraction of a fifth of the radius used as the height of the top and bottom label rectangles;
     * at 0.60 with radius 100, each is 12 px tall.
     */
    private float labelSpacing = 0.60f;
    private int fillColor = 0;
    private int textColor = 0;
    private int shadowColor = 0;
    /**
     * Press shrink in percent: the default 2 gives a pressed scale of 1 - 2/100 = 0.98.
     */
    private float pressDepth = 0f;
    private boolean pulsing = false;
    private boolean animationsEnabled = true;
    private boolean pulseEnabled = false;
    /**
     * Rotation speed factor; one full turn takes 10000 / speed ms, so 1.0 is 10 s and 2.0 is 5 s.
     * It is saved and restored with the instance state.
     */
    private float pulseSpeed = 1.0f;
    /**
     * Separate from View.isEnabled; it gates touches and the animation starters, and is only set
     * from restored state.
     */
    private boolean enabled = true;
    /**
     * Set once onRestoreInstanceState has run; read through getRestoredState.
     */
    private boolean restoredState = false;
    private boolean debugMode = false;
    private ObjectAnimator rotationAnimator;
    private AnimatorSet translationAnimator;
    private ObjectAnimator scaleAnimator;
    /**
     * While true, the pulse's end listener restarts the pulse each time it ends; clearing it
     * before ending the pulse is what stops the loop.
     */
    private boolean repeatScaling = false;

    private StaticLayout mainLayout, topLayout, bottomLayout;
    private TextPaint mainTextPaint, subTextPaint, debugTextPaint;
    private Paint yellowFillPaint, pinkFillPaint, yellowStrokePaint, pinkStrokePaint;
    /**
     * Circle outline rebuilt by each hit test in debug mode and drawn by dispatchDraw.
     */
    Path p;
    /**
     * Font resource for the main label; 0 when the attribute is absent, which makes the font
     * lookup throw and leaves the default typefaces.
     */
    private int typefaceResId;
    /**
     * Vertical offset that centres the main layout inside mainTextRect: half of the rectangle
     * height minus the layout height.
     */
    private float textOffsetY;

    /**
     * elapsedRealtime of the last click attempt, accepted or suppressed, used by the double-click
     * filter.
     */
    private long lastClickTime = 0;

    // pointers currently pressed on this view
    private SparseBooleanArray activePointers = new SparseBooleanArray();

    // did the press leave the view
    private boolean outsideTouch = false;
    // is pressed
    private boolean pressed = false;
    // is long click
    private boolean longClick = false;
    // is long press in progress
    private boolean longPressActive = false;
    // does view support long click
    private boolean supportLongPress = false;
    // down event time
    private long downTime = 0;

    // location of last touch/release event
    private float touchX = 0f, touchY = 0f;
    // location of the initial down event
    private float downX = 0f, downY = 0f;
    // debug only location of last touch/release event
    private float debugX = 0f, debugY = 0f;
    /**
     * Prefix of the debug readout, switched between "In: " and "Out: " by every hit test.
     */
    String message = "Out: ";
    /**
     * Text rectangles stay null until the first layout after a non-zero size; drawing and setText
     * skip a label while its rectangle is null.
     */
    Rect topTextRect;
    Rect mainTextRect;
    Rect bottomTextRect;
    /**
     * Animator properties that call invalidate after each set, so the text drawn in dispatchDraw
     * repaints with every animation frame.
     */
    private final Property<PolygonView, Float> scaleXProperty = new Property<PolygonView, Float>(float.class, "scaleX") {
        @Override
        public Float get(PolygonView object) {
            return object.getScaleX();
        }

        @Override
        public void set(PolygonView object, Float value) {
            object.setScaleX(value);
            invalidate();
        }
    };
    private final Property<PolygonView, Float> scaleYProperty = new Property<PolygonView, Float>(float.class, "scaleY") {
        @Override
        public Float get(PolygonView object) {
            return object.getScaleY();
        }

        @Override
        public void set(PolygonView object, Float value) {
            object.setScaleY(value);
            invalidate();
        }
    };
    private final Property<PolygonView, Float> alphaProperty = new Property<PolygonView, Float>(float.class, "alpha") {
        @Override
        public Float get(PolygonView object) {
            return object.getAlpha();
        }

        @Override
        public void set(PolygonView object, Float value) {
            // Clamps to [0, 1]; writing the first test as !(value <= 1) also turns NaN into 1.
            if (!(value <= 1)) value = 1f;
            else if (value < 0) value = 0f;
            object.setAlpha(value);
            invalidate();
        }
    };
    /**
     * Last animated angle, kept after a cancel so the next rotation starts where the polygon
     * stopped instead of jumping to 0.
     */
    private float currentRotation = 0.0f;
    /**
     * Animates the Polygon child rather than this view, so only the polygon turns while the labels
     * drawn on this view stay upright.
     */
    private final Property<Polygon, Float> rotationProperty = new Property<Polygon, Float>(float.class, "rotation") {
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

    /**
     * Only the XML constructor exists; attrs feeds both this view's attributes and the polygon's
     * setupExternally.
     */
    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Runs the click or long click unless the previous attempt was at most doubleClickInterval ms
     * ago. The timestamp is updated even when a click is suppressed, so with the default 250 ms,
     * taps at 1000, 1200 and 1400 ms fire only the first, because each later gap is 200 ms.
     */
    private void fireClick(boolean fireClick) {
        if (fireClick) {
            if (SystemClock.elapsedRealtime() - lastClickTime > doubleClickInterval) {
                // ignore repeated clicks
                if (longClick) {
                    performLongClick();
                } else {
                    performClick();
                }
            }
            lastClickTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Inflates the child layout into this view, reads the attributes, then builds the paints; the
     * order matters because the paints use textColor and shadowColor read from the attributes.
     */
    private void initView(Context context, AttributeSet attrs) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this view as root attaches the layout's views as children, so
        // findViewById below can reach the polygon.
        contentView = inflater.inflate(PolygonViewAltIds.polygonViewFourthId, this);

        contentView.setClickable(true);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);

        TypedArray attributeArray = getContext().obtainStyledAttributes(
                attrs, FioulFormFields.PolygonViewStyleable);

        mainText = attributeArray.getString(FioulFormFields.mainTextAttr);
        topText = attributeArray.getString(FioulFormFields.topTextAttr);
        bottomText = attributeArray.getString(FioulFormFields.bottomTextAttr);
        // Missing strings become empty, so fitTextSize and StaticLayout never get null; empty text
        // is given size 0.
        if (mainText == null) mainText = "";
        if (topText == null) topText = "";
        if (bottomText == null) bottomText = "";
        fillColor = attributeArray.getColor(FioulFormFields.fillColorAttr, fillColor);
        textColor = attributeArray.getColor(FioulFormFields.textColorAttr, textColor);
        shadowColor = attributeArray.getColor(FioulFormFields.shadowColorAttr, shadowColor);
        animationsEnabled = attributeArray.getBoolean(FioulFormFields.animationsEnabledAttr, true);
        pulseEnabled = attributeArray.getBoolean(FioulFormFields.pulseEnabledAttr, false);
        debugMode = attributeArray.getBoolean(FioulFormFields.debugModeAttr, false);
        pressDepth = attributeArray.getFloat(FioulFormFields.pressDepthAttr, 2f);
        doubleClickInterval = attributeArray.getInt(FioulFormFields.doubleClickIntervalAttr, 250);
        typefaceResId = attributeArray.getResourceId(FioulFormFields.typefaceAttr, 0);
        // Returns the TypedArray to the pool; no reads may follow this call.
        attributeArray.recycle();

        polygon = findViewById(PolygonViewPairIds.polygonViewFirstId);
        polygon.setupExternally(attrs);
        polygon.setTouchAnimations(!animationsEnabled);

        // Debug paints exist only if debug mode was on at construction; dispatchDraw checks
        // yellowFillPaint, so turning debug on later through setDebugState draws nothing extra
        // instead of crashing.
        if (debugMode) {
            yellowFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            yellowFillPaint.setStrokeWidth(2.0f);
            yellowFillPaint.setColor(Color.argb(100, 255, 196, 0));
            yellowFillPaint.setStyle(Paint.Style.FILL);
            yellowFillPaint.setStrokeJoin(Paint.Join.ROUND);

            pinkFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            pinkFillPaint.setStrokeWidth(2.0f);
            pinkFillPaint.setColor(Color.argb(100, 230, 200, 200));
            pinkFillPaint.setStyle(Paint.Style.FILL);
            pinkFillPaint.setStrokeJoin(Paint.Join.ROUND);

            yellowStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            yellowStrokePaint.setStrokeWidth(2.0f);
            yellowStrokePaint.setColor(Color.argb(175, 255, 196, 0));
            yellowStrokePaint.setStyle(Paint.Style.STROKE);
            yellowStrokePaint.setStrokeJoin(Paint.Join.ROUND);

            pinkStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            pinkStrokePaint.setStrokeWidth(2.0f);
            pinkStrokePaint.setColor(Color.argb(175, 230, 200, 200));
            pinkStrokePaint.setStyle(Paint.Style.STROKE);
            pinkStrokePaint.setStrokeJoin(Paint.Join.ROUND);

            debugTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            debugTextPaint.setColor(Color.argb(175, 255, 196, 0));
            debugTextPaint.setTextSize(40);
        }

        // alphaOf returns 0 to 255, and the sub labels take 75% of the main alpha: opaque white
        // 0xFFFFFFFF gives 255 × 0.75 = 191, for a sub colour of 0xBFFFFFFF.
        int asideTextColor = alphaOf(textColor);

        mainTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mainTextPaint.setColor(textColor);
        subTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        subTextPaint.setColor(withAlpha(textColor, (int) ((double) asideTextColor * 0.75)));

        // A zero-offset shadow with radius 17 draws a glow around each glyph; the default colour 0
        // means no shadow.
        if (shadowColor != 0) {
            mainTextPaint.setShadowLayer((float) 17.0, 0, 0, shadowColor);
            subTextPaint.setShadowLayer((float) 17.0, 0, 0, shadowColor);
        }

        try {
            // Font lookups are skipped in the layout editor preview.
            if (!this.isInEditMode()) {
                // getFont throws NotFoundException for an unknown id such as 0. The catch then
                // leaves both paints on their defaults, the sub paint included, since its line is
                // never reached.
                Typeface custom = ResourcesCompat.getFont(getContext(), typefaceResId);
                mainTextPaint.setTypeface(Typeface.create(custom, Typeface.NORMAL));
                subTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
            }
        } catch (Resources.NotFoundException e) {
            // Do nothing
        }

    }

    /**
     * Hit-tests against a circle of the polygon's radius around its translated centre, with the
     * edge counting as inside. With centre (100, 100) and radius 50, the point (130, 140) lies at
     * distance sqrt(900 + 1600) = 50, so it is inside. The test also updates the debug message and
     * path.
     */
    private boolean isPointInside(float x, float y) {
        float[] myCoords = polygon.getTranslationCoords();
        if (debugMode) {
            p = new Path();
            p.addCircle(myCoords[0], myCoords[1], polygon.getRadius(), Path.Direction.CW);
        }

        float a = myCoords[0];
        float b = myCoords[1];

        double d = Math.sqrt(Math.pow(a - x, 2) + Math.pow(b - y, 2));

        if (d <= polygon.getRadius()) {
            message = "In: ";
            return true;
        }
        message = "Out: ";
        return false;
    }

    /**
     * Update listener for the rotation animator; it records each angle so a later restart can
     * continue from it.
     */
    private void onRotationUpdate(ValueAnimator animator) {
        polygon.setRotation((Float) animator.getAnimatedValue());
        currentRotation = (Float) animator.getAnimatedValue();
    }

    /**
     * Linear timing keeps the angular speed constant across each 360° turn and across restarts.
     */
    private ObjectAnimator createRotationAnimator(long totalDuration, float... values) {
        ObjectAnimator rotation = ObjectAnimator.ofFloat(polygon, rotationProperty, values);
        rotation.setDuration(totalDuration);
        rotation.setInterpolator(new LinearInterpolator());
        return rotation;
    }

    /**
     * Scales this whole view, children included. The duration is a fifth of totalDuration: press
     * scaling passes 25 and runs for 5 ms, while a pulse half passes 1500 and runs for 300 ms.
     */
    private ObjectAnimator createScaleAnimator(long totalDuration, float scaleSize, TimeInterpolator interpolator) {
        PropertyValuesHolder xPropertyValue = PropertyValuesHolder.ofFloat(scaleXProperty, scaleSize);
        PropertyValuesHolder yPropertyValue = PropertyValuesHolder.ofFloat(scaleYProperty, scaleSize);

        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(this, xPropertyValue, yPropertyValue);
        pulse.setInterpolator(interpolator);
        pulse.setDuration((long) ((double) totalDuration * 0.2));
        return pulse;
    }

    /**
     * Reverse mode with repeatCount cycles plays 1 + cycles legs of totalDuration each,
     * alternating toward (x, y) and back to the starting translation.
     */
    private ObjectAnimator createTranslationAnimator(long totalDuration, int cycles, float x, float y, TimeInterpolator interpolator) {
        ObjectAnimator translate = ObjectAnimator.ofPropertyValuesHolder(
                this,
                PropertyValuesHolder.ofFloat(TRANSLATION_X, x),
                PropertyValuesHolder.ofFloat(TRANSLATION_Y, y)
        );
        translate.setRepeatCount(cycles);
        translate.setRepeatMode(ObjectAnimator.REVERSE);
        translate.setDuration(totalDuration);
        translate.setInterpolator(interpolator);
        return translate;
    }

    /**
     * Ends any running bounce first. Calling again with the same speed while spinning does
     * nothing. A new speed cancels the running animator and restarts it from currentRotation, so
     * the angle stays continuous. A fresh animator loops forever in restart mode, each loop
     * spanning start to start + 360.
     */
    private void startRotation(float speed) {
        if (! animationsEnabled) return;
        if (! enabled) return;
        if (translationAnimator != null && translationAnimator.isRunning()) translationAnimator.end();
        boolean alreadyPulsing = rotationAnimator != null && rotationAnimator.isRunning();
        if (pulseSpeed == speed && alreadyPulsing) return;
        pulseSpeed = speed;

        float start = currentRotation;
        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            rotationAnimator.cancel();

            rotationAnimator.setFloatValues(start, start + 360);
            // For example, speed 2 gives 5000 ms per turn.
            rotationAnimator.setDuration((long) (10000 / speed));
            rotationAnimator.start();
        } else {
            rotationAnimator = createRotationAnimator((long) (10000 / speed), start, start + 360);
            rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
            rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotationAnimator.addUpdateListener(this::onRotationUpdate);
            rotationAnimator.start();
        }
    }

    /**
     * Any running bounce is ended, snapping to its end values, before a new one starts. cycles
     * must be nonzero because duration / cycles is long division; with duration 1000 and cycles 4,
     * each leg is 250 ms and five legs run.
     */
    private void startBounce(long duration, float x, float y, TimeInterpolator interpolator, int cycles) {
        if (!animationsEnabled) return;
        if (!enabled) return;
        if (translationAnimator != null && translationAnimator.isRunning()) translationAnimator.end();

        translationAnimator = new AnimatorSet();
        translationAnimator.playSequentially(createTranslationAnimator(duration / cycles, cycles, x, y, interpolator));
        translationAnimator.start();
    }

    /**
     * Skipped while a bounce or pulse owns the scale, so the press shrink does not fight those
     * animators. Any running press or release scale is cancelled so the newest one wins.
     */
    private void startPressScale(float scaleSize) {
        if (!enabled) return;
        if (!animationsEnabled) return;
        if (translationAnimator != null && translationAnimator.isRunning()) return;
        if (pulseAnimator != null && pulseAnimator.isRunning()) return;
        if (scaleAnimator != null && scaleAnimator.isRunning()) scaleAnimator.cancel();

        if (repeatScaling && (pulseAnimator != null && pulseAnimator.isRunning())) {
            repeatScaling = false;
            pulseAnimator.cancel();
            repeatScaling = true;
        }

        scaleAnimator = createScaleAnimator(25, scaleSize, new DecelerateInterpolator(2.0f));
        scaleAnimator.start();
    }

    /**
     * When animations are off or a bounce is running, the click fires at once with no animation.
     * Otherwise the view scales back to 1.0 and the click fires when that animation ends, after
     * which a repeating pulse restarts if repeatScaling is still set.
     */
    private void startPressRelease(boolean fireClick) {
        if (!animationsEnabled) {
            fireClick(fireClick);
            return;
        }
        if (translationAnimator != null && translationAnimator.isRunning()) {
            fireClick(fireClick);
            return;
        }
        if (pulseAnimator != null && pulseAnimator.isRunning()) return;
        if (scaleAnimator != null && scaleAnimator.isRunning()) scaleAnimator.cancel();

        scaleAnimator = createScaleAnimator(25, 1.0f, new DecelerateInterpolator(2.0f));
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The platform animator's cancel() also calls onAnimationEnd, so a release cut
                // short by a new press still delivers its click.
                fireClick(fireClick);
                if (repeatScaling && pulseAnimator != null) {
                    pulseAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scaleAnimator.start();
    }

    /**
     * Builds a grow step followed by a shrink back to the scale found at start. totalDuration is
     * halved per step and createScaleAnimator takes a fifth of that, so 3000 gives two 300 ms
     * steps, or 600 ms per beat. Does nothing while a pulse is already running.
     */
    private void startPulse(long totalDuration, float scaleSize, boolean repeat) {
        if (!animationsEnabled) return;
        if (!enabled) return;
        if (pulseAnimator != null && pulseAnimator.isRunning()) return;

        float initScale = getScaleX();

        pulseAnimator = new AnimatorSet();
        pulseAnimator.playSequentially(
                createScaleAnimator((long) ((double) totalDuration * 0.5), scaleSize, new AccelerateDecelerateInterpolator()),
                createScaleAnimator((long) ((double) totalDuration * 0.5), initScale, new AccelerateDecelerateInterpolator())
        );
        if (repeat) {
            repeatScaling = true;
            pulseAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Restarting from inside onAnimationEnd loops the beat; stopAnimations clears
                    // repeatScaling first so its end() call does not restart it.
                    if (repeatScaling) pulseAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        pulseAnimator.start();

    }

    /**
     * Finds the largest size at which str fits rectTo: its measured width and its
     * ascent-to-descent height must both be strictly smaller than the rectangle's. It climbs in
     * steps of 10 until the text stops fitting, steps down by 1 until it fits again, and returns
     * that size minus 2. If the text fits up to 37: 10, 20 and 30 fit, 40 fails, 39 and 38 fail,
     * 37 fits, and 35 is returned. rect is scratch output, and the paint is left at the last size
     * tried.
     */
    private static float fitTextSize(Rect rect, Rect rectTo, String str, TextPaint paint) {

        float textSize = 0;

        // Empty text or an empty target returns 0, which callers treat as "use the other label's
        // size".
        if (str.length() == 0) return 0f;
        if (rectTo.isEmpty()) return 0f;

        // first grow in steps of 10 until the text no longer fits,
        // then shrink in steps of 1 until it fits again
        int loop = 1;
        while (loop < 3) {
            if (loop == 1) {
                textSize += 10;
            } else if (loop == 2) {
                textSize -= 1;
            }
            paint.setTextSize(textSize);
            // get bounding box for text
            paint.getTextBounds(str, 0, str.length(), rect);
            rect.offsetTo(rectTo.left, rectTo.top);

            float W = paint.measureText(str);
            float H = paint.descent() - paint.ascent();

            boolean match = ((rectTo.bottom - rectTo.top) > H && (rectTo.right - rectTo.left) > W);
            if ((loop == 1 && !match) || (loop == 2 && match)) {
                loop++;
            }
        }
        return textSize - 2;
    }

    /**
     * Forgets every tracked pointer id; called on the first down, on the last up and on cancel.
     */
    private void clearPointers() {
        activePointers.clear();
    }

    /**
     * Hit-tests the first down location against the polygon's current position, which may have
     * moved since the press.
     */
    public boolean isDownInside() {
        return isPointInside(downX, downY);
    }

    /**
     * The main text is uppercased but refitted only once mainTextRect exists; before the first
     * layout it is just stored, and onGlobalLayout fits it later. glowLevel reaches the polygon
     * only when pulsing is enabled, which also forces a full redraw instead of repainting only the
     * main rectangle. main must be non-null.
     */
    public void setText(String main, String top, String bottom, int glowLevel) {
        mainText = main.toUpperCase();
        if (mainTextRect != null) {
            float textSizeMain = fitTextSize(new Rect(), mainTextRect, mainText, mainTextPaint);
            mainTextPaint.setTextSize(textSizeMain);
            mainLayout = new StaticLayout(mainText, mainTextPaint, mainTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
            textOffsetY = (float) (mainTextRect.height() - mainLayout.getHeight()) / 2;
            if (pulseEnabled) {
                polygon.setGlowLevel(glowLevel);
                invalidate();
            } else {
                invalidate(mainTextRect);
            }
        }
        // The top and bottom labels share one size, the smaller of their two fits, so they match.
        // When one text is empty, its size of 0 is replaced by the other's. Both texts must be
        // non-null once their rectangles exist.
        topText = top;
        bottomText = bottom;
        float textSizeTop = 0, textSizeBottom = 0;

        if (topTextRect != null) textSizeTop = fitTextSize(new Rect(), topTextRect, topText, subTextPaint);
        if (bottomTextRect != null) textSizeBottom = fitTextSize(new Rect(), topTextRect, bottomText, subTextPaint);
        if (textSizeTop == 0) textSizeTop = textSizeBottom;
        if (textSizeBottom == 0) textSizeBottom = textSizeTop;

        // Both sub layouts are built from the same paint after its size is set, so they render at
        // the shared size.
        if (topTextRect != null) {
            subTextPaint.setTextSize(Math.min(textSizeTop, textSizeBottom));
            topLayout = new StaticLayout(topText, subTextPaint, topTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
            invalidate(topTextRect);
        }
        if (bottomTextRect != null) {
            subTextPaint.setTextSize(Math.min(textSizeTop, textSizeBottom));
            bottomLayout = new StaticLayout(bottomText, subTextPaint, bottomTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
            invalidate(bottomTextRect);
        }
    }

    public void setTypeface(Typeface typeface, int style) {
        if (mainTextPaint != null) mainTextPaint.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
    }

    /**
     * Drifts 25 px to the right and back with accelerating timing; see startBounce for how the
     * duration splits over cycles.
     */
    public void startDriftBounce(long duration, int cycles) {
        startBounce(duration, 25, 0, new AccelerateInterpolator(), cycles);
    }

    /**
     * Has no effect unless pulseEnabled was set in the attributes; spins the polygon and sets glow
     * level 1 without the scale beat.
     */
    public void startPulsing(float speed) {
        if (!pulseEnabled) return;
        pulsing = true;
        startRotation(speed);
        polygon.setGlowLevel(1);
    }

    /**
     * Pulses with the default 5% scale beat.
     */
    public void pulse(float speed) {
        pulseWithScale(speed, 1.05f);
    }

    /**
     * Combines endless rotation with a repeating 3000 ms scale beat, both subject to the same
     * pulseEnabled, enabled and animationsEnabled guards.
     */
    public void pulseWithScale(float speed, float scale) {
        if (!pulseEnabled) return;
        pulsing = true;
        startRotation(speed);
        startPulse(3000, scale, true);
        polygon.setGlowLevel(1);
    }

    /**
     * repeatScaling is cleared before end() so the pulse's end listener does not restart it. end()
     * leaves the view at the final value of the beat, which is its starting scale. The rotation is
     * cancelled and keeps its current angle.
     */
    public void stopAnimations() {
        pulsing = false;
        if (rotationAnimator != null && rotationAnimator.isRunning()) rotationAnimator.cancel();
        repeatScaling = false;
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            pulseAnimator.end();
        }
    }

    /**
     * Leaves the pulse beat running and stops only the spin; currentRotation keeps the angle for
     * the next start.
     */
    public void stopRotation() {
        pulsing = false;
        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
        }
    }

    /**
     * Children, the polygon included, are drawn first, then the optional debug overlay, then the
     * three text layouts on top. A pressed state uses the yellow paints and a released one the
     * pink paints.
     */
    @Override
    @SuppressLint("DefaultLocale")
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (debugMode) {
            if (yellowFillPaint != null) {
                canvas.drawText(message + String.format("%.0f", debugX) + "," + String.format("%.0f", debugY), 0, getHeight() - 10, debugTextPaint);
                if (pressed) {
                    canvas.drawCircle(debugX, debugY, 40, yellowFillPaint);
                    if (p != null)
                        canvas.drawPath(p, yellowStrokePaint);
                    if (mainTextRect != null) canvas.drawRect(mainTextRect, yellowStrokePaint);
                    if (topTextRect != null) canvas.drawRect(topTextRect, yellowStrokePaint);
                    if (bottomTextRect != null) canvas.drawRect(bottomTextRect, yellowStrokePaint);
                } else {
                    canvas.drawCircle(debugX, debugY, 40, pinkFillPaint);
                    if (p != null)
                        canvas.drawPath(p, pinkStrokePaint);
                    if (mainTextRect != null) canvas.drawRect(mainTextRect, pinkStrokePaint);
                    if (topTextRect != null) canvas.drawRect(topTextRect, pinkStrokePaint);
                    if (bottomTextRect != null) canvas.drawRect(bottomTextRect, pinkStrokePaint);
                }
            }
        }

        // Each block undoes the previous block's translation before moving to its own rectangle's
        // corner, so the translations do not add up. Layouts are built together with the
        // rectangles in onGlobalLayout, so a non-null rectangle means its layout exists.
        float originLeft = 0, originTop = 0;

        if (mainTextRect != null) {
            originLeft = mainTextRect.left;
            // textOffsetY centres the main layout vertically within its rectangle.
            originTop = mainTextRect.top + textOffsetY;
            canvas.translate(originLeft, originTop);
            mainLayout.draw(canvas);
        }
        if (topTextRect != null) {
            canvas.translate(-originLeft, -originTop);
            originLeft = topTextRect.left;
            originTop = topTextRect.top;
            canvas.translate(originLeft, originTop);
            topLayout.draw(canvas);
        }
        if (bottomTextRect != null) {
            canvas.translate(-originLeft, -originTop);
            originLeft = bottomTextRect.left;
            originTop = bottomTextRect.top;
            canvas.translate(originLeft, originTop);

            bottomLayout.draw(canvas);
        }

    }

    /**
     * True once saved state has been restored into this instance.
     */
    public boolean getRestoredState() {
        return restoredState;
    }

    /**
     * Last in-polygon touch location. It is the down point, a move point while a finger is inside,
     * the up point, or the down point again after the fingers leave.
     */
    public float getTouchX() {
        return touchX;
    }

    public float getTouchY() {
        return touchY;
    }

    /**
     * Restores speed, enabled and pulsing, then restarts or stops the spin to match; startPulsing
     * still applies its own guards. The main text is stored, but its layout is rebuilt only by the
     * next onGlobalLayout or setText.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        pulseSpeed = ss.getSpeed();
        enabled = ss.isEnabled();
        pulsing =  ss.isPulsing();
        if (pulsing) {
            startPulsing(pulseSpeed);
        } else {
            stopRotation();
        }
        this.mainText = ss.getText();
        restoredState = true;
    }

    /**
     * Saves speed, enabled, pulsing and the main text after the superclass state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, pulseSpeed, enabled, pulsing, mainText);
    }

    /**
     * Zero sizes are ignored. The work waits for the polygon's next global layout so its
     * translated centre and radius are final, and the listener removes itself so it runs once per
     * size change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        polygon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float textSizeMain, textSizeTop, textSizeBottom;
                polygon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float[] myCoords = polygon.getTranslationCoords();
                float circleRadius = polygon.getRadius();

                // Around centre (200, 200) with radius 100, the main rectangle is (120, 180, 280,
                // 220): 1.6 r wide and 0.4 r tall.
                mainTextRect = new Rect(
                        (int) (myCoords[0] - 8.0f * circleRadius / 10.0f),
                        (int) (myCoords[1] - circleRadius / 5.0f),
                        (int) (myCoords[0] + 8.0f * circleRadius / 10.0f),
                        (int) (myCoords[1] + circleRadius / 5.0f)
                );

                // With the same numbers and labelSpacing 0.60, the top rectangle is (140, 168,
                // 260, 180), sitting directly above the main one; the bottom one mirrors it at
                // (140, 220, 260, 232).
                topTextRect = new Rect(
                        (int) (myCoords[0] - 6.0f * circleRadius / 10.0f),
                        (int) (myCoords[1] - (1.0f + labelSpacing) * circleRadius / 5.0f),
                        (int) (myCoords[0] + 6.0f * circleRadius / 10.0f),
                        (int) (myCoords[1] - circleRadius / 5.0f)
                );

                bottomTextRect = new Rect(
                        (int) (myCoords[0] - 6.0f * circleRadius / 10.0f),
                        (int) (myCoords[1] + circleRadius / 5.0f),
                        (int) (myCoords[0] + 6.0f * circleRadius / 10.0f),
                        (int) (myCoords[1] + (1.0f + labelSpacing) * circleRadius / 5.0f)
                );

                // Same fitting as setText: the main text is fitted alone, and the sub labels take
                // the smaller of their two fits.
                textSizeMain = fitTextSize(new Rect(), mainTextRect, mainText, mainTextPaint);
                mainTextPaint.setTextSize(textSizeMain);
                mainLayout = new StaticLayout(mainText, mainTextPaint, mainTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
                textOffsetY = (float) (mainTextRect.height() - mainLayout.getHeight()) / 2;

                textSizeTop = fitTextSize(new Rect(), topTextRect, topText, subTextPaint);
                textSizeBottom = fitTextSize(new Rect(), bottomTextRect, bottomText, subTextPaint);
                if (textSizeTop == 0) textSizeTop = textSizeBottom;
                if (textSizeBottom == 0) textSizeBottom = textSizeTop;

                subTextPaint.setTextSize(Math.min(textSizeTop, textSizeBottom));

                topLayout = new StaticLayout(topText, subTextPaint, topTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
                bottomLayout = new StaticLayout(bottomText, subTextPaint, bottomTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
            }
        });
    }

    /**
     * Only presses that start inside the polygon's circle are taken. Once every finger leaves the
     * circle or a long press fires, every event except the final up is refused.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) return false;
        if (outsideTouch && event.getActionMasked() != MotionEvent.ACTION_UP) return false;
        if (longPressActive && event.getActionMasked() != MotionEvent.ACTION_UP) return false;

        // for pointer down/up
        final int index = event.getActionIndex();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPointers(); // first pointer - clear all
                // init params
                longPressActive = false;
                outsideTouch = false;
                pressed = true;
                longClick = false;
                // get time of press
                downTime = event.getEventTime();
                // add id to active pointers
                activePointers.put(event.getPointerId(0), true);
                // get initial press location
                downX = event.getX(index);
                downY = event.getY(index);

                debugX = downX;
                debugY = downY;

                // Returning false for a down outside the circle tells the framework this view does
                // not want the rest of the gesture.
                if (isPointInside(downX, downY)) { // press inside polygon
                    touchX = downX;
                    touchY = downY;
                    // animate scale down
                    startPressScale(1.0f - (pressDepth / 100.0f));
                } else {
                    return false; // down outside
                }
                break;
            case  MotionEvent.ACTION_POINTER_DOWN:
                // add to pointers
                activePointers.put(event.getPointerId(index), true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Counts only tracked pointers that are still inside the circle; one finger inside
                // keeps the press alive.
                int pointersOverView = 0;
                for (int p = 0; p < event.getPointerCount(); p++) {
                    int pid = event.getPointerId(p);
                    if (activePointers.get(pid, false)) {
                        if (isPointInside(event.getX(p), event.getY(p))) {
                            pointersOverView++;
                        }
                    }
                }
                // Releases without a click and resets the touch location; outsideTouch then blocks
                // further moves until the up.
                if (pointersOverView == 0) { // all fingers outside view
                    outsideTouch = true;
                    pressed = false;
                    longClick = false;
                    startPressRelease(false);
                    touchX = downX;
                    touchY = downY;
                    return false;
                } else {
                    // use invocation's pointer id to get touch coords
                    touchX = event.getX(event.getActionIndex());
                    touchY = event.getY(event.getActionIndex());
                    if (debugMode) {
                        debugX = touchX;
                        debugY = touchY;
                        invalidate();
                    }
                    // A long press is detected only when a move event arrives after
                    // getLongPressTimeout ms. It releases with a click that fireClick routes to
                    // performLongClick because longClick is set, and longPressActive then blocks
                    // events until the up.
                    if (supportLongPress) {
                        long heldDuration = event.getEventTime() - downTime;
                        if (heldDuration >= ViewConfiguration.getLongPressTimeout()) {
                            // held for longer than long press timeout
                            longPressActive = true;
                            outsideTouch = false;
                            pressed = false;
                            longClick = true;
                            startPressRelease(true);
                            return false;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // remove from pointers
                activePointers.delete(event.getPointerId(index));
                break;
            // After a long press the up only clears longPressActive, so the click does not fire a
            // second time.
            case MotionEvent.ACTION_UP:
                clearPointers(); // last pointer - clear all
                if (!longPressActive) {
                    // An up after leaving the circle fires nothing, since the release already ran
                    // without a click.
                    if (!outsideTouch) {
                        startPressRelease(true);
                        touchX = event.getX(index);
                        touchY = event.getY(index);
                    }
                    outsideTouch = false;
                    pressed = false;
                    longClick = false;
                }
                longPressActive = false;
                break;
            // Cancel releases the press without a click.
            case  MotionEvent.ACTION_CANCEL:
                clearPointers(); // gesture aborted - clear all
                if (!longPressActive) {
                    startPressRelease(false);
                    pressed = false;
                    longClick = false;
                }
                longPressActive = false;
                break;
            default:
                // Not concerned about this event
                break;
        }

        // Consuming each handled event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Intercepting everything routes all touches here, so children such as the polygon never
     * receive them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // prevent sub-view interception of this view
        return true;
    }

    /**
     * Haptic feedback plays even in debug mode, where the click listener is skipped and false is
     * returned.
     */
    @Override
    public boolean performClick() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        return !debugMode && super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return !debugMode && super.performLongClick();
    }

    /**
     * Passes each value to polygon.addGlowColour in array order; resetPolygon clears them again.
     */
    public void setSideCounts(int[] counts) {
        for (int n : counts) {
            polygon.addGlowColour(n);
        }
    }

    /**
     * Only toggles the flag; the debug paints exist only if debug mode was on at construction.
     */
    public void setDebugState(boolean enabled) {
        debugMode = enabled;
    }

    public void setSupportLongPress(boolean enabled) {
        supportLongPress = enabled;
    }

    public void resetPolygon() {
        polygon.clearGlowColours();
    }

    /**
     * Holds speed, enabled, pulsing and the main text across recreation. The parcel order is the
     * float speed, a two-element boolean array for enabled and pulsing, then the text, and the
     * Parcel constructor must read them in that same order.
     */
    protected static class SavedState extends BaseSavedState {

        private final float speed;
        private final boolean enabled, pulsing;
        private String text;

        public boolean isEnabled() { return this.enabled; }

        public float getSpeed() { return this.speed; }

        public String getText() { return this.text; }

        public boolean isPulsing() { return this.pulsing; }

        private SavedState(Parcelable superState, float speed, boolean enabled, boolean pulsing, String text) {
            super(superState);
            this.speed = speed;
            this.pulsing = pulsing;
            this.enabled = enabled;
            this.text = text;
        }

        private SavedState(Parcel in) {
            super(in);
            this.speed = in.readFloat();
            // The array length must match the two values written, or reading the array fails.
            boolean[] bools = new boolean[2];
            in.readBooleanArray(bools);
            this.enabled = bools[0];
            this.pulsing = bools[1];
            this.text = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(this.speed);
            out.writeBooleanArray(new boolean[] { this.enabled, this.pulsing });
            out.writeString(this.text);
        }

        /**
         * Required by Parcelable so the framework can rebuild the state from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel src) {
                return new SavedState(src);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Replaces the top byte of color with alpha clamped to 0 to 255 and keeps the RGB bits;
     * withAlpha(0xFF336699, 0x80) gives 0x80336699.
     */
    private static int withAlpha(int color, int alpha) {
        if (alpha > 0xFF)  alpha = 0xFF;
        else if (alpha < 0) alpha = 0;
        return ((alpha << 24) & 0xff000000) | (color & 0x00ffffff);
    }

    // alpha channel of an ARGB colour
    private static int alphaOf(int color) {
        // The unsigned shift keeps the result in 0 to 255 even for colours with the sign bit set.
        return color >>> 24;
    }

}
