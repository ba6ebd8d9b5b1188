/*
 * Holds the outcome of an import: a success flag, an optional failure message and cause, an
 * optional database service, and the source-to-target URN pairs that were recorded. addRecord
 * writes each pair into three maps at once, recordForTarget and getSecondToFirstUrn read them back
 * by target URN, and reportFailure presents the message, if there is one, as a dialog or as test
 * log output.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorDialogs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportResult {

    /**
     * One recorded pairing of a source URN with the target URN it produced, together with its
     * position.
     */
    static class ImportRecord {
        final URN source;
        final URN target;
        final int position;

        private ImportRecord(URN source, URN target, int position) {
            this.source = source;
            this.target = target;
            this.position = position;
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so iterating any of these maps follows the order in
     * which addRecord was called.
     */
    private Map<URN, ImportRecord> byFirstUrn = new LinkedHashMap<URN, ImportRecord>();
    private Map<URN, ImportRecord> bySecondUrn = new LinkedHashMap<URN, ImportRecord>();
    private Map<URN, URN> secondToFirstUrn = new LinkedHashMap<URN, URN>();

    private final String message;
    private final Exception cause;
    private final WritableDatabaseService service;
    private final boolean success;

    /**
     * The only factory that sets success to true and carries a service, which getService later
     * returns; the other two factories leave the service null.
     */
    public static ImportResult successFor(WritableDatabaseService service) {
        return new ImportResult(true, null, null, service);
    }

    public static ImportResult success() {
        return new ImportResult(false, null, null, null);
    }

    /**
     * A message is required because reportFailure treats a null message as nothing to report, so a
     * failure without one would never be shown.
     */
    public static ImportResult failure(String message, Exception cause) {
        if(message == null) {
            throw new NullPointerException();
        }
        return new ImportResult(false, message, cause, null);
    }

    private ImportResult(boolean success, String message, Exception cause, WritableDatabaseService service) {
        this.success = success;
        this.message = message;
        this.cause = cause;
        this.service = service;
    }

    /**
     * Returns the live map and not a copy, so callers see later addRecord calls and any change
     * they make alters this result.
     */
    public Map<URN, URN> getSecondToFirstUrn() {
        return secondToFirstUrn;
    }

    ImportRecord recordForTarget(URN targetUrn) {
        return bySecondUrn.get(targetUrn);
    }

    /**
     * A repeated source or target replaces the earlier entry in that map only; for example, adding
     * (A, X) and then (B, X) leaves X pointing to B's record, while byFirstUrn still holds both A
     * and B.
     */
    void addRecord(URN source, URN target, int position) {
        ImportRecord record = new ImportRecord(source, target, position);
        byFirstUrn.put(source, record);
        bySecondUrn.put(target, record);
        secondToFirstUrn.put(target, source);
    }

    WritableDatabaseService getService() {
        return service;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Shows the failure message in the UI, or prints it when running tests. Does nothing if there is no failure message.
     */
    public void reportFailure() {
        if(message == null) {
            return;
        }

        // Under a test run the message goes to the test log and the cause's stack trace to
        // standard error, and no dialog is opened.
        if (TestGeneious.isRunningTest()) {
            unnamed.TestLog.log("Import failed: " + message);
            if (cause != null) {
                cause.printStackTrace();
            }
            return;
        }
        // Whether a cause is present decides which dialog is used: the error dialog receives the
        // exception, while the plain message dialog only shows text.
        if (cause != null) {
            ErrorDialogs.showError(message, cause);
        } else {
            Dialogs.showMessageDialog(message, "Import Failed", null, Dialogs.DialogIcon.ERROR);
        }
    }
}
