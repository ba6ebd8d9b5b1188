package com.nordedex.fileimportexport.fasta;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * Ways of handling duplicate sequence names
 */
abstract class DuplicateHandler {

    /**
     * Rename appends a number to later duplicates; ignore discards a duplicate whose residues
     * match an earlier sequence of the same name.
     */
    static class DuplicateTreatment {
        private final boolean renameDuplicates;
        private final boolean ignoreDuplicates;

        DuplicateTreatment(boolean renameDuplicates, boolean ignoreDuplicates){
            this.renameDuplicates = renameDuplicates;
            this.ignoreDuplicates = ignoreDuplicates;
        }
    }

    /**
     * Null when the user must be asked; set once from the dialog and reused for the rest of the
     * file.
     */
    private DuplicateTreatment treatment = null;
    private Alphabet alphabet;
    private final String name;
    private final boolean alignment;

    /**
     * @param alphabet the alphabet of the sequences, or <code>null</code> to detect it from the sequence when asking the user
     * @param name the name of the file being imported (used if we find we need to ask the user what to do)
     * @param alignment true if we're importing an alignment, false otherwise
     * @param treatment the fixed way to handle duplicates.  If <code>null</code> we will ask the user what to do.
     */
    DuplicateHandler(Alphabet alphabet, String name, boolean alignment, DuplicateTreatment treatment) {
        this.alphabet = alphabet;
        this.name = name;
        this.alignment = alignment;
        this.treatment = treatment;
    }

    protected abstract int getDuplicateCount(String defline);

    protected abstract boolean isDuplicate(FastaReader.FastaRecord defline) throws DocumentImportException;

    protected abstract void recordSequence(String defline, SequenceDocument sequence);

    /**
     * Finds the name that the sequence document should have
     * @param fastaRecord the parsed record of the sequence that we want to import
     * @return the name to give the document, or <code>null</code> if the sequence should be ignored because it is duplicate
     * @throws DocumentImportException if this is cancelled while asking for information about how to handle duplicates
     */
    String resolveName(FastaReader.FastaRecord fastaRecord) throws DocumentImportException {
        // The first occurrence of a name is always kept unchanged, and the dialog is only shown
        // once a repeat is found.
        String name = fastaRecord.getName();
        int duplicates = getDuplicateCount(name);

        if(duplicates == 0) {
            return name;
        }
        if(this.treatment == null) {
            Alphabet alpha = this.alphabet;
            if(alpha == null) {
                alpha = FastaImporter.detectAlphabet(fastaRecord.sequence);
            }
            DuplicateOptions options = new DuplicateOptions(alpha, alignment, this.name);
            DuplicateHandler.confirmDuplicates(options);
            treatment = options.getDuplicateTreatment();
        }
        // The discard check comes before renaming. A discarded record returns null and is never
        // recorded, so it does not raise the count.
        if(treatment.ignoreDuplicates && isDuplicate(fastaRecord)) {
            return null;
        }
        // The count is of earlier kept records with this name, so the second "abc" becomes "abc 2"
        // and the third "abc 3". Without renaming the name is reused as is.
        return name + (treatment.renameDuplicates ? " " + (duplicates+1) : "");
    }

    /**
     * Blocks until the dialog closes; closing it without confirming cancels the import. Failures
     * from invokeAndWait are rethrown unchecked.
     */
    private static void confirmDuplicates(final DuplicateOptions options) throws DocumentImportException {
        final AtomicBoolean confirmed = new AtomicBoolean();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    confirmed.set(Dialogs.showOptionsDialog(options, "Duplicates Found", true));
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        if(!confirmed.get()) {
            throw new DocumentImportException.Canceled();
        }
    }
}
