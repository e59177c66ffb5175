/*
 * Carries one flow step between Android components through a Parcel: a string resource id for its
 * label, start and end times, a list of string entries and a flag. writeToParcel and the private
 * Parcel constructor must handle the same fields in the same order. The Context is not parceled,
 * so setContext must be called before getLabel.
 */
package com.norsarix.pdf;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FlowPackage implements Parcelable {

    private final int stringResId;
    private final long startTime;
    private final long endTime;
    private final ArrayList<String> entries;
    private final boolean flagged;
    private Context context;

    public boolean isFlagged() {
        return flagged;
    }

    public ArrayList<String> getEntries() {
        return entries;
    }

    public String getLabel() {
        return context.getString(stringResId);
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        // An empty list gives the fixed text; otherwise the entries are joined with spaces, so [a,
        // b] gives "Got list in flow: a b " with a trailing space.
        if(entries.size() == 0) {
            return "No list in flow";
        }

        StringBuilder sb = new StringBuilder();

        for(String f : getEntries()) {
            sb.append(f).append(" ");
        }

        return "Got list in flow: " +sb.toString();
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public FlowPackage createFromParcel(Parcel source) {
            return new FlowPackage(source);
        }

        @Override
        public FlowPackage[] newArray(int size){
            return new FlowPackage[size];
        }
    };

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags){

        p.writeInt(stringResId);
        p.writeLong(startTime);
        p.writeLong(endTime);
        p.writeList(entries);
        // The boolean travels as an int, 1 for true; the reader treats any other value as false.
        p.writeInt(flagged ? 1 : 0);

    }

    private FlowPackage(Parcel in) {

        stringResId = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        entries = new ArrayList<>();

        in.readList(entries, String.class.getClassLoader());
        flagged = in.readInt() == 1;

    }

}
