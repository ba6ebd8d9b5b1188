package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.nucleus.rest.client.internal.ApiResponse;
import com.nordedex.nucleus.rest.model.DocumentPart;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.DoubleAdder;

import jebl.util.ProgressListener;

/**
 * Static helpers for splitting one ProgressListener into weighted parts.
 */
class Progress {

    private Progress() {
    }

    /**
     * A null listener returns the raw stream. A missing Content-Length header leaves the length at
     * 0.
     */
    static InputStream wrapInputStream(ApiResponse<InputStream> response, ProgressListener progress) {
        InputStream inputStream = response.getData();
        if (progress == null) {
            return inputStream;
        }
        long contentLength = 0;
        List<String> contentLengthHeaderValues = response.getHeaders().get("Content-Length");
        if (!contentLengthHeaderValues.isEmpty()) {
            try {
                contentLength = Long.parseLong(contentLengthHeaderValues.get(0));
            } catch (NumberFormatException e) {
                // Fails under assertions. Otherwise the length stays 0.
                assert false : e;
            }
        }
        return new ProgressInputStream(progress, inputStream, contentLength);
    }

    /**
     * Weights each file's listener by File.length(). The copy fixes one iteration order, so
     * weights[i] and splitProgress.get(i) refer to the same file. Duplicate files share one map
     * entry, and the last listener wins.
     */
    static Map<File, ProgressListener> mapToProgressListeners(ProgressListener parentProgress, Collection<File> files) {
        List<File> filesSafe = new ArrayList<>(files);
        double[] weights = new double[files.size()];
        int weightIndex = 0;
        for (File value : filesSafe) {
            weights[weightIndex++] = value.length();
        }
        List<ProgressListener> splitProgress = Progress.createSplitProgressThreadSafe(parentProgress, weights);
        Map<File, ProgressListener> result = new HashMap<>();
        for (int i = 0; i < filesSafe.size(); i++) {
            File file = filesSafe.get(i);
            ProgressListener progress = splitProgress.get(i);
            result.put(file, progress);
        }
        return result;
    }

    /**
     * Creates a ProgressListener for each of the partsToInclude which represent files that are to be downloaded.
     * If we are not provided with a content length then we assign it the average size for the other files.
     * This is to prevent cases where the ProgressListener, and by extension the UI, jumps from 0% complete to >99.9% complete
     * which can suggest that something has gone wrong / the progress isn't accurate.
     */
    static List<ProgressListener> getProgressListenersForDocumentParts(ProgressListener progress, List<DocumentPart> parts, Collection<String> partNamesToInclude) {
        List<Double> weights = new ArrayList<>();
        double NO_SIZE = -1;
        double average = 0;
        int count = 0;
        for (DocumentPart part : parts) {
            Long blobRefContentLength = part.getContentLength();
            double blobSize;
            if (blobRefContentLength == null) {
                // We don't have the content length, so mark it as unknown so we can overwrite it with the average
                // of all parts. This avoids having the progress "lost in the void" i.e. jumping from 0% complete
                // to >99.9% complete like you might get if this file were taken as 0 bytes.
                blobSize = NO_SIZE;
            } else if (partNamesToInclude.contains(part.getName())) {
                blobSize = blobRefContentLength;
            } else {
                continue;
            }
            weights.add(blobSize);
            if (blobSize >= 0) {
                // The naive approach of just keeping a total and dividing by count is much more prone to
                // overflows than incremental averages calculations
                average = (average * count + blobSize) / (count + 1.0);
                count++;
            }
        }
        // With no known non-zero sizes, unknown parts still get an equal, non-zero weight of 1.
        if (average == 0) {
            average = 1;
        }
        for (int i = 0; i < weights.size(); i++) {
            // The exact comparison is sound because known sizes are never negative, so -1 only
            // marks unknown parts.
            if (weights.get(i) == NO_SIZE) {
                weights.set(i, average);
            }
        }
        double[] processedWeights = weights.stream().mapToDouble(d -> d).toArray();
        return ProgressListener.createSplitProgress(progress, processedWeights);
    }


