package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Attempts to split a progress bar into multiple sub-progresses. Useful for measuring progress of a task when another task takes place during a portion of that task
 */
public class SplitProgress {
    private SplitProgress() {}

    /**
     * Splits the progress into equal sections.
     * @param toSplit the progress to split
     * @param sections how many chunks to split the ProgressListener into
     * @return the list of ProgressListeners that update the progress as a whole
     */
    public static List<ProgressListener> createtSplitProgress(ProgressListener toSplit, int sections) {
        List<ProgressListener> returner = new ArrayList<ProgressListener>(sections);
        // All sub-listeners share this one-element array, so each adds its own change to a running
        // total that is then passed to toSplit.
        double[] totalProgressHolder = new double[1];
        // Every section gets the same share. For example, 4 sections get 0.25 each, and 0 sections
        // give an empty list.
        double weighting = 1.0 / sections;
        for(int i = 0;i < sections;i++) {
            returner.add(new PartialProgress(totalProgressHolder, weighting, toSplit));
        }
        return returner;
    }

    /**
     * <p>Splits the ProgressListener into a number of progresses.</p>
     * <p>
     * If your root progress consists of multiple method calls some of which may wait on sub tasks of various weights,
     * you may want to use this method to split that ProgressListener up into the sub tasks it is waiting on.  You can
     * do this by splitting out dummy ProgressListeners into the subtasks.  When the threads that work on the sub tasks
     * call {@link PartialProgress#setProgress(double)}, setProgress() will be called on the parent
     * as the sum of the weighted sub progresses
     * </p>
     *
     * 
     * @param toSplit the ProgressListener to split into sub progress listeners
     * @param splitWeightings defines the size of each sub task that will be given a fake ProgressListener.  The numbers
     * represent weights relative to each other
     * @return The dummy ProgressListeners for each subProgress.  To set the progress on a given sub task just call setProgress on the
     * corresponding ProgressListener.
     */
    public static List<ProgressListener> createtSplitProgress(ProgressListener toSplit, double... splitWeightings) {
        // The weights are normalised to sum to 1, so weights of 1 and 3 become 0.25 and 0.75. An
        // empty argument list gives an empty list.
        double total = 0.0;
        for(double d : splitWeightings) {
            total += d;
        }
        double[] translatedWeights = new double[splitWeightings.length];
        for(int i = 0;i < splitWeightings.length;i++) {
            translatedWeights[i] = splitWeightings[i] / total;
        }
        return createPartialProgresses(toSplit, translatedWeights);
    }

    /**
     * Returns the current fraction complete.  The ProgressListener passed in MUST be one of those returned by
     * {@link #createtSplitProgress(jebl.util.ProgressListener,double[])}.  This will usually be used to determine
     * the progress of one of the child ProgressListeners so that another (possibly another child ProgressListener)
     * can be told how much progress to use.
     *
     * @param progressListener
     * @return the current fraction complete.  This will be equal to the parameter last passed to {@link jebl.util.ProgressListener#setProgress(double)}
     * @throws IllegalArgumentException if the progressListener was not returned by calling
     * {@link #createtSplitProgress(jebl.util.ProgressListener,double[])}
     */
    public static double getProgress(ProgressListener progressListener) {
        // This is the sub-listener's own fraction, not the combined progress that is sent to the
        // parent.
        if(progressListener instanceof PartialProgress) {
            return ((PartialProgress)progressListener).fraction;
        }
        throw new IllegalArgumentException("progressListener was not returned from SplitProgress");
    }

    /**
     * One holder is shared by the whole list, so only listeners created together add to the same
     * total.
     */
    private static List<ProgressListener> createPartialProgresses(ProgressListener toSplit, double[] splitWeightings) {
        List<ProgressListener> returner = new ArrayList<ProgressListener>(splitWeightings.length);
        double[] totalProgressHolder = new double[1];
        for(double d : splitWeightings) {
            returner.add(new PartialProgress(totalProgressHolder, d, toSplit));
        }
        return returner;
    }

    /**
     * Reports fraction times weight to the parent. It adds only the change since its own last
     * update to the shared total, so sub-tasks may report in any order.
     */
    private static class PartialProgress extends ProgressListener {
        double fraction;
        final double weight;
        final ProgressListener delegate;
        final double[] totalProgress;
        double lastWeighted;

        private PartialProgress(double[] totalProgress, double weight, ProgressListener delegate) {
            this.totalProgress = totalProgress;
            this.weight = weight;
            this.delegate = delegate;
        }

        protected void _setProgress(double d) {
            // Values up to 1.001 are accepted to absorb rounding, and are then clamped to 1.
            if(d < 0 || d > 1.001) {
                throw new IllegalArgumentException("FractionComplete="+d);
            }
            if(d > 1) {
                d = 1;
            }
            // Progress must not decrease, but repeating the same value is allowed.
            if(d < fraction) {
                throw new IllegalArgumentException("Progress went backwards from "+fraction+" to "+d);
            }
            fraction = d;
            // For example, with weight 0.25, moving from 0.4 to 0.8 adds 0.1 to the total.
            double weightedFraction = fraction * weight;
            double thisChange = weightedFraction - lastWeighted;
            lastWeighted = weightedFraction;
            totalProgress[0] += thisChange;
            double fullProgress = totalProgress[0];
            // The normalised weights can sum slightly above 1 after rounding, so the total gets
            // the same tolerance and clamp.
            if(fullProgress < 0 || fullProgress > 1.001) {
                throw new IllegalStateException("fullProgress="+fullProgress);
            }
            if(fullProgress > 1) {
                fullProgress = 1;
            }
            delegate.setProgress(fullProgress);
        }

        /**
         * Indeterminate progress is ignored, so the parent keeps the last combined value.
         */
        protected void _setIndeterminateProgress() {
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }
}
