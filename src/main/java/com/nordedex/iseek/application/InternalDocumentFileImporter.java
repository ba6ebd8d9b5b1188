package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

public abstract class InternalDocumentFileImporter extends DocumentFileImporter
{
    /**
     * Documents go straight into the given database folder, or to the callback when one is given;
     * each imported document is added to resultsOut.
     */
    public abstract void importDocuments(List<File> files, WritableDatabaseService folder, DocumentFileImporter.ImportCallback callback,
                                         List<AnnotatedPluginDocument> resultsOut, ProgressListener progressListener);
}
