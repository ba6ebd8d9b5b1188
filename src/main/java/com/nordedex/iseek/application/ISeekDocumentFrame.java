/*
 * Secondary window that shows one SplittableViewersPanel and registers itself with FrameManager
 * when constructed. Closing, whether from the window or from FrameManager.canAllFramesClose, goes
 * through tryClose. tryClose lets the panel clear itself and disposes the frame only if that
 * succeeds. Disposal fires the window-closed hook that FrameManager attached, which removes the
 * frame from its list.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.gui.DocumentViewerSynchronizer;
import com.nordedex.iseek.gui.SplittableViewersPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.ToolTipManager;

import org.virion.jam.framework.AuxilaryFrame;
import org.virion.jam.framework.DocumentFrame;

public class ISeekDocumentFrame extends AuxilaryFrame {
    private final static Image applicationIcon = IconUtilities.getImage("geneious_32.png");
    private final SplittableViewersPanel documentPanel;

    public boolean tryClose() {
        // The documents and the unsaved-changes flag are read before clear, since both are needed
        // after the panel has been cleared.
        final List<AnnotatedPluginDocument> currentDocuments = new ArrayList<AnnotatedPluginDocument>(documentPanel.getDocuments());
        boolean hadUnsavedChanges = documentPanel.hasUnsavedChanges();
        // A false result from clear leaves the frame open and returns false, which stops
        // FrameManager.canAllFramesClose.
        if(documentPanel.clear()) {
            if(hadUnsavedChanges) {
                // The synchronizer is told about the closed documents only when they had unsaved
                // changes.
                DocumentViewerSynchronizer.notifyDocumentsClosed(currentDocuments, true, null);
            }
            dispose();
            return true;
        }
        return false;
    }

    public ISeekDocumentFrame(SplittableViewersPanel documentPanel) {
        super((DocumentFrame) GuiUtilities.getMainFrame());

        // Turns off the default close action so that the close button goes only through tryClose,
        // which may refuse.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                tryClose();
            }
        });

        this.documentPanel = documentPanel;

        setIconImage(applicationIcon);

        // Defaults
        getSaveAction().setEnabled(false);
        getSaveAsAction().setEnabled(false);
        setSize(new Dimension(1024, 720));
        // The default size is centred over the main frame that owns this window.
        setLocationRelativeTo(getOwner());

        getContentPane().setLayout(new BorderLayout(0, 0));

        getContentPane().add(documentPanel, BorderLayout.CENTER);

        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            // Turns the shared ToolTipManager off and back on when this window loses focus; being
            // shared, this affects tooltips in every window.
            public void windowLostFocus(WindowEvent e) {
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });

        // Registration comes last, after the content is in place, because FrameManager fires
        // listeners at once.
        FrameManager.addDocumentFrame(this);
    }

    public JComponent getExportableComponent() {
        return documentPanel.getSelectedViewerWrapper();
    }

    public void checkViewedDocumentsExist() {
        if(documentPanel.isAnyDocumentDeleted()) {
            // Disposes directly instead of calling tryClose, so the panel is not cleared and no
            // unsaved-changes check is made.
            dispose();
        }
    }

    public SplittableViewersPanel getDocumentPanel() {
        return documentPanel;
    }
}
