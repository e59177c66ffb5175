/*
 * Shows a themed alert dialog whose icon, title, message, checkbox and three buttons come from an
 * argument Bundle that the nested Builder fills and attaches to a new fragment. onAttach must run
 * first: it casts the host to AlertDialogListener, and each button click is then forwarded to that
 * listener with this fragment as argument. onCreateDialog reads the arguments, hides the icon,
 * checkbox or top panel when their values are empty, and shows the dialog before returning it. The
 * checkbox state is kept in a field that the host reads back through isChecked.
 */
package com.norsarix.helper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsarix.CertificateConfig;
import com.norsarix.components.ThemedAlertDialog;
import com.norsarix.dialog.AlertDialogBase;
import com.norsarix.dialog.BaseDialogFragment;
import com.norsarix.imagetoggleview.ImageToggleView;
import com.norsarix.live.R;

public class AlertDialogFragment extends BaseDialogFragment {

    /**
     * Set only in onAttach; the click handlers call it without a null check, so onAttach has to
     * have run before any button is pressed.
     */
    private AlertDialogListener listener;

    /**
     * Mirrors the checkbox after each click; stays false if the checkbox is never clicked or is
     * hidden because no checkbox text was given.
     */
    private boolean checkboxChecked = false;

    /**
     * Created in onCreateDialog and returned from it; the window animation is applied to this same
     * instance.
     */
    private AlertDialogBase dialog;

    /**
     * Each callback receives this fragment, so the host can call isChecked on it to learn the
     * checkbox state at the moment a button was pressed.
     */
    public interface AlertDialogListener {
        void onPositiveClick(androidx.fragment.app.DialogFragment dialog);

        void onNegativeClick(androidx.fragment.app.DialogFragment dialog);

        void onNeutralClick(androidx.fragment.app.DialogFragment dialog);
    }

    /**
     * Runs after the click has already toggled the box, so the stored value is the new state.
     */
    private void onCheckboxClicked(CheckBox checkBox, View view) {
        checkboxChecked = checkBox.isChecked();
    }

    /**
     * The dialog interface and button id are ignored; which callback fires depends only on which
     * button this handler was wired to.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        listener.onPositiveClick(this);
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        listener.onNegativeClick(this);
    }

    private void onNeutralClicked(DialogInterface dialog, int which) {
        listener.onNeutralClick(this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (AlertDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Content is built only while the fragment is attached to an activity, which supplies both
        // the themed dialog's context and the inflater.
        if (getActivity() != null) {
            dialog = new ThemedAlertDialog(getActivity(), R.style.KaneThemeAlertDialog);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View view;
                // If the fragment already has a view it is reused as the dialog content; otherwise
                // the standard alert layout is inflated with no parent, which is why the
                // InflateParams lint warning is suppressed.
                if (getView() != null) {
                    view = getView();
                    dialog.setView(view);
                } else {
                    view = inflater.inflate(R.layout.dialog_alert_standard, null);
                    dialog.setView(view);
                }

                // Without arguments none of the views are filled and no buttons are set, but the
                // dialog is still made non-cancelable and shown below.
                if (getArguments() != null) {
                    // StringUtils.isEmpty treats both null and zero-length strings as empty, and
                    // getInt returns 0 for a missing key, so an absent icon and icon resource 0
                    // mean the same thing.
                    boolean isTitleEmpty = org.apache.commons.lang3.StringUtils.isEmpty(getArguments().getString("Title"));
                    boolean isIconEmpty = getArguments().getInt("Icon") == 0;
                    boolean isCheckboxEmpty = org.apache.commons.lang3.StringUtils.isEmpty(getArguments().getString("Checkbox"));

                    ImageToggleView icon = view.findViewById(R.id.kane_icon);

                    if (icon != null) {
                        if (!isIconEmpty) {
                            icon.setImage(getArguments().getInt("Icon"));
                        } else {
                            icon.setVisibility(View.GONE);
                        }
                    }

                    // An empty title leaves the title view as the layout has it; it disappears
                    // only with the whole top panel below. The bold typeface from
                    // CertificateConfig is applied only once that config reports itself
                    // initialized.
                    if (!isTitleEmpty) {
                        TextView title = view.findViewById(R.id.kane_alertTitle);

                        if (title != null) {
                            title.setText(getArguments().getString("Title"));
                            if (CertificateConfig.INSTANCE.initialized) {
                                title.setTypeface(CertificateConfig.INSTANCE.boldTypeface, Typeface.NORMAL);
                            }
                        }
                    }

                    final CheckBox checkbox = view.findViewById(R.id.kane_checkbox);

                    if (checkbox != null) {
                        // Without checkbox text the box is hidden and gets no click listener.
                        if (!isCheckboxEmpty) {
                            checkbox.setText(getArguments().getString("Checkbox"));
                            checkbox.setOnClickListener(v -> onCheckboxClicked(checkbox, v));
                        } else {
                            checkbox.setVisibility(View.GONE);
                        }
                    }

                    final TextView message = view.findViewById(R.id.kane_message);

                    if (message != null) {
                        // The message is set unconditionally, even when the argument is null.
                        message.setText(getArguments().getString("DialogMessage"));
                    }

                    // The top panel is hidden only when both icon and title are missing; for
                    // example, an icon with no title keeps the panel visible with the icon in it.
                    if (isIconEmpty && isTitleEmpty) {
                        final LinearLayout topPanel = view.findViewById(R.id.kane_topPanel);

                        if (topPanel != null) {
                            topPanel.setVisibility(View.GONE);
                        }
                    }

                    // Each button text comes straight from the arguments and is null when the
                    // matching Builder setter was never called; the lambda parameter named dialog
                    // shadows the field.
                    dialog.setButton(
                            DialogInterface.BUTTON_POSITIVE,
                            getArguments().getString("PositiveButtonText"),
                            (dialog, which) -> onPositiveClicked(dialog, which)
                    );

                    dialog.setButton(
                            DialogInterface.BUTTON_NEGATIVE,
                            getArguments().getString("NegativeButtonText"),
                            (dialog, which) -> onNegativeClicked(dialog, which)
                    );

                    dialog.setButton(
                            DialogInterface.BUTTON_NEUTRAL,
                            getArguments().getString("NeutralButtonText"),
                            (dialog, which) -> onNeutralClicked(dialog, which)
                    );

                    // The fallback true applies only when the key is absent; the Builder always
                    // writes this key, false unless setCancelTouchOutside(true) is called, so a
                    // Builder-made dialog passes false here by default.
                    boolean cancelTouchOutside = getArguments().getBoolean("CancelTouchOutside", true);
                    dialog.setCanceledOnTouchOutside(cancelTouchOutside);
                }

                // Showing happens inside onCreateDialog, after all content and buttons are set.
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        // The animation style is written into the window attributes after show(), on the dialog
        // created above.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.KaneStyleAlertDialogAnimation;
        }

        return dialog;
    }

    /**
     * Returns the state recorded by the last checkbox click, not a fresh read of the view.
     */
    public boolean isChecked() {
        return checkboxChecked;
    }

