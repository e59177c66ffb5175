/*
 * Extends the UCrop crop activity to keep the screen in immersive full-screen mode and to dismiss
 * the keyboard when the user touches outside a focused text field. The system UI flags are set
 * again on resume, on every window focus change and after such an outside tap, all through
 * refreshImmersiveMode.
 */
package com.norsarix.helper;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.norsarix.util.UiHelper;
import com.yalantis.ucrop.UCropActivity;

public class KaneUCrop extends UCropActivity {
  @SuppressLint("ObsoleteSdkInt")
  private void applyImmersiveMode() {
    Window window = this.getWindow();
    if (window == null) {
      return;
    }
    // KitKat and newer add IMMERSIVE_STICKY, so bars swiped into view hide again by themselves.
    // Jelly Bean gets the same flags without it, and older versions are left unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      window.getDecorView()
            .setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      window.getDecorView()
            .setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
  }


  private void refreshImmersiveMode() {
    applyImmersiveMode();
  }


  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Only ACTION_DOWN is inspected, and every event, that one included, still goes to the
    // superclass so the crop UI receives it.
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        View currentFocus = getCurrentFocus();
        if (currentFocus instanceof EditText) {
          Rect outRect = new Rect();
          currentFocus.getGlobalVisibleRect(outRect);
          // The raw touch point and the field's global visible rect are both in screen
          // coordinates, so a tap inside the field keeps focus and the keyboard.
          if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
            currentFocus.clearFocus();
            UiHelper.hideKeyboard(currentFocus);
            refreshImmersiveMode();
          }
        }
        break;
      default:
        return super.dispatchTouchEvent(ev);

    }
    return super.dispatchTouchEvent(ev);
  }


  @Override
  protected void onResume() {
    super.onResume();
    refreshImmersiveMode();
  }


  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    refreshImmersiveMode();
  }
}
