/*
 * Decodes a string of three Base64 parts joined by CryptoProperties.SEPARATOR: ciphertext, an
 * RSA-encrypted session key, and a signature. The key is RSA-decrypted with the public key and
 * used as a Triple DES key for the ciphertext. The plaintext is then checked with SHA1withRSA
 * under the same public key. forPrimaryKey and forSecondaryKey build decoders from fixed moduli;
 * decryptString returns the verified bytes as UTF-8 text.
 */
package com.nordedex.iseek.license;

import com.nordedex.crypto.CryptoException;
import com.nordedex.crypto.CryptoProperties;
import com.nordedex.crypto.Rsa;
import com.nordedex.crypto.TripleDes;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.regex.Pattern;

/**
 * Decrypts signed, encrypted data and verifies its signature
 */
public class SignedLicenseDecoder{
    private final RSAPublicKeySpec publicKeySpec;

    public static SignedLicenseDecoder forPrimaryKey() {
        BigInteger modulus = new BigInteger("7499818207104552349531534776670830436122370738177854128635676456992042692982526480414285227752452831735793623358661453144920846951388487033857522925322433");
        return new SignedLicenseDecoder(modulus);
    }

    public static SignedLicenseDecoder forSecondaryKey() {
        BigInteger modulus = new BigInteger("20667327321909369373665557481568112868011437087116584255557477307120081024531041052226706239003335588427815124440110126364079611547675243318059213300610703676025171265825339261718872828647756241591988031390110050105729569420166808318149882386900217773799528326162147943439506624244250493880960187575898393623955750054468024318514225591158918053391093041338602115201849413810932568117656403624588843095920836594173323607633637140855857044731650495368902144217755801292001268689561512888579896137528621573446911307740805650109914773770056664361833557597550655719893543572845440710452747481070281283038188807642358699379");
        return new SignedLicenseDecoder(modulus);
    }

    public SignedLicenseDecoder(BigInteger modulus) {
        // The exponent is fixed, so only the modulus differs between decoders.
        BigInteger publicExponent = new BigInteger("65537");
        publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
    }

    public String decryptString(String s) throws CryptoException {
        byte[] decrypted = decryptAndVerify(s);
        try {
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    public byte[] decryptAndVerify(String s) throws CryptoException {
        // Pattern.quote makes split treat the separator literally instead of as a regex. Exactly
        // three parts are required, so input with one separator gives two parts and a
        // CryptoException. split also drops trailing empty parts, so an empty signature fails
        // here.
        String[] parts = s.split(Pattern.quote(CryptoProperties.SEPARATOR));
        if (parts.length != 3) {
            throw new CryptoException("Malformed data: " + s);
        }
        byte[] encryptedBytes = null;
        byte[] keyBytes = null;
        byte[] signature = null;
        try {

            encryptedBytes = Base64Coder.decode(parts[0].toCharArray());
            keyBytes = Base64Coder.decode(parts[1].toCharArray());
            signature = Base64Coder.decode(parts[2].toCharArray());
        } catch (IllegalArgumentException e) {
            throw new CryptoException("Error base64 decoding binary data", e);
        }

        // The session key must be recovered before the ciphertext can be decrypted.
        keyBytes = Rsa.decrypt(keyBytes, Rsa.publicKey(publicKeySpec));
        byte[] decrypted = TripleDes.decrypt(encryptedBytes,
                                             TripleDes.keyFromBytes(keyBytes));

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(Rsa.publicKey(publicKeySpec));
            // The signature covers the decrypted plaintext, not the ciphertext.
            sig.update(decrypted);
            if (!sig.verify(signature)) {
                throw new CryptoException("Could not verify signature: " + s);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new CryptoException(e);
        }

        // Bytes reach the caller only after the signature check passes.
        return decrypted;
    }

}
