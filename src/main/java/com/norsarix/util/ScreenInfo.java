/*
 * A single enum instance holds the screen's pixel size, dp width, density and physical inches as
 * public fields, filled by loadMetrics from an activity's default display. isCompactLayout and
 * isNarrowPortrait read those fields, so they reflect the screen only after loadMetrics has run.
 * Before that, diagonalInches is 0 and isCompactLayout returns true. getDeviceName builds a
 * display name from the build manufacturer and model.
 */
package com.norsarix.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

public enum ScreenInfo {

    INSTANCE;

    public int widthPixels = 0;
    public int heightPixels = 0;
    public float widthDp = 0f;

    public float xdpi = 0f;
    public float ydpi = 0f;
    public double diagonalInches = 0;
    public float widthInches = 0f;
    public float heightInches = 0f;
    public float densityDpi = 0f;

    /**
     * Set only by loadMetrics, so isInitialized tells callers whether the metric fields hold real
     * values.
     */
    private boolean initialized = false;

    public int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Uppercases the first letter after the start or after whitespace; non-letters do not clear
     * the pending reset, so "1st gen" becomes "1St Gen".
     */
    private String capitalizeWords( String deviceName ) {
        if ( TextUtils.isEmpty( deviceName ) ) return deviceName;
        char[] chars = deviceName.toCharArray();
        StringBuilder stringBuilder = new StringBuilder();
        boolean shouldReset = true;
        for ( char aChar : chars ) {
            if ( shouldReset && Character.isLetter( aChar ) ) {
                shouldReset = false;
                stringBuilder.append( Character.toUpperCase( aChar ) );
                continue;
            }
            if ( Character.isWhitespace( aChar ) ) shouldReset = true;
            stringBuilder.append( aChar );
        }
        return stringBuilder.toString();
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix check avoids repeating the manufacturer; in the other branch
        // the model is appended without capitalizing.
        if ( model.startsWith( manufacturer ) ) {
            return capitalizeWords( model );
        } else {
            return capitalizeWords( manufacturer ) + " " + model;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getScreenOrientation( Activity activity ) {
        // A null activity yields 0, which is Configuration.ORIENTATION_UNDEFINED.
        if ( activity == null ) return 0;
        if ( Build.VERSION.SDK_INT >= 24 ) {
            if ( activity.isInMultiWindowMode() ) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
                // In multi-window mode the window's own size decides, and a square window counts
                // as landscape.
                if ( displayMetrics.widthPixels >= displayMetrics.heightPixels ) {
                    return Configuration.ORIENTATION_LANDSCAPE;
                } else {
                    return Configuration.ORIENTATION_PORTRAIT;
                }
            } else {
                return activity.getResources().getConfiguration().orientation;
            }
        } else {
            return ( activity.getResources().getConfiguration().orientation );
        }
    }

    public void loadMetrics( Activity activity ) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics( dm );
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        float density = dm.density;
        densityDpi = dm.densityDpi;
        // Pixels divided by density, e.g. 1080 / 2.625 is about 411.4 dp.
        widthDp = widthPixels / density;

        xdpi = dm.xdpi;
        ydpi = dm.ydpi;

        float dx = ( float ) widthPixels / xdpi;
        widthInches = dx;

        float dy = ( float ) heightPixels / ydpi;
        heightInches = dy;

        // Pythagoras on the physical sides, e.g. 3 by 4 inches gives a 5-inch diagonal.
        diagonalInches = Math.sqrt( ( dx * dx ) + ( dy * dy ) );
        initialized = true;
    }

    /**
     * If we have a phone that is smaller than minimum tablet dimension, we use a compact layout for it.
     *
     * @return True if we have a phone.
     */
    public boolean isCompactLayout() {
        return isCompactLayout( false );
    }

    public boolean isCompactLayout( boolean forceCompact ) {
        // Any single condition suffices, so a 411 dp wide phone is compact whatever its diagonal.
        return forceCompact || diagonalInches <= 6 || widthDp < 480;
    }

    public boolean isNarrowPortrait( Activity _this ) {
        float ratio = widthInches / heightInches;
        // Orientation is queried live from the activity, while the inch values come from the last
        // loadMetrics; ratio below 0.77 means width under 77% of height.
        return getScreenOrientation( _this ) == Configuration.ORIENTATION_PORTRAIT && ( widthInches <= 5 || ratio < 0.77f );
    }
}
