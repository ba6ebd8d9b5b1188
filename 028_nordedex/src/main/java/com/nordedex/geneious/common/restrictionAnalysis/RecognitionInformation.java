package com.nordedex.geneious.common.restrictionAnalysis;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Container for basic information about enzyme target sequences
 */
public final class RecognitionInformation implements Comparable<RecognitionInformation> {
    /**
     * The list is kept as passed, without a copy, so changes the caller makes to it later show
     * through in this object.
     */
    private final List<CutPosition> cuts;
    private final RestrictionPattern restrictionPattern;
    private static final Logger logger = Logger.getLogger(RecognitionInformation.class.getName());

    /**
     * Null entries are rejected here, and a null list fails on iteration. The pattern itself is
     * not checked.
     */
    public RecognitionInformation(RestrictionPattern restrictionPattern, List<CutPosition> cuts) {
        for (CutPosition cutPosition : cuts) {
            if (cutPosition == null) {
                throw new NullPointerException("Cut position is null");
            }
        }
        this.restrictionPattern = restrictionPattern;
        this.cuts = cuts;
    }

    public List<CutPosition> cutPositions() {
        return Collections.unmodifiableList(cuts);
    }

    public CutPosition.Overhang overhang() {
        // Only the first cut's overhang is reported. It is null for a plain-sequence descriptor,
        // which has no cuts.
        return cuts.isEmpty() ? null : cuts.get(0).overhang();
    }

    public RestrictionPattern restrictionPattern() {
        return restrictionPattern;
    }

    public int numCuts() {
        return cuts.size();
    }

    private static String formatCutPair(final int c0, final int c1) {
        return "(" + c0 + "/" + c1 + ")";
    }

    private static Matcher anchoredMatcher(String pattern, String string) {
        return Pattern.compile("^" + pattern + "$").matcher(string);
    }

    /**
     * These three alternatives must stay in step with the three anchored patterns in
     * forRebaseDescriptor.
     */
    public static String getRecognitionInformationRegexp() {
        // alternatives: plain sequence | sequence with '^' cut marker | sequence with cut site indices
        return "([ATGCMRWSYKVHDBN]+)|([ATGCMRWSYKVHDBN]*)\\^([ATGCMRWSYKVHDBN]*)|(\\((-?\\d+)/(-?\\d+)\\))?\\s?([ATGCMRWSYKVHDBN]+)\\s?\\((-?\\d+)/(-?\\d+)\\)";
    }

    /**
     * Creates a new RecognitionInformation object from a descriptor.
     * <p/>
     * <h3>Features:</h3>
     * <ul>
     * <li>Used by REBASE.
     * <li>May contain IUPAC letters ATGCMRWSYKVHDBN
     * <li>Example formats are:
     * <pre>
     *   (-1/1) ATGC (6/8)
     *   ATGC (6/8)
     *   ATG^
     *   ^ATG
     *   ATGNNNNN^ (macnI: GACNNN^NNNGTC)
     *   ^GATC (baeGI : GKGHCM^)
     * </pre>
     * <p/>
     * <h3>Restrictions:</h3>
     * <b>Descriptors with two cut sites and a nested recognition sequence are NOT supported.</b>
     * e.g. GACNNNNNGTC (6/-5) GCTGNC (8/-3) [baeI]
     * </ul>
     * <p/>
     * <b>This descriptor must not contain a comma, a question mark is not allowed either.</b>
     *
     * @param descriptor the REBASE descriptor
     * @return the recognition information described by the descriptor
     * @throws DocumentOperationException if the descriptor is not supported
     */
    public static RecognitionInformation forRebaseDescriptor(String descriptor) throws DocumentOperationException {
        if (descriptor.contains(","))
            throw new DocumentOperationException("Recognition sequence descriptor contains ',' - multiple recognition sequences are not supported: " + descriptor);
        if (descriptor.equals("?"))
            throw new DocumentOperationException("Recognition sequence descriptor '?' (i.e. unknown sequence) not supported");
        if (descriptor.equals(""))
            throw new DocumentOperationException("Empty recognition descript not supported");

        String recognitionSequence;
        List<CutPosition> cuts = new LinkedList<CutPosition>();

        // Each pattern is anchored, so the whole descriptor must match. The plain-sequence form is
        // tried first.
        Matcher sequenceMatcher = anchoredMatcher("([ATGCMRWSYKVHDBN]+)", descriptor);
        Matcher immediateSequenceMatcher = anchoredMatcher("([ATGCMRWSYKVHDBN]*)\\^([ATGCMRWSYKVHDBN]*)", descriptor);
        Matcher descriptorMatcher = anchoredMatcher("(\\((-?\\d+)/(-?\\d+)\\))?\\s?([ATGCMRWSYKVHDBN]+)\\s?\\((-?\\d+)/(-?\\d+)\\)", descriptor);
        if (sequenceMatcher.matches()) {
            recognitionSequence = descriptor;
        } else if (immediateSequenceMatcher.matches()) {
            CutPosition cutPosition = null;
            String s0 = immediateSequenceMatcher.group(1);
            String s1 = immediateSequenceMatcher.group(2);
            recognitionSequence = s0 + s1;
            // The cut is stored as prefix length and suffix length. "GACNNN^NNNGTC" gives (6,6),
            // and "ATG^" gives (3,0).
            cuts.add(new CutPosition(s0.length(), s1.length()));
        } else if (descriptorMatcher.matches()) {
            CutPosition cutPosition;  // the last cutPosition
            recognitionSequence = descriptorMatcher.group(4);
            int L = recognitionSequence.length();
            final int f0 = Integer.valueOf(descriptorMatcher.group(5));
            final int b0 = Integer.valueOf(descriptorMatcher.group(6));
            // Offsets are counted from the end of the recognition sequence, so L is added. "ATGC
            // (6/8)" gives L=4 and a cut of (10,12).
            cutPosition = new CutPosition(L + f0, L + b0);
            cuts.add(cutPosition);  // add the 'further away' cut site
            if (descriptorMatcher.group(1) != null) {  // there was a descriptor with two cuts
                final int f1 = Integer.valueOf(descriptorMatcher.group(2));
                final int b1 = Integer.valueOf(descriptorMatcher.group(3));
                // The upstream pair is stored negated. "(-1/1) ATGC (6/8)" adds (1,-1) as the
                // second cut.
                CutPosition cutPosition2 = new CutPosition(-f1, -b1);
                cuts.add(cutPosition2);  // register this other cut as well
                // A mismatch in overhang type is only logged, and the descriptor is still
                // accepted.
                if (Math.signum(cutPosition.overhang().getFivePrimeOverhangAmount()) != Math.signum(cutPosition2.overhang().getFivePrimeOverhangAmount())) {
                    logger.warning("two cuts with different overhang type");
                }
            }
        } else {
            // Nested two-sequence descriptors, such as the baeI form, end up here.
            throw new DocumentOperationException("Illegal recognition sequence descriptor: '" + descriptor + "'");
        }
        return new RecognitionInformation(new RestrictionPattern(recognitionSequence), cuts);
    }

