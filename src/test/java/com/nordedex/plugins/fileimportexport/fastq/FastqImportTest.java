/*
 * Writes a two-read FASTQ file and finds the FASTQ importer among those the program registered. It
 * checks that importer's Pro-only flag and its auto-detection, then imports the file through the
 * generic call. Because the test runs under the free licence, that call must throw
 * DocumentImportException with the Pro message.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * File > Import of a FASTQ file with two reads: the program picks the plugin's importer for it, and
 * under the default free licence the Pro-only importer is refused.
 */
class FastqImportTest {

    @Test
    void fastqFileGoesToTheFastqImporterBehindTheProCheck() throws Exception {
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        TestGeneious.initializePlugins("com.nordedex.plugins.local.LocalDatabasePlugin",
                "com.nordedex.plugins.fileimportexport.fastq.FastqImporterPlugin");
        File file = Files.createTempDirectory("fastq").resolve("two.fastq").toFile();
        // Each record is a header, the bases, a '+' line and one quality character per base (5 and
        // 4 here); the second record repeats its name after '+'.
        String text = "@read1\nACGTA\n+\nII5+!\n@read2\nGGCA\n+read2\n!!I#\n";
        Files.writeString(file.toPath(), text);

        DocumentFileImporter fastq = null;
        for (DocumentFileImporter importer : PluginUtilities.getDocumentFileImporters()) {
            // If more than one importer had this description, the last one found would be kept.
            if ("FASTQ".equals(importer.getFileTypeDescription())) {
                fastq = importer;
            }
        }
        assertNotNull(fastq);
        assertTrue(fastq.isProOnly());
        // This is the same file with FASTA text, so the verdict changes with the text argument
        // alone.
        assertEquals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE, fastq.tentativeAutoDetect(file, text));
        assertEquals(DocumentFileImporter.AutoDetectStatus.REJECT_FILE, fastq.tentativeAutoDetect(file, ">seq1\nACGT\n"));

        // This guards the premise: the refusal below holds only when no Pro licence is active.
        assertFalse(License.isProVersion());
        DocumentImportException refused = assertThrows(DocumentImportException.class,
                () -> PluginUtilities.importDocuments(file, ProgressListener.EMPTY));
        assertTrue(refused.getMessage().contains("only available in the Pro version"), refused.getMessage());
    }
}
