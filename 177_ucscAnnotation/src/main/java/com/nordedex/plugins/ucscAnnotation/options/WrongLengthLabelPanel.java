/*
 * A panel that shows a wrong-length warning label when the subclass's lengthIsOk check fails and
 * removes it when the check passes. Each check runs on a new thread, and the panel is updated on
 * the event thread.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.plugins.ucscAnnotation.ChromosomeLengths;

import javax.swing.SwingUtilities;

abstract class WrongLengthLabelPanel<T> extends GPanel {
    private final WarningLabel wrongLengthLabel;
    private final ChromosomeLengths chromosomeToSequenceLength;

    WrongLengthLabelPanel(final ChromosomeLengths chromosomeToSequenceLength) {
        this.chromosomeToSequenceLength = chromosomeToSequenceLength;


        // The title is singular only for a count of 1, so 3 chromosomes give "Chromosomes wrong
        // length".
        wrongLengthLabel = new WarningLabel(wrongLengthTitle(chromosomeToSequenceLength.getChromosomeCount())) {
            @Override
            protected void showError(Throwable error) {
                Dialogs.showMessageDialog(error.getMessage(), wrongLengthTitle(chromosomeToSequenceLength.getChromosomeCount()));
            }
        };
    }

    private String wrongLengthTitle(int chromosomesSelected) {
        return chromosomesSelected == 1 ? "Chromosome wrong length" : "Chromosomes wrong length";
    }

    /**
     * Each call starts its own thread, so lengthIsOk runs off the event thread. Only the UI update
     * is queued through invokeLater.
     */
    void showLabel(final T value) {
        new Thread(){
            @Override
            public void run() {
                final boolean lengthIsOk = lengthIsOk(value);
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        if(lengthIsOk) {
                            // The component count serves as the flag for whether the label is
                            // shown, which relies on the panel holding nothing else.
                            if(getComponents().length != 0) {
                                remove(wrongLengthLabel);
                                WrongLengthLabelPanel.this.revalidate();

                            }
                        }
                        else {
                            if(getComponents().length == 0) {
                                add(wrongLengthLabel);
                                WrongLengthLabelPanel.this.revalidate();
                            }
                            // The message is rebuilt on every failing check, even when the label
                            // is already visible, so a click shows the latest value's message.
                            wrongLengthLabel.setError(new Exception(getWrongLengthMessage(chromosomeToSequenceLength, value)));
                        }
                    }
                });
            }
        }.start();
    }

    protected abstract boolean lengthIsOk(T value);

    protected abstract String getWrongLengthMessage(ChromosomeLengths chromosomeToSequenceLength, T value);
}
