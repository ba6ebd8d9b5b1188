/*
 * Wraps a file in an input stream that does not create the buffered FileInputStream until the
 * first read, skip, available, mark, reset, markSupported or close call. Each of those calls
 * openStream first and then hands the call to the one shared buffered stream, so the file is
 * opened at most once per instance. getStream returns null until then.
 */
package com.nordedex.geneious.nucleus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * This InputStream holds off actually opening the file it holds until it is asked to do something.
 */
public class OpenOnFirstOperationInputStream extends InputStream {
    private File file;
    /**
     * Stays null until openStream runs, and nothing sets it back to null, so a closed stream is
     * not reopened.
     */
    private InputStream stream = null;

    public OpenOnFirstOperationInputStream(File file) {
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        openStream();
        return stream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        openStream();
        return stream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        openStream();
        return stream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        openStream();
        return stream.skip(n);
    }

    @Override
    public int available() throws IOException {
        openStream();
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        // Opens the file even when nothing was read, so closing an unused instance still acquires
        // and then releases a file handle.
        openStream();
        stream.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // mark cannot throw checked exceptions, so a missing file surfaces here as an unchecked
        // RuntimeException.
        try {
            openStream();
        } catch (FileNotFoundException e) {
            // hopefully unlikely
            throw new RuntimeException(e);
        }
        if (markSupported()) {
            stream.mark(readlimit);
        } else {
            throw new UnsupportedOperationException("Doesn't support mark");
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        openStream();
        stream.reset();
    }

    @Override
    public boolean markSupported() {
        try {
            openStream();
        } catch (FileNotFoundException e) {
            // hopefully unlikely
            throw new RuntimeException(e);
        }
        return stream.markSupported();
    }

    @Nullable
    public InputStream getStream() {
        return stream;
    }

    public File getFile() {
        return file;
    }

    /**
     * A missing or unreadable file raises FileNotFoundException at first use rather than at
     * construction.
     */
    private void openStream() throws FileNotFoundException {
        if (stream == null) {
            stream = new BufferedInputStream(new FileInputStream(file));
        }
    }
}
