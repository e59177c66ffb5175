package com.norsarix.dialog;

import android.content.Context;

import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialog type: an AppCompat AlertDialog whose content view and buttons are set by
 * the dialog fragments that own it.
 */
public abstract class AlertDialogBase extends AlertDialog {

    protected AlertDialogBase(Context context, @StyleRes int theme) {
        super(context, theme);
    }
}
