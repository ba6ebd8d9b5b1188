package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.utilities.HtmlTextExtractor;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows any document as plain text: its name, its description, and the text of its HTML view
 * (for a sequence, its residues).
 */
class TextViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Text View";
    }

    public String getDescription() {
        return "A simple text view of the document";
    }

    public String getHelp() {
        return "Shows the document's name, description and contents as plain text.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
    }

    /**
     * Any document type can be shown here, so the viewers made for the type itself come first.
     */
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        String text;
        try {
            text = getText(annotatedDocuments[0].getDocument());
        } catch (DocumentOperationException e) {
            text = e.getMessage();
        }
        final JTextArea textArea = new JTextArea(text);
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        textArea.setCaretPosition(0);
        return new DocumentViewer() {
            public JComponent getComponent() {
                return new JScrollPane(textArea);
            }
        };
    }

    /**
     * The name on the first line, the description (if any) on the next, then the document's HTML
     * view as text; documents without an HTML view show only the first two.
     */
    private static String getText(PluginDocument document) {
        StringBuilder text = new StringBuilder(document.getName());
        String description = document.getDescription();
        if (description != null && description.length() > 0) {
            text.append('\n').append(description);
        }
        String html = document.toHTML();
        if (html != null) {
            text.append("\n\n").append(HtmlTextExtractor.extract(html).trim());
        }
        return text.toString();
    }
}
