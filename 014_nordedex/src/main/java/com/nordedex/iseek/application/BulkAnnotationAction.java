/*
 * Runs a sequence annotation generator over two or more selected alignments and writes the results
 * straight into those documents, with no undo. The selection is sorted by name and its combined
 * documents are unwrapped. Mixed protein and nucleotide input is rejected. The user is warned and
 * asked for options, and a background thread then runs generateAndSaveResults and selects the
 * saved documents at the end. When the whole selection matches the generator's signatures, results
 * are computed in one batch call; otherwise each document gets its own options and its own
 * generate call. Within a run, every document shares the answer to the apply-to-originals question
 * and one holder that keeps a single referenced document loaded.
 */
package com.nordedex.iseek.application;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.AlignmentCopier;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.DocumentLoading;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack.Manager;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack.Manager.Provider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResultOnAlignment;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.utilities.AutoreleasePools;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Runs an annotation generator across multiple alignment documents.
 */
public class BulkAnnotationAction {

    /**
     * Used only to record the generator id at the start of each run.
     */
    private static final Logger log = UsageTrackingConstants.getLogger();

    /**
     * Built once in the constructor from the generator's action options; updateEnabled must be
     * called on each selection change to keep its enabled state current.
     */
    private final GeneiousAction action;
    private final SequenceAnnotationGenerator generator;

    public GeneiousAction getAction() {
        return action;
    }

