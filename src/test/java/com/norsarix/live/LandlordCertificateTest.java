/*
 * One end-to-end test for the landlord certificate. It turns the UK region on, pairs the analyser
 * and launches the screen, then moves to the Reports page, connects and fills the UserDetails
 * singleton. Start.updateTemplates downloads the template, and a click on start creates the
 * certificate. The test then opens the file named by the lastCreatedCP12 preference with PdfBox
 * and checks both form field values and first-page text. Fields are assigned inside the test, not
 * in a @Before, and close uses them to stop the analyser, drop the link and destroy the screen, in
 * that order.
 */
package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.norsarix.CertificateConfig;
import com.norsarix.PreferenceStore;
import com.norsarix.device.DeviceSession;
import com.norsarix.pdf.certificates.uk.LandlordFlowActivity;
import com.norsarix.standin.StandInAnalyser;
import com.norsarix.user.UserDetails;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A UK landlord certificate (CP12) from the Reports page, with the stand-in analyser and the stand-in template server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandlordCertificateTest {

    /**
     * Held in fields so close can reach them after the test.
     */
    private StandInAnalyser analyser;
    private ActivityController<? extends Activity> screen;

    @After
    public void close() throws InterruptedException {
        analyser.stop();
        StandInBluetooth.disconnect();
        screen.pause().stop().destroy();
    }

    /**
     * "Update certs" fetches the UK list and the landlord template; Start (msg 43) fills it from
     * the user details and the analyser (#UKCP12 in its KAC), saves it with the letterhead page
     * added (the fields kept in the form hold the values, the flattened ones are drawn on the
     * page) and opens it in the landlord flow.
     */
    @Test
    public void certificateFromTheReportsPage() throws Exception {
        Start.setupProviders();
        Application app = RuntimeEnvironment.getApplication();
        // Set before Start.launch, so the screen is created with the UK region on.
        PreferenceStore.INSTANCE.regionUkEnabled = true;
        analyser = StandInBluetooth.pair(app);
        screen = Start.launch();
        Activity live = screen.get();
        ViewPager pager = live.findViewById(R.id.live_pager);
        // Page 3 is the Reports page that holds the UK landlord block.
        pager.setCurrentItem(3);
        DeviceSession session = StandInBluetooth.connect();
        // UserDetails is a singleton; its fields are set directly and read later, when the
        // certificate is filled.
        UserDetails user = UserDetails.INSTANCE;
        user.userName = "Ann Lee";
        user.companyName = "Lee Heating";
        // The two-line address comes out in Textbox7 with the newline replaced by a comma and
        // space, "line one, line two".
        user.address = "1 High St\nTown";
        user.telephone = "01234 567890";
        user.email = "ann@example.com";

        View uk = pager.findViewById(R.id.report_landlord_uk);
        // The template must land at files dir, then CertificateConfig.ukCertDirectory, then
        // landlord.CP12.1.pdf for the length check below to pass.
        File template = new File(new File(app.getFilesDir(), CertificateConfig.ukCertDirectory), "landlord.CP12.1.pdf");
        View update = uk.findViewById(R.id.button_report_landlord_uk_update_certs);
        Start.updateTemplates(update, template);
        assertTrue(template.length() > 0);
        // The toast text is matched exactly, including the list of certificates ready.
        assertEquals("Certificates ready to create: UK landlord certificate", ShadowToast.getTextOfLatestToast());

        // Clears earlier starts, so the peek below sees only what the start button triggers.
        shadowOf(live).clearNextStartedActivities();
        uk.findViewById(R.id.button_report_landlord_start).performClick();
        // Polled, because the certificate is created and the flow started some time after the
        // click returns.
        StandInBluetooth.waitFor(() -> shadowOf(live).peekNextStartedActivity() != null);
        Intent started = shadowOf(live).getNextStartedActivity();
        assertEquals(LandlordFlowActivity.class.getName(), started.getComponent().getClassName());
        // The test finds the saved file only through the lastCreatedCP12 preference, so the flow
        // must record the path there.
        File saved = new File(PreferenceStore.INSTANCE.getStringPref(app, "lastCreatedCP12"));
        try (PDDocument pdf = PDDocument.load(saved)) {
            assertEquals(2, pdf.getNumberOfPages());
            PDAcroForm form = pdf.getDocumentCatalog().getAcroForm();
            // The analyser line is the brand, a space, '#' and the serial, all taken from
            // StandInAnalyser's constants.
            assertEquals("Analyser: " + StandInAnalyser.BRAND + " #" + StandInAnalyser.SERIAL, form.getField("Textbox75").getValueAsString());
            assertEquals("1 High St, Town", form.getField("Textbox7").getValueAsString());
            assertEquals("01234 567890", form.getField("Textbox11").getValueAsString());
            assertEquals("ann@example.com", form.getField("Textbox8").getValueAsString());
            // Textbox4 is gone from the form, so the name and company it carried are checked in
            // the page text instead.
            assertNull(form.getField("Textbox4"));
            PDFTextStripper stripper = new PDFTextStripper();
            // Extraction stops after page 1, so text on the added letterhead page cannot satisfy
            // the checks.
            stripper.setEndPage(1);
            String text = stripper.getText(pdf);
            // The certificate number is only checked up to the serial and the dash; what follows
            // it is not pinned.
            for (String value : new String[]{"Ann Lee", "Lee Heating", "CP12 " + StandInAnalyser.SERIAL + "-"}) {
                assertTrue(value + " in " + text, text.contains(value));
            }
        }
    }
}
