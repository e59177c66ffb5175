/*
 * Downloads KAC files listed in a downloaded JSON index and keeps the local KAC folder in step
 * with it. DownloadHandler receives DownloadTask results: a successful result with code 3 carries
 * the index path, which downloadKacs parses with Gson into KacEntry objects. findMissingKacs
 * deletes local files absent from the list and returns entries with no local file, and one
 * DownloadTask per entry fetches them. The last task reports with code 997, after which the
 * handler requests a KAC read and shows a toast.
 */
package com.norsarix.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norsarix.CertificateConfig;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceTracker;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class KacDownloader {
    public KacDownloader(Context mContext) {
        Handler mHandler = new DownloadHandler();
        init();
    }

    public void init() {
    }

    /**
     * Lines are concatenated without separators, which JSON parsing tolerates; a read failure is
     * printed and rethrown to the caller.
     */
    private static void downloadKacs(String jsonFilePath, final Context mContext, final Handler handler, final String defaultKacFileDir, final int what, final int allUpToDateMessageId) throws Exception {
        String json;
        try {
            File fin = new File(jsonFilePath);
            FileInputStream fis = new FileInputStream(fin);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            String aux;
            StringBuilder temp = new StringBuilder();
            while ((aux = in.readLine()) != null) temp.append(aux);
            in.close();

            json = temp.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        Gson gson = new Gson();

        List<KacEntry> kacList = gson.fromJson(json, new TypeToken<List<KacEntry>>() {
        }.getType());

        List<KacEntry> kacDownloadList = KacDownloader.findMissingKacs(kacList, defaultKacFileDir);

        // With nothing to fetch no task would report 997, so the KAC read is requested here
        // directly.
        if (kacDownloadList.isEmpty()) {
            DeviceTracker.INSTANCE.requestKacRead();
            UiMessages.showToast(allUpToDateMessageId);
        }

        for (int i = 0; i < kacDownloadList.size(); i++) {
            File downloadPathAsFile = FileUtils.getFileInFilesDir(kacDownloadList.get(i).getFileName(), defaultKacFileDir);

            // only the last download reports back with the requested code
            int whatCode = -1;
            if (i == kacDownloadList.size() - 1) {
                whatCode = what;
            }

            DownloadTask downloadTask = new DownloadTask.Builder(mContext, handler, kacDownloadList.get(i).getUrl(), downloadPathAsFile.getAbsolutePath()).setSilent(true).setSuppressHandler(false).setWhat(whatCode).build();
            downloadTask.execute();
        }
    }

    /**
     * Entries with unsafe names are skipped and never downloaded. Matching for deletion is exact
     * and case-sensitive; for example remote a_2.kac with local a_1.kac deletes a_1.kac and
     * returns the a_2 entry.
     */
    public static List<KacEntry> findMissingKacs(List<KacEntry> remoteKacList, String localKacFolder) {
        List<KacEntry> kacDownloadList = new ArrayList<>();

        for (KacEntry remoteKac : remoteKacList) {
            if (!isPlainFileName(remoteKac.getFileName())) {
                continue;
            }
            File kacFile = new File(new File(KaneApp.appContext.getFilesDir(), localKacFolder), remoteKac.getFileName());
            if (!kacFile.exists()) {
                kacDownloadList.add(remoteKac);
            }
        }

        File localKacFiles[] = FileUtils.listFilesInFilesDir(localKacFolder);
        List<File> deleteFileList = new ArrayList<>();
        // remove any local files that are not in the remote list
        for (File localKac : localKacFiles) {
            String fileName = localKac.getName();
            Boolean keep = false;
            for (KacEntry remoteKac : remoteKacList) {
                String remoteFileName = remoteKac.getFileName();
                if (fileName.equals(remoteFileName)) {
                    keep = true;
                    break;
                }
            }

            if (!keep) {
                deleteFileList.add(localKac);
            }
        }
        for (int index = 0; index < deleteFileList.size(); index++) {
            File kacFile = deleteFileList.get(index);
            if (kacFile.exists()) {
                kacFile.delete();
            }
        }

        return kacDownloadList;
    }

    /**
     * Rejects null, any forward or back slash, and names that File.getName would shorten, such as
     * x/y.kac.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName != null
                && fileName.indexOf('/') < 0
                && fileName.indexOf('\\') < 0
                && new File(fileName).getName().equals(fileName);
    }

    private static class DownloadHandler extends Handler {

        @Override
        public void handleMessage(Message inputMessage) {
            // 12 is the download result sent by DownloadTask
            if (inputMessage.what != 12) {
                return;
            }
            String downloadPath = (String) inputMessage.obj;
            // arg2 is 0 for success, as set by DownloadTask.
            int downloadOk = (Integer) inputMessage.arg2;
            int messageType = inputMessage.arg1;
            switch (messageType) {
                case 3:
                    if (downloadOk == 0) {
                        try {
                            // The message object is the downloaded index path; KACs go to the
                            // debug folder and the last one reports 997.
                            KacDownloader.downloadKacs(downloadPath, KaneApp.appContext, this, CertificateConfig.debugKacsPath, 997, R.string.message_all_up_to_date);
                        } catch (Exception e) {
                            e.printStackTrace();
                            UiMessages.showToast(R.string.message_error_cannot_find_file);
                        }
                    } else {
                        UiMessages.showToastText("Unable to download kacs json");
                    }
                    break;
                case 997:
                    if (downloadOk == 0) {
                        DeviceTracker.INSTANCE.requestKacRead();
                        UiMessages.showToastText("Test KACs downloaded");
                    }
                    break;
            }
        }
    }
}
