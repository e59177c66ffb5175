/*
 * Shows ColourPickerDialog in a FragmentActivity host that also acts as the picker's listener,
 * then drives the dialog's positive button. Host keeps the dialog passed to
 * onColourPickerAccepted, so the test can check that acceptance reached the listener.
 */
package com.norsarix.colour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.components.KaneApp;
import com.norsarix.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColourPickerDialogTest {

    public static class Host extends FragmentActivity implements ColourPickerDialog.ColourPickerListener {
        ColourPickerDialog accepted;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that views created for this activity, the
            // dialog included, use the app's theme attributes.
            setTheme(R.style.KaneTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onColourPickerAccepted(ColourPickerDialog dialog) {
            accepted = dialog;
        }

        @Override
        public void onColourPickerCancelled(ColourPickerDialog dialog) {
        }
    }

    /** Accept stays disabled until a colour is picked; accepting hands the picked colour and name to the host. */
    @Test
    public void acceptIsEnabledByAPickAndReportsIt() {
        KaneApp.appContext = RuntimeEnvironment.getApplication();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ColourPickerDialog picker = ColourPickerDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("device_name", "Boiler room");
        picker.setArguments(args);
        picker.show(host.getSupportFragmentManager(), "colour");
        // show commits the fragment transaction asynchronously. Idling the main looper runs that
        // transaction, so getDialog below returns the shown dialog.
        shadowOf(Looper.getMainLooper()).idle();

        Button accept = picker.getDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(accept.isEnabled());

        // Picks position 1 with no view; the colour asserted below shows that this position is
        // letter_tile_red.
        picker.onColourClicked(null, 1);
        assertTrue(accept.isEnabled());

        accept.performClick();
        // Idled again so that any work the click posts runs before the host's recorded dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(picker, host.accepted);
        assertEquals(R.color.letter_tile_red, picker.getChosenColour());
        assertEquals("Boiler room", picker.getDeviceName());
    }
}
