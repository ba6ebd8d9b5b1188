/*
 * Adapts a track-file importer factory into a DocumentAnnotationGenerator. The superclass receives
 * a PluginDocumentImporter for the given format and extensions. That importer's track importer is
 * built by the factory, using the file collection captured at construction.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.bedimporter.BedParser;
import com.nordedex.plugins.bedimporter.TrackFileImporter;
import com.nordedex.utilities.ImportContext;

import java.util.Collection;

class FormatImporter extends DocumentAnnotationGenerator {

    FormatImporter(String sourceName, final String format, final String[] extensions,
                          final Collection<String> files, DocumentImporterFactory factory, final BedParser parser)
    {
        super(        new PluginDocumentImporter(format, "Imports " + format, extensions) {

                    public TrackFileImporter createImporter(ImportContext context) throws DocumentImportException {
                        return factory.createImporter(context, files);
                    }
                });
    }

    /**
     * Builds the track importer for one import context and the collection of files to read.
     */
    interface DocumentImporterFactory {
        TrackFileImporter createImporter(ImportContext context, Collection<String> files) throws DocumentImportException;
    }
}
