/*
 * Installs itself as the FileUtilities implementation through setImplementation, then answers each
 * call by handing it straight to the FileUtils prompt dialogs or to DataDirectory.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;

public class FileUtilitiesImplementation implements FileUtilities.Implementation {

    public static void setImplementation() {
        FileUtilities.setImplementation(new FileUtilitiesImplementation());
    }

    @Override
    public File getUserSelectedFile(String dialogTitle, FilenameFilter filenameFilter, int options) {
        return FileUtils.promptForLoadFile(dialogTitle, filenameFilter, options);
    }

    @Override
    public File getGeneiousUserDataDirectoryTempFolder() {
        return DataDirectory.getGeneiousUserDataDirectoryTempFolder();
    }

    @Override
    public File getUserSelectedSaveFile(String dialogTitle, String defaultFolderPath, String fileName, String fileType) {
        FileUtils.UserSelectedFiles files = FileUtils.promptForSaveFile(
                Collections.EMPTY_LIST, false, fileType, dialogTitle, defaultFolderPath,
                fileName);
        // Only the first selected file is returned; a null result or an empty file array from the
        // save prompt becomes null, which callers get when no file was chosen.
        return files != null && files.getFiles().length > 0 ? files.getFiles()[0] : null;
    }
}
