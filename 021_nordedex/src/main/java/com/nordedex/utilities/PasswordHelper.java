/*
 * Encrypts strings with DES and writes the ciphertext as dot-separated unsigned byte values, and
 * reverses that. encrypt takes the string's bytes in the platform default charset, encrypts them
 * with the key from getDefaultKey and renders the result with formatBytes. decrypt parses that
 * text with parseByteString, decrypts it with the same key and builds a string in the default
 * charset. Any of the caught cipher exceptions is logged and turned into a null result.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class PasswordHelper {

    private static final Logger logger = Logger.getLogger(PasswordHelper.class.getName());

    /**
     * Expects text in the form encrypt returns, such as "255.16". A token that is not an integer
     * makes Integer.parseInt throw NumberFormatException, which none of these catch blocks handle,
     * so it reaches the caller.
     */
    public static String decrypt(String text) {
        //If text is null, or is a blank string, return it.
        byte[] result = null;
        if (text == null || "".equals(text)) return text;
        try {
            Key key = getDefaultKey();
            // A new Cipher is built on every call, so no cipher state is shared between calls.
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The parsed ciphertext must be a whole number of 8-byte DES blocks, or
            // IllegalBlockSizeException follows; a wrong key or altered bytes usually give
            // BadPaddingException. Both end in a null return.
            result = cipher.doFinal(parseByteString(text));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (BadPaddingException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        }
        // result is still null here whenever one of the caught exceptions fired.
        return result == null ? null : new String(result);
    }

    /**
     * PKCS5 padding always adds 1 to 8 bytes, so 3 input bytes give 8 ciphertext bytes and 8 input
     * bytes give 16.
     */
    public static String encrypt(String text) {
        //If text is null, or is a blank string, return it.
        if (text == null || "".equals(text)) return text;
        byte[] result = null;
        try {
            Key key = getDefaultKey();
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            result = cipher.doFinal(text.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (BadPaddingException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            logger.severe(e.toString());
        }
        return result == null ? null : formatBytes(result);
    }

    /**
     * Each token is parsed as an int and cast to byte, which keeps the low 8 bits: "255" becomes
     * -1, "16" stays 16 and "256" wraps to 0. StringTokenizer skips empty tokens, so "1..2" yields
     * two bytes.
     */
    private static byte[] parseByteString(String text) {
        ByteArrayOutputStream boos = new ByteArrayOutputStream();
        StringTokenizer tokenizer = new StringTokenizer(text, ".", false);
        while (tokenizer.hasMoreTokens()) {
            boos.write((byte) Integer.parseInt(tokenizer.nextToken()));
        }
        return boos.toByteArray();
    }

    /**
     * DESKeySpec uses the first 8 bytes of the array and throws InvalidKeyException if there are
     * fewer than 8.
     */
    private static Key createDesKey(String keyString) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
        byte[] desKey = parseByteString(keyString);
        DESKeySpec desSpec = new DESKeySpec(desKey);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        return keyFactory.generateSecret(desSpec);
    }

    /**
     * The key is rebuilt on each encrypt and decrypt call; nothing is cached.
     */
    private static Key getDefaultKey() throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
        // placeholder key bytes, dot separated
        return createDesKey("1.2.3.4.5.6.7.8");
    }

    /**
     * Masking with 0xFF prints each byte as 0 to 255, so {-1, 16} becomes "255.16". No dot follows
     * the last value, and an empty array gives "".
     */
    private static String formatBytes(byte[] bytes) {
        StringBuilder sbuf = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sbuf.append(0xFF & bytes[i]);
            if (i + 1 < bytes.length) sbuf.append(".");
        }
        return sbuf.toString();
    }

    /**
     * Measures the wall-clock milliseconds of building the default key once (the loop runs a
     * single time) and passes the figure to Logs.temp.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
        long timestamp = System.currentTimeMillis();
        for (int i = 0; i < 1; i++) {
            getDefaultKey();
        }
        long took = System.currentTimeMillis() - timestamp;
        Logs.temp("took =" + took);
    }
}
