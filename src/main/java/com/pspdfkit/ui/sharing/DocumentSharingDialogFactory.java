package com.pspdfkit.ui.sharing;

import androidx.annotation.NonNull;

/**
 * Creates {@link DocumentSharingDialog} instances.
 */
public interface DocumentSharingDialogFactory {

  /**
   * Gets called when the dialog should be created.
   *
   * @return The freshly created dialog.
   */
  @NonNull
  DocumentSharingDialog createDialog();
}
