/*
 * Draws a regular polygon with a glow shadow, a gradient or textured fill, an optional stroke and
 * an optional centre bitmap, and animates its scale on press and its glow colour on level changes.
 * The constructor runs readAttributes and then init, which clamps the values read and builds the
 * paints and shaders. onSizeChanged turns the measured size into radius, centre, padding,
 * polygonPath, the cached bitmap and the compose shader, and onDraw renders only from those
 * fields. onTouchEvent hit-tests against a circle, drives animatePress and animateRelease, and the
 * release ends in handleClick. Glow colours sit in an indexed list that setGlowLevel animates
 * towards through glowColourProperty.
 */
package com.norsarix.polygonview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Property;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;
import com.norsarix.live.R;
import com.norsarix.util.BitmapUtils;

public class Polygon extends View {

    /**
     * Replaced by a new animator on each startGlow call; any running one is cancelled first.
     */
    ValueAnimator glowAnimator;
    /**
     * While this set is running, animatePress returns at once and animateRelease only handles the
     * click.
     */
    AnimatorSet animatorSet;

    /**
     * Kept separate from View's own enabled state; isEnabled, setEnabled and the saved instance
     * state all use this field.
     */
    private boolean enabled = true;
    /**
     * Shared by press and release: each cancels a running one before creating its own, so at most
     * one scale animation runs.
     */
    ObjectAnimator scaleAnimator;
    private boolean scaleBitmap = false;
    private boolean animate = true;
    private boolean touchAnimations = true;

    /**
     * When true, performClick and performLongClick return false without calling the superclass.
     */
    private boolean clickDisabled = false;
    /**
     * Number of sides for the polygon
     */
    private int sides = 4;
    /**
     * Colour to draw the polygon border
     */
    private int strokeColour = 0;
    /**
     * Size of the polygon border
     */
    private float strokeWidth = 1.0f;
    /**
     * Colour to draw the polygon background
     */
    private int fillColour = 0;
    /**
     * Start colour of fillGradient; readAttributes defaults it to fillColour, which gives a flat
     * fill.
     */
    private int gradientColour = 0;
    /**
     * Together with glowEndColour, forms a vertical gradient over bitmapSize that onSizeChanged
     * applies to the cached bitmap.
     */
    private int glowStartColour = 0;
    private int glowEndColour = 0;
    /**
     * Shadow colour passed to BitmapUtils.addBlurShadow, used only when scaleBitmap is set.
     */
    private int bitmapOverlayColour = 0;
    private float bitmapBlur = 5.0f;
    /**
     * Integer converted by BitmapUtils.toPorterDuffMode; readAttributes defaults it to 5.
     */
    private int bitmapBlendMode = 0;
    private int maskColour = 0;
    private int bitmapGradientColour = 0;
    /**
     * Index into blendModes, so it must lie between 0 and the number of PorterDuff modes minus
     * one; defaults to 5.
     */
    private int composeBlendMode = 0;
    /**
     * init copies this into glowColour and, when non-zero, adds it as glow level 0.
     */
    private int defaultGlowColour = Color.WHITE;

    public int getGlowColour() {
        return glowColour;
    }

    /**
     * Current glow colour, written by the glow animation; onDraw uses it for both the shadow fill
     * and the shadow layer.
     */
    private int glowColour = Color.WHITE;
    /**
     * Multiplied onto the centre bitmap through colorFilter.
     */
    private int colourFilterColour = Color.WHITE;

    private BitmapShader textureShader;
    private ComposeShader composeShader;
    private BitmapShader overlayShader;

    /**
     * Keys are 0 to size minus 1 in insertion order, because addGlowColour uses the current size
     * as the key.
     */
    private SparseIntArray glowColours;

