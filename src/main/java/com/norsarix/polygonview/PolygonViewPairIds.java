/*
 * Declares two consecutive integer identifier constants under the polygon view package.
 */
package com.norsarix.polygonview;

public final class PolygonViewPairIds
{
    public static final int polygonViewFirstId = 2131362422;
    public static final int polygonViewSecondId = 2131362423;
}
