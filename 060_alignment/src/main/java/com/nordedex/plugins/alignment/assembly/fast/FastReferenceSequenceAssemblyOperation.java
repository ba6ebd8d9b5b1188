/*
 * Document operation behind "New Assembly" that takes either an alignment or two or more
 * nucleotide sequences, works out a reference and reads from them, and runs either reference or de
 * novo assembly as the options say. In an alignment the reference row and the other rows are split
 * apart; otherwise the longest sequence counts as reference only if it is at least four times
 * longer than the next longest. performOperation picks the mode, calls
 * FastReferenceSequenceAssembly or FastDeNovoAssembly, and wraps the resulting contigs and any
 * unassembled reads as new documents, treating a null result as cancellation.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class FastReferenceSequenceAssemblyOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("New Assembly")
                .setInMainToolbar(true);
    }

    @Override
    public String getHelp() {
        return "New Assembly";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {

        SequenceDocument ref = getReferenceSequence(documents);
        return new FastReferenceSequenceAssemblyOptions(ref != null ? ref.getSequenceLength() : 0);
    }

    private static SequenceDocument getReferenceSequence(AnnotatedPluginDocument[] annotatedPluginDocuments) throws DocumentOperationException {
        // The list may hold a single null when no reference qualifies.
        return getReadsOrReferenceSequence(annotatedPluginDocuments, true, false).get(0);
    }

    private static List<SequenceDocument> getReads(AnnotatedPluginDocument[] annotatedPluginDocuments, boolean isReferenceAssembly) throws DocumentOperationException {
        return getReadsOrReferenceSequence(annotatedPluginDocuments, false, isReferenceAssembly);
    }

    /**
     * For an alignment only the first selected document is used; otherwise every selected document
     * is pooled.
     */
    private static List<SequenceDocument> getReadsOrReferenceSequence(AnnotatedPluginDocument[] annotatedPluginDocuments, boolean wantReferenceSequence, boolean isReferenceAssmebly) throws DocumentOperationException {
        PluginDocument firstDoc = annotatedPluginDocuments[0].getDocument();
        if (firstDoc instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument) firstDoc;
            if (wantReferenceSequence) {
                return Collections.singletonList(extractReferenceSequence(sequenceAlignmentDocument));
            } else {
                return extractOriginalReads(sequenceAlignmentDocument);
            }
        } else {
            // all other selections need to work out the reference from the sequence lengths

            List<SequenceDocument> reads = new ArrayList<SequenceDocument>();
            for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
                PluginDocument doc = annotatedDocument.getDocument();
                // Sequence lists are flattened to their nucleotide sequences; any other document
                // is cast to SequenceDocument.
                if (doc instanceof SequenceListDocument) {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument) doc;
                    // only interested in nucleotide sequences - protein sequences list can be ignored
                    for (NucleotideSequenceDocument document : sequenceListDocument.getNucleotideSequences()) {
                        reads.add(document);
                    }
                } else {
                    reads.add((SequenceDocument) doc);
                }
            }
            SequenceDocument longest = null;
            // Strict > keeps the first of equally long sequences as longest.
            for (SequenceDocument sequenceDocument : reads) {
                if (longest == null || sequenceDocument.getSequenceLength() > longest.getSequenceLength()) {
                    longest = sequenceDocument;
                }
            }
            SequenceDocument secondLongest = null;
            for (SequenceDocument sequenceDocument : reads) {
                // Compares by identity, so a different sequence of the same length can still be
                // second longest.
                if (sequenceDocument != longest) {
                    if (secondLongest == null || sequenceDocument.getSequenceLength() > secondLongest.getSequenceLength()) {
                        secondLongest = sequenceDocument;
                    }
                }
            }
            // E.g. longest 4000 and second 1000 keeps the reference, since 4000 < 4000 is false; a
            // second of 1001 drops it, since 4000 < 4004.
            if (longest != null && (secondLongest != null && longest.getSequenceLength() < secondLongest.getSequenceLength() * 4)) {
                // the reference needs to be at least 4x longer than the longest of the other sequences
                longest = null;
            }
            if (wantReferenceSequence) {
                return Collections.singletonList(longest);
            } else {
                // When longest is null nothing matches, so every sequence stays a read.
                reads.remove(longest);
                return reads;
            }
        }
    }

    /**
     * The reference is looked up in both modes but only its absence in reference mode is an error.
     */
    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options allOptions) throws DocumentOperationException {
        FastReferenceSequenceAssemblyOptions options = (FastReferenceSequenceAssemblyOptions) allOptions;
        long start = System.currentTimeMillis();
        SequenceDocument ref = getReferenceSequence(annotatedDocuments);
        boolean isReferenceAssembly = options.isReferenceAssembly();
        if (isReferenceAssembly && ref == null) {
            throw new DocumentOperationException("Failed to find reference sequence");
        }
        List<SequenceDocument> reads = getReads(annotatedDocuments, isReferenceAssembly);
        long duration = System.currentTimeMillis() - start;
        Logs.temp("Took " + duration + " to extract reads from source");
        if (isReferenceAssembly) {
            return referenceAssemble(progressListener, ref, reads, options);
        } else {
            return deNovoAssemble(progressListener, reads, options);
        }
    }

    private List<AnnotatedPluginDocument> deNovoAssemble(ProgressListener progressListener, List<SequenceDocument> reads, FastReferenceSequenceAssemblyOptions options) throws DocumentOperationException {
        // De novo assembly gets 90% of the progress and building documents the last 10%.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{90, 10});
        compositeProgressListener.beginSubtask();
        FastAssemblyResult result = FastDeNovoAssembly.fastDeNovoAssembly(options, reads, compositeProgressListener);
        if (result == null) {
            throw new DocumentOperationException.Canceled();
        }
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        compositeProgressListener.beginSubtask("");
        createResultDocuments(compositeProgressListener, result, results);
        return results;
    }

    private void createResultDocuments(ProgressListener progressListener, FastAssemblyResult result, List<AnnotatedPluginDocument> results) {
        // One progress subtask per contig plus one more only when unassembled reads exist.
        int numberOfSubTasks = result.contigs.size() + (result.unusedReads.size() > 0 ? 1 : 0);
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, numberOfSubTasks);
        for (int i = 0; i < result.contigs.size(); i++) {
            SequenceAlignmentDocument contig = result.contigs.get(i);
            if (result.contigs.size() > 1) {
                compositeProgressListener.beginSubtask(String.format("Creating contig document %,d of %,d", (i + 1), result.contigs.size()));
            } else {
                compositeProgressListener.beginSubtask("Creating contig document");
            }
            results.add(DocumentUtilities.createAnnotatedPluginDocument(contig, compositeProgressListener));
        }

        if (result.unusedReads.size() > 0) {
            compositeProgressListener.beginSubtask("Creating unassembled reads document");
            DefaultSequenceListDocument unusedReads = DefaultSequenceListDocument.forNucleotideSequences(result.unusedReads);
            // Unique names keep repeated runs from producing documents with clashing names.
            unusedReads.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));
            results.add(DocumentUtilities.createAnnotatedPluginDocument(unusedReads, compositeProgressListener));
        }
    }

    private List<AnnotatedPluginDocument> referenceAssemble(ProgressListener progressListener, SequenceDocument ref, List<SequenceDocument> reads, FastReferenceSequenceAssemblyOptions options) throws DocumentOperationException {
        // Assembly is weighted 75% and creating the contig document 25%.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{75, 25});
        FastAssemblyResult result = FastReferenceSequenceAssembly.referenceSequenceAssemble(options, ref, reads, compositeProgressListener);
        if (result == null) {
            throw new DocumentOperationException.Canceled();
        }
        SequenceAlignmentDocument contig = result.contigs.get(0);
        // Only the first contig is used; one or fewer sequences means no read was placed on the
        // reference.
        if (contig.getNumberOfSequences() <= 1) {
            throw new DocumentOperationException("Failed to match any sequences to the reference");
        }
        compositeProgressListener.beginNextSubtask();
        long start = Logs.start();
        AnnotatedPluginDocument contigDocument = DocumentUtilities.createAnnotatedPluginDocument(contig, compositeProgressListener);
        // Creating the document can take a while, so cancellation is checked again before results
        // are named and returned.
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        Logs.duration(start, 100L, "createAnnotatedPluginDocument");
        contigDocument.setName(DocumentUtilities.getUniqueNameForDocument("Contig"));
        if (result.unusedReads.isEmpty()) {
            return Collections.singletonList(contigDocument);
        } else {
            DefaultSequenceListDocument unusedReads = DefaultSequenceListDocument.forNucleotideSequences(result.unusedReads);
            unusedReads.setName(DocumentUtilities.getUniqueNameForDocument("Unassembled reads"));
            // The unassembled reads document is built without a progress listener, so it adds no
            // progress.
            AnnotatedPluginDocument unusedReadsDocument = DocumentUtilities.createAnnotatedPluginDocument(unusedReads);
            return Arrays.asList(contigDocument, unusedReadsDocument);
        }
    }

    /**
     * A negative index means the alignment has no reference row and yields null, which reference
     * mode rejects.
     */
    private static SequenceDocument extractReferenceSequence(SequenceAlignmentDocument assembly) throws DocumentOperationException {
        int index = assembly.getContigReferenceSequenceIndex();
        if (index < 0) {
            return null;
        }
        return SequenceExtractionUtilities.removeGaps(assembly.getSequence(index));
    }

    /**
     * Every row except the reference is returned ungapped; rows whose names end in " (reversed)"
     * are reverse-complemented back to their stored orientation.
     */
    private static List<SequenceDocument> extractOriginalReads(SequenceAlignmentDocument assembly) throws DocumentOperationException {
        List<SequenceDocument> reads = new ArrayList<SequenceDocument>();
        for (int i = 0; i < assembly.getNumberOfSequences(); i++) {
            if (i != assembly.getContigReferenceSequenceIndex()) {
                SequenceDocument seq = assembly.getSequence(i);
                seq = SequenceExtractionUtilities.removeGaps(seq);
                if (seq.getName().endsWith(" (reversed)")) {
                    seq = SequenceExtractionUtilities.reverseComplement(seq);
                }
                reads.add(seq);
            }
        }
        return reads;
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        // Saving results is weighted as 0.2 of the operation's progress.
        return 0.2;
    }

    public String getUniqueId() {
        return "fastReferenceAssembly";
    }
}
