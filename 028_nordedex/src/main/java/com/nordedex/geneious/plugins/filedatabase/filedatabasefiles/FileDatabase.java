/*
 * Keeps a set of database files that a subclass registers through addFile from inside addFiles,
 * which the constructor calls. Queries work on the copy that list takes under the object's lock,
 * so no loop runs over the live set. Name, path and setting the path are left to subclasses.
 * Moving the database is handed to DatabaseLocationChanger.
 */
package com.nordedex.geneious.plugins.filedatabase.filedatabasefiles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public abstract class FileDatabase {
    /**
     * A HashSet, so a file equal to one already added is dropped, and iteration order is
     * unspecified.
     */
    private Set<FileDatabaseFile> files = new HashSet<FileDatabaseFile>();

    /**
     * addFiles runs here, before any subclass field initializers, so a subclass's addFiles cannot
     * rely on its own instance fields.
     */
    protected FileDatabase() {
        addFiles();
    }

    protected abstract void addFiles();

    public abstract String getName();

    public abstract String getPath();

    /**
     * Takes a snapshot through list, so files added while the loop runs are not seen.
     */
    public List<FileDatabaseFile> getSetUpFiles() {
        List<FileDatabaseFile> setUpFiles = new ArrayList<FileDatabaseFile>();
        for (FileDatabaseFile f : list()) {
            if (f.isSetUp()) {
                setUpFiles.add(f);
            }
        }
        return setUpFiles;
    }

    public abstract void setPath(String path);

    protected void addFile(FileDatabaseFile f) {
        files.add(f);
    }

    /**
     * Linear scan that returns a file whose name equals filename, or null when none does.
     */
    public synchronized FileDatabaseFile getFromFilename(String filename) {
        for (FileDatabaseFile f : files) {
            if (f.getFilename().equals(filename)) {
                return f;
            }
        }
        return null;
    }

    public synchronized List<FileDatabaseFile> list() {
        return new ArrayList<FileDatabaseFile>(files);
    }

    /**
     * True for an empty database, because the loop never finds a file that is not set up.
     */
    public boolean allSetUp() {
        for ( FileDatabaseFile f : list() ) {
            if ( !f.isSetUp() )
                return false;
        }
        return true;
    }

    /**
     * Same rule as allSetUp, but each file is asked about the given location instead of its
     * current one.
     */
    public boolean allSetUpAtLocation(String location) {
        for(FileDatabaseFile f : list()) {
            if(!f.isSetUpAtLocation(location)) {
                return false;
            }
        }
        return true;
    }

    public void setDatabaseLocation(String newLocation, SimpleListener listener, ProgressListener progressListener) {
        new DatabaseLocationChanger(this).changeLocation(newLocation, listener, progressListener);
    }
}
