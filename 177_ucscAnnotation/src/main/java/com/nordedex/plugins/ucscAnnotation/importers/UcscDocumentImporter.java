/*
 * Wraps an anonymous BedDocumentImporter in an AnnotationGenerator. The wrapped importer reports
 * the given extensions and builds its options as BedImportOptions over the given i, so the record
 * readers registered on that i decide how rows are parsed.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.bedimporter.BedDocumentImporter;
import com.nordedex.plugins.bedimporter.BedImportOptions;
import com.nordedex.plugins.bedimporter.k;
import com.nordedex.utilities.u;

import java.io.File;
import java.util.Collection;
import java.util.List;

import jebl.util.ProgressListener;

class UcscDocumentImporter extends AnnotationGenerator {
    UcscDocumentImporter(final String format, final String[] extensions, final com.nordedex.plugins.bedimporter.i importer) {
        super(new BedDocumentImporter(format) {
            @Override
            public Options getOptions(List<File> files, ProgressListener progressListener) {
                return new BedImportOptions(files, importer);
            }

            @Override
            public String[] getPermissibleExtensions() {
                return extensions;
            }
        });
    }

    /**
     * Creates the k for each record from the reader and the names of the documents that
     * annotations are generated for; the registry registers one of these on each i it builds.
     */
    interface RecordReaderFactory {
        k create(u reader, Collection<String> existingNames) throws DocumentImportException;
    }
}
