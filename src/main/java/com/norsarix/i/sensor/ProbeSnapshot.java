/*
 * Holds a fixed snapshot of a probe's settings that can be passed through an Android Parcel.
 * writeToParcel writes the fields in a fixed order: name, category, four string lists, unit,
 * order, the index list, the visible and enabled flags, then minimum, maximum and nominal. The
 * private Parcel constructor reads them back in the same order, so the two must always be changed
 * together. The public constructor stores the caller's lists by reference, without copying them.
 */
package com.norsarix.i.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Class to hold the internal state of a probe, used for serialisation
 */
public class ProbeSnapshot implements Parcelable {

	private final boolean visible, enabled;
	private final double minimum, maximum, nominal;
	/**
	 * Any of these lists may be null; Parcel writes a null list and readArrayList gives null back,
	 * so a round trip keeps the null.
	 */
	private final ArrayList<String> units, ranges, aliases, labels;
	private final String name, unit, category;
	private final int order;
	private final ArrayList<Integer> indices;


	//-- Property getters
	public boolean isVisible() {
		return visible;
	}

	public ArrayList<String> getAliases() { return aliases; }

	public ArrayList<String> getRanges() { return ranges; }

	public String getName() {
		return name;
	}

	public double getMinimum() {
		return minimum;
	}

	public double getMaximum() {
		return maximum;
	}

	public double getNominal() { return nominal; }

	public ArrayList<String> getUnits() {
		return units;
	}

	public boolean isEnabled() {

		return enabled;
	}

	public String getUnit() {
		return unit;
	}

	public ArrayList<String> getLabels() {

		return labels;
	}



	/**
	 * Parcelable requires this static CREATOR to rebuild instances through the private
	 * constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override public ProbeSnapshot createFromParcel(Parcel in) { return new ProbeSnapshot(in); }
		@Override public ProbeSnapshot[] newArray(int size) { return new ProbeSnapshot[size]; }
	};



	//-- Constructors
	public ProbeSnapshot(String name, String category, ArrayList<String> aliases, ArrayList<String> labels,
	                     ArrayList<String> units, ArrayList<String> ranges, String unit, int order, ArrayList<Integer> indices,
	                     boolean visible, double min, double max, boolean enabled, double nominal){

		this.name = name;
		this.category = category;
		this.aliases = aliases;
		this.labels = labels;
		this.units = units;
		this.ranges = ranges;
		this.unit = unit;
		this.order = order;
		this.indices = indices;
		this.visible = visible;
		this.minimum = min;
		this.maximum = max;
		this.enabled = enabled;
		this.nominal = nominal;

	}


	//-- Protected and private methods
	@SuppressWarnings("unchecked") private ProbeSnapshot(Parcel in){

		ArrayList<String> items;
		boolean[] flags;

		name = in.readString();
		category = in.readString();
		// readArrayList returns an untyped list, so the element type is checked below before the
		// list is stored.
		items = in.readArrayList(null);
		if (items != null) {
			//-- Check every element has the expected type
			for (Object o : items) {
				// A wrong element type fails here, while the object is being unparceled, rather
				// than later when a getter's caller uses the element; null elements are allowed.
				if (o != null && !(o instanceof String)) {
					throw new ClassCastException();
				}
			}
			aliases = items;
		}
		else {
			aliases = null;
		}
		items = in.readArrayList(null);
		if (items != null) {
			//-- Check every element has the expected type
			for (Object o : items) {
				if (o != null && !(o instanceof String)) {
					throw new ClassCastException();
				}
			}
			labels = items;
		}
		else {
			labels = null;
		}
		items = in.readArrayList(null);
		if (items != null) {
			//-- Check every element has the expected type
			for (Object o : items) {
				if (o != null && !(o instanceof String)) {
					throw new ClassCastException();
				}
			}
			units = items;
		}
		else {
			units = null;
		}
		items = in.readArrayList(null);
		if (items != null) {
			//-- Check every element has the expected type
			for (Object o : items) {
				if (o != null && !(o instanceof String)) {
					throw new ClassCastException();
				}
			}
			ranges = items;
		}
		else {
			ranges = null;
		}
		unit = in.readString();
		order = in.readInt();
		ArrayList<Integer> intItems = in.readArrayList(null);
		if (intItems != null) {
			//-- Check every element has the expected type
			for (Object o : intItems) {
				if (o != null && !(o instanceof Integer)) {
					throw new ClassCastException();
				}
			}
			indices = intItems;
		}
		else {
			indices = null;
		}
		// The length must match the two-element array written in writeToParcel, or
		// readBooleanArray throws.
		flags = new boolean[2];
		in.readBooleanArray(flags);
		visible = flags[0];
		enabled = flags[1];
		minimum = in.readDouble();
		maximum = in.readDouble();
		nominal = in.readDouble();

	}


	/**
	 * No file descriptors are written, so 0 is returned.
	 */
	@Override public int describeContents() { return 0; }
	@Override public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(name);
		dest.writeString(category);
		dest.writeList(this.aliases);
		dest.writeList(this.labels);
		dest.writeList(this.units);
		dest.writeList(this.ranges);
		dest.writeString(this.unit);
		dest.writeInt(this.order);
		dest.writeList(this.indices);
		// Both flags travel as one boolean array, which the reading constructor unpacks in the
		// same order.
		dest.writeBooleanArray(new boolean[]{visible, enabled});
		dest.writeDouble(this.minimum);
		dest.writeDouble(this.maximum);
		dest.writeDouble(this.nominal);
	}
}
