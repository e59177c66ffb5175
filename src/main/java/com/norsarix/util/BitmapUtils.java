/*
 * Static helpers that create, copy and recolor Android bitmaps. They cover alpha scaling through
 * DST_IN color fills, shader and color-filter passes, drop shadows, centering pads and overlays,
 * drawable masks, rasterizing drawables and text, map marker icons, and RenderScript blurs. Apart
 * from applyAlpha on a mutable bitmap and blurRenderScript, which recycles its input and destroys
 * the RenderScript it is handed, the bitmap helpers return either a new bitmap or the input
 * itself. BlurTask chains several of them: onPreExecute captures a downscaled snapshot of a source
 * view on the UI thread, doInBackground blurs or tints it and scales it back up, and onPostExecute
 * sets it as a target view's background, aligns the target with margins and fades it in.
 */
package com.norsarix.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class BitmapUtils
{
    /**
     * Config for the copies and canvases most helpers create; padBitmap, overlayBitmaps and
     * blurRenderScript keep the input's config instead.
     */
    private static final Bitmap.Config ARGB_CONFIG 	= Bitmap.Config.ARGB_8888;

    /**
     * Scales every pixel's alpha by alpha/255 on a mutable copy and leaves the input as it is;
     * alpha is clamped to 0–255.
     */
    public static Bitmap copyWithAlpha(Bitmap bitmap, int alpha)
    {
        if(alpha > 255)
        {
            alpha = 255;
        }
        else if(alpha < 0)
        {
            alpha = 0;
        }

        Bitmap result = bitmap.copy(ARGB_CONFIG, true);
        Canvas canvas = new Canvas(result);

        // DST_IN keeps the destination pixels and multiplies them by the fill's alpha, and the
        // fill's RGB bits are zero and play no part. With alpha 128, an opaque pixel ends near 128
        // and a pixel at 100 ends near 50.
        canvas.drawColor((alpha & 0xff) << 24, PorterDuff.Mode.DST_IN);
        return result;
    }

    /**
     * Does the same alpha scaling as copyWithAlpha, but alpha is a percentage from 0 to 100. A
     * mutable input is drawn on in place and returned, so anyone sharing that bitmap sees the
     * change.
     */
    public static Bitmap applyAlpha(Bitmap bitmap, int alpha)
    {
        if(alpha > 100)
        {
            alpha = 100;
        }
        else if(alpha < 0)
        {
            alpha = 0;
        }
        // Canvas needs a mutable bitmap, so an immutable input is swapped for a mutable ARGB_8888
        // copy.
        if(!bitmap.isMutable())
        {
            bitmap = bitmap.copy(ARGB_CONFIG, true);
        }

        Canvas canvas = new Canvas(bitmap);
        // Converts the percent to 0–255 with integer division: 50 gives 127, and 100 gives 255.
        int colorMask = 255*alpha/100;

        canvas.drawColor((colorMask & 0xff) << 24, PorterDuff.Mode.DST_IN);
        return bitmap;
    }

    /**
     * Setting saturation to zero maps each color to a luminance-weighted gray; wrap the matrix in
     * a ColorMatrixColorFilter to use it with applyColorFilter.
     */
    public static ColorMatrix grayscaleMatrix()
    {
        ColorMatrix colorMatrix = new ColorMatrix();

        colorMatrix.setSaturation(0.0f);
        return colorMatrix;
    }

    /**
     * Searches for the largest text size at which text fits boundingRect in at most lines lines,
     * and returns that size less 2. It returns 0 for empty text or an empty boundingRect. As side
     * effects, fontPaint keeps the last size tried, and expectedRect is overwritten with the
     * measured text bounds moved to boundingRect's top-left corner.
     */
    public static float fitTextSize(int lines, Rect expectedRect, Rect boundingRect, String text, TextPaint fontPaint)
    {
        if(!text.isEmpty())
        {
            if(!boundingRect.isEmpty())
            {
                float fontSize = 0.0f;
                String txt = text;
                int phase = 1;

                // Phase 1 grows the size in steps of 10 until the text no longer fits,
                // phase 2 shrinks it by 1 until it fits again
                while(phase < 3)
                {
                    StaticLayout sl;
                    float bestWidth;

                    if(phase == 1)
                    {
                        fontSize += 10.0f;
                    }
                    else if(phase == 2)
                    {
                        fontSize -= 1.0f;
                    }

                    // The layout is wrapped to the bounding width and built before this pass's
                    // setTextSize, so it measures with the paint's size from the previous pass.
                    sl = new StaticLayout(txt, fontPaint, boundingRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

                    if(sl.getLineCount() > 1)
                    {
                        // getLineEnd(1) is the end of the second line, so txt is cut to the first
                        // two wrapped lines for the bounds measurement.
                        txt = text.substring(0, sl.getLineEnd(1));
                    }

                    fontPaint.setTextSize(fontSize);
                    fontPaint.getTextBounds(txt, 0, txt.length(), expectedRect);
                    expectedRect.offsetTo(boundingRect.left, boundingRect.top);
                    bestWidth = 0.0f;

                    // bestWidth becomes the width of the layout's widest line.
                    for(int i = 0; i < sl.getLineCount(); ++i)
                    {
                        float actualWidth = sl.getLineWidth(i);

                        if(actualWidth > bestWidth)
                        {
                            bestWidth = actualWidth;
                        }
                    }

                    float actualHeight = sl.getHeight();
                    boolean hitsConstraints = true;
                    // The full text is rewrapped at the widest line's width, rounded up so a
                    // fractional width does not wrap it, and its line count is checked against
                    // the lines limit.
                    StaticLayout sl2 = new StaticLayout(text, fontPaint, (int)Math.ceil(bestWidth), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

                    // The text stops fitting when the layout is at least as tall or as wide as
                    // boundingRect, or when the rewrapped text needs more than lines lines.
                    if(boundingRect.bottom - boundingRect.top <= actualHeight || boundingRect.right - boundingRect.left <= bestWidth || sl2.getLineCount() > lines)
                    {
                        hitsConstraints = false;
                    }

                    // The phase advances once when growing first fails and once when shrinking
                    // first fits again. For example, if 30 fits and 40 fails, phase 2 tries 39, 38
                    // and so on; if 35 is the first size to fit, the method returns 33.
                    if((phase == 1 && !hitsConstraints) || (phase == 2 && hitsConstraints))
                    {
                        ++phase;
                    }
                }

                return fontSize - 2.0f;
            }

            return 0.0f;
        }

        return 0.0f;
    }

    /**
     * Rasterizes a drawable resource at width by height. If resId is -1, or the resource yields no
     * drawable, it returns a blank 1x1 bitmap instead.
     */
    public static Bitmap drawableToBitmap(Context context, int resId, int width, int height)
    {
        if(resId == -1)
        {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        else
        {
            Bitmap result;
            Drawable drawable = getDrawable(context, resId);

            // On Lollipop and later, a VectorDrawable is reloaded through VectorDrawableCompat
            // with the context's theme; if that returns null, the 1x1 fallback below applies.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof VectorDrawable)
            {
                drawable = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme());
            }

            if(drawable != null)
            {
                if(drawable instanceof BitmapDrawable)
                {
                    // Bitmap drawables are scaled from their source bitmap with filtering instead
                    // of being drawn through bounds.
                    result = Bitmap.createScaledBitmap(((BitmapDrawable)drawable).getBitmap(), width, height, true);
                }
                else
                {
                    result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);

                    // Other drawables are stretched to fill the whole width-by-height canvas.
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }
            }
            else
            {
                result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            return result;
        }
    }

    /**
     * Renders text centered horizontally within width and vertically within height. It returns
     * null if either size is not positive, text is null or empty, textPaint is null, or drawing
     * throws NullPointerException.
     */
    public static Bitmap textToBitmap(String text, int width, int height, TextPaint textPaint)
    {
        if(width > 0 && height > 0 && !(text == null || text.length() == 0) && textPaint != null)
        {
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            StaticLayout staticLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

            // Integer division centers the layout: a height of 100 and a layout height of 40 give
            // a 30 px offset. A layout taller than height gets a negative offset and is clipped at
            // the top and bottom.
            canvas.translate(0.0f, (height - staticLayout.getHeight()) / 2);

            try
            {
                staticLayout.draw(canvas);
                return result;
            }
            catch(NullPointerException except)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Builds a map marker icon from a drawable resource at its intrinsic size, tinted with the
     * color resource tintColorId when that is nonzero. A missing drawable falls back to
     * fallbackResId, or to the default marker when fallbackResId is 0.
     */
    public static BitmapDescriptor drawableToBitmapDescriptor(Context context, int resId, int tintColorId, int fallbackResId)
    {
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), resId, null);

        if(drawable == null)
        {
            if(fallbackResId == 0)
            {
                return BitmapDescriptorFactory.defaultMarker();
            }

            return BitmapDescriptorFactory.fromResource(fallbackResId);
        }

        // The intrinsic size sets the bitmap size, so createBitmap throws for a drawable without a
        // positive intrinsic width and height, such as a color drawable reporting -1.
        Bitmap result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        // The tint is set before draw so that it affects this render.
        if(tintColorId != 0)
        {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, tintColorId));
        }

        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(result);
    }

    /**
     * Loads the drawable by API level: ContextCompat on Lollipop and later, and AppCompatResources
     * below that, which also handles vector resources on older APIs.
     */
    public static Drawable getDrawable(Context context, int resId)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return ContextCompat.getDrawable(context, resId);
        }

        return AppCompatResources.getDrawable(context, resId);
    }

    /**
     * Returns a copy of bitmap with the shader painted over its full area through the given blend
     * mode.
     */
    public static Bitmap applyShader(Bitmap bitmap, Shader shader, PorterDuff.Mode mode)
    {
        Bitmap result = bitmap.copy(ARGB_CONFIG, true);
        Canvas canvas = new Canvas(result);
        // Flag value 3 is ANTI_ALIAS_FLAG plus FILTER_BITMAP_FLAG.
        Paint paint = new Paint(3);

        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setShader(shader);
        paint.setXfermode(new PorterDuffXfermode(mode));
        canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), paint);
        return result;
    }

    /**
     * Draws bitmap centered on a width-by-height canvas with a blurred shadow of its silhouette in
     * shadowColor behind it. A blurAmount at or below 0 returns the same bitmap, not a copy.
     */
    public static Bitmap addBlurShadow(Bitmap bitmap, int width, int height, float blurAmount, int shadowColor)
    {
        if(blurAmount <= 0.0f)
        {
            return bitmap;
        }

        Bitmap result = Bitmap.createBitmap(width, height, ARGB_CONFIG);
        Canvas canvas = new Canvas(result);
        // For example, an 80 px wide bitmap in a width of 100 starts at x 10. A canvas smaller
        // than the bitmap gives negative offsets and crops it.
        int xTranslate = (width - bitmap.getWidth()) / 2;
        int yTranslate = (height - bitmap.getHeight()) / 2;
        Paint paint = new Paint(3);

        paint.setFilterBitmap(true);
        paint.setDither(true);

        // extractAlpha gives an alpha-only copy, so drawing it with a colored paint paints the
        // silhouette in shadowColor. BlurMaskFilter then softens its edges by blurAmount pixels.
        Bitmap alpha = bitmap.extractAlpha();

        paint.setColor(shadowColor);
        paint.setMaskFilter(new BlurMaskFilter(blurAmount, BlurMaskFilter.Blur.NORMAL));
        canvas.drawBitmap(alpha, (float)xTranslate, (float)yTranslate, paint);
        // The original is drawn last at the same offset so it sits on top of its shadow.
        canvas.drawBitmap(bitmap, (float)xTranslate, (float)yTranslate, null);
        return result;
    }

    /**
     * Returns a copy of bitmap drawn through the color filter; with grayscaleMatrix, for example,
     * it gives a gray version.
     */
    public static Bitmap applyColorFilter(Bitmap bitmap, ColorMatrixColorFilter colorMatrixColorFilter)
    {
        Bitmap result = bitmap.copy(ARGB_CONFIG, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(3);

        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColorFilter(colorMatrixColorFilter);
        // The copy still holds the source pixels, and clearing it first keeps them from showing
        // through wherever the filtered pixels are translucent.
        result.eraseColor(0);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return result;
    }

    /**
     * Maps the numeric ids 1 to 17 to blend modes. Zero and every other value give CLEAR, which
     * erases whatever it draws over.
     */
    public static PorterDuff.Mode toPorterDuffMode(int modeId)
    {
        switch(modeId)
        {
            default:
                return PorterDuff.Mode.CLEAR;
            case 1:
                return PorterDuff.Mode.SRC;
            case 2:
                return PorterDuff.Mode.DST;
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 4:
                return PorterDuff.Mode.DST_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 6:
                return PorterDuff.Mode.DST_IN;
            case 7:
                return PorterDuff.Mode.SRC_OUT;
            case 8:
                return PorterDuff.Mode.DST_OUT;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 10:
                return PorterDuff.Mode.DST_ATOP;
            case 11:
                return PorterDuff.Mode.XOR;
            case 12:
                return PorterDuff.Mode.ADD;
            case 13:
                return PorterDuff.Mode.MULTIPLY;
            case 14:
                return PorterDuff.Mode.SCREEN;
            case 15:
                return PorterDuff.Mode.OVERLAY;
            case 16:
                return PorterDuff.Mode.DARKEN;
            case 17:
                return PorterDuff.Mode.LIGHTEN;
        }
    }

    /**
     * Gaussian-blurs bitmap with RenderScript and returns a new mutable bitmap of the same config.
     * It returns null if renderScript is null, has no application context, or throws
     * RSInvalidStateException. On success it recycles the input bitmap and destroys renderScript,
     * so each call needs a fresh RenderScript and the input must not be used again.
     */
    @TargetApi(17)
    public static Bitmap blurRenderScript(RenderScript renderScript, Bitmap bitmap, int blurRadius)
    {
        if(renderScript != null && renderScript.getApplicationContext() != null)
        {
            Bitmap result = null;

            try
            {
                result = bitmap.copy(bitmap.getConfig(), true);

                // The input allocation has no mipmaps and is marked for script use (1 is
                // USAGE_SCRIPT). The output allocation takes the same type, so its size matches
                // the copy in result.
                Allocation inputAllocation = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
                Allocation outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
                // U8_4 means four 8-bit channels per pixel, which matches ARGB_8888 pixels.
                ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

                scriptIntrinsicBlur.setRadius((float)blurRadius);
                scriptIntrinsicBlur.setInput(inputAllocation);
                scriptIntrinsicBlur.forEach(outputAllocation);
                outputAllocation.copyTo(result);
                bitmap.recycle();
                renderScript.destroy();
                inputAllocation.destroy();
                outputAllocation.destroy();
                scriptIntrinsicBlur.destroy();
            }
            catch(RSInvalidStateException except)
            {
                Logger.error("Bitmaps", "No RenderScript!");
                result = null;
            }

            return result;
        }
        else
        {
            Logger.debug("Bitmaps", "No RenderScript!");
            return null;
        }
    }

    /**
     * Centers bitmap on a transparent width-by-height canvas when it is smaller in either
     * dimension; a recycled bitmap, or one already at least that size in both, comes back
     * unchanged. For example, 50x50 padded to 100x60 is drawn at 25,5. If only one side is
     * smaller, the other side gets a negative offset and is cropped.
     */
    public static Bitmap padBitmap(Bitmap bitmap, int width, int height)
    {
        if(!bitmap.isRecycled() && (bitmap.getWidth() < width || bitmap.getHeight() < height))
        {
            int xTranslate = (width - bitmap.getWidth()) / 2;
            int yTranslate = (height - bitmap.getHeight()) / 2;
            Bitmap result = Bitmap.createBitmap(width, height, bitmap.getConfig());
            Canvas canvas = new Canvas(result);

            canvas.drawBitmap(bitmap, (float)xTranslate, (float)yTranslate, null);
            return result;
        }
        else
        {
            return bitmap;
        }
    }

    /**
     * Builds a blurred backdrop in three steps across threads: onPreExecute snapshots the source
     * view into result on the UI thread, doInBackground blurs or tints the snapshot and rescales
     * it, and onPostExecute applies it to the target. onEnd runs after the fade-in, and onFailure
     * runs when there is no bitmap or a view is gone.
     */
    public static class BlurTask extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * Views and the context are held through weak references so they can be collected while
         * the task runs; doInBackground and onPostExecute bail out when one of the views is gone.
         */
        final WeakReference<Context> contextRef;
        final WeakReference<View> sourceRef, targetRef;
        final WeakReference<ViewGroup> parentRef;
        /**
         * Minimum rescaled height in dp; a value of 0 or less disables the check in onPreExecute.
         */
        final int minHeight;
        /**
         * Downsampling factor: captureView divides the view size by it, and scaleBitmap multiplies
         * back, so a scale of 2 turns 720x400 into 360x200 and back to 720x400.
         */
        final float scale;
        final int blurRadius;
        final RenderScript renderScript;
        final Resources resources;
        final Callable onEnd;
        final Callable onFailure;
        final int duration;
        /**
         * Color resource id, resolved through the context; 0 skips the overlay.
         */
        final int overlayColor;
        /**
         * Hands the bitmap from onPreExecute to doInBackground; null here means the capture failed
         * or fell below minHeight.
         */
        Bitmap result;
        /**
         * Screen positions filled in onPreExecute and reused in onPostExecute for the margins, so
         * they reflect the layout at the time the task starts.
         */
        int[] sourceLocation = new int[2];
        int[] parentLocation = new int[2];

        public BlurTask(Context context, RenderScript renderScript, View source, View target, ViewGroup parent, int minheight, Callable onEnd, Callable onFailure, float scale, int blurRadius, int duration, int overlayColor)
        {
            contextRef = new WeakReference<Context>(context);
            sourceRef = new WeakReference<>(source);
            targetRef = new WeakReference<>(target);
            parentRef = new WeakReference<ViewGroup>(parent);
            minHeight = minheight;
            this.scale = scale;
            this.blurRadius = blurRadius;
            // Resources are taken from target here and used later to build the BitmapDrawable.
            resources = target != null ? target.getResources() : null;
            this.onEnd = onEnd;
            this.onFailure = onFailure;
            this.duration = duration;
            this.overlayColor = overlayColor;
            this.renderScript = renderScript;
        }

        protected Bitmap doInBackground(Void...voids)
        {
            if(sourceRef.get() != null && targetRef.get() != null && parentRef.get() != null)
            {
                LinearGradient linearGradient;

                // A null capture passes through and is returned as null, which onPostExecute
                // reports through onFailure.
                if(result != null)
                {
                    // Below Marshmallow no blur is attempted: the capture gets a flat dark gray
                    // overlay and is made partly transparent, with alpha 150 out of 255.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    {
                        linearGradient = new LinearGradient(0.0f, 0.0f, 0.0f, (float)result.getHeight(),
                                ContextCompat.getColor(contextRef.get(), android.R.color.darker_gray), ContextCompat.getColor(contextRef.get(), android.R.color.darker_gray), Shader.TileMode.CLAMP);
                        result = copyWithAlpha(applyShader(result, linearGradient, PorterDuff.Mode.OVERLAY), 150);
                    }
                    else
                    {
                        // On success, blurRenderScript recycles result and destroys renderScript,
                        // so the same RenderScript cannot be used for a second blur.
                        Bitmap blurredBitmap = blurRenderScript(renderScript, result, blurRadius);

                        if(blurredBitmap == null)
                        {
                            Logger.debug("RenderScript", "Failed so disabling");
                            // When the blur returns null, this applies the same gray-and-alpha
                            // treatment as the pre-Marshmallow path.
                            LinearGradient shader = new LinearGradient(0.0f, 0.0f, 0.0f, (float)result.getHeight(),
                                    ContextCompat.getColor(contextRef.get(), android.R.color.darker_gray), ContextCompat.getColor(contextRef.get(), android.R.color.darker_gray), Shader.TileMode.CLAMP);
                            result = copyWithAlpha(applyShader(result, shader, PorterDuff.Mode.OVERLAY), 150);
                        }
                        else
                        {
                            result = blurredBitmap;
                        }

                    }
                }

                if(result != null)
                {
                    // Scales the small capture back up by scale, toward the source view's size.
                    result = scaleBitmap(result, scale);
                }

                if(overlayColor != 0 && result != null)
                {
                    // Both gradient stops use the same color, so the shader is a flat fill of
                    // overlayColor blended in with OVERLAY.
                    LinearGradient shader = new LinearGradient(0.0f, 0.0f, 0.0f, (float)result.getWidth(),
                            ContextCompat.getColor(contextRef.get(), overlayColor), ContextCompat.getColor(contextRef.get(), overlayColor),
                            Shader.TileMode.CLAMP);

                    result = applyShader(result, shader, PorterDuff.Mode.OVERLAY);
                }

                return result;
            }
            else
            {
                return null;
            }
        }

        protected void onPostExecute(Bitmap bitmap)
        {
            if(sourceRef.get() != null && targetRef.get() != null && parentRef.get() != null)
            {
                if(bitmap != null)
                {
                    int parentHeight = parentRef.get().getHeight();
                    int bitmapHeight = bitmap.getHeight();
                    // The target sits at the source's vertical offset inside the parent, never
                    // above the parent's top, and bottomMargin takes the rest. For example, a
                    // parent height of 1000, an offset of 200 and a bitmap height of 600 give
                    // margins of 200 and 200.
                    int topMargin = Math.max(0, sourceLocation[1] - parentLocation[1]);

                    targetRef.get().setBackground(new BitmapDrawable(resources, bitmap));

                    // The cast requires ConstraintLayout.LayoutParams on the target, so any other
                    // params type throws ClassCastException.
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) targetRef.get().getLayoutParams();

                    layoutParams.topMargin = topMargin;
                    layoutParams.bottomMargin = parentHeight - bitmapHeight - topMargin;
                    targetRef.get().setLayoutParams(layoutParams);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);

                    alphaAnimation.setDuration((long) duration);
                    // fillAfter keeps the final alpha of 1 once the animation ends.
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation)
                        {
                            // Visibility is set here so the target appears with the first frame of
                            // the fade.
                            targetRef.get().setVisibility(View.VISIBLE);
                        }

                        public void onAnimationEnd(Animation animation)
                        {
                            try
                            {
                                // Exceptions from onEnd are printed and not rethrown, so the
                                // animation callback still completes.
                                if(onEnd != null)
                                {
                                    onEnd.call();
                                }
                            }
                            catch(Exception except)
                            {
                                except.printStackTrace();
                            }
                        }

                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });
                    targetRef.get().startAnimation(alphaAnimation);
                }
                else
                {
                    try
                    {
                        if(onFailure != null)
                        {
                            onFailure.call();
                        }
                    }
                    catch(Exception except)
                    {
                        except.printStackTrace();
                    }
                }
            }
            else
            {
                Logger.debug(BlurTask.class.getSimpleName(), "Source, Target or Parent view doesn't exist - not generating blurred bitmap");

                try
                {
                    if(onFailure != null)
                    {
                        onFailure.call();
                    }
                }
                catch(Exception except)
                {
                    except.printStackTrace();
                }
            }
        }

        /**
         * Runs on the UI thread before doInBackground, where views can be measured and drawn; it
         * reads the parent and source directly, so both must still be reachable.
         */
        protected void onPreExecute()
        {
            parentRef.get().getLocationOnScreen(parentLocation);
            sourceRef.get().getLocationOnScreen(sourceLocation);

            // dropY is negative only when the source starts above the parent's top: 50 px above
            // gives -50, which shifts the drawing up so the part above the parent is cut off. In
            // every other case it is 0.
            int dropY = Math.min(0, sourceLocation[1] - parentLocation[1]);

            result = captureView(sourceRef.get(), scale, 0, dropY);

            // Check if we have a valid min bitmap size
            if(minHeight > 0 && result != null)
            {
                // Compares the rescaled height with minHeight converted from dp to pixels by
                // AndroidUtils.dpToPx; a 40 px capture at scale 4 counts as 160 px.
                if(result.getHeight() * scale < AndroidUtils.dpToPx(minHeight))
                {
                    result = null;
                }
            }
        }
    }

    /**
     * Resizes bitmap by scale into a new ARGB_8888 bitmap with bilinear filtering. Sizes are
     * truncated, so 101x51 at 0.5 gives 50x25, and a result under 1 px on either side makes
     * createBitmap throw.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale)
    {
        Bitmap result = Bitmap.createBitmap((int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), ARGB_CONFIG);

        Canvas canvas = new Canvas(result);
        Paint pain = new Paint();

        pain.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, result.getWidth(), result.getHeight()), pain);

        return result;
    }

    /**
     * Returns null for a null view, a zero-sized view or a view with no visible area. The bitmap is the visible rect divided by
     * scale, and the canvas is scaled to match. For example, 1080x600 visible at scale 4 gives
     * 270x150.
     */
    public static Bitmap captureView(View view, float scale, int xTranslate, int yTranslate)
    {
        if(view == null)
        {
            return null;
        }
        else if(view.getWidth() != 0 && view.getHeight() != 0)
        {
            Bitmap result = null;
            Rect visibleRect = new Rect();

            if(!view.getGlobalVisibleRect(visibleRect) || visibleRect.isEmpty())
            {
                return null;
            }
            result = Bitmap.createBitmap((int)((float)visibleRect.width() / scale), (int)((float)visibleRect.height() / scale), ARGB_CONFIG);

            Canvas canvas = new Canvas(result);

            // Scaling before translating means xTranslate and yTranslate are in view pixels, not
            // bitmap pixels.
            canvas.scale(1.0f / scale, 1.0f / scale);
            canvas.translate((float)xTranslate, (float)yTranslate);
            // The view draws from its own origin, so only the top-left area the size of
            // visibleRect, after translation, lands in the bitmap.
            view.draw(canvas);
            return result;
        }
        else
        {
            return null;
        }
    }

    /**
     * Keeps bitmap's pixels only where the drawable drawableId is opaque, scaled by its alpha; a
     * drawableId of -1 returns the same bitmap.
     */
    public static Bitmap maskWithDrawable(Context context, Bitmap bitmap, int drawableId)
    {
        if(drawableId == -1)
        {
            return bitmap;
        }
        else
        {
            // The mask is rasterized at the bitmap's size, so the centering offsets below are 0
            // unless drawableToBitmap fell back to 1x1.
            Bitmap maskBitmap = drawableToBitmap(context, drawableId, bitmap.getWidth(), bitmap.getHeight());
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), ARGB_CONFIG);
            Canvas canvas = new Canvas(result);
            Rect rect1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Paint pain = new Paint(3);

            pain.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // The bitmap is drawn first as the destination, and the DST_IN mask drawn over it then
            // keeps destination pixels only in proportion to the mask's alpha.
            canvas.drawBitmap(bitmap, rect1, rect1, null);
            canvas.drawBitmap(maskBitmap, (float)((bitmap.getWidth() - maskBitmap.getWidth()) / 2), (float)((bitmap.getHeight() - maskBitmap.getHeight()) / 2), pain);
            return result;
        }
    }

    /**
     * Stacks addition centered on background in a canvas as big as the larger of each dimension,
     * using background's config; a recycled background returns addition itself. For example,
     * 100x50 and 60x80 give 100x80, with background at 0,15 and addition at 20,0.
     */
    public static Bitmap overlayBitmaps(Bitmap background, Bitmap addition)
    {
        if(background.isRecycled())
        {
            return addition;
        }

        int targetWidth = Math.max(background.getWidth(), addition.getWidth());
        int targetHeight = Math.max(background.getHeight(), addition.getHeight());
        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, background.getConfig());
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(background, (float)((targetWidth - background.getWidth()) / 2), (float)((targetHeight - background.getHeight()) / 2), null);
        canvas.drawBitmap(addition, (float)((targetWidth - addition.getWidth()) / 2), (float)((targetHeight - addition.getHeight()) / 2), null);
        return result;
    }

    public static int getAlpha(int color)
    {
        // The unsigned shift yields 0–255 without sign extension: 0x80FF0000 gives 128, where >>
        // would give -128.
        return color >>> 24;
    }

    public static int setAlpha(int color, int alpha)
    {
        if(alpha > 255)
        {
            alpha = 255;
        }
        else if(alpha < 0)
        {
            alpha = 0;
        }

        // & binds tighter than |, so the low 24 RGB bits are kept and the clamped alpha replaces
        // the top byte: 0xFF112233 with 64 gives 0x40112233.
        return color & 0xFFFFFF | alpha << 24;
    }
}
