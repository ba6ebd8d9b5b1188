/*
 * Static helpers for assembling reads into contigs: they reverse-complement whole alignments, test
 * whether two aligned rows overlap enough, work out whether sequences changed orientation, split
 * reads into left-trimmed, untrimmed and right-trimmed parts, and reshape aligned rows by cutting,
 * padding and adding leading gaps. Trimming goes through trimSequence, which picks existing or
 * newly generated "trimmed" annotations and returns the annotations to add and remove along with
 * the split. getEntries turns a sequence, alignment or sequence list document into one entry per
 * sequence it holds. No state is shared; each method works only on its arguments.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.alignment.trimannotations.TrimAnnotationGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class AssemblyUtilities {

    private static final char GAP = '-';

    private AssemblyUtilities() {
    }

    /**
     * Builds an alignment in the opposite orientation. Each row's aligned text, gaps included, is
     * reverse-complemented, so column k of a row of length n moves to column n-1-k. The stored
     * originals become gap-free copies of the rows. Referenced sequences, the name and the
     * "alignment_options" and "alignment_score" fields are passed on as they are.
     */
    public static SequenceAlignmentDocument reverseComplementAlignment(
            SequenceAlignmentDocument alignment) throws DocumentOperationException {
        List<SequenceDocument> originalSequences = alignment.getSequences();
        List<SequenceDocument> newOriginals = new ArrayList<SequenceDocument>();
        CharSequence[] reversedSequences = new CharSequence[originalSequences.size()];
        for (int i = 0; i < originalSequences.size(); i++) {
            SequenceDocument sequenceDocument = originalSequences.get(i);
            newOriginals.add(SequenceExtractionUtilities.removeGaps(sequenceDocument));
            //we reverse complement the aligned sequence (including gaps)
            reversedSequences[i] = SequenceUtilities.reverseComplement(sequenceDocument.getCharSequence());
        }

        alignment = new DefaultAlignmentDocument(
                newOriginals.toArray(new SequenceDocument[newOriginals.size()]),
                alignment.getReferencedSequences(),
                reversedSequences,
                (String)alignment.getFieldValue("alignment_options"),
                (Double)alignment.getFieldValue("alignment_score"),
                alignment.getName(),
                ProgressListener.EMPTY
        );
        return alignment;
    }

    /**
     * A column counts as gapped when either of the first two rows has a gap there; any further
     * rows are ignored.
     */
    private static boolean gapAtPosition(CharSequence[] alignedSequences, int index){
        return alignedSequences[0].charAt(index) == GAP ||  alignedSequences[1].charAt(index) == GAP;
    }

    /**
     * The overlap runs from the first to the last column where neither row has a gap, so gapped
     * columns inside it still count toward its length. Returns false if the overlap is shorter
     * than minOverlap; otherwise returns true as soon as the summed similarity reaches
     * overlapIdentity percent of the overlap length.
     */
    public static boolean alignmentMeetsRequirements(CharSequence[] alignedSequences,
                                                     int minOverlap, int overlapIdentity) {
        assert (alignedSequences[0].length() == alignedSequences[1].length());
        int overlapStart = 0;
        int overlapEnd = alignedSequences[0].length() - 1;

        while (gapAtPosition(alignedSequences, overlapStart)) {
            //if we get to the end without a ungapped column then no overlap
            if (overlapStart == overlapEnd) {
                // Zero thresholds accept even a pair with no ungapped column.
                return minOverlap == 0 && overlapIdentity == 0;
            }
            overlapStart++;
        }

        // overlapStart is ungapped at this point, so walking back from the end always stops at or
        // before it.
        while (overlapEnd > overlapStart && gapAtPosition(alignedSequences, overlapEnd))
            overlapEnd--;

        int overlapLength = overlapEnd + 1 - overlapStart;

        if (overlapLength < minOverlap) return false;

        // For example, 45 columns at 90% gives 40.5, which rounds to 41. With overlapIdentity 0
        // the target is 0, so the first column already passes.
        int requiredIdentities = Math.round(overlapLength * overlapIdentity / 100f);
        int identities = 0;
        for (int i = overlapStart; i <= overlapEnd; i++) {
            char char1 = Character.toUpperCase(alignedSequences[0].charAt(i));
            char char2 = Character.toUpperCase(alignedSequences[1].charAt(i));
            char[] chars;
            int[] counts;

            // Characters are compared upper-cased. A matching pair is passed as one symbol with
            // count 2, and a mismatch as two symbols with count 1 each.
            if (char2 != char1) {
                chars = new char[2];
                counts = new int[2];
                chars[0] = char1;
                chars[1] = char2;
                counts[0] = 1;
                counts[1] = 1;
            }
            else {
                chars = new char[1];
                counts = new int[1];
                chars[0] = char1;
                counts[0] = 2;
            }


            identities += SequenceAlignmentStatistics.getSimilarity(
                    chars, counts, SequenceType.NUCLEOTIDE);
            // Returns once the running total reaches the target, so later columns are not scored.
            if(identities >= requiredIdentities) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether seq1 and seq2 sit in opposite orientations relative to their contigs. A null
     * contig counts as not reversed, and two null contigs give false. The XOR is true only when
     * exactly one sequence is reported reversed.
     */
    public static boolean isReversed(SequenceAlignmentDocument contig1,
                                      SequenceAlignmentDocument contig2,
                                      SequenceDocument seq1,
                                      SequenceDocument seq2) {
        if (contig1 == null && contig2 == null) {
            return false;
        }
        boolean reversed1 = contig1 != null;
        boolean reversed2 = contig2 != null;
        if (contig1 != null) {
            reversed1 = isReversed(contig1, seq1);
        }
        if (contig2 != null) {
            reversed2 = isReversed(contig2, seq2);
        }

        return reversed1 ^ reversed2;
    }

    /**
     * A sequence counts as reversed when its gap-free residues, compared ignoring case, match no
     * gap-free row of the contig. A sequence that matches no row in either orientation is
     * therefore also reported as reversed.
     */
    private static boolean isReversed(SequenceAlignmentDocument contig, SequenceDocument seq) {
        CharSequence noGapsSequence = SequenceUtilities.removeGaps(seq.getCharSequence());
        for (SequenceDocument alignedSeq : contig.getSequences()) {
            if (CharSequenceUtilities.equalsIgnoreCase(noGapsSequence, SequenceUtilities.removeGaps(alignedSeq.getCharSequence()))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Walks forward from the leading gaps through gaps and "trimmed" intervals until it reaches a
     * residue outside the head interval. Intervals use 1-based positions, hence contains(index +
     * 1). Example: "--ACGTAC" with a trim interval 3..5 starts at 2; position 3 is covered, so the
     * count jumps to 5, and the residue at index 5 stops the walk with 5.
     */
    static int getLeadingTrimmedOrGapRegionLength(SequenceDocument sequenceDocument) {
        SequenceCharSequence sequence = sequenceDocument.getCharSequence();
        List<SequenceAnnotationInterval> trimIntervals = getAnnotationIntervalsByType("trimmed", sequenceDocument);
        // This is a mutable copy, because the collected list is unmodifiable and intervals are
        // removed from its front below.
        trimIntervals = new LinkedList<SequenceAnnotationInterval>(SequenceAnnotationInterval.merge(trimIntervals, true));

        int gapAndTrimmedRegionLength = sequence.getLeadingGapsLength();
        //remove any annotations that are totally within the leading gaps
        while (!trimIntervals.isEmpty()) {
            if (trimIntervals.get(0).getMaximumIndex() <= gapAndTrimmedRegionLength) {
                trimIntervals.remove(0);
            } else {
                break;
            }
        }

        while (gapAndTrimmedRegionLength < sequence.length()) {
            if (trimIntervals.isEmpty() || !trimIntervals.get(0).contains(gapAndTrimmedRegionLength + 1)) {

                if (sequence.charAt(gapAndTrimmedRegionLength) != '-') {
                    break;
                }
                gapAndTrimmedRegionLength ++;
            } else {
                // Jumps to the end of the covered interval. The cap keeps the result within the
                // sequence length and ends the loop.
                gapAndTrimmedRegionLength = Math.min(sequence.length(), trimIntervals.get(0).getMaximumIndex());
                trimIntervals.remove(0);
            }
        }
        return gapAndTrimmedRegionLength;
    }

    /**
     * Gathers the intervals of every annotation of the given type into one unmodifiable list, in
     * annotation order.
     */
    private static List<SequenceAnnotationInterval> getAnnotationIntervalsByType(String type,
                                                                                 SequenceDocument sequenceDocument)
    {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation :
                SequenceUtilities.getAnnotationsOfType(sequenceDocument, type)) {

            intervals.addAll(annotation.getIntervals());
        }

        return Collections.unmodifiableList(intervals);
    }

    /**
     * Reference sequences and Method.None are never trimmed, and their existing trims are queued
     * for removal. TrimNow replaces existing trims with newly generated ones, and any other method
     * applies the existing trims. Trims may lie only at the ends. Example: length 10 with trims
     * 1-2 and 9-10 gives 2 left, 6 untrimmed and 2 right characters. A single trim at 5 puts 1-4
     * in the untrimmed part and 5 on the right, then throws at 6.
     */
    static TrimmedSequence trimSequence(SequenceAlignmentDocument.ReferencedSequence referencedSequence,
                                                TrimOptionsForAssembly options, boolean isReferenceSequence)
            throws DocumentOperationException
    {
        List<SequenceAnnotation> trimAnnos = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> newTrimAnnos = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> removeAnnos = new ArrayList<SequenceAnnotation>();
        AnnotatedPluginDocument document = referencedSequence.getReferencedDocument();
        SequenceDocument sequence = referencedSequence.getSequenceDocument(SequenceDocument.Alphabet.NUCLEOTIDE);

        //get the sequence. If the document is a sequence list, then sequence is a subsequence from this list
        AnnotatedPluginDocument documentToTrim;
        if (DocumentType.isSequence(document)) {
            documentToTrim = document;
        } else {
            assert(DocumentType.isSequenceList(document));
            // A sequence taken from a list is made editable if it is not already, then wrapped in
            // its own document so that trim generation runs on that one sequence.
            if (!(sequence instanceof EditableSequenceDocument)) {
                sequence = SequenceCreation.createEditableSequence(sequence);
            }
            documentToTrim = DocumentUtilities.createAnnotatedPluginDocument(sequence);
        }

        //find out if trimmed/naturally untrimmed - if naturally untrimmed don't trim
        boolean doNotTrim = isReferenceSequence || options.getMethod() == TrimOptionsForAssembly.Method.None;
        boolean newTrims = !isReferenceSequence && options.getMethod() == TrimOptionsForAssembly.Method.TrimNow;

        //generate trim annotations if need be.
        List<SequenceAnnotation> existingAnnos = SequenceUtilities.getAnnotationsOfType(sequence, "trimmed");
        if(newTrims || doNotTrim) {
            removeAnnos.addAll(existingAnnos);
        }

        if(newTrims) {
            newTrimAnnos = generateTrimAnnotations(documentToTrim, options);
            trimAnnos.addAll(newTrimAnnos);
        }else if(!doNotTrim) {
            trimAnnos.addAll(existingAnnos);
        }
        CharSequence sequenceCharSequence = sequence.getCharSequence();

        // With no trims, the whole sequence comes back untrimmed with empty ends, still carrying
        // any annotations queued for removal.
        if (trimAnnos.isEmpty()) {
            return new TrimmedSequence("", "", sequenceCharSequence, referencedSequence, newTrimAnnos, removeAnnos);
        }

        //split up the sequence into left trim region, right trim region and untrimmed region
        StringBuilder untrimmedSequence = new StringBuilder();
        StringBuilder leftTrimmedSequence = new StringBuilder();
        StringBuilder rightTrimmedSequence = new StringBuilder();

        boolean untrimmedReached = false;
        boolean rightTrimReached = false;

        for (int i = 0; i < sequenceCharSequence.length(); i++) {
            char aChar = sequenceCharSequence.charAt(i);
            boolean append = true;
            // A character is kept only if no interval of any trim annotation covers its 1-based
            // position.
            for (SequenceAnnotation trimAnno : trimAnnos) {
                for(SequenceAnnotationInterval interval : trimAnno.getIntervals()) {
                    if(interval.contains(i + 1)) {
                        append = false;
                    }
                    if(!append) break;
                }
                if(!append) break;
            }
            if (append) {
                if (rightTrimReached) {
                    throw new DocumentOperationException("Cannot assemble because the sequence " +
                            document.getName() + " contains a trim region which is not at the end of the sequence. " +
                            "Remove such trims before assembling.");
                }
                untrimmedReached = true;
                untrimmedSequence.append(aChar);
            }
            else if (untrimmedReached) {
                rightTrimReached = true;
                rightTrimmedSequence.append(aChar);
            } else {
                leftTrimmedSequence.append(aChar);
            }
        }

        return new TrimmedSequence(
                leftTrimmedSequence.toString(),
                rightTrimmedSequence.toString(),
                untrimmedSequence.toString(),
                referencedSequence,
                 newTrimAnnos,
                removeAnnos
        );
    }

    /**
     * Runs TrimAnnotationGenerator on the single document with a selection from 0 to the sequence
     * length and the options' trim settings. It returns the first result list, which holds the
     * annotations for that document.
     */
    private static List<SequenceAnnotation> generateTrimAnnotations(AnnotatedPluginDocument document,
                                                                   TrimOptionsForAssembly options)
    throws DocumentOperationException {
        int sequenceLength = ((SequenceDocument)document.getDocument()).getSequenceLength();
        SequenceAnnotationGenerator.SelectionRange selectionRange =
                new SequenceAnnotationGenerator.SelectionRange(0, 0, 0, sequenceLength);
        return new TrimAnnotationGenerator(false).generateAnnotations(
                new AnnotatedPluginDocument[]{document}, selectionRange, ProgressListener.EMPTY,
                options.getTrimOptions()).get(0);
    }

    /**
     * Returns null when the field is missing or not a String.
     */
    public static String getAlignmentOptions(SequenceAlignmentDocument alignment) {
        Object fieldValue = alignment.getFieldValue("alignment_options");
        return fieldValue instanceof String ? (String)fieldValue : null;
    }

    /**
     * @param alignedSeqName the name of a sequence in the alignment
     * @return are the sequences in the alignment reversed compared to the original
    */
    static boolean isReversedComparedToOriginal(String alignedSeqName) {
        // An odd number of markers means reversed; for example, "read (reversed) (reversed)" flips
        // twice and gives false. Each search starts one past the previous match, and the first
        // search starts at index 1.
        int searchIndex = 0;
        boolean reversed = false;
        while (searchIndex != -1) {
            //each occurrence of " (reversed)" flips the orientation
            searchIndex = alignedSeqName.indexOf(" (reversed)", searchIndex + 1);
            if (searchIndex != -1) {
                reversed = !reversed;
            }
        }
        return reversed;
    }

    /**
     * Pads or truncates sequences so they all end where the last trailing gaps start,
     * and removes the leading gap columns shared by all sequences
     *
     * @param sequences sequences to equalize
     * @return new equalized sequences
     */
    static List<CharSequence> equalizeContig(List<CharSequence> sequences) {
        List<CharSequence> newSequences = new ArrayList<CharSequence>();
        // These hold the largest trailing-gap start and the smallest leading-gap count over all
        // rows. Each row is cut or padded to the former and loses the latter from its front.
        int lastTrailingGapsStart = 0;
        int firstNonGap = Integer.MAX_VALUE;

        for (CharSequence sequence : sequences) {
            lastTrailingGapsStart = Math.max(lastTrailingGapsStart, SequenceUtilities.getTrailingGapsStartIndex(sequence));
            firstNonGap = Math.min(firstNonGap, SequenceUtilities.getLeadingGapsLength(sequence));
        }

        // Example: rows "--AC--" and "-ACGT", with trailing gaps starting at 4 and 5 and 1 or 2
        // leading gaps, give an end of 5 and a start of 1. The first row becomes "--AC-" and then
        // "-AC-", while the second stays "-ACGT" and then becomes "ACGT", so both have length 4.
        for (CharSequence sequence : sequences) {
            if (sequence.length() > lastTrailingGapsStart) {
                sequence = sequence.subSequence(0, lastTrailingGapsStart);
            } else if (sequence.length() < lastTrailingGapsStart) {
                int gapsToAppend = lastTrailingGapsStart - sequence.length();
                sequence = SequenceCharSequence.withTerminalGaps(0, sequence, gapsToAppend);
            }

            sequence = sequence.subSequence(firstNonGap, sequence.length());

            newSequences.add(sequence);
        }

        return newSequences;
    }

    /**
     * Prepends gapsToAdd[i] gaps to the i-th sequence. The array needs at least one entry per
     * sequence, and extra entries are ignored.
     */
    static List<CharSequence> addGapsToSequenceStarts(int[] gapsToAdd, List<CharSequence> sequences) {
        List<CharSequence> newSequences = new ArrayList<CharSequence>();

        int i = 0;

        for (CharSequence sequence : sequences) {
            int gaps = gapsToAdd[i];
            newSequences.add(SequenceCharSequence.withTerminalGaps(gaps, sequence, 0));
            i++;
        }

        return newSequences;
    }
    
    /**
     * A lone sequence gives one entry with index -1, and an alignment gives one entry per row. Any
     * other document is expected to be a sequence list and gives one entry per nucleotide
     * sequence, indexed from 0.
     */
    static List<DocumentBackedDocumentEntry> getEntries(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        if(DocumentType.isSequence(annotatedPluginDocument)) {
            return Collections.singletonList(
                    new DocumentBackedDocumentEntry(annotatedPluginDocument, -1)
            );
        }
        if(DocumentType.isAlignment(annotatedPluginDocument)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedPluginDocument.getDocument();
            return getEntries(annotatedPluginDocument, alignment.getSequences().size());
        }
        assert (DocumentType.isSequenceList(annotatedPluginDocument));
        SequenceListDocument sequenceListDocument = (SequenceListDocument)annotatedPluginDocument.getDocument();
        return getEntries(annotatedPluginDocument, sequenceListDocument.getNucleotideSequences().size());
    }

    private static List<DocumentBackedDocumentEntry> getEntries(AnnotatedPluginDocument annotatedPluginDocument,
                                                                int sequenceCount) throws DocumentOperationException {
        List<DocumentBackedDocumentEntry> entries = new ArrayList<DocumentBackedDocumentEntry>();
        for (int i = 0; i < sequenceCount; i++) {
            entries.add(new DocumentBackedDocumentEntry(annotatedPluginDocument, i));
        }
        return entries;
    }
}
