/*
 * Annotates nucleotide sequences with the places where primers bind. The instance entry point
 * pulls the nucleotide sequences out of the selected documents and passes them, with the options,
 * to the static entry point. That method takes primers from the options or, when none were chosen,
 * from every non-probe oligo in the database. Each sequence is then searched separately with
 * SmithWatermanForPrimers, giving one annotation list per sequence in input order. The oligo
 * search cache is a static field shared by all calls.
 */
package com.nordedex.plugins.alignment.primerscreening;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Adds an annotation to each Sequence Document selected containing the primers
 * that bind to each document.
 */
public class PrimerAnnotationGenerator extends SequenceAnnotationGenerator {
    /**
     * Cache of oligo documents across the database; getPrimersFromDatabase reads its documents
     * directly once it reports having searched the whole database.
     */
    private static DocumentSearchCache<OligoSequenceDocument> documentSearchCache = DocumentSearchCache
            .getDocumentSearchCacheFor(DocumentType.OLIGO_DOC_TYPE);

    @Override
    public String getHelp() {
        return "Annotates sequences with primers";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // At least one nucleotide sequence document must be selected.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(
                        NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE
                )
        };
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        throw new RuntimeException("This generator isn't exposed anywhere so we shouldn't be calling this method!");
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments,
                                                              SelectionRange selectionRange,
                                                              ProgressListener progressListener,
                                                              Options generationOptions) throws DocumentOperationException {

        // Extraction reports to ProgressListener.EMPTY, so the caller's listener only sees the
        // database wait and the primer search.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(
                annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY
        );
        // The options must be the PrimerAnnotationOptions made by getOptions; any other type
        // throws ClassCastException.
        PrimerAnnotationOptions options = (PrimerAnnotationOptions) generationOptions;
        return generateAnnotations(progressListener, options, sequences);
    }

    public static List<List<SequenceAnnotation>> generateAnnotations(ProgressListener progressListener,
                                                                      PrimerAnnotationOptions options,
                                                                      List<SequenceDocument> sequences)
            throws DocumentOperationException {
        List<AnnotatedPluginDocument> primers;

        // An empty primer selection means every primer in the database is used.
        if(options.getPrimerDocuments().size() > 0) {
            primers = options.getPrimerDocuments();
        } else {
            primers = getPrimersFromDatabase(progressListener);
        }

        return generateAnnotations(sequences, progressListener, primers, options);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange)
            throws DocumentOperationException {
        return new PrimerAnnotationOptions();
    }

    private static List<List<SequenceAnnotation>> generateAnnotations(List<SequenceDocument> documents,
                                                                      ProgressListener progressListener,
                                                                      List<AnnotatedPluginDocument> primers,
                                                                      PrimerAnnotationOptions options)
            throws DocumentOperationException {
        List<List<SequenceAnnotation>> annotations = new ArrayList<List<SequenceAnnotation>>();
        // Progress is split into one equal subtask per sequence, and the same composite listener
        // is divided again per primer further down.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, documents.size());
        for(SequenceDocument sequenceDocument : documents) {
            composite.beginSubtask("Searching for primers in " + sequenceDocument.getName());
            // Each sequence is cast to NucleotideSequenceDocument, so callers of the static method
            // must pass only nucleotide documents.
            annotations.add(generateAnotations((NucleotideSequenceDocument)sequenceDocument, primers, composite, options));
        }
        return annotations;
    }

    private static List<SequenceAnnotation> generateAnotations(NucleotideSequenceDocument document,
                                                               List<AnnotatedPluginDocument> primers,
                                                               ProgressListener progressListener,
                                                               PrimerAnnotationOptions options)
            throws DocumentOperationException {
        return new SmithWatermanForPrimers(document, primers, progressListener, options.getPercentIdentity()).findPrimers();
    }

    private static List<AnnotatedPluginDocument> getPrimersFromDatabase(ProgressListener progressListener)
            throws DocumentOperationException {
        List<AnnotatedPluginDocument> allOligos;
        // If the cache already covers the whole database, its documents are used at once;
        // otherwise the method blocks until the cache signals an update.
        if(documentSearchCache.hasSearchedEntireDatabase()) {
            allOligos = documentSearchCache.getDocuments();
        } else {
            progressListener.setMessage("Getting primer documents");
            progressListener.setIndeterminateProgress();
            final AtomicBoolean finished = new AtomicBoolean(false);
            // The listener sets the flag on the first documents-updated event. After that, the
            // cache's current documents are read without checking again whether the whole database
            // has been covered.
            documentSearchCache.addDocumentsUpdatedListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    finished.set(true);
                }
            });
            // Polls every 100 ms for up to 60000 iterations and throws if no update arrives within
            // that time.
            for (int i = 0; i < 60000 && !finished.get(); i++) {
                ThreadUtilities.sleep(100);
            }
            if(!finished.get()) {
                throw new DocumentOperationException("Primer database still not initialised after 10 minutes");
            }
            allOligos = documentSearchCache.getDocuments();
        }
        List<AnnotatedPluginDocument> primers = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument oligo : allOligos) {
            Object oligoType = oligo.getFieldValue(OligoSequenceDocument.OLIGO_TYPE_FIELD);
            // Oligos with no type field count as primers; only those whose type equals the PROBE
            // name are dropped.
            if(oligoType == null || !oligoType.equals(OligoSequenceDocument.OligoType.PROBE.toString())) {
                primers.add(oligo);
            }
        }
        return primers;
    }

}
