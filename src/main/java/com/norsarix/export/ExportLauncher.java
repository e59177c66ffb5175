/*
 * Static entry points that configure and start export tasks: CSV through CsvExportTask, PDF
 * through PdfExportTask, View-based tasks through ViewImageShare, and text with a given extension
 * through TextShareTask. Each method builds one task, sets its options and calls execute(), which
 * returns at once; writing and any share happen later on the task's own threads. Sharing methods
 * pass extras and a component name on, while the two methods named as silent turn off both the
 * progress display and the share step.
 */
package com.norsarix.export;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.concurrent.Callable;

public class ExportLauncher {

	/**
	 * Shows the progress dialog and shares only when componentName is non-null; with null the CSV
	 * is written but not sent, because onPostExecute requires a component.
	 */
	public static void shareCsv(Context context,
								@NonNull String fileName,
								@NonNull String directory,
								@NonNull Callable<String> contentSupplier,
								@Nullable Bundle extras,
								@Nullable String componentName) {
		CsvExportTask.Builder builder = new CsvExportTask.Builder(context, fileName, directory, contentSupplier);
		builder.setExtras(extras);
		builder.setComponentName(componentName);
		builder.setQuiet(false);
		builder.setNoShare(false);

		CsvExportTask exportTask = builder.build();

		exportTask.execute();
	}

	/**
	 * Same as shareCsv except that quiet is set, so no dialog is created; sharing still follows
	 * componentName.
	 */
	public static void shareCsvQuiet(Context context,
									 @NonNull String fileName,
									 @NonNull String directory,
									 @NonNull Callable<String> contentSupplier,
									 @Nullable Bundle extras,
									 @Nullable String componentName) {
		CsvExportTask.Builder builder = new CsvExportTask.Builder(context, fileName, directory, contentSupplier);
		builder.setExtras(extras);
		builder.setComponentName(componentName);
		builder.setQuiet(true);
		builder.setNoShare(false);

		CsvExportTask exportTask = builder.build();

		exportTask.execute();
	}

	/**
	 * PdfDocument exists from API 19, so callers must not reach this on older devices;
	 * PdfExportTask has no quiet option, so its dialog always shows.
	 */
	@TargetApi(19)
	public static void sharePdf(FragmentActivity fragment, String fileName, String content, String outDirectory, Bundle extras, String componentName) {
		PdfExportTask.Builder builder = new PdfExportTask.Builder(fragment, fileName, content, outDirectory);
		builder.setComponentName(componentName);
		builder.setExtras(extras);
		PdfExportTask exportTask = builder.build();

		exportTask.execute();
	}

	/**
	 * activityOptions is handed to the FileShareTask as its extras, alongside the component name.
	 */
	public static void shareViewWithOptions(FragmentActivity fragment, View view, String fileName, String directory, Bundle activityOptions, String componentName) {
		ViewImageShare.FileShareTask.FileShareBuilder builder = new ViewImageShare.FileShareTask.FileShareBuilder(fragment, view, fileName, directory);
		builder.withComponentName(componentName);
		builder.withExtras(activityOptions);
		ViewImageShare.FileShareTask imageShareTask = builder.build();

		imageShareTask.execute();
	}

	/**
	 * Same inputs as shareViewWithOptions, but the task is an ImageShareTask.
	 */
	public static void shareViewFragment(FragmentActivity fragment, View view, String fileName, String directory, Bundle activityOptions, String componentName) {
		ViewImageShare.ImageShareTask.ImageShareBuilder builder = new ViewImageShare.ImageShareTask.ImageShareBuilder(fragment, view, fileName, directory);
		builder.withComponentName(componentName);
		builder.withExtras(activityOptions);
		ViewImageShare.ImageShareTask imageShareTask = builder.build();

		imageShareTask.execute();
	}

	/**
	 * Silent and skip-share are set false explicitly, so this variant shows progress and shares
	 * through the given component.
	 */
	public static void shareDocument(Context context, String fileName, String content, String extension, String directory, Bundle activityOptions, String componentName) {
		TextShareTask.TextShareBuilder builder = new TextShareTask.TextShareBuilder(context, fileName, content, extension, directory);
		builder.withComponentName(componentName);
		builder.withExtras(activityOptions);
		builder.withSilent(false);
		builder.withSkipShare(false);
		TextShareTask shareTask = builder.build();

		shareTask.execute();
	}

	/**
	 * Sets silent and skip-share to true and leaves component and extras unset.
	 */
	public static void saveDocumentSilently(Context context, String fileName, String content, String extension, String directory) {
		TextShareTask.TextShareBuilder builder = new TextShareTask.TextShareBuilder(context, fileName, content, extension, directory);
		builder.withSilent(true);
		builder.withSkipShare(true);
		TextShareTask shareTask = builder.build();

		shareTask.execute();
	}

	/**
	 * Only writes the file, and returns the file that it is written to. The supplier still runs on
	 * the background thread.
	 */
	public static File saveCsvSilently(Context context,
									   @NonNull String fileName,
									   @NonNull String directory,
									   @NonNull Callable<String> contentSupplier) {
		// No component or extras are set, and noShare makes onPostExecute return before any share
		// check.
		CsvExportTask.Builder builder = new CsvExportTask.Builder(context, fileName, directory, contentSupplier);
		builder.setQuiet(true);
		builder.setNoShare(true);

		CsvExportTask exportTask = builder.build();

		// execute() only schedules the work, so the returned File may not exist or be complete
		// yet; if mkdirs, the supplier or the write fails, it never appears.
		exportTask.execute();
		return CsvExportTask.csvFile(fileName, directory);
	}
}
