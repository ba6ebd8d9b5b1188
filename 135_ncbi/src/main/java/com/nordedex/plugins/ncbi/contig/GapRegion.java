/*
 * Represents an unsequenced stretch in a contig join expression, carrying only its length.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

public class GapRegion extends ContigInterval {
    private final int gapLength;

    public GapRegion(int gapLength) {
        this.gapLength = gapLength;
    }

    @Override
    public String toString() {
        return "gap:" + gapLength;
    }

    /**
     * A gap never corresponds to a retrieved document.
     */
    public boolean matchesDocument(GenBankSequenceDocument doc) {
        return false;
    }

    static GapRegion parseGap(String region) {
        // Accepts gap(N) and gap(unkN); for example gap(unk100) gives a gap of length 100.
        String gap = region.substring("gap(".length(), region.length() - ")".length());
        if(gap.startsWith("unk")) {
            gap = gap.substring("unk".length());
        }
        return new GapRegion(Integer.parseInt(gap));
    }

    public int getLength() {
        return gapLength;
    }

    public String getAccession() {
        return null;
    }

    public SequenceAnnotationInterval toInterval() {
        // Callers must check for GapRegion before asking for an interval or strand, as
        // JoinedContigRetriever does.
        throw new IllegalArgumentException("Shouldn't call this on a gap");
    }

    public boolean isComplement() {
        throw new IllegalArgumentException("Shouldn't call this on a gap");
    }
}
