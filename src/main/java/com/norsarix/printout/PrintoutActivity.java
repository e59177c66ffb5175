/*
 * Hosts the printout screen, handing a new PrintoutFragment to the base slide activity and routing
 * every dialog and activity result back to that fragment. Both NoteDialog and AlertDialogFragment
 * callbacks are switched on the dialog's DialogType argument and turned into fragment actions such
 * as saving, deleting, clearing, copying or sharing notes. Device callbacks trigger a UI refresh,
 * with connection-side reports deduplicated through a stored side value. Activity results 6, 8, 9
 * and 10 export a single row image, the whole list image, a text document or a PDF, and location
 * permission results are passed on to the location tracker.
 */
package com.norsarix.printout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.norsarix.PreferenceStore;
import com.norsarix.components.BaseSlideActivity;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.export.ExportLauncher;
import com.norsarix.helper.AlertDialogFragment;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.services.location.LocationTracker;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;
import com.norsarix.util.UiHelper;

public class PrintoutActivity extends BaseSlideActivity implements AlertDialogFragment.AlertDialogListener,
        NoteDialog.NoteDialogListener, DeviceListener
{
    /**
     * Last side reported by onConnectionStatus, starting at 0; used to skip refreshes when the
     * side has not changed.
     */
    private int screenSideTouching = 0;

    public PrintoutActivity()
    {
        // The fragment is created at construction time with false and the screen name resource,
        // and the same resource is passed to the base class.
        super(PrintoutFragment.newInstance(false, R.string.fragment_name_printout), R.string.fragment_name_printout);
    }

    @Override
    protected void onTabSaved()
    {

    }

    @Override
    public void onVerificationChanged(DeviceSession device, boolean reconnect) { refreshOnUiThread(); }

    @Override
    public void onConnectionStatus(DeviceSession device, int side)
    {
        // Example: if side 1 is reported twice in a row, the second call returns here and no
        // refresh happens.
        if (this.screenSideTouching == side)
        {
            return;
        }
        this.screenSideTouching = side;
        refreshOnUiThread();
    }

    @Override
    public void onDisconnected()
    {

    }

    @Override
    public void onNoteDismissed(NoteDialog dialog)
    {
        Logger.debug("BWP", "note dismiss");
        UiHelper.hideKeyboardFromActivity(this);
    }

    @Override
    public void onNoteCancelled(NoteDialog dialog)
    {

    }

    @Override
    public void onNoteConfirmed(NoteDialog dialog)
    {
        // Ignored unless the dialog has arguments and the base fragment is a PrintoutFragment;
        // type 1 saves a new note, types 2 and 3 save an edit, and any other type does nothing.
        if(dialog.getArguments() != null && (this.baseFragment) instanceof PrintoutFragment)
        {
            int dialogType = dialog.getArguments().getInt("DialogType");
            PrintoutFragment frag = (PrintoutFragment) baseFragment;

            switch (dialogType)
            {
                case 1:
                    frag.onAddNoteDialogSave(dialog);
                    break;

                case 2:
                case 3:
                    frag.onEditNoteDialogSave(dialog);
                    break;
            }
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog)
    {
        if(dialog.getArguments() != null && this.baseFragment instanceof PrintoutFragment)
        {
            int dialogType = dialog.getArguments().getInt("DialogType");
            // Read for every type but used only by types 2 and 3; a missing key yields 0 from
            // Bundle.getInt, so deleteNote(0) would be called.
            int item = dialog.getArguments().getInt("Item");

            PrintoutFragment frag = (PrintoutFragment) baseFragment;

            // Positive button actions, by the dialog types PrintoutFragment shows: 7 copies the
            // selection, 2 and 3 delete one note, 1 clears, 5 shares with true, and 4 deletes the
            // selection. Unlisted types are ignored.
            switch (dialogType)
            {
                case 7:
                    frag.copyAll();
                    break;

                case 2:
                case 3:
                    frag.deleteNote(item);
                    break;

                case 1:
                    frag.clearAll();
                    break;

                case 5:
                    frag.shareText(true);
                    break;

                case 4:
                    frag.deleteSelected();
                    break;
            }
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog)
    {
        if (dialog.getArguments() != null && this.baseFragment instanceof PrintoutFragment)
        {
            int dialogType = dialog.getArguments().getInt("DialogType");
            PrintoutFragment frag = (PrintoutFragment) baseFragment;

            // Negative button actions ("All"): type 4 clears, type 5 shares with false, and
            // type 7 copies the whole printout.
            switch (dialogType)
            {
                case 4:
                    frag.clearAll();
                    break;

                case 5:
                    frag.shareText(false);
                    break;

                case 7:
                    frag.copyPrintout();
                    break;
            }
        }

    }

    @Override
    public void onNeutralClick(DialogFragment dialog)
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActiveTabColour(R.color.focusColour);
        setInactiveTabColour(R.color.item_unselected);

        Intent intent = getIntent();
        // Restores the touching side from the launching intent, defaulting to 0 when the extra is
        // missing.
        setScreenSide(intent.getIntExtra(
                "ScreenSideTouching",
                0), true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission request code 2 is forwarded only when KaneLive has a location tracker; the
        // fragment's GPS toggle is then synced to the new state.
        if(requestCode == 2)
        {
            LocationTracker kl = KaneLive.instance.disableGpsTagging;
            if(kl != null)
            {
                kl.onRequestPermissionsResult(grantResults, this);
                final PrintoutFragment fragment = (PrintoutFragment) findFragment(PrintoutFragment.class);
                if(fragment != null)
                {
                    fragment.syncGpsToggle();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("printOutRequestCode", String.valueOf(resultCode));
        // Each handled request code acts only on RESULT_OK; the pkg value is the flattened
        // component of the returned intent, or null when it has none, and is passed through to the
        // export call.
        switch (requestCode)
        {
            case 6:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    String pkg = (data.getComponent() != null) ? data.getComponent().flattenToString() : null;
                    // The row index comes from the result extra with a default of 0, and only an
                    // index above 0 is exported, so a missing extra does nothing.
                    final int index = data.getIntExtra("com.norsarix.live.imageView", 0);
                    PrintoutFragment printoutFrag = (PrintoutFragment) findFragment(PrintoutFragment.class);
                    if (index > 0 && printoutFrag != null)
                    {
                        View selectedItem = printoutFrag.getItemView(index);
                        if (selectedItem != null)
                        {
                            // Divider, selection overlays and the item menu are hidden before the
                            // row view is shared, so the captured image shows only the content.
                            View div = selectedItem.findViewById(R.id.printout_divider);
                            if (div != null) div.setVisibility(View.GONE);

                            View ol = selectedItem.findViewById(R.id.printout_selected);
                            if (ol != null) ol.setVisibility(View.GONE);

                            View olt = selectedItem.findViewById(R.id.printout_selected_lines);
                            if (olt != null) olt.setVisibility(View.GONE);

                            View mn = selectedItem.findViewById(R.id.printout_item_menu);
                            if(mn != null) mn.setVisibility(View.GONE);

                            ExportLauncher.shareViewWithOptions(this, selectedItem,
                                    FileUtils.createTimestampedName(
                                            KaneApp.appContext.getString(R.string.value_file_type_printout_item_image),
                                            null, null),
                                    "printout_images",
                                    null, pkg);
                        }
                    }
                }
                break;
            }
            case 8:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    String pkg = (data.getComponent() != null) ? data.getComponent().flattenToString() : null;
                    final boolean isSeparated = data.getBooleanExtra("com.norsarix.live.imageBk", false);
                    final PrintoutFragment printoutFrag = (PrintoutFragment) findFragment(PrintoutFragment.class);
                    if(printoutFrag != null)
                    {
                        ListView printoutView = printoutFrag.getContentView().findViewById(R.id.printout);
                        if(printoutView != null)
                        {
                            // Walks only the row views the ListView currently holds, hiding
                            // selection overlays and menus on each before the whole list view is
                            // shared.
                            for(int i = 0; i < printoutView.getChildCount(); i++)
                            {
                                View v = printoutView.getChildAt(i);
                                if(v != null)
                                {
                                    View ol = v.findViewById(R.id.printout_selected);
                                    if (ol != null) ol.setVisibility(View.GONE);

                                    View olt = v.findViewById(R.id.printout_selected_lines);
                                    if (olt != null) olt.setVisibility(View.GONE);

                                    View mn = v.findViewById(R.id.printout_item_menu);
                                    if(mn != null) mn.setVisibility(View.GONE);

                                    // When the separated flag is false, dividers, text backgrounds
                                    // and note indicators are also hidden, giving a plainer image.
                                    if(!isSeparated)
                                    {
                                        View div = v.findViewById(R.id.printout_divider);
                                        if (div != null) div.setVisibility(View.GONE);
                                        View txtBk = v.findViewById(R.id.printout_text_bk);
                                        if(txtBk != null) txtBk.setVisibility(View.GONE);
                                        View miniIcon = v.findViewById(R.id.printout_note_indicator);
                                        if(miniIcon != null) miniIcon.setVisibility(View.GONE);
                                    }
                                }
                            }
                            ExportLauncher.shareViewFragment(this, printoutView,
                                    FileUtils.createTimestampedName(
                                            KaneApp.appContext.getString(R.string.value_file_type_printout_image),
                                            null, null),
                                    "printout_images",
                                    null, pkg);
                            // Requests a redraw of the list after the share call.
                            printoutView.invalidate();
                        }
                    }
                }
                break;
            }
            case 9:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    String pkg = (data.getComponent() != null) ? data.getComponent().flattenToString() : null;

                    PrintoutFragment printoutFrag = (PrintoutFragment) findFragment(PrintoutFragment.class);
                    if(printoutFrag != null)
                    {
                        String toSave;
                        final Bundle bundle = data.getExtras();
                        // Four text formats are chosen from two flags: selected and GPS gives 4,
                        // selected only gives 3, all and GPS gives 2, all without GPS gives 1.
                        if(bundle != null && bundle.getBoolean("com.norsarix.live.selectedOnly", false))
                        {
                            if (PreferenceStore.INSTANCE.gpsInPrintout)
                            {
                                toSave = printoutFrag.getNoteText(4);
                            }
                            else
                            {
                                toSave = printoutFrag.getNoteText(3);
                            }
                        }
                        else
                        {
                            if (PreferenceStore.INSTANCE.gpsInPrintout)
                            {
                                toSave = printoutFrag.getNoteText(2);
                            }
                            else
                            {
                                toSave = printoutFrag.getNoteText(1);
                            }
                        }
                        // Line endings are converted with TextHelper.toCrLf before the text is
                        // shared as a txt document; the result extras bundle is passed along.
                        ExportLauncher.shareDocument(this, FileUtils.createTimestampedName(
                                KaneApp.appContext.getString(R.string.value_file_type_printout),
                                null, null),
                                TextHelper.toCrLf(toSave), "printout_data", "txt",
                                bundle, pkg);
                    }
                }
                break;
            }
            case 10:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    String pkg = (data.getComponent() != null) ? data.getComponent().flattenToString() : null;

                    PrintoutFragment printoutFrag = (PrintoutFragment) findFragment(PrintoutFragment.class);
                    if(printoutFrag != null)
                    {
                        String toSave;
                        final Bundle bundle = data.getExtras();
                        // Uses the same four-way format choice as request 9.
                        if(bundle != null && bundle.getBoolean("com.norsarix.live.selectedOnly", false))
                        {
                            if (PreferenceStore.INSTANCE.gpsInPrintout)
                            {
                                toSave = printoutFrag.getNoteText(4);
                            }
                            else
                            {
                                toSave = printoutFrag.getNoteText(3);
                            }
                        }
                        else
                        {
                            if (PreferenceStore.INSTANCE.gpsInPrintout)
                            {
                                toSave = printoutFrag.getNoteText(2);
                            }
                            else
                            {
                                toSave = printoutFrag.getNoteText(1);
                            }
                        }
                        Log.d("printoutD", toSave);
                        // Unlike request 9, the text is logged and passed to sharePdf without
                        // line-ending conversion.
                        ExportLauncher.sharePdf(this,
                                FileUtils.createTimestampedName(
                                        KaneApp.appContext.getString(R.string.value_file_type_printout),
                                        null, null),
                                toSave,
                                "printout_data",
                                bundle, pkg);
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
