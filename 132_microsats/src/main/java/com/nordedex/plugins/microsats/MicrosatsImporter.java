/*
 * Imports .fsa trace files by running a BatchExtract executable for the current platform, found as
 * a class resource, with output going to a new temporary directory. The program's tab-separated
 * "_RawData.dat" output is then read and turned around, so each column becomes one int array. The
 * result is added as a single MicrosatsDocument named after the input file. Progress is split into
 * two subtasks: running the program, then reading its output.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class MicrosatsImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[]{".fsa"};
    }

    public String getFileTypeDescription() {
        return "ABI raw trace files";
    }

    /**
     * Only files whose starting text begins with "ABIF" are accepted; everything else is rejected.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String startOfFile) {
        return startOfFile.startsWith("ABIF") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public boolean isProOnly() {
        return true;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Two subtasks: the external run goes first, and beginNextSubtask below moves on to
        // parsing.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        String executableName;
        switch(Utils.getPlatform()) {
            case WINDOWS:
                executableName = "BatchExtract.exe";
                break;
            case LINUX:
                executableName = "BatchExtract";
                break;
            case MAC:
                executableName = "BatchExtract_mac";
                break;
            case SOLARIS:
                executableName = "BatchExtract_solaris";
                break;
            default:
                // Platforms without a matching executable stop the import before any files are
                // created.
                throw new DocumentImportException("This importer does not support your operating system");
        }
         URL execUrl = getClass().getResource(executableName);
        if(execUrl == null) {
            throw new DocumentImportException("Could not locate the BatchExtract executable.");
        }
        File exec = new File(execUrl.getFile());
        // createTempFile reserves a unique name; deleting that file and making a directory with
        // the same name turns it into a private output directory.
        File outputDir = File.createTempFile("geneious", "microsats");
        outputDir.delete();
        outputDir.mkdirs();
        Execution.OutputListener outputListener = new Execution.OutputListener() {
            public void stdoutWritten(String stdout) {
                System.out.println(stdout);
            }
            public void stderrWritten(String stderr) {
                System.err.println(stderr);
            }
        };
        // The program is given the input file's folder and name separately, and the temporary
        // directory as its output path.
        Execution ex = new Execution(new String[]{exec.getAbsolutePath(), "-idpath", file.getParent(), "-odpath", outputDir.getAbsolutePath(), "-iABI", file.getName()}, progress, outputListener, "", false);
        ex.setWorkingDirectory(outputDir.getAbsolutePath());
        try {
            // An interrupted run is turned into a DocumentImportException so the importer reports
            // it the usual way.
            ex.execute();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new DocumentImportException(e.getMessage(), e);
        }
        System.out.println(outputDir.getAbsolutePath());
        progress.beginNextSubtask();
        ArrayList<Integer> values;
        // The output name comes from the input name; for example "sample.fsa" produces
        // "sample_RawData.dat".
        File dataFile = new File(outputDir, FileUtilities.getFileNameWithoutExtension(file)+"_RawData.dat");
        if(!dataFile.exists()) {
            // When no data file was produced, the program's log.txt is included in the error
            // message so the cause can be seen.
            String log = FileUtilities.getTextFromFile(new File(outputDir, "log.txt"));
            throw new DocumentImportException("Could not import the file.  Geneious encountered the following error: <br><pre>" + log + "</pre>");
        }
        BufferedReader reader = new BufferedReader(new FileReader(dataFile));
        String line = null;
        values = null;
        ArrayList[] results = null;
        while((line = reader.readLine()) != null) {
            String[] data = line.split("\t");
            // The width of the first line sets the number of columns; later lines are read against
            // that width.
            if(results == null) {
                results = new ArrayList[data.length];
            }
            for(int i = 0; i < data.length; i++) {
                // Field i of each line is added to list i, which turns columns into rows; lines
                // "10\t20" and "11\t21" give lists {10, 11} and {20, 21}.
                values = results[i];
                if(values == null) {
                    values = new ArrayList<Integer>();
                    results[i] = values;
                }
                values.add(Integer.parseInt(data[i]));
            }
        }
        // The boxed lists are copied into plain int arrays, which is the form MicrosatsDocument
        // stores.
        int[][] arrays= new int[results.length][];
        for(int i = 0; i < arrays.length; i++) {
            arrays[i] = new int[results[i].size()];
            for(int j = 0; j < results[i].size(); j++) {
                arrays[i][j] = (Integer) results[i].get(j);
            }
        }
        importCallback.addDocument(new MicrosatsDocument(FileUtilities.getFileNameWithoutExtension(file), arrays));
    }
}
