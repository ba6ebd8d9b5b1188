/*
 * Wraps an InputStream so that every read and skip adds the bytes returned to a running count and
 * reports that count to a ProgressListener. When the total size is known, the count becomes a
 * fraction of it. When the size is 0 (unknown), the count becomes a readable "N KB read" style
 * message instead. If the listener's setProgress or setMessage returns true, the next read throws
 * ProgressInterruptedIOException, carrying the bytes read so far. reset rebuilds the count from
 * the wrapped stream's available().
 */
package com.nordedex.geneious.publicapi.utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

import jebl.util.ProgressListener;

/**
 * An InputStream that tracks its byte-length and reports progress to a {@link ProgressListener}
 */
public class ProgressInputStream extends FilterInputStream {

    /**
     * Thrown by reportBytesRead when the listener returns true. Its message is prefixed with the
     * simple class name, giving "ProgressInputStream: message".
     */
    public static class ProgressInterruptedIOException extends InterruptedIOException {

        public ProgressInterruptedIOException() {
            super(ProgressInputStream.class.getSimpleName());
        }

        public ProgressInterruptedIOException(String message) {
            super(ProgressInputStream.class.getSimpleName() + ": " + message);
        }
    }

    private ProgressListener progressListener;
    /**
     * Running total of bytes returned by read and skip. It never shrinks except through reset.
     */
    private long bytesRead = 0;
    /**
     * A value of 0 means the length is unknown, which sends updateProgress down its message
     * branch.
     */
    private long totalSize = 0;

    private boolean debug = false;

    private boolean suppressFailureOnClose;

    public ProgressInputStream(ProgressListener progressListener, InputStream in, long size) {
        super(in);
        // Substituting EMPTY lets every later listener call run without a null check.
        if (progressListener == null) {
            progressListener = ProgressListener.EMPTY;
        }
        this.totalSize = size;
        this.progressListener = progressListener;
        if (size == 0) {
            progressListener.setIndeterminateProgress();
        }
    }

    public ProgressInputStream(ProgressListener progressListener, File file) throws FileNotFoundException {
        // The size is fixed from file.length() at construction.
        this(progressListener, FileUtilities.newFileInputStreamWithRetry(file), file.length());
    }

    /**
     * If set to true, an IOException thrown while closing the underlying stream is printed and ignored
     * instead of being rethrown from {@link #close()}.
     *
     * @param suppressFailureOnClose true to ignore failures when closing the underlying stream
     * @return this stream
     */
    public ProgressInputStream setSuppressFailureOnClose(boolean suppressFailureOnClose) {
        this.suppressFailureOnClose = suppressFailureOnClose;
        return this;
    }

    public int read() throws IOException {
        int c = in.read();
        // End of stream (-1) still calls reportBytesRead with 0, so the listener is consulted even
        // when no bytes arrive.
        reportBytesRead(c >= 0 ? 1 : 0);
        if (debug && (c >= 0)) {
             System.out.println("read character =" + c);
        }

        return c;
    }

    private void reportBytesRead(long progress) throws InterruptedIOException {
        if (progress > 0) {
            bytesRead += progress;
        }
        // A true return from the listener stops reading by throwing, with bytesTransferred set to
        // the count so far.
        if (updateProgress(bytesRead, totalSize)) {
            InterruptedIOException ie = new ProgressInterruptedIOException();
            ie.bytesTransferred = (int) bytesRead;
            throw ie;
        }
    }

    /**
     * With a known size, 512 of 2048 bytes gives 0.25, and the assert allows a tiny overshoot past
     * 1.0. With an unknown size, 3145728 bytes gives "3.00 MB read", 2048 gives "2.00 KB read",
     * and exactly 1024 gives "1024 bytes read" because the tests are strict.
     */
    protected boolean updateProgress(long bytesSoFar, long size) {
        if (size > 0) {
            double progress = (double) bytesSoFar / (double) size;
            if(progress < 0.0) {
                assert false : "Progress " + progress + "is negative. bytesSoFar=" + bytesSoFar + " size=" + size;
                return progressListener.setProgress(0);
            }
            assert (progress <= 1.000001) : "Progress " + progress + "exceed 100%. bytesSoFar=" + bytesSoFar + " size=" + size;
            return progressListener.setProgress(progress);
        }
        String sizeString;
        if (bytesSoFar > (1024 * 1024)) {
            sizeString = String.format("%.2f", bytesSoFar / (1024 * 1024.0)) + " MB";
        } else if(bytesSoFar > 1024) {
            sizeString = String.format("%.2f", bytesSoFar / (1024.0)) + " KB";
        } else {
            sizeString = bytesSoFar + " bytes";
        }
        return progressListener.setMessage(sizeString + " read");
    }

    public int read(byte b[]) throws IOException {
        int bytes = in.read(b);
        if ((bytes > 0) && debug) {
            System.out.println("read =" + (new String(b, 0, bytes)));
        }
        reportBytesRead(bytes > 0 ? bytes : 0);
        return bytes;
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        int bytes;
        try {
            bytes = in.read(data, offset, length);
        } catch (SocketException e){
            // A socket failure after the listener is canceled is treated as end of stream.
            // Otherwise the exception propagates.
            if(this.progressListener.isCanceled()){
                return -1;
            }else{
                throw e;
            }
        }

        if ((bytes > 0) && debug) System.out.println("read =" + (new String(data, offset, bytes)));
        reportBytesRead(bytes > 0 ? bytes : 0);
        return bytes;
    }

    public long skip(long n) throws IOException {
        long bytes = in.skip(n);
        // Skipped bytes count as progress just like read bytes.
        reportBytesRead(bytes > 0 ? bytes : 0);
        return bytes;

    }

    public void close() throws IOException {
        if (suppressFailureOnClose) {
            try {
                in.close();
            } catch (IOException ex) {
                System.err.println("close on InputStream threw exception, ignoring");
                ex.printStackTrace();
            }
        } else {
            in.close();
        }
    }

    public synchronized void reset() throws IOException {
        in.reset();
        // Assumes available() reports the bytes remaining to the end: with totalSize 1000 and 600
        // available, the count becomes 400.
        bytesRead = totalSize - in.available();
        reportBytesRead(0);
    }
}
