/*
 * Turns device log records into filled, flattened attestation PDFs. downloadLogs has the
 * DeviceSession fetch its log lines, and parseLogEntry turns each CSV line into an
 * AttestationData. The results go into an in-memory list that also tracks when the last record was
 * added. Callers read that list or select from it, then submitPdfGeneration runs generatePdf on
 * the supplied executor. generatePdf picks a template by certificate type, fills its form, saves
 * it in the background and opens the result. Outcomes reach the owner through Handler messages 21
 * (entries changed) and 25 (no PDF could be made), and through the download dialog's broadcasts.
 */
package com.norsarix.pdf.attestation;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.CertificateConfig;
import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.device.CsvLineParser;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.i.sensor.ColumnSpec;
import com.norsarix.dialog.BaseDialogFragment;
import com.norsarix.helper.ThreadCheck;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.logDownloads.LogDownloadDialogFragment;
import com.norsarix.pdf.KanePdfFlowActivity;
import com.norsarix.pdf.PdfHelper;
import com.norsarix.user.UserDetails;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.forms.FormProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Holds the record list for one activity. The list object is final and only its contents change,
 * so a reference obtained from getEntries also sees later downloads and clears.
 */
public class AttestationManager {
    /**
     * Held weakly, so this manager does not keep the activity alive. get() can return null once
     * the activity is gone, which showDownloadDialog and the save callback check before use.
     */
    private final WeakReference<FragmentActivity> activityRef;
    /**
     * Parsed records from the latest download, in log-line order. It is cleared at the start of
     * each downloadLogs that finds a matching column, and records are appended only through
     * addEntry.
     */
    private final List<AttestationData> entries;
    /**
     * Receives message 21 and message 25, with a device id or device index in arg1. What those
     * messages trigger is up to whoever owns this handler.
     */
    private final Handler handler;
    /**
     * Indices into entries gathered by selectPendingEntries. Nothing in this class clears it, so
     * repeated calls keep appending, and an index refers to the entries list as it stood at that
     * call.
     */
    public final ArrayList<Integer> selectedIndices = new ArrayList<>();

    /**
     * Absolute path of the most recently saved PDF. It is set in the save callback on the main
     * thread and also written to the "lastCreatedPDFPref" preference.
     */
    private String lastCreatedPdfPath;
    /**
     * Wall-clock milliseconds of the last addEntry call. It stays 0 until the first record
     * arrives, and isStale treats that as stale.
     */
    private long lastAddTime;

    /**
     * Runs generatePdf. It can be swapped through setExecutor, and a rejected submit is dropped
     * without any message.
     */
    private ExecutorService executor;

    public AttestationManager(FragmentActivity parentActivity, Handler handler, ExecutorService executorService) {
        activityRef = new WeakReference<>(parentActivity);
        this.handler = handler;
        executor = executorService;
        entries = new ArrayList<>();
    }

