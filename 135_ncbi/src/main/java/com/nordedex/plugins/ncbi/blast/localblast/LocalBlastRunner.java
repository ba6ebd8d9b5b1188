/*
 * Prepares one local BLAST search. It writes the query sequences to a temporary FASTA file, builds
 * the argument map that points the program at that file and at the chosen database, and wraps both
 * in a BlastExecutionThread that is created but not started. Callers start it with
 * startExecution(), read the piped output, then call awaitExecution() to rethrow any error the
 * thread has recorded. isFinished() reports only whether the program has written any output yet.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastQueryUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DatabasePaths;
import unnamed.LocalDatabaseFiles;

/**
 * Runs blast executables
 */
class LocalBlastRunner {
    private final String queryFilePath;
    private final BlastExecutionThread blastThread;

    LocalBlastRunner(Map<String, String> searchOptions, String database, List<? extends SequenceDocument> queries, BlastProgram blastProgram, RetrieveCallback callback, PipedInputStream xmlInput) throws DatabaseServiceException {
        // The query file is written before the thread exists, so a write failure aborts
        // construction and no process is launched.
        File queryFile = writeQueryFile(queries);
        queryFilePath = queryFile.getAbsolutePath();
        Map<String, String> parameters = buildBlastArguments(searchOptions, database, blastProgram, queryFilePath);
        blastThread = new BlastExecutionThread(callback, parameters, xmlInput);
    }

    void startExecution() {
        blastThread.start();
    }

    void awaitExecution() throws DatabaseServiceException {
        blastThread.finishWriting(); // Rethrows any errors to the current thread
    }

    boolean isFinished() {
        return blastThread.hasOutput();
    }

    private static File writeQueryFile(List<? extends SequenceDocument> queryDocuments) throws DatabaseServiceException {
        File queryFile;
        try {
            queryFile = createTempQueryFile("blastIn");
            writeQueryFasta(queryDocuments, queryFile.getAbsolutePath());
        } catch (IOException e) {
            throw new DatabaseServiceException("Could not write query file: " + e.getMessage(), false);
        }
        return queryFile;
    }

    private static File createTempQueryFile(String prefix) throws IOException {
        // A null directory places the file in the platform's default temporary folder;
        // deleteOnExit removes it only when the JVM exits, not when the search ends.
        File queryFile = File.createTempFile(prefix, ".txt", null);
        queryFile.deleteOnExit();
        return queryFile;
    }

    private static Map<String, String> buildBlastArguments(Map<String, String> queryOptions, String database, BlastProgram program, String queryFilePath) {
        // Three maps are merged: database options (-d and -m), the caller's search options, and
        // program options (-p and -i, the query file).
        return MapUtilities.merge(new Map[]{databaseArguments(getDatabasePath(database, program)), queryOptions, programArguments(program, queryFilePath)});
    }

    private static String normalizePath(String path) {
        return DatabasePaths.normalize(path);
    }

    private static String getDatabasePath(String database, BlastProgram program) {
        // The database name is normalized first, then mapped to the file name for the sequence
        // type the program searches.
        return LocalDatabaseFiles.getDatabaseFileName(normalizePath(database), program.databaseSequenceType);
    }

    private static HashMap<String, String> databaseArguments(final String dbPath) {
        // An anonymous HashMap subclass filled in its initializer; each of these helpers returns
        // exactly two entries.
        return new HashMap<String, String>() {{
            put("-d", dbPath);
            put("-m", "7");
        }};
    }

    private static HashMap<String, String> programArguments(final BlastProgram program, final String pathToInputFile) {
        return new HashMap<String, String>() {{
            put("-p", program.programName);
            put("-i", pathToInputFile);
        }};
    }

    private static void writeQueryFasta(List<? extends SequenceDocument> queryDocuments, String pathQueryFile) throws DatabaseServiceException {
        Writer writer = null;
        try {
            writer = new FileWriter(new File(pathQueryFile));
            for (SequenceDocument querySequence : queryDocuments) {
                // Each record is a '>' header with the document name, then the whole sequence on
                // one line, both ended with CRLF; an empty list gives an empty file.
                writer.write(">" + querySequence.getName() + "\r\n" + BlastQueryUtilities.getSequenceString(querySequence) + "\r\n");
            }
            // Closing inside the try reports a failure while flushing as an error; the finally
            // block still closes the writer when an earlier write fails.
            writer.close();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }
}
