// Stand-in for PSPDFKit's internal com.pspdfkit.internal.Modules (proprietary SDK, not served):
// the signature registry and the licence features. There is no licence here, so no licensed
// feature is granted, and no signer is registered.
package com.pspdfkit.internal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Modules {

    public static final class SignatureManager {
        private final Map<String, Object> signers = new LinkedHashMap<>();

        /** The registered form field signers by name. */
        @SuppressWarnings("unchecked")
        public <S> Map<String, S> getSigners() {
            return (Map<String, S>) Collections.unmodifiableMap(signers);
        }
    }

    public static final class LicenseFeatures {
        public boolean hasDigitalSignatures() {
            return false;
        }
    }

    private static final SignatureManager SIGNATURE_MANAGER = new SignatureManager();
    private static final LicenseFeatures LICENSE_FEATURES = new LicenseFeatures();

    public static SignatureManager getSignatureManager() {
        return SIGNATURE_MANAGER;
    }

    public static LicenseFeatures getLicenseFeatures() {
        return LICENSE_FEATURES;
    }
}
