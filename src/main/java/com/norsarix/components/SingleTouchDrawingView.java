/*
 * Records one-finger strokes on a view, e.g. for a signature. A touch down starts currentPath,
 * moves add line segments (the batched historical points too), and lifting the finger commits the
 * path to paths; a cancel drops it. drawContent draws the loaded image and then every stroke, and
 * both onDraw and saveToFile use it, so the saved PNG matches the screen. Listeners hear when a
 * stroke starts and when the stroke count may have changed, and are called over a copy of the
 * list.
 */
package com.norsarix.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norsarix.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A canvas drawn on with one finger, e.g. for a signature. Each stroke is kept as a
 * {@link SerializablePath}; an image loaded from a file is drawn beneath the strokes.
 */
public class SingleTouchDrawingView extends View {
	private static final String TAG = SingleTouchDrawingView.class.getSimpleName();

	public interface DrawingListener {
		void onDrawingStarted();

		void onPathCountChanged(int count);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * A listener is added only once.
	 */
	private final List<DrawingListener> listeners = new ArrayList<>();
	/**
	 * getPathList returns this list itself, so a caller's changes show on the next redraw;
	 * setPathList stores a copy.
	 */
	private ArrayList<SerializablePath> paths = new ArrayList<>();
	/**
	 * Null between strokes.
	 */
	private SerializablePath currentPath;
	private Bitmap loadedBitmap;
	/**
	 * setLoadedImage can change this flag without a bitmap; drawing depends only on loadedBitmap.
	 */
	private boolean imageLoaded;

	public SingleTouchDrawingView(Context context) {
		this(context, null);
	}

	public SingleTouchDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// 3 dp, so on a density of 2.0 strokes are 6 px wide.
		paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	public void addDrawingListener(DrawingListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeDrawingListener(DrawingListener listener) {
		listeners.remove(listener);
	}

	private void notifyPathCount() {
		// Iterating over a copy lets a listener add or remove listeners while it is called.
		for (DrawingListener listener : new ArrayList<>(listeners)) {
			listener.onPathCountChanged(paths.size());
		}
	}

	/**
	 * Removes every stroke and the loaded image.
	 */
	public void clear() {
		paths.clear();
		currentPath = null;
		loadedBitmap = null;
		imageLoaded = false;
		invalidate();
		notifyPathCount();
	}

	/**
	 * Removes the last stroke.
	 */
	public void undo() {
		if (!paths.isEmpty()) {
			paths.remove(paths.size() - 1);
			invalidate();
		}
		// Listeners are told even when there was nothing to undo, with the same count.
		notifyPathCount();
	}

	public ArrayList<SerializablePath> getPathList() {
		return paths;
	}

	public void setPathList(ArrayList<SerializablePath> pathList) {
		paths = new ArrayList<>(pathList);
		invalidate();
		notifyPathCount();
	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public void setLoadedImage(boolean loaded) {
		imageLoaded = loaded;
	}

	/**
	 * Writes what the view shows (loaded image and strokes, on a transparent background) to the
	 * file as PNG.
	 */
	public void saveToFile(File file) {
		// Before layout the size is 0, so nothing is written and no file is created.
		if (file == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		drawContent(new Canvas(bitmap));
		// The stream is closed either way; a write failure is only logged.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Logger.error(TAG, "Cannot save drawing: " + e.getMessage());
		}
	}

	/**
	 * Shows the image in the file beneath the strokes; a missing or unreadable file loads nothing.
	 */
	public void loadFromFile(File file) {
		// BitmapFactory.decodeFile returns null for an unreadable file, which leaves no image
		// loaded.
		Bitmap bitmap = file != null && file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
		loadedBitmap = bitmap;
		imageLoaded = bitmap != null;
		invalidate();
		// The stroke count is unchanged but listeners are still told.
		notifyPathCount();
	}

	private void drawContent(Canvas canvas) {
		// For example, a 400x300 view and a 200x200 bitmap give a scale of min(2, 1.5) = 1.5, so
		// the image is 300x300 at left 50, top 0.
		if (loadedBitmap != null) {
			// Scaled to fit the view, keeping its aspect ratio, centred.
			float scale = Math.min(getWidth() / (float) loadedBitmap.getWidth(), getHeight() / (float) loadedBitmap.getHeight());
			float w = loadedBitmap.getWidth() * scale;
			float h = loadedBitmap.getHeight() * scale;
			float left = (getWidth() - w) / 2f;
			float top = (getHeight() - h) / 2f;
			canvas.drawBitmap(loadedBitmap, new Rect(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight()),
					new RectF(left, top, left + w, top + h), null);
		}
		// Strokes are drawn over the image in the order added, with the stroke in progress last.
		for (SerializablePath path : paths) {
			canvas.drawPath(path, paint);
		}
		if (currentPath != null) {
			canvas.drawPath(currentPath, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawContent(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps a scrolling parent from taking over the gesture mid-stroke.
				getParent().requestDisallowInterceptTouchEvent(true);
				currentPath = new SerializablePath();
				currentPath.moveTo(x, y);
				for (DrawingListener listener : new ArrayList<>(listeners)) {
					listener.onDrawingStarted();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A move or up event without a preceding down is not consumed.
				if (currentPath == null) {
					return false;
				}
				// Points batched into this event since the last one keep fast strokes smooth.
				for (int i = 0; i < event.getHistorySize(); i++) {
					currentPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				currentPath.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				if (currentPath == null) {
					return false;
				}
				currentPath.lineTo(x, y);
				// A stroke joins paths, and so can be undone, only when the finger lifts.
				paths.add(currentPath);
				currentPath = null;
				notifyPathCount();
				// Lets accessibility services see the completed stroke as a click.
				performClick();
				break;
			case MotionEvent.ACTION_CANCEL:
				// The unfinished stroke is dropped; the count stays the same.
				currentPath = null;
				notifyPathCount();
				break;
			default:
				// Other actions, such as a second pointer going down, are not consumed and cause
				// no redraw.
				return false;
		}
		invalidate();
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
