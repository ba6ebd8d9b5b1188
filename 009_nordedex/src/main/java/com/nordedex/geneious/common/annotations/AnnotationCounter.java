/*
 * Counts annotations across documents (sequence lists, alignments and single sequences),
 * optionally filtered by alphabet and document kind, and builds per-document AnnotationIndex maps
 * for location lookups. countMatching passes each document to the counting helpers, which share
 * one rule: with stopAtFirst they return 1 as soon as any count is positive, so the result works
 * as a yes/no test. Trimmed ends and trimmed sequences are counted alongside visible annotations
 * and track annotations. The two build methods gather each document's annotations, either those of
 * one type or those of every type not excluded, and wrap them with the sequence length and
 * circularity.
 */
package com.nordedex.geneious.common.annotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jebl.util.ProgressListener;

public class AnnotationCounter {

    /**
     * A null type means no filter, so this check and the alignment check both pass; each branch in
     * countMatching then tests the document kind on its own.
     */
    private static boolean isSequenceTypeAllowed(SequenceSelection.SequenceDocumentType sequenceDocType) {
        return sequenceDocType == null || sequenceDocType == SequenceSelection.SequenceDocumentType.Sequence;
    }

    private static boolean isAlignmentTypeAllowed(SequenceSelection.SequenceDocumentType sequenceDocType) {
        return sequenceDocType == null || sequenceDocType == SequenceSelection.SequenceDocumentType.Alignment;
    }

