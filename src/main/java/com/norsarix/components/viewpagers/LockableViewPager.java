/*
 * ViewPager whose touch handling can be switched off. When swipe is disabled, both intercept and
 * touch return false before ViewPager sees the event, so the pager neither steals touches from its
 * children nor pages by dragging.
 */
package com.norsarix.components.viewpagers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A View Pager that allows swipe to be locked
 */
public class LockableViewPager extends ViewPager{
	/**
	 * Starts true, so a new pager swipes until setSwipeable(false) is called.
	 */
	private boolean swipeEnabled;

	public LockableViewPager(final Context context, final AttributeSet attributeSet){
		super(context, attributeSet);
		swipeEnabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event){
		// The short-circuit skips ViewPager entirely while locked.
		return this.swipeEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean performClick(){
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event){
		return this.swipeEnabled && super.onTouchEvent(event);
	}

	public void setSwipeable(final boolean enabled){
		this.swipeEnabled = enabled;
	}
}
