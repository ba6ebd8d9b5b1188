/*
 * Writes local database content to a zip archive and reads such archives, or plain or
 * gzip-compressed XML, back into a database or an import callback. On export, documents are
 * serialized as XML elements under one root element, ordered by exportDocumentsByUrnRecursive so
 * every referenced document precedes the documents that refer to it, and attached file data is
 * appended as extra zip entries by DatabaseOutputter.close. Import parses each file twice:
 * SpecialRepositoryImportingListener first restores hidden folders and note types and counts full
 * documents, then DocumentImportingListener rebuilds documents with fresh URNs. Because of that
 * write order, later references can be rewritten through a URN conversion map that grows as the
 * file is read.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.LocalURN;
import com.nordedex.core.documents.NoteType;
import com.nordedex.core.io.XmlUrnTranslator;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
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
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.geneious.publicapi.utilities.xml.FilteredSaxHandler;
import com.nordedex.iseek.standard.agents.AgentStore;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Messages;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.contrib.input.scanner.ElementListener;
import org.jdom.input.SAXHandler;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Exports data in the local database.
 */
@SuppressWarnings("ALL")
public class LocalDatabaseExporterImporter {

    /**
     * Root element name given to each document written by exportDocument; import treats elements
     * with this name as full documents, and the first pass counts them to size the second pass's
     * progress.
     */
    private static final String FULL_DOCUMENT_ELEMENT_NAME = "fullDocument";
    /*package*/ static long temporaryUniqueId = 0;
    /**
     * Wrapper element for hidden-folder data and exported note types; the first import pass
     * imports every child of such an element.
     */
    private static final String KEY_SPECIAL_REPOSITORIES = "specialRepositories";
    /**
     * Element holding note type definitions, written by exportNoteTypes; importSpecialRepository
     * stores each of its children as a NoteType.
     */
    private static final String KEY_OLD_ANNOTATIONS = "annotationDefinitions";
    /**
     * Matches every direct child of the root element that DatabaseOutputter opens with
     * Program.compactName(), so each top-level exported element reaches the import listeners on
     * its own.
     */
    private static String DOCUMENT_ELEMENT_PATTERN = Program.compactName() + "/*";
    /**
     * Marks documents that were exported only because another document references them; on import
     * they go into a hidden folder instead of a visible one.
     */
    private static final String ATTR_IS_REFERENCE_ONLY = "isReferenceOnly";
    /**
     * Written only when true, for a folder's view document; on import such a document becomes the
     * view document of its folder instead of an ordinary one.
     */
    private static final String ATTR_IS_FOLDER_VIEW = "isFolderView";
    /**
     * Carries a hidden element's name inside the exported element; importSpecialRepository strips
     * it again before storing the element under that name.
     */
    private static final String SPECIAL_NAME = "specialRepositoryName";

    /**
     * Signals that the user cancelled while a file was being read; every caller turns it into a
     * false result rather than an error message.
     */
    @SuppressWarnings("serial") static class ImportAbortedException extends Exception {
    }

