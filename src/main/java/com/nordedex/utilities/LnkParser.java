package com.nordedex.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Reads the target of a Windows shell link (.lnk) file that points to a file on a local volume.
 */
public class LnkParser {
    private static final int HEADER_SIZE = 0x4C;
    private static final int HAS_LINK_TARGET_ID_LIST = 0x1;
    private static final int HAS_LINK_INFO = 0x2;
    private static final int VOLUME_ID_AND_LOCAL_BASE_PATH = 0x1;

    private final File realFile;

    /**
     * @param lnkFile the shell link to read
     * @throws IOException if the file can't be read or isn't a shell link
     */
    public LnkParser(File lnkFile) throws IOException {
        byte[] data = Files.readAllBytes(lnkFile.toPath());
        if (data.length < HEADER_SIZE || readInt(data, 0) != HEADER_SIZE) {
            throw new IOException(lnkFile + " is not a shell link");
        }
        int flags = readInt(data, 0x14);
        int pos = HEADER_SIZE;
        if ((flags & HAS_LINK_TARGET_ID_LIST) != 0) {
            pos += 2 + readShort(data, pos);
        }
        File target = null;
        if ((flags & HAS_LINK_INFO) != 0 && pos + 28 <= data.length) {
            int linkInfoFlags = readInt(data, pos + 8);
            if ((linkInfoFlags & VOLUME_ID_AND_LOCAL_BASE_PATH) != 0) {
                String basePath = readString(data, pos + readInt(data, pos + 16));
                String suffix = readString(data, pos + readInt(data, pos + 24));
                target = new File(basePath + suffix);
            }
        }
        realFile = target;
    }

    /**
     * @return the file the link points to, or null if it doesn't point to a file on a local volume
     */
    public File getRealFile() {
        return realFile;
    }

    private static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    private static int readInt(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset + 4 > data.length) throw new IOException("Truncated shell link");
        return readShort(data, offset) | readShort(data, offset + 2) << 16;
    }

    /** Reads a null terminated string in the system code page. */
    private static String readString(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset >= data.length) throw new IOException("Truncated shell link");
        int end = offset;
        while (end < data.length && data[end] != 0) end++;
        return new String(data, offset, end - offset, Charset.defaultCharset());
    }
}
