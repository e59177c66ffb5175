/*
 * Declares one integer identifier constant under the polygon view package.
 */
package com.norsarix.polygonview;

public final class PolygonViewIds
{
    public static final int polygonViewId = 2131231170;
}
