package com.norsarix.wedgeview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a wedge along the side chosen by anchor and sizes its inflated children
 * to fit inside it. Expanding and collapsing animate transitionFactor between 1 and 0.23.
 */
public class WedgeView extends LinearLayout {

    /**
     * Copies use ARGB_8888 so that tinting and alpha changes have a full alpha channel to write
     * into.
     */
    private static final Bitmap.Config ARGB_CONFIG = Bitmap.Config.ARGB_8888;

    // Actual position of the shape and its center
    private float startPos = 0;
    private float endPos = 0;
    private float leftEdge = 0;
    private float midEdge = 0;

    // Colors of the shape
    private int fillColor = 0;
    private int shadowColor = 0;
    private int strokeColor = 0;
    private float shadowRadius = 0;
    private float shadowPercent = 0;

    // Transition progress: 0 - 100
    private float progress = 0;
    // Position of the anchor point:
    // 0 and 2 bottom, 1 right, 4 left, 8 top
    private int anchor;
    // Collapsed transition factor: initialized according
    // to enabled state
    private float transitionFactor = 0.2f;

    // Shader values
    private float tintAlpha = 10; // 0 to 100
    private int tintColor = 0;
    private boolean enabled = true;
    private boolean restoredState = false;
    private boolean useTexture = false;
    private boolean animating = false;

    // Computed members
    private float span;
    private float diagonal;
    private float midExtent;

    // Shader
    private Shader gradientShader;
    private BitmapShader textureShader;
    private BitmapShader tintedTextureShader;
    private ComposeShader composedShader;

    // Resources
    private int textureResId = -1;
    private int layoutResId;

    // Painting tools
    private Paint fillPaint;
    private TextPaint textPaint;
    private Paint strokePaint;
    private Paint shadowPaint;
    private Path fillPath;
    private Path strokePath;

    // Utilities
    private ViewGroup container;
    private ObjectAnimator animator;
    private Rect clipBounds = new Rect();

    // Visibility applied once the attributes are read
    private int initialVisibility;

    // Use properties to set and get transitionFactor
    private final Property<WedgeView, Float> TRANSITION_PROPERTY =
            new Property<WedgeView, Float>(float.class, "transitionFactor") {
                @Override
                public Float get(WedgeView object) {
                    return object.transitionFactor;
                }

                @Override
                public void set(WedgeView object, Float value) {
                    // Values above 1 wrap, so 1.5 becomes 0.5. Exactly 1 is kept. invalidate()
                    // redraws, but onDraw only rebuilds the paths while animating is true.
                    object.transitionFactor = (value > 1f) ? value % 1f : value;
                    invalidate();
                }
            };

    /**
     * Only the XML constructor exists, so attributes are always read at construction.
     */
    public WedgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    /**
     * Change transparency of the bitmap in percentage
     *
     * @param src     The source bitmap
     * @param opacity range 0 <= opacity <= 100
     * @return Transparent bitmap
     */
    private static Bitmap applyAlpha(Bitmap src, int opacity) {

        if (opacity > 100)
            opacity = 100;
        else if (opacity < 0)
            opacity = 0;

        // A Canvas needs a mutable bitmap. An immutable source is copied; a mutable one is changed
        // in place and returned.
        if (!src.isMutable())
            src = src.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(src);

        // For example, opacity 50 gives 50 * 255 / 100 = 127.5, which truncates to 127.
        int alpha = (int) ((opacity * 255) / 100f) & 0x000000FF;

        // DST_IN keeps the existing pixels and multiplies their alpha by alpha / 255. RGB is zero
        // in the drawn color, so only the alpha channel matters.
        canvas.drawColor((alpha << 24), PorterDuff.Mode.DST_IN);
        return src;
    }