    /**
     * Each add stamps lastAddTime, so isStale measures from the newest record rather than from
     * when the download began.
     */
    private void addEntry(AttestationData data) {
        entries.add(data);
        lastAddTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * lastAddTime is left as it was; isStale still reports stale afterwards because the list is
     * empty.
     */
    private void clearEntries() {
        entries.clear();
    }

    /**
     * Formats one raw log column for display; any value equal to one of ignoreValue becomes
     * "----", and parseLogEntry passes -273 for the first three reading columns.
     */
    private static String formatNumber(String text, double... ignoreValue) {
        try {
            if (TextHelper.isNumeric(text)) {
                double value = Double.parseDouble(text);
                if (ignoreValue != null && ignoreValue.length > 0) {
                    for (double v : ignoreValue) {
                        // Exact double comparison after parsing, so both "-273" and "-273.0" match
                        // -273 and are hidden.
                        if (value == v) {
                            return "----";
                        }
                    }
                }

                // Precision follows the raw text, not the value. "21.46" becomes "21.5", rounded
                // to one decimal with the default locale's separator (so "21,5" under a comma
                // locale), while "21" stays "21". Text without a point is cast to int, which drops
                // any fraction.
                int decimalPointIndex = text.indexOf('.');
                if (decimalPointIndex > 0) {
                    return String.format(Locale.getDefault(), "%.1f", value);
                } else {
                    return String.format(Locale.getDefault(), "%d", (int) value);
                }
            }
        } catch (NumberFormatException e) {
            // Reached when TextHelper.isNumeric accepts text that Double.parseDouble rejects; the
            // raw text is returned unchanged instead of a placeholder.
            Logger.debug("AttDEntree", "This value is pretending to be a number: " + text);
            return text; // return the text if it can't be converted to a number
        }
        // Text that isNumeric rejects ends up as the same "----" placeholder as an ignored value.
        return "----";
    }

    // Reads a reading written by formatNumber; a comma decimal is accepted, and a placeholder gives NaN.
    private static double parseReading(String text) {
        try {
            // The comma is swapped for a point so values formatted under a comma-decimal locale
            // parse back: "9,5" gives 9.5. The "----" placeholder throws and becomes NaN.
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // 0 or 1 for the first matching group, 2 when neither group matches, -1 without groups
    private static int findSourceIndex(String name, DeviceSession deviceController) {
        // Uses the first two landlord rows as name groups and compares case-insensitively. A name
        // found in row 0 gives 0 even if row 1 also holds it. One found only in row 1 gives 1. A
        // name in neither gives 2. Fewer than two rows, or null, gives -1, for which generatePdf
        // has no template and sends message 25.
        int sourceIndex = -1;

        ArrayList<ArrayList<String>> rows = deviceController.getLandlordRows();

        if (rows != null && rows.size() >= 2) {
            if (rows.get(0).size() > 0) {
                for (String a : rows.get(0)) {
                    if (a.equalsIgnoreCase(name)) {
                        sourceIndex = 0;
                        break;
                    }
                }
            }

            // Row 1 is searched only when row 0 produced no match, which gives row 0 priority.
            if (sourceIndex < 0 && rows.get(1).size() > 0) {
                for (String a : rows.get(1)) {
                    if (a.equalsIgnoreCase(name)) {
                        sourceIndex = 1;
                        break;
                    }
                }
            }

            // With both groups loaded, every name lands on a type from 0 to 2, so an unknown name
            // is treated as type 2 rather than rejected.
            if (sourceIndex < 0) {
                sourceIndex = 2;
            }
        }

        return sourceIndex;
    }


    /**
     * Loads the template for the entry's certificate type: 0 loads "bois", 1 loads "fioul", 2
     * loads "gaz". It fills the form, then saves asynchronously. On success it records the output
     * path and opens the viewer. Any other type, or a missing template file, sends message 25 with
     * the device id instead. An IOException is printed and also sends message 25.
     */
    private void generatePdf(final AttestationData attestationData, final DeviceSession deviceController) {
        // Stays null for a type outside 0 to 2 or when the named template is not among the files,
        // and the null check below turns that into message 25.
        PdfDocument document = null;
        File[] pdfFiles;
        try {
            // Templates are looked up by name among the files of
            // CertificateConfig.franceCertDirectory; an IOException here is handled by the catch
            // at the end.
            pdfFiles = FileUtils.listFilesInFilesDir(CertificateConfig.franceCertDirectory);
            int _type = attestationData.getCertType();
            switch (_type) {
                case 0: {
                    File basicFile = PdfHelper.findFileByName(pdfFiles, "bois");
                    if (basicFile != null) {
                        // The template is opened on the calling thread. When reached through
                        // submitPdfGeneration, that is an executor thread.
                        document = PdfDocumentLoader.openDocument(activityRef.get(), Uri.fromFile(basicFile));
                    }
                    break;
                }
                case 1: {
                    File noxFile = PdfHelper.findFileByName(pdfFiles, "fioul");
                    if (noxFile != null) {
                        document = PdfDocumentLoader.openDocument(activityRef.get(), Uri.fromFile(noxFile));
                    }
                    break;
                }
                case 2: {
                    File dentretienFile = PdfHelper.findFileByName(pdfFiles, "gaz");
                    Log.d("TAG", "generateAttestDEntretienPDF: " + dentretienFile);
                    if (dentretienFile != null) {
                        document = PdfDocumentLoader.openDocument(activityRef.get(), Uri.fromFile(dentretienFile));
                    }
                    break;
                }
            }

            if (document == null) {
                handler.obtainMessage(25, deviceController.getDeviceId(), 0).sendToTarget();
                return;
            } else {
                AttestationFormFields formFields = null;
                final FormProvider formProvider = document.getFormProvider();
                // Collects each form element touched by the appends and checkbox calls below; the
                // processor later flattens exactly this list.
                final ArrayList fillFields = new ArrayList<>();

                UserDetails userDetails = UserDetails.INSTANCE;

                // The reference field gets only the record's date, while dateTimeField gets date
                // and time.
                String di_Reference = attestationData.formattedDate();

                // The user's address line is what fills addressLineField further down.
                String signature = userDetails.getAddressLine();
                _type = attestationData.getCertType();

                Logger.debug("MateDebug", String.valueOf(attestationData.getCertType()));
                String v = attestationData.getCompanyName();
                String cambientCo = attestationData.getCoAmbient();

                // The company column falls back to coAmbient when it is missing or a placeholder.
                // For example, companyName "----" with coAmbient "12" puts "12" on the form. If
                // coAmbient is null, the "----" is kept.
                if (v == null || (v.equals("----") && cambientCo != null)) {
                    v = cambientCo;
                }

                // All three cases fill the same fields from the same getters and differ only in
                // the field-name class used, plus a newline before the email in case 2. A field
                // added for one template must be added to each case by hand.
                switch (_type) {
                    case 0: {
                        formFields = new BasicAttestationFields();
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.dateTimeField, attestationData.formattedDateTime());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.referenceField, di_Reference);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.ambientCoField, attestationData.getAmbientCo());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.efficiencyField, attestationData.getEfficiency());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.co2Field, attestationData.getCo2());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.analyserTypeField, attestationData.getAnalyserType());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.customerPhoneField, attestationData.getCustomerPhone());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.flueTempField, attestationData.getFlueTemp());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.ambientTempField, attestationData.getAmbientTemp());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.oxygenField, attestationData.getOxygen());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.coField, attestationData.getCo());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.co2ValueField, attestationData.getCo2Value());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.fuelField, attestationData.getFuel());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.signatureTechnicianField, attestationData.getSignatureTechnician());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.pressureField, attestationData.getPressure());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.ambientTemperatureField, attestationData.getAmbientTemperature());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.fuelTypeField, attestationData.getFuelType());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.flueTemperatureField, attestationData.getFlueTemperature());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.notesField, attestationData.getNotes());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.customerAddressField, attestationData.getCustomerAddress());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.remarksField, attestationData.getRemarks());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.companyNameField, v);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.serialNumberField, attestationData.getSerialNumber());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.draughtField, attestationData.getDraught());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.efficiencyValueField, attestationData.getEfficiencyValue());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.oxygenValueField, attestationData.getOxygenValue());
                        // The device field is the device name, then " #", then the kac type
                        // number.
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.deviceField, deviceController.getDeviceName() + " #" + String.valueOf(deviceController.getKacType()));

                        // The business name is written only when non-empty, leaving the template's
                        // own content otherwise. userDetails.companyName must not be null here.
                        if (userDetails.companyName.length() > 0) {
                            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.businessNameField, userDetails.companyName);
                        }

                        // The leading newline puts the business address below whatever the field
                        // already holds, since the helper appends.
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.businessAddressField, "\n" + userDetails.address);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.addressLineField, signature);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.phoneField, userDetails.telephone);
                        // The registration number is wrapped in parentheses, so a value 123 shows
                        // as "(123)".
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.registrationField, "(" + userDetails.registrationNumber + ")");
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.emailField, userDetails.email);

                        // One of the two checkboxes is ticked when the value is numeric. A value below 10 ticks
                        // belowTen, so 9.5 ticks belowTen and 10 ticks tenOrAbove.
                        double mobilePhone = parseReading(attestationData.getCustomerPhone());
                        // A NaN from a "----" reading fails both comparisons, so a non-numeric
                        // value leaves both checkboxes untouched.
                        if (mobilePhone < 10) {
                            PdfHelper.setCheckboxField(KaneApp.appContext, formProvider, fillFields, formFields.belowTenCheckbox, true);
                        } else if (mobilePhone >= 10) {
                            PdfHelper.setCheckboxField(KaneApp.appContext, formProvider, fillFields, formFields.tenOrAboveCheckbox, true);
                        }
                        break;
                    }
                    case 1: {
                        formFields = new NoxAttestationFields();
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.dateTimeField, attestationData.formattedDateTime());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.referenceField, di_Reference);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.ambientCoField, attestationData.getAmbientCo());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.efficiencyField, attestationData.getEfficiency());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.co2Field, attestationData.getCo2());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.analyserTypeField, attestationData.getAnalyserType());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.customerPhoneField, attestationData.getCustomerPhone());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.flueTempField, attestationData.getFlueTemp());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.ambientTempField, attestationData.getAmbientTemp());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.oxygenField, attestationData.getOxygen());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.coField, attestationData.getCo());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.co2ValueField, attestationData.getCo2Value());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.fuelField, attestationData.getFuel());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.signatureTechnicianField, attestationData.getSignatureTechnician());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.pressureField, attestationData.getPressure());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.ambientTemperatureField, attestationData.getAmbientTemperature());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.fuelTypeField, attestationData.getFuelType());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.flueTemperatureField, attestationData.getFlueTemperature());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.notesField, attestationData.getNotes());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.customerAddressField, attestationData.getCustomerAddress());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.remarksField, attestationData.getRemarks());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.companyNameField, v);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.serialNumberField, attestationData.getSerialNumber());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.draughtField, attestationData.getDraught());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.efficiencyValueField, attestationData.getEfficiencyValue());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.oxygenValueField, attestationData.getOxygenValue());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.deviceField, deviceController.getDeviceName() + " #" + String.valueOf(deviceController.getKacType()));

                        if (userDetails.companyName.length() > 0) {
                            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.businessNameField, userDetails.companyName);
                        }

                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.businessAddressField, "\n" + userDetails.address);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.addressLineField, signature);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.phoneField, userDetails.telephone);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.registrationField, "(" + userDetails.registrationNumber + ")");
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.emailField, userDetails.email);

                        // Same checkbox rule as type 0: below 10 ticks belowTen, 10 or more ticks
                        // tenOrAbove, and NaN ticks neither.
                        double mobilePhone = parseReading(attestationData.getCustomerPhone());
                        if (mobilePhone < 10) {
                            PdfHelper.setCheckboxField(KaneApp.appContext, formProvider, fillFields, formFields.belowTenCheckbox, true);
                        } else if (mobilePhone >= 10) {
                            PdfHelper.setCheckboxField(KaneApp.appContext, formProvider, fillFields, formFields.tenOrAboveCheckbox, true);
                        }
                        break;
                    }
                    case 2: {
                        formFields = new NoxEvalAttestationFields();
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.dateTimeField, attestationData.formattedDateTime());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.referenceField, di_Reference);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.ambientCoField, attestationData.getAmbientCo());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.efficiencyField, attestationData.getEfficiency());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.co2Field, attestationData.getCo2());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.analyserTypeField, attestationData.getAnalyserType());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.customerPhoneField, attestationData.getCustomerPhone());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.flueTempField, attestationData.getFlueTemp());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.ambientTempField, attestationData.getAmbientTemp());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.oxygenField, attestationData.getOxygen());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.coField, attestationData.getCo());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.co2ValueField, attestationData.getCo2Value());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.fuelField, attestationData.getFuel());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.signatureTechnicianField, attestationData.getSignatureTechnician());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.pressureField, attestationData.getPressure());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.ambientTemperatureField, attestationData.getAmbientTemperature());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.fuelTypeField, attestationData.getFuelType());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.flueTemperatureField, attestationData.getFlueTemperature());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.notesField, attestationData.getNotes());
                        Logger.debug("MateLog", attestationData.getNotes());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.customerAddressField, attestationData.getCustomerAddress());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.remarksField, attestationData.getRemarks());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.companyNameField, v);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.serialNumberField, attestationData.getSerialNumber());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.draughtField, attestationData.getDraught());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.efficiencyValueField, attestationData.getEfficiencyValue());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.oxygenValueField, attestationData.getOxygenValue());
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.deviceField, deviceController.getDeviceName() + " #" + String.valueOf(deviceController.getKacType()));

                        if (userDetails.companyName.length() > 0) {
                            PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.businessNameField, userDetails.companyName);
                        }

                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.businessAddressField, "\n" + userDetails.address);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.addressLineField, signature);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.phoneField, userDetails.telephone);
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.registrationField, "(" + userDetails.registrationNumber + ")");
                        // Only this template puts the email on a new line; the other two append it
                        // directly.
                        PdfHelper.appendToTextField(KaneApp.appContext, formProvider, fillFields, formFields.emailField, "\n" + userDetails.email);

                        // Same rule again: 9.5 ticks belowTen, 10 ticks tenOrAbove, and a
                        // placeholder ticks neither.
                        double mobilePhone = parseReading(attestationData.getCustomerPhone());
                        if (mobilePhone < 10) {
                            PdfHelper.setCheckboxField(KaneApp.appContext, formProvider, fillFields, formFields.belowTenCheckbox, true);
                        } else if (mobilePhone >= 10) {
                            PdfHelper.setCheckboxField(KaneApp.appContext, formProvider, fillFields, formFields.tenOrAboveCheckbox, true);
                        }
                        break;
                    }
                }

                // Writes the state of two fields named by the chosen field class to the log
                // through PdfHelper.logFieldInfo.
                if (formFields != null) {
                    PdfHelper.logFieldInfo(formProvider, formFields.firstLoggedField);
                    PdfHelper.logFieldInfo(formProvider, formFields.secondLoggedField);
                }


                // The name is built from the device name, the kac type in parentheses, a localized
                // label, the date and the date-time. That string is sanitized before ".pdf" is
                // appended, so the extension survives, and the file goes under "cert_data".
                File outFile = FileUtils.getFileInFilesDir(
                        FileUtils.sanitizeFileName(deviceController.getDeviceName() + " (" + deviceController.getKacType() + ") (" +
                                KaneApp.appContext.getString(R.string.value_file_type_certificate_french_attestation) + ") " +
                                attestationData.formattedDate() +
                                " " + attestationData.formattedDateTime()) + ".pdf", "cert_data");

                com.pspdfkit.document.processor.PdfProcessorTask processor = com.pspdfkit.document.processor.PdfProcessorTask.fromDocument(document);
                // FLATTEN bakes the filled values into the page content, so the saved file carries
                // the text without editable fields.
                processor.changeAnnotations(fillFields, com.pspdfkit.document.processor.PdfProcessorTask.AnnotationProcessingMode.FLATTEN);

                // If no output file could be resolved, nothing is saved and no message is sent.
                if (outFile != null) {
                    final AttestationFormFields finalFormFields = formFields;
                    // Writing runs on the io scheduler and the callbacks on the main thread, so
                    // the viewer is started from the UI thread. The executor task ends once this
                    // subscription is made, not when the file is written.
                    com.pspdfkit.document.processor.PdfProcessor.processDocumentAsync(processor, outFile)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new io.reactivex.subscribers.DisposableSubscriber<com.pspdfkit.document.processor.PdfProcessor.ProcessorProgress>() {
                                @Override
                                public void onNext(com.pspdfkit.document.processor.PdfProcessor.ProcessorProgress flattenResult) {
                                    Logger.debug("Subs", flattenResult.toString());
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Logger.error("Subs", e.getMessage());
                                    // A failed save sends the same message 25 as a missing
                                    // template, with the device id in arg1.
                                    handler.obtainMessage(25, deviceController.getDeviceId(), 0).sendToTarget();
                                }

                                @Override
                                public void onComplete() {
                                    Logger.debug("Subs", "Done!");
                                    // The path is recorded only after processing completes, and
                                    // then stored in preferences before the viewer is opened.
                                    lastCreatedPdfPath = outFile.getAbsolutePath();

                                    PreferenceStore.INSTANCE.putStringPref(KaneApp.appContext, "lastCreatedPDFPref", lastCreatedPdfPath);
                                    Uri uri = FileUtils.getShareUri(lastCreatedPdfPath);
                                    // Without a share URI or a live activity, the saved file is
                                    // kept but not opened.
                                    if (uri != null && activityRef.get() != null) {
                                        if (finalFormFields != null) {
                                            PdfHelper.openDocument(uri, true, activityRef.get(), KanePdfFlowActivity.class, deviceController, null);
                                        } else {
                                            PdfHelper.openDocument(uri, true, activityRef.get(), KanePdfFlowActivity.class, deviceController, null);
                                        }
                                    } else {
                                        Logger.debug("PDF", "No Uri");
                                    }
                                }
                            });
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            handler.obtainMessage(25, deviceController.getDeviceId(), 0).sendToTarget();
        }
    }

    /**
     * Parses one CSV log line into an AttestationData. It returns null on a wrong column count or
     * when any integer column fails to parse. The layout depends on isKaneDevice: either exactly
     * 28 columns with time and date as strings, or at least 31 columns with each time and date
     * part in its own column. identifier is only logged.
     */
    public static AttestationData parseLogEntry(DeviceSession deviceController, String rawData, String identifier) {
        Logger.debug("KaneDeviceResult", identifier);
        String[] logEntry = CsvLineParser.parseValueList(rawData, false);
        AttestationData attestationData = null;

        // statusSecond names the selected log, and its position among the collected names picks
        // the list of fuel names. If either lookup fails, logNameOptions stays null and every
        // record's fuel becomes "----".
        String selectedLogName = deviceController.getStatusSecond();
        int selectedLogIndex;
        List<String> logNameOptions = null;
        if (selectedLogName != null) {
            selectedLogIndex = deviceController.getCollectedNames().indexOf(selectedLogName);
            if (selectedLogIndex >= 0) {
                logNameOptions = deviceController.getKacOptions(selectedLogIndex);
            }
        }

        String noValue = "----";

        // clear() drops every calendar field, so the record's time comes only from the parts set
        // below and none of the current time remains.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        if (deviceController.isKaneDevice()) {
            // This layout needs exactly 28 columns; any other count drops the line.
            if (logEntry == null || logEntry.length != 28) {
                return null; // ignore
            }

            String timeStr = logEntry[1];
            String dateStr = logEntry[2];
            String logBoxStr = logEntry[11];
            String recordIdStr = logEntry[0];

            // need to split time and date
            final String[] timeBits = timeStr.split("\\:|/|\\s*,\\s*");
            final String[] dateBits = dateStr.split("\\:|/|\\s*,\\s*");

            try {
                int recordNumber = Integer.parseInt(recordIdStr);
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeBits[0]));
                cal.set(Calendar.MINUTE, Integer.parseInt(timeBits[1]));
                cal.set(Calendar.SECOND, Integer.parseInt(timeBits[2]));

                cal.set(Calendar.DATE, Integer.parseInt(dateBits[0]));
                // The log's month is 1-based and Calendar's is 0-based; max keeps a month of 0 at
                // January. The year column is offset by 2000.
                cal.set(Calendar.MONTH, Math.max(0, Integer.parseInt(dateBits[1]) - 1));
                cal.set(Calendar.YEAR, Integer.parseInt(dateBits[2]) + 2000);

                // Column 11 is used twice: as a name matched against the landlord rows for the
                // certificate type, and as an integer index into the fuel names. With three names,
                // "2" picks the third and "5" gives "----".
                int sourceIndex = findSourceIndex(logBoxStr, deviceController);
                // A non-integer box value throws here and the whole line is dropped by the catch.
                int number = Integer.parseInt(logBoxStr);
                String numValue = logNameOptions != null && number < logNameOptions.size() ? logNameOptions.get(number) : noValue;

                attestationData = new AttestationData(recordNumber);

                attestationData.setDate(cal);
                attestationData.setFuel(numValue);
                attestationData.setCertType(sourceIndex);

                // The first three reading columns hide -273; the rest use formatNumber with no
                // ignored value.
                attestationData.setSerialNumber(formatNumber(logEntry[3], -273));
                attestationData.setCompanyName(formatNumber(logEntry[4], -273));
                attestationData.setEfficiencyValue(formatNumber(logEntry[5], -273));
                attestationData.setNotes(formatNumber(logEntry[6]));
                attestationData.setAmbientTemp(formatNumber(logEntry[7]));
                attestationData.setFlueTemp(formatNumber(logEntry[8]));
                attestationData.setCo2(formatNumber(logEntry[9]));
                // Column 11 is skipped in this run because it was consumed as the box value above.
                attestationData.setFlueLoss(formatNumber(logEntry[10]));
                attestationData.setCustomerAddress(formatNumber(logEntry[12]));
                attestationData.setOxygen(formatNumber(logEntry[13]));
                attestationData.setPressure(formatNumber(logEntry[14]));
                attestationData.setFuelType(formatNumber(logEntry[15]));
                attestationData.setOxygenValue(formatNumber(logEntry[16]));
                attestationData.setSignatureTechnician(formatNumber(logEntry[17]));
                attestationData.setAnalyserType(formatNumber(logEntry[18]));
                attestationData.setCustomerPhone(formatNumber(logEntry[19]));
                attestationData.setAmbientCo(formatNumber(logEntry[20]));
                attestationData.setDraught(formatNumber(logEntry[21]));
                attestationData.setCo(formatNumber(logEntry[22]));
                attestationData.setCo2Value(formatNumber(logEntry[23]));
                attestationData.setAmbientTemperature(formatNumber(logEntry[24]));
                attestationData.setFlueTemperature(formatNumber(logEntry[25]));
                attestationData.setRemarks(formatNumber(logEntry[26]));
                attestationData.setCoAmbient(formatNumber(logEntry[27]));

            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            // This layout needs at least 31 columns; a 32nd is read as coAmbient when present.
            if (logEntry == null || logEntry.length < 31) {
                return null; // ignore
            }

            try {
                // Columns 1 to 6 hold hour, minute, second, day, month and two-digit year as
                // separate integers.
                int recordNumber = Integer.parseInt(logEntry[0]);
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(logEntry[1]));
                cal.set(Calendar.MINUTE, Integer.parseInt(logEntry[2]));
                cal.set(Calendar.SECOND, Integer.parseInt(logEntry[3]));

                cal.set(Calendar.DATE, Integer.parseInt(logEntry[4]));
                cal.set(Calendar.MONTH, Math.max(0, Integer.parseInt(logEntry[5]) - 1));
                cal.set(Calendar.YEAR, Integer.parseInt(logEntry[6]) + 2000);

                // Column 15 plays the same double role as column 11 in the other layout: it is the
                // fuel index here and the type name just below.
                int number = Integer.parseInt(logEntry[15]);
                String numValue = logNameOptions != null && number < logNameOptions.size() ? logNameOptions.get(number) : noValue;

                int sourceIndex = findSourceIndex(logEntry[15], deviceController);

                attestationData = new AttestationData(recordNumber);
                attestationData.setDate(cal);
                attestationData.setFuel(numValue);
                attestationData.setCertType(sourceIndex);

                attestationData.setSerialNumber(formatNumber(logEntry[7], -273));
                attestationData.setCompanyName(formatNumber(logEntry[8], -273));

                // Only logs column 8 together with the coAmbient value as it stands at this point;
                // the record is not changed.
                Logger.debug("KaneDeviceResult", formatNumber(logEntry[8] + " " + attestationData.getCoAmbient()));

                attestationData.setEfficiencyValue(formatNumber(logEntry[9], -273));
                attestationData.setNotes(formatNumber(logEntry[10]));
                attestationData.setAmbientTemp(formatNumber(logEntry[11]));
                attestationData.setFlueTemp(formatNumber(logEntry[12]));
                attestationData.setCo2(formatNumber(logEntry[13]));
                attestationData.setFlueLoss(formatNumber(logEntry[14]));
                attestationData.setCustomerAddress(formatNumber(logEntry[16]));
                attestationData.setOxygen(formatNumber(logEntry[17]));
                attestationData.setPressure(formatNumber(logEntry[18]));
                attestationData.setFuelType(formatNumber(logEntry[19]));
                attestationData.setOxygenValue(formatNumber(logEntry[20]));
                attestationData.setSignatureTechnician(formatNumber(logEntry[21]));
                attestationData.setAnalyserType(formatNumber(logEntry[22]));
                attestationData.setCustomerPhone(formatNumber(logEntry[23]));
                attestationData.setAmbientCo(formatNumber(logEntry[24]));
                attestationData.setDraught(formatNumber(logEntry[25]));
                attestationData.setCo(formatNumber(logEntry[26]));
                attestationData.setCo2Value(formatNumber(logEntry[27]));
                attestationData.setAmbientTemperature(formatNumber(logEntry[28]));
                attestationData.setFlueTemperature(formatNumber(logEntry[29]));
                attestationData.setRemarks(formatNumber(logEntry[30]));

                // optional extra column
                if (logEntry.length > 31)
                    attestationData.setCoAmbient(formatNumber(logEntry[31]));
                Logger.debug("DI", "#" + attestationData.getLogNumber() + " -> Fuel: " + attestationData.getFuel() + "  " + TextHelper.formatTime(attestationData.getDate().getTimeInMillis()) + "  CO2: + " + attestationData.getCo2() + "  AmbCO: " + attestationData.getAmbientCo() + "  Tirage: " + attestationData.getDraught());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return attestationData;
    }

    /**
     * Moves each selected record's index into selectedIndices and clears its flag, then sends
     * message 21 with deviceIndex. Afterwards getSelectedEntries returns an empty list until
     * something selects again.
     */
    public void selectPendingEntries(int deviceIndex) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).isSelected()) {
                selectedIndices.add(i);
                entries.get(i).setSelected(false);
            }
        }

        handler.obtainMessage(21, deviceIndex, 0).sendToTarget();
    }


    /**
     * The calling thread waits on f.get() until generatePdf has returned. A rejected submit
     * returns at once, and any cancellation, interrupt or task exception is swallowed, so the
     * caller gets no sign of failure apart from message 25 sent by generatePdf itself.
     */
    public void submitPdfGeneration(final AttestationData attestation, final DeviceSession deviceController) {
        Runnable r = () -> generatePdf(attestation, deviceController);
        Future f;

        try {
            f = executor.submit(r);
        } catch (RejectedExecutionException e) {
            return;
        }

        try {
            f.get();
        } catch (CancellationException | InterruptedException | ExecutionException e) {
        }
    }

    public void downloadLogs(DeviceSession deviceData) {
            // The download column is the first device record whose getDecimals equals
            // getFuelValue. If none matches, a toast is shown and the list is left untouched.
            SparseArray<ColumnSpec> deviceEntries = deviceData.getDeviceRecords();
            int offset = -1;
            for (int j = 0; j < deviceEntries.size(); j++) {
                int d_z = deviceEntries.get(j).getDecimals();

                if (d_z == deviceData.getFuelValue()) {
                    offset = j;
                    break;
                }
            }

            if (offset >= 0) {
                // Cleared before the download, so any non-zero result leaves the list empty and
                // needsRefresh then returns true.
                clearEntries();

                // Code 0 means log lines are ready in getLogLines. Codes 1 and 2 are a timeout, 3
                // a size mismatch, 4 nothing to fetch, and 5 not connected. Any other code does
                // nothing more and sends no stop broadcast.
                int parserResult = DeviceSession.downloadLogsPrimary(deviceData, offset, false);

                switch (parserResult) {
                    default:
                        break;
                    case 1:
                    case 2:
                        // Each failure branch follows the same order: a status broadcast, then a
                        // toast on the main thread or a 1.5 s pause elsewhere, then the stop
                        // broadcast.
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_timeout));
                        if (ThreadCheck.isOnMainThread()) {
                            UiMessages.showToast(R.string.message_log_timeout);
                        } else {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();

                        break;
                    case 3:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.message_log_size_mismatch));
                        if (ThreadCheck.isOnMainThread()) {
                            UiMessages.showToast(R.string.message_log_size_mismatch);
                        } else {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                    case 4:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.dialog_download_nothing_to_get));
                        if (ThreadCheck.isOnMainThread()) {
                            UiMessages.showToast(R.string.dialog_download_nothing_to_get);
                        } else {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;

                    case 5:
                        LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(null, KaneApp.appContext.getString(R.string.dialog_download_not_connected));
                        if (ThreadCheck.isOnMainThread()) {
                            UiMessages.showToast(R.string.dialog_download_not_connected);
                        } else {
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                    case 0:
                            // Lines that parse to null are skipped, so the list can hold fewer
                            // records than the device returned lines.
                            for (int j = 0; j < deviceData.getLogLines().size(); j++) {
                                final String rawData = (String) deviceData.getLogLines().get(j);
                                Logger.debug("DI", "Raw: " + rawData);

                                AttestationData entry = parseLogEntry(deviceData, rawData, "");

                                if (entry != null) {
                                    addEntry(entry);
                                }
                            }

                            // Message 21 carries the device id here, whereas selectPendingEntries
                            // passes the index it is given.
                            handler.obtainMessage(21, deviceData.getDeviceId(), 0).sendToTarget();
                            String msg = KaneApp.appContext.getString(R.string.message_pick_log_to_build_cert);
                            // The prompt is broadcast with a button and then, as with the
                            // failures, shown as a toast or followed by a 1.5 s pause before the
                            // stop broadcast.
                            LogDownloadDialogFragment.WorkerIntentService.broadcastStatusWithButton(null, msg, false);
                            if (ThreadCheck.isOnMainThread()) {
                                UiMessages.showToastText(msg);
                            } else {
                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException ignored) {
                                }
                            }
                            LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
                        break;
                }
            } else {
                UiMessages.showToast(R.string.message_cant_find_logs_attestation);
            }
    }



    /**
     * Returns the live list, not a copy, so changes made by a caller, including selection flags,
     * act directly on this manager's records.
     */
    public List<AttestationData> getEntries() {
        return entries;
    }

    /**
     * Builds a new list on each call holding the same record objects whose selected flag is set,
     * in list order.
     */
    public List<AttestationData> getSelectedEntries() {
        List<AttestationData> output = new ArrayList<>();
        if (entries.size() == 0) {
            return output;
        }

        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).isSelected()) {
                output.add(entries.get(i));
            }
        }

        return output;
    }

    /**
     * i is in seconds. With i = 30 the limit is 30000 ms: a record added 20 s ago gives false, and
     * one added 30 s or more ago gives true. An empty list, or no record ever added, is always
     * stale.
     */
    public boolean isStale(double i) {
        double ms = i * 1000;
        return entries.size() == 0 || (lastAddTime == 0) || (Calendar.getInstance().getTimeInMillis() - lastAddTime) >= ms;
    }

    /**
     * An empty list returns true without asking the device. Otherwise it finds the same column as
     * downloadLogs and returns true when the device's log count for it differs from the list size.
     * It returns false when no column matches.
     */
    public boolean needsRefresh(DeviceSession deviceData) {
        if (entries.size() == 0) {
            // assume need refresh
            return true;
        }

        int offset = -1;

        SparseArray<ColumnSpec> deviceEntries = deviceData.getDeviceRecords();
        for (int j = 0; j < deviceEntries.size(); j++) {
            int d_z = deviceEntries.get(j).getDecimals();

            if (d_z == deviceData.getFuelValue()) {
                offset = j;
                break;
            }
        }

        if (offset >= 0) {
            int entryCount = DeviceSession.readLogCountFor(deviceData, offset);

            return (entries.size() != entryCount);
        }

        return false;
    }

    /**
     * Takes effect only for later submitPdfGeneration calls; a task already submitted stays on the
     * old executor.
     */
    public void setExecutor(ExecutorService executorService) {
        this.executor = executorService;
    }

    /**
     * Opens the log download dialog for the current device only when the activity is alive, the
     * session is non-null, tempTitle is at least -1 and the fuel value is positive. tempTitle is
     * not used beyond that check.
     */
    public void showDownloadDialog(DeviceSession deviceController, int tempTitle) {
        FragmentActivity parentActivity = activityRef.get();

        if (parentActivity != null && deviceController != null && tempTitle >= -1 && deviceController.getFuelValue() > 0) {
            BaseDialogFragment logDownloadDialogFragment = LogDownloadDialogFragment.newInstance(
                    DeviceTracker.INSTANCE.getCurrentDeviceIndex(),
                    deviceController.getFuelValue(),
                    20,
                    R.string.title_attestation_d_entretien,
                    null,
                    null);

            // The dialog is not shown on a finishing activity. The weak reference still resolves
            // here because parentActivity holds a strong reference to the same object.
            if (!activityRef.get().isFinishing()) {
                logDownloadDialogFragment.show(activityRef.get().getSupportFragmentManager(), "fragDIDownloader");
            }
        }
    }
}
