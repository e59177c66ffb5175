/*
 * Turns touches into tap, long press, double tap and swipe calls by passing every event to a
 * GestureDetector. The detector's callbacks invoke the protected hooks that subclasses override. A
 * fling counts as a swipe when its distance and its velocity on the dominant axis both exceed 100,
 * and the sign of the distance picks the direction. On API 21 and above, the view's drawable
 * hotspot also follows the finger.
 */
package com.norsarix.components.touch;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureListener implements View.OnTouchListener{

	private final GestureDetector detector;

	public SwipeGestureListener(final Context context){
		detector = new GestureDetector(context, new GestureCallbacks());
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event){
		// drawableHotspotChanged exists only from API 21. The touch point is passed in view
		// coordinates, as the hotspot expects.
		if (Build.VERSION.SDK_INT >= 21) {
			v.drawableHotspotChanged(event.getX(), event.getY());
		}
		// Since onDown returns true, the detector reports every down as handled, so the view keeps
		// receiving the rest of the gesture.
		return detector.onTouchEvent(event);
	}

	protected void onLongPress2(){

	}
	protected void onSingleTap(){
		throw new NullPointerException();
	}

	protected void onDoubleTap2(){

	}

	private final class GestureCallbacks extends GestureDetector.SimpleOnGestureListener {
		@Override
		public void onLongPress(final MotionEvent e){
			onLongPress2();
			super.onLongPress(e);
		}
		@Override
		public boolean onSingleTapUp(final MotionEvent e){
			onSingleTap();
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onDown(final MotionEvent e){
			// Returning true here is what lets the detector go on to report taps, flings and long
			// presses.
			return true;
		}

		@Override
		public boolean onDoubleTap(final MotionEvent e){
			onDoubleTap2(); return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY){
			try{
				final float diffY = e2.getY() - e1.getY();
				final float diffX = e2.getX() - e1.getX();
				// The larger displacement picks the axis, and ties go vertical. For example, diffX
				// 150, diffY 40 and velocityX 200 gives onSwipeRight.
				if (Math.abs(diffX) > Math.abs(diffY)){
					if (Math.abs(diffX) > 100.0F && Math.abs(velocityX) > 100.0F){
						if (diffX > 0){
							onSwipeRight();
						} else{
							onSwipeLeft();
						}
					}
				}else{
					if (Math.abs(diffY) > 100.0F && Math.abs(velocityY) > 100.0F){
						if (diffY > 0){
							onSwipeDown();
						} else{
							onSwipeUp();
						}
					}
				}
			}
			catch (final Exception e){
				// Any exception, including one thrown by a swipe hook, is printed and the fling is
				// reported as not consumed.
				e.printStackTrace();
			}
			return false;
		}
	}

	protected void onSwipeDown()
	{

	}

	protected void onSwipeLeft()
	{
		throw new NullPointerException();
	}

	protected void onSwipeRight()
	{
		throw new NullPointerException();
	}

	protected void onSwipeUp()
	{

	}
}
