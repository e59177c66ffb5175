/*
 * Holds the settings for one display column, built by chaining: the constructor stores the key and
 * starts every tag list empty, and each with-method replaces one setting and returns the same
 * object. matches decides whether a tag belongs to the column by looking it up in the stored
 * lists. The getters return the stored list objects themselves, so changing a returned list
 * changes the spec.
 */
package com.norsarix.i.sensor;

import java.util.ArrayList;

public final class ColumnSpec {

	private Boolean defaultValue;
	private ArrayList<String> exact, groups, variants, extras;
	private String key;
	private String title;
	private ArrayList<String> partial;
	private ArrayList<StatusCheck> series;
	/**
	 * Both counts default to 0, and a maxCount of 0 turns off group matching in matches.
	 */
	private int decimals = 0;
	private int maxCount = 0;
	private String dataType;
	private int width = 0;
	private boolean showAll = false;


	public ColumnSpec(String key) {
		this.defaultValue = false;
		this.exact = new ArrayList<>();
		this.partial = new ArrayList<>();
		this.variants = new ArrayList<>();
		this.groups = new ArrayList<>();
		this.extras = new ArrayList<>();
		// With this default, isDoubleData is true until withDataType stores some other type.
		this.dataType = "doubles";

		this.key = key;

	}

	public Boolean getShowAll() { return showAll; }

	/**
	 * The comparison is case-sensitive, but withDataType lower-cases its input, so "Doubles"
	 * passed there still counts as double data.
	 */
	public Boolean isDoubleData() { return "doubles".equals(dataType); }

	public ColumnSpec withVariants(ArrayList<String> variants) {

		this.variants = variants;
		return this;
	}

	public ColumnSpec withGroups(ArrayList<String> groups) {

		this.groups = groups;
		return this;
	}

	public ColumnSpec withExtras(ArrayList<String> extras){

		this.extras = extras;
		return this;
	}

	public ColumnSpec withShowAll(boolean showAll){

		this.showAll = showAll;
		return this;
	}

	public ColumnSpec withDefaultValue(Boolean def) {

		this.defaultValue = def;

		return this;
	}

	public ColumnSpec withSeries(ArrayList<StatusCheck> series) {

		this.series = series;

		return this;
	}

	public ColumnSpec withPartial(ArrayList<String> partial) {

		this.partial = partial;

		return this;
	}

	public ColumnSpec withDecimals(int decimals) {

		this.decimals = decimals;

		return this;
	}

	public ColumnSpec withTitle(String title) {

		this.title = title;

		return this;
	}

	public ColumnSpec withWidth(int width) {

		this.width = width;

		return this;
	}

	public ColumnSpec withExact(ArrayList<String> exact) {

		this.exact = exact;

		return this;
	}

	public ColumnSpec withMaxCount(int max) {

		this.maxCount = max;

		return this;
	}

	public ColumnSpec withDataType(String dataType) {

		// The value is stored lower-cased, and a null argument throws NullPointerException from
		// toLowerCase.
		this.dataType = dataType.toLowerCase();
		return this;
	}

	public boolean matches(String tag) {

		// Each list is checked with contains, which compares whole strings, so partial entries are
		// matched by equality just like exact ones. Group tags count only while maxCount is
		// positive: with groups ["A"] and maxCount 0, matches("A") is false unless another list
		// holds "A".
		return exact.contains(tag) ||
			partial.contains(tag) ||
			variants.contains(tag) ||
			(maxCount > 0 && groups.contains(tag));

	}

	public ArrayList<String> getVariants() {

		return variants;

	}

	public ArrayList<String> getGroups() {

		return groups;
	}

	public ArrayList<String> getExtras(){  return extras; }

	public Boolean getDefaultValue() { return defaultValue; }

	public ArrayList<StatusCheck> getSeries() { return series; }

	public ArrayList<String> getPartial() { return partial; }

	public String getKey() { return key; }

	public int getDecimals() { return decimals; }

	/**
	 * An unset title is returned as "" rather than null.
	 */
	public String getTitle() { return title == null ? "" : title; }

	public int getWidth() { return width; }

	public ArrayList<String> getExact() {

		return exact;

	}

	public int getMaxCount() {

		return maxCount;
	}

}
