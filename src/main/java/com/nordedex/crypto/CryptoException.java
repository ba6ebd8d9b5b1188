package com.nordedex.crypto;

/**
 * An encryption, decryption or signature step failed. Checked, so callers must catch or declare it.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
