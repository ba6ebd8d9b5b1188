/*
 * Stores a text of letters A to Z plus '-', '?' and '*' in 5 bits per character, packing each run
 * of 8 characters into a 5-byte block after a 1-byte header. The constructors size the array with
 * initializeBytes and then write each character with setChar. charAt and charAtIgnoringEndGaps
 * read the bits back, and length works out the count from the array size and the header. The byte
 * array is the whole state and is never changed after construction, so other instances can share
 * it.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact5BitCharSequence extends CompactCharSequence {

    /**
     * For example, 13 characters use one full block of 5 bytes plus 4 bytes for the other 5, after
     * a header of 5. Seven leftover characters need a whole extra block, so they store -1, and
     * length() then counts 8 and subtracts 1.
     */
    final byte[] bytes; //first byte of the array encodes the number of bases in the last block (chunk of 8 bases, 5 bytes long). The special case of 7 is 0xFF. Other 3 high bits are zeros.

    /**
     * Holds 29 symbols, so every index from 0 to 28 fits in 5 bits. A character's position in this
     * array is its stored code.
     */
    private static final char[] chars = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '-', '?', '*'};
    /**
     * Maps each supported character, and its lower-case form, to its 5-bit code. Every other entry
     * is -1.
     */
    static final byte[] reverseChars = buildReverseChars(chars);

    public Compact5BitCharSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    public Compact5BitCharSequence(CharSequence characters) {


        // An existing 5-bit sequence is reused by sharing its byte array rather than by encoding
        // it again.
        if (characters instanceof Compact5BitCharSequence) {
            this.bytes = ((Compact5BitCharSequence) characters).bytes;
        }
        else {
            int length = characters.length();

            bytes = initializeBytes(length);

            for (int i = 0; i < length; i++) {
                setChar(i, characters.charAt(i));
            }
        }

    }

    /**
     * For a length of 7 there are no full blocks and extraBytesRequired[7] = 5, so 6 bytes are
     * allocated with a header of 0xFF.
     */
    private static byte[] initializeBytes(int length) {
        int blocks = length >> 3;
        int requiredBytes = blocks * 5 + extraBytesRequired[length & 7];

        byte[] bytes = new byte[requiredBytes + 1];

        bytes[0] = (byte) (length & 7);
        if (bytes[0] == 7) {
            bytes[0] = (byte) 0xFF;
        }
        return bytes;
    }


    /**
     * ORs the code into an array that starts as all zeros. It is correct only when each position
     * is written once, on a freshly built array.
     */
    private void setChar(int i, char c) {
        // Characters above 127 are rejected here before the 256-entry table is read.
        if (c < 0 || c > 127){
            throw new IllegalArgumentException("Character " + c + " is not a valid byte");
        }

        int b = reverseChars[(int)c];
        if (b == -1) {
            throw new IllegalArgumentException("Character " + c + " is not a valid sequence character");
        }

        // The + 1 skips the header byte. For example, i = 9 is slot 1 of block 1, so blockOffset =
        // 5 * 1 + 1 = 6.
        int blockOffset = 5 * (i >> 3) + 1;

        // Slot k takes bits 5k to 5k+4 of the block's 40 bits, counting from the high end of its
        // first byte. Slot 1 therefore puts its top 3 bits in the low end of byte 0 and its low 2
        // bits in the top of byte 1.
        switch(i & 7){
            case 0:
                bytes[blockOffset] |= b << 3;
                break;
            case 1:
                bytes[blockOffset] |= (b & (16 + 8 + 4)) >> 2;
                bytes[blockOffset+1] |= (b & (2 + 1)) << 6;
                break;
            case 2:
                bytes[blockOffset+1] |= b << 1;
                break;
            case 3:
                bytes[blockOffset+1] |= (b & (16 + 8 + 4 + 2)) >> 4;
                bytes[blockOffset+2] |= (b & (8 + 4 + 2 + 1)) << 4;
                break;
            case 4:
                bytes[blockOffset+2] |= (b & (16 + 8 + 4 + 2)) >> 1;
                bytes[blockOffset+3] |= (b & 1) << 7;
                break;
            case 5:
                bytes[blockOffset+3] |= b << 2;
                break;
            case 6:
                bytes[blockOffset+3] |= (b & (16 + 8)) >> 3;
                bytes[blockOffset+4] |= (b & (4 + 2 + 1)) << 5;
                break;
            case 7:
                bytes[blockOffset+4] |= b;
                break;
            default:
                throw new IllegalStateException();
        }
    }

    public Compact5BitCharSequence(char[] characters) {
        int length = characters.length;

        bytes = initializeBytes(length);

        for (int i = 0; i < length; i++) {
            setChar(i, characters[i]);
        }
    }

    public int length() {
        // With 10 bytes, 9 of them are data: 9 / 5 = 1 full block, giving 8 + header 5 = 13. With
        // 6 bytes, 5 / 5 = 1 block, giving 8 + (-1) = 7.
        int blocks = bytes.length - 1;
        return (blocks / 5) * 8 + bytes[0];
    }

    /**
     * Reverses the bit layout used in setChar. The int masks clear sign extension, so each index
     * lands in the range 0 to 31.
     */
    public char charAt(int i) {
        int blockOffset = 5 * (i >> 3) + 1;

        switch(i & 7){
            case 0:
                return chars[(bytes[blockOffset] & (128 + 64 + 32 + 16 + 8)) >> 3 ];
            case 1:
                return chars[((bytes[blockOffset] & (4 + 2 + 1)) << 2) + ((bytes[blockOffset+1] & (128 + 64)) >> 6)];
            case 2:
                return chars[(bytes[blockOffset+1] & (32 + 16 + 8 + 4 + 2)) >> 1];
            case 3:
                return chars[((bytes[blockOffset+1] & 1) << 4) + ((bytes[blockOffset+2] & (128 + 64 + 32 + 16)) >> 4)];
            case 4:
                return chars[((bytes[blockOffset+2] & (8 + 4 + 2 + 1)) << 1) + ((bytes[blockOffset+3] & 128) >> 7)];
            case 5:
                return chars[(bytes[blockOffset+3] & (64 + 32 + 16 + 8 + 4)) >> 2 ];
            case 6:
                return chars[((bytes[blockOffset+3] & (2 + 1)) << 3) + ((bytes[blockOffset+4] & (128 + 64 + 32)) >> 5)];
            case 7:
                return chars[bytes[blockOffset+4] & (8 + 4 + 2 + 1 + 16)];
        }

        throw new IllegalStateException();

    }

    /**
     * Decodes the same way as charAt. Compact5BitCharSequenceWithEndGaps overrides charAt and
     * calls this method with the index shifted past its leading gaps.
     */
    public char charAtIgnoringEndGaps(int i) {
        int blockOffset = 5 * (i >> 3) + 1;

        switch(i & 7){
            case 0:
                return chars[(bytes[blockOffset] & (128 + 64 + 32 + 16 + 8)) >> 3 ];
            case 1:
                return chars[((bytes[blockOffset] & (4 + 2 + 1)) << 2) + ((bytes[blockOffset+1] & (128 + 64)) >> 6)];
            case 2:
                return chars[(bytes[blockOffset+1] & (32 + 16 + 8 + 4 + 2)) >> 1];
            case 3:
                return chars[((bytes[blockOffset+1] & 1) << 4) + ((bytes[blockOffset+2] & (128 + 64 + 32 + 16)) >> 4)];
            case 4:
                return chars[((bytes[blockOffset+2] & (8 + 4 + 2 + 1)) << 1) + ((bytes[blockOffset+3] & 128) >> 7)];
            case 5:
                return chars[(bytes[blockOffset+3] & (64 + 32 + 16 + 8 + 4)) >> 2 ];
            case 6:
                return chars[((bytes[blockOffset+3] & (2 + 1)) << 3) + ((bytes[blockOffset+4] & (128 + 64 + 32)) >> 5)];
            case 7:
                return chars[bytes[blockOffset+4] & (8 + 4 + 2 + 1 + 16)];
        }

        throw new IllegalStateException();
    }

    public byte[] getBytes() {
        // Returns the internal array itself, which other instances may share.
        return bytes;
    }

    /**
     * Verifies that the encoding scheme supports all of the characters contained in the sequence.
     * @param charSequence the characters to check
     * @return true if the encoding scheme supports the character set contained in charSequence
     */
    public static boolean supportsCharacters(CharSequence charSequence) {
        return supportsCharacters(charSequence, reverseChars);
    }

    /**
     * Entry n is ceil(5n / 8), the number of bytes needed for n leftover characters. For example,
     * 3 characters need 15 bits, which is 2 bytes.
     */
    private static final int[] extraBytesRequired = {0, 1, 2, 2, 3, 4, 4, 5};

    @Override
    protected byte[] getCharacterToStateIndexLookup() {
        return reverseChars;
    }
}
