/*
 * Arranges child views in a grid of columns and rows, sizing every cell from the measured size of
 * the first VISIBLE child, with an optional uppercased title drawn above the grid. onMeasure saves
 * the parent specs and calls measureContent, which measures children while counting the non-GONE
 * ones, picks the grid through updateGridDimensions, lets stretchChildren rewrite child layout
 * params in scale mode 1, and returns the content size; computeOffsets then stores the centering
 * offsets. onLayout reads the shared columns, rows, offset and centeringOffset fields to place
 * children row by row, shifting even columns down by half a child in layout modes 1 and 2 and
 * centering the last row in mode 0. dispatchDraw paints the title and, in debug mode, dashed
 * outlines and two lines of state text over the children.
 */
package com.norsarix.flowlayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.norsarix.live.R;

import java.util.Locale;

/**
 * Extends ViewGroup directly and does its own measuring, layout and drawing; children always end
 * up with FlowLayoutParams, which carry margins. The RemoteView annotation allows the class to be
 * inflated inside RemoteViews.
 */
@RemoteViews.RemoteView
@SuppressWarnings("unused")
public class FlowLayout extends ViewGroup {
    /**
     * Values compared against layoutMode: 0 is the regular grid and 2 the circular one; mode 1 has
     * no constant and is labelled STAGGERED only in the debug text.
     */
    @SuppressWarnings("MemberCanBeFinal")
    private static int LAYOUT_REGULAR = 0;
    /**
     * Circular mode shrinks each child's span to 4/5 of its size and multiplies the base margin by
     * 1.05.
     */
    @SuppressWarnings("MemberCanBeFinal")
    private static int LAYOUT_CIRCULAR = 2;
    /**
     * Created only in debug or edit mode by initPaints; outlines the padding, the title and every
     * child in dispatchDraw.
     */
    private              Paint   debugStrokePaint;
    private              boolean debugMode    = false;
    /**
     * Selects the arrangement: 0 regular, 1 staggered, 2 circular; the switches in measuring,
     * stretching and layout all branch on it.
     */
    private              int     layoutMode   = LAYOUT_REGULAR;
    private              TextPaint debugTextPaint;
    /**
     * 0 derives the column count from the width only; 1 searches for a grid that fits the view's
     * aspect ratio and resizes children to fit their cells.
     */
    private              int       scaleMode  = 0;
    /**
     * Spacing actually used between cells; equals baseGlobalMargin, or 1.05 times it in circular
     * mode, e.g. 20 becomes 21.
     */
    private              float     globalMargin = 0;
    /**
     * Text for the debug overlay, rebuilt by updateDebugText and drawn in dispatchDraw.
     */
    private              String debugInfoLine1;
    private              String debugInfoLine2;
    /**
     * Debug rectangles rebuilt in onSizeChanged from the padding and the title's height.
     */
    private              Rect titleBounds;
    private              Rect paddingBounds;
    private              String debugTag;
    /**
     * Filled by measureContent: index 0 holds the content width, index 1 the content height; keeps
     * its previous values whenever measureContent returns early.
     */
    private int[]                 measuredSize;
    private CharSequence          title             = "";
    private boolean               titleEnabled      = false;
    private int                   titleColor        = Color.GRAY;
    /**
     * 0 means no shadow layer is set on the title paint; otherwise defaults to the title colour.
     */
    private int                   shadowColor       = 0;
    /**
     * Height of the title's StaticLayout in pixels, set in measureContent.
     */
    private int                   titleHeight       = 0;
    /**
     * A tenth of titleHeight, reserved above and below the title.
     */
    private int                   titleVerticalPadding = 0;
    /**
     * Rebuilt by measureContent and setLayoutTitle; dispatchDraw draws the title only when this is
     * non-null.
     */
    private StaticLayout          titleLayout;
    private Drawable backgroundDrawable;
    private float             shadowRadius  = 0;
    private float             shadowDy      = 0;
    private float             shadowDx      = 0;
    /**
     * Integer code from the titleAlignment attribute, translated by getLayoutAlignment; the
     * default -1 maps to ALIGN_NORMAL.
     */
    private int               titleAlignment;
    private TextPaint         titlePaint;
    /**
     * In pixels once init runs; the default 16 is multiplied by the display density.
     */
    private float             titleSize         = 16;
    /**
     * -1 until the first measure; reset to 0 and incremented by measureChildWithMargins for each
     * non-GONE child during the first measuring pass.
     */
    private int               visibleChildCount = -1;
    /**
     * While false, measureChildWithMargins counts children; measureContent sets it true after its
     * first pass so the re-measure in scale mode 1 does not count them twice.
     */
    private boolean           countingVisibleChildren = false;
    /**
     * Holds the summed horizontal and vertical padding (including the title's space) from the last
     * measure, shown only in the debug text.
     */
    private int               lastConstraintWidth = 0;
    private int               lastConstraintHeight = 0;
    /**
     * Grid size shared by measuring, offsets and layout; both are forced to at least 1 by
     * updateGridDimensions.
     */
    private int               columns;
    private int               rows;
    /**
     * Parent specs saved by onMeasure so measureContent can measure children against them.
     */
    private int               widthMeasureSpec;
    private int               heightMeasureSpec;
    /**
     * Free space halved to centre the grid, written by computeOffsets and added to every child
     * position in onLayout.
     */
    private int               horizontalOffset;
    private int               verticalOffset;
    /**
     * Set together from the "rows:columns" attribute; computeGridDimensions uses them only when
     * both are above -1.
     */
    private int               forcedRows = -1;
    private int               forcedColumns = -1;
    /**
     * Index of the first child whose visibility is VISIBLE, or -1; refreshed only when children
     * are added or removed, not when a child's visibility changes.
     */
    private int               firstVisibleChildIndex;
    private float             baseGlobalMargin;
    /**
     * Set by computeGridDimensions; decides whether the grid is kept taller than wide and which
     * label the debug text shows.
     */
    private boolean           portrait;
    /**
     * Reused for every child outline in dispatchDraw to avoid an allocation per child per frame.
     */
    private final Rect childRect = new Rect();
    private boolean viewStretchable = false;
    /**
     * Integer.MIN_VALUE means not yet computed; otherwise the left shift applied to the last row
     * in mode 0.
     */
    private int     centeringOffset;
    private float density;
    /**
     * Visible count used for the last grid computation; the grid is recomputed only when the count
     * changes.
     */
    private int   lastVisibleChildCount;
    /**
     * Number of numbered placeholder TextViews added during init.
     */
    private int   debugChildCount;
    private int   backgroundResId;
    private Animation hideAnimation;
    private Animation showAnimation;
    /**
     * True while at least one of the show or hide animations is set.
     */
    private boolean   animationEnabled = false;

