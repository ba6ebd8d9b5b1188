package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

/**
 * The URN of a document together with one of its revision numbers, written as "urn@revision".
 * A URN stored without a revision has revision number -1.
 */
public class UrnWithRevisionNumber {

    private static final char SEPARATOR = '@';

    private final URN urn;
    private final int revisionNumber;

    public UrnWithRevisionNumber(URN urn, int revisionNumber) {
        this.urn = urn;
        this.revisionNumber = revisionNumber;
    }

    /**
     * @param text as written by {@link #toString()}, or a plain URN
     * @throws IllegalArgumentException if the text holds no valid URN
     */
    public UrnWithRevisionNumber(String text) {
        int separator = text.lastIndexOf(SEPARATOR);
        int revision = -1;
        String urnText = text;
        if (separator > 0 && text.substring(separator + 1).matches("-?\\d+")) {
            revision = Integer.parseInt(text.substring(separator + 1));
            urnText = text.substring(0, separator);
        }
        try {
            this.urn = new URN(urnText);
        } catch (MalformedURNException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        this.revisionNumber = revision;
    }

    public URN getUrn() {
        return urn;
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UrnWithRevisionNumber)) return false;
        UrnWithRevisionNumber other = (UrnWithRevisionNumber) o;
        return revisionNumber == other.revisionNumber && urn.equals(other.urn);
    }

    @Override
    public int hashCode() {
        return urn.hashCode() * 31 + revisionNumber;
    }

    @Override
    public String toString() {
        return urn.toString() + SEPARATOR + revisionNumber;
    }
}
