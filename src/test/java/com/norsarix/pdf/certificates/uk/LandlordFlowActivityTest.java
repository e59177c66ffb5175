/*
 * A Robolectric test opens LandlordFlowActivity on a prepared CP12 and shares it. It copies the
 * template into the certificate data folder, then uses PDFBox to set the exception field and
 * append an A4 page. It builds the intent with PdfHelper.createDocumentIntentWithException, naming
 * the first signature field as the only required one. After the flow loads, it checks how the exit
 * button is drawn and the location annotations, stamps a bitmap over the first signature widget
 * and clicks the share button. It then polls until a chooser wrapping ACTION_SEND is started.
 */
package com.norsarix.pdf.certificates.uk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.CertificateConfig;
import com.norsarix.components.KaneApp;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.R;
import com.norsarix.pdf.PdfHelper;
import com.norsarix.pdf.PdfTestFiles;
import com.norsarix.live.Start;
import com.norsarix.services.location.LocationReporter;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.StampAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.forms.FormElement;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class LandlordFlowActivityTest {

    /**
     * A CP12 with "No one present" chosen, opened with the generator's extras, is stamped
     * with the local map and "No GPS available" (no location), and shares once Signature1 alone is
     * signed (the named-signature check of the exception; Signature2 stays empty).
     */
    @Test
    public void noOnePresentSharesWithTheFirstSignatureOnly() throws Exception {
        // Clears FileProvider's cached folders, so getShareUri below can resolve a file in this
        // test's files folder.
        PdfTestFiles.forgetFileProviderPaths();
        // the last location is kept in a static field: no earlier test's fix is this one's
        Field last = LocationReporter.class.getDeclaredField("lastLocation");
        last.setAccessible(true);
        // Null in the static field means there is no location fix, which the flow must report as
        // no GPS available.
        last.set(null, null);
        File pdf = new File(new File(KaneApp.appContext.getFilesDir(), CertificateConfig.ukCertDataPath), "cp12.pdf");
        pdf.getParentFile().mkdirs();
        // Files.copy without options throws if cp12.pdf already exists, so this relies on a fresh
        // files folder for each test.
        Files.copy(new File(Start.TEMPLATES, "Certificates/UK/landlord.CP12.1.pdf").toPath(), pdf.toPath());
        LandlordFieldNames names = new LandlordFieldNames();
        // PDFBox on Android needs its resource loader initialised with a context before a document
        // is loaded.
        PDFBoxResourceLoader.init(KaneApp.appContext);
        // a certificate as the generator saves it (the letterhead page after the form), the exception chosen
        try (PDDocument cp12 = PDDocument.load(pdf)) {
            // The modified form is saved over the same path, so the flow opens the file with the
            // exception already chosen.
            cp12.getDocumentCatalog().getAcroForm().getField(names.exceptionField).setValue("No one present");
            cp12.addPage(new PDPage(PDRectangle.A4));
            cp12.save(pdf);
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Passes the exception field, its chosen value and the list of signatures that value
        // requires, which here holds only the first signature field.
        Intent intent = PdfHelper.createDocumentIntentWithException(FileUtils.getShareUri(pdf.getAbsolutePath()), host,
                LandlordFlowActivity.class, null, null, names.exceptionField, "No one present",
                new ArrayList<>(Collections.singletonList(names.signatureField1)));
        LandlordFlowActivity flow = Robolectric.buildActivity(LandlordFlowActivity.class, intent).setup().get();
        // Idling lets the fragment finish opening the document, so that getDocument returns it.
        ShadowLooper.idleMainLooper();
        PdfDocument document = flow.getPdfFragment().getDocument();

        // The exit button shows a filled shape with its word (white text), not an empty box
        View exit = flow.findViewById(R.id.tabbutton_pdf_flow_exit);
        Bitmap drawn = Start.draw(exit);
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        // A fully opaque centre pixel (alpha 0xFF) shows a filled shape rather than a hollow
        // outline.
        assertEquals(0xFF, Color.alpha(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2)));
        // More than 20 pure white pixels are taken as the button's word drawn over the shape.
        assertTrue(IntStream.of(pixels).filter(p -> p == Color.WHITE).count() > 20);

        String map = null;
        String gps = null;
        // Only stamp and free-text annotations are scanned. The map is matched by its name, and
        // the GPS text is read from the contents of the underlying PDFBox annotation.
        for (Annotation a : document.getAnnotationProvider().getAllAnnotationsOfType(EnumSet.of(AnnotationType.STAMP, AnnotationType.FREETEXT))) {
            if ("location_map".equals(a.getName())) {
                map = a.getName();
            } else if ("location_gps".equals(a.getName())) {
                gps = AnnotationProvider.pdAnnotation(a).getContents();
            }
        }
        assertNotNull(map);
        assertEquals(flow.getString(R.string.label_printout_details_no_gps_available), gps);

        FormElement signature = document.getFormProvider().getFormFieldWithFullyQualifiedName(names.signatureField1).getFormElement();
        PDRectangle box = AnnotationProvider.pdAnnotation(signature.getAnnotation()).getRectangle();
        // In the PDF rectangle y grows upward, so the RectF takes the upper-right y as its top and
        // the lower-left y as its bottom. A blank 40x10 bitmap is the stamp placed over the
        // widget.
        document.getAnnotationProvider().addAnnotationToPage(new StampAnnotation(AnnotationProvider.pageOf(signature.getAnnotation()),
                new RectF(box.getLowerLeftX(), box.getUpperRightY(), box.getUpperRightX(), box.getLowerLeftY()),
                Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888)));
        flow.findViewById(R.id.fab_pdf_flow).performClick();
        Intent chooser = null;
        // The share may complete on another thread, so the loop sleeps 20 ms, idles the looper and
        // checks again, up to 200 times (about four seconds).
        for (int i = 0; i < 200 && chooser == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(flow).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The started intent is a chooser, and the send intent itself travels in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }
}
