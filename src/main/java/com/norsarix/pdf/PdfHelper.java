package com.norsarix.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceController;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.R;
import com.norsarix.services.location.LocationReporter;
import com.norsarix.services.location.LocationTracker;
import com.norsarix.services.parts.GPSPack;
import com.norsarix.user.UserDetails;
import com.norsarix.util.Logger;
import com.pspdfkit.t.d.e_2;
import com.pspdfkit.t.d.f_2;
import com.pspdfkit.u.s;
import com.pspdfkit.ui.PdfActivity;
import com.pspdfkit.ui.g4;
import com.pspdfkit.v.c0;
import com.pspdfkit.v.l;
import com.pspdfkit.v.n0;
import com.pspdfkit.v.p0;
import com.pspdfkit.v.t;
import com.pspdfkit.v.v;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.j0.b;
import io.reactivex.j0.c_2;
import io.reactivex.s0.a;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for viewer intents, form checks, field writes and document metadata.
 */
public class PdfHelper {

    private final static String TAG = "f0";

    /**
     * The key must match the one LandlordFlowActivity.loadSpecialFields reads.
     */
    public static void putSpecialList(final Intent i, ArrayList<String> specialList) {

        i.putStringArrayListExtra("landlordSpecialList", specialList);
    }

    /**
     * Collects n0 form elements whose o() is null. If any exist, shows messageId (skipped when it
     * is 0); otherwise runs empty. Returns null without subscribing when the provider or
     * disposable is missing.
     */
    public static c_2 observeEmptyFields(final Activity activity, b compositeDisposable, c0 pdfFormProvider, final Runnable empty, final int messageId) {

        if(pdfFormProvider == null) {
            Logger.warning(TAG, "Missing PDF provider");
            return null;
        }
        else if(compositeDisposable == null) {
            Logger.warning(TAG, "Missing composite disposable");
            return null;
        }

        final c_2 d = pdfFormProvider.getFormElementsAsync()
                .w(Observable::fromIterable)
                .filter(f -> f instanceof n0)
                .cast(n0.class)
                .filter(f -> f.o() == null)
                .toList()
                .L(a.c())
                .E(AndroidSchedulers.a())
                .J(empty1 -> {

                    // empty runs only when the filtered list has no elements; a non-empty list
                    // only shows the message.
                    if(empty1.size() > 0) {
                        if(messageId != 0) {
                            UiMessages.showSnackbarInView(activity.getWindow().getDecorView(), messageId);
                        }
                    }
                    else {
                        empty.run();
                    }

                }, Throwable::printStackTrace);

        // Tied to compositeDisposable so disposing it also cancels this subscription.
        compositeDisposable.c(d);

        return d;
    }

    /**
     * Every intent built here shares this one viewer configuration, using the activity_pdf_flow
     * layout.
     */
    public static com.pspdfkit.t.d.c_2 buildViewerConfig(androidx.fragment.app.d_2 fragmentActivity) {

        com.pspdfkit.t.d.c_2.a builder = new com.pspdfkit.t.d.c_2.a(fragmentActivity);

        builder.p(R.layout.activity_pdf_flow);
        builder.c();
        builder.d();
        builder.e();
        builder.f();
        builder.g();
        builder.h();
        builder.i();
        builder.j();
        builder.k();
        builder.l();
        builder.m();
        builder.n();
        builder.o();

        // The viewer starts with its interface hidden and no thumbnail bar.
        builder.y(f_2.USER_INTERFACE_VIEW_MODE_HIDDEN);

        builder.u(com.pspdfkit.t.l.a.a());
        builder.x(e_2.THUMBNAIL_BAR_MODE_NONE);
        builder.w(com.pspdfkit.t.f.a.UNLOCKED);
        builder.A(com.pspdfkit.t.m.b.SAVE_IF_SELECTED);

        builder.z(true);
        builder.q(com.pspdfkit.t.g.b.SINGLE);
        builder.C(true);

        builder.D(true);

        return builder.a();
    }

