package com.nordedex.geneious.publicapi.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An input stream that reads a RandomAccessFile from its current position on. Closing the stream does not
 * close the file.
 */
public class InputStreamFromRandomAccessFile extends InputStream {
    private final RandomAccessFile file;

    public InputStreamFromRandomAccessFile(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        long position = file.getFilePointer();
        long target = Math.max(position, Math.min(file.length(), position + n));
        file.seek(target);
        return target - position;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, file.length() - file.getFilePointer()));
    }
}
