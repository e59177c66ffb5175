/*
 * Holds the drawable id WedgeView decodes as its repeating base texture.
 */
package com.norsarix.wedgeview;

public final class DrawableIds {
    public static final int TEXTURE = 2131231170;
}
