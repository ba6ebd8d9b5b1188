/*
 * Counts the characters written to it without keeping them, and reports progress to an optional
 * listener as it goes. Each write adds its length to a running count and then calls checkProgress,
 * which may raise an IOException to stop the caller's output when the listener asks to cancel.
 */
package com.nordedex.utilities;

import java.io.IOException;
import java.io.Writer;

import jebl.util.ProgressListener;

public class CharacterCountingWriter extends Writer {

    private long countToCallFiftyPercent;
    private jebl.util.ProgressListener progressListener;
    private long lastProgressCount = 0;
    private int count = 0;
    /**
     *
     * @param progressListener
     * @param countToCallFiftyPercent  the number of characters where we say that we are 50% done
     */
    public CharacterCountingWriter(jebl.util.ProgressListener progressListener, long countToCallFiftyPercent) {
        this.progressListener = progressListener;
        this.countToCallFiftyPercent = countToCallFiftyPercent;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        count+=len;
        checkProgress();
    }

    private void checkProgress() throws IOException {
        if(progressListener == null) {
            return;
        }
        // Reports only after more than 100000 characters have arrived since the last report, so
        // small writes do not call the listener each time.
        if(count > lastProgressCount + 100000) {
            lastProgressCount = count;
            // The fraction nears 1 but never reaches it: with countToCallFiftyPercent 20000000, a
            // count of 20000000 gives 0.5 and 60000000 gives 0.75.
            double fractionDone = (double) (count) / (count + countToCallFiftyPercent);
            // A true return from setProgress is treated as a cancel request and reaches the
            // writer's caller as an IOException.
            if (progressListener.setProgress(fractionDone)) {
                throw new IOException("Cancelled");
            }
        }
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }

    public int getCharacterCount() {
        return count;
    }


}
