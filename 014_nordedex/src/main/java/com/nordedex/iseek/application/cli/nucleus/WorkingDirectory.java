/*
 * Sets up a working directory with a "files" subdirectory, creating both on construction, and
 * looks up content stored as files/<id>/<single entry>. findContentFile returns null when the id
 * folder is missing or empty, and returns the sole entry when there is exactly one. It throws when
 * the folder holds several entries or when the id path is a plain file.
 */
package com.nordedex.iseek.application.cli.nucleus;

import com.nordedex.utilities.RuntimeIOException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

public class WorkingDirectory {
    private final File rootDirectory;
    private final File filesDirectory;

    public static final String FILES_DIR_NAME = "files";
    public WorkingDirectory(File rootDirectory) {
        this.rootDirectory = rootDirectory;
        this.rootDirectory.mkdirs();

        this.filesDirectory = new File(rootDirectory, FILES_DIR_NAME);
        this.filesDirectory.mkdirs();
    }
    @Nullable
    public File findContentFile(String id) throws RuntimeIOException {
        File idDirectory = new File(this.filesDirectory, id);

        if(!idDirectory.exists()) {
            return null;
        }

        // listFiles returns null for a path that is not a directory, so a null result counts as an
        // IO failure only inside the isDirectory branch.
        File[] files = idDirectory.listFiles();
        if(idDirectory.isDirectory()) {
            if(files == null) {
                throw new RuntimeIOException(new IOException("An unknown IO exception occurred listing the files (but the Java API" +
                        " doesn't tell us what it was"));
            }
            if(files.length == 0) {
                return null;
            } else if (files.length > 1) {
                throw new IllegalStateException("The folder" + idDirectory + " had multiple" +
                        " contents: " + Arrays.asList(files));
            } else {
                return files[0];
            }
        } else {
            throw new IllegalStateException("Either the working directory had a bad format, or" +
                    " the ID passed in was wrong. The expected folder " + idDirectory + " was a" +
                    " file.");
        }
    }
}
