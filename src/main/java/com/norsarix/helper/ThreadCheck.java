package com.norsarix.helper;

import android.os.Looper;

import com.norsarix.util.Logger;

/** Utility function to check which thread a piece of code is executing on. */
public final class ThreadCheck {

  private static final String TAG = "g";

  /**
   * Set the checker off and instantly spot if the thread is where
   * they're supposed to be.
   *
   * @return True if code is running on main thread otherwise false.
   */
  public static boolean isOnMainThread() {
    return checkMainThread(false);
  }

  /**
   * Check if code is running on the main thread - set verbose param for logging the thread name.
   *
   * @param verbose - True more logging detail
   *
   * @return True if code is running on main thread otherwise false.
   */
  public static boolean checkMainThread(boolean verbose) {

    // True only on the thread that owns the main looper; a thread with no looper gets null and
    // counts as not main.
    boolean isOnMainThread = (Looper.myLooper() == Looper.getMainLooper());
    if (isOnMainThread) {
      // Being on the main thread is always logged as an error, even when verbose is false, so
      // isOnMainThread logs it too.
      Logger.error(TAG, "This call is running on the main thread!!  Do not attempt to communicate with connected devices on the main thread. Send a message via handler requesting work to commence. Or does your class extend HandlerThread or utilise an executor?");
    } else if (verbose) {
      Logger.info(TAG, Thread.currentThread().getName() + " thread");
    }

    return isOnMainThread;
  }
}
