/*
 * Presents a gapped sequence as its non-gap middle plus counts of leading and trailing '-' gaps,
 * so end gaps need no storage. The constructor moves end gaps of the given text into the counts.
 * After that, charAt, length, contains and count answer for the end gaps from the counts and for
 * the middle from the stored text.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A SequenceCharSequence backed by any CharSequence for its non-gap part, with the leading and trailing gaps
 * only counted. Gaps at the ends of the given CharSequence are moved into the counts unless the caller
 * guarantees there are none.
 */
class DefaultSequenceCharSequence extends SequenceCharSequence {

    private final int leadingGapsLength;
    private final int trailingGapsLength;
    private final CharSequence internalCharSequence;

    DefaultSequenceCharSequence(int leadingGapsLength, CharSequence charSequence, int trailingGapsLength, boolean charSequenceIsGuaranteedNotToHaveEndGaps) {
        int start = 0;
        int end = charSequence.length();
        // When the caller sets the flag, the scan is skipped and the text is stored as given.
        if(!charSequenceIsGuaranteedNotToHaveEndGaps) {
            while(start < end && charSequence.charAt(start) == '-') {
                start++;
            }
            while(end > start && charSequence.charAt(end - 1) == '-') {
                end--;
            }
        }
        if(start == end) {
            // All gaps: everything is counted as leading gaps, as isAllGaps expects.
            this.leadingGapsLength = leadingGapsLength + charSequence.length() + trailingGapsLength;
            this.trailingGapsLength = 0;
            this.internalCharSequence = "";
        } else {
            // With counts 2 and 1 and text "--AC-", start is 2 and end is 4, giving leading 4,
            // trailing 2 and middle "AC".
            this.leadingGapsLength = leadingGapsLength + start;
            this.trailingGapsLength = trailingGapsLength + charSequence.length() - end;
            // Reuses the given text when nothing was trimmed, so only trimmed input is cut with
            // subSequence.
            this.internalCharSequence = start == 0 && end == charSequence.length() ? charSequence : charSequence.subSequence(start, end);
        }
    }

    @Override
    public boolean contains(char c) {
        // End gaps answer '-' at once; otherwise the middle is scanned, since it may hold gaps
        // inside.
        if(c == '-' && (leadingGapsLength > 0 || trailingGapsLength > 0)) {
            return true;
        }
        int length = internalCharSequence.length();
        for(int i = 0; i < length; i++) {
            if(internalCharSequence.charAt(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        // For '-', the count starts from both end-gap counts and then adds gaps found inside the
        // middle.
        int count = c == '-' ? leadingGapsLength + trailingGapsLength : 0;
        int length = internalCharSequence.length();
        for(int i = 0; i < length; i++) {
            if(internalCharSequence.charAt(i) == c) {
                count++;
            }
        }
        return count;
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
        return leadingGapsLength + internalCharSequence.length();
    }

    @Override
    public char charAt(int index) {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " out of range [0," + length() + ")");
        }
        // With leading 4 and middle "AC", index 5 is shifted to 1 and gives 'C', while index 6 is
        // a trailing gap.
        if(index < leadingGapsLength || index >= getTrailingGapsStartIndex()) {
            return '-';
        }
        return internalCharSequence.charAt(index - leadingGapsLength);
    }

    @Override
    public CharSequence getInternalCharSequence() {
        return internalCharSequence;
    }

    @Override
    public int getInternalSequenceLength() {
        return internalCharSequence.length();
    }

    public int length() {
        return leadingGapsLength + internalCharSequence.length() + trailingGapsLength;
    }
}
