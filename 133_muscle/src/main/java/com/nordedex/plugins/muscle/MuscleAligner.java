/*
 * Aligns sequences by writing them to a FASTA input file, running the external MUSCLE program on
 * that file, and reading the aligned FASTA output back as strings. alignSequences drives the whole
 * job: runMuscle builds the command line, attaches a MuscleOutputListener that turns MUSCLE's
 * stderr into progress, and runs the process in the temp folder. checkOutputFile then turns an
 * empty output file into an error. Progress is split 9:1 between running MUSCLE and importing its
 * result, and a null return means the user cancelled.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.io.FastaImporter;
import jebl.evolution.io.ImmediateSequenceImporter;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.Sequence;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class MuscleAligner {

    static List<CharSequence> alignSequences(SequenceDocument.Alphabet alphabet, List<CharSequence> seqs, MuscleOptions options, ProgressListener progress) throws DocumentOperationException {
        try {
            // The weights give the first subtask (writing input and running MUSCLE) nine tenths of
            // the bar and the import the last tenth.
            final CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] { 9, 1 });
            compositeProgress.beginSubtask();
            // The bar stays indeterminate until the output listener parses an iteration line and
            // calls setProgress.
            compositeProgress.setIndeterminateProgress();
            compositeProgress.setMessage("MUSCLE aligning sequences");
            try {
                // The input must be written before runMuscle, because the command line points
                // MUSCLE at this same path from the options.
                AlignmentUtilities.writeToFastaFile(options.getInFile(), seqs, alphabet);
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to write input file for Muscle", e);
            }

            try {
                // Only the null check matters here; on success the returned arguments description
                // is discarded.
                if (runMuscle(options, compositeProgress, options.getMaxNumberOfIterations()) == null) {
                    return null; //we were cancelled
                }
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to execute muscle, path to executable was: " + options.getExecutableLocation() + " IOException error was: " + e.getMessage(), e);
            } catch (InterruptedException e) {
                throw new DocumentOperationException("Operation interrupted with error: " + e.getMessage());
            }
            try {
                // Reads the file MUSCLE wrote at the path given by -out, typed by the sequence
                // type derived from the alphabet.
                FastaImporter importer = new FastaImporter(options.getOutFile(), SequenceUtilities.getSequenceType(alphabet));
                final List<CharSequence> alignedSequences = new ArrayList<CharSequence>();
                // Collects each aligned sequence's residues in the order the importer reads them
                // from the output file.
                ImmediateSequenceImporter.Callback callback = new ImmediateSequenceImporter.Callback() {
                    public void add(Sequence sequence) {
                        alignedSequences.add(sequence.getString());
                    }
                };
                // Moves to the second subtask (weight 1), so import progress fills only the final
                // tenth.
                compositeProgress.beginSubtask();
                importer.importSequences(callback, compositeProgress);
                return alignedSequences;
            } catch (IOException e) {
                throw new DocumentOperationException("Failed to import results: " + e.getMessage(), e);
            } catch (ImportException e) {
                throw new DocumentOperationException("Failed to import results: " + e.getMessage(), e);
            }
        } finally {
            // Runs on every exit path, including exceptions and cancellation, so the caller's
            // progress always ends at complete.
            progress.setProgress(1);
        }
    }

    /**
     * Returns the arguments description on success and null if cancelled; other failures surface
     * as exceptions.
     */
    private static String runMuscle(MuscleOptions options, ProgressListener progress, int maxNumberOfIterations) throws IOException, InterruptedException, DocumentOperationException {
        MuscleCommand command = new MuscleCommand(options);

        MuscleOutputListener outputListener = new MuscleOutputListener(progress, maxNumberOfIterations);
        Execution muscleExecution = new Execution(command.getCommandLine(), progress, outputListener, null, false);
        // MUSCLE runs with the temp folder that the command captured from the options as its
        // working directory.
        muscleExecution.setWorkingDirectory(command.getTempFolder().getAbsolutePath());

        muscleExecution.execute();

        // Cancellation is checked before the output file, so a cancelled run's empty output is not
        // reported as a MUSCLE failure.
        if (progress.isCanceled()) {
            return null;
        }

        checkOutputFile(options.getOutFile(), outputListener);

        return command.getArgumentsDescription();
    }

    /**
     * A length of zero covers both an empty file and a missing one, since File.length returns 0
     * for a file that does not exist.
     */
    private static void checkOutputFile(File outfile, MuscleOutputListener outputListener) throws DocumentOperationException {
        if (outfile.length() == 0) {
            String errorMessage;
            // A memory error takes precedence: stderr chunks that mention MEMORY are kept out of
            // the error text, so that text could not explain the failure.
            if(outputListener.hasMemoryError()) {
                errorMessage = "MUSCLE did not have enough memory to complete this alignment.  Try one of the following:<ul>"
                               +"<li>Increase the maximum memory available to MUSCLE in the advanced MUSCLE options</li>"
                               +"<li>Use a different alignment algorithm such as Geneious's built in alignment</li></ul>";
            } else {
                // Appends all non-memory stderr collected by the listener, so the user sees
                // MUSCLE's own diagnostics.
                errorMessage = "MUSCLE failed. " +
                            "MUSCLE is a third-party application and we cannot guarantee it will work with all data sets.\n\n" +
                            "MUSCLE produced the following output on these documents:\n" +
                            outputListener.getErrorOutput();

            }
            throw new DocumentOperationException(errorMessage);
        }
    }
}
