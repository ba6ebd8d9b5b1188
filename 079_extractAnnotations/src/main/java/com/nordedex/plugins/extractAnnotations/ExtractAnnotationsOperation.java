/*
 * Pulls annotated regions out of nucleotide and protein sequences, sequence lists and alignments
 * as new sequence documents. getOptions builds the options from the annotations of all selected
 * sequences. performOperation then groups the input sequences by the document they came from and
 * runs extractAnnotations on each sequence. One result is returned as a plain sequence document,
 * and several become a sequence list named after their source. extractAnnotations sorts
 * annotations by start position and keeps those the options match. It then extracts each match
 * separately, joins all matches into one sequence, or extracts the regions outside the matches.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.SequenceAnnotationIntervalUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ExtractAnnotationsOperation extends DocumentOperation {

    /**
     * The action goes in the Tools menu at ordering weight 0.32 and is flagged as pro-only.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Annotations...", "Extracts named or typed annotations from sequences and alignments").
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.32).setProOnly(true);
    }
    
    public String getHelp() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    /**
     * Two alternative signatures: the first accepts nucleotide and protein sequences together, the
     * second only nucleotide sequences.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAndProteinSequences(0, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, true),
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    /**
     * @param annotatedDocuments the documents the operation is to be applied to.
     * @return new ExtractAnnotationOptions instance.
     */
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Annotations from every sequence are pooled without removing duplicates, so the options
        // are built from everything present in the selection.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (SequenceDocument sequence : getSequences(annotatedDocuments)) {
            annotations.addAll(sequence.getSequenceAnnotations());
        }
        return new ExtractAnnotationsOptions(annotations);
    }

    /**
     * Nucleotide sequences are fetched first and protein sequences second, then combined with
     * Maps.list; the empty listener means this lookup reports no progress.
     */
    private List<SequenceDocument> getSequences(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return Maps.list(SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY), SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY));
    }

    /**
     * @param annotatedDocuments the documents the operation is to be applied to.
     * @param progressListener   to inform the user of progress.
     * @return The list of resulting documents as a result of applying the operation.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          If the operation fails.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast requires the options to be the ExtractAnnotationsOptions instance created by
        // getOptions.
        ExtractAnnotationsOptions programSpecificOptions = (ExtractAnnotationsOptions) options;

        PluginDocument pluginDocument;
        List<AnnotatedPluginDocument> asList = new ArrayList<AnnotatedPluginDocument>();
        List<SequenceDocument> allInputSequences = getSequences(annotatedDocuments);
        // Progress is split into one share per input sequence, counted across all selected
        // documents.
        final CompositeProgressListener allSequencesProgressListener = new CompositeProgressListener(progressListener, allInputSequences.size());
        // Each selected document is handled on its own so its extracted sequences end up together.
        // The map is a HashMap, so output order need not follow selection order.
        for (Map.Entry<AnnotatedPluginDocument, List<? extends SequenceDocument>> inputDocument : getDocumentSequences(annotatedDocuments).entrySet()) {
            if (allSequencesProgressListener.isCanceled()) {
                // Cancellation is checked once per document, and null is returned instead of the
                // results gathered so far.
                return null;
            }
            List<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
            List<AminoAcidSequenceDocument> aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();

            for (SequenceDocument input : inputDocument.getValue()) {
                allSequencesProgressListener.beginSubtask("Searching " + input.getName());
                List<SequenceDocument> results = extractAnnotations(input, programSpecificOptions, allSequencesProgressListener);
                for (SequenceDocument seqDoc : results) {
                    // Results are split by alphabet because the list document takes nucleotide and
                    // amino acid lists separately. Any result that is not nucleotide is cast to
                    // amino acid.
                    if (seqDoc instanceof NucleotideSequenceDocument) {
                        nucleotideSequences.add((NucleotideSequenceDocument) seqDoc);
                    } else {
                        aminoAcidSequences.add((AminoAcidSequenceDocument) seqDoc);
                    }
                }
            }

            int total = nucleotideSequences.size() + aminoAcidSequences.size();
            // Example: a sequence with one matching annotation gives total 1, and that extracted
            // sequence is returned directly; two matches give total 2 and a list document. A total
            // of 0 adds nothing for this document.
            if (total == 1) {
                pluginDocument = nucleotideSequences.size() == 1 ? nucleotideSequences.get(0) : aminoAcidSequences.get(0);
                asList.add(DocumentUtilities.createAnnotatedPluginDocument(pluginDocument));

            } else if (total > 1) {
                DefaultSequenceListDocument doc = DefaultSequenceListDocument.forBothSequenceTypes(nucleotideSequences, aminoAcidSequences);
                // The list's generated name is saved as its description before the name is
                // replaced with the source document's name plus " annotations".
                doc.setFieldValue(DocumentField.DESCRIPTION_FIELD.getCode(), doc.getName());
                doc.setName(inputDocument.getKey().getName() + " annotations");
                asList.add(DocumentUtilities.createAnnotatedPluginDocument(doc));
            }
        }
        // The error is raised only when no document yielded any extracted sequence.
        if (asList.isEmpty()) {
            throw new DocumentOperationException("No annotations were found matching your criteria\n\nIf you have multiple criteria selected you may want to select \"Match any of the following\"");
        }
        return asList;
    }

    /**
     * @param annotatedDocuments the selected documents
     * @return a map from each sequence, sequence list or alignment document to the sequences it contains
     * @throws DocumentOperationException
     */
    @SuppressWarnings("unchecked")
    public static Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> getDocumentSequences(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {

        // Keyed by the selected document, so each selection maps to the sequences it holds.
        Map<AnnotatedPluginDocument, List<? extends SequenceDocument>> documentSequences = new HashMap<AnnotatedPluginDocument, List<? extends SequenceDocument>>();
        if (annotatedDocuments.length == 0) {
            return documentSequences;
        }
        PluginDocument document;
        SequenceDocument sequenceDocument;
        SequenceListDocument sequenceListDocument;
        SequenceAlignmentDocument sequenceAlignmentDocument;
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            document = annotatedDocument.getDocument();
            // A document that is not a sequence, a sequence list or an alignment is left out of
            // the map. The order of these checks decides the branch if a document matches more
            // than one type.
            if (document instanceof SequenceDocument) {
                sequenceDocument = (SequenceDocument) document;
                documentSequences.put(annotatedDocument, Collections.singletonList(sequenceDocument));
            } else if (document instanceof SequenceListDocument) {
                sequenceListDocument = (SequenceListDocument) document;
                documentSequences.put(annotatedDocument, getSequencesFromList(sequenceListDocument));
            } else if (document instanceof SequenceAlignmentDocument) {
                sequenceAlignmentDocument = (SequenceAlignmentDocument) document;
                documentSequences.put(annotatedDocument, sequenceAlignmentDocument.getSequences());
            }
        }

        return documentSequences;
    }

    /**
     * Nucleotide sequences are placed before amino acid sequences in the returned list.
     */
    private static List<? extends SequenceDocument> getSequencesFromList(SequenceListDocument sequenceListDocument) {
        return Maps.list(sequenceListDocument.getNucleotideSequences(), sequenceListDocument.getAminoAcidSequences());
    }

    /**
     * Orders annotations by the minimum index of their first interval.
     * Note: inconsistent with equals
     */
    private static final Comparator<SequenceAnnotation> BY_FIRST_INTERVAL = new Comparator<SequenceAnnotation>() {
        @SuppressWarnings({"NullableProblems"})
        public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
            // Integer.compare is used instead of subtraction, which would overflow against the
            // MIN_VALUE sentinel: MIN_VALUE minus 5 wraps to a large positive number.
            return Integer.compare(firstIntervalMinimum(o1), firstIntervalMinimum(o2));
        }

        // Only the first interval counts, so an annotation whose intervals are listed as 50-60
        // then 10-20 sorts by 50.
        private int firstIntervalMinimum(SequenceAnnotation annotation1) {
            List<SequenceAnnotationInterval> intervals = annotation1.getIntervals();
            if (intervals.isEmpty()) {
                // Annotations without intervals sort first
                return Integer.MIN_VALUE;
            }
            return intervals.get(0).getMinimumIndex();
        }
    };

    /**
     * Returns the sequences extracted from one document, or an empty list when it has no
     * annotations, nothing matches, or progress is cancelled. It throws when an inverse would
     * cover nothing.
     */
    private static List<SequenceDocument> extractAnnotations(SequenceDocument document, ExtractAnnotationsOptions options, ProgressListener progress) throws DocumentOperationException {
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();
        // The annotations are copied into a new list so that sorting does not act on the list the
        // document returned.
        annotationList.addAll(document.getSequenceAnnotations());
        // Sort annotations by position
        Collections.sort(annotationList, BY_FIRST_INTERVAL);

        int annotationCount = annotationList.size();
        if (annotationCount == 0) {
            // Nothing to do
            return Collections.emptyList();
        }
        // One progress share is used per annotation, and it advances for every annotation whether
        // or not it matches.
        CompositeProgressListener progressManager = new CompositeProgressListener(progress, annotationCount);
        List<SequenceDocument> resultDocs = new ArrayList<SequenceDocument>();
        boolean doInverse = options.isExtractNotAnnotated();
        if (options.isConcatenate()) {
            // The name starts as the sequence name, and each matching annotation's name is
            // appended, separated by spaces.
            StringBuilder docNameBuilder = new StringBuilder(document.getName());
            final List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            // Starts true and stays true only if every interval of every matching annotation runs
            // right-to-left. With no matches it stays true, but the list is empty, so reversing
            // changes nothing.
            boolean isCompletelyRightToLeft = true;
            for (SequenceAnnotation annotation : annotationList) {
                if (progressManager.isCanceled()) {
                    return Collections.emptyList();
                }
                progressManager.beginSubtask();
                if (options.matches(annotation)) {

                    List<SequenceAnnotationInterval> locationList = annotation.getIntervals();

                    for (SequenceAnnotationInterval location : locationList) {
                        isCompletelyRightToLeft &= SequenceAnnotationInterval.Direction.rightToLeft == location.getDirection();
                    }

                    intervals.addAll(locationList);
                    docNameBuilder.append(" ").append(annotation.getName());
                }
            }
            if (isCompletelyRightToLeft) {
                // When every interval is reverse-strand, the list is reversed, so matches sorted
                // as starting at 10 then 40 are passed to extraction as 40 then 10.
                Collections.reverse(intervals);
            }
            if (intervals.size() > 0) {
                if (doInverse) {
                    // mergeSubtract receives one interval spanning 1 to the sequence length plus
                    // all matched intervals. An empty result means nothing is left outside the
                    // matches, which is reported as an error.
                    List<SequenceAnnotationInterval> inverse = SequenceAnnotationIntervalUtilities.mergeSubtract(Collections.singletonList(new SequenceAnnotationInterval(1, document.getSequenceLength())), intervals);
                    if (inverse.isEmpty()) {
                        throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
                    }
                    // Nulling the builder means no override name is set for the inverse
                    // extraction, since it does not contain the matched annotations.
                    docNameBuilder = null;
                    intervals.clear();
                    intervals.addAll(inverse);
                }
                SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals);
                if (docNameBuilder != null) {
                    extractionOptions.setOverrideName(docNameBuilder.toString());
                }
                // All intervals, whether matches or their inverse, go into a single extraction,
                // giving one result document.
                resultDocs.add(SequenceExtractionUtilities.extractIntervals(document, extractionOptions));
            }
        } else {
            // In separate mode each match becomes its own document. With inverse, matches are only
            // collected here and turned into gaps after the loop.
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotation annotation : annotationList) {
                if (progressManager.isCanceled()) {
                    return Collections.emptyList();
                }
                progressManager.beginSubtask();
                if (options.matches(annotation)) {
                    if (doInverse) {
                        // The continue skips the per-annotation extraction, so only the gaps are
                        // output.
                        intervals.addAll(annotation.getIntervals());
                        continue;
                    }
                    // Name the result after the sequence and the annotation
                    String name = document.getName() + " " + annotation.getName();

                    SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(annotation.getIntervals());
                    extractionOptions.setOverrideName(name);
                    resultDocs.add(SequenceExtractionUtilities.extractIntervals(document, extractionOptions));
                }
            }
            // The inverse is computed only if something matched. With no matches, this sequence
            // contributes nothing rather than its full length.
            if (doInverse && !intervals.isEmpty()) {
                List<SequenceAnnotationInterval> inverse = SequenceAnnotationIntervalUtilities.mergeSubtract(Collections.singletonList(new SequenceAnnotationInterval(1, document.getSequenceLength())), intervals);
                if (inverse.isEmpty()) {
                    throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
                }
                // Each leftover interval becomes a separate document, whereas concatenate mode
                // puts all of them into one.
                for (SequenceAnnotationInterval interval : inverse) {
                    resultDocs.add(SequenceExtractionUtilities.extractIntervals(document, new SequenceAnnotationInterval[]{interval}));
                }
            }
        }
        // An empty list here means performOperation adds nothing for this sequence.
        return resultDocs;
    }
}
