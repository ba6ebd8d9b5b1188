/*
 * Shows the name and summary of each document in a read-only, word-wrapped text area inside a
 * scroll pane. refresh rebuilds the whole text from the inherited documents list, so it must run
 * again after that list changes. The selection is only stored and handed back; reset clears it and
 * passes null to setDocument.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.virion.jam.panels.StatusProvider;

/**
 * The document panel below the document table: the name and summary of each document shown.
 */
public class DefaultDocumentPanel extends DocumentPanel {

    private final JTextArea textArea = new JTextArea();

    private final JScrollPane scrollPane = new JScrollPane(textArea);

    private SelectionWithState selection = null;

    public DefaultDocumentPanel() {
        super();
        setLayout(new BorderLayout());
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        add(scrollPane, BorderLayout.CENTER);
    }

    public void refresh() {
        StringBuilder text = new StringBuilder();
        // Each document becomes a block: its name, then its summary on the next line when that is
        // neither null nor empty; blocks are split by a blank line, so two documents give
        // "A\nsumA\n\nB".
        for (AnnotatedDocument document : (List<AnnotatedDocument>) documents) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(document.getName());
            String summary = document.getSummary();
            if (summary != null && summary.length() > 0) {
                text.append("\n").append(summary);
            }
        }
        textArea.setText(text.toString());
        // Moving the caret to the start keeps the view on the first document rather than where
        // setText left the caret.
        textArea.setCaretPosition(0);
    }

    /**
     * This panel reports no status of its own.
     */
    public StatusProvider getStatusProvider() {
        return null;
    }

    public JComponent getDisplayComponent() {
        // The scroll pane is returned, not the text area, so callers place the scrolling view.
        return scrollPane;
    }

    public SelectionWithState getSelection() {
        return selection;
    }

    public void setSelection(SelectionWithState selection) {
        this.selection = selection;
    }

    /**
     * Clears the documents and the selection.
     */
    public void reset() {
        selection = null;
        setDocument(null);
    }
}
