package com.nordedex.geneious.plugins;

import com.nordedex.geneious.common.Program;

import jebl.util.ProgressListener;

/**
 * An extension for the ProgressListener interface that supports receiving setProgress() events with
 * information not normalized to the 0.0 to 1.0 range.
 *
 */
public interface RangeProgressListener {
    /**
     * current and max are raw counts, such as bytes read and total bytes, not a fraction in the
     * 0.0 to 1.0 range.
     */
    public void setProgress(long current, long max);

    public boolean isCanceled();

    /**
     *  Call to indicate that work is completed and linked things, such as streams, should be closed too
     */
    public void close();

    static class ProgressListenerAdapter implements RangeProgressListener {

        final ProgressListener progressListener;
        private int progressUpdateCount=0;

        /**
         * A null listener throws outside a distribution build; in a distribution it becomes
         * ProgressListener.EMPTY, so the field is never null once construction finishes.
         */
        public ProgressListenerAdapter(ProgressListener progressListener) {
            if(progressListener == null) {
                if (!Program.isRunningFromADistribution()) {
                    throw new NullPointerException("null ProgressListener should be replaced with ProgressListener.EMPTY");
                }
                progressListener = ProgressListener.EMPTY;
            }
            this.progressListener = progressListener;
        }

        public int getSetProgressCount(){
            return progressUpdateCount;
        }


        /**
         * Counts every call, then normalises; for example, value 512 with max 2048 is passed on as
         * 0.25.
         */
        public void setProgress(long value, long max) {
            progressUpdateCount += 1;
            if(progressListener == null) {
                return;
            }
            progressListener.setProgress(value / (double) max);
        }

        public boolean isCanceled() {
            return progressListener.isCanceled();
        }

        /**
         * Nothing is released here, and the wrapped ProgressListener is left open.
         */
        public void close() {
        }
    }
}
