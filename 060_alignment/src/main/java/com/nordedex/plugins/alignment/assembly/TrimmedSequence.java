/*
 * Holds one read's trimming result: the left and right trimmed parts, the untrimmed remainder, the
 * referenced original, and the annotations to add and to remove. The constructor resolves the
 * reference to a nucleotide SequenceDocument once, so getOriginalSequence does no lookup later and
 * any DocumentOperationException from that step is thrown when the object is built. The annotation
 * lists are kept as the references passed in, and the fields are final.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

class TrimmedSequence {
    private final CharSequence leftTrim;
    private final CharSequence rightTrim;
    private final CharSequence untrimmed;
    private final SequenceAlignmentDocument.ReferencedSequence originalDocument;
    private final SequenceDocument originalSequence;
    private final List<SequenceAnnotation> newTrimAnnotations;
    private final List<SequenceAnnotation> removeAnnotations;

    public TrimmedSequence(CharSequence leftTrim, CharSequence rightTrim, CharSequence untrimmed,
                           SequenceAlignmentDocument.ReferencedSequence originalDocument,
                           List<SequenceAnnotation> newTrimAnnotations, List<SequenceAnnotation> removeAnnotations) throws DocumentOperationException {
        this.leftTrim = leftTrim;
        this.rightTrim = rightTrim;
        this.untrimmed = untrimmed;
        this.originalDocument = originalDocument;
        this.originalSequence = SequenceAlignmentDocument.ReferencedSequence.getSequenceDocument(originalDocument, SequenceDocument.Alphabet.NUCLEOTIDE);
        this.newTrimAnnotations = newTrimAnnotations;
        this.removeAnnotations = removeAnnotations;
    }

    public CharSequence getLeftTrim() {
        return leftTrim;
    }

    public CharSequence getRightTrim() {
        return rightTrim;
    }

    public CharSequence getUntrimmed() {
        return untrimmed;
    }

    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence() {
        return originalDocument;
    }

    public AnnotatedPluginDocument getOriginalDocument() {
        // Returns null when no referenced sequence was stored; otherwise it returns the document
        // that the reference points to.
        return originalDocument == null ? null : originalDocument.getReferencedDocument();
    }

    public SequenceDocument getOriginalSequence() {
        return originalSequence;
    }

    public List<SequenceAnnotation> getNewTrimAnnotations() {
        return newTrimAnnotations;
    }

    public List<SequenceAnnotation> getRemoveAnnotations() {
        return removeAnnotations;
    }
}
