/*
 * Builds a vertical, centred, clickable item from an ImageView placed over a TextView. Both
 * children are filled from the android:src and android:text values of the item's XML attributes.
 * Each child duplicates the parent's drawable state, so pressed or activated state on the item
 * reaches the icon and label drawables.
 */
package com.pspdfkit.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One choice of the reader settings: an icon over a label, taken from android:src and
 * android:text. Activated marks the current choice.
 */
public class SettingsModePickerItem extends LinearLayout {

  /**
   * The array order sets the TypedArray indices: 0 reads src and 1 reads text, as used below.
   */
  private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

  private final ImageView icon;

  public SettingsModePickerItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER_HORIZONTAL);
    setClickable(true);

    icon = new ImageView(context);
    icon.setDuplicateParentStateEnabled(true);
    addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    TextView label = new TextView(context);
    label.setDuplicateParentStateEnabled(true);
    addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
    icon.setImageDrawable(a.getDrawable(0));
    label.setText(a.getText(1));
    // Both reads must come before recycle, which hands the TypedArray back for reuse.
    a.recycle();
  }

  public ImageView getIcon() {
    return icon;
  }

  public void setIcon(Drawable drawable) {
    icon.setImageDrawable(drawable);
  }
}
