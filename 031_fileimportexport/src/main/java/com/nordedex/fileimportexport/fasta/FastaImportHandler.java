/*
 * Collects statistics from each FASTA entry on a first pass and registers every sequence name,
 * without building sequence documents. For each entry it works out the alphabet, updates the
 * longest length, whether all lengths match and whether any gap appears, counts entries and passes
 * the name through the NameTracker to the import callback. Once reading ends, the caller reads
 * getAlphabet, getSequenceCount, getMaxLength and needsGapPrompt. getAlphabet needs either an
 * alphabet given to the constructor or at least one accepted entry, because alphabetSource starts
 * out null. Both dialogs run on the Swing event thread while the calling thread waits.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.fileimportexport.SequenceAlphabetDetector;
import com.nordedex.fileimportexport.sequenceduplicatetracking.NameTracker;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

class FastaImportHandler implements FastaReader.SequenceHandler {

    /**
     * -1 means no sequence has been seen yet, so the first entry sets the baseline without
     * affecting allSameLength.
     */
    private int maxLength = -1;
    private boolean allSameLength = true;
    /**
     * Once this becomes true it stays true, so later entries are no longer scanned for '-'.
     */
    private boolean hasGaps = false;
    private int sequenceCount = 0;
    private DocumentFileImporter.ImportCallback importCallback;
    private ProgressListener progressListener;
    private NameTracker nameTracker;
    /**
     * Stays null until an alphabet is fixed by the constructor, detected from content or chosen in
     * the dialog.
     */
    private AlphabetSource alphabetSource = null;

    /**
     * The constructor shows a modal options dialog with the guessed alphabet preselected and
     * blocks until it closes. Declining throws Canceled; otherwise getAlphabet later reads the
     * chosen radio value.
     */
    static class AlphabetChoiceDialog implements AlphabetSource {

        private final Options.RadioOption<Options.OptionValue> alphabetOption;

        private static final List<Options.OptionValue> alphabetValues = Arrays.asList(
                new Options.OptionValue("nucleotide", "Nucleotide sequences"),
                new Options.OptionValue("protein", "Protein sequences")
        );

        AlphabetChoiceDialog(Alphabet alphabet) throws DocumentImportException.Canceled {
            Options options = new Options(getClass());
            String alphabetName = alphabet == Alphabet.NUCLEOTIDE ? "nucleotide" : "protein";
            options.addLabel("What type of sequences are in this file? Geneious thinks this data is probably " + alphabetName + " sequences.");
            alphabetOption = options.addRadioOption("alphabet", "", alphabetValues, alphabetValues.get(0), Options.Alignment.VERTICAL_ALIGN);
            // Overrides the nucleotide default from the line above, so a protein guess appears
            // preselected.
            alphabetOption.setValue(alphabetValues.get(alphabet == Alphabet.NUCLEOTIDE ? 0 : 1));

            final AtomicBoolean confirm = new AtomicBoolean();
            try {
                // invokeAndWait holds the import thread until the dialog returns, so confirm is
                // set before it is read below.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        confirm.set(Dialogs.showOptionsDialog(options, "Ambiguous Sequences", true));
                    }
                });
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            if(!confirm.get()) {
                throw new DocumentImportException.Canceled();
            }
        }

        @Override
        public Alphabet getAlphabet() {
            // Compares by reference against the shared list entry, which works because the radio
            // values come from that same list.
            return alphabetOption.getValue() == alphabetValues.get(0) ? Alphabet.NUCLEOTIDE : Alphabet.PROTEIN;
        }
    }

    static class FixedAlphabetSource implements AlphabetSource {

        private final Alphabet alphabet;

        FixedAlphabetSource(Alphabet alphabet) {
            this.alphabet = alphabet;
        }

        @Override
        public Alphabet getAlphabet() {
            return alphabet;
        }
    }

    /**
     * Alphabet detected from the sequence contents. It is replaced by
     * protein as soon as any sequence is detected as protein.
     */
    private static class DetectedAlphabetSource implements AlphabetSource {

        private final Alphabet alphabet;

        DetectedAlphabetSource(Alphabet alphabet) {
            this.alphabet = alphabet;
        }

        @Override
        public Alphabet getAlphabet() {
            return alphabet;
        }
    }

    /**
     * A null alphabet turns on detection from sequence content in accept.
     */
    FastaImportHandler(SequenceDocument.Alphabet alphabet, DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener, NameTracker nameTracker) {
        this.importCallback = importCallback;
        this.progressListener = progressListener;
        this.nameTracker = nameTracker;
        if(alphabet != null) {
            this.alphabetSource = new FixedAlphabetSource(alphabet);
        }
    }

    Alphabet getAlphabet() {
        return alphabetSource.getAlphabet();
    }

    public void accept(FastaReader.FastaEntry fastaEntry) throws DocumentImportException {
        // A fixed source or a dialog choice is neither null nor DetectedAlphabetSource, so
        // detection stops for the rest of the file once either is set.
        if(alphabetSource == null || alphabetSource instanceof DetectedAlphabetSource) {
            detectAlphabet(fastaEntry.getSequence());
        }

        CharSequence newSequence = fastaEntry.getSequence();
        int newLength = newSequence.length();
        int oldLength = maxLength;
        // For lengths 10, 10, 12: the first sets the baseline, the second matches, and the third
        // makes this false permanently.
        if (allSameLength) {
            allSameLength = oldLength == -1 ? true : oldLength == newLength;
        }
        if (oldLength < newLength) {
            maxLength = newLength;
        }
        if (!hasGaps) {
            hasGaps = containsGap(newSequence);
        }

        sequenceCount++;
        if (progressListener != null) {
            // Reports every thousandth entry, with a grouping separator, such as "Found 2,000
            // sequences".
            if (sequenceCount % 1000 == 0) {
                progressListener.setMessage(String.format("Found %,d sequences", sequenceCount));
            }
        }

        // The callback receives the name returned by the tracker, not the raw defline token.
        String sequenceName = nameTracker.trackName(fastaEntry.getName());

        importCallback.addNucleotideSequenceNameOnFirstPass(sequenceName);

    }

    NameTracker getNameTracker() {
        return nameTracker;
    }

    /**
     * A null result from detection means the content is undecided. The user is then asked, with a
     * guess from a second detection pass run with client mode off. A detected nucleotide source is
     * replaced only when a later entry detects as protein, so the alphabet can move from
     * nucleotide to protein but never back.
     */
    private void detectAlphabet(CharSequence sequence) throws DocumentImportException.Canceled {
        Alphabet ourAlphabet = SequenceUtilities.getAlphabet(SequenceAlphabetDetector.detect(sequence, isClientMode()));
        if (ourAlphabet == null) {
            alphabetSource = askAlphabet(SequenceUtilities.getAlphabet(SequenceAlphabetDetector.detect(sequence, false)));
        }
        else {
            if(alphabetSource == null) {
                alphabetSource = new DetectedAlphabetSource(ourAlphabet);
            } else if (ourAlphabet == Alphabet.PROTEIN) {
                alphabetSource = new DetectedAlphabetSource(Alphabet.PROTEIN);
            }
        }
    }

    /**
     * True only when running as a client and the second check returns false.
     */
    protected boolean isClientMode() {
        return Geneious.isClient() && !com.nordedex.geneious.common.privateapi.a.c();
    }

    protected AlphabetSource askAlphabet(Alphabet alphabet) throws DocumentImportException.Canceled {
        return new AlphabetChoiceDialog(alphabet);
    }

    int getSequenceCount() {
        return sequenceCount;
    }

    int getMaxLength() {
        return maxLength;
    }

    private static boolean containsGap(CharSequence sequence) {
        return CharSequenceUtilities.contains(sequence, '-');
    }

    /**
     * Decides whether to import as an alignment, asking the user when the contents are ambiguous.
     *
     * @return true to import as an alignment, false to import separate sequences
     */
    boolean needsGapPrompt() {
        // Zero or one sequence is never treated as an alignment.
        if(sequenceCount <= 1) {
            return false;
        }

        // Same lengths with gaps import as an alignment. Same lengths without gaps prompt the
        // user, or above 100000 sequences import separately. Differing lengths without gaps import
        // separately, and differing lengths with gaps prompt.
        if (allSameLength) {
            if(hasGaps) {
                return true;
            }else {
                if(sequenceCount > 100000) {
                    return false;
                }else {
                    return askGapChoice(false);
                }
            }
        }else {
            if(!hasGaps) {
                return false;
            }else {
                return askGapChoice(true);
            }
        }
    }

    /**
     * If the wait is interrupted or the dialog throws, result keeps its initial false and the
     * sequences import separately.
     */
    private boolean askGapChoice(final boolean containsGaps) {
        final AtomicBoolean result = new AtomicBoolean();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    result.set(GapChoiceDialog.showGapDialog(containsGaps));
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result.get();
    }

    private static class GapChoiceDialog {
        /**
         * Stores the last choice under the key asAlignment in the user preferences node for
         * FastaImporter's package.
         */
        private static final Preferences preferences = Preferences.userNodeForPackage(FastaImporter.class);

        static boolean showGapDialog(boolean hasGaps) {
            JPanel panel = new GPanel(new GridLayout(3,1));
            JLabel label = new JLabel(hasGaps ? "Some sequences contain gaps but not all sequences are of the " +
                    "same length" : "The sequences are all the same length, but none contain gaps");
            panel.add(label);

            ButtonGroup group = new ButtonGroup();
            JRadioButton separateButton = new JRadioButton("Import as separate sequences" + (hasGaps ? " (Remove gaps)" : ""), true);
            group.add(separateButton);
            panel.add(separateButton);
            JRadioButton alignmentButton = new JRadioButton("Import as an alignment" + (hasGaps ? " (Pad sequences with " +
                    "trailing gaps)" : ""));
            group.add(alignmentButton);
            panel.add(alignmentButton);

            // The saved choice, which defaults to alignment, decides the initial selection. The
            // ButtonGroup keeps exactly one button selected, so separate stays selected when this
            // sets false.
            alignmentButton.setSelected(preferences.getBoolean("asAlignment", true));

            // The only button is OK, so whatever is selected when the dialog closes is saved and
            // returned.
            Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Ambiguous Contents", null, Dialogs.DialogIcon.QUESTION), panel);

            preferences.putBoolean("asAlignment", alignmentButton.isSelected());
            return alignmentButton.isSelected();
        }
    }

    interface AlphabetSource {
        Alphabet getAlphabet();
    }
}
