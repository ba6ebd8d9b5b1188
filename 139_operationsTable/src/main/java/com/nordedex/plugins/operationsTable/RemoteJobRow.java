/*
 * Adapts one remote job to a table row by reading its name, creation time, status, service and
 * per-key job info items from the job on each call. It reports no progress and no progress-frame
 * button, is always cancelable, and becomes deletable once the job's status is final.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.common.operations.OperationsUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;

import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class RemoteJobRow extends OperationsRow {
    private final GeneiousRemoteService.RemoteJob job;

    public RemoteJobRow(GeneiousRemoteService.RemoteJob job) {
        this.job = job;
    }

    public String getName() {
        return job.getName();
    }

    public Date getDateStarted() {
        return job.getCreated();
    }

    public String getStatusMessage() {
        return job.getStatus().toString();
    }

    public Double getProgress() {
        // Null means there is no progress value to show.
        return null;
    }

    @Override
    public boolean isProgressIndeterminate() {
        return false;
    }

    public GeneiousRemoteService getService() {
        return job.getService();
    }

    public JButton getProgressFrameButton() {
        return null;
    }

    public boolean isCancelable() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return job.getStatus().isFinal();
    }


    protected GeneiousRemoteService.RemoteJob getJob() {
        return job;
    }

    public String getRemoteJobId() {
        // Builds the id from both the job's service and the job's own id.
        return OperationsUtilities.createRemoteJobId(job.getService(), job.getId());
    }

    public String getExtraColumnLabel(String key) {
        // A missing info item for the key gives null, which lets CombinedOperationRow fall back to
        // its callback row.
        GeneiousRemoteService.JobInfoItem jobInfoItem = job.getJobInfoItem(key);
        if(jobInfoItem == null) {
            return null;
        }
        return jobInfoItem.getLabel();
    }

    public AbstractAction getExtraColumnAction(String key) {
        GeneiousRemoteService.JobInfoItem jobInfoItem = job.getJobInfoItem(key);
        if(jobInfoItem == null) {
            return null;
        }
        return jobInfoItem.getAction();
    }
}
