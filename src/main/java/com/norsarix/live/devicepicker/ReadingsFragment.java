/*
 * Shows one text tile per sensor record of the current device session inside a pan-and-zoom flow
 * layout, and keeps each tile's text and colours current as readings arrive. populateReadings
 * builds the TextViews from the session's records. layoutReadings, posted to the UI thread by
 * onDeactivated, adds them to the layout and registers one DataListener2 per tile in the session's
 * reply registry, keyed by the tile's tag. Each arriving reading posts a ReadingUpdateTask that
 * rewrites the tile's text and pulses it when the text changed. Device-tracker, theme and pan-zoom
 * callbacks rebuild or recolour the tiles, or show and hide a restore toggle when the view drifts
 * from its starting zoom or position.
 */
package com.norsarix.live.devicepicker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.util.Property;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norsarix.CertificateConfig;
import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.components.SlidePopupWindow;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DevicePointerListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.i.sensor.DataListener;
import com.norsarix.i.sensor.DataListener2;
import com.norsarix.i.sensor.GraphSeries;
import com.norsarix.i.sensor.ListenerRegistry;
import com.norsarix.i.sensor.Reading;
import com.norsarix.i.sensor.SensorParameter;
import com.norsarix.flowlayout.FlowLayout;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.panzoomview.PanZoomView;
import com.norsarix.theme.Theme;
import com.norsarix.theme.ThemeListener;
import com.norsarix.util.AndroidUtils;
import com.norsarix.util.ScreenInfo;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReadingsFragment extends BaseLiveFragment implements SlidePopupWindow.DismissListener, DevicePointerListener, PanZoomView.TransformListener, ThemeListener, DataListener, DeviceListener
{

	/**
	 * Used only in multi-popup mode: onDismissed decrements it and onPause resets it to zero.
	 */
	private int popupCount = 0;

	/**
	 * Created only when multiPopups is true, and onPause walks it only in that mode.
	 */
	private ArrayList<SlidePopupWindow> popups;
	private Animation fadeOutAnim;
	private Animation fadeInAnim;
	private View rootView;
	private PanZoomView panZoom;
	private ImageToggleView lockToggle;
	private ImageToggleView restoreToggle;
	private Drawable cornerMask;
	private ArrayList<TextView> readingViews;
	/**
	 * Maps each tile's tag to the exact listener object registered for it, so unregisterReadings
	 * can remove that same instance from readingRegistry.
	 */
	private ArrayMap<String, DataListener2> readingCallbacks;

	private DeviceSession session;
	/**
	 * Registry the current callbacks were added to; layoutReadings replaces it with
	 * session.getReplyState() only after the old callbacks are removed.
	 */
	private ListenerRegistry readingRegistry;

	private float zoom;
	private float panX;
	private float panY;
	/**
	 * Centre of the laid-out content, set by onContentLaidOut; updateRestoreState measures pan
	 * drift against it.
	 */
	private float[] baseCoords;
	private float tolerance;
	/**
	 * Zoom captured from panZoom when the view is created; a zoom within 0.05 of it counts as
	 * unchanged.
	 */
	private float startZoom;

	private boolean multiPopups = false;
	private int readingCount = 0;
	/**
	 * Records that the lock toggle hid the restore toggle, so that unlocking again shows it once
	 * more.
	 */
	private boolean restoreHidden = false;
	private boolean zoomChanged = false;
	private boolean translated = false;

	/**
	 * Both start as colour resource ids and are replaced by the theme's primary and secondary
	 * colours in onThemeChanged; every use resolves them through ContextCompat.getColor.
	 */
	private int focusColor = R.color.focusSecondaryBlur;
	private int updatedColor = R.color.reading_updated;
	
	/**
	 * Rebuilds readingViews from the session's records without attaching them to any layout, which
	 * layoutReadings does later, and resets the zoom limits for the new tile count.
	 */
	private void populateReadings()
	{
		if (getActivity() == null) return;
		// Both lists are cleared, and the old callbacks unregistered, before the session check, so a
		// missing or removing session leaves them empty rather than holding stale views.
		readingViews.clear();
		unregisterReadings();
		readingCallbacks.clear();
		if (session == null || isRemoving()) return;
		androidx.collection.SimpleArrayMap dataSet = session.getRecords();
		// Kept in a field so onCreateView can apply the zoom limits once panZoom exists, since
		// applyZoomLimits does nothing while panZoom is null.
		readingCount = dataSet.size();
		applyZoomLimits(readingCount);
		if (readingCount > 0)
		{
			for (int i = 0; i < readingCount; i++)
			{
				// Each record value is cast to GraphSeries; its probe supplies the name, command
				// number and description the tile is built from.
				SensorParameter sp = ((GraphSeries) dataSet.get(i)).getProbe();
				TextView txtView = new TextView(KaneApp.appContext);
				txtView.setLayoutParams(new ViewGroup.LayoutParams(AndroidUtils.dpToPx(400), AndroidUtils.dpToPx(400)));
				int hPadding = AndroidUtils.dpToPx(10);
				txtView.setPadding(hPadding, 0, hPadding, 0);
				
				// Uses the certificate config's italic typeface once it is initialized, otherwise
				// bold monospace.
				if (CertificateConfig.INSTANCE.initialized)
				{
					txtView.setTypeface(CertificateConfig.INSTANCE.italicTypeface);
				}
				else
				{
					txtView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				}
				txtView.setText(sp.getName());
				txtView.setId(sp.getComCommand() + 666);
				// The tag joins description and command, e.g. description "Temp" with command 12
				// gives "Temp12"; layoutReadings uses this string as the registry key for the
				// tile's listener.
				txtView.setTag(sp.getDescription() + sp.getComCommand());
				txtView.setGravity(Gravity.CENTER);
				txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
				txtView.setShadowLayer(17, 0, 0, ContextCompat.getColor(KaneApp.appContext, focusColor));
				// If a latest reading already exists for this probe, the tile is filled at once in
				// the expired colour, so it shows the last known value before live updates arrive.
				Reading reading = session.getAutoCmdSession().findLatest(sp.getDescription(), String.valueOf(sp.getComCommand()));
				if(reading != null)
				{
					getActivity().runOnUiThread(new ReadingUpdateTask(txtView, reading, R.color.reading_expired, focusColor));
				}
				// From API 21 the corner mask serves as the ripple's mask drawable; older versions
				// use the mask itself as a plain background.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					txtView.setBackground(new RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(KaneApp.appContext, R.color.reading_debug_ripple_colour)), cornerMask, null));
					txtView.setEnabled(true);
					txtView.setFocusable(true);
				}
				else
				{
					txtView.setBackground(cornerMask);
				}
				readingViews.add(txtView);
			}
		}
	}
	
	/**
	 * Hides the pan-zoom area when there is no session, the header is not committed, or the device
	 * is disconnected and never collected data; otherwise it re-registers one listener per tile
	 * and re-adds the tiles to the layout.
	 */
	private void layoutReadings(FlowLayout layout, WeakReference<Activity> activity)
	{
		layout.setLayoutMode(PreferenceStore.INSTANCE.mainLayoutStyle);
		if (session == null) hideLayout(layout);
		else if (!session.isHeaderCommitted() || (!session.isConnected() && !session.hadCollectedData())) hideLayout(layout);
		else
		{
			// Old listeners must come off the old registry before readingRegistry is replaced, or
			// they would stay registered with no entry left to remove them.
			unregisterReadings();
			readingCallbacks.clear();
			readingRegistry = session.getReplyState();

			layout.removeAllViews();
			androidx.collection.SimpleArrayMap curves = session.getRecords();
			if (curves != null && curves.size() > 0)
			{
				for (int i = 0; i < readingViews.size(); i++)
				{
					TextView txtView = readingViews.get(i);
					String readingName = String.valueOf(txtView.getTag());
					// The lambda captures this tile and the weak activity reference;
					// updateReadingView then posts the update to the UI thread.
					DataListener2 dataListener = reading -> {
						updateReadingView(activity, txtView, reading);
					};
					readingCallbacks.put(readingName, dataListener);
					readingRegistry.addListener(dataListener, readingName);
					// A view can have only one parent, so a tile still attached elsewhere is
					// detached first; addView would throw otherwise.
					if (txtView.getParent() != null && txtView.getParent() instanceof ViewGroup) ((ViewGroup) txtView.getParent()).removeView(txtView);
					layout.addView(txtView);
				}
			}
			// Only auto-check sessions get a title and the expand animation.
			if (session.isKacAutoCheck()) showLayoutTitle(layout, session.getDeviceName());
		}
	}
	
	/**
	 * The flag is true when the area is already gone, so animateCollapse only runs while the area
	 * is still shown; it is read before posting, then the collapse runs on the UI thread.
	 */
	private void hideLayout(FlowLayout layout)
	{
		boolean panVisible = panZoom.getVisibility() == View.GONE;
		layout.setLayoutTitle("");
		getActivity().runOnUiThread(() -> {
			animateCollapse(panVisible);
		});
	}
	
	/**
	 * Reads visibility before posting, so animateExpand does nothing when the area is already
	 * visible.
	 */
	private void showLayoutTitle(FlowLayout layout, String title)
	{
		boolean panVisible = panZoom.getVisibility() == View.VISIBLE;
		layout.setLayoutTitle(title);
		getActivity().runOnUiThread(() -> {
			animateExpand(panVisible);
		});
	}
	
	/**
	 * An exitAnimationStyle of 1 picks the outward expansion; any other value picks the upward
	 * one.
	 */
	private void animateExpand(boolean panVisible)
	{
		if (!panVisible)
		{
			Animation expand;
			if(PreferenceStore.INSTANCE.exitAnimationStyle != 1)
				expand = AnimationUtils.loadAnimation(getActivity(), R.anim.expand_upwards);
			else
				expand = AnimationUtils.loadAnimation(getActivity(), R.anim.expand_outwards);
			expand.setStartOffset(0);
			panZoom.setVisibility(View.VISIBLE);
			panZoom.startAnimation(expand);
			Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_start);
			fadeIn.setStartOffset(0);
			if (lockToggle != null)
			{
				lockToggle.setVisibility(View.VISIBLE);
				lockToggle.startAnimation(fadeIn);
			}
			if (restoreToggle != null)
			{
				// Snapshots the zoom and pan as shown after expanding so the restore toggle
				// reflects the current view.
				zoom = panZoom.getCurrentZoom();
				float[] coords = panZoom.getTranslationCoords();
				panX = coords[0];
				panY = coords[1];
				updateRestoreState();
			}
		}
	}

	private void animateCollapse(boolean panVisible)
	{
		if (!panVisible)
		{
			Animation collapse;
			if(PreferenceStore.INSTANCE.exitAnimationStyle != 1)
				collapse = AnimationUtils.loadAnimation(getActivity(), R.anim.collapse_downwards);
			else
				collapse = AnimationUtils.loadAnimation(getActivity(), R.anim.collapse_inwards);
			// The collapse animation is started before the view is set to GONE, so the animation
			// still plays on the hiding view.
			panZoom.startAnimation(collapse);
			panZoom.setVisibility(View.GONE);
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_exit_to_start);
			if (lockToggle != null)
			{
				lockToggle.startAnimation(fadeOut);
				lockToggle.setVisibility(View.GONE);
			}
			// The restore toggle is faded only when it is visible; an invisible or gone toggle is
			// left as is.
			if (restoreToggle != null && restoreToggle.getVisibility() == View.VISIBLE)
			{
				restoreToggle.startAnimation(fadeOut);
				restoreToggle.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called on the UI thread from onZoomed; stores the zoom and re-evaluates the restore toggle.
	 */
	private void setZoom(float zoom)
	{
		this.zoom = zoom;
		updateRestoreState();
	}
	
	/**
	 * Called on the UI thread from onTranslated; stores the pan offset and re-evaluates the
	 * restore toggle.
	 */
	private void setTranslation(float x, float y)
	{
		panX = x;
		panY = y;
		updateRestoreState();
	}
	
	private void updateReadingView(WeakReference<Activity> activity, TextView txtView, Reading result)
	{
		// Skips the update while the activity is gone, changing configuration or finishing;
		// otherwise it posts a task that colours the tile with the live-update colour.
		if (activity.get() != null && ! (activity.get().isChangingConfigurations()) && !(activity.get().isFinishing()))
		{
			activity.get().runOnUiThread(new ReadingUpdateTask(txtView, result, updatedColor, focusColor));
		}
	}
	
	/**
	 * Needs both a session and a registry. It leaves readingCallbacks filled, so each caller
	 * clears the map itself afterwards.
	 */
	private void unregisterReadings()
	{
		if (session != null && readingRegistry != null)
		{
			for (int i = 0; i < readingCallbacks.size(); i++)
			{
				String readingName = readingCallbacks.keyAt(i);
				readingRegistry.removeListener(readingCallbacks.get(readingName), readingName);
			}
		}
	}

	/**
	 * Stores the index and title in the fragment's arguments under "fragmentIndex" and
	 * "fragmentTitle".
	 */
	public static ReadingsFragment newInstance(int index, String title)
	{
		ReadingsFragment res = new ReadingsFragment();
		Bundle args = new Bundle();
		args.putInt("fragmentIndex", index);
		args.putString("fragmentTitle", title);
		res.setArguments(args);
		return res;
	}

	private void toggleReadingLock(View v)
	{
		// The new lock state is the inverse of the toggle's state at click time; it is saved under
		// "ReadingLockPref" and decides whether panZoom intercepts touches.
		PreferenceStore.INSTANCE.readingLockEnabled = !lockToggle.getToggleState();
		PreferenceStore.INSTANCE.putBooleanPref(KaneLive.instance, "ReadingLockPref", PreferenceStore.INSTANCE.readingLockEnabled);
		panZoom.setInterceptTouchEvent(PreferenceStore.INSTANCE.readingLockEnabled);
		if (PreferenceStore.INSTANCE.readingLockEnabled)
		{
			lockToggle.setImage(R.drawable.ic_unlocked_filled_svg);
		}
		else
		{
			lockToggle.setImage(R.drawable.ic_locked_filled_svg);
		}
		if (restoreToggle != null)
		{
			// When the lock turns off while the restore toggle shows, it is made INVISIBLE rather
			// than GONE and remembered; turning the lock back on shows it again.
			if (!PreferenceStore.INSTANCE.readingLockEnabled && restoreToggle.getVisibility() == View.VISIBLE)
			{
				restoreHidden = true;
				restoreToggle.startAnimation(fadeOutAnim);
				restoreToggle.setVisibility(View.INVISIBLE);
			}
			else if (restoreHidden)
			{
				restoreHidden = false;
				restoreToggle.startAnimation(fadeInAnim);
				restoreToggle.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void restoreLayout(FlowLayout layout, View v)
	{
		if (panZoom != null)
		{
			// With layout animations on, the tiles are hidden, the zoom reset and the tiles shown
			// again, so they fade around the jump instead of snapping.
			if (layout.isAnimationEnabled())
			{
				layout.hideChildren();
				panZoom.zoomToInitial();
				layout.showChildren();
			}
			else
			{
				panZoom.zoomToInitial();
			}
		}
	}
	
	/**
	 * Assumes every tile shares the first tile's parent and that the parent is a FlowLayout; the
	 * centering offset is invalidated after the tiles are removed.
	 */
	private void removeReadingViews()
	{
		if (readingViews.size() > 0)
		{
			FlowLayout parent = (FlowLayout) readingViews.get(0).getParent();
			if (parent != null)
			{
				for (TextView view : readingViews)
				{
					parent.removeView(view);
				}
				parent.invalidateCenteringOffset();
			}
		}
	}

	/**
	 * Compact screens with more than 12 tiles get limits 0.5 to 4.5, other screens with more than
	 * 24 get 0.4 to 4.5, and every other case gets 0.75 to 4.0 with pre-zoom cleared. For example,
	 * 13 tiles give 0.5 on a compact screen but the default on a wide one. The zoom is reset in
	 * every branch.
	 */
	private void applyZoomLimits(int sensorCount)
	{
		if (panZoom != null)
		{
			ScreenInfo screenInfo = ScreenInfo.INSTANCE;
			if (screenInfo.isCompactLayout() && sensorCount > 12)
			{
				panZoom.setZoomLimits(.5f, 4.5f);
			}
			else if (!screenInfo.isCompactLayout() && sensorCount > 24)
			{
				panZoom.setZoomLimits(.4f, 4.5f);
			}
			else
			{
				panZoom.setZoomLimits(.75f, 4.0f);
				panZoom.clearPreZoomedIn();
			}
			panZoom.resetZoom();
		}
	}
	
	private void updateRestoreState()
	{
		// Works only while the lock toggle is not toggled. With startZoom 1.0, a zoom of 1.04 is
		// unchanged and 1.06 is changed; with base (100, 200) and tolerance 10, panX 111 counts as
		// moved.
		if (lockToggle != null && !lockToggle.getToggleState() && panZoom != null)
		{
			zoomChanged = zoom > startZoom + 0.05f || zoom < startZoom - 0.05f;
			translated = panX > baseCoords[0] + tolerance || panX < baseCoords[0] - tolerance || panY > baseCoords[1] + tolerance || panY < baseCoords[1] - tolerance;
			getActivity().runOnUiThread(() -> {
				updateRestoreVisibility();
			});
		}
	}

	/**
	 * A changed view fades the toggle in only from GONE, so one hidden as INVISIBLE by the lock
	 * stays hidden; an unchanged view fades any visible or invisible toggle out to GONE.
	 */
	private void updateRestoreVisibility()
	{
		if (panZoom.getVisibility() == View.VISIBLE)
		{
			if (zoomChanged || translated)
			{
				if (restoreToggle.getVisibility() == View.GONE)
				{
					restoreToggle.setVisibility(View.VISIBLE);
					restoreToggle.startAnimation(fadeInAnim);
				}
			}
			else
			{
				if (restoreToggle.getVisibility() != View.GONE)
				{
					restoreToggle.startAnimation(fadeOutAnim);
					restoreToggle.setVisibility(View.GONE);
				}
			}
		}
		else restoreToggle.setVisibility(View.GONE);
	}


	@Override
	public void onConnectionStatus(DeviceSession session, int power)
	{
		syncLiveLayer(session, power);
	}

	/**
	 * Connected, committed auto-check sessions report their power; non-auto sessions expire the
	 * demo; disconnected auto sessions report power only if they collected data. An auto session
	 * that is connected but not committed triggers neither call, and a null session expires the
	 * demo.
	 */
	private void syncLiveLayer(DeviceSession session, int power)
	{
		if (session != null)
		{
			Boolean isAuto = session.isKacAutoCheck();
			if (session.isConnected() && session.isHeaderCommitted() && isAuto)
			{
				KaneLive.instance.onWedgeStateChanged(0, power);
			}
			else if (!isAuto)
			{
				KaneLive.instance.demoExpired(0);
			}
			else if (!session.isConnected())
			{
				if (session.hadCollectedData())
				{
					KaneLive.instance.onWedgeStateChanged(0, power);
				}
				else
				{
					KaneLive.instance.demoExpired(0);
				}
			}
		}
		else
		{
			KaneLive.instance.demoExpired(0);
		}
	}
	
	@Override
	public void onReading(Reading result) { }
	
	@Override
	public void onVerificationChanged(DeviceSession session, boolean selected)
	{

	}
	
	@Override
	public void onDisconnected()
	{
	}
	
	@Override
	public void onSizeChanged2(int width)
	{
	}
	
	@Override
	public void onActivated()
	{
		// The containers are created in onCreate, so calls arriving earlier return here.
		if (readingViews == null || readingCallbacks == null) return;
		populateReadings();
		// onDeactivated is the shared relayout path: it refreshes the session and posts
		// layoutReadings.
		onDeactivated(); //force update
	}

	@Override
	public void onDeactivated()
	{
		if (readingViews == null || readingCallbacks == null) return;
		WeakReference<Activity> activity = new WeakReference<Activity>(getActivity());
		FlowLayout layout = rootView.findViewById(R.id.flowLayout_Readings);
		// The session is re-read from the tracker on every pass, so layout always follows the
		// current device.
		session = DeviceTracker.INSTANCE.getCurrentDevice();
		if (activity.get() != null && ! (activity.get().isChangingConfigurations()) && !(activity.get().isFinishing()))
		{
			activity.get().runOnUiThread(() -> {
				layoutReadings(layout, activity);
			});
		}
	}
	
	@Override
	public void onContentLaidOut(float[] center)
	{
		// Elements 0 and 1 give the centre and element 2 is scaled by 0.2, e.g. 50 gives a
		// tolerance of 10.
		baseCoords = new float[]{center[0], center[1]};
		tolerance = center[2] * 0.2f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The containers must exist before populateReadings runs at the end of this method.
		readingViews = new ArrayList<TextView>();
		readingCallbacks = new ArrayMap<String, DataListener2>();
		fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_zoom);
		fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_zoom);
		
		session = DeviceTracker.INSTANCE.getCurrentDevice();
		// Subscribes to the session's auto-command updates with an empty key; onDestroy and
		// onCurrentDeviceChanged remove the same subscription.
		if (session != null) session.getAutoCmdSession().addListener(this, "");

		DeviceTracker.INSTANCE.registerDeviceConnectionListener(this);
		DeviceTracker.INSTANCE.registerDevicePointerListener(this);
		Theme.INSTANCE.addListener(this);
		populateReadings();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		multiPopups = KaneApp.appContext.getResources().getBoolean(R.bool.multi_live_popups);

		// Reuses the existing view when there is one, so a retained instance keeps its layout.
		rootView = (getView() != null) ? getView() : inflater.inflate(R.layout.fragment_mainlayout_readings, container, false);
		TextView banner = rootView.findViewById(R.id.banner_title);
		if (banner != null)
		{
			banner.setText(this.title);
		}

		setRetainInstance(true);

		if (multiPopups)
		{
			popups = new ArrayList<SlidePopupWindow>();
		}
		else
		{
			new SlidePopupWindow(KaneApp.appContext, 0L, rootView);
		}
		ScreenInfo screenInfo = ScreenInfo.INSTANCE;
		screenInfo.loadMetrics(KaneLive.instance);
		if (screenInfo.isCompactLayout())
		{
			cornerMask = AndroidUtils.getDrawable(KaneApp.appContext, R.drawable.mask_corners_svg);
		}
		else
		{
			cornerMask = AndroidUtils.getDrawable(KaneApp.appContext, R.drawable.mask_corners_svg);
		}
		// Even device indices tint the corner mask with the panel colour, odd ones with the orange
		// colour.
		if (DeviceTracker.INSTANCE.getCurrentDeviceIndex() % 2 == 0)
		{
			ColorDrawable borderColour = new ColorDrawable(ContextCompat.getColor(KaneApp.appContext, R.color.reading_panel));
			cornerMask.setColorFilter(ContextCompat.getColor(KaneApp.appContext, R.color.reading_panel), PorterDuff.Mode.SRC_IN);
		}
		else
		{
			ColorDrawable borderColour = new ColorDrawable(ContextCompat.getColor(KaneApp.appContext, R.color.burnt_orange_40_percent));
			cornerMask.setColorFilter(ContextCompat.getColor(KaneApp.appContext, R.color.burnt_orange_40_percent), PorterDuff.Mode.SRC_IN);
		}


		panZoom = rootView.findViewById(R.id.panZoomView_Readings);
		lockToggle = rootView.findViewById(R.id.imageToggleView_ReadingLock);
		restoreToggle = rootView.findViewById(R.id.imageToggleView_RestoreLayout);
		FlowLayout layout = rootView.findViewById(R.id.flowLayout_Readings);
		if (lockToggle != null && panZoom != null)
		{
			lockToggle.setOnClickListener(v -> {
				toggleReadingLock(v);
			});
		}
		restoreToggle.setOnClickListener(v -> {
			restoreLayout(layout, v);
		});
		// Drift tolerance starts at zero until onContentLaidOut supplies the laid-out centre.
		if (panZoom != null)
		{
			startZoom = panZoom.getStartZoom();
			baseCoords = new float[2];
			tolerance = 0f;
			panZoom.addTransformListener(this);
		}
		// After recreation the tiles may still belong to the old layout, so they are detached
		// before the new layout adopts them.
		if (savedInstanceState != null)
		{
			removeReadingViews();
		}
		if (layout != null)
		{
			layout.setViewStretchable(screenInfo.isCompactLayout());
			layout.setHideAnimation(R.anim.fade_out_zoom, 500);
			layout.setShowAnimation(R.anim.fade_in_zoom, 500);
			if (screenInfo.isCompactLayout()) layout.setGlobalMargin(5);
		}
		// Applies the limits for the count found in onCreate, when panZoom was not yet available,
		// then lays out the tiles.
		applyZoomLimits(readingCount);
		onDeactivated();
		return rootView;
	}

	/**
	 * Undoes every registration made in onCreate and onCreateView, plus the current tile
	 * callbacks.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReadings();
		DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(this);
		DeviceTracker.INSTANCE.unregisterDevicePointerListener(this);
		if (panZoom != null)
		{
			panZoom.removeTransformListener(this);
		}
		Theme.INSTANCE.removeListener(this);
		if (session != null) session.getAutoCmdSession().removeListener(this, "");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// In multi-popup mode each popup is detached from this listener and dismissed, then the
		// list and counter are reset.
		if (multiPopups)
		{
			for (SlidePopupWindow spw : popups)
			{
				spw.removeListener(this);
				if (spw.isShowing())
				{
					spw.dismiss();
				}
			}
			popups.clear();
			popupCount = 0;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Re-reads theme colours, which may have changed while paused, and snapshots zoom and pan
		// for the restore toggle.
		onThemeChanged();
		if (restoreToggle != null && panZoom != null)
		{
			zoom = panZoom.getCurrentZoom();
			float[] coords = panZoom.getTranslationCoords();
			panX = coords[0];
			panY = coords[1];
			updateRestoreState();
		}
		if (panZoom != null)
		{
			panZoom.setInterceptTouchEvent(PreferenceStore.INSTANCE.readingLockEnabled);
		}
		if (lockToggle != null)
		{
			// The toggle state is the inverse of the lock preference, matching how
			// toggleReadingLock derives the preference from it.
			lockToggle.setToggled(!PreferenceStore.INSTANCE.readingLockEnabled);
			if (!PreferenceStore.INSTANCE.readingLockEnabled)
				lockToggle.setImage(R.drawable.ic_locked_filled_svg);
			else lockToggle.setImage(R.drawable.ic_unlocked_filled_svg);
		}
	}
	
	@Override
	public void onTranslated(float x, float y)
	{
		// Transform callbacks are posted to the activity's UI thread before the restore state is
		// updated.
		if (restoreToggle != null)
		{
			WeakReference<Activity> activity = new WeakReference<Activity>(getActivity());
			activity.get().runOnUiThread(() -> {
				setTranslation(x, y);
			});
		}
	}
	
	@Override
	public void onZoomed(float zoom)
	{
		if (restoreToggle != null)
		{
			WeakReference<Activity> activity = new WeakReference<Activity>(getActivity());
			activity.get().runOnUiThread(() -> {
				setZoom(zoom);
			});
		}
	}
	
	@Override
	public void onDismissed(SlidePopupWindow spw)
	{
		if (multiPopups)
		{
			popupCount--;
		}
	}

	@Override
	public void onCurrentDeviceChanged(DeviceSession session)
	{
		// Moves the auto-command subscription from the old session to the new one, then rebuilds
		// and relays out the tiles.
		if (this.session != null) this.session.getAutoCmdSession().removeListener(this, "");
		this.session = session;
		if (session != null) session.getAutoCmdSession().addListener(this, "");
		populateReadings();
		onDeactivated();
	}
	
	@Override
	public void onDeviceStatusChanged(DeviceSession session, int power)
	{
		onDeactivated();
	}
	
	/**
	 * Runs before the switch, while readingRegistry still points to the old session's registry, so
	 * the old listeners can be removed.
	 */
	@Override
	public void onCurrentDeviceChanging(DeviceSession session)
	{
		removeReadingViews();
		unregisterReadings();
	}
	
	@Override
	public void onThemeChanged()
	{
		int pcolor = focusColor;
		int scolor = updatedColor;
		focusColor = Theme.INSTANCE.getPrimaryColor();
		updatedColor = Theme.INSTANCE.getSecondaryColor();
		// Recolours only when either colour changed; the first call compares against the initial
		// resource ids.
		if (pcolor != focusColor || scolor != updatedColor)
		{
			if (getActivity() != null)
			{
				for (TextView view : readingViews)
				{
					getActivity().runOnUiThread(new ColorUpdateTask(view, updatedColor, focusColor));
				}
			}
		}
	}
	
	@Override
	public void requestClose()
	{
		// Syncs with power 0, shows the intro animation when nothing is connected, then closes.
		syncLiveLayer(DeviceTracker.INSTANCE.getCurrentDevice(), 0);
		if (!DeviceTracker.INSTANCE.isConnectedToAnything()) KaneLive.instance.showIntroAnimation();
		super.requestClose();
	}
	
	public boolean isPanZoomActive()
	{
		return panZoom != null && panZoom.isPreZoomedIn();
	}
	
	/**
	 * Posts one task per tile that replaces its text with "----".
	 */
	public void clearReadingText()
	{
		if (getActivity() != null)
		{
			for (TextView view : readingViews)
			{
				getActivity().runOnUiThread(new ClearTask(view));
			}
		}
	}

	/**
	 * Posts one task per tile that switches it to the expired colour while keeping its text.
	 */
	public void expireReadingViews()
	{
		if (getActivity() != null)
		{
			for(TextView view : readingViews)
			{
				getActivity().runOnUiThread(new ExpireTask(view));
			}
		}
	}

	/**
	 * Pulses a view's alpha and scale down and back. Each kind plays again only while an earlier
	 * run is not in progress, and repeats when given more than one iteration.
	 */
	private abstract static class ViewPulse
	{
		private boolean repeatScale = false;
		boolean repeatAlpha = false;

		private AnimatorSet scaleSet;
		private AnimatorSet alphaSet;


		private ObjectAnimator createAlphaAnimator(
			View target, long duration, float opacity, TimeInterpolator interpolator)
		{
			ObjectAnimator set = ObjectAnimator.ofPropertyValuesHolder(target,
				PropertyValuesHolder.ofFloat(alphaProperty, opacity));
			set.setInterpolator(interpolator);
			// Callers pass half the pulse duration, so each half lasts 10% of it: pulse gives
			// alpha 1000 ms, hence 100 ms per half.
			set.setDuration((long)(duration * 0.2));
			return set;
		}

		private void pulseAlpha(View target, long duration, float rate, int iterations)
		{
			// Disabled views are skipped, as is a call while a previous alpha pulse is still
			// running.
			if(!target.isEnabled())
				return;

			if(alphaSet != null && alphaSet.isRunning())
				return;

			if(iterations < 0) // ensure iterations >= 0
				iterations = 0;

			if(iterations > 0) //repeat a pulse for a long animation
				repeatAlpha = true;

			float curAlpha = target.getAlpha();

			alphaSet = new AnimatorSet();
			alphaSet.playSequentially(
				createAlphaAnimator(target, (long)(duration * 0.5), rate,
					new AccelerateDecelerateInterpolator()),
				createAlphaAnimator(target, (long)(duration * 0.5), curAlpha,
					new AccelerateDecelerateInterpolator()));

			// The listener restarts the set until it has played repeatCount times; iterations 3
			// plays three times, while 0 or 1 plays once.
			final int repeatCount = iterations;
			alphaSet.addListener(new Animator.AnimatorListener()
			{
				int repeats = 1;

				@Override
				public void onAnimationStart(Animator animator) { }

				@Override
				public void onAnimationEnd(Animator animator)
				{
					if(repeats < repeatCount && repeatAlpha)
					{
						repeats++;
						alphaSet.start();
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) { }

				@Override
				public void onAnimationRepeat(Animator animator) { }
			});

			alphaSet.start();
		}

		// Custom property for a View's scale (used by pulse)
		private final Property<View, Float> scaleXProperty =
			new Property<View, Float>(float.class, "scaleX")
			{
				@Override
				public Float get(View v) { return v.getScaleX(); }

				@Override
				public void set(View v, Float scale) { v.setScaleX(scale); }
			};

		// Custom property for a View's scale (used by pulse)
		private final Property<View, Float> scaleYProperty =
			new Property<View, Float>(float.class, "scaleY")
			{
				@Override
				public Float get(View v) { return v.getScaleY(); }

				@Override
				public void set(View v, Float scale) { v.setScaleY(scale); }
			};

		// Custom property for transparent animations
		final Property<View, Float> alphaProperty =
			new Property<View, Float>(float.class, "alpha")
			{
				@Override
				public Float get(View v)
				{
					return v.getAlpha();
				}

				@Override
				public void set(View v, Float alpha)
				{
					// Clamps to the range 0 to 1: 1.3 becomes 1 and -0.2 becomes 0.
					float val = 0f;

					if(alpha <= 1f)
					{
						if(alpha >= 0f)
							val = alpha;
					}
					else
					{
						val = 1f;
					}
					v.setAlpha(val);
				}
			};

		private ObjectAnimator createScaleAnimator(
			View target, long duration, float scale, TimeInterpolator interpolator)
		{
			ObjectAnimator set = ObjectAnimator.ofPropertyValuesHolder(target,
				PropertyValuesHolder.ofFloat(scaleXProperty, scale),
				PropertyValuesHolder.ofFloat(scaleYProperty, scale));
			set.setInterpolator(interpolator);
			// With pulse's 750 ms, each scale half lasts 75 ms.
			set.setDuration((long)(duration * 0.2));
			return set;
		}

		/**
		 * Pulses the 'target' view's scale up to 'scale', and then back again, over 'duration'
		 * milliseconds if 'target' is enabled and there isn't already an animation
		 * in progress.
		 *
		 * @param target   The view to animate
		 * @param duration The total duration of the animation
		 * @param scale    The scale to grow the view to
		 */
		void pulseScale(View target, long duration, float scale, int iterations)
		{
			if(!target.isEnabled())
				return;

			if(scaleSet != null && scaleSet.isRunning())
				return;

			if(iterations < 0) // ensure iterations >= 0
				iterations = 0;

			if(iterations > 0) //repeat a pulse for a long animation
				repeatScale = true;

			float curScale = target.getScaleX();

			scaleSet = new AnimatorSet();
			scaleSet.playSequentially(
				createScaleAnimator(target, (long)(duration * 0.5), scale,
					new AccelerateDecelerateInterpolator()),
				createScaleAnimator(target, (long)(duration * 0.5), curScale,
					new AccelerateDecelerateInterpolator()));

			final int repeatCount = iterations;
			scaleSet.addListener(new Animator.AnimatorListener()
			{
				int repeats = 1;

				@Override
				public void onAnimationStart(Animator animator) { }

				@Override
				public void onAnimationEnd(Animator animator)
				{
					if(repeats < repeatCount && repeatScale)
					{
						repeats++;
						scaleSet.start();
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) { }

				@Override
				public void onAnimationRepeat(Animator animator) { }
			});

			scaleSet.start();
		}

		void pulse(View v, int iterations)
		{
			// Only visible views pulse: alpha dips to 0.5 and scale grows to 1.05, each returning
			// to its starting value.
			if(v.getVisibility() == View.VISIBLE)
			{
				pulseAlpha(v, 1000, 0.5f, iterations);
				pulseScale(v, 750, 1.05f, iterations);
			}
		}
	}

	/**
	 * Applies a reading to one tile: sets text and shadow colours, then rebuilds the "name,
	 * newline, value" text and pulses only when that text changes.
	 */
	private static final class ReadingUpdateTask extends ViewPulse implements Runnable
	{
		private final WeakReference<TextView> viewRef;
		private final Reading reading;
		private final int colorRes;
		private final int shadowRes;

		ReadingUpdateTask(TextView view, Reading reading, int colorRes, int shadowRes)
		{
			super();
			this.viewRef = new WeakReference<TextView>(view);
			this.reading = reading;
			this.colorRes = colorRes;
			this.shadowRes = shadowRes;
		}

		@Override
		public void run()
		{
			viewRef.get().setTextColor(ContextCompat.getColor(KaneApp.appContext, colorRes));
			if (shadowRes != 0)
			{
				viewRef.get().setShadowLayer(17, 0, 0, ContextCompat.getColor(KaneApp.appContext, shadowRes));
			}
			String readoutText = viewRef.get().getText().toString();
			String updatedReading;
			DeviceSession sessionOld = DeviceTracker.INSTANCE.getCurrentDevice();
			// With no current device the text becomes "----"; otherwise the name comes from the
			// matching probe, falling back to the reading's unit.
			if (sessionOld == null)
			{
				updatedReading = "----";
			}
			else
			{
				SensorParameter probe = sessionOld.findRecord(sessionOld.getRecords(), reading);
				String sensorName;
				if (probe != null)
				{
					sensorName = probe.getName();
				}
				else sensorName = reading.getUnit();
				// Invalid readings show their empty text, NaN values show "----" with the unit,
				// sentinels show the display value, and others the formatted value and unit, e.g.
				// "Temp\n21.5 C".
				if (reading.isValid())
				{
					if (Double.isNaN(reading.getValue())) updatedReading = String.format("%1$s\n----%2$s", sensorName, probe != null ? probe.getUnits().getName() : reading.displayUnit());
					else if (reading.isSentinel()) updatedReading = String.format("%1$s\n%2$s", sensorName, reading.displayValue());
					else updatedReading = String.format("%1$s\n%2$s %3$s", sensorName, reading.format(probe, false), reading.displayUnit());
				}
				else updatedReading = String.format("%1$s\n%2$s", sensorName, reading.getEmptyText());
			}
			// Compared without case; pulses are skipped when advanced animations are disabled.
			if (!updatedReading.equalsIgnoreCase(readoutText))
			{
				if(!PreferenceStore.INSTANCE.advancedAnimationsDisabled)
					pulse(viewRef.get(), 1);
				viewRef.get().setText(updatedReading);
			}
		}
	}

	/**
	 * Applies the given text and shadow colours to one tile.
	 */
	private static final class ColorUpdateTask extends ViewPulse implements Runnable
	{
		private final WeakReference<TextView> viewRef;
		private final int colorRes;
		private final int shadowColor;

		ColorUpdateTask(TextView view, int textResource, int shadowResource)
		{
			super();
			this.viewRef = new WeakReference<TextView>(view);
			this.colorRes = textResource;
			this.shadowColor = shadowResource;
		}

		@Override
		public void run()
		{
			viewRef.get().setTextColor(ContextCompat.getColor(KaneApp.appContext, colorRes));
			viewRef.get().setShadowLayer(17, 0, 0, ContextCompat.getColor(KaneApp.appContext, shadowColor));
		}
	}

	private static final class ClearTask extends ViewPulse implements Runnable
	{
		private final WeakReference<TextView> viewRef;

		ClearTask(TextView view)
		{
			super();
			this.viewRef = new WeakReference<TextView>(view);
		}

		@Override
		public void run()
		{
			// Leaves a tile already showing "----" untouched; it pulses only when debug display is
			// enabled.
			if (!viewRef.get().getText().toString().equalsIgnoreCase("----"))
			{
				if(PreferenceStore.INSTANCE.debugShowEnabled)
					pulse(viewRef.get(), 1);
				viewRef.get().setText("----");
			}
		}
	}

	private static final class ExpireTask extends ViewPulse implements Runnable
	{
		private final WeakReference<TextView> viewRef;

		ExpireTask(TextView view)
		{
			super();
			this.viewRef = new WeakReference<>(view);
		}

		@Override
		public void run()
		{
			// Pulses only when debug display is enabled, then colours the tile with the expired
			// colour.
			if(PreferenceStore.INSTANCE.debugShowEnabled)
				pulse(viewRef.get(), 1);
			viewRef.get()
				.setTextColor(ContextCompat.getColor(KaneApp.appContext, R.color.reading_expired));
		}
	}
}
