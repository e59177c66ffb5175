/*
 * Bundles the signer, its parameters and the emitter of the sign Completable into the session
 * object that doSign receives; the emitter lets signing code complete or fail the operation.
 */
package com.pspdfkit.signature.signer;

import io.reactivex.CompletableEmitter;

public final class SigningContext implements FormFieldSigner.SigningSession {
    public final CompletableEmitter emitter;

    @SuppressWarnings("FieldCanBeLocal")
    public final FormFieldSigner signer;

    @SuppressWarnings("FieldCanBeLocal")
    public final SigningParameters params;

    public SigningContext(final FormFieldSigner signer, final SigningParameters params, final CompletableEmitter emitter) {
        this.signer = signer;
        this.params = params;
        this.emitter = emitter;
    }
}
