/*
 * Shows local operations and remote service jobs as rows of one sorted, observable Glazed Lists
 * table, with toolbar actions to refresh, cancel and delete. initialize must run before the panel
 * is used. It fills the shared rows list from a saved XML file, from operations already running
 * and from each remote service, then registers listeners that add later operations and job
 * updates. Local rows that finish are appended to the XML file in the user data directory, and
 * deleting rows rewrites that file; both paths synchronize on the file-name constant. Additions,
 * removals and iteration of the rows list take its read/write lock, and _shutdown unregisters the
 * listeners.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.ObservableElementList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.swing.EventSelectionModel;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.nordedex.components.ButtonEditorRenderer;
import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationsUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.DataDirectory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import jebl.math.MachineAccuracy;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Displays local and remote operations in a table and lets the user cancel or delete them.
 */
public class OperationsTableService extends GeneiousServiceWithPanel {

    /**
     * The one table shared by initialize and getPanel: initialize sets its model, renderers and
     * selection model, and getPanel wraps it in a scroll pane, so initialize must run first for
     * the panel to show configured columns.
     */
    private final JTable table = new GTable();
    /**
     * Every row lives in one list: a BasicEventList wrapped in an ObservableElementList, which
     * uses the connector passed here to report element changes as list updates, then in a
     * SortedList whose order the header's comparator chooser sets. All later adds and removes
     * target this sorted list, which passes them through to the underlying list.
     */
    final SortedList<b> rows = new SortedList<b>(new ObservableElementList<b>(new BasicEventList<b>(), new l()));
    /**
     * Selection is tracked on the sorted list, so selected indices follow the displayed order and
     * getSelected returns the row objects themselves; the toolbar listener and getSelectedRows
     * both read it.
     */
    EventSelectionModel<b> selectionModel = new EventSelectionModel<b>(rows);
    /**
     * One callback instance is registered with every remote service in initialize and removed from
     * each in _shutdown, so this same reference must be kept for removal.
     */
    private final GeneiousRemoteService.RemoteJobsCallback remoteJobsCallback = new OperationsTableRemoteJobsCallback(rows);
    /**
     * Kept so _shutdown can unregister the same listener that initialize added.
     */
    private OperationsUtilities.OperationsListener operationsListener;


