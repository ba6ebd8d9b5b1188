package com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption;

/**
 * The single-stranded bases at one end of a sequence. Two ends join when their overhangs hold the same bases
 * on opposite strands, or when both are blunt.
 */
class Overhang {
    enum Matchedness {
        MATCHES, DOESNT_MATCH, NOT_JOINED
    }

    private final String sequence;
    private final boolean onReverseStrand;
    private Overhang joinedTo;

    Overhang(String sequence, boolean onReverseStrand) {
        this.sequence = sequence;
        this.onReverseStrand = onReverseStrand;
    }

    boolean isEmpty() {
        return sequence.isEmpty();
    }

    void connectTo(Overhang other) {
        joinedTo = other;
        other.joinedTo = this;
    }

    /**
     * Leaves this end unjoined, as at either end of a linear result.
     */
    void clip() {
        joinedTo = null;
    }

    Matchedness matchedness() {
        if (joinedTo == null) return Matchedness.NOT_JOINED;
        if (isEmpty() && joinedTo.isEmpty()) return Matchedness.MATCHES;
        return sequence.equalsIgnoreCase(joinedTo.sequence) && onReverseStrand != joinedTo.onReverseStrand
                ? Matchedness.MATCHES : Matchedness.DOESNT_MATCH;
    }
}
