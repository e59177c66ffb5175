/*
 * Shows a dialog-style activity that slides in from one side of the screen and hosts either a
 * single base fragment or a tabbed pager of fragments. onCreate sizes the window from ScreenInfo,
 * commits the base fragment, reads the side from the intent, sets default tab tints and looks up
 * the pager and tab views. Subclasses then call setFragments, which fills the adapter, links the
 * tabs and tints their icons with the shared active and inactive filters. applyScreenSide and
 * finish both read screenSide to pick the gravity and the entry and exit animations. On restart,
 * the selected tab is saved and onTabSaved runs, or, without a pager, commitOrDefer is called on
 * the base fragment.
 */
package com.norsarix.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norsarix.PreferenceStore;
import com.norsarix.CertificateConfig;
import com.norsarix.slide.SlideActivity;
import com.norsarix.components.viewpagers.FragmentPage;
import com.norsarix.components.viewpagers.LockableViewPager;
import com.norsarix.components.viewpagers.TabFragmentAdapter;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.BaseRevealFragment;
import com.norsarix.live.devicepicker.WebViewFragment;
import com.norsarix.util.AndroidUtils;
import com.norsarix.util.Logger;
import com.norsarix.util.ScreenInfo;

import java.security.InvalidParameterException;

/**
 * Base class for slide-in dialog activities. Shows either a single base
 * fragment or a set of fragments in a tabbed view pager, and slides in from
 * the screen side given by the "ScreenSideTouching" intent extra
 * (1 = end, 2 = bottom, 4 = start, 8 = top, anything else = centre).
 */
public abstract class BaseSlideActivity extends SlideActivity {
	private static final String TAG = BaseSlideActivity.class.getSimpleName();
	protected View rootView;
	/**
	 * Layout params of the close button, captured by applyScreenSide only when it updates the
	 * layout while the button is visible; setSearchImage later moves the search button into that
	 * slot.
	 */
	private ConstraintLayout.LayoutParams bannerLayoutParams;
	protected ConstraintLayout controlParent;
	protected ViewPager viewPager;
	protected TabFragmentAdapter pagerAdapter;
	protected TabLayout tabLayout;

	/**
	 * Fixed at construction and may be null, in which case onCreate commits no fragment;
	 * findFragment checks it before any pager page.
	 */
	protected final Fragment baseFragment;
	protected final int titleResId;

	/**
	 * onCreate gives these defaults, the colour setters replace them, and the tab listener reads
	 * the fields each time a tab changes.
	 */
	protected PorterDuffColorFilter activeTabFilter, inactiveTabFilter;
	/**
	 * When non-null at onCreate, the base fragment is committed under this tag; otherwise it is
	 * committed untagged.
	 */
	String fragmentTag;
	/**
	 * Side code from the "ScreenSideTouching" extra or from applyScreenSide; it drives window
	 * gravity, both animations and getAnimationSide.
	 */
	private int screenSide = 0;
	/**
	 * Last value passed to applyScreenSide; setSearchImage reads it.
	 */
	private boolean finishOnTouchOutside = false;

	/**
	 * Runs after the selected tab index has been stored, and only when both a pager and a tab
	 * layout exist.
	 */
	protected abstract void onTabSaved();

	/**
	 * @param fragment the starting fragment shown
	 * @param titleStringResId the banner title
	 * */
	public BaseSlideActivity(Fragment fragment, int titleStringResId) {
		baseFragment = fragment;
		titleResId = titleStringResId;
	}

	private void onCloseClicked(View v) {
		finish();
	}

	/**
	 * Stores the selected tab twice, in the in-memory PreferenceStore field and as the
	 * "lastCustomerSetupTabPref" int preference, before the subclass hook runs.
	 */
	private void saveTabAndRefresh() {
		if (viewPager != null && tabLayout != null) {
			PreferenceStore.INSTANCE.customerSetupTabIndex = tabLayout.getSelectedTabPosition();
			PreferenceStore.INSTANCE.putIntPref(KaneApp.appContext, "lastCustomerSetupTabPref", tabLayout.getSelectedTabPosition());
			onTabSaved();
		}
		else { // only the base fragment is hosted
			if (baseFragment instanceof BaseRevealFragment) {
				((BaseRevealFragment)this.baseFragment).commitOrDefer();
			}
		}
	}

