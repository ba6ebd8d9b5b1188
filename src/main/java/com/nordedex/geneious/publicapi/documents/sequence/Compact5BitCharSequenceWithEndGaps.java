package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A {@link CompactCharSequence} implementation that stores the gap characters at the start and end of the sequence as a simple
 * int rather than in the packed bytes.
 */
class Compact5BitCharSequenceWithEndGaps extends Compact5BitCharSequence {
    private final int leadingGapsLength;
    private final int trailingGapsLength;

    /**
     * Constructs an Compact5BitCharSequenceWithEndGaps object from a set of bytes computed from one of these objects
     * @param bytes The bytes of the character sequence
     * @param leadingGapsLength The length of the gap at the start of the sequence
     * @param trailingGapsLength The length of the gap at the end of the sequence
     */
    Compact5BitCharSequenceWithEndGaps(byte[] bytes, int leadingGapsLength, int trailingGapsLength) {
        super(bytes);
        this.leadingGapsLength = leadingGapsLength;
        this.trailingGapsLength = trailingGapsLength;
    }

    /**
     * Constructs an Compact5BitCharSequenceWithEndGaps from the sequence between the end gaps.
     * @param characters The sequence, excluding the end gaps.
     * @param leadingGapsLength The number of gap characters at the start of the sequence
     * @param trailingGapsLength The number of gap characters at the end of the sequence.
     */
    Compact5BitCharSequenceWithEndGaps(CharSequence characters, int leadingGapsLength, int trailingGapsLength) {
        super(characters);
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
        return leadingGapsLength + super.length();
    }

    @Override
    public CharSequence getInternalCharSequence() {
        return new Compact5BitCharSequence(bytes);
    }

    @Override
    public int length() {
        return super.length() + leadingGapsLength + trailingGapsLength;
    }

    @Override
    public char charAt(int i) {
        if(i < leadingGapsLength) {
            if(i < 0) {
                throw new IndexOutOfBoundsException("Index=" + i);
            }
            return '-';
        }
        int length = length();
        if(i >= length) {
            throw new IndexOutOfBoundsException("Index=" + i + " but length=" + length);
        }
        if(i >= length - trailingGapsLength) {
            return '-';
        }
        return charAtIgnoringEndGaps(i-leadingGapsLength);
    }
}
