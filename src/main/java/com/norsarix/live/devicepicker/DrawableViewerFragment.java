/*
 * Fragment that shows each drawable resource whose field name contains "svg" as a 75 dp tile
 * inside a pan/zoom view, with a lock toggle and a reset-zoom toggle. onCreate loads the fade
 * animations and collects resource ids by reflection. onCreateView binds the views, sets zoom
 * limits, records the start zoom and fills the tile layout. Zoom events and onResume feed
 * onZoomChanged, which fades the reset toggle out inside a band of 0.05 around the start zoom and
 * in outside it. When the lock toggle is on, the pan/zoom view stops intercepting touches and the
 * reset toggle is hidden, then restored once the lock is off.
 */
package com.norsarix.live.devicepicker;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.norsarix.components.KaneApp;
import com.norsarix.flowlayout.FlowLayout;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.infoview.InfoView;
import com.norsarix.live.R;
import com.norsarix.panzoomview.PanZoomView;
import com.norsarix.util.AndroidUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Fragment showing the SVG drawables in a pan/zoom view.
 */
public class DrawableViewerFragment extends BaseRevealFragment {
	/**
	 * The pan zoom view.
	 */
	private PanZoomView panZoomView;

	/**
	 * The view lock toggle.
	 */
	private ImageToggleView viewLockToggle;

	/**
	 * The drawables layout
	 */
	private FlowLayout drawablesLayout;

	/**
	 * The reset zoom toggle.
	 */
	private ImageToggleView restoreLayoutToggle;


	/**
	 * List of drawable ids
	 */
	private ArrayList<Integer> drawableIds;

	/**
	 * The initial zoom level.
	 */
	private float startZoom;

	/**
	 * The fade out animation.
	 */
	private  Animation fadeOutAnimation;

	/**
	 * The fade in animation.
	 */
	private  Animation fadeInAnimation;

	/**
	 * Whether the reset zoom toggle was hidden by the view lock.
	 */
	private boolean restoreHidden = false;

	/**
	 * Clears the layout first, so a second view creation does not duplicate the tiles.
	 */
	private void populateDrawables() {
		if (drawablesLayout != null) {
			drawablesLayout.removeAllViews();

			for (final int drawableId : drawableIds) {
				final InfoView infoView = new InfoView(KaneApp.appContext, null);
				// Each tile is a fixed 75 by 75 dp square with the image filling it (100 percent).
				infoView.setLayoutParams(new ViewGroup.LayoutParams(AndroidUtils.dpToPx(75), AndroidUtils.dpToPx(75)));
				infoView.setImageViewPercentage(100);
				infoView.setImage(drawableId);
				drawablesLayout.addView(infoView);
			}
		}
	}

	private void onViewLockClicked(final View v) {
		// Interception is the inverse of the toggle state: toggle on means the pan/zoom view
		// leaves touches alone.
		panZoomView.setInterceptTouchEvent(!viewLockToggle.getToggleState());

		if (restoreLayoutToggle != null) {
			// Hides the reset toggle only if it is visible and remembers that in restoreHidden. On
			// unlock, only a toggle the lock hid is brought back, and one that was GONE at start
			// zoom stays gone.
			if (viewLockToggle.getToggleState() && (restoreLayoutToggle.getVisibility() == View.VISIBLE)) {
				restoreHidden = true;
				restoreLayoutToggle.startAnimation(fadeOutAnimation);
				// INVISIBLE, not GONE, because onZoomChanged uses GONE to mean "at start zoom";
				// while locked, onZoomChanged returns early and leaves it alone.
				restoreLayoutToggle.setVisibility(View.INVISIBLE);
			} else if (restoreHidden) {
				restoreHidden = false;
				restoreLayoutToggle.startAnimation(fadeInAnimation);
				restoreLayoutToggle.setVisibility(View.VISIBLE);
			}
		}
	}

    private void onResetZoomClicked(final View v) {
        if (panZoomView != null) {
            // Returns the view to its initial zoom; the toggle's visibility is left to the zoom
            // callback.
            panZoomView.zoomToInitial();
        }
    }

