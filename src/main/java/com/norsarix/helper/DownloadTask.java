/*
 * Downloads one URL to a file on a background thread, showing progress and disabling caller views
 * while it runs. A Builder gathers the settings; the task then follows the AsyncTask order:
 * onPreExecute disables the given views, shows an indeterminate progress bar and, unless silent, a
 * dialog; doInBackground copies the stream and records success in a field; onPostExecute restores
 * the UI and, unless suppressed, sends message 12 to the handler. The static selectFilesToDownload
 * separately compares an online file list with local files, deletes outdated local versions and
 * returns what still has to be fetched.
 */
package com.norsarix.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.norsarix.CertificateConfig;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask extends AsyncTask<Void, Integer, String> {

    private static final String LOG_TAG = DownloadTask.class.getSimpleName();
    /**
     * Context, progress bar and view group are held weakly so a running task does not keep them
     * alive; each get() result can be null.
     */
    private final WeakReference<Context> contextRef;
    private final Handler handler;
    private final String url;
    private final String destinationPath;
    private final boolean silent;
    /**
     * When true, onPostExecute sends no message even if a handler is set.
     */
    private final boolean suppressHandler;
    /**
     * Copied into arg1 of the result message so the receiver can tell downloads apart.
     */
    private final int what;
    private final int titleResId;
    private final int messageResId;
    private final WeakReference<ProgressBar> progressBarRef;
    private final WeakReference<ViewGroup> viewGroupRef;
    /**
     * The Builder's own list; each view is disabled in onPreExecute and re-enabled in
     * onPostExecute.
     */
    private final List<View> views;

    private ProgressDialog progressDialog;
    /**
     * Written in doInBackground and read in onPostExecute; it carries the result because
     * doInBackground returns null on every path.
     */
    private boolean downloadSucceeded;

    /**
     * Parses each local file name into name, owner, version and type, then for each sane online
     * file decides download or skip by comparing name and type case-insensitively; older local
     * versions are deleted at the end.
     */
    public static List<OnlineFile> selectFilesToDownload(List<OnlineFile> onlineFiles, String basePath) {
        List<OnlineFile> downloadList = new ArrayList<>();
        File[] fileObjects = FileUtils.listFilesInFilesDir(basePath);
        List<OnlineFile> localFiles = new ArrayList<>();

        //first collect the local files whose names split into at least four parts
        for (File fileObject : fileObjects) {
            if (fileObject.isFile()) {
                String[] tokens = TextHelper.splitFileName(fileObject.getName());
                // Files whose name yields fewer than four tokens are ignored. For tokens [a, b, c,
                // 5, kac] the type is kac, version 5, name a and owner b.c.
                if (tokens != null && tokens.length >= 4) {
                    String type = tokens[tokens.length - 1];
                    // The version token must parse as a long; otherwise the file is
                    // skipped.
                    long version;
                    try {
                        version = Long.parseLong(tokens[tokens.length - 2]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String fileName = tokens[0];

                    StringBuilder sb = new StringBuilder();
                    // Joins the middle tokens between name and version with dots and no trailing
                    // dot; with exactly four tokens the owner is the single token at index 1.
                    for (int i = 1; i < tokens.length - 2; i++) {
                        sb.append(tokens[i]);
                        if (i != tokens.length - 3) {
                            sb.append(".");
                        }
                    }
                    String owner = sb.toString();
                    localFiles.add(new OnlineFile(fileName, owner, type, version, fileObject.getParentFile().getAbsolutePath()));
                }
            }
        }

        //next check online list against local
        List<OnlineFile> deleteFileList = new ArrayList<>();
        for (OnlineFile onlineFile : onlineFiles) {
            // An entry failing its sanity check is neither downloaded nor compared, so it cannot
            // cause a local deletion.
            if (!onlineFile.sanityCheck()) {
                Logger.debug(LOG_TAG, "Sanity check failed: " + onlineFile.toString());
                continue;
            }
            boolean markForDownload = true;

            // Owner is not compared. For online version 5: a local version 3 is queued for
            // deletion and 5 is still downloaded; a local 5 suppresses the download; a local 7
            // changes nothing, so 5 is downloaded too. The continue only moves on to the next
            // local file.
            for (OnlineFile localFile : localFiles) {
                if (localFile.getFilename().equalsIgnoreCase(onlineFile.getFilename()) && localFile.getType().equalsIgnoreCase(onlineFile.getType())) {
                    if (localFile.getVersion() < onlineFile.getVersion()) {
                        deleteFileList.add(localFile);
                        continue;
                    } else if (localFile.getVersion() == onlineFile.getVersion()) {
                        markForDownload = false;
                    }
                }
            }

            if (markForDownload) {
                Logger.debug("KL", "File to download: " + onlineFile.toString());
                downloadList.add(onlineFile);
            } else {
                Logger.debug("KL", "Already have: " + onlineFile.toString());
            }
        }

        //next delete the local files list marked for deletion
        for (int index = 0; index < deleteFileList.size(); index++) {
            File cklFile = new File(deleteFileList.get(index).getFileUrl());
            if (cklFile.exists()) {
                Logger.debug(LOG_TAG, "Deleting file: " + cklFile.getName());
                cklFile.delete();
            }
        }

        return downloadList;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        try {
            // this.url is the Builder URL after CertificateConfig.onDownloadServer; the local
            // variable shadows it.
            URL url = new URL(this.url);
            // This connection gives the content length and the bytes of the body.
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192); OutputStream fileOutput = new FileOutputStream(destinationPath)) {
                Logger.debug(LOG_TAG, "Saving download to: " + destinationPath);

                // Both streams are closed by try-with-resources; the inner catch covers reading
                // and writing, the outer one opening and connecting, and both mark the download
                // failed.
                byte[] data = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Progress uses long arithmetic: with fileLength 2048, after the first 1024
                    // bytes total*100/fileLength is 50, and total*100 does not overflow past about
                    // 21 MB as an int product would.
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / fileLength));
                    fileOutput.write(data, 0, count);
                }

                fileOutput.flush();
                // Success is set only after the whole body was written and flushed.
                downloadSucceeded = true;
            } catch (Exception e) {
                downloadSucceeded = false;
                Logger.error(LOG_TAG, e.getMessage());
            }
        } catch (Exception e) {
            downloadSucceeded = false;
            Logger.error(LOG_TAG, e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String unused) {
        super.onPostExecute(unused);

        if (downloadSucceeded) {
            AppLog.getInstance().log(16, "Downloaded File: " + destinationPath);
        }

        // The delayed transition animates the visibility and state changes made below.
        if (viewGroupRef.get() != null) {
            androidx.transition.TransitionManager.beginDelayedTransition(viewGroupRef.get());
        }

        if (progressBarRef.get() != null) {
            if (progressBarRef.get().isIndeterminate()) {
                progressBarRef.get().setIndeterminate(false);
            }
            // The bar is forced to full whether the download succeeded or failed.
            progressBarRef.get().setProgress(progressBarRef.get().getMax());
        }

        for (View view : views) {
            view.setEnabled(true);
        }

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // report the result: arg2 is 0 on success and 1 on failure
        if (!suppressHandler && handler != null) {
            if (downloadSucceeded) {
                // Message what is 12, arg1 the caller's code and obj the destination path, which
                // is sent even on failure.
                handler.obtainMessage(12, what, 0, destinationPath).sendToTarget();
            } else {
                handler.obtainMessage(12, what, 1, destinationPath).sendToTarget();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Only the dialog shows percentages; the progress bar stays indeterminate until
        // onPostExecute.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.setProgress(progress[0]);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (viewGroupRef.get() != null) {
            androidx.transition.TransitionManager.beginDelayedTransition(viewGroupRef.get());
        }

        for (View view : views) {
            view.setEnabled(false);
        }

        if (progressBarRef.get() != null) {
            progressBarRef.get().setVisibility(View.VISIBLE);
            progressBarRef.get().setIndeterminate(true);
        }

        // Silent tasks never create the dialog, so progressDialog stays null and the update and
        // dismiss steps skip it.
        if (silent) {
            return;
        }

        progressDialog = new ProgressDialog(contextRef.get());
        // A resource id of 0 selects the default downloading title and please-wait message.
        if (titleResId != 0) {
            progressDialog.setTitle(titleResId);
        } else {
            progressDialog.setTitle(contextRef.get().getString(R.string.message_downloading_file));
        }

        if (messageResId != 0) {
            progressDialog.setMessage(contextRef.get().getString(messageResId));
        } else {
            progressDialog.setMessage(contextRef.get().getString(R.string.label_status_please_wait));
        }

        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * Private, so tasks are created only through Builder.build().
     */
    private DownloadTask(Builder builder) {
        this.contextRef = new WeakReference<>(builder.context);
        this.handler = builder.handler;
        this.url = builder.url;
        this.destinationPath = builder.destinationPath;
        this.silent = builder.silent;
        this.suppressHandler = builder.suppressHandler;
        this.what = builder.what;
        this.titleResId = builder.titleResId;
        this.messageResId = builder.messageResId;
        this.progressBarRef = new WeakReference<>(builder.progressBar);
        this.viewGroupRef = new WeakReference<>(builder.viewGroup);
        this.views = builder.views;
    }

    public static class Builder {

        private final Context context;
        private final Handler handler;
        private final String url;
        private final String destinationPath;
        private boolean silent;
        private boolean suppressHandler;
        private int what;
        private int titleResId;
        private int messageResId;
        private ProgressBar progressBar;
        private List<View> views;
        private ViewGroup viewGroup;

        /**
         * The URL is passed through CertificateConfig.onDownloadServer before storing. Defaults
         * are silent and handler-suppressed, so a caller wanting the result message must call
         * setSuppressHandler(false).
         */
        public Builder(Context context, Handler handler, String url, String destinationPath) {
            this.context = context;
            this.handler = handler;
            this.url = CertificateConfig.onDownloadServer(url);
            this.destinationPath = destinationPath;
            this.silent = true;
            this.suppressHandler = true;
            // Integer.MIN_VALUE is the arg1 sent when setWhat is never called.
            this.what = Integer.MIN_VALUE;
            this.titleResId = 0;
            this.messageResId = 0;
            this.progressBar = null;
            this.views = new ArrayList<>();
            this.viewGroup = null;
        }

        public Builder setProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
            return this;
        }

        public Builder setWhat(int what) {
            this.what = what;
            return this;
        }

        /**
         * Views accumulate in call order; each stays disabled for the duration of the download.
         */
        public Builder addView(View view) {
            this.views.add(view);
            return this;
        }

        public Builder setSuppressHandler(boolean suppress) {
            this.suppressHandler = suppress;
            return this;
        }

        public Builder setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public Builder setViewGroup(ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }

}
