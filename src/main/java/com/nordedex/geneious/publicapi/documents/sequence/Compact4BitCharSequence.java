package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * An immutable lightweight implementation of {@link CharSequence} which is suitable for use storing sequence data.
 * Adenine is encoded as 0.   Each sequence is encoded
 * in groups of two per byte, with the first character in the MSBs.
 * <p/>
 * Only some of the IUPAC single character encodings are supported by this class.
 */
class Compact4BitCharSequence extends CompactCharSequence {

    final byte[] bytes;

    // A = 0
    // C = 1
    // G = 2
    // T = 3
    // U = 4
    // N = 5
    // gap = 6
    // ? = 7
    private static final char[] chars = new char[] {'A','C','G','T','U','N','-','?','R','Y','M','W','S','K','B','D'};
    /**
     * The array above continues after '?' with R, Y, M, W, S, K, B, D at 8 to 15, so every 4-bit
     * value decodes to a character.
     */
    static final byte[] reverseChars = buildReverseChars(chars);
    
    public Compact4BitCharSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    public Compact4BitCharSequence(CharSequence charSequence) {
        if (charSequence instanceof Compact4BitCharSequence) {
            // Shares the existing array instead of re-encoding it.
            this.bytes = ((Compact4BitCharSequence)charSequence).bytes;
        }
        else {
            int length = charSequence.length();

            // A header plus one byte per two characters. bytes[0] is 1 when the last low nibble is
            // padding, so length 5 gives 4 bytes, which length() reads back as 2*3-1.
            bytes = new byte[(length+1)/2 + 1];

            bytes[0] = (byte)(length&1);
            int index = 1;
            for (int i=0; i<length; i+=2) {
                byte byte1 = reverseChars[charSequence.charAt(i)];
                byte byte2;
                if (i+1<length) {
                    byte2 = reverseChars[charSequence.charAt(i+1)];
                }
                else {
                    // The padding nibble is 0, so it never counts as unsupported.
                    byte2 = 0;
                }
                if (byte1==-1 || byte2 == -1) {
                    throw new IllegalArgumentException("Unsupported character");
                }

                bytes[index++] = (byte)((byte1 << 4) + byte2);
            }
        }
    }

    public static boolean supportsCharacters(CharSequence charSequence) {
        int length = charSequence.length();
        for (int i=0; i<length; i++) {
            char c = charSequence.charAt(i);
            // The range check comes first, so characters outside the lookup table return false
            // instead of indexing past it.
            if (c<0 || c >= reverseChars.length) {
                return false;
            }
            byte b = reverseChars[c];
            if (b<0) {
                return false;
            }
        }
        return true;
    }

    public int length() {
        int doubleBytes = bytes.length-1;
        int length = (doubleBytes<<1) - bytes[0];
        return length;
    }

    @Override
    public char charAt(int index) {
        // index>>1 picks the byte and +1 skips the header. Even indexes use the high nibble; a
        // padding nibble decodes as 'A'.
        byte mixedBytes = bytes[(index >> 1) + 1];

        int offset = index & 1;
        if (offset==0) {
            return chars[(mixedBytes&0xF0) >> 4];
        }
        return chars[mixedBytes&0x0F];
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        byte mixedBytes = bytes[(index >> 1) + 1];

        int offset = index & 1;
        if (offset==0) {
            return chars[(mixedBytes&0xF0) >> 4];
        }
        return chars[mixedBytes&0x0F];
    }

    /**
     * Returns a reference to the internal byte array (so clients should be careful with this method)
     */
    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    protected byte[] getCharacterToStateIndexLookup() {
        return reverseChars;
    }
}
