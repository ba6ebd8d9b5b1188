/*
 * Swing panel that puts off building the SequenceViewerPanel until it has been painted once, then
 * builds it in a later event-queue task. It shares state with its owning SequenceViewer: it reads
 * initializationAborter, showWhenReady and viewOptions, stores the new panel in
 * sequenceViewerPanel, and calls showPanel and the controller's refresh. Cancellation is checked
 * both when paint runs and again inside the queued task. A
 * SequenceViewerAbortInitializationException during construction ends the task without any further
 * step.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class SequenceViewer$2 extends JPanel {
    /**
     * Set on the first paint so later repaints never queue a second panel build.
     */
    boolean doneFirstPaint = false;
    final AnnotatedPluginDocument[] docList;
    final SequenceViewerType sequenceViewerType;
    final SequenceViewerExtension.Factory dedicatedExtensionFactory;
    final SequenceViewer sequenceViewer;

    SequenceViewer$2(SequenceViewer sequenceViewer, LayoutManager layout, AnnotatedPluginDocument[] docList, SequenceViewerType sequenceViewerType, SequenceViewerExtension.Factory dedicatedExtensionFactory) {
        super(layout);
        this.sequenceViewer = sequenceViewer;
        this.docList = docList;
        this.sequenceViewerType = sequenceViewerType;
        this.dedicatedExtensionFactory = dedicatedExtensionFactory;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (doneFirstPaint) return;
        doneFirstPaint = true;
        // An abort recorded before the first paint stops the build before any task is queued.
        if (sequenceViewer.initializationAborter.isAborted()) return;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again because an abort can arrive between paint queuing this task
                    // and the task running.
                    if (sequenceViewer.initializationAborter.isAborted()) return;

                    // Stored on the viewer rather than locally so showPanel and the controller
                    // refresh operate on this same panel.
                    sequenceViewer.sequenceViewerPanel = new SequenceViewerPanel(docList, sequenceViewerType, sequenceViewer, dedicatedExtensionFactory, sequenceViewer.viewOptions);

                    add(sequenceViewer.sequenceViewerPanel, BorderLayout.CENTER);
                    if (sequenceViewer.sequenceViewerPanel != null && sequenceViewer.showWhenReady) {
                        sequenceViewer.showPanel();
                    }
                    // Forces a fresh layout so the newly added center panel gets bounds before it
                    // is shown and refreshed.
                    invalidate();
                    revalidate();
                    doLayout();
                    if (sequenceViewer.sequenceViewerPanel != null) {
                        sequenceViewer.controller.refresh();
                    }
                } catch (SequenceViewerAbortInitializationException e) {
                    // initialization was aborted
                }
            }
        });
    }
}
