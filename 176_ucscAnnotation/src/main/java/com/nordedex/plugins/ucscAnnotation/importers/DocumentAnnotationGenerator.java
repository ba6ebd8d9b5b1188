/*
 * Turns a file read by a document importer into annotation results for a given list of sequence
 * names. generateAnnotations runs the import with a callback that collects every imported sequence
 * into a map keyed by name, including each sequence of a sequence list. It then builds one result
 * per requested name, in the same order. Annotation importers take their own path through
 * importWithAnnotationImporter, which accepts every sequence and rescales that importer's
 * progress.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImportHandler;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImportTarget;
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
 * Generates annotations from a file imported with a document importer
 */
public class DocumentAnnotationGenerator {

    /**
     * Fixed at construction and reused for every call to generateAnnotations.
     */
    private DocumentFileImporter importer;

    public DocumentAnnotationGenerator(DocumentFileImporter importer) {
        this.importer = importer;
    }

    /**
     * Returns null when the import produced no sequences. Otherwise it returns exactly one result
     * per entry of sequenceNames, in matching positions; a name with no matching sequence gets an
     * empty result. A found sequence contributes a new track called trackName holding its own
     * annotations, if it has any, followed by each track already attached to it.
     */
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generateAnnotations(
            String trackName, 
            File bin,
            final List<String> sequenceNames,
            ProgressListener progress) throws DocumentOperationException  {
        
        // Filled only by the callback below; a later sequence with the same name replaces an
        // earlier one.
        final Map<String, SequenceDocument> documents = new HashMap<String, SequenceDocument>();
        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            // The plain-document variant returns null, while the annotated variant below returns
            // the document it was given.
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                if (document instanceof SequenceDocument) {
                    documents.put(document.getName(), (SequenceDocument)document);
                } else if (document instanceof SequenceListDocument) {
                    for(SequenceDocument sd : ((SequenceListDocument)document).getNucleotideSequences()) {
                        documents.put(sd.getName(), (NucleotideSequenceDocument) sd);
                    }
                }
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    // Loads the full document so its annotations and tracks can be read after the
                    // import finishes.
                    documents.put(document.getName(), (SequenceDocument)document.getDocumentOrCrash());
                }
                else if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    for(SequenceDocument sd : ((SequenceListDocument)document.getDocumentOrCrash()).getNucleotideSequences()) {
                        documents.put(sd.getName(), (NucleotideSequenceDocument) sd);
                    }
                }
                return document;
            }
        };
        try {
            // Annotation importers are driven with a custom handler and a progress wrapper instead
            // of the generic importDocuments call.
            if(importer instanceof AnnotationImporter)  {
                importWithAnnotationImporter(bin, progress, callback);
            }
            else {
                importer.importDocuments(bin, callback, progress);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> annotations = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();
        if (documents.size() == 0) {
            return null;
        }

        for (String name : sequenceNames) {
            SequenceDocument document = findDocument(documents, name);
            // A result is added even when no document matches, which keeps the output aligned with
            // sequenceNames.
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = new SequenceAnnotationGenerator.AnnotationGeneratorResult();
            if(document != null) {
                List<SequenceAnnotation> anns = document.getSequenceAnnotations();
                if (!anns.isEmpty()) {
                    SequenceTrack track = new SequenceTrack(trackName);
                    track.setAnnotations(anns);
                    result.addSequenceTrackToAdd(track);
                }
                SequenceTrack.Manager tracks = SequenceTrack.getTrackManager(document);
                if(tracks != null) {
                    for(SequenceTrack track : tracks.getTracks()) {
                        result.addSequenceTrackToAdd(track);
                    }
                }
            }
            annotations.add(result);
        }
        return annotations;
    }

    /**
     * Tries an exact lookup first, then a linear case-insensitive scan, so "X" and "x" still
     * match. If several case variants exist, whichever the map iterates first wins.
     */
    private SequenceDocument findDocument(Map<String, SequenceDocument> documents, String name) {
        SequenceDocument doc = documents.get(name);

        if(doc != null) {
            return doc;
        }

        for (Map.Entry<String, SequenceDocument> stringSequenceDocumentEntry : documents.entrySet()) {
            //try to be case insensitive. sometimes the chomosomes have different names like X and Y vs x and y
            if(stringSequenceDocumentEntry.getKey().toLowerCase().equals(name.toLowerCase())) {
                return stringSequenceDocumentEntry.getValue();
            }
        }
        return null;
    }

    /**
     * The handler does nothing in processFiles and chooses no source options. It accepts every
     * sequence and matches every chromosome name to every sequence, so all records reach the
     * callback unfiltered. The file is passed as the only entry of the first file list, with an
     * empty second list.
     */
    private void importWithAnnotationImporter(File bin, ProgressListener progress, DocumentFileImporter.ImportCallback callback) throws IOException, DocumentImportException {
        AnnotationImportHandler ai = new AnnotationImportHandler(false) {

            public void processFiles(List<File> fileList, List<File> fileList1, AnnotationImportTarget target, ProgressListener progressListener, SequenceDocument.Alphabet alphabet) throws IOException, DocumentImportException {
            }

            protected boolean acceptSequence(String string, int i, int i1, ProgressListener progressListener) throws DocumentImportException.Canceled {
                return true;
            }

            protected void chooseSourceOptions(ProgressListener progressListener, SourceOptions sourceOptions) throws DocumentImportException.Canceled {
            }

            protected boolean matchesSequence(String chr, String sequenceName, boolean sequenceHasNoSemicolons) {
                return true;
            }
        };
        ((AnnotationImporter)importer).importAnnotations(callback, wrapProgress(progress), Arrays.asList(bin), Collections.emptyList(), ai);
    }

    /**
     * Rescales fractions before forwarding them. Below 0.1 they are multiplied by 6, so 0.05
     * becomes 0.3. From 0.1 up to 0.7 they map onto 0.6 to 0.7, so 0.4 becomes (0.4 - 0.1) / 6 +
     * 0.6 = 0.65. Values of 0.7 and above pass through unchanged. Messages, the indeterminate
     * state and cancellation are forwarded as they are.
     */
    private static ProgressListener wrapProgress(final ProgressListener progress) {
        return new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {
                final int refSequences = 6;
                final double checkSequenceStep = 0.1;
                final double firstPop = 0.6;
                if(fractionComplete < checkSequenceStep) {
                    fractionComplete *= refSequences;
                } else if(fractionComplete < 0.7) {
                    fractionComplete = fractionComplete - checkSequenceStep;
                    fractionComplete /= refSequences;
                    fractionComplete += firstPop;
                }
                progress.setProgress(fractionComplete);
            }

            @Override
            protected void _setIndeterminateProgress() {
                progress.setIndeterminateProgress();
            }

            @Override
            protected void _setMessage(String message) {
               progress.setMessage(message);
            }

            public boolean isCanceled() {
                return progress.isCanceled();
            }
        };
    }

}
