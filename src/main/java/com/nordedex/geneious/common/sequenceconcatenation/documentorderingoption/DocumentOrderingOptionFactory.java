/*
 * Builds a document ordering option, first expanding sequence list documents into their nucleotide
 * sequences where that is allowed. The expanded sequences are wrapped in new annotated documents
 * and used as the option's items. When collecting yields null, the given documents are used
 * unchanged.
 */
package com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class DocumentOrderingOptionFactory {

    public static DocumentOrderingOption getDocumentOrderingOption(
            String name, String description, List<AnnotatedPluginDocument> documents, boolean isCircular) throws DocumentOperationException {
        // For example, [seqA, a list holding b1 and b2] becomes [seqA, b1, b2], in input order.
        List<SequenceDocument> sequenceDocuments = collectSequences(documents, SequenceType.NUCLEOTIDE);
        if(sequenceDocuments != null) {
            List<AnnotatedPluginDocument> annotatatedSequences = DocumentUtilities.createAnnotatedPluginDocuments(sequenceDocuments);
            return new DocumentOrderingOption(name, description, annotatatedSequences, isCircular);
        }
        return new DocumentOrderingOption(name, description, documents, isCircular);
    }

    /**
     * Returns null when an alignment is met, when the input is empty, and when several documents
     * are given but none is a plain sequence, so a set made only of sequence lists is not
     * expanded. A lone sequence list returns at once with its sequences, while a lone plain
     * sequence is returned at the end in a one-item list.
     */
    private static List<SequenceDocument> collectSequences(
            List<AnnotatedPluginDocument> documents, SequenceType type) throws DocumentOperationException {
        boolean foundSequenceDocument = false;
        List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if(DocumentType.isAlignment(document)) return null;
            if(DocumentType.isSequence(document)) {
                foundSequenceDocument = true;
                sequenceDocuments.add((SequenceDocument) document.getDocument());
                continue;
            }
            //assume anything else is a SequenceListDocument
            SequenceListDocument sld = (SequenceListDocument)document.getDocument();
            // The type argument chooses between the nucleotide and the amino acid sequences of the
            // list.
            sequenceDocuments.addAll(type == SequenceType.NUCLEOTIDE ? sld.getNucleotideSequences() : sld.getAminoAcidSequences());
            if(documents.size() == 1) {
                return sequenceDocuments;
            }
        }
        return foundSequenceDocument ? sequenceDocuments : null;
    }
}
