/*
 * Keeps a sharing dialog's configuration across recreation by saving it under one bundle key and
 * reading it back in onCreate. A configuration is built from the context when the key is absent.
 * Dismissal is forwarded to an optional listener.
 */
package com.pspdfkit.ui.sharing;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Document sharing dialog that keeps its configuration across saved instance states and notifies
 * a listener when dismissed.
 */
public class DocumentSharingDialog extends AppCompatDialogFragment {

  private static final String BUNDLE_DIALOG_CONFIGURATION = "BUNDLE_DIALOG_CONFIGURATION";

  @Nullable
  /* INTERNAL */ DocumentSharingDialogDismissListener listener;

  /* INTERNAL */ DocumentSharingDialogConfiguration configuration;

  private void loadConfiguration(@NonNull Bundle bundle) {
    DocumentSharingDialogConfiguration parcelableConfiguration =
      bundle.getParcelable(BUNDLE_DIALOG_CONFIGURATION);
    if (parcelableConfiguration == null) {
      // Used when a saved bundle lacks the key, so a recreated dialog always ends up with a
      // configuration.
      configuration = new DocumentSharingDialogConfiguration.Builder(getContext()).build();
    } else {
      configuration = parcelableConfiguration;
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On first creation the bundle is null and configuration keeps the value assigned beforehand,
    // or null.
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
    // The listener is not saved, so after recreation it is null unless assigned again.
    outState.putParcelable(BUNDLE_DIALOG_CONFIGURATION, configuration);
  }
}
