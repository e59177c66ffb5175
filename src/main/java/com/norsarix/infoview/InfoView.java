package com.norsarix.infoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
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

/**
 *  Displays an image with a value, its units and a title below it.
 *  <ul>
 *  <li><b>Trapped pointers</b> - the press is cancelled once no tracked pointer is inside the button.</li>
 *  <li><b>Cancellable clicks</b> - button clicks to be cancelled by moving outside the button.</li>
 *  <li><b>Longpress support</b> - pressed and longpressed modes.</li>
 *  <li><b>Debugging mode</b> - shows button layout dimensions.</li>
 *  </ul>
 */
@SuppressWarnings("unused")
public class InfoView extends View {

	//----------------------------------------------------------------------------------------------
	// FINAL FIELDS
	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

	//----------------------------------------------------------------------------------------------
	// ATTRIBUTE FIELDS
	// The font resource used for the text.
	int fontResId;
	private String title;
	private String value;
	private String units;
	private int imageResId;
	private int filterMode;
	// Determines the position of the image within the view.
	private int imageAlignment;
	// The padding added around the outside edge of the button image and around the text.
	int padding = 0;
	// The image drawable and the background drawable.
	private Drawable imageDrawable,
			backgroundDrawable;
	private Paint bitmapPaint,
			strokePaint,
			dashPaint;
	private boolean showDebugBounds = false,
			usesDrawable = false,
			hapticFeedback = false,
			lockedToggle = false,
			alphaOnly = false,
			stackedLayout = true,
			animated = true,
			longPressEnabled = false,
            animateOnClick = false;
	// The rotation applied to the image and the text.
	float rotationDegrees = 0;
	// The percentage the button shrinks by while pressed.
	private float pressShrink = 0;
	// The scale of the image within its slot, and the percentage of the height used by the image.
	private float imageScale,
			imageViewPercentage = 25F;
	// The percentage of the value area height used for the text.
	float textPercent;
	private long lastClickTime = 0;
	private int tapIntervalMs;
	// The italic styles of the text.
	boolean allItalic,
			unitsItalic,
			valueItalic,
			titleItalic;
	// Whether the InfoView is in the toggled state.
	private boolean toggled = false;
	// Adds a blurred halo of the blur colour around the image.
	private boolean blurEnabled = false;
	// The various colours of the view.
	private int activeColour = Color.GRAY,
			secondaryColour = Color.GRAY,
			textColour = Color.GRAY,
			inactiveColour = Color.GRAY,
			blurColour = 0;
	// Blur radius for the image.
	private float blurRadiusValue = 0;
	// The filters for altering the bitmap state.
	private Shader activeShader,
			inactiveShader,
			dimmedShader;
	// The text paints.
	private TextPaint unitsPaint,
			valuePaint,
			titlePaint;
	// The StaticLayout fields.
	private StaticLayout unitsLayout,
			valueLayout,
			titleLayout;
	// The size of the image on screen.
	int imageSize,
			// The size the bitmap is rendered at before it is padded to the image size.
			bitmapSize;
	// Whether the view is enabled.
	private boolean enabled = true;
	// Provides the grey scaling for alpha only mode.
	private ColorMatrixColorFilter greyFilter;
	// The image drawn on the view.
	private Bitmap sourceBitmap,
			renderedBitmap;
	// The width and height of the drawable at the last change.
	int drawableWidth,
			drawableHeight,
	// The size of the image slot.
	slotSize,
			// The left of the view content.
			contentLeft,
			// The right edge of the left column of text.
			leftColumnRight,
			// The right of the InfoView content.
			contentRight,
			// The left of the content of the right column of text.
			rightColumnLeft,
			// The top of the text block.
			blockTop,
			// The top of the title within the block.
			blockMiddle,
			// The bottom of the text block.
			blockBottom,
			// The width available for the content.
			contentWidth;
	// The x position of the image.
	int imageLeft = 0,
			// The y position of the image.
			imageTop = 0,
			// The left edge of the image slot.
			slotLeft = 0;
	// The height given to the image.
	int imageAreaSize,
			// The height of the text within the view
			textAreaHeight;
	// The height of the text on the screen, in pixels.
	float valueTextSize,
			unitsTextSize,
			titleTextSize;
	// The offset of the text block.
	float valueOffset,
			unitsOffset,
			titleOffset;
	// Whether the press was cancelled by moving outside the view.
	private boolean dragCancelled = false,
			// Whether the next dispatched click is a long click.
			longPressPending = false,
			// Whether a long press has happened during the current press.
			longPressed = false;
	// Whether the scale and alpha animations repeat.
	boolean scaleRepeating = false,
			alphaRepeating = false;
	// The view bounds at the start of the press.
	private Rect viewBounds;
	// A list of the pointers (fingers or mouse points) that are down.
	private SparseBooleanArray activePointers = new SparseBooleanArray();
	// Last recorded x and y position of the touch event.
	private float touchX = 0,
			touchY = 0,
	// The coordinates of the last action down.
	downX = 0,
			downY = 0;
	// The time when the first action down happened.
	private long touchDownTime = 0;
	// The available space for rendering the content.
	private final Rect contentRect = new Rect(),
			// The bounds of the title text.
			titleRect = new Rect(),
	// The bounds of the units text.
	unitsRect = new Rect(),
	// The bounds of the value text.
	valueRect = new Rect();
	// Animated properties of the view.
	final Property<InfoView, Float> scaleXProperty,
			scaleYProperty,
			alphaProperty;
	// The press and release animation.
	ObjectAnimator scaleAnimator;
	// The repeating scale and alpha animations.
	AnimatorSet scaleSet, alphaSet;
	// The onscreen density for rendering pixel sizes in px.
	private float density;

	//----------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	@SuppressWarnings("ConstantConditions")
	public InfoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The setter redraws after each animation frame. Scaling happens around the pivot chosen
		// in onSizeChanged.
		scaleXProperty = new Property<InfoView, Float>(float.class, "scaleX") {
			@Override
			public Float get(InfoView button) {
				return button.getScaleX();
			}

			@Override
			public void set(InfoView button, Float value) {
				button.setScaleX(value);
				invalidate();
			}
		};
		scaleYProperty = new Property<InfoView, Float>(float.class, "scaleY") {
			@Override
			public Float get(InfoView button) {
				return button.getScaleY();
			}

			@Override
			public void set(InfoView button, Float value) {
				button.setScaleY(value);
				invalidate();
			}
		};
		alphaProperty = new Property<InfoView, Float>(float.class, "alpha") {
			@Override
			public Float get(InfoView button) {
				return button.getAlpha();
			}

			@Override
			public void set(InfoView button, Float value) {
				// Clamped to 0..1, so 1.2 becomes 1 and -0.1 becomes 0.
				button.setAlpha(value <= 1 ? (value >= 0 ? value : 0) : 1);
				invalidate();
			}
		};

