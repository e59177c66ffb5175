package com.norsarix.components;

import android.content.Context;

import androidx.annotation.StyleRes;

import com.norsarix.dialog.AlertDialogBase;

/**
 * An alert dialog drawn with the given style, e.g. R.style.KaneThemeAlertDialog.
 */
public class ThemedAlertDialog extends AlertDialogBase {

    public ThemedAlertDialog(Context context, @StyleRes int theme) {
        super(context, theme);
    }
}
