/*
 * Checks sequence and alignment documents during import and repairs them where needed. Whitespace
 * is stripped from every sequence first. If invalid residues remain, the user chooses to discard,
 * replace them with ambiguities, or remove them, and the sequence is then made editable and
 * corrected. importDocument routes each document to importSequence or importAlignment, then runs a
 * final validity check; results come back as ImportResult values that hold either a document pair,
 * an error text or the shared DISCARDED marker. A choice made with "Apply to all" is cached in the
 * instance and reused without prompting for later sequences, and cancelling the dialog throws
 * DocumentImportException.Canceled through every import method.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DefaultDocumentFields;
import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.common.privateapi.ImportUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;

/**
 * Checks for validity of sequences intended for import and corrects them if needed
 */
public class SequenceImportValidator {

    public static class ValidationChoice {
        /**
         * Returned for any valid sequence; importAlignment tests for it by identity, so only this
         * instance means "nothing to do".
         */
        static ValidationChoice IMPORT_AS_IS = new ValidationChoice(false, ImportUtilities.ActionWhenInvalid.ImportWithInvalidBases);

        private final boolean applyToAll;
        private final ImportUtilities.ActionWhenInvalid action;

        public ValidationChoice(boolean applyToAll, ImportUtilities.ActionWhenInvalid action) {
            this.applyToAll = applyToAll;
            this.action = action;
        }

        /**
         * Only replace and remove rewrite the residues; discard is handled separately, and
         * import-as-is leaves the sequence untouched.
         */
        boolean needsCorrection() {
            return action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases || action == ImportUtilities.ActionWhenInvalid.RemoveInvalidBases;
        }
    }

    /**
     * Once non-null, every later sequence with invalid residues gets this choice without a dialog,
     * for the life of this validator.
     */
    private ValidationChoice cachedAction;

    /**
     * A non-null argument is kept even under tests; a null argument outside tests means the first
     * invalid sequence opens a dialog.
     */
    public SequenceImportValidator(ValidationChoice cachedAction) {
        // Don't prompt the user in unattended tests.
        this.cachedAction = TestGeneious.isRunningTest() && cachedAction == null ?
                new ValidationChoice(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases) : cachedAction;
    }

    public ImportResult<? extends SequenceDocument> importSequence(AnnotatedPluginDocument apd, final SequenceDocument sequence)
            throws DocumentImportException.Canceled {
        // Whitespace is stripped before validity is checked, so spaces and line breaks never count
        // as invalid residues.
        return applyAction(cleanSequence(new ImportResult<SequenceDocument>(apd, sequence)));
    }

    /**
     * Only space, tab, newline and carriage return count as whitespace here.
     */
    private static String whitespaceChars = " \t\n\r";
    private ImportResult<? extends SequenceDocument> cleanSequence(ImportResult<? extends SequenceDocument> importResult) {
        CharSequence newSequence = stripWhitespace(importResult.getDocument().getCharSequence());
        // When the sequence has no whitespace, the original result is returned as is and no
        // editable copy is made.
        if(newSequence == null) return importResult;

        ImportResult<EditableSequenceDocument> editableImportResult = toEditable(importResult);
        setSequence(editableImportResult, newSequence);
        return editableImportResult;
    }

    private static CharSequence stripWhitespace(CharSequence sequence) {
        // A null return tells callers there was nothing to strip, which lets them skip rewriting
        // the document.
        if(!containsWhitespace(sequence)) return null; //no whitespace
        return new ByteBackedCharSequence(toAsciiBytes(sequence));
    }

    private static byte[] toAsciiBytes(CharSequence sequence) {
        // The array is sized to the exact count of non-whitespace characters, so the loop below
        // fills it completely.
        byte[] b = new byte[countResidues(sequence)];
        int newSequenceLength = 0;
        for(int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            if(whitespaceChars.indexOf(c) == -1) {
                // Characters outside 7-bit ASCII become '!' so that each fits in one byte; e.g.
                // "AC G" followed by an accented letter gives the 4 bytes A, C, G, !.
                if(c < 0 || c > 127) {
                    c = '!';
                }
                b[newSequenceLength++] = (byte)c;
            }
        }
        return b;
    }

    private static int countResidues(CharSequence sequence) {
        int residues = 0;
        for(int i = 0; i < sequence.length(); i++) {
            if(whitespaceChars.indexOf(sequence.charAt(i)) == -1) {
                residues++;
            }
        }
        return residues;
    }

