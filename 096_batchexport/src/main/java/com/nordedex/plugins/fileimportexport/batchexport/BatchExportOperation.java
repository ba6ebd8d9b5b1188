/*
 * Exports each selected document to its own file in a chosen folder, using the one exporter picked
 * in BatchExportOptions. performOperation first checks the folder, creating it if it is missing.
 * Unless running from a script, it then warns once about illegal characters in file names and once
 * about files that would be overwritten. Next it shows the exporter's own options dialog on the UI
 * thread, built from the first document, and reuses those options for every document. Files
 * written so far are tracked so that cancelling, or stopping after an export error, deletes them.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Registered under the main Export menu; it writes files only and hands no documents back to the
 * database.
 */
public class BatchExportOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Batch Export...", "Export multiple documents at once")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Export)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select any number of documents to export each one to a separate file";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any PluginDocument type; whether a given format can
        // take them is decided per document in BatchExportOptions.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    public String getUniqueId() {
        return "BatchExport";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The options constructor checks that document names are unique and throws when they are
        // not.
        return new BatchExportOptions(documents);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] documents, ProgressListener progressListener,
            Options options
    ) throws DocumentOperationException {
        BatchExportOptions batchExportOptions = (BatchExportOptions) options;
        final DocumentFileExporter exporter = batchExportOptions.getExporter();
        File folder = batchExportOptions.getFolder();
        // mkdirs is tried only when the path is missing; an existing path that is a regular file
        // falls through to the isDirectory check.
        if( !folder.exists() && !folder.mkdirs()) {
            throw new DocumentOperationException("The folder " + folder +
                " doesn't exist and it couldn't be created. Make sure you have sufficient permissions to access the folder.");
        }else if(!folder.isDirectory()) {
            throw new DocumentOperationException("The selected file is not a folder. Please select a folder to export to.");
        }
        if(!folder.canWrite()) {
            throw new DocumentOperationException("The folder " + folder +
                    " cannot be written to. Make sure you have sufficient permissions to access the folder.");
        }
        // One subtask for the name checks plus one per document, so three documents give four
        // steps.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, documents.length + 1);
        progress.beginSubtask("Checking file names");

        if (!CommonUtilities.isRunningFromScript()) {
            //check for potentially problematic characters
            for (AnnotatedPluginDocument document : documents) {
                // The check runs on the raw name, and getFile later replaces illegal characters
                // with underscores. One dialog therefore covers all documents, and the loop stops
                // at the first offending name.
                if (FileUtilities.isFileNameAllowed(batchExportOptions.getFileName(document)) != null) {
                    String replaceCharacters = "Replace Illegal Characters";
                    if (!replaceCharacters.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{replaceCharacters, "Cancel"},
                            "Illegal File Names", null,
                            Dialogs.DialogIcon.INFORMATION), "<html><b>One or more of the document names have characters in them which cannot be exported.</b>" +
                            "<br><br>To be able to export the documents, " + Geneious.getName() +
                            " will replace the illegal characters with underscores (_).</html>"))) {
                        return null;
                    }
                    break;
                }
            }

            for (AnnotatedPluginDocument document : documents) {
                // Uses the sanitized path from getFile, which is the exact file the export will
                // write.
                if (batchExportOptions.getFile(document).exists()) {
                    String continueText = "Continue";
                    if (!continueText.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{continueText, "Cancel"}
                            , "Replace Files", null,
                            Dialogs.DialogIcon.WARNING), "<html><b>Some of the files to be exported already exist." +
                            "</b><br><br>If you chose to continue, the existing files will be replaced and cannot be recovered.</html>"))) {
                        return null;
                    }
                    break;
                }
            }
        }

        // Exporter options are built from the first document only and applied to every export; a
        // null result skips the dialog and passes null options to export.
        Options options2 = exporter.getOptions(documents[0]);

        if (options2 != null) {
            // The flag carries the dialog result out of the Runnable that runs on the UI thread.
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            //show the exporter's options dialog on the UI thread and wait for it
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    if (!Dialogs.showOptionsDialog(options2, exporter.getFileTypeDescription() + " Export Options", true)) {
                        cancelled.set(true);
                    }
                }
            });
            if (cancelled.get()) {
                return null;
            }
        }
        List<File> exportedFiles = new ArrayList<File>();
        for (AnnotatedPluginDocument document : documents) {
            File file = batchExportOptions.getFile(document);
            progress.beginSubtask("Exporting " + file.getName());
            // Cancellation is checked before each document, so the current file is never started
            // and only completed files are removed.
            if (progress.isCanceled()) {
                deleteFiles(exportedFiles);
                return null;
            }
            try {
                exporter.export(file, new AnnotatedPluginDocument[]{document}, progress, options2);
            } catch (IOException e) {
                // Scripts cannot answer a dialog, so an error there deletes what was written and
                // aborts the whole batch.
                if (CommonUtilities.isRunningFromScript()) {
                    deleteFiles(exportedFiles);
                    throw new DocumentOperationException("Export of " + file.getName() + " failed: " + e.getMessage(), e);
                }
                String continueText = "Continue";
                if (!continueText.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{continueText, "Cancel"},
                        "Problem Exporting", null, Dialogs.DialogIcon.INFORMATION),
                        "<html><b>Failed to export the file " + file.getName() + "</b>:<br><br>" + e.getMessage() + "<br><br>" +
                                "Do you want to continue and export the remaining files?</html>"))) {
                    deleteFiles(exportedFiles);
                    return null;
                }
                // The failed file is not added to exportedFiles, so later cleanup does not delete
                // it.
                continue;
            }
            exportedFiles.add(file);
        }
        return null;  //we always return null, which means the documents are not added back to the database
    }

    /**
     * Deletes each listed file, ignoring the boolean result of delete, so a file that cannot be
     * removed remains without any report.
     */
    private static void deleteFiles(List<File> files) {
        for (File file : files) {
            file.delete();
        }
    }

}
