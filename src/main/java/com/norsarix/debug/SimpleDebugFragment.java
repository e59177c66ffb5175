/*
 * Factory for a reveal fragment that uses the same debug layout and arguments as
 * DebugFragment.newInstance but has none of its view wiring. Its toggle callback does nothing.
 */
package com.norsarix.debug;

import android.os.Build;
import android.os.Bundle;

import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.BaseRevealFragment;

public class SimpleDebugFragment extends BaseRevealFragment implements ImageToggleView.ToggleListener{
	public static SimpleDebugFragment newInstance(final boolean enableBackButton, final int name){
		final Bundle args = new Bundle();
		args.putInt("layout", R.layout.fragment_debug_constraint);
		args.putBoolean("enableBackButton", enableBackButton);
		args.putInt("name", name);
		// A NaN reveal origin is passed for both axes, as DebugFragment does.
		args.putFloat("fromX", Float.NaN);
		args.putFloat("fromY", Float.NaN);
		// API 21 and above get the textured background; older versions get the plain one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			args.putInt("background", R.drawable.bk_main_noise_texture_asphalt_green_bordered);
		}else{
			args.putInt("background", R.drawable.bk_main_clear_green_bordered);
		}
		SimpleDebugFragment fragment = new SimpleDebugFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onToggled(ImageToggleView view, boolean isToggled){

	}
}
