package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Utilities to do with files.
 *
 */
public class FileUtilities {

    private static final Logger logger = Logger.getLogger(FileUtilities.class.getName());

    /**
     * Characters that are not allowed in file names.
     */
    private static final Character[] DISALLOWED_FILENAME_CHARACTERS = new Character[]{'\\', '/', '\"', ':', '<', '>', '?', '*', '+', '[', ']', '|', '\n', '\r', '\t'};

    /**
     * These names are used only to build the message text; the test itself uses
     * DISALLOWED_FILENAME_CHARACTERS.
     */
    private static final String[] DISALLOWED_FILENAME_CHARACTER_NAMES = new String[]{"\\", "/", "\"", ":", "<", ">", "?", "*", "+", "[", "]", "|", "new-line", "tab"};
    /**
     * File extensions that are not allowed in file names.
     */
    private static final String[] DISALLOWED_FILENAME_EXTENSIONS = new String[]{".aux", ".con", ".prn", "."};

    /** Reserved words in Windows filesystems, we can't have files with these names(or with these as extensions) */
    private static final String[] DISALLOWED_FILENAMES = new String[]{"aux", "con", "prn", ".", "..", " "};

    /**
     * Longest allowed filename (of windows and linux filesystems)
     */
    private static final int MAX_FILENAME_LENGTH = 255;

    /**
     * This is null until setImplementation is called. Until then, getUserSelectedFile falls back
     * to Swing and createTempFile to the system temp folder.
     */
    private static Implementation implementation = null;

    /**
     * These are hooks for platform-specific dialogs and the temp folder, installed through
     * setImplementation.
     */
    static interface Implementation {

        public File getUserSelectedFile(String title, FilenameFilter filter, int fileSelectionType);

        public File getUserSelectedSaveFile(String approveButtonText, String title, String defaultFileName, String defaultFilterExtension);

        File getGeneiousUserDataDirectoryTempFolder();

    }


    /**
     * Sets the implementation used for temp folders and file selection dialogs.
     *
     * @param implementation The implementation of system-specific utility methods
     */
    static void setImplementation(Implementation implementation) {
       // Null is refused, so an installed implementation cannot be cleared through this method.
       if(implementation == null) {
           throw new IllegalArgumentException("implementation already set");
       }
       FileUtilities.implementation = implementation;
    }

    private FileUtilities() {
    }

    /**
     * Finds whether a filename is allowed
     *
     * @param fileName name of file to check, without any path information
     * @return null if the file can be created with the given name, otherwise a message explaining why a file
     *         with this name could not be created
     */
    public static String isFileNameAllowed(final String fileName) {
        // Empty is checked first; a null name throws NullPointerException here.
        if (fileName.length() == 0) {
            return "File name cannot be empty.";
        }
        // Length is counted in Java chars: exactly 255 passes and 256 fails.
        if (fileName.length() > MAX_FILENAME_LENGTH) {
            return "The name " + fileName + " is too long. It must be less than " + MAX_FILENAME_LENGTH + " characters long.";
        }
        // trim() also strips tabs and newlines, so "a\n" gets this message rather than the
        // disallowed-character one.
        if (!fileName.trim().equals(fileName)) {
            return "The name " + fileName + " is not allowed because it begins or begins or ends with a space character.";
        }
        for (char c : DISALLOWED_FILENAME_CHARACTERS) {
            final int index = fileName.indexOf(c);
            if (index != -1) {
                return "The name '" + fileName + "' is not allowed because it contains one or more of the following characters:\n" + StringUtilities.join(" ", Arrays.asList(DISALLOWED_FILENAME_CHARACTER_NAMES));
            }
        }

        // The name is compared in lower case, so "notes.AUX" is rejected. The "." entry rejects
        // any name ending in a dot, such as "report.".
        for (String extension : DISALLOWED_FILENAME_EXTENSIONS) {
            if (fileName.toLowerCase().endsWith(extension)) {
                return "The name " + fileName + " is not allowed because ends with one of the following reserved words:\n" + StringUtilities.join(", ", Arrays.asList(DISALLOWED_FILENAME_EXTENSIONS));
            }
        }

        // Only the whole name is matched, ignoring case: "CON" is rejected, but "con1" and
        // "aux.txt" pass.
        for (String name : DISALLOWED_FILENAMES) {
            if (fileName.toLowerCase().equals(name)) {
                return "The name " + fileName + " is not allowed because it is one of the following reserved words:\n" + StringUtilities.join(", ", Arrays.asList(DISALLOWED_FILENAMES));
            }
        }

        return null;
    }