	/**
	 * Tints the icon at selectedTab with the active filter and every other icon with the inactive
	 * one; with a single page it returns early, since setupViewPager has already hidden the tab
	 * strip then.
	 */
	private void setupTabIcons(TabFragmentAdapter adapter, int selectedTab) {
		if (tabLayout == null) {
			Logger.error("KaneSlideControl", "Cannot setup tab icons - possibly incorrect layout supplied");
			return;
		}

		if (adapter.getCount() == 1) {
			return;
		}

		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			Drawable icon = AndroidUtils.getDrawable(KaneApp.appContext, adapter.getTabId(i));
			// A tab whose id yields no drawable is left without an icon, and the listener below
			// skips it.
			if (icon != null) {
				if (i == selectedTab) icon.setColorFilter(activeTabFilter);
				else icon.setColorFilter(inactiveTabFilter);
			}

			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null && icon != null) {
				tab.setIcon(icon);
			}
		}

		// onTabUnselected applies the inactive filter and onTabSelected the active one, reading the fields at event time, so
		// a colour changed later shows from the next tab change on.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				Drawable icon = tab.getIcon();

				if (icon != null) {
					icon.setColorFilter(inactiveTabFilter);
				}
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				Drawable icon = tab.getIcon();
				if (icon != null) {
					icon.setColorFilter(activeTabFilter);
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	/**
	 * Pages are added to the adapter before setAdapter, and setupWithViewPager runs last, so one
	 * tab is created per page; setupTabIcons then decorates those tabs.
	 */
	private void setupViewPager(TabFragmentAdapter adapter, FragmentPage... entities) {

		if (viewPager == null || tabLayout == null) {
			Logger.error(TAG, "Cannot setup Viewpager - possibly incorrect layout supplied");
			return;
		}
		else if (entities.length <= 1) {
			// Only a warning: a single page still works, and the tab strip is hidden for it below.
			Logger.warning(TAG, "You have at most ONE fragment going into the viewpager... use this fragment as the base fragment in the constructor super call and save a few levels in your view hierarchy. See the comments for this class or examine other classes that extend KaneSlideControl to see the difference.");
		}

		// pages are changed through the tabs only
		if (viewPager instanceof LockableViewPager) {
			((LockableViewPager) viewPager).setSwipeable(false);
		}

		for (int i = 0; i < entities.length; i++) {
			adapter.addTab(entities[i]);
		}

		viewPager.setAdapter(adapter);
		if (adapter.getCount() == 1) tabLayout.setVisibility(View.GONE);
		tabLayout.setupWithViewPager(viewPager);
	}

	/**
	 * Returns the base fragment if it is an instance of the class, otherwise the first matching
	 * pager page in adapter order, or null when nothing matches or no pager exists.
	 */
	public Fragment findFragment(Class<?> fragmentToFind) {
		if (fragmentToFind.isInstance(baseFragment)) {
			return baseFragment;
		}

		if (viewPager != null && pagerAdapter != null) {
			for (int i = 0; i < this.pagerAdapter.getCount(); i++) {
				Fragment possible = this.pagerAdapter.getItem(i);
				if (fragmentToFind.isInstance(possible)) return possible;
			}
		}

		return null;
	}

	// the side opposite the one the screen is touching
	public int getAnimationSide() {
		// Example: a bottom screen side (2) gives 8, the top; any other code, including the
		// default 0, gives 0.
		switch (screenSide) {
			case 1: return 4;
			case 2: return 8;
			case 4: return 1;
			case 8: return 2;
		}
		return 0;
	}

	public int getScreenSide() {
		return screenSide;
	}

	/**
	 * Does nothing if the current layout has no banner_title view.
	 */
	public void setTitle(String title) {
		TextView banner = findViewById(R.id.banner_title);
		if (banner != null) banner.setText(title);
	}

	/**
	 * Restores the title resource passed to the constructor.
	 */
	public void resetTitle() {
		TextView banner = findViewById(R.id.banner_title);
		if (banner != null) banner.setText(titleResId);
	}

	/**
	 * Always lets applyScreenSide move the close button.
	 */
	public void setScreenSide(int side, boolean finishOnTouchOutside) {
		applyScreenSide(side, finishOnTouchOutside, true);
	}

	/**
	 * Needs controlParent from onCreate, since the constraint set is cloned from it. Tapping
	 * outside either finishes the activity with no close button, or the close button is shown and
	 * calls finish.
	 */
	public void applyScreenSide(int side, boolean finishOnTouchOutside, boolean updateLayout) {
		ImageToggleView close = findViewById(R.id.imageButton_close);

		this.finishOnTouchOutside = finishOnTouchOutside;
		if (finishOnTouchOutside) {
			setFinishOnTouchOutside(true);
			if (close != null) close.setVisibility(View.GONE);
		} else {
			setFinishOnTouchOutside(false);
			if (close != null) {
				close.setVisibility(View.VISIBLE);
				close.setOnClickListener(BaseSlideActivity.this::onCloseClicked);
			}
		}

		// l stays null unless updateLayout is set and the button is visible, so with
		// finishOnTouchOutside true the close button is never re-anchored.
		ConstraintLayout.LayoutParams l = null;
		if (updateLayout && close != null && close.getVisibility() == View.VISIBLE) {
			l = (ConstraintLayout.LayoutParams) close.getLayoutParams();
			this.bannerLayoutParams = l;
		}

		//noinspection ResourceType
		this.screenSide = side;

		// The cloned set keeps every existing constraint, so applying it changes only the
		// close-button connection made below.
		ConstraintSet layout = new ConstraintSet();
		layout.clone(controlParent);
		// Example: side 2 gives bottom gravity, the enter_from_bottom animation and a close button
		// pinned to the parent end; an unknown side centres the window and enters from the top.
		switch (this.screenSide) {
			case 2:
				getWindow().setGravity(Gravity.BOTTOM);
				// start at bottom
				overridePendingTransition(R.anim.enter_from_bottom, 0);
				if (l != null) {
					// move the button to the end
					layout.connect(R.id.imageButton_close, ConstraintSet.END, R.id.slide_control_parent, ConstraintSet.END, 0);
				}
				break;

			case 8:
				getWindow().setGravity(Gravity.TOP);
				overridePendingTransition(R.anim.enter_from_top, 0);
				if (l != null) {
					// move the button to the start
					layout.connect(R.id.imageButton_close, ConstraintSet.START, R.id.slide_control_parent, ConstraintSet.START, 0);
				}
				break;
			case 4:
				getWindow().setGravity(Gravity.START);

				overridePendingTransition(R.anim.enter_from_start, 0);
				if (l != null) {
					layout.connect(R.id.imageButton_close, ConstraintSet.END, R.id.slide_control_parent, ConstraintSet.END, 0);
				}
				break;
			case 1:
				getWindow().setGravity(Gravity.END);
				overridePendingTransition(R.anim.enter_from_end, 0);
				if (l != null) {
					layout.connect(R.id.imageButton_close, ConstraintSet.START, R.id.slide_control_parent, ConstraintSet.START, 0);
				}
				break;
			default:
				getWindow().setGravity(Gravity.CENTER);
				overridePendingTransition(R.anim.enter_from_top, 0);
				if (l != null) {
					// move the button to the start
					layout.connect(R.id.imageButton_close, ConstraintSet.START, R.id.slide_control_parent, ConstraintSet.START, 0);
				}
		}

		layout.applyTo(controlParent);
	}

	/**
	 * The captured layout params are used only when tapping outside finishes the activity, which
	 * means the close button is hidden and the search button can take its place.
	 */
	public void setSearchImage(@DrawableRes int imageRes) {
		ImageToggleView img = findViewById(R.id.imageButton_search);

		if (img != null) {
			if (finishOnTouchOutside && this.bannerLayoutParams != null) img.setLayoutParams(this.bannerLayoutParams);
			img.setVisibility(View.VISIBLE);
			img.setImage(imageRes);
		}
	}

	/**
	 * Foreground and background become the active colours, and focusBackground becomes the
	 * inactive image colour.
	 */
	public void setSearchIcon(@ColorRes int foreground, @ColorRes int background, @ColorRes int focusBackground) {
		ImageToggleView img = findViewById(R.id.imageButton_search);
		if (img != null) {
			img.setActiveColours(foreground, background);
			img.setImageInactiveColour(focusBackground);
		}
	}

	/**
	 * The colour is resolved against the application context; the indicator is recoloured only if
	 * the tab layout exists.
	 */
	public void setActiveTabColour(@ColorRes int colourId) {
		activeTabFilter = new PorterDuffColorFilter(ContextCompat.getColor(KaneApp.appContext, colourId), PorterDuff.Mode.SRC_IN);
		if (tabLayout != null) {
			tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(KaneApp.appContext, colourId));
		}
	}
	/**
	 * Unlike the tab colours, this colour is resolved against the activity itself.
	 */
	public void setBannerTextColour(@ColorRes int colourId) {
		TextView banner = findViewById(R.id.banner_title);
		if (banner != null) banner.setTextColor(ContextCompat.getColor(this, colourId));
	}

	/**
	 * Shows the web page at url in a WebViewFragment in this activity's content, revealed in the
	 * given colour, with the given title; the back button returns to the page before.
	 */
	public void openWebPage(BaseSlideActivity activity, String url, @StringRes int titleResId, @ColorRes int colourId) {
		WebViewFragment fragment = WebViewFragment.newInstanceWithBounds(true, titleResId, activity);
		fragment.getArguments().putString("webViewUrl", url);
		fragment.getArguments().putInt("animationRevealColour", colourId);
		final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		// The fragment's tag is the title resource id as decimal text.
		transaction.replace(R.id.slideLayoutRoot, fragment, String.valueOf(titleResId));
		transaction.addToBackStack(null);
		transaction.commit();
		activity.setTitle(activity.getString(titleResId));
	}

	/**
	 * Called after a subclass has hidden its search panel.
	 */
	protected void onSearchHidden() {
	}

	/**
	 * Only replaces the filter; there is no indicator to update for unselected tabs.
	 */
	public void setInactiveTabColour(@ColorRes int colourId) {
		inactiveTabFilter = new PorterDuffColorFilter(ContextCompat.getColor(KaneApp.appContext, colourId), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Call after onCreate, once viewPager and tabLayout have been looked up; position sets both
	 * the first tinted icon and the starting page. An empty array throws.
	 */
	protected void setFragments(int position, FragmentPage... frags) {
		if (frags.length == 0) {
			throw new InvalidParameterException("This collection of ViewPagerAdapter.FragmentEntity should not be empty.");
		}

		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager());
		setupViewPager(pagerAdapter, frags);

		// fills the icons in the tabs correctly for selected and unselected elements
		setupTabIcons(pagerAdapter, position);

		if (viewPager != null) viewPager.setCurrentItem(position);
	}

    /**
     * Can be called from any thread, because the save and the view access run on the UI thread.
     */
    public void refreshOnUiThread() {
    	this.runOnUiThread(this::saveTabAndRefresh);
	}

	@Override
	public void finish() {
		// The exit animation is set right after super.finish, so it replaces the default
		// transition; side 2 and unknown sides use the bottom fade.
		super.finish();
		switch(screenSide) {
			case 1:
				overridePendingTransition(0, R.anim.fade_exit_to_end);
				break;
			case 4:
				overridePendingTransition(0, R.anim.fade_exit_to_start);
				break;
			case 8:
				overridePendingTransition(0, R.anim.fade_exit_to_top);
				break;
			default:
				overridePendingTransition(0, R.anim.fade_exit_to_bottom);
				break;
		}
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScreenInfo screenInfo = ScreenInfo.INSTANCE;
		screenInfo.loadMetrics(this);

		// The mobile theme is chosen for the compact layout, before any view is inflated.
		this.setTheme((screenInfo.isCompactLayout() ? R.style.KaneThemeDialogNoTitle_Mobile : R.style.KaneThemeDialogNoTitle));

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Without an inflater the activity is left with no content.
		if (inflater == null) {
			return;
		}

		// Inflated without a parent, so its size comes from the minimum sizes and window
		// attributes set below.
		rootView = inflater.inflate(R.layout.fragment_slide_control, null);

		Rect size = new Rect();
		this.controlParent = rootView.findViewById(R.id.slide_control_parent);

		// Example with a thickness of 0.5 on a 1080×2000 px screen: the window becomes 972 px wide
		// (90%) and 1000 px high.
		if (screenInfo.isCompactLayout()) {
			TypedValue retVal = new TypedValue();
			getResources().getValue(R.dimen.dialog_percentage_mobile, retVal, true);
			float thickness = retVal.getFloat();
			rootView.setMinimumHeight((int) (screenInfo.heightPixels * thickness));
			rootView.setMinimumWidth((int) (screenInfo.widthPixels * .9f));

			// The content is set before the window attributes are copied and changed.
			setContentView(rootView);

			WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();
			windowLayoutParams.copyFrom(getWindow().getAttributes());

			windowLayoutParams.height = (int) (screenInfo.heightPixels * thickness);
			windowLayoutParams.width = (int) (screenInfo.widthPixels * .9f);

			getWindow().setAttributes(windowLayoutParams);
		} else {
			rootView.setMinimumWidth((int) (screenInfo.widthPixels * .5f));

			setContentView(rootView);
			WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			windowLayoutParams.copyFrom(getWindow().getAttributes());

			// Example: in landscape on 1920×1080 px the window is 960×972 px; in portrait each
			// side is 75% of the screen.
			if (screenInfo.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
				windowLayoutParams.width = (int) (screenInfo.widthPixels * .5f);
				windowLayoutParams.height = (int) (screenInfo.heightPixels * .9f);
			} else {
				windowLayoutParams.width = (int) (screenInfo.widthPixels * .75f);
				windowLayoutParams.height = (int) (screenInfo.heightPixels * .75f);
			}

			getWindow().setAttributes(windowLayoutParams);
		}

		if (baseFragment != null) {
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (fragmentTag != null) {
				transaction.replace(R.id.slideLayoutRoot, baseFragment, fragmentTag);
			}
			else {
				transaction.replace(R.id.slideLayoutRoot, baseFragment);
			}
			transaction.setPrimaryNavigationFragment(baseFragment);
			// commitNow runs the transaction at once, so the fragment's view exists for
			// getContentView and the view lookups below.
			transaction.commitNow();

			if (baseFragment instanceof BaseRevealFragment) {
				// Later viewpager and tab lookups search this fragment view, not the inflated
				// layout.
				rootView = ((BaseRevealFragment)baseFragment).getContentView();
			}
		}

		Intent args = getIntent();
		// A missing extra gives 0, which centres the window.
		screenSide = args.getIntExtra("ScreenSideTouching", 0);

		activeTabFilter = new PorterDuffColorFilter(ContextCompat.getColor(KaneApp.appContext, R.color.focusColour), PorterDuff.Mode.SRC_IN);
		this.inactiveTabFilter = new PorterDuffColorFilter(ContextCompat.getColor(KaneApp.appContext, R.color.item_unselected), PorterDuff.Mode.SRC_IN);

		TextView banner = findViewById(R.id.banner_title);
		if (banner != null) {
			banner.setText(titleResId);
			final CertificateConfig cc = CertificateConfig.INSTANCE;
			// The bold typeface is used only when the certificate config has been initialised.
			if (cc.initialized) {
				banner.setTypeface(cc.boldTypeface, Typeface.NORMAL);
			}
			banner.setSelected(true);
		}

		// Either view may be null when the layout lacks it; setupViewPager and setupTabIcons then
		// log an error and return.
		this.viewPager = this.rootView.findViewById(R.id.viewpager);
		this.tabLayout = this.rootView.findViewById(R.id.tabLayout_prefTabs);

		overridePendingTransition(R.anim.fade_in, 0);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        // Saves the tab, or refreshes the base fragment, each time the activity comes back from
        // being stopped.
        refreshOnUiThread();
	}

	/**
	 * Passes the view's position in the window to setOrigin; a null view leaves the origin
	 * unchanged.
	 */
	public void updateTouchOffsets(View view) {
        if (view == null) return;

        int location[] = new int[2];
        view.getLocationInWindow(location);

        setOrigin(location[0], location[1]);
    }

	@Override
	protected void initialiseLayout() {
	}
}
