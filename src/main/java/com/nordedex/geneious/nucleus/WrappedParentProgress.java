/*
 * Reports the running total in a shared DoubleAdder to the wrapped parent listener; updateProgress
 * is synchronized so concurrent callers set progress one at a time.
 */
package com.nordedex.geneious.nucleus;

import java.util.concurrent.atomic.DoubleAdder;

import jebl.util.ProgressListener;

/**
 * Package private for {@link Progress#createSplitProgressThreadSafe}
 */
class WrappedParentProgress extends ProgressListener.Wrapper {

    final DoubleAdder totalProgress;

    WrappedParentProgress(ProgressListener parentProgress, DoubleAdder adder) {
        super(parentProgress);
        totalProgress = adder;
    }

    final synchronized void updateProgress() {
        double fullProgress = totalProgress.sum();
        // Slack up to 1.001 tolerates floating-point overshoot, e.g. a sum of 1.0004 passes here
        // and is clamped to 1 next.
        if(fullProgress < 0 || fullProgress > 1.001) {
            throw new IllegalStateException("fullProgress=" + fullProgress);
        }
        fullProgress = fullProgress > 1 ? 1 : fullProgress;
        _setProgress(fullProgress);
    }

}