    public static DrawableViewerFragment newInstance(final boolean isBackButtonVisible, @StringRes final int titleResId) {
        final Bundle bundle = new Bundle();
        bundle.putInt("layout", R.layout.fragment_drawable_viewer);
        bundle.putBoolean("enableBackButton", isBackButtonVisible);
        bundle.putInt("name", titleResId);
        bundle.putFloat("fromX", Float.NaN);
        bundle.putFloat("fromY", Float.NaN);

        final DrawableViewerFragment DrawableViewer = new DrawableViewerFragment();
        DrawableViewer.setArguments(bundle);
        return DrawableViewer;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare the fade in and fade out animation.
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

		// Collects the public fields of R.drawable whose names contain "svg". getFields returns
		// them in no fixed order, so the tile order is not guaranteed.
		final Field[] fields = R.drawable.class.getFields();
		drawableIds = new ArrayList<Integer>();

		for(Field field : fields){
			int resId;
			try {
				if (field.getName().contains("svg")) {
					String uri = "com.norsarix.live.R.drawable." + field.getName();
					// Logs the full resource name of each matching field.
					Log.i("LOG_TAG", uri);

					resId = field.getInt(null);
					drawableIds.add(resId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView != null) {
            panZoomView = contentView.findViewById(R.id.panZoomView_Drawables);
            viewLockToggle = contentView.findViewById(R.id.imageToggleView_ViewLock);
            restoreLayoutToggle = contentView.findViewById(R.id.imageToggleView_RestoreLayout);
			drawablesLayout = contentView.findViewById(R.id.flowLayout_Drawables);

            if ((viewLockToggle != null) && (panZoomView != null)) {
                panZoomView.setInterceptTouchEvent(!viewLockToggle.getToggleState());
                viewLockToggle.setOnClickListener(this::onViewLockClicked);
            }

            restoreLayoutToggle.setOnClickListener(this::onResetZoomClicked);

            // Zoom is limited to 0.2 through 20 times.
            panZoomView.setZoomLimits(0.2f, 20.0f);
            // Read after the limits are set; onZoomChanged compares against it.
            startZoom = panZoomView.getStartZoom();
            panZoomView.addTransformListener(new PanZoomView.TransformListener() {
                @Override public void onContentLaidOut(final float[] initialCoords) { }
                @Override public void onTranslated(final float tx, final float ty) { }
                @Override public void onZoomed(final float newZoom) { onZoomChanged(newZoom); }
            });

			// Runs after drawablesLayout is bound, since populateDrawables does nothing while it
			// is null.
			populateDrawables();
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if ((restoreLayoutToggle != null) && (panZoomView != null)) {
            // Brings the reset toggle back in line with the current zoom, which may have changed
            // while the fragment was paused.
            onZoomChanged(panZoomView.getCurrentZoom());
        }
    }

    /**
     * Shows or hides the reset zoom toggle for the given zoom level.
     *
     * @param newZoom The new zoom level.
     */
    private void onZoomChanged(final float newZoom) {
        // Does nothing while the lock toggle is on or not bound.
        if ((viewLockToggle == null) || viewLockToggle.getToggleState()) {
            return;
        }

        // Band of 0.05 either side of the start zoom. With startZoom 1.0, zoom 1.04 lies in 0.95
        // through 1.05 and hides the toggle, while 1.2 shows it.
        if ((newZoom <= (startZoom + 0.05f)) && (newZoom >= (startZoom - 0.05f))) {
            // Animates only when the visibility actually changes, so a stream of zoom events does
            // not restart the fade.
            if (restoreLayoutToggle.getVisibility() != View.GONE) {
                restoreLayoutToggle.startAnimation(fadeOutAnimation);
                restoreLayoutToggle.setVisibility(View.GONE);
            }
        } else {
            if (restoreLayoutToggle.getVisibility() == View.GONE) {
                restoreLayoutToggle.setVisibility(View.VISIBLE);
                restoreLayoutToggle.startAnimation(fadeInAnimation);
            }
        }
    }
}
