/*
 * Writes a two-block Clustal alignment to a temporary file and starts the test mode with the Local
 * Documents and Clustal importer plugins. It then imports the file through the generic import
 * call, so the program chooses the importer rather than the test naming it. The assertions check
 * that rows are joined across blocks by name. They also check that the residue count ending a line
 * and the conservation line are left out, and that a dot in a row comes back as a gap.
 */
package com.nordedex.plugins.fileimportexport.clustalimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A Clustal file in two blocks is imported through the program's importers as one alignment.
 */
class ClustalImportTest {

    @Test
    void clustalFileBecomesAnAlignment() throws Exception {
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        TestGeneious.initializePlugins("com.nordedex.plugins.local.LocalDatabasePlugin",
                "com.nordedex.plugins.fileimportexport.clustalimporter.ClustalImporterPlugin");
        File file = Files.createTempDirectory("clustal").resolve("small.aln").toFile();
        Files.writeString(file.toPath(), "CLUSTAL W (1.83) multiple sequence alignment\n\n"
                + "seqA      ACGTACGT-A 10\n"
                + "seqB      ACGAACGTTA 10\n"
                + "          *** ****.*\n\n"
                + "seqA      CCGG\n"
                + "seqB      CC.G\n");

        List<AnnotatedPluginDocument> imported = PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
        assertEquals(1, imported.size());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) imported.get(0).getDocument();
        assertEquals(2, alignment.getNumberOfSequences());
        assertEquals("seqA", alignment.getSequence(0).getName());
        // The first block gives ACGTACGT-A and the second gives CCGG; the count 10 that ends the
        // first-block line is not part of the row.
        assertEquals("ACGTACGT-ACCGG", alignment.getSequence(0).getSequenceString());
        assertEquals("seqB", alignment.getSequence(1).getName());
        // CC.G in the second block comes back as CC-G, so the importer turns a dot into a gap.
        assertEquals("ACGAACGTTACC-G", alignment.getSequence(1).getSequenceString());
    }
}
