/*
 * Background thread that fetches a document's history, builds its display, and then swaps that
 * display into the viewer component. run stores the history in the component's documentHistory
 * field and builds one non-inline entry panel per entry with options enabled. It then hands the
 * finished scroll pane to the event thread. The shared status label reports a failure or an empty
 * history, or is cleared on success.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/* Loads the document history in the background, then shows it in the viewer component */
class DocumentHistoryLoadThread extends Thread {
    final JLabel label;
    final DocumentHistoryViewerComponent viewerComponent;
    /**
     * s is the thread name; label is the status label that reports the outcome of the load.
     */
    DocumentHistoryLoadThread(DocumentHistoryViewerComponent viewerComponent, String s, JLabel label) {
        super(s);
        this.viewerComponent = viewerComponent;
        this.label = label;
    }

    public void run() {
        try {
            // Fetched off the event thread; the result is stored on the component as well as read
            // here.
            viewerComponent.documentHistory = viewerComponent.annotatedPluginDocument.getDocumentHistory();
        } catch (IOException e) {
            e.printStackTrace();
            ErrorUtilities.displayExceptionMessage("Couldn't get document history.", e);
            label.setText("Couldn't get document history.");
            return;
        }
        List<DocumentHistoryEntry> entries = viewerComponent.documentHistory.getHistoryEntries();
        // An empty history leaves the component's children as they were and only changes the
        // status text.
        if(entries.size() == 0) {
            label.setText("There is no history for this document.");
            return;
        }
        JPanel outer = new JPanel();
        outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
        outer.setBackground(Color.white);

        JPanel entriesPanels = new DocumentHistoryViewerComponent.NoHorizontalScrollPanel(new BorderLayout());
        entriesPanels.setBackground(Color.white);
        for(DocumentHistoryEntry documentHistoryEntry : entries) {
            // showOptions true with inline false: each entry gets document hyperlinks and a Show
            // Options button.
            DocumentHistoryEntryPanel encryptionAndCompressionEntryPanel = new DocumentHistoryEntryPanel(documentHistoryEntry.getFields(), true, false);
            encryptionAndCompressionEntryPanel.setBorder(DocumentHistoryViewerComponent.INDENT_BORDER);
            outer.add(encryptionAndCompressionEntryPanel);
        }

        entriesPanels.add(outer, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(entriesPanels);
        scrollPane.getViewport().setBackground(Color.white);

        //sets the component in the Swing Dispatch Thread
        ThreadUtilities.invokeNowOrLater(new Thread("set document history viewer component content after load") {
            public void run() {
                viewerComponent.removeAll();
                viewerComponent.setLayout(new BorderLayout());
                viewerComponent.add(scrollPane, BorderLayout.CENTER);
                viewerComponent.validate();
                viewerComponent.repaint();
                label.setText("");
            }


        });
    }
}
