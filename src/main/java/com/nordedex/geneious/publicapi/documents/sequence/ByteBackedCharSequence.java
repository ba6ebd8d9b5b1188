package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * An immutable CharSequence of ASCII characters stored one byte per character. Unlike the compact
 * encodings it keeps the case of every character.
 */
public final class ByteBackedCharSequence implements CharSequence {

    private final byte[] bytes;

    /**
     * @param bytes the ASCII codes of the characters; the array is used, not copied, and must not be changed
     */
    public ByteBackedCharSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return the ASCII codes of the characters; the array must not be changed
     */
    public byte[] getBytes() {
        return bytes;
    }

    public int length() {
        return bytes.length;
    }

    public char charAt(int index) {
        return (char) (bytes[index] & 0x7F);
    }

    public CharSequence subSequence(int start, int end) {
        byte[] sub = new byte[end - start];
        System.arraycopy(bytes, start, sub, 0, sub.length);
        return new ByteBackedCharSequence(sub);
    }

    @Override
    public String toString() {
        char[] chars = new char[bytes.length];
        for(int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0x7F);
        }
        return new String(chars);
    }
}
