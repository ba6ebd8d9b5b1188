/*
 * Assembles a group of nucleotide sequences into contigs, either de novo or onto a reference
 * sequence. doAssembly seeds a shared ContigCollector with any alignments already in the group,
 * then assemble scores all pairs with an all-pairs BLAST and walks the resulting pairs, merging
 * single sequences and contigs by pairwise or profile alignment whenever the two sequences of a
 * pair overlap far enough with high enough identity. The collector is keyed by each sequence's
 * index in the sequences list, which must line up position for position with the group entries.
 * Afterwards getDocsNotAssembled lists the entries that ended up in no contig, and a true return
 * from assemble discards all contigs.
 */
package com.nordedex.plugins.alignment.assembly.slow;

import com.nordedex.blast.AllPairsBlast;
import com.nordedex.blast.PairScore;
import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.alignment.AlignmentImplementation;
import com.nordedex.plugins.alignment.assembly.AssemblyOperation;
import com.nordedex.plugins.alignment.assembly.AssemblyOptions;
import com.nordedex.plugins.alignment.assembly.AssemblyUtilities;
import com.nordedex.plugins.alignment.assembly.DocumentBackedDocumentEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SlowAssemblyImplementation {
    static final String MIN_OVERLAP = "minOverlap";
    static final String OVERLAP_IDENTITY = "overlapIdentity";
    static final String GAP_PENALTY = "gapPenalty";
    static final String MISMATCH_SCORE = "mismatchScore";
    static final String MATCH_SCORE = "matchScore";

    /**
     * Returns the contigs and the leftover entries; if assemble stops early, the whole group is
     * reported unassembled and no contigs are returned.
     */
    public static AssemblyOperation.AssemblyResult doAssembly(AssemblyOptions assemblyOptions, SequenceDocument referenceSequence, int refId, List<SequenceDocument> sequences, CompositeProgressListener groupProgress, List<DocumentBackedDocumentEntry> group) throws DocumentOperationException {
        ContigCollector contigs = new ContigCollector();
        int seqIndex = 0;
        for (DocumentBackedDocumentEntry entry : group) {
            PluginDocument pluginDoc = entry.getDocument().getDocumentOrNull();
            // Only alignments that are not themselves sequences seed a contig. seqIndex advances
            // in both branches so it always equals the entry's position in the group, matching the
            // indices used by the pair scores.
            if (pluginDoc instanceof SequenceAlignmentDocument && !(pluginDoc instanceof SequenceDocument)) { //alignment and not sequences
                contigs.addContig(seqIndex ++, (SequenceAlignmentDocument)pluginDoc, false);
            } else {
                seqIndex++;
            }
        }
        AssemblyOperation.AssemblyResult assemblyResult = new AssemblyOperation.AssemblyResult();
        // The count sizes the progress subtasks and never drops below 2. For example, 5 entries
        // give 4, so there are 3 subtasks, while 1, 2 or 3 entries all give 2, so there is one
        // subtask.
        if(assemble(referenceSequence, refId, assemblyOptions, groupProgress, sequences, contigs, group.size() > 2 ? group.size() - 1 : 2)) {
            assemblyResult.contigs = Collections.emptyList();
            assemblyResult.unassembledDocs = new ArrayList<DocumentBackedDocumentEntry>(group);
        } else {
            // In reference mode the reference itself is excluded from the leftovers, because it is
            // never added to a contig under its own index.
            assemblyResult.unassembledDocs = getDocsNotAssembled(contigs, group, referenceSequence);
            // If reference assembly then just assemble the sequences onto the reference
            if(referenceSequence != null) {
                assemblyResult.contigs = contigs.getReferenceAlignment(refId, referenceSequence);
            } else {
                assemblyResult.contigs = contigs.getUniqueContigs();
            }
        }
        return assemblyResult;
    }
    
    /**
     * Finds the gapped rows of seq1 and seq2 inside a merged contig by comparing each row, with
     * gaps removed and upper-cased, against both sequences in either orientation. The resulting
     * pair of rows is what the overlap and identity check measures.
     */
    private static CharSequence[] getAlignedSequences(SequenceDocument seq1, SequenceDocument seq2, SequenceAlignmentDocument newContig) {
        CharSequence[] alignedSequences = new CharSequence[2];
        CharSequence seqString1 = CharSequenceUtilities.asUpperCase(seq1.getCharSequence());
        CharSequence seqString2 = CharSequenceUtilities.asUpperCase(seq2.getCharSequence());
        for(SequenceDocument s : newContig.getSequences()) {
            CharSequence ungapped = SequenceCharSequence.valueOf(CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(s.getCharSequence())));
            CharSequence ungappedReverse = SequenceCharSequence.valueOf(SequenceUtilities.reverseComplement(ungapped));
            // Slot 0 is filled only once, so if seq1 and seq2 have identical residues, the second
            // matching row goes to slot 1 rather than overwriting the first.
            if(alignedSequences[0] == null && (ungapped.equals(seqString1) || ungappedReverse.equals(seqString1))) {
                alignedSequences[0] = s.getCharSequence();
            } else if(ungapped.equals(seqString2) || ungappedReverse.equals(seqString2)) {
                alignedSequences[1] = s.getCharSequence();
            }
        }
        // A missing row means the merged contig no longer contains one of the pair's sequences in
        // either orientation, which is reported as an unchecked exception.
        if(alignedSequences[0] == null) {
            throw new IllegalArgumentException("Sequences did not match.  Looking for: " + newContig.getSequence(0).getCharSequence() + " in " + seq1.getCharSequence() + " or " + seq2.getCharSequence());
        }
        if(alignedSequences[1] == null) {
            throw new IllegalArgumentException("Sequences did not match.  Looking for: " + newContig.getSequence(1).getCharSequence() + " in " + seq1.getCharSequence() + " or " + seq2.getCharSequence());
        }
        return alignedSequences;
    }

    /**
     * Returns true when the run is cancelled or a profile alignment returns null, and false when
     * every pair has been processed. Pairs are handled in the order allPairsBlast returns them,
     * and the outcome of each pair changes the contig state that later pairs see.
     */
    private static boolean assemble(SequenceDocument referenceSequence, int refId, AssemblyOptions assemblyOptions, CompositeProgressListener groupProgress, List<SequenceDocument> sequences, ContigCollector contigs, int unalignedCount) throws DocumentOperationException {
        int minOverlap = assemblyOptions.getMinOverlap();
        int overlapIdentity = assemblyOptions.getMinIdentity();
        float gapPenalty = assemblyOptions.getGapPenalty();
        float mismatchScore = assemblyOptions.getMismatchScore();
        float matchScore = assemblyOptions.getMatchScore();

        //now create a new progress with an equal weighting on each stage
        double progressIncrement = 1.0 / (unalignedCount-1);
        // Each subtask weighs the same. With an unalignedCount of 4, there are 3 subtasks of one
        // third each, and one subtask is consumed per successful merge.
        double[] subtasks = new double[unalignedCount-1];
        for (int i = 0; i < subtasks.length; i++) {
            subtasks[i] = progressIncrement;
        }
        ProgressListener progress = new CompositeProgressListener(groupProgress, subtasks);
        CompositeProgressListener compositeProgress = (CompositeProgressListener) progress;
        compositeProgress.setMessage("Determining pairwise distances");

        int wordSize = 10;
        // The BLAST word size also drives the memory estimate, so the two calls must use the same
        // value.
        if(!AllPairsBlast.isThereEnoughMemoryToDoAllPairsBlast(wordSize)) {
            throw new DocumentOperationException("<html>Your computer does not have enough free memory to perform Assembly.<br><br>"
                    + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION + "</html>");
        }
        // The identity option is a percentage, so dividing by 100.0 turns 90 into 0.9.
        List<PairScore> pairs = AllPairsBlast.allPairsBlast(sequences, wordSize, new NucleotideScores(matchScore, mismatchScore), minOverlap, overlapIdentity/100.0, refId, compositeProgress);
        if(compositeProgress.isCanceled())
            return true;

        compositeProgress.setMessage("Assembling");
        NucleotideScores matrix = new NucleotideScores("Assembly", matchScore, mismatchScore);
        // Passing the same penalty for gap open and gap extension makes every gap position cost
        // the same amount.
        NeedlemanWunschLinearSpaceAffine aligner = new NeedlemanWunschLinearSpaceAffine(matrix, gapPenalty, gapPenalty, true);

        AlignmentOptions profileOptions = new AlignmentOptions(SequenceDocument.Alphabet.NUCLEOTIDE, false, "Assembly", true, false, true);
        profileOptions.setOverrideScores(matrix);
        // Free end gaps let reads overhang each other at the ends without penalty, which is the
        // shape an overlap between reads has.
        profileOptions.setValue("alignmentType", "globalFreeEndGaps");
        profileOptions.setValue("gapOpenPenalty", gapPenalty);
        profileOptions.setValue("gapExtensionPenalty", gapPenalty);

        String alignmentOptionsString = "Match: " + matchScore + ", Mismatch: " + mismatchScore + ", Gap cost: " + gapPenalty;
        // Remembers failed merges in both directions so the same contig pair, or the same sequence
        // and contig, is not re-aligned. Each key keeps only its most recent rejection.
        Map<PluginDocument, PluginDocument> rejectedAlignments = new HashMap<PluginDocument, PluginDocument>();
        for (PairScore pair : pairs) {
            SequenceAlignmentDocument contig1 = null;
            SequenceAlignmentDocument contig2 = null;

            // Only deal with contigs in de novo mode
            if (referenceSequence == null) {
                // In reference mode both lookups stay null, so every pair takes the branch that
                // aligns two bare sequences.
                contig1 = contigs.getContig(pair.id1);
                contig2 = contigs.getContig(pair.id2);
            }
            SequenceDocument seq1 = sequences.get(pair.id1);
            SequenceDocument seq2 = sequences.get(pair.id2);


            if(contig1 != null && contig2 != null) {
                if(referenceSequence != null) {
                    throw new RuntimeException("Aligning two contigs in reference mode");
                }
                // Both sequences already sit in the same contig because of an earlier merge.
                if(contig2 == contig1) {
                    continue;
                }
                PluginDocument rejected = rejectedAlignments.get(contig1);
                if(rejected == contig2) {
                    continue;
                }
                boolean alreadyReversed = AssemblyUtilities.isReversed(contig1, contig2, seq1, seq2);
                // The contig needs flipping when exactly one of these holds. For example, a
                // reverse BLAST hit on contigs that already differ in orientation means no flip is
                // needed.
                boolean isReverse = ((pair.isReverse && !alreadyReversed) || (!pair.isReverse && alreadyReversed));
                SequenceAlignmentDocument contigA = contig1;
                SequenceAlignmentDocument contigB = contig2;
                if(isReverse) {
                    // The contig with fewer sequences is reverse-complemented, so less work is
                    // done. On a tie, contig1 is the one flipped.
                    if(contig1.getNumberOfSequences() > contig2.getNumberOfSequences()) {
                        contigB = AssemblyUtilities.reverseComplementAlignment(contig2);
                    } else {
                        contigA = AssemblyUtilities.reverseComplementAlignment(contig1);
                    }
                }
                DefaultAlignmentDocument newContig = AlignmentImplementation.alignTwoAlignmentsViaProfile(contigA, contigB, progress, profileOptions, "Contig Step");
                // A null profile alignment ends the whole assembly, which the caller treats the
                // same as a cancel.
                if(newContig == null)
                    return true;

                newContig.setAlignmentOptions(alignmentOptionsString);
                CharSequence[] alignedSequences = getAlignedSequences(seq1, seq2, newContig);
                // Only the rows of the two pair sequences are judged, not the whole merged contig.
                if(AssemblyUtilities.alignmentMeetsRequirements(alignedSequences, minOverlap, overlapIdentity)) {
                    contigs.replaceContig(contig1, newContig);
                    contigs.replaceContig(contig2, newContig);
                    progress = compositeProgress;
                } else {
                    // After a failed merge, the next alignment reports to a silent listener, and
                    // the subtask does not advance.
                    progress = ProgressListener.EMPTY;
                    rejectedAlignments.put(contig1, contig2);
                    rejectedAlignments.put(contig2, contig1);
                }
            } else if(contig1 == null && contig2 == null) { //brand new sequence alignment
                // In reference mode only pairs involving the reference are aligned
                if(referenceSequence != null && pair.id1 != refId && pair.id2 != refId) {
                    continue;
                }
                String seqA = seq1.getSequenceString();
                String seqB = seq2.getSequenceString();
                if(pair.isReverse) {
                    // Reverse complement the first sequence only when the names ask for it, otherwise the second
                    if(referenceSequence == null && (seq2.getName().contains("-noReverse") || seq1.getName().contains("-doReverse"))) {
                        seqA = Utils.reverseComplementWithGaps(seqA);
                    }
                    else {
                        seqB = Utils.reverseComplementWithGaps(seqB);
                    }
                }
                // The aligner returns the two aligned strings through getMatch instead of as a
                // return value.
                aligner.doAlignment(seqA, seqB, progress);
                String[] results = aligner.getMatch();

                if(compositeProgress.isCanceled()) {
                    return true;
                }
                if(AssemblyUtilities.alignmentMeetsRequirements(results, minOverlap, overlapIdentity)) {
                    DefaultAlignmentDocument newContig = new DefaultAlignmentDocument(new SequenceDocument[] {seq1, seq2}, new AnnotatedPluginDocument[] {null, null}, results, alignmentOptionsString, null, "Contig Step");
                    // Both indices point at the same new contig object, which is what lets the
                    // contig1 == contig2 test detect pairs that are already joined.
                    contigs.addContig(pair.id1, newContig, true);
                    contigs.addContig(pair.id2, newContig, true);
                    progress = compositeProgress;
                } else {
                    progress = ProgressListener.EMPTY;
                }
            } else { // merging sequence into contig
                if(referenceSequence != null) {
                    throw new RuntimeException("Aligning contig to sequence in reference mode");
                }
                // Exactly one of contig1 and contig2 is non-null here. The swap sets contig to the
                // existing contig and unalignedId to the lone sequence.
                int unalignedId = pair.id2;
                SequenceAlignmentDocument contig = contig1;
                if(contig2 != null) {  //first swap so that we know which is which
                    contig = contig2;
                    unalignedId = pair.id1;
                }

                SequenceDocument seq = sequences.get(unalignedId);
                // Rejections in this branch are keyed by the lone sequence document, as recorded
                // in the put call further down.
                PluginDocument rejected = rejectedAlignments.get(seq);
                if(rejected == contig) {
                    continue;
                }
                boolean alreadyReversed = AssemblyUtilities.isReversed(contig1, contig2, seq1, seq2);
                boolean isReverse = ((pair.isReverse && !alreadyReversed) || (!pair.isReverse && alreadyReversed));
                // The lone sequence is wrapped as a one-row alignment, flipped if needed, so it
                // can be profile-aligned against the contig.
                contig2 = new DefaultAlignmentDocument(new SequenceDocument[] {seq}, new AnnotatedPluginDocument[] {null}, new String[] {isReverse ? Utils.reverseComplementWithGaps(seq.getSequenceString()) : seq.getSequenceString()}, alignmentOptionsString, null, "Contig Step");
                DefaultAlignmentDocument newContig = AlignmentImplementation.alignTwoAlignmentsViaProfile(contig, contig2, progress, profileOptions, "Contig Step");
                if(newContig == null)
                    return true;

                newContig.setAlignmentOptions(alignmentOptionsString);
                CharSequence[] alignedSequences = getAlignedSequences(seq1, seq2, newContig);
                if(AssemblyUtilities.alignmentMeetsRequirements(alignedSequences, minOverlap, overlapIdentity)) {
                    contigs.replaceContig(contig, newContig);
                    // The merged contig replaces the old one, and the lone sequence's index is
                    // then registered to it.
                    contigs.addContig(unalignedId, newContig, true);
                    progress = compositeProgress;
                } else {
                    progress = ProgressListener.EMPTY;
                    rejectedAlignments.put(seq, contig);
                }
            }

            if(compositeProgress.isCanceled()) {
                return true;
            }
            // Progress advances only when progress still refers to the composite listener, which
            // happens after a successful merge. hasNextSubtask stops it from stepping past the
            // last subtask.
            if(compositeProgress.hasNextSubtask() && compositeProgress == progress) {
                compositeProgress.beginNextSubtask(); //only advance after a successful merge
            }
        }
        return false;
    }



    /**
     * Walks the entries in order, using each position as the sequence index, and keeps every entry
     * that has no contig. In reference mode it also skips the entry whose sequence equals the
     * reference.
     */
    private static List<DocumentBackedDocumentEntry> getDocsNotAssembled(ContigCollector contigs, List<DocumentBackedDocumentEntry> entries, SequenceDocument referenceSequence) throws DocumentOperationException {
        List<DocumentBackedDocumentEntry> docsNotAssembled = new ArrayList<DocumentBackedDocumentEntry>();
        int sequencesIndex = 0;
        for(DocumentBackedDocumentEntry entry : entries) {
            if(contigs.getContig(sequencesIndex) == null &&
                    (referenceSequence == null || !entry.getSequence().equals(referenceSequence))) {  //not in a contig (and in reference mode not the reference) therefore not assembled
                docsNotAssembled.add(entry);
            }
            sequencesIndex++;
        }
        return docsNotAssembled;
    }
}
