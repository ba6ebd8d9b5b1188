/*
 * Builds one editable sequence document from an ordered run of concatenated pieces. The concrete
 * createDocument gathers each piece's document, appends their residues in order, writes a
 * description naming the input count, and passes everything to the abstract four-argument
 * createDocument. One of three factories implements that step: nucleotide, protein or nucleotide
 * graph. Only the graph factory uses the piece documents themselves.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;

import java.util.Date;

/**
 * Makes the document holding the residues of a run of concatenated pieces.
 */
abstract class SequenceDocumentFactory {

    static SequenceDocumentFactory forNucleotides() {
        return new SequenceDocumentFactory() {
            EditableSequenceDocument createDocument(String name, String description, CharSequence residues, SequenceDocument[] pieces) {
                // Each call stamps the new document with the current time, and the pieces array is
                // ignored here.
                return new DefaultNucleotideSequence(name, description, residues, new Date());
            }
        };
    }

    static SequenceDocumentFactory forProteins() {
        return new SequenceDocumentFactory() {
            EditableSequenceDocument createDocument(String name, String description, CharSequence residues, SequenceDocument[] pieces) {
                return new DefaultAminoAcidSequence(name, description, residues, new Date());
            }
        };
    }

    static SequenceDocumentFactory forNucleotideGraphs() {
        return new SequenceDocumentFactory() {
            EditableSequenceDocument createDocument(String name, String description, CharSequence residues, SequenceDocument[] pieces) {
                // The piece documents go to NucleotideGraphConcatenator.concatenate, and its
                // result is given to the new document along with the joined residues.
                return new DefaultNucleotideGraphSequence(name, description, residues, new Date(), NucleotideGraphConcatenator.concatenate(pieces));
            }
        };
    }

    abstract EditableSequenceDocument createDocument(String name, String description, CharSequence residues, SequenceDocument[] pieces);

    /**
     * @param numberOfInputs the number of sequences that were concatenated, for the description
     */
    EditableSequenceDocument createDocument(int numberOfInputs, ConcatenatedSequence[] concatenatedSequences, String name) {
        // pieces and residues stay aligned: pieces[i] is the document whose characters were
        // appended i-th, so pieces of 3 and 5 residues give an 8-character string with the second
        // starting at offset 3.
        SequenceDocument[] pieces = new SequenceDocument[concatenatedSequences.length];
        StringBuilder residues = new StringBuilder();
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = concatenatedSequences[i].getSequenceDocument();
            residues.append(pieces[i].getCharSequence());
        }
        // numberOfInputs is used as given rather than counted from the array, so an input of 4
        // produces the description "Concatenation of 4 sequences".
        return createDocument(name, "Concatenation of " + numberOfInputs + " sequences", residues, pieces);
    }
}