    /**
     * A thread safe version of ProgressListener.createSplitProgress, for partial progress listeners that may be
     * updated from multiple threads.
     */
    public static List<ProgressListener> createSplitProgressThreadSafe(ProgressListener parentProgress, double[] partialWeights) {
        double[] weights = normalizeProgressWeights(partialWeights);
        List<ProgressListener> progressListeners = new ArrayList<>(weights.length);
        DoubleAdder totalProgress = new DoubleAdder();
        var wrappedParentProgress = new ProgressListener() {
            // Reports the combined weighted progress of all partial listeners to the parent
            void updateProgress() {
                // Serialises parent progress updates coming from several threads.
                synchronized (parentProgress) {
                    setProgress(totalProgress.sum());
                }
            }

            @Override
            protected void _setProgress(double fractionCompleted) {
                parentProgress.setProgress(fractionCompleted);
            }

            @Override
            protected void _setIndeterminateProgress() {
                parentProgress.setIndeterminateProgress();
            }

            @Override
            protected void _setMessage(String message) {
                parentProgress.setMessage(message);
            }

            @Override
            public boolean isCanceled() {
                return parentProgress.isCanceled();
            }
        };


        // All partials share the wrapper as their parent, for messages and cancellation.
        for (double d : weights) {
            progressListeners.add(new ThreadSafePartialProgress(totalProgress, d, wrappedParentProgress::updateProgress, wrappedParentProgress));
        }
        return progressListeners;
    }

    /**
     * Scales the weights to sum to 1, for example {1, 3} becomes {0.25, 0.75}. If all weights are
     * zero, every entry is NaN (0/0).
     */
    private static double[] normalizeProgressWeights(double[] partialWeights) {
        double totalWeight = 0;
        for (double partialWeight : partialWeights) {
            totalWeight += partialWeight;
        }
        double[] normalizedWeights = new double[partialWeights.length];
        for (int i = 0; i < partialWeights.length; i++) {
            normalizedWeights[i] = partialWeights[i] / totalWeight;
        }
        return normalizedWeights;
    }

    private static class ThreadSafePartialProgress extends ProgressListener {

        private final DoubleAdder totalProgress;
        private final double thisWeight;
        private double thisProgressSoFar;
        private double thisWeightedProgressSoFar;
        private final Runnable updateParentProgress;
        private final ProgressListener parentProgress;

        public ThreadSafePartialProgress(DoubleAdder totalProgress, double thisWeight, Runnable updateParentProgress, ProgressListener parentProgress) {
            this.totalProgress = totalProgress;
            this.thisWeight = thisWeight;
            this.updateParentProgress = updateParentProgress;
            this.parentProgress = parentProgress;
        }

        @Override
        protected void _setProgress(double fractionCompleted) {
            // Allows a small rounding overshoot above 1, then clamps it.
            assert fractionCompleted >= 0 && fractionCompleted <= 1.001 : "FractionComplete=" + fractionCompleted;
            if (fractionCompleted > 1.0) {
                fractionCompleted = 1;
            }
            assert fractionCompleted >= thisProgressSoFar : "Progress went backwards from " + thisProgressSoFar + " to " + fractionCompleted;
            thisProgressSoFar = fractionCompleted;
            double weightedProgress = thisWeight * fractionCompleted;
            // Example: weight 0.25 at fraction 0.4 adds 0.1; moving to 0.8 adds another 0.1, for
            // 0.2 in total.
            double newWeightedProgress = weightedProgress - thisWeightedProgressSoFar;
            thisWeightedProgressSoFar = weightedProgress;
            totalProgress.add(newWeightedProgress);
            updateParentProgress.run();
        }

        /**
         * Ignored, so one part cannot switch the whole parent to indeterminate.
         */
        @Override
        protected void _setIndeterminateProgress() {

        }

        @Override
        protected void _setMessage(String message) {
            // Serialises messages from all partials, which share this wrapper object.
            synchronized (parentProgress) {
                parentProgress.setMessage(message);
            }
        }

        @Override
        public boolean isCanceled() {
            return parentProgress.isCanceled();
        }
    }
}
