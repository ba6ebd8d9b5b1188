/*
 * Builds a new sequence document from chosen intervals of a source sequence, optionally
 * translating the result to amino acids with a genetic code. Each interval is cut out of the
 * source string, reverse-complemented when given backwards on a nucleotide sequence, and appended
 * to one growing string. Annotations of the source are remapped into the coordinates of that
 * string as each interval is processed. Translation of the whole concatenated string happens once
 * at the end, after every interval has been placed.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.SequenceDocument;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.DefaultSequenceAnnotation;
import com.nordedex.geneious.publicapi.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotationQualifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Utils;

/**
 * Deals with the extraction of sequences
 */
public class SequenceExtraction {
    
    /**
     * Ranges hold SequenceAnnotationInterval objects with 1-based inclusive ends; an interval
     * whose from exceeds its to is read as the reverse strand. The result is a nucleotide document
     * only when the source is not amino acid and no translation is asked for, otherwise an amino
     * acid document.
     */
    public static SequenceDocument extractSequence(Sequence seq,
            GeneticCode translateCode, boolean showAnnotations, List ranges) {

        String sequence = seq.getSequenceString();
        String name = seq.getName();
        String description = seq.getDescription();
        //create the new sequence that is to hold the extracted data
        DefaultSequenceDocument extractedSequence;
        if ((!(seq instanceof AminoAcidSequence))
                && (translateCode == null)) {
            extractedSequence = new DefaultNucleotideSequence(
                    name, description, "", new Date());
        } else {
            extractedSequence = new DefaultAminoAcidSequence(
                    name, description, "", new Date());
        }
        StringBuilder extractedString = new StringBuilder();
        int destCnt = 0;
        // Several ranges collapse into one merged interval only when neither translating nor in
        // the showAnnotations mode, so the loop below then runs once.
        if ((ranges.size() > 1) && (translateCode == null) && (!showAnnotations)) {
            // create composite annotation and replace ranges with just one range overall
            SequenceAnnotationInterval i = SequenceAnnotation.Utilities
                    .mergeIntervals(ranges);
            ranges = new ArrayList();
            ranges.add(i);
        }

        for (Iterator iter = ranges.iterator(); iter.hasNext();) {
            SequenceAnnotationInterval interval
                    = (SequenceAnnotationInterval) iter.next();
            // Convert to 0-based inclusive indices; for example from=3, to=6 gives startC=2,
            // endC=5.
            int startC = interval.getFrom() - 1;
            int endC = interval.getTo() - 1;
            boolean inv = startC > endC;
            // A backwards interval is swapped into ascending order, and inv remembers that the
            // result must be reversed afterwards.
            if (inv) {
                // swap without a temporary variable
                startC ^= endC;
                endC ^= startC;
                startC ^= endC;
            }
            // Clamp the end to the last character, so an interval running past the sequence is
            // shortened instead of failing in substring.
            if (endC >= sequence.length()) {
                endC = sequence.length() - 1;
            }
            char[] prefix = new char[startC];
            for (int i = 0; i < prefix.length; i++) {
                prefix[i] = '-';
            }
            // create a flat (i.e. without gaps in string) mapping to substrings
            // of the current sequence
            String aligned = new String(prefix) + sequence.substring(startC, endC + 1);
            // The aligned string is startC dashes plus the cut piece, so its indices match source
            // indices. gaps[i] counts the dashes before i; for source "ACGTACGT" and 3..6, aligned
            // is "--GTAC", gaps is [0,1,2,2,2,2] and subset is "GTAC".
            int[] gaps = new int[aligned.length()];
            int nongapEnd = 0;
            StringBuilder subset = new StringBuilder();
            for (int i = 0; i < gaps.length; i++) {
                gaps[i] = nongapEnd;
                char c = aligned.charAt(i);
                if (c == '-') {
                    nongapEnd++;
                } else {
                    subset.append(c);
                }
            }
            String subSequence = subset.toString();
            // Nucleotide pieces taken backwards are reverse-complemented; any other sequence type
            // is copied unchanged.
            if (inv) {
                subSequence = (seq instanceof NucleotideSequence)
                        ? Utils.reverseComplement(subSequence)
                        : copyString(subSequence);
            }
            extractedString.append(subSequence);
            List<SequenceAnnotation> annotations = seq.getSequenceAnnotations();
            // Annotations are remapped only when showAnnotations is false; a new annotation keeps
            // the source's description and type.
            if (!showAnnotations && annotations != null) {
                for (Iterator iter2 = annotations.iterator(); iter2.hasNext();) {
                    SequenceAnnotation annotation
                            = (SequenceAnnotation) iter2.next();
                    DefaultSequenceAnnotation newAnnotation
                            = new DefaultSequenceAnnotation(
                                    annotation.getShortDescription(),
                                    annotation.getType());

                    int content = 0;
                    for (Iterator iter3 = annotation.getIntervals().iterator();
                    iter3.hasNext();) {
                        SequenceAnnotationInterval subInterval
                                = (SequenceAnnotationInterval) iter3.next();
                        int from = subInterval.getFrom() - 1;
                        int to = subInterval.getTo() - 1;

                        // Source intervals with an end before the cut or past it are skipped.
                        // Subtracting the dash count then turns a source index into an index
                        // within subset: interval 4..5 becomes 1..2, the "TA" of "GTAC".
                        if ((from < startC) || (from >= gaps.length)
                                || (to < startC) || (to >= gaps.length)) {
                            continue;
                        }
                        // remove gaps.
                        from -= gaps[from];
                        to -= gaps[to];

                        if ((from < 0) || (from >= aligned.length())
                                || (to < 0) || (to >= aligned.length())) {
                            continue;
                        }
                        content++;
                        // For a reversed piece the position is mirrored within the cut piece,
                        // whose length is aligned.length() - startC.
                        if (inv) {
                            from = aligned.length() - startC - 1 - from;
                            to = aligned.length() - startC - 1 - to;
                        }
                        // Under translation, nucleotide positions are mapped to codon positions by
                        // integer division by three.
                        if (translateCode != null) {
                            from /= 3;
                            to /= 3;
                        }
                        newAnnotation.addInterval(destCnt + from + 1, destCnt + to + 1);
                    }
                    // Qualifiers are copied, and the annotation is added, only if at least one
                    // interval fell inside this piece.
                    if (content > 0) {
                        for (Iterator iter4 = annotation.getQualifiers().iterator();
                        iter4.hasNext();) {
                            SequenceAnnotationQualifier q = (SequenceAnnotationQualifier) iter4.next();
                            newAnnotation.addQualifier(q.getName(), q.getValue());
                        }
                        extractedSequence.addSequenceAnnotation(newAnnotation);
                    }
                }
            }
            // destCnt is the output length so far, in residues when translating, and offsets the
            // next piece's annotations.
            destCnt += (translateCode != null) ? (subSequence.length() / 3) : subSequence.length();
        }
        // Translation is done once on the joined string, so a codon may span two adjacent pieces.
        if (translateCode != null) {
            extractedString = new StringBuilder(Utils.translate(extractedString.toString(), translateCode));
        }
        extractedSequence.setSequenceString(extractedString.toString());
        return extractedSequence;
    }


    /**
     * copy a string character-by-character.
     */
    private static String copyString(String s) {
        StringBuilder ret = new StringBuilder();
        for (char c : s.toCharArray()) {
            ret.append(c);
        }
        return ret.toString();
    }
    
}
