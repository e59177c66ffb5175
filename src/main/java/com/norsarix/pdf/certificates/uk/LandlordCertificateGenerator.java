/*
 * Builds a filled UK landlord certificate PDF for one connected device and opens it in
 * LandlordFlowActivity. generateAndWait runs generateCertificate on the supplied executor. That
 * method loads the "landlord" template from the certificate directory, writes the reference,
 * dates, analyser and user details into form fields, flattens part of them, inserts a letterhead
 * page and then writes the result to a new file asynchronously. When writing finishes, the path is
 * stored in preferences and in lastPdfPath, tied to the device key in lastDevice, so
 * lastPdfForDevice and reopenExisting can later reopen the same file. Failures to open the
 * template are sent to the handler as message 25 with the device id in arg1.
 */
package com.norsarix.pdf.certificates.uk;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.CertificateConfig;
import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.pdf.PdfHelper;
import com.norsarix.user.UserDetails;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.forms.FormProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class LandlordCertificateGenerator
{
    /**
     * Held weakly so the activity can be released; any get() may return null, which onComplete
     * checks before launching.
     */
    private final WeakReference<FragmentActivity> activityRef;
    private final Handler handler;
    private ExecutorService executor;

    /**
     * Restored from the "lastCreatedCP12" preference, cleared when a new generation starts and set
     * again when a file is written.
     */
    private String lastPdfPath;
    /**
     * Key of the device the last generation was for, built by deviceKey and mirrored in the
     * "lastConnectedDevice" preference.
     */
    private String lastDevice;
    /**
     * Eight template text fields handed to the flow activity with every intent through
     * PdfHelper.putSpecialList.
     */
    private ArrayList<String> extraFieldNames;

    public LandlordCertificateGenerator(FragmentActivity activity, Handler callbackHandler, ExecutorService
            executorService)
    {
        activityRef = new WeakReference<>(activity);
        handler = callbackHandler;
        executor = executorService;

        PreferenceStore preferenceStore = PreferenceStore.INSTANCE;
        lastPdfPath = preferenceStore.getStringPref(KaneApp.appContext, "lastCreatedCP12");
        lastDevice = preferenceStore.getStringPref(KaneApp.appContext, "lastConnectedDevice");

        extraFieldNames = new ArrayList<>();
        extraFieldNames.add("Textbox54");
        extraFieldNames.add("Textbox55");
        extraFieldNames.add("Textbox56");
        extraFieldNames.add("Textbox57");
        extraFieldNames.add("Textbox58");
        extraFieldNames.add("Textbox59");
        extraFieldNames.add("Textbox60");
        extraFieldNames.add("Textbox61");
    }

    /**
     * Concatenates the three values with no separator; a null device gives "", which
     * equalsIgnoreCase matches only against a stored key that is also empty.
     */
    private String deviceKey(DeviceSession device)
    {
        if(device == null)
        {
            return "";
        }
        else
        {
            return device.getPrimaryCrName() + device.getKacId() + device.getKacType();
        }
    }

    private void generateCertificate(final DeviceSession device) {
        try {
            // Runs first, so the previous path is forgotten even when the template cannot be
            // opened, and lastPdfForDevice returns null until the new file is written.
            rememberDevice(device);

            File baseFile = PdfHelper.findFileByName(FileUtils.listFilesInFilesDir(CertificateConfig.ukCertDirectory), "landlord");
            PdfDocument document = null;
            if (baseFile != null) {
                document = PdfDocumentLoader.openDocument(activityRef.get(), Uri.fromFile(baseFile));
            }
            // Reached when findFileByName finds nothing, since document is then never loaded.
            if (document == null) {
                // Tell the caller that no template could be opened
                handler.obtainMessage(25, device.getDeviceId(), 0).sendToTarget();
                return;
            }

            // When PdfHelper.ensureGpsMetadata reports a change, the template file itself is saved
            // in the background; the filled copy is written separately below.
            if (PdfHelper.ensureGpsMetadata(document.getPdfMetadata(), KaneApp.appContext.getString(R.string.value_file_type_certificate_uk_landlord)))
                document.saveIfModifiedAsync();

            FormProvider formProvider = document.getFormProvider();
            // Filled fields collected here are flattened into the saved copy
            ArrayList<Annotation> annotations = new ArrayList<>();

            UserDetails userDetails = UserDetails.INSTANCE;

            String address = userDetails.getAddressLine();
            Calendar now = Calendar.getInstance();
            String issueDate = TextHelper.formatDateWithYear(now.getTimeInMillis(), 1);
            // Adding one year after issueDate is taken gives the expiry date; Calendar moves 29
            // February to 28 February in a year that lacks it.
            now.add(Calendar.YEAR, 1);
            String expireDate = TextHelper.formatDateWithYear(now.getTimeInMillis(), 1);
            // Hour, minute and second come from the shifted Calendar, which the year change leaves
            // alone; kac type 7 at 09:05:03 gives "CP12 7-090503". The null Locale keeps the
            // digits unlocalised.
            String refNumber = "CP12 " + device.getKacType() + "-" + String.format((Locale) null, "%02d",
                    now.get(Calendar.HOUR_OF_DAY)) + String.format((Locale) null, "%02d",
                    now.get(Calendar.MINUTE)) + String.format((Locale) null, "%02d", now.get(Calendar
                    .SECOND));
            FormFieldNames fieldNames = new LandlordFieldNames();

            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, annotations, fieldNames
                    .referenceField, refNumber);
            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, annotations, fieldNames
                    .issueDateField, issueDate);
            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, annotations, fieldNames
                    .expiryDateField, expireDate);

            // Passing null instead of the annotations list keeps these fields out of the
            // flattening below; analyserField and logNumberField both name Textbox75 in
            // LandlordFieldNames.
            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, null, fieldNames.analyserField, "Analyser: " + device.getDeviceName());
            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, null, fieldNames.logNumberField, "#" + device.getKacType());

            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, annotations, fieldNames
                    .userNameField, userDetails.userName);
            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, annotations, fieldNames
                    .userNameCopyField, userDetails.userName);
            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, annotations, fieldNames
                    .companyNameField, userDetails.companyName);

            Logger.info("PDF", "Add '" + address + "'");
            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, null, fieldNames.addressField, address);

            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, null, fieldNames.telephoneField,
                    userDetails.telephone);

            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, null, fieldNames.faxField, "(" +
                    userDetails.fax + ")");
            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, null, fieldNames.emailField,
                    userDetails.email);

            // Only logs details of the two signature fields; nothing is written to them here, and
            // signatureField1 is later passed to the flow activity.
            PdfHelper.logFieldInfo(formProvider, fieldNames.signatureField2);

            PdfHelper.logFieldInfo(formProvider, fieldNames.signatureField1);

            // ".pdf" is appended after sanitizing, so the extension is not altered by it; the name
            // carries device name, kac type, certificate label, today's date and the current time.
            String fileName = FileUtils.sanitizeFileName(device.getDeviceName() + " (" + device
                    .getKacType() + ") (" + KaneApp.appContext.getString(R.string.value_file_type_certificate_uk_landlord) + ") " + TextHelper.formatToday(1) + " " + TextHelper.getCurrentTime()) + ".pdf";
            final File finalFile = FileUtils.getFileInFilesDir(fileName, CertificateConfig
                    .ukCertDataPath);

            com.pspdfkit.document.processor.PdfProcessorTask processor = com.pspdfkit.document.processor.PdfProcessorTask.fromDocument(document);
            // Add all annotation updates, with the flatten mode
            processor.changeAnnotations(annotations, com.pspdfkit.document.processor.PdfProcessorTask.AnnotationProcessingMode.FLATTEN);

            // Add the first page of the letterhead document to the output
            PdfDocument sourceDoc = PdfDocumentLoader.openDocument(activityRef.get(), Uri.parse("file:///android_asset/pdf/Letterhead A4 landscape cont - WGC 2019.pdf"));
            // Page index 1 places the letterhead page second, right after the template's first
            // page.
            processor.addNewPage(
                    com.pspdfkit.document.processor.NewPage.fromPage(sourceDoc, 0).build(),
                    1);

            // When getFileInFilesDir gives null, nothing is written, no activity starts and the
            // handler gets no message.
            if(finalFile != null)
            {
                // Process in the background and report back on the main thread.
                com.pspdfkit.document.processor.PdfProcessor.processDocumentAsync(processor, finalFile).subscribeOn(io.reactivex.schedulers.Schedulers
                        .io()).observeOn(AndroidSchedulers
                        .mainThread()).subscribe(new io.reactivex.subscribers.DisposableSubscriber<com.pspdfkit.document.processor.PdfProcessor.ProcessorProgress>() {
                    @Override
                    public void onNext(com.pspdfkit.document.processor.PdfProcessor.ProcessorProgress flattenResult)
                    {
                        Logger.debug("Subs", flattenResult.toString());
                    }

                    @Override
                    public void onError(Throwable t)
                    {
                        // Errors are only logged: preferences and lastPdfPath stay unchanged and
                        // no activity is opened.
                        Logger.error("Subs", t.getMessage());
                    }

                    @Override
                    public void onComplete()
                    {
                        Logger.debug("Subs", "Done!");
                        FragmentActivity ctx = activityRef.get();
                        boolean hasActivity = ctx != null;
                        // Runs on the main thread because of observeOn; the path goes into both
                        // preference keys, and lastCreatedCP12 is the one the constructor reads
                        // back.
                        lastPdfPath = finalFile.getAbsolutePath();
                        PreferenceStore.INSTANCE.putStringPref(KaneApp.appContext, "lastCreatedPDFPref", lastPdfPath);
                        PreferenceStore.INSTANCE.putStringPref(KaneApp.appContext, "lastCreatedCP12", lastPdfPath);
                        Uri uri = FileUtils.getShareUri(lastPdfPath);
                        Intent intent;
                        // The flow activity starts only when a share Uri exists and the activity
                        // is still alive.
                        if(uri != null && hasActivity)
                        {
                            ArrayList<String> sigFields = new ArrayList<>();
                            sigFields.add(fieldNames.signatureField1);
                            // Only signatureField1 is listed, and the exception field is given the
                            // "No one present" value; reopenExisting builds the same intent.
                            intent = PdfHelper.createDocumentIntentWithException(uri, ctx, LandlordFlowActivity.class, device, null, fieldNames
                                    .exceptionField, "No one present", sigFields);
                            PdfHelper.putSpecialList(intent, extraFieldNames);
                            ctx.startActivity(intent);
                        }
                        else if(!hasActivity)
                            Logger.debug("PDF", "No activity");
                        else
                            Logger.debug("PDF", "No Uri");
                    }
                });
            }
        } catch (IOException e1) {
            // Reported as a document that could not be opened; arg1 carries the device id.
            e1.printStackTrace();
            handler.obtainMessage(25, device.getDeviceId(), 0).sendToTarget();
        }
    }

    private void rememberDevice(DeviceSession device)
    {
        // Forget the previous PDF and remember this device
        lastPdfPath = null;
        lastDevice = deviceKey(device);
        PreferenceStore.INSTANCE.putStringPref(KaneApp.appContext, "lastConnectedDevice", lastDevice);
    }

    /**
     * Blocks the caller until generateCertificate returns, which is before the asynchronous write
     * finishes, so the file may not exist yet. A rejected submission is ignored, an interrupt
     * restores the thread's flag, and a task failure or cancellation is only logged.
     */
    public void generateAndWait(final DeviceSession device)
    {
        Future<?> result;
        try
        {
            result = executor.submit(() -> generateCertificate(device));
            result.get();
        }
        catch (RejectedExecutionException e)
        {
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (CancellationException | ExecutionException  e)
        {
            Logger.error("PDF", String.valueOf(e.getMessage()));
        }
    }

    public String lastPdfForDevice(DeviceSession device)
    {
        // Key comparison ignores case; a match still returns null while a new file for this device
        // is being written, or after writing it failed.
        if(lastDevice.equalsIgnoreCase(deviceKey(device)))
        {
            return lastPdfPath;
        }
        else
        {
            return null;
        }
    }

    /**
     * Uses the lastPdfPath parameter, not the field; a null or empty path does nothing, and a path
     * whose file is gone shows a toast and stops.
     */
    public void reopenExisting(FragmentActivity context, String lastPdfPath, DeviceSession device)
    {
        if (lastPdfPath != null && lastPdfPath.length() > 0)
        {
            Uri uri = FileUtils.getShareUri(lastPdfPath);
            if (uri != null)
            {
                File pdfFile = new File(lastPdfPath);
                if (!pdfFile.exists())
                {
                    UiMessages.showToast(R.string.message_last_cert_no_exist);
                    return;
                }
                else
                    UiMessages.showToast(R.string.message_opening_existing_cert);
                FormFieldNames fieldNames = new LandlordFieldNames();

                ArrayList<String> sigFields = new ArrayList<>();
                sigFields.add(fieldNames.signatureField1);
                Intent intent = PdfHelper.createDocumentIntentWithException(uri, context, LandlordFlowActivity.class, device,null, fieldNames.exceptionField, "No one present", sigFields);
                PdfHelper.putSpecialList(intent, extraFieldNames);
                context.startActivity(intent);
            }
            else
                Logger.debug("PDF", "No Uri");
        }
    }

    /**
     * Affects only later generateAndWait calls.
     */
    public void setExecutor(ExecutorService executorService)
    {
        executor = executorService;
    }

}