    /**
     * Convert device-independent pixels to pixels
     *
     * @param dp to be converted to pixels
     * @return pixels
     */
    private static int dpToPx(int dp) {
        // Uses the system display metrics, not this view's context, and truncates. For example, 10
        // dp at density 2.0 gives 20 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Generates a tinted version of the bitmap
     *
     * @param src  The source bitmap
     * @param mask The mask used as the source to be mixed
     * @param mode How the mask is mixed into the bitmap
     * @return Tinted bitmap according to the shader, mask and mode
     */
    private static Bitmap tintBitmap(Bitmap src, Shader mask, PorterDuff.Mode mode) {
        // Always works on a copy, so the caller's bitmap is left unchanged.
        Bitmap b = src.copy(ARGB_CONFIG, true);
        Canvas can = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(mask);
        paint.setXfermode(new PorterDuffXfermode(mode));
        can.drawRect(0, 0, can.getWidth(), can.getHeight(), paint);
        return b;
    }

    /**
     * Compute the child's size according to the actual
     * position of the shape and the child's layout
     *
     * @param top    first coordinate of the child along the measured side
     * @param bottom second coordinate of the child along the measured side
     * @return optimal size according to the shape bounds
     */
    private float computeChildSize(int top, int bottom) {

        // Shape bounds not computed yet
        if (endPos <= 0)
            return 0f;

        // Actual height of the current shape
        float span = endPos - startPos;
        // According to the side, use the appropriate measure
        float measure = (anchor == 4 || anchor == 1) ? getMeasuredHeight() : getMeasuredWidth();
        // According to the side, use the appropriate padding
        int padding = (anchor == 4 || anchor == 1) ?
                getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();

        // Returns 0 until computeBounds has set endPos. The factor scales a child's offset along
        // the cross axis into the wedge's depth. For example, span 100 over a measure of 400 gives
        // 0.25.
        float factor = span / measure;
        float origin = startPos;

        // Offsets are taken from the nearer end of the cross axis. With a measure of 400, a right
        // edge of 300 becomes 100, while a left edge of 50 stays 50.
        float bottomOffset = bottom < measure / 2 ? bottom : measure - bottom;
        float topOffset = top < measure / 2 ? top : measure - top;

        float childBottom = origin + (bottomOffset * factor);
        float childTop = origin + (topOffset * factor);

        // The smaller of the two depths, less the padding, is used. The result can be negative
        // when the child sits close to an end.
        return (float) Math.min(childTop - padding, childBottom - padding);
    }

    /**
     * Compute shape bounds, midExtent, span, diagonal and angle
     */
    private void computeBounds() {

        // The remaining percent in floating point
        float percent = 1 - (progress / 100);

        // Compute bounds according to side
        switch (anchor) {
            // With progress 25, height 400 and shadowRadius 0: startPos is 300, endPos is 400, and
            // span is 100.
            case 0: // bottom
            case 2: // bottom
            case 8: // top
                startPos = getMeasuredHeight() * percent - shadowRadius;
                endPos = getMeasuredHeight() - shadowRadius;
                break;
            case 1: // right
            case 4: // left
                startPos = getMeasuredWidth() * percent - shadowRadius;
                endPos = getMeasuredWidth() - shadowRadius;
                break;
        }

        // Compute midExtent according to side
        midExtent = (anchor == 4 || anchor == 1) ?
                getMeasuredHeight() / 2f : getMeasuredWidth() / 2f;

        // Compute dimensions, diagonal and angle
        span = endPos - startPos;
        // This is the hypotenuse from the wedge's centre to its edge. With midExtent 200 and span
        // 100 it is about 223.6.
        diagonal = (float) Math.sqrt(midExtent * midExtent + span * span);
        float angle = (float) Math.asin(span / diagonal);
        float degrees = (float) Math.toDegrees(angle);
    }

    /**
     * Compute all points of the shape using width, height and transitionFactor
     *
     * @param width  of the view
     * @param height of the view
     */
    private void buildPaths(int width, int height) {

        float percent = 1 - (progress / 100f);

        // Both paths are rebuilt from scratch on each call. They must already exist, which
        // readAttributes ensures. Any anchor other than 0, 1, 2, 4 or 8 leaves them empty.
        fillPath.reset();
        strokePath.reset();

        // Anchor position of the arc
        switch (anchor) {
            // Keep anchored at bottom center
            case 0:
            case 2:
                // The endPos point of the extended arc
                leftEdge = height - ((height * percent - shadowRadius) * transitionFactor);
                // The center point of the extended arc
                midEdge = height - (transitionFactor * (height - shadowRadius));

                // Build path of the arc
                fillPath.moveTo(0, height);
                // Worked for height 400, progress 25, shadowRadius 0. At factor 1, leftEdge is 100
                // and midEdge is 0. At factor 0.23, leftEdge is 331 and midEdge is 308.
                fillPath.lineTo(0, leftEdge);
                fillPath.lineTo(width / 2f, midEdge);
                fillPath.lineTo(width, leftEdge);
                fillPath.lineTo(width, height);

                strokePath.moveTo(0, leftEdge);
                strokePath.lineTo(width / 2f, midEdge);
                strokePath.lineTo(width, leftEdge);
                break;
            // Keep anchored at left center
            case 4:
                // The endPos point of the extended arc
                leftEdge = (float) (width * percent - shadowRadius) * transitionFactor;
                // The center point of the extended arc
                midEdge = (float) (width - shadowRadius) * transitionFactor;

                // Build path of the arc
                fillPath.moveTo(0, 0);
                // Measured from x = 0. For width 400 at factor 1, leftEdge is 300 and midEdge is
                // 400.
                fillPath.lineTo(leftEdge, 0);
                fillPath.lineTo(midEdge, height / 2f);
                fillPath.lineTo(leftEdge, height);
                fillPath.lineTo(0, height);

                strokePath.moveTo(leftEdge, 0);
                strokePath.lineTo(midEdge, height / 2f);
                strokePath.lineTo(leftEdge, height);
                break;
            // Keep anchored at right center
            case 1:
                // The endPos and center point of the extended arc
                leftEdge = width - (((width * percent) - shadowRadius)) * transitionFactor;
                // Mirror of the left case, measured inward from x = width.
                midEdge = width - (transitionFactor * (width - shadowRadius));

                // Build path of the arc
                fillPath.moveTo(width, 0);
                fillPath.lineTo(width, height);
                fillPath.lineTo(leftEdge, height);
                fillPath.lineTo(midEdge, height / 2f);
                fillPath.lineTo(leftEdge, 0);

                strokePath.moveTo(leftEdge, height);
                strokePath.lineTo(midEdge, height / 2f);
                strokePath.lineTo(leftEdge, 0);
                break;
            // Keep anchored at upper center
            case 8:
                // The endPos and center point of the extended arc
                leftEdge = (float) ((height * percent) - shadowRadius) * transitionFactor;
                // Measured down from y = 0, mirroring the bottom case.
                midEdge = (float) (transitionFactor * (height - shadowRadius));

                // Build path of the arc
                fillPath.moveTo(0, 0);
                fillPath.lineTo(width, 0);
                fillPath.lineTo(width, leftEdge);
                fillPath.lineTo(width / 2f, midEdge);
                fillPath.lineTo(0, leftEdge);

                strokePath.moveTo(width, leftEdge);
                strokePath.lineTo((float) (width / 2f), midEdge);
                strokePath.lineTo(0, leftEdge);
                break;
        }

        // Only the fill is closed. The stroke stays an open two-segment line along the wedge edge.
        fillPath.close();
    }

    /**
     * Read attributes
     *
     * @param context Component context
     * @param attrs   View attributes
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.attributes);

        // Arc colors
        fillColor = a.getColor(Styleable.fillColor, fillColor);
        shadowColor = a.getColor(Styleable.shadowColor, shadowColor);
        strokeColor = a.getColor(Styleable.strokeColor, strokeColor);

        // Texture resources
        textureResId = a.getResourceId(Styleable.texture, textureResId);
        tintAlpha = a.getFloat(Styleable.tintAlpha, tintAlpha);
        tintColor = a.getColor(Styleable.tintColor, tintColor);
        useTexture = a.getBoolean(Styleable.useTexture, useTexture);

        // Arc settings
        enabled = a.getBoolean(Styleable.enabled, false);
        shadowRadius = a.getFloat(Styleable.shadowRadius, 0);
        // Defaults: progress 25, and anchor 8 (top) on the next lines.
        progress = a.getInteger(Styleable.progress, 25);
        layoutResId = a.getResourceId(Styleable.layout, 0);
        anchor = a.getInt(Styleable.anchor, 8);
        initialVisibility = a.getInt(Styleable.visibility, VISIBLE);

        // Kept INVISIBLE while configuring. The visibility read from attributes is applied at the
        // end of this method.
        setVisibility(INVISIBLE);

        a.recycle();

        // Clamped to 0..100 before applyAlpha uses it below.
        tintAlpha = (tintAlpha <= 100) ? ((tintAlpha >= 0) ? tintAlpha : 0) : 100;

        // Set orientation and padding according to side
        switch (anchor) {
            // Gravity follows the anchored side. The 10 dp padding goes on the two edges across
            // the wedge's depth. An unknown anchor keeps the LinearLayout defaults.
            case 0:
                setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                setOrientation(HORIZONTAL);
                setPadding(0, dpToPx(10), 0, dpToPx(10));
                break;
            case 1:
                setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                setOrientation(VERTICAL);
                setPadding(dpToPx(10), 0, dpToPx(10), 0);
                break;
            case 4:
                setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                setOrientation(VERTICAL);
                setPadding(dpToPx(10), 0, dpToPx(10), 0);
                break;
            case 2:
                setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                setOrientation(HORIZONTAL);
                setPadding(0, dpToPx(10), 0, dpToPx(10));
                break;
            case 8:
                setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                setOrientation(HORIZONTAL);
                setPadding(0, dpToPx(10), 0, dpToPx(10));
                break;
        }

        // Starting state according to enabled
        if (enabled)
            transitionFactor = 1;
        else
            transitionFactor = 0.23f;

        // Draw in software
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);

        // Shadow layers on paths are only drawn by the software layer on older platforms. That is
        // why the layer type is set above, before onDraw uses setShadowLayer.
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        textPaint.setColor(0x80FF4444);
        textPaint.setTextSize(20);

        // If using texture
        if (textureResId > 0) {
            // Repeating base texture
            Bitmap t1 = BitmapFactory.decodeResource(getResources(), DrawableIds.TEXTURE);
            // The base texture always comes from DrawableIds.TEXTURE. textureResId only enables
            // this branch and supplies the mask.
            textureShader = new BitmapShader(t1, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

            // Create shader
            Bitmap mask = BitmapFactory.decodeResource(getResources(), textureResId);
            // If a mask is selected
            if (mask != null) {
                // Process tinting
                if (tintColor != 0) {
                    // Both stops are tintColor, so the result is a flat tint whatever the
                    // gradient's extent. A tintColor of 0 skips tinting.
                    LinearGradient gradientTint = new LinearGradient(0, 0, 0, mask.getWidth(), tintColor, tintColor, Shader.TileMode.CLAMP);
                    mask = tintBitmap(mask, gradientTint, PorterDuff.Mode.OVERLAY);
                }
                // Process transparency 0 = no opacity 100 = max opacity
                mask = applyAlpha(mask, (int) tintAlpha);
                // If the mask fails to decode, this shader stays null and no composed shader is
                // ever built.
                tintedTextureShader = new BitmapShader(mask, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }

        // Shape paths
        fillPath = new Path();
        fillPath.setFillType(Path.FillType.WINDING);

        strokePath = new Path();

        // shadowRadius is a percentage here. onSizeChanged converts it to pixels.
        progress = (progress <= 100) ? ((progress >= 0) ? progress : 0) : 100;
        shadowRadius = (shadowRadius <= 100) ? ((shadowRadius >= 0) ? shadowRadius : 0) : 100;
        shadowPercent = shadowRadius;
        tintAlpha = (tintAlpha <= 100) ? ((tintAlpha >= 0) ? tintAlpha : 0) : 100;

        // Using shadow: Arc
        if (shadowRadius > 0) {
            // Set shadow's properties
            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // The shadow and stroke paints exist only when shadowRadius is positive. onDraw skips
            // null paints, so without a shadow there is also no stroke.
            shadowPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setColor(shadowColor);
            // Set stroke properties
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.BUTT);
            strokePaint.setStrokeWidth(1);
            strokePaint.setColor(strokeColor);
        }

        setVisibility(initialVisibility);
        // The shadow and children may draw past the padding and bounds.
        setClipChildren(false);
        setClipToPadding(false);

        // Preview actual view or child layout
        if (isInEditMode()) {
            // Outside edit mode the host must call inflateContent itself.
            inflateContent();
        }
    }

    /**
     * Based on the dimensions computed by the shape, apply the
     * appropriate bounds to the child view according to side.
     * The attributes layout_height or layout_width must be
     * higher than zero
     */
    private void resizeChildren() {
        // Only if preset layout
        if (container != null) {
            // For each subview, set optimal measure
            for (int i = 0; i < container.getChildCount(); i++) {
                final View child = container.getChildAt(i);
                // The cast holds because children of this LinearLayout get
                // LinearLayout.LayoutParams.
                final LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) child.getLayoutParams();

                final float computed;
                // Based on node anchor, custom resize according to arc
                switch (anchor) {
                    case 0:
                    case 2:
                    case 8:
                        computed = computeChildSize(child.getLeft(), child.getRight());
                        // Only fixed positive sizes are replaced. match_parent, wrap_content and 0
                        // are left alone.
                        if (l.height > 0)
                            l.height = (int) computed;
                        break;
                    case 1:
                    case 4:
                        computed = computeChildSize(child.getTop(), child.getBottom());
                        if (l.width > 0)
                            l.width = (int) computed;
                        break;
                }
            }
        }
    }

