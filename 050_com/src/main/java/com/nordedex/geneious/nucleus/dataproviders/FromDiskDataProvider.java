/*
 * Serves a plugin document's data from a directory on disk. The element is loaded from the on-disk
 * data only when the element provider is called. Copying to another directory goes through memory:
 * the data is loaded, then written to the new directory. fromApd builds an instance by writing a
 * document's XML into a new temp directory.
 */
package com.nordedex.geneious.nucleus.dataproviders;

import com.nordedex.geneious.nucleus.publicapi.DataProvider;
import com.nordedex.geneious.nucleus.publicapi.PluginDocumentDataInMemory;
import com.nordedex.geneious.nucleus.publicapi.PluginDocumentDataOnDisk;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * DataProvider backed by data on disk
 *
 */
public class FromDiskDataProvider implements DataProvider {
    /**
     * Directory that holds dataOnDisk; copyPluginDocumentData compares it with the requested
     * destination.
     */
    private final File directory;
    private final PluginDocumentDataOnDisk dataOnDisk;

    public FromDiskDataProvider(File directory, PluginDocumentDataOnDisk dataOnDisk) {
        this.directory = directory;
        this.dataOnDisk = dataOnDisk;
    }

    @Override
    public ElementProvider asElementProvider() {
        return progressListener -> dataOnDisk.loadIntoMemory(progressListener).getPluginDocumentElement();
    }

    @Override
    public PluginDocumentDataOnDisk copyPluginDocumentData(ProgressListener progressListener, File destinationDirectory) throws IOException {
        // When the destination is this same directory (by File path equality), the existing data
        // is returned and nothing is copied.
        if(directory.equals(destinationDirectory)) {
            return dataOnDisk;
        }
        // Loading gets one tenth of the progress and writing gets nine tenths.
        List<ProgressListener> progresses = ProgressListener.createSplitProgress(progressListener, new double[]{1, 9});
        return dataOnDisk
                .loadIntoMemory(progresses.get(0))
                .writeToDirectory(progresses.get(1), destinationDirectory);
    }

    public static FromDiskDataProvider fromApd(AnnotatedPluginDocument apd, ProgressListener progressListener) throws IOException {
        // The two halves cover fetching the document XML and writing it to disk.
        List<ProgressListener> progresses = ProgressListener.createSplitProgress(progressListener, 2);

        Element docElm = apd.getPluginDocumentXml(progresses.get(0));
        PluginDocumentDataInMemory dataInMemory = new PluginDocumentDataInMemory(docElm);

        // Each call creates a fresh temp directory, which the returned provider then treats as its
        // home directory.
        File dir = FileUtilities.createTempDir(true);
        PluginDocumentDataOnDisk dataOnDisk = dataInMemory.writeToDirectory(progresses.get(1), dir);

        return new FromDiskDataProvider(dir, dataOnDisk);
    }
}
