/*
 * Creates a new RefFlatImporter for each import context. It passes itself as owner, along with the
 * shared BED parser, the files to read and type 1.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.bedimporter.BedParser;
import com.nordedex.plugins.bedimporter.TrackFileImporter;
import com.nordedex.utilities.ImportContext;

import java.util.Collection;

class RefFlatImporterFactory implements FormatImporter.DocumentImporterFactory {
    /**
     * Parser shared by every importer this factory creates.
     */
    final BedParser importer;

    RefFlatImporterFactory(BedParser importer) throws DocumentImportException {
        this.importer = importer;
    }

    public TrackFileImporter createImporter(ImportContext context, Collection<String> files) throws DocumentImportException {
        return new RefFlatImporter(this, importer, files, context, 1);
    }
}
