package com.norsarix.pdf.tmpcheck;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.components.KaneApp;
import com.norsarix.pdf.PdfHelper;
import com.norsarix.pdf.certificates.uk.LandlordFlowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TmpViewerCheck {
    @Test
    public void opens() throws Exception {
        File f = new File(KaneApp.appContext.getFilesDir(), "cert_data/x.pdf");
        f.getParentFile().mkdirs();
        try (InputStream in = KaneApp.appContext.getAssets().open("certificates/uk/landlord.pdf");
             OutputStream out = new FileOutputStream(f)) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArrayList<String> sig = new ArrayList<>();
        sig.add("Signature1");
        Intent intent = PdfHelper.createDocumentIntentWithException(Uri.fromFile(f), host, LandlordFlowActivity.class, null, null, "Combo Box 48", "No one present", sig);
        ActivityController<LandlordFlowActivity> c = Robolectric.buildActivity(LandlordFlowActivity.class, intent).setup();
        for (int i = 0; i < 30; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        LandlordFlowActivity a = c.get();
        System.out.println("TMPCHECK fragment=" + a.getPdfFragment() + " pages=" + (a.getPdfFragment() == null ? -1 : a.getPdfFragment().getPageCount()));
        a.findViewById(com.norsarix.live.R.id.fab_pdf_flow).performClick();
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        System.out.println("TMPCHECK next=" + org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());
        c.pause().stop().destroy();
        System.out.println("TMPCHECK done size=" + f.length());
    }
}
