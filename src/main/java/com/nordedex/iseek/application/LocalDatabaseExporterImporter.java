package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.LocalURN;
import com.nordedex.core.documents.NoteType;
import com.nordedex.core.documents.UrnWithRevisionNumber;
import com.nordedex.core.io.IoSetup;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.iseek.standard.agents.AgentStore;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Messages;
import com.nordedex.utilities.SplitProgress;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.contrib.input.scanner.ElementListener;
import org.jdom.input.SAXHandler;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Allows the exporting and importing of a database.
 */
@SuppressWarnings("unchecked")
public class LocalDatabaseExporterImporter {
    private static final String FULL_DOCUMENT_ELEMENT_NAME = "fullDocument";
    private static final String ADDITIONAL_XML = "additionalXml";
    private static final String TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID = "originalDocumentRepositoryID";
    private static final String KEY_SPECIAL_REPOSITORIES = "specialRepositories";
    private static final String KEY_OLD_ANNOTATIONS = "annotationDefinitions";
    private static String DOCUMENT_ELEMENT_PATTERN = Program.compactName() + "/*";
    private static final String ATTR_REPLACE_REVISION_NUMBER = "replaceRevisionNumber";
    private static final String ATTR_IS_REFERENCE_ONLY = "isReferenceOnly";
    private static final String ATTR_IS_FOLDER_VIEW = "isFolderView";
    private static final String SPECIAL_NAME = "specialRepositoryName";

    @SuppressWarnings({"ClassNameSameAsAncestorName", "SerializableHasSerializationMethods"})
    static class ImportAbortedException extends Exception {}

    private static final String ATTR_IS_PER_USER = "perUser";
    private static final String ATTR_ADDITIONAL_XML_KEY = "additionalXmlKey";

    private static void exportDocument(DatabaseOutputter out, AnnotatedDocument doc, String repositoryWithinCollectionName, boolean isReferenceOnly, boolean isFolderView, LocalDatabaseExporterImporterResults copyContext) throws IOException {
        int replaceRevisionNumber = -1;
        if(copyContext != null) {
            LocalDatabaseExporterImporterResults.ImportedUrn mapping = copyContext.getImportedUrnForNewUrn(doc.getURN());
            if (mapping != null) {
                int oldRevisionNumber = mapping.revisionNumber;
                if(oldRevisionNumber == doc.getRevisionNumber()) {
                    return;
                }
                else {
                    replaceRevisionNumber = oldRevisionNumber;
                }
            }
        }
        Utils.assertIsNotDispatchThread();
        Element xml;
        try {
            xml = ((AnnotatedDocumentImplementation)doc).toXMLIncludingInternalPluginDocument(ProgressListener.EMPTY);
        }
        catch (XMLSerializationException e) {
            throw new IOException(e.getMessage());
        }
        if(copyContext != null) {
            Map<URN,URN> reverseMap = copyContext.getReverseUrnChangesMap();
            IoSetup.replaceUrns(xml, reverseMap);
            List<String> modifiedReferencedDocumentUrns = new ArrayList<>();
            for(UrnWithRevisionNumber urnWithRevisionNumber : ((AnnotatedDocumentImplementation)doc).getReferencedDocumentUrnsWithRevisionNumbers()) {
                URN mappedUrn = reverseMap.get(urnWithRevisionNumber.getUrn());
                if(mappedUrn != null) {
                    modifiedReferencedDocumentUrns.add(new UrnWithRevisionNumber(mappedUrn, urnWithRevisionNumber.getRevisionNumber()).toString());
                }
                else {
                    modifiedReferencedDocumentUrns.add(urnWithRevisionNumber.toString());
                }
            }
            AnnotatedDocumentImplementation.setReferencedDocumentsInAnnotatedPluginDocumentXml(xml, modifiedReferencedDocumentUrns);
        }
        if (repositoryWithinCollectionName != null) {
            xml.setAttribute("collection", repositoryWithinCollectionName);
        }
        Element originalElement = xml.getChild("originalElement");
        try {
            handleFileDataNameReplacement(originalElement, out);
        }
        catch (DatabaseServiceException e) {
            throw new RuntimeException(e);
        }
        if (replaceRevisionNumber >= 0) {
            xml.setAttribute(ATTR_REPLACE_REVISION_NUMBER, replaceRevisionNumber + "");
        }
        xml.setAttribute(ATTR_IS_REFERENCE_ONLY, Boolean.toString(isReferenceOnly));
        if (isFolderView) {
            xml.setAttribute(ATTR_IS_FOLDER_VIEW, Boolean.TRUE.toString());
            if(repositoryWithinCollectionName == null) {
                throw new IllegalArgumentException();
            }
        }

        xml.addContent(getAllAdditionalXml(doc, true));
        xml.addContent(getAllAdditionalXml(doc, false));

        xml.setName(FULL_DOCUMENT_ELEMENT_NAME);
        out.output(xml);
    }

    private static Element getAllAdditionalXml(AnnotatedDocument annotatedDocument, boolean perUser) throws IOException {
        List<String> keys = annotatedDocument.getPotentialAdditionalXmlKeys(perUser);
        Element additionalXml = new Element(ADDITIONAL_XML);
        additionalXml.setAttribute(ATTR_IS_PER_USER, Boolean.toString(perUser));
        for(String key : keys) {
            Element keyElement = annotatedDocument.getAdditionalXml(key, perUser);
            if (keyElement == null) {
                continue;
            }
            keyElement.setAttribute(ATTR_ADDITIONAL_XML_KEY, key);
            additionalXml.addContent((Element)keyElement.clone());
        }
        return additionalXml;
    }


    private static void handleFileDataNameReplacement(Element element, NameReplacer nameReplacer) throws DatabaseServiceException {
        if (element == null) {
            return;
        }
        String fileName = element.getAttributeValue("xmlFileData");
        if(fileName != null) {
            String newName = nameReplacer.getNewName(fileName);
            if(newName == null) {
                throw new DatabaseServiceException("Can't find file data for " + fileName + ". Possibly the geneious file has already been decompressed and some of the data is not present.", false);
            }
            element.setAttribute("xmlFileData", newName);
        }
        for (int i = 0; i < element.getContent().size(); i++) {
            Object o = element.getContent().get(i);
            if (o instanceof Element) {
                Element child = (Element)o;
                handleFileDataNameReplacement(child, nameReplacer);
            }
        }

    }

    private static Set<URN> getReferencedDocumentUrns(AnnotatedPluginDocument doc) {
        assert doc != null;
        Set<URN> referencedDocuments = doc.getReferencedDocuments();
        if(!referencedDocuments.isEmpty()) {
            StringBuffer message = new StringBuffer(doc.getURN().toString());
            message.append(" references");
            for(URN referenced : referencedDocuments) {
                message.append(" ").append(referenced);
            }
        }
        return referencedDocuments;
    }

