/*
 * Adds leading and trailing '-' runs to 2-bit packed DNA without storing them in the byte array.
 * length counts them, and charAt answers '-' inside either run. Otherwise charAt shifts the index
 * down by the leading count and decodes with charAtIgnoringEndGaps. getInternalCharSequence
 * returns the stored bases alone over the same array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact2BitDnaCharSequenceWithEndGaps extends Compact2BitDnaCharSequence {
    private final int leadingGapsLength;
    private final int trailingGapsLength;

    Compact2BitDnaCharSequenceWithEndGaps(byte[] bytes, int leadingGapsLength, int trailingGapsLength) {
        super(bytes);
        this.leadingGapsLength = leadingGapsLength;
        this.trailingGapsLength = trailingGapsLength;
    }

    Compact2BitDnaCharSequenceWithEndGaps(CharSequence charSequence, int leadingGapsLength, int trailingGapsLength) {
        super(charSequence);
        this.leadingGapsLength = leadingGapsLength;
        this.trailingGapsLength = trailingGapsLength;
    }

    @Override
    public int getLeadingGapsLength() {
        return leadingGapsLength;
    }

    @Override
    public int getTrailingGapsLength() {
        return trailingGapsLength;
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Leading 3 with 5 stored bases gives a trailing run starting at 8.
        return leadingGapsLength + super.length();
    }

    @Override
    public CharSequence getInternalCharSequence() {
        return new Compact2BitDnaCharSequence(bytes);
    }

    @Override
    public int length() {
        return super.length() + leadingGapsLength + trailingGapsLength;
    }

    @Override
    public char charAt(int index) {
        if(index < leadingGapsLength) {
            if(index < 0) {
                throw new IndexOutOfBoundsException("Index="+index);
            }
            return '-';
        }

        int length = length();
        if(index >= length) {
            throw new IndexOutOfBoundsException("Index="+index+" but length="+length);
        }

        // With leading 2, 5 stored and trailing 3, length is 10: indices 7 to 9 are gaps and index
        // 4 decodes stored index 2.
        if(index >= length - trailingGapsLength) {
            return '-';
        }

        return charAtIgnoringEndGaps(index - leadingGapsLength);
    }
}
