package com.nordedex.crypto;

import com.sun.crypto.provider.SunJCE;

import java.io.PrintStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.logging.Logger;

import javax.crypto.Cipher;

// Implements the RSA public key cryptography. It generates a key pair
// and uses them to encrypt and decrypt bytes.
public final class Rsa {

    private static final Logger log = Logger.getLogger(Rsa.class.getName());

    private static final String ALGORITHM_NAME = "RSA";

    // Cipher transformation used for both encryption and decryption.
    private static final String CIPHER_MODE = "RSA/ECB/PKCS1Padding";

    static {
        // Loads the Java Cryptography Extensions.
        Security.addProvider(new SunJCE());
    }
    private Rsa() {
    }

    /**
     * The given ciphertext byte array is decrypted using the given
     * decryption key.
     * @return the decrypted bytes
     * @throws CryptoException
     */
    public static byte[] decrypt(byte[] cipherBytes, Key decryptionKey) throws CryptoException {

        // Validate arguments.
        if (cipherBytes == null) {
            throw new IllegalArgumentException("Ciphertext cannot be null");
        }
        if (decryptionKey == null) {
            throw new IllegalArgumentException("Decryption key cannot be null");
        }

        try {

            // Gets the cipher specified.
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);

            // Initialises the cipher for decryption mode.
            cipher.init(Cipher.DECRYPT_MODE, decryptionKey);

            // Decrypt `cipherBytes`.
            return cipher.doFinal(cipherBytes);

        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /** The given cleartext byte array is encrypted using the given
     encryption key.
     */
    public static byte[] encrypt(byte[] clearText, Key encryptionKey) throws CryptoException {

        // Validate arguments.
        if (clearText == null) {
            throw new IllegalArgumentException("Cleartext cannot be null");
        }
        if (encryptionKey == null) {
            throw new IllegalArgumentException("Encryption key cannot be null");
        }

        try {

            // Gets the cipher specified.
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);

            // Initialises the cipher for encryption mode.
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);

            // Encrypts `clearText`.
            return cipher.doFinal(clearText);

        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**  Prints some RSA keys
     * @param keys
     * @throws CryptoException
    */
    public static void printKeys(KeyPair keys) throws CryptoException {

        PrintStream out = System.out;

        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_NAME);

            // Let's get public and private components.
            RSAPrivateKeySpec rsaPrivateKeySpec = keyFactory.getKeySpec(
                    keys.getPrivate(), RSAPrivateKeySpec.class);
            RSAPublicKeySpec rsaPublicKeySpec = keyFactory.getKeySpec(
                    keys.getPublic(), RSAPublicKeySpec.class);

            // Prints the modulus and exponent of both keys.
            out.println( "RSA Private key:" );
            out.println( "\tModulus: " + rsaPrivateKeySpec.getModulus() );
            out.println( "\tExponent: " + rsaPrivateKeySpec.getPrivateExponent() );
            out.println( "RSA Public key:" );
            out.println( "\tModulus: " + rsaPublicKeySpec.getModulus() );
            out.println( "\tExponent: " + rsaPublicKeySpec.getPublicExponent() );

        } catch ( Exception e ) {
            throw new CryptoException( e );
        }
    }


    /** Get the public key from its specification
     @param rsaPublicKeySpec specification of the RSA public key
     @return PublicKey
     @throws CryptoException
     */
    public static PublicKey publicKey( RSAPublicKeySpec rsaPublicKeySpec ) throws CryptoException {

        try {
            // Creates a new key factory, specifying the RSA algorithm.
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_NAME);

            // Creates the public key using specifications.
            return keyFactory.generatePublic(rsaPublicKeySpec);

        } catch ( Exception e ) {
            throw new CryptoException(e);
        }
    }


    /** Get the private key from its specification
        @param rsaPrivateKeySpec specification of the RSA private key
        @return PrivateKey
        @throws CryptoException
     */
    public static PrivateKey privateKey( RSAPrivateKeySpec rsaPrivateKeySpec ) throws CryptoException {

        try {
            // Creates a new key factory, specifying the RSA algorithm.
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_NAME);

            // Creates the private key using specifications.
            return keyFactory.generatePrivate(rsaPrivateKeySpec);

        } catch ( Exception e ) {
            throw new CryptoException(e);
        }
    }


    /** Generates a public/private RSA key pair
     *
     * @param keySize
     * @return <code>KeyPair</code>
     * @throws CryptoException
     */
    public static KeyPair generateKeyPair(int keySize) throws CryptoException {
        try {
            // Creates the key-pair generator specifying the RSA algorithm.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance( ALGORITHM_NAME );

            // Initialises the key-pair generator using given key size.
            keyPairGenerator.initialize( keySize );

            // Finally, generate a key-pair with the above settings.
            return keyPairGenerator.generateKeyPair();
        } catch ( NoSuchAlgorithmException e ) {
            throw new CryptoException(e);
        }
    }

    private static void generateKeys() throws CryptoException {

        // Generates and prints an RSA key pair for each of these key sizes.
        for ( int len : new int[]{512, 1024, 2048} ) {
            KeyPair keys = generateKeyPair(len);
            log.info("RSA Key pair, " + len + " bits:");
            printKeys(keys);
        }
    }

    public static void main(String[] args) {
        try {

            generateKeys();

            KeyPair keys = generateKeyPair(2048);
            PrivateKey privateKey = keys.getPrivate();
            PublicKey publicKey = keys.getPublic();

            //Test encryption and decryption
            String plainText = "Acme Labs develops unique, easy to use and essential bioinformatics software that speeds up and simplifies research";
            byte[] plain = plainText.getBytes();
            byte[] encryptedBytes = encrypt(plain, privateKey);
            byte[] decryptedBytes = decrypt(encryptedBytes, publicKey);
            String results = new String(decryptedBytes);
            log.info(results);

        } catch (CryptoException e) {
            e.printStackTrace();
        }
    }
}
