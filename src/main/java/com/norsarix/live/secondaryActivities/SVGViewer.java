/*
 * Shows a DrawableViewerFragment inside the frame of the picker layout, as the only content of
 * this screen.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.norsarix.components.BaseActivity;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.DrawableViewerFragment;

public class SVGViewer extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialogfragment_picker);

		DrawableViewerFragment fragment = DrawableViewerFragment.newInstance(false, R.string.app_name);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.frame_layout, fragment);
		// commitNow applies the replace synchronously, so the fragment is attached before onCreate
		// returns.
		fragmentTransaction.commitNow();
	}
}
