/*
 * Gathers the sequences to align from documents into three parallel lists: the residue text, the
 * sequence documents, and references back to where each sequence came from. Position i in every
 * list describes the same sequence. One constructor takes standalone sequence documents and
 * sequence-list documents and filters them by alphabet. The other copies the rows of one existing
 * alignment document as they are. Both throw IllegalArgumentException when fewer than two
 * sequences result, and the getters hand out the lists themselves.
 */
package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for figuring out what the sequences to be aligned are.
 *
 */
public class AlignmentSequences {
    /**
     * Kept in step with sequenceDocuments and referencedDocuments: each constructor adds to all
     * three lists together, once per sequence.
     */
    private final List<CharSequence> sequences;
    private final List<SequenceDocument> sequenceDocuments;
    private final SequenceDocument.Alphabet alphabet;
    private final List<SequenceAlignmentDocument.ReferencedSequence> referencedDocuments;

    /**
     * @param alphabet Which alphabet to use.  If this is set to {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet#NUCLEOTIDE}
     *                 then only nucleotide sequences will be used.  If some of the sequences are protein this will be filtered out
     *                 If this is set to {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet#PROTEIN},
     *                 then protein sequences will be used.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if a document cannot be loaded
     * @throws IllegalArgumentException if there are less than 2 sequences after filtering sequences by the {@code alphabet} passed in
     */
    public AlignmentSequences(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this.alphabet = alphabet;
        sequences = new ArrayList<CharSequence>();
        sequenceDocuments = new ArrayList<SequenceDocument>();
        referencedDocuments = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();

        for (AnnotatedPluginDocument document : documents) {
            if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                SequenceDocument sequenceDocument = (SequenceDocument) document.getDocument();
                // NUCLEOTIDE drops amino acid documents and PROTEIN drops nucleotide documents;
                // any other alphabet value keeps both kinds.
                if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && sequenceDocument instanceof AminoAcidSequenceDocument ||
                        alphabet == SequenceDocument.Alphabet.PROTEIN && sequenceDocument instanceof NucleotideSequenceDocument) {
                    continue;
                }
                sequenceDocuments.add(sequenceDocument);
                sequences.add(sequenceDocument.getCharSequence());
                // A standalone document is referenced as a whole, while list members below are
                // referenced by their index within the list.
                referencedDocuments.add(new SequenceAlignmentDocument.ReferencedSequence(document));
            } else {
                // The assertion only runs when assertions are enabled; otherwise a document of
                // another kind reaches the cast in getSequencesForAlphabet.
                assert SequenceListDocument.class.isAssignableFrom(document.getDocumentClass());

                List<? extends SequenceDocument> sequenceList = getSequencesForAlphabet(alphabet, document);
                // i indexes the list already filtered by alphabet, so the stored reference index
                // counts only matching sequences.
                for (int i = 0; i < sequenceList.size(); i++) {
                    SequenceDocument sequenceDocument = sequenceList.get(i);
                    sequenceDocuments.add(sequenceDocument);
                    referencedDocuments.add(new SequenceAlignmentDocument.ReferencedSequence(document, i));
                    sequences.add(sequenceDocument.getCharSequence());
                }
            }
        }
        // The check counts sequences after filtering. For example, one protein and one nucleotide
        // document with NUCLEOTIDE leave a single sequence, so this throws.
        if (sequences.size() < 2) {
            throw new IllegalArgumentException("There must be at least 2 sequences involved in an alignment");
        }
    }

    private static List<? extends SequenceDocument> getSequencesForAlphabet(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument document) throws DocumentOperationException {
        SequenceListDocument sequenceList = (SequenceListDocument) document.getDocument();
        List<? extends SequenceDocument> sequences;
        // Any alphabet other than NUCLEOTIDE takes the amino acid sequences from the list.
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            sequences = sequenceList.getNucleotideSequences();
        }else {
            sequences = sequenceList.getAminoAcidSequences();
        }
        return sequences;
    }

    /**
     * The alphabet is stored but not used to filter here. A document that is not an alignment
     * leaves the lists empty, so the size check below throws.
     */
    public AlignmentSequences(AnnotatedPluginDocument annotatedDocument, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this.alphabet = alphabet;
        sequences = new ArrayList<CharSequence>();
        sequenceDocuments = new ArrayList<SequenceDocument>();
        referencedDocuments = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
        if (SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDocument.getDocument();
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                referencedDocuments.add(alignment.getReferencedSequence(i));
                sequenceDocuments.add(alignment.getSequence(i));
                // This reads back the document added just above, which relies on the lists
                // starting empty so that i matches the list position.
                sequences.add(sequenceDocuments.get(i).getCharSequence());
            }
        }
        if (sequences.size() < 2) {
            throw new IllegalArgumentException("There must be at least 2 sequences involved in an alignment");
        }
    }

    public CharSequence getSequence(int i) {
        return getSequences().get(i);
    }

    public List<CharSequence> getSequences() {
        return sequences;
    }

    public SequenceDocument getSequenceDocument(int i) {
        return getSequenceDocuments().get(i);
    }

    public List<SequenceDocument> getSequenceDocuments() {
        return sequenceDocuments;
    }

    public SequenceAlignmentDocument.ReferencedSequence getReferencedDocument(int i) {
        if (getReferencedDocuments() == null) {
            return null;
        }
        return getReferencedDocuments().get(i);
    }

    public List<SequenceAlignmentDocument.ReferencedSequence> getReferencedDocuments() {
        return referencedDocuments;
    }

    /**
     * This is the same size as the other two lists, because they are filled together.
     */
    public int getSequenceCount() {
        return sequenceDocuments.size();
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }
}
