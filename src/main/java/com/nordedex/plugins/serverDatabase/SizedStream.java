package com.nordedex.plugins.serverDatabase;

import java.io.InputStream;

/**
 * An input stream together with its length.
 */
public class SizedStream {
    /**
     * Public, mutable fields. An int length cannot represent more than Integer.MAX_VALUE bytes.
     */
    public InputStream stream;
    public int length;

    public SizedStream(int length, InputStream stream) {
        this.stream = stream;
        this.length = length;
    }
}