    /**
     * Exports all the documents in urns to the given outputter, ensuring that no document referenced by any of the documents in urns
     * is exported after it
     *
     * @param out The DatabaseOutputter in which to put the documents
     * @param referencedDocuments The urns of the documents that we want to export
     * @param visibleDocumentUrns The urns of the documents that will be visible (non hidden) after export
     * @param repositoryByUrn a map of URN to a string that is the path to a repository. This determines the repository the document will be imported to.
     * @param exportedCount A stored count of the number of exported documents. This method will
     * increment it with every document exported.
     * It is set to a negative value when the operation has been cancelled.
     * @param progress Used to cancel or listen to progress
     * @return <code>true</code> if the operation succeeded, else <code>false</code>. The operation may fail if, for instance, the user hits cancel.
     */
    private static boolean exportDocumentsByUrnRecursive(DatabaseOutputter out, Collection<URN> referencedDocuments,Set<URN> visibleDocumentUrns, Map<URN, String> repositoryByUrn, AtomicInteger exportedCount, ProgressListener progress, LocalDatabaseExporterImporterResults context) throws IOException, IllegalArgumentException{
        double lastProgress = 0;
        Set<URN> exportedDocuments = new LinkedHashSet<URN>();
        LinkedList<URN> listOfUrnsToExport = new LinkedList<URN>(referencedDocuments);
        int totalExportCount = listOfUrnsToExport.size();
        URN currentLastUnexportedUrn = null;
        while(!listOfUrnsToExport.isEmpty()) {
            URN lastUrn = listOfUrnsToExport.removeFirst();
            if(exportedDocuments.contains(lastUrn)){ //In case anyone leaves duplicates behind
                totalExportCount--;
                currentLastUnexportedUrn = null;
                continue;
            }

            AnnotatedDocument currentDoc = (AnnotatedDocument)DocumentUtilities.getDocumentByURN(lastUrn);
            String currentRepositoryWithinCollection = repositoryByUrn.get(lastUrn) ;
            boolean currentIsReferenceOnly = !visibleDocumentUrns.contains(lastUrn) && (currentRepositoryWithinCollection == null);
            boolean currentIsFolderView = !visibleDocumentUrns.contains(lastUrn) && (currentRepositoryWithinCollection != null);
            if(currentDoc == null) {
                exportedDocuments.add(lastUrn);
                totalExportCount--;
                Logs.warning("Document with urn " + lastUrn + (currentIsReferenceOnly ? " (reference)" : "(visible)") + " not found");
                currentLastUnexportedUrn = null;
                continue;
            }
            Set<URN> dependencies = getReferencedDocumentUrns(currentDoc);
            if(dependencies.contains(lastUrn)) {
                Logs.warning("Document references itself: "  + lastUrn);
                dependencies.remove(lastUrn);
            }
            boolean allReferencedDocumentsHaveBeenExported = true;
            for(URN referencedUrn : dependencies) {
                if(!exportedDocuments.contains(referencedUrn)) {
                    listOfUrnsToExport.addFirst(referencedUrn);
                    totalExportCount++;
                    allReferencedDocumentsHaveBeenExported = false;
                }
            }
            if(allReferencedDocumentsHaveBeenExported) {
                exportDocument(out, currentDoc, currentRepositoryWithinCollection, currentIsReferenceOnly, currentIsFolderView, context);
                exportedCount.incrementAndGet();
                exportedDocuments.add(lastUrn);
                currentLastUnexportedUrn = null;
                double fraction = (double)exportedCount.get()/(double)totalExportCount;
                if(fraction > lastProgress) {
                    progress.setProgress( fraction);
                    lastProgress = fraction;
                }
                if(progress.isCanceled()) {
                    exportedCount.set(-1);
                    return false;
                }
            }
            else {
                listOfUrnsToExport.addLast(lastUrn);
                if(currentLastUnexportedUrn == null) {
                    currentLastUnexportedUrn = lastUrn;
                }
                else if(currentLastUnexportedUrn.equals(lastUrn)) {
                    throw new IllegalArgumentException("Circular document references detected");
                }
            }
        }
        return true;
    }

    private static void populateChildRepositoryListRecursively(WritableDatabaseService repository, String repositoryPath, Map<String, WritableDatabaseService> map) throws DatabaseServiceException {
        String childPathPrefix = repositoryPath.equals("") ? repositoryPath : repositoryPath + "/";
        map.put(repositoryPath, repository);
        for(GeneiousService childService : repository.getChildServices()) {
            if(childService instanceof WritableDatabaseService) {
                WritableDatabaseService child = (WritableDatabaseService)childService;
                populateChildRepositoryListRecursively(child, childPathPrefix + child.getFolderName(), map);
            }
        }
    }

    /**
     * This method exports a repository (folder) and its child folders to the given outputter
     * @param out The outputter to export to
     * @param repositoryPath The path recorded for the exported repository
     * @param baseRepository The repository to export
     * @param progress Used to track the operation status and check for cancellation
     * @param exportedCount A stored count of the number of exported documents. This method will
     * increment it with every document exported.
     * It is set to a negative value when the operation has been cancelled.
     * @return <code>true</code> if the operation succeeded, else <code>false</code>. The operation may fail if, for instance, the user hits cancel.
     */
    public static boolean exportRepository(DatabaseOutputter out, String repositoryPath, WritableDatabaseService baseRepository, ProgressListener progress, AtomicInteger exportedCount) throws IOException, DatabaseServiceException {
        Utils.assertIsNotDispatchThread();
        Logs.fine("exporting repository " + repositoryPath + " for ");
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, new double[] {1d, 3d});

