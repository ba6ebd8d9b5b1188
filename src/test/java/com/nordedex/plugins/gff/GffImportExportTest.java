/*
 * Checks both halves of the GFF plugin under the free licence. The GFF importer, found by unique
 * id, accepts a file from its two header lines, but the generic import of that file throws the Pro
 * message. A FASTA file is then imported, and that import is not refused. The GFF exporter, also
 * found by unique id, is run on the result and must return without throwing and without creating
 * the output file.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * File > Import of a GFF file and File > Export as GFF: the program picks the plugin's importer
 * and exporter, and under the default free licence both Pro-only jobs are refused.
 */
class GffImportExportTest {

    @Test
    void gffGoesToTheGffPluginBehindTheProCheck() throws Exception {
        Path folder = Files.createTempDirectory("gff");
        System.setProperty("dataLocation", folder.resolve("data").toString());
        // The FASTA plugin is loaded so that seq.fasta can be imported for the export half.
        TestGeneious.initializePlugins("com.nordedex.plugins.local.LocalDatabasePlugin",
                "com.nordedex.plugins.FastaImporter.FastaImportExportPlugin", "com.nordedex.plugins.gff.GFFImportExportPlugin");
        File file = folder.resolve("one.gff").toFile();
        String header = "##gff-version 3\n##sequence-region chr1 1 200\n";
        // This is one tab-separated feature line: a gene on chr1 from 11 to 60 on the + strand,
        // inside the 1-200 region declared above.
        Files.writeString(file.toPath(), header + "chr1\ttest\tgene\t11\t60\t.\t+\t.\tName=geneA\n");

        DocumentFileImporter gff = null;
        for (DocumentFileImporter importer : PluginUtilities.getDocumentFileImporters()) {
            if ("gff".equals(importer.getUniqueId())) {
                gff = importer;
            }
        }
        assertNotNull(gff);
        assertEquals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE, gff.tentativeAutoDetect(file, header));

        assertFalse(License.isProVersion());
        DocumentImportException refused = assertThrows(DocumentImportException.class,
                () -> PluginUtilities.importDocuments(file, ProgressListener.EMPTY));
        assertTrue(refused.getMessage().contains("only available in the Pro version"), refused.getMessage());

        // Export: the GFF exporter is offered for a sequence, but writes nothing without Pro.
        File fasta = folder.resolve("seq.fasta").toFile();
        Files.writeString(fasta.toPath(), ">chr1\nACGTACGTAC\n");
        // Unlike the GFF file, this import goes through under the free licence and gives the
        // documents to export.
        List<AnnotatedPluginDocument> sequences = PluginUtilities.importDocuments(fasta, ProgressListener.EMPTY);
        AnnotatedPluginDocument[] documents = sequences.toArray(new AnnotatedPluginDocument[0]);
        DocumentFileExporter exporter = null;
        for (DocumentFileExporter e : PluginUtilities.getDocumentFileExporters()) {
            if ("gff".equals(e.getUniqueId())) {
                exporter = e;
            }
        }
        assertNotNull(exporter);
        File out = folder.resolve("out.gff").toFile();
        exporter.export(out, documents, ProgressListener.EMPTY, exporter.getOptions(documents));
        // export returned normally, so the refusal shows only as the missing file.
        assertFalse(out.exists());
    }
}
