package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Handles the trusted storage libraries for the current OS when not running from a distribution,
 * e.g. copying them into or removing them from the working directory.
 */
public abstract class TrustedStorageLibManager {

    /**
     * Protected so the anonymous subclasses below can build target paths from them.
     */
    protected String workingDirectory;
    protected String osSpecificDirectory;

    /**
     * @param workingDirectory the directory containing the trusted_storage_libs directory
     * @param osSpecificDirectory the OS specific part of the path of the trusted storage libs
     */
    protected TrustedStorageLibManager(String workingDirectory, String osSpecificDirectory) {
        this.workingDirectory = workingDirectory;
        this.osSpecificDirectory = osSpecificDirectory;
    }

    /**
     * Applies {@link #doToFile(java.io.File)} to each trusted storage library in the OS specific directory,
     * stopping when it returns false.
     */
    public void manageTrustedStorageLibs() {
        // Only runs outside a distribution.
        if(Program.isRunningFromADistribution()) {
            return;
        }
        //running from dev version, all is ok!
        File trustedStorageLibDir = new File(workingDirectory + File.separator + "trusted_storage_libs" + File.separator + osSpecificDirectory);
        // A missing library directory is an error only on Windows; on other systems nothing is
        // done.
        if(!trustedStorageLibDir.exists()) {
            if(SystemUtilities.isWindows()) {
                throw new RuntimeException("The files should definitely exist for Windows! " + trustedStorageLibDir.getAbsolutePath());
            }
            // otherwise, no worries
            return;
        }
        for(File f : trustedStorageLibDir.listFiles()) {
            // Hidden dot-files are skipped.
            if(f.getName().startsWith(".")) {
                continue;
            }
            // Returning false stops the loop. Both implementations below always return true, so
            // every file is handled.
            if(!doToFile(f)) {
                return;
            }
        }
    }

    /**
     * Returns true to continue with the next library and false to stop.
     */
    protected abstract boolean doToFile(File tslib);

    /**
     * @param workingDirectory see {@link #TrustedStorageLibManager(String, String)}
     * @param osSpecificDirectory see {@link #TrustedStorageLibManager(String, String)}
     * @return a {@link TrustedStorageLibManager} which will copy the trusted storage libs to the working directory
     * unless a file of the same name and length is already there
     */
    public static TrustedStorageLibManager getCopier(String workingDirectory, String osSpecificDirectory) {
        return new TrustedStorageLibManager(workingDirectory, osSpecificDirectory) {
            @Override
            protected boolean doToFile(File tslib) {
                // Targets the working directory itself, not the OS-specific subdirectory.
                File workingLib = new File(workingDirectory + File.separator + tslib.getName());
                // Only the length is compared: a same-sized file already in place is kept even if
                // its contents differ.
                if(workingLib.exists() && workingLib.length() == tslib.length()) {
                    return true;
                }
                try {
                    FileUtilities.copyFile(tslib, workingLib, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                } catch(IOException e) {
                    // Rethrown unchecked, which leaves the remaining libraries uncopied.
                    throw new RuntimeException("Couldn't copy trusted storage libs: " + e.getMessage(), e);
                }
                return true;
            }
        };
    }

    /**
     * @param workingDirectory see {@link #TrustedStorageLibManager(String, String)}
     * @param osSpecificDirectory see {@link #TrustedStorageLibManager(String, String)}
     * @return a {@link TrustedStorageLibManager} which will remove the trusted storage libs from the working directory.
     */
    public static TrustedStorageLibManager getRemover(String workingDirectory, String osSpecificDirectory) {
        return new TrustedStorageLibManager(workingDirectory, osSpecificDirectory) {
            @Override
            protected boolean doToFile(File tslib) {
                File workingLib = new File(workingDirectory + File.separator + tslib.getName());
                // Removes only files whose names match a library in the source directory; other
                // files are left alone.
                if(workingLib.exists()) {
                    FileUtilities.deleteFileOrDirectory(workingLib, true);
                }
                return true;
            }
        };
    }
}
