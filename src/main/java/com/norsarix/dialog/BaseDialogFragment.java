package com.norsarix.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Common base of the app's dialog fragments. Subclasses build their dialog in onCreateDialog and
 * may narrow {@link #getDialog()} to the {@link AlertDialogBase} they create.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
