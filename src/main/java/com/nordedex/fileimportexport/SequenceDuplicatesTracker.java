package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;

/**
 * Handles duplicate resolving between many sequences of unknown % identity/alignedness to each other.
 * The tracker for aligned sequences can also check that all added sequences have the same length.
 *
 * @see com.nordedex.fileimportexport.SequenceDuplicatesTracker.UnalignedDuplicatesTracker
 */
public abstract class SequenceDuplicatesTracker  {
    private SequenceDocument.Alphabet alphabet;
    private final String containerName;
    private final Date date;
    private final boolean aligned;
    /**
     * null means the user is asked at the first duplicate name. The answer is then kept for every
     * later sequence in this tracker.
     */
    private DuplicateTreatment duplicateTreatment = null;
    /**
     * Counts every sequence given a name, renamed duplicates included. Ignored complete duplicates
     * are not counted.
     */
    private int sequenceCount = 0;

    public static class DuplicateTreatment {
        private final boolean renameDuplicates;
        private final boolean ignoreDuplicates;

        public DuplicateTreatment(boolean renameDuplicates, boolean ignoreDuplicates) {
            this.renameDuplicates = renameDuplicates;
            this.ignoreDuplicates = ignoreDuplicates;
        }
    }

    protected SequenceDuplicatesTracker(SequenceDocument.Alphabet alphabet, String containerName, boolean aligned, DuplicateTreatment duplicateTreatment, Date date) {
        this.alphabet = alphabet;
        this.containerName = containerName;
        this.date = date;
        this.aligned = aligned;
        this.duplicateTreatment = duplicateTreatment;
    }

    public interface NameAndSequence {
        public String getName() throws DocumentImportException;

        public CharSequence getSequence();

        public String getDescription() throws DocumentImportException;
    }

