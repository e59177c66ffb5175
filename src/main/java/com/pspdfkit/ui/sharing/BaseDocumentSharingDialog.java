/*
 * Keeps a sharing dialog's configuration and dismiss listener. It restores the configuration from
 * the saved state bundle in onCreate and writes it back in onSaveInstanceState under one key.
 * Dismissal is forwarded to the listener when one is set.
 */
package com.pspdfkit.ui.sharing;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Base class for document sharing dialogs. Keeps the dialog configuration across saved instance
 * states and notifies a listener when dismissed.
 */
public abstract class BaseDocumentSharingDialog extends AppCompatDialogFragment {

  private static final String BUNDLE_DIALOG_CONFIGURATION = "BUNDLE_DIALOG_CONFIGURATION";

  /* INTERNAL */ @Nullable DocumentSharingDialogDismissListener listener;
  /* INTERNAL */ DocumentSharingDialogConfiguration configuration;

  private void loadConfiguration(@NonNull Bundle bundle) {
    DocumentSharingDialogConfiguration parcelableConfiguration =
      bundle.getParcelable(BUNDLE_DIALOG_CONFIGURATION);
    if (parcelableConfiguration == null) {
      // A saved bundle without the key falls back to a configuration built by the Builder from the
      // current context.
      configuration = new DocumentSharingDialogConfiguration.Builder(getContext()).build();
    } else {
      configuration = parcelableConfiguration;
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only a recreated fragment reads the bundle; on first creation configuration keeps whatever
    // was assigned to the field beforehand, or null.
    if (savedInstanceState != null) {
      loadConfiguration(savedInstanceState);
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (listener != null) {
      listener.onDismiss();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written under the key loadConfiguration reads. The listener is not saved and is null after
    // recreation unless assigned again.
    outState.putParcelable(BUNDLE_DIALOG_CONFIGURATION, configuration);
  }
}
