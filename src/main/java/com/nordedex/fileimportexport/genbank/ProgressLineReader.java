/*
 * Reads a file line by line and reports progress to a ProgressListener after each line, estimating
 * the position from line lengths against the file size.
 */
package com.nordedex.fileimportexport.genbank;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import jebl.util.ProgressListener;

public class ProgressLineReader extends LineNumberReader {
    private long bytesRead = 0;
    private final long totalLength;
    private long markedBytes = 0;

    public double getMaxProgress() {
        // Reports half of the furthest fraction reached, capped at 1; e.g. 500 of 1000 bytes gives
        // 0.25.
        return Math.min(1, ((double)furthestBytes) / (2 * totalLength));
    }

    public double getProgress() {
        return Math.min(1, ((double)bytesRead) / totalLength);
    }

    public ProgressLineReader(File file, ProgressListener progress ) throws FileNotFoundException {
        super(new FileReader(file));
        this.totalLength = file.length();
        this.progressListener = progress;
    }

    private final ProgressListener progressListener;

    public String readLine() throws IOException {
        String line = super.readLine();
        if(line != null) {
            // Estimates consumed bytes as the line's characters plus the platform separator
            // length.
            bytesRead += line.length() + System.getProperty("line.separator").length();
            // reset does not rewind furthestBytes, so reported progress never goes backwards.
            furthestBytes = Math.max(bytesRead, furthestBytes);
            progressListener.setProgress(getMaxProgress());
        }
        return line;
    }

    private long furthestBytes = 0;

    public void reset() throws IOException {
        super.reset();
        // Rewinds the count to the value saved by mark.
        bytesRead = markedBytes;
    }

    public void mark(int readAheadLimit) throws IOException {
        super.mark(readAheadLimit);
        markedBytes = bytesRead;
    }
}
