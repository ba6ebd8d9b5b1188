/*
 * Lets the user export the selected documents to a file through one of the exporters held in
 * ExporterRegistry. performOperation first runs a dialog block that saves pending edits, offers
 * only the formats whose exporters accept the selection, and confirms lossy formats. It then shows
 * the chosen exporter's options, logs the exporter id and file extension, and runs the export with
 * progress reporting. ExporterRegistry's exporters and filters lists are read as parallel lists
 * under its lock, and getSelectionSignatures caches their combined signatures there.
 */
package com.nordedex.iseek.plugin.fileexport;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.timing.PerformanceTimer;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.plugin.operations.ParentWindowProvider;
import com.nordedex.utilities.FileUtils;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.KeyStroke;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.log4j.Logger;
import org.jdom.Element;

class ExportDocumentsOperation extends DocumentOperation {
    /**
     * Export settings are written to the usage-tracking logger rather than a class logger.
     */
    private static final Logger logger = UsageTrackingConstants.getUsageLogger();


    @Override
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] documents, final ProgressListener progressListener, Options operationOptions) throws DocumentOperationException {
        // The dialog block runs through ThreadUtilities.invokeNowOrWait and hands its outcome back
        // through these holders, because the anonymous Runnable can only capture final locals;
        // succeeded becomes true only once a file, a format and any data-loss confirmation have
        // all been obtained.
        final AtomicBoolean succeeded = new AtomicBoolean(false);
        final AtomicReference<DocumentFileExporter> exporterRef = new AtomicReference<DocumentFileExporter>();
        final AtomicReference<File> fileRef = new AtomicReference<File>();
        final AtomicReference<DocumentOperationException> exceptionRef = new AtomicReference<DocumentOperationException>();
        ThreadUtilities.invokeNowOrWait(new Runnable() { public void run() {
            // If unsaved changes are not resolved, the block returns with succeeded still false,
            // so the operation ends with an empty list and no error.
            if(!ViewersPanelUtilities.saveChangesIfNeeded(ParentWindowProvider.getParentWindow(), "To include the changes in the exported file they must be saved.", "Changes could not be saved. Do you want to continue and export without the changes?", null)) {
                return;
            }
            final List<DocumentFileExporter> exporters;
            final List<FileUtils.FileTypeFilter> descriptors;
            // Both lists are copied in one locked step so that index i of exporters still matches
            // index i of descriptors while the file dialog is open.
            synchronized (ExporterRegistry.lock) {
                exporters  = new ArrayList<DocumentFileExporter>(ExporterRegistry.exporters);
                descriptors = new ArrayList<FileUtils.FileTypeFilter>(ExporterRegistry.filters);
            }
            List<FileUtils.FileTypeFilter> descriptorsToChooseFrom = new ArrayList<FileUtils.FileTypeFilter>();
            // Only formats whose exporter's selection signatures match the current documents are
            // offered; for example, with three exporters where only the second and third match,
            // descriptorsToChooseFrom holds descriptors 1 and 2.
            for(int i = 0; i < exporters.size(); i++) {
                if(DocumentSelectionSignature.matches(exporters.get(i).getSelectionSignatures(), Arrays.asList(documents))) {
                    descriptorsToChooseFrom.add(descriptors.get(i));
                }
            }
            FileUtils.ExportChoice choose = FileUtils.chooseExportFile(descriptorsToChooseFrom, FileUtils.getLastDirectory(), "Export", "Select Export Location", FileUtils.getDefaultFileName(documents), "");
            if (choose != null) {
                fileRef.set(choose.getFiles()[0]);
                // The selected index refers to the filtered list; a negative value means no format
                // was picked, which becomes an exception thrown after the block returns.
                int selectedIndex = choose.getSelectedFilterIndex();
                if (selectedIndex < 0) {
                    exceptionRef.set(new DocumentOperationException("You didn't specify what format the file " + choose.getFiles()[0] + " should be exported as"));
                    return;
                }
                FileUtils.FileTypeFilter selectedDescriptor = descriptorsToChooseFrom.get(selectedIndex);
                // Maps the chosen filter back to its position in the full lists so the matching
                // exporter can be taken from exporters; if two filters are equal, indexOf picks
                // the first one.
                int correspondingExporterIndex = descriptors.indexOf(selectedDescriptor);
                String exporterDescription = selectedDescriptor.getDescription();
                exporterRef.set(exporters.get(correspondingExporterIndex));
                if(!License.isProVersion()) {
                    if(exporterRef.get().isProOnly()) {
                        return;
                    }
                }
                if(exporterRef.get().mayDiscardInformation()) {
                    String message = "You have chosen to export " + (documents.length == 1 ? "this document" : "these documents") + " in " + exporterDescription + " format. Information " +
                            " such as meta-data (and annotations for some exporters) may be lost.";
                    String proceedButton = "Proceed";
                    String cancelButton = "Cancel";
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{proceedButton, cancelButton}, "Potential Data Loss", null, Dialogs.DialogIcon.INFORMATION);
                    // The don't-show-again key includes the format description, so suppressing the
                    // warning for one format leaves it in place for the others.
                    String dialogIgnoreKey = "potentialDataLossWarningOnExport:" + exporterDescription;
                    if(cancelButton.equals(Dialogs.showDialogWithDontShowAgain(options, message, dialogIgnoreKey, "Don't show this again"))) {
                        // Choosing Cancel clears the stored preference, so a cancel is never
                        // remembered and the warning appears again next time.
                        Dialogs.resetDialogPreference(dialogIgnoreKey);
                        return;
                    }
                }
                succeeded.set(true);
            }
        }});
        // Errors recorded in the dialog block are rethrown here on the calling thread.
        DocumentOperationException exception = exceptionRef.get();
        if(exception != null) {
            throw exception;
        }
        if(succeeded.get() && !License.isProVersion()) {
            if(exporterRef.get().isProOnly()) {
                ProOnlyException ex = new ProOnlyException(exporterRef.get());
                throw new DocumentOperationException(ex.getMessage(), ex);
            }
        }

        if(!succeeded.get()) {
            return Collections.emptyList();
        }
        // A null options object means the exporter has no settings and the options dialog is
        // skipped; declining the dialog ends the operation without exporting.
        final Options exporterOptions = exporterRef.get().getOptions(documents);
        if (exporterOptions != null) {
            final AtomicBoolean dialogConfirmed = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    boolean success = Dialogs.showOptionsDialog(
                        exporterOptions,
                            exporterRef.get().getFileTypeDescription() + " Export",
                        true);
                    dialogConfirmed.set(success);
                }
            });
            if (!dialogConfirmed.get()) {
                return Collections.emptyList();
            }
        }

        logExportSettings(exporterRef, fileRef);

        progressListener.setTitle("Exporting " + (documents.length == 1 ? documents[0].getName() : "documents"));
        progressListener.setMessage("Exporting Documents");

        // The export itself gets 95% of the progress bar and the following subtask 5%; the first
        // subtask is begun before the export runs.
        final CompositeProgressListener listener = new CompositeProgressListener(progressListener, new double[] {0.95, 0.05});
            listener.beginSubtask();
        try{
            FileUtils.runExport(new FileUtils.ExportTask() { public boolean exportify(File file) {
                try {
                    long startTime = PerformanceTimer.start();
                    exporterRef.get().export(file, documents, listener, exporterOptions);
                    PerformanceTimer.logIfSlow(startTime, 1000L, "Export using " + exporterRef.get().getUniqueId());
                    // A cancelled export reports false even if the exporter returned normally.
                    return !listener.isCanceled();
                } catch (IOException e) {
                    // An IOException is shown to the user only when the export was not cancelled,
                    // and either way the task reports false.
                    if(!listener.isCanceled()) {
                       ErrorUtilities.showError(e, false);
                    }
                    return false;
                }
                finally {
                    // Moves the composite listener on to its second subtask whether the export
                    // succeeded, failed or was cancelled.
                    listener.beginSubtask();
                }
            }}, fileRef.get(), listener, true);
        }
        finally {
            // Progress is forced to complete even when runExport throws.
            progressListener.setProgress(1);
        }
        // Exporting creates no documents, which matches isDocumentGenerator returning false.
        return Collections.emptyList();

    }

    /**
     * Writes an XML element carrying fileExporterUniqueId and a fileExtension child to the usage
     * log; the extension is the text after the last dot, so data.tar.gz gives gz and a name
     * without a dot gives an empty element.
     */
    private void logExportSettings(AtomicReference<DocumentFileExporter> exporterRef, AtomicReference<File> fileRef) {
        Element root = new Element("root");
        root.setAttribute("fileExporterUniqueId", exporterRef.get().getUniqueId());
        String fileExtension = "";
        int index = fileRef.get().getName().lastIndexOf(".");
        if(index != -1) {
            fileExtension = fileRef.get().getName().substring(index + 1);
        }
        Element fileExtensionElement = new Element("fileExtension");
        fileExtensionElement.addContent(fileExtension);
        root.addContent(fileExtensionElement);
        logger.info("fileExportXml=" + StringUtilities.formatElement(root));
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Without a GUI only a label is set; otherwise the action goes in the Export menu, is
        // bound to the menu modifier plus Shift plus E, and appears in an Export toolbar but not
        // the main toolbar.
        if(Geneious.isHeadless()) {
            return new GeneiousActionOptions("Select Documents...");
        } else {
            return new GeneiousActionOptions("Selected Documents...", null, IconUtilities.getIcons("export16.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.1).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_E, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK)).setToolbarName("Export").setInMainToolbar(false, 0.095);
        }
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        synchronized (ExporterRegistry.lock) {
            // The union of all exporters' signatures is built once under the registry lock and
            // cached, with duplicates dropped by equals through indexOf; later calls reuse the
            // cached list while it stays non-null.
            if(ExporterRegistry.selectionSignatures == null) {
                ExporterRegistry.selectionSignatures  = new ArrayList<DocumentSelectionSignature>();
                for(DocumentFileExporter exporter : ExporterRegistry.exporters) {
                    for(DocumentSelectionSignature sig : exporter.getSelectionSignatures()) {
                        if(ExporterRegistry.selectionSignatures.indexOf(sig) < 0) {
                            ExporterRegistry.selectionSignatures.add(sig);
                        }
                    }
                }
            }
            // Returns a new array on each call, so callers cannot change the cached list through
            // it.
            return ExporterRegistry.selectionSignatures.toArray(new DocumentSelectionSignature[ExporterRegistry.selectionSignatures.size()]);
        }
    }

    @Override
    public String getUniqueId() {
        return "ExportDocuments";
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
