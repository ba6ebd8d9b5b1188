/*
 * Describes the single downloadable archive behind the custom BLAST file database. File names come
 * from the platform-specific properties object, and the directory comes from the
 * LocalBlastFileDatabase singleton. The file counts as present when either the downloaded archive
 * or its unzipped form exists, and as set up once the unpacked "bin" and "data" directories exist.
 * Setup is delegated to LocalBlastFileSetup.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseProperties;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetup;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LocalBlastDatabaseFile extends FileDatabaseFile {
    public LocalBlastDatabaseFile() {
        super(null);
    }

    public String getFilename() {
        return properties.remoteName();
    }

    public String getPathExcludingName() {
        return LocalBlastFileDatabase.getInstance().getPath();
    }

    @Override
    public boolean isPresent() {
        // The archive may already be unpacked, so the unzipped name in the same directory also
        // counts as present.
        return super.isPresent() || new File(getPathExcludingName(), getUnzippedName()).exists();
    }

    String getUnzippedName() {
        return properties.localName();
    }

    @Override
    public FileSetup getSetup() {
        return new LocalBlastFileSetup(this);
    }

    @Override
    public List<String> getGeneratedFilenames() {
        // These directories are produced by unpacking; WindowsInflateTask deletes any of them it
        // finds before inflating again.
        return Arrays.asList("data", "bin", "doc");
    }

    @Override
    public boolean isSetUpAtLocation(String directory) {
        return finishedInflating(directory);
    }

    public boolean finishedInflating(String directory) {
        // Only "bin" and "data" are checked, although "doc" is also listed as generated.
        return new File(directory+File.separator+"bin").exists() && new File(directory+File.separator+"data").exists();           
    }

    /**
     * This is read once when the class initialises, so LocalBlastFileDatabaseProperties.initialise
     * must already have run; otherwise this field holds null.
     */
    private static final LocalBlastFileDatabaseProperties properties = LocalBlastFileDatabaseProperties.getProperties();

    @Override
    protected FileDatabaseProperties getProperties() {
        return properties;
    }
}
