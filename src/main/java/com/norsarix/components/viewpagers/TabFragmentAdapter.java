/*
 * Pager adapter over three parallel lists that addTab fills in step, so position i maps to the
 * i-th fragment, title and id. Titles are shown only when the show_text_tabView boolean resource
 * is true.
 */
package com.norsarix.components.viewpagers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norsarix.components.KaneApp;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.BaseRevealFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for displaying a list of tabs / slides
 */
public class TabFragmentAdapter extends FragmentCachePagerAdapter {
	/**
	 * All three lists grow together in addTab and are never shrunk, so their indices stay aligned.
	 */
	private final List<Fragment> fragments = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();
	private final List<Integer> tabIds = new ArrayList<>();

	public TabFragmentAdapter(final FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		if (KaneApp.appContext.getResources().getBoolean(R.bool.show_text_tabView)) {
			// A position past the end of the titles gives an empty title.
			return (titles.size() > 0 && position < titles.size()) ? titles.get(position) : "";
		} else {
			return null;
		}
	}

	@Override
	public Fragment getItem(final int position) {
		// A position past the end falls back to the first fragment.
		return getCount() > 0 && position < getCount() ? fragments.get(position) : fragments.get(0);
	}

	public void addTab(final FragmentPage page) {
		// Reveal fragments shown as tabs have their start animation turned off.
		if (page.fragment instanceof BaseRevealFragment) {
			((BaseRevealFragment) page.fragment).setAnimateOnStart(false);
		}
		fragments.add(page.fragment);
		titles.add(page.title);
		tabIds.add(page.id);
	}

	/**
	 * Ids outside the list give 0.
	 */
	public int getTabId(final int i) {
		if (tabIds.size() > i && i >= 0) {
			return tabIds.get(i);
		} else {
			return 0;
		}
	}
}
