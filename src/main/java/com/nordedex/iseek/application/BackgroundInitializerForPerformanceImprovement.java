package com.nordedex.iseek.application;

import javax.swing.JFileChooser;

/**
 * Work done while the welcome dialog is showing, so the user does not wait for it later.
 */
class BackgroundInitializerForPerformanceImprovement {

    /**
     * Builds a file chooser once in the background: the first one created in a session is slow
     * because it reads the file system views and icons.
     */
    static void backgroundInitializeForPerformanceImprovement() {
        new Thread("Background initialisation") {
            @Override
            public void run() {
                new JFileChooser();
            }
        }.start();
    }
}