    private static boolean containsWhitespace(CharSequence sequence) {
        for(char c : whitespaceChars.toCharArray()) {
            if(CharSequenceUtilities.contains(sequence, c)) return true;
        }
        return false;
    }

    private ImportResult applyAction(ImportResult<? extends SequenceDocument> importResult) throws DocumentImportException.Canceled {
        ValidationChoice validationChoice = checkValidity(importResult.getDocument(), false);
        // DISCARDED carries no document, so the caller drops the sequence.
        if(validationChoice.action == ImportUtilities.ActionWhenInvalid.DiscardSequence) {
            return ImportResult.DISCARDED;
        }

        if(validationChoice.needsCorrection()) {
            // Corrections go onto an editable document, which may be a new editable copy, and that
            // replaces the result returned.
            ImportResult<EditableSequenceDocument> editableImportResult = toEditable(importResult);
            CharSequence fixedSequence = fixInvalidResidues(validationChoice, editableImportResult.getDocument(), false);
            setSequence(editableImportResult, fixedSequence);
            importResult = editableImportResult;
        }
        return importResult;
    }

    private static void setSequence(ImportResult<EditableSequenceDocument> importResult, CharSequence sequence) {
        EditableSequenceDocument document = importResult.getDocument();
        // The document's current annotations are passed back in, so replacing the residues keeps
        // them.
        document.setSequenceAndAnnotations(sequence, document.getSequenceAnnotations());
    }

    @SuppressWarnings({"unchecked"})
    ImportResult<EditableSequenceDocument> toEditable(ImportResult<? extends SequenceDocument> importResult) {
        if(importResult.getDocument() instanceof EditableSequenceDocument) {
            return new ImportResult<EditableSequenceDocument>(
                    importResult.annotatedDocument, (EditableSequenceDocument)importResult.getDocument());
        } else if(importResult.annotatedDocument == null) {
            return new ImportResult<EditableSequenceDocument>(null, (EditableSequenceDocument) SequenceCreation.createEditableSequence(importResult.getDocument()));
        } else {
            AnnotatedPluginDocument document = SequenceCreation.createEditableSequence(importResult.annotatedDocument);
            return new ImportResult<EditableSequenceDocument>(
                    document, (EditableSequenceDocument)document.getDocumentOrNull());
        }
    }

    public ImportResult<SequenceAlignmentDocument> importAlignment(AnnotatedPluginDocument apd, final SequenceAlignmentDocument alignment)
            throws DocumentImportException.Canceled {
        SequenceAlignmentDocument editableAlignment = alignment;
        boolean changed = false;
        // The size is read again on every pass because sequences may be removed inside the loop.
        for(int i = 0; i < editableAlignment.getSequences().size(); i++) {
            SequenceDocument sequence = editableAlignment.getSequences().get(i);
            CharSequence newSequence = stripWhitespace(sequence.getCharSequence());
            if(newSequence != null) {
                editableAlignment.updateSequence(i, newSequence, sequence.getSequenceAnnotations(), asNucleotideDocument(sequence), false);
                // Fetched again so the validity check below sees the stripped sequence and not the
                // old one.
                sequence = editableAlignment.getSequence(i);
                changed = true;
            }
            // Checked as an alignment, so the dialog offers only discard and replace.
            ValidationChoice validationChoice = checkValidity(sequence, true);
            if(validationChoice != ValidationChoice.IMPORT_AS_IS) {
                changed = true;
                // When apd exists it is replaced by an editable one, so the result and the later
                // suffix stripping use the new annotated document.
                if(!editableAlignment.isEditable()) {
                    if(apd == null) {
                        editableAlignment = SequenceCreation.createEditableAlignment(editableAlignment);
                    } else if(!editableAlignment.isEditable()) {
                        apd =  SequenceCreation.createEditableAlignment(apd);
                        editableAlignment = (SequenceAlignmentDocument)apd.getDocumentOrNull();
                    }
                }
                if(validationChoice.action == ImportUtilities.ActionWhenInvalid.DiscardSequence) {
                    editableAlignment.removeSequence(i);
                    // Steps back so the sequence that moved into slot i is not skipped: removing
                    // index 1 of 3 sets i to 0, and the loop then visits the former index 2 as
                    // index 1.
                    --i;
                } else {
                    editableAlignment.updateSequence(i, fixInvalidResidues(validationChoice, sequence, true), sequence.getSequenceAnnotations(), asNucleotideDocument(sequence), false);
                }
            }
        }
        // A non-null string describes why the edited alignment is invalid; it becomes an error
        // result and no document is returned.
        String invalid = DefaultDocumentFields.confirmDocumentValid(editableAlignment);
        if(invalid != null) {
            return new ImportResult<SequenceAlignmentDocument>(invalid);
        }
        // The name is cleaned only when something was edited and there is an annotated document to
        // rename.
        if(changed && apd != null) {
            stripModifiedSuffix(apd);
        }
        return new ImportResult<SequenceAlignmentDocument>(apd, editableAlignment);
    }

