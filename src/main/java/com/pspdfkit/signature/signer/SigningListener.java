package com.pspdfkit.signature.signer;

/**
 * SigningResult declares no members, so listeners receive it as an opaque marker.
 */
public interface SigningListener {
    interface SigningResult {}

    /**
     * Called when signing can start.
     */
    void onSessionReady(SigningResult result);

    /**
     * Called when an error occurs and signing cannot continue.
     */
    void onSigningError(String message);
}