    @Override
    protected void initialize(GeneiousServiceListener serviceListener) {
        table.setSelectionModel(selectionModel);
        // Item names from every remote service are merged in service order; the LinkedHashMap
        // keeps that order, and a key offered by two services keeps its first position but takes
        // the later service's value.
        LinkedHashMap<String, String> remoteJobFields = new LinkedHashMap<String, String>();
        for (GeneiousRemoteService remoteService : GeneiousRemoteService.getRemoteServices()) {
            remoteJobFields.putAll(remoteService.getJobInfoItemNames());
        }
        // The merged item names go to this object, which serves both as the table format of the
        // event table model and, in the mouse listener below, as the source of a click action for
        // a row and column.
        i original = new i(remoteJobFields);
        EventTableModel<b> model = new EventTableModel<b>(rows, original);
        table.setModel(model);
        // Header clicks choose the sort columns; the initial sort is column 1 with its first
        // comparator, reversed.
        new TableComparatorChooser<b>(table, rows, false).appendComparator(1, 0, true);
        // The same ButtonEditorRenderer class both draws and edits JButton cells.
        table.setDefaultRenderer(JButton.class, new ButtonEditorRenderer());
        table.setDefaultEditor(JButton.class, new ButtonEditorRenderer());
        table.setDefaultRenderer(Date.class, new DateRenderer());
        // ProgressRenderer casts the cell value to the row type, so column 2 must yield the row
        // object itself rather than a number.
        table.getColumnModel().getColumn(2).setCellRenderer(new ProgressRenderer());

        //load the rows saved from earlier sessions so finished local jobs still appear after restarting
        List<CallbackOperationTableRow> allRows = new ArrayList<CallbackOperationTableRow>();
        // loadRows never returns null: a missing or unreadable file gives an empty root, and this
        // loop then adds nothing.
        Element rowsElement = loadRows();
        List<XMLSerializationException> exceptions = new ArrayList<XMLSerializationException>();
        for (Element element : (List<Element>)rowsElement.getChildren()) {
            // A row that fails to deserialize is skipped and its exception collected, so one bad
            // element does not stop the others from loading.
            try {
                allRows.add(new CallbackOperationTableRow(element));
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                exceptions.add(e);
            }
        }
        // All failures are reported in one dialog with the count, the first exception and every
        // message joined by newlines; for example, two bad elements give "Failed to read 2
        // Operations table rows...".
        if(!exceptions.isEmpty()) {
            StringBuilder old = new StringBuilder();
            for (XMLSerializationException ex : exceptions) {
                old.append(ex.getMessage()).append("\n");
            }
            ErrorUtilities.displayExceptionMessage("Failed to read " + exceptions.size() + " Operations table rows from disk. These will be missing from the table.", exceptions.get(0), old.toString(), false);
        }

        // Runs when a local row's operation finishes and appends that row's XML to the saved file
        // so it reloads next session; rows that have a service are remote and are skipped.
        CallbackOperationTableRow.a doneListener = new CallbackOperationTableRow.a() {
            public void a(final CallbackOperationTableRow row) {
                if(row.getService() != null) {
                    //only local operations are stored in this file
                    return;
                }
                //synchronize to avoid concurrent access to the file
                synchronized (LocalJobs_FILENAME) {
                    // Load, append and save form one step under the lock on the file-name
                    // constant, which the delete action also holds while rewriting the file, so
                    // within this process an append and a delete rewrite cannot interleave and
                    // drop each other's change.
                    Element rowsElement = loadRows();
                    rowsElement.addContent(row.toXML());
                    saveRows(rowsElement, "Error saving data for completed operation, it will not show up in the table after restarting Geneious");
                }
            }
        };


        // Operations already in progress, from both the false and the true call, get rows that
        // carry the done listener, so they are also saved once they finish.
        List<OperationManagerCallback> runningOperations = new ArrayList<OperationManagerCallback>();
        runningOperations.addAll(OperationsUtilities.getOperationsInProgress(false));
        runningOperations.addAll(OperationsUtilities.getOperationsInProgress(true));
        for (OperationManagerCallback operation : runningOperations) {
            CallbackOperationTableRow row = new CallbackOperationTableRow(operation);
            row.setOperationDoneListener(doneListener);
            allRows.add(row);
        }

        // The saved rows and the running rows go in with a single addAll while the write lock is
        // held; the same write lock object is reused by the listener and the remote-job loop
        // below.
        Lock lock = rows.getReadWriteLock().writeLock();
        lock.lock();
        rows.addAll(allRows);
        lock.unlock();
        operationsListener = new OperationsUtilities.OperationsListener() {
            public void operationRun(OperationManagerCallback callback) {
                // Operations whose unique id is "sequenceSearch" never get a row.
                if(callback.getOperation().getUniqueId().equals("sequenceSearch")) {
                    return;
                }
                CallbackOperationTableRow newRow = new CallbackOperationTableRow(callback);
                newRow.setOperationDoneListener((CallbackOperationTableRow.a) doneListener);
                // Each new operation row is added under the write lock, which is released in
                // finally even if the add throws.
                try {
                    lock.lock();
                    rows.add(newRow);
                }
                finally {
                    lock.unlock();
                }
            }
        };
        OperationsUtilities.addOperationsListener(operationsListener);
        for (GeneiousRemoteService remoteService : GeneiousRemoteService.getRemoteServices()) {
            try {
                // The lock is taken before getJobs, so reading the jobs and adding their rows
                // happen while it is held; a null job list adds no rows, but the callback is still
                // registered.
                lock.lock();
                List<GeneiousRemoteService.RemoteJob> jobs = remoteService.getJobs();
                if (jobs != null) {
                    List<b> tableRows = new ArrayList<b>();
                    for (GeneiousRemoteService.RemoteJob job : jobs) {
                        tableRows.add(new d(job));
                    }
                    rows.addAll(tableRows);
                }
                //register for job updates only after the current jobs are in the table
                remoteService.addJobsCallback(remoteJobsCallback);
            } finally {
                lock.unlock();
            }
        }

        // A click is resolved while the read lock is held. A point outside any row gives -1, and
        // an index at or past rows.size() is ignored before rows.get is called. If an action comes
        // back for the clicked row and column, it is fired with the table as its source.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try {
                    rows.getReadWriteLock().readLock().lock();
                    int row = table.rowAtPoint(e.getPoint());
                    if (row < 0 || row >= rows.size()) return;

                    b rowObject = rows.get(row);
                    AbstractAction action = original.a(rowObject, table.columnAtPoint(e.getPoint()));
                    if (action != null) {
                        action.actionPerformed(new ActionEvent(table, -1, ""));
                    }
                } finally {
                    rows.getReadWriteLock().readLock().unlock();
                }
            }
        });
    }

    @Override
    public JPanel getPanel() {
        // The panel is final so that the actions can find the enclosing window through its root
        // pane when clicked.
        final JPanel panel = new JPanel(new BorderLayout());

        JPanel toolBar = new GPanel(new FlowLayout(FlowLayout.LEFT));
        toolBar.setBorder(new EmptyBorder(0,10,0,0));
        toolBar.setOpaque(false);
        // Toolbar buttons fill their background only while hovered and enabled, and leaving clears
        // it again; for example, hovering the disabled Cancel button leaves it unfilled.
        MouseAdapter mouseAdapter = new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                if (e.getSource() instanceof AbstractButton) {
                    setContentFilled((AbstractButton)e.getSource(), true);
                }
            }

            public void mouseExited(MouseEvent e) {
                if (e.getSource() instanceof AbstractButton) {
                    setContentFilled((AbstractButton) e.getSource(), false);
                }
            }

            private void setContentFilled(AbstractButton source, boolean val) {
                source.setContentAreaFilled(source.isEnabled() && val);
                source.repaint();
            }

        };

        // Update only asks every remote service to refresh and does not touch the rows itself.
        AbstractButton updateButton = new GeneiousAction("Update", "Update All Jobs", IconUtilities.getIcons("refresh24.png")) {
            public void actionPerformed(ActionEvent e) {
                for (GeneiousRemoteService service : GeneiousRemoteService.getRemoteServices()) {
                    service.requestRefresh();
                }
            }
        }.asToolbarButton();
        updateButton.setContentAreaFilled(false);
        updateButton.addMouseListener(mouseAdapter);
        toolBar.add(updateButton);

        final GeneiousAction cancelAction = new GeneiousAction("Cancel", "Cancel Selected Job", IconUtilities.getIcons("stop24.png")) {
            public void actionPerformed(ActionEvent e) {

                // The dialog parent is the root pane's parent when that is a Frame; otherwise null
                // is passed to DelayDialog.
                Container root = panel.getRootPane().getParent();
                final Frame parentFrame;
                if(root instanceof Frame) {
                    parentFrame = (Frame)root;
                }
                else {
                    parentFrame = null;
                }

                // The selection is read when the runnable runs, not when the button is clicked.
                // Local rows are asked to cancel one by one. Remote jobs are cancelled with one
                // cancelJobs call per service, and a SomeJobsFailedException from one service is
                // shown before the loop moves on to the next service.
                final Runnable delayDialogRunnable = new Runnable() {
                    public void run() {
                        long now = Logs.start();
                        SelectedRows selectedRows = getSelectedRows();

                        List<CallbackOperationTableRow> callbackRows = selectedRows.getCallbackRows();

                        for (CallbackOperationTableRow row : callbackRows) {
                            row.attemptCancel();
                        }
                        Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService = selectedRows.getJobsByService();
                        for (GeneiousRemoteService remoteService : jobsByService.keySet()) {
                            try {
                                long remoteOpen = Logs.start();
                                List<GeneiousRemoteService.RemoteJob> remoteServiceRemoteJobs = jobsByService.get(remoteService);
                                remoteService.cancelJobs(remoteServiceRemoteJobs);
                                Logs.duration(remoteOpen, 1000, "calling cancelJobs for " + remoteServiceRemoteJobs.size() + " jobs for GeneiousRemoteService " + remoteService.getName());
                            } catch (GeneiousRemoteService.SomeJobsFailedException ex) {
                                ErrorUtilities.displayExceptionMessage("Some jobs failed to cancel for service " + remoteService.getName() + "\n" + ex.getMessage(), ex);
                            }
                        }

                        Logs.duration(now, 2000, "calling cancelJobs for " + callbackRows.size() + " callbackRows and " + jobsByService.size() + " remote jobs");
                    }
                };

                new DelayDialog(parentFrame, delayDialogRunnable, "Canceling your jobs...", true);

            }
        };
        AbstractButton cancelButton = cancelAction.asToolbarButton();
        cancelButton.setContentAreaFilled(false);
        cancelButton.addMouseListener(mouseAdapter);
        toolBar.add(cancelButton);
        // Cancel starts disabled; the selection listener below enables it.
        cancelButton.setEnabled(false);

        final GeneiousAction deleteAction = new GeneiousAction("Delete", "Remove Job From Table", IconUtilities.getIcons("x16.png")) {
            public void actionPerformed(ActionEvent e) {

                final Container root = panel.getRootPane().getParent();
                final Frame parentFrame;
                if(root instanceof Frame) {
                    parentFrame = (Frame)root;
                }
                else {
                    parentFrame = null;
                }

                // The write lock is held from reading the selection through the removal and the
                // file rewrite, so the selection cannot change in between. Every selected local
                // row must be deletable; one that is not aborts with a RuntimeException before
                // anything is removed, leaving both the table and the file unchanged.
                Runnable delayDialogRunnable = new Runnable() {
                    public void run() {
                        long now = Logs.start();
                        SelectedRows selected;
                        try {
                            rows.getReadWriteLock().writeLock().lock();
                            selected = getSelectedRows();

                            long localStart = Logs.start();
                            List<CallbackOperationTableRow> callbackRows = selected.getCallbackRows();
                            for (CallbackOperationTableRow row : callbackRows) {
                                if(!row.isDeletable()) {
                                    throw new RuntimeException("Attempted to delete non deletable CallbackOperationTableRow: " + row.getName());
                                }
                            }
                            rows.removeAll(callbackRows);


                            //rewrite the saved rows without the deleted ones
                            synchronized (LocalJobs_FILENAME) {
                                // The new file keeps each saved element unless equalsElement
                                // matches one of the deleted rows; on the first match, the
                                // labelled continue moves on to the next saved element. For
                                // example, saved A, B and C with B deleted writes A and C. Kept
                                // elements are cloned because a JDOM element still attached to the
                                // old root cannot be added to another parent.
                                Element oldCallbackRows = loadRows();
                                Element newCallbackRows = new Element(LocalJobs_CALLBACK_ROOT_TAG);
                                rows:
                                for(Object o : oldCallbackRows.getChildren()) {
                                    Element e = (Element)o;
                                    for(CallbackOperationTableRow row : callbackRows) {
                                        if(row.equalsElement(e)) continue rows;
                                    }
                                    newCallbackRows.addContent((Element)e.clone());
                                }
                                saveRows(newCallbackRows, "Error saving data after deleting operation table job, records of all local jobs may have been corrupted or lost");
                            }
                            Logs.duration(localStart, 1000, "deleting " + callbackRows.size() + " callbackRows");

                        } finally {
                            rows.getReadWriteLock().writeLock().unlock();
                        }
                        // Remote jobs are deleted only after the write lock is released, so the
                        // service calls run without holding the table's lock.
                        Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService = selected.getJobsByService();
                        for (GeneiousRemoteService remoteService : jobsByService.keySet()) {
                            try {
                                long remoteOpen = Logs.start();
                                List<GeneiousRemoteService.RemoteJob> remoteServiceRemoteJobs = jobsByService.get(remoteService);
                                remoteService.deleteJobs(remoteServiceRemoteJobs);
                                Logs.duration(remoteOpen, 2000, "calling deleteJobs for " + remoteServiceRemoteJobs.size() + " jobs for GeneiousRemoteService " + remoteService.getName());
                            } catch (GeneiousRemoteService.SomeJobsFailedException ex) {
                                // The message starts with the number of failed jobs when the
                                // exception lists any, and with "Some" otherwise; for example,
                                // three listed jobs give "3 jobs failed to delete for service
                                // ...". The exception's own message replaces this text when
                                // present, and an exception with a cause is shown in the exception
                                // dialog instead of the information dialog.
                                String numFailedLeader;
                                if(ex.getJobsThatFailed() == null || ex.getJobsThatFailed().size() <= 0) {
                                    numFailedLeader = "Some";
                                }
                                else {
                                    numFailedLeader = "" + ex.getJobsThatFailed().size();
                                }
                                String defaultMessage = numFailedLeader + " jobs failed to delete for service " + remoteService.getName();
                                String message = ex.getMessage() == null ? defaultMessage : ex.getMessage();
                                if(ex.getCause() != null) {
                                    ErrorUtilities.displayExceptionMessage(null, ex);
                                }
                                else {
                                    Dialogs.showMessageDialog(message, "Couldn't delete all jobs", root, Dialogs.DialogIcon.INFORMATION);
                                }
                            }
                            // Each service with selected jobs is asked to refresh after its delete
                            // attempt, whether or not that attempt failed.
                            remoteService.requestRefresh();
                        }
                        Logs.duration(now, 3000, "calling deleteJobs for " + selected.getCallbackRows().size() + " callbackRows and " + jobsByService.size() + " remote jobs");
                    }
                };
                new DelayDialog(parentFrame, delayDialogRunnable, "Deleting your jobs...", true);
            }
        };
        AbstractButton deleteButton = deleteAction.asToolbarButton();
        deleteButton.setContentAreaFilled(false);
        deleteButton.addMouseListener(mouseAdapter);
        toolBar.add(deleteButton);
        // Delete starts disabled; the selection listener enables it.
        deleteAction.setEnabled(false);

        // Both actions are re-evaluated on every selection change. Each is enabled only when at
        // least one row is selected and every selected row allows it. For example, selecting two
        // cancelable rows where one is not deletable enables Cancel but disables Delete.
        selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                try {
                    rows.getReadWriteLock().readLock().lock();
                    boolean shouldEnableCancel = true;
                    boolean shouldEnableDelete = true;
                    EventList<b> selected = selectionModel.getSelected();
                    for(b row : selected) {
                        if(!row.isCancelable()) {
                            shouldEnableCancel = false;
                        }
                        if(!row.isDeletable()) {
                            shouldEnableDelete = false;
                        }
                    }
                    cancelAction.setEnabled(shouldEnableCancel && selected.size() > 0);
                    deleteAction.setEnabled(shouldEnableDelete && selected.size() > 0);
                } finally {
                    rows.getReadWriteLock().readLock().unlock();
                }
            }
        });
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Overwrites the rows file with rowsElement as pretty-printed XML. An IOException is printed
     * and shown with the caller's message, and the stream is closed whether or not writing
     * succeeded. Callers in this class hold the file-name lock around their load and save.
     */
    final void saveRows(Element rowsElement, String errorMessage) {
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        FileOutputStream fout = null;
        try {
            File fileToSave = getRowsFile();
            fout = new FileOutputStream(fileToSave);
            outputter.output(rowsElement, fout);
        } catch (IOException e1) {
            e1.printStackTrace();
            ErrorUtilities.displayExceptionMessage(errorMessage, e1);
        } finally {
            GeneralUtilities.attemptClose(fout);
        }
    }

    /**
     * @return the rows that are currently selected.
     */
    final SelectedRows getSelectedRows() {
        // Splits the selection into local rows and remote jobs grouped by service; each service's
        // job list is created the first time one of its jobs is seen. Rows of type d or n must
        // carry a service: the job is taken from a() for d and from a().a() for n. Any other row
        // type throws, and an empty selection gives an empty map and list. The selected list's
        // read lock is held while iterating.
        List<CallbackOperationTableRow> callbackRows = new ArrayList<CallbackOperationTableRow>();
        Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService = new HashMap<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>>();
        EventList<b> selected = selectionModel.getSelected();
        try {
            selected.getReadWriteLock().readLock().lock();
            for(b row : selected) {
                if(row instanceof CallbackOperationTableRow) {
                    callbackRows.add((CallbackOperationTableRow)row);
                }
                else if(row instanceof d || row instanceof n) {
                    GeneiousRemoteService service = row.getService();
                    assert(service != null);
                    List<GeneiousRemoteService.RemoteJob> toAdd = jobsByService.get(service);
                    if(toAdd == null) {
                        jobsByService.put(service, toAdd = new ArrayList<GeneiousRemoteService.RemoteJob>());
                    }
                    GeneiousRemoteService.RemoteJob associatedJob;
                    if(row instanceof d) {
                        associatedJob = ((d)row).a();
                    }
                    else {
                        n workflowRow = (n)row;
                        associatedJob = workflowRow.a().a();
                    }
                    toAdd.add(associatedJob);
                }
                else {
                    throw new RuntimeException("Unknown row type: " + row.getClass().getName());
                }
            }
        } finally {
            selected.getReadWriteLock().readLock().unlock();
        }
        return new SelectedRows(jobsByService, callbackRows);
    }

    /**
     * Holds the lists built by getSelectedRows as they are, without copying them.
     */
    static class SelectedRows {
        private Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService;
        private List<CallbackOperationTableRow> callbackRows;

        private SelectedRows(Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> jobsByService, List<CallbackOperationTableRow> callbackRows) {
            this.jobsByService = jobsByService;
            this.callbackRows = callbackRows;
        }

        public Map<GeneiousRemoteService, List<GeneiousRemoteService.RemoteJob>> getJobsByService() {
            return jobsByService;
        }

        public List<CallbackOperationTableRow> getCallbackRows() {
            return callbackRows;
        }
    }

    /**
     * Always returns an element. That is a new empty root when the file does not exist, the parsed
     * file's root when it parses, and the empty root again after an error is shown for a parse or
     * I/O failure.
     */
    final Element loadRows() {
        Element xml = new Element(LocalJobs_CALLBACK_ROOT_TAG);
        File callbackRowFile = getRowsFile();
        if(!callbackRowFile.exists()) {
            return xml;
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            return builder.build(callbackRowFile).getRootElement();
        } catch (JDOMException e1) {
            ErrorUtilities.displayExceptionMessage("Unable to read list of previously run operations from disk", e1);
        } catch (IOException e1) {
            ErrorUtilities.displayExceptionMessage("Unable to read list of previously run operations from disk", e1);
        }
        return xml;

    }

    /**
     * Also serves as the monitor for the synchronized blocks that load, change and save the file.
     */
    final static String LocalJobs_FILENAME = "operationTableCallbackRows.xml";
    final static String LocalJobs_CALLBACK_ROOT_TAG = "operationTableCallbackRows";

    private File getRowsFile() {
        return new File(DataDirectory.getUserDataDirectory(), LocalJobs_FILENAME);
    }

    /**
     * Unregisters the operations listener and the jobs callback from every remote service while
     * holding the write lock, so it waits for any code currently holding the rows lock.
     */
    protected void _shutdown() {
        try {
            rows.getReadWriteLock().writeLock().lock();
            OperationsUtilities.removeOperationsListener(operationsListener);
            for (GeneiousRemoteService remoteService : GeneiousRemoteService.getRemoteServices()) {
                remoteService.removeJobsCallback(remoteJobsCallback);
            }
        } finally {
            rows.getReadWriteLock().writeLock().unlock();
        }
    }

    private static class ProgressRenderer implements TableCellRenderer {

        /**
         * A missing table is replaced with a new JTable only so that a default String renderer can
         * still be fetched.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if(table == null) {
                table = new JTable();
            }
            if(value == null) {
                return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
            b o = (b) value;

            Double progress = o.getProgress();
            String statusMessage = o.getStatusMessage();
            boolean indeterminate = o.isProgressIndeterminate();

            // A progress bar is drawn only when progress is known, not indeterminate and not equal
            // to 1 within machine accuracy. The bar runs from 0 to 1000, so progress 0.25 sets
            // 250, and 0.9999 truncates to 999; the status message is painted on the bar.
            if (!indeterminate && progress != null && !MachineAccuracy.same(progress, 1)) {
                final int max = 1000;
                JProgressBar progressBar = new JProgressBar(0, max);
                progressBar.setValue((int)(progress * max));
                progressBar.setString(statusMessage);
                progressBar.setStringPainted(true);
                return progressBar;
            }
            else {
                // Otherwise the status message is shown as text, with "Unknown" when it is null,
                // and indeterminate rows get a darker background.
                if (statusMessage == null) {
                    statusMessage = "Unknown";
                }
                Component c = table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, statusMessage, isSelected, hasFocus, row, column);
                if(indeterminate) {
                    Color bg = c.getBackground();
                    c.setBackground(bg.darker());
                }
                return c;
            }
        }
    }

    private static class DateRenderer implements TableCellRenderer {

        /**
         * The pattern gives the day, the abbreviated month name, a four-digit year and 12-hour
         * time with an AM/PM marker, in the default locale.
         */
        private final DateFormat format = new SimpleDateFormat("dd MMM yyyy h:mm a");

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if(table == null) {
                table = new JTable();
            }
            // Dates are turned into text and then drawn by the default String renderer; a null
            // value passes through unformatted.
            if(value != null) {
                Date date = (Date)value;
                value = format.format(date);
            }
            return table.getDefaultRenderer(String.class).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    public boolean isProOnly() {
        return false;
    }

    public String getUniqueID() {
        return "OperationsTable";
    }

    public String getName() {
        return "Operations";
    }

    public String getDescription() {
        return "Displays local and remote jobs and allows management of them";
    }

    public String getHelp() {
        return "The operations table displays local and remote jobs in a convenient tabular format. The progress of running operations is displayed " +
                "and they may be canceled individually or as a group. The progress frames of running operations may also be hidden and popped out again at will. ";
    }

    public Icons getIcons() {
        return IconUtilities.getIcons("activity16.png");
    }
}