        Map<String, WritableDatabaseService> repositoryMap = new LinkedHashMap<String, WritableDatabaseService>();
        try {
            populateChildRepositoryListRecursively(baseRepository, repositoryPath, repositoryMap);
        }
        catch (DatabaseServiceException e) {
            return false;
        }
        progress.setMessage("Generating list of documents to export");
        Map<URN, String> repositoryByUrn = new LinkedHashMap<URN, String>();
        Set<URN> onlyReferencedDocuments = new LinkedHashSet<URN>();
        Set<URN> nonHiddenUrn = new LinkedHashSet<URN>();
        Set<URN> folderViewUrn = new LinkedHashSet<URN>();
        for(String key : repositoryMap.keySet()) {
            if(subProgress.addProgress((1d)/repositoryMap.size())) {
                return false;
            }

            WritableDatabaseService repository = repositoryMap.get(key);
            for(AnnotatedPluginDocument doc : repository.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY)) {
                URN docUrn = doc.getURN();
                repositoryByUrn.put(docUrn, key);
                onlyReferencedDocuments.addAll(getReferencedDocumentUrns(doc));
                nonHiddenUrn.add(docUrn);
            }
            AnnotatedPluginDocument doc = repository.getFolderViewDocument();
            if(doc != null) {
                repositoryByUrn.put(doc.getURN(), key);
                folderViewUrn.add(doc.getURN());
            }
        }
        onlyReferencedDocuments.removeAll(nonHiddenUrn);
        onlyReferencedDocuments.removeAll(folderViewUrn);
        Collection<URN> documentsToExport = new Vector<URN>(onlyReferencedDocuments);
        documentsToExport.addAll(nonHiddenUrn);
        documentsToExport.addAll(folderViewUrn);
        subProgress.beginNextSubtask("exporting documents");
        return exportDocumentsByUrnRecursive(out, documentsToExport, nonHiddenUrn, repositoryByUrn, exportedCount, subProgress, null);
    }

    private static void exportSpecialRepositories(DatabaseOutputter out) throws IOException {
        Utils.assertIsNotDispatchThread();
        WritableDatabaseService localDatabase = CommonUtilities.getCurrentLocalDatabaseService();
        Element specialRepositoriesElement = new Element(KEY_SPECIAL_REPOSITORIES);
        try {
            for(String s : localDatabase.getHiddenFolderNames()) {
                //todo: technically we should store a version number with this data in case we need to change it later
                Element repository = new Element(s);
                specialRepositoriesElement.addContent(repository);
                WritableDatabaseService specialRepository = localDatabase.getHiddenFolder(s, false);
                for(String specialElementName : specialRepository.getHiddenElementNames()) {
                    Element clone = (Element)specialRepository.getHiddenElement(specialElementName, ProgressListener.EMPTY).clone();
                    clone.setAttribute(SPECIAL_NAME, specialElementName);
                    repository.addContent(clone);
                }
            }
            out.output(specialRepositoriesElement);
        } catch (DatabaseServiceException e) {
            Messages.showDelayedErrorMessage("Failed to save entire repository");
        }
    }
    
    public static void exportFolder(File out, WritableDatabaseService repository) throws DatabaseServiceException {
        String message = repository == null ? "Exporting all local documents" : "Exporting folder";
        exportFolder(out, repository, new ProgressFrame(message, message, 1000, true));
    }

    /**
     * Exports the given repository (folder). If the repository argument passed is null, all documents in all Local repositories will be exported.
     */
    public static void exportFolder(File out, WritableDatabaseService baseRepository, ProgressListener progress) throws DatabaseServiceException {
        Utils.assertIsNotDispatchThread();
        Logs.temp("export thread: " + (EventQueue.isDispatchThread() ? "swing" : "other"));
        boolean isExportAll = baseRepository == null;
        WritableDatabaseService repository = isExportAll ? CommonUtilities.getCurrentLocalDatabaseService() : baseRepository;
        AtomicInteger exportedCount = new AtomicInteger(0);
        String path = isExportAll ? "" : repository.getFolderName();
        try {
            CompositeProgressListener subProgress = new CompositeProgressListener(progress, 2);
            subProgress.beginSubtask();
            DatabaseOutputter databaseOutputter = new DatabaseOutputter(out);
            if (!exportRepository(databaseOutputter, path, repository, subProgress, exportedCount) && exportedCount.get() >= 0) {
                throw new DatabaseServiceException("Failed to save " + (isExportAll ? "all local documents" : "folder"), false);
            }

            if(exportedCount.get() < 0) {
                return;
            }

            if(isExportAll) {
                exportSpecialRepositories(databaseOutputter);
            }
            else {
                exportNoteTypes(databaseOutputter, findUsedNoteTypes(repository, path));
            }

            subProgress.beginSubtask();

            databaseOutputter.close(subProgress);
        } catch (IOException e) {
            if(!progress.isCanceled()) {
                throw new DatabaseServiceException(e, "Failed to save " + (isExportAll ? "all local documents" : "folder") + ": " + e.getMessage(), false);
            }
        } finally {
            progress.setProgress(1.0);
            if(progress.isCanceled()) {
                out.delete();
                assert !out.exists() : "Failed to delete half written file!";
            }
        }
    }

    private static void exportNoteTypes(DatabaseOutputter out, Set<NoteType> noteTypesToExport) {
        if(noteTypesToExport.isEmpty()) {
            return;
        }
        Element rootElement = new Element(KEY_SPECIAL_REPOSITORIES);
        Element annotatedDefinitions = new Element(KEY_OLD_ANNOTATIONS);
        rootElement.addContent(annotatedDefinitions);
        for (NoteType noteType : noteTypesToExport) {
            annotatedDefinitions.addContent((Element)noteType.toXML().clone());
        }
        try {
            out.output(rootElement);
        } catch (IOException e) {
            Messages.showDelayedErrorMessage("Failed to export note types. " + e.getMessage());
        }
    }

    private static Set<NoteType> findUsedNoteTypes(AnnotatedPluginDocument document) {
        Set<NoteType> usedNoteTypes = new LinkedHashSet<NoteType>();

        List<DocumentNote> notes = document.getDocumentNotes(false).getAllNotes();
        for(DocumentNote note : notes) {
            NoteType type = (NoteType)DocumentNoteUtilities.getNoteType(note.getNoteTypeCode());
            if(type != null) {
                usedNoteTypes.add(type);
            }
        }
        return usedNoteTypes;
    }

    private static Set<NoteType> findUsedNoteTypes(WritableDatabaseService repository, String path) {
        Set<NoteType> usedNoteTypes = new LinkedHashSet<NoteType>();
        Map<String, WritableDatabaseService> repositoryMap = new LinkedHashMap<String, WritableDatabaseService>();
        try {
            populateChildRepositoryListRecursively(repository, path, repositoryMap);
        }
        catch (DatabaseServiceException e) {
            return usedNoteTypes;
        }
        for(String key : repositoryMap.keySet()) {
            WritableDatabaseService repo = repositoryMap.get(key);
            for(AnnotatedPluginDocument doc : repo.retrieve("")) {
                usedNoteTypes.addAll(findUsedNoteTypes(doc));
            }
        }
        return usedNoteTypes;
    }

    public static void exportEntireDatabase(File out) throws DatabaseServiceException {
        exportFolder(out, null);
    }

    private static class DatabaseOutputter extends XMLOutputter implements NameReplacer {
        private ZipOutputStream zipOutputStream;
        private Writer writer;
        private Format format;
        private final File file;
        private final String rootElementName;
        private final String rootElementAttributes;

        public DatabaseOutputter(File out) throws IOException {
            this(out, Program.compactName(), " version=\"" + Program.version() + "\"");
        }

        private List<File> extraFilesToWrite = new ArrayList<File>();

        public DatabaseOutputter(File outputFile, String rootElementName, String rootElementAttributes) throws IOException {
            this.file = outputFile;
            this.rootElementName = rootElementName;
            this.rootElementAttributes = rootElementAttributes;
            start();
        }
        
        private void start() throws IOException {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                String singleEntryName = file.getName();
                if(singleEntryName.toLowerCase().endsWith(".zip")) {
                    singleEntryName = singleEntryName.substring(0, singleEntryName.length() - ".zip".length());
                }
                zipOutputStream = new ZipOutputStream(fileOutputStream);
                zipOutputStream.putNextEntry(new ZipEntry(singleEntryName));
                format = Format.getPrettyFormat();
                String encoding = format.getEncoding();
                writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(zipOutputStream), encoding));
                setFormat(format);
                printDeclaration(writer, null, encoding);

                writer.write("<" + rootElementName + rootElementAttributes + ">");
                writer.write(format.getLineSeparator());
            } catch (IOException ex) {
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
                throw ex;
            }
        }

        public void output(Element xml) throws IOException {
            super.output(xml, writer);
            writer.write(format.getLineSeparator());
        }

        /**
         * After you have finished exporting documents, close the exporter.
         * @throws IOException if there is an error
         */
        public void close(ProgressListener progress) throws IOException {
            try {
                writer.write("</" + rootElementName + ">");
                writer.flush();

                CompositeProgressListener subProgressListeners = new CompositeProgressListener(progress, extraFilesToWrite.size());
                for(int i=0; i<extraFilesToWrite.size(); i++) {
                	subProgressListeners.beginSubtask();
                	if(subProgressListeners.isCanceled()) {
                		throw new IOException("Cancelled");
                	}
	                File file = extraFilesToWrite.get(i);
	                String zipEntryName = "fileData." + i;
	                zipOutputStream.putNextEntry(new ZipEntry(zipEntryName));
	                FileInputStream is = null;
	                try {
	                	is = new FileInputStream(file);
	                    copyData(is, zipOutputStream, file.length(), subProgressListeners);
                    }
                    finally {
                        if(is != null) {
                            is.close();
                        }
                    }
                }
            }
            finally {
            	zipOutputStream.close();
            }
        }

        public String addFile(String s) {
            String zipEntryName = "fileData." + extraFilesToWrite.size();
            extraFilesToWrite.add(new File(s));
            return zipEntryName;
        }

        public String getNewName(String oldName) {
            return addFile(oldName);
        }
    }

    private static void copyData(InputStream input, OutputStream output, long size, ProgressListener progressListener) throws IOException {
        byte[] data = new byte[1024];
        long bytesRead = 0;
        int count = 0;
        while ((count = input.read(data)) != -1) {
        	double progress = size > 0 ? (double)bytesRead/(double)size : 0;
            if(progressListener.setProgress(progress)) {
                throw new IOException("Cancelled");
            }
            output.write(data, 0, count);
            bytesRead += count;
        }
    }

    private interface NameReplacer {
        String getNewName(String oldName);
    }

    /**
     * Exports a set of documents and their dependencies to the file
     *
     * @param out The file you want to save the documents to
     * @param stuffToExport a list of documents you want to save. Note that any documents referenced by an item in
     *                      this list will automatically be exported, even if not in the list.
     */
    public static void exportDatabaseDocuments(File out, List<AnnotatedPluginDocument> stuffToExport, ProgressListener progress) {

        exportDocumentsExcludingUnchangedImportedDocuments(out, stuffToExport, progress, null);
    }

    /**
     * Exports the given documents and all dependencies
     * @param file the file to export to
     * @param documentsToExport the documents to export
     * @param progressListener used to update progress and cancel the operation
     * @param results If this is non null then documents imported by these results that have not changed since being imported
     * are not saved out.
     */
    public static void exportDocumentsExcludingUnchangedImportedDocuments(File file, List<AnnotatedPluginDocument> documentsToExport, ProgressListener progressListener, LocalDatabaseExporterImporterResults results) {
        Utils.assertIsNotDispatchThread();
        AtomicInteger exportedCount = new AtomicInteger(0);
        Set<URN> nonHiddenUrn = new LinkedHashSet<URN>();
        for(AnnotatedPluginDocument doc : documentsToExport) {
            nonHiddenUrn.add(doc.getURN());
        }
        try {
            CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
            subProgress.beginSubtask();
            DatabaseOutputter databaseOutputter = new DatabaseOutputter(file);
            Map<URN, String> repositoryByUrn = new LinkedHashMap<URN, String>();
            if(results != null && results.getFolderImportedTo() != null) {
                WritableDatabaseService importFolder = results.getFolderImportedTo();
                for(AnnotatedPluginDocument doc : documentsToExport) {
                    DatabaseService database = doc.getDatabase();
                    if(database instanceof WritableDatabaseService) {
                        WritableDatabaseService databaseService = (WritableDatabaseService)database;
                        if(databaseService.getUniqueID().startsWith(importFolder.getUniqueID())) {
                            String folderPath = databaseService.getUniqueID().substring(importFolder.getUniqueID().length());
                            if(folderPath.startsWith("/")) {
                                folderPath = folderPath.substring(1);
                            }
                            repositoryByUrn.put(doc.getURN(), folderPath);
                        }
                    }
                }
            }

            exportDocumentsByUrnRecursive(databaseOutputter, nonHiddenUrn, nonHiddenUrn, repositoryByUrn, exportedCount, subProgress, results);

            Set<NoteType> usedNotes = new LinkedHashSet<NoteType>();
            for(AnnotatedPluginDocument doc : documentsToExport) {
               usedNotes.addAll(findUsedNoteTypes(doc));
            }
            
            exportNoteTypes(databaseOutputter, usedNotes);

            subProgress.beginSubtask();

            databaseOutputter.close(subProgress);

        } catch (IOException e) {
            if(!progressListener.isCanceled()){
                Messages.showDelayedErrorMessage("Error writing to file: " + e.getMessage());
            }
        } finally {
            progressListener.setProgress(1.0);
            if(progressListener.isCanceled()) {
                file.delete();
                assert !file.exists() : "Failed to delete half written file!";
            }
        }
    }

    public static boolean importEntireDatabase(File importFile, boolean skipExisting, boolean showProgressFrame) {
        Utils.assertIsNotDispatchThread();
        return importDocumentsFromFile(importFile, CommonUtilities.getCurrentLocalDatabaseService(), skipExisting, showProgressFrame);
    }

    private static void importSpecialRepository(Element child, boolean skipExisting) throws DatabaseServiceException {
        Utils.assertIsNotDispatchThread();
        WritableDatabaseService localDatabase = CommonUtilities.getCurrentLocalDatabaseService();
        String elementName = child.getName();
        for(Object e : child.getChildren()) {
            if(e instanceof Element) {
                Element element = (Element)e;
                if(elementName.equals(KEY_OLD_ANNOTATIONS)) {
                    NoteType noteType = new NoteType();
                    try {
                        noteType.fromXML(element);
                    }
                    catch (XMLSerializationException ex) {
                        ErrorUtilities.displayExceptionMessage("Failed to load note type", ex);
                        continue;
                    }
                    if(skipExisting && NoteTypeStorage.getNoteTypeStorage().getNoteType(noteType.getCode()) != null) {
                        continue;
                    }
                    NoteTypeStorage.getNoteTypeStorage().setNoteType(noteType);
                }
                else if(elementName.equals("documentsOnlyReferenced")) {
                }
                else {
                    WritableDatabaseService repostiory = localDatabase.getHiddenFolder(elementName, false);
                    String specialRepositoryName = element.getAttributeValue(SPECIAL_NAME);
                    if(specialRepositoryName != null) {
                        element.removeAttribute(SPECIAL_NAME);
                        repostiory.addHiddenElement(specialRepositoryName, element, ProgressListener.EMPTY);
                    }
                    else {
                        repostiory.addHiddenElement(element, ProgressListener.EMPTY);
                    }
                }
            }
        }
    }

    private static URN translateUrn(URN urn, Map<URN, URN> urnChangesMap) {
        if(urnChangesMap.containsKey(urn)) {
            return urnChangesMap.get(urn);
        }
        return urn;
    }

    /**
     * Imports a document from an xml element
     * @param documentElement The xml documentElement
     * @param importToFolder if the importing is going to be a normal folder based import, this is the folder to import to.
     * @param importCallback if the importing is going to be done via callback, this is the callback.
     * @param skipExisting if true, documents already present are skipped or imported as reference only
     * @param importedDocumentsOut Imported documents are added to this list. If null, this parameter is ignored.
     * @param originalDocuments map of ids to original document elements
     * @param urnReplacementsMap map that tracks what document urns have been replaced
     * @param importerResults records the urns that were replaced during import
     * @param referencedOnlyFolderImportOutDocs receives the documents imported as reference only
     * @param referenceOnlyImportFolder the folder reference only documents are imported to
     * @param fileDataNameReplacer supplies the names of the extracted file data
     * @param progress To use to track the progress of this operation
     * @return true if the import was successful, else false.
     * @throws DatabaseServiceException if the document could not be saved
     */
    private static boolean importDocumentFromElement(final Element documentElement, WritableDatabaseService importToFolder, DocumentFileImporter.ImportCallback importCallback, boolean skipExisting, List<AnnotatedPluginDocument> importedDocumentsOut, Map<String, Element> originalDocuments, Map<URN,URN> urnReplacementsMap, LocalDatabaseExporterImporterResults importerResults, List<AnnotatedPluginDocument> referencedOnlyFolderImportOutDocs, WritableDatabaseService referenceOnlyImportFolder, NameReplacer fileDataNameReplacer, ProgressListener progress) throws DatabaseServiceException {
        boolean success = true;

        IoSetup.replaceUrns(documentElement, urnReplacementsMap);
        if("originalDocument".equals(documentElement.getName())) {
            String id = documentElement.getAttributeValue("id");
            if(documentElement.getChildren().size() > 0) {
                Object child = documentElement.getChildren().get(0);
                if(child instanceof Element) {
                    originalDocuments.put(id, (Element)child);
                }
            }
        }
        else {
            String collection = documentElement.getAttributeValue("collection");
            WritableDatabaseService currentFolder = importToFolder;
            if(currentFolder != null) {
                if(collection != null && collection.length() > 0) {
                    while(collection.length() > 0) {
                        int slashIndex = collection.indexOf('/');
                        String pathElement = collection;
                        String nextCollection = "";
                        if(slashIndex > 0) {
                            nextCollection = collection.substring(slashIndex+1);
                            pathElement = collection.substring(0, slashIndex);
                        }
                        currentFolder = currentFolder.createChildFolder(FileUtilities.getLegalFileName(pathElement, ""));
                        collection = nextCollection;
                    }
                }
            }
            Set<String> existingDocumentNames = new LinkedHashSet<String>();
            if(skipExisting) {
                List<AnnotatedPluginDocument> existing = currentFolder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
                for(AnnotatedPluginDocument d : existing) {
                    existingDocumentNames.add(d.getName());
                }
            }
            if("document".equals(documentElement.getName())) {
                String originalDocumentId = documentElement.getAttributeValue(TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID);
                if(originalDocumentId != null) {
                    Element originalDoc = originalDocuments.get(originalDocumentId);
                    Element elem = new Element("originalElement");
                    Element clone = (Element)originalDoc.clone();
                    elem.addContent(clone);
                    documentElement.addContent(elem);
                }
                AnnotatedPluginDocument doc;
                try {
                    doc = new AnnotatedDocumentImplementation();
                    doc.fromXML(documentElement);
                }
                catch(XMLSerializationException ex) {
                    success = false;
                    doc = null;
                }
                if(doc != null) {
                    URN originalUrn = doc.getURN();
                    if(importCallback == null) {
                        if(skipExisting && currentFolder.containsDocumentAnywhereWithinDatabase(originalUrn)) {
                            Logs.temp("already have document " + originalUrn + " , skipping it");
                            success = true;
                        }
                        else {
                            AnnotatedPluginDocument imported = currentFolder.addDocumentCopy(doc, ProgressListener.EMPTY);
                            if(importedDocumentsOut != null) {
                                importedDocumentsOut.add(imported);
                            }
                        }
                    }
                    else{
                        importCallback.addDocument(doc);
                    }
                }
            }
            else if(FULL_DOCUMENT_ELEMENT_NAME.equals(documentElement.getName())){
                String replaceRevisionNumberString = documentElement.getAttributeValue(ATTR_REPLACE_REVISION_NUMBER);
                int replaceRevisionNumber = replaceRevisionNumberString != null ? Integer.parseInt(replaceRevisionNumberString) : -1;
                boolean isReferenceOnly = Boolean.valueOf(documentElement.getAttributeValue(ATTR_IS_REFERENCE_ONLY, Boolean.toString(false)));
                boolean isFolderView = Boolean.valueOf(documentElement.getAttributeValue(ATTR_IS_FOLDER_VIEW, Boolean.toString(false)));
                Element originalElement = documentElement.getChild("originalElement");
                handleFileDataNameReplacement(originalElement, fileDataNameReplacer);
                documentElement.removeAttribute(TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID);
                List<Element> perUserAdditionalXml = removeAdditionalXmlElement(documentElement, true);
                List<Element> sharedAdditionalXml = removeAdditionalXmlElement(documentElement, false);
                AnnotatedDocument imported = new AnnotatedDocumentImplementation();
                URN urn = AnnotatedDocumentImplementation.assignNewUrnAndGetOriginalUrn(documentElement, LocalURN.generateUniqueLocalURN());
                try {
                    imported.fromXML(documentElement);
                }
                catch(XMLSerializationException ex) {
                    success = false;
                }
                if(success) {
                    saveAdditionalXml(imported, perUserAdditionalXml, true);
                    saveAdditionalXml(imported, sharedAdditionalXml, false);
                    

                    Set<UrnWithRevisionNumber> referencedDocumentUrnsWithRevisionNumbersTranslated = new LinkedHashSet<UrnWithRevisionNumber>();
                    for(UrnWithRevisionNumber r : ((AnnotatedDocumentImplementation)imported).getReferencedDocumentUrnsWithRevisionNumbers()) {
                        referencedDocumentUrnsWithRevisionNumbersTranslated.add(new UrnWithRevisionNumber(translateUrn(r.getUrn(), urnReplacementsMap), r.getRevisionNumber()));
                    }
                    imported.setReferencedDocuments(referencedDocumentUrnsWithRevisionNumbersTranslated);

                    if(skipExisting && existingDocumentNames.contains(imported.getName())) {
                        isReferenceOnly = true;
                    }

                    boolean replacedInPlace = false;
                    if(replaceRevisionNumber >= 0) {
                        AnnotatedPluginDocument existing = DocumentUtilities.getDocumentByURN(urn);
                        if(existing != null && existing.getRevisionNumber() == replaceRevisionNumber
                                && existing.isInLocalRepository()) {
                            try {

                                ((AnnotatedDocumentImplementation)existing).copyContentsFrom(imported);

                            }
                            catch (DocumentOperationException e) {
                                throw new DatabaseServiceException(e, e.getMessage(), false);
                            }
                            imported = (AnnotatedDocument)existing;
                            replacedInPlace = true;
                        }
                    }
                    if(isReferenceOnly) { 
                        if(importCallback == null && !replacedInPlace) {
                            imported = (AnnotatedDocument)referenceOnlyImportFolder.addDocumentCopy(imported, progress);
                        }
                        if(importCallback != null || !replacedInPlace) {
                            referencedOnlyFolderImportOutDocs.add(imported);
                        }
                    }
                    else {
                        if(importCallback == null) {
                            if(!replacedInPlace) {
                                if(isFolderView) {
                                    currentFolder.setFolderViewDocument(imported, progress);
                                }
                                else {
                                    imported = (AnnotatedDocument)currentFolder.addDocumentCopy(imported, progress);
                                }
                            }
                        }
                        else {
                            {
                                List<AnnotatedPluginDocument> dependentDocuments = new ArrayList<AnnotatedPluginDocument>();
                                for(URN referenced : imported.getReferencedDocuments()) {
                                    AnnotatedPluginDocument currentDocument = DocumentUtilities.getDocumentByURN(referenced);
                                    if(currentDocument != null){
                                        dependentDocuments.add(currentDocument);
                                    } 
                                }

                                imported.keepDocumentsInMemory(dependentDocuments);
                            }
                            importCallback.addDocument(imported);
                        }
                        if(importedDocumentsOut != null) {
                            importedDocumentsOut.add(imported);
                        }
                    }
                    URN newUrn = imported.getURN();
                    if(!newUrn.equals(urn)) {
                        urnReplacementsMap.put(urn, newUrn);
                        importerResults.add(urn, newUrn, imported.getRevisionNumber());
                    }
                }
            }
        }
        return success;
    }

    private static void saveAdditionalXml(AnnotatedDocument document, List<Element> perUserAdditionalXml, boolean perUser) throws DatabaseServiceException {
        if(perUserAdditionalXml == null) {
            return;
        }
        for(Element xml : perUserAdditionalXml) {
            String key = xml.getAttributeValue(ATTR_ADDITIONAL_XML_KEY);
            xml.removeAttribute(ATTR_ADDITIONAL_XML_KEY);
            try {
                document.setAdditionalXml(key, perUser, xml);
            }
            catch (IOException e) {
                throw new DatabaseServiceException(e, "Couldn't save additional xml for document " + document.getName() + ", " + document.getURN(), false);
            }
        }
    }

    private static List<Element> removeAdditionalXmlElement(Element documentElement, boolean perUserAdditionalXml) {
        List<Element> additionalXmlElements = documentElement.getChildren(ADDITIONAL_XML);
        assert additionalXmlElements.size() <= 2;
        for(Element xmlElement : additionalXmlElements) {
            String perUserString = xmlElement.getAttributeValue(ATTR_IS_PER_USER);
            if(Boolean.valueOf(perUserString) == perUserAdditionalXml) {
                documentElement.removeContent(xmlElement);
                return xmlElement.getChildren();
            }
        }
        return null;
    }

    private static boolean isSpecialRepositoryElement(Element element) {
        return element.getName().equals(KEY_SPECIAL_REPOSITORIES) || element.getName().equals(KEY_OLD_ANNOTATIONS);
    }

    /**
     * Parses a geneious file, calling the given ElementListener for each element matching one of the given paths.
     *
     * @param file The file to parse
     * @param elementListener the listener you want to notify
     * @param pathsToListenFor The paths from the root element you want to listen to.
     * @param progress A ProgressListener to update progress with and allows listening for cancellation. If you have no use for this pass {@link ProgressListener#EMPTY}
     * @param fileDataPathsOut If it is not null any zip entries contained within this geneious file will be streamed to temporary files. In the map, the key will be the name of the file from the zip file, and the value will be the path to the temporary file containing it.
     * @throws org.jdom.JDOMException if it the file is invalid (corrupted)
     * @throws com.nordedex.iseek.application.LocalDatabaseExporterImporter.ImportAbortedException if the operation is cancelled via the progressListener
     * @throws DatabaseServiceException if the listener failed to save imported data
     */
    @SuppressWarnings({"deprecation"})
    private static void parseFile(File file, final ElementListener elementListener, List<String> pathsToListenFor, ProgressListener progress, Map<String, String> fileDataPathsOut) throws JDOMException, ImportAbortedException, DatabaseServiceException {
        InputStream inputStream = null;
        BufferedReader reader = null;
        long numBytes = -1;
        try {
            boolean isZip = hasZipFileHeader(file);
            if(isZip) {
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(file);
                }
                catch (ZipException ex) {
                    Logs.temp("GEN-10859 probably encountered. Working around it:");
                    ex.printStackTrace();
                    ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new ProgressInputStream(ProgressListener.EMPTY, file)));
                    numBytes = zipInputStream.getNextEntry().getSize();
                    if(fileDataPathsOut != null) {
                        for(ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                            File out = FileUtilities.createTempFile("importFileData", ".tmp", true);
                            FileOutputStream os = new FileOutputStream(out);
                            copyData(zipInputStream, os, entry.getSize(), ProgressListener.EMPTY);
                            os.close();
                            fileDataPathsOut.put(entry.getName(), out.getPath());
                        }
                    }
                    zipInputStream.close();
                }
                if(zipFile != null) {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    ZipEntry geneiousEntry = entries.nextElement();
                    //the first entry is the document xml
                    numBytes = geneiousEntry.getSize();
                    if(fileDataPathsOut != null) {
                        int numFiles = zipFile.size()-1;
                        if(numFiles > 0) {
                            //decompress each file
                            CompositeProgressListener fileProgress = new CompositeProgressListener(progress, 2);
                            fileProgress.beginSubtask();
                            BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
                            ZipInputStream zipInputStream = new ZipInputStream(is);
                            zipInputStream.getNextEntry();
                            CompositeProgressListener innerFileProgress = new CompositeProgressListener(fileProgress, numFiles);
                            while(entries.hasMoreElements()) {
                                innerFileProgress.beginSubtask();
                                if(innerFileProgress.isCanceled()) {
                                    throw new ImportAbortedException();
                                }
                                ZipEntry entry = entries.nextElement();
                                File tempFile = FileUtilities.createTempFile("importFileData", ".tmp", true);
                                zipInputStream.getNextEntry();
                                FileOutputStream out = new FileOutputStream(tempFile);
                                copyData(zipInputStream, out, entry.getSize(), innerFileProgress);
                                out.close();
                                fileDataPathsOut.put(entry.getName(), tempFile.getPath());
                            }
                            //do this last so it does not end up before an earlier subtasks.
                            fileProgress.beginSubtask();
                            progress = fileProgress;
                        }
                    }
                    zipFile.close();
                }
            }
            inputStream = new BufferedInputStream(new ProgressInputStream(progress, file));
            if (isZip) {
                ZipInputStream zipInputStream = new ZipInputStream(inputStream);
                zipInputStream.getNextEntry();
                reader = new BufferedReader(new InputStreamReader(zipInputStream, "UTF-8"));
            }
            else if(FileUtils.hasGzipFileHeader(file)) {
                GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream, 4096);
                reader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
            }
            else {
                numBytes = file.length();
            }

            final AtomicReference<JDOMException> jdomExceptionAtomicReference = new AtomicReference<JDOMException>();

            FilteredSaxHandler sAXHandlerForJDom = new FilteredSaxHandler(pathsToListenFor, new FilteredSaxHandler.ElementHandler() {
                public void handleElement(Element e) {
                    try {
                        elementListener.elementMatched("", e);
                    }
                    catch (JDOMException e1) {
                        jdomExceptionAtomicReference.set(e1);
                    }
                }
            }, numBytes);
            FastSaxBuilder builder = new FastSaxBuilder() {
                protected SAXHandler createContentHandler() {
                    return sAXHandlerForJDom;
                }
            };
            if(reader != null) {
                builder.build(reader, numBytes);
            }
            else {
                builder.build(inputStream, numBytes);
            }
            if(jdomExceptionAtomicReference.get() != null) {
                throw jdomExceptionAtomicReference.get();
            }
        }
        catch (IOException e) {
            if(e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                throw new ImportAbortedException();
            }
            throw new JDOMException(e.getMessage(), e);
        }
        catch (JDOMException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof RepositoryJDOMException) {
                throw ((RepositoryJDOMException) e).getUnderlyingException();
            }
            if(e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new RuntimeException(e);
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (IOException e) {
                //do nothing
            }
        }
    }


    /**
     * Listens for document xml elements while parsing a geneious database file and imports them as appropriate
     */
    private static class DocumentImportingListener implements ElementListener {
        int errorCount = 0;
        DatabaseServiceException firstError = null;
        final WritableDatabaseService baseRepository;
        final DocumentFileImporter.ImportCallback  importCallback;
        final boolean ignoreDuplicates;
        final List<AnnotatedPluginDocument> results;
        final Map<String, Element> originalDocuments;
        final List<AnnotatedPluginDocument> referencedOnlyDocs = new ArrayList<AnnotatedPluginDocument>();
        final Map<URN, URN> urnChanges;
        private CompositeProgressListener  compositeProgressListenerForFullDocuments;
        final Map<String, String> fileDataReplacementNames = new LinkedHashMap<String, String>();
        final LocalDatabaseExporterImporterResults importerResults;
        private final NameReplacer fileDataNameReplacer = new NameReplacer() {
            public String getNewName(String oldName) {
                return fileDataReplacementNames.get(oldName);
            }
        };

        private WritableDatabaseService referencedOnlyImportFolder;

        DocumentImportingListener(WritableDatabaseService baseRepository, DocumentFileImporter.ImportCallback importCallback, boolean ignoreDuplicates, List<AnnotatedPluginDocument> results, Map<String, Element> originalDocuments, Map<URN, URN> urnChanges, int fullDocumentImportCount, ProgressListener p) throws DatabaseServiceException {
            this.baseRepository = baseRepository;
            this.importerResults = LocalDatabaseExporterImporterResults.forSucess(baseRepository);
            this.importCallback = importCallback;
            this.ignoreDuplicates = ignoreDuplicates;
            this.results = results;
            this.originalDocuments = originalDocuments;
            this.urnChanges = urnChanges;
            this.compositeProgressListenerForFullDocuments = new CompositeProgressListener(p, fullDocumentImportCount);
            WritableDatabaseService repo = baseRepository;
            if(repo != null) {
                referencedOnlyImportFolder = repo.getHiddenFolder("referencedOnlyImportFolder", true);
            }
        }

        public void elementMatched(String parentPath, Element documentElement) throws JDOMException {
            LocalDatabaseExporterImporter.detachElementFromParent(documentElement);
            ProgressListener progressToUse = ProgressListener.EMPTY;
            if(FULL_DOCUMENT_ELEMENT_NAME.equals(documentElement.getName())) {
                compositeProgressListenerForFullDocuments.beginSubtask();
                progressToUse = compositeProgressListenerForFullDocuments;
                String version = documentElement.getAttribute("version").getValue();
                if (VersionNumberUtilities.compare(version, AnnotatedDocumentImplementation.documentVersion()) > 0) {
                    Dialogs.showMessageDialog("You are importing a file from a newer version of Geneious.\nSome features may not function correctly.\n\n" +
                            "Geneious's document version: " + AnnotatedDocumentImplementation.documentVersion() + "\n" +
                            "This document's document version: " + version);
                }
            }

            try {
                importDocumentFromElement(documentElement, baseRepository, importCallback, ignoreDuplicates, results, originalDocuments, urnChanges, importerResults, referencedOnlyDocs, referencedOnlyImportFolder, fileDataNameReplacer, progressToUse);
            }
            catch (DatabaseServiceException e) {
                if(baseRepository == null || !baseRepository.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
                errorCount++;
                if(firstError == null) {
                    firstError = e;
                }
            }
        }

        public int getErrorCount() {
            return errorCount;
        }

        public DatabaseServiceException getFirstError() {
            return this.firstError;
        }

        public void removeReferencedOnlyDocs() throws DatabaseServiceException {
            if(importCallback == null) {
                for(AnnotatedPluginDocument doc : referencedOnlyDocs) {
                    referencedOnlyImportFolder.removeDocument(doc, ProgressListener.EMPTY);
                }
            }
        }
    }
    
    
    private static LocalDatabaseExporterImporterResults importNormalDocumentsFromFiles(List<File> files, WritableDatabaseService importToFolderOrNull, DocumentFileImporter.ImportCallback importCallbackOrNull, List<AnnotatedPluginDocument> resultsOut, boolean skipExisting, ProgressListener p, int fullDocumentCount) {
        Map<String, Element> originalDocuments = new LinkedHashMap<String, Element>();
        Map<URN, URN> urnChanges = new LinkedHashMap<URN, URN>();
        List<ProgressListener> splitProgress = SplitProgress.createtSplitProgress(p, 2);
        CompositeProgressListener perFileListener = CompositeProgressListener.forFiles(splitProgress.get(0), files);
        ProgressListener subProgress = splitProgress.get(1);


        String errorMessage = null;
        Exception exception = null;
        DocumentImportingListener documentListener = null;
        try {
            documentListener = new DocumentImportingListener(importToFolderOrNull, importCallbackOrNull, skipExisting, resultsOut, originalDocuments, urnChanges, fullDocumentCount, subProgress);
            {
                for(File file : files) {
                    urnChanges.clear(); //urn changes are tracked per file
                    {
                        try {
                            parseFile(file, documentListener, Collections.singletonList(DOCUMENT_ELEMENT_PATTERN), perFileListener, documentListener.fileDataReplacementNames);
                        } catch (ImportAbortedException ex) {
                            return LocalDatabaseExporterImporterResults.forCancelled();
                        } catch (JDOMException ex) {
                            if(importToFolderOrNull != null && importToFolderOrNull.hasShutdownOrStartedShuttingDown()) {
                                continue;
                            }
                            ex.printStackTrace();
                            errorMessage = "Failed to import from " + file.getName();
                            exception = ex;
                        }
                        finally {
                            documentListener.removeReferencedOnlyDocs();
                        }
                    }
                }
                int numFailed = documentListener.getErrorCount();
                DatabaseServiceException firstError = documentListener.getFirstError();
                if (numFailed > 0) {
                    errorMessage = "Failed to import " + numFailed + " document" + (numFailed == 1 ? "" : "s") + " to database.\nReason: " + firstError.getMessage();
                    exception = firstError;
                }
            }
        }
        catch (DatabaseServiceException e) {
            errorMessage = "Failed to import\nReason: " + e.getMessage();
            exception = e;
        }

        if(p.isCanceled()) {
            return LocalDatabaseExporterImporterResults.forCancelled();
        }

        if (errorMessage != null) {
            if(importToFolderOrNull != null && importToFolderOrNull.hasShutdownOrStartedShuttingDown()) {
               return LocalDatabaseExporterImporterResults.forCancelled();
            }
            return LocalDatabaseExporterImporterResults.forFailure(errorMessage, exception);
        }
        
        return documentListener.importerResults;
    }

    private static class RepositoryJDOMException extends JDOMException {
        DatabaseServiceException e;

        DatabaseServiceException getUnderlyingException() {
            return e;
        }

        RepositoryJDOMException(DatabaseServiceException cause) {
            super(cause.getMessage(), cause);
            this.e = cause;
        }
    }

    private static void detachElementFromParent(Element e) {
        assert e.getParentElement() == null;
        if(e.getParentElement() != null) {
            e.getParentElement().removeChild(e.getName(), e.getNamespace());
        }
    }

    /**
     * Listener which imports special repositories and note types. Also tallies the number of full documents
     * that it sees during the parse, so that the caller can track progress
     */
    static class SpecialRepositoryImportingListener implements ElementListener {
        private int numberOfFullDocumentsToImport = 0;
        private final boolean ignoreDuplicates;

        public SpecialRepositoryImportingListener(boolean ignoreDuplicates) {
            this.ignoreDuplicates = ignoreDuplicates;
        }

        public void elementMatched(String parentPath, Element element) throws JDOMException {
            LocalDatabaseExporterImporter.detachElementFromParent(element);
            if(isSpecialRepositoryElement(element)) {
                try {
                    if(element.getName().equals(KEY_OLD_ANNOTATIONS)) {
                        importSpecialRepository(element, this.ignoreDuplicates);
                    }
                    else {
                        for(Element child : (List<Element>) element.getChildren()) {
                            importSpecialRepository(child, this.ignoreDuplicates);
                        }
                    }
                } catch (DatabaseServiceException e) {
                    throw new RepositoryJDOMException(new DatabaseServiceException(e, "failed to import database.\n" + e.getMessage(), false));
                }
            }
            else if(FULL_DOCUMENT_ELEMENT_NAME.equals(element.getName())) {
                this.numberOfFullDocumentsToImport++;
            }
        }
    }
    

    /**
     * You can either specify a repository to import to or a callback. Even if there is a parse error in one of the files, we still import any we can.
     *
     * @param files The files to import
     * @param importToFolder The folder to import to. It is ignored when a callback is given. If both are null the local database is used.
     * @param importCallback A callback that the documents will be passed to, or null.
     * @param resultsOut This is optional, but if you specify it, the list will be populated with all the successfully imported documents.
     * @param skipExisting If this is true, instead of making new copies of documents that already exist, they will be ignored
     * @param progress To track progress and allow for cancellation. Use ProgressListener.EMPTY to simply ignore the progress.
     * @return true if the import succeeded, else false.
     */
    public static synchronized boolean importDocumentsFromFiles(List<File> files, WritableDatabaseService importToFolder, DocumentFileImporter.ImportCallback importCallback, List<AnnotatedPluginDocument> resultsOut, boolean skipExisting, ProgressListener progress) {
        LocalDatabaseExporterImporterResults result = importDocumentsFromFilesWithResults(files, importToFolder, importCallback, resultsOut, skipExisting, progress);
        if(result.isSuccessful()) {
            return true;
        }
        if(importToFolder == null || !importToFolder.hasShutdownOrStartedShuttingDown()) {
            result.displayFailureDialog();
        }
        return false;
    }

    /**
     * You can either specify a repository to import to or a callback. Even if there is a parse error in one of the files, we still import any we can.
     *
     * @param files The files to import
     * @param importToFolder The folder to import to. It is ignored when a callback is given. If both are null the local database is used.
     * @param importCallback A callback that the documents will be passed to, or null.
     * @param resultsOut This is optional, but if you specify it, the list will be populated with all the successfully imported documents.
     * @param skipExisting If this is true, instead of making new copies of documents that already exist, they will be ignored
     * @param progress To track progress and allow for cancellation. Use ProgressListener.EMPTY to simply ignore the progress.
     * @return the results of the import.
     */
    public static synchronized LocalDatabaseExporterImporterResults importDocumentsFromFilesWithResults(List<File> files, WritableDatabaseService importToFolder, DocumentFileImporter.ImportCallback importCallback, List<AnnotatedPluginDocument> resultsOut, boolean skipExisting, ProgressListener progress) {
        Utils.assertIsNotDispatchThread();
        Map<String, Exception> problems = new LinkedHashMap<String, Exception>();
        if(importCallback != null && importToFolder != null) {
            importToFolder = null;
        }
        if(importCallback != null && skipExisting) {
            throw new IllegalArgumentException("ignore duplicates not supported when importing to callback");
        }
        if(importToFolder == null && importCallback == null) {
            importToFolder = CommonUtilities.getCurrentLocalDatabaseService();
        }

        CompositeProgressListener progressWithinThisMethod = new CompositeProgressListener(progress, new double[] {0.2, 0.8});
        if(files.size() >= 1 && files.get(0).getName().equals("sampleDocuments.XML")) {
            progressWithinThisMethod.setMessage("Importing Sample Documents");
        }
        else {
            progressWithinThisMethod.setMessage("Importing");
        }
        CompositeProgressListener splitProgress = CompositeProgressListener.forFiles(progressWithinThisMethod, files);
        final SpecialRepositoryImportingListener saxHandler = new SpecialRepositoryImportingListener(skipExisting);
        for(File file : files){
            try {
                parseFile(file, saxHandler, Collections.singletonList(DOCUMENT_ELEMENT_PATTERN), splitProgress, null);
                if(splitProgress.hasNextSubtask()) {
                    splitProgress.beginNextSubtask();
                }
            } catch(ImportAbortedException ex) {
                return LocalDatabaseExporterImporterResults.forCancelled();
            } catch (JDOMException e) {
                if (importToFolder == null || !importToFolder.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
                if(e.getMessage() != null && e.getMessage().toLowerCase().contains("out of memory")) {
                    return LocalDatabaseExporterImporterResults.forFailure(e.getMessage(), null);
                }
                problems.put(file.getName(), e);
            }                
            catch (DatabaseServiceException e) {
                return LocalDatabaseExporterImporterResults.forFailure("Failed to import " + file.getName() + " due to a problem saving it in Geneious:", e);
            }
        }
        splitProgress.setComplete();
        int numberOfDocumentsToImport = saxHandler.numberOfFullDocumentsToImport;
        if(!problems.isEmpty()) {
            String filenames = StringUtilities.join(", ", problems.keySet());
            String summaryMessage = filenames
                    + (problems.size() > 1 ? " are not valid "  + Program.name() + " files" : " is not a valid " + Program.name() + " file");
            boolean unzipHelpRequired = false;
            for (String filename : problems.keySet()) {
                if(filename.endsWith(".zip")) {
                    unzipHelpRequired = true;
                    break;
                }
            }
            if(unzipHelpRequired) {summaryMessage += "\n\nTry unzipping the file(s) before importing.";}
            return LocalDatabaseExporterImporterResults.forFailure(summaryMessage, problems.get(problems.keySet().iterator().next()));
        }

        progressWithinThisMethod.beginNextSubtask("Importing documents");
        LocalDatabaseExporterImporterResults importResults = importNormalDocumentsFromFiles(files, importToFolder, importCallback, resultsOut, skipExisting, progressWithinThisMethod, numberOfDocumentsToImport);
        AgentStore.save();
        if(progressWithinThisMethod.setComplete()) {
            return LocalDatabaseExporterImporterResults.forCancelled();
        }
        return importResults;
    }

    /**
     * Allows import of a single file to a given repository
     *
     * @param file the file to import 
     * @param toFolder the folder to import to or null to import to the local database
     * @param skipExisting if this is true, documents with the same name as documents in the chosen folder will be imported as reference only
     * @param showStandardProgressFrame whether to show the standard progress frame
     * @return true if import succeeded
     */
    public static boolean importDocumentsFromFile(File file, WritableDatabaseService toFolder, boolean skipExisting, boolean showStandardProgressFrame) {
        Utils.assertIsNotDispatchThread();
        ProgressFrame progressFrame = showStandardProgressFrame ? new ProgressFrame("Importing documents", "Importing documents", 1000, true) : null;
        ProgressListener progress = progressFrame != null ? progressFrame : ProgressListener.EMPTY;
        boolean success = importDocumentsFromFiles(Collections.singletonList(file), toFolder, null, null, skipExisting, progress);
        if(progressFrame != null) {
            progressFrame.setComplete();
        }
        return success;
    }

    private static boolean hasZipFileHeader(File file) {
        return hasZipHeader(readFirstLine(file));
    }

    private static boolean hasZipHeader(String fileStart) {
        if (fileStart.startsWith("\u0050\u004B\u0003\u0004")){
            return true;
        }

        return false;
    }

    private static String readFirstLine(File file) {
        try (FileReader in = new FileReader(file)) {
            char buffer[] = new char[512];
            int numRead = in.read(buffer, 0, buffer.length);
            if (numRead == -1) {
                return "";
            }
            return new String(buffer, 0, numRead);
        }
        catch (IOException ex) {
           ex.printStackTrace();
        }
        return "";
    }
    
    /**
     * @param file the input file
     * @param firstChunk the first chunk of the file
     * @return whether the file at the given path is a geneious save file.
     */
    public static DocumentFileImporter.AutoDetectStatus detectGeneiousSaveFile(File file, String firstChunk) {
        boolean hasGeneiousExtension = file.getPath().toLowerCase().endsWith(".geneious");
        boolean hasGeneiousZipExtension = file.getPath().toLowerCase().endsWith(".geneious.zip");
        boolean hasGeneiousGzExtension = file.getPath().toLowerCase().endsWith(".geneious.gz");
        boolean isZip = hasZipHeader(firstChunk);
        boolean isGzip = FileUtils.hasGzipFileHeader(file);
        if(isZip) {
            return hasGeneiousZipExtension || hasGeneiousExtension ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.MAYBE;
        }
        else if(isGzip) {
            return hasGeneiousGzExtension || hasGeneiousExtension ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.MAYBE;
        }
        if(!firstChunk.trim().startsWith("<?xml ")) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
        return firstChunk.contains("<" + Program.compactName() + " version=") ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Convenience method to prompt the user for a location to save a file
     * @param prompt The prompt to display.
     * @param directory Directory to initially display in the file chooser dialog.
     * @param filename The default filename to suggest.
     * @param extension The extension of the file that we are having the user save. This will be used as the default extension, and to filter out files of other extensions.
     * @param fileTypeDescription Description of the file in question which be displayed to the user.
     * @return The file chosen by the user or null if the user pressed "Cancel"
     */
    public static File getSaveFile(String prompt, String directory, String filename, String extension, String fileTypeDescription){
            List<FileUtils.SaveFileNameFilter> filters = new ArrayList<FileUtils.SaveFileNameFilter>();
            filters.add(new FileUtils.SaveFileNameFilter() {
                public String getDefaultExtension() {
                    return extension;
                }

                public String getDescription() {
                    return fileTypeDescription;
                }

                public boolean accept(File file, String name) {
                    return name.endsWith(extension);
                }
            });

            FileUtils.UserSelectedFiles selectedFiles = FileUtils.promptForSaveFile(filters, true, FileUtils.defaultSaveExtension(), prompt, directory, filename);
            if(selectedFiles == null) {
                return null;
            }
            return selectedFiles.getFiles()[0];
    }
}
