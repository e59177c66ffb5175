package com.norsarix.components;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norsarix.theme.Theme;

/**
 * Base of the app's activities. Loads the reading colours of the chosen theme when created and
 * offers hooks for subclasses.
 */
public abstract class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Theme.INSTANCE.onHostCreated(this);
		initialiseLayout();
	}

	/**
	 * Called at the end of onCreate; subclasses set up their views here.
	 */
	protected void initialiseLayout() {
	}

	/**
	 * Called by subclasses at the start of onResume, before super.onResume().
	 */
	protected void beforeResume() {
	}

	/**
	 * Called after the soft keyboard has been hidden from this activity's focused view.
	 */
	public void onKeyboardHidden() {
	}
}
