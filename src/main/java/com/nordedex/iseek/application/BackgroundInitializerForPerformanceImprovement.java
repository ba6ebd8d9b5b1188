package com.nordedex.iseek.application;

import java.awt.EventQueue;

import javax.swing.JFileChooser;

/**
 * Work done while the welcome dialog is showing, so the user does not wait for it later.
 */
class BackgroundInitializerForPerformanceImprovement {

    /**
     * Builds a file chooser once while the user reads the welcome dialog: the first one created in a
     * session is slow because it reads the file system views and icons. Swing components are made
     * on the event thread, as the program's thread checks require.
     */
    static void backgroundInitializeForPerformanceImprovement() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new JFileChooser();
            }
        });
    }
}
