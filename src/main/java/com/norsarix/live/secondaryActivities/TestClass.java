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

import d.u.a.a.c_2;

/**
 * Test play area for cycling InfoView colours and for an animated lock toggle.
 */
public class TestClass extends BaseActivity {

	private int toggleState = 0;

	/**
	 * The state goes 0→1→2→3→0. Each click shows the colour for the current state, then moves on.
	 * For example, state 0 sets red and "1", then becomes 1. State 3 sets yellow and "0".
	 */
	private void cycleColour(InfoView info, View view) {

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
		// This tint covers only the current drawable. Images swapped in later need it applied
		// again, as the callback does.
		locklayer.setColorFilter(androidx.core.content.a.d(KaneApp.appContext, R.color.imageToggleView_active_secondary),
				PorterDuff.Mode.SRC_IN);

		if (locklayer instanceof c_2) {

			c_2 drawable = (c_2) locklayer;

			drawable.c(new d.u.a.a.b.a() {
				@Override
				public void b(Drawable drawable) {
					// After the animation, the locked or unlocked image is picked by toggle state.
					super.b(drawable);
					//We can distinguish beween the locked and unlocked state from this
					if (lockToggle.getToggleState())
						lockToggle.setImage(R.drawable.test_locked);
					else
						lockToggle.setImage(R.drawable.test_unlocked);

					// setImage gave a new drawable without the tint, so the same SRC_IN colour is
					// applied again.
					Drawable lockedDrawable = lockToggle.getDrawable();
					lockedDrawable.setColorFilter(androidx.core.content.a.d(KaneApp.appContext, R.color.imageToggleView_active_secondary),
							PorterDuff.Mode.SRC_IN);
				}

				@Override
				public void c(Drawable drawable) {
					super.c(drawable);
				}
			});
		}

		lockToggle.setAnimateOnClick(true);

		lockToggle.setOnClickListener(view -> {

			// The animation starts only while the current drawable is c_2. After the callback
			// swaps the image, it may no longer be.
			if (lockToggle.getDrawable() instanceof c_2)
				((c_2) lockToggle.getDrawable()).start();

		});
	}
}
