/*
 * Aligns two sequences under a TKF91 pair model in two phases. First it fits the model's two
 * parameters by minimising the negated pair likelihood. Then it runs a linear-space aligner with a
 * max-scoring table built from the fitted parameters. One combined listener splits progress
 * 0.9/0.1 between the phases, and advance() is called between them so the second phase reports
 * into its own share. The fitted parameters' text becomes the description of the returned
 * alignment document.
 */
package com.nordedex.plugins.tkfAlignment.tkf91;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.sequence.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.plugins.tkfAlignment.CombinedProgressListener;
import com.nordedex.plugins.tkfAlignment.TkfLinearSpaceAligner;

import jebl.math.MinimiserMonitor;
import jebl.math.MultivariateFunction;
import jebl.math.OrthogonalSearch;
import jebl.util.ProgressListener;

public final class Tkf91AlignmentImplementation {

    public static DefaultAlignmentDocument align(Sequence[] sequences, AnnotatedPluginDocument[] originalDocs, ProgressListener progressListener) {
        // When original documents are given, each null slot in sequences is filled from the
        // document at the same index, and a fresh array of the documents' length is made if
        // sequences is null. This relies on every such document holding a Sequence, because of the
        // cast, and on originalDocs being at least as long as sequences.
        if(originalDocs != null) {
            if(sequences == null) {
                sequences = new Sequence[originalDocs.length];
            }
            for(int i=0; i<sequences.length; i++) {
                if(sequences[i] == null) {
                    sequences[i] = (Sequence)originalDocs[i].getDocument();
                }
            }
        }
        // Only the first two sequences are used and any further entries are ignored, so fewer than
        // two throws ArrayIndexOutOfBoundsException.
        Sequence x = sequences[0];
        Sequence y = sequences[1];
        CombinedProgressListener listener = new CombinedProgressListener(progressListener, new double[]{0.9, 0.1});

        progressListener.setMessage("Aligning sequences - optimizing parameters");
        final Tkf91ModelParams modelParams = optimizeParams(x, y, listener);

        listener.advance();

        progressListener.setMessage("Aligning sequences - performing alignment");
        final Tkf91AlignmentScoreTable scoreTable = new Tkf91AlignmentScoreTable(modelParams);
        TkfLinearSpaceAligner aligner = new TkfLinearSpaceAligner(x, y, scoreTable);

        final String[] results = aligner.align(listener);

        DefaultAlignmentDocument resultsDocument = new DefaultAlignmentDocument(originalDocs, results, modelParams.toString());

        return resultsDocument;
    }


    /**
     * Minimises the negated likelihood over two coordinates from the start point (0.5, 0.5), with
     * OrthogonalSearch capped at 250 function evaluations and 1e-5 tolerance on both arguments and
     * value. The coordinates keep the order that the score function's evaluate reads them in.
     */
    private static Tkf91ModelParams optimizeParams(final Sequence x, final Sequence y, final ProgressListener progressListener) {
        double[] startArgument = new double[]{0.5, 0.5};

        final MultivariateFunction mvf = new Tkf91NegativeSequencePairScoreFunction(x, y);

        OrthogonalSearch minimisation;
        minimisation = new OrthogonalSearch();

        minimisation.maxFun = 250;

        MinimiserMonitor monitor = new MinimiserMonitor() {
            public void newMinimum(double v, double[] doubles, MultivariateFunction multivariateFunction) {}

            // The minimiser's progress goes to the listener, which at this point is still in its
            // first (0.9) share, and is logged at fine level.
            public void updateProgress(double v) {
                if (progressListener != null) {
                    progressListener.setProgress(v);
                    Logs.logFineSilently("Current optimization progress: " + v);
                }
            }
        };

        double toleranceX = Math.pow(10, -5);
        double toleranceF = Math.pow(10, -5);

        long startTime = System.currentTimeMillis();
        minimisation.optimize(mvf, startArgument, toleranceX, toleranceF, monitor);
        // The code treats startArgument as holding the found minimum after optimize returns, and
        // reads both coordinates back from that same array.
        double bestBirthRate = startArgument[0];
        double bestSeqTime = startArgument[1];

        long duration = System.currentTimeMillis() - startTime;
        Tkf91ModelParams result = new Tkf91ModelParams(bestBirthRate, bestSeqTime, x, y);

        // Calling evaluate here runs one more full scoring pass, only to log the final function
        // value.
        Logs.logInfo("In "+duration+" ms, optimization yielded f("+result.toString()+") = "+mvf.evaluate(startArgument));
        return result;
    }
}
