/*
 * Hosts a SimpleDebugFragment page coloured with the debug palette. On every resume it looks up a
 * text view and a button and wires the button. Each click replaces the text view's contents with
 * the result of TextCipher.decrypt on that text.
 */
package com.norsarix.debug;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norsarix.components.BaseSlideActivity;
import com.norsarix.crypto.TextCipher;
import com.norsarix.live.R;

public class SysRepActivity extends BaseSlideActivity{
	private Button decryptButton;
	private TextView logView;


	public SysRepActivity(){
		super(SimpleDebugFragment.newInstance(false, R.string.fragment_name_sysRep), R.string.fragment_name_sysRep);
	}

	@Override
	protected void onTabSaved(){

	}


	@Override
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setActiveTabColour(R.color.debugActivePrimary);
		setInactiveTabColour(R.color.item_unselected);
		applyScreenSide(getIntent().getIntExtra("ScreenSideTouching", 0), true, false);
		setSearchImage(R.drawable.ic_chevron_down_svg);
		setSearchIcon(R.color.debugActivePrimary, R.color.debugActivePrimary, R.color.debugActivePrimary);
		setBannerTextColour(R.color.debugActivePrimary);
	}

	@Override
	protected void onResumeFragments(){
		super.onResumeFragments();
		final ConstraintLayout rootLayout = findViewById(R.id.sysrep_root);// for the animations
		logView = findViewById(R.id.sys_log_text_view);
		decryptButton = findViewById(R.id.button_decrypt);
		// The listener is set again on every resume, since the views are looked up again each
		// time.
		decryptButton.setOnClickListener(this::onDecryptClick);
	}

	private void onDecryptClick(final View v){
		decryptLog();
	}

	private void decryptLog(){
		final String text = logView.getText().toString();
		// Empty text is left as it is and the cipher is not called.
		if (text.length() > 0){
			// The result replaces the shown text, so a second click passes the already decrypted
			// text back to decrypt.
			final String decrypted = TextCipher.decrypt(text,true);
			logView.setText(decrypted);
		}
	}
}