    /**
     * Sums counts over the documents in order, and result carries from one document to the next,
     * so with stopAtFirst the first positive count anywhere ends the loop with 1. A null alphabet
     * or null sequenceDocType means that filter is off.
     */
    public static long countMatching(AnnotatedPluginDocument[] docs, boolean stopAtFirst, SequenceDocument.Alphabet alphabet, SequenceSelection.SequenceDocumentType sequenceDocType) {
        long result = 0;
        for (AnnotatedPluginDocument doc : docs) {
            if (isSequenceTypeAllowed(sequenceDocType) && DocumentType.isSequenceList(doc)) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument) doc.getDocumentOrCrash();
                // Nucleotide and protein members are counted separately so an alphabet filter can
                // drop one group; null allows both.
                if (isNucleotideAllowed(alphabet)) {
                    result += countSequences(sequenceListDocument.getNucleotideSequences(), stopAtFirst);
                }
                if (isProteinAllowed(alphabet)) {
                    result += countSequences(sequenceListDocument.getAminoAcidSequences(), stopAtFirst);
                }
                if (result > 0 && stopAtFirst) {
                    return 1;
                }
            }
            if (isAlignmentTypeAllowed(sequenceDocType) && DocumentType.isAlignment(doc)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc.getDocumentOrCrash();
                // The size check comes first so getSequence(0) is only called when a sequence
                // exists, and the alignment's alphabet is judged from that first sequence alone.
                if (alignment.getNumberOfSequences() > 0 &&
                        (alphabet == null || alphabet == SequenceUtilities.getAlphabet(alignment.getSequence(0)))) {
                    // Counts annotations and trim state on the alignment document itself, before
                    // the consensus, summary and member sequences.
                    result += countSequence(alignment, stopAtFirst);
                    if (result > 0 && stopAtFirst) {
                        return 1;
                    }

                    // Consensus annotations may be absent, in which case this step adds nothing;
                    // invisible ones are not counted.
                    List<SequenceAnnotation> consensusAnnotations = alignment.getAnnotationsOnConsensus();
                    if (consensusAnnotations != null) {
                        result += countVisibleAnnotations(consensusAnnotations, stopAtFirst);
                        if (result > 0 && stopAtFirst) {
                            return 1;
                        }
                    }

                    // When the alignment provides a summary, its trimmed-sequence and per-type
                    // counts replace walking every member sequence.
                    SequenceListSummary summary = null;
                    if (alignment instanceof SequenceListSummary.Provider) {
                        summary = ((SequenceListSummary.Provider) alignment).getSummary();
                    }
                    if (summary != null) {
                        result += countSummary(summary, stopAtFirst);
                        if (result > 0 && stopAtFirst) {
                            return 1;
                        }
                        // A negative index means there is no reference sequence; otherwise the
                        // reference sequence's own count is added on top of the summary counts.
                        int refSequenceIndex = alignment.getContigReferenceSequenceIndex();
                        if (refSequenceIndex >= 0) {
                            result += countSequence(alignment.getSequence(refSequenceIndex), stopAtFirst);
                            if (result > 0 && stopAtFirst) {
                                return 1;
                            }
                        }
                    } else {//Avoid calling getSequences() if the summary is available
                        List<? extends SequenceDocument> sequences = alignment.getSequences();
                        for (SequenceDocument sequence : sequences) {
                            result += countSequence(sequence, stopAtFirst);
                            if (result > 0 && stopAtFirst) {
                                return 1;//We found one
                            }
                        }
                    }

                }
            }
            // Single sequence documents are only considered when the sequence type is allowed, and
            // the alphabet filter compares the sequence's own alphabet.
            if (isSequenceTypeAllowed(sequenceDocType) && DocumentType.isSequence(doc)) {
                SequenceDocument sequence = (SequenceDocument) doc.getDocumentOrNull();
                if (alphabet == null || SequenceUtilities.getAlphabet(sequence) == alphabet) {
                    result += countSequence(sequence, stopAtFirst);
                    if (result > 0 && stopAtFirst) {
                        return 1;
                    }
                }
            }
        }
        return result;
    }

    private static boolean isProteinAllowed(SequenceDocument.Alphabet alphabet) {
        return alphabet == null || alphabet == SequenceDocument.Alphabet.PROTEIN;
    }

    private static boolean isNucleotideAllowed(SequenceDocument.Alphabet alphabet) {
        return alphabet == null || alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    /**
     * Counts the number of annotations on a set of sequences.  This method uses the sequences summary,
     * if one is available.
     *
     * @param sequences     list of sequences to count sequence annotations on
     * @param stopAtFirst   whether we should stop at the first annotation found (in which case we return 1).
     * @return the number of annotations in the sequences, or 1 if stopAtFirst is true and there was at least one annotation.
     */
    private static long countSequences(List<? extends SequenceDocument> sequences, boolean stopAtFirst) {
        // If the list itself provides a summary, that summary is counted and the list is not
        // iterated; the summary path applies the same stopAtFirst rule.
        long result;
        if (sequences instanceof SequenceListSummary.Provider) {
            result = countSummary(((SequenceListSummary.Provider)sequences).getSummary(), stopAtFirst);
        } else {
            result = 0;
            for (SequenceDocument doc : sequences) {
                result += countSequence(doc, stopAtFirst);
                if (stopAtFirst && result > 0) {
                    return 1;
                }
            }
        }
        return result;
    }

    /**
     * Counts trimmed sequences plus visible annotations of each type. Example: 2 trimmed sequences
     * with types CDS (3) and an invisible type (5) give 5; with stopAtFirst it returns 1 before
     * the type loop runs.
     */
    public static long countSummary(SequenceListSummary summary, boolean stopAtFirst) {
        long result = summary.getNumberOfTrimmedSequences();
        if (result > 0 && stopAtFirst) {
            return 1;
        }
        for (String type : summary.getAnnotationTypes()) {
            // The stopAtFirst check sits outside this if, so it runs after every type, counted or
            // not.
            if(!SequenceAnnotation.isInvisibleAnnotationType(type)) {
                result += summary.getNumberOfAnnotationsOfType(type);
            }
            if (result > 0 && stopAtFirst) {
                return 1;
            }
        }
        return result;
    }

    /**
     * Counts the number of annotations on a sequence
     *
     * @param doc SequenceDocument to count annotations on
     * @param stopAtFirst   whether we should stop at the first annotation found (in which case we return 1).
     * @return the number of annotations on the sequence, or 1 if stopAtFirst is true and there was at least one annotation.
     */
    private static long countSequence(SequenceDocument doc, boolean stopAtFirst) {
        PluginDocument pluginDocument = doc;
        // Immutable sequences are handled apart: their annotations are not read, only whether each
        // end is trimmed, giving 0, 1 or 2. Example: leading trim 10 and trailing trim 0 give 1.
        if(doc instanceof ImmutableSequence) {
            ImmutableSequence immutable = (ImmutableSequence)doc;
            long result = 0;
            if(immutable.getLeadingTrimLength() > 0) {
                result++;
            }
            if(immutable.getTrailingTrimLength() > 0) {
                result++;
            }
            if(result > 0 && stopAtFirst) {
                return 1;
            }
            return result;
        }
        // Track annotations are counted in full with no visibility filter, while document
        // annotations count only visible ones. Each helper may already return 1 under stopAtFirst,
        // so the sum can be 2; the check below caps it at 1.
        long result = countTrackAnnotations(pluginDocument, stopAtFirst);
        result += countVisibleAnnotations(doc.getSequenceAnnotations(), stopAtFirst);
        if (result > 0 && stopAtFirst) {
            return 1;//We found one
        }
        return result;
    }

    private static long countTrackAnnotations(PluginDocument doc, boolean stopAtFirst) {
        long result = 0;
        // Documents that do not provide a track manager, or whose manager is null, contribute 0.
        if(doc instanceof SequenceTrack.Manager.Provider) {
            SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider) doc).getTrackManager(true);
            if(trackManager != null) {
                for (SequenceTrack track : trackManager.getTracks()) {
                    result += track.getSequenceAnnotationCount();
                    if (result > 0 && stopAtFirst) {
                        return 1;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts annotations not flagged invisible; an empty list gives 0, and under stopAtFirst the
     * first visible one returns 1.
     */
    private static long countVisibleAnnotations(List<SequenceAnnotation> annotations, boolean stopAtFirst) {
        long result = 0;
        for (SequenceAnnotation a : annotations) {
            if(!a.isInvisible()) {
                result += 1;
            }
            if(result > 0 && stopAtFirst) {
                return 1;//We found one
            }
        }
        return result;
    }

    /**
     * Creates an index of the annotations on a set of sequence document.
     *
     * @param docs A list of {@link SequenceDocument}s
     * @param type The type of sequence annotation to index.
     * @return An index of the annotations.
     */
    public static Map<SequenceDocument, AnnotationIndex> buildIndex(List<SequenceDocument> docs, String type) {
        // LinkedHashMap keeps docs in input order; a document listed twice keeps one entry,
        // replaced by the later put.
        Map<SequenceDocument, AnnotationIndex> result = new LinkedHashMap<SequenceDocument, AnnotationIndex>();
        for(SequenceDocument doc : docs) {
            List<SequenceAnnotation> annotationList = SequenceUtilities.getAnnotationsOfType(doc, type, true);
            result.put(doc, new AnnotationIndex(annotationList, doc.getSequenceLength(), doc.isCircular()));
        }
        return result;
    }

    /**
     * Indexes, for each document, every document-level and track annotation whose type is not in
     * sequenceAnnotationTypes, keeping the input document order.
     */
    public static Map<SequenceDocument, AnnotationIndex> buildIndexExcludingTypes(List<SequenceDocument> docs, Set<String> sequenceAnnotationTypes) {
        // Copying into a case-insensitive TreeSet makes the exclusion ignore case, so excluding
        // "cds" also drops "CDS", whatever set type the caller passed.
        Set<String> annotationTypes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        annotationTypes.addAll(sequenceAnnotationTypes);
        Map<SequenceDocument, AnnotationIndex> result = new LinkedHashMap<SequenceDocument, AnnotationIndex>();
        for(SequenceDocument doc : docs) {
            List<SequenceAnnotation> annotations = new ArrayList<>();
            addNonExcluded(doc.getSequenceAnnotations(), annotationTypes, annotations);
            for(SequenceTrack sequenceTrack : SequenceTrack.getTracks(doc)) {
                // A track is read only if it has at least one type outside the exclusions; a track
                // whose types are all excluded, or that has no types, is skipped without loading
                // its annotations.
                if(hasTypesOutside(sequenceTrack, annotationTypes)) {
                    addNonExcluded(sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY), annotationTypes, annotations);
                }
            }
            result.put(doc, new AnnotationIndex(annotations, doc.getSequenceLength(), doc.isCircular()));
        }
        return result;
    }

    /**
     * Returns true as soon as one track type is not excluded; an empty type list returns false.
     */
    private static boolean hasTypesOutside(SequenceTrack sequenceTrack, Set<String> annotationTypes) {
        for (String type : sequenceTrack.getSequenceAnnotationTypes()) {
            if(!annotationTypes.contains(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends to filtered in source order and leaves out annotations of excluded types; one list
     * is shared by the document and all its tracks.
     */
    private static void addNonExcluded(List<SequenceAnnotation> annotations, Set<String> excludedTypes, List<SequenceAnnotation> filtered) {
        for (SequenceAnnotation annotation : annotations) {
            if(!excludedTypes.contains(annotation.getType())) {
                filtered.add(annotation);
            }
        }
    }

}
