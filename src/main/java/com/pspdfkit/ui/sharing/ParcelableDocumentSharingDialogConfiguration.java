/*
 * Makes the configuration storable in a Bundle by writing its seven values to a Parcel in a fixed
 * order. CREATOR rebuilds an instance by reading the values back in that same order, and
 * construction goes through the base class, so the null checks also apply to restored data.
 */
package com.pspdfkit.ui.sharing;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

final class ParcelableDocumentSharingDialogConfiguration extends DocumentSharingDialogConfigurationBase {

  ParcelableDocumentSharingDialogConfiguration(@NonNull String dialogTitle,
                                               @NonNull String positiveButtonText,
                                               int currentPage,
                                               int documentPages,
                                               @NonNull String initialDocumentName,
                                               boolean initialPagesSpinnerAllPages,
                                               boolean savingFlow) {
    super(dialogTitle,
        positiveButtonText,
        currentPage,
        documentPages,
        initialDocumentName,
        initialPagesSpinnerAllPages,
        savingFlow);
  }


  @Override
  public int describeContents() {
    // 0 declares that the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Parcel values carry no names, so this write order must match the read order in
    // createFromParcel; a reordered field would be read into the wrong slot.
    dest.writeString(getDialogTitle());
    dest.writeString(getPositiveButtonText());
    dest.writeInt(getCurrentPage());
    dest.writeInt(getDocumentPages());
    dest.writeString(getInitialDocumentName());
    // Booleans travel as the ints 1 and 0 and are read back as true only for 1.
    dest.writeInt(isInitialPagesSpinnerAllPages() ? 1 : 0);
    dest.writeInt(isSavingFlow() ? 1 : 0);
  }

  /**
   * Android finds the Creator through a public static field named CREATOR. Java evaluates the
   * constructor arguments left to right, so the reads below follow the write order.
   */
  public static final Parcelable.Creator<ParcelableDocumentSharingDialogConfiguration> CREATOR =
    new Parcelable.Creator<ParcelableDocumentSharingDialogConfiguration>() {
      public ParcelableDocumentSharingDialogConfiguration createFromParcel(Parcel in) {
        return new ParcelableDocumentSharingDialogConfiguration(
          in.readString(),
          in.readString(),
          in.readInt(),
          in.readInt(),
          in.readString(),
          in.readInt() == 1,
          in.readInt() == 1);
      }
      public ParcelableDocumentSharingDialogConfiguration[] newArray(int size) {
        return new ParcelableDocumentSharingDialogConfiguration[size];
      }
    };
}
