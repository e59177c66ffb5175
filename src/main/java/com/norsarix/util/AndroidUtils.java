/*
 * Static helpers that convert dp to pixels, find a view's on-screen center, and load drawables,
 * integer resources and the app's version name. Each method stands alone and keeps no state; the
 * ones taking a Context read that context's resources or package manager.
 */
package com.norsarix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

public final class AndroidUtils {

    public static int dpToPx( int dp ) {
        // Uses the system-wide density rather than a context's, and the cast truncates: 3 dp at
        // density 2.625 gives 7.875, returned as 7.
        return ( int ) ( dp * Resources.getSystem().getDisplayMetrics().density );
    }

    public static float getViewCenterX( View view ) {
        // A null view yields 0 instead of throwing.
        if ( view == null ) return 0;
        int[] pos = new int[ 2 ];
        view.getLocationOnScreen( pos );
        // Screen x of the left edge plus half the width, e.g. x 100 and width 51 give 125.5.
        return pos[ 0 ] + ( view.getWidth() / 2f );
    }

    public static float getViewCenterY( View view ) {
        if ( view == null ) return 0;
        int[] pos = new int[ 2 ];
        view.getLocationOnScreen( pos );
        return pos[ 1 ] + ( view.getHeight() / 2f );
    }


    public static Drawable getDrawable( Context context, int id ) {
        final Drawable drawable;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            drawable = ContextCompat.getDrawable( context, id );
        } else {
            drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable( context, id );
        }
        return drawable;
    }

    /**
     * Loads an integer resource
     *
     * @param idInteger Resource ID of an integer resource
     * @return The int value stored in the resource
     */
    public static int getIntegerResource( Context context, int idInteger ) {
        return context.getResources().getInteger( idInteger );
    }

    /**
     * Process the manifest and acquire version name
     *
     * @return The version name (as a string)
     */
    public static String getAppVersionName( Context context ) {
        try {
            return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
            // On a failed lookup the trace is printed and an empty string is returned, so callers
            // never see the exception.
            e.printStackTrace();
        }
        return "";
    }
}
