/*
 * Carries the outcome of a local database import or export, which is success with the target
 * folder, cancellation, or failure with a message and an optional exception. As documents are
 * imported, add records each URN change in three insertion-ordered maps. An imported entry can
 * then be found from its original URN or from its new URN, and new URNs can be mapped back to
 * originals.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalDatabaseExporterImporterResults {

    /**
     * Links a document's URN in the source with the URN it received on import, and with its
     * revision number.
     */
    static class ImportedUrn {
        final URN originalUrn;
        final URN newUrn;
        final int revisionNumber;

        private ImportedUrn(URN originalUrn, URN newUrn, int revisionNumber) {
            this.originalUrn = originalUrn;
            this.newUrn = newUrn;
            this.revisionNumber = revisionNumber;
        }
    }

	/**
	 * Keyed by original URN.
	 */
	private Map<URN, ImportedUrn> urnChanges = new LinkedHashMap<URN, ImportedUrn>();
	/**
	 * Keyed by new URN, and holding the same ImportedUrn objects as urnChanges.
	 */
	private Map<URN, ImportedUrn> reverseUrnChanges = new LinkedHashMap<URN, ImportedUrn>();
    /**
     * New URN mapped directly to original URN, and exposed through getReverseUrnChangesMap.
     */
    private Map<URN, URN> reverseUrnChangesMap = new LinkedHashMap<URN, URN>();

	private final String failureMessage;
	private final Exception failureException;
	
	private final WritableDatabaseService folderImportedTo;
	private final boolean isSuccessful;

    public static LocalDatabaseExporterImporterResults forSucess(WritableDatabaseService importedTo) {
	    // Only a successful result carries a target folder. Cancelled and failed results return
	    // null from getFolderImportedTo.
	    return new LocalDatabaseExporterImporterResults(true, null, null, importedTo);
    }

    public static LocalDatabaseExporterImporterResults forCancelled() {
		return new LocalDatabaseExporterImporterResults(false, null, null, null);
	}
	
	/**
	 * The message is required, so every failure result gives displayFailureDialog something to
	 * show. A cancelled result has no message and shows nothing.
	 */
	public static LocalDatabaseExporterImporterResults forFailure(String failureMessage, Exception failureException) {
		if(failureMessage == null) {
			throw new NullPointerException();
		}
		return new LocalDatabaseExporterImporterResults(false, failureMessage, failureException, null);
	}
	
	private LocalDatabaseExporterImporterResults(boolean isSuccessful, String failureMessage, Exception failureException, WritableDatabaseService folderImportedTo) {
		this.isSuccessful = isSuccessful;
		this.failureMessage = failureMessage;
		this.failureException = failureException;
		this.folderImportedTo = folderImportedTo;
	}

    public Map<URN, URN> getReverseUrnChangesMap() {
        // Returns the live map, so later add calls show through it.
        return reverseUrnChangesMap;
    }

    ImportedUrn getImportedUrnForOriginalUrn(URN originalUrn) {
        return urnChanges.get(originalUrn);
    }

    ImportedUrn getImportedUrnForNewUrn(URN newUrn) {
        return reverseUrnChanges.get(newUrn);
    }

    /**
     * Adding the same original URN twice replaces its entry in urnChanges, but the earlier new URN
     * stays in both reverse maps. Example: add(a, b, 1) then add(a, c, 2) leaves b and c both
     * mapping back to a.
     */
    void add(URN originalUrn, URN newUrn, int revisionNumber) {
        ImportedUrn importedUrn = new ImportedUrn(originalUrn, newUrn, revisionNumber);
        urnChanges.put(originalUrn, importedUrn);
        reverseUrnChanges.put(newUrn, importedUrn);
        reverseUrnChangesMap.put(newUrn, originalUrn);
    }

    WritableDatabaseService getFolderImportedTo() {
		return folderImportedTo;
	}
	
	/**
	 * @return Whether importing was successful or not.
	 */
	public boolean isSuccessful() {
		return isSuccessful;
	}
	
	public String getFailureMessage() {
		return failureMessage;
	}
	
	public Exception getFailureException() {
		return failureException;
	}
	
	/**
	 * During tests the failure is logged instead of shown. Otherwise an exception is shown through
	 * ErrorUtilities, and a message alone is shown in an error dialog.
	 */
	public void displayFailureDialog() {
		if(failureMessage == null) {
			return;
		}
        if (TestGeneious.isRunningTest()) {
            Logs.temp("Import failed: " + failureMessage);
            if (failureException != null) {
                failureException.printStackTrace();
            }
        }
        else if(failureException != null) {
			ErrorUtilities.displayExceptionMessage(failureMessage, failureException);
		}
		else {
			Dialogs.showMessageDialog(failureMessage, "Import Failed", null, Dialogs.DialogIcon.ERROR);
		}
	}
}
