/*
 * Keeps a position-keyed map of the page fragments currently created by the state pager adapter:
 * instantiateItem adds each one and destroyItem removes it. The adapter is built so that only the
 * current page's fragment is resumed. Subclasses supply getItem and getCount.
 */
package com.norsarix.components.viewpagers;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class FragmentCachePagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter{
	/**
	 * Holds only pages that are live in the pager, keyed by position.
	 */
	private final SparseArray<T> fragmentCache = new SparseArray<>();

	protected FragmentCachePagerAdapter(final FragmentManager fragmentManager){
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object){
		// The entry is dropped before the base class removes the fragment, so the map never
		// outlives the page.
		fragmentCache.remove(position);
		super.destroyItem(container, position, object);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object instantiateItem(final ViewGroup container, final int position){
		// The cast is unchecked, so getItem in a subclass must return a T.
		T fragment = (T) super.instantiateItem(container, position);
		fragmentCache.put(position, fragment);
		return fragment;
	}
}
