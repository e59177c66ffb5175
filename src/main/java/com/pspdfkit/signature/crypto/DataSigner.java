package com.pspdfkit.signature.crypto;

/**
 * Produces custom signature contents for the data that is being signed.
 */
public interface DataSigner {

    /**
     * Signs the given data and returns the signature contents.
     *
     * @param data bytes that will be signed.
     * @return the serialized signature contents.
     */
    byte[] sign(byte[] data);
}
