/*
 * Loads the FASTA viewer plugin and enables it, then finds its Fasta Nucleotide View factory for a
 * nucleotide document. It reads the text of the text area inside the viewer's scroll pane and
 * compares it with the expected FASTA form.
 */
package com.nordedex.plugins.fastaViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.plugin.PluginManager;
import org.junit.jupiter.api.Test;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Fasta Nucleotide View tab the plugin adds, once enabled as the Plugins preferences do (it
 * starts disabled), shows a nucleotide sequence in FASTA form.
 */
class FastaViewerTest {

    @Test
    void fastaViewShowsHeaderAndResiduesOfANucleotideSequence() throws Exception {
        TestGeneious.initializePlugins("com.nordedex.plugins.fastaViewer.FastaViewerPlugin");
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("seq1", "acgtTGCANNACGT"));
        // Done before the factories are listed, so the lookup below runs with the plugin enabled.
        PluginManager.setPluginEnabled(FastaViewerPlugin.class.getName(), true);
        DocumentViewerFactory fastaView = null;
        for (DocumentViewerFactory factory : PluginUtilities.getDocumentViewerFactories(document)) {
            if (factory.getName().equals("Fasta Nucleotide View")) {
                fastaView = factory;
            }
        }
        assertNotNull(fastaView);
        // The viewer's component is cast to a scroll pane whose view is a text area; any other
        // layout fails the cast.
        JScrollPane component = (JScrollPane) fastaView.createViewer(new AnnotatedPluginDocument[] {document}).getComponent();
        String text = ((JTextArea) component.getViewport().getView()).getText();
        // Worked case: the mixed-case residues acgtTGCANNACGT come out upper-cased as
        // ACGTTGCANNACGT under the header >seq1, with no description and a trailing line break.
        assertEquals(">seq1\nACGTTGCANNACGT\n", text);
    }
}
