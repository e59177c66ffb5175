/*
 * Lays out a text string as a paged A4 PDF under the app's files directory and offers it to a
 * named activity through ACTION_SEND. doInBackground sanitizes the name, fixes pdfFile and calls
 * generatePdf, which checks inputs and hands off to writePdf. writePdf draws a header with logo,
 * title and an optional contact block from UserDetails, a coloured band and a numbered footer,
 * then cuts one full-content StaticLayout into columns, adding pages until every line is placed.
 * onPreExecute and onPostExecute show and dismiss a progress dialog on the UI thread, and
 * onPostExecute shares the file whose path filePath ends up holding.
 */
package com.norsarix.export;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.norsarix.CertificateConfig;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.R;
import com.norsarix.user.UserDetails;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PdfExportTask extends AsyncTask<Void, Void, Void> {

	/**
	 * A weak reference does not keep the context alive; onPostExecute checks get() before sharing.
	 */
	private final WeakReference<Context> contextRef;

	/**
	 * Set in doInBackground before generatePdf runs; generatePdf and writePdf read it, and
	 * writePdf deletes it when writing fails.
	 */
	private File pdfFile;
	private ProgressDialog progressDialog = null;
	/**
	 * Starts as the requested name, is replaced by its sanitized form, then by generatePdf's
	 * result; onPostExecute shares only when it is non-null.
	 */
	private String filePath;
	private final String content;
	private final String directory;
	private final String componentName;
	private final Bundle extras;

	/**
	 * Unlike the CSV builder there are no quiet or no-share options: the dialog always shows and
	 * sharing depends only on componentName.
	 */
	public static class Builder {
		private final Context context;
		private String fileName;
		private String componentName;
		private Bundle extras;
		private final String content;
		private final String directory;


		public Builder(@NonNull Context context, @NonNull String fileName, @NonNull String content, @NonNull String directory) {
			this.context = context;
			this.fileName = fileName;
			this.content = content;
			this.directory = directory;
		}

		public Builder setComponentName(String componentName) {
			this.componentName = componentName;
			return this;
		}

		public Builder setExtras(Bundle extras) {
			this.extras = extras;
			return this;
		}

		public PdfExportTask build() {
			return new PdfExportTask(this);
		}
	}

	PdfExportTask(Builder builder) {
		contextRef = new WeakReference<>(builder.context);
		filePath = builder.fileName;
		content = builder.content;
		directory = builder.directory;
		componentName = builder.componentName;
		extras = builder.extras;
	}

	/**
	 * Returns pdfFile's path or null. Empty content is rejected so writePdf never lays out an
	 * empty string; writePdf returns nothing, so success is read from whether the file exists, and
	 * a failed write deletes it.
	 */
	@Nullable
	private String generatePdf(Context context, String content) {

		if (pdfFile == null) {
			Logger.debug("PdfFile", "no temp file generated");
			return null;
		}
		if (content == null || content.length() == 0) {
			Logger.debug("PdfFile", "no content to save");
			return null;
		}

		// Orientation 1 keeps portrait and 2 is the column count, which also halves the body font
		// size from 16 to 8.
		writePdf(context, content, 595, 842, 1, 2);  // A4 size 8.27 X 11.69 inches * 72 DPI

		if (pdfFile.exists()) {
			return pdfFile.getPath();
		}
		return null;
	}

	/**
	 * Draws onto PdfDocument pages and writes them to pdfFile. The first page carries the header
	 * and has less room for text; later pages only have the footer. Columns are filled by line
	 * counts from one StaticLayout of the whole content, using line end offsets to cut substrings
	 * that are laid out again per column.
	 */
	private void writePdf(Context context, String content, int pageWidth, int pageHeight, int orientation, int numColumns) {

		PdfDocument.PageInfo pageInfo;

		Paint imagePaint;
		Bitmap imageBmp;
		TextPaint textPaint;
		StaticLayout textLayout;

		int currentY = 0;
		// Height of the coloured strip drawn under the header.
		int bandHeight = 20;

		int indexStart;
		int indexEnd;
		int effectivePageWidth;
		int effectivePageHeight;
		int effectiveColumnContentWidth;

		// Closed in finally, so its resources are released whether or not the write succeeds.
		PdfDocument document = new PdfDocument();

		// The stream is opened before any drawing, so pdfFile is created or truncated even if
		// layout later fails.
		try (FileOutputStream out = new FileOutputStream(pdfFile)) {

			Log.d("CheckText", content);


			PdfDocument.Page page = null;

			// orientation 1 keeps the given size, any other value swaps width and height
			if (orientation == 1) {
				pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
			} else {
				pageInfo = new PdfDocument.PageInfo.Builder(pageHeight, pageWidth, 1).create();
			}

			final int pageMargin = 50;

			final int pageMarginBottom = pageMargin;

			// Width taken from the right-aligned header blocks: with the A4 size, 495 - 100 = 395.
			final int textExtrusion = 100;

			// With 595 x 842 and margins of 50: effectivePageWidth = 495, column width = (495 -
			// 20) / 2 = 237 by integer division, effectivePageHeight = 742.
			effectivePageWidth = pageInfo.getPageWidth() - pageMargin - pageMargin;
			final int columnSpacing = 20;
			effectiveColumnContentWidth = (effectivePageWidth - (columnSpacing * (numColumns - 1))) / numColumns;
			effectivePageHeight = pageInfo.getPageHeight() - pageMargin - pageMarginBottom;

			indexEnd = 0;
			indexStart = 0;

			boolean detailsBlank = UserDetails.INSTANCE.isBlank(context);
			page = document.startPage(pageInfo);

			int extrusion = 0;
			// One TextPaint serves every text element; each block sets size, colour and typeface
			// before drawing, so the order of those setter calls matters.
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			StaticLayout staticLayout = null;
			// The contact block is built only when isBlank reports false. Otherwise
			// staticLayout stays null and nothing is drawn at (150, 100).
			if (!detailsBlank) {

				// Holds the whole contact text: name and company on line one, address on line two,
				// then optional telephone, fax and email. Blank name, company or address fall back
				// to string resources, while blank telephone, fax or email are left out.
				String companyName;
				if (TextHelper.isBlank(UserDetails.INSTANCE.userName)) {
					companyName = context.getString(R.string.label_user_details_no_name);
				} else {
					companyName = UserDetails.INSTANCE.userName;
				}

				if (TextHelper.isBlank(UserDetails.INSTANCE.companyName)) {
					companyName += "  -  " + context.getString(R.string.label_user_details_no_company);
				} else {
					companyName += "  -  "  + UserDetails.INSTANCE.companyName;
				}

				companyName += "\n";

				if (TextHelper.isBlank(UserDetails.INSTANCE.address)) {
					companyName += context.getString(R.string.label_user_details_no_company_address);
				} else {
					companyName += UserDetails.INSTANCE.getAddressLine();
				}

				companyName += "\n";

				if (!TextHelper.isBlank(UserDetails.INSTANCE.telephone)) {
					companyName += ("t: " + UserDetails.INSTANCE.telephone + " ");
				}

				if (!TextHelper.isBlank(UserDetails.INSTANCE.fax)) {
					companyName += ("f: " + UserDetails.INSTANCE.fax);
				}

				if (!TextHelper.isBlank(UserDetails.INSTANCE.email)) {
					companyName += ("\ne: " + UserDetails.INSTANCE.email);
				}

				// The italic typeface applies only when CertificateConfig reports initialized;
				// otherwise the paint's current typeface stays.
				if (CertificateConfig.INSTANCE.initialized) {
					textPaint.setTypeface(CertificateConfig.INSTANCE.italicTypeface);
				}
				textPaint.setTextSize(10);
				textPaint.setColor(ContextCompat.getColor(context, R.color.clay_white));

				int extrudedWidth = effectivePageWidth - textExtrusion;

				// ALIGN_OPPOSITE right-aligns left-to-right text inside the 395-wide box.
				staticLayout = new StaticLayout(companyName, textPaint,
						extrudedWidth, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);

				extrusion = 0;

				int heightAdjustment = 0;

				int numberOfLines = staticLayout.getLineCount();

				// lines beyond the first two push the content down
				if (numberOfLines > 2) {

					// Example: 4 lines totalling 52 in height give lineHeight 13 and
					// heightAdjustment (int)(13 * 2) = 26, which moves the band and body down by
					// 26.
					float lineHeight = (float) staticLayout.getHeight() / numberOfLines;

					heightAdjustment += (int) (lineHeight *(numberOfLines - 2));
				}

				extrusion += heightAdjustment;
			}

			Paint contentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			contentTextPaint.setColor(ContextCompat.getColor(context, R.color.kane_green));

			int headerSizing = 150;
			// currentY is 150 with no extra contact lines, plus extrusion otherwise; the band
			// spans currentY - 10 to currentY + 10.
			currentY = headerSizing + extrusion;

			// This save() is matched by the restore() after the footer, undoing the translations
			// used to place footer text.
			page.getCanvas().save();
			page.getCanvas().drawRect(0, currentY - 10, pageInfo.getPageWidth(), currentY + bandHeight - 10, contentTextPaint);

			int footerHeight = 20;

			// The origin moves to y = 842 - 20 + 1 = 823, so the 20-high bar covers 823 to 843.
			page.getCanvas().translate(0, pageInfo.getPageHeight() - footerHeight + 1);
			page.getCanvas().drawRect(0, 0, pageInfo.getPageWidth(), footerHeight, contentTextPaint);

			// The origin is now (50, 813), so the page label's baseline sits 10 above the bar.
			page.getCanvas().translate(pageMargin, -10);  // move to above the measurement bar and adjust for drawing origin of text

			textPaint.setColor(ContextCompat.getColor(context, R.color.clay_black));

			int footerFontSize = 6;

			textPaint.setTextSize(footerFontSize);
			textPaint.setTypeface(Typeface.SANS_SERIF);

			page.getCanvas().drawText("Page 1", 0, 0, textPaint);

			footerFontSize = 4;

			textPaint.setTextSize(footerFontSize);

			// Laid out once at full page width and centred; the same layout is redrawn in every
			// later footer and uses textPaint's settings at draw time.
			StaticLayout registeredLayout = new StaticLayout("Company registered in England 0000000", textPaint, pageInfo.getPageWidth(),
					Layout.Alignment.ALIGN_CENTER, 1, 0, false);

			// Back to x = 0 and down to y = 828, so the centred line spans the whole page width
			// inside the bar.
			page.getCanvas().translate(-pageMargin, 15);
			registeredLayout.draw(page.getCanvas());

			page.getCanvas().restore();



			int imageResSize = 75;

			// The logo is scaled to 75 x 75 and drawn at (50, 50) in the top-left margin.
			imageBmp = loadDrawableBitmap(context, R.drawable.company_logo, imageResSize, imageResSize);
			imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			imagePaint.setAntiAlias(true);
			imagePaint.setFilterBitmap(true);

			page.getCanvas().drawBitmap(imageBmp, pageMargin, pageMargin, imagePaint);

			// StaticLayout keeps a reference to textPaint, which the footer has since changed;
			// colour and size are reset so the block draws black at the size 10 it was measured
			// with.
			if (staticLayout != null) {
				textPaint.setColor(ContextCompat.getColor(context, R.color.clay_black));
				textPaint.setTextSize(10);

				page.getCanvas().save();
				page.getCanvas().translate(150, 100);
				staticLayout.draw(page.getCanvas());
				page.getCanvas().restore();

			}

			if (CertificateConfig.INSTANCE.initialized) {
				textPaint.setTypeface(CertificateConfig.INSTANCE.italicTypeface);
			}
			textPaint.setColor(ContextCompat.getColor(context, R.color.clay_black));
			// The title is 25-size text right-aligned in the same 395-wide box, drawn at (150, 50)
			// above the contact block at (150, 100).
			textPaint.setTextSize(25);

			final String reportTitleText = "Acme Printout";

			int extrudedWidth = effectivePageWidth - textExtrusion;

			staticLayout = new StaticLayout(reportTitleText, textPaint,
					extrudedWidth, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);

			page.getCanvas().save();
			page.getCanvas().translate(150, pageMargin);
			staticLayout.draw(page.getCanvas());
			page.getCanvas().restore();


			textPaint.setTypeface(Typeface.MONOSPACE);
			textPaint.setColor(ContextCompat.getColor(context, R.color.clay_grey));

			int googleFontSize = 16;
			// Body font size falls as columns are added: 16 / 2 = 8 for two columns.
			float columnFontSize = (float) googleFontSize / numColumns;

			textPaint.setTextSize(columnFontSize);

			// The whole content is laid out once at column width; its line breaks and getLineEnd
			// offsets decide where each column's substring is cut.
			textLayout = new StaticLayout(content, textPaint,
					effectiveColumnContentWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

			int numberOfLines = textLayout.getLineCount();

			double adjustTextHeight = 1.020;

			// getHeight() / numberOfLines is integer division before the 1.020 factor; for example
			// 1100 over 100 lines gives 11, then 11.22.
			double avgLineHeight = textLayout.getHeight() / numberOfLines * adjustTextHeight;

			int imageSpacing = 30;

			// First-page room is 742 - (extrusion + 130); with no extra contact lines that is 612,
			// so at 11.22 per line maxLines = (int)(612 / 11.22) = 54.
			int pdfPageHeightRemaining = effectivePageHeight - (extrusion + 100 + imageSpacing);

			int maxLines = (int) (pdfPageHeightRemaining / avgLineHeight);

			// The body starts at x = 50, y = currentY + 30, which is 180 with no extra contact
			// lines; no save() is made, so column moves stack on this translation for the rest of
			// the page.
			page.getCanvas().translate(pageMargin, currentY + imageSpacing);  // reset origin of text content

			int columnNumber = 0;

			int lineIndex = 0;

			indexStart = 0;

			// lineIndex counts lines handed out so far, and when it overshoots, the column ends at
			// the last line; indexStart and indexEnd are character offsets into content, carried
			// across columns and pages.
			while (columnNumber < numColumns && lineIndex < numberOfLines) {

				lineIndex += maxLines;

				if (lineIndex > numberOfLines) {
					indexEnd = textLayout.getLineEnd(numberOfLines - 1);
				} else {
					indexEnd = textLayout.getLineEnd(lineIndex - 1);
				}

				// Stops when nothing is left to take, so no empty column is laid out.
				if (indexStart >= indexEnd) {
					indexStart = indexEnd;
					break;
				}

				// Each column is laid out again from its substring, cut on line ends of the full
				// layout made with the same paint and width.
				String pageLines = content.substring(indexStart, indexEnd);

				StaticLayout columnLayout = new StaticLayout(pageLines, textPaint,
						effectiveColumnContentWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

				if (columnNumber > 0) {
					// Translations accumulate: column n starts at x = 50 + n * (237 + 20), so the
					// second column sits at 307.
					page.getCanvas().translate(effectiveColumnContentWidth + columnSpacing, 0);  // move default number of pixels horiz, 0 vert
				}

				columnLayout.draw(page.getCanvas());

				columnNumber++;
				indexStart = indexEnd;
			}

			document.finishPage(page);

			// Numbers the footers of continuation pages, starting at 2.
			int textPartIndex = 1;

			// Adds pages while any line of the full layout is unplaced; each repeats the footer
			// but not the header, band or logo.
			while (lineIndex < numberOfLines) {

				page = document.startPage(pageInfo);

				// Later pages use the full text height: (int)(742 / 11.22) = 66 lines per column
				// in the running example.
				maxLines = (int) (effectivePageHeight / avgLineHeight);

				textPartIndex += 1;

				contentTextPaint.setColor(ContextCompat.getColor(context, R.color.kane_green));

				// save() and restore() wrap only the footer, so the body translation below starts
				// from the page origin.
				page.getCanvas().save();
				page.getCanvas().translate(0, pageInfo.getPageHeight() - footerHeight + 1);
				page.getCanvas().drawRect(0, 0, pageInfo.getPageWidth(), footerHeight, contentTextPaint);

				page.getCanvas().translate(pageMargin, -10);  // move to above the measurement bar and adjust for drawing origin of text

				textPaint.setColor(ContextCompat.getColor(context, R.color.clay_black));

				footerFontSize = 6;

				textPaint.setTextSize(footerFontSize);
				textPaint.setTypeface(Typeface.SANS_SERIF);

				page.getCanvas().drawText("Page " + textPartIndex, 0, 0, textPaint);

				footerFontSize = 4;

				textPaint.setTextSize(footerFontSize);

				page.getCanvas().translate(-pageMargin, 15);
				registeredLayout.draw(page.getCanvas());

				page.getCanvas().restore();

				textPaint.setTypeface(Typeface.MONOSPACE);
				textPaint.setColor(ContextCompat.getColor(context, R.color.clay_grey));

				textPaint.setTextSize(columnFontSize);

				// On these pages the body starts at (50, 50), with no header above it.
				page.getCanvas().translate(pageMargin, pageMargin);  // reset origin of text content

				columnNumber = 0;

				while (columnNumber < numColumns && lineIndex < numberOfLines) {

					lineIndex += maxLines;

					if (lineIndex > numberOfLines) {
						indexEnd = textLayout.getLineEnd(numberOfLines - 1);
					} else {
						indexEnd = textLayout.getLineEnd(lineIndex - 1);
					}

					if (indexStart >= indexEnd) {
						indexStart = indexEnd;
						break;
					}

					String pageLines = content.substring(indexStart, indexEnd);

					StaticLayout columnLayout = new StaticLayout(pageLines, textPaint,
							effectiveColumnContentWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

					if (columnNumber > 0) {
						page.getCanvas().translate(effectiveColumnContentWidth + columnSpacing, 0);  // move default number of pixels horiz, 0 vert
					}

					columnLayout.draw(page.getCanvas());

					columnNumber++;
					indexStart = indexEnd;
				}

				document.finishPage(page);
			}

			// The document is written into the stream only after every page is finished.
			document.writeTo(out);

		} catch (final IOException e) {
			e.printStackTrace();
			// Deleting the partial file makes generatePdf find no file and return null; only
			// IOException is caught here.
			pdfFile.delete();
		} finally {
			document.close();
		}
	}

	/**
	 * Returns a width x height bitmap for a drawable resource, or a 1 x 1 blank bitmap when id is
	 * -1 or no drawable is found. Bitmap drawables are scaled with filtering; any other drawable,
	 * vectors included, is drawn into a new ARGB_8888 bitmap stretched to its bounds.
	 */
	static Bitmap loadDrawableBitmap(Context context, @DrawableRes int id, int width, int height) {

		if (id == -1) {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		int sdk = Build.VERSION.SDK_INT;
		Drawable drawable;
		if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
			drawable = ContextCompat.getDrawable(context, id);
		} else {
			drawable = AppCompatResources.getDrawable(context, id);
		}

		// Vector drawables are reloaded through VectorDrawableCompat; either way they reach the
		// draw-into-canvas branch below, or the 1 x 1 fallback if the result is null.
		if (sdk >= Build.VERSION_CODES.LOLLIPOP && (drawable instanceof VectorDrawable)) {
			drawable = VectorDrawableCompat.create(context.getResources(), id, context.getTheme());
		}

		if (drawable != null && drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmap = (BitmapDrawable) drawable;
			bitmap.setFilterBitmap(true);
			return Bitmap.createScaledBitmap(bitmap.getBitmap(), width, height, true);
		} else if (drawable != null) {
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} else {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
	}

	@Override
	protected Void doInBackground(Void... voids) {

		// If the folder is missing and mkdirs returns false, no PDF is written and filePath is not
		// replaced by a result.
		File fileDir = new File(contextRef.get().getFilesDir(), directory);

		boolean ready;
		if (!fileDir.exists()) {
			ready = fileDir.mkdirs();

		} else {
			ready = true;
		}

		if (ready) {

			this.filePath = FileUtils.sanitizeFileName(this.filePath);

			pdfFile = FileUtils.getFileInFilesDir(filePath + ".pdf", directory);

			// filePath now becomes the written path or null, which onPostExecute reads.
			filePath = generatePdf(contextRef.get(), content);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Sharing needs a live context, a written file and a component; the Uri goes only into
		// EXTRA_STREAM, with no ClipData, unlike the CSV task.
		if (contextRef.get() != null && filePath != null && componentName != null) {

			Uri downloadLogUri = FileUtils.getShareUri(filePath);

			Intent shareIntent = new Intent();
			if (extras != null) {
				shareIntent.putExtras(extras);
			}
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("application/pdf");
			shareIntent.setComponent(ComponentName.unflattenFromString(componentName));
			shareIntent.putExtra(Intent.EXTRA_STREAM, downloadLogUri);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			contextRef.get().startActivity((shareIntent));
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog always shows, cannot be cancelled and stays until onPostExecute dismisses it.
		progressDialog = new ProgressDialog(contextRef.get());
		progressDialog.setTitle(contextRef.get().getString(R.string.value_creating_pdf));
		progressDialog.setMessage(contextRef.get().getString(R.string.label_status_please_wait));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}
}