    /**
     * Generate a file name that is allowed
     *
     * @param fileName                    name of file to attempt to make legal
     * @param illegalCharacterReplacement text to replace illegal characters with
     * @return a file name based on <code>fileName</code> which should be legal.
     */
    public static String getLegalFileName(String fileName, String illegalCharacterReplacement) {
        // An already legal name is returned unchanged, not even trimmed.
        if (isFileNameAllowed(fileName) == null) {
            return fileName;
        }
        // The name is trimmed before truncating, so surrounding spaces do not use up any of the
        // 255 characters.
        fileName = fileName.trim();
        if (fileName.length() > MAX_FILENAME_LENGTH) {
            fileName = fileName.substring(0, MAX_FILENAME_LENGTH);
        }
        for (char c : DISALLOWED_FILENAME_CHARACTERS) {
            fileName = fileName.replace(c + "", illegalCharacterReplacement);
        }

        // One appended "1" handles reserved names and trailing dots: "con" becomes "con1", "data."
        // becomes "data.1", and an empty name becomes "1".
        if (isFileNameAllowed(fileName) != null) {
            fileName += "1";
        }

        return fileName;
    }

    /**
     * Returns the filename of the given file without the extension.
     *
     * @param file the file whose name we want
     * @return Filename without extension
     * @see #getFileNameExtension
     */
    public static String getFileNameWithoutExtension(File file) {
        String nameOfFile = file.getName();
        // Only a dot after the first character counts: "a.tar.gz" gives "a.tar", while ".bashrc"
        // stays whole.
        int indexOfExtension = nameOfFile.lastIndexOf('.');
        if (indexOfExtension > 0) {
            nameOfFile = nameOfFile.substring(0, indexOfExtension);
        }
        return nameOfFile;
    }

    /**
     * This returns the text after the last dot, without the dot. "a.tar.gz" gives "gz", while
     * ".bashrc" and "notes" give "".
     */
    public static String getFileNameExtension(File file) {
        String name = file.getName();
        int idx = name.lastIndexOf('.');
        if (idx > 0) {
            return name.substring(idx + 1);
        }
        return "";
    }

    /**
     * Convert a file to a String of the text stored in the file.
     *
     * @param file to turn into a String.
     * @return the text contained in the file.
     */
    public static String getTextFromFile(File file) throws IOException {
        // The size is passed in whole megabytes, rounded down. A 1.5 MB file passes 1, and
        // anything under 1 MB passes 0.
        if (SystemUtilities.isAvailableMemoryLessThan(file.length() / 1024 / 1024)) {
            throw new IOException("There is not enough free memory to open the file " + file.getName() + ". Try restarting " + Geneious.getName() + " or increasing the amount of memory in the Preferences under the General tab.");
        }
        return StringUtilities.getTextFromReader(new FileReader(file), true);
    }

