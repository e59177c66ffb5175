package com.norsarix.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norsarix.apikey.ApiKey;
import com.norsarix.util.Logger;

/**
 * Application base holding process-wide statics and tracking whether the app is in the foreground
 * or background.
 */
public abstract class KaneApp extends MultiDexApplication implements DefaultLifecycleObserver {

    /**
     * The application context lives as long as the process, so holding it statically does not
     * outlive what it points to.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /**
     * Starts true, so anything checked before the first foreground callback treats the app as
     * backgrounded.
     */
    private static boolean inBackground = true;

    public static Handler mainHandler;

    //Android Lifecycle callbacks
    @Override
    public void onResume(LifecycleOwner owner) {
        Logger.debug("App",">> Resuming");
    }

    @Override //on entering background / minimised
    public void onStop(LifecycleOwner owner) {
        Logger.debug("App",">> Background");
        inBackground = true;
    }

    @Override //on entering foreground
    public void onStart(LifecycleOwner owner) {
        Logger.debug("App",">> Foreground");
        inBackground = false;
    }

    // Overridden Application methods
    @Override
    public void onCreate() {
        super.onCreate();
        /* Retrieve the global analytics tracker when creating the application */
        analytics = FirebaseAnalytics.getInstance(this);

        ApiKey.init(this);

        // enable crash logging to Crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // start listening for app foreground'ing
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    }

    /**
     * Reflects the most recent of the onStop or onStart callbacks.
     */
    public static boolean isInBackground(){
        return inBackground;
    }

    // the master Firebase Analytics context for the application (this is set on application startup).
    public static FirebaseAnalytics analytics = null;

}
