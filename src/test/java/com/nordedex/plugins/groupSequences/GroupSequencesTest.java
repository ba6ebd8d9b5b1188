/*
 * Starts only the group-sequences plugin, takes its operation by class name and runs it with its
 * default options on two new nucleotide sequences. The single result must be a sequence list named
 * "2 Sequences". That list must hold both sequences as nucleotides and none as amino acids, in the
 * order given.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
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
 * Sequence > Group Sequences into a List... run on two nucleotide sequences makes one sequence list.
 */
class GroupSequencesTest {

    @Test
    void groupsTwoSequencesIntoOneList() throws Exception {
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        TestGeneious.initializePlugins("com.nordedex.plugins.groupSequences.GroupSequencesPlugin");
        // The operation is looked up by its class's name, so the key follows any renaming of that
        // class.
        DocumentOperation group = PluginUtilities.getDocumentOperation(GroupSequencesDocumentOperation.class.getName());
        assertNotNull(group);

        AnnotatedPluginDocument[] documents = {
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq1", "ACGTTGCA")),
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq2", "GGCCAATT"))};
        // The options are passed to performOperation exactly as getOptions returns them.
        Options options = group.getOptions(documents);
        List<AnnotatedPluginDocument> results = group.performOperation(documents, ProgressListener.EMPTY, options);

        assertEquals(1, results.size());
        assertEquals("2 Sequences", results.get(0).getName());
        SequenceListDocument list = (SequenceListDocument) results.get(0).getDocument();
        assertEquals(2, list.getNucleotideSequences().size());
        // Both inputs are nucleotide, so the amino-acid side must stay empty.
        assertEquals(0, list.getAminoAcidSequences().size());
        // Order is kept: seq1 is first, and the second entry has seq2's residues.
        assertEquals("seq1", list.getNucleotideSequences().get(0).getName());
        assertEquals("GGCCAATT", list.getNucleotideSequences().get(1).getSequenceString());
    }
}
