package com.pspdfkit.ui.sharing;

import android.content.Context;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.norsarix.live.R;

/** Configuration of a document sharing dialog; kept in the dialog's saved state as a Parcelable. */
public abstract class DocumentSharingDialogConfiguration implements Parcelable {

  /** Returns the title of the dialog. */
  @NonNull
  public abstract String getDialogTitle();

  /** Returns the text of the positive button in the dialog. */
  @NonNull
  public abstract String getPositiveButtonText();

  /** Returns the current page. */
  public abstract int getCurrentPage();

  /** Returns number of pages in the document. */
  public abstract int getDocumentPages();

  /** Returns initial document name. */
  @NonNull
  public abstract String getInitialDocumentName();

  /** Returns whether the pages spinner initially selects all pages. */
  public abstract boolean isInitialPagesSpinnerAllPages();

  /** Is dialog used for saving the document. */
  public abstract boolean isSavingFlow();

  /** Builds the default configuration: share the whole one-page document under a plain name. */
  public static class Builder {
    private final Context context;

    public Builder(@NonNull Context context) {
      this.context = context;
    }

    @NonNull
    public DocumentSharingDialogConfiguration build() {
      return new ParcelableDocumentSharingDialogConfiguration(
          context.getString(R.string.pspdf__share_dialog_title),
          context.getString(R.string.pspdf__share_dialog_positive),
          0,
          1,
          context.getString(R.string.pspdf__share_dialog_document_name),
          true,
          false);
    }
  }
}
