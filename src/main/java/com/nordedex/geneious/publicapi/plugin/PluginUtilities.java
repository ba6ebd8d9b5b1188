package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

/**
 * Gives plugins access to the other plugins, services, importers and exporters of the running
 * program. The work is done by the implementation the program installs through
 * {@link #setImplementation(Implementation)}; calling these methods before that throws
 * IllegalStateException.
 */
public class PluginUtilities {
    private PluginUtilities() {
    }

    /**
     * Told when writable database services are added to or removed from the top level of the
     * service tree.
     */
    public static abstract class WritableDatabaseServicesListener {
        public abstract void serviceAdded(WritableDatabaseService service);

        public abstract void serviceRemoved(WritableDatabaseService service);
    }

    /**
     * @param uniqueId the unique id of a service.
     * @return the service, or null if there is none with this id or it is not available.
     */
    public static GeneiousService getGeneiousService(String uniqueId) {
        return getImplementation().getGeneiousService(uniqueId);
    }

    /**
     * @return all services in the service tree, each parent before its children.
     */
    public static List<GeneiousService> getGeneiousServices() {
        return getImplementation().getGeneiousServices();
    }

    public static List<DocumentOperation> getDocumentOperations() {
        return getImplementation().getDocumentOperations();
    }

    /**
     * @param uniqueId the unique id of an operation ({@link DocumentOperation#getUniqueId()}).
     * @return the operation, or null if no loaded plugin provides it.
     */
    public static DocumentOperation getDocumentOperation(String uniqueId) {
        return getImplementation().getDocumentOperation(uniqueId);
    }

