/*
 * Draws a tab-shaped button: an outline path with rounded corners on one side, filled and stroked,
 * carrying an image, an animated vector drawable or a text bitmap, which onDraw shifts along the
 * anchor axis by a small percentage while pressed and a larger one while disabled. The constructor
 * reads attributes and builds paints. onMeasure fills viewWidth and viewHeight. onSizeChanged then
 * derives the stroke, corner radius, path, image sizes, shaders and rendered bitmap that onDraw
 * uses. Touch events drive the pressed state and a short slide, and the click or long click fires
 * only when the release slide ends. One ObjectAnimator field is shared by the fade and slide
 * animations, and the enabled state (checked) and badge flags survive instance-state save and
 * restore.
 */
package com.norsarix.tabbuttonview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Property;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.norsarix.live.R;
import com.norsarix.util.BitmapUtils;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class TabButtonView extends View {
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * Length in milliseconds of the enable/disable fade built by setupFadeAnimator; the press and
     * release slide uses the shorter DRAG_ANIM_DURATION.
     */
    private static final long CONTENT_ANIM_DURATION = 500L;
    private static final long DRAG_ANIM_DURATION = 200L;
    private int fontResId;
    /**
     * Corner radius as a percentage of half the usable cross size; initPaints clamps it to
     * 0.1..100, so 100 gives fully round ends.
     */
    private float radiusPercent;
    private int strokeColor;
    private int fillColor;
    private float strokeWidth;
    private int gradientStartColor;
    private int gradientEndColor;
    /**
     * Read with a default of 5 and turned into a blend mode by BitmapUtils.toPorterDuffMode when
     * updateBitmap applies the gradient.
     */
    private int segmentCount;
    /**
     * Scale factor for the image and text boxes computed in onSizeChanged; initPaints clamps it to
     * 0.01..2.
     */
    private float imageScale;
    private float imageRadius;
    private int imageInset;
    private int badgeColor;
    /**
     * Clamped to 0..100 in initPaints and used only as the alpha argument for the overlay bitmap
     * behind secondaryImageShader.
     */
    private float imageSize;
    private int overlayColor;
    private int overlayResId;
    private int imageResId;
    private int badgeResId;
    private boolean debugDraw;
    private boolean useImageShader;
    private int anchor;
    /**
     * Decoded from anchor. More than one may be true, but every branch chain tests right, bottom,
     * left, top in that order, so only the first true one counts. With none set the path stays
     * empty, nothing is shifted and the image stays at 0,0.
     */
    private boolean anchorLeft;
    private boolean anchorTop;
    private boolean anchorRight;
    private boolean anchorBottom;
    private boolean isSquare;
    /**
     * performTap uses this as the least number of milliseconds between two taps that both fire;
     * default 750.
     */
    private int longPressDuration;
    private Path path;
    private Paint fillPaint;
    private Paint pressedFillPaint;
    private Paint strokePaint;
    private Paint pressedStrokePaint;
    private Paint badgePaint;
    private Paint debugPaint;
    private Paint secondaryPaint;
    private Matrix matrix;
    private Bitmap sourceBitmap;
    private Bitmap renderedBitmap;
    private Shader gradientShader;
    private Shader tintShader;
    private BitmapShader imageShader;
    private BitmapShader secondaryImageShader;
    private ComposeShader composedShader;
    private String text;
    private TextPaint textPaint;
    private long lastClickTime = 0;
    /**
     * Serves as the enabled flag: animateTo updates it, onTouchEvent ignores all input while it is
     * false, and onDraw picks the disabled offset instead of the press offset.
     */
    private boolean checked = true;
    private boolean tinted = false;
    private boolean animated = true;
    private boolean badgeEnabled = false;
    private boolean badgeSelected = false;
    private boolean clickBlocked = false;
    /**
     * readAttributes overwrites this initial true with the attribute, whose default is false.
     */
    private boolean skipTint = true;
    private int textColor;
    /**
     * Stroke colour used while pressed and always in the layout editor.
     */
    private int strokeColor_PCF;
    private int fillColor_PCF;
    private int badgeFillColor;
    /**
     * disabledPercentage is the shift, in percent of the view size, that a disabled button
     * animates to; disabledPercentageValue is the animated current value that onDraw reads while
     * checked is false.
     */
    private float disabledPercentage;
    private float disabledPercentageValue;
    /**
     * touchDragPercentage is the shift a press animates to; touchDragPercentageValue is the
     * current value, read by onDraw while checked is true and returned to 0 on release.
     */
    private float touchDragPercentage;
    private float touchDragPercentageValue;
    private int alphaLevel;
    private final Rect textBounds = new Rect();
    /**
     * Set by onMeasure; onSizeChanged takes the cross size from these rather than from its own
     * arguments.
     */
    float viewWidth = 0;
    float viewHeight = 0;
    float arcRadius = 0;
    int innerSize = 0;
    int imageSizePx;
    float imageX = 0;
    float imageY = 0;
    /**
     * Smaller view side seen by the previous onSizeChanged; the tint shader is rebuilt only when
     * it changes.
     */
    float lastMinSize = 0;
    /**
     * The path and image area take 90% of each side; the remaining 10% becomes anchorOffset.
     */
    float contentScale = 0.9f;
    /**
     * maxBadgeRadius is viewHeight times this, e.g. 15 for a 100 px tall view.
     */
    float badgeScale = 0.15f;
    float badgeRadius = 0;
    float maxBadgeRadius = 0;
    int touchSlop = 0;
    int minInnerSize;
    int intrinsicWidth;
    int intrinsicHeight;
    final ViewConfiguration viewConfig;
    /**
     * Ids of pointers down since the last ACTION_DOWN; ACTION_MOVE counts only these when deciding
     * whether the press has left the view.
     */
    private SparseBooleanArray activePointers = new SparseBooleanArray();
    private boolean cancelledTouch;
    private boolean pressed;
    private boolean longPressed;
    private boolean longPressHandled;
    private boolean longPressSupported;
    private long downTime;
    private float touchXPos;
    private float touchYPos;
    private float downX;
    private float downY;
    /**
     * View rectangle in parent coordinates, grown by touchSlop on every side; rebuilt on each
     * ACTION_DOWN and tested by containsTouch.
     */
    private Rect touchBounds;
    int scaledWidth;
    int scaledHeight;
    int paddedWidth;
    int paddedHeight;
    int anchorOffset;
    /**
     * One slot shared by the fade and slide animations: each starter cancels the running one
     * before replacing it, so a press during a fade cuts the fade short.
     */
    ObjectAnimator animator;
    /**
     * Animatable handle on disabledPercentageValue; set clamps to 0..100 (120 becomes 100, -5
     * becomes 0) and redraws.
     */
    final Property<TabButtonView, Float> disabledPercentageProperty = new Property<TabButtonView, Float>(float.class, "disabledPercentage_CurrentValue") {
        @Override
        public Float get(TabButtonView object) {
            return object.disabledPercentageValue;
        }

        @Override
        public void set(TabButtonView object, Float value) {
            object.disabledPercentageValue = value <= 100f ? value >= 0f ? value : 0f : 100f;
            invalidate();
        }
    };
    /**
     * Same clamping for touchDragPercentageValue, which setupDragAnimator animates.
     */
    final Property<TabButtonView, Float> touchDragProperty = new Property<TabButtonView, Float>(float.class, "touchDragPercentage_CurrentValue") {
        @Override
        public Float get(TabButtonView object) {
            return object.touchDragPercentageValue;
        }

        @Override
        public void set(TabButtonView object, Float value) {
            object.touchDragPercentageValue = value <= 100f ? value >= 0f ? value : 0f : 100f;
            invalidate();
        }
    };
    /**
     * Drives View alpha for the fade, clamped to 0..1; setupFadeAnimator passes an alpha level
     * divided by 255.
     */
    final Property<TabButtonView, Float> alphaProperty1 = new Property<TabButtonView, Float>(float.class, "alpha") {
        @Override
        public Float get(TabButtonView object) {
            return object.getAlpha();
        }

        @Override
        public void set(TabButtonView object, Float value) {
            object.setAlpha(value <= 1f ? value >= 0f ? value : 0f : 1f);
            invalidate();
        }
    };
    private Drawable drawable;
    /**
     * True when drawable is an animated vector drawable that onDraw paints in place of
     * renderedBitmap.
     */
    private boolean useDrawable;
    /**
     * When true, a successful performClick also starts the animated drawable.
     */
    private boolean animateOnClick;

    /**
     * Field defaults are set first so readAttributes can use them as attribute fallbacks;
     * initPaints runs last because it reads viewConfig for the touch slop and clamps the values
     * just read.
     */
    public TabButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeColor = 0xFF222222;
        fillColor = 0x00000000;
        gradientStartColor = 0x00000000;
        gradientEndColor = 0x00000000;
        imageSize = 0xa;
        imageRadius = 5f;
        segmentCount = 0;
        anchor = 0;
        isSquare = false;
        strokeWidth = 5f;
        longPressDuration = 750;
        radiusPercent = 10f;
        debugDraw = false;
        useDrawable = false;
        animateOnClick = false;
        imageResId = 0;
        badgeResId = 0;
        overlayResId = 0;
        overlayColor = 0;
        badgeColor = 0;
        badgeFillColor = 0;
        strokeColor_PCF = 0xFF222222;
        fillColor_PCF = 0;
        disabledPercentage = 50f;
        disabledPercentageValue = disabledPercentage;
        touchDragPercentage = 10f;
        touchDragPercentageValue = 0f;
        alphaLevel = 230;
        imageInset = 0;
        useImageShader = false;
        textColor = Color.GRAY;
        cancelledTouch = false;
        pressed = false;
        longPressed = false;
        longPressHandled = false;
        longPressSupported = false;
        downTime = 0L;
        touchXPos = 0;
        touchYPos = 0;
        downX = 0;
        downY = 0;
        new Property<TabButtonView, Float>(float.class, "scaleX") {
            @Override
            public Float get(TabButtonView object) {
                return object.getScaleX();
            }

            @Override
            public void set(TabButtonView object, Float value) {
                object.setScaleX(value);
                invalidate();
            }
        };
        new Property<TabButtonView, Float>(float.class, "scaleY") {
            @Override
            public Float get(TabButtonView object) {
                return object.getScaleY();
            }

            @Override
            public void set(TabButtonView object, Float value) {
                object.setScaleY(value);
                invalidate();
            }
        };
        new Property<TabButtonView, Integer>(int.class, "imageAlpha") {
            @Override
            public Integer get(TabButtonView object) {
                return object.alphaLevel;
            }

            @Override
            public void set(TabButtonView object, Integer value) {
                object.alphaLevel = value > 255 ? 255 : value < 0 ? 0 : value;
                invalidate();
            }
        };
        new Property<TabButtonView, Float>(float.class, "badgeRadius_CurrentValue") {
            @Override
            public Float get(TabButtonView object) {
                return object.badgeRadius;
            }

            @Override
            public void set(TabButtonView object, Float value) {
                object.badgeRadius = value;
                invalidate();
            }
        };
        readAttributes(context, attrs);
        this.viewConfig = ViewConfiguration.get(getContext());
        initPaints();
    }

    /**
     * Both EXACTLY and AT_MOST take the full offered size, so wrap_content fills the space the
     * parent allows; only UNSPECIFIED falls back to 500 px.
     */
    private int measureWidth(int pWidthMeasureSpec) {
        int result;

        int specSize = MeasureSpec.getSize(pWidthMeasureSpec);
        int specMode = MeasureSpec.getMode(pWidthMeasureSpec);

        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST)
            result = specSize;
        else
            result = 500;
        return result;
    }

    /**
     * Same rule as measureWidth, applied to the height.
     */
    private int measureHeight(int pHeightMeasureSpec) {
        int result;

        int specSize = MeasureSpec.getSize(pHeightMeasureSpec);
        int specMode = MeasureSpec.getMode(pHeightMeasureSpec);

        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST)
            result = specSize;
        else
            result = 500;
        return result;
    }

    /**
     * Places the image's top-left corner in imageX and imageY. Along the anchor axis the image
     * sits 3/5 (right, bottom) or 2/5 (left, top) of the way across the free space and is then
     * moved by anchorOffset; on the other axis it is centred. Square mode uses the text box size
     * instead.
     */
    private void updateImagePosition() {
        int imgSK = innerSize;

        // innerSize is the size of the plain image bitmap; with a badge or an applied shadow,
        // updateBitmap passes imageSizePx to BitmapUtils, so that size is used to centre it.
        if (badgeResId != 0 || (tinted && !skipTint)) {
            imgSK = imageSizePx;
        }

        if (anchorRight) {
            if (isSquare) {
                anchorOffset = getMeasuredWidth() - paddedWidth;
                imageX = (viewWidth - scaledWidth) * 3 / 5 - anchorOffset;
                imageY = (viewHeight - scaledHeight) / 2;
            } else {
                anchorOffset = getMeasuredWidth() - paddedWidth;
                // Example: 200x100 view, stroke 5, imageScale 1, no badge: innerSize 40,
                // paddedWidth 180, anchorOffset 20, imageX = (200 - 40) * 3 / 5 - 20 = 76, imageY
                // = (100 - 40) / 2 = 30.
                imageX = (viewWidth - imgSK) * 3 / 5 - anchorOffset;
                imageY = (viewHeight - imgSK) / 2;
            }
        } else if (anchorBottom) {
            if (isSquare) {
                anchorOffset = getMeasuredHeight() - paddedHeight;
                imageX = (viewWidth - scaledWidth) / 2;
                imageY = (viewHeight - scaledHeight) * 3 / 5 - anchorOffset;
            } else {
                anchorOffset = getMeasuredHeight() - paddedHeight;
                imageX = (viewWidth - imgSK) / 2;
                imageY = (viewHeight - imgSK) * 3 / 5 - anchorOffset;
            }
        } else if (anchorLeft) {
            if (isSquare) {
                anchorOffset = getMeasuredWidth() - paddedWidth;
                imageX = (viewWidth - scaledWidth) * 2 / 5 + anchorOffset;
                imageY = (viewHeight - scaledHeight) / 2;
            } else {
                anchorOffset = getMeasuredWidth() - paddedWidth;
                imageX = (viewWidth - imgSK) * 2 / 5 + anchorOffset;
                imageY = (viewHeight - imgSK) / 2;
            }
        } else if (anchorTop) {
            if (isSquare) {
                anchorOffset = getMeasuredHeight() - paddedHeight;
                imageX = (viewWidth - scaledWidth) / 2;
                imageY = (viewHeight - scaledHeight) * 2 / 5 + anchorOffset;
            } else {
                anchorOffset = getMeasuredHeight() - paddedHeight;
                imageX = (viewWidth - imgSK) / 2;
                imageY = (viewHeight - imgSK) * 2 / 5 + anchorOffset;
            }
        }
    }

    private void updateOutline() {
    }

    /**
     * Builds renderedBitmap from sourceBitmap. Without a gradient shader, or with skipTint set,
     * the source is drawn untinted.
     */
    private void updateBitmap() {
        // Without a source bitmap (no image resource and not square, or no size yet)
        // renderedBitmap keeps its previous value.
        if (this.sourceBitmap == null) {
            return;
        }
        // Each stage below replaces renderedBitmap with a result built from the previous stage, so
        // gradient, shadow and badge apply in that order.
        renderedBitmap = this.sourceBitmap;

        if (!skipTint) {
            if (gradientShader != null) {
                renderedBitmap = BitmapUtils.applyShader(this.sourceBitmap, gradientShader, BitmapUtils.toPorterDuffMode(segmentCount));
            }
            if (tinted) {
                if (isSquare) {
                    // The shadow is sized to the text box in square mode and to an imageSizePx
                    // square otherwise.
                    renderedBitmap = BitmapUtils.addBlurShadow(renderedBitmap, scaledWidth, scaledHeight, imageRadius, imageInset);
                } else {
                    renderedBitmap = BitmapUtils.addBlurShadow(renderedBitmap, imageSizePx, imageSizePx, imageRadius, imageInset);
                }
            }
        }

        if (badgeResId != 0) {
            // The badge background is an imageSizePx square filled with badgePaint, which
            // initPaints creates only when badgeResId is set, the same condition that guards this
            // block; it is combined with the image and then masked by the badge resource.
            Bitmap temp = Bitmap.createBitmap(imageSizePx, imageSizePx, bitmapConfig);
            Canvas tempBmpCanvas = new Canvas(temp);
            Rect tempBmpRect = new Rect(0, 0, imageSizePx, imageSizePx);
            tempBmpCanvas.drawRect(tempBmpRect, badgePaint);

            renderedBitmap = BitmapUtils.overlayBitmaps(temp, renderedBitmap);
            renderedBitmap = BitmapUtils.maskWithDrawable(getContext(), renderedBitmap, badgeResId);
        }
    }

    /**
     * Without animation, checked is set to the target at once.
     */
    private void animateTo(final float percentage, final boolean checkedTarget) {
        if (!animated) {
            checked = checkedTarget;
            return;
        }
        cancelAnimation();

        // The alpha target depends on the state being left: a currently enabled button fades to
        // 50/255 and a disabled one to 200/255, the same values onRestoreInstanceState sets
        // directly.
        if (checked) {
            setupFadeAnimator(percentage, 50);
        } else {
            setupFadeAnimator(percentage, 200);
        }

        animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
            }

            // Animator also calls onAnimationEnd after a cancel, so an interrupted enable still
            // ends with checked true.
            public void onAnimationEnd(Animator animator) {
                if (checkedTarget) {
                    checked = true;
                }
            }

            public void onAnimationRepeat(Animator animator) {
            }

            // A request for the state already held is cancelled at once. Disabling flips checked
            // at the start, so touches stop and onDraw switches to the growing
            // disabledPercentageValue; enabling flips it only at the end, so the button ignores
            // touches until it has slid back.
            public void onAnimationStart(Animator animator) {
                if (checked == checkedTarget) {
                    TabButtonView.this.animator.cancel();
                }
                if (!checkedTarget) {
                    checked = false;
                }
            }
        });
        this.animator.start();
    }

    /**
     * Slides the shape toward the press offset; without animation the offset stays where it is.
     */
    private void animateTouchDrag(final float percentage) {
        if (!animated) {
            return;
        }
        cancelAnimation();
        setupDragAnimator(percentage);
        this.animator.start();
    }

    /**
     * Slides the shape back to offset 0 and taps only when that ends, so the click listener runs
     * after the release motion; with tapOnEnd false (a cancelled press) it just slides back.
     * Without animation the tap happens at once.
     */
    private void handleClickAnimation(final boolean tapOnEnd) {
        if (!animated) {
            performTap(tapOnEnd);
            return;
        }
        cancelAnimation();
        setupDragAnimator(0f);
        final TabButtonView self = this;
        this.animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
            }

            // Animator calls onAnimationEnd after a cancel too, so a release cut short by a new
            // press still delivers its tap; setting the property to its own value only forces a
            // redraw at the final offset.
            public void onAnimationEnd(Animator animator) {
                touchDragProperty.set(self, touchDragPercentageValue);
                TabButtonView.this.performTap(tapOnEnd);
                TabButtonView.this.invalidate();
            }

            public void onAnimationRepeat(Animator animator) {
            }

            public void onAnimationStart(Animator animator) {
            }
        });
        this.animator.start();
    }

    private void clearPointers() {
        activePointers.clear();
    }

    /**
     * Builds every Paint, the path and the matrix from the attribute values. The stroke, badge and
     * debug paints exist only when their feature is on (stroke width above 0, a badge resource,
     * edit mode or debugDraw), and the code that draws with them checks the same conditions.
     */
    private void initPaints() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        touchSlop = viewConfig.getScaledTouchSlop();
        // Start at rest: no offset when enabled, the full disabled offset otherwise.
        disabledPercentageValue = checked ? 0f : disabledPercentage;
        touchDragPercentageValue = 0f;

        // A badge colour of 0, the unset value, takes the stroke colour, so a fully transparent
        // badge colour cannot be chosen.
        if (badgeColor == 0) {
            badgeColor = strokeColor;
        }

        if (badgeFillColor == 0) {
            badgeFillColor = strokeColor_PCF;
        }

        imageScale = imageScale <= 2f ? imageScale >= 0.01f ? imageScale : 0.01f : 2f;
        imageRadius = imageRadius <= 25.0f ? imageRadius >= 0.0f ? imageRadius : 0.0f : 25.0f;
        radiusPercent = radiusPercent <= 100.0f ? radiusPercent >= 0.1f ? radiusPercent : 0.1f : 100.0f;
        disabledPercentage = disabledPercentage <= 100f ? disabledPercentage >= 0f ? disabledPercentage : 0f : 100f;
        imageSize = imageSize <= 100f ? imageSize >= 0f ? imageSize : 0f : 100f;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        pressedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        pressedFillPaint.setStyle(Paint.Style.FILL);
        pressedFillPaint.setColor(fillColor_PCF);

        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        secondaryPaint.setStyle(Paint.Style.FILL);
        secondaryPaint.setColor(badgeFillColor);

        // With an overlay resource, two repeating shaders are prepared: imageShader from a fixed
        // id in TabButtonIds, and secondaryImageShader from the overlay, tinted with a solid
        // overlayColor in OVERLAY mode when that is set and given imageSize as alpha.
        // onSizeChanged composes them with the tint.
        if (overlayResId != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), TabButtonIds.tabButtonId);
            imageShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            bitmap = BitmapFactory.decodeResource(getResources(), overlayResId);
            if (bitmap != null) {
                Shader tempShader = (overlayColor != 0) ?
                        new LinearGradient(0, 0, 0, bitmap.getWidth(), overlayColor, overlayColor, Shader.TileMode.CLAMP) : null;
                bitmap = (tempShader != null) ? BitmapUtils.applyShader(bitmap, tempShader, PorterDuff.Mode.OVERLAY) : bitmap;
                bitmap = BitmapUtils.applyAlpha(bitmap, (int) imageSize);
                secondaryImageShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }

        if (strokeWidth > 0) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStyle(Paint.Style.STROKE);

            pressedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            pressedStrokePaint.setColor(strokeColor_PCF);
            pressedStrokePaint.setStrokeCap(Paint.Cap.ROUND);
            pressedStrokePaint.setStyle(Paint.Style.STROKE);
        }

        if (badgeResId != 0) {
            badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            badgePaint.setColor(badgeColor);
            badgePaint.setStyle(Paint.Style.FILL);
        }

        if (isInEditMode() || debugDraw) {
            debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            debugPaint.setColor(0x80FF4444);
            debugPaint.setStrokeWidth(1);
            debugPaint.setStyle(Paint.Style.STROKE);
        }

        // WINDING fill for the open path from buildPath; onSizeChanged resets and rebuilds it on
        // every size change.
        path = new Path();
        path.setFillType(Path.FillType.WINDING);
        matrix = new Matrix();

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setColor(textColor);
        Typeface typeface;

        // ResourcesCompat.getFont throws NotFoundException for id 0 or an unknown font; it is
        // caught and the default typeface stays. Fonts are not loaded in the layout editor.
        try {
            if (!isInEditMode()) {
                typeface = ResourcesCompat.getFont(getContext(), fontResId);
                textPaint.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
            }
        } catch (Resources.NotFoundException ex) {
        }
    }

    private void refreshBadge() {
    }

    /**
     * On API 21 and up, a platform AnimatedVectorDrawable is recreated in compat form from
     * imageResId and a compat one is taken as is. The adopted drawable is detached from any
     * earlier callback and attached to this view so its frames reach invalidateDrawable; otherwise
     * a leftover drawable is detached and dropped. Layout is then redone through onSizeChanged.
     */
    private void setupDrawable(Drawable newDrawable) {
        if (Build.VERSION.SDK_INT >= 21) {
            if (newDrawable instanceof AnimatedVectorDrawable) {
                drawable = AnimatedVectorDrawableCompat.create(getContext(), imageResId);
                useDrawable = true;
            } else {
                if (newDrawable instanceof AnimatedVectorDrawableCompat) {
                    useDrawable = true;
                    drawable = newDrawable;
                }
            }

            if (useDrawable && drawable != null) {
                drawable.setCallback(null);
                unscheduleDrawable(drawable);
                drawable.setCallback(this);

                if (drawable.isStateful()) {
                    int[] state = getDrawableState();
                    drawable.setState(state);
                }
            } else if (drawable != null) {
                drawable.setCallback(null);
                unscheduleDrawable(drawable);
                useDrawable = false;
                drawable = null;
            }
        }

        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    /**
     * Traces three sides of a rounded rectangle inset by strokeWidth and leaves the side opposite
     * the rounded corners open; filling closes it with a straight edge. The caller must reset the
     * path first, and arcRadius, paddedWidth and paddedHeight must already be current.
     */
    private void buildPath() {
        float twiceRadius = arcRadius + arcRadius;

        // Example for the 200x100 view with arcRadius 4.5: the top edge runs from x 0 to 180 - 4.5
        // - 5 = 170.5, the corner arcs sit in 9x9 squares ending at x 175, and the bottom edge
        // returns along y 95.
        if (anchorRight) {
            anchorOffset = getMeasuredWidth() - paddedWidth;
            path.moveTo(0, strokeWidth);
            path.lineTo(paddedWidth - arcRadius - strokeWidth, strokeWidth);
            path.arcTo(new RectF(paddedWidth - twiceRadius - strokeWidth, strokeWidth,
                            paddedWidth - strokeWidth, twiceRadius + strokeWidth),
                    270, 90);
            path.arcTo(new RectF(paddedWidth - twiceRadius - strokeWidth,
                            getMeasuredHeight() - twiceRadius - strokeWidth,
                            paddedWidth - strokeWidth, getMeasuredHeight() - strokeWidth),
                    0, 90);
            path.lineTo(0, getMeasuredHeight() - strokeWidth);
        } else if (anchorBottom) {
            anchorOffset = getMeasuredHeight() - paddedHeight;

            path.moveTo(getMeasuredWidth() - strokeWidth, 0);
            path.lineTo(getMeasuredWidth() - strokeWidth, paddedHeight - arcRadius - strokeWidth);
            path.arcTo(new RectF(getMeasuredWidth() - twiceRadius - strokeWidth,
                            paddedHeight - twiceRadius - strokeWidth,
                            getMeasuredWidth() - strokeWidth, paddedHeight - strokeWidth),
                    0, 90);
            path.arcTo(new RectF(strokeWidth, paddedHeight - twiceRadius - strokeWidth,
                            twiceRadius + strokeWidth, paddedHeight - strokeWidth),
                    90, 90);
            path.lineTo(strokeWidth, 0);
        } else if (anchorLeft) {
            anchorOffset = getMeasuredWidth() - paddedWidth;

            path.moveTo(getMeasuredWidth(), getMeasuredHeight() - strokeWidth);
            // The left-anchored shape is moved right by anchorOffset, so its rounded side starts
            // at x strokeWidth + anchorOffset, e.g. 25.
            path.lineTo(arcRadius + strokeWidth + anchorOffset, getMeasuredHeight() - strokeWidth);
            path.arcTo(new RectF(strokeWidth + anchorOffset, getMeasuredHeight() - twiceRadius - strokeWidth,
                            strokeWidth + twiceRadius + anchorOffset, getMeasuredHeight() - strokeWidth),
                    90, 90);
            path.arcTo(new RectF(strokeWidth + anchorOffset, strokeWidth, twiceRadius + strokeWidth + anchorOffset, twiceRadius + strokeWidth),
                    180, 90);
            path.lineTo(getMeasuredWidth(), strokeWidth);
        } else if (anchorTop) {
            anchorOffset = getMeasuredHeight() - paddedHeight;

            path.moveTo(strokeWidth, getMeasuredHeight());
            path.lineTo(strokeWidth, twiceRadius + strokeWidth + anchorOffset);
            path.arcTo(new RectF(strokeWidth, strokeWidth + anchorOffset, twiceRadius + strokeWidth, twiceRadius + strokeWidth + anchorOffset),
                    180, 90);
            path.arcTo(new RectF(getMeasuredWidth() - twiceRadius - strokeWidth, strokeWidth + anchorOffset,
                            getMeasuredWidth() - strokeWidth, twiceRadius + strokeWidth + anchorOffset),
                    270, 90);
            path.lineTo(getMeasuredWidth() - strokeWidth, getMeasuredHeight());
        }
    }

    /**
     * Fires at most one click per longPressDuration: the time since the last tap must exceed it,
     * and lastClickTime moves on every tap, ignored ones included. With 750, taps at 0, 500 and
     * 1000 ms fire only the first, since each later one comes 500 ms after the one before. A tap
     * after a long press from onTouchEvent becomes performLongClick.
     */
    private void performTap(final boolean tapOnEnd) {
        if (tapOnEnd) {
            if (SystemClock.elapsedRealtime() - lastClickTime > longPressDuration) {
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
     * Reads every styleable value, using the constructor's field defaults as fallbacks where it
     * passes them. On API 21 and up, an image that is an animated vector (platform or compat) is
     * kept as drawable and attached to this view; other images are rasterized later by
     * onSizeChanged.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attrArray = getContext().obtainStyledAttributes(attrs, TabButtonAttrs.styleable);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        text = attrArray.getString(TabButtonAttrs.text);

        // Missing text becomes a single space, so square mode always has a non-null string to
        // measure and draw.
        if (text == null) {
            text = " ";
        }

        checked = attrArray.getBoolean(TabButtonAttrs.checked, true);
        tinted = attrArray.getBoolean(TabButtonAttrs.tinted, false);
        animated = attrArray.getBoolean(TabButtonAttrs.animated, true);
        badgeEnabled = attrArray.getBoolean(TabButtonAttrs.badgeEnabled, false);
        badgeSelected = attrArray.getBoolean(TabButtonAttrs.badgeSelected, false);
        skipTint = attrArray.getBoolean(TabButtonAttrs.skipTint, false);
        isSquare = attrArray.getBoolean(TabButtonAttrs.square, false);
        strokeColor = attrArray.getColor(TabButtonAttrs.strokeColor, strokeColor);
        strokeWidth = attrArray.getFloat(TabButtonAttrs.strokeWidth, strokeWidth);
        radiusPercent = attrArray.getFloat(TabButtonAttrs.radiusPercent, radiusPercent);
        fillColor = attrArray.getColor(TabButtonAttrs.fillColor, fillColor);
        gradientStartColor = attrArray.getColor(TabButtonAttrs.gradientStartColor, gradientStartColor);
        // Each missing colour falls back to a related one: gradient end to start, text to gradient
        // end (grey without a gradient), pressed colours to their normal ones, badge fill to pressed stroke.
        gradientEndColor = attrArray.getColor(TabButtonAttrs.gradientEndColor, gradientStartColor);
        imageInset = attrArray.getColor(TabButtonAttrs.imageInset, imageInset);
        imageRadius = attrArray.getFloat(TabButtonAttrs.imageRadius, imageRadius);
        badgeColor = attrArray.getColor(TabButtonAttrs.badgeColor, badgeColor);
        imageScale = attrArray.getFloat(TabButtonAttrs.imageScale, 1.0f);
        imageSize = attrArray.getFloat(TabButtonAttrs.imageSize, imageSize);
        overlayColor = attrArray.getColor(TabButtonAttrs.overlayColor, overlayColor);
        textColor = attrArray.getColor(TabButtonAttrs.textColor, gradientEndColor != 0 ? gradientEndColor : textColor);
        fontResId = attrArray.getResourceId(TabButtonAttrs.font, 0);
        strokeColor_PCF = attrArray.getColor(TabButtonAttrs.pressedStrokeColor, strokeColor);
        fillColor_PCF = attrArray.getColor(TabButtonAttrs.pressedFillColor, fillColor);
        badgeFillColor = attrArray.getColor(TabButtonAttrs.badgeFillColor, strokeColor_PCF);
        disabledPercentage = attrArray.getFloat(TabButtonAttrs.disabledPercentage, disabledPercentage);
        touchDragPercentage = attrArray.getFloat(TabButtonAttrs.touchDragPercentage, touchDragPercentage);
        imageResId = attrArray.getResourceId(TabButtonAttrs.image, imageResId);

        if (imageResId != 0) {
            if (Build.VERSION.SDK_INT >= 21) {
                Drawable newDrawable = ContextCompat.getDrawable(context, imageResId);

                if (newDrawable instanceof AnimatedVectorDrawable) {
                    drawable = AnimatedVectorDrawableCompat.create(context, imageResId);
                    useDrawable = true;
                } else if (newDrawable instanceof AnimatedVectorDrawableCompat) {
                    useDrawable = true;
                    drawable = newDrawable;
                }
            }

            if (useDrawable && drawable != null) {
                drawable.setCallback(this);

                if (drawable.isStateful()) {
                    int[] state = getDrawableState();
                    drawable.setState(state);
                }
            }
        }

        badgeResId = attrArray.getResourceId(TabButtonAttrs.badge, badgeResId);
        overlayResId = attrArray.getResourceId(TabButtonAttrs.overlay, overlayResId);
        useImageShader = attrArray.getBoolean(TabButtonAttrs.useImageShader, useImageShader);
        segmentCount = attrArray.getInt(TabButtonAttrs.segmentCount, 5);
        debugDraw = attrArray.getBoolean(TabButtonAttrs.debugDraw, debugDraw);
        longPressDuration = attrArray.getInt(TabButtonAttrs.longPressDuration, 750);
        setClickable(attrArray.getBoolean(TabButtonAttrs.clickable, true));
        // anchor is a bit mask: 1 left, 2 top, 4 right, 8 bottom
        anchor = attrArray.getInt(TabButtonAttrs.anchor, 4);
        anchorLeft = (anchor & 0x1) == 1;
        anchorTop = (anchor & 0x2) == 2;
        anchorRight = (anchor & 0x4) == 4;
        anchorBottom = (anchor & 0x8) == 8;
        attrArray.recycle();
    }

    /**
     * Builds, but does not start, a decelerating 500 ms animator that moves
     * disabledPercentageValue to the given percentage and View alpha to targetAlphaLevel / 255,
     * e.g. 50 gives about 0.196.
     */
    private void setupFadeAnimator(final float targetDisabledPercentage, final int targetAlphaLevel) {
        animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(disabledPercentageProperty, targetDisabledPercentage),
                PropertyValuesHolder.ofFloat(alphaProperty1, (float) targetAlphaLevel / 255.0f));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(CONTENT_ANIM_DURATION);
    }

    /**
     * Builds a 200 ms accelerate-decelerate animator that moves touchDragPercentageValue from its
     * current value to percentage, so a release mid-press reverses from wherever the press had
     * reached.
     */
    private void setupDragAnimator(final float percentage) {
        this.animator = ObjectAnimator.ofFloat(this, touchDragProperty, percentage);
        this.animator.setInterpolator(new AccelerateDecelerateInterpolator());
        this.animator.setDuration(DRAG_ANIM_DURATION);
    }

    /**
     * x and y are view-local; adding getX and getY moves them into the parent coordinates that
     * touchBounds uses, then they are rounded to whole pixels.
     */
    private boolean containsTouch(final Rect rect, final float x, final float y) {
        return rect.contains(Math.round(getX() + x), Math.round(getY() + y));
    }

    /**
     * Takes colour resource ids, not colour values, and resolves them against the theme. The
     * shader spans 0 to innerSize vertically, and only a redraw is requested here; updateBitmap
     * applies gradient shaders when onSizeChanged next runs, and onSizeChanged rebuilds
     * gradientShader from the stored colours.
     */
    public void setGradient(int colorFrom, int colorTo) {
        gradientStartColor = ContextCompat.getColor(getContext(), colorFrom);
        gradientEndColor = ContextCompat.getColor(getContext(), colorTo);
        gradientShader = new LinearGradient(0, 0, 0, innerSize, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
        invalidate();
    }

    /**
     * Has effect only when the badge feature is enabled; the radius jumps straight to
     * maxBadgeRadius or 0 without animation, and maxBadgeRadius is 0 until the first
     * onSizeChanged.
     */
    public void setBadgeVisible(boolean visible) {
        if (badgeEnabled) {
            badgeSelected = visible;

            if (visible) {
                badgeRadius = maxBadgeRadius;
            } else {
                badgeRadius = 0;
            }
        }

        invalidate();
    }

    public boolean isBadgeEnabled() {
        return badgeEnabled;
    }

    public boolean isBadgeSelected() {
        return badgeSelected;
    }

    public int getAnchor() {
        return anchor;
    }

    /**
     * Last touch position in view coordinates: the release point after a normal press, the latest
     * move point during a press, or the down point once the press slid out.
     */
    public float getTouchX() {
        return touchXPos;
    }

    public float getTouchY() {
        return touchYPos;
    }

    /**
     * Called by the attached animated drawable for its frames. Bounds are reset to the image
     * square only when the drawable's intrinsic size changes; every call from it redraws the view,
     * and other drawables go to View's handling.
     */
    @Override
    public void invalidateDrawable(Drawable dr) {
        if (dr == drawable) {
            int w = dr.getIntrinsicWidth();
            int h = dr.getIntrinsicHeight();

            if (w != intrinsicWidth || h != intrinsicHeight) {
                intrinsicWidth = w;
                intrinsicHeight = h;
                drawable.setBounds((int) imageX, (int) imageY, (int) imageX + imageSizePx, (int) imageY + imageSizePx);
            }

            invalidate();
        } else {
            super.invalidateDrawable(dr);
        }
    }

    /**
     * Does nothing when no animator exists or it is not running.
     */
    public void cancelAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    /**
     * Draws fill, stroke and image inside a saved canvas shifted by the current offset, then the
     * debug frame unshifted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The shift is a percentage of the view size less one stroke width: the press offset while
        // enabled, the disabled offset otherwise. Example: width 200, stroke 5, press offset 10
        // gives (200 - 5) * 10 / 100 = 19.5 px, and the default disabled 50 gives 97.5 px. Right
        // and bottom anchors move toward negative coordinates, left and top toward positive ones.
        float theSum = checked ? touchDragPercentageValue : disabledPercentageValue;
        if (anchorRight) {
            canvas.translate(-(viewWidth - strokeWidth) * theSum / 100, 0);
        } else if (anchorBottom) {
            canvas.translate(0, -(viewHeight - strokeWidth) * theSum / 100);
        } else if (anchorLeft) {
            canvas.translate((viewWidth - strokeWidth) * theSum / 100, 0);
        } else if (anchorTop) {
            canvas.translate(0, (viewHeight - strokeWidth) * theSum / 100);
        }

        if (fillPaint != null) {
            if (pressed) {
                // Outside the layout editor the composed overlay shader, once built, paints the
                // fill; otherwise tintShader is used, which stays null without an overlay and so
                // leaves the plain fill colour.
                if (!isInEditMode() && composedShader != null) {
                    pressedFillPaint.setShader(composedShader);
                } else {
                    pressedFillPaint.setShader(tintShader);
                }

                canvas.drawPath(path, pressedFillPaint);
            } else {
                if (!isInEditMode() && composedShader != null) {
                    fillPaint.setShader(composedShader);
                } else {
                    fillPaint.setShader(tintShader);
                }

                canvas.drawPath(path, fillPaint);
            }
        }

        if (strokeWidth > 0) {
            // The layout editor always shows the pressed stroke colour.
            if (pressed || isInEditMode()) {
                canvas.drawPath(path, pressedStrokePaint);
            } else {
                canvas.drawPath(path, strokePaint);
            }
        }

        if (!useDrawable) {
            if (renderedBitmap != null) {
                // The translation is added for this draw only and reset afterwards, so positions
                // do not pile up across frames.
                matrix.postTranslate(imageX, imageY);

                if (isInEditMode() || debugDraw) {
                    canvas.drawRect(imageX, imageY, imageX + renderedBitmap.getWidth(),
                            imageY + renderedBitmap.getHeight(), debugPaint);
                }

                if (isSquare) {
                    canvas.drawBitmap(renderedBitmap, matrix, null);
                } else {
                    canvas.drawBitmap(renderedBitmap, matrix, null);
                }

                matrix.reset();
            }
        } else if (drawable != null) {
            // The animated drawable keeps the bounds set in onSizeChanged or invalidateDrawable
            // and draws in the shifted canvas.
            drawable.draw(canvas);
        }

        // Restoring before the debug frame keeps that frame on the view's real bounds.
        canvas.restore();

        if (isInEditMode() || debugDraw) {
            canvas.drawRect(0, 0, getMeasuredWidth() - 1,
                    getMeasuredHeight() - 1, debugPaint);
        }

        super.onDraw(canvas);
    }

    /**
     * Stores the measured size in viewWidth and viewHeight, which onDraw, updateImagePosition and
     * onSizeChanged read instead of getWidth and getHeight.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = measureWidth(widthMeasureSpec);
        viewHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }

    /**
     * Jumps straight to the saved state with no animation: offset, alpha (200/255 enabled, 50/255
     * disabled) and badge radius are set directly from the restored flags. Any Parcelable not made
     * by onSaveInstanceState makes the cast throw ClassCastException.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        TabButtonView.SavedState ss = (TabButtonView.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        checked = ss.isChecked();
        badgeEnabled = ss.isBadgeEnabled();
        badgeSelected = ss.isBadgeSelected();
        disabledPercentageValue = checked ? 0f : disabledPercentage;
        setAlpha(checked ? 200f / 255f : 50f / 255f);
        badgeRadius = badgeSelected ? maxBadgeRadius : 0;
    }

    /**
     * Only checked and the two badge flags are saved; layout rebuilds every size-derived field.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new TabButtonView.SavedState(superState, checked,
                badgeEnabled, badgeSelected);
    }

    /**
     * Recomputes everything derived from size, in this order: stroke width, corner radius, padded
     * box and path, image and text box sizes, gradient, source and rendered bitmap, image
     * position, tint and composed shaders, badge radius. setupDrawable and setImage also call it
     * with the current size to rebuild after an image change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cross size is the height for left and right anchors and the width otherwise, taken
        // from onMeasure's values.
        float minSize = (anchorRight || anchorLeft) ? viewHeight : viewWidth;

        // Once the view has a size, stroke width is capped at half the cross size, so the usable
        // size below never goes negative. The cap only lowers strokeWidth. Stroke paints made in
        // initPaints therefore exist whenever strokeWidth > 0 here and in onDraw.
        if (minSize > 0 && strokeWidth > minSize / 2) {
            strokeWidth = minSize / 2;
        }

        float useableSize = minSize - (strokeWidth * 2);

        if (strokeWidth > 0) {
            strokePaint.setStrokeWidth(strokeWidth);
            pressedStrokePaint.setStrokeWidth(strokeWidth);
        }

        // Example for a 200x100 right-anchored view with stroke 5 and the default 10%: useableSize
        // = 100 - 10 = 90, arcRadius = 45 * 0.1 = 4.5, paddedWidth 180, paddedHeight 90.
        arcRadius = (useableSize / 2) * (radiusPercent / 100);
        paddedWidth = (int) (w * contentScale);
        paddedHeight = (int) (h * contentScale);
        path.reset();
        buildPath();
        updateOutline();

        // The image square is 85% of the smaller padded inner side and the plain image 50%. For
        // the view above, (180 - 10) * 0.85 = 144 and (90 - 10) * 0.85 = 68 give imageSizePx 68,
        // while the 50% sides 85 and 40 give innerSize 40 at imageScale 1; the text box keeps both
        // 85% sides, 144 by 68.
        int squareDim = (int) ((paddedWidth - strokeWidth - strokeWidth) * 0.85);
        int squareDim1 = (int) ((paddedHeight - strokeWidth - strokeWidth) * 0.85);
        imageSizePx = Math.min(squareDim1, squareDim);

        int circleDim = (int) ((paddedHeight - strokeWidth - strokeWidth) * 0.5);
        int circleDim1 = (int) ((paddedWidth - strokeWidth - strokeWidth) * 0.5);
        scaledWidth = (int) (squareDim * imageScale);
        scaledHeight = (int) (squareDim1 * imageScale);
        minInnerSize = Math.min(circleDim, circleDim1);
        innerSize = (int) (minInnerSize * imageScale);

        // && binds tighter than ||: the gradient is built in square mode or for an image with a
        // positive size, and only when a start colour is set.
        if ((isSquare || (imageResId != 0) && (innerSize > 0))
                && gradientStartColor != 0) {
            gradientShader = new LinearGradient(0, 0, 0, innerSize, gradientStartColor, gradientEndColor,
                    Shader.TileMode.CLAMP);
        }

        // Square mode fits the text into the scaled text box and renders it to a bitmap of exactly
        // that size.
        if (isSquare) {
            textBounds.set(0, 0, scaledWidth, scaledHeight);
            Rect innerRect = new Rect();
            float baseline = BitmapUtils.fitTextSize(2, innerRect, textBounds, this.text,
                    textPaint);
            textPaint.setTextSize(baseline);
            sourceBitmap = BitmapUtils.textToBitmap(text, scaledWidth, scaledHeight, textPaint);
        } else if (imageResId != 0 && innerSize > 0) {
            sourceBitmap = BitmapUtils.drawableToBitmap(getContext(), imageResId,
                    innerSize, innerSize);
        }

        // Bitmap images are rebuilt, then positioned; an animated drawable is positioned first
        // because its bounds come from the new imageX and imageY.
        if (!useDrawable) {
            updateBitmap();
            updateImagePosition();
        } else {
            updateImagePosition();
            drawable.setBounds((int) imageX, (int) imageY, (int) imageX + imageSizePx, (int) imageY + imageSizePx);
            refreshBadge();
        }

        float tempRatio = Math.min(viewHeight, viewWidth);

        // The tint and composed shaders exist only with an overlay. tintShader is a solid
        // fillColor gradient over half the smaller side and is replaced on each size change, but
        // composedShader is built only once and keeps the tintShader from that first build; SCREEN
        // lays imageShader and, on API 21 and up, the overlay over the tint.
        if (lastMinSize != tempRatio && secondaryImageShader != null) {
            tintShader = new LinearGradient(0, 0, 0, tempRatio / 2, fillColor, fillColor, Shader.TileMode.CLAMP);

            if (composedShader == null) {
                if (useImageShader && imageShader != null) {
                    composedShader = new ComposeShader(tintShader, imageShader, PorterDuff.Mode.SCREEN);

                    if (Build.VERSION.SDK_INT >= 21 && secondaryImageShader != null) {
                        composedShader = new ComposeShader(composedShader, secondaryImageShader,
                                PorterDuff.Mode.SCREEN);
                    }
                } else if (Build.VERSION.SDK_INT >= 21 && secondaryImageShader != null) {
                    composedShader = new ComposeShader(tintShader, secondaryImageShader, PorterDuff.Mode.SCREEN);
                }
            }
        }

        lastMinSize = tempRatio;
        maxBadgeRadius = viewHeight * badgeScale;
    }

    /**
     * Handles a press in steps: down starts the press slide; moving every tracked pointer outside
     * the slop-grown bounds cancels it; a long hold seen during moves becomes a long press; up
     * releases with a tap. A disabled or non-clickable button consumes nothing, and after a cancel
     * or long press only the final ACTION_UP is handled.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent motion) {

        if (!isClickable()) {
            return false;
        }

        if (!checked) {
            return false;
        }

        if (cancelledTouch && motion.getActionMasked() != MotionEvent.ACTION_UP) {
            return false;
        }

        if (longPressHandled && motion.getActionMasked() != MotionEvent.ACTION_UP) {
            return false;
        }

        final int pointerIndex;

        switch (motion.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPointers();
                longPressHandled = false;
                cancelledTouch = false;
                pressed = true;
                downTime = motion.getEventTime();
                touchBounds = new Rect(getLeft() - touchSlop, getTop() - touchSlop,
                        getRight() + touchSlop, getBottom() + touchSlop);
                pointerIndex = motion.getActionIndex();
                // At first only the first pointer is tracked; further fingers join through
                // ACTION_POINTER_DOWN.
                activePointers.put(motion.getPointerId(0), true);
                downX = motion.getX(pointerIndex);
                downY = motion.getY(pointerIndex);
                animateTouchDrag(touchDragPercentage);
                return true;
            case MotionEvent.ACTION_UP:
                clearPointers();

                // After a long press the release only clears the flag, since its tap was already
                // queued when the long press was detected.
                if (!longPressHandled) {
                    if (!cancelledTouch) {
                        // With animation the tap waits for the release slide, so touchXPos and
                        // touchYPos set just below are in place before the click listener runs.
                        handleClickAnimation(true);
                        pointerIndex = motion.getActionIndex();
                        touchXPos = motion.getX(pointerIndex);
                        touchYPos = motion.getY(pointerIndex);
                    }

                    cancelledTouch = false;
                    pressed = false;
                    longPressed = false;
                }

                longPressHandled = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPointers();

                if (!longPressHandled) {
                    handleClickAnimation(false);
                    pressed = false;
                    longPressed = false;
                }

                longPressHandled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Counts tracked pointers still inside the bounds; a finger that was never tracked
                // does not keep the press alive.
                final int pointer_count = motion.getPointerCount();
                int inside_count = 0;
                for (int i = 0; i < pointer_count; i++) {
                    int id = motion.getPointerId(i);
                    if (activePointers.get(id) && containsTouch(touchBounds, motion.getX(i),
                            motion.getY(i))) {
                        inside_count += 1;
                    }
                }

                // every tracked pointer left the touch bounds
                if (inside_count == 0) {
                    cancelledTouch = true;
                    pressed = false;
                    longPressed = false;
                    handleClickAnimation(false);
                    touchXPos = downX;
                    touchYPos = downY;
                    return false;
                }

                touchXPos = motion.getX(motion.getActionIndex());
                touchYPos = motion.getY(motion.getActionIndex());
                long timeElapsed = motion.getEventTime() - downTime;

                // A long press is detected only while handling a move event, once the hold reaches
                // the system long-press timeout and setSupportLongPress has turned the feature on.
                if (longPressSupported && timeElapsed >= ViewConfiguration.getLongPressTimeout()) {
                    longPressHandled = true;
                    cancelledTouch = false;
                    pressed = false;
                    longPressed = true;
                    handleClickAnimation(true);
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerIndex = motion.getPointerId(motion.getActionIndex());
                activePointers.put(pointerIndex, true);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex = motion.getPointerId(motion.getActionIndex());
                activePointers.delete(pointerIndex);
                break;
        }

        // Release, cancel, move and pointer-up events finish in View's default handling, whose
        // result is returned.
        return super.onTouchEvent(motion);
    }

    @Override
    public boolean performLongClick() {
        // While clickBlocked is set this reports false without running the long-click listeners.
        return (!clickBlocked && super.performLongClick());
    }

    /**
     * Haptic feedback comes before the block check, so it plays even for a refused click. After a
     * passed click with animateOnClick set, the animated drawable starts; useDrawable is only set
     * for AnimatedVectorDrawableCompat, which implements Animatable2Compat.
     */
    @Override
    public boolean performClick() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        if (clickBlocked) {
            return false;
        }

        boolean result = super.performClick();

        if (animateOnClick && useDrawable) {
            ((Animatable2Compat) drawable).start();
        }

        return result;
    }

    /**
     * Returns the entry name of a resource id, or this class's simple name for View.NO_ID;
     * Resources.getResourceEntryName throws NotFoundException for an unknown id.
     */
    public String describeResource(int resid) {
        return resid != View.NO_ID ? getResources().getResourceEntryName(resid)
                : (this.getClass().getSimpleName());
    }

    public void setAnimateOnClick(boolean animate) {
        animateOnClick = animate;
    }

    /**
     * Enabling slides the shape to offset 0 and disabling to disabledPercentage, both through
     * animateTo, which keeps the enabled state in checked.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            animateTo(0f, true);
        } else {
            animateTo(disabledPercentage, false);
        }

        refreshBadge();
    }

    /**
     * Takes a drawable resource id. A platform VectorDrawable is swapped for its compat form
     * before setupDrawable, which keeps only animated vector types as a live drawable; otherwise
     * onSizeChanged rasterizes the new imageResId.
     */
    public void setImage(int resource) {
        imageResId = resource;
        Drawable newDrawable = BitmapUtils.getDrawable(getContext(), imageResId);

        if (Build.VERSION.SDK_INT >= 21 && newDrawable instanceof VectorDrawable) {
            newDrawable = VectorDrawableCompat.create(getContext().getResources(), imageResId, getContext().getTheme());
        }

        setupDrawable(newDrawable);
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    /**
     * Uses one colour resource for both gradient ends, which gives a solid tint.
     */
    public void setImageColour(int resource) {
        int colorOne = resource;
        int colorTwo = colorOne;
        setGradient(colorOne, colorTwo);
    }

    public void setSemiAlphaMode(boolean semiAlphaMode) {
        setEnabled(checked);
    }

    /**
     * onTouchEvent recognizes long presses only after this is set to true; the default is false.
     */
    public void setSupportLongPress(boolean longPressSupport) {
        longPressSupported = longPressSupport;
    }

    /**
     * Carries the enabled flag and both badge flags across recreation as one three-element boolean
     * array, whose order (checked, badgeEnabled, badgeSelected) must match between writeToParcel
     * and the Parcel constructor.
     */
    protected static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<TabButtonView.SavedState> CREATOR =
                new Parcelable.Creator<TabButtonView.SavedState>() {
                    @Override
                    public TabButtonView.SavedState createFromParcel(Parcel in) {
                        return new TabButtonView.SavedState(in);
                    }

                    @Override
                    public TabButtonView.SavedState[] newArray(int size) {
                        return new TabButtonView.SavedState[size];
                    }
                };

        private final boolean checked;
        private final boolean badgeEnabled;
        private final boolean badgeSelected;

        public boolean isBadgeSelected() {
            return badgeSelected;
        }

        public boolean isBadgeEnabled() {
            return badgeEnabled;
        }

        public boolean isChecked() {
            return checked;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBooleanArray(new boolean[]{checked, badgeEnabled, badgeSelected});
        }

        private SavedState(Parcelable superState, boolean checked,
                           boolean badgeEnabled, boolean badgeSelected) {
            super(superState);
            this.badgeSelected = badgeSelected;
            this.checked = checked;
            this.badgeEnabled = badgeEnabled;
        }

        /**
         * Reads the flags back after the superclass state, in the same order writeToParcel wrote
         * them.
         */
        private SavedState(Parcel in) {
            super(in);
            boolean[] values = new boolean[3];
            in.readBooleanArray(values);
            checked = values[0];
            badgeEnabled = values[1];
            badgeSelected = values[2];
        }
    }
}
