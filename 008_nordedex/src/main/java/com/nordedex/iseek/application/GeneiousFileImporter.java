package com.nordedex.iseek.application;

import com.nordedex.core.repository.Repository;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.Utilities;
import com.nordedex.plugins.local.LocalDatabaseExporterImporter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import jebl.util.ProgressListener;

public class GeneiousFileImporter implements InternalDocumentFileImporter {
    /**
     * The filter also accepts .xml, although the description names only .geneious.
     */
    public static final String[] fileExtensions = {".geneious", ".xml"};

    public final String getFileTypeDescription() {
        return "Geneious (*.geneious)";
    }

    public final FilenameFilter getFilenameFilter() {
        return Utilities.simpleFileTypeFilter(fileExtensions);
    }

    /**
     * Detection relies on the file content alone; the File argument is not used.
     */
    public final DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String fileContent) {
        return LocalDatabaseExporterImporter.detectFileFormat(fileContent);
    }

    /**
     * The assert marks this path as not expected to run; imports go through
     * importDocumentsToRepository.
     */
    public final PluginDocument[] importDocuments(File file, ProgressListener progressListener) {
        assert false;
        return null;
    }

    public final void importDocumentsToRepository(List files, Repository repository, List progressListeners) {
        // All files go into the repository in one call, with one progress listener list for the
        // batch.
        LocalDatabaseExporterImporter.importFiles(files, repository, progressListeners, false);
    }
}
