/*
 * Static helpers for the PDF viewing flow. They build a locked-down PdfActivity configuration and
 * launch intents that carry device and flow extras. Two Rx pipelines check whether signature
 * fields are still unsigned before running a callback. Other helpers write values into checkbox
 * and text form fields and stamp author, creator, title and a GPS entry into document metadata.
 * Both intent builders share buildViewerConfig, and both field checks share showFormLoadError for
 * failures. The form-writing helpers hand changed annotations back through the caller's list
 * instead of refreshing the view themselves.
 */
package com.norsarix.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.services.location.LocationReporter;
import com.norsarix.services.location.LocationTracker;
import com.norsarix.services.parts.GPSPack;
import com.norsarix.user.UserDetails;
import com.norsarix.util.Logger;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.configuration.activity.ThumbnailBarMode;
import com.pspdfkit.configuration.activity.UserInterfaceViewMode;
import com.pspdfkit.document.PdfValue;
import com.pspdfkit.ui.PdfActivity;
import com.pspdfkit.ui.PdfActivityIntentBuilder;
import com.pspdfkit.forms.FormProvider;
import com.pspdfkit.forms.CheckBoxFormElement;
import com.pspdfkit.forms.SignatureFormElement;
import com.pspdfkit.forms.TextFormElement;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.forms.FormField;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfHelper {

    private final static String TAG = "f0";

    /**
     * Stores the list under "landlordSpecialList", the key LandlordFlowActivity reads to choose
     * which fields trigger device inserts.
     */
    public static void putSpecialList(final Intent i, ArrayList<String> specialList) {

        i.putStringArrayListExtra("landlordSpecialList", specialList);
    }

    /**
     * Collects signature form elements that are not signed yet. If any exist, shows messageId (skipped when it
     * is 0); otherwise runs empty. Returns null without subscribing when the provider or
     * disposable is missing.
     */
    public static Disposable observeEmptyFields(final Activity activity, CompositeDisposable compositeDisposable, FormProvider pdfFormProvider, final Runnable empty, final int messageId) {

        // Both checks come before subscribing, so no subscription is made that the composite could
        // not later dispose.
        if(pdfFormProvider == null) {
            Logger.warning(TAG, "Missing PDF provider");
            return null;
        }
        else if(compositeDisposable == null) {
            Logger.warning(TAG, "Missing composite disposable");
            return null;
        }

        // Elements load on an io thread and the result arrives on the main thread, where the
        // snackbar and the caller's Runnable run. Only signature elements with no overlapping
        // signature pass the filters, and toList emits one list even when nothing passes.
        final Disposable d = pdfFormProvider.getFormElementsAsync()
                .flatMapObservable(Observable::fromIterable)
                .filter(f -> f instanceof SignatureFormElement)
                .cast(SignatureFormElement.class)
                .filter(f -> f.getOverlappingSignature() == null)
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(empty1 -> {

                    // Example: two unsigned signature elements give a list of size 2, so the
                    // message shows and empty is not run; with none, the list is empty and empty
                    // runs.
                    if(empty1.size() > 0) {
                        if(messageId != 0) {
                            UiMessages.showSnackbarInView(activity.getWindow().getDecorView(), messageId);
                        }
                    }
                    else {
                        empty.run();
                    }

                }, throwable -> showFormLoadError(activity, throwable));

        // Adding the subscription to the composite lets its owner cancel a pending load by
        // disposing the composite.
        compositeDisposable.add(d);

        return d;
    }

    /**
     * Logs a failed read of the form elements and tells the user that something went wrong.
     */
    private static void showFormLoadError(Activity activity, Throwable throwable) {
        Logger.warning(TAG, "Failed to load form elements: " + throwable);
        UiMessages.showSnackbarInView(activity.getWindow().getDecorView(), R.string.message_error_unknown);
    }

    public static PdfActivityConfiguration buildViewerConfig(androidx.fragment.app.FragmentActivity fragmentActivity) {

        // Builds on the fragment activity's context; every setting below goes into this one
        // builder before build().
        PdfActivityConfiguration.Builder builder = new PdfActivityConfiguration.Builder(fragmentActivity);

        // Uses the app's own layout, then switches off editing, lists, search, printing, sharing,
        // thumbnails and overlays, leaving a bare page view.
        builder.layout(R.layout.activity_pdf_flow);
        builder.disableAnnotationEditing();
        builder.disableAnnotationList();
        builder.disableBookmarkEditing();
        builder.disableBookmarkList();
        builder.disableDocumentEditor();
        builder.disableDocumentInfoView();
        builder.disableOutline();
        builder.disablePrinting();
        builder.disableSearch();
        builder.disableShare();
        builder.disableThumbnailGrid();
        builder.hideDocumentTitleOverlay();
        builder.hidePageNumberOverlay();

        // The viewer UI starts hidden; together with immersive mode below, the page fills the
        // screen.
        builder.setUserInterfaceViewMode(UserInterfaceViewMode.USER_INTERFACE_VIEW_MODE_HIDDEN);

        builder.setEnabledShareFeatures(com.pspdfkit.configuration.sharing.ShareFeatures.none());
        builder.setThumbnailBarMode(ThumbnailBarMode.THUMBNAIL_BAR_MODE_NONE);
        // Signing stays possible: the signature picker follows device rotation, and the sign-here
        // overlay is shown below.
        builder.setSignaturePickerOrientation(com.pspdfkit.configuration.forms.SignaturePickerOrientation.UNLOCKED);
        builder.signatureSavingStrategy(com.pspdfkit.configuration.signatures.SignatureSavingStrategy.SAVE_IF_SELECTED);

        builder.showSignHereOverlay(true);
        builder.layoutMode(com.pspdfkit.configuration.page.PageLayoutMode.SINGLE);
        builder.textSelectionEnabled(true);

        builder.useImmersiveMode(true);

        return builder.build();
    }

    public static Intent createDocumentIntent(Uri uri, final androidx.fragment.app.FragmentActivity fragmentActivity,
                                Class<? extends PdfActivity> pdfActivity,
                                final DeviceSession controller, ArrayList<FlowPackage> flowPackages) {

        // The configuration and the target activity class go into the intent built by the library;
        // the app's extras are added afterwards.
        final PdfActivityConfiguration configuration = buildViewerConfig(fragmentActivity);
        PdfActivityIntentBuilder builder = PdfActivityIntentBuilder.fromUri(fragmentActivity, uri).configuration(configuration);
        builder.activityClass(pdfActivity);

        final Intent intent = builder.build();

        // The device id goes under "kaneDevice" only when a session is given, and the flow list
        // goes under "flowPackage" only when it has at least one item, so the receiver must treat
        // both as optional.
        if(controller != null) {
            intent.putExtra("kaneDevice", controller.getDeviceId());
        }

        if(flowPackages != null && flowPackages.size() > 0) {
            intent.putParcelableArrayListExtra("flowPackage", flowPackages);
        }

        return intent;
    }

    public static Intent createDocumentIntentWithException(Uri uri, final androidx.fragment.app.FragmentActivity fragmentActivity,
            Class<? extends PdfActivity> pdfActivity, final DeviceSession controller, ArrayList<FlowPackage> flowPackages, String exception, String exceptionString, ArrayList<String> sArray) {
        final PdfActivityConfiguration configuration = buildViewerConfig(fragmentActivity);

        PdfActivityIntentBuilder builder = PdfActivityIntentBuilder.fromUri(fragmentActivity, uri).configuration(configuration);
        builder.activityClass(pdfActivity);

        final Intent intent = builder.build();

        if(controller != null) {
            intent.putExtra("kaneDevice", controller.getDeviceId());
        }

        if(flowPackages != null && flowPackages.size() > 0) {
            intent.putParcelableArrayListExtra("flowPackage", flowPackages);
        }

        // exception, exceptionString and sArray must be non-null here; an empty string or list
        // just leaves its extra out, so exception "" with one signature name adds only
        // "signatures".
        if(exception.length() > 0) {
            intent.putExtra("exception", exception);
        }

        if(sArray.size() > 0) {
            intent.putStringArrayListExtra("signatures", sArray);
        }

        if(exceptionString.length() > 0) {
            intent.putExtra("exceptionText", exceptionString);
        }

        return intent;
    }

    /**
     * Returns the first file whose name starts with filename, or null when none does. files
     * must not be null.
     */
    public static File findFileByName(File[] files, String filename) {

        // Array order decides which match wins: with a1.pdf before a2.pdf and the prefix "a",
        // a1.pdf is returned.
        for(int i = 0; i < files.length; i++) {
            if(org.apache.commons.lang3.StringUtils.startsWith(files[i].getName(), filename)) {
                return files[i];
            }
        }

        return null;
    }

    /**
     * Like observeEmptyFields, but only signature elements whose name is in fields count. Names compare
     * case-insensitively; for example "Name" in fields matches an element named "NAME". fields
     * must be non-null.
     */
    public static Disposable observeFieldsByName(final Activity activity, CompositeDisposable compositeDisposable,
                                         FormProvider pdfFormProvider, final Runnable notEmpty,
                                         final int messageId,
                                         final List<String> fields) {

        if(pdfFormProvider == null) {
            Logger.warning(TAG, "Missing PDF provider");
            return null;
        }
        else if(compositeDisposable == null) {
            Logger.warning(TAG, "Missing composite disposable");
            return null;
        }

        // Lower-casing the names once into a new list makes the check case-insensitive and leaves
        // the caller's list unchanged.
        List<String> lowerFields = new ArrayList<>();

        for(int i = 0; i < fields.size(); i++) {
            lowerFields.add(fields.get(i).toLowerCase());
        }

        final Disposable d = pdfFormProvider.getFormElementsAsync()
                .flatMapObservable(Observable::fromIterable)
                .filter(f -> f instanceof SignatureFormElement)
                .cast(SignatureFormElement.class)
                .filter(f -> f.getOverlappingSignature() == null && lowerFields.contains(f.getName().toLowerCase()))
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notEmpty1 -> {

                    // notEmpty runs only when none of the named signature fields is still
                    // unsigned.
                    if (notEmpty1.size() > 0) {
                        if (messageId != 0) {
                            UiMessages.showSnackbarInView(activity.getWindow().getDecorView(), messageId);
                        }
                    } else {
                        notEmpty.run();
                    }

                }, throwable -> showFormLoadError(activity, throwable));

        compositeDisposable.add(d);

        return d;
    }

    public static void openDocument(Uri uri, boolean useActivity, androidx.fragment.app.FragmentActivity fragmentActivity,
            Class<? extends PdfActivity> pdfActivity, DeviceSession locationListener, ArrayList<FlowPackage> flowPackages) {

        // useActivity chooses between the configured activity with device and flow extras and the
        // library's default viewer, which gets no configuration and no extras.
        if(useActivity) {
            fragmentActivity.startActivity(createDocumentIntent(uri, fragmentActivity, pdfActivity,
                    locationListener, flowPackages));
        }
        else {
            PdfActivity.showDocument(fragmentActivity, uri, null);
        }
    }


    public static void logFieldInfo(FormProvider pdfFormProvider, String key) {

        if(pdfFormProvider == null) {
            Logger.warning(TAG, "Missing PDF provider");
            return;
        }

        if (key == null || key.length() == 0) {
            Logger.warning(TAG, "Missing name");
            return;
        }

        // Looks the field up by its fully qualified name and only logs its type and the names of
        // its elements; the form is not changed.
        FormField field = pdfFormProvider.getFormFieldWithFullyQualifiedName(key);

        if (field != null) {
            //Get the type
            Logger.debug(TAG, "Field type: " + field.getType().toString());

            for (FormElement f : field.getFormElements()) {
                Logger.debug(TAG, "FormField: " + field.getName() + " :: FormElement: " + f.getName());
            }
        }
    }

    public static void setCheckboxField(Context context, FormProvider pdfFormProvider, List<com.pspdfkit.annotations.Annotation> annotations, String fieldName, boolean value) {

        if(pdfFormProvider == null) {
            Logger.debug(TAG, "Missing PDF provider");
            return;
        }

        Logger.debug("fieldName", fieldName);

        if (fieldName == null || fieldName.length() == 0) {
            Logger.debug(TAG, "Missing name");
            return;
        }

        final FormField checkboxField = pdfFormProvider.getFormFieldWithFullyQualifiedName(fieldName);

        // Only an existing checkbox field is changed; an unknown name or a field of another type
        // goes to the debug log below. The annotation gets the app's text colour before the
        // selection changes.
        if (checkboxField != null && checkboxField.getType() == com.pspdfkit.forms.FormType.CHECKBOX) {
            final CheckBoxFormElement checkBoxElement = (CheckBoxFormElement) checkboxField.getFormElement();
            checkBoxElement.getAnnotation().setColor(androidx.core.content.ContextCompat.getColor(context, R.color.pdf_text));

            if(value) {
                checkBoxElement.select();
            }
            else {
                checkBoxElement.deselect();
            }

            //also refresh the annotations
            if(annotations != null) {
                // The changed annotation goes into the caller's list so the caller can refresh it
                // on screen; a null list skips this.
                annotations.add(checkBoxElement.getAnnotation());
            }
        }
        else {
            Logger.debug(TAG, "Missing field (" + fieldName + ")");
        }
    }

    public static void appendToTextField(Context context, FormProvider pdfFormProvider, List<com.pspdfkit.annotations.Annotation> annotations, String fieldName, String value) {

        if(pdfFormProvider == null) {
            Logger.debug(TAG, "Missing PDF provider");
            return;
        }

        if (fieldName == null || fieldName.length() == 0) {
            Logger.debug(TAG, "Missing name");
            return;
        }

        final FormField textFormField = pdfFormProvider.getFormFieldWithFullyQualifiedName(fieldName);

        if (textFormField != null && textFormField.getType() == com.pspdfkit.forms.FormType.TEXT) {
            final TextFormElement field = ((TextFormElement) textFormField.getFormElement());
            field.getAnnotation().setColor(androidx.core.content.ContextCompat.getColor(context, R.color.pdf_text));

            // Existing text is kept and value is appended after one space, so "Flat 2" plus "Rear"
            // becomes "Flat 2 Rear"; null or empty text is replaced by value.
            if(field.getText() != null && field.getText().length() > 0) {
                field.setText(field.getText() + " " + value);
            }
            else {
                field.setText(value);
            }

            //also refresh the annotations
            if(annotations != null) {
                annotations.add(field.getAnnotation());
            }
        }
        else {
            Logger.debug(TAG, "Missing field (" + fieldName + ")");
        }
    }

    public static boolean ensureGpsMetadata(final com.pspdfkit.document.metadata.DocumentPdfMetadata dmp, String title) {

        // The GPS entry decides everything: when it already holds text, nothing is written and
        // false is returned, so earlier metadata is kept.
        PdfValue metadata = dmp.get("GPS");

        final boolean missingMetaData = metadata == null || metadata.getString() == null || metadata.getString().length() == 0;

        if(missingMetaData) {

            dmp.setAuthor(UserDetails.INSTANCE.userName);
            dmp.setCreator(KaneApp.appContext.getString(R.string.app_name));

            if(!com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(title)) {
                dmp.setTitle(title);
            }

            // Three outcomes: no last location gives the no-GPS label, an unreliable location
            // gives the spoofing message, and otherwise the tracker pack's location as text, or
            // the no-GPS label when it has none.
            if (LocationReporter.getLastLocation() != null) {

                if(!LocationReporter.isReliable()) {
                    dmp.set("GPS", new PdfValue(KaneApp.appContext.getString(R.string.message_location_likely_spoofed)));
                }
                else {
                    // With GPS tagging off the pack holds no location, and no GPS is recorded.
                    GPSPack p = LocationTracker.getGpsPack();
                    dmp.set("GPS", new PdfValue(p.getLocation() != null ? p.getLocation().toString()
                            : KaneApp.appContext.getString(R.string.label_printout_details_no_gps_available)));
                }
            }
            else {
                dmp.set("GPS", new PdfValue(KaneApp.appContext.getString(R.string.label_printout_details_no_gps_available)));
            }
        }

        // True means this call has just filled in the metadata.
        return missingMetaData;
    }
}
