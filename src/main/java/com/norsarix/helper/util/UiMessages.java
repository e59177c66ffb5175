package com.norsarix.helper.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.norsarix.components.KaneApp;
import com.norsarix.helper.AlertDialogFragment;
import com.norsarix.live.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/** A class for the display of snackBars and Toasts with AppTheme. */
public final class UiMessages {
    private static final AtomicInteger SNACK_SEED = new AtomicInteger(1);

    /**
     * Only the most recent snackbar is tracked. The reference is weak, so this static field does
     * not keep the snackbar, or the views it was made on, from being collected.
     */
    private static WeakReference<Snackbar> lastSnackbar = null;

    /**
     * Only the latest toast can be cancelled from here. An earlier one still showing is left
     * alone.
     */
    private static WeakReference<Toast> lastToast = null;

    // Will hide our view if showing.
    public static void dismissSnackbar() {
        // No-op when nothing has been shown yet or the snackbar has been collected.
        if (lastSnackbar != null) {
            final Snackbar snackbar = lastSnackbar.get();
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
    }

    // Will hide our toast if showing.
    public static void cancelToast() {
        if (lastToast != null) {
            final Toast toast = lastToast.get();
            if (toast != null) {
                toast.cancel();
            }
        }
    }

    /**
     * Search up the ViewTree and fund out a CoordinatorLayout, or a View suitable for Snackbar.
     *
     * @param view The view we started from on the lookup.
     */
    private static ViewGroup findCoordinatorParent(final View view) {
        // A null start view skips the loop body and returns null.
        View searchView = view;
        ViewGroup suitableSuperParent = null;

        do {
            // A CoordinatorLayout wins at once. The window content FrameLayout,
            // android.R.id.content, is next best.
            if (searchView instanceof CoordinatorLayout) {
                return (ViewGroup) searchView;
            } else if (searchView instanceof FrameLayout) {
                if (searchView.getId() == android.R.id.content) {
                    return (ViewGroup) searchView;
                } else {
                    // Other FrameLayouts are remembered, and each later one replaces the earlier.
                    // The fallback is therefore the highest FrameLayout found below the content
                    // root.
                    suitableSuperParent = (ViewGroup) searchView;
                }
            }

            if (searchView != null) {
                ViewParent parent = searchView.getParent();
                searchView = (parent instanceof View) ? (View) parent : null;
            }
        } while (searchView != null);

        // Null when the path has no CoordinatorLayout and no FrameLayout.
        return suitableSuperParent;
    }

    /**
     * View-less entry point to displaySnackbar.
     *
     * @param activity The Activity the message is associated with.
     * @param textRid  The resource id for the text.
     * @param actionRid  The resource text id for action, leave 0 if none.
     * @param colourRid  The resource colour id for action, leave 0 if none.
     * @param listener The click listener, leave null if none.
     */
    public static void showSnackbarInActivity(final Activity activity,
                                              final int textRid,
                                              final int actionRid,
                                              final int colourRid,
                                              final View.OnClickListener listener) {
        if (activity == null) {
            return;
        }

        // Used to search for view parents (views that can support snack bars)
        View sView = activity.findViewById(R.id.super_slideControl_parent);
        // The slide-control parent is tried first, with super_parent as the backup. Nothing is
        // shown if neither is present.
        if (sView == null) {
            // Some activities don't have the overlay layout, so we try a backup.
            sView = activity.findViewById(R.id.super_parent);
        }

        if (sView == null) {
            Log.e("UI Snackbar",
                    "No suitable parent found - cannot locate a 'super_parent' in this tree");
        } else {
            // The found view is passed to Snackbar.make as is. findCoordinatorParent is not used
            // here.
            Snackbar snackbar = Snackbar
                    .make(sView, textRid, Snackbar.LENGTH_LONG);
            if (colourRid != 0) {
                snackbar.setActionTextColor(ContextCompat.getColor(KaneApp.appContext, colourRid));
            }
            if (actionRid != 0) {
                snackbar.setAction(actionRid, listener);
            }
            snackbar.show();
            lastSnackbar = new WeakReference<>(snackbar);
        }
    }

    /**
     * A general snack-bit launcher which will attempt to find a CoordinatorLayout for proper
     * positioning of the control. If we cannot find one, then we resort to using the view with
     * the largest chance of holding the snackbar properly.
     *
     * @param sView    A searchable view.
     * @param textRid  The resource id for the text.
     * @param actionRid  The resource text id for action, leave 0 if none.
     * @param colourRid  The resource colour id for action, leave 0 if none.
     * @param listener The click listener, leave null if none.
     */
    @SuppressLint("ResourceType")
    public static void showSnackbarWithAction(final View sView,
                                              final int textRid,
                                              final int actionRid,
                                              final int colourRid,
                                              final View.OnClickListener listener) {
        if (sView != null) {
            Snackbar snackbar = Snackbar
                    .make(sView, textRid, Snackbar.LENGTH_LONG);

            // Action and colour are applied only together, and only when both ids are positive and
            // a listener is given. Otherwise a plain text snackbar is shown.
            if (colourRid > 0 && actionRid > 0 && listener != null) {
                snackbar.setAction(actionRid, listener);
                snackbar.setActionTextColor(ContextCompat.getColor(KaneApp.appContext, colourRid));
            }

            snackbar.show();
            lastSnackbar = new WeakReference<>(snackbar);
        }
    }

    /**
     * A general snack-bit launcher which will attempt to find a CoordinatorLayout for proper
     * positioning of the control. If we cannot find one, then we resort to using the view with
     * the largest chance of holding the snack bit properly.
     *
     * @param sView A searchable view.
     * @param textRid The resource id for the text.
     */
    public static void showSnackbarInView(final View sView, final int textRid) {
        if (sView == null) {
            // We can't do anything!
            return;
        }

        // Unlike showSnackbarWithAction, the snackbar is anchored to the nearest suitable parent
        // rather than the view itself.
        final ViewGroup parent = findCoordinatorParent(sView);

        if (parent == null) {
            Log.e("UI Snackbar",
                    "No suitable parent found - cannot locate a 'super_parent' in this tree");
        } else {
            Snackbar snackbar = Snackbar
                    .make(parent, textRid, Snackbar.LENGTH_LONG);
            // The accent colour is fixed here rather than passed in by the caller.
            snackbar.setActionTextColor(ContextCompat.getColor(KaneApp.appContext, R.color.dialogAccentColour));
            snackbar.show();
            lastSnackbar = new WeakReference<>(snackbar);
        }
    }

    /**
     * A general snack-bit launcher which will attempt to find a CoordinatorLayout for proper
     * positioning of the control. If we cannot find one, then we resort to using the view with
     * the largest chance of holding the snack bit properly.
     *
     * @param sView A searchable view.
     * @param text The text to display.
     */
    public static void showSnackbarText(final View sView, final String text) {
        if (sView == null) {
            // We can't do anything!
            return;
        }

        final ViewGroup parent = findCoordinatorParent(sView);

        if (parent == null) {
            Log.e("UI Snackbar",
                    "No suitable parent found - cannot locate a 'super_parent' in this tree");
        } else {
            Snackbar snackbar = Snackbar
                    .make(parent, text, Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(ContextCompat.getColor(KaneApp.appContext, R.color.dialogAccentColour));
            snackbar.show();
            lastSnackbar = new WeakReference<>(snackbar);
        }
    }

    /**
     * Show a short toast with the application context.
     *
     * @param textRid The resource id for the text.
     */
    public static void showToast(final int textRid) {
        // The application context lets the toast show without an activity. Any previous toast is
        // not cancelled first.
        final Toast toast = Toast.makeText(KaneApp.appContext, textRid, Toast.LENGTH_SHORT);
        toast.show();
        lastToast = new WeakReference<>(toast);
    }

    /**
     * Show a short toast with the application context.
     *
     * @param text The actual message.
     */
    public static void showToastText(final String text) {
        final Toast toast = Toast.makeText(KaneApp.appContext, text, Toast.LENGTH_SHORT);
        toast.show();
        lastToast = new WeakReference<>(toast);
    }

    /**
     * Launch a dialog with proper theming and resources.
     */
    public static void showDialogFragment(final int titleRes, final int msgRes,
                                          final int msgArgRes,
                                          final int iconRes, final int posButtonRes,
                                          final int negButtonRes, final int neuButtonRes,
                                          final int checkBoxRes,
                                          final boolean isCancelable,
                                          final FragmentActivity activity,
                                          final int requestCode, final String tag) {
        // activity is dereferenced later without a null check, so it must be non-null.
        if (KaneApp.isInBackground()) {
            // The application is no longer in the foreground. Abort.
            return;
        }

        final AlertDialogFragment.Builder builder =
                new AlertDialogFragment.Builder(KaneApp.appContext, titleRes, msgRes, msgArgRes);
        builder.setCancelTouchOutside(isCancelable);

        builder.setCheckboxTextRes(checkBoxRes);
        builder.setIconRes(iconRes);
        builder.setItem(requestCode);
        builder.setNegativeButtonTextRes(negButtonRes);
        builder.setNeutralButtonTextRes(neuButtonRes);
        builder.setPositiveButtonTextRes(posButtonRes);

        final DialogFragment dialog = builder.build();
        // Cancelable is set on the fragment too, because the DialogFragment flag controls whether
        // back or an outside tap dismisses it.
        dialog.setCancelable(isCancelable);

        // A finishing activity gets no dialog, since showing a fragment then risks a state-loss
        // exception.
        if(!activity.isFinishing()){
            dialog.show(activity.getSupportFragmentManager(), tag);
        }
    }

    /**
     * Launch a dialog with proper theming and resources.
     */
    public static void showDialogFragmentWithText(final int titleRes, final String title,
                                                  final String message,
                                                  final int iconRes, final String posButton,
                                                  final String negButton, final String neuButton,
                                                  final String checkBox,
                                                  final boolean isCancelable,
                                                  final FragmentActivity activity,
                                                  final int requestCode, final String tag) {
        if (KaneApp.isInBackground()) {
            // The application is no longer in the foreground. Abort.
            return;
        }

        final AlertDialogFragment.Builder builder =
                new AlertDialogFragment.Builder(KaneApp.appContext, titleRes, title, message);
        builder.setCancelTouchOutside(isCancelable);

        builder.setCheckboxText(checkBox);
        builder.setIconRes(iconRes);
        builder.setItem(requestCode);
        builder.setNegativeButtonText(negButton);
        builder.setNeutralButtonText(neuButton);
        builder.setPositiveButtonText(posButton);

        final DialogFragment dialog = builder.build();
        dialog.setCancelable(isCancelable);

        if(!activity.isFinishing()){
            dialog.show(activity.getSupportFragmentManager(), tag);
        }
    }

    /**
     * Show a dialog and auto-dismiss it after {@code displayDuration} milliseconds.
     */
    public static void showAutoDismissDialog(final String title, final String message,
                                             final int resultCode,
                                             final FragmentActivity activity,
                                             final Handler handler,
                                             final long initialDelay,
                                             final long displayDuration, final String tag) {
        // These checks run only at call time. The delayed show below does not repeat them. handler
        // and activity must be non-null.
        if (KaneApp.isInBackground() || activity.isChangingConfigurations() || !activity.hasWindowFocus()) {
            // The application is no longer in the foreground. Abort.
            return;
        }

        AlertDialogFragment.Builder builder =
                new AlertDialogFragment.Builder(activity, 0, title, message);

        builder.setItem(resultCode);
        final DialogFragment dialog = builder.build();

        if (initialDelay > 0) {
            // The dismissal is timed from the show, not from this call. For example, initialDelay
            // 500 and displayDuration 3000 dismiss the dialog about 3500 ms after the call.
            handler.postDelayed(() -> {
                if (activity.isFinishing() || activity.isDestroyed()
                        || activity.getSupportFragmentManager().isStateSaved()) {
                    return;
                }
                // Show the dialog
                dialog.show(activity.getSupportFragmentManager(), tag);

                // Dismiss the dialog after displayDuration milliseconds
                handler.postDelayed(dialog::dismissAllowingStateLoss, displayDuration);
            }, initialDelay);
        } else {
            dialog.show(activity.getSupportFragmentManager(), tag);

            // Dismiss the dialog after displayDuration milliseconds
            handler.postDelayed(dialog::dismissAllowingStateLoss, displayDuration);
        }
    }
}
