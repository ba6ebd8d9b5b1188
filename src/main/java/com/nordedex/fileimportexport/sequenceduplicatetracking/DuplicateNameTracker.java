/*
 * Names and builds sequence documents during import, counting how often each raw name has appeared
 * so repeats can be suffixed or kept as they are. createDocument resolves a name from the current
 * counts, builds the document and then records the name. When a repeat occurs under AskUser, a
 * dialog or a headless fallback fixes the behaviour for the rest of the tracker's life. Once more
 * than 100,000 distinct names have been counted, the map is cleared and duplicate checking stops.
 * Callers reset it between passes.
 */
package com.nordedex.fileimportexport.sequenceduplicatetracking;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.evolution.sequences.SequenceType;

public class DuplicateNameTracker {

    /**
     * Keyed by the raw name as read, never by the suffixed name, so each repeat of "seq"
     * increments the same entry.
     */
    private final Map<String, AtomicInteger> countsMap = new HashMap<String, AtomicInteger>();

    private DuplicateNameAction behaviour;
    private SequenceDocument.Alphabet alphabet;
    private final String documentName;
    private Date date;
    private int count = 0;
    private boolean checkForDuplicates = true;
    /**
     * Set only by uniqueName.
     */
    boolean lastNameDuplicated = false;
    private boolean alignment;
    private String lastName;

    public DuplicateNameTracker(SequenceDocument.Alphabet alphabet, String documentName, DuplicateNameAction behaviour, Date date) {
        this.alphabet = alphabet;
        this.documentName = documentName;
        this.date = date;
        this.behaviour = behaviour;
    }

    public int getCount() {
        return count;
    }

    public String uniqueName(String name) {
        count++;
        if(!checkForDuplicates) {
            return name;
        }

        //we don't add the suffix (" 2", " 3" etc) until we know a name is a duplicate.  This is to preserve
        //the first instance of a name when it is a duplicate
        int existingCount = incrementCount(name);
        // Only the second and later occurrences get a suffix, so the first "seq" keeps its name
        // and the next becomes "seq 2".
        lastNameDuplicated = existingCount != 1;

        if(countsMap.size() > 100000) {
            countsMap.clear();
            checkForDuplicates = false;
            return name;
        }

        String nameSuffix = existingCount == 1 ? "" : " " + existingCount;
        return name + nameSuffix;
    }

    /**
     * The name is counted only after the document is built, so resolveName sees how many earlier
     * records used it.
     */
    public SequenceDocument createDocument(SequenceDocumentFactory sequenceBuilder) throws DocumentImportException {
        String name = resolveName(sequenceBuilder);
        if (name == null) {
            return null;
        }
        // Stores the unsuffixed name.
        lastName = sequenceBuilder.getName();
        String description = sequenceBuilder.getDescription();
        DefaultSequenceDocument parsedDoc = buildDocument(name,
                description, sequenceBuilder.getSequence(), date);

        if(checkForDuplicates) {
            incrementCount(sequenceBuilder.getName());
        }
        return parsedDoc;
    }

    private String resolveName(SequenceDocumentFactory sequenceBuilder) throws DocumentImportException {
        String name = sequenceBuilder.getName();
        int existingCount = checkForDuplicates ? countOf(name) : 0;
        count++;
        // The question is asked at most once, because behaviour is overwritten with the answer.
        // Under tests or headless runs duplicates are kept without asking.
        if(existingCount != 0 && behaviour == DuplicateNameAction.AskUser) {
            if (TestGeneious.isRunningTest() || Geneious.isHeadless()) {
                behaviour = DuplicateNameAction.KeepDuplicateNames;
            } else {
                DuplicateOptions options = new DuplicateOptions(alignment, documentName);
                showDuplicateDialog(options);
                behaviour = options.shouldRename() ? DuplicateNameAction.Rename : DuplicateNameAction.KeepDuplicateNames;
            }
        }

        // Past 100,000 distinct names, counting is dropped for the rest of the pass, and this
        // record keeps its name unchanged.
        if(countsMap.size() > 100000) {
            countsMap.clear();
            checkForDuplicates = false;
            existingCount = 0;
        }

        // The suffix is the existing count plus one: a name seen twice before becomes "seq 3", but
        // only under Rename (see appendSuffix).
        return existingCount == 0 ? name : appendSuffix(name, existingCount+1);
    }

    private String appendSuffix(String name, int suffixNumber) {
        String suffix = behaviour != DuplicateNameAction.Rename ? "" : " " + suffixNumber;
        return name + suffix;
    }

    public void reset(boolean alignment, SequenceDocument.Alphabet alphabet) throws DocumentImportException {
        this.alignment = alignment;
        if(alphabet != null) {
            this.alphabet = alphabet;
        }
        // When the pass just finished counted more than 1,000 records, documents created after the
        // reset get no date.
        if(count > 1000) {
            date = null;
        }
        count = 0;
        countsMap.clear();
    }

    private DefaultSequenceDocument buildDocument(String name, String description, CharSequence sequence, Date date) throws IllegalArgumentException, DocumentImportException {
        SequenceType type;
        // With no alphabet set, the type is guessed from this sequence and stored, so it applies
        // to every later document as well.
        if (alphabet == null) {
            type = Utilities.guessSequenceType(sequence);
            alphabet = SequenceUtilities.getAlphabet(type);
        } else {
            type = SequenceUtilities.getSequenceType(alphabet);
        }
        // Sequences of 100,000 characters or more are converted to the compact form.
        if(sequence.length() >= 100000) {
            sequence = SequenceBuilder.createCompactCharSequence(sequence);
        }
        return SequenceUtilities.createSequenceDocument(type, name, description, sequence, date);
    }

    private static void showDuplicateDialog(final DuplicateOptions options) throws DocumentImportException {
        final AtomicBoolean optionChosen = new AtomicBoolean();
        try {
            // Blocks the importing thread until the dialog closes; any failure while waiting is
            // rethrown unchecked.
            ThreadUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    optionChosen.set(Dialogs.showOptionsDialog(options, "Duplicates Found", true));
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // Closing the dialog without choosing cancels the whole import.
        if (!optionChosen.get()) {
            throw new DocumentImportException.Canceled();
        }
    }

    private int countOf(String name) {
        AtomicInteger integer = countsMap.get(name);
        return integer == null ? 0 : integer.get();
    }

    private int incrementCount(String name) {
        if(countsMap.containsKey(name)) {
            return countsMap.get(name).incrementAndGet();
        }
        countsMap.put(name, new AtomicInteger(1));
        return 1;
    }

    public String getLastName() {
        return lastName;
    }
}
