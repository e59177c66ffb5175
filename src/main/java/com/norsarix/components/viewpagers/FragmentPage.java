/*
 * Immutable package-private bundle of a fragment, its tab title and its id, which
 * TabFragmentAdapter.addTab splits into its parallel lists.
 */
package com.norsarix.components.viewpagers;

import androidx.fragment.app.Fragment;

public final class FragmentPage{
	final Fragment fragment;
	final String title;
	final int id;

	public FragmentPage(final Fragment fragment, final String title, final int id){
		this.fragment = fragment;
		this.title = title;
		this.id = id;
	}
}
