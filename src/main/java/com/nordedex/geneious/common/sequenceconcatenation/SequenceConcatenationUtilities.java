/*
 * Static entry points for concatenating sequences, alignments and sequence lists, and for locating
 * a sequence origin. Sequence concatenation turns the documents into sequence documents, resolves
 * the origin name from its index, and then chooses a strategy. The nucleotide-graph strategy is
 * used if any member is a non-empty graph; otherwise the plain strategy is used if the first
 * member is nucleotide or amino acid; otherwise an exception is thrown. Origin lookup accepts a
 * zero-length "origin" annotation only when extracted regions meet exactly at that point.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class SequenceConcatenationUtilities {

    /**
     * The overlap argument is passed on as the circular flag.
     */
    public static SequenceDocument concatenateSequences(AnnotatedPluginDocument[] docs, boolean overlap, int originIndex) throws DocumentOperationException {
        SequenceDocument[] sequenceDocs = toSequenceDocuments(docs);
        return concatenateSequences(sequenceDocs, overlap, originIndex);
    }

    public static EditableSequenceDocument concatenateSequences(SequenceDocument[] sequenceDocs, boolean circular, int originIndex) throws DocumentOperationException {
        // -1 means no origin and gives a null name; any other value must index sequenceDocs.
        String originName = originIndex == -1 ? null : Arrays.asList(sequenceDocs).get(originIndex).getName();
        return concatenate(sequenceDocs, circular, originName, originIndex);
    }

    public static SequenceAlignmentDocument concatenateAlignments(AnnotatedPluginDocument[] alignmentDocs) throws DocumentOperationException {
        return AlignmentConcatenator.concatenate(alignmentDocs);
    }

    public static SequenceAlignmentDocument concatenateAlignments(AnnotatedPluginDocument[] alignmentDocs, ProgressListener progressListener) throws DocumentOperationException {
        return AlignmentConcatenator.concatenate(alignmentDocs, progressListener);
    }

    public static SequenceListDocument concatenateSequenceLists(AnnotatedPluginDocument[] listDocs, ProgressListener progressListener) throws DocumentOperationException {
        return new ConcatenationSequenceListConstructor(listDocs, progressListener).concatenate();
    }

    private static EditableSequenceDocument concatenate(SequenceDocument[] underlyingDocuments, boolean isCircular, String originName, int originIndex) throws DocumentOperationException {
        // Checked first, so one non-empty graph member selects the graph strategy even if the
        // first member is plain.
        if(hasNucleotideGraph(underlyingDocuments)) {
            return ConcatenationStrategies.forNucleotideGraphs().concatenate(underlyingDocuments, isCircular, originName, originIndex);
        }
        // Only the first document's type decides here, so at least one document is required.
        if(underlyingDocuments[0] instanceof NucleotideSequenceDocument || underlyingDocuments[0] instanceof AminoAcidSequenceDocument) {
            return ConcatenationStrategies.forPlainSequences().concatenate(underlyingDocuments, isCircular, originName, originIndex);
        }
        else {
            throw new DocumentOperationException("Unknown sequence type: " + underlyingDocuments[0].getClass());
        }
    }

    private static SequenceDocument[] toSequenceDocuments(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        SequenceDocument[] sequenceDocs = new SequenceDocument[docs.length];
        for (int i = 0; i < docs.length; i++) {
            // Each document must hold a SequenceDocument, or the cast throws.
            sequenceDocs[i] = (SequenceDocument)docs[i].getDocument();
        }
        return sequenceDocs;
    }

    private static boolean hasNucleotideGraph(SequenceDocument[] underlyingDocuments) throws DocumentOperationException {
        for(SequenceDocument doc : underlyingDocuments) {
            // Empty graph documents do not count, so a list whose only graphs are empty falls
            // through to the plain-sequence check.
            if(doc instanceof NucleotideGraphSequenceDocument && doc.getSequenceLength() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @return the start of the origin annotation, or 1 if there is none
     */
    public static int getOrigin(SequenceDocument document) {
        SequenceAnnotation origin = findOriginAnnotation(document);
        // The interval exists because isOriginAnnotation accepts only annotations with exactly one
        // interval.
        return origin == null ? 1 : origin.getIntervals().get(0).getFrom();
    }

    private static SequenceAnnotation findOriginAnnotation(SequenceDocument sequenceDocument) {
        // The first annotation that passes the check wins; later ones are ignored.
        List<SequenceAnnotation> originAnnotations = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "origin");
        for(SequenceAnnotation annotation : originAnnotations) {
            // check the range
            if(isOriginAnnotation(sequenceDocument, annotation)) {
                return annotation;
            }
        }
        return null;
    }

    private static boolean isOriginAnnotation(SequenceDocument sequenceDocument, SequenceAnnotation annotation) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        if(intervals.size() != 1) {
            return false;
        }
        return isOriginInterval(sequenceDocument, intervals.get(0));
    }

    private static boolean isOriginInterval(SequenceDocument sequenceDocument, SequenceAnnotationInterval annotationInterval) {
        // Length 0 marks a point between residues rather than a span.
        return annotationInterval.getLength() == 0 &&
                isOriginAt(sequenceDocument, annotationInterval.getFrom());
    }

    /**
     * Both conditions are OR-accumulated over all extracted regions, using each region's first
     * interval, and may be met by different regions. For example, origin 101 passes if one region
     * ends at index 100 and another starts at 101.
     */
    private static boolean isOriginAt(SequenceDocument sequenceDocument, int originPosition) {
        boolean foundCompletionOfPreviousExtractedRegion = false;
        boolean foundStartRegionAfterOrigin = false;
        for(SequenceAnnotation region : SequenceUtilities.getAnnotationsOfType(sequenceDocument, "extracted region")) {
            SequenceAnnotationInterval interval = region.getIntervals().get(0);
            foundCompletionOfPreviousExtractedRegion |= interval.getMaximumIndex() == originPosition - 1;
            foundStartRegionAfterOrigin |= interval.getMinimumIndex() == originPosition;
        }
        return foundCompletionOfPreviousExtractedRegion && foundStartRegionAfterOrigin;
    }
}