    /**
     * Write the String text to the given File file
     *
     * @param file the File to write to
     * @param text the text to put in the file
     * @throws IOException if the file could not be written to.
     */
    public static void writeTextToFile(File file, String text) throws IOException {
        BufferedWriter writer;
        // The writer is created outside try, so a failed open leaves nothing to close. FileWriter
        // writes in the platform default character encoding.
        writer = new BufferedWriter(new FileWriter(file));
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /**
     * FileOutputStream replaces any existing content.
     */
    static void writeBytesToFile(File file, byte[] bytes) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            out.write(bytes);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = null;

        // This is the same memory check as in getTextFromFile. It runs before any stream is
        // opened, so nothing needs closing on refusal.
        if (SystemUtilities.isAvailableMemoryLessThan(file.length() / 1024 / 1024)) {
            throw new IOException("There is not enough free memory to open the file " + file.getName() + ". Try restarting " + Geneious.getName() + " or increasing the amount of memory in the Preferences under the General tab.");
        }
        try {
            is = new BufferedInputStream(new FileInputStream(file));

            // Get the size of the file
            int length = (int) file.length();

            // Create the byte array to hold the data
            byte[] bytes = new byte[length];

            // A single read may return fewer bytes than asked, so reading repeats until the
            // expected length is filled. Getting -1 first means the file got shorter after its
            // length was taken.
            int offset = 0;
            while (length > 0) {
                int read = is.read(bytes, offset, length);
                if (read == -1) {
                    throw new IOException("Failed to read from file " + file + " when expecting " + length + " more bytes");
                }
                offset += read;
                length -= read;
            }
            return bytes;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * copyFile uses this when the destination already exists.
     */
    public enum TargetExistsAction {
        /**
         * leave the target in its current state
         */
        Skip,
        /**
         * Overwrite the target
         */
        Overwrite,
        /**
         * Throw an error.
         */
        Fail
    }


    /**
     * Copies file {@code sourceFile} to {@code destinationFile}. If the destination already exists,
     * {@code targetExistsAction} decides whether it is skipped, overwritten or an error is thrown.
     * <p>
     * Many operating systems contain native implementations of file copy which are much more efficient than
     * copying using Java. If speed is important consider using something like:
     * <ul><li>(OS X) <code>ditto</code>
     * <li>(linux) <code>cp</code>
     * <li>(Windows) <code>copy</code>
     * </ul>
     */
    public static void copyFile(File sourceFile, File destinationFile, TargetExistsAction targetExistsAction, ProgressListener progressListener) throws IOException {
        // The top-level total is this file's own length. Progress is forced to 1 at the end, also
        // after cancellation.
        copyFile(sourceFile, destinationFile, targetExistsAction, progressListener, sourceFile.length(), 0);
        progressListener.setProgress(1);
    }

    /**
     * (see {@link #copyFile(java.io.File, java.io.File, FileUtilities.TargetExistsAction, jebl.util.ProgressListener)} for more information
     * ).
     * If canceled, a newly created destination file is deleted.
     */
    private static void copyFile(File sourceFile, File destinationFile, TargetExistsAction targetExistsAction, ProgressListener progressListener, long totalSizeBeingCopied, long copiedSoFar) throws IOException {
        // This is recorded before the output stream is opened, because opening it creates the
        // file. Cancellation deletes only a file that this call created.
        boolean destinationFileExisted = destinationFile.exists();
        if (destinationFileExisted) {
            // Overwrite falls through, and FileOutputStream truncates the existing file before
            // writing.
            switch (targetExistsAction) {
                case Fail:
                    throw new IOException("destination file " + destinationFile + " already exists");
                case Skip:
                    return;
            }
            //Overwrite is OK.
        }

        FileInputStream source = null;
        FileOutputStream destination = null;
        try {
            source = new FileInputStream(sourceFile);
            destination = new FileOutputStream(destinationFile);
            byte[] buffer = new byte[1024];

            int count;
            while (true) {
                count = source.read(buffer);
                if (count == -1) {
                    break;// No more bytes to read.
                }
                destination.write(buffer, 0, count);
                copiedSoFar += count;
                // This guards the division for an empty source file, which therefore reports no
                // progress until the caller sets 1.
                if (totalSizeBeingCopied > 0) {
                    double progress = copiedSoFar / (double) totalSizeBeingCopied;
                    progressListener.setProgress(progress);
                }
                // When the destination already existed, cancellation is not acted on here and the
                // copy runs to the end of the source.
                if (progressListener.isCanceled() && !destinationFileExisted) {
                    // The stream is closed before deleting, since an open file may not be
                    // deletable on Windows. The close in finally then runs a second time.
                    destination.close();
                    destinationFile.delete();
                    break;
                }
            }

        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Copies all files from sourceDirectory to destinationDirectory recursively - ie, also copies all files in directories within sourceDirectory
     *
     * @param sourceDirectory      directory from which to copy. Must be a directory.
     * @param destinationDirectory directory to copy to. Doesn't need to exist or be a directory.
     * @param overwrite            specifies whether to overwrite existing files
     * @param progressListener     the listener to update
     * @throws IOException if there was a problem copying
     */
    public static void copyDirectory(File sourceDirectory, File destinationDirectory, boolean overwrite, ProgressListener progressListener) throws IOException {
        // The finally block sets progress to 1 on a normal end, on cancellation and on exceptions
        // alike.
        try {
            if (!sourceDirectory.isDirectory()) {
                throw new IllegalArgumentException("copyDirectory source must be a directory. Source is " + sourceDirectory);
            }

            // Sizing comes first so that copy progress can be a fraction of all bytes.
            progressListener.setIndeterminateProgress();
            progressListener.setMessage("Calculating size...");
            long totalSize = getFileOrFolderSize(sourceDirectory, progressListener);
            // If canceled while sizing, nothing has been copied yet.
            if (progressListener.isCanceled()) {
                return;
            }
            progressListener.setMessage("Copying files (" + StringUtilities.bytesToString(totalSize) + ")");
            copyDirectory(sourceDirectory, destinationDirectory, overwrite, progressListener, totalSize, 0);
        } finally {
            progressListener.setProgress(1);
        }
    }

    /**
     * returns the size of all descendant files.
     * <p/>
     * When called with a single file, returns file.length();
     *
     * @param file
     * @param progressListener receives size messages and is checked for cancel. May be null.
     * @return the size of all files in the tree formed from file, counted so far if canceled.
     */
    public static long getFileOrFolderSize(File file, ProgressListener progressListener) {
        return getFileOrFolderSize(file, progressListener, 0);
    }

    /**
     * returns the size of all descendant files.
     * <p/>
     * Users should call public {@link #getFileOrFolderSize(java.io.File, jebl.util.ProgressListener)}
     *
     * @param file
     * @param progressListener receives size messages and is checked for cancel. May be null.
     * @param size             size of files that has already been counted
     * @return the size of all files in the tree formed from file, counted so far if canceled.
     */
    private static long getFileOrFolderSize(File file, ProgressListener progressListener, long size) {
        if (file.isDirectory()) {
            File[] files = file.getAbsoluteFile().listFiles();
            for (File f : files) {
                size = getFileOrFolderSize(f, progressListener, size);
                if (progressListener != null) {
                    final String message = StringUtilities.bytesToString(size);
                    // A true result from setMessage is treated as cancel. The partial total is
                    // returned, and callers check isCanceled afterwards.
                    if (progressListener.setMessage("Calculating size (" + message + ") ...")) {
                        return size;
                    }
                }
            }
            return size;
        } else {
            // Anything that is not a directory adds its length; File.length() is 0 for a missing
            // file.
            return size + file.length();
        }
    }

    /**
     * Creates a zip file of all the descendant files of the given file or directory.
     *
     * @param fileOrDirectory       the file or directory that will be added to the zip file.
     * @param zipFile               the destination file. If it already exists, it will be deleted.
     * @param includeRootDirectory  whether to include the root directory as the root entry in the zip file or just the children
     * @param progressListener      a ProgressListener with which to track progress on this. May be checked for cancellation.
     * @throws IOException          if zipping fails
     */
    public static void zip(File fileOrDirectory, File zipFile, boolean includeRootDirectory, ProgressListener progressListener) throws IOException {
        try {
            if ((zipFile).exists()) {
                zipFile.delete();
            }

            // The weights give 99% to sizing and zipping and the last 1% to closing the stream
            // after the second beginSubtask.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{.99,.01});
            progress.setIndeterminateProgress();
            progress.beginSubtask();
            progressListener.setMessage("Calculating size...");
            long totalSize = getFileOrFolderSize(fileOrDirectory, progress);
            if (progress.isCanceled()) {
                return;
            }
            progressListener.setMessage("Zipping files (" + StringUtilities.bytesToString(totalSize) + ")");

            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));

            long result = zip(fileOrDirectory, fileOrDirectory, out, progress, includeRootDirectory, totalSize, 0);
            // A result of 0 means canceled. It also occurs when the input is an empty directory or
            // holds only zero-byte files, so those inputs lose the zip file too.
            if (result == 0) {
                zipFile.delete();
            }
            // Complete the second subtask
            progress.beginSubtask();
            // Closing the ZipOutputStream writes the zip's central directory, and the archive is
            // not readable before this.
            GeneralUtilities.attemptClose(out);

        } finally {
            progressListener.setProgress(1);
        }
    }

    /**
     * Zip the files from fileOrDirectory.
     *
     * @param fileOrDirectory      the file or directory to add to the zip file
     * @param rootDirectory        the root directory (the child of the root directory will be the directories/files at the top level)
     * @param out                  the output stream of the zip file that these contents should be added to
     * @param progressListener     the progress listener (to allow tracking of progress, or for a possible cancellation of the process)
     * @param includeRoot          whether to add the root directory itself as an entry in the zip file.
     * @param totalSizeBeingCopied the total size being packed in the zip file, of ALL files
     * @param copiedSoFar          the number of bytes already packed in the zip file
     * @return the number of bytes already packed in the zip file, including 'copiedSofar', or 0 if canceled. This number
     *         may be greater than totalSizeBeingCopied if copiedSoFar was greater then 0 and totalSizeBeingCopied only counted
     *         for the files being zipped and not 'copiedSoFar'.
     */
    private static long zip(File fileOrDirectory, File rootDirectory, ZipOutputStream out, ProgressListener progressListener, boolean includeRoot, long totalSizeBeingCopied, long copiedSoFar) throws IOException {

        byte[] buf = new byte[1024];
        FileInputStream in = null;

        String relativeDirectory;
        if (fileOrDirectory.isDirectory()) {
            if (includeRoot) {
                out.putNextEntry(new ZipEntry(rootDirectory.getName() + '/'));
                //this will force the loop below to include the directory
                //fileOrDirectory in the paths of the files to zip, rather than
                //just its children.
                rootDirectory = rootDirectory.getParentFile();
            }

            // For example, zipping /data/proj with includeRoot writes the entry "proj/" and moves
            // the root to /data. The index is then 6 ("/data" plus the separator), and
            // relativeDirectory becomes "proj" plus a separator, so every path starts with proj/.
            int index = rootDirectory.getAbsolutePath().length() + 1;
            relativeDirectory = rootDirectory.equals(fileOrDirectory) ? "" : fileOrDirectory.getAbsolutePath().substring(index) + File.separator;
        } else {
            // A single file is stored under its bare name.
            relativeDirectory = "";
        }

        try {

            final File[] files;
            if (fileOrDirectory.isDirectory()) {
                //Get all files below this directory. This includes directories.
                files = fileOrDirectory.getAbsoluteFile().listFiles();
            } else {
                //Just zip the given file, rather than the files below it.
                files = new File[]{fileOrDirectory};
            }

            // An empty directory adds no entries of its own here; its directory entry is written
            // by the caller.
            if (files.length == 0) {
                return copiedSoFar; //directory is empty.
            }
            for (int i = files.length - 1; i >= 0; i--) {
                File file = files[i];
                // Zip entry names use '/', so Windows separators taken from relativeDirectory are
                // converted.
                final String path = relativeDirectory.replace('\\', '/') + file.getName();
                if (file.isDirectory()) {
                    // This test is case-sensitive, unlike the lowercase test in copyDirectory, so
                    // ".SVN" is zipped.
                    if (file.getName().equals(".svn") || file.getName().equals(".cvs")) {
                        continue; // don't copy subversion/cvs admin directories
                    }
                    String dirname = path + "/";
                    out.putNextEntry(new ZipEntry(dirname));
                    out.closeEntry();
                    // The same rootDirectory is passed with includeRoot false, so nested entries
                    // stay relative to the top-level root.
                    copiedSoFar = zip(file, rootDirectory, out, progressListener, false, totalSizeBeingCopied, copiedSoFar);
                } else {
                    in = new FileInputStream(file);

                    // Add ZIP entry to output stream.
                    out.putNextEntry(new ZipEntry(path));

                    // Transfer bytes from the file to the ZIP file
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    // Complete the entry
                    out.closeEntry();
                    in.close();
                    // Progress counts file.length(), which matches how getFileOrFolderSize built
                    // the total.
                    copiedSoFar += file.length();
                    double progress = copiedSoFar / (double) totalSizeBeingCopied;
                    progressListener.setProgress(progress);
                }
                // Returning 0 passes cancellation upward. A canceled child returns 0, and this
                // level sees isCanceled on the same pass and returns 0 as well.
                if (progressListener.isCanceled()) {
                    return 0;
                }
            }
            return copiedSoFar;
        } finally {
            // This closes the input when an exception hits mid-entry.
            GeneralUtilities.attemptClose(in);
        }
    }

    /**
     * Unzips a zip file into a destination directory.
     * <p/>
     * If the destinationDirectory already exists, then the contents of the zip file will be placed it in it.
     * If the destinationDirectory does not exist, it will be created, as will zip file directories beneath it.
     *
     * @param zipFile              zip file to uncompress
     * @param destinationDirectory directory to place files from zip file into
     * @param progressListener     for showing progress unzipping
     * @throws IOException if unzipping fails
     */
    public static void unzip(File zipFile, File destinationDirectory, ProgressListener progressListener) throws IOException {
        if (destinationDirectory.exists()) {
            if (!destinationDirectory.isDirectory()) {
                throw new IllegalArgumentException("destinationDirectory is not a directory: " + destinationDirectory);
            }
        } else {
            if (!destinationDirectory.mkdirs()) {
                throw new IOException("destinationDirectory did not exist and it couldn't be created: " + destinationDirectory);
            }
        }
        progressListener.setIndeterminateProgress();
        progressListener.setMessage("Unzipping...");

        // Entries must stay inside this directory
        final String destinationPath = destinationDirectory.getCanonicalPath();

        // The initial file is the zip file
        final int BUFFER_SIZE = 2048;
        ZipFile zipfile = new ZipFile(zipFile);
        // extracts just the files
        Enumeration e = zipfile.entries();
        byte[] data = new byte[BUFFER_SIZE];
        int count;
        BufferedInputStream is = null;
        BufferedOutputStream dest = null;
        boolean canceled = false;
        try {
            while (e.hasMoreElements()) {
                if (progressListener.isCanceled()) {
                    canceled = true;
                    break;
                }
                ZipEntry entry = (ZipEntry) e.nextElement();
                // Canonical paths resolve "..", "." and symbolic links. An entry named
                // "../other.txt" extracted into /tmp/out resolves to /tmp/other.txt and is
                // rejected before anything is written.
                final String targetName = destinationDirectory.getAbsolutePath() + "/" + entry.getName();
                final String targetPath = new File(targetName).getCanonicalPath();
                // The appended separator stops a sibling such as /tmp/out2 from passing as a child
                // of /tmp/out.
                if (!targetPath.equals(destinationPath) && !targetPath.startsWith(destinationPath + File.separator)) {
                    throw new IOException("zip entry is outside the destination directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    File file = new File(targetName);
                    // mkdirs returns false for an existing directory, so that case is skipped
                    // before it could count as a failure.
                    if (file.exists() && file.isDirectory()) {
                        continue;
                    }
                    boolean ok = new File(targetName).mkdirs();
                    if (!ok) {
                        throw new IOException("can't create dir " + targetName);
                    }
                    continue;
                }
                is = new BufferedInputStream(zipfile.getInputStream(entry));
                // An existing file with the same name is overwritten.
                FileOutputStream fos = new FileOutputStream(targetName);
                dest = new BufferedOutputStream(fos, BUFFER_SIZE);
                while ((count = is.read(data, 0, BUFFER_SIZE)) != -1) {
                    dest.write(data, 0, count);
                }
                //data uncompressed. Close OutputStream.
                dest.flush();
                dest.close();
                is.close();
            }
        } finally {
            if (is != null) {
                GeneralUtilities.attemptClose(is);
            }
            if (dest != null) {
                GeneralUtilities.attemptClose(dest);
            }
            try {
                // A failure to close the zip is ignored, so it cannot replace an exception already
                // thrown in the try block.
                zipfile.close();
            } catch (IOException e1) {
                //nothing
            }
        }
        // This is reached on a normal end and after cancellation, but not when an exception is
        // thrown.
        progressListener.setProgress(1);
    }


    /**
     * (see {@link #copyDirectory(File, File, boolean, jebl.util.ProgressListener)} for more information
     * ).
     *
     * @return the number of bytes copied so far, or 0 if canceled
     */
    private static long copyDirectory(File sourceDirectory, File destinationDirectory, boolean overwrite, ProgressListener progressListener, long totalSizeBeingCopied, long copiedSoFar) throws IOException {
        if (!sourceDirectory.isDirectory()) {
            throw new IllegalArgumentException("copyDirectory source must be a directory. Source is " + sourceDirectory);
        }
        // The name is lowercased, so ".SVN" and ".Cvs" are skipped as well.
        String name = sourceDirectory.getName().toLowerCase();
        if (name.equals(".cvs") || name.equals(".svn")) { //don't copy subversion/cvs admin directories
            return copiedSoFar;
        }

        // mkdir creates only the last level, so the parent of the top-level destination must
        // already exist.
        if (!destinationDirectory.exists()) {
            destinationDirectory.mkdir();
        }
        File[] files = sourceDirectory.getAbsoluteFile().listFiles();
        if (files.length == 0) { //directory is empty.
            return copiedSoFar;
        }
        for (File file : files) {
            File childDestination = new File(destinationDirectory, file.getName());
            if (file.isDirectory()) {
                copiedSoFar = copyDirectory(file, childDestination, overwrite, progressListener, totalSizeBeingCopied, copiedSoFar);
            } else {
                // copyFile gets copiedSoFar by value for its own progress updates; the running
                // total advances here by the file's length.
                copyFile(file, childDestination, overwrite ? TargetExistsAction.Overwrite : TargetExistsAction.Skip, progressListener, totalSizeBeingCopied, copiedSoFar);
                copiedSoFar += file.length();
            }
            // Returning 0 tells the caller that copying was canceled.
            if (progressListener.isCanceled()) { // checked after each file or directory has been copied
                return 0;
            }
        }
        return copiedSoFar;
    }

    /**
     * Recursively delete a directory and all its descendants.
     *
     * @param path             the top of the tree to delete.
     * @param progressListener used to update progress.
     * @return true if successful
     */
    public static boolean deleteDirectory(File path, ProgressListener progressListener) {
        String parentPath;
        try {
            parentPath = path.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // This guards against very short canonical paths such as "/" or "C:\". It only takes
        // effect when assertions are enabled.
        if (parentPath.length() < 4) {
            assert false : "shouldnt delete: " + parentPath; //shouldnt happen.
        }

        if (path.exists()) {
            File[] files = path.listFiles();
            // This is null only when there are no children, in which case the loop body never
            // runs.
            CompositeProgressListener compositeProgress = files.length > 0 ? new CompositeProgressListener(progressListener, files.length) : null;
            for (File file : files) {
                if (compositeProgress.isCanceled()) {
                    return false;
                }
                compositeProgress.beginSubtask();
                String canonicalPath;
                try {
                    canonicalPath = file.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // A child whose canonical path lies outside this tree, for example through a
                // symbolic link, stops the whole delete and returns false.
                if (!canonicalPath.startsWith(parentPath)) {
                    logger.warning("delete directory is in wrong directory (may have followed a link): " + canonicalPath);
                    return false;
                }
                if (file.isDirectory()) {
                    // The nested result is not checked; a leftover child makes the final
                    // path.delete() fail instead.
                    deleteDirectory(file, compositeProgress);
                } else {
                    if (!file.delete()) {
                        logger.warning("Can't delete file " + file);
                    }
                }
            }
        }
        // This returns false with no warning when path did not exist to begin with.
        boolean success = path.delete();
        if (!success && path.exists()) {
            logger.warning("Can't delete folder " + path);
        }
        return success;
    }

    /**
     * Renames a file but retries if that fails.
     */
    public static boolean renameToWithRetry(File source, File destination) {
        // There are up to 20 attempts with a 50 ms pause after each failure, about one second of
        // waiting in total.
        for (int i = 0; i < 20; i++) {
            if (source.renameTo(destination)) {
                if (i > 0) {
                    logger.warning("succeeded on attempt " + (i + 1) + " at renaming " + source + " to " + destination);
                }
                return true;
            }
            // Retrying cannot help when the source is gone or the destination already exists, so
            // these cases fail at once.
            if (!source.exists()) {
                return false;
            }
            if (destination.exists()) {
                return false;
            }
            logger.warning("failed to rename " + source + " to " + destination + ". Waiting 50 ms and trying again...");
            // This requests a collection so that unreachable streams still holding the file can be
            // released before the next attempt.
            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                // Catching the exception clears the thread's interrupt status.
                return false;
            }
        }
        logger.warning("giving up renaming " + source + " to " + destination);
        return false;
    }

    /**
     * Sets the executable flag on a file or directory. If it is a directory then set the flag on all files and directories in it.
     * This is ignored on Windows.
     *
     * @param file the file to set executable flags on
     */
    public static void setExecutableFlags(final File file) throws IOException, InterruptedException {
        if (SystemUtilities.isWindows()) {
            return;
        }

        java.lang.Runtime s_runtime = java.lang.Runtime.getRuntime();
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        if (file.isDirectory()) {
            // After the recursive chmod, the method still goes on to the ls check below.
            String[] args = new String[]{"chmod", "-R", "a+x", file.getCanonicalPath()};
            // Arguments are passed as an array, so no shell parses them and a path with spaces
            // stays one argument.
            Process process = s_runtime.exec(args);
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("chmod -R failed with error code " + exitCode);
            }
        } else if (!file.isFile()) {
            throw new IOException("" + file.getName() + " is not a file");
        }
        //next we check to see if the item is already executable.

        //ls -F <file> will show a "*" after the filename if it is executable and no suffix otherwise.
        String[] args = new String[]{"ls", "-F", file.getCanonicalPath()};
        Process process = s_runtime.exec(args);
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("ls failed with error code " + exitCode);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String result = reader.readLine();
        reader.close();
        // A null line means ls printed nothing, and the chmod then runs.
        if (result != null && result.endsWith("*")) {
            //we are already executable
            return;
        }

        args = new String[]{"chmod", "aug+x", file.getCanonicalPath()};
        process = s_runtime.exec(args);
        int exitValue = process.waitFor();
        if (exitValue != 0) {
            throw new IOException("chmod failed with error code " + exitValue);
        }
    }

    /**
     * @param file the File from which we want a canonical or an absolute path.
     * @return the canonical path of the given file, if possible, otherwise the absolute file. Never returns null.
     */
    @SuppressWarnings("unused")
    public static String getCanonicalOrAbsolutePath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {

        }
        return file.getAbsolutePath();
    }

    /**
     * Deletes a file or directory. If deleting fails and retryIfNecessary is set, runs the garbage collector,
     * waits 50 ms and tries again, up to 20 attempts in total.
     *
     * @return true if the file no longer exists
     */
    public static boolean deleteFileOrDirectory(File file, boolean retryIfNecessary) {
        // The first attempt runs without waiting. Each later one is preceded by a garbage
        // collection and a 50 ms pause.
        for (int i = 0; i < 20; i++) {
            if (!file.exists()) {
                return true;
            }
            if (i > 0) {
                System.gc();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // On interrupt the loop stops, and the final existence check decides the
                    // result.
                    break;
                }
            }
            if (file.isDirectory()) {
                // deleteDirectory's own result is ignored; only whether the file still exists
                // counts.
                deleteDirectory(file, ProgressListener.EMPTY);
            } else {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            if (!file.exists()) {
                return true;
            }
            // Without retry there is exactly one attempt.
            if (!retryIfNecessary) {
                return false;
            }
            logger.warning("failed to delete " + file + ". Waiting 50 ms and trying again...");
        }
        return !file.exists();
    }

    public static File getUserSelectedFile(String title, final FilenameFilter filter, int fileSelectionType) {
        // An installed implementation replaces the Swing chooser below entirely.
        if (implementation != null) {
            return implementation.getUserSelectedFile(title, filter, fileSelectionType);
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(false);
        chooser.setDialogTitle(title);
        if (filter != null) {
            chooser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // FilenameFilter wants a directory and a name; a file without a parent passes
                    // itself as the directory.
                    return filter.accept(f.getParentFile() != null ? f.getParentFile() : f, f.getName());
                }

                @Override
                public String getDescription() {
                    return "Supported files only";
                }
            });
        }
        // This must be a JFileChooser mode such as FILES_ONLY; JFileChooser rejects other values
        // with IllegalArgumentException.
        chooser.setFileSelectionMode(fileSelectionType);
        if (chooser.showDialog(GuiUtilities.getMainFrame(), "Select") == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        } else {
            // This returns null when the dialog is closed without approval.
            return null;
        }
    }