    private static void exportDocument(final DatabaseOutputter outputter, final AnnotatedDocument pdimpl, final String folderPath, final boolean isReferenceOnly, final boolean isFolderView) throws IOException {
        // The export helpers assert they are off the Swing event thread, since they do database
        // and file work that would block the UI.
        Utils.assertIsNotDispatchThread();

        final Element xml = pdimpl.toXML();

        // The folder path is stored as the "collection" attribute; on import it is split on '/'
        // and the folders are recreated under the target repository.
        if (folderPath != null) {
            xml.setAttribute("collection", folderPath);
        }
        // Every xmlFileData attribute inside the original element is replaced by the outputter
        // with a zip entry name such as "fileData.0", and the file is queued for writing when the
        // outputter closes.
        final Element originalXml = xml.getChild("originalElement");
        try {
            handleFileDataNameReplacement(originalXml, outputter);
        } catch (DatabaseServiceException e) {
            // exportDocument may only throw IOException, so a file-data lookup failure is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
        xml.setAttribute(ATTR_IS_REFERENCE_ONLY, Boolean.toString(isReferenceOnly));
        // A folder view document must be tied to a folder, because import needs the path to know
        // which folder's view it replaces; one without a path is rejected after its attribute is
        // set.
        if(isFolderView) {
            xml.setAttribute(ATTR_IS_FOLDER_VIEW, Boolean.TRUE.toString());
            if(folderPath == null) {
                throw new IllegalArgumentException();
            }
        }
        xml.setName(FULL_DOCUMENT_ELEMENT_NAME);

        // Each document is written as its own element between the manually written root tags, so
        // the whole export never needs to be held as one tree.
        outputter.output(xml);
    }

    /**
     * Walks the element and all its descendant elements; wherever xmlFileData is set, the value is
     * swapped for the replacer's name, e.g. "fileData.0" becomes a temp file path on import. A
     * null replacement means the data is not available, and the walk stops with an exception.
     */
    private static void handleFileDataNameReplacement(Element xml, NameReplacer fileDataNameReplacer) throws DatabaseServiceException {
        final String fileDataName = xml.getAttributeValue("xmlFileData");
        if (fileDataName != null) {
            String newFileDataName = fileDataNameReplacer.getNewName(fileDataName);
            if (newFileDataName == null) {
                throw new DatabaseServiceException("Can't find file data for " + fileDataName + ". Possibly the geneious file has already been decompressed and some of the data is not present.", false);
            }
            xml.setAttribute("xmlFileData", newFileDataName);
        }
        // Only Element children are visited; text and other content nodes carry no file-data
        // attribute.
        List content = xml.getContent();
        for (int i=0; i<content.size(); i++) {
            Object o = content.get(i);
            if (o instanceof Element) {
                handleFileDataNameReplacement((Element)o, fileDataNameReplacer);
            }
        }
    }

    /**
     * Returns the URNs the document reports through getReferencedDocuments; callers use them to
     * add referenced documents to the export and to order the writing.
     */
    private static Set<URN> getReferencedDocumentUrns(AnnotatedPluginDocument pluginDoc) {

        assert pluginDoc != null;

        Set<URN> refs = pluginDoc.getReferencedDocuments();
        if (!refs.isEmpty()) {
            StringBuffer buf = new StringBuffer(pluginDoc.getURN().toString()).append(" references");
            for (URN ref : refs) {
                buf.append(" ").append(ref);
            }
        }
        return refs;
    }

    /**
     * Writes documents in dependency order from a work list: a document is exported only once all
     * documents it references are written, otherwise they are pushed to the front and it goes to
     * the back. Example: A references B; the list [A] becomes [B, A], so B is written first. With
     * A and B referencing each other, A is deferred twice with no export in between, which raises
     * the circular-reference error.
     */
    private static boolean exportDocumentsByUrnRecursive(
            DatabaseOutputter outputter,
            Collection<URN> urnsToExport,
            Set<URN> urnsOfDocumentsTobeExportedAsVisible,
            Map<URN, String> urnToFolderPathMap,
            AtomicInteger numberExportedCount,
            ProgressListener progress
    ) throws IOException, IllegalArgumentException {

        // URNs already written, or found missing; used to skip repeats and to decide whether a
        // document's references are satisfied.
        Set<URN> documentsExported = new HashSet<URN>();
        LinkedList<URN> nextNodesToBeVisited = new LinkedList<URN>(urnsToExport);
        // Denominator for progress: starts at the requested count, rises for each reference
        // pushed, and falls for skipped repeats and missing documents, so the fraction roughly
        // tracks remaining work.
        int numberToBeExported = nextNodesToBeVisited.size();

        // Holds the first document deferred since the last bit of progress; reaching it again
        // while still deferring means no document in the cycle can ever be written.
        URN lastAssumedCircularReferenceCreatingUrn = null;
        while(!nextNodesToBeVisited.isEmpty()) {
            final URN urn = nextNodesToBeVisited.removeFirst();

            // The same URN can be queued several times, once per document referencing it, so
            // repeats are discarded here.
            if(documentsExported.contains(urn)) {
                numberToBeExported--;
                lastAssumedCircularReferenceCreatingUrn = null;
                continue;
            }

            AnnotatedDocument pdimpl = (AnnotatedDocument)DocumentUtilities.getDocumentByURN(urn);
            final String folderPath = urnToFolderPathMap.get(urn);
            // Visible documents carry neither flag; a non-visible document with a folder path is
            // that folder's view document, and one without a path is exported only as a reference.
            final boolean isReferenceOnly = (!urnsOfDocumentsTobeExportedAsVisible.contains(urn)) && (folderPath == null);
            final boolean isFolderView = (!urnsOfDocumentsTobeExportedAsVisible.contains(urn)) && (folderPath != null);

            // A missing document is treated as done so documents referencing it are not deferred
            // forever; they are still written, with a reference that has no target in the file.
            if (pdimpl == null) {
                documentsExported.add(urn);
                numberToBeExported--;
                Logs.warning("Document with urn " + urn + (isReferenceOnly ? " (reference)" : "(visible)") + " not found");
                lastAssumedCircularReferenceCreatingUrn = null;
                continue;
            }

            final Set<URN> refs = getReferencedDocumentUrns(pdimpl);
            // A self-reference would keep the document waiting on itself and end in the
            // circular-reference error, so it is dropped.
            if (refs.contains(urn)) {
                Logs.warning("Document references itself: " + urn);
                refs.remove(urn);
            }

            // Unexported references are pushed to the front so they are handled next, ahead of
            // documents queued earlier.
            boolean allReferencedDocumentsExported = true;
            for (URN refUrn : refs) {
                boolean referencedDocumentWasExported = documentsExported.contains(refUrn);
                if (!referencedDocumentWasExported) {
                    allReferencedDocumentsExported = false;
                    nextNodesToBeVisited.addFirst(refUrn);
                    numberToBeExported++;
                }
            }


            if (allReferencedDocumentsExported) {
                exportDocument(outputter, pdimpl, folderPath, isReferenceOnly, isFolderView);
                numberExportedCount.incrementAndGet();
                documentsExported.add(urn);
                lastAssumedCircularReferenceCreatingUrn = null;
                // setProgress returns true when the user cancels; the count is set to -1 so
                // exportFolder can tell a cancel from a failure.
                if(progress.setProgress(((double)numberExportedCount.get())/numberToBeExported)) {
                    numberExportedCount.set(-1);
                    return false;
                }
            } else {
                // Requeued at the back so its references, just pushed to the front, are exported
                // before it is tried again.
                nextNodesToBeVisited.addLast(urn);
                if(lastAssumedCircularReferenceCreatingUrn == null) {
                    lastAssumedCircularReferenceCreatingUrn = urn;
                }
                else {
                    if(lastAssumedCircularReferenceCreatingUrn.equals(urn)) {
                        throw new IllegalArgumentException("Circular document references detected");
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fills the map with the repository and all writable descendants keyed by slash-joined path.
     * From an empty root path a child is keyed "Sub", while from "Docs" it is "Docs/Sub" and a
     * grandchild "Docs/Sub/Deep".
     */
    private static void populateChildRepositoryListRecursively(final WritableDatabaseService repository, final String folderPath, final Map<String, WritableDatabaseService> repositories) throws DatabaseServiceException {

        final String pathPrefix = folderPath.equals("") ? folderPath : (folderPath + "/");

        repositories.put(folderPath, repository);
        // Child services that are not writable database services are skipped, together with
        // everything below them.
        for (GeneiousService service : repository.getChildServices()) {
            if(service instanceof WritableDatabaseService) {
                final WritableDatabaseService serv = (WritableDatabaseService)service;
                populateChildRepositoryListRecursively(serv, pathPrefix+serv.getFolderName(), repositories);
            }
        }
    }

    /**
     * Lists every folder under the repository, sorts their documents into visible, folder-view and
     * reference-only sets, then exports them all in dependency order. Returns false when listing
     * fails or the user cancels; a cancel also leaves numberExportedCount at -1.
     */
    public static boolean exportRepository(final DatabaseOutputter outputter, final String folderPath, final WritableDatabaseService repository, final ProgressListener progress, AtomicInteger numberExportedCount) throws IOException, DatabaseServiceException {

        Utils.assertIsNotDispatchThread();

        Logs.fine("exporting repository " + folderPath + " for ");

        final CompositeProgressListener compoundProgress = new CompositeProgressListener(progress, 1, 3);

        // generate list of directories to be exported
        final Map<String, WritableDatabaseService> allAppearantRepositories = new HashMap<String, WritableDatabaseService> ();

        // A listing failure returns false with the count still at zero, which exportFolder reports
        // as a failed save.
        try {
            populateChildRepositoryListRecursively(repository, folderPath, allAppearantRepositories);
        } catch(DatabaseServiceException e) {
            return false;
        }

        progress.setMessage("Generating list of documents to export");
        final Map<URN, String> urnToFolderPathMap = new HashMap<URN, String>();
        final Set<URN> urnsOnlyReferedTo = new HashSet<URN>();
        final Set<URN> urnsTobeExportedAsVisible = new HashSet<URN>();
        final Set<URN> urnsTobeExportedAsFolderView = new HashSet<URN>();

        // Each folder contributes its browsable documents as visible, tagged with its path, plus
        // every URN they reference as a candidate reference-only document.
        for(String repositoryPath: allAppearantRepositories.keySet()) {
            if(compoundProgress.addProgress(1/allAppearantRepositories.size())) {
                return false;
            }

            final WritableDatabaseService aRepository = allAppearantRepositories.get(repositoryPath);

            // The browse query takes its own empty progress listener; only the outer per-folder
            // progress is reported.
            final List<AnnotatedPluginDocument> folderDocs = aRepository.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);

            for(AnnotatedPluginDocument doc: folderDocs) {
                final URN urn = doc.getURN();
                urnToFolderPathMap.put(urn, repositoryPath);
                final Set<URN> references = getReferencedDocumentUrns(doc);
                urnsOnlyReferedTo.addAll(references);
                urnsTobeExportedAsVisible.add(urn);
            }

            // A folder's view document is not among its browsed documents, so it is recorded
            // separately with the folder's path.
            final AnnotatedPluginDocument folderViewDoc = aRepository.getFolderViewDocument();
            if (folderViewDoc != null) {
                urnToFolderPathMap.put(folderViewDoc.getURN(), repositoryPath);
                urnsTobeExportedAsFolderView.add(folderViewDoc.getURN());
            }
        }

        // keep only the documents that are referenced but not visible in any folder
        urnsOnlyReferedTo.removeAll(urnsTobeExportedAsVisible);
        // Subtracting both sets leaves only documents that are referenced but not themselves in
        // any exported folder; those get the reference-only flag.
        urnsOnlyReferedTo.removeAll(urnsTobeExportedAsFolderView);

        // Reference-only documents come first in the list, then visible ones and folder views; any
        // URN listed twice is skipped by the exported set.
        Collection<URN> urnsToExport = new Vector<URN>(urnsOnlyReferedTo);
        urnsToExport.addAll(urnsTobeExportedAsVisible);
        urnsToExport.addAll(urnsTobeExportedAsFolderView);

        compoundProgress.beginNextSubtask("exporting documents");
        // The visible set decides the flags: anything not in it is either a folder view (it has a
        // path) or reference-only (it has none).
        return exportDocumentsByUrnRecursive(outputter, urnsToExport, urnsTobeExportedAsVisible, urnToFolderPathMap, numberExportedCount, compoundProgress);
    }

    /**
     * Dumps every hidden folder of the current local database as one element with a child per
     * folder, each holding its hidden elements tagged with their names via SPECIAL_NAME.
     */
    private static void exportSpecialRepositories(DatabaseOutputter outputter) throws IOException {

        Utils.assertIsNotDispatchThread();

        final WritableDatabaseService repository = PrivateApiUtilities.getCurrentLocalDatabaseService();

        Element xml = new Element(KEY_SPECIAL_REPOSITORIES);

        try {
            final List<String> names = repository.getHiddenFolderNames();
            for (String name : names) {
                Element specialRepositoryXML = new Element(name);
                xml.addContent(specialRepositoryXML);
                final WritableDatabaseService specialRepository = repository.getHiddenFolder(name, false);
                final List<String> elementNames = specialRepository.getHiddenElementNames();
                for (String elementName : elementNames) {
                    // The stored element is cloned before the name attribute is added and it is
                    // attached here, so the stored element is not changed and JDOM's single-parent
                    // rule is kept.
                    final Element element = (Element)specialRepository.getHiddenElement(elementName, ProgressListener.EMPTY).clone();
                    element.setAttribute(SPECIAL_NAME, elementName);
                    specialRepositoryXML.addContent(element);
                }
            }

            outputter.output(xml);

        } catch (DatabaseServiceException e) {
            // A failure is reported later and the export goes on, so the file is still closed and
            // holds the documents written so far.
            Messages.showDelayedErrorMessage("Failed to save entire repository");
        }
    }

    /**
     * Exports local documents to the given file.
     *
     * @param outfile
     * @throws DatabaseServiceException
     */
    public static void exportFolder(final File outfile, final WritableDatabaseService repository) throws DatabaseServiceException {

        // A null repository means the whole local database; it only changes the progress frame
        // title here.
        String progressName = repository == null ? "Exporting all local documents" : "Exporting folder";
        exportFolder(outfile, repository, new ProgressFrame(progressName, progressName, 1000, true));

    }

    /**
     * Exports local documents to the given file.
     *
     * @param outfile
     * @throws DatabaseServiceException
     */
    public static void exportFolder(final File outfile, WritableDatabaseService repository, ProgressListener progressListener) throws DatabaseServiceException {

        Utils.assertIsNotDispatchThread();

        Logs.temp("export thread: " + (EventQueue.isDispatchThread() ? "swing" : "other"));


        // Exporting the whole database also writes hidden folders; exporting one folder writes
        // only the note types its documents use.
        final boolean isExportingEntireDatabase = repository == null;

        if (isExportingEntireDatabase) {
            repository = PrivateApiUtilities.getCurrentLocalDatabaseService();
        }

        final AtomicInteger numberExportedCount = new AtomicInteger(0);
        // An empty base path keeps top-level subfolders at paths such as "Sub"; a single folder's
        // own name becomes the first path segment, so import recreates that folder by name.
        String folderPath = isExportingEntireDatabase ? "" : repository.getFolderName();

        try {

            // Create database outputter and open output stream.
            final CompositeProgressListener compoundProgress = new CompositeProgressListener(progressListener, 2);
            // Progress is split in two: the first part covers listing and writing documents, the
            // second the file data copied during close.
            compoundProgress.beginSubtask();
            // Creating the outputter opens the file and writes the XML declaration and opening
            // root tag straight away.
            DatabaseOutputter outputter = new DatabaseOutputter(outfile);

            // A negative count means the user cancelled, so the failure message is shown only for
            // real failures.
            if (!exportRepository(outputter, folderPath, repository, compoundProgress, numberExportedCount) && numberExportedCount.get() >= 0) {
                Messages.showDelayedErrorMessage("Failed to save " + (isExportingEntireDatabase ? "all local documents" : "folders"));
            }

            // A negative count means the export was cancelled.
            if (numberExportedCount.get() < 0) {
                // On cancel the outputter is not closed; the finally block below deletes the
                // partly written file.
                return;
            }

            if (isExportingEntireDatabase) {
                exportSpecialRepositories(outputter);
            } else {
                // It's a folder.  Export the document note types used.
                Set<NoteType> noteTypes = findUsedNoteTypes(repository, folderPath);
                // Note types are written after the documents; the first import pass restores them
                // before the second pass adds documents.
                exportNoteTypes(outputter, noteTypes);
            }

            // The last thing to do is close the outputter.
            compoundProgress.beginSubtask();
            // Closing writes the closing root tag and then every queued file data entry; it is
            // also where the copy can be cancelled.
            outputter.close(compoundProgress);
        } catch (IOException e) {
            // Cancelling during the copy raises an IOException, so no message is shown when the
            // listener reports a cancel.
            if (!progressListener.isCanceled()) {
                Messages.showDelayedErrorMessage("Error writing to file: " + e.getMessage());
            }
        } finally {
            // Progress is always completed, and a cancelled export never leaves a partial file
            // behind.
            progressListener.setProgress(1.0);
            if (progressListener.isCanceled()) {
                outfile.delete();
                assert !outfile.exists() : "Failed to delete half written file!";
            }
        }
    }

    /**
     * Wraps the note types as specialRepositories/annotationDefinitions so the import's first pass
     * routes them to the note type store; an empty set writes nothing.
     */
    private static void exportNoteTypes(DatabaseOutputter outputter, Set<NoteType> noteTypes) {
        if (noteTypes.isEmpty()) {
            return;
        }
        Element root = new Element(KEY_SPECIAL_REPOSITORIES);
        Element e = new Element(KEY_OLD_ANNOTATIONS);
        root.addContent(e);

        for (NoteType type : noteTypes) {
            // Cloned so the note type's own XML is not reattached under this export element.
            Element annotationElement = (Element) type.toXML().clone();
            e.addContent(annotationElement);
        }
        try {
            outputter.output(root);
        } catch (IOException e1) {
            // Failure only produces a message; the export goes on and the outputter is still
            // closed by the caller.
            Messages.showDelayedErrorMessage("Failed to export note types. " + e1.getMessage());
        }
    }

    /**
     * Collects the note types of all the document's notes; notes whose type code has no registered
     * type are skipped.
     */
    private static Set<NoteType> findUsedNoteTypes(AnnotatedPluginDocument doc) {
        Set<NoteType> noteTypes = new HashSet<NoteType>();
        for (DocumentNote note : doc.getDocumentNotes(false).getAllNotes()) {
            NoteType type = (NoteType) DocumentNoteUtilities.getNoteType(note.getNoteTypeCode());
            if (type != null) {
                noteTypes.add(type);
            }
        }
        return noteTypes;
    }

    /**
     * Gathers the note types used in the folder and all its writable subfolders; if the folders
     * cannot be listed, an empty set is returned and no note types are exported.
     */
    private static Set<NoteType> findUsedNoteTypes(WritableDatabaseService rep, String folderName) {
        Set<NoteType> toReturn = new HashSet<NoteType>();
        Map<String, WritableDatabaseService> subRepositories = new HashMap<String, WritableDatabaseService>();
        try {
            populateChildRepositoryListRecursively(rep, folderName, subRepositories);
        } catch (DatabaseServiceException e) {
            return toReturn;
        }
        for (String name : subRepositories.keySet()) {
            WritableDatabaseService aRep = subRepositories.get(name);
            List<AnnotatedPluginDocument> docs = aRep.retrieve("");
            for (AnnotatedPluginDocument doc : docs){
                toReturn.addAll(findUsedNoteTypes(doc));
            }
        }
        return toReturn;
    }

    /**
     * Exports local documents to the given file.
     *
     * @param outfile
     * @throws DatabaseServiceException
     */
    public static void exportEntireDatabase(final File outfile) throws DatabaseServiceException {
        // Passing a null repository makes exportFolder use the current local database, add hidden
        // folders and use the whole-database progress title.
        exportFolder(outfile, null);
    }

    //region zip export
    /**
     * Writes an exported Geneious database to a zip file. The document XML is the first entry and any extra
     * file data is written as further entries when the outputter is closed.
     */
    private static class DatabaseOutputter extends XMLOutputter implements NameReplacer {

        /**
         * Owned by this outputter from start() onward and closed only by close() or by a failed
         * start().
         */
        private ZipOutputStream zipOutputStream;
        /**
         * Writes through a buffer into the current zip entry, which is the main document entry
         * until close() flushes it.
         */
        private Writer writer;
        private Format format;
        private final File file;
        /**
         * The root name and attributes are written as raw text, so the attribute string must be
         * valid XML attribute syntax with a leading space.
         */
        private final String rootElementName;
        private final String rootElementAttributes;

        /**
         * The default root is Program.compactName() with a version attribute;
         * detectGeneiousSaveFile looks for exactly this form in plain XML files.
         */
        public DatabaseOutputter(File file) throws IOException {
            this(file, Program.compactName(), " version=\"" + Program.version() + "\"");
        }

        /**
         * The list position is the entry number: the file at index 2 is written as "fileData.2",
         * the name addFile returned for it.
         */
        private List<File> extraFilesToWrite = new ArrayList<File>();

        public DatabaseOutputter(File file, String rootElementName, String rootElementAttributes) throws IOException {
            this.file = file;
            this.rootElementName = rootElementName;
            this.rootElementAttributes = rootElementAttributes;
            // The file is opened and the root tag written during construction, so a failure here
            // means no outputter is returned.
            start();
        }

        private void start() throws IOException {
            try {

                FileOutputStream fis = new FileOutputStream(file);
                // The main entry is named after the output file minus any ".zip", e.g.
                // "export.geneious.zip" gives entry "export.geneious"; import reads the first
                // entry as the document XML whatever its name.
                String name = file.getName();
                if (name.toLowerCase().endsWith(".zip")) {
                    name = name.substring(0, name.length() - ".zip".length());
                }

                zipOutputStream = new ZipOutputStream(fis);
                ZipEntry entry = new ZipEntry(name);
                zipOutputStream.putNextEntry(entry);


                // The pretty format's encoding is used both for the declaration and for the
                // writer, so the declared encoding matches the written bytes.
                format = Format.getPrettyFormat();
                final String encoding = format.getEncoding();

                final BufferedOutputStream buffer = new BufferedOutputStream(zipOutputStream);
                final OutputStreamWriter bufferedOut = new OutputStreamWriter(buffer, encoding);

                writer = new BufferedWriter(bufferedOut);
                setFormat(format);
                // The declaration and root tag are written by hand because the root element is
                // never built as a JDOM tree; documents are streamed into it one at a time.
                printDeclaration(writer, null, encoding);

                writer.write("<" + rootElementName + rootElementAttributes + ">");
                writer.write(format.getLineSeparator());


            } catch (IOException e) {
                // On failure the zip stream is closed, which also closes the file stream it wraps,
                // and the error is passed on.
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
                throw e;
            }
        }

        /**
         * Appends one element followed by a line break inside the open root; valid only between
         * construction and close.
         */
        public void output(Element root) throws IOException {
            super.output(root, writer);
            writer.write(format.getLineSeparator());
        }

        public void close(ProgressListener progressListener) throws IOException {
            try {
                // The writer is flushed before the next entry starts, because text still buffered
                // would otherwise land in a file-data entry instead of the main document.
                writer.write("</" + rootElementName + ">");
                writer.flush();
                // One progress subtask per queued file; with no extra files only the root tag is
                // finished.
                CompositeProgressListener compoundProgressListener = new CompositeProgressListener(progressListener, extraFilesToWrite.size());
                for (int i = 0; i < extraFilesToWrite.size(); i++) {
                    compoundProgressListener.beginSubtask();
                    // A cancel between files aborts with an IOException; the finally block still
                    // closes the zip stream.
                    if (compoundProgressListener.isCanceled()) {
                        throw new IOException("Cancelled");
                    }
                    File file = extraFilesToWrite.get(i);
                    // "fileData." plus the list index reproduces the name addFile handed out when
                    // the file was queued.
                    String name = "fileData." + i;
                    ZipEntry zipEntry = new ZipEntry(name);
                    zipOutputStream.putNextEntry(zipEntry);
                    FileInputStream fin = null;
                    try {
                        fin = new FileInputStream(file);
                        copyData(fin, zipOutputStream, file.length(), compoundProgressListener);
                    } finally {
                        if (fin != null) {
                            fin.close();
                        }
                    }
                }
            } finally {
                // Closing the zip stream finishes the last entry and writes the zip directory; the
                // writer chain ends on this stream, so nothing else needs closing.
                zipOutputStream.close();
            }
        }

        /**
         * Must be called before {@link #close(jebl.util.ProgressListener)}.
         */
        public String addFile(String filePath) {
            // Returns the entry name the file will get: the first call gives "fileData.0", the
            // next "fileData.1". Files added after close() are never written.
            final String fileData = "fileData." + extraFilesToWrite.size();
            File file = new File(filePath);
            extraFilesToWrite.add(file);
            return fileData;
        }

        /**
         * The export-side NameReplacer: every old path is queued for the archive, so it never
         * answers null.
         */
        public String getNewName(String oldName) {
            return addFile(oldName);
        }
    }

    /**
     * Maps an xmlFileData value to a new one; export maps file paths to zip entry names, import
     * maps entry names back to extracted temp file paths.
     */
    private interface NameReplacer {
        String getNewName(String oldName);
    }

    /**
     * Copies in 1 KB chunks, reporting the fraction already copied before each write; with
     * expectedBytes of 3000 the reports are 0, about 0.34 and about 0.68. A zero or negative size
     * always reports 0. Cancelling throws an IOException; neither stream is closed here.
     */
    private static void copyData(InputStream stream, OutputStream outputStream, long expectedBytes, ProgressListener progressListener) throws IOException {
        byte[] buffer = new byte[1024];
        int numBytesRead;
        long totalBytesRead = 0;
        while ((numBytesRead = stream.read(buffer)) != -1) {
            if (progressListener.setProgress(expectedBytes > 0 ? ((double)totalBytesRead)/expectedBytes : 0)) {
                throw new IOException("Cancelled");
            }
            outputStream.write(buffer, 0, numBytesRead);
            totalBytesRead += numBytesRead;
        }
    }
//endregion

    public static void exportDatabaseDocuments(File fileToExportTo, List<AnnotatedDocument> documentsToExport, ProgressListener progressListener) {
        // Exports the given documents as visible documents with no folder paths, plus any
        // documents they reference as reference-only, then their note types.
        Utils.assertIsNotDispatchThread();
        final AtomicInteger numberExportedCount = new AtomicInteger(0);

        // A linked set drops repeated documents while keeping the caller's order as the starting
        // export order.
        Set<URN> urns = new LinkedHashSet<URN>();

        for (AnnotatedDocument doc : documentsToExport){
            urns.add(doc.getURN());
        }

        try {
            CompositeProgressListener compoundProgress = new CompositeProgressListener(progressListener, 2);
            compoundProgress.beginSubtask();
            DatabaseOutputter outputter = new DatabaseOutputter(fileToExportTo);

            // The same set is both the export list and the visible set, and the folder map is
            // empty, so no listed document gets a collection attribute or the folder-view flag.
            exportDocumentsByUrnRecursive(outputter, urns, urns, new HashMap<URN, String>(), numberExportedCount, compoundProgress);

            // Note types come only from the listed documents, not from documents pulled in as
            // references.
            Set<NoteType> noteTypes = new HashSet<NoteType>();
            {
                for (AnnotatedDocument annotatedDocument : documentsToExport) {
                    noteTypes.addAll(findUsedNoteTypes(annotatedDocument));
                }
            }
            exportNoteTypes(outputter, noteTypes);

            compoundProgress.beginSubtask();
            outputter.close(compoundProgress);
        } catch (IOException e) {
            if (!progressListener.isCanceled()) {
                Messages.showDelayedErrorMessage("Error writing to file: " + e.getMessage());
            }
        } finally {
            // Same cleanup as exportFolder: progress completes, and a cancelled export's file is
            // deleted.
            progressListener.setProgress(1.0);
            if (progressListener.isCanceled()) {
                fileToExportTo.delete();
                assert !fileToExportTo.exists() : "Failed to delete half written file!";
            }
        }
    }

    /**
     * Imports the documents in the given file, which should have been exported with
     * {@link #exportEntireDatabase(java.io.File)}.
     *
     * @param infile
     * @param ignoreDuplicates
     * @param showProgress whether to show a progress frame
     * @return whether the import succeeded
     */
    public static boolean importEntireDatabase(final File infile, final boolean ignoreDuplicates, final boolean showProgress) {

        // Imports into the current local database with no callback and no result list; it returns
        // what importDocumentsFromFile returns.
        Utils.assertIsNotDispatchThread();

        final WritableDatabaseService repository = PrivateApiUtilities.getCurrentLocalDatabaseService();

        boolean result = importDocumentsFromFile(infile, repository, ignoreDuplicates, showProgress);

        return result;
    }

    /**
     * Restores one exported hidden-data element: annotationDefinitions children become stored note
     * types, documentsOnlyReferenced is skipped, and any other name is taken as a hidden folder
     * whose children are added as hidden elements.
     */
    private static void importSpecialRepository(final Element orginalXML) throws DatabaseServiceException {

        Utils.assertIsNotDispatchThread();

        final Element element = orginalXML;
        final WritableDatabaseService repository = PrivateApiUtilities.getCurrentLocalDatabaseService();

        final String elementName = element.getName();

        final List elementContents = element.getChildren();
        final Iterator elementContentsIter = elementContents.iterator();
        while (elementContentsIter.hasNext()) {
            final Object contentObject = elementContentsIter.next();
            if (contentObject instanceof Element) {
                final Element nextContentElement = (Element)contentObject;
                if (elementName.equals(KEY_OLD_ANNOTATIONS)) {
                    NoteType noteType = new NoteType();
                    try {
                        noteType.fromXML(nextContentElement);
                    } catch (XMLSerializationException e) {
                        ErrorUtilities.displayExceptionMessage("Failed to load note type", e);
                        // A note type that fails to parse is reported and skipped; the rest still
                        // load.
                        continue;
                    }
                    NoteTypeStorage.getNoteTypeStorage().setNoteType(noteType);
                } else if (elementName.equals("documentsOnlyReferenced")) {
                    //ignored
                } else {
                    // The element name is used directly as the hidden folder name, matching how
                    // exportSpecialRepositories named it.
                    final WritableDatabaseService hiddenFolder = repository.getHiddenFolder(elementName, false);
                    String specialName = nextContentElement.getAttributeValue(SPECIAL_NAME);
                    if (specialName != null) {
                        // The name attribute was added on export only to carry the name, so it is
                        // removed before storing and the stored element matches what was exported.
                        nextContentElement.removeAttribute(SPECIAL_NAME);
                        hiddenFolder.addHiddenElement(specialName, nextContentElement, ProgressListener.EMPTY);
                    } else {
                        hiddenFolder.addHiddenElement(nextContentElement, ProgressListener.EMPTY);
                    }
                }
            }
        }
    }


    /**
     * Returns the new URN for a document imported earlier from the same file, or the URN unchanged
     * when no mapping exists.
     */
    private static URN translateUrn(URN originalUrn, Map<URN, URN> urnConversionMap) {
        if(urnConversionMap.containsKey(originalUrn)) {
            return urnConversionMap.get(originalUrn);
        } else {
            return originalUrn;
        }
    }

    /**
     * Imports one top-level element of three kinds: "originalDocument" and "document" for
     * old-style files and fullDocument for current ones. Returns false when the document XML
     * cannot be parsed; database errors propagate to the listener, which counts them.
     */
    private static boolean importDocumentFromElement(final Element orginalXML, final WritableDatabaseService baseRepository, final DocumentFileImporter.ImportCallback callback, final boolean ignoreDuplicates, final List<AnnotatedPluginDocument> documents, Map<String, Element> urnToOldSchoolOriginalXML, Map<URN, URN> urnConversionMap, final List<AnnotatedPluginDocument> documentsOnlyReferenced, WritableDatabaseService importOnlyReferencedFolder, final NameReplacer fileDataNameReplacer, final ProgressListener progress) throws DatabaseServiceException {

        boolean success = true;
        // URNs inside the element are rewritten before anything else; since referenced documents
        // were written earlier, their new URNs are already in the map.
        XmlUrnTranslator.translateUrns(orginalXML, urnConversionMap);

        // Old-style original elements are stored by id so a later "document" element naming that
        // id can have them attached.
        if (orginalXML.getName().equals("originalDocument")) {
            final String originalRepositoryID = orginalXML.getAttributeValue("id");
            if (orginalXML.getChildren().size() > 0) {
                Object child = orginalXML.getChildren().get(0);
                if (child instanceof Element) {
                    Element originalElement = (Element)child;
                    urnToOldSchoolOriginalXML.put(originalRepositoryID, originalElement);
                }
            }
        } else {
            // else importing as document
            String collection = orginalXML.getAttributeValue("collection");
            // The collection path is walked segment by segment: "Docs/Sub/Deep" gives "Docs", then
            // "Sub", then "Deep", each made a legal file name and created as a child of the
            // previous folder. A path starting with '/' is taken whole as one name.
            final WritableDatabaseService repositof = baseRepository;
            WritableDatabaseService rep = repositof;
            if (rep != null && collection != null && collection.length() > 0) {
                while (collection.length() > 0) {
                    int index = collection.indexOf('/');
                    String baseName;
                    if (index > 0) {
                        baseName = collection;
                        collection = collection.substring(index + 1);
                        baseName = baseName.substring(0, index);
                    } else {
                        baseName = collection;
                        collection = "";
                    }
                    baseName = FileUtilities.getLegalFileName(baseName, "");
                    rep = rep.createChildFolder(baseName);
                }
            }

            // Names of documents already in the target folder; only filled when duplicates are
            // ignored, which entry points never allow together with a callback, so rep is not null
            // here.
            Set<String> existingDocumentNames = new HashSet<String>();
            if (ignoreDuplicates) {
                List<AnnotatedPluginDocument> documentsInFolder = rep.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
                for (AnnotatedPluginDocument document : documentsInFolder) {
                    existingDocumentNames.add(document.getName());
                }
            }

            if (orginalXML.getName().equals("document")) {
                // An old-style document linked to a stored original gets a clone of it inside a
                // new originalElement, leaving the stored element free for other documents that
                // use the same id.
                final String originalRepositoryID = orginalXML.getAttributeValue("originalDocumentRepositoryID");
                if (originalRepositoryID != null) {

                    final Element originalElement = new Element("originalElement");
                    originalElement.addContent((Element)urnToOldSchoolOriginalXML.get(originalRepositoryID).clone());
                    orginalXML.addContent(originalElement);
                }

                AnnotatedPluginDocument newImportedPDImpl = null;
                try {
                    // A parse failure only marks the element as failed; nothing is added.
                    newImportedPDImpl = new AnnotatedDocumentImplementation();
                    newImportedPDImpl.fromXML(orginalXML);
                } catch (XMLSerializationException e) {
                    success = false;
                    newImportedPDImpl = null;
                }
                if (newImportedPDImpl != null) {
                    URN originalUrnFromFile = newImportedPDImpl.getURN();
                    if (callback == null) {
                        // For old-style documents, duplicates are detected by URN anywhere in the
                        // database, not by name.
                        if (ignoreDuplicates && rep.containsDocumentAnywhereWithinDatabase(originalUrnFromFile)) {
                            Logs.temp("already have document " + originalUrnFromFile + " , skipping it");
                            success = true;
                        } else {
                            final AnnotatedPluginDocument addedPDImpl = rep.addDocumentCopy(newImportedPDImpl, ProgressListener.EMPTY);
                            if (documents != null) {
                                documents.add(addedPDImpl);
                            }
                        }
                    } else {
                        callback.addDocument(newImportedPDImpl);
                    }
                }

            } else if (orginalXML.getName().equals(FULL_DOCUMENT_ELEMENT_NAME)) {
                // Both flags default to false when the attribute is missing, so files without them
                // import every full document as visible.
                boolean isReferenceOnly = Boolean.valueOf(orginalXML.getAttributeValue(ATTR_IS_REFERENCE_ONLY, Boolean.toString(false)));
                boolean isFolderView = Boolean.valueOf(orginalXML.getAttributeValue(ATTR_IS_FOLDER_VIEW, Boolean.toString(false)));

                // xmlFileData names such as "fileData.0" are replaced by the temp files extracted
                // from the zip; a name without an extracted file raises an exception.
                handleFileDataNameReplacement(orginalXML.getChild("originalElement"), fileDataNameReplacer);

                orginalXML.removeAttribute("originalDocumentRepositoryID");

                AnnotatedDocument newImportedPDImpl = new AnnotatedDocumentImplementation();
                // The document receives a fresh local URN in its XML before parsing, and the URN
                // it had in the file is returned so the change can be recorded below.
                URN originalUrnFromFile = AnnotatedDocumentImplementation.assignNewUrnAndGetOriginalUrn(orginalXML, LocalURN.generateUniqueLocalURN());

                try {
                    newImportedPDImpl.fromXML(orginalXML);
                } catch (XMLSerializationException e) {
                    success = false;
                }
                if (success) {
                    // References are translated a second time after parsing so the document's
                    // reference set points to documents imported earlier from this file, not to
                    // the URNs they had in the file.
                    Set<URN> translatedReferences = new HashSet<URN>();
                    Set<URN> originalReferences = newImportedPDImpl.getReferencedDocuments();
                    for(URN originalRef: originalReferences) {
                        translatedReferences.add(translateUrn(originalRef, urnConversionMap));
                    }
                    newImportedPDImpl.setReferencedDocuments(translatedReferences);

                    // With duplicates ignored, a name already present in the target folder makes
                    // the document reference-only, so documents referring to it still resolve
                    // without a second visible copy.
                    if (ignoreDuplicates && existingDocumentNames.contains(newImportedPDImpl.getName())) {
                        isReferenceOnly = true;
                    }
                    // Reference-only documents are kept in the hidden import folder in database
                    // mode and listed so they can be removed once the file is done.
                    if (isReferenceOnly) {
                        if (callback == null) {
                            newImportedPDImpl = (AnnotatedDocument)importOnlyReferencedFolder.addDocumentCopy(newImportedPDImpl, progress);
                        }
                        documentsOnlyReferenced.add(newImportedPDImpl);
                    } else {
                        if (callback == null) {
                            // A folder view document replaces the folder's view instead of being
                            // added as an ordinary document.
                            if(isFolderView) {
                                rep.setFolderViewDocument(newImportedPDImpl, progress);
                            } else {
                                newImportedPDImpl = (AnnotatedDocument)rep.addDocumentCopy(newImportedPDImpl, progress);
                            }
                        } else {
                            // In callback mode the referenced documents are looked up and kept in
                            // memory with the new document, so whoever receives it through the
                            // callback can still reach them.
                            List<AnnotatedPluginDocument> referencedDocuments = new ArrayList<AnnotatedPluginDocument>();
                            Set<URN> refs = newImportedPDImpl.getReferencedDocuments();
                            for (URN urn : refs) {
                                AnnotatedPluginDocument refdoc = DocumentUtilities.getDocumentByURN(urn);
                                if (refdoc != null) {
                                    referencedDocuments.add(refdoc);
                                }
                            }
                            newImportedPDImpl.keepDocumentsInMemory(referencedDocuments);
                            callback.addDocument(newImportedPDImpl);
                        }
                        if (documents != null) {
                            documents.add(newImportedPDImpl);
                        }
                    }
                    // The URN after adding may differ from the file's URN, e.g. the fresh one
                    // assigned above; recording the pair lets later elements' references be
                    // translated.
                    final URN changedUrn = newImportedPDImpl.getURN();
                    if(!changedUrn.equals(originalUrnFromFile)) {
                        urnConversionMap.put(originalUrnFromFile, changedUrn);
                    }
                }

            }
        }
        return success;
    }

    /**
     * True for both wrapper names the exporters write at top level: specialRepositories and
     * annotationDefinitions.
     */
    private static boolean isSpecialRepositoryElement(Element element) {
        return element.getName().equals(KEY_SPECIAL_REPOSITORIES) ||
                element.getName().equals(KEY_OLD_ANNOTATIONS);
    }

    private static final String TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID = "originalDocumentRepositoryID";

    /**
     *
     * Parses the given file with JDOM, and calls the given listener back for each matched element.
     *
     * @param file the file to parse
     * @param listener the listener that handles the matched elements
     * @param elementXPath list of xpaths that define matched elements
     * @param progressListener
     */
    private static void parseFile(final File file, final ElementListener listener, final List<String> elementXPath, ProgressListener progressListener, final Map<String, String> replacementPathMapAggregator) throws JDOMException, ImportAbortedException, DatabaseServiceException {
        // Reads a plain, gzip or zip file with a streaming SAX parse and hands each element
        // matching elementXPath to the listener. For zips with a non-null aggregator, the extra
        // entries are first copied to temp files and their names mapped to the temp paths.
        InputStream inputStream = null;
        BufferedReader zipInputStream = null;
        // Stays -1 for gzip, where the uncompressed size is not known; zip uses the main entry's
        // recorded size and plain files their length.
        long expectedNumberOfBytesInFile = -1;
        try {
            boolean hasZip = hasZipFileHeader(file);
            if (hasZip) {
                //region Open zip file
                // extract all the files to temp files and use their location instead
                {
                    final ZipFile zipFile = new ZipFile(file);
                    final Enumeration e = zipFile.entries();
                    // The first entry is taken as the document XML, matching the order
                    // DatabaseOutputter writes.
                    final ZipEntry mainDocumentEntry = (ZipEntry) e.nextElement();
                    expectedNumberOfBytesInFile = mainDocumentEntry.getSize();
                    // The first import pass passes null here, so file data is extracted only once,
                    // during the document pass.
                    if (replacementPathMapAggregator != null) {
                        int numberFileEntries = zipFile.size() - 1;

                        if (numberFileEntries > 0) {

                            // Progress is split into extraction and parsing, and the extraction
                            // half again into one subtask per file-data entry.
                            CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, 2);
                            mainProgress.beginSubtask();
                            CompositeProgressListener entryProgressListener = new CompositeProgressListener(mainProgress, numberFileEntries);
                            // A second, sequential stream supplies entry data while the ZipFile
                            // enumeration supplies names; both are advanced one entry per loop,
                            // pairing them by position.
                            final FileInputStream fis = new FileInputStream(file);
                            BufferedInputStream bufferedFileInputStream = new BufferedInputStream(fis);
                            final ZipInputStream zis = new ZipInputStream(bufferedFileInputStream);
                            // Moves past the main document entry so the stream lines up with the
                            // enumeration, which already consumed it.
                            zis.getNextEntry(); // skip the main document entry
                            while (e.hasMoreElements()) {
                                entryProgressListener.beginSubtask();
                                if (entryProgressListener.isCanceled()) {
                                    throw new ImportAbortedException();
                                }
                                ZipEntry entry = (ZipEntry) e.nextElement();
                                long entrySize = entry.getSize();
                                // Each entry goes to its own temp file, and the map records e.g.
                                // "fileData.0" to that file's path for the name replacer used
                                // during import.
                                final File tmpFile = FileUtilities.createTempFile("importFileData", ".tmp");
                                zis.getNextEntry();
                                FileOutputStream tmp = new FileOutputStream(tmpFile);
                                copyData(zis, tmp, entrySize, entryProgressListener);
                                tmp.close();
                                replacementPathMapAggregator.put(entry.getName(), tmpFile.getPath());
                            }

                            // From here the parse reports into the second half of the split
                            // progress.
                            progressListener = mainProgress;
                            mainProgress.beginSubtask();
                        }
                    }
                    zipFile.close();
                }
                //endregion
            }

            // The progress stream wraps the raw file, so progress follows bytes read from disk
            // even when the content is compressed; a cancel shows up as an interrupted
            // IOException.
            inputStream = new BufferedInputStream(new ProgressInputStream(progressListener, file));
            if (hasZip) {
                // Only the first zip entry is read, decoded as UTF-8.
                final ZipInputStream zis = new ZipInputStream(inputStream);
                zis.getNextEntry();
                zipInputStream = new BufferedReader(new InputStreamReader(zis, "UTF-8"));
            } else if (hasGzFileHeader(file)) {
                // Gzip content is also decoded as UTF-8 with a 4096-byte buffer.
                final GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream, 4096);
                zipInputStream = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
            } else {
                expectedNumberOfBytesInFile = file.length();
            }

            // The handler callback cannot throw JDOMException, so a listener failure is stored and
            // rethrown after parsing; parsing goes on meanwhile, and a later failure replaces an
            // earlier one.
            final AtomicReference<JDOMException> foundException = new AtomicReference<JDOMException>();
            // Every element matching one of the XPath patterns is passed to the listener with an
            // empty path string.
            SAXHandler documentHandler = new FilteredSaxHandler(elementXPath, new FilteredSaxHandler.ElementHandler() {
                public void handleElement(Element element) {
                    try {
                        listener.elementMatched("", element);
                    } catch (JDOMException e) {
                        foundException.set(e);
                    }
                }
            }, expectedNumberOfBytesInFile);

            FastSaxBuilder builder = new FastSaxBuilder() {
                @Override
                protected SAXHandler createContentHandler() {
                    return documentHandler;
                }
            };
            // A reader is used for zip and gzip content; plain files are parsed from the byte
            // stream so the parser reads the encoding from the XML declaration.
            if (zipInputStream != null) {
                builder.build(zipInputStream, expectedNumberOfBytesInFile);
            } else {
                builder.build(inputStream, expectedNumberOfBytesInFile);
            }
            if (foundException.get() != null) {
                throw foundException.get();
            }
        } catch (IOException e) {
            // A cancel from the progress stream becomes ImportAbortedException; any other I/O
            // error is reported as a JDOMException, which callers treat as an invalid file.
            if (e instanceof ProgressInputStream.ProgressInterruptedIOException) {
                throw new ImportAbortedException();
            } else {
                throw new JDOMException(e.getMessage(), e);
            }
        } catch (JDOMException e) {
            throw e;
        } catch (ImportAbortedException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof RepositoryJDOMException) {
                throw ((RepositoryJDOMException)e).getUnderlyingException();
            }
            else if (e instanceof RuntimeException) {
                 throw (RuntimeException)e;
             }
            else {
                throw new RuntimeException(e);
            }
        } finally {
            // Closing the outer buffered stream releases the file even when a reader or zip stream
            // was layered on top of it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // never mind
                }
            }
        }
    }


