/*
 * Receives MUSCLE's process output while it runs. Stdout is only logged at fine level. Each stderr
 * chunk either sets the memory-error flag or is added to the error text and scanned line by line
 * for iteration reports, which update the progress message and fraction. MuscleAligner reads the
 * flag and text after execution to build its failure message.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.utilities.Execution;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.ProgressListener;

class MuscleOutputListener extends Execution.OutputListener {
    /**
     * The groups are the iteration number, a percentage with one to three integer digits and two
     * decimals, and the phase text, as in "Iter   2  45.00%  Refine biparts".
     */
    private final Pattern iterationPattern = Pattern.compile("Iter\\s+(\\d+)\\s+(\\d{1,3}\\.\\d\\d)\\%\\s+(.+)");
    /**
     * Starts at -1 so the first iteration reported always sets the message.
     */
    private int lastIteration = -1;
    private final StringBuilder errorOutput = new StringBuilder();
    private boolean memoryError = false;
    private static final Logger logger = Logger.getLogger(MuscleOutputListener.class.getName());
    private final ProgressListener progressListener;
    private final int maxIterations;

    boolean hasMemoryError() {
        return memoryError;
    }

    String getErrorOutput() {
        return errorOutput.toString();
    }

    MuscleOutputListener(ProgressListener progressListener, int maxIterations) {
        this.progressListener = progressListener;
        this.maxIterations = maxIterations;
    }

    public void stdoutWritten(String out) {
        logger.fine(out);
    }


    public void stderrWritten(String out) {
        if (out.contains("MEMORY")) {
            memoryError = true;
        } else {
            errorOutput.append(out).append("\n");
            // After cancellation, output is still recorded for error reporting, but progress is
            // left untouched.
            if(progressListener.isCanceled()) {
                return;
            }
            for(String s : out.split("\n")) {
                Matcher matcher = iterationPattern.matcher(s);
                if(matcher.find()) {
                    int iteration = Integer.parseInt(matcher.group(1));
                    // Caps the fraction at 1.0, so one line cannot push progress beyond its own
                    // iteration.
                    double subProgress = Math.min(1.0, Double.parseDouble(matcher.group(2)) / 100.0);
                    String typeOfIteration = matcher.group(3);
                    // Only "Refine biparts" lines use their reported percentage; any other phase
                    // counts as half an iteration.
                    if(!typeOfIteration.contains("Refine biparts")) {
                        subProgress = 0.5;
                    }
                    // The message changes only when the iteration number rises, so repeated lines
                    // for the same iteration do not rewrite it.
                    if(iteration > lastIteration) {
                        lastIteration = iteration;
                        String message = "MUSCLE aligning sequences - iteration " + iteration + " of at most " + maxIterations;
                        if(iteration > maxIterations) {
                            message += " (excessive iteration number reported due to a bug in Muscle)";
                        }
                        progressListener.setMessage(message);
                    }
                    if(iteration > maxIterations) {
                        progressListener.setIndeterminateProgress(); // We are already on the last iteration.
                    } else {
                        // With maxIterations 4, "Iter 3 50.00% Refine biparts" gives 2.5 / 4 =
                        // 0.625. Iteration 4 at 100% gives 1.0, which is capped to 0.99, so the
                        // bar never shows complete while MUSCLE is still running.
                        double progress = iteration - 1 + subProgress;
                        double muscleProgress = progress / maxIterations;
                        progressListener.setProgress(Math.min(0.99, muscleProgress));
                    }
                }
            }
        }
    }
}
