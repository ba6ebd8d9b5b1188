/*
 * Loads the local database and FASTA plugins once for the class, then imports a two-record FASTA
 * file written to a temporary folder. One test checks the names, descriptions and residues of the
 * imported sequences. The other finds the exporter with id fasta and compares its output file with
 * the expected text.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The FASTA plugin as the program loads it: a file imported through File>Import and the sequences
 * exported again as FASTA.
 */
class FastaImportExportTest {

    /**
     * Shared by both tests and set once in start; it holds the data directory, the input file and
     * the export file.
     */
    private static Path folder;

    @BeforeAll
    static void start() throws Exception {
        folder = Files.createTempDirectory("fasta");
        System.setProperty("dataLocation", folder.resolve("data").toString());
        TestGeneious.initializePlugins("com.nordedex.plugins.local.LocalDatabasePlugin", "com.nordedex.plugins.FastaImporter.FastaImportExportPlugin");
    }

    private static List<AnnotatedPluginDocument> importTwoSequences() throws Exception {
        File file = folder.resolve("two.fasta").toFile();
        // Worked input: seq1 has the description first one and the residues ACGTAC and GTTA on two
        // lines, which join to ACGTACGTTA; seq2 has no description and the protein letters MKLVWQ.
        Files.writeString(file.toPath(), ">seq1 first one\nACGTAC\nGTTA\n>seq2\nMKLVWQ\n");
        return PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
    }

    @Test
    void importsTwoSequences() throws Exception {
        List<AnnotatedPluginDocument> documents = importTwoSequences();
        // Under tests the program stores several imported sequences as one list.
        assertEquals(1, documents.size());
        SequenceListDocument list = (SequenceListDocument) documents.get(0).getDocument();
        // The list keeps nucleotide and amino acid sequences apart, so each record is fetched from
        // its own list.
        SequenceDocument first = list.getNucleotideSequences().get(0);
        SequenceDocument second = list.getAminoAcidSequences().get(0);
        assertEquals("seq1", first.getName());
        assertEquals("first one", first.getDescription());
        assertEquals("ACGTACGTTA", first.getSequenceString());
        assertEquals("seq2", second.getName());
        assertEquals("MKLVWQ", second.getSequenceString());
    }

    @Test
    void exportsSequencesAsFasta() throws Exception {
        AnnotatedPluginDocument[] documents = importTwoSequences().toArray(new AnnotatedPluginDocument[0]);
        DocumentFileExporter exporter = null;
        // The last exporter whose id is fasta is kept; the test needs at least one to exist.
        for (DocumentFileExporter e : PluginUtilities.getDocumentFileExporters()) {
            if (e.getUniqueId().equals("fasta")) {
                exporter = e;
            }
        }
        File out = folder.resolve("out.fasta").toFile();
        exporter.export(out, documents, ProgressListener.EMPTY, exporter.getOptions(documents));
        // seq2 has no description, so its header line ends with a space after the name.
        assertEquals(">seq1 first one\nACGTACGTTA\n>seq2 \nMKLVWQ\n", Files.readString(out.toPath()));
    }
}
