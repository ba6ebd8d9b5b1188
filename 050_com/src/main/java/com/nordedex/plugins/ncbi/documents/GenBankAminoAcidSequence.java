/*
 * Typed GenBank sequence document for protein data: it adds only the amino-acid marker interface,
 * and both constructors pass straight through to GenBankSequenceDocument.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;

import java.util.Date;

public class GenBankAminoAcidSequence extends GenBankSequenceDocument implements AminoAcidSequenceDocument {
    public GenBankAminoAcidSequence() {
    }

    public GenBankAminoAcidSequence(String description, CharSequence sequence, Date date) {
        super(description, sequence, date);
    }
}
