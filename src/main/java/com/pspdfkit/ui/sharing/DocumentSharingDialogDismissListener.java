package com.pspdfkit.ui.sharing;

/** Listener notified when a document sharing dialog is dismissed. */
public interface DocumentSharingDialogDismissListener {

  /** Called after the dialog has been dismissed. */
  void onDismiss();
}
