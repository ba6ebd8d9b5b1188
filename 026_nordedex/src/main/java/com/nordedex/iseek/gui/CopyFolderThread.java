/*
 * Copies one database folder into another writable database on a background thread. It exports the
 * source to a temporary XML file with BackupImporter and then imports that file into the
 * destination. Both steps share one progress frame through a composite listener split into two
 * subtasks, so export drives the first part and import the second. The temporary file is deleted
 * and the frame completed whatever the outcome, and IO or database failures are reported rather
 * than thrown.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.application.BackupImporter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import jebl.util.CompositeProgressListener;

class CopyFolderThread extends Thread {
    final String folderName;
    final WritableDatabaseService service;
    final WritableDatabaseService destination;
    final ServiceTree tree;

    CopyFolderThread(ServiceTree tree, String name, String folderName, WritableDatabaseService service, WritableDatabaseService destination) {
        super(name);
        this.tree = tree;
        this.folderName = folderName;
        this.service = service;
        this.destination = destination;
    }

    public void run() {
        File tmpFile = null;
        ProgressFrame progress = null;
        try {
            // The file is created before the progress frame, so the finally block can delete it
            // even if later setup fails.
            tmpFile = FileUtilities.createTempFile("copyFolder", "xml", true);

            progress = new ProgressFrame("Copy Folder", "Copying Folder \"" + folderName + "\"", 1000, true);
            ServiceTreeProgressListener telm = new ServiceTreeProgressListener(this, progress);
            // Two subtasks: each beginSubtask call moves the composite listener on to the next
            // share of the frame.
            CompositeProgressListener progressListener = new CompositeProgressListener(telm, 2);

            progressListener.beginSubtask();
            BackupImporter.exportFolder(tmpFile, service, progressListener);
            // A cancel during export stops here and skips the import; finally still deletes the
            // file and completes the frame.
            if (progressListener.isCanceled()) {
                return;
            }
            progressListener.beginSubtask();
            BackupImporter.importFiles(Collections.singletonList(tmpFile), destination, null, null, false, progressListener);
        } catch (IOException e) {
            ErrorReporter.report("Failed to copy folder", e);
        } catch (DatabaseServiceException e) {
            ErrorReporter.report("Failed to copy folder", e);
        } finally {
            if (tmpFile != null) {
                //noinspection ResultOfMethodCallIgnored
                tmpFile.delete();
            }
            if (progress != null) {
                progress.setComplete();
            }
        }
    }
}
