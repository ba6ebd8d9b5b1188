/*
 * Handles the files that ImportManager.openFile queued before startup finished: plugin files are
 * loaded, and the rest go to one background import. It shares pendingFiles and startupDone with
 * ImportManager under the ImportManager class lock.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.utilities.FileChooserUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

/**
 * Handles files that were received before startup finished, once startup is done.
 */
class PendingFilesListener implements SimpleListener {

    public void objectChanged() {
        synchronized (ImportManager.class) {
            // Setting the flag before draining means repeat events do nothing, and openFile calls
            // waiting on the lock import directly instead of queueing.
            if (ImportManager.startupDone) {
                return;
            }
            ImportManager.startupDone = true;
            final List<File> remaining = new ArrayList<File>();

            for(File file : ImportManager.pendingFiles) {
                if(file.getName().endsWith(".gplugin")) {
                    PluginFileLoader.loadPluginFile(file, (JComponent) null);
                }
                else {
                    remaining.add(file);
                }
            }
            if(!remaining.isEmpty()) {
                // The remaining files go through one import, so multi-file grouping and "Use For
                // All" apply across all of them.
                ImportManager.importFiles(new FileChooserUtilities.FileSource() {
                    public File[] getFiles() {
                        return remaining.toArray(new File[0]);
                    }

                    public int getImporterIndex() {
                        return -1;
                    }
                }, null);
            }
        }
    }

    }
