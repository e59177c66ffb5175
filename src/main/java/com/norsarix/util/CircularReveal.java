/*
 * Plays circular clip animations on a view. startReveal shrinks a circle from the view's diagonal
 * to zero around a given point, hiding it; startRevealOnLayout waits for the next layout and grows
 * a circle from zero to the diagonal, showing it. Both then post a ColorFadeTask on the caller's
 * Handler, which animates the background between its current solid color and a color resource, in
 * opposite directions for the two cases. Below API 21, startReveal only fires its callbacks and
 * startRevealOnLayout does nothing.
 */
package com.norsarix.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.core.content.ContextCompat;

import com.norsarix.helper.LayoutIds;
import com.norsarix.helper.StringIds;

import java.lang.ref.WeakReference;

/**
 * Animate visibility of a View using a clipping radius.  On Lollipop and later, use native
 * animation support.
 */
public final class CircularReveal {

    /**
     * A color resource id of 0 skips the fade. Otherwise the duration is read from the integer
     * resource LayoutIds.layoutId, and the task is queued on the handler after the clip animation
     * has started.
     */
    private static void scheduleColorFade(
            Activity activity,
            View view,
            Handler postDelayHandler,
            int targetBackgroundColor,
            boolean reverse) {

        if (targetBackgroundColor == 0) {
            return;
        }

        int durationId = LayoutIds.layoutId;

        long duration = activity.getResources().getInteger(durationId);

        postDelayHandler.post(new ColorFadeTask(
                activity, view, targetBackgroundColor, duration, reverse
        ));
    }

    /**
     * A null activity returns without calling the callback, but a NaN center still calls
     * onRevealStart then onRevealEnd at once, so a caller that proceeds on onRevealEnd still gets
     * it.
     */
    public static void startReveal(Activity activity, final View targetView, Handler postDelayHandler,
                                   float circleCenterX, float circleCenterY, int targetBackgroundColor,
                                   final RevealCallback revealCallback) {

        if (activity == null) {
            return;
        }

        if (Float.isNaN(circleCenterX) || Float.isNaN(circleCenterY)) {
            // Unknown input.
            if (revealCallback != null) {
                revealCallback.onRevealStart();
                revealCallback.onRevealEnd();
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            // The start radius is the diagonal, e.g. a 300 by 400 view gives sqrt(90000 + 160000)
            // = 500, which reaches every corner from any center inside the view.
            int width = targetView.getWidth();
            int height = targetView.getHeight();

            int durationId = LayoutIds.layoutId;

            int duration = activity.getResources().getInteger(durationId);

            // Shrink the circle from full size to zero radius while the background
            // fades from its current color to the target color.
            Animator anim = ViewAnimationUtils.createCircularReveal(
                    targetView,
                    (int) circleCenterX, (int) circleCenterY,
                    (float) Math.sqrt(width * width + height * height),
                    0f);
            anim.setDuration(duration);
            anim.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
            // The callbacks follow the animator's own start and end events, so onRevealEnd arrives
            // only after the clip has shrunk to zero.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (revealCallback != null) {
                        revealCallback.onRevealStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (revealCallback != null) {
                        revealCallback.onRevealEnd();
                    }
                }
            });
            anim.start();

