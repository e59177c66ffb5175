/*
 * Presents a non-cancellable dialog in which the user picks one of twelve fixed colours from a
 * horizontal list and can edit a name. On Accept or Cancel it hands the whole fragment back to the
 * host activity. The host must implement ColourPickerListener, which onAttach checks. The device
 * name, address and type are read from the fragment arguments in onCreateDialog. Picking a tile
 * stores its colour resource id, enables Accept and reveals a swatch. The host then reads the
 * results through the getters, since the callbacks pass only the fragment.
 */
package com.norsarix.colour;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsarix.CertificateConfig;
import com.norsarix.components.KaneApp;
import com.norsarix.components.ThemedAlertDialog;
import com.norsarix.dialog.AlertDialogBase;
import com.norsarix.dialog.BaseDialogFragment;
import com.norsarix.live.R;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.List;

public class ColourPickerDialog extends BaseDialogFragment
    implements ColourAdapter.ColourSelectListener {
  private final List<ColourItem> colours = new ArrayList<>();
  private String deviceAddress;
  private String deviceName;
  /**
   * Colour resource id of the last tapped tile, 0 until one is chosen. It is a resource id, not a
   * packed ARGB colour, so callers resolve it through a Context.
   */
  private int chosenColour;
  private ColourPickerListener listener;
  private AlertDialogBase dialog;
  private ColourAdapter colourAdapter;
  private TextView chosenColourText;
  private View rootView;
  private Button acceptButton;
  private int deviceType;


  /**
   * Both handlers pass the fragment itself, so the host can read the chosen colour, name, address
   * and type from it.
   */
  private void onAcceptClicked(DialogInterface dialogInterface, int which) {
    listener.onColourPickerAccepted(this);
  }


  private void onCancelClicked(DialogInterface dialogInterface, int which) {
    listener.onColourPickerCancelled(this);
  }


  public static ColourPickerDialog newInstance() {
    ColourPickerDialog fragment = new ColourPickerDialog();
    // Stops back presses from dismissing the fragment; the dialog itself is made non-cancellable
    // separately in onCreateDialog.
    fragment.setCancelable(false);
    return fragment;
  }


  /**
   * Returns the address argument, or an empty string if that key was absent, or null if no
   * arguments bundle was set.
   */
  public String getShortcutAddress() {
    return deviceAddress;
  }


  @Override
  public AlertDialogBase getDialog() {
    return dialog;
  }


  public String getDeviceName() {
    return deviceName;
  }


  public int getChosenColour() {
    return chosenColour;
  }


  public int getDeviceType() {
    return deviceType;
  }


  @Override
  public void onColourClicked(View view, int position) {
    chosenColour = colourAdapter.getColour(position).getColour();
    // A zero id counts as no selection, so Accept stays disabled.
    if (chosenColour != 0) {
      if (getContext() != null) {
        acceptButton.setEnabled(true);
        chosenColourText.setBackgroundColor(ContextCompat.getColor(getContext(), chosenColour));
        // The fade-in transition runs only on the first pick; later picks just recolour the swatch
        // that is already visible.
        if (chosenColourText != null && chosenColourText.getVisibility() != View.VISIBLE) {
          Transition transition = new AutoTransition();
          transition.addTarget(chosenColourText);
          TransitionManager.beginDelayedTransition((ViewGroup) rootView, transition);
          chosenColourText.setVisibility(View.VISIBLE);
        }
      }
    }
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // The host context is cast once here, so a host that does not implement the interface fails
      // at attach time with a message naming it.
      listener = (ColourPickerListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement ColourPickerDialogListener"
      );
    }
  }


  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    if (args != null) {
      // Missing keys fall back to an empty name, an empty address and type 0. With no arguments
      // bundle these fields stay null and 0.
      deviceName = args.getString("device_name", "");
      deviceAddress = args.getString("device_address", "");
      deviceType = args.getInt("device_type", 0);
    }

    if (getActivity() != null) {
      dialog = new ThemedAlertDialog(getActivity(),
                                     R.style.KaneThemeAlertDialog
      );

      LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      if (inflater != null) {

        // Reuses the fragment's own view if one exists, otherwise inflates the picker layout with
        // no parent, since the dialog hosts it.
        if (getView() != null) {
          rootView = getView();
        } else {
          rootView = inflater.inflate(R.layout.fragment_colour_picker, null);
        }
        dialog.setView(rootView);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerviewList);
        TextView title = rootView.findViewById(R.id.banner_title);
        if (title != null) {
          title.setText(R.string.fragment_name_colour_picker);
          if (CertificateConfig.INSTANCE.initialized) {
            title.setTypeface(CertificateConfig.INSTANCE.boldTypeface, Typeface.NORMAL);
          }
        }
        TextView secondaryTitle = rootView.findViewById(R.id.banner_secondaryText);
        if (secondaryTitle != null) {
          secondaryTitle.setText(R.string.fragment_subtitle_colour_picker);
          secondaryTitle.setVisibility(View.VISIBLE);
        }
        chosenColourText = rootView.findViewById(R.id.textView_ChosenColour);
        if (chosenColourText != null) {
          chosenColourText.setText(R.string.label_colour_picker_chosen_colour);
        }
        EditText shortcutName = rootView.findViewById(R.id.editText_ShortcutName);
        if (shortcutName != null) {
          shortcutName.setText(deviceName);
          shortcutName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
              // Every edit overwrites deviceName, so getDeviceName returns the typed text rather
              // than the argument value.
              deviceName = s.toString();
            }
          });
        }
        // The adapter shares the colours list, so the twelve items added below appear once the
        // adapter is attached at the end.
        colourAdapter = new ColourAdapter(getActivity(), getResources(), colours);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                                                              LinearLayoutManager.HORIZONTAL,
                                                              false
        ));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // Insertion order fixes each tile's position, which onColourClicked maps back to an item:
        // White is 0 and Black is 11.
        colours.add(new ColourItem(R.color.off_white, "White"));
        colours.add(new ColourItem(R.color.letter_tile_red, "Red"));
        colours.add(new ColourItem(R.color.letter_tile_orange, "Orange"));
        colours.add(new ColourItem(R.color.letter_tile_yellow, "Yellow"));
        colours.add(new ColourItem(R.color.letter_tile_green, "Green"));
        colours.add(new ColourItem(R.color.kane_green, "Kane Green"));
        colours.add(new ColourItem(R.color.letter_tile_blue_sky, "Sky Blue"));
        colours.add(new ColourItem(R.color.letter_tile_blue, "Deep Blue"));
        colours.add(new ColourItem(R.color.letter_tile_violet, "Violet"));
        colours.add(new ColourItem(R.color.clay_sand, "Sandy Grey"));
        colours.add(new ColourItem(R.color.dark_grey, "Dark Grey"));
        colours.add(new ColourItem(R.color.clay_black, "Black"));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                         KaneApp.appContext.getString(R.string.button_accept),
                         (dialogInterface, which) -> onAcceptClicked(dialogInterface, which)
        );
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                         KaneApp.appContext.getString(R.string.dialog_option_cancel),
                         (dialogInterface, which) -> onCancelClicked(dialogInterface, which)
        );


        dialog.setCancelable(false);
        // The dialog is shown before the positive button is fetched, because AlertDialog builds
        // its buttons during show() and getButton would return null before then.
        dialog.show();

        acceptButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Accept starts disabled and stays so until a tile with a non-zero id is picked.
        acceptButton.setEnabled(false);

        // The click listener and adapter are attached last, after the list is filled and
        // acceptButton exists, because the click handler enables that button.
        colourAdapter.setOnColourClickListener(this);
        recyclerView.setAdapter(colourAdapter);
      }
    }

    // Sets the custom window animation style on the dialog window when one is available.
    if (dialog.getWindow() != null) {
      //noinspection ConstantConditions
      dialog.getWindow().getAttributes().windowAnimations = R.style.KaneStyleAlertDialogAnimation;
    }

    return dialog;
  }


  public interface ColourPickerListener {
    void onColourPickerAccepted(ColourPickerDialog dialog);


    void onColourPickerCancelled(ColourPickerDialog dialog);
  }
}
