/*
 * Holds an ISeekDocumentFrame and starts the DeferMaximizeFrame then MaximizeFrame chain, which
 * maximizes that frame after three invokeLater hops.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.iseek.application.ISeekDocumentFrame;

import javax.swing.SwingUtilities;

final class DocumentTable$13 implements Runnable {
    final ISeekDocumentFrame frame;

    DocumentTable$13(ISeekDocumentFrame iseekdocumentframe) {
        frame = iseekdocumentframe;
    }

    @Override
    public void run() {
        SwingUtilities.invokeLater(new DeferMaximizeFrame(this));
    }
}