    /**
     * Second-pass listener that imports each exported element into baseRepository or passes it to
     * the callback. Database errors are counted instead of thrown, so one bad document does not
     * stop the file. The maps it holds are shared with importNormalDocumentsFromFiles and persist
     * across files.
     */
    private static class DocumentImportingListener implements ElementListener {

        /**
         * Number of elements that failed with a database error; the first such error supplies the
         * message shown to the user.
         */
        int errorCount = 0;
        DatabaseServiceException firstError = null;
        final WritableDatabaseService baseRepository;
        final DocumentFileImporter.ImportCallback importCallback;
        final boolean ignoreDuplicates;
        final List<AnnotatedPluginDocument> results;
        final Map<String, Element> originalDocuments;
        /**
         * Reference-only documents imported so far; removeReferencedOnlyDocs deletes them from the
         * hidden folder after each file.
         */
        final List<AnnotatedPluginDocument> referencedOnlyDocs = new ArrayList<AnnotatedPluginDocument>();
        /**
         * URN mapping built while importing; the caller clears it before each file so translations
         * never carry over between files.
         */
        final Map<URN, URN> urnChanges;
        /**
         * One subtask per full document, sized by the count from the first pass.
         */
        private CompositeProgressListener compositeProgressListenerForFullDocuments;
        /**
         * Filled by parseFile with zip entry names to extracted temp file paths; the name replacer
         * below reads it.
         */
        final Map<String, String> fileDataReplacementNames = new HashMap<String, String>();
        private final NameReplacer fileDataNameReplacer = new NameReplacer() {
            public String getNewName(String fileName) {
                return fileDataReplacementNames.get(fileName);
            }
        };
        /**
         * Only present in database mode; with a callback the base repository is null and
         * reference-only documents are not stored.
         */
        private WritableDatabaseService referencedOnlyImportFolder;

