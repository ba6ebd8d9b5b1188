/*
 * Builds a copy of one selected alignment with chosen columns removed. It first computes a 100%
 * consensus of the alignment, with gaps counted, and reads each consensus character as a state.
 * Runs of columns that are kept become 1-based intervals, and each sequence is extracted over
 * those intervals with its gaps left in place. The new alignment keeps the source's free-end-gap,
 * contig, query-centric and contig-reference settings, and when only gaps are stripped it also
 * keeps each sequence's referenced document. If no column qualifies, or every column does, the
 * operation fails with a message.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Creates a copy of an alignment with columns stripped, chosen from its 100% consensus
 */
public class StripAlignmentColumnsOperation extends DocumentOperation {
    /**
     * Puts the action in the Tools menu and limits it to the pro edition.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "Strip Alignment Columns...", 
                "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped."
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped.";
    }

    /**
     * Accepts exactly one alignment document, so performOperation can read documents[0] without
     * checks.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    /**
     * The options depend on the type of the first sequence, so the alignment is expected to hold
     * at least one sequence.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        final SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)documents[0].getDocument();
        final SequenceDocument firstSequence = alignment.getSequence(0);
        SequenceType sequenceType = SequenceUtilities.getSequenceType(firstSequence);
        return new StripAlignmentColumnsOptions(sequenceType);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        StripAlignmentColumnsOptions stripOpts = (StripAlignmentColumnsOptions)options;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)documents[0].getDocument();
        SequenceDocument consensus = createConsensus(alignment);
        // Fails here if no column matches the chosen rule.
        List<SequenceAnnotationInterval> intervalsToKeep = getRetainedIntervals(consensus, stripOpts.getWhatToStrip());

        // An empty list means every column is stripped, so there would be nothing to extract.
        if(intervalsToKeep.isEmpty()) {
            throw new DocumentOperationException("Can't create stripped alignment because all columns would be stripped");
        }

        List<SequenceDocument> originalSequences = alignment.getSequences();
        SequenceDocument[] strippedSequences = new SequenceDocument[originalSequences.size()];
        for(int i = 0; i< originalSequences.size(); i++) {
            SequenceDocument seq = originalSequences.get(i);
            // The same intervals are used for every sequence, so the rows stay aligned column for
            // column.
            strippedSequences[i] = SequenceExtractionUtilities.extractIntervals(
                    seq,
                    new SequenceExtractionUtilities.ExtractionOptions(intervalsToKeep)
                            .setOverrideName(addStrippedSuffix(seq.getName()))
                            .setRemoveGaps(false)
            );
            // Progress is i/n, so it reaches (n-1)/n at most and never 1.
            progressListener.setProgress((double)i/originalSequences.size());
        }

        String description = "Columns with " + stripOpts.getWhatToStripLabel().toLowerCase() + " have been stripped";
        String name = addStrippedSuffix(alignment.getName());
        DefaultAlignmentDocument strippedAlignment = new DefaultAlignmentDocument(strippedSequences, description, null,  name);
        // Referenced documents are carried over only in gaps-only mode, matched by sequence index
        // in both alignments.
        if(stripOpts.getWhatToStrip() == StripAlignmentColumnsOptions.WhatToStrip.GapsOnly) {
            copyReferencedDocuments(strippedAlignment, alignment);
        }

        strippedAlignment.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        strippedAlignment.setContig(alignment.isContig());
        strippedAlignment.setQueryCentricAlignment(alignment.isQueryCentricAlignment());
        strippedAlignment.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex());

        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(strippedAlignment));
    }

    /**
     * Assumes both alignments hold the same number of sequences in the same order.
     */
    private static void copyReferencedDocuments(SequenceAlignmentDocument destination, SequenceAlignmentDocument source) {
        for (int i = 0; i < destination.getSequences().size(); i++) {
            destination.setReferencedDocument(i, source.getReferencedDocument(i));
        }
    }

    /**
     * At a 100% threshold a definite base shows only where every sequence agrees, and since gaps
     * are not ignored a column of all gaps gives a gap.
     */
    private static SequenceDocument createConsensus(SequenceAlignmentDocument alignment) {
        ConsensusOptions options = new ConsensusOptions(false, "", alignment.isContig(), false);
        options.setConsensusThresholdPercent(100);
        options.setIgnoreGaps(false);
        return ConsensusUtilities.createConsensus(alignment, options, ProgressListener.EMPTY);
    }

