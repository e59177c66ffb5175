/*
 * Writes CSV text produced by a caller's Callable to a file under the app's files directory on a
 * background thread, then, unless sharing is turned off, sends it to a named activity with
 * ACTION_SEND. The Builder takes the context, file name, folder and supplier, plus optional
 * component, extras, quiet and no-share settings, and build() copies them into final fields.
 * onPreExecute shows a progress dialog on the UI thread, doInBackground creates the folder, runs
 * the supplier and writes the file, and onPostExecute dismisses the dialog and starts the share.
 * The fileName field carries the written path from the background step to onPostExecute.
 */
package com.norsarix.export;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.R;
import com.norsarix.logDownloads.LogDownloadDialogFragment;
import com.norsarix.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

public class CsvExportTask extends AsyncTask<Void, Void, Void> {

	/**
	 * A weak reference does not stop the context from being garbage-collected; onPostExecute
	 * checks get() for null before sharing.
	 */
	private final WeakReference<Context> contextRef;

	/**
	 * Created only in onPreExecute when quiet is false; otherwise it stays null, which
	 * onPostExecute checks before dismissing.
	 */
	private ProgressDialog progressDialog = null;
	private String fileName;
	private final String directory;
	/**
	 * Flattened component string for ComponentName.unflattenFromString; when it is null, no share
	 * intent is sent.
	 */
	private final String componentName;
	private final Bundle extras;
	/**
	 * When true, onPreExecute returns without creating the dialog.
	 */
	private final boolean quiet;
	/**
	 * When true, onPostExecute returns right after dismissing the dialog, so the file is written
	 * but never shared.
	 */
	private final boolean noShare;

	/**
	 * Called on the background thread; any exception it throws is caught in doInBackground and
	 * leaves fileName null.
	 */
	private final Callable<String> contentSupplier;

	/**
	 * Required values come through the constructor and setters return the builder for chaining;
	 * build() copies the fields, so later setter calls do not change a task already built.
	 */
	public static class Builder {
		private final Context context;
		private String fileName;
		private final String directory;
		private String componentName;
		private Bundle extras;
		private boolean quiet;
		private boolean noShare;
		private final Callable<String> contentSupplier;

		public Builder(@NonNull Context context, @NonNull String fileName, @NonNull String directory, @NonNull Callable<String> contentSupplier) {
			this.context = context;
			this.contentSupplier = contentSupplier;
			this.fileName = fileName;
			this.directory = directory;

			// defaults
			this.quiet = false;
			this.noShare = false;
			this.extras = null;
			this.componentName = null;
		}

		public Builder setComponentName(String componentName) {
			this.componentName = componentName;
			return this;
		}

		public Builder setNoShare(boolean noShare) {
			this.noShare = noShare;
			return this;
		}

		public Builder setExtras(Bundle extras) {
			this.extras = extras;
			return this;
		}

		public Builder setQuiet(boolean quiet) {
			this.quiet = quiet;
			return this;
		}

		public CsvExportTask build() {
			return new CsvExportTask(this);
		}
	}

	CsvExportTask(Builder builder) {
		contextRef = new WeakReference<>(builder.context);
		fileName = builder.fileName;
		directory = builder.directory;
		contentSupplier = builder.contentSupplier;
		componentName = builder.componentName;
		extras = builder.extras;
		quiet = builder.quiet;
		noShare = builder.noShare;
	}

	/**
	 * Returns the written file's path, or null when there is no file or no content. Success is
	 * judged by the write completing and the file existing afterwards.
	 */
	private String writeCsv(String content, File file) {

		if (file == null) {
			Logger.debug("CSV", "no temp file generated");
			return null;
		}
		if (content == null) {
			Logger.debug("CSV", "no content to save");
			return null;
		}

		// try-with-resources closes the stream even when a write fails, and an IOException yields
		// null; FileOutputStream truncates an existing file, so rerunning with the same name
		// replaces it.
		try (FileOutputStream out = new FileOutputStream(file)) {

			// UTF-8 byte order mark
			out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});

			// The byte order mark is written before the UTF-8 content so that readers that look
			// for it decode the text as UTF-8.
			out.write(content.getBytes(StandardCharsets.UTF_8));

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		if (file.exists()) {
			return file.getPath();
		}
		return null;
	}

	/**
	 * The file that a task writes for the name in the folder: the sanitized name with ".csv".
	 */
	public static File csvFile(String fileName, String directory) {
		// Both doInBackground and ExportLauncher.saveCsvSilently call this, so the caller's File
		// matches the one the task writes for the same name and folder.
		return FileUtils.getFileInFilesDir(FileUtils.sanitizeFileName(fileName) + ".csv", directory);
	}

	@Override
	protected Void doInBackground(Void... voids) {

		// If the folder is missing and mkdirs returns false, the supplier is not called and
		// nothing is written.
		File fileDir = new File(contextRef.get().getFilesDir(), directory);

		boolean ready;
		if (!fileDir.exists()) {
			ready = fileDir.mkdirs();

		} else {
			ready = true;
		}

		if (ready) {

			// fileName is reused: first the requested name, then the written path or null, which
			// onPostExecute reads.
			File csvFile = csvFile(this.fileName, directory);

			try {
				// The supplier runs here, off the UI thread, so it may do slow work but must not
				// touch views.
				String content = contentSupplier.call();

				this.fileName = writeCsv(content, csvFile);

			} catch (Exception e) {
				e.printStackTrace();
				this.fileName = null;
			}

		}

		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
		// Dismissing comes first so the dialog closes even when sharing is skipped or its checks
		// fail.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (noShare) {
			return;
		}
		// Sharing needs a live context, a written path and a target component; if any is missing
		// the file stays on disk unshared.
		if (contextRef.get() != null && fileName != null && componentName != null) {

			Uri downloadLogUri = FileUtils.getShareUri(fileName);

			Intent shareIntent = new Intent();
			if (extras != null) {
				// Extras go in before the stream extra, so an EXTRA_STREAM inside the bundle is
				// replaced by the one set below.
				shareIntent.putExtras(extras);
			}
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/csv");
			shareIntent.setComponent(ComponentName.unflattenFromString(componentName));
			shareIntent.putExtra(Intent.EXTRA_STREAM, downloadLogUri);
			// The read grant covers the Uris in the intent's data and ClipData, which is why the
			// stream Uri is also placed in ClipData below.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			ClipData clipdata = ClipData.newRawUri("csv", downloadLogUri);
			shareIntent.setClipData(clipdata);

			contextRef.get().startActivity((shareIntent));
			LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Quiet tasks return here, so progressDialog stays null.
		if (quiet) {
			return;
		}
		// The dialog has no progress value and cannot be cancelled by the user; it stays up until
		// onPostExecute dismisses it.
		progressDialog = new ProgressDialog(contextRef.get());
		progressDialog.setTitle(contextRef.get().getString(R.string.value_creating_live));
		progressDialog.setMessage(contextRef.get().getString(R.string.label_status_please_wait));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}
}
