/*
 * Adds leading and trailing '-' runs to 2-bit packed RNA, kept only as two counts and not in the
 * byte array. length includes both runs, and charAt returns '-' inside them. Otherwise charAt
 * subtracts the leading count and decodes through charAtIgnoringEndGaps. getInternalCharSequence
 * gives the stored bases alone, built on the same array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

class Compact2BitRnaCharSequenceWithEndGaps extends Compact2BitRnaCharSequence {
    private final int leadingGapsLength;
    private final int trailingGapsLength;

    Compact2BitRnaCharSequenceWithEndGaps(byte[] bytes, int leadingGapsLength, int trailingGapsLength) {
        super(bytes);
        this.leadingGapsLength = leadingGapsLength;
        this.trailingGapsLength = trailingGapsLength;
    }

    Compact2BitRnaCharSequenceWithEndGaps(CharSequence charSequence, int leadingGapsLength, int trailingGapsLength) {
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
        // Leading 2 with 6 stored bases puts the first trailing gap at 8.
        return leadingGapsLength + super.length();
    }

    @Override
    public CharSequence getInternalCharSequence() {
        return new Compact2BitRnaCharSequence(bytes);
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

        // With leading 1, 4 stored and trailing 2, length is 7: indices 5 and 6 are gaps and index
        // 3 decodes stored index 2.
        if(index >= length - trailingGapsLength) {
            return '-';
        }

        return charAtIgnoringEndGaps(index - leadingGapsLength);
    }
}
