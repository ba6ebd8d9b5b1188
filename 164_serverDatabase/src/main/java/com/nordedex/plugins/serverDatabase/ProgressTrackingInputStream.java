/*
 * Every InputStream method forwards to the current value of the stream field. trackProgress
 * replaces that field with a ProgressInputStream that wraps the previous stream and is given the
 * stored length. Progress is therefore reported only for reads made after that call.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.IOException;
import java.io.InputStream;

import jebl.util.ProgressListener;

/**
 * A *very* thin wrapper around an InputStream to allow progress tracking to be enabled after the stream was created
 */
public class ProgressTrackingInputStream extends InputStream {
    /**
     * Public and reassigned by trackProgress; the overrides read it afresh on each call.
     */
    public InputStream stream;
    public long length;
    public ProgressTrackingInputStream(long length, InputStream inputStream) {
        this.stream = inputStream;
        this.length = length;
    }

    /**
     * Bytes read before this call are not seen by the new wrapper. Calling it twice wraps the
     * stream again, giving two nested trackers.
     */
    public void trackProgress(ProgressListener progressListener) {
        stream = new ProgressInputStream(progressListener, stream, length);
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return stream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        stream.reset();
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

}
