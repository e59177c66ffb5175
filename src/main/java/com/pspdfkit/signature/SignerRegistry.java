package com.pspdfkit.signature;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.Modules;
import com.pspdfkit.signature.signer.FormFieldSigner;

import java.util.Map;

/**
 * Container for form field signers that are available in the current signing context.
 */
public final class SignerRegistry {

    /**
     * Returns a map containing available signers. Signers can be distinguished by keys.
     */
    @NonNull
    public static Map<String, FormFieldSigner> getSigners() {
        // Delegates to the shared signature manager on every call; keys are the names that tell
        // signers apart.
        return Modules.getSignatureManager().getSigners();
    }
}