    /**
     * Adds the suffix only once, so "seq1" becomes "seq1 (stripped)" and "seq1 (stripped)" stays
     * unchanged when a stripped alignment is stripped again.
     */
    private static String addStrippedSuffix(String name) {
        return name + (!name.contains(" (stripped)") ? " (stripped)" : "");
    }

    /**
     * Walks the consensus and closes a run of kept columns at each stripped column, giving 1-based
     * inclusive intervals. For a length of 5 with only index 2 stripped, the run 0–1 closes at i=2
     * as (1,2) and the run 3–4 is added after the loop as (4,5). Throws if no column is stripped,
     * and returns an empty list if every column is.
     */
    private static List<SequenceAnnotationInterval> getRetainedIntervals(SequenceDocument consensus, StripAlignmentColumnsOptions.WhatToStrip whatToStrip) throws DocumentOperationException {
        List<SequenceAnnotationInterval> retainedIntervals = new ArrayList<SequenceAnnotationInterval>();
        boolean inInterval = false;
        int start = Integer.MIN_VALUE;
        boolean anyStripped = false;
        int length = consensus.getSequenceLength();
        for(int i = 0; i < length; i++) {
            if(isColumnStripped(consensus, i, whatToStrip)) {
                anyStripped = true;
                if(inInterval) {
                    retainedIntervals.add(new SequenceAnnotationInterval(start + 1, i - 1 + 1));
                    inInterval = false;
                }
            } else {
                if(!inInterval) {
                    start = i;
                    inInterval = true;
                }
            }
        }

        // A run that reaches the end of the alignment is never closed inside the loop.
        if(inInterval) {
            retainedIntervals.add(new SequenceAnnotationInterval(start + 1, length - 1 + 1));
        }

        if(!anyStripped) {
            throw new DocumentOperationException("Alignment had no columns containing " + whatToStrip.description + ".");
        }

        return retainedIntervals;
    }

    /**
     * A gap in the consensus is always stripped, whatever the chosen mode. Only amino-acid and
     * nucleotide consensus types are handled, and any other type throws.
     */
    private static boolean isColumnStripped(SequenceDocument consensus, int index, StripAlignmentColumnsOptions.WhatToStrip whatToStrip) throws DocumentOperationException {
        char character = consensus.getCharSequence().charAt(index);
        SequenceType sequenceType = SequenceUtilities.getSequenceType(consensus);
        State state;
        if (sequenceType == SequenceType.AMINO_ACID) {
            state = AminoAcids.getState(character);
        } else if (sequenceType == SequenceType.NUCLEOTIDE) {
            state = Nucleotides.getState(character);
        } else {
            throw new DocumentOperationException("Invalid sequenceType: " + sequenceType);
        }

        if(state.isGap()) {
            return true;
        }

        // Keeps only the columns whose consensus is ambiguous, and strips every unambiguous one.
        if(whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.NoDisagreements) {
            return !state.isAmbiguous();
        } else if(whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.TransitionsOnly) {
            // Strips the columns whose consensus is A, G or R, or C, T or Y, so what remains are
            // the columns whose consensus is some other ambiguity.
            return (purines.contains(state)) || (pyrimidines.contains(state));
        } else if(whatToStrip == StripAlignmentColumnsOptions.WhatToStrip.GapsOnly) {
            // Gaps already returned true above, so in this mode every column that is not a gap is
            // kept.
            return state.isGap();
        }
        throw new DocumentOperationException("Unknown what to strip");
    }

    /**
     * Used by the TransitionsOnly rule, one list for purines and one for pyrimidines.
     */
    private static List<NucleotideState> pyrimidines = Arrays.asList(Nucleotides.C_STATE, Nucleotides.T_STATE, Nucleotides.Y_STATE);
    private static List<NucleotideState> purines = Arrays.asList(Nucleotides.A_STATE, Nucleotides.G_STATE, Nucleotides.R_STATE);
}
