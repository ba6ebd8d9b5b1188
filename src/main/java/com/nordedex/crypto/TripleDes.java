package com.nordedex.crypto;

import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.sun.crypto.provider.SunJCE;

import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

// Implements the Triple DES / Triple DEA algorithm. It generates a
// secret key and encrypts and decrypts using that key.

public final class TripleDes {

    private static final Logger log = Logger.getLogger(TripleDes.class.getName());

    public static final String ALGORITHM_NAME = "DESede";

    // There are many cipher modes for DESede. This uses ECB:
    // DESede/ECB/PKCS5Padding, also available are CBC which is more secure.
    public static final String CIPHER_MODE = "DESede/ECB/PKCS5Padding";

    public static final int DEFAULT_KEY_SIZE = 168;

    static {
        // Loads the Java Cryptography Extensions.
        Security.addProvider(new SunJCE());
    }

    private TripleDes() {
    }

    /** Generates secret key. DESede (Triple DES) allows key lengths
     of 112 (nominally) or 168 (actually) bits. To generate the key,
     use 2 * 56 (+ 8 parity) bit keys = 112 bits (E1, E2, E1), or
     use 3 * 56 (+ 8 parity) bit keys = 168 bits (E1, E2, E3). In
     the first case, the first and third key are the same.
     @param keySize 168 recommended
     @return SecretKey
     @throws CryptoException
     */
    public static SecretKey generateKey(int keySize) throws CryptoException {

        try {

            // Creates the key generator specifying the DESede algorithm.
            KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(ALGORITHM_NAME);

            // Initialises the key generator to key length of `keySize` bits.
            // `SecureRandom` is used as random number generator, by default.
            keyGenerator.init(keySize);

            // Generates a secret key for DESede (3DES).
            return keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new CryptoException(e);
        }
    }

    public static byte[] keyToBytes(SecretKey key) throws CryptoException {
        try {
            SecretKeyFactory keyfactory = SecretKeyFactory
                    .getInstance(ALGORITHM_NAME);
            DESedeKeySpec keyspec = (DESedeKeySpec) keyfactory.getKeySpec(key,
                    DESedeKeySpec.class);
            return keyspec.getKey();

        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static String keyToString(SecretKey key) throws CryptoException {
        return new String(Base64Coder.encode(keyToBytes(key)));
    }

    public static SecretKey keyFromBytes(byte[] keyBytes)
            throws CryptoException {

        try {

            // Creates the specification for the key from the given bytes (the
            // same key can be used for encryption and decryption).
            DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);

            // Creates a new key factory, specifying the DESede block cipher.
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(ALGORITHM_NAME);

            // Generates a secret key from the key specification.
            return secretKeyFactory.generateSecret(keySpec);

        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static SecretKey keyFromString(String keyString)
            throws CryptoException {
        // The key string is Base64 encoded.
        byte[] keyBytes = Base64Coder.decode(keyString.toCharArray());

        return keyFromBytes(keyBytes);
    }

    /**
     * Uses secret key to encrypt/decrypt the input byte array.
     *
     * @param data
     *            input byte array to encrypt/decrypt
     * @param mode
     *            Cipher.ENCRYPT_MODE | Cipher.DECRYPT_MODE
     * @param key
     *            secret key to use
     * @return encrypted/decrypted byte array
     * @throws CryptoException
     */
    private static byte[] runCipher(byte[] data, int mode,
            SecretKey key) throws CryptoException {

        if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
            throw new IllegalArgumentException("Illegal mode: " + mode);
        }

        try {

            // Gets the cipher specified.
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);

            // Initialises the cipher for encryption/decryption mode.
            cipher.init(mode, key);

            // Encrypts or decrypts `data`.
            return cipher.doFinal(data);

        } catch (Exception e) {
            throw new CryptoException(e);
        }

    }

    public static byte[] encrypt(byte[] data, SecretKey key) throws CryptoException {
        return runCipher(data, Cipher.ENCRYPT_MODE, key);
    }

    public static byte[] decrypt(byte[] data, SecretKey key) throws CryptoException {
        return runCipher(data, Cipher.DECRYPT_MODE, key);
    }

    public static void main(String[] args) {
        try{
            SecretKey key = generateKey(DEFAULT_KEY_SIZE);
            System.out.println("Key: " + keyToString(key));

            String plainText = "Acme Labs develops unique, easy to use and essential bioinformatics software that speeds up and simplifies research."
            + "Lorem ipsum dolor sit Lorem ipsum dolor sit "
            + "Lorem ipsum dolor sit Lorem ipsum dolor sit "
            + "Lorem ipsum dolor sit Lorem ipsum dolor sit "
            + "Lorem ipsum dolor sit Lorem ipsum dolor sit "
            + "Lorem ipsum dolor sit Lorem ipsum dolor sit "
            + "Lorem ipsum dolor sit Lorem ipsum dolor sit.";

            byte[] plain = plainText.getBytes();

            byte[] encryptedBytes = encrypt(plain, key);

            byte[] decryptedBytes = decrypt(encryptedBytes, key);
            String results = new String(decryptedBytes);
            log.info("Decrypted: " + results);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