        DocumentImportingListener(WritableDatabaseService baseRepository, DocumentFileImporter.ImportCallback importCallback, boolean ignoreDuplicates, List<AnnotatedPluginDocument> results, Map<String, Element> originalDocuments, Map<URN, URN> urnChanges, int numberOfFullDocumentInFile, ProgressListener progressListener) throws DatabaseServiceException {
            this.baseRepository = baseRepository;
            this.importCallback = importCallback;
            this.ignoreDuplicates = ignoreDuplicates;
            this.results = results;
            this.originalDocuments = originalDocuments;
            this.urnChanges = urnChanges;
            this.compositeProgressListenerForFullDocuments = new CompositeProgressListener(progressListener, numberOfFullDocumentInFile);

            if (baseRepository != null) {
                this.referencedOnlyImportFolder = baseRepository.getHiddenFolder("referencedOnlyImportFolder", true);
            }
        }

        public void elementMatched(String elementPath, Element element) throws JDOMException {
            // Detaching lets each matched element be handled on its own and leaves nothing for the
            // parser's tree to retain.
            detachElementFromParent(element);
            ProgressListener tempProgress = ProgressListener.EMPTY;
            if (element.getName().equals(FULL_DOCUMENT_ELEMENT_NAME)) {
                compositeProgressListenerForFullDocuments.beginSubtask();
                tempProgress = compositeProgressListenerForFullDocuments;
                // A full document with a newer document version than this program supports
                // triggers a warning dialog, once per such document, but is still imported.
                String documentVersion = element.getAttribute("version").getValue();
                final String v = AnnotatedDocumentImplementation.documentVersion();
                if (VersionNumberUtilities.compare(documentVersion, v) > 0) {
                    final String message = "You are importing a file from a newer version of Geneious.\nSome features may not function correctly.\n\n" +
                            "Geneious's document version: " + v + "\n" +
                            "This document's document version: " + documentVersion;
                    Dialogs.showMessageDialog(message);
                }
            }
            try {
                importDocumentFromElement(element, baseRepository, importCallback, ignoreDuplicates, results, originalDocuments, urnChanges, referencedOnlyDocs, referencedOnlyImportFolder, fileDataNameReplacer, tempProgress);
            } catch(DatabaseServiceException e) {
                // Stack traces are skipped while the database is shutting down, when failures are
                // expected.
                if(baseRepository == null || !baseRepository.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
                ++errorCount;
                if(firstError == null) {
                    firstError = e;
                }
            }
        }

        public int getErrorCount() {
            return errorCount;
        }

        public DatabaseServiceException getFirstError() {
            return firstError;
        }

        /**
         * In database mode, deletes the reference-only documents from the hidden import folder;
         * with a callback nothing was stored, so nothing is removed.
         */
        public void removeReferencedOnlyDocs() throws DatabaseServiceException {
            if (importCallback == null) {
                for (AnnotatedPluginDocument document : referencedOnlyDocs) {
                    referencedOnlyImportFolder.removeDocument(document, ProgressListener.EMPTY);
                }
            }
        }
    }

