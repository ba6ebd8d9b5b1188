/*
 * Collects statistics over FASTA records during a first parsing pass: the longest sequence length,
 * whether all lengths match, whether any sequence contains '-', the record count, and a guessed
 * alphabet when none was given. After parsing, looksLikeAlignment turns these statistics into a
 * yes or no, asking the user through a Swing dialog when the evidence is ambiguous. The dialog's
 * choice is kept in package preferences under "asAlignment" and preselected the next time. The
 * getters and looksLikeAlignment reflect only the records passed to accept so far.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

class AlignmentDetector implements FastaParser.RecordHandler {
    /**
     * -1 means no record has been seen yet, so accept lets the first record set the baseline
     * length.
     */
    private int maxLength = -1;
    private boolean allSameLength = true;
    private boolean hasGaps = false;
    private int sequenceCount = 0;
    private final SequenceDocument.Alphabet specifiedAlphabet;
    /**
     * Stays null until accept runs with no specified alphabet.
     */
    private SequenceDocument.Alphabet guessedAlphabet;

    AlignmentDetector(SequenceDocument.Alphabet specifiedAlphabet) {
        this.specifiedAlphabet = specifiedAlphabet;
    }

    /**
     * Returns null when no alphabet was specified and no record has been accepted.
     */
    SequenceDocument.Alphabet getAlphabet() {
        if(specifiedAlphabet != null) {
            return specifiedAlphabet;
        }

        return guessedAlphabet;
    }

    public void accept(FastaParser.FastaRecord record) {
        if(specifiedAlphabet == null) {
            guessAlphabet(record.getSequence());
        }

        final CharSequence sequence = record.getSequence();
        final int sequenceLength = sequence.length();
        int oldMaxLength = maxLength;
        // Once false this stays false. For lengths 10, 10, 12, the third record clears it and
        // raises maxLength to 12.
        if(allSameLength) {
            allSameLength = oldMaxLength == -1 || oldMaxLength == sequenceLength;
        }
        if(oldMaxLength < sequenceLength) {
            maxLength = sequenceLength;
        }
        // Scanning stops once any record has shown a gap.
        if(!hasGaps) {
            hasGaps = hasGapCharacters(sequence);
        }
        sequenceCount++;
    }

    /**
     * The first record's guess stands unless a later record guesses PROTEIN, which then sticks.
     * For guesses nucleotide, protein, nucleotide, the result is PROTEIN.
     */
    private void guessAlphabet(CharSequence sequence) {
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(Utilities.guessSequenceType(sequence));
        if(guessedAlphabet == null) {
            guessedAlphabet = alphabet;
        } else if(alphabet == SequenceDocument.Alphabet.PROTEIN) {
            guessedAlphabet = SequenceDocument.Alphabet.PROTEIN;
        }
    }

    int getSequenceCount() {
        return this.sequenceCount;
    }

    int getMaxLength() {
        return this.maxLength;
    }

    private static boolean hasGapCharacters(CharSequence sequence) {
        return CharSequenceUtilities.contains(sequence, '-');
    }

    /**
     * Fewer than two sequences never count as an alignment. Equal lengths with gaps are accepted
     * without asking. Equal lengths without gaps prompt the user, but above 100,000 sequences the
     * answer is no. Unequal lengths with gaps prompt. Unequal lengths without gaps give no.
     */
    boolean looksLikeAlignment() {
        if(sequenceCount <= 1) {
            return false;
        }

        if(allSameLength) {
            if(hasGaps) {
                return true;
            }

            if (sequenceCount > 100000) {
                return false;
            }

            return promptUser(false);
        } else if(hasGaps) {
            return promptUser(true);
        } else {
            return false;
        }
    }

    /**
     * invokeAndWait blocks the calling thread until the dialog closes. The caller must not be the
     * event dispatch thread, because invokeAndWait throws an Error there.
     */
    private boolean promptUser(final boolean someContainGaps) {
        final AtomicBoolean result = new AtomicBoolean();

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    result.set(AlignmentPrompt.showPrompt(someContainGaps));
                }
            });
        } catch (InterruptedException e) {
            // After an interruption or an exception in the dialog, result keeps its initial false,
            // so the records are imported as separate sequences.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return result.get();
    }

    private static class AlignmentPrompt {
        private static final Preferences preferences = Preferences.userNodeForPackage(FastaImporter.class);
        
        static boolean showPrompt(boolean someContainGaps) {
            GPanel panel = new GPanel(new GridLayout(3, 1));
            panel.add(new JLabel(someContainGaps ?
                    "Some sequences contain gaps but not all sequences are of the same length" :
                    "The sequences are all the same length, but none contain gaps"
            ));
            ButtonGroup group = new ButtonGroup();
            // Starts selected, but the group lets only one button be selected. The stored
            // preference applied to the second button decides which one is shown checked.
            JRadioButton radioButton = new JRadioButton(
                            "Import as separate sequences" + (someContainGaps ?
                            " (Remove gaps)" :
                            ""),
                            
                            true
            );
            group.add(radioButton);
            panel.add(radioButton);
            radioButton = new JRadioButton("Import as an alignment" + (someContainGaps ?
                            " (Pad sequences with trailing gaps)" :
                            ""));
            group.add(radioButton);
            panel.add(radioButton);
            // The default of true preselects "alignment" the first time the prompt is shown.
            radioButton.setSelected(preferences.getBoolean("asAlignment", true));


            // With OK only, the radio buttons are the sole choice, and the answer is whichever
            // button is selected when the dialog closes.
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Ambiguous Contents", null, Dialogs.DialogIcon.QUESTION);
            Dialogs.showDialog(options, panel);

            // Stores the answer so the next prompt preselects it.
            preferences.putBoolean("asAlignment", radioButton.isSelected());

            return radioButton.isSelected();
        }
    }

}