    /**
     * Angle to begin drawing the polygon at
     */
    private float startAngle = -90;
    /**
     * Whether to display the inscribed circle
     */
    private boolean showInscribedCircle = false;
    /**
     * Created only in edit mode or when showInscribedCircle is set; onDraw uses it under the same
     * conditions.
     */
    private Paint inscribedCirclePaint;
    /**
     * Whether to display touch areas
     */
    private boolean showTouchArea = false;
    /**
     * Alpha is 50 while idle and 150 while a tracked pointer moves inside the hit circle.
     */
    private Paint touchAreaPaint;
    private boolean useTexture = true;
    /**
     * Percentage to scale the sides of the polygon
     */
    private float sideScale = 100;
    /**
     * Clamped to 0 to 100 in init and passed as the integer argument of BitmapUtils.applyAlpha
     * when building overlayShader.
     */
    private float bitmapSizeRatio = 25f;
    /**
     * Relative amount to scale the polygon will be when pressed
     */
    private float pressDepth = 0;
    /**
     * The drawable id of the image that will be rendered in the centre of the polygon.
     */
    private int bitmapResource = -1;
    /**
     * When not -1, init creates maskPaint, and onSizeChanged masks the cached bitmap with this
     * drawable.
     */
    private int overlayResource = -1;
    /**
     * Values above 0 make init build overlayShader from this drawable.
     */
    private int textureResource = 0;
    /**
     * Amount to scale the inscribed bitmap based on the polygon dimensions
     * e.g. 0.7 would scale to 70%
     */
    private float bitmapScale = 1.0f;
    /**
     * Percentage amount to scale the last drawn side
     */
    private float sideScalePercent = 10;
    /**
     * Holds a reference to the last time the polygon was clicked. Uses SystemClock.elapsedRealTime() from boot.
     */
    private long lastClickTime = 0;
    /**
     * onDraw applies this to bitmapPaint for every glow level.
     */
    private PorterDuffXfermode overlayXfermode = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
    /**
     * Filled in readAttributes with every PorterDuff mode in declaration order.
     */
    private PorterDuff.Mode[] blendModes;
    private PorterDuffColorFilter colorFilter;
    /**
     * Key into glowColours; it changes only when setGlowLevel finds a non-zero colour at the
     * requested level.
     */
    private int glowLevel = 0;
    /**
     * Holds the drawable path which is the drawn polygon
     */
    private Path polygonPath;
    /**
     * Holds the drawable path which is the hit test area of the polygon
     */
    Path hitPath;
    /**
     * Exists only when overlayResource is not -1; onSizeChanged uses it under the same test.
     */
    private Paint maskPaint;
    /**
     * The paint that fills the polygon background
     */
    private Paint fillPaint;
    /**
     * The paint that fills the polygon border if strokeWidth > 0
     */
    private Paint strokePaint;
    /**
     * Filled with glowColour, and its shadow layer of radius shadowRadius produces the glow around
     * the polygon.
     */
    private Paint shadowPaint;
    /**
     * Created only when bitmapResource is not -1, which is the same test onDraw applies before
     * drawing the bitmap.
     */
    private Paint bitmapPaint;
    /**
     * Effect that rounds the corners of the polygon
     */
    private CornerPathEffect cornerEffect;
    /**
     * Rebuilt only when the smaller drawable dimension changes.
     */
    private Shader fillGradient;
    /**
     * Rebuilt only when the height changes; the first layout always builds it, because the old
     * height is then 0.
     */
    private Shader glowGradient;
    /**
     * Blur radius in pixels: smaller measured side times glowSize over 100, e.g. 400 x 5 / 100 =
     * 20.
     */
    float shadowRadius = 0;
    /**
     * Total inset subtracted from each dimension, half on each side: round(20 x 1.2) x 2 = 48.
     */
    int glowPadding = 0;
    int drawableWidth = 0;
    int drawableHeight = 0;
    /**
     * Circumradius of the polygon, and also the radius of the circle used for hit testing.
     */
    int radius = 0;
    int bitmapSize = 0;
    /**
     * Smaller drawable dimension from the previous onSizeChanged, compared to decide whether the
     * fill shaders need rebuilding.
     */
    float lastMinSize = 0;
    float centerX = 0;
    float centerY = 0;
    float bitmapOffsetX = 0;
    float bitmapOffsetY = 0;
    int contentWidth = 0;
    int contentHeight = 0;
    /**
     * Null until the first onSizeChanged with a positive size and a bitmapResource; onDraw skips
     * the bitmap while it is null.
     */
    private Bitmap cachedBitmap;
    private Matrix bitmapMatrix;
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * Percentage of the smaller measured side, clamped to 0 to 100; at 0, startGlow starts no
     * animation.
     */
    private float glowSize = 0;
    /**
     * IDs of the pointers followed in the current gesture; ACTION_MOVE counts only these.
     */
    private SparseBooleanArray activePointers = new SparseBooleanArray();
    /**
     * Set when every tracked pointer has left the hit circle; the following ACTION_UP then
     * produces no click.
     */
    private boolean touchBlocked = false;

    /**
     * Makes handleClick call performLongClick instead of performClick.
     */
    private boolean longPressed = false;
    /**
     * Once a long press fires, every event other than UP and DOWN is refused until the gesture
     * ends.
     */
    private boolean longPressActive = false;
    private boolean supportLongPress = false;

    /**
     * Long press timing
     */
    private long touchDownTime = 0;
    /**
     * Minimum gap in milliseconds between handled clicks, 250 by default.
     */
    private int longPressDelay;
    private float touchX = 0, touchY = 0, downX = 0, downY = 0;


    public float getRadius() {
        return radius;
    }

    public int getSides() {
        return sides;
    }

    /**
     * Written only by the constructor's property setter, which wraps values of 360 or more, e.g.
     * 370 becomes 10; negative values pass through unchanged.
     */
    float animationRotation = 0;

    /**
     * Flag to disable the compose shader and use a fixed shader.
     */
    boolean disableCompose = false;

    public Polygon(Context context, AttributeSet attrs) {
        super(context, attrs);
        // These properties are created but not kept
        new Property<Polygon, Float>(float.class, "animationRotation") {
            @Override
            public Float get(Polygon polygon) {
                return polygon.animationRotation;
            }

            @Override
            public void set(Polygon polygon, Float value) {
                polygon.animationRotation = value >= 360.0f ? value % 360.0f : value;
                invalidate();
            }
        };
        new Property<Polygon, Float>(float.class, "rotation") {
            @Override
            public Float get(Polygon polygon) {
                return polygon.getRotation();
            }

            @Override
            public void set(Polygon polygon, Float value) {
                polygon.setRotation(value);
                invalidate();
            }
        };
        // The order matters: init clamps the values that readAttributes stored and builds its
        // paints from them.
        readAttributes(attrs);
        init();
    }

