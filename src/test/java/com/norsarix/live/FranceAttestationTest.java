/*
 * Runs the whole France attestation job on the Reports page. Templates are fetched through
 * Start.updateTemplates, and the analyser's logs are downloaded by running the worker service by
 * hand. One entry is then picked, and Create fills the template. Order matters: the region flag is
 * set before launch, and the analyser is paired before launch and connected after it. Polling is
 * stopped before the log download. close stops the analyser, drops the link and destroys the
 * screen.
 */
package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norsarix.CertificateConfig;
import com.norsarix.PreferenceStore;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.logDownloads.LogDownloadDialogFragment;
import com.norsarix.pdf.KanePdfFlowActivity;
import com.norsarix.standin.StandInAnalyser;
import com.norsarix.user.UserDetails;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A France attestation from the Reports page, with the stand-in analyser's log and the stand-in template server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FranceAttestationTest {

    private StandInAnalyser analyser;
    private ActivityController<? extends Activity> screen;

    @After
    public void close() throws InterruptedException {
        analyser.stop();
        StandInBluetooth.disconnect();
        screen.pause().stop().destroy();
    }

    /**
     * "Update templates" fetches the list and the templates from the stand-in download server; Begin
     * downloads the analyser's log (rd41/rd42), the picked entry (fuel index in the first #DITest
     * group) is filled into that template by Create, saved, and opened in the flow viewer.
     */
    @Test
    public void attestationFromTheReportsPage() throws Exception {
        Start.setupProviders();
        Application app = RuntimeEnvironment.getApplication();
        // Set before launch so that the France section exists on the Reports page.
        PreferenceStore.INSTANCE.regionFranceEnabled = true;
        analyser = StandInBluetooth.pair(app);
        screen = Start.launch();
        Activity live = screen.get();
        ViewPager pager = live.findViewById(R.id.live_pager);
        pager.setCurrentItem(3);
        DeviceSession session = StandInBluetooth.connect();
        // a log download waits for the polling to stop
        DeviceTracker.INSTANCE.stopAutoCmd(session);
        // The stop is asked for above, and this wait makes sure it has taken effect before Begin.
        StandInBluetooth.waitFor(() -> !session.isAutoCmdRunning());
        // Set here so the company name can be found later in the PDF text.
        UserDetails.INSTANCE.companyName = "Lee Chauffage";

        View france = pager.findViewById(R.id.report_di);
        // The expected path is built from the app's files folder and
        // CertificateConfig.franceCertDirectory. The template update must fill this exact file.
        File template = new File(new File(app.getFilesDir(), CertificateConfig.franceCertDirectory), "bois.attestation.1.pdf");
        View update = france.findViewById(R.id.button_report_di_update_certs);
        Start.updateTemplates(update, template);
        assertTrue(template.length() > 0);
        // The toast names the templates that are now ready, here only one.
        assertEquals("Certificates ready to create: Attestation d'entretien", ShadowToast.getTextOfLatestToast());

        // Cleared so that the next started service is the one Begin starts.
        shadowOf(app).clearStartedServices();
        france.findViewById(R.id.button_report_di_start).performClick();
        StandInBluetooth.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(LogDownloadDialogFragment.WorkerIntentService.class.getName(), work.getComponent().getClassName());
        // Robolectric records a started service instead of running it, so the worker is built from
        // the captured intent and its start command is called directly.
        Robolectric.buildIntentService(LogDownloadDialogFragment.WorkerIntentService.class, work).create().startCommand(0, 1);
        RecyclerView logs = france.findViewById(R.id.recyclerView_pick_logs);
        // The downloaded log yields three rows to pick from.
        StandInBluetooth.waitFor(() -> logs.getChildCount() == 3);
        assertEquals(3, logs.getChildCount());

        shadowOf(live).clearNextStartedActivities();
        // Index 1 is the second entry, the one whose values the PDF must show.
        logs.getChildAt(1).performClick();
        france.findViewById(R.id.button_report_di_create).performClick();
        StandInBluetooth.waitFor(() -> shadowOf(live).peekNextStartedActivity() != null);
        Intent started = shadowOf(live).getNextStartedActivity();
        assertEquals(KanePdfFlowActivity.class.getName(), started.getComponent().getClassName());
        File saved = new File(PreferenceStore.INSTANCE.getStringPref(app, "lastCreatedPDFPref"));
        try (PDDocument pdf = PDDocument.load(saved)) {
            String text = new PDFTextStripper().getText(pdf);
            // Values from the picked entry and the user's company must appear in the extracted
            // text. On failure, the message shows the whole text.
            for (String value : new String[]{"180.6", "21.4", "4.5", "Lee Chauffage", "15/06/2024"}) {
                assertTrue(value + " in " + text, text.contains(value));
            }
        }
    }
}
