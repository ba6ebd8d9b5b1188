package com.nordedex.core.documents;

import com.nordedex.core.tasks.Task;

/**
 * Classes implementing this interface can import documents.
 *
 */
public interface DocumentImporter
{
    /**
     * Import documents from the selection supplied.
     *
     * @param selection selection describing which files/directories to import
     * @return a Task for the import
     */
    public Task importDocuments(DocumentListSelection selection);
}
