/*
 * Gives the lengths-graph plugin's viewer factories a selection of a four-sequence list plus one
 * lone sequence, all nucleotide, and takes the Nucleotide Lengths factory. The viewer it makes
 * must count every sequence by length, those in the list and the lone one alike. Its bar graph
 * must also paint onto an off-screen image without throwing. No data folder is set here, and only
 * this plugin is started.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The lengths graph tab counts the sequences of each length in a sequence list and a lone sequence.
 */
class SequenceLengthsGraphTest {

    @Test
    void graphCountsTheSelectedSequencesByLength() throws Exception {
        TestGeneious.initializePlugins("com.nordedex.plugins.sequenceLengthsGraph.SequenceLengthsGraphPlugin");
        List<NucleotideSequenceDocument> sequences = Arrays.<NucleotideSequenceDocument>asList(
                new DefaultNucleotideSequence("a", "ACGTA"), new DefaultNucleotideSequence("b", "ACGTACGT"),
                new DefaultNucleotideSequence("c", "TTGTACGT"), new DefaultNucleotideSequence("d", "ACGTACGTACGT"));
        AnnotatedPluginDocument[] documents = {
                DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(sequences)),
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("e", "GGGCC"))};
        DocumentViewerFactory lengths = null;
        for (DocumentViewerFactory factory : PluginUtilities.getDocumentViewerFactories(documents)) {
            // No Protein Lengths tab may be offered for this all-nucleotide selection.
            assertNotEquals("Protein Lengths", factory.getName());
            if (factory.getName().equals("Nucleotide Lengths")) {
                lengths = factory;
            }
        }
        assertNotNull(lengths);
        SequenceLengthsGraphViewer viewer = (SequenceLengthsGraphViewer) lengths.createViewer(documents);
        Map<Integer, Integer> expected = new TreeMap<Integer, Integer>();
        // The lengths are a 5, b 8, c 8 and d 12 in the list, plus e 5 alone, so 5 and 8 occur
        // twice and 12 once.
        expected.put(5, 2);
        expected.put(8, 2);
        expected.put(12, 1);
        // Map.equals compares entries, so this TreeMap matches whatever map type the viewer keeps.
        assertEquals(expected, viewer.sequenceLengthCounts);
        assertEquals(5, viewer.sequenceCount);

        ContiguousBarGraphPanel panel = (ContiguousBarGraphPanel) viewer.getComponent();
        // A Swing component outside any window starts with zero size, so one is set before
        // painting.
        panel.setSize(400, 300);
        panel.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
    }
}
