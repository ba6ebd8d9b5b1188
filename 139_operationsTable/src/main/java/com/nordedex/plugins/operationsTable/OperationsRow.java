package com.nordedex.plugins.operationsTable;

import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;

import java.util.Date;
import java.util.EventListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;

/**
 * The data structure of rows in the Operations Table.
 *
 */
public abstract class OperationsRow {

    public abstract String getName();

    public abstract Date getDateStarted();

    public abstract String getStatusMessage();

    /**
     * The current progress of the row, or null if there is no progress.
     *
     * @return The progress or null if no progress is given.
     */
    public abstract Double getProgress();

    public abstract boolean isProgressIndeterminate();

    public abstract String getExtraColumnLabel(String key);

    public abstract AbstractAction getExtraColumnAction(String key);

    /**
     * The remote service running the job or null if not running remotely
     *
     * @return {@link GeneiousRemoteService}
     */
    public abstract GeneiousRemoteService getService();

    public abstract boolean isCancelable();

    public abstract boolean isDeletable();

    public abstract String getRemoteJobId();

    /**
     * Returns "Local" when getService gives null, otherwise the service's name. It is final, so
     * every row type reports its run location the same way.
     */
    public final String getNameOfThingThisIsRunningOn() {
        GeneiousRemoteService service = getService();
        if(service == null) {
            return "Local";
        } else {
            return service.getName();
        }
    }

    public abstract JButton getProgressFrameButton();

    /**
     * Holds one listener only. Setting a new one replaces the previous, and null detaches it.
     */
    private RowChangedListener rowListener;
    public void setRowChangedListener(RowChangedListener rowListener) {
        this.rowListener = rowListener;
    }

    /**
     * Subclasses call this after their state changes. It does nothing while no listener is set.
     */
    protected void fireRowChanged() {
        if (rowListener != null) {
            rowListener.rowChanged(this);
        }
    }

    public static interface RowChangedListener extends EventListener {
        public void rowChanged(OperationsRow row);
    }
}