    public static File getUserSelectedSaveFile(String approveButtonText, String title, String defaultFileName, String defaultFilterExtension) {
        // This requires setImplementation to have been called. There is no Swing fallback, so a
        // null implementation throws NullPointerException.
        return implementation.getUserSelectedSaveFile(approveButtonText, title, defaultFileName, defaultFilterExtension);
    }

    /**
     * See {@link #createTempFile(String, String, boolean)}. Creates a temp file which will be deleted once it is no longer referenced.
     */
    @Deprecated
    public static File createTempFile(String prefix, String suffix) throws IOException {
        return createTempFile(prefix, suffix, true);
    }

    /**
     * Perform Geneious-specific initialisations to the process of creating a temporary file.
     * Providers should use this method instead of {@link File#createTempFile(String, String)}
     *
     * @param prefix - See {@link File#createTempFile(String, String)}
     * @param suffix - See {@link File#createTempFile(String, String)}
     * @param deleteFileOnceItIsNoLongerReferenced Whether to delete the file
     * @return a new temporary file
     */
    public static File createTempFile(String prefix, String suffix, boolean deleteFileOnceItIsNoLongerReferenced) throws IOException {
        final File dataDirectory;
        if(implementation == null) {
            // A null directory makes File.createTempFile use the system default temp folder.
            dataDirectory = null;
        } else {
            dataDirectory = implementation.getGeneiousUserDataDirectoryTempFolder();
        }
        try {
            // The new String is a fresh object that only this File and the notifier share.
            String path = new String(File.createTempFile(prefix, suffix, dataDirectory).getCanonicalPath());
            final File tempFile = new File(path);
            // File must keep this exact String instance. The path object given to
            // GarbageCollectionNotifier then stays reachable exactly as long as the returned File
            // does. A File that stored a new String would break that link, so this compares
            // identity rather than using equals.
            if(tempFile.getPath() != path) {
                throw new IllegalStateException("path not identical objects");
            }
            // This separate copy is for the cleanup task, so the Runnable never holds a reference
            // to the tracked path object.
            final String pathCopy = new String(path);
            if (deleteFileOnceItIsNoLongerReferenced) {
                GarbageCollectionNotifier.add(path, new Runnable() {
                    public void run() {
                        File fileToDelete = new File(pathCopy);
                        deleteFileOrDirectory(fileToDelete, true);
                    }
                });
            }
            return tempFile;
        } catch (IOException e) {
            // The cause is kept. The message names the directory, or "null" for the default
            // folder.
            IOException ioException = new IOException("Can't create temp file in " + dataDirectory);
            ioException.initCause(e);
            throw ioException;
        }
    }

