package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Operation callback that also exposes the operation, its options, progress frame and remote job
 * details, and can be written to XML.
 */
public abstract class OperationManagerCallback extends DocumentOperation.OperationCallback implements XMLSerializable {
    public abstract DocumentOperation getOperation();
    public abstract Options getOptions();
    public abstract ProgressFrame getProgressFrame();
    public abstract String getRemoteJobId();
    public abstract GeneiousRemoteService getGeneiousRemoteService();

    /**
     * @return whether the operation can carry on after a restart: it runs as a remote job or has saved resumable state
     */
    public boolean canResume() {
        return getRemoteJobId() != null || getResumableState() != null;
    }
}
