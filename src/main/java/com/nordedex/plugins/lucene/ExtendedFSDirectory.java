/*
 * Gives an ExtendedDirectory view of one folder on the local disk. It keeps both the folder's File
 * for name-level work and a Lucene FSDirectory that index code reaches through getDirectory.
 * Subfolders are handled as new instances rooted at the child folder: createSubdirectory makes
 * them on demand, while openSubdirectory opens them only when present. Moves and renames use
 * File.renameTo, and renameFile and copyFileTo turn a false result into an IOException.
 */
package com.nordedex.plugins.lucene;

import com.nordedex.geneious.common.logs.Logs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/*
* ExtendedDirectory backed by a directory on the local file system.
*/

public class ExtendedFSDirectory implements ExtendedDirectory {
    private File rootDirectory;
    public FSDirectory fsDirectory;

    public ExtendedFSDirectory(File rootDirectoryF) throws IOException {
        this(rootDirectoryF, true);
    }
    
    /**
     * The public constructor and createSubdirectory pass true, while openSubdirectory passes false
     * after checking the folder exists. Lucene's create flag is set only for a folder that is not
     * there yet, so an existing folder is opened as it is.
     */
    private ExtendedFSDirectory(File rootDirectoryF, boolean createMissingDirectory) throws IOException {
        fsDirectory = FSDirectory.getDirectory(rootDirectoryF, !rootDirectoryF.exists() && createMissingDirectory);
        // Lucene 2.9 makes the folder only when it first writes an index file.
        if (createMissingDirectory && !rootDirectoryF.isDirectory() && !rootDirectoryF.mkdirs()) {
            throw new IOException("failed to create " + rootDirectoryF);
        }
        rootDirectory = rootDirectoryF;
    }
    
    public final Directory getDirectory() {
        return fsDirectory;
    }

    /**
     * Makes two passes over the same listing. The first counts subfolders to size the array
     * exactly and the second fills it with their names, so plain files are left out.
     */
    public final String[] listNames() {
        File[] files = rootDirectory.listFiles();
        int numberOfSubDirectories = 0;
        for(File f : files) {
            if (f.isDirectory()) {
                numberOfSubDirectories++;
            }
        }
        String[] result = new String[numberOfSubDirectories];
        int i = 0;
        for(File f : files) {
            if (f.isDirectory()) {
                result[i++] = f.getName();
            }
        }
        return result;
    }

    public final ExtendedDirectory openSubdirectory(String name) throws IOException {
        File sub = new File(rootDirectory, name);
        if (!sub.exists()) return null;
        return new ExtendedFSDirectory(sub, false);
    }

    /**
     * Moves rather than copies: the file keeps its name, leaves this folder and appears in the
     * target's root. The target must be another ExtendedFSDirectory, or the cast fails.
     */
    public final void copyFileTo(String fileName, ExtendedDirectory extendedDirectory) throws IOException {
        ExtendedFSDirectory dir = (ExtendedFSDirectory) extendedDirectory; 
        File fromFile = new File(rootDirectory, fileName);
        File toFile = new File(dir.rootDirectory, fileName);
        if (fromFile.renameTo(toFile)) return;
        throw new IOException("failed to move " + fromFile + " to " + toFile);
    }

    public final void renameFile(String oldName, String newName) throws IOException {
        File fromFile = new File(rootDirectory, oldName);
        File toFile = new File(rootDirectory, newName);
        if (fromFile.renameTo(toFile)) return;
        throw new IOException("failed to rename " + oldName + " to " + newName);
    }

    /**
     * An existing folder of that name is reused as it is; a missing one is made with mkdirs.
     */
    public final ExtendedDirectory createSubdirectory(String name) throws IOException {
        File sub = new File(rootDirectory, name);
        return new ExtendedFSDirectory(sub, true);
    }

    public final void deleteSubdirectory(String name) throws IOException {
        File sub = new File(rootDirectory, name);
        if (deleteRecursively(sub, true)) return;
        throw new IOException("failed to delete directory " + sub);
    }

    public final void moveSubdirectory(String oldName, String newName) throws IOException {
        File fromSub = new File(rootDirectory, oldName);
        File toSub = new File(rootDirectory, newName);
        // the result of renameTo is not checked here
        fromSub.renameTo(toSub);
    }

    /**
     * With reallyDelete false nothing is removed, and the walk only logs and returns true.
     * Otherwise a plain file that cannot be deleted stops the walk with false, leaving later
     * entries in place. The folder itself goes last, which File.delete allows only once it is
     * empty.
     */
    private static boolean deleteRecursively(File toDelete, boolean reallyDelete) {
        File[] filesToDelete = toDelete.listFiles();
        if (!reallyDelete) {
            Logs.logFine("would remove all files in directory " + toDelete);
        }
        if (filesToDelete != null) {
            for(File f : filesToDelete) {
                if (f.isDirectory()) {
                    deleteRecursively(f, reallyDelete);
                } else if (reallyDelete && !f.delete()) {
                    return false;
                }
            }
        }
        if (!reallyDelete || toDelete.delete()) return true;
        return false;
    }

    /**
     * Counts plain files whose names match both filters, where a null filter matches any name. For
     * example, suffix ".tmp" over files a.tmp and b.txt plus a subfolder c.tmp gives 1.
     */
    public final int countFiles(String requiredPrefix, String requiredSuffix) {
        int numMatches = 0;
        for(File f : rootDirectory.listFiles()) {
            if (!f.isDirectory() &&
                (requiredPrefix == null || f.getName().startsWith(requiredPrefix)) &&
                (requiredSuffix == null || f.getName().endsWith(requiredSuffix))) {
                numMatches++;
            }
        }
        return numMatches;
    }

    public final String[] listFiles(String requiredPrefix, String requiredSuffix) {
        File[] subfiles = rootDirectory.listFiles();
        List<String> results = new ArrayList<String>();
        if (subfiles != null)
            for(File f : subfiles) {
                if (!f.isDirectory() &&
                    (requiredPrefix == null || f.getName().startsWith(requiredPrefix)) &&
                    (requiredSuffix == null || f.getName().endsWith(requiredSuffix))) {
                    results.add(f.getName());
                }
        }
        return results.toArray(new String[0]);
    }
}
