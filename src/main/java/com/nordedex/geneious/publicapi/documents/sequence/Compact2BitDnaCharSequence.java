package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * An immutable lightweight implementation of {@link CharSequence} which is suitable for use storing sequence data.
 * Adenine is encoded in the lowest two bits thymine is encoded in the highest 2 bits.  Each sequence is encoded
 * in groups of four per byte, with the first character in the MSBs.  The first byte of the {@link #bytes} field
 * contains the number of unused trailing entries in the last character group - ie the
 * number of extra entries with a value of 0 which has to be added at the end of the final group to fill it.
 * <p/>
 * The IUPAC single character encodings are not supported by this class.
 */
class Compact2BitDnaCharSequence extends CompactCharSequence {

    final byte[] bytes;
    /**
     * The array position is the 2-bit code: A=0, C=1, G=2, T=3.
     */
    private static final char[] chars = new char[] {'A','C','G','T'};
    static final byte[] reverseChars = buildReverseChars(chars);

    /**
     * Use when constructing from the lower level byte[]
     *
     * @param bytes compact 2 bit character encoded char sequence data.
     */
    public Compact2BitDnaCharSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    public Compact2BitDnaCharSequence(CharSequence charSequence) {
        // Shares the existing array instead of re-encoding it; this class never writes to it after
        // construction.
        if (charSequence instanceof Compact2BitDnaCharSequence) {
            this.bytes = ((Compact2BitDnaCharSequence)charSequence).bytes;
        }
        else {
            int length = charSequence.length();
            // One header byte plus one byte per four characters. Length 5 gives 3 bytes with
            // bytes[0]=3 padding slots; length 0 gives only the header.
            bytes = new byte[(length+3) / 4+1];
            bytes[0] = (byte)(length % 4);
            if (bytes[0]!=0) {
                bytes[0] = (byte)(4-bytes[0]);
            }
            // length() reads only the array size and bytes[0], so it can be checked before the
            // data is written. In the end-gap subclass the gap fields are still 0 at this point,
            // so its override gives the same value.
            assert length==length();
            //0 entry contains the number of extra characters in the final entry
            //These should be treated as padding which can be ignored when
            //calculating the length
            int index = 1;
            for (int i = 0; i < length; i+=4) {
                byte byte1 = reverseChars[charSequence.charAt(i)];
                byte byte2;
                if (i+1<length) {
                    byte2 = reverseChars[charSequence.charAt(i+1)];
                }
                else {
                    // Slots past the end encode as 0 so they never trip the unsupported check;
                    // bytes[0] keeps them out of length().
                    byte2 = 0;
                }
                byte byte3;
                if (i+2<length) {
                    byte3 = reverseChars[charSequence.charAt(i+2)];
                }
                else {
                    byte3 = 0;
                }
                byte byte4;
                if (i+3<length) {
                    byte4 = reverseChars[charSequence.charAt(i+3)];
                }
                else {
                    byte4 = 0;
                }
                if (byte1==-1 || byte2 == -1 || byte3 == -1 || byte4 == -1) {
                    throw new IllegalArgumentException("Unsupported character");
                }
                // Each code is 0 to 3, so the shifted fields never overlap. The byte is negative
                // when the first character is G or T, which the masks in charAt strip away.
                bytes[index++] = (byte)((byte1 << 6) + (byte2 << 4) + (byte3 << 2) + byte4);
            }
        }
    }

    public int length() {
        int groupCount = bytes.length-1;
        // For 3 bytes with bytes[0]=3: 2*4-3 = 5.
        int length = groupCount*4-bytes[0];
        return length;
    }

    @Override
    public char charAt(int index) {
        // index>>2 picks the group and +1 skips the header. Only the array bounds limit the index,
        // so a padding slot decodes as 'A'.
        byte characterByte = bytes[(index >> 2) + 1];
        int offset = index & 3;
        switch(offset) {
            case 0: return chars[(characterByte & 0xC0) >> 6];
            case 1: return chars[(characterByte & 0x30) >> 4];
            case 2: return chars[(characterByte & 0xC) >> 2];
            case 3: return chars[characterByte & 0x3];
            default: throw new IllegalStateException();
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        byte characterByte = bytes[(index >> 2) + 1];
        int offset = index & 3;
        switch(offset) {
            case 0: return chars[(characterByte & 0xC0) >> 6];
            case 1: return chars[(characterByte & 0x30) >> 4];
            case 2: return chars[(characterByte & 0xC) >> 2];
            case 3: return chars[characterByte & 0x3];
            default: throw new IllegalStateException();
        }
    }

    public static boolean supportsCharacters(CharSequence charSequence) {
        return supportsCharacters(charSequence, reverseChars);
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
