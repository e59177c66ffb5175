/*
 * Shows the system-report fragment in the slide base screen, with a close button and title in the
 * top bar. The name, email and message fields hold the text of three inputs across recreation.
 * onSaveInstanceState copies the current input text into them and into the bundle.
 * onRestoreInstanceState reads them back and writes them into the inputs. onResumeFragments wires
 * the close button and sets the banner title.
 */
package com.norsarix.live.secondaryActivities;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.R;
import com.norsarix.live.devicepicker.SystemReportFragment;

public class SystemReportActivity extends BaseSlideActivity {

	/**
	 * These hold the last saved input text. A field keeps its previous value when its input view
	 * is missing or has null text.
	 */
	private String name, email, message;

	public SystemReportActivity() {
		super(SystemReportFragment.newInstance(false, R.string.title_system_report), R.string.title_system_report);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActiveTabColour(R.color.focusColour);
		setInactiveTabColour(R.color.item_unselected);

		// Defaults to 0 when the extra is absent.
		int screenSide = getIntent().getIntExtra("ScreenSideTouching", 0);

		applyScreenSide(screenSide, false, false);
	}

	@Override
	protected void onTabSaved() {

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Keys missing from the bundle give an empty string rather than null.
		name = savedInstanceState.getString("name", "");
		email = savedInstanceState.getString("email", "");
		message = savedInstanceState.getString("message", "");

		// Each input is null-checked, because the fragment may not have inflated its views yet. A
		// missing view simply keeps its cached value.
		TextInputEditText status = findViewById(R.id.status_report_feedback);
		if (status != null)
			status.setText(message);

		TextInputEditText enteredEmail = findViewById(R.id.status_report_email);
		if (enteredEmail != null)
			enteredEmail.setText(email);

		TextInputEditText enteredName = findViewById(R.id.status_name);
		if (enteredName != null)
			enteredName.setText(name);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The base state is saved first. The three strings are then added under keys that match
		// those read in onRestoreInstanceState.
		super.onSaveInstanceState(outState);

		TextInputEditText status = findViewById(R.id.status_report_feedback);
		if (status != null) {
			Editable e = status.getText();
			if (e != null)
				message = e.toString();
		}

		TextInputEditText enteredEmail = findViewById(R.id.status_report_email);
		if (enteredEmail != null) {
			Editable e = enteredEmail.getText();
			if (e != null)
				email = e.toString();
		}

		TextInputEditText enteredName = findViewById(R.id.status_name);
		if (enteredName != null) {
			Editable e = enteredName.getText();
			if (e != null)
				name = e.toString();
		}

		// If a view was never found since creation, its field may still be null, and null is
		// stored under the key.
		outState.putString("name", name);
		outState.putString("email", email);
		outState.putString("message", message);
	}


	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		View superBar = findViewById(R.id.super_slideControl_parent);

		// Tapping close finishes the activity. The icon is set every time fragments resume.
		ImageToggleView close = superBar.findViewById(R.id.imageButton_close);
		if (close != null) {
			close.setImage(R.drawable.ic_close_svg);
			close.setOnClickListener(imageView -> finish());
		}

		TextView bannerTitle = superBar.findViewById(R.id.banner_title);
		// titleResId is the title passed to the base constructor, R.string.title_system_report.
		bannerTitle.setText(titleResId);

	}
}
