/*
 * Places plugin-document file data on disk and writes the matching XML. hardlinkOrCopy puts a
 * source file at a destination as a hard link when links are enabled and the file is large enough,
 * and otherwise copies it. outputPluginDocumentXmlWithRelativePaths writes the XML with each file
 * reference rewritten relative to the XML file's directory. Link support is probed once, in the
 * static initialiser against a temp directory, and every later call reads that shared flag.
 */
package com.nordedex.geneious.nucleus.dataproviders;

import com.nordedex.geneious.nucleus.XmlOutputterThatReplacesAndRecordsFileData;
import com.nordedex.geneious.privateApi.FileSystemStatus;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.Format;

/**
 * Does low-level and dirty hacks for moving data around on the file system
 *
 */
public class DataMover {
    /**
     * Name of the XML file written into a destination directory; DownloadingDataProvider uses it
     * for the same purpose.
     */
    public static final String PLUGIN_DOCUMENT_XML = "plugin-document.xml";

    /**
     * 100KB is the very rough guess on when hardlinking becomes faster than copying
     */
    public static final int MIN_FILESIZE_TO_HARDLINK = 100_000;
    /**
     * Set only by the static initialiser; when it is false, hardlinkOrCopy always copies.
     */
    private static boolean hardLinksEnabled;

    /**
     * Static initialiser that sets whether hardlinks are enabled for the temp directory.
     */
    static {
        try {
            File storageDir = FileUtilities.createTempDir(true);
            FileSystemStatus fileSystemStatus = new FileSystemStatus(storageDir);
            hardLinksEnabled = fileSystemStatus.isHardLinksEnabled();
        } catch (IOException e) {
            hardLinksEnabled = false;
            // This assert fails only when assertions are enabled; otherwise the class quietly
            // falls back to copying.
            assert false : "Unable to create temp dir, falling back to slow behaviour, but you probably want to investigate why this happened";
        }
    }

    /**
     * @return a file within parent, or a temporary file if parent is null.
     */
    static File getChildOrTempFile(File parent, String name) throws IOException {
        if(parent == null) {
            return FileUtilities.createTempFile(name, true);
        } else {
            File child = new File(parent, name);
            // Canonical paths resolve ".." and symlinks, so a name like "../x" lands outside
            // parent and fails the check. Path.startsWith compares whole name elements, so "/a/bc"
            // does not count as being under "/a/b".
            Path basePath = parent.getCanonicalFile().toPath();
            if (!child.getCanonicalFile().toPath().startsWith(basePath)) {
                throw new IOException("File name " + name + " resolves outside of " + parent);
            }
            return child;
        }
    }

    public static File hardlinkOrCopy(File sourceFile, File destination, ProgressListener progressListener) throws IOException {
        // A directory destination means "put the file inside it under the source's name", and that
        // name still passes the escape check in getChildOrTempFile.
        if(destination.isDirectory()) {
            destination = getChildOrTempFile(destination, sourceFile.getName());
        }

        // File.equals compares abstract paths, so two different spellings of the same file are not
        // caught here.
        if(destination.equals(sourceFile)) {
            throw new IOException("Destination file already exists");
        }

        boolean addedHardLink = false;
        // The comparison is strict: a 100,000-byte file is copied, while a 100,001-byte file is
        // linked when links are enabled.
        if (hardLinksEnabled && sourceFile.length() > MIN_FILESIZE_TO_HARDLINK) {
            long start = Logs.start();
            Logs.fine("Creating hard link from " + sourceFile + " to " + destination + " size=" + sourceFile.length());

            addedHardLink = FileUtilities.createHardLink(sourceFile, destination);
            Logs.duration(start, 50, "to link from " + sourceFile + " to " + destination + " size=" + sourceFile.length());
            if (addedHardLink) {
                // A real hard link has the same length as its source, so a size mismatch is
                // treated as a failed link.
                addedHardLink = destination.length() == sourceFile.length();
                if (!addedHardLink) {
                    String message = "createHardLink succeeded but sizes are " + destination.length() + " and " + sourceFile.length();
                    Logs.warning(message);
                    assert false : message;
                    addedHardLink = false;
                }
            }
            if (!addedHardLink) {
                // Removes any partly created link so the copy below, which is told to fail when
                // the target exists, can create the destination.
                FileUtilities.deleteFileOrDirectory(destination, FileUtilities.RetryPolicy.Now);
            }
        }
        if (!addedHardLink) {
            FileUtilities.copyFile(sourceFile, destination, FileUtilities.TargetExistsAction.Fail, progressListener);
        }

        // Both paths finish at full progress; the link path reports no intermediate progress.
        progressListener.setProgress(1);

        return destination;
    }

    /**
     * Writes xml and replaces path pointing to a plugin-document "blob file"
     * with a relative path to that file instead.
     * @param fileReplacements orignalFile->newFile
     */
    public static void outputPluginDocumentXmlWithRelativePaths(Element pluginDocumentElement, Path destinationPluginDocumentFile, Map<File, File> fileReplacements) throws IOException {
        Path pluginDocumentPath = destinationPluginDocumentFile;
        XmlOutputterThatReplacesAndRecordsFileData xmlOutputter =
                new XmlOutputterThatReplacesAndRecordsFileData(Format.getRawFormat(),
                                                               currentPath -> {
                                                                   // The map value is the file's new location,
                                                                   // relativized against the XML file's parent
                                                                   // directory. For example, XML at
                                                                   // /d/plugin-document.xml with a replacement /d/blob
                                                                   // gives "blob".
                                                                   File destFile = fileReplacements.get(new File(currentPath));
                                                                   Path relPath = pluginDocumentPath.getParent().relativize(destFile.toPath());
                                                                   return relPath.toFile().getPath();
                                                               });
        // With no open options, Files.newOutputStream creates the file or truncates an existing
        // one.
        try (OutputStream outstream = Files.newOutputStream(pluginDocumentPath)) {
            xmlOutputter.output(pluginDocumentElement, outstream);
        }
    }
}