    /**
     * Animates glowColour from its current value to the target. With animate off nothing happens.
     * When the view is disabled or glowSize is 0, a running glow is still cancelled, so glowColour
     * stays at whatever value it had reached.
     */
    private void startGlow(int glowColour, int duration) {

        if (!animate) {
            return;
        }
        if (glowAnimator != null && glowAnimator.isRunning()) {
            glowAnimator.cancel();
        }

        if (enabled && glowSize > 0) {
            setupGlowAnimator(glowColour, duration);
            // Each call creates a fresh animator, so each animator carries exactly one listener.
            glowAnimator.addUpdateListener(animation -> {
                onGlowUpdate(this, animation);
            });
            glowAnimator.start();
        }

    }

    /**
     * Shrinks the view towards scale, e.g. a pressDepth of 2 gives 1 - 2/100 = 0.98. The animation
     * starts from the current scale, so a press during a release continues smoothly.
     */
    private void animatePress(float scale) {
        if (!enabled || !animate || !touchAnimations) {
            return;
        }
        if (animatorSet != null && animatorSet.isRunning()) {
            return;
        }
        if (scaleAnimator != null && scaleAnimator.isRunning()) {
            scaleAnimator.cancel();
        }

        // createPressAnimator shortens the 25 to 25 x 0.2 = 5 ms.
        scaleAnimator = createPressAnimator(25, scale, new DecelerateInterpolator(2));
        scaleAnimator.start();
    }

    /**
     * Scales back to 1 and only then handles the click. When animations are off or the animator
     * set is running, the click is handled at once.
     */
    private void animateRelease(boolean click) {
        if (!animate || !touchAnimations) {
            handleClick(click);
            return;
        }
        if (animatorSet != null && animatorSet.isRunning()) {
            handleClick(click);
            return;
        }

        if (scaleAnimator != null && scaleAnimator.isRunning()) {
            scaleAnimator.cancel();
        }

        scaleAnimator = createPressAnimator(25, 1, new DecelerateInterpolator(2));
        // The listener keeps its own copy of click. Android also calls onAnimationEnd after a
        // cancel, so a new press that cancels this release still delivers the click.
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            private boolean clicked = click;

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                handleClick(clicked);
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


    private void clearPointers() {
        activePointers.clear();
    }


    /**
     * Clamps the values read from attributes and builds the paints and shaders they need.
     * Geometry-dependent work is left to onSizeChanged.
     */
    private void init() {
        // Software rendering for the whole view; readAttributes makes the same call.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // With no mask colour given, the mask takes the stroke colour.
        if(maskColour == 0) {
            maskColour = strokeColour;
        }

        // Each of these clamps forces its value into a range, e.g. sides of 2 becomes 3 and sides
        // of 150 becomes 100.
        glowSize = glowSize <= 100 ? (glowSize >= 0 ? glowSize : 0) : 100;
        strokeWidth = strokeWidth <= 100 ? (strokeWidth >= 0 ? strokeWidth : 0) : 100;
        bitmapBlur = bitmapBlur <= 25 ? (bitmapBlur >= 0 ? bitmapBlur : 0) : 25;
        sides = sides <= 100 ? (sides >= 3 ? sides : 3) : 100;
        pressDepth = pressDepth <= 1000 ? (pressDepth >= -1000 ? pressDepth : -1000) : 1000;
        bitmapSizeRatio = bitmapSizeRatio <= 100 ? (bitmapSizeRatio >= 0 ? bitmapSizeRatio : 0) : 100;


        // Temporary value; onSizeChanged replaces it with one sized to 10% of the radius.
        cornerEffect = new CornerPathEffect(50);

        glowColour = defaultGlowColour;


        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColour);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);

