package com.nordedex.geneious.publicapi.plugin;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * A helper class to allow users to specify the main results of a Grid job which should be imported into
 * Geneious.
 */
public abstract class GeneiousGridImporter {
    /**
     * Imports documents from a folder
     * @param folder Folder to import documents from
     * @param callback advises Geneious about individual documents as they are created
     * @param progressListener used to monitor long-running importers
     * @throws IOException if reading the files fails
     * @throws DocumentImportException if importing the files fails (e.g. the files are of an invalid or unknown type)
     */
    public final void importDocuments(File folder, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // These checks guarantee that _importDocuments is given an existing path that is not a
        // regular file.
        if(folder == null) {
            throw new IllegalArgumentException("You must supply a folder");
        }
        if(!folder.exists()) {
            throw new IllegalArgumentException("The folder "+folder.getAbsolutePath()+" does not exist");
        }
        if(folder.isFile()) {
            throw new IllegalArgumentException(folder.getAbsolutePath()+" is a file, not a folder");
        }
        _importDocuments(folder, callback, progressListener);
    }

    /**
     * Only called from importDocuments, after the folder checks have passed.
     */
    protected abstract void _importDocuments(File folder, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException;
}
