/*
 * Typed GenBank sequence document for nucleotide data: it adds only the nucleotide marker
 * interface, and both constructors pass straight through to GenBankSequenceDocument.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.util.Date;

public class GenBankNucleotideSequence extends GenBankSequenceDocument implements NucleotideSequenceDocument {
    public GenBankNucleotideSequence() {
    }

    public GenBankNucleotideSequence(String description, CharSequence sequence, Date date) {
        super(description, sequence, date);
    }
}
