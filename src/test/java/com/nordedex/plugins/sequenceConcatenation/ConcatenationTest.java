/*
 * Starts only the concatenation plugin, takes its operation by class name and runs it with its
 * default options on two eight-base nucleotide sequences. The one result must be a linear
 * nucleotide sequence named "Concatenated sequences" that holds the residues of both in selection
 * order.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tools > Concatenate Sequences or Alignments... run on two nucleotide sequences makes one sequence.
 */
class ConcatenationTest {

    @Test
    void concatenatesTwoSequences() throws Exception {
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        TestGeneious.initializePlugins("com.nordedex.plugins.sequenceConcatenation.SequenceConcatenationPlugin");
        // The operation is looked up by its class's name, so the key follows any renaming of that
        // class.
        DocumentOperation concatenate = PluginUtilities.getDocumentOperation(ConcatenationOperation.class.getName());
        assertNotNull(concatenate);

        AnnotatedPluginDocument[] documents = {
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq1", "ACGTTGCA")),
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq2", "GGCCAATT"))};
        // The options go in exactly as getOptions offers them.
        Options options = concatenate.getOptions(documents);
        List<AnnotatedPluginDocument> results = concatenate.performOperation(documents, ProgressListener.EMPTY, options);

        assertEquals(1, results.size());
        NucleotideSequenceDocument result = (NucleotideSequenceDocument) results.get(0).getDocument();
        // seq1 then seq2 gives ACGTTGCA + GGCCAATT, 16 bases.
        assertEquals("ACGTTGCAGGCCAATT", result.getSequenceString());
        assertFalse(result.isCircular());
        assertEquals("Concatenated sequences", result.getName());
    }
}