    /**
     * kaneDevice is added only with a controller, and flowPackage only for a non-empty list, so
     * receivers must treat both as optional.
     */
    public static Intent createDocumentIntent(Uri uri, final androidx.fragment.app.d_2 fragmentActivity,
                                Class<? extends PdfActivity> pdfActivity,
                                final DeviceController controller, ArrayList<FlowPackage> flowPackages) {

        final com.pspdfkit.t.d.c_2 configuration = buildViewerConfig(fragmentActivity);
        g4 builder = g4.i(fragmentActivity, uri).g(configuration);
        builder.e(pdfActivity);

        final Intent intent = builder.f();

        if(controller != null) {
            intent.putExtra("kaneDevice", controller.getDeviceId());
        }

        if(flowPackages != null && flowPackages.size() > 0) {
            intent.putParcelableArrayListExtra("flowPackage", flowPackages);
        }

        return intent;
    }

    /**
     * Same as createDocumentIntent plus optional extras. exception, exceptionString and sArray
     * must be non-null; empty ones are not added.
     */
    public static Intent createDocumentIntentWithException(Uri uri, final androidx.fragment.app.d_2 fragmentActivity,
            Class<? extends PdfActivity> pdfActivity, final DeviceController controller, ArrayList<FlowPackage> flowPackages, String exception, String exceptionString, ArrayList<String> sArray) {
        // Keep the shared extras in step with createDocumentIntent.
        final com.pspdfkit.t.d.c_2 configuration = buildViewerConfig(fragmentActivity);

        g4 builder = g4.i(fragmentActivity, uri).g(configuration);
        builder.e(pdfActivity);

        final Intent intent = builder.f();

        if(controller != null) {
            intent.putExtra("kaneDevice", controller.getDeviceId());
        }

        if(flowPackages != null && flowPackages.size() > 0) {
            intent.putParcelableArrayListExtra("flowPackage", flowPackages);
        }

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
     * Returns the first file matching filename by i.a.a.a.d_2.r, or null when none does. files
     * must not be null.
     */
    public static File findFileByName(File[] files, String filename) {

        for(int i = 0; i < files.length; i++) {
            if(i.a.a.a.d_2.r(files[i].getName(), filename)) {
                return files[i];
            }
        }

        return null;
    }

    /**
     * Like observeEmptyFields, but only n0 elements whose f() is in fields count. Names compare
     * case-insensitively; for example "Name" in fields matches an element named "NAME". fields
     * must be non-null.
     */
    public static c_2 observeFieldsByName(final Activity activity, b compositeDisposable,
                                         c0 pdfFormProvider, final Runnable notEmpty,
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

        // Lowercased once so contains() can compare case-insensitively. Both sides use the default
        // locale, so they stay consistent.
        List<String> lowerFields = new ArrayList<>();

        for(int i = 0; i < fields.size(); i++) {
            lowerFields.add(fields.get(i).toLowerCase());
        }

        final c_2 d = pdfFormProvider.getFormElementsAsync()
                .w(Observable::fromIterable)
                .filter(f -> f instanceof n0)
                .cast(n0.class)
                .filter(f -> f.o() == null && lowerFields.contains(f.f().toLowerCase()))
                .toList()
                .L(a.c())
                .E(AndroidSchedulers.a())
                .J(notEmpty1 -> {

                    // notEmpty runs only when none of the named elements passes the filter.
                    if (notEmpty1.size() > 0) {
                        if (messageId != 0) {
                            UiMessages.showSnackbarInView(activity.getWindow().getDecorView(), messageId);
                        }
                    } else {
                        notEmpty.run();
                    }

                }, Throwable::printStackTrace);

        compositeDisposable.c(d);

        return d;
    }

    /**
     * With useActivity false, showDocument gets no configuration, and pdfActivity, the controller
     * and flowPackages are ignored.
     */
    public static void openDocument(Uri uri, boolean useActivity, androidx.fragment.app.d_2 fragmentActivity,
            Class<? extends PdfActivity> pdfActivity, DeviceController locationListener, ArrayList<FlowPackage> flowPackages) {

        if(useActivity) {
            fragmentActivity.startActivity(createDocumentIntent(uri, fragmentActivity, pdfActivity,
                    locationListener, flowPackages));
        }
        else {
            PdfActivity.showDocument(fragmentActivity, uri, null);
        }
    }


    /**
     * Logs the type and each element of the field with this fully qualified name. A missing field
     * logs nothing.
     */
    public static void logFieldInfo(c0 pdfFormProvider, String key) {

        if(pdfFormProvider == null) {
            Logger.warning(TAG, "Missing PDF provider");
            return;
        }

        if (key == null || key.length() == 0) {
            Logger.warning(TAG, "Missing name");
            return;
        }

        v field = pdfFormProvider.getFormFieldWithFullyQualifiedName(key);

        if (field != null) {
            //Get the type
            Logger.debug(TAG, "Field type: " + field.r().toString());

            for (t f : field.n()) {
                Logger.debug(TAG, "FormField: " + field.q() + " :: FormElement: " + f.f());
            }
        }
    }

    /**
     * Sets the checkbox and its colour. Its annotation is added to annotations (which may be null)
     * so the caller can refresh it. A missing field or one of another type is only logged.
     */
    public static void setCheckboxField(Context context, c0 pdfFormProvider, List<com.pspdfkit.r.c_2> annotations, String fieldName, boolean value) {

        if(pdfFormProvider == null) {
            Logger.debug(TAG, "Missing PDF provider");
            return;
        }

        Logger.debug("fieldName", fieldName);

        if (fieldName == null || fieldName.length() == 0) {
            Logger.debug(TAG, "Missing name");
            return;
        }

        final v checkboxField = pdfFormProvider.getFormFieldWithFullyQualifiedName(fieldName);

        if (checkboxField != null && checkboxField.r() == com.pspdfkit.v.f0.CHECKBOX) {
            // The cast is guarded by the CHECKBOX type check above.
            final l checkBoxElement = (l) checkboxField.m();
            checkBoxElement.c().n0(androidx.core.content.a.d(context, R.color.pdf_text));

            if(value) {
                checkBoxElement.p();
            }
            else {
                checkBoxElement.n();
            }

            //also refresh the annotations
            if(annotations != null) {
                annotations.add(checkBoxElement.c());
            }
        }
        else {
            Logger.debug(TAG, "Missing field (" + fieldName + ")");
        }
    }

    /**
     * Appends with a single space. For example, current "Ann" plus value "Lee" gives "Ann Lee"; a
     * null or empty current value gives just "Lee". A missing field or one that is not TEXT is
     * only logged.
     */
    public static void appendToTextField(Context context, c0 pdfFormProvider, List<com.pspdfkit.r.c_2> annotations, String fieldName, String value) {

        if(pdfFormProvider == null) {
            Logger.debug(TAG, "Missing PDF provider");
            return;
        }

        if (fieldName == null || fieldName.length() == 0) {
            Logger.debug(TAG, "Missing name");
            return;
        }

        final v textFormField = pdfFormProvider.getFormFieldWithFullyQualifiedName(fieldName);

        if (textFormField != null && textFormField.r() == com.pspdfkit.v.f0.TEXT) {
            final p0 field = ((p0) textFormField.m());
            field.c().n0(androidx.core.content.a.d(context, R.color.pdf_text));

            if(field.s() != null && field.s().length() > 0) {
                field.x(field.s() + " " + value);
            }
            else {
                field.x(value);
            }

            //also refresh the annotations
            if(annotations != null) {
                annotations.add(field.c());
            }
        }
        else {
            Logger.debug(TAG, "Missing field (" + fieldName + ")");
        }
    }

    /**
     * Writes author, creator, optional title and a GPS entry only when there is no non-empty GPS
     * entry, so existing metadata is not overwritten. Returns whether it wrote them.
     */
    public static boolean ensureGpsMetadata(final com.pspdfkit.u.y.a dmp, String title) {

        s metadata = dmp.get("GPS");

        final boolean missingMetaData = metadata == null || metadata.f() == null || metadata.f().length() == 0;

        if(missingMetaData) {

            dmp.setAuthor(UserDetails.INSTANCE.userName);
            dmp.setCreator(KaneApp.appContext.getString(R.string.app_name));

            if(!com.google.android.gms.common.util.o.a(title)) {
                dmp.setTitle(title);
            }

            if (LocationReporter.getLastLocation() != null) {

                // A spoofed location is recorded as a message instead of coordinates.
                if(LocationReporter.isLocationSpoofed()) {
                    dmp.set("GPS", new s(KaneApp.appContext.getString(R.string.message_location_likely_spoofed)));
                }
                else {
                    // getGpsPack() is dereferenced unchecked, so it must be non-null whenever a
                    // last location exists.
                    GPSPack p = LocationTracker.getGpsPack();
                    dmp.set("GPS", new s(p.getLocation().toString()));
                }
            }
            else {
                dmp.set("GPS", new s(KaneApp.appContext.getString(R.string.label_printout_details_no_gps_available)));
            }
        }

        return missingMetaData;
    }
}
