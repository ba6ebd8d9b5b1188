/*
 * Collects the sequences to align from the selected documents into three parallel lists: residue
 * text, sequence documents and references back to their source, so that index i means the same
 * sequence in each list. The constructor expands alignments and sequence lists into their rows and
 * filters single sequences and list rows by the target alphabet. It then checks that there are at
 * least two sequences and has AlignmentUtilities set to null any reference that no longer matches
 * its sequence. Finally it drops gap-only sequences from all three lists together. The getters
 * hand out the fields themselves, not copies.
 */
package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

public class AlignmentSequences {
    /**
     * Parallel to sequenceDocuments and referencedSequences; all three are added to and removed
     * from together so their indices stay aligned.
     */
    private final List<CharSequence> characterSequences;
    private final List<SequenceDocument> sequenceDocuments;
    private final SequenceDocument.Alphabet alphabet;
    private final List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences;
    /**
     * Number of gap-only sequences dropped at the end of construction, reported by
     * emptySequenceCount.
     */
    private final int removedSequenceCount;

    public AlignmentSequences(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this.alphabet = alphabet;
        characterSequences = new ArrayList<CharSequence>();
        sequenceDocuments = new ArrayList<SequenceDocument>();
        referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
        for (AnnotatedPluginDocument doc : documents) {
            // A document that is both a sequence and an alignment is taken as one sequence when
            // other documents are selected too; only when it is the sole input is it expanded into
            // its rows in the branch below.
            if (DocumentType.isSequence(doc) && (!DocumentType.isAlignment(doc) || documents.length != 1) ) {
                SequenceDocument sd = (SequenceDocument)doc.getDocument();
                if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && sd instanceof AminoAcidSequenceDocument) {
                    // don't want to include proteins when aligning nucleotides.
                    continue;
                } else if(alphabet == SequenceDocument.Alphabet.PROTEIN && sd instanceof NucleotideSequenceDocument) {
                    // don't want to include nucleotides when aligning proteins.
                    continue;
                }
                sequenceDocuments.add(sd);
                characterSequences.add(sd.getCharSequence());
                referencedSequences.add(new SequenceAlignmentDocument.ReferencedSequence(doc));
            } else if (DocumentType.isAlignment(doc)) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocument();
                List<SequenceDocument> sequences = alignment.getSequences();
                // Alignment rows are taken whatever their alphabet, each paired with the
                // alignment's own reference for that row index.
                for (int i = 0; i < sequences.size(); i++) {
                    SequenceDocument sequenceDocument = sequences.get(i);
                    sequenceDocuments.add(sequenceDocument);
                    referencedSequences.add(alignment.getReferencedSequence(i));
                    characterSequences.add(sequenceDocument.getCharSequence());
                }
            } else { // Sequence List
                // Anything that is neither a sequence nor an alignment is assumed to be a sequence
                // list; its rows arrive already filtered to the alphabet, and each reference
                // records the list plus the row index.
                assert DocumentType.isSequenceList(doc);
                List<? extends SequenceDocument> sequences = getSequencesFromList(alphabet, doc);
                for (int i = 0; i < sequences.size(); i++) {
                    SequenceDocument sequence = sequences.get(i);
                    sequenceDocuments.add(sequence);
                    referencedSequences.add(new SequenceAlignmentDocument.ReferencedSequence(doc, i));
                    characterSequences.add(sequence.getCharSequence());
                }
            }
        }
        // Counted before gap-only sequences are removed, so getSequenceCount reports the size
        // after that removal.
        if (characterSequences.size() < 2) {
            throw new IllegalArgumentException("There must be at least 2 sequences involved in an alignment");
        }
        // Runs while the lists are still unpruned, because references and documents are matched by
        // index; a mismatching reference becomes a null entry rather than being removed, so the
        // lengths stay equal.
        AlignmentUtilities.removeNonMatchingReferencedSequences(
                referencedSequences, sequenceDocuments.toArray(new SequenceDocument[sequenceDocuments.size()]));
        // Runs last, so the three lists shrink together only after every reference has been
        // checked.
        removedSequenceCount = removeEmptySequences();
    }

    public int emptySequenceCount() {
        return removedSequenceCount;
    }

    /**
     * Any alphabet other than NUCLEOTIDE takes the list's amino acid rows.
     */
    private static List<? extends SequenceDocument> getSequencesFromList(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument alignmentDoc) throws DocumentOperationException {
        SequenceListDocument sequenceList = (SequenceListDocument)alignmentDoc.getDocument();
        List<? extends SequenceDocument> sequences;
        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            sequences = sequenceList.getNucleotideSequences();
        } else {
            sequences = sequenceList.getAminoAcidSequences();
        }
        return sequences;
    }

    public CharSequence getSequence(int index) {
        return getSequences().get(index);
    }

    public List<CharSequence> getSequences() {
        return characterSequences;
    }

    public SequenceDocument getSequenceDocument(int index) {
        return getSequenceDocuments().get(index);
    }

    public List<SequenceDocument> getSequenceDocuments() {
        return sequenceDocuments;
    }

    public SequenceAlignmentDocument.ReferencedSequence getReferencedDocument(int index) {
        if(getReferencedDocuments() == null) {
            return null;
        }
        return getReferencedDocuments().get(index);
    }

    /**
     * Entries may be null where removeNonMatchingReferencedSequences found that the referenced
     * residues no longer matched the sequence.
     */
    public List<SequenceAlignmentDocument.ReferencedSequence> getReferencedDocuments() {
        return referencedSequences;
    }

    public int getSequenceCount() {
        return sequenceDocuments.size();
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    /**
     * Walks from the end so that removing index i does not shift indices still to be visited; a
     * sequence counts as empty when nothing is left once gaps are removed, e.g. "---" or "", and
     * its entry is removed from all three lists.
     */
    private int removeEmptySequences() {
        int emptySeqsRemoved = 0;
        for (int i = characterSequences.size()-1; i >= 0; i--) {
            if (SequenceUtilities.removeGaps(characterSequences.get(i)).length() == 0) {
                characterSequences.remove(i);
                sequenceDocuments.remove(i);
                referencedSequences.remove(i);
                emptySeqsRemoved++;
            }
        }
        return emptySeqsRemoved;
    }
}
