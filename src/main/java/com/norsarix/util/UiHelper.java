package com.norsarix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norsarix.components.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class UiHelper {

    /**
     * Source of fallback view IDs, starting at 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger( 1 );

    /**
     * The resolveActivity check keeps startActivity from throwing ActivityNotFoundException when
     * no app handles the intent. In that case it logs and returns false.
     */
    public static boolean startActivitySafely( final Context _context, Intent intent ) {
        PackageManager packageManager = _context.getPackageManager();
        if ( intent.resolveActivity( packageManager ) != null ) {
            _context.startActivity( intent );
            return true;
        }
        Logger.debug( "UI", "No Intent available to handle action" );
        return false;
    }

    /**
     * Returns the fragment from the FragmentManager with the given Tag
     *
     * @param _this Activity instance
     * @param tag   The tag of the Fragment
     */
    public static Fragment findFragmentByTag( final FragmentActivity _this, String tag ) {
        return _this.getSupportFragmentManager().findFragmentByTag( tag );
    }

    /**
     * Version of View.generateViewId that also works before API 17. Note that the returned IDs are not
     * unique unless all IDs
     * are generated using this method.
     *
     * @param offset The offset for the fallback ID. Note that if this method is used, it should be
     *               ensured that all local
     *               IDs have a different offset.
     * @return An ID which can be used as ID for views.
     */
    @SuppressLint ( "ObsoleteSdkInt" )
    public static int generateId( int offset ) {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            return offset + nextIdValue();
        } else {
            // View.generateViewId exists only from API 17.
            return View.generateViewId();
        }
    }

    private static int nextIdValue() {
        // The compare-and-set retry lets concurrent callers never receive the same value. Values
        // stay in 1..0x00FFFFFF and wrap back to 1.
        for ( ; ; ) {
            int result = nextId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if ( newValue > 0x00FFFFFF ) {
                newValue = 1; // Roll over to 1, not 0.
            }
            if ( nextId.compareAndSet( result, newValue ) ) {
                return result;
            }
        }
    }

    /**
     * Returns the current locale
     *
     * @return The first configured locale
     */
    public static Locale getCurrentLocale( Context _context ) {
        // From API 24 the configuration holds a locale list, and entry 0 is the primary locale.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            return _context.getResources().getConfiguration().getLocales().get( 0 );
        } else {
            return _context.getResources().getConfiguration().locale;
        }
    }

    public static void hideKeyboard( View view ) {
        if ( view != null ) {
            WeakReference<View> ref = new WeakReference<>( view );
            InputMethodManager imm =
                    ( InputMethodManager ) ref.get().getContext()
                            .getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow(
                    ref.get().getWindowToken(),
                    0 );
        }
    }

    public static void hideKeyboardFromActivity( BaseActivity _this ) {
        if ( _this != null ) {
            WeakReference<BaseActivity> ref =
                    new WeakReference<>( _this );
            // onKeyboardHidden is called only when the activity has a focused view.
            if ( ref.get().getCurrentFocus() != null ) {
                InputMethodManager imm =
                        ( InputMethodManager ) ref.get()
                                .getSystemService( Context.INPUT_METHOD_SERVICE );
                View view = ref.get().getCurrentFocus();
                if ( view != null ) {
                    imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
                }
                ref.get().onKeyboardHidden();
            }
        }
    }

    public static void vibrate( final Context _context, long duration ) {
        Vibrator vibrator = ( Vibrator ) _context
                .getSystemService( Context.VIBRATOR_SERVICE );
        if ( vibrator == null || !vibrator.hasVibrator() ) {
            return;
        }
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            vibrator.vibrate( VibrationEffect.createOneShot( duration, VibrationEffect.DEFAULT_AMPLITUDE ) );
        } else {
            vibrator.vibrate( duration );
        }
    }

    public static void vibratePattern( final Context _context, long[] vibratePattern, int repeat ) {
        if ( _context == null ) return;
        // The pattern must hold off/on pairs, so its length must be even and at least 2. Otherwise
        // nothing happens.
        if ( vibratePattern.length % 2 != 0 || vibratePattern.length <= 1 ) return;
        Vibrator vibrator = ( Vibrator ) _context
                .getSystemService( Context.VIBRATOR_SERVICE );
        if ( vibrator == null || !vibrator.hasVibrator() ) {
            return;
        }
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            vibrator.vibrate( VibrationEffect.createWaveform( vibratePattern, repeat ) );
        } else {
            // Before API 26 only the first "on" duration, at index 1, is played, and repeat is not
            // used.
            vibrator.vibrate( vibratePattern[ 1 ] );
        }
    }

    public static void openAppSettings( Context _context ) {
        Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse( "package:" + _context.getPackageName() ) );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // NEW_TASK is needed when the context is not an Activity. setFlags replaces any earlier
        // flags, so the addFlags calls must come after it.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
        intent.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
        _context.startActivity( intent );
    }
}
