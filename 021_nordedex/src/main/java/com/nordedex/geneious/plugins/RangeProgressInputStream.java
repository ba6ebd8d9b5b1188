package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * ProgressInputStream that delivers progress updates to a {@link RangeProgressListener} and can be canceled by it.
 *
 */
public class RangeProgressInputStream extends ProgressInputStream {

    private RangeProgressListener listener;

    /**
     * Constructs a RangeProgressInputStream. When {@link #close()} is called, it will close both <code>inputStream</code> and <code>progressListener</code>.
     *
     * @param progressListener The listener that may cancel the input stream it is listening to and receive progress updates
     * @param inputStream The stream from which we are reading data
     * @param length The length of the complete stream of data to be read from
     */
    public RangeProgressInputStream(RangeProgressListener progressListener, InputStream inputStream, long length) {
        // No listener is handed to the superclass; progress goes to this class's own listener
        // through updateProgress instead.
        super(null, inputStream, length);
        this.listener = progressListener;
    }

    /**
     * Constructs a RangeProgressInputStream. When {@link #close()} is called, it will close both <code>file</code> and <code>progressListener</code>.
     *
     * @param progressListener The listener that may cancel the input stream it is listening to and receive progress updates
     * @param file The file to be read
     * @throws FileNotFoundException if the file cannot be opened
     */
    public RangeProgressInputStream(RangeProgressListener progressListener, File file) throws FileNotFoundException {
        // The stream is opened before the length is read, so a missing file fails with
        // FileNotFoundException from the open.
        this(progressListener, new FileInputStream(file), file.length());
    }

    /**
     * Forwards raw counts without normalising them and returns the listener's cancel state, so the
     * listener is asked on every update.
     */
    protected boolean updateProgress(long bytesRead, long totalLength) {
        listener.setProgress(bytesRead, totalLength);
        return listener.isCanceled();
    }

    @Override
    public void close() throws IOException {
        // The stream is closed first, so the listener is closed only if super.close() does not
        // throw.
        super.close();
        listener.close();
    }
}