            // reverse is true here, so the background fades from its current color to the given
            // color resource while the view hides.
            scheduleColorFade(
                    activity, targetView, postDelayHandler,
                    targetBackgroundColor, true);
        } else {
            if (revealCallback != null) {
                revealCallback.onRevealStart();
                revealCallback.onRevealEnd();
            }
        }
    }

    /**
     * Takes no callback; a null activity, a NaN center or an API level below 21 all return without
     * any animation.
     */
    public static void startRevealOnLayout(final Activity activity, final View targetView,
                                           final Handler postDelayHandler,
                                           final float circleCenterX, final float circleCenterY,
                                           final int targetBackgroundColor) {

        if (activity == null) {
            return;
        }

        final float clipRadius = 0.0F;

        if (Float.isNaN(circleCenterX) || Float.isNaN(circleCenterY)) {
            // Unknown input.
            return;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            // Waiting for layout means getWidth and getHeight return laid-out sizes; with a 0 by 0
            // view the final radius would be 0 and nothing would show.
            targetView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onLayoutChange(View view,
                                           int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    // Removed first, so the animation runs on the first layout change only and not
                    // again on later relayouts.
                    view.removeOnLayoutChangeListener(this);

                    int width = targetView.getWidth();
                    int height = targetView.getHeight();

                    int durationId = LayoutIds.layoutId;

                    int duration = activity.getResources().getInteger(durationId);

                    float finalRadius = (float) Math.sqrt(width * width + height * height);

                    // Grow the circle from zero radius to full size.
                    Animator anim = ViewAnimationUtils.createCircularReveal(
                            view,
                            (int) circleCenterX, (int) circleCenterY,
                            clipRadius, finalRadius);
                    anim.setDuration(duration);
                    anim.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
                    anim.start();

                    // reverse is false, so the background fades from the color resource back to
                    // the view's current color while the circle grows.
                    scheduleColorFade(
                            activity, targetView, postDelayHandler,
                            targetBackgroundColor, false);
                }
            });
        }
    }

    /**
     * Captures the view's starting background color in its constructor, before posting, and
     * animates when run. Weak references keep a queued task from holding the activity or view
     * reachable, and run gives up if either has been collected.
     */
    private static final class ColorFadeTask implements Runnable {
        private final int colorRes;
        private final long duration;
        int color;
        boolean hasColorBackground = false;
        final boolean reverse;
        private final WeakReference<Activity> activityRef;
        private final WeakReference<View> viewRef;

        ColorFadeTask(Activity activity, View view, int colorRes, long duration, boolean reverse) {
            activityRef = new WeakReference<Activity>(activity);
            viewRef = new WeakReference<View>(view);
            this.colorRes = colorRes;
            this.duration = duration;
            this.reverse = reverse;

            // The starting color defaults to the color resource StringIds.messageStringId and is
            // replaced by the background's color when that is a ColorDrawable; a null background
            // keeps the default.
            color = ContextCompat.getColor(activityRef.get(), StringIds.messageStringId);

            Drawable d = viewRef.get().getBackground();
            if (d != null) {
                if (d instanceof ColorDrawable) {
                    int c = ((ColorDrawable) d).getColor();
                    color = c;
                } else {
                    // Any other drawable type sets this flag, and run then returns without fading,
                    // leaving that background as it is.
                    hasColorBackground = true;
                }
            }
        }

        /**
         * Sets the view's background to the animator's current ARGB value on each frame, skipping
         * frames once the view has been collected.
         */
        private void updateBackground(ValueAnimator startingColor, ValueAnimator c) {
            View view = viewRef.get();
            if (view == null) {
                return;
            }
            view.setBackgroundColor((Integer) startingColor.getAnimatedValue());
        }

        @Override
        public void run() {
            if (hasColorBackground == true) {
                return;
            }

            if (activityRef.get() == null || viewRef.get() == null) {
                return;
            }

            final ValueAnimator bgColorAnim = new ValueAnimator();
            if (reverse) {
                bgColorAnim.setIntValues(color, ContextCompat.getColor(activityRef.get(), colorRes));
            } else {
                bgColorAnim.setIntValues(ContextCompat.getColor(activityRef.get(), colorRes), color);
            }
            // ArgbEvaluator blends each channel separately, so a fade from opaque black to opaque
            // white passes through greys rather than unrelated integer values.
            bgColorAnim.setEvaluator(new ArgbEvaluator());
            bgColorAnim.addUpdateListener((ValueAnimator valueAnimator) -> updateBackground(bgColorAnim, valueAnimator));
            bgColorAnim.setDuration(duration);
            bgColorAnim.start();
        }
    }
}
