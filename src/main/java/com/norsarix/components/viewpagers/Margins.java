/*
 * Immutable holder of four edge values plus start and end padding, taken in constructor order
 * left, top, right, bottom, start padding, end padding.
 */
package com.norsarix.components.viewpagers;

public class Margins {
	public final int endPadding;
	public final int bottom;
	public final int top;
	public final int left;
	public final int right;
	public final int startPadding;

	public Margins(final int left, final int top, final int right, final int bottom, final int startPadding, final int endPadding) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.startPadding = startPadding;
		this.endPadding = endPadding;
	}
}
