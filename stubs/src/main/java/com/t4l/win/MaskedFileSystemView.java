/*
 * Stand-in for com.t4l.win.MaskedFileSystemView, outside code that no registry serves: a
 * FileSystemView for the file choosers that hands the work on to the platform's own view.
 */
package com.t4l.win;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * Shows the file system as the platform's FileSystemView does, and leaves out hidden files
 * whenever a chooser hides files.
 */
public class MaskedFileSystemView extends FileSystemView {

    private final FileSystemView platform = FileSystemView.getFileSystemView();

    public File createNewFolder(File containingDir) throws IOException {
        return platform.createNewFolder(containingDir);
    }

    public File[] getRoots() {
        return platform.getRoots();
    }

    public File getHomeDirectory() {
        return platform.getHomeDirectory();
    }

    public File getDefaultDirectory() {
        return platform.getDefaultDirectory();
    }

    public boolean isRoot(File f) {
        return platform.isRoot(f);
    }

    public Boolean isTraversable(File f) {
        return platform.isTraversable(f);
    }

    public String getSystemDisplayName(File f) {
        return platform.getSystemDisplayName(f);
    }

    public String getSystemTypeDescription(File f) {
        return platform.getSystemTypeDescription(f);
    }

    public Icon getSystemIcon(File f) {
        return platform.getSystemIcon(f);
    }

    public boolean isHiddenFile(File f) {
        return platform.isHiddenFile(f);
    }

    public File getParentDirectory(File dir) {
        return platform.getParentDirectory(dir);
    }

    public File[] getFiles(File dir, boolean useFileHiding) {
        return platform.getFiles(dir, useFileHiding);
    }

    public File getChild(File parent, String fileName) {
        return platform.getChild(parent, fileName);
    }

    public boolean isFileSystemRoot(File dir) {
        return platform.isFileSystemRoot(dir);
    }

    public boolean isDrive(File dir) {
        return platform.isDrive(dir);
    }

    public boolean isComputerNode(File dir) {
        return platform.isComputerNode(dir);
    }
}
