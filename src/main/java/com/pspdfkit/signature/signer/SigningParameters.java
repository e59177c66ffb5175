/*
 * Holds the inputs of one signing operation: the form field and the output stream are required,
 * and the rest is optional. Instances come only from Builder, which checks the required values
 * when it is created and collects optional values through chained setters. Biometric data and
 * custom signature contents from a DataSigner exclude each other: the setter rejects the pair
 * early, and the constructor checks it again for the values that build() passes.
 */
package com.pspdfkit.signature.signer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.forms.SignatureFormField;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.signature.BiometricSignatureData;
import com.pspdfkit.signature.SignatureAppearance;
import com.pspdfkit.signature.SignatureOptions;
import com.pspdfkit.signature.crypto.DataSigner;

import java.io.OutputStream;

public class SigningParameters {

    @NonNull
    public final SignatureFormField formField;

    @NonNull
    public final OutputStream destination;

    @Nullable
    public final BiometricSignatureData biometricData;

    @Nullable
    public final SignatureAppearance appearance;

    @Nullable
    public final SignatureOptions options;

    /**
     * Boxed so that null can mean no page index was given, which stays distinct from page 0.
     */
    @Nullable
    public final Integer pageIndex;

    private SigningParameters(
            @NonNull final SignatureFormField formField,
            @NonNull final OutputStream destination,
            @Nullable final BiometricSignatureData biometricData,
            @Nullable final SignatureAppearance appearance,
            @Nullable final SignatureOptions options, @Nullable final DataSigner signatureContents,
            @Nullable final
            Integer pageIndex) {
        // Either value may be null, but not both may be non-null; this is the final check on
        // whatever the builder collected.
        Preconditions.checkArgument(signatureContents == null || biometricData == null,
                "signatureContents and biometricSignatureData can't be used together.");

        this.formField = formField;
        this.destination = destination;
        this.biometricData = biometricData;
        this.appearance = appearance;
        this.options = options;
        this.pageIndex = pageIndex;
    }

    /**
     * Builder for {@link com.pspdfkit.signature.signer.SigningParameters}.
     */
    public static class Builder {
        @NonNull
        private final SignatureFormField formField;

        @NonNull
        private final OutputStream destination;

        @Nullable
        private BiometricSignatureData biometricData;

        @Nullable
        private SignatureAppearance appearance;

        @Nullable
        private SignatureOptions options;

        @Nullable
        private DataSigner signatureContents;

        @Nullable
        private Integer pageIndex;

        /**
         * Signing parameters builder constructor.
         *
         * @param signatureFormField signature form field to be signed
         * @param destination stream to write signed file to
         */
        public Builder(@NonNull final SignatureFormField signatureFormField, @NonNull final OutputStream destination) {
            // Required values are checked once here; because the fields are final they cannot be
            // replaced later, so build() needs no further null checks.
            Preconditions.checkNotNull(signatureFormField, "signatureFormField");
            Preconditions.checkNotNull(destination, "destination");

            this.formField = signatureFormField;
            this.destination = destination;
        }

        /**
         * Sets biometric data to be used during the signing.
         *
         * @param biometricSignatureData a valid biometric signature data
         */
        @SuppressWarnings("unused")
        @NonNull
        public Builder setBiometricData(@Nullable final BiometricSignatureData biometricSignatureData) {
            // Null is always accepted and clears earlier biometric data; a non-null value is
            // rejected once custom signature contents are set.
            Preconditions.checkArgument(biometricSignatureData == null || signatureContents == null,
                    "Can't set biometric signature data when custom signature contents are used.");

            this.biometricData = biometricSignatureData;
            return this;
        }

        @NonNull
        public SigningParameters build() {
            // Each call makes a new SigningParameters from the current builder state, so one
            // builder can produce several parameter sets.
            return new SigningParameters(formField, destination, biometricData, appearance, options, signatureContents, pageIndex);
        }

        /**
         * Sets signature appearance to be used during the signing.
         *
         * @param appearance desired signature appearance
         */
        @SuppressWarnings("unused")
        @NonNull
        public Builder setAppearance(@Nullable final SignatureAppearance appearance) {
            // Null is accepted and clears a previously set appearance.
            this.appearance = appearance;

            return this;
        }

        /**
         * Set additional options to be used during the signing operation.
         *
         * @param options additional signature options
         */
        @SuppressWarnings("unused")
        @NonNull
        public Builder setOptions(@Nullable final SignatureOptions options) {
            // Null is accepted and clears previously set options.
            this.options = options;

            return this;
        }

    }
}
