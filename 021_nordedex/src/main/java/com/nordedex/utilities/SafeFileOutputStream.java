package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A class to allow a file to be safely overwritten. It lets you write to a temporary file, and then only replace the
 * existing file with your new file after writing is complete.
 * Users of this class should endeavour to use this class in a safe fashion
 * i.e. write a new file so that it is complete, then call close to finish
 */

public class SafeFileOutputStream extends FileOutputStream {

    private File file;
    private boolean closed = false;
    private boolean rolledBack = false;

    /**
     * Delete the given file and any associated files. For example deletes associated old and new files.
     *
     * @param file - the file to delete
     * @throws IOException if a delete operation fails or does not complete in a reasonable amount of time.
     */
    public static void delete(File file) throws IOException {
        deleteWithRetry(getNewFile(file));
        deleteWithRetry(file);
        deleteWithRetry(getOldFile(file));
    }

    private static File getOldFile(File file) {
        return new File(file.getAbsolutePath() + ".old");
    }

    private static File getNewFile(File file) {
        return new File(file.getAbsolutePath() + ".new");
    }

    /**
     * Create a new SafeFileOutputStream. The file parameter specifies the filename of the actual file not a new or an
     * old file.
     * This stream writes to the file.new file. If it is closed successfully this file is then renamed to file.
     *
     * @param file the name to give the file once this stream has been closed successfully.
     */
    public SafeFileOutputStream(File file) throws FileNotFoundException {
        super(getNewFile(file));
        this.file = file;
    }

    private static String describeFile(File file) {
        String s = file + " (";
        if (file.canRead()) s += "R";
        if (file.canWrite()) s += "W";
        s += ", ";
        if (file.exists()) s += "last modified at " + file.lastModified();
        else s += "doesn't exist";
        s += ")";
        return s;
    }

    private static void renameWithLogging(File from, File to, long startAt) throws IOException {
        long renameAt = System.currentTimeMillis();

        if (!FileUtilities.renameToWithRetry(from, to)) {
            Thread.dumpStack();
            String err = "Tried to close stream at " + startAt + " and tried to rename at " + renameAt + ", giving up at " + System.currentTimeMillis() + ": ";
            err += "Failed renaming ";
            err += describeFile(from);
            err += " -> ";
            err += describeFile(to);
            throw new IOException(err);
        }

    }

    /**
     * Close the stream and replace the file with the newly written one. The existing file is first renamed to
     * file.old (or deleted if an old file is already there), then file.new is renamed to file and the old file
     * is deleted.
     */
    @Override
    public void close() throws IOException {
        long startAt = System.currentTimeMillis();

        //closeStage lets tests stop closing at a given step to simulate a crash at that point.
        if (closed) return;
        closed = true;
        super.close();
        if (rolledBack) return;

        if (closeStage == 1) return;
        File oldFile = getOldFile(file);
        File newFile = getNewFile(file);
        if (file.exists()) {
            if (oldFile.exists()) {
                //We know we can always delete this file safely if it is there
                deleteWithRetry(file);
            } else {
                renameWithLogging(file, oldFile, startAt);
            }
        }
        if (closeStage == 2) return;
        renameWithLogging(newFile, file, startAt);
        if (closeStage == 3) return;
        deleteWithRetry(oldFile);
    }

    /**
     * This method attempts to close the stream in a way that will leave the file unchanged. i.e. The contents of file
     * before (that is prior to start writing to this output stream) will still be the contents of file. The stream is
     * closed and the file.new file written so far is deleted.
     */
    public void rollBack() throws IOException {
        if (rolledBack || closed) return;
        rolledBack = true;
        super.close();
        File fNew = getNewFile(file);
        fNew.delete();
    }

    private static void deleteWithRetry(File f) throws IOException {
        if (!f.exists()) return;
        int nTries = 20;
        for (int i = 0; i < nTries; ++i) {
            if (f.delete()) {
                if (i > 0) Logs.warning("succeeded on attempt " + (i + 1) + " at deleting " + f);
                return;
            }
            if (!f.exists()) throw new IOException("tried to delete file that doesn't exist " + f);
            Logs.warning("failed to delete " + f + ". Waiting 50 ms and trying again...");
            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException("failed to delete " + f);
            }
        }
        Logs.warning("giving up deleting " + f);
        throw new IOException("failed to delete " + f);
    }

    static int closeStage = 0;
}
