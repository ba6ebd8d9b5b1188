/*
 * Starts only the text viewer plugin, takes the Text View factory among those offered for one
 * nucleotide sequence, and builds its viewer for that document. The viewer's component is a scroll
 * pane around a text area. That text must begin with the name on its own line and contain the
 * residues.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.jupiter.api.Test;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Text View tab the plugin adds shows a sequence document's name and residues.
 */
class TextViewerTest {

    @Test
    void textViewShowsNameAndResiduesOfASequence() throws Exception {
        TestGeneious.initializePlugins("com.nordedex.plugins.textviewer.TextViewerPlugin");
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("seq1", "ACGTTGCANNACGT"));
        DocumentViewerFactory textView = null;
        for (DocumentViewerFactory factory : PluginUtilities.getDocumentViewerFactories(document)) {
            if (factory.getName().equals("Text View")) {
                textView = factory;
            }
        }
        assertNotNull(textView);
        JScrollPane component = (JScrollPane) textView.createViewer(new AnnotatedPluginDocument[] {document}).getComponent();
        // The text area is reached as the view inside the scroll pane's viewport.
        String text = ((JTextArea) component.getViewport().getView()).getText();
        assertTrue(text.startsWith("seq1\n"), text);
        // The residues include NN, so ambiguity letters must come through as written.
        assertTrue(text.contains("ACGTTGCANNACGT"), text);
    }
}
