package com.nordedex.plugins.lucene;

import java.io.IOException;

import org.apache.lucene.store.Directory;

/**
 * This is a mechanism that allows us to store document data in any
 * Lucene directory.
 * <p/>
 * This is kind of like Lucene's Directory class but with the added
 * files corresponding to subdirectory names, which are also
 * needed for data, and also normal files.
 *
 */
public interface ExtendedDirectory {

    public Directory getDirectory();

    public String[] listNames();

    /**
     * As used by DirectoryRepository, this returns null when the subdirectory is absent.
     */
    public ExtendedDirectory openSubdirectory(String name) throws IOException;

    public void renameFile(String file, String newName) throws IOException;

    public void copyFileTo(String key, ExtendedDirectory to) throws IOException;

    /**
     * Also called on existing subdirectories to open them.
     */
    public ExtendedDirectory createSubdirectory(String key) throws IOException;

    /**
     * A null prefix or extension means no filter. countFiles(null, null) counts every file.
     */
    public int countFiles(String prefix, String ext);

    public String[] listFiles(String prefix, String suffix);

    public void deleteSubdirectory(String key) throws IOException;

    public void moveSubdirectory(String destPath, String newPath) throws IOException;


}
