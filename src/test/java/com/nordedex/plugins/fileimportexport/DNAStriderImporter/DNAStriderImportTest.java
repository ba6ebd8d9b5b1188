/*
 * Writes a three-line commented header and thirty residues to a file with the str extension. It
 * imports the file through PluginUtilities with the local database and importer plugins loaded,
 * then checks the single nucleotide sequence that is made.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * File>Import of a DNA Strider file: the program picks the plugin's importer and makes one named nucleotide sequence.
 */
class DNAStriderImportTest {

    @Test
    void striderFileBecomesANamedNucleotideSequence() throws Exception {
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        TestGeneious.initializePlugins("com.nordedex.plugins.local.LocalDatabasePlugin",
                "com.nordedex.plugins.fileimportexport.DNAStriderImporter.DNAStriderImporterPlugin");
        File file = Files.createTempDirectory("strider").resolve("saved.str").toFile();
        // Worked input: three ten-letter blocks across two lines, separated by a space and a line
        // break, join into one 30-residue sequence ending at //; the name pSmall comes from the
        // header line.
        Files.writeString(file.toPath(), "; ### from DNA Strider ;-)\n; DNA sequence  pSmall, 30 bases, 1A2B checksum.\n;\n"
                + "ACGTTGCAAC GTTGCAACGT\nTGCAACGTTG\n//\n");

        List<AnnotatedPluginDocument> documents = PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
        assertEquals(1, documents.size());
        NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) documents.get(0).getDocument();
        assertEquals("pSmall", sequence.getName());
        assertEquals("ACGTTGCAACGTTGCAACGTTGCAACGTTG", sequence.getSequenceString());
    }
}
