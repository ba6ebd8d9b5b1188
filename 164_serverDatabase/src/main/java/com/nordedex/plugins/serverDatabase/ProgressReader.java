/*
 * Both read overloads first check the listener for cancellation and throw
 * ProgressInterruptedIOException if it is set. They then read through the decoding reader, add the
 * count returned to a running total and report that total divided by totalLength.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import jebl.util.ProgressListener;

/**
 * An InputStreamReader which also updates a ProgressListener based on the number of characters read versus the
 * expected total length.
 */
public class ProgressReader extends InputStreamReader {
    private ProgressListener listener;
    private long totalLength;

    public ProgressReader(InputStream stream, String charsetName, ProgressListener listener, long totalLength) throws UnsupportedEncodingException {
        super(stream, charsetName);
        this.listener = listener;
        this.totalLength = totalLength;
    }

    /**
     * Counts characters returned by the reader rather than bytes taken from the stream; for
     * example, 250 characters against a totalLength of 1000 reports 0.25.
     */
    private int bytesRead = 0;

    @Override
    public int read() throws IOException {
        if(listener.isCanceled()) {
            throw new ProgressInputStream.ProgressInterruptedIOException("Reading cancelled");
        }
        int result = super.read();
        // End of stream (-1) leaves the count and the reported progress unchanged.
        if(result != -1) {
            bytesRead++;
            listener.setProgress(bytesRead / (double)totalLength);
        }
        return result;
    }

    @Override
    public int read(char cbuf[], int offset, int length) throws IOException {
        if(listener.isCanceled()) {
            throw new ProgressInputStream.ProgressInterruptedIOException("Reading cancelled");
        }
        int result = super.read(cbuf, offset, length);
        if(result != -1) {
            bytesRead += result;
            listener.setProgress(bytesRead / (double)totalLength);
        }
        return result;
    }
}