    /**
     * Saves the edited document, then drops a trailing " (modified)" from its name, e.g. "Primers
     * (modified)" becomes "Primers".
     */
    private static void stripModifiedSuffix(AnnotatedPluginDocument apd) {
        apd.saveDocument();
        String modifiedSuffix = " (modified)";
        String name = apd.getName();
        if(name.endsWith(modifiedSuffix)) {
            apd.setName(name.substring(0, name.length() - modifiedSuffix.length()));
        }
    }

    private static CharSequence fixInvalidResidues(ValidationChoice choice, SequenceDocument sequenceDocument, boolean isAlignment) {
        final CharSequence fixedSequence;
        // Any choice other than replace must be remove here; callers reach this only after
        // needsCorrection returned true.
        if(choice.action == ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases) {
            fixedSequence = SequenceUtilities.getValidSequence(sequenceDocument, isAlignment);
        } else {
            assert choice.action == ImportUtilities.ActionWhenInvalid.RemoveInvalidBases;
            fixedSequence = SequenceUtilities.removeInvalidResidues(
                    sequenceDocument.getCharSequence(), SequenceUtilities.getSequenceType(sequenceDocument), isAlignment);
        }
        return fixedSequence;
    }

    /**
     * Holds one of three forms: an error text with no document, a document with an optional
     * annotated document, or the empty DISCARDED marker.
     */
    public static class ImportResult<T extends PluginDocument> {
        private final String error;
        private final AnnotatedPluginDocument annotatedDocument;
        private final T document;
        /**
         * Has a null error, so isSuccess is true for it as well; callers must also compare against
         * it by identity.
         */
        public static final ImportResult DISCARDED = new ImportResult<PluginDocument>();

        private ImportResult() {
            error = null;
            annotatedDocument = null;
            document = null;
        }

        ImportResult(String error) {
            this.error = error;
            this.annotatedDocument = null;
            this.document = null;
        }

        ImportResult(AnnotatedPluginDocument annotatedDocument, T document) {
            this.error = null;
            this.annotatedDocument = annotatedDocument;
            this.document = document;
        }

        @SuppressWarnings({"unused"})
        String getError() {
            return error;
        }

        public AnnotatedPluginDocument getAnnotatedDocument() {
            return annotatedDocument;
        }

        public T getDocument() {
            return document;
        }

        boolean isSuccess() {
            return error == null;
        }
    }

    public ImportResult importDocument(AnnotatedPluginDocument apd) throws DocumentImportException.Canceled {
        PluginDocument document = apd.getDocumentOrNull();
        // A document that cannot be loaded becomes an error result and is not checked any further.
        if(document == null) return new ImportResult("Couldn't load plugin document");

        ImportResult importResult = null;
        // Documents that are neither sequences nor alignments skip cleaning and go straight to the
        // final validity check.
        if(document instanceof SequenceDocument) {
            importResult = importSequence(apd, (SequenceDocument)document);
        } else if(document instanceof SequenceAlignmentDocument) {
            importResult = importAlignment(apd, (SequenceAlignmentDocument)document);
        }

        if(importResult != null) {
            // An error or a discard is passed back at once, without the final validity check.
            if(!importResult.isSuccess() || importResult == ImportResult.DISCARDED) {
                return importResult;
            }
            // Cleaning may have swapped in editable copies, so the final check and the result use
            // those.
            apd = importResult.getAnnotatedDocument();
            document = importResult.getDocument();
        }

        String error = DefaultDocumentFields.confirmDocumentValid(document);
        if(error != null) {
            return new ImportResult(error);
        }

        // After cleaning, the cleaning result is returned because it already holds the same
        // documents.
        return importResult == null ? new ImportResult(apd, document) : importResult;
    }

    private static NucleotideGraphSequenceDocument asNucleotideDocument(
            SequenceDocument sequence) {
        // Non-graph sequences give null, which is passed to updateSequence in that case.
        return sequence instanceof NucleotideGraphSequenceDocument ? (NucleotideGraphSequenceDocument)sequence : null;
    }

