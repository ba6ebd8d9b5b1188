/*
 * Presents one table row that merges a remote job with a local callback operation. Name, start
 * date, status, service, cancel and delete flags and the job id come from the remote job row,
 * while progress, the indeterminate flag and the progress-frame button come from the callback row.
 * Extra column labels and actions are looked up in the remote job first, falling back to the
 * callback row when that gives null. The remote job row can be swapped through its setter, so
 * later reads reflect the new job.
 */
package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;

import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public class CombinedOperationRow extends OperationsRow {
    private CallbackOperationTableRow callbackRow;
    private RemoteJobRow remoteJobRow;

    public CombinedOperationRow(CallbackOperationTableRow callbackRow, RemoteJobRow remoteJobRow){
        this.callbackRow = callbackRow;
        this.remoteJobRow = remoteJobRow;
    }

    /**
     * Only the remote half can be replaced; the callback row stays fixed from construction.
     */
    public void setRemoteJobRow(RemoteJobRow remoteJobRow){
        this.remoteJobRow = remoteJobRow;
    }

    @Override
    public String getName() {
        return remoteJobRow.getName();
    }

    @Override
    public Date getDateStarted() {
        return  remoteJobRow.getDateStarted();
    }

    @Override
    public Double getProgress() {
        return callbackRow.getProgress();
    }

    @Override
    public boolean isProgressIndeterminate() {
        return callbackRow.isProgressIndeterminate();
    }

    @Override
    public String getStatusMessage() {
        return remoteJobRow.getStatusMessage();
    }

    @Override
    public String getExtraColumnLabel(String key) {
        // When the remote job returns null, the callback row's label is used; both may still
        // return null.
        String extraLabel = remoteJobRow.getExtraColumnLabel(key);
        if(extraLabel == null){
            extraLabel = callbackRow.getExtraColumnLabel(key);
        }
        return extraLabel;
    }

    @Override
    public AbstractAction getExtraColumnAction(String key) {
        AbstractAction action = remoteJobRow.getExtraColumnAction(key);
        if(action == null){
            action = callbackRow.getExtraColumnAction(key);
        }
        return action;
    }

    @Override
    public GeneiousRemoteService getService() {
        return remoteJobRow.getService();
    }

    @Override
    public boolean isCancelable() {
        return remoteJobRow.isCancelable();
    }

    @Override
    public boolean isDeletable() {
        return remoteJobRow.isDeletable();
    }

    @Override
    public String getRemoteJobId() {
        return remoteJobRow.getRemoteJobId();
    }

    @Override
    public JButton getProgressFrameButton() {
        return callbackRow.getProgressFrameButton();
    }

    public RemoteJobRow getRemoteJobRow(){
        return remoteJobRow;
    }
}
