/*
 * Runs on its own named thread: it opens a progress frame, calls Activation.a with true and that
 * frame, and completes the frame in the finally block whatever the outcome.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorDialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.license.flexnetactivation.Activation;

class FlexnetInstallThread extends Thread {
    final FlexnetInstaller owner;

    FlexnetInstallThread(FlexnetInstaller installer, String name) {
        super(name);
        owner = installer;
    }

    public void run() {
        ProgressFrame progress = new ProgressFrame("Install FLEXnet", "Installing FLEXnet", 800, true);
        try {
            Activation.a(true, progress);
        } catch (DocumentOperationException.Canceled ex) {
            // A Canceled exception returns without an error dialog, but the finally block still
            // completes the progress frame.
            return;
        } catch (DocumentOperationException ex) {
            // Any other DocumentOperationException is shown through ErrorDialogs before the
            // finally block runs.
            ErrorDialogs.showException(ex, true);
        } finally {
            progress.setComplete();
        }
    }
}