    public BulkAnnotationAction(final SequenceAnnotationGenerator generator) {
        this.generator = generator;
        action = new GeneiousAction(generator.getActionOptions()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                final List<AnnotatedPluginDocument> documents = DocumentUtilities.getSelectedDocuments();

                // sanity checking
                if (!isEnabledFor(documents)) {
                    // Fails loudly instead of ignoring the click, so a selection the action should
                    // not accept is never run; the message carries only the selection size.
                    throw new IllegalStateException("generator " + generator.getUniqueId() + " should not be enabled on documents: " + documents.size());
                }

                // sort by name for a stable order of the documents
                List<AnnotatedPluginDocument> sorted = new ArrayList<AnnotatedPluginDocument>(documents);
                // Case-insensitive name order, e.g. "beta", "Alpha" runs as Alpha then beta. This
                // order decides how the input and target lists are paired by index and numbered in
                // the progress text.
                sorted.sort((left, right) -> left.getName().compareToIgnoreCase(right.getName()));

                runOnDocuments(sorted);
            }
        };
    }

    /**
     * Set the enabled state of the action on a new selection of documents.
     */
    public void updateEnabled() {
        List<AnnotatedPluginDocument> documents = DocumentUtilities.getSelectedDocuments();
        action.setEnabled(isEnabledFor(documents));
    }

    /**
     * Enabled only for at least two documents, all of them alignments, that either match the
     * generator's selection signatures as a group or each match on its own. Example: a generator
     * whose signature accepts one alignment is still enabled for three alignments, because each
     * passes singly.
     */
    private boolean isEnabledFor(List<AnnotatedPluginDocument> documents) {
        // we need at least 2 alignments
        if (documents.size() < 2) {
            return false;
        }

        // every document must be an alignment
        for (AnnotatedPluginDocument document : documents) {
            Class<? extends PluginDocument> docClass = document.getDocumentClass();
            if (!SequenceAlignmentDocument.class.isAssignableFrom(docClass)) {
                return false;
            }
        }

        // A group match is the case runOnDocuments later treats as a single batch computation.
        if (matchesSelectionSignature(documents)) {
            return true;
        }

        // otherwise each document must match the selection signature on its own
        for (AnnotatedPluginDocument document : documents) {
            Class<? extends PluginDocument> docClass = document.getDocumentClass();
            if (!SequenceAlignmentDocument.class.isAssignableFrom(docClass)) {
                return false;
            }
            if (!matchesSelectionSignature(Collections.singletonList(document))) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when at least one document has a positive nucleotide count and at least one has a
     * positive protein count; a single document with both counts positive also counts as mixed.
     */
    private static boolean hasMixedNucleotideAndProtein(List<AnnotatedPluginDocument> documents){
        boolean hasNuc = false;
        boolean hasProt = false;
        for(AnnotatedPluginDocument document:documents){
            if(hasPositiveCount(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT)){
                hasNuc = true;
            }
            if(hasPositiveCount(document, DocumentField.PROTEIN_SEQUENCE_COUNT)) {
                hasProt = true;
            }
        }
        return hasNuc && hasProt;
    }

    private static boolean hasPositiveCount(AnnotatedPluginDocument doc, DocumentField field) {
        // A missing or non-Integer field value counts as zero.
        Object count = doc.getFieldValue(field);
        if (count instanceof Integer) {
            return ((Integer)count).intValue() > 0;
        }
        return false;
    }

    private boolean matchesSelectionSignature(List<AnnotatedPluginDocument> documents) {
        DocumentSelectionSignature[] signatures = generator.getSelectionSignatures();
        return DocumentSelectionSignature.matches(signatures, documents);
    }

    /**
     * Returns a list of the same size and order as the input, which generateAndSaveResults relies
     * on. Combined documents are replaced by a new annotated document around their alignment part,
     * and plain alignments pass through unchanged.
     */
    private List<AnnotatedPluginDocument> toAlignmentDocuments(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // transform combined documents into alignment documents
        // fail if we get a non alignment document

        List<AnnotatedPluginDocument> alignmentDocuments = new ArrayList<AnnotatedPluginDocument>(documents.size());
        for (AnnotatedPluginDocument document : documents) {
            Class<? extends PluginDocument> docClass = document.getDocumentClass();
            if (!SequenceAlignmentDocument.class.isAssignableFrom(docClass)) {
                // Any non-alignment aborts the whole conversion; runOnDocuments reports the
                // exception and stops.
                throw new DocumentOperationException(generator.getActionOptions().getName() + " can't be run on these documents without the sequence viewer showing");
            } else if (CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(docClass)) {
                CombinedAlignmentAndSequenceDocument combined = (CombinedAlignmentAndSequenceDocument)document.getDocument();
                alignmentDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(combined.getAlignmentDocument()));
            } else {
                alignmentDocuments.add(document);
            }
        }
        return alignmentDocuments;
    }

    /**
     * Does all checks and dialogs on the calling thread, then starts a worker thread. The
     * converted list is used for generation and options, while the original list holds the
     * documents that are annotated and saved.
     */
    void runOnDocuments(List<AnnotatedPluginDocument> documents) {
        final List<AnnotatedPluginDocument> alignmentDocuments;

        // handle combined vs plain alignments
        try {
            alignmentDocuments = toAlignmentDocuments(documents);
        } catch (DocumentOperationException ex) {
            ErrorUtilities.handleException(ex, true);
            return;
        }

        // a mixture of protein and nucleotide alignments is not supported
        if(hasMixedNucleotideAndProtein(alignmentDocuments)){
            Dialogs.showMessageDialog("This operation cannot be run on a mixture of protein and nucleotide alignments.");
            return;
        }

        // Decides batch mode for the rest of the run: options from all documents and one
        // generateOnAlignments call, or otherwise per-document options and generate calls.
        final boolean matchesSignature = matchesSelectionSignature(alignmentDocuments);
        if (!matchesSignature) {
            // Without a group match, the run stops only if some document also fails the signature
            // on its own.
            for (AnnotatedPluginDocument document : alignmentDocuments) {
                if (!matchesSelectionSignature(Collections.singletonList(document))) {
                    Dialogs.showMessageDialog(generator.getActionOptions().getName() + " can't be run on these documents");
                    return;
                }
            }
        }

        // Only affects the warning text. Any non-alignment has already ended the run in
        // toAlignmentDocuments.
        String kind = "documents";
        if (allAlignments(documents)) {
            kind = "alignments";
        }

        // warn
        String undoTile = "Changes can't be undone";
        String content = "<html><b>" + undoTile + "</b><br><br>When running this operation on 2 or more " + kind + ", the results will be saved directly to the documents and " +
                         "can't be undone.<br><br>";

        // Becomes "2" for generators whose results depend on all inputs, so that wording has its
        // own "Don't show again" preference, separate from the independent-results wording.
        String key = "";
        // For the generator with this id, no paragraph on dependence between documents is added,
        // and the preference key keeps its empty suffix.
        if (!generator.getUniqueId().equals("CalculateExpressionLevels")) {
            if (generator.resultsDependOnAllInputAlignments()) {
                content += "For '" + generator.getActionOptions().getName() + "', all selected documents are taken into consideration simultaneously " +
                            "so that the results saved on each document will depend on properties of the other selected documents.";
                key = "2";
            } else {
                content += "For '" + generator.getActionOptions().getName() + "', results are produced for each document independently. " +
                            "(The contents of one document will have no effect on the results produced on other documents.)";
                content += "<br><br>To show an undo-able view of the results, try running this on one document at a time.";
            }
        }
        content += "</html>";

        String proceed = "Continue";
        String cancel = "Cancel";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{proceed, cancel}, undoTile, null, Dialogs.DialogIcon.INFORMATION);
        Object answer = proceed;
        // Under tests the dialog is skipped and the answer stays Continue.
        if (!TestGeneious.isRunningTest()) {
            answer = Dialogs.showDialogWithDontShowAgain(options, content, "runAnnotationGeneratorOnLotsOfAlignments" + key, "Don't show again");
        }
        // Only an explicit Cancel answer stops the run here.
        if (cancel.equals(answer)) {
            return;
        }

        // Resolves the starting options: from all alignments in batch mode, otherwise the
        // generator's general options, falling back to the first alignment's options if those
        // throw.
        final com.nordedex.geneious.common.operations.tasks.ResultTask<Options> dialog = new com.nordedex.geneious.common.operations.tasks.ResultTask<Options>() {
            protected Options resolveOptions() throws DocumentOperationException {
                Options options;

                // get options for all selected alignment documents
                if (matchesSignature) {
                	options = generator.getOptions(null, alignmentDocuments);
                }

                // get default options of any sort
                else try {
                	options = generator.getGeneralOptions();
	            } catch (DocumentOperationException e) {
	                options = generator.getOptions(null, new AnnotatedPluginDocument[]{alignmentDocuments.get(0)});
	            }

                return options;
            }

            protected Options compute() throws DocumentOperationException {
                return resolveOptions();
            }
        };

        final Options runOptions;
        try {
            // A null result means the generator has no options; the options dialog is then skipped
            // and null is passed down.
            runOptions = dialog.run();
        } catch (DocumentOperationException ex) {
            ErrorUtilities.handleException(ex, true);
            return;
        }

        String runOperationTitle = generator.getActionOptions().getName();
        if (runOptions != null) {
            // The documents the options dialog may inspect: all of them in batch mode, otherwise
            // only the first, matching how the options were built.
            List<AnnotatedPluginDocument> models = matchesSignature ? alignmentDocuments : alignmentDocuments.subList(0, 1);
            // showOptionsDialog returns false when the user dismisses it, which ends the run
            // without changes.
            boolean cancelled = !PublicApiComponentsAccessor.showOptionsDialog(runOptions, runOperationTitle, generator, models, null, null, true, null);
            if (cancelled) {
                return;
            }
        }

        final ProgressFrame progressFrame = new ProgressFrame(runOperationTitle, runOperationTitle);

        // The selection is cleared before work starts; the worker later replaces it with the saved
        // documents.
        DocumentUtilities.unselectDocuments();

        Runnable runnable = new Runnable() {
            public void run() {

                List<AnnotatedPluginDocument> computed = new ArrayList<AnnotatedPluginDocument>();
                // computed is filled through savedDocuments. Because runWithProgress catches
                // operation exceptions, documents saved before a failure or cancel are still
                // selected.
                runWithProgress(alignmentDocuments, documents, runOptions, progressFrame, matchesSignature, computed);

                // select the output/result documents
                List<URN> urns = new ArrayList<URN>();
                for (AnnotatedPluginDocument document : computed) {
                    urns.add(document.getURN());
                }
                DocumentUtilities.selectDocuments(urns);
            }
        };
        // Work runs off the calling thread; the thread name carries the operation name.
        new Thread(runnable, ".annotationGenerator." + generator.getActionOptions().getName()).start();

    }

    private static boolean allAlignments(List<AnnotatedPluginDocument> documents) {
        for (AnnotatedPluginDocument document : documents) {
            if (!SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps generateAndSaveResults in a task with asking enabled (false for
     * applyToOriginalsWithoutAsking), so the user is asked about referenced sequences at the first
     * one found. It then reports a count such as "Found and saved results on 3 of 5 documents".
     */
    private void runWithProgress(final List<AnnotatedPluginDocument> inputDocuments, final List<AnnotatedPluginDocument> targetDocuments, final Options options, final ProgressFrame progressListener, final boolean precomputed, final List<AnnotatedPluginDocument> savedDocuments) {

        com.nordedex.geneious.common.operations.tasks.SimpleTask op = new com.nordedex.geneious.common.operations.tasks.SimpleTask() {
            protected void execute() throws DocumentOperationException {
                int changedCount = generateAndSaveResults(inputDocuments, targetDocuments, options, precomputed, progressListener, false, savedDocuments);

                // report how many documents got results
                Dialogs.showMessageDialog(String.format("Found and saved results on %,d of %,d documents", changedCount, targetDocuments.size()), generator.getActionOptions().getName());
            }
        };

        try {
            op.run();
        } catch (DocumentOperationException ex) {
            // no error message when the user cancelled
            if (!progressListener.isCanceled()) {
                ErrorUtilities.handleException(ex, true);
            }
        } finally {
            // The progress frame is completed on success, failure and cancel alike.
            progressListener.setComplete();
        }
    }

    /**
     * inputDocuments and targetDocuments must have equal length and be index-aligned: the input at
     * i is used to generate, the target at i is annotated and saved. Returns how many targets were
     * changed or received generated documents. Passing true for applyToOriginalsWithoutAsking
     * marks the question as asked and answered yes, so referenced sequences are updated without a
     * dialog.
     */
    int generateAndSaveResults(List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> targetDocuments, Options options, boolean precomputed, ProgressListener progressListener, boolean applyToOriginalsWithoutAsking, List<AnnotatedPluginDocument> savedDocuments) throws DocumentOperationException {

        Proxy pool = null;

        // Serialised once so that, in per-document mode, each document's freshly built options can
        // be overwritten with the values the user chose.
        final Element xml = options == null ? null : options.valuesToXML("generatorOptions");

        try {
            // The pool is released in the finally block even when generation throws.
            pool = AutoreleasePools.create();

            log.info("annotationGeneratorRunUniqueId=" + generator.getUniqueId());

            // do computation up front if we are running the whole batch
            List<AnnotationGeneratorResultOnAlignment> results1 = null;
            // In batch mode this one collector gathers every document and its results; in
            // per-document mode it is replaced on each iteration.
            ResultCollector collector = new ResultCollector(targetDocuments);

            if (precomputed) {
                // Progress is split into two halves: the batch generation, then the per-document
                // application below.
                CompositeProgressListener compound = new CompositeProgressListener(progressListener, 2);
                results1 = generator.generateOnAlignments(inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()]), compound, options);
                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                if (results1 == null) {
                    throw new RuntimeException("generator " + generator.getUniqueId() + " returned null from generateOnAlignments");
                }

                // final progress, applying results
                compound.beginNextSubtask();
                // From here on, per-document progress fills only the second half.
                progressListener = compound;
            }

            // apply results as we compute them, 3 steps each: compute, apply, save
            CompositeProgressListener compound = new CompositeProgressListener(progressListener, targetDocuments.size() * 3);
            int changedCount = 0;

            // askedApplyToOriginals records whether the question was asked and applyToOriginals
            // holds the answer; both persist across every document in the loop.
            AtomicBoolean askedApplyToOriginals = new AtomicBoolean(applyToOriginalsWithoutAsking);
            AtomicBoolean applyToOriginals = new AtomicBoolean(applyToOriginalsWithoutAsking);
            // Keeps at most one referenced document loaded across all documents; it is released
            // after the loop.
            ResultDocumentHolder goodResultDocument = new ResultDocumentHolder();

            for (int i = 0; i < targetDocuments.size(); i++) {
                if (compound.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                // In batch mode results already exist, so the first step only loads them.
                compound.beginSubtask( String.format("Document %,d of %,d. " + (precomputed ? "Loading" : "Generating Results"), i+1, targetDocuments.size()));

                AnnotatedPluginDocument alignmentDocument = targetDocuments.get(i);
                AnnotatedPluginDocument document = inputDocuments.get(i);
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)alignmentDocument.getDocument();
                // The generator's result list must have this many entries, or one more for the
                // consensus; resultInterval enforces it.
                int counted = alignment.getNumberOfSequences();

                // compute the results for this alignment
                List<AnnotationGeneratorResult> results;
                if (precomputed) {
                    // Batch results are read by position, so the generator must return one entry
                    // per input in input order.
                    AnnotationGeneratorResultOnAlignment annotationResult = results1.get(i);
                    results = annotationResult.getResults();
                } else {
                    // Options are rebuilt per document and then overwritten with the user's chosen
                    // values from the XML.
                    Options documentOptions = generator.getOptions(null, new AnnotatedPluginDocument[] { document });
                    if (xml != null && null != documentOptions) {
                        documentOptions.valuesFromXML(xml);
                    }
                    results = generator.generate(new AnnotatedPluginDocument[] { document }, null, compound, documentOptions);
                }
                if (compound.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                // collect everything together, re-using the collector if we ran all in a batch

                if (!precomputed) {
                    collector = new ResultCollector(Collections.singletonList(alignmentDocument));
                } else {
                    collector.addDocument(alignmentDocument);
                }
                collector.addResults(results);

                // apply the results to the document

                Interval interval = resultInterval(generator.getUniqueId(), results, counted);
                compound.beginSubtask( String.format("Document %,d of %,d. Applying Results", i+1, targetDocuments.size()));

                // copy the alignment when annotations can't be set on it directly

                boolean copied = false;
                // A copy is needed when a consensus result is present but consensus annotations
                // cannot be set, or when any sequence index is present and sequence annotations
                // cannot be set. Example: interval [-1,0), a consensus-only result, never takes
                // the second branch because its upper bound is 0.
                boolean copyAlignment = interval.getMin() == -1 && !alignment.canSetAnnotationsOnConsensus();
                if (interval.getMaxExclusive() > 0 &&  !alignment.canSetAnnotations()) {
                    copyAlignment = true;
                }
                if (copyAlignment) {
                    // The copy is annotated and saved as a new document, and the original
                    // alignment is left unchanged.
                    alignment = AlignmentCopier.copy(alignment);
                    copied = true;
                }

                boolean changed = applyResults(alignment, counted, results, interval, askedApplyToOriginals, applyToOriginals, goodResultDocument);
                if (compound.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                // save the document, create child documents with lineage information

                compound.beginSubtask( String.format("Document %,d of %,d. Saving Results", i+1, targetDocuments.size()));

                if (changed) {
                    ++changedCount;

                    if (copied) {
                        alignmentDocument = DocumentUtilities.createAnnotatedPluginDocument(alignment, compound);
                        // The copy is added as a new generated document, and whatever that call
                        // returns is recorded as saved.
                        List<AnnotatedPluginDocument> documents = DocumentUtilities.addAndReturnGeneratedDocuments(Collections.singletonList(alignmentDocument), false, Collections.emptyList());
                        savedDocuments.addAll(documents);
                    } else {
                        // Otherwise the target is saved in place.
                        alignmentDocument.saveDocument();
                        savedDocuments.add(alignmentDocument);
                    }
                }

                boolean genedDocs = false;

                // add generated documents with lineage to the saved document
                for (AnnotationGeneratorResult result : results) {
                    List<PluginDocument> generatedDocuments = result.getGeneratedDocuments();
                    if (!generatedDocuments.isEmpty()) {
                        // Generated documents get lineage to alignmentDocument, which after a copy
                        // is the new copy rather than the original.
                        List<AnnotatedPluginDocument> documents = DocumentUtilities.addGeneratedDocumentsWithLineage(generatedDocuments, false, null, generator.getUniqueId(), Collections.singletonList(alignmentDocument), ProgressListener.EMPTY);
                        savedDocuments.addAll(documents);

                        genedDocs = true;
                    }
                }

                // A document counts once even when it was both changed and received generated
                // documents.
                if (!changed && genedDocs) {
                    ++changedCount;
                }
            }

            goodResultDocument.release();
            return changedCount;
        } finally {
            AutoreleasePools.release(pool);
        }
    }

    /**
     * Keeps at most one referenced document loaded at a time.
     */
    private static class ResultDocumentHolder {
        /**
         * The single referenced document currently loaded, or null.
         */
        private AnnotatedPluginDocument document;

        public void setDocument(AnnotatedPluginDocument document) throws DocumentOperationException {
            // Setting the same document again, or null, leaves the loaded one in place.
            if (document == this.document || document == null) {
                return;
            }
            release();
            // The previous document is unloaded before the new one is loaded, so no more than one
            // is held.
            DocumentLoading.load(document);
            this.document = document;
        }

        /**
         * A second call finds null and only clears the field again.
         */
        public void release() {
            if (document != null) {
                DocumentLoading.unload(document);
            }
            document = null;
        }
    }

    /**
     * has is the sequence count, logged and originals are the shared asked and answer flags, and
     * document is the shared holder. Returns true if any applied result added, removed or tracked
     * something.
     */
    private boolean applyResults(SequenceAlignmentDocument alignment, int has, List<AnnotationGeneratorResult> results, Interval interval, AtomicBoolean logged, AtomicBoolean originals, ResultDocumentHolder document) throws DocumentOperationException {
        boolean changed = false;

        // iterate the relevant annotation results
        for (int result1 : interval) {
            int resultIndex = result1;
            // The consensus result sits after the sequence results: with has=3 and interval
            // [-1,3), index -1 reads results.get(3), then 0, 1 and 2.
            AnnotationGeneratorResult result = results.get(resultIndex == -1 ? has : resultIndex);
            List<SequenceTrack> addToTracks = result.getSequenceTracksToAdd();

            // fail when we need to change sequence residues
            if (!result.getResidueAdjustments().isEmpty()) {
                // Throwing here aborts the rest of the run; documents saved on earlier iterations
                // stay saved.
                throw new DocumentOperationException("Bulk running operations that modify residues is not supported");
            }

            // notes and fields aren't supported
            if (!result.getDocumentNotesToSet().isEmpty() || !result.getDocumentFieldsToSet().isEmpty()) {
                throw new DocumentOperationException("Bulk running operations that modify notes or fields is not supported");
            }

            // check annotations and sequence tracks
            List<SequenceAnnotation> addAnnotations = result.getAnnotationsToAdd();
            // A result with nothing to add or remove is skipped; if every result is skipped the
            // document is neither saved nor counted as changed.
            if (addAnnotations.isEmpty() && addToTracks.isEmpty() && result.getAnnotationsToRemove().isEmpty()) {
                continue;
            }

            changed = true;

            // consensus gets its annotations
            if (resultIndex == -1) {
                // Consensus annotations are rebuilt as the current list minus the removals plus
                // the new ones; the references question does not apply here.
                List<SequenceAnnotation> current = new ArrayList<SequenceAnnotation>(alignment.getAnnotationsOnConsensus());
                current.removeAll(result.getAnnotationsToRemove());
                current.addAll(collectAnnotations(addToTracks, addAnnotations, alignment));
                alignment.setAnnotationsOnConsensus(current);
                continue;
            }

            // ask the first time whether to apply results to referenced documents, after that remember it

            AnnotatedPluginDocument reference = alignment.getReferencedDocument(resultIndex);
            // Asked once per run, at the first sequence that has a reference; the answer is reused
            // for all later sequences and documents, and a Cancel in the dialog ends the run.
            if (!logged.get() && reference != null) {
                logged.set(true);
                originals.set(askApplyToOriginals());
            }

            // unlink the reference, or keep the referenced document loaded

            if (reference != null && !originals.get()) {
                // Answering no drops the link to the original sequence for good, as the dialog
                // warns.
                alignment.setReferencedDocument(resultIndex, null);
            }
            if (reference != null && originals.get()) {
                // Answering yes loads the referenced document through the holder before the
                // changes are passed to it.
                document.setDocument(reference);
            }

            // gather annotations from tracks or annotations
            SequenceDocument sequence = alignment.getSequence(resultIndex);
            // This call may already add tracks to the sequence's track manager, which is why
            // changed was set before this point.
            List<SequenceAnnotation> annotations = collectAnnotations(addToTracks, addAnnotations, sequence);
            // Nothing to add or remove as annotations; any tracks were handled above.
            if (annotations.isEmpty() && result.getAnnotationsToRemove().isEmpty()) {
                continue;
            }

            // new annotations + old
            List<SequenceAnnotation> current = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
            // Removal matches the sequence's existing annotations against those in the result's
            // removal list.
            current.removeAll(result.getAnnotationsToRemove());
            current.addAll(annotations);

            // update the sequence or annotations
            boolean goodOriginal = originals.get();

            // Alignments that cannot take annotations directly get the same residues back with the
            // new annotations, keeping quality data when the sequence is a NucleotideGraph.
            if (alignment.canSetAnnotations()) {
                alignment.setAnnotations(resultIndex, current, goodOriginal);
            } else {
                NucleotideGraph nucleotideGraph = (sequence instanceof NucleotideGraph ? (NucleotideGraph) sequence : null);
                alignment.updateSequence(resultIndex, sequence.getCharSequence(), current, nucleotideGraph, goodOriginal);
            }
        }

        return changed;
    }

    /**
     * Sequences that support tracks get a copy of each track added to their track manager, and the
     * annotations come back unchanged. Other sequences get the tracks' annotations appended to a
     * new list, so the caller's list is not modified.
     */
    private List<SequenceAnnotation> collectAnnotations(List<SequenceTrack> tracks, List<SequenceAnnotation> annotations, PluginDocument sequence) {
        if (!tracks.isEmpty()) {
            if (sequence instanceof Provider) {
                Manager manager = ((Provider)sequence).getTrackManager(false);
                for (SequenceTrack track : tracks) {
                    manager.addTrack(track.createCopy());
                }
            } else {
                // no track support: add the track annotations as plain annotations
                annotations = new ArrayList<SequenceAnnotation>(annotations);
                for (SequenceTrack track : tracks) {
                    annotations.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                }
            }
        }
        return annotations;
    }

    /**
     * YES, or a remembered preference of yes, returns true; NO returns false; CANCEL throws
     * Canceled, which aborts the whole run. The preference key is shared by all bulk runs.
     */
    public boolean askApplyToOriginals() throws DocumentOperationException.Canceled {

        String message = "Do you wish to also apply changes to referenced sequences?\n\n" +
                "If you choose no, the alignments will permanently discard references to the original sequences and you will no longer be able to apply changes to the referenced sequences.";
        String title = "Apply Changes to Originals?";
        // The dialog is parented to whichever window currently has focus.
        Window parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();

        Object answer = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, title, parent, Dialogs.DialogIcon.INFORMATION),
                message, "applyChangesToOriginalSequencesBulk", "Remember My Preference");
        if (answer.equals(Dialogs.CANCEL)) {
            throw new DocumentOperationException.Canceled();
        }
        if (answer.equals(Dialogs.NO)) {
            return false;
        }
        return true;
    }

    /**
     * Returns a half-open interval of result indices. Example with has=3: 3 results give [0,3), 4
     * results give [-1,3), and 5 results throw. A single-sequence result list narrows it to one
     * index: index 3 (equal to has) becomes -1, giving [-1,0), and index 1 gives [1,2).
     */
    private static Interval resultInterval(String id, List<AnnotationGeneratorResult> results, int has) {
        // sanity, -1 for an optional consensus result
        // upper is inclusive for a single result, or a single position

        int lower = 0;
        int upper = has - 1;
        if (results.size() == has) {
            //ok
        } else if (results.size() == has + 1) {
            lower = -1;
        } else {
            throw new IllegalArgumentException("annotation generator " + id + " results size=" + results.size() + " but expected=" + has);
        }

        // single result
        if (results instanceof AnnotationGeneratorResultsOnSingleSequence) {
            AnnotationGeneratorResultsOnSingleSequence multiple = (AnnotationGeneratorResultsOnSingleSequence)results;
            int result = multiple.getResultIndex();
            // An index equal to the sequence count means the consensus.
            result = result == has ? -1 : result;
            lower = result;
            upper = result;
        }

        return new Interval(lower, upper+1);
    }
}
