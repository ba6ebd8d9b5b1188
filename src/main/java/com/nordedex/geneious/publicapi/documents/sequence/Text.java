package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * An immutable CharSequence whose edits (concatenation, insertion, deletion, sub text) return a new Text,
 * used by {@link SequenceCharSequence} to build edited residues.
 */
final class Text implements CharSequence {

    private final String string;

    Text(String string) {
        this.string = string;
    }

    /**
     * @return this text followed by other
     */
    Text concat(Text other) {
        return new Text(string.concat(other.string));
    }

    /**
     * @return this text with other inserted before the character at index
     */
    Text insert(int index, Text other) {
        return new Text(string.substring(0, index) + other.string + string.substring(index));
    }

    /**
     * @return this text without the characters from start to end (exclusive)
     */
    Text delete(int start, int end) {
        return new Text(string.substring(0, start) + string.substring(end));
    }

    /**
     * @return the characters from start to the end of this text
     */
    Text subtext(int start) {
        return new Text(string.substring(start));
    }

    /**
     * @return the characters from start to end (exclusive)
     */
    Text subtext(int start, int end) {
        return new Text(string.substring(start, end));
    }

    public int length() {
        return string.length();
    }

    public char charAt(int index) {
        return string.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return subtext(start, end);
    }

    @Override
    public String toString() {
        return string;
    }
}
