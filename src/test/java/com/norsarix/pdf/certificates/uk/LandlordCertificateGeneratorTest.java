package com.norsarix.pdf.certificates.uk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.CertificateConfig;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.live.R;
import com.norsarix.pdf.PdfTestFiles;
import com.norsarix.user.UserDetails;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.StampAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.forms.SignatureFormElement;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandlordCertificateGeneratorTest {

    /**
     * The landlord template from the assets, filled from the user details and the device, is
     * saved with the letterhead page added: the fields kept in the form hold the values, the
     * flattened ones are drawn on the page, and the certificate opens in the landlord flow, where,
     * once signed, the share button hands a flattened copy to a share target.
     */
    @Test
    public void fillsTheTemplateAndSavesTheCertificate() throws Exception {
        PdfTestFiles.forgetFileProviderPaths();
        File templates = new File(KaneApp.appContext.getFilesDir(), CertificateConfig.ukCertDirectory);
        assertTrue(templates.mkdirs() || templates.isDirectory());
        try (InputStream in = KaneApp.appContext.getAssets().open("certificates/uk/landlord.pdf");
             OutputStream out = new FileOutputStream(new File(templates, "landlord.pdf"))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        UserDetails user = UserDetails.INSTANCE;
        user.userName = "Ann Lee";
        user.companyName = "Lee Heating";
        user.address = "1 High St\nTown";
        user.telephone = "01234 567890";
        user.email = "ann@example.com";

        Constructor<DeviceSession> constructor = DeviceSession.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        DeviceSession device = constructor.newInstance();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        LandlordCertificateGenerator generator = new LandlordCertificateGenerator(activity, new Handler(Looper.getMainLooper()), executor);

        generator.generateAndWait(device);
        for (int i = 0; i < 200 && generator.lastPdfForDevice(device) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        executor.shutdown();

        String path = generator.lastPdfForDevice(device);
        assertNotNull(path);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandlordFlowActivity.class.getName(), started.getComponent().getClassName());

        try (PDDocument pdf = PDDocument.load(new File(path))) {
            assertEquals(2, pdf.getNumberOfPages());
            PDAcroForm form = pdf.getDocumentCatalog().getAcroForm();
            assertEquals("Analyser:  #", form.getField("Textbox75").getValueAsString());
            assertEquals("1 High St, Town", form.getField("Textbox7").getValueAsString());
            assertEquals("01234 567890", form.getField("Textbox11").getValueAsString());
            assertEquals("ann@example.com", form.getField("Textbox8").getValueAsString());
            assertNull(form.getField("Textbox4"));
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(1);
            stripper.setEndPage(1);
            String text = stripper.getText(pdf);
            assertTrue(text, text.contains("Ann Lee"));
            assertTrue(text, text.contains("Lee Heating"));
            assertTrue(text, text.contains("CP12 -"));
        }

        LandlordFlowActivity flow = Robolectric.buildActivity(LandlordFlowActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        PdfDocument document = flow.getPdfFragment().getDocument();
        for (FormElement element : document.getFormProvider().getFormElementsAsync().blockingGet()) {
            if (element instanceof SignatureFormElement) {
                // what the user draws over a signature field
                PDRectangle box = AnnotationProvider.pdAnnotation(element.getAnnotation()).getRectangle();
                document.getAnnotationProvider().addAnnotationToPage(new StampAnnotation(AnnotationProvider.pageOf(element.getAnnotation()),
                        new RectF(box.getLowerLeftX(), box.getUpperRightY(), box.getUpperRightX(), box.getLowerLeftY()),
                        Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888)));
            }
        }
        flow.findViewById(R.id.fab_pdf_flow).performClick();
        Intent chooser = null;
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(flow).getNextStartedActivity();
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // files-path "files" of the manifest's FileProvider
        File sharedFile = new File(KaneApp.appContext.getFilesDir(), shared.getPath().substring("/files/".length()));
        try (PDDocument pdf = PDDocument.load(sharedFile)) {
            assertEquals(2, pdf.getNumberOfPages());
            assertTrue(new PDFTextStripper().getText(pdf).contains("ann@example.com"));
        }
    }
}