    /**
     * Collapses transitionFactor from its current value to 0.23 and hides the children.
     */
    private void animateHide(long startDelay, long duration) {

        // Cancelled first so that two animators never drive transitionFactor at once.
        if (animator != null && animator.isRunning())
            animator.cancel();

        animator = ObjectAnimator.ofFloat(this, TRANSITION_PROPERTY, transitionFactor, 0.23f);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // While animating is true, onDraw rebuilds the paths on every frame.
                animating = true;
                Animation animationToRun;

                // Animating the children according to anchor
                switch (anchor) {
                    case 1:
                        animationToRun = AnimationUtils.loadAnimation(getContext(), AnimIds.hideRight);
                        break;
                    case 2:
                        animationToRun = AnimationUtils.loadAnimation(getContext(), AnimIds.hideBottomAlt);
                        break;
                    case 4:
                        animationToRun = AnimationUtils.loadAnimation(getContext(), AnimIds.hideLeft);
                        break;
                    case 8:
                        animationToRun = AnimationUtils.loadAnimation(getContext(), AnimIds.hideTop);
                        break;
                    default:
                        // Covers anchor 0 and any unknown anchor.
                        animationToRun = AnimationUtils.loadAnimation(getContext(), AnimIds.hideBottom);
                        break;
                }

                // Animate child layout content visibility changes (hiding)
                if (container != null) {
                    for (int i = 0; i < container.getChildCount(); i++) {
                        // Only children not already invisible get the hide animation. One
                        // Animation instance is shared by all of them.
                        if (container.getChildAt(i).getVisibility() != INVISIBLE) {
                            // Set invisible and apply animation to execute once
                            container.getChildAt(i).setVisibility(INVISIBLE);
                            // Start animation of the view
                            container.getChildAt(i).startAnimation(animationToRun);
                        } else {
                            container.getChildAt(i).setVisibility(INVISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }

    /**
     * @return anchor of the shape
     */
    public int getAnchor() {
        return anchor;
    }

    /**
     * True once the state has been restored from a saved instance.
     */
    public boolean getRestoredState() {
        return restoredState;
    }

    /**
     * Inflate child layout as required
     */
    public void inflateContent() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No content while gone
        if (getVisibility() == GONE) {
            // While GONE, nothing is inflated and container stays null.
            container = null;
            return;
        }

        if (layoutResId != 0 && inflater != null) {
            // With a root, inflate attaches the views to this view and returns it, so container is
            // this WedgeView. Each call appends another copy of the layout's views.
            container = (ViewGroup) inflater.inflate(layoutResId, this);

            if (isInEditMode()) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    // Set child visible when previewing
                    container.getChildAt(i).setVisibility(VISIBLE);
                }
            } else {
                for (int i = 0; i < container.getChildCount(); i++) {
                    // Children start invisible, and animateShow reveals them.
                    container.getChildAt(i).setVisibility(INVISIBLE);
                }
            }

            // endPos stays 0 until onSizeChanged has run computeBounds.
            if (endPos == 0)
                Log.d("WV " + getId(), "Has no dimension");
        }
    }

    /**
     * Check if contains a child layout to experience a two-step transition
     * @return true if has a child set
     */
    public boolean hasContent() {
        return (container != null);
    }

    /**
     * Draw the shape
     *
     * @param canvas used for drawing
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Don't draw unless visible
        if (getVisibility() != VISIBLE)
            return;

        canvas.getClipBounds(clipBounds);

        // Outside animations, the paths built in onSizeChanged are reused.
        if (animating)
            buildPaths(getMeasuredWidth(), getMeasuredHeight());

        // Draw shadow only when not in edit mode
        if (shadowPaint != null && !isInEditMode()) {
            shadowPaint.setColor(shadowColor);
            shadowPaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
            canvas.drawPath(fillPath, shadowPaint);
        }

        // The shader is null before onSizeChanged, so the fill then uses the plain fillColor.
        if (fillPaint != null) {
            // Use shader if generated and not in edit mode
            if (!isInEditMode() && composedShader != null)
                fillPaint.setShader(composedShader);
            else
                fillPaint.setShader(gradientShader);

            canvas.drawPath(fillPath, fillPaint);
        }

        if (strokePaint != null) {
            canvas.drawPath(strokePath, strokePaint);
        }
    }

    /**
     * Resize children before laying them out
     *
     * @param left   Left position relative to parent
     * @param top    Top position relative to parent
     * @param right  Right position relative to parent
     * @param bottom Bottom position relative to parent
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Resize children
        resizeChildren();

        // Layout params are changed before the LinearLayout lays out. The new sizes take effect on
        // the next measure pass.
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Called when a measure request is generated on this view
     *
     * @param widthMeasureSpec  The parent requested the width
     * @param heightMeasureSpec The parent requested the height
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // This assumes the state came from onSaveInstanceState below.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Only the flag is restored. transitionFactor keeps its constructor value until setEnabled
        // runs, and callers can check getRestoredState.
        enabled = savedState.getEnabled();
        restoredState = true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, enabled);
    }

    /**
     * When the view changes shape dimension on screen.
     *
     * @param width  new width
     * @param height new height
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Compute shadow radius for edges
        shadowRadius = ((Math.min(width, height) * shadowPercent) / 100);

        // shadowRadius has just been turned into pixels of the shorter side, for example 10 on
        // 300x400 gives 30 px. Bounds must be set before resizeChildren reads startPos and endPos.
        computeBounds();
        buildPaths(width, height);

        // Resize children to the new shape
        resizeChildren();

        // Set filling gradient
        float gradientSpan = Math.min(height, width) / 2f;
        // Both stops are fillColor, so the gradient is a flat colour. gradientSpan only sets its
        // extent.
        gradientShader = new LinearGradient(0, 0, 0, gradientSpan, fillColor, fillColor, Shader.TileMode.CLAMP);

        // Shader mixing colored real texture with gradient background
        if (tintedTextureShader != null && composedShader == null) {
            // Shader resources
            if (useTexture && textureShader != null) {
                // Built only once, guarded by composedShader == null. Later size changes keep this
                // first gradientShader.
                composedShader = new ComposeShader(gradientShader, textureShader, PorterDuff.Mode.SCREEN);
                // Requires api 21
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tintedTextureShader != null) {
                    composedShader = new ComposeShader(composedShader, tintedTextureShader, PorterDuff.Mode.SCREEN);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Below that API level composedShader stays null and the fill uses gradientShader.
                composedShader = new ComposeShader(gradientShader, tintedTextureShader, PorterDuff.Mode.SCREEN);
            }
        }

        // Request layout
        Handler uiHandler = new Handler();
        // Posted rather than called directly, so the child sizes set by resizeChildren get a fresh
        // measure pass after the current one.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Set expansion state of the view with an animation
     *
     * @param delay   start time before beginning the animation
     * @param enabled expanding state, true is expanded
     */
    public void setEnabledAnimated(boolean enabled, int delay) {
        // Both directions always take 1000 ms.
        this.enabled = enabled;

        if (enabled)
            animateShow(delay, 1000);
        else
            animateHide(delay, 1000);
    }

    /**
     * Set expansion state of the view with an animation
     *
     * @param isEnabled expanding state, true is expanded
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        // Always animates, with no delay. View's own enabled flag is never updated here.
        setEnabledAnimated(isEnabled, 0);
    }

    /**
     * Set visibility to the view's container
     *
     * @param visibility The visibility to be set
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (container != null && container != this)
            container.setVisibility(visibility);
    }

    /**
     * Animate showing of the view
     *
     * @param delay    The delay before the animation starts
     * @param duration The duration of the animation
     */
    private void animateShow(int delay, long duration) {
        if (animator != null && animator.isRunning())
            animator.cancel();

        // With a single value, the animation starts from the property's current value.
        animator = ObjectAnimator.ofFloat(this, TRANSITION_PROPERTY, 1f);
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {

                // Set fade in animation
                animating = true;
                Animation animationToRun;
                switch (anchor) {
                    case 0:
                        animationToRun = AnimationUtils.loadAnimation(getContext(), AnimIds.showBottom);
                        break;
                    case 1:
                        animationToRun = AnimationUtils.loadAnimation(getContext(), AnimIds.showRight);
                        break;
                    case 2:
                        animationToRun = AnimationUtils.loadAnimation(getContext(), AnimIds.showBottomAlt);
                        break;
                    case 4:
                        animationToRun = AnimationUtils.loadAnimation(getContext(), AnimIds.showLeft);
                        break;
                    case 8:
                        animationToRun = AnimationUtils.loadAnimation(getContext(), AnimIds.showTop);
                        break;
                    default:
                        animationToRun = null;
                        break;
                }

                // Children start 350 ms after the wedge begins to expand.
                if (animationToRun != null)
                    animationToRun.setStartOffset(350);

                // Animate child layout content visibility changes (showing)
                if (container != null) {
                    for (int i = 0; i < container.getChildCount(); i++) {
                        // Only children that are not already visible get the show animation.
                        if (container.getChildAt(i).getVisibility() != VISIBLE) {
                            // Set visible and apply animation to execute once
                            container.getChildAt(i).setVisibility(VISIBLE);
                            // Start animation of the view
                            container.getChildAt(i).startAnimation(animationToRun);
                        } else {
                            container.getChildAt(i).setVisibility(VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Persists only the expanded flag, after the superclass state.
     */
    protected static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private final boolean enabled;

        private SavedState(Parcelable superState, boolean enable) {
            super(superState);
            this.enabled = enable;
        }

        private SavedState(Parcel in) {
            super(in);
            // Read as a one-element array to match writeToParcel, after the super state.
            boolean[] readValue = new boolean[1];
            in.readBooleanArray(readValue);
            this.enabled = readValue[0];
        }

        boolean getEnabled() {
            return enabled;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBooleanArray(new boolean[]{this.enabled});
        }
    }
}
