package com.pspdfkit.signature.signer;

import io.reactivex.d_2;

/**
 * Built by FormFieldSigner for one signing run and handed to doSign, bundling the signer, its
 * parameters and the emitter.
 */
public final class SigningContext implements FormFieldSigner.SigningSession {
    public final d_2 emitter;

    @SuppressWarnings("FieldCanBeLocal")
    public final FormFieldSigner signer;

    @SuppressWarnings("FieldCanBeLocal")
    public final SigningParameters params;

    public SigningContext(final FormFieldSigner signer, final SigningParameters params, final d_2 emitter) {
        this.signer = signer;
        this.params = params;
        this.emitter = emitter;
    }
}
