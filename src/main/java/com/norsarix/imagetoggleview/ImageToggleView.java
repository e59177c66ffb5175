/*
 * A custom Android view that shows an image, either a tinted bitmap or an animated vector
 * drawable, with an optional text label below it, and steps through numbered state levels when
 * tapped. The constructor reads the XML attributes and then init clamps them and builds the
 * paints. onMeasure splits the height between the image and the text. onSizeChanged derives every
 * size, position and gradient, renders sourceBitmap and then calls updateLayout and updateBitmap.
 * State changes from taps or setters rebuild displayBitmap through updateBitmap and call
 * invalidate, and onDraw paints the result. Touch handling shrinks the view on press, scales it
 * back on release and only then runs handleTap, which advances the level and notifies listeners.
 */
package com.norsarix.imagetoggleview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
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
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.norsarix.live.R;
import com.norsarix.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance keeps its own toggle flag and a zero-based state level that wraps from maxStates -
 * 1 back to 0; image pixels, text layouts and gradients are all cached in fields and must be
 * rebuilt whenever size, colours or state change.
 */
@SuppressWarnings("unused")
public class ImageToggleView extends View
{
	static
	{
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
	}
	
	/**
	 * Largest side allowed for the image area in pixels, set by onMeasure or
	 * setImageViewPercentage: imagePercent of the height, or the smaller of height and width when
	 * imagePercent is 100.
	 */
	int maxSize;
	/**
	 * Side of the square image bitmap: the smaller of view width and maxSize, times imageScale, so
	 * 200 px at scale 0.5 gives 100.
	 */
	int imageSize;
	
	private boolean enabled = true;
	/**
	 * Regular buttons start toggled in init and never leave it, because cycleState skips the flag
	 * for them and setToggled returns early.
	 */
	private boolean toggled = false;

	/**
	 * When set, toggled images get a blur shadow in blurColour, and onSizeChanged rasterises the
	 * icon at three quarters of imageSize to leave room for it.
	 */
	private boolean blurred = false;

	private Drawable backgroundDrawable;
	private TextPaint textPaint;

	/**
	 * Centred label layout; pageLayout below holds the "level/max" text drawn in the top-left
	 * corner.
	 */
	private StaticLayout textLayout;
	private StaticLayout pageLayout;

	private String text;

	private Paint bitmapPaint;

	/**
	 * Image rendered from imageResId at the current size, or from the text in text-image mode;
	 * displayBitmap is the state-specific copy that onDraw paints.
	 */
	private Bitmap sourceBitmap;
	private Bitmap displayBitmap;
	
	/**
	 * Only drawn, and only animated, while usesDrawable is true; otherwise the bitmap path is
	 * used.
	 */
	private Drawable drawable;
	
	/**
	 * Greyscale filter for disabled pictures; desaturatedFilter below lowers saturation to 0.6 for
	 * toggled pictures when desaturate is set.
	 */
	private ColorMatrixColorFilter pictureFilter;
	private ColorMatrixColorFilter desaturatedFilter;
	
	/**
	 * Vertical gradients spanning imageSize, applied to the bitmap by updateBitmap for active,
	 * inactive and disabled states; rebuilt on size change and by the colour setters.
	 */
	private Shader activeGradient;
	private Shader inactiveGradient;
	private Shader disabledGradient;
	
	private boolean debugDraw = false;
	
	private boolean animationsEnabled = true;
	
	private int imageResId;
	
	int drawableWidth;
	int drawableHeight;

	private boolean treatAsPicture = false;

	private boolean treatAsRegularButton = false;

	private boolean treatAsTextImage = false;

	private boolean gEnabled = true;

	private boolean desaturate = true;
	private boolean fullWidth = false;

	private boolean autoTextSize = false;

	private boolean hapticFeedback = false;

	/**
	 * True only for animated vector drawables on API 21 and up, in which case onDraw draws
	 * drawable instead of displayBitmap.
	 */
	private boolean usesDrawable = false;

	private boolean animateOnClick = false;

	/**
	 * Integer.MIN_VALUE marks "not set in XML"; init records that in stateLabelSet and then clamps
	 * the value into 2..100.
	 */
	private int maxStates = Integer.MIN_VALUE;
	private boolean stateLabelSet = false;

	/**
	 * Zero-based; shown labels add one, so level 0 of 3 reads "1/3".
	 */
	private int currentState = 0;
	private String stateLabel = "";
	/**
	 * Percentage the view shrinks while pressed; the default 5 gives a pressed scale of 1 - 5/100
	 * = 0.95.
	 */
	private float pressScalePercent = 0f;

	/**
	 * Share of the height given to the image; the rest becomes innerSize for the label, e.g.
	 * height 200 at 75 gives 150 for the image and 50 for the text.
	 */
	private int imagePercent = 75;
	private List<ToggleListener> listeners;

	/**
	 * elapsedRealtime of the last release inside the view; handleTap drops releases that come
	 * within clickIntervalMs of it.
	 */
	private long lastClickTime = 0L;

	private int activeColour = Color.GRAY;

	private int activeColourEnd = Color.GRAY;
	private int activeTextColour = Color.GRAY;
	private int inactiveColour = Color.GRAY;
	private int blurColour;
	private float blurRadius;
	/**
	 * Passed to BitmapUtils.toPorterDuffMode to pick the mode used whenever updateBitmap applies a
	 * gradient.
	 */
	private int filterRadius;
	/**
	 * Kept within 0.01..2 by init and setImageScale.
	 */
	private float imageScale;
	private boolean supportLongPress;
	/**
	 * Debounce window for taps, 250 ms unless set in XML.
	 */
	private int clickIntervalMs;
	/**
	 * 0 aligns left, 1 centres and 2 aligns right, as the switch in onSizeChanged reads it; the
	 * default is 1.
	 */
	private int alignment;
	
	int fontResId;
	
	private float density;

	/**
	 * Side of the image area, the smaller of view width and maxSize, before imageScale is applied;
	 * innerSize is the height of the text band below it.
	 */
	int drawableSize;
	int innerSize;
	private int textWidth;

	/**
	 * The view's own rectangle in its parent's coordinates, captured on ACTION_DOWN; containsTouch
	 * shifts view-local event points into the same space.
	 */
	private Rect touchBounds;

	/**
	 * Pointer ids currently down on this view; ACTION_MOVE only counts these when deciding whether
	 * the gesture left the view.
	 */
	private SparseBooleanArray activePointers = new SparseBooleanArray();

	/**
	 * Area the label is fitted and drawn into; reused and rewritten by updateLayout.
	 */
	private final Rect contentBounds = new Rect();

	/**
	 * Debug paints exist only in edit mode or with debugDraw, which is also the only time onDraw
	 * uses them.
	 */
	private Paint inactiveFillPaint;
	private Paint borderPaint;
	private Paint activePaint;
	/**
	 * Set when every tracked pointer leaves the view; onTouchEvent then ignores events until UP or
	 * CANCEL.
	 */
	private boolean cancelled = false;
	private boolean longPressing = false;
	/**
	 * Set once a long press has fired, so the following UP does not also produce a tap.
	 */
	private boolean longPressHandled = false;
	private long downTime = 0;
	/**
	 * Vertical offset that centres textLayout inside contentBounds.
	 */
	private float textOffsetY;

