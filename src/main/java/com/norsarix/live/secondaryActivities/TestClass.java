/*
 * A test screen for two custom views. Tapping the InfoView cycles it through four colours and
 * labels. The ImageToggleView lock plays its animated drawable on click, and when the animation
 * ends it swaps to a static locked or unlocked image tinted like the original.
 */
package com.norsarix.live.secondaryActivities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.norsarix.components.BaseActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.infoview.InfoView;
import com.norsarix.live.R;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

public class TestClass extends BaseActivity {

	/**
	 * Ranges over 0 to 3 and selects the next colour that cycleColour applies.
	 */
	private int toggleState = 0;

	private void cycleColour(InfoView info, View view) {

		// Each case applies a colour, shows the number of the next state and advances. For
		// example, from 0, three taps give red/"1", blue/"2", green/"3", and a fourth gives
		// yellow/"0" and wraps to 0.
		switch (toggleState) {
			case 0: //Red
				info.setImageColour(R.color.letter_tile_red);
				info.setValue("1");
				toggleState = 1;
				break;

			case 1: //Blue
				info.setImageColour(R.color.letter_tile_blue);
				info.setValue("2");
				toggleState = 2;
				break;

			case 2: //Green
				info.setImageColour(R.color.letter_tile_green);
				info.setValue("3");
				toggleState = 3;
				break;

			case 3://Yellow
				info.setImageColour(R.color.letter_tile_yellow);
				info.setValue("0");
				toggleState = 0;
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.test_playarea);

		InfoView info = findViewById(R.id.infoView);

		if (info != null) {
			info.setOnClickListener(view -> {
				cycleColour(info, view);
			});
		}

		ImageToggleView lockToggle = findViewById(R.id.imageView_animated_lock);

		Drawable locklayer = lockToggle.getDrawable();
		// SRC_IN keeps the drawable's shape and replaces its colours with the secondary active
		// colour.
		locklayer.setColorFilter(androidx.core.content.ContextCompat.getColor(KaneApp.appContext, R.color.imageToggleView_active_secondary),
				PorterDuff.Mode.SRC_IN);

		// The end-of-animation callback is registered only when the initial drawable is animated.
		// With a static drawable, clicks never swap images.
		if (locklayer instanceof AnimatedVectorDrawableCompat) {

			AnimatedVectorDrawableCompat drawable = (AnimatedVectorDrawableCompat) locklayer;

			drawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
				@Override
				public void onAnimationEnd(Drawable drawable) {
					super.onAnimationEnd(drawable);
					//We can distinguish beween the locked and unlocked state from this
					if (lockToggle.getToggleState())
						lockToggle.setImage(R.drawable.test_locked);
					else
						lockToggle.setImage(R.drawable.test_unlocked);

					// setImage installs a new drawable, so the tint has to be applied again or the
					// swapped image would show its own colours.
					Drawable lockedDrawable = lockToggle.getDrawable();
					lockedDrawable.setColorFilter(androidx.core.content.ContextCompat.getColor(KaneApp.appContext, R.color.imageToggleView_active_secondary),
							PorterDuff.Mode.SRC_IN);
				}

				@Override
				public void onAnimationStart(Drawable drawable) {
					super.onAnimationStart(drawable);
				}
			});
		}

		lockToggle.setAnimateOnClick(true);

		lockToggle.setOnClickListener(view -> {

			// The animation starts only while the current drawable is AnimatedVectorDrawableCompat. After the callback
			// swaps the image, it may no longer be.
			if (lockToggle.getDrawable() instanceof AnimatedVectorDrawableCompat)
				((AnimatedVectorDrawableCompat) lockToggle.getDrawable()).start();

		});
	}
}