    /**
     * How often a file operation is tried before giving up.
     */
    public enum RetryPolicy {
        /** a single attempt */
        Never,
        /** up to 20 attempts straight away, with a garbage collection and a 50 ms pause before each retry */
        Now
    }

    /**
     * Deletes a file or directory as {@link #deleteFileOrDirectory(File, boolean)}, retrying as the policy says.
     * @return true if the file no longer exists
     */
    public static boolean deleteFileOrDirectory(File file, RetryPolicy retryPolicy) {
        return deleteFileOrDirectory(file, retryPolicy == RetryPolicy.Now);
    }

    /**
     * @return true if the file is not null and exists
     */
    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * Creates a new empty temporary directory, see {@link #createTempFile(String, String, boolean)}.
     * @param deleteOnceItIsNoLongerReferenced whether to delete the directory and its contents once the returned file is no longer referenced
     */
    public static File createTempDir(boolean deleteOnceItIsNoLongerReferenced) throws IOException {
        File dir = createTempFile("dir", "", deleteOnceItIsNoLongerReferenced);
        if (!dir.delete() || !dir.mkdir()) {
            throw new IOException("Can't create temp directory " + dir);
        }
        return dir;
    }

    /**
     * Creates a hard link at destination to the existing file source.
     * @return true if the link was made, false if the file system or platform does not allow it
     */
    public static boolean createHardLink(File source, File destination) {
        try {
            java.nio.file.Files.createLink(destination.toPath(), source.toPath());
            return true;
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            logger.fine("Can't create hard link from " + source + " to " + destination + ": " + e);
            return false;
        }
    }

    /**
     * Finds a resource as {@link Class#getResource(String)} does, relative to the class's package unless path starts with '/'.
     * A resource inside a jar is copied to a temporary file.
     * @return the resource's file
     * @throws IllegalStateException if there is no such resource
     */
    public static File getResourceForClass(Class clazz, String path) {
        java.net.URL url = clazz.getResource(path);
        if (url == null) {
            throw new IllegalStateException("Can't find resource " + path + " for " + clazz.getName());
        }
        try {
            if ("file".equals(url.getProtocol())) {
                return new File(url.toURI());
            }
            String name = new File(url.getPath()).getName();
            File copy = new File(createTempDir(true), name);
            try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return copy;
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Can't read resource " + url, e);
        }
    }

    private interface FileOpener<T> {
        T open() throws FileNotFoundException;
    }

    /**
     * Opens a file, retrying like {@link #renameToWithRetry(File, File)} while an existing file can't be opened,
     * for example because another process holds it.
     */
    private static <T> T openWithRetry(File file, FileOpener<T> opener) throws FileNotFoundException {
        for (int i = 0; ; i++) {
            try {
                return opener.open();
            } catch (FileNotFoundException e) {
                if (i >= 19 || !file.exists()) {
                    throw e;
                }
                logger.warning("failed to open " + file + ". Waiting 50 ms and trying again...");
                System.gc();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    throw e;
                }
            }
        }
    }

    public static FileInputStream newFileInputStreamWithRetry(final File file) throws FileNotFoundException {
        return openWithRetry(file, () -> new FileInputStream(file));
    }

    public static FileOutputStream newFileOutputStreamWithRetry(final File file) throws FileNotFoundException {
        return openWithRetry(file, () -> new FileOutputStream(file));
    }

    /**
     * @param mode as for {@link java.io.RandomAccessFile#RandomAccessFile(File, String)}
     */
    public static java.io.RandomAccessFile newRandomAccessFileWithRetry(final File file, final String mode) throws FileNotFoundException {
        return openWithRetry(file, () -> new java.io.RandomAccessFile(file, mode));
    }
}
