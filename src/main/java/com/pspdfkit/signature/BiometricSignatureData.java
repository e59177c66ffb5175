/*
 * Holds optional biometric inputs of a drawn signature and carries them through a Parcel. The
 * public constructor stores the four values as given, and any of them may be null. writeToParcel
 * and the private Parcel constructor must read and write the fields in the same order. CREATOR is
 * the hook Android uses to rebuild instances from a parcel.
 */
package com.pspdfkit.signature;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Biometric data recorded while a signature was drawn: pressure and time of each point, the touch
 * radius and the input method. Passed along with the signing parameters.
 */
public final class BiometricSignatureData implements Parcelable {

    public enum InputMethod { FINGER, STYLUS, MOUSE, APPLE_PENCIL }

    @Nullable private final List<Float> pressurePoints;
    @Nullable private final List<Long> timePoints;
    @Nullable private final Float touchRadius;
    @Nullable private final InputMethod inputMethod;

    public BiometricSignatureData(@Nullable List<Float> pressurePoints, @Nullable List<Long> timePoints,
                                  @Nullable Float touchRadius, @Nullable InputMethod inputMethod) {
        this.pressurePoints = pressurePoints;
        this.timePoints = timePoints;
        this.touchRadius = touchRadius;
        this.inputMethod = inputMethod;
    }

    @SuppressWarnings("unchecked")
    private BiometricSignatureData(Parcel in) {
        // readValue returns whatever list was written, so the cast is unchecked and element types
        // are not verified here.
        pressurePoints = (List<Float>) in.readValue(ArrayList.class.getClassLoader());
        timePoints = (List<Long>) in.readValue(ArrayList.class.getClassLoader());
        touchRadius = (Float) in.readValue(Float.class.getClassLoader());
        int method = in.readInt();
        // A stored -1 decodes back to null, and any other value indexes values(). Reordering or
        // inserting enum constants would therefore change what earlier parcels decode to.
        inputMethod = method < 0 ? null : InputMethod.values()[method];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in the same order by the Parcel constructor.
        dest.writeValue(pressurePoints);
        dest.writeValue(timePoints);
        dest.writeValue(touchRadius);
        // Ordinals start at 0, which leaves -1 free to mark a missing method; for example, STYLUS
        // writes 1 and null writes -1.
        dest.writeInt(inputMethod == null ? -1 : inputMethod.ordinal());
    }

    public static final Creator<BiometricSignatureData> CREATOR = new Creator<BiometricSignatureData>() {
        @Override
        public BiometricSignatureData createFromParcel(Parcel in) {
            return new BiometricSignatureData(in);
        }

        @Override
        public BiometricSignatureData[] newArray(int size) {
            return new BiometricSignatureData[size];
        }
    };
}
