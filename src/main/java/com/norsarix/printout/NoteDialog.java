/*
 * Shows a modal text-entry dialog whose title and prefilled text come from the arguments that
 * newInstance stores. OK, Cancel and every dismissal are reported to the hosting context, which
 * onAttach requires to implement NoteDialogListener. The host tells the kinds of note action apart
 * by reading the same DialogType argument back from the dialog. Speech recognition results
 * delivered for request code 1 are appended to the text field.
 */
package com.norsarix.printout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.norsarix.dialog.BaseDialogFragment;
import com.norsarix.live.R;

import java.util.ArrayList;

public class NoteDialog extends BaseDialogFragment
{
    /**
     * Assigned only in onCreateDialog when arguments exist; onActivityResult writes into it, so it
     * must be set before a result arrives.
     */
    private EditText inputField;
    /**
     * Holds the hosting context cast in onAttach; every button and dismiss callback goes through
     * it.
     */
    private NoteDialogListener listener;

    private void onCancelClicked(DialogInterface dialogInterface, int which)
    {
        listener.onNoteCancelled(this);
    }

    public static NoteDialog newInstance(int type, int dialogId, String title, String message)
    {
        final NoteDialog dialog = new NoteDialog();
        final Bundle args = new Bundle();
        args.putInt("DialogType", type);

        // A negative dialogId leaves the key out entirely, so a later getInt("DialogId") returns 0
        // instead of the negative value.
        if(dialogId >= 0)
        {
            args.putInt("DialogId", dialogId);
        }
        args.putString("DialogTitle", title);
        args.putString("DialogMessage", message);

        dialog.setArguments(args);
        return dialog;
    }

    private void onConfirmClicked(DialogInterface dialogInterface, int which)
    {
        listener.onNoteConfirmed(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK is handled; other codes and cancelled results leave
        // the field unchanged.
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                StringBuilder combined = new StringBuilder();

                // Each candidate phrase is followed by a space; for example, results "hello world"
                // and "hello word" added to "Note" give "Note hello world hello word ".
                for (String words : result)
                {
                    combined.append(words).append(" ");
                }

                String toAdd = this.inputField.getText() + " " + combined.toString();
                this.inputField.setText(toAdd);
            }
        }
    }

    public interface NoteDialogListener
    {
        void onNoteCancelled(NoteDialog dialog);
        void onNoteDismissed(NoteDialog dialog);
        void onNoteConfirmed(NoteDialog dialog);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host context must implement NoteDialogListener; otherwise the cast failure is
            // rethrown with a message naming that context.
            listener = (NoteDialogListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement NoteDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder rootDialog = new AlertDialog.Builder(getActivity(), R.style.KaneThemeAlertDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.fragment_input_text, null);
        rootDialog.setView(contentView);

        if (this.getContext() != null)
        {
            // Requests the soft keyboard for the inflated content with the implicit flag, skipped
            // when there is no context or no input service.
            InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.showSoftInput(contentView, InputMethodManager.SHOW_IMPLICIT);
            }
        }

        if (getArguments() != null)
        {
            // Types 1, 2 and 3 each pick their own title string; any other type leaves the dialog
            // without a title.
            switch (getArguments().getInt("DialogType"))
            {
                case 1:
                    rootDialog.setTitle(getActivity().getString(R.string.label_new_input_text_item));
                    break;
                case 2:
                    rootDialog.setTitle(getActivity().getString(R.string.label_edit_input_text_item));
                    break;
                case 3:
                    rootDialog.setTitle(getActivity().getString(R.string.label_add_input_text_item));
                    break;
            }

            this.inputField = contentView.findViewById(R.id.editText_add_note_title);
            this.inputField.setText(getArguments().getString("DialogMessage"));
            // Places the cursor after the prefilled DialogMessage text so typing continues at the
            // end.
            this.inputField.setSelection(this.inputField.length());
        }

        rootDialog.setPositiveButton(R.string.dialog_option_ok,
                (dialog, which) -> this.onConfirmClicked(dialog, which));

        rootDialog.setNegativeButton(R.string.dialog_option_cancel,
                (dialog, which) -> this.onCancelClicked(dialog, which));

        AlertDialog dialogCreated = rootDialog.create();
        // Neither back nor an outside touch can close the dialog, so it ends only through the OK
        // or Cancel buttons.
        setCancelable(false);
        dialogCreated.setCanceledOnTouchOutside(false);

        return dialogCreated;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Called after the base dismissal handling, including after the OK and Cancel handlers, so
        // the listener sees a dismiss following either button.
        listener.onNoteDismissed(this);
    }
}
