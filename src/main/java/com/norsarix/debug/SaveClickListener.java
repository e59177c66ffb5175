/*
 * Click listener that forwards each click to its owner's onExportClick together with the stored
 * save button, which writes the log file.
 */
package com.norsarix.debug;

import android.view.View;
import android.widget.Button;

public final class SaveClickListener implements View.OnClickListener {
	public final DebugFragment owner;
	public final Button saveButton;

	public SaveClickListener(final DebugFragment owner, final Button saveButton) {
		this.owner = owner;
		this.saveButton = saveButton;
	}

	@Override
	public final void onClick(final View view) {
		owner.onExportClick(saveButton, view);
	}
}
