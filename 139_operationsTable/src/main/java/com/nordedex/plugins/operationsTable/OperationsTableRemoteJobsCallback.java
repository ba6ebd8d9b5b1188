/*
 * Keeps a shared sorted list of operations-table rows in step with the job lists a remote service
 * reports. Each callback takes the list's write lock and matches rows to jobs by the ID that
 * OperationsUtilities.createRemoteJobId builds from the service and job id. It then removes,
 * replaces, adds or refreshes rows. setRemoteJobs and addRemoteJobs both go through
 * syncRemoteJobs, differing only in whether leftover rows of the service are deleted, and every
 * callback prints its timing through logDuration after releasing the lock.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.util.concurrent.Lock;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.operations.OperationsUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OperationsTableRemoteJobsCallback extends GeneiousRemoteService.RemoteJobsCallback {

    private final SortedList<OperationTableRow> rows;
    /**
     * Taken once from the list's read-write lock; every mutation here holds it, so readers holding
     * the read lock never see a half-applied update.
     */
    private final Lock lock;


    public OperationsTableRemoteJobsCallback(SortedList<OperationTableRow> rows) {
        this.rows = rows;
        lock = rows.getReadWriteLock().writeLock();
    }

    @Override
    public void setRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> jobs) {
        // A full list: rows of this service that are not in it are deleted, except callback rows.
        syncRemoteJobs(service, jobs, true);
    }

    @Override
    public void addRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> jobs) {
        // A partial list: new jobs are added and matching rows replaced, while other rows of this
        // service stay.
        syncRemoteJobs(service,jobs, false);
        System.out.println(service.getName() + " called addRemoteJobs!");
    }

    @Override
    public void removeRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> jobs) {
        long startTime = Logs.start();
        // Used only in the timing log, to compare with the size after removal.
        final int initialTableRowsSize = rows.size();
        List<OperationTableRow> rowsToRemoveFromTable = new ArrayList<OperationTableRow>();
        try {
            lock.lock();
            // Each job is compared with every row, so cost grows with jobs times rows; matches are
            // collected first and removed in one removeAll call rather than during the scan.
            for (GeneiousRemoteService.RemoteJob remoteJob : jobs) {
                String jobId = OperationsUtilities.createRemoteJobId(service, remoteJob.getId());
                for (OperationTableRow row : rows) {
                    if (jobId.equals(row.getRemoteJobId())) {
                        rowsToRemoveFromTable.add(row);
                    }
                }
            }
            System.out.println("rowsToRemoveFromTable.size()=" + rowsToRemoveFromTable.size());
            // Expects exactly one row per job ID; with assertions off, a missing or duplicate row
            // only changes how many rows are removed.
            assert rowsToRemoveFromTable.size() == jobs.size();
            rows.removeAll(rowsToRemoveFromTable);
        } finally {
            lock.unlock();
            logDuration(startTime, service, "call removeRemoteJobs", jobs.size(), initialTableRowsSize);
        }
    }

    @Override
    public void notifyJobsUpdated(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> jobs) {
        long startTime = Logs.start();
        final int tableRowsSize = rows.size();
        int numUpdatedRows = 0;
        try {
            lock.lock();
            for (GeneiousRemoteService.RemoteJob remoteJob : jobs) {
                String jobId = OperationsUtilities.createRemoteJobId(service, remoteJob.getId());
                for (OperationTableRow row : rows) {
                    if (jobId.equals(row.getRemoteJobId())) {
                        numUpdatedRows++;
                        // Rows stay in place; firing the change event is all an update does here.
                        row.fireRowChanged();
                    }
                }
            }
            System.out.println("updated " + numUpdatedRows + " rows");
            assert numUpdatedRows == jobs.size();
        } finally {
            lock.unlock();
            logDuration(startTime, service, "call notifyJobsUpdated", jobs.size(), tableRowsSize);
        }
    }

    private void syncRemoteJobs(GeneiousRemoteService service, List<GeneiousRemoteService.RemoteJob> jobs,
            boolean deleteAllExistingRowsForThisServiceThatDontMatch) {
        // todo: can speed this up when setting a large number of jobs, by putting the rows into
        // a hash set by job ID.

        // for now we will have a potentially expensive remove pass, and then an add pass at the end
        long startTime = Logs.start();
        int numJobsRemovedBecauseTheyMatchedThisService;
        // Stays -1 in the log if the try block fails before the size is read.
        int initialTableRowsSize = -1;
        try {
            lock.lock();
            initialTableRowsSize = rows.size();
            int numMatchingCallbackRows = 0;
            int numMatchingMergedRows = 0;
            int numMatchingRemoteServiceRows = 0;
            int numNewRemoteServiceRows = 0;
            List<OperationTableRow> rowsToAddToTable = new ArrayList<OperationTableRow>();
            for (GeneiousRemoteService.RemoteJob remoteJob : jobs) {
                String jobId = OperationsUtilities.createRemoteJobId(service, remoteJob.getId());

                boolean foundMatchingRemoteServiceRow = false;

                Iterator<OperationTableRow> operationsTableRowsIterator = rows.iterator();
                while (operationsTableRowsIterator.hasNext()) {
                    OperationTableRow operationTableRow = operationsTableRowsIterator.next();
                    // For a matching ID, a callback row is replaced by a new merged row, a merged
                    // row keeps its identity with a fresh remote part, and a plain remote row is
                    // dropped so a fresh one is made below; every match leaves the list now and
                    // its replacement is added at the end.
                    if (jobId.equals(operationTableRow.getRemoteJobId())) {
                        if (operationTableRow instanceof CallbackOperationTableRow) {
                            numMatchingCallbackRows++;
                            CallbackOperationTableRow callbackRow = (CallbackOperationTableRow) operationTableRow;
                            MergedOperationTableRow mergedOperationTableRow = new MergedOperationTableRow(callbackRow,
                                    new RemoteServiceTableRow(remoteJob));
                            rowsToAddToTable.add(mergedOperationTableRow);
                            foundMatchingRemoteServiceRow = true;
                        } else if (operationTableRow instanceof MergedOperationTableRow) {
                            numMatchingMergedRows++;
                            MergedOperationTableRow mergedRow = (MergedOperationTableRow) operationTableRow;
                            mergedRow.setRemoteServiceTableRow(new RemoteServiceTableRow(remoteJob));
                            rowsToAddToTable.add(mergedRow);
                            foundMatchingRemoteServiceRow = true;
                        } else if (operationTableRow instanceof RemoteServiceTableRow) {
                            numMatchingRemoteServiceRows++;
                            assert operationTableRow.getService() == service :
                                    "found job with same ID but different service! operationTableRow.getService() = " +
                                            operationTableRow.getService() + ", service = " + service;
                        } else {
                            // Any other row type with this job ID is an error; the finally block
                            // still releases the lock.
                            throw new RuntimeException("OperationTableRow of class " + operationTableRow.getClass().getName() + " matching job id of remoteJob " + jobId);
                        }
                        operationsTableRowsIterator.remove();
                    }
                }

                // Reached for new jobs and for jobs whose only match was a plain remote row, e.g.
                // a callback row for job A and a remote row for job B, given jobs A, B and C,
                // yield one merged row plus new remote rows for B and C, so
                // numNewRemoteServiceRows is 2 and three rows are queued.
                if (!foundMatchingRemoteServiceRow) {
                    numNewRemoteServiceRows++;
                    rowsToAddToTable.add(new RemoteServiceTableRow(remoteJob));
                }

            }

            String debugSummary = "numMatchingCallbackRows=" + numMatchingCallbackRows + ", numMatchingMergedRows=" +
                    numMatchingMergedRows + ", numMatchingRemoteServiceRows=" + numMatchingRemoteServiceRows +
                    ", numNewRemoteServiceRows=" + numNewRemoteServiceRows + ", rowsToAddToTable.size()=" +
                    rowsToAddToTable.size() + ", remoteJobs.size()=" + jobs.size();
            System.out.println(debugSummary);
            // Both checks expect one queued row per job, which fails if one job ID matched several
            // callback or merged rows.
            assert numMatchingCallbackRows + numMatchingMergedRows + numNewRemoteServiceRows == rowsToAddToTable.size() : debugSummary;
            assert rowsToAddToTable.size() == jobs.size() :  debugSummary;
            //rowsToAddToTable should now contain exactly one operationsTableRow for each remoteJob in jobs

            if (deleteAllExistingRowsForThisServiceThatDontMatch) {
                numJobsRemovedBecauseTheyMatchedThisService = 0;
                Iterator<OperationTableRow> operationsTableRowsIterator = rows.iterator();
                while (operationsTableRowsIterator.hasNext()) {
                    OperationTableRow operationsTableRow = operationsTableRowsIterator.next();
                    // Rows matched above are already out of the list, so this removes only
                    // leftovers of the service; callback rows are kept because they carry a local
                    // operation's callback.
                    if (service == operationsTableRow.getService()) {
                        if (operationsTableRow instanceof CallbackOperationTableRow) {
                            continue;
                        }
                        numJobsRemovedBecauseTheyMatchedThisService++;
                        operationsTableRowsIterator.remove();
                    }
                }

                System.out.println("numJobsRemovedBecauseTheyMatchedThisService=" + numJobsRemovedBecauseTheyMatchedThisService);
            }

            // Added after the delete pass so the new and merged rows of this service are not
            // removed by it.
            rows.addAll(rowsToAddToTable);
        } finally {
            lock.unlock();
            logDuration(startTime, service, "call setRemoteJobs with deleteAllExistingRowsForThisServiceThatDontMatch=" +
                    deleteAllExistingRowsForThisServiceThatDontMatch, jobs.size(), initialTableRowsSize);
        }
    }

    private void logDuration(long startTime, GeneiousRemoteService service, String eventName, int numJobs, int tableRowsSizeAtStart) {
        // Reports the row count at the start and now, after the lock has been released.
        String state = "for service " + service.getName() + " to " + eventName + " with " + numJobs + " jobs. " +
                "initialTableRowsSize = " + tableRowsSizeAtStart + ", tableRows.size()=" + rows.size();
        long duration = Logs.duration(startTime, Long.MAX_VALUE, "");
        System.out.println("took " + duration + " ms " + state + " ... " + OperationsTableRemoteJobsCallback.class.getSimpleName() + " apologises for the spam");
    }
}
