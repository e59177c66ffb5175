/*
 * Describes how a signature is drawn: two graphics, a display mode that decides whether the
 * signature graphic appears beside the description, flags for which signer details are shown, and
 * a locked flag. The abstract getters define the properties, and the @AutoValue annotation has its
 * annotation processor generate the concrete immutable class with equals and hashCode. The nested
 * SignatureGraphic holds a data provider, a URI and a bitmap flag, and moves through a Parcel by
 * writing and reading these three values in one fixed order.
 */
package com.pspdfkit.signature;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.auto.value.AutoValue;
import com.pspdfkit.document.providers.DataProvider;

import java.util.Objects;

@AutoValue
public abstract class SignatureAppearance implements Parcelable {

    /**
     * Describes the look of the signature.
     */
    public abstract SignatureGraphic getSignatureGraphic();

    /**
     * Describes the textual appearance of the signature as {@link SignatureGraphic}.
     */
    public abstract SignatureGraphic getDescriptionGraphic();

    /**
     * Defines what the signature appearance displays.
     */
    public abstract DisplayMode getDisplayMode();

    /**
     * Whether the signer's name is shown.
     */
    public abstract boolean isSignerNameVisible();

    /**
     * Whether the signature reason is shown.
     */
    public abstract boolean isReasonVisible();

    /**
     * Whether the signature location is shown.
     */
    public abstract boolean isLocationVisible();

    /**
     * Whether the signer's contact info is shown.
     */
    public abstract boolean isContactVisible();

    /**
     * Whether the signing date is shown.
     */
    public abstract boolean isDateVisible();

    public abstract boolean isLocked();

    /**
     * Defines the appearance of the signature form field.
     */
    public enum DisplayMode {
        /**
         * Displays signature and description
         */
        SIGNATURE_AND_DESCRIPTION,
        /**
         * Displays only description
         */
        DESCRIPTION_ONLY
    }

    /**
     * Immutable value with no public constructor in this class; instances are rebuilt from a
     * Parcel through CREATOR.
     */
    public static final class SignatureGraphic implements Parcelable {

        public DataProvider getDataProvider() {
            return dataProvider;
        }

        private final DataProvider dataProvider;

        public Uri getUri() {
            return uri;
        }

        public boolean isBitmap() {
            return bitmap;
        }

        private final Uri uri;

        private final boolean bitmap;

        /**
         * Returns 0 because no special contents, such as file descriptors, are flagged for this
         * parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by Android's Parcelable contract so Parcel.readParcelable can rebuild the
         * object; it delegates to the private parcel constructor.
         */
        public static final Creator<SignatureGraphic> CREATOR = new Creator<SignatureGraphic>() {
            @Override
            public SignatureGraphic createFromParcel(final Parcel in) {
                return new SignatureGraphic(in);
            }

            @Override
            public SignatureGraphic[] newArray(final int size) {
                return new SignatureGraphic[size];
            }
        };

        /**
         * Equality covers all three fields, and Objects.equals lets a null URI or provider match
         * another null.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof SignatureGraphic)) return false;
            final SignatureGraphic that = (SignatureGraphic) o;
            return bitmap == that.bitmap &&
                    Objects.equals(uri, that.uri) &&
                    Objects.equals(dataProvider, that.dataProvider);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal graphics get equal hash
            // codes.
            return Objects.hash(bitmap, uri, dataProvider);
        }

        @Override
        public String toString() {
            return "SignatureGraphic{" + "isBitmap=" + bitmap + ", uri=" + uri + ", dataProvider=" + dataProvider + '}';
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Write order is bitmap flag, URI, provider; the parcel constructor must read in
            // exactly this order or the values are misread.
            dest.writeByte((byte) (bitmap ? 1 : 0));
            dest.writeParcelable(uri, flags);
            // The provider must also implement Parcelable, otherwise this cast throws
            // ClassCastException.
            dest.writeParcelable((Parcelable) dataProvider, flags);
        }

        private SignatureGraphic(final Parcel in) {
            bitmap = in.readByte() != 0;
            uri = in.readParcelable(Uri.class.getClassLoader());
            // The DataProvider class loader is used to resolve the concrete provider class written
            // above.
            dataProvider = (DataProvider) in.readParcelable(DataProvider.class.getClassLoader());
        }
    }
}
