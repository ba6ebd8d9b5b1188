/*
 * Serves as the PluginUtilities implementation: setImplementation installs a new instance into
 * PluginUtilities, and each query method passes straight through to a static manager (annotation
 * generators, operations, importers, exporters, viewers, graph and tree-viewer factories) or to
 * ImportSession and ISeekServices. Services are found by walking the ServiceNode tree from
 * ImportSession's root, either looking up one node by ID or collecting every node recursively. The
 * class keeps no state of its own; waitForGeneiousServiceInitializationToComplete relies on the
 * shared ServiceNode.initialiser to signal when services are ready.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.services.ImportSession;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.plugin.DocumentViewerManager;
import com.nordedex.iseek.plugin.FileExportManager;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.iseek.plugin.SequenceAnnotationGeneratorManager;
import com.nordedex.iseek.plugin.SequenceGraphFactoryManager;
import com.nordedex.iseek.plugin.TreeViewerExtensionFactoryManager;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

public class PluginUtilitiesImplementation implements PluginUtilities.Implementation {

    public List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators() {
        return SequenceAnnotationGeneratorManager.getGenerators();
    }

    public SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        return OperationManager.runAlignment(sequences, progressListener);
    }

    public List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        return FileImporterManager.importSingleFile(file, progressListener);
    }

    /**
     * Exports through a fresh GeneiousFileExporter with ProgressListener.EMPTY, so the caller gets
     * no progress reports.
     */
    public void exportDocumentsInGeneiousFormat(File file, boolean overwriteExistingFile, AnnotatedPluginDocument[] documents) throws IOException {
        (new GeneiousFileExporter()).export(file, documents, ProgressListener.EMPTY, null);        
    }

    /**
     * The class has no fields, so each call installs an equivalent new instance in place of
     * whatever PluginUtilities held.
     */
    public static void setImplementation() {
        PluginUtilities.setImplementation(new PluginUtilitiesImplementation());
    }


    /**
     * Returns null both when no node has this ID and when the node exists but is not AVAILABLE, so
     * a null result does not say which case applied.
     */
    public GeneiousService getGeneiousService(String serviceUniqueID) {
        ServiceNode serviceNode = ImportSession.getServiceNode(serviceUniqueID);
        if(serviceNode == null) {
            return null;
        }
        if(serviceNode.getStatus() != GeneiousService.ServiceStatus.AVAILABLE) {
            return null;
        }
        return serviceNode.getInternalService();
    }

    /**
     * The root node is only the starting point; its own service is not added, only the services of
     * its descendants.
     */
    public List<GeneiousService> getGeneiousServices() {
        ServiceNode root = ImportSession.getRootServiceNode();
        List<GeneiousService> result = new ArrayList<GeneiousService>();
        addChildServices(result, root);
        return result;
    }

    public List<DocumentFileExporter> getDocumentFileExporters() {
        return FileExportManager.getExporters();
    }

    public List<DocumentFileImporter> getDocumentFileImporters() {
        return FileImporterManager.getRegisteredImporters();
    }

    /**
     * Pre-order depth-first walk: each child is added before its own descendants, so a root with
     * children A (which has child A1) and B yields [A, A1, B]. Unlike getGeneiousService, no
     * status check is made, so services that are not AVAILABLE are included.
     */
    private void addChildServices(List<GeneiousService> services, ServiceNode serviceNode) {
        for(ServiceNode node : serviceNode.getChildServices()) {
            GeneiousService service = node.getInternalService();
            services.add(service);
            addChildServices(services, node);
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

    public DocumentOperation getDocumentOperation(String label) {
        return OperationManager.getOperation(label);
    }

    public SequenceAnnotationGenerator getSequenceAnnotationGenerator(String name) {
        return SequenceAnnotationGeneratorManager.getGenerator(name);
    }

    public List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... apd) {
        return DocumentViewerManager.getViewerFactories(apd);
    }

    /**
     * Returns the first operation, in the order getOperations(false) gives, whose category equals
     * the argument, or null if none matches.
     */
    public DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        for(DocumentOperation op : OperationManager.getOperations(false)) {
            if(op.getActionOptions().getCategory().equals(category)) {
                return op;
            }
        }
        return null;
    }

    public List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return ISeekServices.getLocalDatabaseServices();
    }

    public void removeWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.removeLocalDatabaseSevicesListener(listener);
    }

    public void addWritableDatabaseServiceRootListener(final PluginUtilities.WritableDatabaseServicesListener listener) {
        ISeekServices.addLocalDatabaseSevicesListener(listener);
    }

    /**
     * Blocks the calling thread until ServiceNode.initialiser fires its initialised listener; it
     * has no timeout and may run forever. It must not run on the Swing event dispatch thread,
     * which the first line asserts.
     */
    public void waitForGeneiousServiceInitializationToComplete() {
        Utils.assertIsNotDispatchThread();
        // AtomicBoolean makes a set done by the listener on another thread visible to the polling
        // loop.
        final AtomicBoolean done = new AtomicBoolean(false);
        ServiceNode.initialiser.addInitialisedListener(new ActionListener(){
            public void actionPerformed(ActionEvent actionEvent) {
                done.set(true);
            }
        });
        long start = System.currentTimeMillis();
        long lastReport = System.currentTimeMillis();
        while(!done.get()) {
            long waitTime = System.currentTimeMillis() - start;
            long timeSinceReport = System.currentTimeMillis() - lastReport;
            // Nothing is logged for the first 10 seconds. After that, a report is written whenever
            // more than 5 seconds have passed since the last one. Because lastReport starts equal
            // to start, the first report comes at about 10.05 s (both limits exceeded), and the
            // next at about 15.1 s.
            if(waitTime > 10000) {
                if(timeSinceReport > 5000) {
                    Logs.temp(3, "Waiting for all services to be initialized (waited " + waitTime + " milliseconds so far)");
                    Set unitialisedSet = ServiceNode.initialiser.getUninitialisedServices();
                    String unitialisedString = StringUtilities.join(", ", unitialisedSet);
                    // Keeps the log line short: a joined list of 250 characters becomes its first
                    // 200 characters plus "...", while the count printed before it is still the
                    // full set size.
                    if(unitialisedString.length() > 200) {
                        unitialisedString = unitialisedString.substring(0, 200) + "...";
                    }
                    Logs.temp("Uninitialised services: "+unitialisedSet.size()+": " + unitialisedString);
                    lastReport = System.currentTimeMillis();
                }

            }
            // Polls every 50 ms rather than waiting on a lock, so the listener only has to flip
            // the flag.
            ThreadUtilities.sleep(50);
        }
    }

    /**
     * Linear search over the registered importers; the first one whose unique ID equals the
     * argument is returned, and null is returned if none matches.
     */
    public DocumentFileImporter getDocumentFileImporter(String uniqueId) {
        for(DocumentFileImporter importer : FileImporterManager.getRegisteredImporters()) {
            if(uniqueId.equals(importer.getUniqueId())) {
                return importer;
            }
        }
        return null;
    }

    /**
     * Same first-match lookup as getDocumentFileImporter, but over the registered exporters.
     */
    public DocumentFileExporter getDocumentFileExporter(String uniqueId) {
        for(DocumentFileExporter exporter : FileExportManager.getExporters()) {
            if(uniqueId.equals(exporter.getUniqueId())) {
                return exporter;
            }
        }
        return null;
    }
}
