package com.norsarix.pdf.attestation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsarix.CertificateConfig;
import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.helper.DownloadTask;
import com.norsarix.helper.OnlineFile;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.pdf.KanePdfFlowActivity;
import com.norsarix.pdf.PdfTestFiles;
import com.norsarix.standin.TemplateServer;
import com.norsarix.user.UserDetails;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AttestationManagerTest {
    private static final String LIST = "https://downloads.example/Certificates/France/v7/fileList_FR_AttnDEntretien_7.json";

    private final List<Message> results = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> results.add(Message.obtain(m)));

    @After
    public void restoreServer() {
        CertificateConfig.downloadServer = CertificateConfig.DEFAULT_DOWNLOAD_SERVER;
    }

    /**
     * J16: the template list and the "bois" template (saved as key.filename.version.type) come
     * from the download server (the stand-in on this machine); a log line of the analyser whose fuel index is in the first #DITest group
     * is filled into that template, and the saved certificate holds the logged values and opens in
     * the flow viewer.
     */
    @Test
    public void fillsTheDownloadedTemplateFromALogEntry() throws Exception {
        PdfTestFiles.forgetFileProviderPaths();
        File site = new File(KaneApp.appContext.getCacheDir(), "site/Certificates/France/v7");
        PdfTestFiles.copyAsset("certificates/fr/bois.pdf", new File(site, "bois.attestation.1.pdf"));
        try (FileWriter list = new FileWriter(new File(site, "fileList_FR_AttnDEntretien_7.json"))) {
            list.write("[{\"key\":\"bois\",\"filename\":\"attestation\",\"type\":\"pdf\",\"version\":1,"
                    + "\"folderPath\":\"https://downloads.example/Certificates/France/v7/\"}]");
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        try (TemplateServer server = new TemplateServer(new File(KaneApp.appContext.getCacheDir(), "site"))) {
            CertificateConfig.downloadServer = server.getAddress();
            File listFile = File.createTempFile("tempFile", ".json", KaneApp.appContext.getCacheDir());
            download(activity, LIST, listFile, 1);
            List<OnlineFile> files = DownloadTask.selectFilesToDownload(new Gson().fromJson(new FileReader(listFile),
                    new TypeToken<List<OnlineFile>>() {}.getType()), CertificateConfig.franceCertDirectory);
            assertEquals(1, files.size());
            download(activity, files.get(0).getFileUrl(), FileUtils.getFileInFilesDir(files.get(0).getCompleteFileName(),
                    CertificateConfig.franceCertDirectory), 2);
        }

        UserDetails.INSTANCE.companyName = "Lee Chauffage";
        Constructor<DeviceSession> constructor = DeviceSession.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        DeviceSession device = constructor.newInstance();
        Field groups = DeviceSession.class.getDeclaredField("rowGroups");
        groups.setAccessible(true);
        groups.set(device, new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("3", "4")), new ArrayList<>(Arrays.asList("5")))));
        // rec, hh mm ss, DD MM YY, 7..30 values (15 = fuel index), as the analyser logs them
        AttestationData entry = AttestationManager.parseLogEntry(device,
                "7,10,20,30,15,06,24,1,2,95.2,0,21.4,180.6,9.1,6.3,4,0,4.5,0,0,0,0,0,8,3,0,0,0,0,0,0", "7");
        assertEquals(0, entry.getCertType());

        ExecutorService executor = Executors.newSingleThreadExecutor();
        new AttestationManager(activity, handler, executor).submitPdfGeneration(entry, device);
        String path = null;
        for (int i = 0; i < 200 && path == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            path = PreferenceStore.INSTANCE.getStringPref(KaneApp.appContext, "lastCreatedPDFPref");
            path = path == null || path.isEmpty() ? null : path;
        }
        executor.shutdown();
        assertNotNull(path);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(KanePdfFlowActivity.class.getName(), started.getComponent().getClassName());
        try (PDDocument pdf = PDDocument.load(new File(path))) {
            String text = new PDFTextStripper().getText(pdf);
            for (String value : new String[]{"180.6", "21.4", "9.1", "4.5", "Lee Chauffage", "15/06/2024"}) {
                assertTrue(value + " in " + text, text.contains(value));
            }
        }
    }

    private void download(FragmentActivity activity, String url, File to, int what) throws Exception {
        new DownloadTask.Builder(activity, handler, url, to.getAbsolutePath()).setSuppressHandler(false).setWhat(what).build().execute();
        for (int i = 0; i < 200 && results.size() < what; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Message done = results.get(what - 1);
        assertEquals(12, done.what);
        assertEquals(what, done.arg1);
        assertEquals(0, done.arg2);
    }
}