		// Attributes are read first because initialise clamps them and builds the paints from the
		// colours and flags just read.
		readAttributes(context, attrs);
		initialise();
	}

	//----------------------------------------------------------------------------------------------
	// PRIVATE METHODS

	/**
	 * Fades the view to the given alpha and back, unless an alpha animation is running.
	 * @param count How many times to run the fade; negative values count as 0.
	 */
	private void animateAlpha(final long duration, final float alpha, int count) {
		if (!animated || !enabled) return;
		// A running fade is left alone. Otherwise oldAlpha would be taken mid-fade and the view
		// would settle at that partial alpha.
		if (alphaSet != null && alphaSet.isRunning()) return;
		if (count < 0) count = 0;
		if (count > 0) alphaRepeating = true;
		final float oldAlpha = getAlpha();
		alphaSet = new AnimatorSet();
		// Each phase gets half the duration, and createAlphaAnimator then scales it by 0.2. So
		// 1500 ms gives two 150 ms phases, 300 ms per cycle.
		alphaSet.playSequentially(
				createAlphaAnimator((long) (duration * 0.5), alpha, new AccelerateDecelerateInterpolator()),
				createAlphaAnimator((long) (duration * 0.5), oldAlpha, new AccelerateDecelerateInterpolator()));
		final int finalCount = count;
		alphaSet.addListener(new AnimatorListenerAdapter() {
			// Starts at 1 because the first run is started below. A count of 0 or 1 runs once, and
			// 3 runs three times in all.
			int count = 1;
			@Override public void onAnimationEnd(Animator animation) {
				if (count < finalCount && alphaRepeating) {
					count++;
					alphaSet.start();
				}
			}
		});
		alphaSet.start();
	}

	/**
	 * Shrink button slightly when pressed.
	 *
	 * @param x
	 * 		The scale factor.
	 */
	private void animatePress(float x) {
		// Skipped while a pulse runs, so the press does not fight the pulse.
		if (!enabled || !animated) return;
		if (scaleSet != null && scaleSet.isRunning()) return;
		// Cancelling a running animator fires its end listener. A click carried by an earlier
		// release is therefore dispatched now, before the press animation starts.
		if (scaleAnimator != null && scaleAnimator.isRunning()) {
			scaleAnimator.cancel();
		}
		scaleAnimator = createScaleAnimator(25, x,
				new DecelerateInterpolator(2F));
		scaleAnimator.start();
	}

	/**
	 * Scale the button back to full size for release, and then make a click.
	 * @param performClick Whether to make a click or just offer animation.
	 */
	private void animateRelease(final boolean performClick) {
		// Without animation the click is dispatched at once.
		if (!animated) {
			dispatchClick(performClick);
			return;
		}
		// A running pulse is not interrupted, but the click still goes out.
		if (scaleSet != null && scaleSet.isRunning()) {
			dispatchClick(performClick);
			return;
		}
		// Cancelling the previous release fires its end listener, so its pending click goes out
		// before this animation replaces it.
		if (scaleAnimator != null && scaleAnimator.isRunning()) {
			scaleAnimator.cancel();
		}
		scaleAnimator = createScaleAnimator(25, 1F,
				new DecelerateInterpolator(2F));
		scaleAnimator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				dispatchClick(performClick);
			}
		});
		scaleAnimator.start();
	}

	/**
	 * Scales the view to the given scale and back, unless a scale animation is running.
	 * @param count How many times to run the scaling; negative values count as 0.
	 */
	private void animateScale(final long duration, final float scale, int count) {
		if (!animated || !enabled) return;
		// A running pulse is left alone, so oldScale is never read mid-pulse.
		if (scaleSet != null && scaleSet.isRunning()) return;
		if (count < 0) count = 0;
		if (count > 0) scaleRepeating = true;
		final float oldScale = getScaleX();
		scaleSet = new AnimatorSet();
		scaleSet.playSequentially(
				createScaleAnimator((long) (duration * 0.5), scale, new AccelerateDecelerateInterpolator()),
				createScaleAnimator((long) (duration * 0.5), oldScale, new AccelerateDecelerateInterpolator()));
		final int finalCount = count;
		scaleSet.addListener(new AnimatorListenerAdapter() {
			int count = 1;
			@Override public void onAnimationEnd(Animator animation) {
				if (count < finalCount && scaleRepeating) {
					count++;
					scaleSet.start();
				}
			}
		});
		scaleSet.start();
	}

	/**
	 * Use the rect computed during view sizing to determine the various positions
	 * of the text.
	 */
	private void updateLayout() {
		if (textAreaHeight <= 0 || getMeasuredWidth() <= 0) return;
		contentLeft = padding;
		// Lay out the text and units into the available rect.
		leftColumnRight = contentLeft + (contentWidth - padding - padding) * 3 / 5;
		rightColumnLeft = leftColumnRight + (contentWidth - padding - padding) / 20;
		contentRight = contentWidth + contentLeft;
		blockTop = slotSize + padding;
		// Value and units share the upper three quarters; the title gets the last quarter less
		// padding. A textAreaHeight of 80 with padding 2 gives blockMiddle = blockTop + 60 and
		// blockBottom = blockTop + 78.
		blockMiddle = blockTop + textAreaHeight * 3 / 4;
		blockBottom = blockTop + textAreaHeight - padding;

		// Each edge is kept at or past the one before it, so no rect gets a negative width or
		// height on a tiny view.
		if (leftColumnRight < contentLeft) {
			leftColumnRight = contentLeft;
		}
		if (rightColumnLeft < leftColumnRight) {
			rightColumnLeft = leftColumnRight;
		}
		if (contentRight < rightColumnLeft) {
			contentRight = rightColumnLeft;
		}
		if (blockMiddle < blockTop) {
			blockMiddle = blockTop;
		}
		if (blockBottom < blockMiddle) {
			blockBottom = blockMiddle;
		}
		// This holds while padding covers the rounding of the integer quarters. A textAreaHeight
		// of 81 with padding 0 gives 81 - 60 = 21 against 81 / 4 = 20 and throws; with padding 2
		// the band is 19.
		if (blockBottom - blockMiddle > textAreaHeight / 4) {
			throw new IllegalArgumentException("Title block is too big! " +
					(blockBottom - blockMiddle) + " > " +
					textAreaHeight / 4 + "\n" +
					"y3: " + blockBottom + " y2: " + blockMiddle);
		}
		contentRect.set(contentLeft, blockTop, contentRight, blockBottom);
		// Split the block into the value, units and title areas.
		if (!isBlank(title)) {
			valueRect.set(contentLeft, blockTop, leftColumnRight, blockMiddle);
            unitsRect.set(rightColumnLeft, blockTop, contentRight, blockMiddle);
			titleRect.set(contentLeft, blockMiddle, contentRight, blockBottom);
		} else {
			valueRect.set(contentLeft, blockTop, leftColumnRight, blockBottom);
            unitsRect.set(rightColumnLeft, blockTop, contentRight, blockBottom);
		}
		// Runs after the title split, so the value keeps the bottom chosen there while taking the
		// whole width.
		if (isBlank(units)) {
			valueRect.set(contentLeft, blockTop, contentRight, valueRect.bottom);
			unitsRect.setEmpty();
		}
		// The cast applies before halving. textPercent 80 on a 60 px high value rect gives (60 -
		// 48) / 2 = 6 px trimmed from the top and from the bottom.
		int textInset = (int) ((valueRect.bottom - valueRect.top) -
				(valueRect.bottom - valueRect.top) * textPercent / 100F) / 2;
		valueRect.top += textInset;
		valueRect.bottom -= textInset;
		if (!isBlank(units)) {
			unitsRect.top += textInset;
			unitsRect.bottom -= textInset;
		}
		unitsTextSize = BitmapUtils.fitTextSize(
				Paint.ANTI_ALIAS_FLAG,
				new Rect(),
				unitsRect,
				units,
				unitsPaint);
		valueTextSize = BitmapUtils.fitTextSize(
				Paint.ANTI_ALIAS_FLAG,
				new Rect(),
				valueRect,
				value,
				valuePaint);
		titleTextSize = BitmapUtils.fitTextSize(
				Paint.ANTI_ALIAS_FLAG,
				new Rect(),
				titleRect,
				title,
				titlePaint);
		// Now compute offsets required to display the text in the required area.
		if (isBlank(title)) {
			valueOffset = (blockBottom - blockTop - valueTextSize) / 2F;
		} else {
			valueOffset = (blockMiddle - blockTop - valueTextSize) / 2F;
			titleOffset = (blockBottom - blockMiddle - titleTextSize) / 2F;
		}
		if (stackedLayout) {
			if (isBlank(value)) {
				if (isBlank(title)) {
					unitsOffset = blockBottom - blockTop - unitsTextSize;
				} else {
					unitsOffset = blockMiddle - blockTop - unitsTextSize;
				}
			} else {
				// Aligns the bottom of the units with the bottom of the value. valueOffset 10,
				// valueTextSize 40 and unitsTextSize 15 give unitsOffset 35, so both end 50 px
				// below blockTop.
				unitsOffset = (valueOffset + valueTextSize) - unitsTextSize;
			}
		} else {
			if (isBlank(title)) {
				// Side by side, the units are centred in the same band as the value.
				unitsOffset = (blockBottom - blockTop - unitsTextSize) / 2F;
			} else {
				unitsOffset = (blockMiddle - blockTop - unitsTextSize) / 2F;
			}
		}
		// Capture the sizes required to fit the available areas.
		unitsPaint.setTextSize(unitsTextSize);
		// Sizes are set on the paints before the StaticLayouts are built, since a layout measures
		// its text with the paint as it is at construction.
		valuePaint.setTextSize(valueTextSize);
		titlePaint.setTextSize(titleTextSize);
		// If the value has no units to display, expand the value textview to
		// cover all available space.
		if (isBlank(units)) {
			valueLayout = new StaticLayout(
					value,
					valuePaint,
					contentRight - contentLeft,
					Layout.Alignment.ALIGN_CENTER,
					1F,
					0F,
					false);
		} else {
			valueLayout = new StaticLayout(
					value,
					valuePaint,
					leftColumnRight - contentLeft,
					Layout.Alignment.ALIGN_CENTER,
					1F,
					0F,
					false);
		}
		// Lay out the units.
		unitsLayout = new StaticLayout(
				units,
				unitsPaint,
				contentRight - rightColumnLeft,
				Layout.Alignment.ALIGN_CENTER,
				1F,
				0F,
				false);
		// Lay out the title.
		titleLayout = new StaticLayout(
				title,
				titlePaint,
				contentRight - contentLeft,
				Layout.Alignment.ALIGN_CENTER,
				1F,
				0F,
				false);
	}

	/**
	 *  Forgets all tracked pointers.
	 */
	private void clearPointers() {
		activePointers.clear();
	}

	/**
	 * Set the button state correctly.
	 */
	private void initialise() {
		enabled = true;
		// toggled is fixed before the text paints are created, since setPaintStatusColours picks
		// the colour from enabled and toggled.
		if (lockedToggle) toggled = true;
		// Draw in software.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Clamp the configured values.
		imageScale = imageScale <= 2F ? (imageScale >= .01F ? imageScale : .01F) : 2F;
		blurRadiusValue = blurRadiusValue <= 25F ? (blurRadiusValue >= 0F ? blurRadiusValue : 0F) : 25F;
		imageViewPercentage = imageViewPercentage <= 100F ? (imageViewPercentage >= 0F ? imageViewPercentage : 0F) : 100F;
		textPercent = textPercent <= 100F ? (textPercent >= 0F ? textPercent : 0F) : 100F;
		// A fully transparent blur colour sets the radius to 0.
		if (BitmapUtils.getAlpha(blurColour) == 0) {
			blurRadiusValue = 0F;
		}
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		strokePaint.setColor(inactiveColour);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1F);
		dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// The dashed debug outline uses a quarter of the inactive alpha; an opaque colour gives
		// alpha 63.
		int dashPaintColour = Color.argb(
				(int) (Color.alpha(inactiveColour) * .25F),
				Color.red(inactiveColour),
				Color.green(inactiveColour),
				Color.blue(inactiveColour));
		dashPaint.setColor(dashPaintColour);
		dashPaint.setStrokeCap(Paint.Cap.ROUND);
		dashPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Dashes of 5 px drawn and 5 px skipped.
		dashPaint.setPathEffect(new DashPathEffect(new float[] {5,5}, 0));
		dashPaint.setStrokeWidth(1.5F);
		// Text paints for the units, value and title.
		unitsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		setPaintStatusColours(unitsPaint);
		valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		setPaintStatusColours(valuePaint);
		titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		setPaintStatusColours(titlePaint);
		// Edit mode skips font loading. A font that cannot be found leaves the paints on the
		// default typeface.
		try {
			if (!this.isInEditMode()) {
				Typeface typeFont = ResourcesCompat.getFont(getContext(), fontResId);
				if (allItalic) {
					unitsPaint.setTypeface(Typeface.create(typeFont, Typeface.ITALIC));
					valuePaint.setTypeface(Typeface.create(typeFont, Typeface.ITALIC));
					titlePaint.setTypeface(Typeface.create(typeFont, Typeface.ITALIC));
				} else {
					if (unitsItalic) {
						unitsPaint.setTypeface(Typeface.create(typeFont, Typeface.ITALIC));
					} else {
						unitsPaint.setTypeface(Typeface.create(typeFont, Typeface.NORMAL));
					}
					if (valueItalic) {
						valuePaint.setTypeface(Typeface.create(typeFont, Typeface.ITALIC));
					} else {
						valuePaint.setTypeface(Typeface.create(typeFont, Typeface.NORMAL));
					}
					if (titleItalic) {
						titlePaint.setTypeface(Typeface.create(typeFont, Typeface.ITALIC));
					} else {
						titlePaint.setTypeface(Typeface.create(typeFont, Typeface.NORMAL));
					}
				}
			}
		} catch (Resources.NotFoundException ignored) {}
		density = getContext().getResources().getDisplayMetrics().density;
		// 2 dp in pixels, truncated, so density 2.75 gives 5.
		padding = (int) (density * 2);
		setBackground(backgroundDrawable);
		if (alphaOnly) {
			greyFilter = new ColorMatrixColorFilter(
					BitmapUtils.grayscaleMatrix());
		}
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	}

	/**
	 * Dispatches a long click, or toggles the state and dispatches a click. Clicks that
	 * come sooner than the tap interval after the previous one are ignored.
	 * @param force Whether to dispatch at all.
	 */
	private void dispatchClick(boolean force) {
		if (!force)  return;
		// A click within tapIntervalMs of the previous attempt is dropped. A long click is
		// dispatched without toggling.
		if (SystemClock.elapsedRealtime() - lastClickTime > tapIntervalMs) {
			if (longPressPending) {
				performLongClick();
			} else {
				toggleState();
				performClick();
			}
		}
		// lastClickTime is updated even when a click is dropped, so a run of taps keeps pushing
		// the window forward. With a 250 ms interval, taps 200 ms apart dispatch only the first
		// click.
		lastClickTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Read XML attributes and assign fields.
	 *
	 * @param context
	 * 		The context.
	 * @param attrs
	 * 		The attributes.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray attrsArray = context.obtainStyledAttributes(
				attrs,
				R.styleable.InfoView, 0, 0);
		// Get the text for the button.
		title = attrsArray.getString(R.styleable.InfoView_title);
		// Missing strings become empty, so equals, isBlank and StaticLayout never get null from
		// the attributes.
		if (title == null) {
			title = "";
		}
		units = attrsArray.getString(R.styleable.InfoView_units);
		if (units == null) {
			units = "";
		}
		value = attrsArray.getString(R.styleable.InfoView_value);
		if (value == null) {
			value = "";
		}
		// Get the image resource.
		imageResId = attrsArray.getResourceId(R.styleable.InfoView_image, 0);
		// Support vector drawables and animated vector drawables.
		if (imageResId != 0) {
			if (Build.VERSION.SDK_INT >= 21) {
				// If top level drawable is an AnimatedVectorDrawable, we'll wrap
				// it with its support compat version and cache that copy so
				// that we can return it for getDrawable() calls.
				Drawable drawable = ContextCompat.getDrawable(context, imageResId);
				if (drawable instanceof AnimatedVectorDrawable) {
					imageDrawable = AnimatedVectorDrawableCompat.create(context, imageResId);
					usesDrawable = true;
				} else if (drawable instanceof AnimatedVectorDrawableCompat) {
					usesDrawable = true;
					imageDrawable = drawable;
				}
			}
			if (usesDrawable && imageDrawable != null) {
				imageDrawable.setCallback(this);
				if (imageDrawable.isStateful()) {
					int[] drawableState = getDrawableState();
					imageDrawable.setState(drawableState);
				}
			}
		}
		blurEnabled = attrsArray.getBoolean(R.styleable.InfoView_blurEnabled, false);
		showDebugBounds = attrsArray.getBoolean(R.styleable.InfoView_showDebugBounds, false);
		animated = attrsArray.getBoolean(R.styleable.InfoView_animated, true);
		alphaOnly = attrsArray.getBoolean(R.styleable.InfoView_alphaOnly, false);
		longPressEnabled = attrsArray.getBoolean(R.styleable.InfoView_longPressEnabled, false);
		lockedToggle = attrsArray.getBoolean(R.styleable.InfoView_lockedToggle, false);
		stackedLayout = attrsArray.getBoolean(R.styleable.InfoView_stackedLayout, false);
		filterMode = attrsArray.getInt(R.styleable.InfoView_filterMode, 5);
		// Get the font.
		fontResId = attrsArray.getResourceId(R.styleable.InfoView_font, 0);
		// Get text italics.
		titleItalic = attrsArray.getBoolean(R.styleable.InfoView_titleItalic, false);
		unitsItalic = attrsArray.getBoolean(R.styleable.InfoView_unitsItalic, false);
		valueItalic = attrsArray.getBoolean(R.styleable.InfoView_valueItalic, false);
		allItalic = attrsArray.getBoolean(R.styleable.InfoView_allItalic, false);
		// Defines where the InfoView drawable is located on the view.
		imageAlignment = attrsArray.getInt(R.styleable.InfoView_imageAlignment, 1);
		// The percentage of the height used for the image, the remainder goes to the
		// text.
		imageViewPercentage = attrsArray.getFloat(R.styleable.InfoView_imageViewPercentage, imageViewPercentage);
		// The percentage of the value area height used for the text.
		textPercent = attrsArray.getFloat(R.styleable.InfoView_textPercent, 100);
		// The InfoView background, defaults to none.
		backgroundDrawable = attrsArray.getDrawable(R.styleable.InfoView_background);
		// Get the button colours.
		activeColour = attrsArray.getColor(R.styleable.InfoView_activeColour, activeColour);
		// Defaults chain: secondary falls back to active and text to secondary, so these reads
		// must stay in this order.
		secondaryColour = attrsArray.getColor(R.styleable.InfoView_secondaryColour, activeColour);
		textColour = attrsArray.getColor(R.styleable.InfoView_textColour, secondaryColour);
		inactiveColour = attrsArray.getColor(R.styleable.InfoView_inactiveColour, inactiveColour);
		// The blur settings.
		blurColour = attrsArray.getColor(R.styleable.InfoView_blurColour, blurColour);
		blurRadiusValue = attrsArray.getFloat(R.styleable.InfoView_blurRadius, blurRadiusValue);
		// Determines the size of the image relative to its slot; defaults to
		// the full slot.
		imageScale = attrsArray.getFloat(R.styleable.InfoView_imageScale, 1F);
		// The minimum interval in ms between two clicks.
		tapIntervalMs = attrsArray.getInt(R.styleable.InfoView_tapInterval, 250);
		// The amount of the button to shrink during a button press for visual
		// feedback. Defined as a percentage which is used to calculate a value between
		// 1.0 and 0.0
		pressShrink = attrsArray.getFloat(R.styleable.InfoView_pressShrink, 5F);
		// Whether to provide haptic feedback on clicks.
		hapticFeedback = attrsArray.getBoolean(R.styleable.InfoView_hapticFeedback, false);
		// Allow click events.
		setClickable(attrsArray.getBoolean(R.styleable.InfoView_clickable, true));
		// The array must not be read after recycle.
		attrsArray.recycle();
		// The enabled state is saved and restored with the instance state.
		setSaveEnabled(true);
	}

	/**
	 * Returns true if the string is null, empty or only whitespace.
	 * @param str to be examined
	 * @return true if str is null, empty or only whitespace
	 */
	public static boolean isBlank(CharSequence str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if the x,y position, offset by the view's position, is within the passed rect.
	 *
	 * @param rect
	 * 		Test against this rect.
	 * @param x
	 * 		The x position in local coordinates.
	 * @param y
	 * 		the y position in local coordinates.
	 * @return true if x,y is inside the rect.
	 */
	private boolean isTouchInside(Rect rect, float x, float y) {
		return rect.contains(Math.round(getX() + x), Math.round(getY() + y));
	}

    /**
     * Applies the colour filter, or in alpha only mode the alpha, for the
     * current state to the drawable.
     */
    private void applyColourFilter() {
		if (imageDrawable == null) return;
		if (alphaOnly) {
			// Alpha 50 of 255 dims the untoggled image. When disabled in alpha only mode, the
			// alpha is left as it was.
			if (enabled) {
				if (toggled) {
					imageDrawable.setAlpha(255);
				} else {
					imageDrawable.setAlpha(50);
				}
			}
		} else {
			if (lockedToggle) {
				if (enabled) {
					// mutate keeps the filter off other drawables loaded from the same resource.
					imageDrawable.mutate().setColorFilter(activeColour, BitmapUtils.toPorterDuffMode(filterMode));
				} else {
					imageDrawable.mutate().setColorFilter(BitmapUtils.setAlpha(inactiveColour, 50), BitmapUtils.toPorterDuffMode(filterMode));
				}
			} else {
				if (!enabled) {
					imageDrawable.mutate().setColorFilter(BitmapUtils.setAlpha(inactiveColour, 50), BitmapUtils.toPorterDuffMode(filterMode));
				} else {
					if (toggled) {
						imageDrawable.mutate().setColorFilter(activeColour, BitmapUtils.toPorterDuffMode(filterMode));
					} else {
						imageDrawable.mutate().setColorFilter(inactiveColour, BitmapUtils.toPorterDuffMode(filterMode));
					}
				}
			}
		}
	}

	/**
	 * Apply the required shader to the bitmap if it is being used.
	 */
	private void updateBitmap() {
		if (sourceBitmap == null) return;
		if (this.imageSize <= 0) return;
		// If only an alpha change is required, recopy the bitmap with a
		// greater or lesser alpha value.
		if (alphaOnly) {
			if (enabled) {
				if (toggled) {
					// Toggled and enabled shows the source bitmap itself.
					renderedBitmap = sourceBitmap;
				} else {
					renderedBitmap = BitmapUtils.copyWithAlpha(sourceBitmap, 50);
				}
			} else {
				renderedBitmap = BitmapUtils.applyColorFilter(sourceBitmap, greyFilter);
			}
		} else {
			// A locked toggle is always shown as active.
			if (lockedToggle) {
				if (enabled) {
					renderedBitmap = BitmapUtils.applyShader(sourceBitmap, activeShader, BitmapUtils.toPorterDuffMode(filterMode));
					// Add the blur halo if required.
					if (blurEnabled) {
						// Added after the shader, so the halo wraps the coloured image within the
						// full image box.
						renderedBitmap = BitmapUtils.addBlurShadow(
								renderedBitmap,
								imageSize,
								imageSize,
								blurRadiusValue,
								blurColour);
					}
				} else {
					renderedBitmap = BitmapUtils.applyShader(sourceBitmap, dimmedShader, BitmapUtils.toPorterDuffMode(filterMode));
				}
			} else {
				// If only a colour change is required, just apply colour based
				// on state.
				if (!enabled) {
					renderedBitmap = BitmapUtils.applyShader(sourceBitmap, dimmedShader, BitmapUtils.toPorterDuffMode(filterMode));
				} else {
					if (toggled) {
						renderedBitmap = BitmapUtils.applyShader(sourceBitmap, activeShader, BitmapUtils.toPorterDuffMode(filterMode));
						// Add the blur halo if required.
						if (blurEnabled) {
							renderedBitmap = BitmapUtils.addBlurShadow(
									renderedBitmap,
									imageSize,
									imageSize,
									blurRadiusValue,
									blurColour);
						}
					} else {
						renderedBitmap = BitmapUtils.applyShader(sourceBitmap, inactiveShader, BitmapUtils.toPorterDuffMode(filterMode));
					}
				}
			}
		}
	}

	/**
	 * Used to create an X,Y scale Animator.
	 */
	private ObjectAnimator createScaleAnimator(final long duration, final float scale, TimeInterpolator interpolator) {
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
				PropertyValuesHolder.ofFloat(scaleXProperty, scale),
				PropertyValuesHolder.ofFloat(scaleYProperty, scale));
		animator.setInterpolator(interpolator);
		// Durations are cut to a fifth. The press and release value of 25 becomes 5 ms, and a 750
		// ms pulse phase becomes 150 ms.
		animator.setDuration((long) (duration * 0.2));
		return animator;
	}

	/**
	 * Used to create an alpha Animator.
	 */
	private ObjectAnimator createAlphaAnimator(final long duration, final float alpha, TimeInterpolator interpolator) {
		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
				PropertyValuesHolder.ofFloat(alphaProperty, alpha));
		animator.setInterpolator(interpolator);
		animator.setDuration((long) (duration * 0.2));
		return animator;
	}

	/**
	 * Set the correct status colours on the TextPaints.
	 * @param paint needed to draw correct colours.
	 */
	private void setPaintStatusColours(Paint paint) {
		if (!enabled) {
			paint.setColor(BitmapUtils.setAlpha(inactiveColour, 50));
		} else {
			if (toggled) {
				paint.setColor(textColour);
			} else {
				paint.setColor(inactiveColour);
			}
		}
	}

	/**
	 * Initialises a drawable by correctly capturing the required parameters.
	 */
	private void setupDrawable(Drawable drawable) {
		if (Build.VERSION.SDK_INT >= 21) {
			// If top level drawable is an AnimatedVectorDrawable, we'll wrap
			// it, otherwise keep the drawable as given.
			usesDrawable = false;
			if (drawable instanceof AnimatedVectorDrawable) {
				imageDrawable = AnimatedVectorDrawableCompat.create(getContext(), imageResId);
				usesDrawable = true;
			} else if (drawable instanceof AnimatedVectorDrawableCompat) {
				usesDrawable = true;
				imageDrawable = drawable;
			}
		}
		// If drawable was parsed, set callback, otherwise ignore this resource id
		// and fall back to bitmap resource id.
		if (usesDrawable) {
			if (imageDrawable != null) {
				// The callback is detached and earlier frames are unscheduled before the drawable
				// is attached again.
				imageDrawable.setCallback(null);
				unscheduleDrawable(imageDrawable);
				imageDrawable.setCallback(this);
				if (imageDrawable.isStateful()) {
					int[] drawableState = getDrawableState();
					imageDrawable.setState(drawableState);
				}
			}
		} else {
			if (imageDrawable != null) {
				imageDrawable.setCallback(null);
				unscheduleDrawable(imageDrawable);
			}
			usesDrawable = false;
			imageDrawable = null;
		}
		// Before the first measure there are no sizes to lay out against.
		if (this.getMeasuredWidth() <= 0 || this.getMeasuredHeight() <= 0) {
			return;
		}
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	/**
	 * Flips the toggle state unless it is locked, updates the units text colour
	 * and redraws the image.
	 */
	private synchronized void toggleState() {
		// Unlocked mode should update the state on the UI.
		if (toggled) {
			if (!lockedToggle) {
				toggled = false;
				unitsPaint.setColor(inactiveColour);
			}
		} else {
			if (!lockedToggle) {
				toggled = true;
				unitsPaint.setColor(textColour);
			}
		}
		updateBitmap();
		applyColourFilter();
		invalidate();
	}

	//----------------------------------------------------------------------------------------------
	// OVERRIDE
	/**
	 * Updates the drawable bounds when its intrinsic size changes, and redraws.
	 *
	 * @see View#invalidate()
	 */
	@Override public void invalidateDrawable(Drawable drawable) {
		// Bounds are reset only when the intrinsic size changes. Any invalidation from the image
		// still redraws the view.
		if (drawable == imageDrawable) {
			// Update the image bounds if the Drawable has changed size.
			int iw = drawable.getIntrinsicWidth(),
					ih = drawable.getIntrinsicHeight();
			if (iw != drawableWidth || ih != drawableHeight) {
				drawableWidth = iw;
				drawableHeight = ih;
				imageDrawable.setBounds(imageLeft, imageTop, imageLeft + imageSize, imageTop + imageSize);
			}
			invalidate();
		} else super.invalidateDrawable(drawable);
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draw Debugging stuff.
		if (isInEditMode() || showDebugBounds) {
			canvas.drawRect(0, 0, getMeasuredWidth() - 1, getMeasuredHeight() - 1, strokePaint);
			canvas.drawRect(imageLeft, imageTop, imageLeft + imageSize, imageTop + imageSize, strokePaint);
			canvas.drawRect(slotLeft, imageTop, slotLeft + slotSize, slotSize, dashPaint);
			if (textAreaHeight > 0) {
				canvas.drawRect(valueRect, dashPaint);
                canvas.drawRect(unitsRect, dashPaint);
                canvas.drawRect(titleRect, dashPaint);
			}
		}
		// Draw the bitmap, already prepared.
		canvas.save();
		// Rotation is about the canvas origin, the top-left corner of the view, not the pivot used
		// for scaling.
		canvas.rotate(rotationDegrees);
		if (!usesDrawable) {
			if (renderedBitmap != null)
				canvas.drawBitmap(
						renderedBitmap,
						imageLeft,
						imageTop, bitmapPaint);
		} else if (imageDrawable != null) {
			imageDrawable.draw(canvas);
		}
		canvas.restore();
		if (isInEditMode()) {
			canvas.drawRect(contentLeft, blockTop, leftColumnRight, blockMiddle, strokePaint);
			canvas.drawRect(rightColumnLeft, blockTop, contentRight, blockMiddle, strokePaint);
			canvas.drawRect(contentLeft, blockMiddle, contentRight, blockBottom, strokePaint);
		}
		if (textAreaHeight <= 0) return;
		// Draw the text components.
		canvas.save();
		canvas.rotate(rotationDegrees);
		if (!isBlank(value)) {
			// Each translate is undone so the next piece starts from the block origin again. The
			// title is drawn last, and the restore undoes its translate.
			canvas.translate(contentLeft, blockTop + valueOffset);
			valueLayout.draw(canvas);
			canvas.translate(-contentLeft, -blockTop - valueOffset);
		}
		if (!isBlank(units)) {
			canvas.translate(rightColumnLeft, blockTop + unitsOffset);
			unitsLayout.draw(canvas);
			canvas.translate(-rightColumnLeft, -blockTop - unitsOffset);
		}
		if (!isBlank(title)) {
			canvas.translate(contentLeft, blockMiddle + titleOffset);
			titleLayout.draw(canvas);
		}
		canvas.restore();
	}

	/**
	 * Splits the height between the image and the text.
	 *
	 * @see View#onMeasure
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec),
				measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (imageResId != 0 && imageViewPercentage > 0) {
			if (imageViewPercentage == 100) {
				imageAreaSize = Math.min(measuredHeight, measuredWidth);
			} else {
				// Spec sizes are used as given, whatever the mode. A height of 200 at 25% gives
				// imageAreaSize 50 and textAreaHeight 150. At 100% the image takes the smaller
				// side; without an image, all the height goes to the text.
				imageAreaSize = (int) ((measuredHeight * imageViewPercentage) / 100);
			}
            textAreaHeight = (int) (measuredHeight * (100 - imageViewPercentage) / 100F);
        } else {
			imageAreaSize = 0;
            textAreaHeight = measuredHeight;
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override protected void onRestoreInstanceState(Parcelable state) {
		// The state must be the SavedEnabledState built by onSaveInstanceState; any other
		// Parcelable fails the cast.
		SavedEnabledState sayedState = (SavedEnabledState) state;
		super.onRestoreInstanceState(sayedState.getSuperState());
		enabled = sayedState.getEnabled();
	}

	@Override protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		return new SavedEnabledState(
				superState,
				enabled);
	}

	/**
	 * The view has been sized, calculate all required sizes.
	 *
	 * @see View#onSizeChanged
	 */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 && h == 0) {
			return; // Nothing to do.
		}
		// Compute the size that will fit the available space correctly.
		imageSize = Math.min(w, imageAreaSize);
		slotSize = imageSize;
		// Now compensate for the scaling factor.
        imageSize = (int) (imageSize * imageScale);
        imageSize = Math.min(w, imageSize);
        contentWidth = w - padding - padding;
        if (contentWidth < 0) {
            contentWidth = 0;
        }
        // Create shaders that run from the active colour at the top to the
		// secondary colour at the bottom, and plain inactive ones.
		if (imageResId != 0 && imageSize > 0) {
		    // Recalculate Shaders only if the height changed and not in alpha only mode.
			if (h != oldh && !alphaOnly) {
				activeShader = new LinearGradient(
						0,
						0,
						0,
						imageSize,
						activeColour,
						secondaryColour,
						Shader.TileMode.CLAMP);
				inactiveShader = new LinearGradient(
						0,
						0,
						0,
						imageSize,
						inactiveColour,
						inactiveColour,
						Shader.TileMode.CLAMP);
				dimmedShader = new LinearGradient(
						0,
						0,
						0,
						imageSize,
                        BitmapUtils.setAlpha(inactiveColour, 50),
                        BitmapUtils.setAlpha(inactiveColour, 50),
						Shader.TileMode.CLAMP);
			}
			// When rendering an image with a glow, the glow will make the
			// image drawn larger than the desired image size. Scale by 3/4
			// to compensate.
			if (blurEnabled) {
				// The glow draws beyond the bitmap, so the image is rendered smaller and padded
				// back. imageSize 40 gives bitmapSize 30, padded to 40.
				bitmapSize = (int) (imageSize * .75);
			} else {
				bitmapSize = imageSize;
			}
		}
		// Now compute the positions of the image slot (slotLeft) and the image
		// (imageLeft).
		switch (imageAlignment) {
			// 0 puts the slot left, 1 centres it and 2 puts it right; any other value keeps the
			// previous positions. The horizontal pivot sits at the slot centre, so press and pulse
			// scaling close toward the image.
			case 0:
				slotLeft = padding;
				imageLeft = padding;
				setPivotX(slotLeft + slotSize / 2F);
				setPivotY(h / 2F);
				break;
			case 1:
				slotLeft = (w - slotSize) / 2;
				imageLeft = (w - imageSize) / 2;
				setPivotX(w / 2F);
				setPivotY(h / 2F);
				break;
			case 2:
				slotLeft = w - slotSize - padding;
				imageLeft = w - imageSize - padding;
				setPivotX(slotLeft + slotSize / 2F);
				setPivotY(h / 2F);
				break;
		}
		// Center image vertically if required.
		if (imageScale != 1) {
			// Recomputed only when the scale is not 1; at scale 1 imageTop keeps its previous
			// value, which starts at 0. Slot 50 with image 40 gives 5, and image 100 gives -25,
			// centring the larger image on the slot.
			imageTop = (slotSize - imageSize) / 2;
		}
		// If the drawable was parsed successfully, set bounds.
		if (usesDrawable) {
			if (slotSize > 0) {
				imageDrawable.setBounds(imageLeft, imageTop, imageLeft + imageSize, imageTop + imageSize);
				applyColourFilter();
			}
		} else {
			// Fall back to bitmap resource otherwise
			if (imageResId != 0 && imageSize > 0 && bitmapSize > 0) {
				// Rendered at bitmapSize, then padded to imageSize, so a halo has room inside the
				// image box.
				sourceBitmap = BitmapUtils.drawableToBitmap(
						getContext(),
						imageResId,
						bitmapSize,
						bitmapSize);
				sourceBitmap = BitmapUtils.padBitmap(
						sourceBitmap,
						imageSize,
						imageSize);
				updateBitmap();
			}
		}
		// Runs last because it uses slotSize and contentWidth set above.
		updateLayout();
	}

	/**
	 * Responsible for tracking pointer movement and cancelling any scrolls or
	 * draws.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isClickable()) return false;
		if (!enabled) return false;
		// While a press is cancelled or has long-pressed, every event but ACTION_UP is refused, so
		// the rest of the gesture cannot click again. ACTION_UP clears both flags.
		if ((dragCancelled && ev.getActionMasked() != MotionEvent.ACTION_UP) ||
				(longPressed && ev.getActionMasked() != MotionEvent.ACTION_UP))
			return false;
		// Respond to multi-touch events.
		final int action = ev.getActionIndex(), actionType = ev.getActionMasked();
		switch (actionType) {
			// Start tracking the press.
			case MotionEvent.ACTION_DOWN:
				clearPointers();
				// Begin the view display and set up the longpress detector if
				// enabled.
				longPressed = false;
				dragCancelled = false;
				touchDownTime = ev.getEventTime();
				// Bounds are taken in parent coordinates at the down event. isTouchInside shifts
				// each local touch point by getX and getY to match.
				viewBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
				activePointers.put(ev.getPointerId(0), true);
				downX = ev.getX(action);
				downY = ev.getY(action);
				touchX = downX;
				touchY = downY;
				// pressShrink is a percentage; the default 5 scales the view to 0.95 while
				// pressed.
				animatePress(1F - pressShrink / 100F);
				break;
			// For a move event, check if the finger is outside the view
			// boundaries.
			case MotionEvent.ACTION_MOVE:
				boolean isTouched = false;
				int pointerCount = ev.getPointerCount();
				for (int i = 0; i < pointerCount; i++) {
					int id = ev.getPointerId(i);
					if (activePointers.get(id)) {
						// The press survives while any tracked pointer is inside the bounds. It is
						// cancelled only when none is.
						if (isTouchInside(viewBounds, ev.getX(i), ev.getY(i)))
							isTouched = true;
					}
				}
				if (!isTouched) {
					dragCancelled = true;
					longPressPending = false;
					animateRelease(false);
					touchX = downX;
					touchY = downY;
					return false;
				}
				touchX = ev.getX(ev.getActionIndex());
				touchY = ev.getY(ev.getActionIndex());
				// Long press time is measured from the down event and checked only when a move
				// event arrives. The release it starts ends in a long click, through
				// longPressPending.
				if (longPressEnabled && ev.getEventTime() - touchDownTime >= ViewConfiguration.getLongPressTimeout()) {
					longPressed = true;
					dragCancelled = false;
					longPressPending = true;
					animateRelease(true);
					return false;
				}
				break;
			// On release, click unless the press was cancelled or has already
			// been handled as a long press.
			case MotionEvent.ACTION_UP:
				clearPointers();
				if (!longPressed) {
					if (!dragCancelled) {
						animateRelease(true);
						touchX = ev.getX(action);
						touchY = ev.getY(action);
					}
					dragCancelled = false;
					// When animated, dispatchClick runs only at the end of the release animation
					// and reads longPressPending then. Clearing it here, after the animation has
					// started, still makes this press a plain click.
					longPressPending = false;
				}
				longPressed = false;
				break;
			// Track the additional pointer.
			case MotionEvent.ACTION_POINTER_DOWN:
				int pointerId = ev.getPointerId(action);
				activePointers.put(pointerId, true);
				break;
			// Remove trapped pointers.
			case MotionEvent.ACTION_POINTER_UP:
				pointerId = ev.getPointerId(action);
				activePointers.delete(pointerId);
				break;
			case MotionEvent.ACTION_CANCEL:
				clearPointers();
				if (!longPressed) {
					animateRelease(false);
					longPressPending = false;
				}
				longPressed = false;
				break;
		}
		// Returning true keeps this view the target of the rest of the gesture.
		return true;
	}

	@Override public boolean performClick() {
		if (hapticFeedback) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		boolean clicked = super.performClick();
		if (animateOnClick && usesDrawable) {
			((Animatable2Compat) imageDrawable).start();
		}
		return clicked;
	}

	@Override public boolean performLongClick() {
		return super.performLongClick();
	}

	/**
	 * A parcelable class to save the enabled state of the button at save
	 * state time, restored in onRestoreInstanceState().
	 */
	static protected class SavedEnabledState extends BaseSavedState {
		/**
		 * Creates the saved state with the enabled flag.
		 *
		 * @param e
		 * 		The enabled state.
		 */
		private SavedEnabledState(Parcelable superState, boolean e) {
			super(superState);
			enabled = e;
		}

		@Override
		public void writeToParcel(Parcel destionation, int flags) {
			super.writeToParcel(destionation, flags);
			// Written as a one-element array. The parcel constructor reads back exactly one
			// element, so both sides must change together.
			destionation.writeBooleanArray(new boolean[] {enabled });
		}

		/**
		 * Required to restore the button enabled state.
		 *
		 * @return True if the button is enabled.
		 */
		public boolean getEnabled() {
			return enabled;
		}

		/**
		 * Build the parcel as a private constructor, called by the public static
		 * CREATOR variable.
		 *
		 * @param in
		 * 		The parcel containing the enabled value.
		 */
		@SuppressWarnings("RedundantArrayCreation")
		private SavedEnabledState(Parcel in) {
			super(in);
			boolean[] e = new boolean[1];
			in.readBooleanArray(e);
			enabled = e[0];
		}

		/**
		 * Static Parcelable.Creator object to create new instances.
		 */
		public static final Parcelable.Creator<SavedEnabledState> CREATOR = new Parcelable.Creator<SavedEnabledState>() {
			@Override public SavedEnabledState createFromParcel(Parcel in) {
				return new SavedEnabledState(in);
			}

			@Override public SavedEnabledState[] newArray(int size) {
				return new SavedEnabledState[size];
			}
		};

		// Supporting saved state.
		private final boolean enabled;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// User Accessible methods

	/**
	 * Gets the backing Drawable object. 
	 *
	 * @return the backing Drawable object
	 */
	public Drawable getDrawable() {
		// With no parsed drawable, a new drawable is loaded from the resource on each call.
		return usesDrawable ? imageDrawable : ((imageResId != 0) ? BitmapUtils.getDrawable(this.getContext(), imageResId) : null);
	}

	/**
	 * Get the toggle state of the button.
	 *
	 * @return True if is in the toggled state.
	 */
	public boolean getToggleState() {
		return toggled;
	}

	/**
	 * Use to map the X touch point on the View to the canvas.
	 *
	 * @return The last x touch event, in view pixel units.
	 */
	public float getTouchX() {
		return touchX;
	}

	/**
	 * Use to map the Y touch point on the View to the canvas.
	 *
	 * @return The last y touch event, in view pixel units.
	 */
	public float getTouchY() {
		return touchY;
	}

	/**
	 * Sets the active colours, applied to the image as a gradient from the
	 * first colour at the top to the second at the bottom.
	 * @param colour1 The first colour
	 * @param colour2 The second colour
	 */
	public void setActiveColours(int colour1, int colour2) {
		// The arguments are colour resource ids resolved here, not colour values.
		activeColour = ContextCompat.getColor(getContext(), colour1);
		secondaryColour = ContextCompat.getColor(getContext(), colour2);
		activeShader = new LinearGradient(
				0,
				0,
				0,
				imageSize,
				activeColour,
				secondaryColour,
				Shader.TileMode.CLAMP);
		updateBitmap();
		applyColourFilter();
		invalidate();
	}

	/**
	 * Pulses the alpha and the scale of the visible InfoView.
	 */
	public void animateIn(int loops) {
		if (this.getVisibility() != VISIBLE) return;
		// Fades to 0.5 while growing to 1.2. Both run 300 ms cycles, with loops counted as in
		// animateAlpha.
		animateAlpha(1500, 0.5F, loops);
		animateScale(1500, 1.2F, loops);
	}

	/**
	 * Pulses the scale of the visible InfoView.
	 */
	public void animatePulse(int loops) {
		if (this.getVisibility() != VISIBLE) return;
		animateScale(1500, 1.1F, loops);
	}

	/**
	 * Make all the text fields italic within the InfoView.
	 *
	 * @param italic
	 * 		Whether to italicise the text.
	 */
	public void setAllItalics(boolean italic) {
		if (italic) {
			// Derived from the current typeface, so the loaded font is kept. The text is fitted
			// again because italics change the widths.
			unitsPaint.setTypeface(Typeface.create(unitsPaint.getTypeface(), Typeface.ITALIC));
			valuePaint.setTypeface(Typeface.create(valuePaint.getTypeface(), Typeface.ITALIC));
			titlePaint.setTypeface(Typeface.create(titlePaint.getTypeface(), Typeface.ITALIC));
		} else {
			unitsPaint.setTypeface(Typeface.create(unitsPaint.getTypeface(), Typeface.NORMAL));
			valuePaint.setTypeface(Typeface.create(valuePaint.getTypeface(), Typeface.NORMAL));
			titlePaint.setTypeface(Typeface.create(titlePaint.getTypeface(), Typeface.NORMAL));
		}
		updateLayout(); // Text size must have changed.
		invalidate(contentRect);
	}

    /**
     * Defines whether the image will run when clicked if has
     * been customised with an animated vector drawable.
     * @param animate It so.
     */
	public void setAnimateOnClick(boolean animate) {
	    animateOnClick = animate;
    }

	/**
	 * Sets the image to a Animated Vector Drawable.
	 *
	 * @param drawable
	 * 		The Animated Vector Drawable.
	 */
	public void setAnimatedDrawable(Drawable drawable) {
		if (imageDrawable != drawable) {
			setupDrawable(drawable);
		}
	}

	/**
	 * Sets the colour resource of the blur halo, 0 disables the halo.
	 *
	 * @param colour
	 * 		The blur colour to set.
	 */
	public void setBlurColour(int colour) {
		// colour is a resource id. 0 turns the halo off and keeps the previous colour.
		if (colour == 0) {
			blurEnabled = false;
		} else {
			blurEnabled = true;
			blurColour = ContextCompat.getColor(getContext(), colour);
		}
		updateBitmap();
		applyColourFilter();
		invalidate();
	}

	/**
	 * Sets how the InfoView responds to clicks and presses.
	 *
	 * @param enabled
	 * 		The button enabled state.
	 * @see View#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Only this class's own flag changes; the View's enabled state is left as it was.
		if (enabled == this.enabled)
			return;
		this.enabled = enabled;
		setPaintStatusColours(unitsPaint);
		setPaintStatusColours(valuePaint);
		setPaintStatusColours(titlePaint);
		updateBitmap();
		applyColourFilter();
		invalidate();
	}

	/**
	 * Sets the image resource to be displayed on the button.
	 *
	 * @param resId
	 * 		The resource id of a drawable within the users apk.
	 */
	public void setImage(int resId) {
		if (resId == 0) return;
		imageResId = resId;
		Drawable drawable = BitmapUtils.getDrawable(this.getContext(), imageResId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof VectorDrawable) {
			drawable = VectorDrawableCompat.create(getContext().getResources(), imageResId, getContext().getTheme());
		}
		setupDrawable(drawable);
		// Runs even when setupDrawable already laid out, so the bitmap fallback is rendered from
		// the new resource id.
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate(slotLeft, imageTop, slotLeft + slotSize, slotSize);
	}

	/**
	 * Sets a single active image colour and applies the correct shader to the bitmap.
	 *
	 * @param colour
	 * 		The image colour for activated state.
	 */
	public void setImageColour(int colour) {
		setActiveColours(colour, colour);
	}

	/**
	 * Sets the inactive colour of the InfoView.
	 *
	 * @param colour
	 * 		The resource colour.
	 */
	public void setImageInactiveColour(int colour) {
		inactiveColour = ContextCompat.getColor(getContext(), colour);
		inactiveShader = new LinearGradient(
				0,
				0,
				0,
				imageSize,
				inactiveColour,
				inactiveColour,
				Shader.TileMode.CLAMP);
		dimmedShader = new LinearGradient(
				0,
				0,
				0,
				imageSize,
                BitmapUtils.setAlpha(inactiveColour, 50),
                BitmapUtils.setAlpha(inactiveColour, 50),
				Shader.TileMode.CLAMP);
		updateBitmap();
		applyColourFilter();
		invalidate();
	}

	/**
	 * Sets the image scale relative to its slot.
	 *
	 * @param percent
	 * 		The percent to set (100 = 100%).
	 */
	public void setImageScale(int percent) {
		// percent 150 gives 1.5, anything beyond 200 stops at 2, and 0 becomes 0.01.
		float imageScale = percent / 100F;
		this.imageScale = imageScale > 2F ? 2F :
				(imageScale < .01F ? .01F : imageScale);
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	/**
	 * Sets the percentage of the height used by the image.
	 *
	 * @param percent
	 * 		The percent to set (100 = 100%).
	 */
	public void setImageViewPercentage(int percent) {
		// onMeasure splits imageAreaSize and textAreaHeight again at the measured size, before the
		// onSizeChanged call below lays them out.
		this.imageViewPercentage = percent > 100 ? 100 :
				(percent < 0 ? 0 : percent);
		onMeasure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}

	/**
	 * Rotates the drawn image and text.
	 *
	 * @param degrees
	 * 		How much to rotate.
	 */
	@Override
	public void setRotation(float degrees) {
		// Only the drawing is rotated; the View's own rotation is not set.
		this.rotationDegrees = degrees;
		invalidate();
	}

	/**
	 * Set the text colour which will be used in activated mode.
	 *
	 * @param textColour
	 * 		The text colour.
	 */
	public void setTextColour(int textColour) {
		// A colour resource id, resolved here.
		this.textColour = ContextCompat.getColor(getContext(), textColour);
		setPaintStatusColours(unitsPaint);
		setPaintStatusColours(valuePaint);
		setPaintStatusColours(titlePaint);
		invalidate();
	}

	/**
	 * Set the text colour which will be used in activated mode, applied to
	 * the value and the units.
	 *
	 * @param textColour
	 * 		The text colour.
	 */
	public void setTextColour_ValueUnits(int textColour) {
		this.textColour = ContextCompat.getColor(getContext(), textColour);
		setPaintStatusColours(unitsPaint);
		setPaintStatusColours(valuePaint);
		invalidate();
	}

	/**
	 * Sets the title text; the text size is fitted again.
	 *
	 * @param t
	 * 		The text to use.
	 */
	public void setTitle(String t) {
		// t must not be null.
		if (!t.equals(this.title)) {
			this.title = t;
			updateLayout();
			invalidate(contentRect);
		}
	}

	/**
	 * Apply italics style to title.
	 *
	 * @param italic
	 * 		Whether to format the font as italic.
	 */
	public void setTitleItalics(boolean italic) {
		if (italic) {
			titlePaint.setTypeface(Typeface.create(titlePaint.getTypeface(), Typeface.ITALIC));
		} else {
			titlePaint.setTypeface(Typeface.create(titlePaint.getTypeface(), Typeface.NORMAL));
		}
		updateLayout();
		invalidate(contentRect);
	}

	/**
	 * Directly set the toggle state of the InfoView, will be
	 * ignored if the InfoView is in 'fixed' toggle mode.
	 * @param on The state of the toggle.
	 */
	public synchronized void setToggled(boolean on) {
		// A locked toggle stays on; the call only redraws.
		if (lockedToggle) {
			invalidate();
			return;
		}
		this.toggled = on;
		setPaintStatusColours(unitsPaint);
		setPaintStatusColours(valuePaint);
		setPaintStatusColours(titlePaint);
		updateBitmap();
		applyColourFilter();
		invalidate();
	}

	/**
	 * Apply italics style to units.
	 *
	 * @param italic
	 * 		Whether to format the font as italic.
	 */
	public void setUnitItalics(boolean italic) {
		if (italic) {
			unitsPaint.setTypeface(Typeface.create(unitsPaint.getTypeface(), Typeface.ITALIC));
		} else {
			unitsPaint.setTypeface(Typeface.create(unitsPaint.getTypeface(), Typeface.NORMAL));
		}
		updateLayout();
		invalidate(contentRect);
	}

	/**
	 * Sets the unit status text.
	 *
	 * @param u
	 * 		The text to use.
	 */
	public void setUnits(String u) {
		// u must not be null.
		if (!u.equals(this.units)) {
			this.units = u;
			updateLayout();
			invalidate(contentRect);
		}
	}

	/**
	 * Sets the value display text.
	 *
	 * @param vg
	 * 		The text to use.
	 */
	public void setValue(String vg) {
		// vg must not be null.
		if (!vg.equals(this.value)) {
			this.value = vg;
			updateLayout();
			invalidate(contentRect);
		}
	}

	/**
	 * Apply italics style to value.
	 *
	 * @param italic
	 * 		Whether to format the font as italic.
	 */
	public void setValueItalics(boolean italic) {
		if (italic) {
			valuePaint.setTypeface(Typeface.create(valuePaint.getTypeface(), Typeface.ITALIC));
		} else {
			valuePaint.setTypeface(Typeface.create(valuePaint.getTypeface(), Typeface.NORMAL));
		}
		updateLayout();
		invalidate(contentRect);
	}

	/**
	 * Sets the content to be displayed on the button.
	 *
	 * @param imageResource The resource id of a drawable within the users apk, 0 keeps the image.
	 * @param valueStr The value text, null keeps the value.
	 * @param unitStr The units text, null keeps the units.
	 * @param titleStr The title text, null keeps the title.
	 */
	public void setContent(int imageResource, String valueStr, String unitStr, String titleStr) {
		if (imageResource != 0) {
			imageResId = imageResource;
			final Drawable drawable = BitmapUtils.getDrawable(this.getContext(), imageResId);
			setupDrawable(drawable);
		}
		// The onSizeChanged call below lays out the new text and image together.
		if (valueStr != null && !valueStr.equals(this.value)) {
			this.value = valueStr;
		}
		if (unitStr != null && !unitStr.equals(this.units)) {
			this.units = unitStr;
		}
		if (titleStr != null && !titleStr.equals(this.title)) {
			this.title = titleStr;
		}
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		invalidate();
	}
}
