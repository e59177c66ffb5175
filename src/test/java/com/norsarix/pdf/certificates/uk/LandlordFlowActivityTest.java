package com.norsarix.pdf.certificates.uk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.CertificateConfig;
import com.norsarix.components.KaneApp;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.R;
import com.norsarix.pdf.PdfHelper;
import com.norsarix.pdf.PdfTestFiles;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.document.PdfDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class LandlordFlowActivityTest {

    /**
     * J19: the flow viewer stamps the document with the local map and "No GPS available" when
     * there is no location, and the share button refuses to share while a signature field is
     * unsigned (the signed case is LandlordCertificateGeneratorTest).
     */
    @Test
    public void stampsTheLocationAndRefusesToShareUnsigned() throws Exception {
        PdfTestFiles.forgetFileProviderPaths();
        File pdf = PdfTestFiles.copyAsset("certificates/uk/landlord.pdf",
                new File(new File(KaneApp.appContext.getFilesDir(), CertificateConfig.ukCertDataPath), "cp12.pdf"));
        // a certificate as the generator saves it: the form and the letterhead page after it
        try (PDDocument cp12 = PDDocument.load(pdf)) {
            cp12.addPage(new PDPage(PDRectangle.A4));
            cp12.save(pdf);
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Intent intent = PdfHelper.createDocumentIntentWithException(FileUtils.getShareUri(pdf.getAbsolutePath()), host,
                LandlordFlowActivity.class, null, null, "", "", new ArrayList<>(Collections.singletonList("Signature1")));
        LandlordFlowActivity flow = Robolectric.buildActivity(LandlordFlowActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        PdfDocument document = flow.getPdfFragment().getDocument();

        String map = null;
        String gps = null;
        for (Annotation a : document.getAnnotationProvider().getAllAnnotationsOfType(EnumSet.of(AnnotationType.STAMP, AnnotationType.FREETEXT))) {
            if ("location_map".equals(a.getName())) {
                map = a.getName();
            } else if ("location_gps".equals(a.getName())) {
                gps = AnnotationProvider.pdAnnotation(a).getContents();
            }
        }
        assertNotNull(map);
        assertEquals(flow.getString(R.string.label_printout_details_no_gps_available), gps);

        flow.findViewById(R.id.fab_pdf_flow).performClick();
        assertNull(waitForStart(flow, 50));
    }

    private static Intent waitForStart(FragmentActivity activity, int rounds) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < rounds && started == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }
}
