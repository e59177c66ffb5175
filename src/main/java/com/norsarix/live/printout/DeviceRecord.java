/*
 * Holds a named device's enabled and active flags plus its location, and lets it travel between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * field order: name, then a two-element boolean array of enabled and active, then the location.
 * CREATOR rebuilds records through that constructor.
 */
package com.norsarix.live.printout;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.norsarix.services.parts.GPSPack;

public class DeviceRecord implements Parcelable {

    //Device Name
    private String name;
    private boolean enabled;
    private boolean active;

    /**
     * Location of the device
     */
    private GPSPack location;

    public DeviceRecord(String name, boolean enabled, boolean active, GPSPack location) {
        this.name = name;
        this.enabled = enabled;
        this.active = active;
        this.location = location;
    }

    public boolean isEnabled() { return enabled; }

    public GPSPack getLocation() { return location; }

    public boolean isActive() { return active; }

    /**
     * A null name reads as an empty string, so toString and other callers of this getter never get
     * null.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setName(String name) { this.name = name; }

    @NonNull
    @Override
    public String toString() {
        return getName().trim() + ", " + enabled + ", " + location + ", " + active;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // Both flags go into one array, with index 0 as enabled and index 1 as active, matching
        // the indexes the Parcel constructor reads back.
        dest.writeBooleanArray(new boolean[] {this.enabled, this.active});
        dest.writeParcelable(this.location, 0);
    }

    public DeviceRecord(Parcel in) {
        this.name = in.readString();
        // Sized to the two flags written by writeToParcel; readBooleanArray fills this array in
        // place, so its length has to match what was written.
        boolean [] bools = new boolean[2];
        in.readBooleanArray(bools);

        //now set the array of values into their proper place
        this.enabled = bools[0];
        this.active = bools[1];
        this.location = in.readParcelable(GPSPack.class.getClassLoader());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public DeviceRecord createFromParcel(Parcel source) {
            return new DeviceRecord(source);
        }

        @Override
        public DeviceRecord[] newArray(int size) {
            return new DeviceRecord[size];
        }
    };
}
