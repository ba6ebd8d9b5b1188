/*
 * Builds the options shown when duplicate names are found: a label naming the file, a rename
 * choice, and, for alignments only, a choice to discard same-named sequences with identical
 * residues. getDuplicateTreatment turns the chosen values into the treatment that DuplicateHandler
 * applies.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Options for importing a FASTA file with duplicate sequence names
 */
class DuplicateOptions extends Options {

    private final BooleanOption rename;
    private final BooleanOption ignore;

    DuplicateOptions(SequenceDocument.Alphabet alphabet, boolean alignment, String name) {
        // For an alignment in "x.fas" this reads "The alignment within x.fas contains some
        // sequences with identical names."
        String description = "The " + (alignment ? "alignment" : "sequences") + " within " + name + " contain" + (alignment ? "s" : "") + " some sequences with identical names.";
        addLabel(description);
        String residueName = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "bases" : "residues";
        String identicalName = "Discard duplicate sequences with identical names and " + residueName + ".";
        rename = addBooleanOption("rename", "Rename sequences with identical names (appends a number)", true);
        if (alignment) {
            ignore = addBooleanOption("ignore", identicalName, true);
        } else {
            ignore = null;
        }
    }

    DuplicateHandler.DuplicateTreatment getDuplicateTreatment() {
        // When the ignore option was never added, as for plain sequences, discarding is always
        // off.
        return new DuplicateHandler.DuplicateTreatment(rename.getValue(), ignore != null && ignore.getValue());
    }
}
