/*
 * Opens a DirectoryRepository over a file-system folder, creating the folder when missing. Any
 * IOException from opening it is rethrown as a RepositoryException with that cause.
 */
package com.nordedex.plugins.lucene;

import com.nordedex.core.repository.RepositoryException;

import java.io.File;
import java.io.IOException;

public class FileSystemDirectoryRepository {
    public static DirectoryRepository openRepository(String rootDirectory) throws RepositoryException {
        try {
            ExtendedFSDirectory value = new ExtendedFSDirectory(new File(rootDirectory));
            return new DirectoryRepository(value);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

}