    /**
     * @return the first operation in the given category, or null.
     */
    public static DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category) {
        return getImplementation().getCategoryOperation(category);
    }

    public static List<Assembler> getAssemblers() {
        return getImplementation().getAssemblers();
    }

    public static List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators() {
        return getImplementation().getSequenceAnnotationGenerators();
    }

    public static SequenceAnnotationGenerator getSequenceAnnotationGenerator(String uniqueId) {
        return getImplementation().getSequenceAnnotationGenerator(uniqueId);
    }

    public static List<DocumentFileImporter> getDocumentFileImporters() {
        return getImplementation().getDocumentFileImporters();
    }

    public static DocumentFileImporter getDocumentFileImporter(String uniqueId) {
        return getImplementation().getDocumentFileImporter(uniqueId);
    }

    public static List<DocumentFileExporter> getDocumentFileExporters() {
        return getImplementation().getDocumentFileExporters();
    }

    public static DocumentFileExporter getDocumentFileExporter(String uniqueId) {
        return getImplementation().getDocumentFileExporter(uniqueId);
    }

    public static List<SequenceGraphFactory> getSequenceGraphFactories() {
        return getImplementation().getSequenceGraphFactories();
    }

    public static List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories() {
        return getImplementation().getTreeViewerExtensionFactories();
    }

    /**
     * @return the factories of the viewers that can show the given documents.
     */
    public static List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents) {
        return getImplementation().getDocumentViewerFactories(documents);
    }

    public static List<GeneiousPlugin> getActiveGeneiousPlugins() {
        return getImplementation().getActiveGeneiousPlugins();
    }

    /**
     * @return the plugin that provides the operation, or null if it doesn't come from a plugin.
     */
    public static GeneiousPlugin getPluginForDocumentOperation(DocumentOperation operation) {
        return getImplementation().getPluginForOperation(operation);
    }

    public static GeneiousPlugin getPluginForAssembler(Assembler assembler) {
        return getImplementation().getPluginForAssembler(assembler);
    }

    /**
     * Loads a class by name, looking in the program and in every loaded plugin.
     *
     * @throws ClassNotFoundException if neither the program nor any plugin has the class.
     */
    public static Class<?> getClass(String className) throws ClassNotFoundException {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            if (implementation != null) {
                for (GeneiousPlugin plugin : implementation.getActiveGeneiousPlugins()) {
                    try {
                        return Class.forName(className, true, plugin.getClass().getClassLoader());
                    } catch (ClassNotFoundException ignored) {
                        // try the next plugin
                    }
                }
            }
            throw e;
        }
    }

    /**
     * Aligns the sequences with the default alignment operation.
     */
    public static SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        return getImplementation().doAlignment(sequences, progressListener);
    }

    /**
     * Imports a file with whichever importer accepts it. The documents are not added to any database.
     */
    public static List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        return getImplementation().importDocuments(file, progressListener);
    }

    /**
     * Imports a file with whichever importer accepts it and adds the documents to the given database.
     */
    public static List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService database, ProgressListener progressListener) throws IOException, DocumentImportException {
        return getImplementation().importDocumentsToDatabase(file, database, progressListener);
    }

    public static void exportDocumentsInGeneiousFormat(File file, boolean overwriteExistingFile, AnnotatedPluginDocument... documents) throws IOException {
        getImplementation().exportDocumentsInGeneiousFormat(file, overwriteExistingFile, documents);
    }

    /**
     * Lets the user pick documents of the cached type.
     *
     * @return the selection, or null if the user cancelled.
     */
    public static DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(DocumentSearchCache documentSearchCache, List<AnnotatedPluginDocument> documents,
                                                                                       DocumentSelectionOption.FolderOrDocuments defaultSelection, List<DocumentField> searchableFields,
                                                                                       boolean performingRecursively, boolean allowEmpty, JComponent anchor) {
        return getImplementation().displayDocumentSearchDialog(documentSearchCache, documents, defaultSelection, searchableFields, performingRecursively, allowEmpty, anchor);
    }

    /**
     * @return the writable databases at the top level of the service tree.
     */
    public static List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
        return getImplementation().getWritableDatabaseServiceRoots();
    }

    public static void addWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener) {
        getImplementation().addWritableDatabaseServiceRootListener(listener);
    }

    public static void removeWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener) {
        getImplementation().removeWritableDatabaseServiceRootListener(listener);
    }

    /**
     * Blocks until every service has been initialized. Must not be called on the event dispatch thread.
     */
    public static void waitForGeneiousServiceInitializationToComplete() {
        getImplementation().waitForGeneiousServiceInitializationToComplete();
    }

    /**
     * @return each remote service that can run the operation, mapped to the options it offers for
     * the run (null if it has none).
     */
    public static Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument... documents) {
        return getImplementation().getGeneiousRemoteServicesThatCanRunOperation(operation, documents);
    }

    static void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                                               Options options, SequenceSelection selection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        getImplementation().runJobForGeneiousGridOperation(operation, documents, progressListener, options, selection, callback);
    }

    //---Implementation stuff

    private static Implementation implementation = null;

    public static void setImplementation(Implementation implementation) {
        if (implementation == null) throw new IllegalArgumentException("implementation cannot be null");
        PluginUtilities.implementation = implementation;
    }

    private static Implementation getImplementation() {
        if (implementation == null) {
            throw new IllegalStateException("PluginUtilities can only be called when Geneious is running" +
                    "(or you may be able to use ApplicationInitializer.initialize(), or call setImplementation() yourself).");
        }
        return implementation;
    }

    /**
     * What the program provides behind PluginUtilities.
     */
    public interface Implementation {
        List<SequenceAnnotationGenerator> getSequenceAnnotationGenerators();

        SequenceAlignmentDocument doAlignment(List<SequenceDocument> sequences, ProgressListener progress) throws DocumentOperationException;

        List<AnnotatedPluginDocument> importDocuments(File file, ProgressListener progress) throws IOException, DocumentImportException;

        List<AnnotatedPluginDocument> importDocumentsToDatabase(File file, WritableDatabaseService service, ProgressListener progress) throws DocumentImportException, IOException;

        void exportDocumentsInGeneiousFormat(File file, boolean overwriteExistingFile, AnnotatedPluginDocument[] documents) throws IOException;

        GeneiousService getGeneiousService(String serviceId);

        List<GeneiousService> getGeneiousServices();

        List<DocumentFileExporter> getDocumentFileExporters();

        List<DocumentFileImporter> getDocumentFileImporters();

        List<SequenceGraphFactory> getSequenceGraphFactories();

        List<TreeViewerExtension.Factory> getTreeViewerExtensionFactories();

        List<DocumentOperation> getDocumentOperations();

        List<Assembler> getAssemblers();

        DocumentSelectionOption.FolderOrDocuments displayDocumentSearchDialog(DocumentSearchCache documentSearchCache, List<AnnotatedPluginDocument> documents,
                                                                            DocumentSelectionOption.FolderOrDocuments defaultSelection, List<DocumentField> searchableFields,
                                                                            boolean performingRecursively, boolean allowEmpty, JComponent anchor);

        DocumentOperation getDocumentOperation(String uniqueId);

        SequenceAnnotationGenerator getSequenceAnnotationGenerator(String uniqueId);

        List<DocumentViewerFactory> getDocumentViewerFactories(AnnotatedPluginDocument... documents);

        DocumentOperation getCategoryOperation(GeneiousActionOptions.Category category);

        List<WritableDatabaseService> getWritableDatabaseServiceRoots();

        void removeWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener);

        void addWritableDatabaseServiceRootListener(WritableDatabaseServicesListener listener);

        void waitForGeneiousServiceInitializationToComplete();

        DocumentFileImporter getDocumentFileImporter(String uniqueId);

        DocumentFileExporter getDocumentFileExporter(String uniqueId);

        List<GeneiousPlugin> getActiveGeneiousPlugins();

        GeneiousPlugin getPluginForOperation(DocumentOperation operation);

        GeneiousPlugin getPluginForAssembler(Assembler assembler);

        Map<GeneiousService, Options> getGeneiousRemoteServicesThatCanRunOperation(DocumentOperation operation, AnnotatedPluginDocument[] documents);

        void runJobForGeneiousGridOperation(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                                            Options options, SequenceSelection selection, DocumentOperation.OperationCallback callback) throws DocumentOperationException;
    }
}
