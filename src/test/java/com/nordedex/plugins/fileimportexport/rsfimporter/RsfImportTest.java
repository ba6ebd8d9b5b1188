/*
 * Writes an RSF file with two DNA entries, starts the Local Documents and RSF importer plugins,
 * and imports the file through the generic call. It expects one alignment whose rows carry each
 * entry's name, description, offset and residues.
 */
package com.nordedex.plugins.fileimportexport.rsfimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * File>Import of an RSF file: the program picks the plugin's importer and makes an alignment of its entries.
 */
class RsfImportTest {

    @Test
    void rsfEntriesBecomeAnAlignment() throws Exception {
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        TestGeneious.initializePlugins("com.nordedex.plugins.local.LocalDatabasePlugin",
                "com.nordedex.plugins.fileimportexport.rsfimporter.RSFimporterPlugin");
        File file = Files.createTempDirectory("rsf").resolve("globins.rsf").toFile();
        // A header line, a title line and a '..' line come before the entries; each entry sits
        // between braces as keyword and value lines.
        Files.writeString(file.toPath(), "!!RICH_SEQUENCE 1.0\nTwo aligned fragments\n..\n"
                + "{\nname  seqA\ndescrip  first fragment\ntype  DNA\noffset  0\ncomments\n  made for a test\n"
                + "sequence\n  ACGTAC..GT\n  ACGT\n}\n"
                + "{\nname  seqB\ntype  DNA\noffset  2\nsequence\n  GTACTTGTAC\n}\n");

        List<AnnotatedPluginDocument> documents = PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
        assertEquals(1, documents.size());
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents.get(0).getDocument();
        assertEquals(2, alignment.getNumberOfSequences());
        SequenceDocument first = alignment.getSequence(0);
        assertEquals("seqA", first.getName());
        // This comes from the descrip field; the comments block is not asserted on.
        assertEquals("first fragment", first.getDescription());
        // The sequence lines ACGTAC..GT and ACGT join into 14 characters, and each dot becomes a
        // gap.
        assertEquals("ACGTAC--GTACGT", first.getSequenceString());
        assertEquals("seqB", alignment.getSequence(1).getName());
        // seqB's offset 2 puts two gaps before its 10 residues, and two more pad it to 14, the
        // length of seqA's row.
        assertEquals("--GTACTTGTAC--", alignment.getSequence(1).getSequenceString());
    }
}
