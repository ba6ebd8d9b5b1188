/*
 * Shared string constants: a separator, the signature algorithm name and the default charset name.
 */
package com.nordedex.crypto;

public class CryptoProperties {
    public static String SEPARATOR = ";";

    public static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    public static final String DEFAULT_CHARSET = "UTF-8";
}
