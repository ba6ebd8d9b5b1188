/*
 * Wraps an annotated plugin document that must hold a nucleotide sequence and keeps the cast
 * sequence document, so callers can read its string, length, name and annotations without casting
 * each time. The constructor checks the type before it stores either field, so a wrapper is built
 * only for a nucleotide sequence. Equality is decided by the wrapped annotated document.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

final class AnnotatedDocumentWrapper {
    private AnnotatedPluginDocument annotatedDocument;
    private NucleotideSequenceDocument sequenceDocument;

    /**
     * Throws DocumentOperationException unless getDocument() returns a NucleotideSequenceDocument.
     * A null document also fails the instanceof test and is rejected, while a null argument fails
     * with a NullPointerException.
     */
    public AnnotatedDocumentWrapper(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
        if (!(annotatedPluginDocument.getDocument() instanceof NucleotideSequenceDocument)) {
            throw new DocumentOperationException("Must be a NucleotideSequence");
        }
        annotatedDocument = annotatedPluginDocument;
        sequenceDocument = (NucleotideSequenceDocument) annotatedPluginDocument.getDocument();
    }

    public AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }

    public String getSequenceString() {
        return sequenceDocument.getSequenceString();
    }

    public int getSequenceLength() {
        return sequenceDocument.getSequenceLength();
    }

    public CharSequence getCharSequence() {
        return sequenceDocument.getCharSequence();
    }

    public String getName() {
        return sequenceDocument.getName();
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return sequenceDocument.getSequenceAnnotations();
    }

    public NucleotideSequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnnotatedDocumentWrapper wrapper = (AnnotatedDocumentWrapper) o;

        // Only annotatedDocument is compared, and sequenceDocument plays no part in equality.
        if (annotatedDocument != null ? !annotatedDocument.equals(wrapper.annotatedDocument) : wrapper.annotatedDocument != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the hashes of both fields with the usual multiplier of 31, using 0 for a null
        // field.
        int result = (annotatedDocument != null ? annotatedDocument.hashCode() : 0);
        result = 31 * result + (sequenceDocument != null ? sequenceDocument.hashCode() : 0);
        return result;
    }
}
