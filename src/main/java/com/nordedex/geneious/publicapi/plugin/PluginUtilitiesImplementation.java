/*
 * Backs the PluginUtilities API by delegating each request to the application's managers,
 * registries and dialogs, and setImplementation installs a new instance as that backend. Most
 * methods are one-line pass-throughs. The real logic is in the service lookups, which check
 * availability and walk the service tree recursively, and in the linear searches by id or
 * category. Other non-trivial parts are importing into a database by copying, a polling wait for
 * service initialisation, and building a map of the remote services that can run an operation,
 * with grid-specific options where they apply.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.gui.DocumentChooserDialog;
import com.nordedex.iseek.plugin.DocumentViewerManager;
import com.nordedex.iseek.plugin.FileExportManager;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.RemoteServiceOperationOptions;
import com.nordedex.iseek.plugin.AnnotationGeneratorRegistry;
import com.nordedex.iseek.plugin.SequenceGraphFactoryManager;
import com.nordedex.iseek.plugin.TreeViewerExtensionFactoryManager;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

public class PluginUtilitiesImplementation implements PluginUtilities.Implementation {

    public List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators() {
        return AnnotationGeneratorRegistry.getGenerators();
    }

    public SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequences, ProgressListener progress) throws DocumentOperationException {
        return OperationManager.alignSequences(sequences, progress);
    }

    public List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progress) throws IOException, DocumentImportException {
        return FileImporterManager.importSingleFile(file, progress);
    }

    /**
     * Imports the file and then adds a copy of each document to the service. The returned list
     * holds the documents returned by addDocumentCopy, not the imported originals. A database
     * failure is rethrown as a DocumentImportException, and copies added before that failure are
     * not removed here.
     */
    public List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService service, ProgressListener progress) throws DocumentImportException, IOException {
        List<AnnotatedPluginDocument> added = new ArrayList<AnnotatedPluginDocument>();
        try {
            for (AnnotatedPluginDocument document : FileImporterManager.importSingleFile(file, progress)) {
                // The caller's progress listener covers only the import, and each copy runs with
                // an empty listener.
                added.add(service.addDocumentCopy(document, ProgressListener.EMPTY));
            }
        } catch (DatabaseServiceException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return added;
    }

    public void exportDocumentsInGeneiousFormat(File fileToWriteTo, boolean enterpriseDocuments, AnnotatedPluginDocument[] documents) throws IOException {
        // The export runs with an empty progress listener, so the caller gets no progress reports.
        new GeneiousFileExporter().export(fileToWriteTo, documents, ProgressListener.EMPTY, null);
    }

    public static void setImplementation() {
        PluginUtilities.setImplementation(new PluginUtilitiesImplementation());
    }

    /**
     * Returns null both for an unknown id and for a known service whose status is not AVAILABLE.
     */
    public GeneiousService getGeneiousService(String serviceId) {
        ServiceHandle serviceHandle = ServiceRegistry.getHandleById(serviceId);
        if (serviceHandle == null) {
            return null;
        }
        if (serviceHandle.getStatus() != GeneiousService.ServiceStatus.AVAILABLE) {
            return null;
        }
        return serviceHandle.getInternalService();
    }

    /**
     * The root handle itself is left out. Unlike getGeneiousService, this list includes services
     * of any status.
     */
    public List<GeneiousService> getGeneiousServices() {
        ServiceHandle serviceHandle = ServiceRegistry.getRootHandle();
        List<GeneiousService> ret = new ArrayList<GeneiousService>();
        addChildServices(ret, serviceHandle);
        return ret;
    }

    public List<DocumentFileExporter> getDocumentFileExporters() {
        // The exporters are copied into a new list, so changes the caller makes to the result do
        // not reach FileExportManager.exporters.
        return new ArrayList<DocumentFileExporter>(FileExportManager.exporters);
    }

    public List<DocumentFileImporter> getDocumentFileImporters() {
        return FileImporterManager.getRegisteredImporters();
    }

    /**
     * Walks the tree depth-first, adding each child before that child's own children. For example,
     * a root with children A and B, where A has child A1, gives the order A, A1, B.
     */
    private void addChildServices(List<GeneiousService> list, ServiceHandle serviceHandle) {
        for (ServiceHandle childHandle : serviceHandle.getChildServices()) {
            list.add(childHandle.getInternalService());
            addChildServices(list, childHandle);
        }
    }

    public List<SequenceGraphFactory> getSequenceGraphFactories() {
        return SequenceGraphFactoryManager.getFactories();
    }

    public List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories() {
        return TreeViewerExtensionFactoryManager.getFactories();
    }

    public List<DocumentOperation> getDocumentOperations() {
        return OperationManager.getOperations(true);
    }

    public List<Assembler> getAssemblers() {
        return PluginManager.getAssemblers2();
    }

    public DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(DocumentSearchCache documentSearchCache, List<AnnotatedPluginDocument> documents, DocumentSelectionOption.FolderOrDocuments defaultSelection, List<DocumentField> searchableFields, boolean performingRecursively, boolean allowEmpty, JComponent anchor) {
        DocumentChooserDialog dialog = new DocumentChooserDialog(documentSearchCache, documents, searchableFields, performingRecursively, allowEmpty);
        dialog.setSelectedOption(defaultSelection);
        // Returns null when showDialog returns false, meaning the user did not confirm a
        // selection.
        return dialog.showDialog(anchor) ? dialog.getSelectedOption() : null;
    }

    public DocumentOperation getDocumentOperation(String name) {
        return OperationManager.getOperationById(name);
    }

    public SequenceAnnotationGenerator getSequenceAnnotationGenerator(String id) {
        return AnnotationGeneratorRegistry.getGenerator(id);
    }

    public List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents) {
        return DocumentViewerManager.getViewerFactories(documents);
    }

    public DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        // Returns the first operation, in the order getOperations(false) gives them, whose
        // category equals the one requested. If none match, it returns null.
        for(DocumentOperation operation : OperationManager.getOperations(false)) {
            if(operation.getActionOptions().getCategory().equals(category)) {
                return operation;
            }
        }
        return null;
    }

    public List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return ISeekServices.getLocalDatabaseServices();
    }

    @Override
    public void removeWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener existingListener) {
        ISeekServices.removeLocalDatabaseSevicesListener(existingListener);
    }

    @Override
    public void addWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.addLocalDatabaseSevicesListener(listener);
    }

    /**
     * This must not run on the Swing event thread. It registers a listener that sets the flag,
     * then polls every 50 ms until that flag is set.
     */
    public void waitForGeneiousServiceInitializationToComplete() {
        Utils.assertIsNotDispatchThread();
        final AtomicBoolean done = new AtomicBoolean(false);
        ServiceHandle.initialisation.addInitialisationListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                done.set(true);
            }
        });
        long startTime = System.currentTimeMillis();
        long lastNotificationOfWaiting = System.currentTimeMillis();
        //start reporting after 10 seconds of waiting, then report at most every 5 seconds
        while(!done.get()) {
            long timeWaitingSinceStart = System.currentTimeMillis() - startTime;
            long timeWaitingSinceLastNotification = System.currentTimeMillis() - lastNotificationOfWaiting;
            // Logging starts after 10 s and then repeats at most every 5 s. Because
            // lastNotificationOfWaiting starts at the start time, the first report comes on the
            // first poll after 10000 ms, and the next after a further 5000 ms.
            if(timeWaitingSinceStart > 10000 && timeWaitingSinceLastNotification > 5000) {
                Logs.temp(3, "Waiting for all services to be initialized (waited " + timeWaitingSinceStart + " milliseconds so far)");
                Set<String> uninitialisedServices = ServiceHandle.initialisation.getUninitialisedServices();
                String stringToPrint = StringUtilities.join(", ", uninitialisedServices);
                // The joined list is cut to its first 200 characters plus "...", while the logged
                // count still gives the full number.
                if(stringToPrint.length() > 200) {
                    stringToPrint = stringToPrint.substring(0, 200) + "...";
                }
                Logs.temp("Uninitialised services: " + uninitialisedServices.size() + ": " + stringToPrint);
                lastNotificationOfWaiting = System.currentTimeMillis();
            }
            ThreadUtilities.sleep(50);
        }
    }

    public DocumentFileImporter getDocumentFileImporter(String id) {
        // A linear search that returns the first importer whose unique id equals id, or null if
        // none match.
        for(DocumentFileImporter importer : FileImporterManager.getRegisteredImporters()) {
            if(id.equals(importer.getUniqueId())) {
                return importer;
            }
        }
        return null;
    }

    public DocumentFileExporter getDocumentFileExporter(String id) {
        // The exporters are cast to List<DocumentFileExporter> without a check, then searched by
        // unique id in the same way as the importers.
        for(DocumentFileExporter exporter : (List<DocumentFileExporter>) FileExportManager.exporters) {
            if(id.equals(exporter.getUniqueId())) {
                return exporter;
            }
        }
        return null;
    }

    public List<GeneiousPlugin> getActiveGeneiousPlugins() {
        return PluginManager.getLoadedPlugins();
    }

    public GeneiousPlugin getPluginForOperation(DocumentOperation operation) {
        return PluginManager.getPluginForOperation(operation);
    }

    public GeneiousPlugin getPluginForAssembler(Assembler assembler) {
        return PluginManager.getPluginForAssembler(assembler);
    }

    public Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument[] documents) {
        // A LinkedHashMap keeps the services in the order of the depth-first tree walk behind
        // PluginUtilities.getGeneiousServices.
        Map<GeneiousService, Options> map = new LinkedHashMap<GeneiousService, Options>();
        for(GeneiousService remoteService : PluginUtilities.getGeneiousServices()) {
            if(remoteService instanceof GeneiousRemoteService && ((GeneiousRemoteService) remoteService).supportsOperation(operation)) {
                // The value stays null unless both the service and the operation are grid types.
                // In that case, the options come from the service for the operation's program name
                // and a job info built from the documents.
                Options serviceOptions = null;
                if(remoteService instanceof GeneiousGridService && operation instanceof GeneiousGridDocumentOperation) {
                    GeneiousGridDocumentOperation gridOperation = (GeneiousGridDocumentOperation) operation;
                    GeneiousGridService.JobInfo jobInfo = GeneiousGridService.createJobInfo(gridOperation, documents);
                    serviceOptions = ((GeneiousGridService)remoteService).getOptions(gridOperation.getProgramName(), jobInfo);
                }
                GeneiousRemoteService geneiousRemoteService = (GeneiousRemoteService) remoteService;
                map.put(geneiousRemoteService, serviceOptions);
            }
        }
        return map;
    }

    public void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documentsToRunOn, ProgressListener progressListener, Options serviceOptions, SequenceSelection selection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        // Wrapped options are unwrapped to their inner operation options before being handed to
        // the grid runner, and other options are passed through unchanged.
        if(serviceOptions instanceof RemoteServiceOperationOptions) {
            serviceOptions = ((RemoteServiceOperationOptions)serviceOptions).getOperationOptions();
        }
        GeneiousGridDocumentOperationRunner.runJobForGeneiousGridOperation(operation, documentsToRunOn, progressListener, serviceOptions, selection, callback);
    }
}