    /**
     * Runs the attribute parsing in init after the framework constructor, so padding and context
     * resources are available.
     */
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        new Property<View, Float>(float.class, "scaleX") {
            @Override
            public Float get(View object) {
                return object.getScaleX();
            }

            @Override
            public void set(View object, Float value) {
                object.setScaleX(value);
                invalidate();
            }
        };
        new Property<View, Float>(float.class, "scaleY") {
            @Override
            public Float get(View object) {
                return object.getScaleY();
            }

            @Override
            public void set(View object, Float value) {
                object.setScaleY(value);
                invalidate();
            }
        };

        init(context, attrs);
    }

    /**
     * The h parameter receives the horizontal padding from updateGridDimensions. Columns are the
     * whole cells of first-child width plus margin that fit in the padded width, clamped to
     * 1..visibleChildren; e.g. width 1080, padding 40, child 300, margin 20 gives 1040 / 320 =
     * 3.25, so 3 columns, and 7 children give ceil(7 / 3) = 3 rows.
     */
    private void computeColumnsByWidth(int w, int h, int visibleChildren) {
        // Get the max number of columns based on width with the existing children sizes

        columns = (int) ((w - h) / (getFirstVisibleChildWidth() + globalMargin));
        if (columns == 0) {
            columns = 1;
        }
        if (columns > visibleChildren) {
            columns = visibleChildren;
        }
        rows = (int) Math.ceil((float) visibleChildren / columns);
        // Backs up the float ceiling so columns times rows always covers every child.
        if (columns * rows < visibleChildren) {
            rows++;
        }
    }


    /**
     * Starts from columns = ceil(sqrt(children * ratio)) and rows = ceil(children / columns), then
     * orients the grid. e.g. 6 children in a content area with ratio 0.5 give ceil(1.73) = 2
     * columns and 3 rows; with ratio 2 and square children (not portrait) they give ceil(3.46) = 4
     * columns and 2 rows.
     */
    private void computeGridDimensions(int w, int h, int padX, int padY, int visibleChildren, float aRatio) {

        int width = getFirstVisibleChildWidth();
        int height = getFirstVisibleChildHeight();
        float contentAR = 1;
        if (width != 0 && height != 0) {
            contentAR = (float) width / height;
        }
        // Treated as portrait when the content area is taller than wide or the first child is
        // wider than tall.
        boolean devPortrait = aRatio < 1 || contentAR > 1;
        if (devPortrait) {
            portrait = true;
            columns = (int) Math.ceil(Math.sqrt(visibleChildren * aRatio));
            if (columns == 0) {
                columns = 1;
            }
            if (columns > visibleChildren) {
                columns = visibleChildren;
            }

            rows = (int) Math.ceil((float) visibleChildren / columns);
            if (rows == 0) {
                rows = 1;
            }
        } else {
            portrait = false;
            columns = (int) Math.ceil(Math.sqrt(visibleChildren * aRatio));
            if (columns == 0) {
                columns = 1;
            }
            if (columns > visibleChildren) {
                columns = visibleChildren;
            }

            rows = (int) Math.ceil((float) visibleChildren / columns);
            if (rows == 0) {
                rows = 1;
            }
        }

        // Guarantee portrait orientation for the grid if needed
        if (portrait && columns > rows) {
            int tmp = columns;
            columns = rows;
            rows = tmp;
        } else if (!portrait && rows > columns) {
            int tmp = columns;
            columns = rows;
            rows = tmp;
        }

        // A complete rows:columns override replaces the computed grid and skips the growth loop.
        if(forcedColumns > -1  && forcedRows > -1 ) {
            columns = forcedColumns;
            rows = forcedRows;
            return;
        }

        // Loop starts

        while (rows * columns < visibleChildren) {

            // Cell width and height derived from the padded area; their ratio is classed below as
            // tall (under 0.9), square (0.9 to 1.1) or wide (over 1.1).
            float wGridRatio = (float) (w - padX) / columns; // column AR

            float hGridRatio = (float) (h - padY) / rows; // row AR

            float gridAspectRatio = wGridRatio / hGridRatio;

            // Same three-way classification for the first child's own width to height ratio.
            int ARS = 1;
            if (contentAR < 0.9) {
                ARS = 0;
            } else if (contentAR >= 0.9 && contentAR <= 1.1) {
                ARS = 1;
            } else {
                ARS = 2;
            }

            int gridAR = 1;
            if (gridAspectRatio < 0.9) {
                gridAR = 0;
            } else if (gridAspectRatio >= 0.9 && gridAspectRatio <= 1.1) {
                gridAR = 1;
            } else {
                gridAR = 2;
            }

            int loopAction = -1;

            // Tall cells get another row and wide cells another column; square cells add a row
            // when there are fewer rows than columns, a column when there are more, and for equal
            // counts choose by orientation and child shape.
            if (gridAR == 0) {
                loopAction = 0;
            } else if (gridAR == 2) {
                loopAction = 1;
            } else if (rows < columns) {
                loopAction = 0;
            } else if (rows == columns) {
                switch (ARS) {
                    case 0:
                        if (portrait) {
                            loopAction = 1;
                        } else {
                            loopAction = 0;
                        }
                        break;
                    case 2:
                        if (portrait) {
                            loopAction = 0;
                        } else {
                            loopAction = 1;
                        }
                        break;
                    default:
                        if (portrait) {
                            loopAction = 0;
                        } else {
                            loopAction = 1;
                        }
                        break;
                }
            } else {
                loopAction = 1;
            }

            // After adding a row, a column is dropped if the grid still fits without it; e.g. 1
            // row by 4 columns for 5 children becomes 2 rows, and 2 times 3 = 6 still holds 5, so
            // columns fall to 3.
            if (loopAction == 0) { //add row
                rows++;
                if ((rows * (columns - 1) >= visibleChildren)) {
                    columns--;
                }
            } else if (loopAction == 1) { //add column
                columns++;
                if ((columns * (rows - 1) >= visibleChildren)) {
                    rows--;
                }
            }

        } // Loop ends
    }

    /**
     * Measures the children and puts the content width & height into an int array
     *
     *
     * @param w      available width
     * @param h      available height
     * @param cacheParams receives the width at index 0 and the height at index 1
     */
    private void measureContent(int w, int h, int[] cacheParams) {

        if (cacheParams == null || cacheParams.length < 2) {
            throw new IllegalArgumentException("newSize must be an array of two integers (to hold width & height)");
        }

        // With no children cacheParams keeps its previous values, so onMeasure reuses the last
        // content size.
        if (getChildCount() == 0) {
            return;
        }

        int padX = getPaddingLeft() + getPaddingRight();
        int padY = getPaddingTop() + getPaddingBottom();

        // The title sits above the children and takes vertical space like padding
        if (titleEnabled && title != null && title.length() > 0) {
            // Ensures titlePaint exists, since initPaints creates it only when a title was present
            // at the time it last ran.
            initPaints();
            titlePaint.setTextSize(titleSize);
            // The title is uppercased in the resources' locale and wrapped to the full available
            // width w.
            Spannable spannableTitle = new Spannable.Factory().newSpannable(new LocaleUpperCaseTransformation(getContext()).getTransformation(title, this));
            spannableTitle.setSpan(new LocaleUpperCaseTransformation(getContext()), 0, spannableTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            titleLayout = new StaticLayout(spannableTitle, titlePaint, w, getLayoutAlignment(), 1, 0, false);
            titleHeight = titleLayout.getHeight();
            // e.g. a 50 px title gives 5 px above and below, so padY grows by 50 + 10 + the
            // margin.
            titleVerticalPadding = (int) (titleHeight * 0.1);
            padY += titleHeight + 2 * titleVerticalPadding + (int) globalMargin;
        }

        int realWidth = 0;
        // Height starts from the vertical padding (title included); width starts at 0 and gets the
        // horizontal padding added at the end.
        int realHeight = 0 + padY;

        // First pass measures every child against the saved specs minus padding and counts the
        // non-GONE ones.
        visibleChildCount = 0;
        countingVisibleChildren = false;

        for (int i = 0; i < getChildCount(); i++) {
            measureChildWithMargins(getChildAt(i), widthMeasureSpec, padX, heightMeasureSpec, padY);
        }

        countingVisibleChildren = true;

        // A zero-size first visible child (or none visible) leaves the grid and cacheParams
        // untouched.
        if (hasDimensionlessChildren()) {
            Log.w("FlowLayout", "Have dimensionless children!");
            return;
        }

        updateGridDimensions(w, h, padX, padY);

        stretchChildren(w, h, padX, padY);

        // stretchChildren rewrote the children's layout params, so they are measured again to pick
        // up the new sizes; counting is already switched off.
        if (scaleMode == 1) {
            for (int i = 0; i < getChildCount(); i++) {
                measureChildWithMargins(getChildAt(i), widthMeasureSpec, padX, heightMeasureSpec, padY);
            }
        }

        // e.g. 3 rows of 300 px children with a 20 px margin and 40 px padding give 40 + 900 + 40
        // = 980; modes 1 and 2 add half a span for the staggered columns, here 150 more in mode 1.
        realHeight += rows * getChildHeightSpan(false) + (rows - 1) * globalMargin;
        if (layoutMode > LAYOUT_REGULAR) {
            realHeight += getChildHeightSpan(false) / 2;
        }
        switch (layoutMode) {
            case 0:
            case 1:
                realWidth += columns * getChildWidthSpan(false) + (columns - 1) * globalMargin;
                break;
            case 2:
                // Circular columns overlap: the span, already 4/5 of the child width in this mode,
                // and the margins are both scaled by 4/5; e.g. 3 columns of 240 with margin 21
                // give 576 + 33.6, stored as 609.
                realWidth += columns * getChildWidthSpan(false) * 4 / 5 + (columns - 1) * 4 * globalMargin / 5;
                break;
        }
        // Only width needs the padding added here, because realHeight already started from padY.
        cacheParams[0] = realWidth + (getPaddingLeft() + getPaddingRight());
        cacheParams[1] = realHeight;

        // Save last layout constraints
        lastConstraintWidth = padX;
        lastConstraintHeight = padY;
    }

    /**
     * Compute # of columns x rows for current child views
     *
     * @param w available width (including padding)
     * @param h available height (including padding)
     */
    private void updateGridDimensions(int w, int h, int padX, int padY) {

        // Aspect ratio of the padded content area, e.g. 1040 x 1880 gives 0.55; either side being
        // 0 keeps 1.
        float aRatio = 1;
        if (w != 0 && h != 0) {
            aRatio = (float) (w - padX) / (h - padY); // device AR
        }

        int currentVisibleChildren = getVisibleChildrenCount();

        if (currentVisibleChildren > 0) {
            // A new size with the same visible count keeps the previous columns and rows.
            if (currentVisibleChildren != lastVisibleChildCount) {
                lastVisibleChildCount = currentVisibleChildren;
                switch (scaleMode) {
                    case 0:
                        // Passes the horizontal padding as the second argument, which
                        // computeColumnsByWidth subtracts from the width.
                        computeColumnsByWidth(w, padX, currentVisibleChildren);
                        break;
                    case 1:
                        computeGridDimensions(w, h, padX, padY, currentVisibleChildren, aRatio);
                        break;
                }
            }
        }

        // Scale modes other than 0 and 1 never set the grid, so both counts fall back to 1 here.
        if (this.columns <= 0) {
            this.columns = 1;
        }
        if (this.rows <= 0) {
            this.rows = 1;
        }
    }

    /**
     * Compute layout offsets (horizontal & vertical)
     *
     * @param orientation   caller hint, not used in the computation
     * @param availableW    width (includes padding)
     * @param availableH    height (includes padding)
     * @param horizontalPad width of paddings
     * @param verticalPad   height of paddings
     */
    private void computeOffsets(int orientation, int availableW, int availableH, int horizontalPad, int verticalPad) {

        int childW = getChildWidthSpan(true);
        int childH = getChildHeightSpan(true);
        int requestHNoPad;
        int requestVNoPad;

        // Compute how much space do we have to spare
        requestHNoPad = availableW - horizontalPad - (childW * columns) + (int) globalMargin;
        switch (layoutMode) {
            case 1:
                // Staggered and circular modes reserve an extra half child height for the shifted
                // columns.
                requestVNoPad = availableH - verticalPad - (childH * rows) - childH / 2;
                break;
            case 2:
                requestVNoPad = availableH - verticalPad - (childH * rows) - childH / 2;
                break;
            default:
                requestVNoPad = availableH - verticalPad - (childH * rows);
                break;
        }
        requestVNoPad += (int) globalMargin;

        // Center the layout
        horizontalOffset = (int) (requestHNoPad / 2.0f);
        if (horizontalOffset < 0) {
            horizontalOffset = 0;
        }
        verticalOffset = (int) (requestVNoPad / 2.0f);
        if (verticalOffset < 0) {
            verticalOffset = 0;
        }
    }

    /**
     * Adds debugChildCount 500 x 500 px TextViews labelled from 1. When a debug drawable is set,
     * each gets it tinted with SRC_IN, cycling through five colours by index modulo 5, with index
     * 0 taking the fifth colour.
     */
    private void addTestViews() {
        if (debugChildCount > 0) {
            TextView tv;
            Drawable background;
            for (int i = 0; i < debugChildCount; i++) {
                tv = new TextView(getContext());
                tv.setLayoutParams(new ViewGroup.LayoutParams(500, 500));
                if (backgroundResId != 0) {
                    int colour;
                    switch (i % 5) {
                        case 1:
                            colour = ContextCompat.getColor(getContext(), R.color.background_color5);
                            break;
                        case 2:
                            colour = ContextCompat.getColor(getContext(), R.color.background_color1);
                            break;
                        case 3:
                            colour = ContextCompat.getColor(getContext(), R.color.background_color2);
                            break;
                        case 4:
                            colour = ContextCompat.getColor(getContext(), R.color.background_color3);
                            break;
                        default:
                            colour = ContextCompat.getColor(getContext(), R.color.background_color4);
                            break;
                    }
                    PorterDuffColorFilter colorSrcIn = new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN);
                    background = getCompatDrawable(getContext(), backgroundResId);
                    if (background != null) {
                        background.setColorFilter(colorSrcIn);
                        tv.setBackground(background);
                    }
                }
                tv.setGravity(Gravity.CENTER);
                tv.setText(String.valueOf(i + 1));
                addView(tv);
            }
        }
    }

    /**
     * True when the first visible child measured 0 on either axis, which also holds when no child
     * is VISIBLE or there are no children.
     */
    private boolean hasDimensionlessChildren() {
        int firstVisibleChildWidth = getFirstVisibleChildWidth();
        int firstVisibleChildHeight = getFirstVisibleChildHeight();
        int childWidth = firstVisibleChildWidth;
        int childHeight = firstVisibleChildHeight;

        return childWidth == 0 || childHeight == 0;
    }

    /**
     * Measured height of the first VISIBLE child, or 0 when there is none.
     */
    private int getFirstVisibleChildHeight() {
        if (getChildCount() == 0) {
            return 0;
        }
        int firstVisibleChildHeight = 0;
        if (firstVisibleChildIndex >= 0) {
            firstVisibleChildHeight = getChildAt(firstVisibleChildIndex).getMeasuredHeight();
        }
        return firstVisibleChildHeight;
    }

    /**
     * Measured width of the first VISIBLE child, or 0 when there is none.
     */
    private int getFirstVisibleChildWidth() {
        if (getChildCount() == 0) {
            return 0;
        }
        int firstVisibleChildWidth = 0;
        if (firstVisibleChildIndex >= 0) {
            firstVisibleChildWidth = getChildAt(firstVisibleChildIndex).getMeasuredWidth();
        }
        return firstVisibleChildWidth;
    }

    /**
     * Both INVISIBLE and GONE children are skipped, so the index stays -1 when no child is
     * VISIBLE.
     */
    private void getIndexFirstVisibleChild() {
        firstVisibleChildIndex = -1;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == VISIBLE) {
                firstVisibleChildIndex = i;
                break;
            }
        }
    }

    /**
     * EXACTLY returns the spec size; AT_MOST returns the smaller of desired and spec size, but a
     * result of 0 falls back to the spec size, e.g. AT_MOST 1920 with desired 40 gives 40 and with
     * desired 0 gives 1920.
     */
    private int resolveHeightSpec(int desiredH, int heightMeasureSpec) {
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int resolvedH;

        switch (heightSpecMode) {
            case MeasureSpec.EXACTLY:
                resolvedH = heightSpecSize;
                break;

            case MeasureSpec.AT_MOST:
                resolvedH = Math.min(desiredH, heightSpecSize);
                if (resolvedH == 0) {
                    resolvedH = heightSpecSize;
                }
                break;

            default:
                // Other modes keep the raw measure spec
                resolvedH = heightMeasureSpec;
                break;
        }

        // Log an error if content may be chopped and the height isn't WRAP_CONTENT
        if (resolvedH < desiredH && getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            Log.e("FlowLayout", "The view is too small height-wise and content may be chopped");
        }
        return resolvedH;
    }

    /**
     * Width counterpart of resolveHeightSpec with the same rules: EXACTLY keeps the spec size,
     * AT_MOST takes the smaller value unless that is 0.
     */
    private int resolveWidthSpec(int desiredW, int widthMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int resolvedW;

        switch (widthSpecMode) {
            case MeasureSpec.EXACTLY:
                resolvedW = widthSpecSize;
                break;

            case MeasureSpec.AT_MOST:
                resolvedW = Math.min(desiredW, widthSpecSize);
                if (resolvedW == 0) {
                    resolvedW = widthSpecSize;
                }
                break;

            default:
                // Other modes keep the raw measure spec
                resolvedW = widthMeasureSpec;
                break;
        }

        // Log an error if content may be chopped and the width isn't WRAP_CONTENT
        if (resolvedW < desiredW && getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            Log.e("FlowLayout", "The view is too small width-wise and content may be chopped");
        }
        return resolvedW;
    }

    /**
     * Reads every FlowLayout attribute, applies the background, derives the effective margin,
     * prepares the debug text and paints, and finally adds any placeholder children.
     */
    private void init(Context context, AttributeSet attrs) {
        measuredSize = new int[2];
        density = getContext().getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout, 0, 0);
        if (a != null) {
            // Both fields start equal; the circular adjustment below is applied only to
            // globalMargin.
            globalMargin = baseGlobalMargin = a.getDimension(R.styleable.FlowLayout_flow_globalMargin, 0);
            layoutMode = a.getInteger(R.styleable.FlowLayout_flow_layoutMode, LAYOUT_REGULAR);
            scaleMode = a.getInteger(R.styleable.FlowLayout_flow_scaleMode, 0);
            title = a.getString(R.styleable.FlowLayout_flow_title);
            if (title == null) {
                title = "";
            }

            titleColor = a.getColor(R.styleable.FlowLayout_flow_titleColor, titleColor);
            titleSize = a.getDimension(R.styleable.FlowLayout_flow_titleSize, titleSize * density);
            titleEnabled = a.getBoolean(R.styleable.FlowLayout_flow_enableTitle, false);
            debugMode = a.getBoolean(R.styleable.FlowLayout_flow_debug, false);
            titleAlignment = a.getInt(R.styleable.FlowLayout_flow_titleAlignment, -1);
            // Without an explicit shadow colour the shadow uses the title colour.
            shadowColor = a.getColor(R.styleable.FlowLayout_flow_shadowColor, titleColor);
            shadowRadius = a.getFloat(R.styleable.FlowLayout_flow_shadowRadius, 0);
            shadowDx = a.getFloat(R.styleable.FlowLayout_flow_shadowDx, 0);
            shadowDy = a.getFloat(R.styleable.FlowLayout_flow_shadowDy, 0);
            backgroundDrawable = a.getDrawable(R.styleable.FlowLayout_flow_backgroundDrawable);
            debugChildCount = a.getInt(R.styleable.FlowLayout_flow_debugChildCount, 0);
            backgroundResId = a.getResourceId(R.styleable.FlowLayout_flow_debugDrawable, 0);
            viewStretchable = a.getBoolean(R.styleable.FlowLayout_flow_viewStretchable, viewStretchable);
            // Expected as "rows:columns", e.g. "3:4" gives forcedRows 3 and forcedColumns 4; text
            // without exactly one colon leaves both at -1, and a non-numeric part resets both to
            // -1.
            String number = a.getString(R.styleable.FlowLayout_flow_forceColumnsRows);
            if(number != null) {
                String[] parts = number.split(":");
                if(parts.length == 2) {
                    try {
                        forcedRows = Integer.parseInt(parts[0]);
                        forcedColumns = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException nfe) {
                        forcedRows = forcedColumns = -1;
                    }

                }
            }
            a.recycle();
        }
        if (backgroundDrawable != null) {
            this.setBackground(backgroundDrawable);
        }

        // e.g. a base margin of 20 becomes 21 in circular mode.
        if (layoutMode == LAYOUT_CIRCULAR) {
            globalMargin = 1.05f * baseGlobalMargin;
        } else {
            globalMargin = baseGlobalMargin;
        }

        // Runs before any measure, so the first debug text shows a 0x0 grid.
        updateDebugText();
        initPaints();

        // Each added placeholder triggers onViewAdded, which refreshes firstVisibleChildIndex.
        addTestViews();
    }

    /**
     * Computes the cell size for the current grid and, in scale mode 1, resizes every child so the
     * first one fits its cell, optionally growing all of them to absorb the leftover space.
     */
    private void stretchChildren(int w, int h, int padX, int padY) {

        int items = getVisibleChildrenCount();

        if (items > 0) {
            float wItemRatio = 1;
            float hItemRatio = 1;

            float contentWidth;
            float maxDim;
            float childScaleFactor;

            // Cell size per mode; e.g. width 1080, padding 40, 3 columns, margin 20 give (1040 -
            // 40) / 3 = 333 px, and height 1920, padding 40, 4 rows give (1880 - 60) / 4 = 455 px.
            // Mode 1 divides the height by rows + 0.5 (404 px here) and mode 2 also divides the
            // width by columns - 0.5.
            switch (layoutMode) {
                case 0:
                default:
                    contentWidth = (columns - 1) * globalMargin;
                    wItemRatio = (w - padX - contentWidth) / columns;
                    hItemRatio = (h - padY - (rows - 1) * globalMargin) / rows;
                    break;
                case 1:
                    contentWidth = (columns - 1) * globalMargin;
                    wItemRatio = (w - padX - contentWidth) / columns;
                    hItemRatio = (h - padY - (rows - 1) * globalMargin) / (rows + 0.5f);
                    break;
                case 2:
                    contentWidth = (columns - 1) * globalMargin;
                    wItemRatio = (w - padX - contentWidth) / (columns - 0.5f);
                    hItemRatio = (h - padY - (rows - 1) * globalMargin) / (rows + 0.5f);
                    break;
            }

            switch (scaleMode) {
                case 1:
                    ViewGroup.MarginLayoutParams params;
                    // This is the factor that makes the first child fit its cell on both axes. For
                    // example, a 500x500 child in a 250x300 cell gives max(2, 1.67) = 2, which
                    // makes it 250x250. The factor divides every child's measured size, and the
                    // result is written to its layout params.
                    maxDim = Math.max(getFirstVisibleChildWidth() / wItemRatio, getFirstVisibleChildHeight() / hItemRatio);

                    for (int i = 0; i < getChildCount(); i++) {
                        // The cast holds because generateLayoutParams and checkLayoutParams give
                        // every child FlowLayoutParams.
                        params = (FlowLayoutParams) getChildAt(i).getLayoutParams();
                        params.width = (int) (getChildAt(i).getMeasuredWidth() / maxDim);
                        params.height = (int) (getChildAt(i).getMeasuredHeight() / maxDim);
                        getChildAt(i).setLayoutParams(params);
                    }
                    if (viewStretchable) {
                        // computeOffsets reads the children's measured sizes from the first pass,
                        // since they are measured again only after this method returns; its
                        // offsets are later replaced by the call in onMeasure.
                        computeOffsets(1, w, h, padX, padY);
                        // Spreads the doubled offset across the columns using integer division,
                        // e.g. horizontalOffset 50 over 3 columns adds 33 px to each child's
                        // width.
                        childScaleFactor = 2 * horizontalOffset / columns;
                        int heightScaleFactor = 2 * verticalOffset / rows;
                        for (int i = 0; i < getChildCount(); i++) {
                            params = (FlowLayoutParams) getChildAt(i).getLayoutParams();
                            params.width += childScaleFactor;
                            params.height += heightScaleFactor;
                            getChildAt(i).setLayoutParams(params);
                        }
                    } else {
                        Log.d("FlowLayout", "View stretching not supported (likely in tablet mode)");
                    }
                    break;
            }

            // Save last layout constraints
            lastConstraintWidth = padX;
            lastConstraintHeight = padY;
        }
    }

    /**
     * Maps the -1 used before the first measure to 0.
     */
    private int getVisibleChildrenCount() {
        if (visibleChildCount >= 0) {
            return visibleChildCount;
        }
        return 0;
    }


    /**
     * Vertical step of one cell from the first visible child: its height, 4/5 of it in circular
     * mode, plus the margin when withSpacing is true, e.g. 300 px with margin 21 gives 240 + 21 =
     * 261.
     */
    private int getChildHeightSpan(boolean withSpacing) {
        if (getChildCount() == 0) {
            return 0;
        }
        int firstVisibleChildHeight = 0;
        if (firstVisibleChildIndex >= 0) {
            if (withSpacing) {
                if (layoutMode == LAYOUT_CIRCULAR) {
                    firstVisibleChildHeight = (int) (4 * getChildAt(firstVisibleChildIndex).getMeasuredHeight() / 5 + globalMargin);
                } else {
                    firstVisibleChildHeight = (int) (getChildAt(firstVisibleChildIndex).getMeasuredHeight() + globalMargin);
                }
            } else {
                if (layoutMode == LAYOUT_CIRCULAR) {
                    firstVisibleChildHeight = 4 * getChildAt(firstVisibleChildIndex).getMeasuredHeight() / 5;
                } else {
                    firstVisibleChildHeight = getChildAt(firstVisibleChildIndex).getMeasuredHeight();
                }
            }
            return firstVisibleChildHeight;
        }
        return 0;
    }

    private int getChildWidthSpan(boolean withSpacing) {
        if (getChildCount() == 0) {
            return 0;
        }
        // getChildAt returns null for index -1; firstChild is dereferenced only after the index
        // check below.
        View firstChild = getChildAt(firstVisibleChildIndex);
        int firstVisibleChildWidth = 0;
        if (firstVisibleChildIndex >= 0) {
            if (withSpacing) {
                if (layoutMode == LAYOUT_CIRCULAR) {
                    firstVisibleChildWidth = (int) (4 * firstChild.getMeasuredWidth() / 5 + globalMargin);
                } else {
                    firstVisibleChildWidth = (int) (firstChild.getMeasuredWidth() + globalMargin);
                }
            } else {
                if (layoutMode == LAYOUT_CIRCULAR) {
                    firstVisibleChildWidth = 4 * firstChild.getMeasuredWidth() / 5;
                } else {
                    firstVisibleChildWidth = firstChild.getMeasuredWidth();
                }
            }
            return firstVisibleChildWidth;
        }
        return 0;
    }

    private void setPaintStatusColours(Paint tp) {
        tp.setColor(titleColor);
    }

    /**
     * Creates the paints lazily and only once: the title paint when a title exists, the debug
     * paints in debug or edit mode. Shadows are left out in the layout editor.
     */
    private void initPaints() {
        if (title != null && title.length() > 0) {
            if (titlePaint == null) {
                titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                setPaintStatusColours(titlePaint);
                if (shadowColor != 0 && !isInEditMode()) {
                    titlePaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                }
            }
        }

        if (debugMode || isInEditMode()) {
            if (debugTextPaint == null) {
                debugTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // Translucent red with alpha 0x80, shared by the debug text and outlines.
                debugTextPaint.setColor(0x80FF4444);
                debugTextPaint.setTextSize(20);
                if (!isInEditMode()) {
                    debugTextPaint.setShadowLayer(3, 0, 0, 0xC0000000);
                }
            }

            if (debugStrokePaint == null) {
                debugStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                debugStrokePaint.setColor(0x80FF4444);
                debugStrokePaint.setStrokeCap(Paint.Cap.ROUND);
                debugStrokePaint.setStyle(Paint.Style.STROKE);
                // Dashes of 5 px drawn and 5 px skipped.
                debugStrokePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
                debugStrokePaint.setStrokeWidth(1.5F);
            }
        }
    }

    /**
     * Builds two summary lines for the debug overlay: grid size, tag, layout and scale modes,
     * padding and visible count, then orientation, measured size and the padding constraints.
     */
    private void updateDebugText() {
        if (debugMode || isInEditMode()) {
            StringBuilder line1 = new StringBuilder();
            StringBuilder line2 = new StringBuilder();

            line1.append(columns).append("x").append(rows).append(" ").append(debugTag).append(" ");
            switch (layoutMode) {
                case 1:
                    line1.append("STAGGERED");
                    break;
                case 2:
                    line1.append("CIRCULAR");
                    break;
                default:
                    line1.append("REGULAR");
                    break;
            }
            line1.append(" ");
            if (scaleMode == 1) {
                line1.append("Scale");
            } else {
                line1.append("NoScale");
            }
            line1.append(" Padding: ");
            line1.append(getPaddingLeft()).append(",").append(getPaddingTop()).append(",").append(getPaddingRight()).append(",").append(getPaddingBottom());
            line1.append(" Children: ").append(getVisibleChildrenCount());
            debugInfoLine1 = line1.toString();

            if (scaleMode == 1) {
                if (portrait) {
                    line2.append("Portrait");
                } else {
                    line2.append("Landscape");
                }
            }

            line2.append(" WxH: ").append(getMeasuredWidth()).append("x").append(getMeasuredHeight());
            line2.append(" Constraints: ").append(lastConstraintWidth).append("x").append(lastConstraintHeight);
            debugInfoLine2 = line2.toString();
        }
    }

    @SuppressWarnings({"unused", "deprecation"})
    public static Drawable getCompatDrawable(Context context, int drawableId) {
        // ContextCompat on API 21 and later, AppCompatResources below it.
        if (Build.VERSION.SDK_INT >= 21) {
            return ContextCompat.getDrawable(context, drawableId);
        } else {
            return AppCompatResources.getDrawable(context, drawableId);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("ObsoleteSdkInt")
    private Layout.Alignment getLayoutAlignment() {

        Layout.Alignment alignment;

        // Layout direction is only available from API 17 (Jelly Bean MR1)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else {
            // Codes 1, 2 and any unknown value align to the start; 3 to the opposite side; 4
            // centre; 5 and 6 pick start or end from the layout direction, swapping in
            // right-to-left layouts.
            switch (titleAlignment) {
                default:
                case 1:
                case 2:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case 5:
                    alignment = (getLayoutDirection() == LAYOUT_DIRECTION_RTL) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                    break;
                case 6:
                    alignment = (getLayoutDirection() == LAYOUT_DIRECTION_RTL) ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                case 3:
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                case 4:
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
            }
        }
        return alignment;
    }

    /**
     * Forces the last-row offset to be recomputed; onLayout also resets it at the start of every
     * pass.
     */
    public void invalidateCenteringOffset() {
        centeringOffset = Integer.MIN_VALUE;
    }

    /**
     * Only redraws: the title's space and StaticLayout are computed on the next measure, which
     * this does not request.
     */
    public void setEnableTitle(boolean enabled) {
        titleEnabled = enabled;
        invalidate();
    }

    /**
     * Stores the base margin and derives the effective one, so a later switch to or from circular
     * mode keeps the right value.
     */
    public void setGlobalMargin(float globalMargin) {
        this.baseGlobalMargin = globalMargin;
        this.globalMargin = layoutMode == LAYOUT_CIRCULAR ? 1.05f * globalMargin : globalMargin;
        requestLayout();
        invalidate();
    }

    /**
     * Params of any other type are converted by generateLayoutParams when a child is added.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof FlowLayoutParams;
    }

    /**
     * Draws children first so the title and debug overlay sit on top of them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (titleEnabled && titleLayout != null) {
            canvas.save();
            switch (getLayoutAlignment()) {
                case ALIGN_NORMAL:
                    // Start and end alignments are moved by the scaled shadow radius, away from
                    // the left or right edge respectively; vertically the title sits below the top
                    // padding and its own padding.
                    canvas.translate(shadowRadius * density, titleVerticalPadding + getPaddingTop());
                    break;
                case ALIGN_CENTER:
                    canvas.translate(0, titleVerticalPadding + getPaddingTop());
                    break;
                case ALIGN_OPPOSITE:
                    canvas.translate(-shadowRadius * density, titleVerticalPadding + getPaddingTop());
                    break;
                default:
                    break;
            }
            titleLayout.draw(canvas);
            canvas.restore();
        }
        if (debugMode) {
            if (paddingBounds != null) {
                canvas.drawRect(paddingBounds, debugStrokePaint);
            }
            if (titleBounds != null) {
                canvas.drawRect(titleBounds, debugStrokePaint);
            }
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).getDrawingRect(childRect);
                offsetDescendantRectToMyCoords(getChildAt(i), childRect);
                canvas.drawRect(childRect, debugStrokePaint);
            }
            canvas.save();
            // Rotating by -90 degrees then shifting by the height makes the two debug lines run
            // bottom to top along the right edge.
            canvas.rotate(-90);
            canvas.translate(-getMeasuredHeight(), 0);
            float yLoc = getMeasuredWidth() - debugTextPaint.getTextSize();
            canvas.drawText(debugInfoLine1, 30, yLoc - debugTextPaint.getTextSize(), debugTextPaint);
            canvas.drawText(debugInfoLine2, 30, yLoc, debugTextPaint);
            canvas.restore();
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Keeps the margins when the given params carry them; plain params get zero margins.
        return p instanceof FlowLayoutParams
                ? new FlowLayoutParams((FlowLayoutParams) p)
                : p instanceof ViewGroup.MarginLayoutParams
                ? new FlowLayoutParams((MarginLayoutParams) p) : new FlowLayoutParams(p);
    }

    /**
     * Returns the effective margin, which is 1.05 times the value passed to setGlobalMargin in
     * circular mode.
     */
    public float getGlobalMargin() {
        return globalMargin;
    }

    /**
     * Makes visible children invisible, playing the hide animation when animations are enabled.
     * Does nothing when no hide animation is set.
     */
    public void hideChildren() {
        if (hideAnimation != null) {
            int total = getChildCount();
            View child;

            for (int i = 0; i < total; i++) {
                child = getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    if (animationEnabled) {
                        // The same Animation object is started on every child being hidden.
                        child.startAnimation(hideAnimation);
                    }
                    child.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    /**
     * During the first pass of measureContent each non-GONE child is counted; every call measures
     * the child with its own margins added to the space already used.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        if (countingVisibleChildren || child.getVisibility() == GONE) {
        } else {
            visibleChildCount++;
        }
        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        child.measure(getChildMeasureSpec(parentWidthMeasureSpec, widthUsed + lp.leftMargin + lp.rightMargin, lp.width), getChildMeasureSpec(parentHeightMeasureSpec, heightUsed + lp.topMargin + lp.bottomMargin, lp.height));
    }

    /**
     * Places non-GONE children left to right, wrapping after each columns-th one; sizes come from
     * each child's measured size and positions from the offsets computed in onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int start, int top, int end, int bottom) {
        int childCount = getChildCount();

        // Nothing is placed until a grid exists or while there are no children.
        if (columns == 0 || rows == 0 || childCount == 0) {
            return;
        }

        // Drops the cached last-row offset so this pass computes it from current widths.
        centeringOffset = Integer.MIN_VALUE;
        int x, y, x1, y1;
        x = getPaddingLeft();
        y = getPaddingTop();
        int rowNumber = 1;
        int colNumber = 1;
        boolean shouldStagger = false;
        View child;
        int w;
        int h;

        for (int j = 0; j < childCount; j++) {
            child = getChildAt(j);

            if (child.getVisibility() == GONE) {
                continue;
            }

            x1 = (x + horizontalOffset);

            // With a title, rows start just below it and verticalOffset is not applied.
            if (titleLayout != null && titleEnabled) {
                y1 = y + titleVerticalPadding * 2 + titleHeight + (int) globalMargin;
            } else {
                y1 = (y + verticalOffset);
            }
            switch (layoutMode) {
                case 0:
                    // The last row is centred on its own width; other rows use the common
                    // horizontal offset. Each column steps by margin plus child width, e.g. column
                    // 3 with 300 px children and 20 px margin adds 640.
                    if (rowNumber == rows) {
                        computeCenteringOffset(childCount, j);
                        x1 = centeringOffset + (int) (x + (globalMargin + child.getMeasuredWidth()) * (colNumber - 1));
                    } else {
                        x1 = (int) (x1 + (globalMargin + (child.getMeasuredWidth())) * (colNumber - 1));
                    }
                    w = x1 + child.getMeasuredWidth();
                    y1 = (int) (y1 + (globalMargin + child.getMeasuredHeight()) * (rowNumber - 1));
                    h = y1 + child.getMeasuredHeight();
                    break;
                case 1:
                    x1 = (int) (x1 + (globalMargin + (child.getMeasuredWidth())) * (colNumber - 1));
                    w = x1 + child.getMeasuredWidth();
                    // The margin is added even on the first row, and shifted columns move down
                    // half a child height; e.g. 300 px children, margin 20, row 2, shifted column:
                    // 20 + 320 + 150 = 490 below the start.
                    y1 = (int) (y1 + (globalMargin + (globalMargin + child.getMeasuredHeight())
                            * (rowNumber - 1) + (shouldStagger ? child.getMeasuredHeight() / 2f : 0)));
                    h = y1 + child.getMeasuredHeight();
                    break;
                case 2:
                    // Circular columns step by only 4/5 of the child width, so neighbours overlap.
                    x1 = (int) (x1 + (globalMargin + (4 * child.getMeasuredWidth() / 5.0f)) * (colNumber - 1));
                    w = x1 + child.getMeasuredWidth();
                    y1 = (int) (y1 + (globalMargin + (globalMargin + (child.getMeasuredHeight()))
                            * (rowNumber - 1) + (shouldStagger ? child.getMeasuredHeight() / 2f : 0)));
                    h = y1 + child.getMeasuredHeight();
                    break;
                default:
                    // Unknown modes give a zero-size rectangle.
                    w = 0;
                    h = 0;
                    break;
            }

            if (colNumber % columns == 0) {
                rowNumber++;
                colNumber = 1;
            } else {
                colNumber++;
            }

            // Evaluated after advancing, so children in even-numbered columns (2, 4, ...) are the
            // ones shifted down.
            shouldStagger = colNumber % 2 == 0;

            child.layout(x1, y1, w, h);
        }
    }


    /**
     * The result is cached until the sentinel Integer.MIN_VALUE is restored by onLayout,
     * onSizeChanged or invalidateCenteringOffset. For example, a width of 1080, padding of 40 and two 300 px
     * children with a margin of 20 give (1040 - 620) / 2 = 210.
     */
    private void computeCenteringOffset(int childCount, int j) {
        if (centeringOffset == Integer.MIN_VALUE) {
            int lt = 0;
            for (int i = j; i < childCount; i++) {
                if (getChildAt(i).getVisibility() == GONE) {
                    continue;
                }
                lt += getChildAt(i).getMeasuredWidth();
            }
            lt += (childCount - j - 1) * (globalMargin);
            centeringOffset = ((getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (int) (lt)) / 2);
        }
    }

    /**
     * Resolves the view's own size, measures the content, then uses the content size on each axis
     * that is wrap_content and the resolved size on the others.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Sets a default measured size that setMeasuredDimension below replaces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Desired size is only the suggested minimum plus padding; the content size is applied
        // below for wrap_content.
        int specWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        int specHeight = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
        int resolvedW = resolveWidthSpec(specWidth, widthMeasureSpec); // => View width
        int resolvedH = resolveHeightSpec(specHeight, heightMeasureSpec); // => View height

        // Saved before measureContent, which measures children against these specs.
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;
        measureContent(resolvedW, resolvedH, measuredSize);

        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(measuredSize[0], measuredSize[1]);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(measuredSize[0], resolvedH);
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(resolvedW, measuredSize[1]);
        } else {
            setMeasuredDimension(resolvedW, resolvedH);
        }

        int padX = getPaddingLeft() + getPaddingRight();
        int padY = getPaddingTop() + getPaddingBottom();

        // Compute layout offsets right away
        computeOffsets(2, getMeasuredWidth(), getMeasuredHeight(), padX, padY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Invalidate centering offset
        centeringOffset = Integer.MIN_VALUE;
        // Debug rectangles: the padded content area and, when a title is enabled, the band from
        // the top padding through the title and its two paddings.
        paddingBounds = new Rect(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        if (titleEnabled) {
            titleBounds = new Rect(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), getPaddingTop() + 2 * titleVerticalPadding + titleHeight);
        }
        updateDebugText();
    }

    /**
     * Keeps firstVisibleChildIndex current, since every size calculation reads the first visible
     * child.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        getIndexFirstVisibleChild();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        getIndexFirstVisibleChild();
    }

    /**
     * Overrides ViewGroup's own setLayoutMode without calling super, so the value only selects
     * this class's arrangement and re-derives the effective margin.
     */
    @Override
    public void setLayoutMode(final int layoutMode) {
        this.layoutMode = layoutMode;
        if (layoutMode == LAYOUT_CIRCULAR) {
            globalMargin = 1.05f * baseGlobalMargin;
        } else {
            globalMargin = baseGlobalMargin;
        }
        updateDebugText();
        requestLayout();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Stores the title and, when titles are enabled, rebuilds the StaticLayout at the current
     * width. titleHeight is left from the last measure and no layout is requested, so the reserved
     * space changes only on the next measure.
     */
    public void setLayoutTitle(CharSequence layoutTitle) {
        this.title = layoutTitle;
        if (titleEnabled) {
            initPaints();
            Spannable spannableTitle = new Spannable.Factory().newSpannable(new LocaleUpperCaseTransformation(getContext()).getTransformation(title, this));
            spannableTitle.setSpan(new LocaleUpperCaseTransformation(getContext()), 0, spannableTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            titleLayout = new StaticLayout(spannableTitle, titlePaint, getWidth(), getLayoutAlignment(), 1, 0, false);

            invalidate();
        }
    }

    /**
     * Stretch the children to fill any free space. Only applies when the scale mode is 1.
     * @param stretchable true for stretchable view
     */
    public void setViewStretchable(boolean stretchable) {
        this.viewStretchable = stretchable;
    }

    /**
     * A resource id of 0 removes the hide animation while keeping animations enabled if a show
     * animation remains; otherwise loads the resource and overrides its duration.
     */
    @SuppressWarnings("unused")
    public void setHideAnimation(int animResourceId, long durationMillis) {
        if (animResourceId == 0) {
            animationEnabled = showAnimation != null;
            hideAnimation = null;
        } else {
            animationEnabled = true;
            hideAnimation = AnimationUtils.loadAnimation(getContext(), animResourceId);
            hideAnimation.setDuration(durationMillis);
        }
    }

    /**
     * Mirror of setHideAnimation for the show animation.
     */
    @SuppressWarnings("unused")
    public void setShowAnimation(int animResourceId, long durationMillis) {
        if (animResourceId == 0) {
            animationEnabled = hideAnimation != null;
            showAnimation = null;
        } else {
            animationEnabled = true;
            showAnimation = AnimationUtils.loadAnimation(getContext(), animResourceId);
            showAnimation.setDuration(durationMillis);
        }
    }

    /**
     * Makes invisible children visible, playing the show animation when animations are enabled.
     * Does nothing when no show animation is set.
     */
    public void showChildren() {
        if (showAnimation != null) {
            int total = getChildCount();
            View child;

            for (int i = 0; i < total; i++) {
                child = getChildAt(i);
                // Only INVISIBLE children are revealed; GONE children stay gone.
                if (child.getVisibility() == View.INVISIBLE) {
                    if (animationEnabled) {
                        child.startAnimation(showAnimation);
                    }
                    child.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    /**
     * Margin-carrying params given to every child; stretchChildren writes the scaled sizes into
     * their width and height.
     */
    static class FlowLayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * The superclass reads width, height and margins from the child's XML attributes.
         */
        FlowLayoutParams(Context mContext, AttributeSet attrs) {
            super(mContext, attrs);
            final android.content.res.TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.FlowLayout_Layout);

            typedArray.getFloat(R.styleable.FlowLayout_Layout_layout_weight, 0);

            typedArray.getInt(R.styleable.FlowLayout_Layout_layout_columns, -1);

            typedArray.recycle();
        }

        /**
         * Defaults to wrap_content on both axes, as used by generateDefaultLayoutParams.
         */
        FlowLayoutParams() {
            this(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        FlowLayoutParams(final int width, final int height) {
            super(width, height);
        }

        FlowLayoutParams(ViewGroup.LayoutParams lp) {
            super(lp);
        }

        FlowLayoutParams(ViewGroup.MarginLayoutParams p) {
            super(p);
        }
    }

    /**
     * Uppercases text with the locale from the resources' configuration, captured when the object
     * is built.
     */
    static class LocaleUpperCaseTransformation implements TransformationMethod {

        @SuppressWarnings("ConstantConditions")
        LocaleUpperCaseTransformation(Context mContext) {
            locale = mContext.getResources().getConfiguration().locale;
        }

        private final Locale locale;

        @Override
        public CharSequence getTransformation(final CharSequence source, final View view) {
            // Null gives null; the result is a plain String, so spans on the source are not
            // carried over.
            return source != null ? source.toString().toUpperCase(locale) : null;
        }

        @Override
        public void onFocusChanged(final View view, final CharSequence sourceText, final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        }
    }
}
