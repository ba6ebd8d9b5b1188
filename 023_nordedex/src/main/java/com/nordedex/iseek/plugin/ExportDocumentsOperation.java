/*
 * Lets the user export the selected documents to a file. performOperation runs a chain of dialogs
 * inside the block handed to ThreadUtilities.invokeNowOrWait. It first deals with unsaved changes,
 * then asks for a location and a format from the exporters whose selection signatures match the
 * documents, and may warn about data loss. It then hands the chosen exporter and file to an
 * ExportTask on a new thread. The exporter list, its parallel filter list and the cached union of
 * signatures live in FileExportManager and are read only while holding its exportersLock.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;

import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.utilities.FileUtils;

import jebl.util.ProgressListener;

class ExportDocumentsOperation extends DocumentOperation {

    /**
     * Returns an empty list as soon as the dialog block finishes, while the export itself may
     * still be running on its own thread, so the caller gets no result documents and cannot wait
     * for the export to end.
     */
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options myOptions) throws DocumentOperationException {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                String saveDocumentsMessage = "There are currently unsaved changes to "+(documents.length > 1 ? "these documents" : "this document")+". " +
                "Do you want to save those changes so that they are exported?";
                String couldNotSaveMessage = "Changes could not be saved. Do you want to export anyway without the changes?";

                // When this check returns false the export is abandoned before any file prompt
                // appears.
                if(!ViewersPanelUtilities.confirmDiscardChanges(OperationManager.getCurrentAction(), saveDocumentsMessage, couldNotSaveMessage, null)) {
                    return;
                }
                String singleItemExportDescription = documents.length == 1 ? "this document" : "these documents";
                List<DocumentFileExporter> localExporters;
                List<FileUtils.SaveFileNameFilter> localFilters;
                // Both lists are copied under the same lock so that exporter i and filter i still
                // belong together while dialogs are open, even if the manager's lists change
                // meanwhile.
                synchronized (FileExportManager.exportersLock) {
                    localExporters = new ArrayList<DocumentFileExporter>(FileExportManager.exporters);
                    localFilters = new ArrayList<FileUtils.SaveFileNameFilter>(FileExportManager.exportFilters);
                }
                List<FileUtils.SaveFileNameFilter> matchingFilters = new ArrayList<FileUtils.SaveFileNameFilter>();
                // Keeps only the filters of exporters that can handle these documents; if
                // exporters 0 and 2 of three match, matchingFilters holds filters 0 and 2 at
                // positions 0 and 1.
                for (int i = 0; i < localExporters.size(); i++) {
                    DocumentFileExporter exporter = localExporters.get(i);
                    if (DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), Arrays.asList(documents))) {
                        matchingFilters.add(localFilters.get(i));
                    }
                }
                // Suggests the document's name as the file name only when exactly one document is
                // exported; only the first selected file is used below.
                FileUtils.UserSelectedFiles userData = FileUtils.promptForSaveFile(matchingFilters, true, FileUtils.defaultSaveExtension(), "Export", "Select Export Location", documents.length == 1 ? documents[0].getName() : null);
                if (userData != null) {
                    File selectedFile = userData.getFiles()[0];

                    // fileType() indexes matchingFilters, not the full list, so the filter is
                    // mapped back through indexOf to find the exporter at the same index; choosing
                    // position 1 above gives filter 2, indexOf returns 2, and exporter 2 is used.
                    FileUtils.SaveFileNameFilter fileType = matchingFilters.get(userData.fileType());
                    int filterIndex = localFilters.indexOf(fileType);

                    // The filter's description serves as the format name both in the warning text
                    // and in the preference key.
                    String fileExtension = fileType.getDescription();
                    DocumentFileExporter exporter = localExporters.get(filterIndex);
                    if (exporter.mayDiscardInformation()) {
                        String dataLossMessage = "You have chosen to export "+singleItemExportDescription+" in "+fileExtension+" format. Information " +
                                " such as notes (and annotations for some exporters) may be lost.";
                        String proceedButton = "Proceed";
                        String cancelButton = "Cancel";
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{proceedButton, cancelButton}, "Potential Data Loss", null, Dialogs.DialogIcon.INFORMATION);
                        // Keying the preference by format means "Don't show this again" silences
                        // the warning only for that one format.
                        String key = "potentialDataLossWarningOnExport:" + fileExtension;
                        // Only a returned Cancel label maps to 0 and stops the export; any other
                        // return value counts as Proceed.
                        int answer = cancelButton.equals(Dialogs.showDialogWithDontShowAgain(dialogOptions, dataLossMessage, key, "Don't show this again")) ? 0 : 1;
                        if(answer == 0) {
                            // Resetting the preference on Cancel means that ticking "Don't show
                            // this again" together with Cancel does not hide the warning on later
                            // exports.
                            Dialogs.resetDialogPreference(key);
                            return;
                        }
                    }
                    // Writing happens on a separate named thread so the thread that ran the
                    // dialogs is not held for the length of the export.
                    Runnable backgroundTask = new ExportTask(this, exporter, selectedFile);
                    Thread backgroundThread = new Thread(backgroundTask, "export documents");
                    backgroundThread.start();
                }

            }
        });
        return Collections.emptyList();
    }

    /**
     * On a server only a name is returned, with no menu entry, shortcut or toolbar button;
     * otherwise the action sits in the Export menu at position 0.1 with Shift plus the platform
     * menu key plus E.
     */
    public GeneiousActionOptions getActionOptions() {
        if(Geneious.isServer()) {
            return new GeneiousActionOptions("Select Documents...");
        }
        return new GeneiousActionOptions("Selected Documents...")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.1)
                .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_E, Event.SHIFT_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()))
                .setToolbarName("Export");
    }

    public String getHelp() {
        return null;
    }

    /**
     * Builds the union of all exporters' signatures on the first call, dropping duplicates by
     * equals through indexOf, and reuses it while cachedSignatures stays non-null; every call
     * returns a fresh array copy.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        synchronized (FileExportManager.exportersLock) {
            if (FileExportManager.cachedSignatures == null) {
                FileExportManager.cachedSignatures = new ArrayList<DocumentSelectionSignature>();
                for (DocumentFileExporter exporter : FileExportManager.exporters) {
                    DocumentSelectionSignature[] signatures = exporter.getSelectionSignatures();

                    for (DocumentSelectionSignature ds : signatures) {
                        int sigPos = FileExportManager.cachedSignatures.indexOf(ds);
                        if (sigPos < 0) {
                            FileExportManager.cachedSignatures.add(ds);
                        }
                    }
                }
            }

            return FileExportManager.cachedSignatures.toArray(new DocumentSelectionSignature[FileExportManager.cachedSignatures.size()]);
        }
    }

    public String getUniqueId() {
        return "ExportDocuments";  
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
