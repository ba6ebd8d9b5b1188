package com.nordedex.geneious.publicapi.components;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * A dialog owned by another window (or by no window), used for the program's message and options
 * dialogs. Sizes given in points are scaled to the screen's resolution.
 */
public class GDialog extends JDialog {

    /**
     * @param owner the window the dialog belongs to; may be null.
     * @param title the dialog's title.
     */
    public GDialog(Window owner, String title) {
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * @param preferredSize the size the dialog opens at.
     */
    public GDialog(Window owner, String title, Dimension preferredSize) {
        this(owner, title);
        setPreferredSize(preferredSize);
        setSize(preferredSize);
    }

    /**
     * @return the number of pixels that show the given number of points (1/72 inch) on this
     * screen; points unchanged when there is no screen.
     */
    public static int scalePointsToPixels(int points) {
        if (GraphicsEnvironment.isHeadless()) {
            return points;
        }
        return Math.round(points * Toolkit.getDefaultToolkit().getScreenResolution() / 72f);
    }
}