        if (overlayResource != -1) {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            maskPaint.setColor(maskColour);
            maskPaint.setStyle(Paint.Style.FILL); // Only fill the texture region
        }
        // Makes the default glow colour level 0, so setGlowLevel(0) animates towards it.
        // readAttributes creates a new list each time, so a second init adds no duplicate.
        if (glowColour != 0) {
            addGlowColour(glowColour);
        }
        // Tile the built-in texture over the polygon
        if (useTexture) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.polygon_texture);
            textureShader = new BitmapShader(bitmap, BitmapShader.TileMode.REPEAT, BitmapShader.TileMode.REPEAT);
        }

        if (textureResource > 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), textureResource);

            if (bitmap != null) {
                Bitmap b = bitmap;
                // Start and end colours are the same, so the overlay gradient is a flat tint of
                // bitmapGradientColour.
                if (bitmapGradientColour != 0) {
                    b = BitmapUtils.applyShader(bitmap, new LinearGradient(0, 0, 0, bitmapSize, bitmapGradientColour, bitmapGradientColour, Shader.TileMode.CLAMP), PorterDuff.Mode.OVERLAY);

                }
                b = BitmapUtils.applyAlpha(b, (int) bitmapSizeRatio);
                overlayShader = new BitmapShader(b, BitmapShader.TileMode.REPEAT, BitmapShader.TileMode.REPEAT);
            }
        }
        if (bitmapResource != -1) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }

        // Every later use of strokePaint is guarded by the same strokeWidth > 0 test.
        if (strokeWidth > 0) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            strokePaint.setColor(strokeColour);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStyle(Paint.Style.STROKE);
        }

        if (isInEditMode() || showInscribedCircle) {
            inscribedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            inscribedCirclePaint.setColor(glowColour);
            inscribedCirclePaint.setStrokeWidth(1);
            inscribedCirclePaint.setStyle(Paint.Style.STROKE);
        }

        if (showTouchArea) {
            touchAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            touchAreaPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_light));
            touchAreaPaint.setStrokeWidth(1);
            touchAreaPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            touchAreaPaint.setAlpha(50);
            touchAreaPaint.setStyle(Paint.Style.FILL);
        }

        // The second ring in onSizeChanged is traced in the opposite direction. Under WINDING the
        // two rings cancel inside, which leaves a hollow band.
        polygonPath = new Path();
        polygonPath.setFillType(Path.FillType.WINDING);

        // sideScalePercent defaults to 100, which keeps sideScale at 100 and draws one ring. A
        // value of 10 gives 0.1, which draws two rings. A negative value such as -5 gives -0.05,
        // and the next check turns it into 1.
        sideScale = sideScalePercent < 100 ? sideScalePercent / 100 : sideScale;

        if (sideScale < 0 || sideScale > 100) {
            sideScale = 1;
        }

        bitmapMatrix = new Matrix();
        colorFilter = new PorterDuffColorFilter(colourFilterColour,
                PorterDuff.Mode.MULTIPLY);


    }

    /**
     * Drops any click that comes within longPressDelay of the previous one, yet always updates the
     * timestamp. With a delay of 250, clicks at 1000 and 1200 ms deliver only the first, and
     * lastClickTime becomes 1200.
     */
    private void handleClick(boolean click) {
        if (click) {
            if ((SystemClock.elapsedRealtime() - lastClickTime) > longPressDelay) {
                if (longPressed) {
                    performLongClick();
                } else {
                    performClick();
                }
            }

            lastClickTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Copies the styled attributes into fields and recycles the TypedArray. It also creates a new,
     * empty glowColours list, so any previously added levels are lost.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Polygon);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        glowColours = new SparseIntArray();
        scaleBitmap = typedArray.getBoolean(R.styleable.Polygon_scaleBitmap, false);
        animate = typedArray.getBoolean(R.styleable.Polygon_animate, true);
        showTouchArea = typedArray.getBoolean(R.styleable.Polygon_showTouchArea, false);
        sides = typedArray.getInt(R.styleable.Polygon_sides, sides);
        strokeColour = typedArray.getColor(R.styleable.Polygon_strokeColour, 0);
        strokeWidth = typedArray.getFloat(R.styleable.Polygon_strokeWidth, strokeWidth);
        fillColour = typedArray.getColor(R.styleable.Polygon_fillColour, 0);
        gradientColour = typedArray.getColor(R.styleable.Polygon_gradientColour, fillColour);
        startAngle = typedArray.getFloat(R.styleable.Polygon_startAngle, startAngle);
        showInscribedCircle = typedArray.getBoolean(R.styleable.Polygon_showInscribedCircle, showInscribedCircle);
        glowStartColour = typedArray.getColor(R.styleable.Polygon_glowStartColour, 0);
        glowEndColour = typedArray.getColor(R.styleable.Polygon_glowEndColour, 0);
        bitmapOverlayColour = typedArray.getColor(R.styleable.Polygon_bitmapOverlayColour, 0);
        bitmapBlur = typedArray.getFloat(R.styleable.Polygon_bitmapBlur, bitmapBlur);
        maskColour = typedArray.getColor(R.styleable.Polygon_maskColour, 0);
        bitmapGradientColour = typedArray.getColor(R.styleable.Polygon_bitmapGradientColour, 0);
        bitmapResource = typedArray.getResourceId(R.styleable.Polygon_bitmapResource, bitmapResource);
        overlayResource = typedArray.getResourceId(R.styleable.Polygon_overlayResource, overlayResource);
        textureResource = typedArray.getResourceId(R.styleable.Polygon_textureResource, textureResource);
        bitmapSizeRatio = typedArray.getFloat(R.styleable.Polygon_bitmapSizeRatio, bitmapSizeRatio);
        useTexture = typedArray.getBoolean(R.styleable.Polygon_useTexture, useTexture);
        bitmapBlendMode = typedArray.getInt(R.styleable.Polygon_bitmapBlendMode, 5);
        composeBlendMode = typedArray.getInt(R.styleable.Polygon_composeBlendMode, 5);
        pressDepth = typedArray.getFloat(R.styleable.Polygon_pressDepth, 2.f);
        glowSize = typedArray.getFloat(R.styleable.Polygon_glowSize, glowSize);
        bitmapScale = typedArray.getFloat(R.styleable.Polygon_bitmapScale, bitmapScale);
        defaultGlowColour = typedArray.getColor(R.styleable.Polygon_defaultGlowColour, defaultGlowColour);
        colourFilterColour = typedArray.getColor(R.styleable.Polygon_colourFilterColour, colourFilterColour);
        // The default of 100 means init keeps a single ring.
        sideScalePercent = typedArray.getFloat(R.styleable.Polygon_sideScalePercent, 100);

        longPressDelay = typedArray.getInt(R.styleable.Polygon_longPressDelay, 250);

        typedArray.recycle();


        blendModes = PorterDuff.Mode.values();

    }

    /**
     * ArgbEvaluator interpolates each colour channel separately, so the glow fades between colours
     * instead of counting through integer values.
     */
    private void setupGlowAnimator(int to, int duration) {
        glowAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt(glowColourProperty, glowColour, to));

        glowAnimator.setInterpolator(new DecelerateInterpolator(2.f));
        glowAnimator.setDuration(duration);
        glowAnimator.setEvaluator(new ArgbEvaluator());

    }

    /**
     * Tests against the circle of the current radius, not the polygon edges. With centre (250,250)
     * and radius 200, a touch at (400,400) lies about 212 away, so it misses. hitPath is rebuilt
     * only so the touch area can be drawn.
     */
    private boolean isTouchInside(float touchX, float touchY) {
        if (showTouchArea) {
            hitPath = new Path();
            hitPath.addCircle(centerX, centerY, getRadius(), Path.Direction.CW);
        }
        double dist = Math.sqrt(Math.pow(centerX - touchX, 2) + Math.pow(centerY - touchY, 2));
        return dist <= getRadius();
    }

    /**
     * Reads the value from the glowAnimator field rather than from the argument, then writes it
     * through glowColourProperty, which also invalidates.
     */
    private void onGlowUpdate(Polygon polygon, ValueAnimator animation) {
        glowColour = (int) glowAnimator.getAnimatedValue();
        glowColourProperty.set(polygon, glowColour);
    }

    /**
     * Takes the whole offered size for AT_MOST and EXACTLY, and 500 px when the parent sets no
     * limit.
     */
    private int measureHeight(int heightMeasureSpec) {
        int result = 1;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);

        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            // This dimension fits our parent
            result = specSize;
        } else {
            // No constraint, so use a default size
            result = 500;
        }

        return result;
    }

    /**
     * Follows the same rules as measureHeight, applied to the width spec.
     */
    private int measureWidth(int widthMeasureSpec) {
        int result = 1;
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            // This dimension fits our parent
            result = specSize;
        } else {
            // No constraint, so use a default size
            result = 500;
        }

        return result;
    }

    /**
     * Animation target for the press scale; each set also invalidates.
     */
    final Property<Polygon, Float> scaleXProperty = new Property<Polygon, Float>(float.class, "scaleX") {
        @Override
        public Float get(Polygon polygon) {
            return polygon.getScaleX();
        }

        @Override
        public void set(Polygon polygon, Float value) {
            polygon.setScaleX(value.floatValue());
            invalidate();
        }
    };

    final Property<Polygon, Float> scaleYProperty = new Property<Polygon, Float>(float.class, "scaleY") {
        @Override
        public Float get(Polygon polygon) {
            return polygon.getScaleY();
        }

        @Override
        public void set(Polygon polygon, Float value) {
            polygon.setScaleY(value.floatValue());
            invalidate();
        }
    };

    /**
     * Target of the glow animator; set stores the colour that onDraw reads and requests a redraw.
     */
    final Property<Polygon, Integer> glowColourProperty = new Property<Polygon, Integer>(int.class, "glowColour_CurrentValue") {
        @Override
        public Integer get(Polygon polygon) {
            return polygon.getGlowColour();
        }

        @Override
        public void set(Polygon polygon, Integer value) {
            polygon.glowColour = value.intValue();
            invalidate();
        }
    };

    /**
     * Only end values are given, so the animation starts from the current scale. The duration is
     * 20% of the argument, and truncated.
     */
    private ObjectAnimator createPressAnimator(long duration, float scale, TimeInterpolator interpolator) {
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(scaleXProperty, scale),
                PropertyValuesHolder.ofFloat(scaleYProperty, scale));

        scaleAnimator.setInterpolator(interpolator);
        scaleAnimator.setDuration((long) (duration * 0.2));

        return scaleAnimator;
    }

    /**
     * The key is the current count, e.g. three adds produce keys 0, 1 and 2.
     */
    public void addGlowColour(int levelColour) {
        glowColours.put(glowColours.size(), levelColour);
    }

    public void clearGlowColours() {
        glowColours.clear();
    }

    /**
     * Advances the level first, then returns its colour, or white when no colours exist. If the
     * next level stores 0, the level stays put and its current colour is returned.
     */
    public int getCycledGlowColour() {
        nextGlowLevel();
        return glowColours.size() == 0 ? Color.WHITE : glowColours.get(glowLevel);
    }

    public int getGlowLevel() {
        return glowLevel;
    }

    public float getGlowSize() {
        return glowSize;
    }

    public float getTouchX() {
        return touchX;
    }

    public float getTouchY() {
        return touchY;
    }

    public float[] getTranslationCoords() {
        return new float[]{centerX, centerY};
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Wraps to 0 after the last level, e.g. with 3 colours, level 2 goes to 0. It changes level
     * through setGlowLevel, so the glow animates.
     */
    public void nextGlowLevel() {
        if (glowColours.size() == 0) {
            return;
        }

        if (glowLevel >= glowColours.size() - 1) {
            setGlowLevel(0);
        } else {
            setGlowLevel(glowLevel + 1);
        }
    }

    /**
     * Draws the shadow, fill and stroke around the centre in rotated coordinates. It then restores
     * the canvas and draws the bitmap and debug overlays in view coordinates.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        // With the default of -90, the first vertex, at (radius, 0), points up.
        canvas.rotate(startAngle);

        // If we have a paint, we'll draw it
        if (shadowPaint != null) {
            // Set on every draw so the shadow follows the animated glow colour.
            shadowPaint.setColor(this.glowColour);
            if(!isInEditMode()) {
                shadowPaint.setShadowLayer(shadowRadius, 0, 0, this.glowColour);
            }
            canvas.drawPath(polygonPath, shadowPaint);
        }

        if (fillPaint != null) {

            if (composeShader != null && !disableCompose && !isInEditMode()) {
                fillPaint.setShader(composeShader);
            } else {
                fillPaint.setShader(fillGradient);
            }

            canvas.drawPath(polygonPath, fillPaint);
        }
        // strokePaint exists here, because init creates it under this same test.
        if (strokeWidth > 0) {
            canvas.drawPath(polygonPath, strokePaint);
        }




        canvas.restore();

        // cachedBitmap stays null until the first size change, which prevents drawing before a
        // layout.
        if (bitmapResource != -1 && !isInEditMode() && cachedBitmap != null) {


            bitmapMatrix.reset();

            bitmapMatrix.postTranslate(bitmapOffsetX, bitmapOffsetY);

            // Each glow-level branch applies the same colour filter and overlay transfer mode.
            if (!isInEditMode()) {
                if(glowLevel <= 0 ){
                     bitmapPaint.setColorFilter(colorFilter);

                    bitmapPaint.setXfermode(overlayXfermode);
                } else if(glowLevel == 1){
                    bitmapPaint.setColorFilter(colorFilter);
                    bitmapPaint.setXfermode(overlayXfermode);
                } else {
                    bitmapPaint.setColorFilter(colorFilter);
                    bitmapPaint.setXfermode(overlayXfermode);
                }
            }

            canvas.drawBitmap(cachedBitmap, bitmapMatrix, bitmapPaint);

        } else if(bitmapResource != -1 && isInEditMode()) {
                canvas.drawRect(((float) getWidth() / 2) - ((float) contentWidth / 2), ((float) getHeight() / 2) - ((float) contentHeight / 2), ((float) getWidth() / 2) + ((float) contentWidth / 2), ((float) getHeight() / 2) + ((float) contentHeight / 2), inscribedCirclePaint);
        }

        if (isInEditMode() || showInscribedCircle) {
            canvas.drawCircle(centerX, centerY, radius, inscribedCirclePaint);
        }
        // hitPath exists only after isTouchInside has run with showTouchArea set.
        if (showTouchArea && hitPath != null) {
            canvas.drawPath(hitPath, touchAreaPaint);
        }


        super.onDraw(canvas);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure width and height
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        // Set size of control
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Restores only the enabled flag, which is the single value onSaveInstanceState stores.
        Polygon.SavedState ss = (Polygon.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Restore state members from SavedState
        this.enabled = ss.getEnabled();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Polygon.SavedState ss = new Polygon.SavedState(superState, enabled);

        // Set saved state members with their values
        return ss;
    }

    /**
     * Recomputes all size-dependent state. Example: a 400x400 measure with glowSize 5 and
     * strokeWidth 1 gives shadowRadius 20, padding 48, a drawable size of 352, a stroke of 3.52
     * px, radius (int)(176 x 0.99) = 174 and centre (200,200).
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        if (width <= 0 || height <= 0) {
            return;
        }

        // Uses the measured size rather than the width and height arguments; the bitmap code
        // further down uses the arguments.
        int minSize = Math.min(getMeasuredHeight(), getMeasuredWidth());

        this.shadowRadius = (minSize * glowSize) / 100;

        this.glowPadding = Math.round(shadowRadius * 1.2f) * 2;

        drawableWidth = getMeasuredWidth() - glowPadding;
        drawableHeight = getMeasuredHeight() - glowPadding;

        // Calculate the stroke width based on the stroke percentage

        if (strokeWidth > 0) {
            int strokeWidthRadius = Math.min(drawableHeight, drawableWidth);

            strokePaint.setStrokeWidth(strokeWidthRadius * strokeWidth / 100);
        }

        // Calculate radius inside the stroke
        int calculatedRadius = (int) ((drawableWidth / 2) * (1.0 - strokeWidth / 100.0));
        int calculatedRadiusY = (int) ((drawableHeight / 2) * (1.0 - strokeWidth / 100.0));
        radius = Math.min(calculatedRadius, calculatedRadiusY);
        centerX = ((float) drawableWidth / 2) + (float) glowPadding / 2;
        centerY = ((float) drawableHeight / 2) + (float) glowPadding / 2;

        // Generate the polygon

        float angle = (float) (Math.PI * 2) / sides;

        cornerEffect = new CornerPathEffect(radius * 0.1f);
        // Edit-mode previews keep sharp corners.
        if (!isInEditMode()) {
            if (strokeWidth > 0) {
                strokePaint.setPathEffect(cornerEffect);
            }
            shadowPaint.setPathEffect(cornerEffect);
            fillPaint.setPathEffect(cornerEffect);
        }

        polygonPath.reset();
        calculatedRadius = radius;

        // Draws a second, inner ring only when sideScale is below 1.
        for (int i = 0; i < (sideScale < 1 ? 2 : 1); i++) {
            polygonPath.moveTo(calculatedRadius, 0);
            for (int s = 1; s < sides; s++) {
                polygonPath.lineTo((float) (calculatedRadius * Math.cos(angle * s)),
                        (float) (calculatedRadius * Math.sin(angle * s)));
            }
            polygonPath.close();
            angle = -angle;
            // Pull in the new radius of the next row from the last
            // drawn row
            calculatedRadius -= ((radius) * sideScale);

        }


        // Generate glow gradient
        if (bitmapResource != -1) {
            contentWidth = width - glowPadding;
            contentHeight = height - glowPadding;

            int maxContent = Math.max(contentWidth, contentHeight);

            // Scales the larger content side, e.g. 352 x 1.0 = 352.
            bitmapSize = (int) (maxContent * bitmapScale);

            // A change in width alone reuses the existing gradient.
            if (height != oldHeight) {
                glowGradient = new LinearGradient(0, 0, 0, bitmapSize, glowStartColour, glowEndColour, Shader.TileMode.CLAMP);
            }

            // Draw the bitmap at the scaled size
            cachedBitmap = BitmapUtils.drawableToBitmap(getContext(), bitmapResource, bitmapSize, bitmapSize);
            cachedBitmap = BitmapUtils.applyShader(cachedBitmap, glowGradient, BitmapUtils.toPorterDuffMode(bitmapBlendMode));

            // scaleBitmap is disabled by default

            if (scaleBitmap) {
                if (overlayResource != -1 ) {
                    cachedBitmap = BitmapUtils.addBlurShadow(cachedBitmap, maxContent, maxContent, bitmapBlur, bitmapOverlayColour);

                } else {
                    cachedBitmap = BitmapUtils.addBlurShadow(cachedBitmap, bitmapSize, bitmapSize, bitmapBlur, bitmapOverlayColour);
                }
            }

            // Fills a maxContent square with the mask colour, lays the bitmap over it and cuts the
            // result to the overlay drawable's shape, so the final size becomes maxContent.
            if (overlayResource != -1) {
                Bitmap maskBitmap = Bitmap.createBitmap(maxContent, maxContent, bitmapConfig);
                Canvas canvas = new Canvas(maskBitmap);
                canvas.drawRect(new Rect(0, 0, maxContent, maxContent), maskPaint);
                cachedBitmap = BitmapUtils.overlayBitmaps(maskBitmap, cachedBitmap);
                cachedBitmap = BitmapUtils.maskWithDrawable(getContext(), cachedBitmap, overlayResource);
                // Needs to be adjusted because we've masked the overlay
                bitmapSize = maxContent;
            }

            // Centres the bitmap in the full view using its real size, which blur or masking may
            // have changed from bitmapSize.
            if (cachedBitmap != null) {
                bitmapOffsetX = ((float) width / 2) - ((float) cachedBitmap.getWidth() / 2);
                bitmapOffsetY =  ((float) height / 2) - ((float) cachedBitmap.getHeight() / 2);
            }
        }

        float currentSize = Math.min(drawableHeight, drawableWidth);

        // Runs only when the smaller drawable side changes, e.g. a layout pass at the same size
        // skips the rebuild.
        if (lastMinSize != currentSize) {
            // Generate fill gradient

            fillGradient = new LinearGradient(0, 0, (float) currentSize / 2, (float) currentSize / 2, gradientColour, fillColour, Shader.TileMode.CLAMP);

            // Built only while null, so the compose shader keeps the fillGradient from the size
            // that first built it.
            if (composeShader == null) {
                if (useTexture && textureShader != null) {
                    // Under SRC_IN, the tiled texture shows only where the gradient has alpha.
                    composeShader = new ComposeShader(fillGradient, textureShader, PorterDuff.Mode.SRC_IN);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && overlayShader != null) {
                        composeShader = new ComposeShader(composeShader, overlayShader, blendModes[composeBlendMode]);
                    }

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && overlayShader != null) {
                    composeShader = new ComposeShader(fillGradient, overlayShader, blendModes[composeBlendMode]);
                }
            }
        }
        lastMinSize = currentSize;
    }


    /**
     * Touch state machine. Once the gesture is blocked or a long press has fired, only ACTION_UP
     * and a new ACTION_DOWN are handled, so the gesture can reset. A DOWN outside the hit circle returns false, and the
     * view then gets no more events for that gesture.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // A disabled view does not consume the gesture.
        if (!enabled) {
            return false;
        }

        // Blocked or long-pressed gestures refuse everything except UP and the DOWN that starts a
        // new gesture.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN && ((this.touchBlocked && event.getActionMasked() != MotionEvent.ACTION_UP) || (event.getActionMasked() != MotionEvent.ACTION_UP && longPressActive))) {
            return false;
        }

        final int pointerIndex = event.getActionIndex();

        switch (event.getActionMasked()) {
            // Starts a new gesture: all flags reset and only the first pointer is tracked.
            case MotionEvent.ACTION_DOWN:
                clearPointers();
                this.longPressActive = false;
                this.touchBlocked = false;
                this.longPressed = false;
                touchDownTime = event.getEventTime();
                activePointers.put(event.getPointerId(0), true);
                downX = event.getX(pointerIndex);
                downY = event.getY(pointerIndex);

                if (isTouchInside(downX, downY)) {
                    touchX = downX;
                    touchY = downY;
                    animatePress(1.f - (pressDepth / 100));
                } else {
                    // A DOWN outside the hit circle does not start the press animation.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                clearPointers();
                // After a long press, the click was already sent from ACTION_MOVE, so UP only
                // clears the flag.
                if (!this.longPressActive) {
                    if (!touchBlocked) {
                        animateRelease(true);
                        touchX = event.getX(pointerIndex);
                        touchY = event.getY(pointerIndex);
                    }
                    touchBlocked = false;
                    longPressed = false;
                }
                this.longPressActive = false;
                if (showTouchArea) {
                    touchAreaPaint.setAlpha(50);
                }
                break;
            // A cancel releases the press without a click.
            case MotionEvent.ACTION_CANCEL:
                clearPointers();
                if (!longPressActive) {
                    animateRelease(false);
                    longPressed = false;
                }
                this.longPressActive = false;
                if (showTouchArea) {
                    touchAreaPaint.setAlpha(50);
                }
                break;
            // Counts tracked pointers still inside the circle; if none remain, the gesture is
            // blocked.
            case MotionEvent.ACTION_MOVE:

                int count = event.getPointerCount();
                int bit = 0;
                for (int i = 0; i < count; i++) {

                    int pid = event.getPointerId(i);
                    if (activePointers.get(pid) && isTouchInside(event.getX(i), event.getY(i))) {
                        bit++;
                        if (showTouchArea) {
                            touchAreaPaint.setAlpha(150);
                        }
                    }
                }

                // e.g. one finger dragged out of the circle: the press is released without a click
                // and touch coordinates revert to the DOWN point. The final UP then clears the
                // flags without clicking.
                if (bit == 0) {
                    touchBlocked = true;
                    longPressed = false;
                    animateRelease(false);
                    touchX = downX;
                    touchY = downY;
                    return false;
                }

                // ACTION_MOVE always has action index 0, so these are the first pointer's
                // coordinates.
                touchX = event.getX(event.getActionIndex());
                touchY = event.getY(event.getActionIndex());


                // A long press is detected only when a MOVE arrives after the timeout, not from
                // elapsed time alone.
                if (supportLongPress  && ((event.getEventTime() - touchDownTime) >= ViewConfiguration.getLongPressTimeout())) {
                    this.longPressActive = true;
                    touchBlocked = false;
                    longPressed = true;
                    // Because longPressed is set, the release ends in performLongClick.
                    animateRelease(true);
                    return false;
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
                int id = event.getPointerId(pointerIndex);
                activePointers.delete(id);
                break;
            // Later fingers join the tracked set, so one finger leaving the circle does not block
            // the gesture while another stays inside.
            case MotionEvent.ACTION_POINTER_DOWN:
                id = event.getPointerId(pointerIndex);
                activePointers.put(id, true);
                return true;
        }

        return true;
    }

    @Override
    public boolean performClick() {
        return clickDisabled ? false : super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return clickDisabled ? false : super.performLongClick();
    }

    /**
     * Stores only the local flag; View's own enabled state is not given this value.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Passing false sets the paint to null, so the inscribed circle can be drawn again only after
     * another call with true.
     */
    protected void setShowInscribedCircle(boolean inscribedCircle) {
        this.showInscribedCircle = inscribedCircle;
        if (showInscribedCircle) {
            inscribedCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            inscribedCirclePaint.setColor(glowColour);
            inscribedCirclePaint.setStrokeWidth(1);
            inscribedCirclePaint.setStyle(Paint.Style.STROKE);
        } else {
            inscribedCirclePaint = null;
        }

    }


    public void setSupportLongPress(boolean supportLongPress) {
        this.supportLongPress = supportLongPress;
    }

    public void setTouchAnimations(boolean touchAnimations) {
        this.touchAnimations = touchAnimations;
    }

    /**
     * Re-reads attributes and rebuilds the paints, which also drops any glow colours added before.
     * The geometry stays as it was until the next onSizeChanged.
     */
    public void setupExternally(AttributeSet attributeSet) {
        readAttributes(attributeSet);
        init();
    }

    /**
     * Returns -1 when the level is negative, out of range, or stores 0. The stored colour is the
     * target of a 1000 ms glow.
     */
    public int setGlowLevel(int level) {
        if (glowColours.size() == 0 || glowColours.size() <= level) {
            return -1;
        }

        // Levels that are negative or missing read as 0 from the SparseIntArray, which gives -1
        // below.
        int colourId = glowColours.get(level);
        if (colourId != 0) {
            this.glowLevel = level;
            startGlow(colourId, 1000);
            return level;
        }

        return -1;
    }

    /**
     * Parcels only the enabled flag, as a one-element boolean array; the constructor that reads it
     * must match the order writeToParcel uses.
     */
    protected static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<Polygon.SavedState> CREATOR = new Parcelable.Creator<Polygon.SavedState>() {
            @Override
            public Polygon.SavedState createFromParcel(Parcel in) {
                return new Polygon.SavedState(in);
            }

            @Override
            public Polygon.SavedState[] newArray(int size) {
                return new Polygon.SavedState[size];
            }
        };

        public boolean getEnabled() {
            return enabled;
        }

        private final boolean enabled;


        private SavedState(Parcel in) {
            super(in);
            boolean[] p = new boolean[1];
            in.readBooleanArray(p);
            this.enabled = p[0];

        }

        private SavedState(Parcelable superState, boolean enabled) {
            super(superState);
            this.enabled = enabled;

        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBooleanArray(new boolean[]{this.enabled});
        }
    }
}