    /**
     * Second import pass: feeds every file to one DocumentImportingListener, collects unparseable
     * file names in failedImports and shows a single error summary. Returns false on cancel or on
     * any database error.
     */
    private static boolean importNormalDocumentsFromFiles(List<File> infiles, WritableDatabaseService tempDb, DocumentFileImporter.ImportCallback callback, List<AnnotatedPluginDocument> docs, boolean ignoreDuplicates, ProgressListener progressListener, Set<String> failedImports, int numberOfFullDocuments) {

        String resultString = null;

        // Two halves: one tracks reading the files, the other the per-document progress from the
        // listener.
        List<ProgressListener> progressListeners = SplitProgress.createtSplitProgress(progressListener, 2);


        final HashMap<String, Element> originalDocuments = new HashMap<String, Element>();
        final Map<URN, URN> urnChanges = new HashMap<URN, URN>();
        CompositeProgressListener compositeProgressListener = CompositeProgressListener.forFiles(progressListeners.get(0), infiles);
        ProgressListener compositeProgressListenerForFullDocuments = progressListeners.get(1);
        try {
            DocumentImportingListener elementListener = new DocumentImportingListener(tempDb, callback, ignoreDuplicates, docs, originalDocuments, urnChanges, numberOfFullDocuments, compositeProgressListenerForFullDocuments);

            for (File file : infiles) {
                // Cleared per file so a URN that also appears in another file is not translated
                // using the wrong file's mapping.
                urnChanges.clear();
                try {
                    try {
                        // Only top-level elements under the root are matched, and the listener's
                        // map receives the temp paths for file data.
                        parseFile(file, elementListener, Collections.singletonList(DOCUMENT_ELEMENT_PATTERN), compositeProgressListener, elementListener.fileDataReplacementNames);
                    } catch (ImportAbortedException e) {
                        // A cancel returns immediately; the finally block still removes the
                        // reference-only documents added so far.
                        return false;
                    } catch (JDOMException e) {
                        if (tempDb == null || !tempDb.hasShutdownOrStartedShuttingDown()) {
                            e.printStackTrace();
                        }
                        // A file that cannot be parsed is recorded and the remaining files are
                        // still imported.
                        failedImports.add(file.getName());
                    }
                } finally {
                    // Reference-only documents are only needed while their file is being imported,
                    // so they are removed after each file, even after a failure.
                    elementListener.removeReferencedOnlyDocs();
                }

            }
            int errorCount = elementListener.getErrorCount();
            DatabaseServiceException firstError = elementListener.getFirstError();
            // For example, three failures give "Failed to import 3 documents to database."
            // followed by the first error's message.
            if(errorCount > 0) {
                resultString = "Failed to import " + errorCount + " document"  + (errorCount == 1 ? "" : "s") + " to database.\nReason: " + firstError.getMessage();
            }
        } catch(DatabaseServiceException e) {
            // Reached when the listener cannot be created, for instance when the hidden import
            // folder cannot be obtained.
            resultString = "Failed to import\nReason: " + e.getMessage();
        }

        if(resultString != null) {
            // Under tests the failure is returned without a dialog; otherwise the dialog is
            // skipped during shutdown or after a cancel.
            if(TestGeneious.isRunningTest()) {
                return false;
            } else {
                if((tempDb == null || !tempDb.hasShutdownOrStartedShuttingDown()) && !progressListener.isCanceled()) {
                    Dialogs.showMessageDialog(resultString, "Import Failed", null, Dialogs.DialogIcon.ERROR);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Lets a DatabaseServiceException pass through the JDOMException signature of
     * ElementListener.elementMatched.
     */
    private static class RepositoryJDOMException extends JDOMException {
        
        DatabaseServiceException cause;

        DatabaseServiceException getUnderlyingException() { return cause; }
        
        RepositoryJDOMException(DatabaseServiceException cause) {
            this.cause = cause;
        }
    }
    
    private static void detachElementFromParent(Element element) {
        assert(element.getParentElement() == null);
        if(element.getParentElement() != null) {
            element.getParentElement().removeChild(element.getName(), element.getNamespace());
        }
    }

    /**
     * First-pass listener: restores hidden folders and note types as soon as they are seen and
     * counts full documents so the second pass can size its progress.
     */
    static class SpecialRepositoryImportingListener implements ElementListener {

        private int numberOfFullDocumentsToImport = 0;

        public void elementMatched(String elementPath, Element element) throws JDOMException {
            detachElementFromParent(element);
            // An annotationDefinitions element is imported directly; a specialRepositories element
            // has each child imported, which covers both hidden folders and the
            // annotationDefinitions that exportNoteTypes nests inside it.
            if (isSpecialRepositoryElement(element)) {
                try {
                    final String name = element.getName();

                    if(name.equals(KEY_OLD_ANNOTATIONS)) {
                        importSpecialRepository(element);
                    } else {
                        List children = element.getChildren();
                        for (Object child: children) {
                            importSpecialRepository((Element) child);
                        }
                    }
                } catch (DatabaseServiceException e) {
                    // Database failures are wrapped so they can leave elementMatched, which may
                    // only throw JDOMException.
                    throw new RepositoryJDOMException(new DatabaseServiceException("failed to import database.\n" + e.getMessage(), false));
                }
            } else {
                // not a special repository element
                if(FULL_DOCUMENT_ELEMENT_NAME.equals(element.getName())) {
                    // Only full documents count; old-style elements are imported without
                    // per-document progress.
                    numberOfFullDocumentsToImport++;
                }
            }
        }
    }

    /**
     * Imports the files in two passes, first hidden data and note types, then documents. Being
     * static synchronized, only one such import runs at a time. Returns false on cancel, invalid
     * files the user does not accept, or any document import error.
     */
    public synchronized static boolean importDocumentsFromFiles(final List<File> infiles, WritableDatabaseService dbToImportTo, DocumentFileImporter.ImportCallback importCallback, final List<AnnotatedPluginDocument> docs, final boolean ignoreDuplicates, final ProgressListener progressListener) {

        Utils.assertIsNotDispatchThread();

        Set<String> failedImports = new HashSet<String>();

        // A callback takes precedence over a target database, and then the database is ignored.
        if (importCallback != null && dbToImportTo != null) {
            dbToImportTo = null;
        }

        // Duplicate checks need a target folder to compare against, so they are refused with a
        // callback.
        if (importCallback != null && ignoreDuplicates) {
            throw new IllegalArgumentException("ignore duplicates not supported when importing to callback");
        }
        if (dbToImportTo == null && importCallback == null) {
            dbToImportTo = PrivateApiUtilities.getCurrentLocalDatabaseService();
        }


        // The first pass gets 20% of the progress and the document pass 80%.
        final CompositeProgressListener compoundLoginListener = new CompositeProgressListener(progressListener, new double[]{0.2, .8});

        boolean success = true;

        if (infiles.size() >= 1 && infiles.get(0).getName().equals("sampleDocuments.XML")) {
            compoundLoginListener.setMessage("Importing Sample Documents");
        } else {
            compoundLoginListener.setMessage("Importing");
        }

        CompositeProgressListener compositeProgressListener = CompositeProgressListener.forFiles(compoundLoginListener, infiles);
        SpecialRepositoryImportingListener specialRepositoryElementListener = new SpecialRepositoryImportingListener();
        boolean foundDatabaseError = false;
        for (File file : infiles) {
            try {
                // No aggregator is passed, so this pass neither extracts file data nor imports
                // documents.
                parseFile(file, specialRepositoryElementListener, Collections.singletonList(DOCUMENT_ELEMENT_PATTERN), compositeProgressListener, null);
                if(compositeProgressListener.hasNextSubtask()) {
                    compositeProgressListener.beginNextSubtask();
                }
            } catch (ImportAbortedException e) {
                // Cancelling stops the import, but hidden data and note types from files already
                // read stay imported.
                return false;
            } catch (JDOMException e) {
                if (dbToImportTo == null || !dbToImportTo.hasShutdownOrStartedShuttingDown()) {
                    e.printStackTrace();
                }
                // An out-of-memory parse failure ends the whole import at once, with a dialog
                // outside tests.
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("out of memory")) {
                    if(!TestGeneious.isRunningTest()) {
                        final String message = e.getMessage();
                        Dialogs.showMessageDialog(message, "Import Failed", null, Dialogs.DialogIcon.ERROR);
                    }
                    return false;
                }
                // Any other parse failure marks the file invalid; the decision to go on is made
                // after all files are read.
                failedImports.add(file.getName());
            } catch (DatabaseServiceException e) {
                foundDatabaseError = true;
            }
        }
        compositeProgressListener.setComplete();

        final int numberFullDocuments = specialRepositoryElementListener.numberOfFullDocumentsToImport;

        // After a database error the user may choose to go on; otherwise invalid files end the
        // import with a dialog naming them.
        if(!failedImports.isEmpty()) {
            String invalidFiles = new LinkedList<String>(failedImports).toString();
            if(foundDatabaseError) {
                // JOptionPane returns 0 for the OK option, so only OK continues the import.
                final boolean confirm = JOptionPane.showConfirmDialog(null, "Import encountered problems with some files (" + invalidFiles + ").\n Do you wish to procced with importing documents from valid Geneious files?", "Procced with import",  JOptionPane.OK_CANCEL_OPTION,  JOptionPane.QUESTION_MESSAGE,  null) == 0;
                if(!confirm) {
                    return false;
                }
            } else {
                Dialogs.showMessageDialog(invalidFiles + (failedImports.size() > 1 ? " are not valid " + Program.name() + " files" : " is not a valid " + Program.name() + " file"), "Invalid File", null, Dialogs.DialogIcon.ERROR);
                return false;
            }
        }

        compoundLoginListener.beginNextSubtask("Importing documents");

        // The document pass runs over all files, including those recorded as failed, which fail
        // again there and are recorded a second time.
        success = importNormalDocumentsFromFiles(infiles, dbToImportTo, importCallback, docs, ignoreDuplicates, compoundLoginListener, failedImports, numberFullDocuments);

        // Agents are refreshed after every document pass, successful or not.
        AgentStore.refreshAgents();

        if (compoundLoginListener.setComplete()) {
            success = false;
        }

        return success;
    }

    /**
     * Imports one file into the given database, or the current local database when null, with an
     * optional progress frame that is completed afterwards.
     */
    public static boolean importDocumentsFromFile(File infile, WritableDatabaseService dbToImportTo, boolean ignoreDuplicates, boolean showProgress) {
        Utils.assertIsNotDispatchThread();
        ProgressListener progressListener;
        ProgressFrame progressFrame = null;
        if (showProgress) {
            progressFrame = new ProgressFrame("Importing documents", "Importing documents", 1000, true);
            progressListener = progressFrame;
        } else {
            progressListener = ProgressListener.EMPTY;
        }
        boolean result = importDocumentsFromFiles(Collections.singletonList(infile), dbToImportTo, null, null, ignoreDuplicates, progressListener);
        if (progressFrame != null) {
            progressFrame.setComplete();
        }
        return result;
    }

    /**
     * Checks for the standard zip local file header signature at the start of the text.
     */
    private static boolean hasZipHeader(String fileStart) {
        return (fileStart.startsWith("PK\003\004"));
    }

    private static boolean hasZipFileHeader(File file) {
        return hasZipHeader(readFirstLine(file));
    }

    /**
     * Reads up to 512 characters with the platform's default charset, not a single line; an empty
     * file or a read error gives an empty string, which no header check matches.
     */
    private static String readFirstLine(File file) {
        try {
            FileReader fr = new FileReader(file);
            char[] buf = new char[512];
            int read = fr.read(buf, 0, buf.length);
            return read == -1 ? "" : new String(buf, 0, read);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the first 10 bytes, the fixed part of a gzip header in RFC 1952, and requires the two
     * magic bytes followed by compression method 8 (deflate); shorter files are rejected.
     */
    private static boolean hasGzFileHeader(File file) {
        InputStream is = null;

        try {
            is = new FileInputStream(file);

            // see RFC 1952
            final byte[] bytes = new byte[10];
            if (is.read(bytes, 0, 10) != 10)
                return false;

            // GZIP_MAGIC holds the magic bytes low byte first, so byte 0 is compared with its low
            // byte and byte 1 with its high byte.
            return bytes[0] == (byte) GZIPInputStream.GZIP_MAGIC && (bytes[0x01] & 0xFF) == (GZIPInputStream.GZIP_MAGIC >> 8) && bytes[0x02] == 0x08;
        } catch (IOException exc) {
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }

    }


    /**
     * Rates a file as importable: a zip or gzip header with a native extension is accepted,
     * without one it is MAYBE; plain text must start with an XML declaration and contain the root
     * element with a version attribute. For example, "data.zip" with a zip header gives MAYBE, and
     * ".geneious.gz" with a gzip header is accepted.
     */
    public static DocumentFileImporter.AutoDetectStatus detectGeneiousSaveFile(final File file, final String firstFewCharactersFromFile) {
        final boolean isNativeFilename = file.getPath().toLowerCase().endsWith(".geneious");
        final boolean isNativeZipFilename = file.getPath().toLowerCase().endsWith(".geneious.zip");
        final boolean isNativeGZFilename = file.getPath().toLowerCase().endsWith(".geneious.gz");
        final boolean hasZip = hasZipHeader(firstFewCharactersFromFile);
        // Zip detection uses the supplied characters, but gzip detection reads the file itself.
        final boolean hasGZ = hasGzFileHeader(file);
        if (hasZip) {
            if (isNativeZipFilename || isNativeFilename) {
                return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
            } else {
                return DocumentFileImporter.AutoDetectStatus.MAYBE;
            }
        } else if(hasGZ) {
            if (isNativeGZFilename || isNativeFilename) {
                return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
            } else {
                return DocumentFileImporter.AutoDetectStatus.MAYBE;
            }
        } else {
            String fileStart = firstFewCharactersFromFile.trim();

            if (fileStart.startsWith("<?xml ")) {
                // The root tag text matches what DatabaseOutputter writes: the compact program
                // name followed by " version=".
                if (fileStart.contains("<" + Program.compactName() + " version=")) {
                    return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
                }
            }
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
    }

    /**
     * Asks the user where to save, offering a ".geneious" filter; returns null when the prompt
     * returns no selection, otherwise the first selected file.
     */
    public static File getGeneiousSaveFile(final String defaultFileName) {
        final List<FileUtils.FileNameFilter> filters = new ArrayList<FileUtils.FileNameFilter>();
        filters.add(new FileUtils.SaveFileNameFilter() {

            public String getDefaultExtension() {
                return ".geneious";
            }
            public String getDescription() {
                return "Geneious (*.geneious)";
            }
            public boolean accept(File file, String suffix) {
                return suffix.endsWith(".geneious");
            }
            
        });
        final FileUtils.UserSelectedFiles geneiousFiles = FileUtils.promptForSaveFile(filters, true, FileUtils.defaultSaveExtension(), defaultFileName, "Select Export Location", null);
        if(geneiousFiles == null) {
            return null;
        }
        return geneiousFiles.getFiles()[0];
    }

}