    /**
     * Collects every dialog setting into one Bundle under the string keys read by onCreateDialog;
     * build() hands that Bundle to a new fragment as its arguments.
     */
    public static class Builder {
        private final Bundle args;
        private final Context context;

        /**
         * Resource ids are resolved to strings right away with the given context; an id of 0
         * stores null, which onCreateDialog treats as an empty title or message.
         */
        public Builder(Context context, int type, int title, int message) {
            this.args = new Bundle();
            this.args.putInt("DialogType", type);
            this.args.putString("Title", title == 0 ? null : context.getString(title));
            this.args.putString("DialogMessage", message == 0 ? null : context.getString(message));
            this.args.putString("PositiveButtonText", null);
            this.args.putString("NegativeButtonText", null);
            this.args.putString("NeutralButtonText", null);
            this.args.putString("Checkbox", null);
            this.args.putInt("Icon", 0);
            this.args.putInt("Item", -1);
            // Both constructors start with outside-touch cancel off, overriding the true fallback
            // used in onCreateDialog.
            this.args.putBoolean("CancelTouchOutside", false);
            this.context = context;
        }

        /**
         * Same defaults as the resource-id constructor, but the title and message strings are
         * stored as given.
         */
        public Builder(Context context, int type, String title, String message) {
            this.args = new Bundle();
            this.args.putInt("DialogType", type);
            this.args.putString("Title", title);
            this.args.putString("DialogMessage", message);
            this.args.putString("PositiveButtonText", null);
            this.args.putString("NegativeButtonText", null);
            this.args.putString("NeutralButtonText", null);
            this.args.putString("Checkbox", null);
            this.args.putInt("Icon", 0);
            this.args.putInt("Item", -1);
            this.args.putBoolean("CancelTouchOutside", false);
            this.context = context;
        }

        public AlertDialogFragment build() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public Builder setCancelTouchOutside(boolean value) {
            this.args.putBoolean("CancelTouchOutside", value);
            return this;
        }

        /**
         * Id 0 stores null, which hides the checkbox in the dialog.
         */
        public Builder setCheckboxTextRes(int checkboxTextRes) {
            this.args.putString("Checkbox", checkboxTextRes == 0 ? null : context.getString(checkboxTextRes));
            return this;
        }

        public Builder setCheckboxText(String checkboxText) {
            this.args.putString("Checkbox", checkboxText);
            return this;
        }

        /**
         * An icon of 0 hides the icon view.
         */
        public Builder setIconRes(int icon) {
            this.args.putInt("Icon", icon);
            return this;
        }

        public Builder setItem(int item) {
            this.args.putInt("Item", item);
            return this;
        }

        public Builder setNegativeButtonTextRes(int negativeButtonTextRes) {
            this.args.putString("NegativeButtonText", negativeButtonTextRes == 0 ? null : context.getString(negativeButtonTextRes));
            return this;
        }

        public Builder setNegativeButtonText(String negativeButtonText) {
            this.args.putString("NegativeButtonText", negativeButtonText);
            return this;
        }

        public Builder setNeutralButtonTextRes(int neutralButtonTextRes) {
            this.args.putString("NeutralButtonText", neutralButtonTextRes == 0 ? null : context.getString(neutralButtonTextRes));
            return this;
        }

        public Builder setNeutralButtonText(String neutralButtonText) {
            this.args.putString("NeutralButtonText", neutralButtonText);
            return this;
        }

        /**
         * Each Res setter resolves the id through the Builder's context when called; 0 stores
         * null.
         */
        public Builder setPositiveButtonTextRes(int positiveButtonTextRes) {
            this.args.putString("PositiveButtonText", positiveButtonTextRes == 0 ? null : context.getString(positiveButtonTextRes));
            return this;
        }

        public Builder setPositiveButtonText(String positiveButtonText) {
            this.args.putString("PositiveButtonText", positiveButtonText);
            return this;
        }
    }
}
