package com.nordedex.iseek.license;

import com.nordedex.crypto.CryptoProperties;

import java.util.regex.Pattern;

/**
 * Keys of the older format: the signed data alone, without the "G" prefix, read with the issuer's
 * secondary public key.
 */
final class LegacyLicense {
    private LegacyLicense() {
    }

    /**
     * A legacy key is three fields joined by the crypto separator.
     */
    static boolean isLegacyKey(String key) {
        return key.trim().split(Pattern.quote(CryptoProperties.SEPARATOR)).length == 3;
    }

    static KeyedLicense fromKey(String key, String name) throws InvalidLicenseException {
        return GeneiousKeyLicense.fromData(key, name, SignedLicenseDecoder.forSecondaryKey(), key);
    }
}
