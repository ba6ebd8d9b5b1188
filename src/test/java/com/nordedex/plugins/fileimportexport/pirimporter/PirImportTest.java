/*
 * Writes a two-entry PIR file, starts only the PIR importer plugin and finds that importer by its
 * unique id. It checks that the first two lines of the file are enough for auto-detection to
 * accept it. Under the free licence, the generic import must then be refused with the Pro message.
 */
package com.nordedex.plugins.fileimportexport.pirimporter;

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
 * File > Import of a PIR/NBRF file: the program picks the plugin's importer for it, and under the
 * default free licence the Pro-only importer is refused.
 */
class PirImportTest {

    @Test
    void pirFileGoesToThePirImporterBehindTheProCheck() throws Exception {
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        TestGeneious.initializePlugins("com.nordedex.plugins.fileimportexport.pirimporter.PirImporterPlugin");
        File file = new File(Files.createTempDirectory("pir").toFile(), "two.pir");
        // Each entry is a >P1; header with the name, a description line, then residues ending in
        // *; the first entry spreads its residues over two lines and holds a dot.
        Files.write(file.toPath(), (">P1;first\nfirst protein\nMKV.LA\nW*\n\n>P1;second\nsecond protein\nMKVILAW*\n").getBytes("UTF-8"));

        DocumentFileImporter pir = null;
        for (DocumentFileImporter importer : PluginUtilities.getDocumentFileImporters()) {
            if ("pir".equals(importer.getUniqueId())) {
                pir = importer;
            }
        }
        assertNotNull(pir);
        assertEquals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE, pir.tentativeAutoDetect(file, ">P1;first\nfirst protein\n"));

        // The refusal asserted below depends on the free licence, so this fails first if a Pro
        // licence is active.
        assertFalse(License.isProVersion());
        DocumentImportException refused = assertThrows(DocumentImportException.class,
                () -> PluginUtilities.importDocuments(file, ProgressListener.EMPTY));
        assertTrue(refused.getMessage().contains("only available in the Pro version"), refused.getMessage());
    }
}
