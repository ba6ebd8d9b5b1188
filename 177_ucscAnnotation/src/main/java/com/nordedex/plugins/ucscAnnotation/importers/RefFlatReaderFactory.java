/*
 * Creates a RefFlatReader for each record with offset 1, so column 0 of the row is raw cell 1, and
 * passes itself in as the reader's factory.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.bedimporter.k;
import com.nordedex.utilities.u;

import java.util.Collection;

final class RefFlatReaderFactory implements UcscDocumentImporter.RecordReaderFactory {
    final com.nordedex.plugins.bedimporter.i importer;

    RefFlatReaderFactory(com.nordedex.plugins.bedimporter.i importer) {
        this.importer = importer;
    }

    public k create(u reader, Collection<String> existingNames) throws DocumentImportException {
        return new RefFlatReader(this, importer, existingNames, reader, 1);
    }
}
