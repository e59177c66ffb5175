/*
 * Declares two integer identifier constants under the polygon view package.
 */
package com.norsarix.polygonview;

public final class PolygonViewAltIds
{
    public static final int polygonViewThirdId = 2131558615;
    public static final int polygonViewFourthId = 2131558616;
}