    /**
     * Builds the dialog content for one invalid sequence: a label naming the problem, a radio
     * choice of action, and an "Apply to all" box.
     */
    private static class DocumentValidationOptions extends Options {

        private static class ValidityCheckOptionValue extends OptionValue {

            private final ImportUtilities.ActionWhenInvalid action;

            public ValidityCheckOptionValue(String name, String label, ImportUtilities.ActionWhenInvalid action) {
                super(name, label);
                this.action = action;
            }

            ImportUtilities.ActionWhenInvalid getAction() {
                return action;
            }
        }

        private final RadioOption<ValidityCheckOptionValue> validityAction;
        private final BooleanOption applyToAll;

        DocumentValidationOptions(SequenceDocument sequence, boolean isAlignment) {
            // Nucleotide sequences are described as "bases", every other type as "residues".
            String type = SequenceUtilities.getSequenceType(sequence) == SequenceType.NUCLEOTIDE ? "bases" : "residues";

            String invalidName = "invalid " + type;
            SequenceCharSequence chars = sequence.getCharSequence();
            // For a single sequence, gaps are part of the wording: the check is rerun with its
            // alignment flag set, and a non-null result gives "invalid bases and gaps"; otherwise
            // the label names only "gaps".
            if(!isAlignment && CharSequenceUtilities.contains(chars, '-')) {
                if(SequenceUtilities.containsInvalidResidues(sequence, true, true) != null) {
                    invalidName += " and gaps";
                } else {
                    invalidName = "gaps";
                }
            }


            List<ValidityCheckOptionValue> options = new ArrayList<ValidityCheckOptionValue>();
            options.add(new ValidityCheckOptionValue("discard", "Discard this sequence", ImportUtilities.ActionWhenInvalid.DiscardSequence));
            options.add(new ValidityCheckOptionValue("replace", "Replace " + invalidName + " with ambiguities", ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));
            // Removal is offered only outside alignments, so alignment rows get only discard or
            // replace.
            if(!isAlignment) {
                options.add(new ValidityCheckOptionValue("remove", "Remove " + invalidName, ImportUtilities.ActionWhenInvalid.RemoveInvalidBases));
            }

            addLabel(sequence.getName() + " contains " + invalidName + ". What do you want to do?");

            // options.get(1) is the replace option, which is therefore preselected.
            validityAction = addRadioOption("validityAction", "", options, options.get(1), Alignment.VERTICAL_ALIGN);
            applyToAll = addBooleanOption("applyToAll", "Apply to all", false);
        }

        ValidationChoice getAction() {
            return new ValidationChoice(applyToAll.getValue(), validityAction.getValue().getAction());
        }
    }

    private ValidationChoice checkValidity(SequenceDocument sequenceDocument, boolean isAlignment) throws DocumentImportException.Canceled {
        // A non-null result means an invalid character was found; null leads to IMPORT_AS_IS.
        String invalidCharacter = SequenceUtilities.containsInvalidResidues(sequenceDocument, isAlignment, true);

        if(invalidCharacter != null) {

            if(cachedAction != null) {
                return cachedAction;
            }

            final DocumentValidationOptions options = new DocumentValidationOptions(sequenceDocument, isAlignment);

            String type = SequenceUtilities.getSequenceType(sequenceDocument) == SequenceType.NUCLEOTIDE ? "bases" : "residues";
            showValidityDialog(options, type);
            ValidationChoice choice = options.getAction();
            // Only a choice with "Apply to all" ticked is cached; otherwise the next invalid
            // sequence opens the dialog again.
            if(choice.applyToAll) {
                cachedAction = choice;
            }
            return choice;
        }
        return ValidationChoice.IMPORT_AS_IS;
    }

    /**
     * Blocks the import thread until the user answers. It must not be called on the Swing event
     * thread, since invokeAndWait refuses to run from there.
     */
    private static void showValidityDialog(final DocumentValidationOptions options, final String type) throws DocumentImportException.Canceled {
        // Carries the dialog's answer from the event thread back to the waiting import thread.
        final AtomicBoolean continueImport = new AtomicBoolean();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    continueImport.set(Dialogs.showOptionsDialog(options, "Invalid "+type+" found", true));
                }
            });
        } catch(Exception e) {
            // Interruption and failures inside the dialog are rethrown unchecked rather than
            // treated as a cancel.
            throw new RuntimeException(e);
        }
        // Closing the dialog without confirming stops the whole import with Canceled.
        if(!continueImport.get()) {
            throw new DocumentImportException.Canceled();
        }
    }
}
