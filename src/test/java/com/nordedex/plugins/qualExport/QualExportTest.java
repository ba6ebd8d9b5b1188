/*
 * Builds one four-base read with a quality score per base, starts only the qual export plugin and
 * finds its exporter by the default extension qual. It checks the exporter's description and that
 * the exporter's selection signatures accept this document. Under the free licence, export must
 * return without throwing and leave no file behind.
 */
package com.nordedex.plugins.qualExport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/**
 * File > Export "Quality (Phred scores)" of a sequence with qualities: the program offers the
 * plugin's exporter for it, and under the default free licence the Pro-only export writes no file.
 */
class QualExportTest {

    @Test
    void qualExportIsOfferedAndStaysBehindTheProCheck() throws Exception {
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        TestGeneious.initializePlugins("com.nordedex.plugins.qualExport.qualExportPlugin");
        // There are four scores, 7, 20, 40 and 12, one for each base of the read ACGT made below.
        DefaultNucleotideGraph graph = new DefaultNucleotideGraph(null, null, new int[] {7, 20, 40, 12}, 4, 0);
        DefaultNucleotideGraphSequence read = new DefaultNucleotideGraphSequence("read 1", "", "ACGT", new Date(), graph);
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(read)};

        DocumentFileExporter qual = null;
        for (DocumentFileExporter exporter : PluginUtilities.getDocumentFileExporters()) {
            // If more than one exporter used this extension, the last one found would be kept.
            if ("qual".equals(exporter.getDefaultExtension())) {
                qual = exporter;
            }
        }
        assertNotNull(qual);
        assertEquals("Quality (Phred scores)", qual.getFileTypeDescription());
        // File > Export offers the exporters whose signatures match the selection.
        assertTrue(DocumentSelectionSignature.matches(qual.getSelectionSignatures(), Arrays.asList(documents)));

        // This is the premise of the check below: no Pro licence is active.
        assertFalse(License.isProVersion());
        File out = new File(Files.createTempDirectory("qual").toFile(), "reads.qual");
        qual.export(out, documents, ProgressListener.EMPTY, qual.getOptions(documents));
        // The refusal shows only as the absent file, since export returned normally.
        assertFalse(out.exists());
    }
}
