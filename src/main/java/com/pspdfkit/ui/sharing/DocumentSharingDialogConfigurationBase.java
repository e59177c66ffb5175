/*
 * Stores the seven values of a sharing dialog configuration in final fields, rejecting null
 * strings at construction, and gives it value equality. equals accepts any
 * DocumentSharingDialogConfiguration and compares through its getters, so instances of different
 * subclasses with equal values are equal. hashCode mixes the same seven values, keeping equal
 * objects on equal hashes.
 */
package com.pspdfkit.ui.sharing;

import androidx.annotation.NonNull;

/** Base implementation of the {@link DocumentSharingDialogConfiguration} holding its values. */
abstract class DocumentSharingDialogConfigurationBase extends DocumentSharingDialogConfiguration {

  private final String dialogTitle;
  private final String positiveButtonText;
  private final int currentPage;
  private final int documentPages;
  private final String initialDocumentName;
  private final boolean initialPagesSpinnerAllPages;
  private final boolean savingFlow;

  DocumentSharingDialogConfigurationBase(@NonNull String dialogTitle,
                                         @NonNull String positiveButtonText,
                                         int currentPage,
                                         int documentPages,
                                         @NonNull String initialDocumentName,
                                         boolean initialPagesSpinnerAllPages,
                                         boolean savingFlow) {
    // Each string is checked before it is assigned, so a null throws NullPointerException naming
    // the field and no instance is created. The int and boolean values are stored without range
    // checks.
    if (dialogTitle == null) {
      throw new NullPointerException("Null dialogTitle");
    }
    this.dialogTitle = dialogTitle;
    if (positiveButtonText == null) {
      throw new NullPointerException("Null positiveButtonText");
    }
    this.positiveButtonText = positiveButtonText;
    this.currentPage = currentPage;
    this.documentPages = documentPages;
    if (initialDocumentName == null) {
      throw new NullPointerException("Null initialDocumentName");
    }
    this.initialDocumentName = initialDocumentName;
    this.initialPagesSpinnerAllPages = initialPagesSpinnerAllPages;
    this.savingFlow = savingFlow;
  }

  /**
   * Returns the title of the dialog.
   */
  @Override
  @NonNull
  public String getDialogTitle() {
    return dialogTitle;
  }

  /**
   * Returns the text of the positive button in the dialog.
   */
  @Override
  @NonNull
  public String getPositiveButtonText() {
    return positiveButtonText;
  }

  /**
   * Returns the current page.
   */
  @Override
  public int getCurrentPage() {
    return currentPage;
  }

  /**
   * Returns number of pages in the document.
   */
  @Override
  public int getDocumentPages() {
    return documentPages;
  }

  /**
   * Returns initial document name.
   */
  @NonNull
  @Override
  public String getInitialDocumentName() {
    return initialDocumentName;
  }

  /**
   * Returns whether the pages spinner initially selects all pages.
   */
  @Override
  public boolean isInitialPagesSpinnerAllPages() {
    return initialPagesSpinnerAllPages;
  }

  /**
   * Is dialog used for saving the document.
   */
  @Override
  public boolean isSavingFlow() {
    return savingFlow;
  }

  @Override
  public String toString() {
    // Lists every field by name, including all seven values.
    return "DocumentSharingDialogConfiguration{"
        + "dialogTitle=" + dialogTitle + ", "
        + "positiveButtonText=" + positiveButtonText + ", "
        + "currentPage=" + currentPage + ", "
        + "documentPages=" + documentPages + ", "
        + "initialDocumentName=" + initialDocumentName + ", "
        + "initialPagesSpinnerAllPages=" + initialPagesSpinnerAllPages + ", "
        + "savingFlow=" + savingFlow
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The own string fields cannot be null after construction, so calling equals on them cannot
    // throw; a null from the other side's getter simply compares unequal.
    if (o instanceof DocumentSharingDialogConfiguration) {
      DocumentSharingDialogConfiguration that = (DocumentSharingDialogConfiguration) o;
      return (this.dialogTitle.equals(that.getDialogTitle()))
          && (this.positiveButtonText.equals(that.getPositiveButtonText()))
          && (this.currentPage == that.getCurrentPage())
          && (this.documentPages == that.getDocumentPages())
          && (this.initialDocumentName.equals(that.getInitialDocumentName()))
          && (this.initialPagesSpinnerAllPages == that.isInitialPagesSpinnerAllPages())
          && (this.savingFlow == that.isSavingFlow());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each field in turn, and int overflow wraps silently.
    // Example: the first step gives 1000003 XOR dialogTitle.hashCode(). Booleans add 1231 for true
    // and 1237 for false, the same values as Boolean.hashCode.
    int h = 1;
    h *= 1000003;
    h ^= dialogTitle.hashCode();
    h *= 1000003;
    h ^= positiveButtonText.hashCode();
    h *= 1000003;
    h ^= currentPage;
    h *= 1000003;
    h ^= documentPages;
    h *= 1000003;
    h ^= initialDocumentName.hashCode();
    h *= 1000003;
    h ^= initialPagesSpinnerAllPages ? 1231 : 1237;
    h *= 1000003;
    h ^= savingFlow ? 1231 : 1237;
    return h;
  }
}
