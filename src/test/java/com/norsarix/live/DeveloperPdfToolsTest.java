/*
 * Launches the live screen with developer tools on, opens the Reports page and checks its two
 * developer buttons. After the scratch button, the test waits for a flow viewer intent. It then
 * checks the file named in the last-created preference for its name prefix, its path in the intent
 * and its single page. The second button must start the same viewer on a bundled asset.
 */
package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.pdf.KanePdfFlowActivity;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeveloperPdfToolsTest {

    /**
     * With the dev tools shown, the Reports page's "Custom file" writes a scratch PDF into
     * cert_data and opens it in the flow viewer, and "Open custom" opens the bundled letterhead.
     */
    @Test
    public void scratchPdfAndLetterheadOpenInTheFlowViewer() throws Exception {
        Start.setupProviders();
        // The flag is set before launch so that the Reports page is built with its developer
        // section visible.
        PreferenceStore.INSTANCE.devToolsVisible = true;
        ActivityController<? extends Activity> controller = Start.launch();
        Activity live = controller.get();
        ViewPager pager = live.findViewById(R.id.live_pager);
        pager.setCurrentItem(3);
        // Idling lets the pager create the page at index 3 before its views are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View reports = pager.findViewById(R.id.report_dev);
        assertEquals(View.VISIBLE, reports.getVisibility());

        // Earlier starts are cleared so that the next started activity is the one from this tap.
        shadowOf(live).clearNextStartedActivities();
        reports.findViewById(R.id.button_report_dev_custom_file).performClick();
        // The viewer is not started at once, hence the wait.
        StandInBluetooth.waitFor(() -> shadowOf(live).peekNextStartedActivity() != null);
        Intent scratch = shadowOf(live).getNextStartedActivity();
        assertEquals(KanePdfFlowActivity.class.getName(), scratch.getComponent().getClassName());
        File file = new File(PreferenceStore.INSTANCE.getStringPref(KaneApp.appContext, "lastCreatedPDFPref"));
        assertTrue(file.getName(), file.getName().startsWith("TestCert_scratch_"));
        assertEquals("/files/cert_data/" + file.getName(), scratch.getData().getPath());
        try (PDDocument pdf = PDDocument.load(file)) {
            assertEquals(1, pdf.getNumberOfPages());
        }

        reports.findViewById(R.id.button_report_dev_open_custom).performClick();
        // No wait here, because opening the bundled file starts the viewer within the click.
        Intent letterhead = shadowOf(live).getNextStartedActivity();
        assertEquals(KanePdfFlowActivity.class.getName(), letterhead.getComponent().getClassName());
        assertEquals("/android_asset/pdf/Letterhead A4 landscape - WGC 2019.pdf", letterhead.getData().getPath());
        controller.pause().stop().destroy();
    }
}
