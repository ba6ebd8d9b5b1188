/*
 * Counts the bytes written to it without storing them, and reports progress to an optional
 * listener. Both write methods add to the count and then call checkProgress, which raises an
 * IOException when the listener asks to cancel.
 */
package com.nordedex.utilities;

import java.io.IOException;
import java.io.OutputStream;

import jebl.util.ProgressListener;

public class OutputStreamCounter extends OutputStream {

    private final jebl.util.ProgressListener progressListener;
    /**
     * The constructor always overwrites this default.
     */
    private long numberOfBytesToCall50PercentAt = 100000;
    private long lastProgressCount = 0;

    /**
     *
     * @param progressListener
     * @param numberOfBytesToCall50PercentAt  the number of bytes where we say that we are 50% done
     */
    public OutputStreamCounter(jebl.util.ProgressListener progressListener, long numberOfBytesToCall50PercentAt) {
        this.progressListener = progressListener;
        this.numberOfBytesToCall50PercentAt = numberOfBytesToCall50PercentAt;
    }

    private void checkProgress() throws IOException {
        if(progressListener == null) {
            return;
        }
        // Reports only once more than 100000 bytes have arrived since the last report, so writing
        // one byte at a time does not call the listener for every byte.
        if(count > lastProgressCount + 100000) {
            lastProgressCount = count;
            // The fraction equals 0.5 when count equals numberOfBytesToCall50PercentAt; for
            // example, 100000 of 100000 gives 0.5 and 300000 gives 0.75.
            double fractionDone = (double) (count) / (count + numberOfBytesToCall50PercentAt);
            if (progressListener.setProgress(fractionDone)) {
                throw new IOException("Cancelled");
            }
        }
    }

    /**
     * A long, so large outputs can be counted past the int range.
     */
    long count  = 0;
    @Override
    public void write(int b) throws IOException {
        count++;
        checkProgress();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        count+=len;
        checkProgress();
    }

    public long getCount() {
        return count;
    }
}
