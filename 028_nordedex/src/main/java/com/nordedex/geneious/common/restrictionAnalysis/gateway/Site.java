/*
 * Defines the four gateway att sites as base templates and turns a template into a search pattern
 * for site 1 or site 2. Each template is a left flank, a shared linker, a numbered nucleus and a
 * right flank. AttL and AttR reuse the AttP and AttB flanks crosswise, and the AttP-derived flanks
 * carry long N padding.
 */
package com.nordedex.geneious.common.restrictionAnalysis.gateway;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

public enum Site {
    AttB('B', ConstantBases.attBStart, ConstantBases.attBEnd, false),
    AttP('P', ConstantBases.attPStart, ConstantBases.attPEnd, true),
    AttL('L', ConstantBases.attPStart, ConstantBases.attBEnd, false),
    AttR('R', ConstantBases.attBStart, ConstantBases.attPEnd, true);

    public final char siteLetter;
    private final String beforeNucleus;
    private final String afterNucleus;
    public final boolean foundInVector;

    public static class ConstantBases {
        static String linker = "GTAC";
        /**
         * Index 0 is a null placeholder, so site numbers 1 and 2 index their six-base nucleus
         * directly.
         */
        public static List<String> nucleii = Arrays.asList(null, "AAAAAA", "AAGAAA");
        static String attPEnd = flankByNs(0, "GCTGAAC", 100);
        static String attPStart = flankByNs(75, "CCAACTTT", 0);
        static String attBStart = "ACAAGTTT";
        static String attBEnd = "GCAGGCT";
    }

    /**
     * For example, flankByNs(75, "CCAACTTT", 0) gives 75 Ns followed by the eight bases, 83
     * characters in all.
     */
    private static String flankByNs(int numberToPutLeft, String bases, int numberToPutRight) {
        return new StringBuilder((CharSequence) CharSequenceUtilities.repeatedCharSequence("N", numberToPutLeft)).append(bases).append((CharSequence) CharSequenceUtilities.repeatedCharSequence("N", numberToPutRight)).toString();
    }

    Site(char siteLetter, String beforeNucleus, String afterNucleus, boolean foundInVector) {
        this.siteLetter = siteLetter;
        this.beforeNucleus = beforeNucleus;
        this.afterNucleus = afterNucleus;
        this.foundInVector = foundInVector;

    }

    /**
     * The same text, such as attB1, serves as both the annotation's name and its type.
     */
    public SequenceAnnotation getStandardAnnotation(int x, SequenceAnnotationInterval interval) {
        String name = "" + this + x;
        return new SequenceAnnotation(name, name, new SequenceAnnotationInterval[]{ interval });
    }

    @Override
    public String toString() {
        return "att" + siteLetter;
    }


    /**
     * Inexact templates have flanks made of Ns. With allowMissingNucleus false every N is removed,
     * so AttB site 1 inexact shrinks to GTACAAAAAA. Site 2 is searched as the reverse complement
     * of its template.
     */
    public Pattern getRegex(int siteNumber, boolean allowMissingNucleus, boolean exact) {
        String regexString = getBases(siteNumber, exact);
        if(!allowMissingNucleus) regexString = regexString.replace("N", "");

        if(siteNumber == 2) regexString = Utils.reverseComplementWithGaps(regexString);

        return SequenceUtilities.getForwardRegexPatternForSequence(regexString, SequenceType.NUCLEOTIDE, true);
    }

    /**
     * For AttB site 1 exact, ACAAGTTT + GTAC + AAAAAA + GCAGGCT gives a 25-base template. Inexact
     * turns the two flanks into 8 and 7 Ns and keeps the linker and nucleus.
     */
    public String getBases(int siteNumber, boolean exact) {
        String before = replaceWithNsIfInexact(beforeNucleus, exact);
        String after = replaceWithNsIfInexact(afterNucleus, exact);
        String nucleus = ConstantBases.nucleii.get(siteNumber);

        return before+ ConstantBases.linker + nucleus + after;
    }

    private String replaceWithNsIfInexact(String toReplace, boolean exact) {
        return exact ? toReplace : CharSequenceUtilities.repeatedCharSequence("N", toReplace.length()).toString();
    }
}
