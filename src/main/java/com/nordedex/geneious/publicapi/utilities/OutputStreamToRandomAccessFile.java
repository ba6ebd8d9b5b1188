package com.nordedex.geneious.publicapi.utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An output stream that writes to a RandomAccessFile at its current position. Closing the stream does not
 * close the file.
 */
public class OutputStreamToRandomAccessFile extends OutputStream {
    private final RandomAccessFile file;

    public OutputStreamToRandomAccessFile(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public void write(int b) throws IOException {
        file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        file.write(b, off, len);
    }
}
