/*
 * Works out how to trim the ends of nucleotide sequences and turns the result into one
 * annotation-generator result per sequence, kept in the same order as the sequences. The
 * constructor runs any vector search first, then runs the per-sequence trim under a shared
 * progress listener. Depending on the chosen action, each result does one of three things: it adds
 * "trimmed" annotations (with trim notes), it removes the trimmed residues, or it removes residues
 * already marked by earlier "trimmed" annotations. The trim itself is wrapped in a lazy getter, so
 * the action that reuses earlier marks never runs it. Checked exceptions raised inside that getter
 * are wrapped, and getResult unwraps them again.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Gettable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class TrimAnnotator {
    /**
     * Receives one entry per sequence as the constructor runs, and getResults hands out this same
     * list.
     */
    private final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generatorResults = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();
    /**
     * When false, a "remove" action falls back to adding annotations, and "remove existing"
     * produces an empty result.
     */
    private final boolean canActuallyRemoveResidues;

    /**
     * The work happens in this constructor, so results are ready as soon as it returns. Vector
     * trimming is given 90% of the progress and the per-end trimming 10%, and that 10% is then
     * split evenly across the sequences.
     */
    TrimAnnotator(TrimOptions trimOptions, final ProgressListener progressListener, final AnnotatedPluginDocument[] documents, boolean canActuallyRemoveResidues) throws DocumentOperationException {
        this.canActuallyRemoveResidues = canActuallyRemoveResidues;
        final List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        ProgressListener lastProgressListener = progressListener;
        if (trimOptions.shouldTrimByVector()) {
            CompositeProgressListener composite = new CompositeProgressListener(progressListener, new double[]{0.9, 0.1});
            composite.beginSubtask("Searching for vector contamination");
            trimOptions.doVectorTrimming(documents, sequences, composite);
            composite.beginSubtask("Trimming ends");
            lastProgressListener = composite;
        }
        CompositeProgressListener composite = new CompositeProgressListener(lastProgressListener, sequences.size());
        // When every input document is a nucleotide sequence document, each sequence is paired by
        // index with its document so trim notes can be written to it. Otherwise null is passed,
        // and no notes are added.
        if (DocumentSelectionSignature.matches(nucleotideSequenceDocumentSignature, Arrays.asList(documents))) {
            assert sequences.size() == documents.length;
            for (int i = 0; i < sequences.size(); i++) {
                incrementProgressAndAddResults(trimOptions, composite, (NucleotideSequenceDocument)sequences.get(i), documents[i], i);
            }
        } else {
            for (int i = 0; i < sequences.size(); i++) {
                SequenceDocument sequence = sequences.get(i);
                incrementProgressAndAddResults(trimOptions, composite, (NucleotideSequenceDocument)sequence, null, i);
            }
        }
    }

    private final static DocumentSelectionSignature[] nucleotideSequenceDocumentSignature = new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};

    /**
     * Returns the live internal list, not a copy.
     */
    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> getResults() {
        return generatorResults;
    }

    /**
     * Starts one progress subtask per sequence. The trim is deferred into a getter because some
     * actions never need it.
     */
    private void incrementProgressAndAddResults(final TrimOptions trimOptions, final CompositeProgressListener composite, final NucleotideSequenceDocument document, AnnotatedPluginDocument annotatedPluginDocument, final int index) throws DocumentOperationException {
        composite.beginSubtask();
        final NucleotideSequenceDocument finalDocument = document;
        Gettable<TrimResult> trimResultGetter = new Gettable<TrimResult>() {
            public TrimResult get() {
                try {
                    return trimOptions.trim(finalDocument, index, composite);
                } catch (DocumentOperationException e) {
                    // DocumentOperationException is checked and Gettable.get cannot throw it, so
                    // it is wrapped here and unwrapped in throwAppropriateException.
                    throw new RuntimeException(e);
                }
            }
        };
        addResults(trimOptions, document, annotatedPluginDocument, trimResultGetter);
    }

    private void addResults(TrimOptions trimOptions, NucleotideSequenceDocument document, AnnotatedPluginDocument annotatedPluginDocument, Gettable<TrimResult> trimResult) throws DocumentOperationException {
        generatorResults.add(getResult(trimOptions, document, annotatedPluginDocument, trimResult, trimOptions.getTrimAction()));
    }

    /**
     * Any RuntimeException from the lazy trim is caught here and rethrown as its original
     * DocumentOperationException when that is its cause.
     */
    private AnnotationGeneratorResult getResult(TrimOptions trimOptions, final NucleotideSequenceDocument sequenceDocument, final AnnotatedPluginDocument annotatedPluginDocument, final Gettable<TrimResult> trimResult, Options.OptionValue action) throws DocumentOperationException {
        try {
            return getResult(trimOptions, sequenceDocument, trimResult, action, annotatedPluginDocument);
        } catch (RuntimeException e) {
            return throwAppropriateException(e);
        }
    }

    /**
     * Never returns normally. Its return type only lets callers write "return
     * throwAppropriateException(e)".
     */
    private static AnnotationGeneratorResult throwAppropriateException(RuntimeException e) throws DocumentOperationException {
        if (e.getCause() instanceof DocumentOperationException) {
            throw (DocumentOperationException)e.getCause();
        } else {
            throw e;
        }
    }

    /**
     * Only the annotate and remove branches call trimResult.get(), so the trim runs at most once
     * per sequence and not at all for "remove existing".
     */
    private AnnotationGeneratorResult getResult(TrimOptions trimOptions, NucleotideSequenceDocument document, Gettable<TrimResult> trimResult, Options.OptionValue action, AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        if (action == TrimOptions.annotate || (!canActuallyRemoveResidues && action == TrimOptions.remove)) {
            return getTrimAnnotations(trimOptions.getDescription(), document, trimResult.get(), annotatedPluginDocument);
        } else if (action == TrimOptions.remove) {
            return getExtractionResults(document, trimResult.get());
        } else {// remove existing trimming
            return getRemoveExistingResults(action, document);
        }
    }

    private AnnotationGeneratorResult getRemoveExistingResults(Options.OptionValue action, NucleotideSequenceDocument sequenceDocument) {
        assert action == TrimOptions.removeExisting;
        return canActuallyRemoveResidues ? getRemoveExistingResults(sequenceDocument) : new AnnotationGeneratorResult();
    }

    private static AnnotationGeneratorResult getRemoveExistingResults(NucleotideSequenceDocument sequenceDocument) {
        Trimmage trimmage = getExistingTrimmage(sequenceDocument);
        return adjustResidues(sequenceDocument.getSequenceLength(), trimmage, new AnnotationGeneratorResult());
    }

    /**
     * Reads existing "trimmed" annotations using only their first interval. One starting at base 1
     * sets the 5' amount, and one ending at the last base sets the 3' amount. For example, on a
     * 100 bp sequence, marks at 1-10 and 96-100 give left 10 and right 5. A single mark over 1-100
     * counts as 5' only, and a later match of the same kind overwrites an earlier one.
     */
    private static Trimmage getExistingTrimmage(NucleotideSequenceDocument sequenceDocument) {
        int left = 0;
        int right = 0;
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(sequenceDocument, "trimmed")) {
            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            if (interval.getMinimumIndex() == 1) {
                left = interval.getLength();
            } else if (interval.getMaximumIndex() == sequenceDocument.getSequenceLength()) {
                right = interval.getLength();
            }
        }
        return new Trimmage(left, right);
    }

    /**
     * When the trim removes nothing, the vector annotations are kept as plain annotations, because
     * no residues are cut. In every case, old trim and vector annotations are queued for deletion.
     */
    private static AnnotationGeneratorResult getExtractionResults(NucleotideSequenceDocument sequenceDocument, TrimResult trimResult) throws DocumentOperationException {
        Trimmage trimmage = trimResult.getTrimmage();

        AnnotationGeneratorResult result = new AnnotationGeneratorResult();
        boolean noTrimActually = trimmage.trimAtStart == 0 && trimmage.trimAtEnd == 0;

        if (noTrimActually) {
            //If we are not going to trim, we add the vector annotations instead,
            //except we don't need to the trimming annotation itself
            for (SequenceAnnotation vectorAnnotation : trimResult.getAdditionalAnnotations()) {
                result.addAnnotationToAdd(vectorAnnotation);
            }
        }
        putAllOldTrimAnnotationsOnDeleteList(sequenceDocument, result);
        if (!noTrimActually) {
            adjustResidues(sequenceDocument.getSequenceLength(), trimmage, result);
        }
        return result;
    }

    /**
     * If the two trims together cover the whole sequence, everything is removed from the start.
     * For example, length 50 with 30 and 25 becomes a 5' trim of 50 and a 3' trim of 0.
     */
    private static AnnotationGeneratorResult adjustResidues(int length, Trimmage trimmage, AnnotationGeneratorResult result) {
        if (trimmage.trimAtStart + trimmage.trimAtEnd >= length) {
            trimmage = new Trimmage(length, 0);
        }

        if (trimmage.trimAtStart != 0) {
            result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(0, trimmage.trimAtStart, ""));
        }
        if (trimmage.trimAtEnd != 0) {
            // The 3' range is given in positions after the 5' removal. For example, length 100
            // with 10 and 5 gives a 5' cut (0,10), then newEnd 90 and a 3' cut (85,90).
            int newEnd = length - trimmage.trimAtStart;
            result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(newEnd - trimmage.trimAtEnd, newEnd, ""));
        }
        return result;
    }

    /**
     * Replaces, rather than adds to, earlier trim and vector annotations: old ones go on the
     * remove list and new ones on the add list.
     */
    private static AnnotationGeneratorResult getTrimAnnotations(String description, NucleotideSequenceDocument sequenceDocument, TrimResult trimResult, AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        AnnotationGeneratorResult generatorResult = putAllOldTrimAnnotationsOnDeleteList(sequenceDocument, new AnnotationGeneratorResult());
        addAllNewTrimAnnotationsToAddList(description, trimResult, sequenceDocument, generatorResult);
        if (annotatedPluginDocument != null) {       //null when the documents aren't all nucleotide sequence documents
            addAllTrimNotesToNoteList(description, annotatedPluginDocument, generatorResult);
        }
        return generatorResult;
    }

    private static void addAllNewTrimAnnotationsToAddList(String description, TrimResult trimResult, NucleotideSequenceDocument sequenceDocument, AnnotationGeneratorResult generatorResult) throws DocumentOperationException {
        int length = sequenceDocument.getSequenceLength();
        // getAnnotations returns a list that drops null entries, so any additional annotations are
        // appended after at most two end marks.
        List<SequenceAnnotation> annotationsToAdd = getAnnotations(description, trimResult.getTrimmage(), length);
        annotationsToAdd.addAll(trimResult.getAdditionalAnnotations());
        addAnnotationsToAddList(generatorResult, annotationsToAdd);
    }

    private static void addAnnotationsToAddList(AnnotationGeneratorResult generatorResult, List<SequenceAnnotation> annotationsToAdd) {
        for (SequenceAnnotation annotationToAdd : annotationsToAdd) {
            generatorResult.addAnnotationToAdd(annotationToAdd);
        }
    }

    private static void addAllTrimNotesToNoteList(String description, AnnotatedPluginDocument document, AnnotationGeneratorResult generatorResult) {
        List<DocumentNote> resultNotes = TrimNoteGetter.getTrimNotes(document, description);
        for (DocumentNote note : resultNotes) {
            generatorResult.addDocumentNoteToSet(note);
        }
    }

    /**
     * The three annotation types deleted here are the ones a trim run produces, so rerunning a
     * trim does not stack duplicates.
     */
    private static AnnotationGeneratorResult putAllOldTrimAnnotationsOnDeleteList(NucleotideSequenceDocument sequenceDocument, AnnotationGeneratorResult generatorResult) {
        addAnnotationsToDeleteList(sequenceDocument, "trimmed", generatorResult);
        addAnnotationsToDeleteList(sequenceDocument, "vector_strong", generatorResult);
        addAnnotationsToDeleteList(sequenceDocument, "vector_suspect", generatorResult);
        return generatorResult;
    }

    private static void addAnnotationsToDeleteList(NucleotideSequenceDocument sequenceDocument, String type, AnnotationGeneratorResult generatorResult) {
        addAnnotationsToDeleteList(generatorResult, SequenceUtilities.getAnnotationsOfType(sequenceDocument, type));
    }

    private static void addAnnotationsToDeleteList(AnnotationGeneratorResult generatorResult, List<SequenceAnnotation> annotationsToDelete) {
        for (SequenceAnnotation annotation : annotationsToDelete) {
            generatorResult.addAnnotationToRemove(annotation);
        }
    }

    /**
     * Builds the 5' mark over 1..trimAtStart and the 3' mark over (length-trimAtEnd+1)..length,
     * using 1-based inclusive positions. For example, length 100 with 10 and 5 gives 1-10 and
     * 96-100.
     */
    private static List<SequenceAnnotation> getAnnotations(String description, Trimmage trimmage, int length) {
        return new NullIgnoringList<SequenceAnnotation>(new SequenceAnnotation[]{
                getAnnotation(description, 1, trimmage.trimAtStart),
                getAnnotation(description, length - trimmage.trimAtEnd + 1, length)
        });
    }

    private static SequenceAnnotation getAnnotation(String description, int start, int end) {
        // An empty range means that end is not trimmed. A trim of 0 gives start 1 and end 0 at the
        // 5' end, or start length+1 and end length at the 3' end, so no annotation is made.
        if (start == end + 1) {
            return null;
        }
        return createTrimAnnotation(description, new SequenceAnnotationInterval(start, end, SequenceAnnotationInterval.Direction.none));
    }

    private static SequenceAnnotation createTrimAnnotation(String description, SequenceAnnotationInterval interval) {
        // The "Method" qualifier records the options description, so each mark shows how it was
        // made.
        SequenceAnnotation anno = new SequenceAnnotation("Trimmed", "trimmed", new SequenceAnnotationInterval[]{interval});
        anno.addQualifier("Method", description);
        return anno;
    }
}
