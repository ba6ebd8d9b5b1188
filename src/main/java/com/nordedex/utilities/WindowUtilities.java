package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Image;

import javax.swing.JFrame;

/**
 * Sets up windows the way all of the program's windows look.
 */
public class WindowUtilities {

    /**
     * Gives the frame the program's icon and closes it (rather than exiting) when the user closes it.
     */
    public static void configureFrame(JFrame frame) {
        Image icon = IconUtilities.getImage("geneious_32.png");
        if (icon != null) {
            frame.setIconImage(icon);
        }
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
}
