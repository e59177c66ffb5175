package com.pspdfkit.signature.signer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException;
import com.pspdfkit.internal.Modules;
import com.pspdfkit.signature.SigningException;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

/**
 * A class used for signing signature form fields. See {@link #sign(SigningParameters)} for more details.
 */
public abstract class FormFieldSigner {

    private String formFieldName;

    @Nullable
    public final String getFormFieldName() {
        return formFieldName;
    }

    /**
     * Creates the signing operation for the given params.
     *
     * @param params parameters required for signing
     * @return cold reactive source that runs the signing once subscribed. Errors are wrapped in
     * {@link SigningException}.
     * @throws InvalidPSPDFKitLicenseException if the license lacks the digital signature feature
     */
    @SuppressWarnings("unused")
    @NonNull
    public Completable sign(@NonNull final SigningParameters params) {
        // Runs before the reactive source is built, so a missing license throws from this call
        // itself rather than arriving as a stream error.
        checkLicense();

        return Completable.create(emitter -> signAndNotify(params, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Any exception from doSign reaches the emitter wrapped in SigningException, but only while
     * the emitter is not disposed; after disposal the error is dropped.
     */
    private void signAndNotify(final SigningParameters params, final CompletableEmitter emitter) throws Exception {
        try {
            doSign(new SigningContext(this, params, emitter));
        } catch (Exception ex) {
            if (!emitter.isDisposed()) {
                emitter.onError(new SigningException(ex));
            }
        }
    }

    void checkLicense() {
        if (!Modules.getLicenseFeatures().hasDigitalSignatures()) {
            throw new InvalidPSPDFKitLicenseException("Signing form fields requires digital signature feature in your license!");
        }
    }

    /**
     * Performs the signing for the given session. Does nothing by default.
     *
     * @param sigCtx signing context
     */
    protected void doSign(SigningSession sigCtx) {}

    /**
     * Declares no members; SigningContext is the implementation that sign passes to doSign.
     */
    protected interface SigningSession {}
}
