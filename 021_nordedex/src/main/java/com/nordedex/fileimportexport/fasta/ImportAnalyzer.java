/*
 * Collects, in one pass over the records, the count, the longest length, whether all lengths
 * match, whether any record contains "-", and a detected alphabet when none is fixed.
 * FastaImporter reads getSequenceCount, getMaxLength and getAlphabet after the pass.
 * shouldPromptAlignment uses the length and gap flags to choose between an alignment and separate
 * sequences, asking the user on the Swing thread when the file is ambiguous.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;

import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Analyzes a FASTA file to see what the document contents should be
 */
class ImportAnalyzer implements FastaReader.SequenceHandler {

    /**
     * -1 marks that no record has been seen yet.
     */
    private int maxLength = -1;
    private boolean allSameLength = true;
    private boolean hasGaps = false;
    private int sequenceCount = 0;
    private final Alphabet fixedAlphabet;
    private Alphabet detectedAlphabet;

    ImportAnalyzer(Alphabet fixedAlphabet) {
        this.fixedAlphabet = fixedAlphabet;
    }

    Alphabet getAlphabet() {
        if(fixedAlphabet != null) {
            return fixedAlphabet;
        }
        return detectedAlphabet;
    }

    /**
     * @param record The FASTA record to analyze
     */
    public void handleRecord(FastaReader.FastaRecord record) {
        if(fixedAlphabet == null) {
            detectAlphabet(record.sequence);
        }
        StringBuilder sequence = record.sequence;

        int length = sequence.length();
        int oldMaxLength = maxLength;
        if(allSameLength) {
            // Once a length differs the flag stays false; lengths 5, 5, 6 make it false at the
            // third record.
            allSameLength = oldMaxLength == -1 || oldMaxLength == length;
        }
        if(oldMaxLength < length) {
            maxLength = length;
        }
        if(!hasGaps) {
            // Records are scanned only until the first gap is found.
            hasGaps = containsGap(sequence);
        }
        sequenceCount++;
    }

    /**
     * @param sequence the sequence to check
     */
    private void detectAlphabet(CharSequence sequence) {
        Alphabet alpha = FastaImporter.detectAlphabet(sequence);
        // The first record sets the alphabet, and after that only a protein guess changes it, so
        // one protein record makes the whole file protein.
        if(detectedAlphabet == null) {
            detectedAlphabet = alpha;
        } else if(alpha == Alphabet.PROTEIN) {
            detectedAlphabet = Alphabet.PROTEIN;
        }
    }

    int getSequenceCount() {
        return sequenceCount;
    }

    int getMaxLength() {
        return maxLength;
    }

    private static boolean containsGap(StringBuilder sequence) {
        return sequence.indexOf("-") != -1;
    }

    boolean shouldPromptAlignment() {
        // Zero or one record is never treated as an alignment.
        if(sequenceCount <= 1) {
            return false;
        }
        if(allSameLength) {
            if(hasGaps) {
                // Equal lengths with gaps are imported as an alignment without asking.
                return true;
            } else {
                if(sequenceCount > 100000) { // Do not prompt when number of sequences is greater than 100,000
                    return false;
                }
                return askUser(false);
            }
        } else {
            if(!hasGaps) {
                // Differing lengths without gaps are always imported as separate sequences.
                return false;
            } else {
                return askUser(true);
            }
        }
    }

    private boolean askUser(final boolean containsGaps) {
        final AtomicBoolean answer = new AtomicBoolean();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    answer.set(AlignmentPrompt.showPrompt(containsGaps));
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return answer.get();
    }

    private static class AlignmentPrompt  {

        /**
         * Stores the last choice under "asAlignment" so the next prompt preselects it; with
         * nothing stored the alignment button is preselected.
         */
        private static final Preferences preferences = Preferences.userNodeForPackage(FastaImporter.class );

        static boolean showPrompt(boolean containsGaps) {
            JPanel panel = new GPanel(new GridLayout(3, 1));
            panel.add(new JLabel(containsGaps ? "Some sequences contain gaps but not all sequences are of the same length" :
                "The sequences are all the same length, but none contain gaps"));

            final ButtonGroup group = new ButtonGroup();
            final JRadioButton individualButton = new JRadioButton("Import as separate sequences" +  (containsGaps ? " (Remove gaps)" : ""), true);
            group.add(individualButton);
            panel.add(individualButton);
            final JRadioButton alignmentButton = new JRadioButton("Import as an alignment" +  (containsGaps ? " (Pad sequences with trailing gaps)" : ""));
            group.add(alignmentButton);
            panel.add(alignmentButton);
            final boolean lastSelectionWasAlignment = preferences.getBoolean("asAlignment", true);
            // The group keeps one button selected, so true selects the alignment button, and false
            // leaves the separate-sequences button selected.
            alignmentButton.setSelected(lastSelectionWasAlignment);
            // The dialog has only an OK button, so whichever button is selected when it closes is
            // the answer.
            Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Ambiguous Contents", null, Dialogs.DialogIcon.QUESTION), panel);
            boolean doAlignment = alignmentButton.isSelected();
            preferences.putBoolean("asAlignment", doAlignment);
            return doAlignment;
        }
    }
}