    public int getSequenceCount() {
        return sequenceCount;
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    /**
     * Gets the number of sequences that have successfully been added to this tracker via the add method
     * for a given name.  This method is used to see if any duplicates have been discovered.
     *
     * @param name the name of the sequences that should be considered
     * @return the number of sequences already added that have this name
     */
    protected abstract int getNumberOfSequencesAlreadyAddedForName(String name);

    /**
     * Checks to see if that a sequence is an exact duplicate of one that has already been added.  We need to be able
     * to check this to decide whether or not to ignore it in the case of exact duplicates in an "aligned" set of sequences
     *
     * @param duplicateNameAndSequence The {@link com.nordedex.fileimportexport.SequenceDuplicatesTracker.NameAndSequence}
     *                                 object provided to {@link #add(com.nordedex.fileimportexport.SequenceDuplicatesTracker.NameAndSequence)}
     * @return True if the sequence already exists.  "exists" should be implemented in such a way that sequences
     *         with differing letter cases are still considered the same
     * @throws DocumentImportException
     */
    protected abstract boolean isSequenceCompleteDuplicate(NameAndSequence duplicateNameAndSequence) throws DocumentImportException;

    protected abstract void add(String sequenceNameToUse, SequenceDocument sequenceDoc) throws DocumentImportException;

    /**
     * Add a sequence to the set to be tracked.  If the name is no longer valid due to a duplicate sequences being
     * discovered, then a new name will be generated for the sequence
     *
     * @param nameAndSequence the name and sequence
     * @return the added sequence - the name on the sequence document may be different to the provided name.  Null if the
     * document was ignored for some reason.
     * @throws DocumentImportException If there was an error adding the document
     */
    public SequenceDocument add(NameAndSequence nameAndSequence) throws DocumentImportException {
        // getSequenceNameToUse does not record the name; only the add call below does. So the two
        // must stay paired, or the counts drift.
        String sequenceNameToUse = getSequenceNameToUse(nameAndSequence);
        if(sequenceNameToUse == null) {
            return null;
        }
        DefaultSequenceDocument sequenceDoc = createDocument(sequenceNameToUse, nameAndSequence.getDescription(), nameAndSequence.getSequence(), date);
        String originalName = nameAndSequence.getName();
        // Recording under the original name, not the new one, makes the suffix grow. Three
        // sequences named "seq" become "seq", "seq 2" and "seq 3".
        add(originalName, sequenceDoc);
        return sequenceDoc;
    }

    private DefaultSequenceDocument createDocument(String name, String description, CharSequence nameAndSequence, Date date) throws IllegalArgumentException {
        SequenceType sequenceType;
        if(alphabet == null) {
            // With no alphabet, the type is guessed per sequence, so sequences in one tracker may
            // get different types.
            sequenceType = Utilities.guessSequenceType(nameAndSequence);
        }
        else {
            sequenceType = SequenceUtilities.getSequenceType(alphabet);
        }
        return SequenceUtilities.createSequenceDocument(sequenceType, name, description, SequenceBuilder.createCompactCharSequence(nameAndSequence), date);
    }

    /**
     * @param nameAndSequence the name and sequence to check and possibly return a new name for
     * @return The name to use for the sequence.  If there were no duplicates, then this is the same as the name of the
     * sequence, otherwise a suitable rename will be given.  Null if the sequence is a complete duplicate that
     * should be ignored.
     * @throws DocumentImportException if the sequence should not be added
     */
    public String getSequenceNameToUse(NameAndSequence nameAndSequence) throws DocumentImportException {
        String originalName = nameAndSequence.getName();

        int index = getNumberOfSequencesAlreadyAddedForName(originalName);
        // Zero means this name has not been seen before, so it is kept as is.
        if(index == 0) {
            sequenceCount++;
            return originalName;
        }

        if(duplicateTreatment == null) {
            SequenceDocument.Alphabet alphabetToUse = alphabet;
            if(alphabetToUse == null) {
                alphabetToUse = SequenceUtilities.getAlphabet(Utilities.guessSequenceType(nameAndSequence.getSequence()));
            }
            final DuplicateOptions options = new DuplicateOptions(alphabetToUse, aligned, containerName);
            // Blocks until the user answers. Cancelling throws DocumentImportException.Canceled
            // and stops the import.
            showDuplicateOptionsDialog(options);
            duplicateTreatment = options.getDuplicateTreatment();
        }

        // Only the aligned tracker can find complete duplicates. The unaligned one always answers
        // false, so its sequences are never skipped.
        if(duplicateTreatment.ignoreDuplicates) {
            if(isSequenceCompleteDuplicate(nameAndSequence)) {
                return null; // Skip this sequence
            }
        }

        sequenceCount++;

        // With renaming off, duplicates keep the same name. index is the count already seen, so
        // the second copy gets " 2".
        String append = duplicateTreatment.renameDuplicates ? (" " + (index + 1)) : "";
        return originalName + append; // Add to output with duplicate name
    }

    private static void showDuplicateOptionsDialog(final DuplicateOptions options) throws DocumentImportException {
        final AtomicBoolean confirmed = new AtomicBoolean();
        try {
            // invokeAndWait must not be called from the event dispatch thread, so this path has to
            // run on a worker thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    confirmed.set(Dialogs.showOptionsDialog(options, "Duplicates Found", true));
                }
            });
        }
        catch(Exception e) {
            // Interruption and failures inside the dialog surface as an unchecked exception, not
            // as an import error.
            throw new RuntimeException(e.getMessage(), e);
        }
        if(!confirmed.get()) {
            throw new DocumentImportException.Canceled();
        }
    }

    public static NameAndSequence getNameAndSequence(final String name, final CharSequence sequence) {
        return new NameAndSequence() {

            public String getName() {
                return name;
            }

            public CharSequence getSequence() {
                return sequence;
            }

            // These entries never carry a description.
            public String getDescription() {
                return null;
            }
        };
    }

    public static class DuplicateOptions extends Options {
        private final BooleanOption rename;
        private final BooleanOption ignore;

        DuplicateOptions(SequenceDocument.Alphabet alphabet, boolean aligned, String containerName) {
            // For example an aligned "X" reads "The alignment within X contains ...", an unaligned
            // one "The sequences within X contain ...".
            addLabel("The " + (aligned ? "alignment" : "sequences") + " within " + containerName + " contain" + (aligned ? "s" : "") + " some sequences with identical names.");
            String residueWord = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "bases" : "residues";
            String ignoreDescription = "Discard duplicate sequences with identical names and " + residueWord + ".";
            rename = addBooleanOption("rename", "Rename sequences with identical names (appends a number)",
                    true);
            // Discarding is offered only for aligned input. getDuplicateTreatment then reports
            // ignore as false for unaligned input.
            if(aligned){
                ignore = addBooleanOption("ignore", ignoreDescription, true);
            }
            else {
                ignore = null;
            }
        }

        DuplicateTreatment getDuplicateTreatment() {
            return new DuplicateTreatment(rename.getValue(), ignore != null && ignore.getValue());
        }
    }

    /**
     * Tracker for sequences that may or may not be aligned.  This will count the number of previous occurrences of a
     * name but will not track the actual sequences.  This is for memory performance reasons.
     * When the number of names exceeds 100,000 the tracker stops counting names altogether.
     *
     * NOTE: {@link #isSequenceCompleteDuplicate(com.nordedex.fileimportexport.SequenceDuplicatesTracker.NameAndSequence)} always
     * returns false for this class, because it is not possible to compare the sequences.
     */
    private static class UnalignedDuplicatesTracker extends SequenceDuplicatesTracker {
        private final Map<String, AtomicInteger> countsByName = new HashMap<String, AtomicInteger>();
        private boolean countingEnabled = true;

        @Override
        protected boolean isSequenceCompleteDuplicate(NameAndSequence nameAndSequence) {
            return false;
        }

        UnalignedDuplicatesTracker(SequenceDocument.Alphabet alphabet, String containerName, DuplicateTreatment duplicateTreatment, Date date) {
            super(alphabet, containerName, false, duplicateTreatment, date);
        }

        @Override
        protected int getNumberOfSequencesAlreadyAddedForName(String name) {
            // After counting stops, every name reports zero, so no further duplicates are detected
            // or renamed.
            if(!countingEnabled) return 0;
            AtomicInteger countForName = countsByName.get(name);
            return countForName == null ? 0 : countForName.get();
        }

        @Override
        public void add(String sequenceNameToUse, SequenceDocument sequence) {
            if(!countingEnabled) return;

            final AtomicInteger atomicInteger = countsByName.get(sequenceNameToUse);
            if(atomicInteger != null) {
                atomicInteger.incrementAndGet();
            }
            else {
                countsByName.put(sequenceNameToUse, new AtomicInteger(1));
            }

            // Stop counting if there are too many names
            if(countsByName.size() > 100000) {
                countsByName.clear();
                countingEnabled = false;
            }
        }
    }

    /**
     * This is a holder for duplicates for a list of sequences that should be all aligned.  Unlike {@link com.nordedex.fileimportexport.SequenceDuplicatesTracker.UnalignedDuplicatesTracker},
     * this contains ALL the sequences, so should not be used for large numbers of sequences or memory problems could occur
     */
    private static class AlignedDuplicatesTracker extends SequenceDuplicatesTracker {
        private final Map<String, List<SequenceDocument>> sequencesByName = new HashMap<String, List<SequenceDocument>>();
        private int alignedLength = -1;
        private final boolean checkLength;

        AlignedDuplicatesTracker(SequenceDocument.Alphabet alphabet, String containerName, DuplicateTreatment duplicateTreatment, Date date, boolean checkLength) {
            super(alphabet, containerName, true, duplicateTreatment, date);
            this.checkLength = checkLength;
        }

        private boolean containsEqualSequence(Collection<SequenceDocument> sequenceDocuments, CharSequence seq) {
            for(SequenceDocument sequenceDocument : sequenceDocuments) {
                // Comparison ignores letter case, as the contract of isSequenceCompleteDuplicate
                // requires.
                if(CharSequenceUtilities.equalsIgnoreCase(seq, sequenceDocument.getCharSequence())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected int getNumberOfSequencesAlreadyAddedForName(String name) {
            List<SequenceDocument> documents = sequencesByName.get(name);
            return documents == null ? 0 : documents.size();
        }

        @Override
        protected boolean isSequenceCompleteDuplicate(NameAndSequence nameAndSequence) throws DocumentImportException {
            // Only called after a non-zero count for this name, so the list exists. Lists are
            // keyed by original name, as add records them.
            List<SequenceDocument> sequenceDocuments = sequencesByName.get(nameAndSequence.getName());
            return containsEqualSequence(sequenceDocuments, nameAndSequence.getSequence());
        }

        @Override
        public void add(String sequenceNameToUse, SequenceDocument sequenceDoc) throws DocumentImportException {
            // Checked before storing, so a sequence of the wrong length is never recorded.
            // sequenceCount has already been raised for it, though.
            checkSequenceLength(sequenceNameToUse, sequenceDoc);

            if(!sequencesByName.containsKey(sequenceNameToUse)) {
                sequencesByName.put(sequenceNameToUse, new ArrayList<SequenceDocument>());
            }
            sequencesByName.get(sequenceNameToUse).add(sequenceDoc);
        }

        private void checkSequenceLength(String nameOfSequenceBeingAdded, SequenceDocument sequenceOfSequenceBeingAdded) throws DocumentImportException {
            if(checkLength) {
                int length = sequenceOfSequenceBeingAdded.getSequenceLength();
                // -1 means no sequence has been added yet. The first sequence sets the length
                // every later one must match.
                if(alignedLength == -1) {
                    alignedLength = length;
                }
                else if(alignedLength != length) {
                    throw new DocumentImportException("Sequences must have equal length; " + nameOfSequenceBeingAdded +
                            " has a length of " + length + " while previous sequences have a length of " + alignedLength);
                }
            }
        }
    }

    /**
     * Creates a SequenceDuplicatesTracker for a set of sequences that may be aligned.  If checkLength is true and a
     * sequence doesn't have the same length as the rest, then an exception will be thrown.
     * This method tracks all inserted sequences so
     * should NOT be used for large files such as UniProtKB or GenBank.  In that case use {@link #forUnalignedSequences(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet, String, com.nordedex.fileimportexport.SequenceDuplicatesTracker.DuplicateTreatment, java.util.Date)}
     * instead.
     *
     * @param alphabet the alphabet to use
     * @param containerName the name of the "alignment"/fasta file in prompts ot user if duplicates have been found
     * @param duplicateTreatment specifies whether duplicates should be ignored or renamed.  Note that if you set this
     * to null the user will be prompted to decide how to resolve duplicate names if any have been found
     * @param date date to use for sequences if the ones from the files are not specified
     * @param checkLength if true then the tracker will assert that all sequence lengths are equal.
     * @return a SequenceDuplicateTracker
     */
    public static SequenceDuplicatesTracker forAlignedSequences(SequenceDocument.Alphabet alphabet, String containerName, DuplicateTreatment duplicateTreatment, Date date, boolean checkLength) {
        return new AlignedDuplicatesTracker(alphabet, containerName, duplicateTreatment, date, checkLength);
    }

    /**
     * Creates a SequenceDuplicatesTracker for a set of sequences that may not be aligned.  This only tracks the names
     * of sequences and not the sequences themselves or sequence lengths because a decent amount of memory may be
     * consumed by this information. You should pass in a specific DuplicateTreatment object if you don't want the user
     * prompted.
     *
     * @param alphabet the alphabet to use
     * @param containerName the name of the "alignment"/fasta file in prompts ot user if duplicates have been found
     * @param duplicateTreatment specifies whether duplicates should be ignored or renamed.  Note that if you set this
     * to null the user will be prompted to decide how to resolve either duplicate names if any have been found
     * @param date date to use for sequences if the ones from the files are not specified
     * @return a SequenceDuplicateTracker
     */
    public static SequenceDuplicatesTracker forUnalignedSequences(SequenceDocument.Alphabet alphabet, String containerName, DuplicateTreatment duplicateTreatment, Date date) {
        return new UnalignedDuplicatesTracker(alphabet, containerName, duplicateTreatment, date);
    }
}
