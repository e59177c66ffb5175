package com.norsarix.pdf;

import androidx.core.content.FileProvider;
import com.norsarix.components.KaneApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScratchPdfCheck {
    @Test
    public void check() throws Exception {
        File f = new File(KaneApp.appContext.getFilesDir(), "cert_data/x.pdf");
        System.out.println("PI " + KaneApp.appContext.getPackageManager().resolveContentProvider("com.norsarix.live.fileProvider", 128));
        try {
            System.out.println(FileProvider.getUriForFile(KaneApp.appContext, "com.norsarix.live.fileProvider", f));
        } catch (Exception e) { e.printStackTrace(System.out); }
    }
}
