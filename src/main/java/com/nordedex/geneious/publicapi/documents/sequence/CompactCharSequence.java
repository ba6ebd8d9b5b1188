/*
 * Shared base for packed character sequences. Each subclass supplies a table that maps characters
 * to state indexes, and this class uses it to answer contains, count and countGaps. Those methods
 * treat leading and trailing gap runs separately from the packed interior, which is read by
 * charAtIgnoringEndGaps. By default there are no end gaps, so the interior is the whole sequence.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Arrays;

abstract class CompactCharSequence extends SequenceCharSequence {

    /**
     * A character is supported only if it falls inside the table and maps to an index of 0 or
     * more. An empty sequence returns true.
     */
    static boolean supportsCharacters(CharSequence charSequence, byte[] reverseChars) {
        int length = charSequence.length();
        for (int i = 0; i < length; i++) {
            char c = charSequence.charAt(i);
            if (c < 0 || c >= reverseChars.length){
                return false;
            }

            byte b = reverseChars[c];
            if (b < 0) {
                return false;
            }
        }

        return true;
    }

    protected abstract byte[] getCharacterToStateIndexLookup();

    public abstract byte[] getBytes();

    /**
     * Starts all 256 entries at -1 and then writes each character's position in the array. The
     * lower-case form is written too, so either case decodes to the same index.
     */
    protected static byte[] buildReverseChars(char[] supportedCharacters) {
        byte[] reverseChars = new byte[256];

        Arrays.fill(reverseChars, (byte) -1);

        for (byte i = 0; i < supportedCharacters.length; i++) {
            reverseChars[supportedCharacters[i]] = i;
            reverseChars[Character.toLowerCase(supportedCharacters[i])] = i;
        }
        return reverseChars;
    }

    @Override
    public boolean contains(char c) {
        // Any end gap means '-' is present without scanning. A character missing from the table
        // can't be in the packed part, so it returns false early.
        if(c == '-' && (getLeadingGapsLength() > 0 || getTrailingGapsLength() > 0)) {
            return true;
        }
        if(c >= getCharacterToStateIndexLookup().length || getCharacterToStateIndexLookup()[c] < 0) {
            return false;
        }
        int trailingGapsStartIndex = getTrailingGapsStartIndex();
        //ignore end gaps
        for(int i  =getLeadingGapsLength(); i < trailingGapsStartIndex; ++i) {
            if(charAt(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // Only characters that have a state index are counted in the interior. For '-', every end
        // gap is then added as well.
        if(c >= 0 && c < 255 && getCharacterToStateIndexLookup()[c] >= 0) {
            int internalLength = getInternalSequenceLength();
            for(int i =0; i < internalLength; ++i) {
                if(charAtIgnoringEndGaps(i) == c) {
                    ++count;
                }
            }
        }
        if(c == '-') {
            count+=getLeadingGapsLength() + getTrailingGapsLength();
        }
        return count;
    }

    @Override
    public int getLeadingGapsLength() {
        return 0;
    }

    @Override
    public int getTrailingGapsLength() {
        return 0;
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return length();
    }

    @Override
    public CharSequence getInternalCharSequence() {
        return this;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // For example, with 3 leading gaps, the trailing gaps starting at 10, and countGaps(1,
        // 11): this adds 2 for indexes 1 to 2, then adds 1 for index 10, and leaves 3 to 10 to
        // scan.
        if(startIndex < getLeadingGapsLength()) {
            int skipUpto = Math.min(getLeadingGapsLength(), endIndexExclusive);
            gapCount += (skipUpto - startIndex);
            startIndex = skipUpto;
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            int skipBackTo = Math.max(getTrailingGapsStartIndex(), startIndex);
            gapCount += (endIndexExclusive - skipBackTo);
            endIndexExclusive = skipBackTo;
        }
        // If '-' has no index, the interior holds no gaps and the end gaps are the whole count.
        if(getCharacterToStateIndexLookup()['-'] < 0) {
            return gapCount;
        }
        // Changes outer indexes into interior indexes for charAtIgnoringEndGaps.
        startIndex -= getLeadingGapsLength();
        endIndexExclusive -= getLeadingGapsLength();
        for(int i = startIndex; i < endIndexExclusive; ++i) {
            if(charAtIgnoringEndGaps(i) == '-') {
                ++gapCount;
            }
        }
        return gapCount;
    }
}
