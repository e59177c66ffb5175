// Stand-in for uCrop (com.github.yalantis:ucrop, not served): the result helper of the crop screen.
// The crop screen itself is UCropActivity beside this file.
package com.yalantis.ucrop;

import android.content.Intent;

public class UCrop {
	/** Result code of the crop screen when it could not load, crop or save the image. */
	static final int RESULT_ERROR = 96;
	static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

	private UCrop() {
	}

	/**
	 * The error a crop screen that ended with result code 96 put in its result intent, or null.
	 */
	public static Throwable getError(Intent result) {
		return result == null ? null : (Throwable) result.getSerializableExtra(EXTRA_ERROR);
	}
}
