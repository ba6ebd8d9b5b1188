/*
 * Builds read-only views of the XML behind a single document, either the full plugin document or,
 * in summary mode, the table summary. createViewer serializes the selected document once,
 * pretty-prints it into a monospaced, non-editable text area and wraps that in a viewer. When
 * serialization throws DocumentOperationException, the exception's message is shown in place of
 * the XML.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Shows the XML a document is stored as: the whole plugin document, or only the summary that the
 * document table keeps (fields, notes and the document's class) when summary is true.
 */
class DocumentSourceViewerFactory extends DocumentViewerFactory {
    /**
     * Chooses both the viewer's name and text and which XML getSource produces.
     */
    private final boolean summary;

    DocumentSourceViewerFactory(boolean summary) {
        this.summary = summary;
    }

    public String getName() {
        return summary ? "Summary Source" : "Source";
    }

    public String getDescription() {
        return summary ? "The stored summary of the document as XML" : "The stored document as XML";
    }

    public String getHelp() {
        return getDescription() + ".";
    }

    /**
     * Exactly one PluginDocument must be selected, which is why createViewer reads only index 0.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        String text;
        try {
            text = new XMLOutputter(Format.getPrettyFormat()).outputString(getSource(annotatedDocuments[0]));
        } catch (DocumentOperationException e) {
            text = e.getMessage();
        }
        final JTextArea textArea = new JTextArea(text);
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Puts the caret at the start so the top of the XML shows first.
        textArea.setCaretPosition(0);
        return new DocumentViewer() {
            public JComponent getComponent() {
                // Each call wraps the same text area in a new scroll pane.
                return new JScrollPane(textArea);
            }
        };
    }

    private Element getSource(AnnotatedPluginDocument document) throws DocumentOperationException {
        // Summary mode applies only to AnnotatedDocument instances; any other document falls back
        // to the full XML, so it looks the same as the Source view.
        if (summary && document instanceof AnnotatedDocument) {
            return ((AnnotatedDocument) document).toElement(false);
        }
        // The full document is serialized under a root element named "document".
        return XMLSerializer.classToXML("document", document.getDocument());
    }
}
