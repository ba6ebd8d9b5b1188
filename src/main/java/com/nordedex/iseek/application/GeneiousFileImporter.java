/*
 * Imports Geneious save files (.geneious or .xml) by handing both detection and reading to
 * LocalDatabaseExporterImporter. Both import methods call the same helper with a list of files and
 * false as its fifth argument. The single-file form wraps the file in a one-element list and
 * passes null for the target folder and for the results list.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class GeneiousFileImporter extends InternalDocumentFileImporter {
    public static final String[] fileExtensions = {".geneious", ".xml"};

    public final String getFileTypeDescription() {
        return "Geneious (*.geneious)";
    }

    public String[] getPermissibleExtensions() {
        // Returns a copy, so changes made to the returned array do not reach fileExtensions.
        return fileExtensions.clone();
    }

    public final DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String fileContent) {
        // Both the file and its content are passed on unchanged.
        return LocalDatabaseExporterImporter.detectGeneiousSaveFile(file, fileContent);
    }

    /**
     * A single file goes through the callback like any other importer's.
     */
    public void importDocuments(File file, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) {
        LocalDatabaseExporterImporter.importDocumentsFromFiles(Collections.singletonList(file), null, callback, null, false, progressListener);
    }

    public final void importDocuments(List<File> files, WritableDatabaseService folder, DocumentFileImporter.ImportCallback callback,
                                      List<AnnotatedPluginDocument> resultsOut, ProgressListener progressListener) {
        // All files go into the folder in one call, with one progress listener for the batch.
        LocalDatabaseExporterImporter.importDocumentsFromFiles(files, folder, callback, resultsOut, false, progressListener);
    }
}
