package com.nordedex.plugins.fileimportexport.gcgimporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads lines until isEndOfBlock accepts the current line. That end line is not processed and
 * stays in currentLine.
 */
abstract class LineBlockReader {
    final BufferedReader reader;
    private String currentLine;

    /**
     * Hook that is called for each line parsed, as long as the line isn't an end of block line
     * @param line the current line
     */
    protected abstract void processLine(String line);

    /**
     * @return true if the end of the current block has been reached
     */
    protected abstract boolean isEndOfBlock();

    LineBlockReader(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    LineBlockReader(BufferedReader reader) {
        this.reader = reader;
    }

    /**
     * False only when input was already empty. End of file without an end line still returns true,
     * so callers check isExhausted.
     */
    boolean readBlock() throws IOException {
        currentLine = reader.readLine();
        if(currentLine == null) {
            return false;
        }
        while(currentLine != null && !isEndOfBlock()) {
            processLine(currentLine);
            currentLine = reader.readLine();
        }
        return true;
    }

    String getCurrentLine() {
        return currentLine;
    }

    boolean isExhausted() {
        return getCurrentLine() == null;
    }
}
