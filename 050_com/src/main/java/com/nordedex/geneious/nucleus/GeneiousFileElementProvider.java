/*
 * Defers importing an exported document file until its element is first requested. On that first
 * call, getElement imports the file, wraps the result in a blob-backed element provider, caches
 * that provider and drops the file reference. Every later call delegates straight to the cached
 * provider with the caller's progress listener.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An element provider for an exported geneious file, which is imported the first time its element is requested.
 */
public class GeneiousFileElementProvider implements ElementProvider {
    private File exportedGeneiousFile;
    private ElementProvider finalElementProvider;

    public GeneiousFileElementProvider(File exportedGeneiousFile) {
        // A null file is rejected here, at construction, rather than on first use.
        this.exportedGeneiousFile = Preconditions.checkNotNull(exportedGeneiousFile);
    }

    @Override
    public Element getElement(ProgressListener parentProgress) throws IOException {
        ProgressListener progress = parentProgress;
        if(finalElementProvider == null) {
            assert exportedGeneiousFile != null;
            // Three equal subtasks: importing the file, building the provider and fetching the
            // element.
            CompositeProgressListener importProgress = new CompositeProgressListener(progress, 3);
            AnnotatedPluginDocument annotatedPluginDocument;
            try {
                importProgress.beginSubtask();
                // Import failures are wrapped in IOException to fit the getElement signature.
                annotatedPluginDocument = AnnotatedPluginDocumentCreation.importApdFile(exportedGeneiousFile, false, importProgress);
            } catch (DocumentOperationException | DocumentImportException e) {
                throw new IOException(e);
            }
            importProgress.beginSubtask();
            finalElementProvider = BlobFileBackedElementProvider.makeElementProviderFromAnnotatedPluginDocument(annotatedPluginDocument, importProgress);
            // Cleared once the provider exists; from here on only finalElementProvider is used.
            exportedGeneiousFile = null;
            importProgress.beginSubtask();
            // On the first call, the element fetch below reports into the third subtask instead of
            // the parent listener.
            progress = importProgress;
        }
        return finalElementProvider.getElement(progress);
    }

}
