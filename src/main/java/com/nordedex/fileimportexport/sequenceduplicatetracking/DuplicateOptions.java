/*
 * Builds the options shown for a document whose sequences share names: a label worded for an
 * alignment or for plain sequences, and one checkbox, on by default, that shouldRename reads.
 */
package com.nordedex.fileimportexport.sequenceduplicatetracking;

import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Options shown at the first duplicate sequence name, asking whether duplicates are renamed.
 */
class DuplicateOptions extends Options {

    private final BooleanOption rename;

    DuplicateOptions(boolean alignment, String documentName) {
        addLabel("The " + (alignment ? "alignment" : "sequences") + " within " + documentName + " contain" + (alignment ? "s" : "") + " some sequences with identical names.");
        rename = addBooleanOption("rename", "Rename sequences with identical names (appends a number)", true);
    }

    boolean shouldRename() {
        return rename.getValue();
    }
}
