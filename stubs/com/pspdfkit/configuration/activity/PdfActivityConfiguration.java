// Stand-in for PSPDFKit's com.pspdfkit.configuration.activity.PdfActivityConfiguration (proprietary
// SDK, not served): the viewer options, carried to the PdfActivity stand-in in its intent. This
// viewer draws no pages, so of these only the layout is acted on; the rest are kept as given.
package com.pspdfkit.configuration.activity;

import android.content.Context;

import com.pspdfkit.configuration.forms.SignaturePickerOrientation;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.sharing.ShareFeatures;
import com.pspdfkit.configuration.signatures.SignatureSavingStrategy;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class PdfActivityConfiguration implements Serializable {

    int layout;
    final Set<String> disabled = new HashSet<>();
    UserInterfaceViewMode userInterfaceViewMode = UserInterfaceViewMode.USER_INTERFACE_VIEW_MODE_AUTOMATIC;
    ThumbnailBarMode thumbnailBarMode = ThumbnailBarMode.THUMBNAIL_BAR_MODE_DEFAULT;
    EnumSet<ShareFeatures> shareFeatures = EnumSet.allOf(ShareFeatures.class);
    SignaturePickerOrientation signaturePickerOrientation = SignaturePickerOrientation.AUTOMATIC;
    SignatureSavingStrategy signatureSavingStrategy = SignatureSavingStrategy.ALWAYS_SAVE;
    PageLayoutMode layoutMode = PageLayoutMode.AUTO;
    boolean signHereOverlay;
    boolean textSelection;
    boolean immersiveMode;

    /** The layout the viewer activity shows, 0 for none. */
    public int getLayout() {
        return layout;
    }

    public static class Builder {
        private final PdfActivityConfiguration c = new PdfActivityConfiguration();

        public Builder(Context context) {
        }

        public PdfActivityConfiguration build() {
            return c;
        }

        public Builder layout(int layoutRes) {
            c.layout = layoutRes;
            return this;
        }

        public Builder layoutMode(PageLayoutMode mode) {
            c.layoutMode = mode;
            return this;
        }

        public Builder disableAnnotationEditing() {
            return off("annotationEditing");
        }

        public Builder disableAnnotationList() {
            return off("annotationList");
        }

        public Builder disableBookmarkEditing() {
            return off("bookmarkEditing");
        }

        public Builder disableBookmarkList() {
            return off("bookmarkList");
        }

        public Builder disableDocumentEditor() {
            return off("documentEditor");
        }

        public Builder disableDocumentInfoView() {
            return off("documentInfoView");
        }

        public Builder disableOutline() {
            return off("outline");
        }

        public Builder disablePrinting() {
            return off("printing");
        }

        public Builder disableSearch() {
            return off("search");
        }

        public Builder disableShare() {
            return off("share");
        }

        public Builder disableThumbnailGrid() {
            return off("thumbnailGrid");
        }

        public Builder hideDocumentTitleOverlay() {
            return off("documentTitleOverlay");
        }

        public Builder hidePageNumberOverlay() {
            return off("pageNumberOverlay");
        }

        public Builder setEnabledShareFeatures(EnumSet<ShareFeatures> features) {
            c.shareFeatures = features;
            return this;
        }

        public Builder setSignaturePickerOrientation(SignaturePickerOrientation orientation) {
            c.signaturePickerOrientation = orientation;
            return this;
        }

        public Builder setThumbnailBarMode(ThumbnailBarMode mode) {
            c.thumbnailBarMode = mode;
            return this;
        }

        public Builder setUserInterfaceViewMode(UserInterfaceViewMode mode) {
            c.userInterfaceViewMode = mode;
            return this;
        }

        public Builder showSignHereOverlay(boolean show) {
            c.signHereOverlay = show;
            return this;
        }

        public Builder signatureSavingStrategy(SignatureSavingStrategy strategy) {
            c.signatureSavingStrategy = strategy;
            return this;
        }

        public Builder textSelectionEnabled(boolean enabled) {
            c.textSelection = enabled;
            return this;
        }

        public Builder useImmersiveMode(boolean immersive) {
            c.immersiveMode = immersive;
            return this;
        }

        private Builder off(String feature) {
            c.disabled.add(feature);
            return this;
        }
    }
}