    /**
     * Returns a descriptor string as used by Rebase, i.e. in the format
     * <p/>
     * [(5/-9)] [recognition sequence] [(11/-3)]
     *
     * @return a one line descriptor as defined by REBASE
     */
    public String toRebaseDescriptor() throws IllegalArgumentException {
        final int cutsNum = cuts.size();
        // At most one downstream and one upstream cut can be written, matching what
        // forRebaseDescriptor reads.
        if (cutsNum > 2)
            throw new IllegalArgumentException("Too many cuts for rebase format: " + cutsNum);
        String enzymeSequence = restrictionPattern.recognitionSequence();
        StringBuilder sb = new StringBuilder();
        CutPosition firstCut = cutsNum >= 1 ? cuts.get(0) : null;
        CutPosition secondCut = cutsNum >= 2 ? cuts.get(1) : null;
        // The caret form is only used when it parses back to the same single cut. For palindromic
        // "GAATTC" with cut (1,5), the output is "G^AATTC".
        if (restrictionPattern.isPalindromic() &&
                cutsNum == 1 &&
                firstCut.forwardIndex >= 0 && firstCut.backwardIndex >= 0 &&
                (firstCut.forwardIndex + firstCut.backwardIndex) == enzymeSequence.length()) {
            // we have a simple cutter - no need for the info about cut sites - make it the string more readable
            sb.append(enzymeSequence.substring(0, firstCut.forwardIndex));
            sb.append("^");
            sb.append(enzymeSequence.substring(firstCut.forwardIndex));
        } else {
            if (secondCut != null) {  //the enzyme has 2 cutsites upstream: show this one first
                // Negating again reverses the parse of the leading pair, so a stored (1,-1) is
                // written as "(-1/1)".
                sb.append(formatCutPair(-secondCut.forwardIndex, -secondCut.backwardIndex));
            }
            sb.append(enzymeSequence);
            final int L = enzymeSequence.length();
            // Subtracting L reverses the parse. A cut of (10,12) on "ATGC" is written as
            // "ATGC(6/8)", which the optional \s? in the pattern accepts.
            if (firstCut != null) sb.append(formatCutPair(firstCut.forwardIndex - L, firstCut.backwardIndex - L));
        }
        return sb.toString();
    }

    /**
     * Equality, hashing and toString all go through the descriptor, so each throws
     * IllegalArgumentException when there are more than two cuts.
     */
    public boolean equals(Object that) {
        if (!(that instanceof RecognitionInformation)) return false;
        RecognitionInformation thatInfo = (RecognitionInformation) that;
        return this.toRebaseDescriptor().equals(thatInfo.toRebaseDescriptor());
    }

    public int hashCode() {
        return this.toRebaseDescriptor().hashCode();
    }

    public String toString() {
        return this.toRebaseDescriptor();
    }

    /**
     * The order is pattern, then cut count, then cuts pairwise. The loop only runs when both
     * counts are equal, so the index stays in range for both lists.
     */
    public int compareTo(RecognitionInformation that) {
        int comparison = this.restrictionPattern().compareTo(that.restrictionPattern);
        if (comparison == 0) {
            comparison = this.cutPositions().size() - that.cutPositions().size();
        }
        int i = 0;
        while (comparison == 0 && i < this.cuts.size()) {
            comparison = cutPositions().get(i).compareTo(that.cutPositions().get(i));
            i++;
        }
        return comparison;
    }
}
