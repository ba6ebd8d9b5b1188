/*
 * Runs a document importer on one file, collects every imported sequence by name, and turns each
 * requested sequence name into an annotation-generator result. The import callback fills a shared
 * name-to-sequence map, and generate then reads that map once the import has finished. An
 * AnnotationImporter is driven through runImport with a progress listener that rescales its
 * progress; any other importer is called directly with the caller's listener. For each sequence
 * that is found, its annotations become a new track, and the sequence's existing tracks are added
 * as well.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.SourceOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Wrapper for importers
 */
public class AnnotationGenerator {
    /**
     * Set once by the constructor; its type decides which import path generate takes.
     */
    private DocumentFileImporter importer;

    public AnnotationGenerator(DocumentFileImporter importer) {
        this.importer = importer;
    }

    /**
     *
     * @param trackName name of track to attach to sequences
     * @param file file to import annotations from
     * @param sequenceNames Names of the sequences to generate annotations on.
     * @return One result per entry of sequenceNames, or null if the file held no sequences.
     * @throws DocumentOperationException if the import fails
     */
    @SuppressWarnings({ "unchecked" })
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generate(final String trackName, File file, List<String> sequenceNames, ProgressListener listener) throws DocumentOperationException {
        // Keyed by document name, so a later sequence with the same name replaces an earlier one;
        // the callback fills it and the result loop reads it.
        final Map<String,SequenceDocument> sequences = new HashMap<String, SequenceDocument>();

        // The import reports its documents only through this callback, which keeps sequences and
        // the nucleotide sequences of sequence lists and ignores every other document type.
        final DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument d) {
                if(d instanceof SequenceDocument) {
                    sequences.put(d.getName(), (SequenceDocument) d);
                } else if(d instanceof SequenceListDocument) {
                    // A list is flattened, so each of its nucleotide sequences is matched by its
                    // own name and not by the list's name.
                    for (NucleotideSequenceDocument document : ((SequenceListDocument) d).getNucleotideSequences()) {
                        sequences.put(document.getName(), document);
                    }
                }
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument c) {
                if(SequenceDocument.class.isAssignableFrom(c.getDocumentClass())) {
                    // getDocumentOrCrash loads the wrapped document; its class was already checked
                    // to be a sequence, so the cast holds.
                    sequences.put(c.getName(), (SequenceDocument) c.getDocumentOrCrash());
                } else if(SequenceListDocument.class.isAssignableFrom(c.getDocumentClass())) {
                    for (NucleotideSequenceDocument document : ((SequenceListDocument) c.getDocumentOrCrash()).getNucleotideSequences()) {
                        sequences.put(document.getName(), document);
                    }
                }
                return c;
            }
        };

        try {
            // AnnotationImporter instances go through runImport; every other importer is called
            // directly with the caller's listener.
            if (importer instanceof AnnotationImporter) {
                runImport(file, listener, callback);
            }
            else {
                importer.importDocuments(file, callback, listener);
            }
        } catch (IOException e) {
            // Both failure types are rethrown as DocumentOperationException, keeping the original
            // message and cause.
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }

        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> annotations = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();

        // An import that yields no sequences returns null rather than a list of empty results.
        if(sequences.size() == 0) {
            return null;
        }

        // Each name produces exactly one result, added in input order, so the output lines up
        // position by position with sequenceNames.
        for (String sequenceName : sequenceNames) {
            SequenceDocument sequenceDocument = findSequence(sequences, sequenceName);
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = new SequenceAnnotationGenerator.AnnotationGeneratorResult();
            // A name that matches no sequence still adds an empty result, which keeps that
            // alignment.
            if (sequenceDocument != null) {
                List<SequenceAnnotation> annotationList = sequenceDocument.getSequenceAnnotations();
                // A sequence without annotations gets no track named trackName, but its existing
                // tracks below are still added.
                if(!annotationList.isEmpty()) {
                    SequenceTrack track = new SequenceTrack(trackName);
                    track.setAnnotations(annotationList);
                    result.addSequenceTrackToAdd(track);
                }

                // A null manager means the sequence has no extra tracks to copy.
                SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequenceDocument);
                if (manager != null) {
                    // The cast through the raw List is unchecked, which is why the method
                    // suppresses that warning.
                    for(SequenceTrack track : (List<SequenceTrack>) (List) manager.getTracks()) {
                        result.addSequenceTrackToAdd(track);
                    }
                }
            }
            annotations.add(result);
        }
        return annotations;
    }

    /**
     * Finds the sequence with given name among the imported sequences.
     *
     * @param query The name of the sequence to find.
     * @return The sequence matching {@code query}, {@code null} if none found.
     */
    private SequenceDocument findSequence(Map<String, SequenceDocument> sequences, String query) {
        // An exact name match is tried first, so a query such as "chr1" finds the key "chr1"
        // without scanning.
        SequenceDocument sequence = sequences.get(query);
        if(sequence != null) {
            return sequence;
        }
        // Fall back to case insensitive match
        for(Map.Entry<String, SequenceDocument> entry : sequences.entrySet()) {
            // Case-insensitive fallback: "chr1" matches the key "Chr1". When several keys differ
            // only in case, the first one in HashMap iteration order wins, and that order is not
            // defined.
            if (entry.getKey().toLowerCase().equals(query.toLowerCase())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Only called when importer is an AnnotationImporter; the cast below relies on that.
     */
    private void runImport(final File file, ProgressListener listener, DocumentFileImporter.ImportCallback callback) throws IOException, DocumentImportException {
        // Anonymous subclass of i built with (false, true): its boolean a methods always return
        // true and its two void a methods do nothing, and it is passed as the last argument of the
        // importer's a call.
        com.nordedex.fileimportexport.annotationimporter.i l = new com.nordedex.fileimportexport.annotationimporter.i(false, true) {
            protected boolean a(String s, int start, int end, ProgressListener listener) throws DocumentImportException.Canceled {
                return true;
            }

            protected boolean a(String key, String value, boolean isList) {
                return true;
            }

            protected void a(ProgressListener progress, SourceOptions options) throws DocumentImportException.Canceled {
            }

            public void a(List<File> annotationFiles, List<File> sequenceFiles, com.nordedex.fileimportexport.annotationimporter.d annotationListener, ProgressListener progress, SequenceDocument.Alphabet alphabet) throws IOException, DocumentImportException {
            }
        };
        // The single file serves both to build options and as the file list, and an empty list
        // fills the other file argument. Options are built with ProgressListener.EMPTY, so only
        // the import itself reports progress, through wrapProgress.
        final List<File> files = Arrays.asList(file);
        ((AnnotationImporter)importer).a(importer.getOptions(files, ProgressListener.EMPTY), callback, wrapProgress(listener), files,
                Collections.<File>emptyList(), l);
    }

    /**
     * Maps progress 0 - 0.1 onto 0 - 0.6, 0.1 - 0.4 onto 0.6 - 0.7 and 0.4 - 1 onto 0.7 - 1 of the delegate listener.
     *
     * @param listener The delegate listener we are wrapping.
     * @return The wrapped progress listener
     */
    private static ProgressListener wrapProgress(final ProgressListener listener) {
        // All progress calls are forwarded to the delegate, with fractions rescaled so that they
        // stay continuous at 0.1 and 0.4.
        return new ProgressListener() {
            protected void _setProgress(double fractionCompleted) {
                if (fractionCompleted < 0.1) {
                    // Multiplies by 6: 0.05 becomes 0.3 and values approaching 0.1 approach 0.6.
                    fractionCompleted = fractionCompleted * (0.6 / 0.1);
                } else if (fractionCompleted < 0.4) {
                    // 0.25 becomes 0.15 / 3 + 0.6 = 0.65, and 0.1 maps to exactly 0.6.
                    fractionCompleted = (fractionCompleted - 0.1) * (0.1 / 0.3) + 0.6;
                } else {
                    // Halves the remaining 0.6 span: 0.4 becomes 0.7 and 1.0 becomes 0.3 + 0.7 =
                    // 1.0.
                    fractionCompleted = (fractionCompleted - 0.1 - 0.3) * 0.5 + 0.7;
                }
                listener.setProgress(fractionCompleted);
            }

            protected void _setIndeterminateProgress() {
                listener.setIndeterminateProgress();
            }

            protected void _setMessage(String message) {
                listener.setMessage(message);
            }

            // Cancelling the caller's listener is seen by the importer through this wrapper.
            @Override
            public boolean isCanceled() {
                return listener.isCanceled();
            }
        };
    }

}