	/* 
	 * Left positions of the Drawable and Bitmap, and the top of the Bitmap.
	 * The left positions depend on the alignment.
	 */
	int drawableLeft = 0;
	int bitmapLeft = 0;
	int bitmapTop = 0;
	/**
	 * Two density-independent pixels, set in init.
	 */
	int padding = 0;
	/**
	 * Size the icon is rasterised at: imageSize, or 75% of it when blurred.
	 */
	int iconSize;

	/**
	 * readAttributes must run before init, because init clamps the values it reads and builds
	 * textPaint, which every later layout call needs.
	 */
	public ImageToggleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs);
		init();
	}

	/**
	 * Advances the level on a tap. With 3 levels an untoggled view at 0 goes to 1 and becomes
	 * toggled, then to 2, then wraps to 0 and becomes untoggled; regular buttons keep their toggle
	 * flag and just cycle 0, 1, 2, 0. The text colour follows the toggle flag.
	 */
	private synchronized void cycleState()
	{
		if (toggled)
		{
			if (currentState >= maxStates - 1) // last level in set
			{
				currentState = 0;
				if (!treatAsRegularButton)
				{
					toggled = false;
					textPaint.setColor(inactiveColour);
				}
			}
			else
			{
				currentState++;
			}
		}
		else
		{
			currentState++;
			if (!treatAsRegularButton)
			{
				toggled = true;
				textPaint.setColor(activeTextColour);
			}
		}

		// Only a text-only view (imagePercent 0) that is blurred and in its active state gets a
		// glow on the label; every other case clears the shadow.
		if (imagePercent == 0 && (treatAsRegularButton || toggled) && blurred)
		{
			textPaint.setShadowLayer(blurRadius, 0, 0, blurColour);
		}
		else
		{
			textPaint.setShadowLayer(0, 0, 0, 0);
		}

		// Both layouts are rebuilt so the label and the "level/max" text reflect the new paint and
		// level.
		textLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		stateLabel = (currentState + 1) + "/" + maxStates;
		pageLayout = new StaticLayout(stateLabel, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

		updateBitmap();
		refreshState();
		invalidate();
		
		// Listeners run after the bitmap and labels are updated, so they see the new state.
		notifyListeners();
	}

	/**
	 * Null entries in the list are skipped.
	 */
	private void notifyListeners()
	{
		for (ToggleListener l : listeners)
		{
			if (l != null)
			{
				l.onToggled(this, toggled);
			}
		}
	}

	/**
	 * Animates alpha from its current value to the target. The duration is 20% of the value passed
	 * in, so pulseFade's 1500 ms gives halfTime 750 and a 150 ms leg.
	 */
	private ObjectAnimator createFadeAnimator(long duration, float alpha, TimeInterpolator interpolator)
	{
		PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat(alphaProperty, alpha);
		ObjectAnimator nextAnimator = ObjectAnimator.ofPropertyValuesHolder(this, alphaHolder);
		nextAnimator.setInterpolator(interpolator);
		nextAnimator.setDuration((long)(duration * 0.2)); // 20% of half time
		return nextAnimator;
	}

	private AnimatorSet fadeAnimatorSet;

	private boolean continueFade = false;

	/**
	 * Fades to alpha and back as one cycle and repeats it. The counter starts at 1 and restarts
	 * while it is below repeats, so repeats 3 gives three cycles and 0 or 1 gives one.
	 * stopAnimations clears continueFade so the current cycle finishes and no further one starts.
	 * A call made while a fade set is running is ignored.
	 */
	private void startFadeRepeat(long duration, float alpha, int repeats)
	{
		if (!animationsEnabled || !enabled)
			return;

		if (fadeAnimatorSet != null && fadeAnimatorSet.isRunning())
			return;

		if (repeats < 0)
			repeats = 0;

		if (repeats > 0)
			continueFade = true;

		// Captured once, so every cycle returns to the alpha the view had when the fade began.
		final float currentAlpha = getAlpha();

		fadeAnimatorSet = new AnimatorSet();

		// length of time to fade out, will be half of total time
		long halfTime = (long)(duration * 0.5);

		Animator nextAnimator = createFadeAnimator(halfTime, alpha, new AccelerateDecelerateInterpolator());

		fadeAnimatorSet.playSequentially(
				nextAnimator, createFadeAnimator(halfTime, currentAlpha, new AccelerateDecelerateInterpolator()));

		// play two animations which fade from the current view alpha to the
		// given alpha and back again

		final int maxRepeats = repeats;

		fadeAnimatorSet.addListener(new Animator.AnimatorListener()
		{
			int count = 1;

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The same AnimatorSet instance is restarted, so both legs replay with their
				// original targets.
				if (count < maxRepeats && continueFade)
				{
					count++;
					fadeAnimatorSet.start();
				}
			}

			@Override
			public void onAnimationStart(Animator animation)
			{

			}

			@Override
			public void onAnimationCancel(Animator arg0)
			{
			}

			@Override
			public void onAnimationRepeat(Animator arg0)
			{
			}
		});

		fadeAnimatorSet.start();
	}

	/**
	 * Like startFadeRepeat, but with repeat set the cycle restarts with no count limit until
	 * stopAnimations clears continueFade.
	 */
	private void startFade(long duration, float fadeTo, boolean repeat)
	{
		if (!animationsEnabled || !enabled)
			return;

		if (fadeAnimatorSet != null && fadeAnimatorSet.isRunning())
			return;

		final float currentAlpha = getAlpha();

		fadeAnimatorSet = new AnimatorSet();

		// length of time to fade out, will be half of total time
		long halfTime = (long)(duration * 0.5);

		Animator nextAnimator = createFadeAnimator(halfTime, fadeTo, new AccelerateDecelerateInterpolator());

		fadeAnimatorSet.playSequentially(
				nextAnimator, createFadeAnimator(halfTime, currentAlpha, new AccelerateDecelerateInterpolator()));

		if (repeat)
		{
			continueFade = true;
			fadeAnimatorSet.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationEnd(Animator arg0)
				{
					if (continueFade)
						fadeAnimatorSet.start();
				}

				@Override
				public void onAnimationCancel(Animator arg0)
				{
				}

				@Override
				public void onAnimationRepeat(Animator arg0)
				{
				}

				@Override
				public void onAnimationStart(Animator arg0)
				{
				}
			});
		}

		fadeAnimatorSet.start();
	}

	/**
	 * Shrinks the view to pressedTo over 25 × 0.2 = 5 ms, cancelling any earlier single-step scale
	 * first; it does nothing while a repeating scale set runs.
	 */
	private void startPressAnimation(float pressedTo)
	{		
		if (!enabled || !animationsEnabled)
			return;

		if (scaleAnimatorSet != null && scaleAnimatorSet.isRunning())
			return;

		if (scaleAnimator != null && scaleAnimator.isRunning())
		{
			scaleAnimator.cancel();
		}

		scaleAnimator = createScaleAnimator(25, pressedTo, new DecelerateInterpolator(2));
		scaleAnimator.start();
	}

	private AnimatorSet scaleAnimatorSet;
	private ObjectAnimator scaleAnimator;
	private boolean continueScale = false;

	/**
	 * Without animations the tap is handled at once. Otherwise the view scales back to 1 and
	 * handleTap runs from onAnimationEnd; Android calls onAnimationEnd after a cancel too, so the
	 * tap still happens if the next press cancels this animator. While a repeating scale set runs,
	 * the release returns early and no tap is handled.
	 */
	private void handleRelease(final boolean inside)
	{
		if (!animationsEnabled)
		{
			handleTap(inside);
		}
		else
		{
			if (scaleAnimatorSet != null && scaleAnimatorSet.isRunning())
				return;

			if (scaleAnimator != null && scaleAnimator.isRunning())
			{
				scaleAnimator.cancel();
			}

			scaleAnimator = createScaleAnimator(25, 1, new DecelerateInterpolator(2));

			scaleAnimator.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationEnd(Animator arg0)
				{
					handleTap(inside);
				}

				@Override
				public void onAnimationCancel(Animator arg0)
				{
				}

				@Override
				public void onAnimationRepeat(Animator arg0)
				{

				}

				@Override
				public void onAnimationStart(Animator arg0)
				{
				}
			});

			scaleAnimator.start();
		}
	}

	/**
	 * Scales to factor and back as one cycle, counted exactly as in startFadeRepeat;
	 * scaleRepeatedly passes 1500 ms and 1.3, so each leg takes 750 × 0.2 = 150 ms. The return leg
	 * goes to the scale captured at start.
	 */
	private void startScaleRepeat(long duration, float factor, int repeats)
	{
		if (!enabled || !animationsEnabled)
			return;

		if (scaleAnimatorSet != null && scaleAnimatorSet.isRunning())
			return;

		if (repeats < 0)
			repeats = 0;

		if (repeats > 0)
			continueScale = true;

		final float currentScale = getScaleX();

		scaleAnimatorSet = new AnimatorSet();
		List<Animator> animators = new ArrayList<>();

		// length of time to scale up, will be half of total time
		long halfTime = (long)(duration * 0.5);

		animators.add(createScaleAnimator(halfTime, factor, new AccelerateDecelerateInterpolator()));
		animators.add(createScaleAnimator(halfTime, currentScale, new AccelerateDecelerateInterpolator()));
		scaleAnimatorSet.playSequentially(animators);

		final int maxRepeats = repeats;

		scaleAnimatorSet.addListener(new Animator.AnimatorListener()
		{
			int count = 1;

			@Override
			public void onAnimationEnd(Animator arg0)
			{
				if (count < maxRepeats && continueScale)
				{
					count++;
					scaleAnimatorSet.start();
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0)
			{

			}

			@Override
			public void onAnimationRepeat(Animator arg0)
			{

			}

			@Override
			public void onAnimationStart(Animator arg0)
			{

			}
		});

		scaleAnimatorSet.start();
	}

	/**
	 * For an Animatable drawable it stops the drawable and clears both repeat flags. Otherwise it
	 * clears only the flags of sets that are running, so a fade or scale stops after its current
	 * cycle rather than at once.
	 */
	public void stopAnimations()
	{
		Drawable d = getDrawable();

		if (d instanceof Animatable)
		{
			((Animatable)d).stop();
			continueScale = false;
			continueFade = false;
		}
		else
		{
			if (scaleAnimatorSet != null && scaleAnimatorSet.isRunning())
			{
				continueScale = false;
			}

			if (fadeAnimatorSet != null && fadeAnimatorSet.isRunning())
			{
				continueFade = false;
			}
		}
	}

	public void removeListener(ToggleListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Places the label area below the image band and sizes the text. The area spans textWidth, or
	 * the image column when fullWidth is set; text-image mode uses the whole imageSize square
	 * instead. With autoTextSize the size comes from BitmapUtils.fitTextSize, otherwise it is 12 ×
	 * density. The layout work is skipped until there is a text band and a measured width, except
	 * in text-image mode.
	 */
	private void updateLayout()
	{
		if (treatAsTextImage || (innerSize > 0 && getMeasuredWidth() > 0))
		{
			if (!fullWidth)
			{
				contentBounds.set(padding, drawableSize + padding, textWidth + padding, getMeasuredHeight() - padding);
			}
			else
			{
				contentBounds.set(drawableLeft, drawableSize + padding, drawableLeft + drawableSize, getMeasuredHeight() - padding);
			}

			if (treatAsTextImage)
			{
				contentBounds.set(0, 0, imageSize, imageSize);
			}

			// Either fit the text to the content bounds, or use a fixed size
			// scaled by the screen density.

			float tx;
			if (autoTextSize)
			{
				Rect ref = new Rect();
				tx = BitmapUtils.fitTextSize(2, ref, contentBounds, text, textPaint);
			}
			else
			{
				tx = 12 * density;
			}
			textPaint.setTextSize(tx);
			textLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

			// Centres the text block vertically, e.g. a 50 px area holding a 20 px layout gives an
			// offset of 15.
			textOffsetY = (float)(contentBounds.bottom - contentBounds.top - textLayout.getHeight()) / 2;
		}


		// The level label is kept only for more than two levels or when maxStates came from XML.
		if (maxStates > 2 || stateLabelSet)
		{
			stateLabel = (currentState + 1) + "/" + maxStates;
			pageLayout = new StaticLayout(stateLabel, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		}
	}


	private void clearPointers()
	{
		activePointers.clear();
	}

	/**
	 * Clamps the XML values into range and creates the paints, filters and first layouts; it runs
	 * once, from the constructor.
	 */
	private void init()
	{
		listeners = new ArrayList<>();
		if (treatAsRegularButton)
			toggled = true;

		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		if (imageScale > 2)
			imageScale = 2;
		else if (imageScale < 0.01f)
			imageScale = 0.01f;

		if (blurRadius > 25)
			blurRadius = 25;
		else if (blurRadius < 0)
			blurRadius = 0;

		if (imagePercent > 100)
			imagePercent = 100;
		else if (imagePercent < 0)
			imagePercent = 0;

		// Computed before clamping, so an explicit XML value of 2, or even 1, still turns on the
		// level label.
		stateLabelSet = maxStates != Integer.MIN_VALUE;

		if (maxStates > 100)
			maxStates = 100;
		else if (maxStates < 2)
			maxStates = 2;

		// A fully transparent blur colour disables the blur by zeroing the radius.
		if (BitmapUtils.getAlpha(blurColour) == 0)
		{
			blurRadius = 0;
		}

		if (isInEditMode() || debugDraw)
		{
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			borderPaint.setColor(inactiveColour);

			borderPaint.setStrokeCap(Paint.Cap.ROUND);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(1.0f);

			// Create "inactive" fill style (translucent inactive colour)
			inactiveFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			// A quarter of the colour's alpha, e.g. 255 becomes 63, for translucent debug fills.
			int alpha = (int)(Color.alpha(inactiveColour) * 0.25f);

			int inactiveDebugColour = Color.argb(alpha,
					Color.red(inactiveColour), Color.green(inactiveColour), Color.blue(inactiveColour));

			inactiveFillPaint.setColor(inactiveDebugColour);
			inactiveFillPaint.setStrokeCap(Paint.Cap.ROUND);
			inactiveFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			inactiveFillPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
			inactiveFillPaint.setStrokeWidth(1.5f);
			// Create "active" fill style (translucent active colour)

			activePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			int activeDebugColour = Color.argb((int)(Color.alpha(activeColour) * 0.25f),
					Color.red(activeColour), Color.green(activeColour), Color.blue(activeColour));
			activePaint.setColor(activeDebugColour);
			activePaint.setStrokeCap(Paint.Cap.ROUND);
			activePaint.setStyle(Paint.Style.FILL_AND_STROKE);

			activePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
			activePaint.setStrokeWidth(1.5f);
		}

		// Create the label text paint
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		setPaintStatusColours(textPaint);

		// When the image takes the whole height the label alpha follows the view alpha.
		if (imagePercent == 100)
			textPaint.setAlpha((int)(this.getAlpha() * 255f));
		
		// sets the typeface of the text paint
		try
		{
			if (!isInEditMode())
			{
				// A missing font resource throws Resources.NotFoundException, which is caught so
				// the default typeface stays.
				Typeface tf = ResourcesCompat.getFont(getContext(), fontResId);
				textPaint.setTypeface(Typeface.create(tf, Typeface.NORMAL));
			}
		}
		catch (Resources.NotFoundException e)
		{
			// keep the default typeface
		}

		density = getContext().getResources().getDisplayMetrics().density;
		// For example density 3 gives 6 px of padding.
		padding = (int)(2 * density);
		setBackground(backgroundDrawable);

		// Create the color filter to "desaturate" the image to greyscale (picture mode only)
		if (treatAsPicture)
		{
			pictureFilter = new ColorMatrixColorFilter(BitmapUtils.grayscaleMatrix());
		}
		
		if (desaturate)
		{
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0.6f);		
			desaturatedFilter = new ColorMatrixColorFilter(cm);
		}

		// Create the bitmap draw paint
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// textWidth is still 0 here; onSizeChanged and updateLayout rebuild the layouts once the
		// width is known.
		textLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		pageLayout = new StaticLayout(stateLabel, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	}

	/**
	 * Only releases inside the view count. lastClickTime is updated on every inside release,
	 * including dropped ones, so taps each within clickIntervalMs of the one before are all
	 * ignored. A long press calls performLongClick instead of changing the level.
	 */
	private void handleTap(boolean inside)
	{
		if (inside)
		{
			long elapsedRealTime = SystemClock.elapsedRealtime() - lastClickTime;

			// ignore clicks that follow the previous one too quickly
			if (elapsedRealTime > clickIntervalMs)
			{
				if (longPressing)
				{
					performLongClick();
				}
				else
				{
					cycleState();
					performClick();
				}
			}
			lastClickTime = SystemClock.elapsedRealtime();
		}
	}

	private void readAttributes(Context context, AttributeSet itattrs)
	{
		TypedArray a = context.obtainStyledAttributes(itattrs, R.styleable.ImageToggleView, 0, 0);

		text = a.getString(R.styleable.ImageToggleView_itv_text);

		// A single space keeps text non-null for the StaticLayout constructors in init and
		// updateLayout.
		if (text == null)
			text = " ";

		imageResId = a.getResourceId(R.styleable.ImageToggleView_itv_image, 0);

		if (imageResId != 0)
		{
			// Only animated vector drawables are drawn directly; any other image stays on the
			// bitmap path that onSizeChanged renders.
			if (Build.VERSION.SDK_INT >= 21)
			{
				Drawable d = ContextCompat.getDrawable(context, imageResId);
				// A platform AnimatedVectorDrawable is replaced by a compat instance built from
				// the same resource.
				if (d instanceof AnimatedVectorDrawable)
				{
					drawable = AnimatedVectorDrawableCompat.create(context, imageResId);
					usesDrawable = true;
				}
				else if (d instanceof AnimatedVectorDrawableCompat)
				{
					usesDrawable = true;
					drawable = d;
				}
			}

			if (usesDrawable && drawable != null)
			{
				drawable.setCallback(this);
				if (drawable.isStateful())
				{
					// Syncs the drawable with the view's current state set so stateful drawables
					// start in the right state.
					int [] drawableState = getDrawableState();
					drawable.setState(drawableState);
				}
			}
		}

		blurred = a.getBoolean(R.styleable.ImageToggleView_itv_blurImage, false);
		debugDraw = a.getBoolean(R.styleable.ImageToggleView_itv_debugDraw, false);
		animationsEnabled = a.getBoolean(R.styleable.ImageToggleView_itv_animationsEnabled, true);
		treatAsPicture = a.getBoolean(R.styleable.ImageToggleView_itv_treatAsPicture, false);
		supportLongPress = a.getBoolean(R.styleable.ImageToggleView_itv_longPressEnabled, false);
		treatAsRegularButton = a.getBoolean(R.styleable.ImageToggleView_itv_treatAsRegularButton, false);
		treatAsTextImage = a.getBoolean(R.styleable.ImageToggleView_itv_treatAsTextImage, false);		
		desaturate = a.getBoolean(R.styleable.ImageToggleView_itv_desaturate, false);
		fullWidth = a.getBoolean(R.styleable.ImageToggleView_itv_useFullWidth, false);
		autoTextSize = a.getBoolean(R.styleable.ImageToggleView_itv_autoScaleText, false);

		filterRadius = a.getInt(R.styleable.ImageToggleView_itv_blurImageFilterRadius, 5);
		alignment = a.getInt(R.styleable.ImageToggleView_itv_alignment, 1);
		// Falls back to the Integer.MIN_VALUE sentinel so init can tell whether XML set a value.
		maxStates = a.getInt(R.styleable.ImageToggleView_itv_maxStates, maxStates);
		imagePercent = a.getInteger(R.styleable.ImageToggleView_itv_imageToHeightRatio, imagePercent);
		fontResId = a.getResourceId(R.styleable.ImageToggleView_itv_fontResId, 0);
		backgroundDrawable = a.getDrawable(R.styleable.ImageToggleView_itv_background);

		activeColour = a.getColor(R.styleable.ImageToggleView_itv_activeColour, activeColour);
		// Defaults chain: the gradient end falls back to the start colour, and activeTextColour on
		// the next line falls back to the end colour.
		activeColourEnd = a.getColor(R.styleable.ImageToggleView_itv_activeColourEnd, activeColour);
		activeTextColour = a.getColor(R.styleable.ImageToggleView_itv_activeTextColour, activeColourEnd);
		inactiveColour = a.getColor(R.styleable.ImageToggleView_itv_inactiveColour, inactiveColour);

		blurColour = a.getColor(R.styleable.ImageToggleView_itv_blurColour, blurColour);
		blurRadius = a.getFloat(R.styleable.ImageToggleView_itv_blurRadius, blurRadius);
		imageScale = a.getFloat(R.styleable.ImageToggleView_itv_imageScale, 1.0f);
		clickIntervalMs = a.getInt(R.styleable.ImageToggleView_itv_clickInterval, 250);
		pressScalePercent = a.getFloat(R.styleable.ImageToggleView_itv_imagePressScalePercent, 5f);

		enabled = a.getBoolean(R.styleable.ImageToggleView_itv_enabled, true);
		hapticFeedback = a.getBoolean(R.styleable.ImageToggleView_itv_hapticFeedback, false);
		
		setClickable(a.getBoolean(R.styleable.ImageToggleView_itv_clickable, true));

		a.recycle();
	}

	/**
	 * Event coordinates are view-local; adding getX and getY moves them into the parent space that
	 * touchBounds was taken in.
	 */
	private boolean containsTouch(Rect r, float x, float y)
	{
		return r.contains(Math.round(getX() + x), Math.round(getY() + y));
	}

	private void setAnimatedDrawable(Drawable drawable)
	{
		setupDrawable(drawable);
	}

	/**
	 * Disabled takes priority over toggled; otherwise toggled uses activeTextColour and untoggled
	 * uses inactiveColour.
	 */
	private void setPaintStatusColours(Paint newPaint)
	{
		if (!enabled)
		{
			newPaint.setColor(BitmapUtils.setAlpha(inactiveColour, 50));
		}
		else if (toggled)
		{
			newPaint.setColor(activeTextColour);
		}
		else
		{
			newPaint.setColor(inactiveColour);
		}
	}

	/**
	 * On API 21 and up an animated vector becomes the drawn drawable; any other drawable clears a
	 * previous one so onDraw falls back to the bitmap. The AnimatedVectorDrawable branch rebuilds
	 * from imageResId, so that field must already hold the new resource. onSizeChanged is then
	 * called with unchanged sizes to recompute bounds and bitmaps.
	 */
	private void setupDrawable(Drawable d)
	{
		// update drawable for compatibility

		if (Build.VERSION.SDK_INT >= 21)
		{
			usesDrawable = false;
			if (d instanceof AnimatedVectorDrawable)
			{
				drawable = AnimatedVectorDrawableCompat.create(getContext(), imageResId);
				usesDrawable = true;
			}
			else if (d instanceof AnimatedVectorDrawableCompat)
			{
				usesDrawable = true;
				drawable = d;
			}

			if (usesDrawable && drawable != null)
			{
				// Detaching and unscheduling first removes frame callbacks this view had queued
				// for the drawable before it is reattached.
				drawable.setCallback(null);
				unscheduleDrawable(drawable);
				drawable.setCallback(this);
				if (drawable.isStateful())
				{
					int[] drawableState = getDrawableState();
					drawable.setState(drawableState);
				}
			}
			else if (drawable != null)
			{
				drawable.setCallback(null);
				unscheduleDrawable(drawable);
				drawable = null;
				usesDrawable = false;
			}
		}

		// call onSizeChanged to apply changes

		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	private void updateBitmap()
	{
		// Nothing is done until onSizeChanged or setText has produced a source bitmap.
		if (sourceBitmap == null)
		{
			return;
		}

		// Picture mode is checked first and uses filters instead of gradients; regular buttons
		// come next, then the disabled, toggled and inactive cases for ordinary toggles.
		if (treatAsPicture)
		{
			// apply the colour filter for pictures
			if (enabled)
			{
			    if (toggled)
			    {
			        // set original image, so that we can toggle between
			        displayBitmap = sourceBitmap;
			        if (desaturate)
			        {
			            displayBitmap = BitmapUtils.applyColorFilter(sourceBitmap, desaturatedFilter);
			        }
			        if (blurred)
			        {
			            displayBitmap = BitmapUtils.addBlurShadow(displayBitmap, imageSize, imageSize, blurRadius, blurColour);
			        }
			    }
			    else
			    {
			        // An untoggled picture is a copy of the source passed to copyWithAlpha with
			        // 50.
			        displayBitmap = BitmapUtils.copyWithAlpha(sourceBitmap, 50);
			    }
			}
			else
			{
				displayBitmap = BitmapUtils.applyColorFilter(sourceBitmap, pictureFilter);
			}
		}
		else if (treatAsRegularButton)
		{
			if (enabled)
			{
				// apply the gradient and blur for regular button
				displayBitmap = BitmapUtils.applyShader(sourceBitmap, activeGradient, BitmapUtils.toPorterDuffMode(filterRadius));

				if (blurred)
				{
					displayBitmap = BitmapUtils.addBlurShadow(displayBitmap, imageSize, imageSize, blurRadius, blurColour);
				}
			}
			else
			{
				displayBitmap = BitmapUtils.applyShader(sourceBitmap, disabledGradient, BitmapUtils.toPorterDuffMode(filterRadius));
			}
		}
		else if (!enabled)
		{
			displayBitmap = BitmapUtils.applyShader(sourceBitmap, disabledGradient, BitmapUtils.toPorterDuffMode(filterRadius));
		}
		else if (toggled)
		{
			// apply the gradient and blur
			displayBitmap = BitmapUtils.applyShader(sourceBitmap, activeGradient, BitmapUtils.toPorterDuffMode(filterRadius));

			if (blurred)
			{
				displayBitmap = BitmapUtils.addBlurShadow(displayBitmap, imageSize, imageSize, blurRadius, blurColour);
			}
		}
		else
		{
			// The untoggled, enabled case: inactive gradient with no blur.
			displayBitmap = BitmapUtils.applyShader(sourceBitmap, inactiveGradient, BitmapUtils.toPorterDuffMode(filterRadius));
		}
	}

	/**
	 * Animates X and Y scale together to the same target; the duration is cut to 20% of the value
	 * passed in, as in createFadeAnimator.
	 */
	private ObjectAnimator createScaleAnimator(long duration, float scale, TimeInterpolator interpolator)
	{
		PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat(scaleXProperty, scale);
		PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat(scaleYProperty, scale);
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, scaleXHolder, scaleYHolder);
		animator.setInterpolator(interpolator);
		animator.setDuration((long) (duration * 0.2)); // 20% of half time
		return animator;
	}

	/**
	 * Each custom property setter also invalidates so the view redraws every animation frame.
	 */
	private final Property<ImageToggleView, Float> scaleXProperty = new Property<ImageToggleView, Float>(float.class, "scaleX")
	{
		@Override
		public Float get(ImageToggleView object)
		{
			return object.getScaleX();
		}

		@Override
		public void set(ImageToggleView object, Float value)
		{
			object.setScaleX(value);
			invalidate();
		}
	};

	private final Property<ImageToggleView, Float> scaleYProperty = new Property<ImageToggleView, Float>(float.class, "scaleY")
	{
		@Override
		public Float get(ImageToggleView object)
		{
			return object.getScaleY();
		}

		@Override
		public void set(ImageToggleView object, Float value)
		{
			object.setScaleY(value);
			invalidate();
		}
	};

	private final Property<ImageToggleView, Float> alphaProperty = new Property<ImageToggleView, Float>(float.class, "alpha")
	{
		@Override
		public Float get(ImageToggleView object)
		{
			return object.getAlpha();
		}

		@Override
		public void set(ImageToggleView object, Float value)
		{
			// Clamps animated values into 0..1 before they reach setAlpha.
			if (value > 1f)
				value = 1f;
			else if (value < 0f)
				value = 0f;

			object.setAlpha(value);
			invalidate();
		}
	};

	/**
	 * Goes through the overridden setRotation, so it changes the canvas rotation used in onDraw
	 * rather than the View's own rotation.
	 */
	private final Property<ImageToggleView, Float> rotationProperty = new Property<ImageToggleView, Float>(float.class, "rotation")
	{
		@Override
		public Float get(ImageToggleView object)
		{
			return object.getRotation();
		}

		@Override
		public void set(ImageToggleView object, Float value)
		{
			object.setRotation(value);
			invalidate();
		}
	};

	/**
	 * Frame updates from the animated drawable arrive here. Bounds are reset only when its
	 * intrinsic size changes, and any other drawable, such as the background, is handled by View.
	 */
	@Override
	public void invalidateDrawable(Drawable what)
	{
		if (what == drawable)
		{
			int w = what.getIntrinsicWidth();
			int h = what.getIntrinsicHeight();
			if (w != drawableWidth || h != drawableHeight)
			{
				drawableWidth = w;
				drawableHeight = h;
				drawable.setBounds(drawableLeft, 0, drawableLeft + drawableSize, drawableSize);
			}
			invalidate();
		}
		else
		{
			super.invalidateDrawable(what);
		}
	}

	/**
	 * Describes the view and its current state level.
	 * 
	 * @return the resource entry name of the given id (or the class name if the id is -1),
	 * followed by the state level when there are more than two levels
	 */
	public String describeState(int resid)
	{		
		// The level here is zero-based, so level 1 of 3 reads " (1/3)" while the drawn label shows
		// "2/3".
		String levels = "";
		
		if (maxStates > 2 || stateLabelSet)
			levels = " (" + currentState + "/" + maxStates + ")";
		
		if (resid == -1)
			return this.getClass().getSimpleName() + levels;
		else
			return getResources().getResourceEntryName(resid) + levels;
	}

	/**
	 * Drawing order: debug outlines, then the image rotated by rotation about the view's top-left
	 * corner, then the label translated into contentBounds, then the level label offset padding +
	 * 10 from the corner.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (isInEditMode() || debugDraw)
		{
			canvas.drawRect(0, 0, getMeasuredWidth() - 1, getMeasuredHeight() - 1, borderPaint);
			canvas.drawRect(bitmapLeft, bitmapTop, bitmapLeft + imageSize, bitmapTop + imageSize, inactiveFillPaint);
			canvas.drawRect(drawableLeft, bitmapTop, drawableLeft + drawableSize, drawableSize, inactiveFillPaint);			

			// draw the area for the text, if there is one
			if (innerSize > 0)
			{
				canvas.drawRect(contentBounds, activePaint);
			}
		}

		canvas.save();
		canvas.rotate(rotation);
		if (!usesDrawable)
		{
			if (displayBitmap != null)
			{
				canvas.drawBitmap(displayBitmap, bitmapLeft, bitmapTop, bitmapPaint);
			}
		}
		else if (drawable != null)
		{
			drawable.draw(canvas);
		}

		canvas.restore();

		// The label starts at the top-left of contentBounds plus the centring offset.
		float x = contentBounds.left, y = contentBounds.top;

		if (innerSize > 0)
		{
			canvas.save();
			canvas.translate(x, y + textOffsetY);
			canvas.rotate(rotation);
			textLayout.draw(canvas);
			canvas.restore();
		}

		if (maxStates > 2 || stateLabelSet)
		{
			canvas.save();
			canvas.translate(padding + 10, padding + 10);
			canvas.rotate((float) rotation);
			pageLayout.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Uses the spec sizes whatever their mode. Height 200 and width 300 at 75% give maxSize 150
	 * and innerSize 50; at 100% maxSize is min(200, 300) = 200 and innerSize is 0.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		if (imagePercent == 100)
			maxSize = Math.min(height, width);
		else
			maxSize = (height * imagePercent) / 100;

		int p = (100 - imagePercent);
		innerSize = (height * p) / 100;

		if (width == 0 || height == 0)
		{
			Log.d("ITV " + getId(), "no height nor width");
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		ImageToggleSavedState ss = (ImageToggleSavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Only the enabled flag is restored, and it is assigned directly, without the repaint
		// steps setEnabled performs.
		enabled = ss.isEnabled();
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();

		return new ImageToggleSavedState(superState, enabled);
	}

	/**
	 * Carries the enabled flag across a save and restore, written as a one-element boolean array.
	 */
	static protected class ImageToggleSavedState extends BaseSavedState
	{
		private final boolean enabled;

		public boolean isEnabled()
		{
			return enabled;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			// The read side in the Parcel constructor expects exactly one element, so both sides
			// must change together.
			out.writeBooleanArray(new boolean[] { enabled });
		}

		@SuppressWarnings("WeakerAccess")
		public static final Parcelable.Creator<ImageToggleSavedState> CREATOR = new Parcelable.Creator<ImageToggleSavedState>()
		{
			@Override
			public ImageToggleSavedState createFromParcel(Parcel in)
			{
				return new ImageToggleSavedState(in);
			}

			@Override
			public ImageToggleSavedState[]  newArray(int size)
			{
				return new ImageToggleSavedState[size];
			}
		};

		private ImageToggleSavedState(Parcelable superState, boolean enabled)
		{
			super(superState);

			this.enabled = enabled;
		}

		private ImageToggleSavedState(Parcel in)
		{
			super(in);
			boolean[] b = new boolean[1];
			in.readBooleanArray(b);

			this.enabled = b[0];
		}
	}

	/**
	 * Derives every size from the new width and height. With w 300, maxSize 150, scale 1 and
	 * padding 6: drawableSize and imageSize are 150, textWidth is 300 - 12 = 288, and centre
	 * alignment puts drawableLeft at 75. At scale 0.5, imageSize is 75 and bitmapTop is (150 - 75)
	 * / 2 = 37. The setters call it with unchanged sizes to force a full rebuild.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// A 0×0 size means the view is not laid out yet, so nothing is derived.
		if (w == 0 && h == 0)
			return;

		int minSize = Math.min(w, maxSize);
		drawableSize = minSize;
		imageSize = (int) (minSize * imageScale);

		if (fullWidth)
			textWidth = minSize;
		else
			textWidth = (w - padding * 2);

		if (textWidth < 0)
			textWidth = 0;

		if (imageResId != 0 && imageSize > 0)
		{
			// Gradients are rebuilt only when the height changed; calls with unchanged sizes keep
			// the existing ones.
			if (h != oldh && !treatAsPicture)
			{
				activeGradient = new LinearGradient(0, 0, 0, imageSize, activeColour, activeColourEnd, Shader.TileMode.CLAMP);
				inactiveGradient = new LinearGradient(0, 0, 0, imageSize, inactiveColour, inactiveColour, Shader.TileMode.CLAMP);
				disabledGradient = new LinearGradient(0, 0, 0, imageSize,
						BitmapUtils.setAlpha(inactiveColour, 50), BitmapUtils.setAlpha(inactiveColour, 50), Shader.TileMode.CLAMP);
			}

			// e.g. imageSize 120 gives an icon of 90 inside a 120 square.
			if (blurred)
			{
				// we need the drawbox to be the size, where the shadow can
				// appear outside the box.
				// reduce size here
				iconSize = (int) (imageSize * 0.75);
			}
			else
			{
				iconSize = imageSize;
			}
		}

		// The pivot set here is what press and pulse scaling shrink toward.
		switch (alignment) {
		case 0: // left
			drawableLeft = padding;
			bitmapLeft = padding;
			// must set pivot after assignment
			setPivotX(padding + drawableSize / 2f);
			setPivotY(h / 2f);
			break;
		case 1: // centre
			drawableLeft = (w - drawableSize) / 2;
			bitmapLeft = (w - imageSize) / 2;
			setPivotX(w / 2f);
			setPivotY(h / 2f);
			break;
		case 2: // right
			drawableLeft = w - drawableSize - padding;
			bitmapLeft = w - imageSize - padding;
			setPivotX(bitmapLeft + imageSize / 2f);
			setPivotY(h / 2f);
			break;
		}

		// centre the scaled image vertically within the drawable area
		if (imageScale != 1.0f)
			bitmapTop = (drawableSize - imageSize) / 2;
		else
			bitmapTop = 0;

		// Bitmap path: text images get fresh gradients, while image resources are rasterised at
		// iconSize and padded to the full imageSize square.
		if (!usesDrawable)
		{
			if (treatAsTextImage)
			{
				if (gEnabled)
				{
					// Create the gradient shader. This is used by the bitmap
					// paint to apply colour to the text glyphs.
					activeGradient = new LinearGradient(0, 0, 0, imageSize, activeColour, activeColourEnd, Shader.TileMode.CLAMP);
					inactiveGradient = new LinearGradient(0, 0, 0, imageSize, inactiveColour, inactiveColour, Shader.TileMode.CLAMP);
					disabledGradient = new LinearGradient(0, 0, 0, imageSize,
							BitmapUtils.setAlpha(inactiveColour, 50), BitmapUtils.setAlpha(inactiveColour, 50), Shader.TileMode.CLAMP);
				}
			}
			else if (imageResId != 0 && imageSize > 0)
			{
				// update the source bitmap
				sourceBitmap = BitmapUtils.drawableToBitmap(getContext(), imageResId, iconSize, iconSize);
				sourceBitmap = BitmapUtils.padBitmap(sourceBitmap, imageSize, imageSize);
			}
		}
		else if (drawableSize > 0)
		{
			// set bounds and refresh the drawable state
			drawable.setBounds(drawableLeft, 0, drawableLeft + drawableSize, drawableSize);
			refreshState();
		}

		updateLayout();

		if (treatAsTextImage)
		{
			// Rendered after updateLayout, so textPaint already carries the size chosen for the
			// text.
			sourceBitmap = BitmapUtils.textToBitmap(text, imageSize, imageSize, textPaint);
		}

		updateBitmap();
	}

	/**
	 * Tracks pointers on this view: DOWN starts the press shrink, MOVE cancels when every tracked
	 * pointer leaves or fires a long press, and UP releases into a tap unless the gesture was
	 * cancelled or already long-pressed.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		if (!isClickable())
			return false;

		if (!enabled)
			return false;
		// if we are cancelled, ignore all but the up and cancel actions
		if (cancelled && event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL)
			return false;

		// if we have already handled the long press,
		// ignore everything until the next up or cancel action
		if (longPressHandled && event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL)
			return false;

		int index = event.getActionIndex();

		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_UP:
			clearPointers();

			// After a long press has fired, UP only resets the flags and produces no tap.
			if (!longPressHandled)
			{
				if (!cancelled)
				{
					handleRelease(true);
					touchX = event.getX(index);
					touchY = event.getY(index);
				}
				cancelled = false;
				longPressing = false;
			}

			longPressHandled = false;
			longPressing = false;
			break;
		case MotionEvent.ACTION_MOVE:
			final int clientCount = event.getPointerCount();
			int count = 0;
			for (int i = 0; i < clientCount; i++)
			{
				int pointerIndex = event.getPointerId(i);
				if (activePointers.get(pointerIndex))
				{
					// Only pointers that went down on this view are tested, and only against the
					// bounds captured on DOWN.
					if (containsTouch(touchBounds, event.getX(i), event.getY(i)))
						count++;
				}
			}

			// Every tracked pointer is outside, so the view scales back with no tap and later
			// moves are ignored.
			if (count == 0)
			{
				cancelled = true;
				longPressing = false;
				handleRelease(false);
				touchX = downX;
				touchY = downY;
				return false;
			}

			touchX = event.getX(event.getActionIndex());
			touchY = event.getY(event.getActionIndex());

			if (supportLongPress)
			{
				// The long-press time is checked only when a move event arrives; a finger held
				// perfectly still sends no moves and gets no long press.
				long deltaTime = event.getEventTime() - downTime;
				if (deltaTime >= ViewConfiguration.getLongPressTimeout())
				{
					longPressHandled = true;
					cancelled = false;
					longPressing = true;
					handleRelease(true);
					return false;
				}
			}

			break;

		case MotionEvent.ACTION_DOWN:
			clearPointers();

			longPressHandled = false;
			cancelled = false;

			downTime = event.getEventTime();

			// Captured in parent coordinates to match containsTouch.
			touchBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());

			activePointers.put(event.getPointerId(0), true);

			downX = event.getX(index);
			downY = event.getY(index);
			
			touchX = downX;
			touchY = downY;

			// With the default 5 percent the view shrinks to 0.95.
			startPressAnimation(1 - (pressScalePercent / 100f));
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPointers();
			cancelled = false;
			// A cancel never produces a tap, because handleRelease gets false.
			if (!longPressHandled)
			{
				handleRelease(false);
				longPressing = false;
			}

			longPressHandled = false;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			final int id = event.getPointerId(index);
			activePointers.put(id, true);
			// Returns early, so the shared return at the end is not reached for extra pointers.
			return true;

		case MotionEvent.ACTION_POINTER_UP:
			int ip = event.getPointerId(index);
			activePointers.delete(ip);
			break;
		}

		return true;
	}

	@Override
	public boolean performClick()
	{
		if (hapticFeedback)
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		boolean result = super.performClick();
		
		// Only the directly drawn drawable is started, and only when animateOnClick is on.
		if (animateOnClick && usesDrawable)
			((Animatable2Compat)drawable).start();

		return result;
	}

	@Override
	public boolean performLongClick()
	{
		return super.performLongClick();
	}

	public void setAnimateOnClick(boolean animateOnClick)
	{
		this.animateOnClick = animateOnClick;
	}

	/**
	 * inColour is a colour resource id resolved through ContextCompat; 0 turns the blur off.
	 */
	public void setBlurColour(int inColour)
	{
		if (inColour == 0)
			blurred = false;
		else
		{
			blurred = true;
			blurColour = ContextCompat.getColor(getContext(), inColour);
		}
		updateBitmap();
		refreshState();
		invalidate();
	}

	@Override
	public void setEnabled(boolean inState)
	{
		// Setting the same state again does nothing.
		if (inState == enabled)
			return;

		enabled = inState;
		setPaintStatusColours(textPaint);
		updateBitmap();
		refreshState();
		invalidate();
	}

	public void setImage(int resource)
	{
		imageResId = resource;
		Drawable d = AppCompatResources.getDrawable(getContext(), imageResId);

		// Platform vector drawables are swapped for compat ones before setupDrawable picks the
		// drawing path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && d instanceof VectorDrawable)
		{
			d = VectorDrawableCompat.create(getResources(), imageResId, getContext().getTheme());
		}
		setupDrawable(d);
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	public void setImageColour(int fillColour)
	{
		setActiveColours(fillColour, fillColour);
	}

	public void setImageInactiveColour(int fillColour)
	{
		inactiveColour = ContextCompat.getColor(getContext(), fillColour);
		inactiveGradient = new LinearGradient(0, 0, 0, imageSize, inactiveColour, inactiveColour, Shader.TileMode.CLAMP);
		disabledGradient = new LinearGradient(0, 0, 0, imageSize,
				BitmapUtils.setAlpha(inactiveColour, 50), BitmapUtils.setAlpha(inactiveColour, 50), Shader.TileMode.CLAMP);
		updateBitmap();
		refreshState();
		invalidate();
	}

	public void setImageScale(int scale)
	{
		// The percentage becomes a factor, e.g. 50 gives 0.5, kept within 0.01..2.
		imageScale = (scale / 100f);

		if (imageScale > 2)
			imageScale = 2;
		else if (imageScale < 0.01f)
			imageScale = 0.01f;

		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	public void setImageViewPercentage(int percent)
	{
		if (percent > 100)
			imagePercent = 100;
		else if (percent < 0)
			imagePercent = 0;
		else
			imagePercent = percent;

		// Mirrors onMeasure using the current size, so a change takes effect without a new layout
		// pass.
		if (imagePercent == 100)
			maxSize = Math.min(getHeight(), getWidth());
		else
			maxSize = (getHeight() * imagePercent) / 100;
		innerSize = (getHeight() * (100 - imagePercent)) / 100;

		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	/**
	 * Values below 2 are ignored and nothing is redrawn; there is no upper limit here, unlike in
	 * init.
	 */
	public void setMaximumStateLevels(int levels)
	{
		if (levels >= 2)
		{
			maxStates = levels;
		}
	}

	/**
	 * Stored for onDraw, which rotates the canvas about the view's top-left corner instead of
	 * using the View's own rotation.
	 */
	@Override
	public void setRotation(float angle)
	{
		rotation = angle;
		invalidate();
	}

	public void setStateLevel(int newState)
	{
		// Out-of-range levels are ignored; a valid level also toggles the view on.
		if ((newState >= 0) && (newState <= maxStates - 1))
		{
			currentState = newState;
			stateLabel = (currentState + 1) + "/" + maxStates;
			pageLayout = new StaticLayout(stateLabel, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
			setToggled(true);
		}
	}

	public void setSupportLongPress(boolean supportLongPress)
	{
		this.supportLongPress = supportLongPress;
	}

	public void setText(int resource)
	{
		text = getContext().getString(resource);
		updateLayout();
		invalidate();
	}

	public void setTextColour(int fillColour)
	{
		activeTextColour = ContextCompat.getColor(getContext(), fillColour);
		setPaintStatusColours(textPaint);
		invalidate();
	}

	public synchronized void setToggled(boolean inState)
	{
		if (treatAsRegularButton)
		{
			invalidate();
			return;
		}

		// With two levels the level follows the flag, 1 for on and 0 for off; with more levels the
		// current level is kept.
		if (maxStates == 2)
		{
			if (inState)
			{
				currentState = 1;
			}
			else
			{
				currentState = 0;
			}
		}
		toggled = inState;

		setPaintStatusColours(textPaint);
		updateBitmap();
		refreshState();
		invalidate();
	}

	/**
	 * These mode setters refresh only the text layout; bitmaps and gradients follow at the next
	 * onSizeChanged.
	 */
	public void setTreatAsPicture(boolean state)
	{
		treatAsPicture = state;
		updateLayout();
		invalidate();
	}

	public void setTreatAsRegularButton(boolean value)
	{
		treatAsRegularButton = value;
		updateLayout();
		invalidate();
	}

	public void setTreatAsTextImage(boolean state)
	{
		treatAsTextImage = state;
		updateLayout();
		invalidate();
	}

	public interface ToggleListener
	{
		public void onToggled(ImageToggleView source, boolean toggled);
	}

	public void addListener(ToggleListener listener)
	{
		// Adding a listener that is already registered does nothing, so each one is notified once
		// per change.
		if (listeners.contains(listener))
		{
			return;
		}

		listeners.add(listener);
	}

	public int getCurrentStateLevel()
	{		
		return currentState;
	}
	
	public void setActiveColours(int start, int end)
	{
		activeColour = ContextCompat.getColor(getContext(), start);
		activeColourEnd = ContextCompat.getColor(getContext(), end);
		activeGradient = new LinearGradient(0, 0, 0, imageSize, activeColour, activeColourEnd, Shader.TileMode.CLAMP);
		updateBitmap();
		refreshState();
		invalidate();
	}

	public Drawable getDrawable()
	{
		// The view's own animated drawable is returned; otherwise a new drawable is loaded from
		// imageResId on every call.
		if (usesDrawable)
			return drawable;
		if (imageResId == 0)
			return null;
		if (Build.VERSION.SDK_INT >= 21)
			return ContextCompat.getDrawable(getContext(), imageResId);
		return AppCompatResources.getDrawable(getContext(), imageResId);
	}

	public boolean getToggleState()
	{
		return toggled;
	}

	public float getTouchX()
	{
		return touchX;
	}

	public float getTouchY()
	{
		return touchY;
	}

	/**
	 * View-local coordinates of the latest touch, readable through getTouchX and getTouchY; downX
	 * and downY keep the press point that a cancelled move restores.
	 */
	private float touchX = 0, touchY = 0;
	private float downX = 0, downY = 0;

	/**
	 * Canvas rotation in degrees, set through setRotation and rotationProperty.
	 */
	float rotation = 0;

	public void scaleRepeatedly(int repeats)
	{
		if (getVisibility() == VISIBLE)
		{
			startScaleRepeat(1500, 1.3f, repeats);
		}
	}

	public void pulseFade()
	{
		if (getVisibility() == VISIBLE)
		{
			startFade(1500, 0.5f, true);
		}
	}

	/**
	 * Each leg fades toward 0.1 over 2500 × 0.5 × 0.2 = 250 ms.
	 */
	public void fadeRepeatedly(int repeats)
	{
		if (getVisibility() == VISIBLE)
		{
			startFadeRepeat(2500, 0.1f, repeats);
		}
	}

	public void setText(String text)
	{
		this.text = text;
		updateLayout();
		// In text-image mode the text bitmap is redrawn right away, provided a size is already
		// known.
		if (treatAsTextImage && imageSize > 0)
		{
			sourceBitmap = BitmapUtils.textToBitmap(text, imageSize, imageSize, textPaint);
			updateBitmap();
		}
		invalidate();
	}

	private void refreshState()
	{
	}
}
