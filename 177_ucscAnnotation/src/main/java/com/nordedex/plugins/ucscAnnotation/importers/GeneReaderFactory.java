/*
 * Creates a UcscGeneReader for each record with offset 0, so no leading cell is skipped, and
 * passes itself in as the reader's factory.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.bedimporter.k;
import com.nordedex.utilities.u;

import java.util.Collection;

final class GeneReaderFactory implements UcscDocumentImporter.RecordReaderFactory {
    final com.nordedex.plugins.bedimporter.i importer;

    GeneReaderFactory(com.nordedex.plugins.bedimporter.i importer) {
        this.importer = importer;
    }

    public k create(u reader, Collection<String> existingNames) throws DocumentImportException {
        return new UcscGeneReader(this, importer, existingNames, reader, 0);
    }
}
