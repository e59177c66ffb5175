// Stand-in for uCrop (com.github.yalantis:ucrop, not served): a crop screen. It loads the image at
// the intent's "com.yalantis.ucrop.InputUri", lets the user move and resize a crop frame over it,
// and writes the cropped image to "com.yalantis.ucrop.OutputUri" in the format
// "com.yalantis.ucrop.CompressionFormatName". It ends with RESULT_OK (the output uri in the result),
// RESULT_CANCELED, or 96 with the error (UCrop.getError). Options read: CompressionFormatName,
// CompressionQuality, FreeStyleCrop, ShowCropFrame, ShowCropGrid, DimmedLayerColor, ToolbarColor,
// UcropToolbarWidgetColor, UcropToolbarTitleText, UcropToolbarCancelDrawable,
// UcropToolbarCropDrawable. Gestures other than moving and resizing the frame are not offered.
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends AppCompatActivity {
	private static final String PREFIX = "com.yalantis.ucrop.";
	/** Longest side the image is loaded at. */
	private static final int MAX_SIDE = 2048;

	private Uri outputUri;
	private Bitmap.CompressFormat format;
	private int quality;
	private CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri inputUri = intent.getParcelableExtra(PREFIX + "InputUri");
		outputUri = intent.getParcelableExtra(PREFIX + "OutputUri");
		String formatName = intent.getStringExtra(PREFIX + "CompressionFormatName");
		format = formatName != null ? Bitmap.CompressFormat.valueOf(formatName) : Bitmap.CompressFormat.JPEG;
		quality = intent.getIntExtra(PREFIX + "CompressionQuality", 90);

		Bitmap bitmap;
		try {
			if (inputUri == null || outputUri == null) {
				throw new IllegalArgumentException("Both input and output uri must be given");
			}
			bitmap = load(inputUri);
		} catch (Exception e) {
			finishWithError(e);
			return;
		}

		int widgetColour = intent.getIntExtra(PREFIX + "UcropToolbarWidgetColor", Color.WHITE);
		float density = getResources().getDisplayMetrics().density;
		int barHeight = (int) (56 * density);

		LinearLayout toolbar = new LinearLayout(this);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.setBackgroundColor(intent.getIntExtra(PREFIX + "ToolbarColor", Color.DKGRAY));

		ImageButton cancel = toolButton(intent.getIntExtra(PREFIX + "UcropToolbarCancelDrawable", 0), widgetColour,
				android.R.string.cancel);
		cancel.setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		toolbar.addView(cancel, new LinearLayout.LayoutParams(barHeight, barHeight));

		TextView title = new TextView(this);
		String titleText = intent.getStringExtra(PREFIX + "UcropToolbarTitleText");
		title.setText(titleText);
		title.setTextColor(widgetColour);
		title.setTextSize(20);
		toolbar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		ImageButton crop = toolButton(intent.getIntExtra(PREFIX + "UcropToolbarCropDrawable", 0), widgetColour,
				android.R.string.ok);
		crop.setOnClickListener(v -> cropAndSave());
		toolbar.addView(crop, new LinearLayout.LayoutParams(barHeight, barHeight));

		cropView = new CropView(this, bitmap,
				intent.getBooleanExtra(PREFIX + "FreeStyleCrop", false),
				intent.getBooleanExtra(PREFIX + "ShowCropFrame", true),
				intent.getBooleanExtra(PREFIX + "ShowCropGrid", true),
				intent.getIntExtra(PREFIX + "DimmedLayerColor", 0x8C000000));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight));
		root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	private ImageButton toolButton(int drawableRes, int colour, int labelRes) {
		ImageButton button = new ImageButton(this);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setContentDescription(getString(labelRes));
		Drawable icon = drawableRes != 0 ? ContextCompat.getDrawable(this, drawableRes) : null;
		if (icon != null) {
			icon = icon.mutate();
			icon.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
			button.setImageDrawable(icon);
		}
		return button;
	}

	private Bitmap load(Uri uri) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, bounds);
		}
		// The load size is halved in powers of two until the longest side is at most 2048 pixels,
		// so a 5000-pixel side gives sample 4 and 1250 pixels; real uCrop derives its load limit
		// from the device instead of a fixed value.
		int sample = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		}
		if (bitmap == null) {
			throw new IOException("Cannot decode image " + uri);
		}
		return bitmap;
	}

	private void cropAndSave() {
		try {
			Rect area = cropView.getCropArea();
			// The crop is cut from that down-sampled bitmap on the main thread, whereas uCrop
			// crops from the original image in a background task, so here the output can hold
			// fewer pixels than the source.
			Bitmap cropped = Bitmap.createBitmap(cropView.bitmap, area.left, area.top, area.width(), area.height());
			try (OutputStream out = getContentResolver().openOutputStream(outputUri)) {
				if (out == null || !cropped.compress(format, quality, out)) {
					throw new IOException("Cannot write image " + outputUri);
				}
			}
			Intent result = new Intent();
			// Only the output uri and the crop size, in down-sampled pixels, are returned; uCrop
			// also returns the crop's aspect ratio and its x and y offsets.
			result.putExtra(PREFIX + "OutputUri", outputUri);
			result.putExtra(PREFIX + "ImageWidth", area.width());
			result.putExtra(PREFIX + "ImageHeight", area.height());
			setResult(RESULT_OK, result);
			finish();
		} catch (Exception e) {
			finishWithError(e);
		}
	}

	private void finishWithError(Throwable error) {
		setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, error));
		finish();
	}

	/**
	 * Shows the image fitted into the view, dimmed outside a crop frame. A touch near a corner of
	 * the frame resizes it (keeping the image's aspect ratio unless free style), a touch inside moves
	 * it.
	 */
	private static final class CropView extends View {
		final Bitmap bitmap;
		private final boolean freeStyle;
		private final boolean showFrame;
		private final boolean showGrid;
		private final Paint dimPaint = new Paint();
		private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF imageRect = new RectF();
		/** The crop frame in bitmap pixels. */
		private final RectF crop;
		private final float touchSlop;
		private final float minSide;
		private int dragCorner = -1;
		private float lastX, lastY;

		CropView(Context context, Bitmap bitmap, boolean freeStyle, boolean showFrame, boolean showGrid, int dimColour) {
			super(context);
			this.bitmap = bitmap;
			this.freeStyle = freeStyle;
			this.showFrame = showFrame;
			this.showGrid = showGrid;
			dimPaint.setColor(dimColour);
			linePaint.setColor(Color.WHITE);
			linePaint.setStyle(Paint.Style.STROKE);
			float density = context.getResources().getDisplayMetrics().density;
			linePaint.setStrokeWidth(2 * density);
			touchSlop = 24 * density;
			minSide = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f);
			crop = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		Rect getCropArea() {
			Rect area = new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom));
			area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			return area;
		}

		private float scale() {
			return imageRect.width() / bitmap.getWidth();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			float s = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
			float iw = bitmap.getWidth() * s;
			float ih = bitmap.getHeight() * s;
			imageRect.set((w - iw) / 2f, (h - ih) / 2f, (w + iw) / 2f, (h + ih) / 2f);
		}

		private RectF frameOnScreen() {
			float s = scale();
			return new RectF(imageRect.left + crop.left * s, imageRect.top + crop.top * s,
					imageRect.left + crop.right * s, imageRect.top + crop.bottom * s);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawBitmap(bitmap, null, imageRect, null);
			RectF frame = frameOnScreen();
			canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, dimPaint);
			canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, dimPaint);
			canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, dimPaint);
			canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, dimPaint);
			if (showGrid) {
				for (int i = 1; i < 3; i++) {
					float x = frame.left + frame.width() * i / 3f;
					float y = frame.top + frame.height() * i / 3f;
					canvas.drawLine(x, frame.top, x, frame.bottom, linePaint);
					canvas.drawLine(frame.left, y, frame.right, y, linePaint);
				}
			}
			if (showFrame) {
				canvas.drawRect(frame, linePaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					RectF frame = frameOnScreen();
					float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top},
							{frame.right, frame.bottom}, {frame.left, frame.bottom}};
					dragCorner = -1;
					for (int i = 0; i < corners.length; i++) {
						if (Math.abs(corners[i][0] - x) < touchSlop && Math.abs(corners[i][1] - y) < touchSlop) {
							dragCorner = i;
						}
					}
					if (dragCorner < 0 && !frame.contains(x, y)) {
						return false;
					}
					lastX = x;
					lastY = y;
					return true;
				case MotionEvent.ACTION_MOVE:
					float dx = (x - lastX) / scale();
					float dy = (y - lastY) / scale();
					lastX = x;
					lastY = y;
					if (dragCorner < 0) {
						dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
						dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
						crop.offset(dx, dy);
					} else {
						resize(dx, dy);
					}
					invalidate();
					return true;
				case MotionEvent.ACTION_UP:
					performClick();
					return true;
				default:
					return true;
			}
		}

		private void resize(float dx, float dy) {
			boolean left = dragCorner == 0 || dragCorner == 3;
			boolean top = dragCorner == 0 || dragCorner == 1;
			if (!freeStyle) {
				// One change for both sides, so the frame keeps its aspect ratio.
				float ratio = crop.height() / crop.width();
				float d = Math.abs(dx) > Math.abs(dy) ? dx : dy / ratio;
				if (left != top) {
					d = Math.abs(dx) > Math.abs(dy) ? dx : -dy / ratio;
				}
				dx = d;
				dy = (left == top ? d : -d) * ratio;
			}
			RectF next = new RectF(crop);
			if (left) next.left += dx; else next.right += dx;
			if (top) next.top += dy; else next.bottom += dy;
			if (next.width() >= minSide && next.height() >= minSide && next.left >= 0 && next.top >= 0
					&& next.right <= bitmap.getWidth() && next.bottom <= bitmap.getHeight()) {
				crop.set(next);
			}
		}

		@Override
		public boolean performClick() {
			return super.performClick();
		}
	}
}
