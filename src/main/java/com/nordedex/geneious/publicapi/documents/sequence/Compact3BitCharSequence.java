package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * An immutable lightweight implementation of {@link CharSequence} which is suitable for use storing sequence data.
 * Adenine is encoded as 0.   Each sequence is encoded
 * in groups of eight per three bytes, with the first character in the 3 MSBs of the first byte.
 * <p/>
 * The IUPAC single character encodings are not supported by this class.
 */
class Compact3BitCharSequence extends CompactCharSequence {

    /**
     * A header byte, then 3 bytes per 8 characters at 3 bits each, with codes crossing byte
     * boundaries.
     */
    final byte[] bytes;

    // A = 0
    // C = 1
    // G = 2
    // T = 3
    // U = 4
    // N = 5
    // gap = 6
    // ? = 7
    private static final char[] chars = new char[] {'A','C','G','T','U','N','-','?'};
    static final byte[] reverseChars = buildReverseChars(chars);
    /**
     * Bytes needed for a tail of n characters, that is ceil(3n/8). One character needs 1 byte, 3
     * need 2 (9 bits) and 6 need 3 (18 bits).
     */
    private static final int[] extraBytesRequired = new int[] {0,1,1,2,2,2,3,3};
    
    public Compact3BitCharSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    public Compact3BitCharSequence(CharSequence sequence) {
        if (sequence instanceof Compact3BitCharSequence) {
            // Shares the existing array instead of re-encoding it.
            this.bytes = ((Compact3BitCharSequence)sequence).bytes;
        }
        else {
            int length = sequence.length();

            bytes = initializeBytes(length);

            for (int i=0; i<length; i++) {
                setChar(i, sequence.charAt(i));
            }
        }
    }

    private static byte[] initializeBytes(int length) {
        // Length 13 gives 3 + extraBytesRequired[5]=2, so 5 data bytes plus the header.
        int bytesRequired = 3*(length >> 3) + extraBytesRequired[length & 7];
        byte[] bytes = new byte[bytesRequired+1];
        bytes[0] = (byte)(length & 7);
        // Fix up 3-bit two's complement to 8-bit two's complement
        if (bytes[0]==7) {
            bytes[0] = -1;
        }
        if (bytes[0]==6) {
            bytes[0] = -2;
        }
        return bytes;
    }

    /**
     * Fields are filled with |=, so each index must be set only once on a freshly zeroed array.
     * Setting it again would merge the two codes.
     */
    private void setChar(int i, char c) {
        if (c<0 || c > 127) {
            throw new IllegalArgumentException("Character "+c+" is not a valid byte");
        }
        int value = reverseChars[c];
        if (value==-1) {
            throw new IllegalArgumentException("Character "+c+" is not a valid sequence character");
        }
        int baseIndex = 3*(i >> 3)+1;
        int offset = i & 7;
        switch (offset) {
            case 0: { // 3 | XXX
                bytes[baseIndex] |= value << 5;
                break;
            }
            case 1: { // 2 | XX
                bytes[baseIndex] |= value << 2;
                break;
            }
            case 2: { // 1|X
                // The code straddles two bytes: its top two bits end the first byte and its low
                // bit starts the second.
                bytes[baseIndex] |= (value&6) >> 1;
                bytes[baseIndex+1] |= (value&1) << 7;
                break;
            }
            case 3: { // 3 | OXXX 0000
                bytes[baseIndex+1] |= value << 4;
                break;
            }
            case 4: { // 2 | OXX 0
                bytes[baseIndex+1] |= value << 1;
                break;
            }
            case 5: { // 1|O
                // The top bit ends the second byte and the low two bits start the third.
                bytes[baseIndex+1] |= (value&4) >> 2;
                bytes[baseIndex+2] |= (value&3) << 6;
                break;
            }
            case 6: { // 3 | OO 00 XXX 000
                bytes[baseIndex+2] |= value << 3;
                break;
            }
            case 7: { // 3 | OO 00 OOX XXXX
                bytes[baseIndex+2] |= value;
                break;
            }
            default: throw new IllegalStateException();
        }
    }


    public Compact3BitCharSequence(char[] characters) {
        int length = characters.length;

        bytes = initializeBytes(length);

        for (int i=0; i<length; i++) {
            setChar(i, characters[i]);
        }
    }

    public int length() {
        int groupsOfEightBytes = bytes.length-1;
        // Only whole 3-byte groups count as 8; a shorter tail counts 0 and bytes[0] supplies it.
        // For 13 characters: 5 data bytes, 5/3=1, giving 8+5.
        int length = ((groupsOfEightBytes/3)<<3) + bytes[0];
        return length;
    }

    @Override
    public char charAt(int index) {
        // Each group of 8 starts 3 bytes after the one before; +1 skips the header.
        int startByte = 3*(index >> 3)+1;

        int offset = index & 7;
        switch(offset) {
            case 0: { // 3 | XXX
                return chars[(bytes[startByte]&0xE0) >> 5];                
            }
            case 1: { // 2 | XX
                return chars[(bytes[startByte]&0x1C) >> 2];
            }
            case 2: { // 1|X
                // Masking before shifting keeps the byte's sign out of the code.
                return chars[((bytes[startByte]&0x3) << 1) + ((bytes[startByte+1]&0x80) >> 7)];
            }
            case 3: { // 3 | OXXX 0000
                return chars[(bytes[startByte+1]&0x70) >> 4];
            }
            case 4: { // 2 | OXX 0
                return chars[(bytes[startByte+1]&0xE) >> 1];
            }
            case 5: { // 1|O  2:  OX X000 0
                return chars[((bytes[startByte+1]&0x1) << 2) + ((bytes[startByte+2]&0xC0) >> 6)];
            }
            case 6: { // 3 | OO 00 XXX 000
                return chars[(bytes[startByte+2]&0x38) >> 3];
            }
            case 7: { // 3 | OO 00 OOX XXXX
                return chars[bytes[startByte+2]&0x7];
            }
            default: throw new IllegalStateException();
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int startByte = 3*(index >> 3)+1;

        int offset = index & 7;
        switch(offset) {
            case 0: { // 3 | XXX
                return chars[(bytes[startByte]&0xE0) >> 5];
            }
            case 1: { // 2 | XX
                return chars[(bytes[startByte]&0x1C) >> 2];
            }
            case 2: { // 1|X
                return chars[((bytes[startByte]&0x3) << 1) + ((bytes[startByte+1]&0x80) >> 7)];
            }
            case 3: { // 3 | OXXX 0000
                return chars[(bytes[startByte+1]&0x70) >> 4];
            }
            case 4: { // 2 | OXX 0
                return chars[(bytes[startByte+1]&0xE) >> 1];
            }
            case 5: { // 1|O
                return chars[((bytes[startByte+1]&0x1) << 2) + ((bytes[startByte+2]&0xC0) >> 6)];
            }
            case 6: { // 3 | OO 00 XXX 000
                return chars[(bytes[startByte+2]&0x38) >> 3];
            }
            case 7: { // 3 | OO 00 OOX XXXX
                return chars[bytes[startByte+2]&0x7];
            }
            default: throw new IllegalStateException();
        }
    }

    /**
     * Returns a reference to the internal byte array (so clients should be careful with this method)
     */
    @Override
    public byte[] getBytes() {
        return bytes;
    }


    public static boolean supportsCharacters(CharSequence charSequence) {
        return supportsCharacters(charSequence, reverseChars);
    }

    @Override
    protected byte[] getCharacterToStateIndexLookup() {
        return reverseChars;
    }
}
