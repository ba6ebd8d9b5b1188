/*
 * Keeps a tree of document repositories, one storage directory per repository, with each document
 * saved as its own XML file. A file is named from the escaped URN, a unique suffix, an optional
 * ".U" marker for unread documents, and ".xml". The public constructor builds the root from a data
 * directory, and createChild wires each child to the root's search index and "originalDocuments"
 * repository. Every write goes through a ".new"/".old" rename sequence, and reads and listings
 * recover whatever such a sequence leaves behind. Store, update, remove and move keep the shared
 * search index in step, and config categories are child repositories found from the root.
 */
package com.nordedex.plugins.lucene;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.repository.DefaultRepository;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryDocumentListener;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.geneious.common.GeneiousUtils;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.plugins.local.DirectoryRepositorySearchIndex;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jebl.util.ProgressListener;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListener;

/**
 * An implementation of DefaultRepository that stores AnnotatedDocument
 * Elements in individual xml files, such that each xml file is named after the URN.
 * Repositories are represented using directories.
 */
public class DirectoryRepository extends DefaultRepository {
    /**
     * One index shared by the whole tree: the root creates it in its constructor and each child
     * copies the parent's reference in initChild.
     */
    public DirectoryRepositorySearchIndex searchIndex;
    /**
     * Child "originalDocuments" of the root, which holds the plugin-document XML apart from the
     * document record; every repository in the tree points at the root's instance.
     */
    private DirectoryRepository originalDocumentsRepository;

    /**
     * Lucene view of storage, used for raw exists/delete/open calls, while storage does listing,
     * renaming, copying and subdirectory work.
     */
    private Directory directory;
    /**
     * Last path segment only; getTypeName joins these segments up the parent chain.
     */
    private String repositoryName;
    private ExtendedDirectory storage;
    /**
     * Null only for the root, which is how getTypeName, getName and initChild tell the root apart.
     */
    public DirectoryRepository parent2;
    private DirectoryRepository root;


    /*
     * Entry point. Creation of root repository
     */
    public DirectoryRepository(ExtendedDirectory dataDirectory) throws RepositoryException {
        // The index check runs before createSubdirectory("index") because the check must see
        // whether the index existed before this run; a missing or empty index sets needBuildIndex.
        try {
            ExtendedDirectory indexDirectory;
            boolean needBuildIndex = false;
            if ((indexDirectory = dataDirectory.openSubdirectory("index")) == null || indexDirectory.countFiles(null, null) == 0) {
                needBuildIndex = true;
            }
            ExtendedDirectory repositoryDirectory = dataDirectory.createSubdirectory("data");
            repositoryDirectory.createSubdirectory("projects");
            indexDirectory = dataDirectory.createSubdirectory("index");
            // Built before initChild, because initChild creates "originalDocuments" through
            // createChild, and that child copies this repository's searchIndex.
            searchIndex = new DirectoryRepositorySearchIndex(this, indexDirectory.getDirectory(), dataDirectory);
            initChild(null, repositoryDirectory, "data");
            // Opened only after the tree is wired, so a rebuild can reach the repositories.
            searchIndex.open(needBuildIndex);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public final Repository getRemoteRepository() throws RepositoryException {
        // Lookups go from the root to the "projects" child, so storeDocument checks URN clashes
        // against that subtree whichever repository stores the document.
        return root.resolveRepository("projects", false);
    }

    /**
     * Used only by createChild; the instance has no storage or index until initChild runs.
     */
    private DirectoryRepository() {}

    /**
     * For the root, root is assigned before getOrCreateRepository so that the new
     * "originalDocuments" child can copy parent.root; children inherit root, index and originals
     * repository from the parent.
     */
    private void initChild(DirectoryRepository parent, ExtendedDirectory repositoryData, String repositoryName) throws RepositoryException {
        this.parent2 = parent;
        this.repositoryName = repositoryName;
        directory = repositoryData.getDirectory();
        storage = repositoryData;
        if (parent == null) {
            root = this;
            originalDocumentsRepository = (DirectoryRepository) getOrCreateRepository("originalDocuments");
        } else {
            root = parent.root;
            originalDocumentsRepository = parent.originalDocumentsRepository;
            searchIndex = parent.searchIndex;
        }
        initialize();
    }

    /*
     * Serialisation methods for elements and fields
     */

    private static String xmlToString(Element element) {
        // Pretty-printed text is what writeXmlFile stores and readXmlFile parses back.
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        return outputter.outputString(element);
    }

    /**
     * Removes the main file plus any ".old"/".new" leftovers from an interrupted write under the
     * same key.
     */
    private void deleteFiles(String key) throws IOException {
        deleteFileIfExists(directory, key + ".old");
        deleteFileIfExists(directory, key + ".new");
        deleteFileIfExists(directory, key);
    }

    /** Delete document file and previous document file */
    private void deleteDocumentFiles(String repositoryID) throws IOException {
        // Both the unread (".U.xml") and read (".xml") variants are removed, since the file name
        // depends on the unread flag the document had when it was last written.
        deleteFiles(documentFileName(repositoryID, true));
        deleteFiles(documentFileName(repositoryID, false));
    }

    /**
     * The copy happens only when the main file exists, so a variant that was never written is
     * skipped without error.
     */
    private void transferFile(String key, DirectoryRepository to) throws IOException {
        //make sure there are no left over backup files from interrupted saves
        deleteFileIfExists(directory, key + ".old");
        deleteFileIfExists(directory, key + ".new");
        if (directory.fileExists(key)) {
            storage.copyFileTo(key, to.storage);
        }
    }

    /**
     * Copies both unread-state variants, whichever exist, into the target's storage.
     */
    private void transferDocumentFiles(String repositoryID, DirectoryRepository to) throws IOException {
        transferFile(documentFileName(repositoryID, true), to);
        transferFile(documentFileName(repositoryID, false), to);
    }

    /**
     * Walks this repository's ".xml" files and then each child, depth first, so a whole subtree is
     * handled. full=true removes each document's two index entries and full=false adds them. The
     * ID passed to the index is the file name without extension and unescaped, and the type is
     * this repository's path.
     */
    public final void reindex(boolean full) throws IOException {
        // go through document files rebuilding index for this directory

        String[] files = directory.list();
        for (String xmlFile : files) {
            if (xmlFile.endsWith(".xml")) {
                String repositoryID = urnFromFileName(xmlFile);
                String type = getTypeName();
                if (full) {
                    searchIndex.removeFromIndex(repositoryID, false);
                    searchIndex.removeFromIndex(repositoryID, true);
                } else {
                    searchIndex.addToIndex(null, type, repositoryID, false);
                    searchIndex.addToIndex(null, type, repositoryID, true);
                }
                // Checked after every file, so a cancel stops the walk part way and surfaces as an
                // IOException to the caller.
                if (searchIndex.isCancelled()) {
                    throw new IOException("cancelled");
                }
            }
        }

        // Children run after this directory's own files, each with the same full flag.
        for (DefaultRepository repository : (Collection<DefaultRepository>) getChildRepositories()) {
            DirectoryRepository child = (DirectoryRepository) repository;
            child.reindex(full);
        }
    }

    /** Get a list of fields which can be used for searching.
     * Useful for search GUIs which want you to specify which field to search by */
    @Override
    public final QueryField[] getQueryFields() {
        return searchIndex.getQueryFields();
    }

    /**
     * Listeners register on the shared index, so a listener added through any repository in the
     * tree lands on the same index.
     */
    @Override
    public final void addSimpleListener(SimpleListener simpleListener) {
        searchIndex.addSimpleListener(simpleListener);
    }

    /*
     * File Methods
     */

    private synchronized static boolean deleteFileIfExists(Directory directory, String filename) throws IOException {
        // Static synchronized, so every instance in the tree locks on the class, and deletes and
        // renames never run concurrently. Returns whether a file was actually removed.
        if (directory.fileExists(filename)) {
            directory.deleteFile(filename);
            return true;
        }
        return false;
    }

    /**
     * Shares the class lock with deleteFileIfExists, so the rename steps of the backup sequence do
     * not interleave across repositories.
     */
    private synchronized static void renameFile(ExtendedDirectory directory, String fromFilename, String toFilename) throws
            IOException {
        directory.renameFile(fromFilename, toFilename);
    }

    /**
     * Decodes one to three bytes per char, the format IndexOutput.writeChars produces in
     * writeXmlFile. The variable i counts chars written and n counts bytes consumed, and the loop
     * stops when either limit is reached. For example, bytes 0xC3 0xA9 take the two-byte branch:
     * (0x03 << 6) | 0x29 = 0xE9, one char for two bytes.
     */
    private static int readChars(IndexInput input, char[] buffer, int start, int length) throws IOException {
        final int end = start + length;
        int i = start;
        int n = 0;
        while (i < end) {
            if (n >= length) {
                break;
            }

            byte b = input.readByte();
            n++;

            // High bit clear: a one-byte char such as 0x41, which gives 'A'.
            if ((b & 0x80) == 0)			// 0xxxxxxx
            {
                buffer[i++] = (char) (b & 0x7f);
            } else if ((b & 0xe0) != 0xe0) {
                n++;
                buffer[i++] = (char) (((b & 0x1f) << 6)
                        | (input.readByte() & 0x3f));
            } else					// 1110 xxxx	10xx xxxx	10xx xxxx
            {
                n += 2;
                buffer[i++] = (char) (((b & 0x0f) << 12)
                        | ((input.readByte() & 0x3f) << 6)
                        | (input.readByte() & 0x3f));
            }
        }

        // Index just past the last decoded char, which equals the char count when start is 0.
        return i;
    }

    /**
     * The buffer is sized to the byte length, an upper bound on the char count because each char
     * takes at least one byte. An empty file yields "".
     */
    private static String readString(IndexInput input) throws IOException {
        char[] buffer = new char[(int) input.length()];
        int length = readChars(input, buffer, 0, buffer.length);
        return new String(buffer, 0, length);
    }

    /**
     * Reads from this repository's own storage; repositoryID is the full file name, extension
     * included.
     */
    private synchronized Element loadDocumentXml(String repositoryID) throws IOException, JDOMException {
        return readXmlFile(storage, repositoryID);
    }

    /**
     * A single parser with validation off, shared by every instance; readXmlFile parses under a
     * lock on it, so only one parse runs at a time.
     */
    private static final SAXBuilder xmlBuilder = new SAXBuilder("com.bluecast.xml.Piccolo", false);

    /**
     * A leftover ".new" means a write stopped before its final rename, so it is discarded. A
     * leftover ".old" is renamed back over the key, which restores the previous content even when
     * the new file had already been renamed in but the ".old" was not yet deleted.
     */
    public static Element readXmlFile(ExtendedDirectory xmlDirectory, String repositoryID) throws IOException, JDOMException {
        String newKey = repositoryID + ".new";
        String oldKey = repositoryID + ".old";
        Directory xmlDir = xmlDirectory.getDirectory();
        //clean up in case we got interrupted last time
        deleteFileIfExists(xmlDir, newKey);
        if (xmlDir.fileExists(oldKey)) {
            deleteFileIfExists(xmlDir, repositoryID);
            renameFile(xmlDirectory, oldKey, repositoryID);
        }

        IndexInput input = xmlDir.openInput(repositoryID);
        String xml = readString(input);
        input.close();
        // An empty file gives a warning and a null result instead of a parse error; findDocument
        // then tries the children.
        if (xml.length() == 0) {
            Logs.logWarning("failed to read contents of file " + repositoryID);
            return null;
        }
        Logs.logFineSilently("creating string reader for content, size=" + xml.length());
        StringReader src = new StringReader(xml);
        Document document;
        synchronized (xmlBuilder) {
            document = xmlBuilder.build(src);
        }

        if (document == null) {
            return null;
        }
        return document.getRootElement();
    }

    /**
     * The opposite unread variant is passed as must-not-exist, so flipping the flag leaves one
     * file. For example, a read document "abc.xml" rewritten as unread goes to "abc.U.xml", while
     * "abc.xml" is renamed to "abc.U.xml.old" and then deleted.
     */
    private void writeDocumentXml(String repositoryID, Element xmlElement, boolean unread) throws IOException {
        String fileName = documentFileName(repositoryID, unread);
        String mustNotExistName = documentFileName(repositoryID, !unread);
        writeXmlFile(xmlElement, storage, fileName, mustNotExistName);
    }

    /**
     * Write order: the content goes to key.new, the current file (or the must-not-exist file)
     * moves to key.old, key.new is renamed to key, and key.old is deleted. A crash at any step
     * leaves files that readXmlFile and listDocumentFiles can restore from.
     */
    public static void writeXmlFile(Element xmlElement, ExtendedDirectory xmlDirectory, String key, String keyThatMustNotExist)
            throws IOException {
        String oldKey = key + ".old";
        String newKey = key + ".new";
        // write the content to a .new file first
        Directory xmlDir = xmlDirectory.getDirectory();
        // A stale ".old" is cleared first so that the later rename into key.old has a free target.
        deleteFileIfExists(xmlDir, oldKey);
        IndexOutput output = xmlDir.createOutput(newKey);
        String xml = xmlToString(xmlElement);
        output.writeChars(xml, 0, xml.length());
        output.close();
        // move the existing file aside as .old, then rename the new file into place
        if (xmlDir.fileExists(key)) {
            renameFile(xmlDirectory, key, oldKey);
        } else if (keyThatMustNotExist != null && xmlDir.fileExists(keyThatMustNotExist)) {
            renameFile(xmlDirectory, keyThatMustNotExist, oldKey);
        }
        renameFile(xmlDirectory, newKey, key);
        // Until this delete, key.old is the recovery copy; readers treat its presence as an
        // unfinished write.
        deleteFileIfExists(xmlDir, oldKey);
    }

    /**
     * Shared by all instances and guarded by the class lock through nextUniqueSuffix.
     */
    private static long uniqueCounter = 0;

    /**
     * Clock millis plus counter: with the clock at 12345 and the counter at 5, the result is
     * "12345.5" and the counter becomes 6, so calls within the same millisecond still differ.
     */
    private synchronized static String nextUniqueSuffix() {
        String result = "" + System.currentTimeMillis() + "." + uniqueCounter;
        uniqueCounter++;
        return result;
    }

    /**
     * The ID is prefix + "." + suffix, for example "abc" becomes "abc.12345.5", stored as the
     * escaped name plus ".U.xml" or ".xml". Size always grows by one, while count grows only for
     * unread saves, matching fetchDocumentCount's ".U.xml" rule.
     */
    private synchronized String saveDocumentXml(Element xmlElement, String prefix, boolean unread) throws RepositoryException {
        try {
            String repositoryID = prefix + "." + nextUniqueSuffix();
            writeDocumentXml(repositoryID, xmlElement, unread);
            adjustDocumentSize(1);
            if (unread) {
                adjustDocumentCount(1);
            }
            return repositoryID;
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public final void afterAddDocuments() throws RepositoryException {
        // Each save writes its file at once, so no buffered work remains here and this only logs.
        Logs.logFineSilently("flush");
    }

    /**
     * Besides the log, listeners of this repository are notified of a change.
     */
    public final void flushChanges() throws RepositoryException {
        afterAddDocuments();
        notifyChange(this, false);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        Logs.logFineSilently("finalize");
        afterAddDocuments();
    }

    /*
     * Document Operations
     */

    /** Move Document to another location in the repository tree - repository must be one obtained by calling resolveRepository locally.  */
    public final synchronized void moveDocument(AnnotatedDocument document, Repository repository) throws RepositoryException {
        // The target must be a DirectoryRepository. Files are copied first, then this repository
        // drops its counts and index entries without deleting files, and the target stores the
        // document with its existing repository ID. adjustDepth is paired in finally so the depth
        // is restored on every exit.
        try {
            LocalRepository.adjustDepth(true);
            checkNotRebuilding();
            DirectoryRepository dr = (DirectoryRepository) repository;
            String repositoryID = document.getRepositoryID();
            // A null ID means the document was never stored, so there are no files to move.
            if (repositoryID == null) {
                throw new RepositoryException("document to be moved is not in repository");
            }
            try {
                transferDocumentFiles(repositoryID, dr);
                removeDocumentRecord(document, false);
                dr.storeDocument(document, true, false);
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
        } finally {
            LocalRepository.adjustDepth(false);
        }
    }

    /**
     * Public stores always take the new-file path, which may give the document a fresh URN.
     */
    public final synchronized AnnotatedDocument storeDocument(AnnotatedDocument document, boolean doLocateIfAny) throws RepositoryException {
        return storeDocument(document, doLocateIfAny, true);
    }

    /**
     * With useUniqueURN, new files are written under fresh unique IDs. Without it, which only
     * moveDocument uses, the files already exist under the document's ID, so only counts and index
     * change. Both paths index, notify and inform listeners the same way.
     */
    private synchronized AnnotatedDocument storeDocument(AnnotatedDocument document, boolean doLocateIfAny, boolean useUniqueURN) throws
            RepositoryException {
        try {
            LocalRepository.adjustDepth(true);
            checkNotRebuilding();
            final String repositoryID;
            if (useUniqueURN) {
                // The plugin XML is captured only when no original is stored yet, and before any
                // URN change, so it is saved once for a new document.
                Element xml = document.getOriginalDocumentRepositoryID() == null ? document.getPluginDocumentXml(ProgressListener.EMPTY) : null;
                String xmlReposID = document.getOriginalDocumentRepositoryID();
                URN docURN = document.getURN();
                // A clash anywhere under "projects" makes the stored copy a clone with a unique
                // URN, leaving the caller's object unchanged.
                if (getRemoteRepository().hasDocument(docURN)) {
                    document = document.clone();
                    document.setToUniqueURN();
                }

                final String fileName = document.getURNAsText();
                // The original XML is saved first and its ID set on the document, so
                // document.toElement carries the reference that loadDocument later reads back.
                if (xmlReposID == null && xml != null) {
                    String originalElementFileName = fileName;
                    document.setOriginalDocumentRepositoryID(originalDocumentsRepository.saveDocumentXml(xml, originalElementFileName, false));
                }
                repositoryID = saveDocumentXml(document.toElement(false), fileName, document.isUnread());
            } else {
                repositoryID = document.getRepositoryID();
                adjustDocumentSize(1);
                if (document.isUnread()) {
                    adjustDocumentCount(1);
                }
            }
            // Indexed once per flag value, the same pair that removeDocumentRecord and reindex
            // clear.
            searchIndex.addToIndex(document, getTypeName(), repositoryID, false);
            searchIndex.addToIndex(document, getTypeName(), repositoryID, true);
            // This only triggers afterAddDocuments, which just logs.
            if (doLocateIfAny) {
                afterAddDocuments();
            }
            notifyChange(this, false);
            // On the new-file path, each listener gets its own clone with the repository ID set.
            for (RepositoryDocumentListener drl : (Iterable<RepositoryDocumentListener>) documentListeners) {
                AnnotatedDocument addedDocument = document;
                if (useUniqueURN) {
                    addedDocument = document.clone();
                    addedDocument.setRepositoryID(repositoryID);
                }
                drl.documentAdded(addedDocument);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        } finally {
            LocalRepository.adjustDepth(false);
        }
        return document;
    }

    /** Does this repository or any of its children contain a document with the given urn? */
    private synchronized boolean hasDocument(String urnString) throws RepositoryException {
        String fileName = Utils.escapeFileNameChars(urnString);
        String[] files = storage.listFiles(fileName + ".", ".xml");
        switch (files.length) {
            case 0: {
                for (DefaultRepository repository : (Collection<DefaultRepository>) getChildRepositories()) {
                    DirectoryRepository directoryRepository = (DirectoryRepository) repository;
                    if (directoryRepository.hasDocument(urnString)) {
                        return true;
                    }
                }
                return false;
            }
            case 1: {
                return true;
            }
            default: {
                throw new RepositoryException("duplicate documents with same URN for " + urnString);
            }
        }
    }

    @Override
    public final boolean hasDocument(URN docURN) throws RepositoryException {
        // A null URN answers false without touching storage.
        return docURN != null && hasDocument(docURN.toString());
    }


    /**
     * Storage's names; getAdditionalNames reads these from the root as config category names.
     */
    public final synchronized String[] getChildNames() throws RepositoryException {
        return storage.listNames();
    }

    @Override
    public final DefaultRepository createChild(String childName, boolean create) throws RepositoryException {
        try {
            ExtendedDirectory childDirectory;
            if ((childDirectory = create ? storage.createSubdirectory(childName) : storage.openSubdirectory(childName)) == null) {
                if (create) {
                    throw new RepositoryException("failed to create " + childName);
                } else {
                    return null;
                }
            }
            DirectoryRepository child = new DirectoryRepository();
            child.initChild(this, childDirectory, childName);
            return child;
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public final int fetchDocumentCount() throws RepositoryException {
        return storage.countFiles(null, ".U.xml");
    }

    @Override
    public final int fetchDocumentSize() throws RepositoryException {
        // Every ".xml" file, read or unread: the same two files give 2.
        int result = storage.countFiles(null, ".xml");
        return result;
    }

    /**
     * Slash-joined path from the root, for example "data/projects/x"; this is the type under which
     * the index stores entries.
     */
    public final String getTypeName() {
        return parent2 == null ? repositoryName : parent2.getTypeName() + "/" + repositoryName;
    }

    /**
     * The root shows "data", each direct child of the root shows "Local", and deeper repositories
     * show their own directory name.
     */
    public final String getName() {
        return parent2 != null && parent2.getParentRepository() == null ? "Local" : repositoryName;
    }

    public final Repository getParentRepository() {
        return parent2;
    }

    /**
     * Look for a document in repository OR ITS CHILDREN which matches the specified urn and return it.
     * If no such document exists, null is returned.
     */
    public final synchronized AnnotatedDocument findDocument(String urnString) throws RepositoryException {
        String fileName = Utils.escapeFileNameChars(urnString);
        String[] files = storage.listFiles(fileName + ".", ".xml");
        if (files.length > 1) {
            throw new RepositoryException("duplicate documents with same URN for " + urnString);
        }
        if (files.length == 1) {
            // The file name, extension included, serves as the repository ID that loadDocument
            // reads.
            AnnotatedDocument adoc = loadDocument(files[0]);
            if (adoc != null) {
                return adoc;
            }
        }
        for (DefaultRepository repository : (Collection<DefaultRepository>) getChildRepositories()) {
            DirectoryRepository child = (DirectoryRepository) repository;
            AnnotatedDocument document;
            if ((document = child.findDocument(urnString)) != null) {
                return document;
            }
        }
        return null;
    }

    /*
    * Load document using specified URN
    */
    public final synchronized AnnotatedDocument getDocument(URN urn) throws RepositoryException {
        return findDocument(urn.toString());
    }

    public final LiveDocumentList getDocumentList() {
        return new DirectoryDocumentList(this);
    }

    public final LiveDocumentList searchDocuments(Query query) {
        return new DirectoryDocumentList(this, query);
    }

    @Override
    public final void moveRepository(DefaultRepository srcRepository, String newCategory) throws RepositoryException {
        DirectoryRepository src = (DirectoryRepository) srcRepository;

        // we need to remove all index data associated with the old repositories.
        try {
            src.reindex(true);
            storage.moveSubdirectory(srcRepository.getName(), newCategory);
            DirectoryRepository destRepository = (DirectoryRepository) getExistingRepository(newCategory);
            destRepository.reindex(false);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public final synchronized void deleteRepositoryData(String repositoryName) throws RepositoryException {
        try {
            storage.deleteSubdirectory(repositoryName);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Removes and re-adds only the flag-true index entry. The rewrite uses the current unread
     * state, and writeDocumentXml clears the other variant. The count is recomputed from files
     * because the previous unread state is not known here. The result is always true unless an
     * exception is thrown.
     */
    public final synchronized boolean updateDocument(AnnotatedDocument document) throws RepositoryException {
        String repositoryID = document.getRepositoryID();
        Logs.logFineSilently("update document(" + repositoryID + ")," + document.isUnread());
        try {
            String typeName = getTypeName();
            searchIndex.removeFromIndex(repositoryID, true);
            writeDocumentXml(repositoryID, document.toElement(false), document.isUnread());
            searchIndex.addToIndex(document, typeName, repositoryID, true);
            for (RepositoryDocumentListener drl : (Iterable<RepositoryDocumentListener>) documentListeners) {
                drl.documentRemoved(document);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        refreshDocumentCount();
        return true;
    }

    /**
     * The rebuilding flag lives on the shared index, so a rebuild blocks writes across the whole
     * tree.
     */
    private void checkNotRebuilding() throws RepositoryException {
        if (searchIndex.rebuilding) {
            throw new RepositoryException("can't change documents while rebuilding index");
        }
    }

    public final synchronized boolean removeDocument(AnnotatedDocument document) throws RepositoryException {
        return removeDocumentRecord(document, true);
    }

    /**
     * forReal=false, used by moveDocument, leaves files on disk and only updates counts, index and
     * listeners. The count change uses the document's current unread flag.
     */
    private synchronized boolean removeDocumentRecord(AnnotatedDocument document, boolean forReal) throws RepositoryException {
        Logs.logFineSilently("remove document");
        checkNotRebuilding();
        try {
            if (forReal) {
                deleteDocumentFiles(document.getRepositoryID());
            }
            if (document.isUnread()) {
                adjustDocumentCount(-1);
            }
            adjustDocumentSize(-1);
            searchIndex.removeFromIndex(document.getRepositoryID(), false);
            searchIndex.removeFromIndex(document.getRepositoryID(), true);
            notifyChange(this, false);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        return true;
    }

    /**
     * Every file listed in storage is deleted, backups included. Size and count are then
     * recomputed from what remains rather than adjusted.
     */
    public final synchronized void clearDocuments() throws RepositoryException {
        checkNotRebuilding();
        try {
            for (String key : storage.listFiles(null, null)) {
                directory.deleteFile(key);
            }
            refreshDocumentSize();
            refreshDocumentCount();
            notifyChange(this, false);
            for (RepositoryDocumentListener drl : (Iterable<RepositoryDocumentListener>) documentListeners) {
                drl.documentsChanged();
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
    /*
     * Configuration Management Methods
     */

    public final synchronized Element findElement(String value) {
        try {
            return getConfigElement("originalDocuments", value);
        } catch (RepositoryException e) {
            GeneiousUtils.reportError("Failed to load original document", e);
            return null;
        }
    }

    @Override
    public final synchronized String[] getOptionValues(String category) throws RepositoryException {
        // listDocumentFiles also repairs interrupted writes before listing. Each name loses its
        // extension and is unescaped, so "abc.12345.5.xml" gives "abc.12345.5".
        try {
            String[] results = getChildRepository2(category).listDocumentFiles(".xml", null);
            for (int i = 0; i < results.length; i++) {
                results[i] = urnFromFileName(results[i]);
            }
            return results;

        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public final synchronized Element getConfigElement(String category, String valueID) throws RepositoryException {
        // Config values are always read from the read-variant name, valueID plus ".xml".
        String repositoryID = documentFileName(valueID, false);
        try {
            return getChildRepository2(category).loadDocumentXml(repositoryID);
        } catch (IOException e) {
            throw new RepositoryException(e);
        } catch (JDOMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Always resolved from the root, creating the category if it is absent, so every repository in
     * the tree sees the same config children.
     */
    private DirectoryRepository getChildRepository2(String category) throws
            RepositoryException {
        DirectoryRepository result = (DirectoryRepository) root.getExistingRepository(category);
        if (result != null) {
            return result;
        }
        return (DirectoryRepository) root.getOrCreateRepository(category);
    }

    @Override
    public final synchronized void storeConfigElement(String category, String repositoryID, Element xmlElement) throws RepositoryException {
        try {
            getChildRepository2(category).writeDocumentXml(repositoryID, xmlElement, false);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public final synchronized String resolveConfigValue(String category, Element xmlElement) throws RepositoryException {
        return getChildRepository2(category).saveDocumentXml(xmlElement, "", false);
    }

    @Override
    public final synchronized void setConfigValue(String category, String repositoryID) throws RepositoryException {
        try {
            getChildRepository2(category).deleteDocumentFiles(repositoryID);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Saves the XML into "originalDocuments" under a fresh empty-prefix ID and returns that ID.
     */
    public final synchronized String getDisplayName(Element xml) throws RepositoryException {
        return originalDocumentsRepository.saveDocumentXml(xml, "", false);
    }

    /** array of names of additional config categories to show */
    @Override
    public final String[] getAdditionalNames() throws RepositoryException {
        // Root children minus the two built-in ones: ["projects", "originalDocuments", "prefs"]
        // gives ["prefs"].
        List<String> categories = new ArrayList<String>();
        for (String subCategory : root.getChildNames()) {
            if (!subCategory.equals("originalDocuments") && !subCategory.equals("projects")) {
                categories.add(subCategory);
            }
        }
        return categories.toArray(new String[0]);
    }

    /*
     * Naming Conventions
     */

    private static String urnFromFileName(String fileName) {
        if (fileName.endsWith(".U.xml")) {
            fileName = fileName.substring(0, fileName.length() - 6);
        } else if (fileName.endsWith(".xml")) {
            fileName = fileName.substring(0, fileName.length() - 4);
        }
        return Utils.unescapeFileNameChars(fileName);
    }

    /**
     * Reverse of urnFromFileName: "abc" with unread gives the escaped name plus ".U.xml".
     */
    private static String documentFileName(String urnString, boolean unread) {
        String fileName = Utils.escapeFileNameChars(urnString);
        if (unread) {
            fileName += ".U";
        }
        fileName += ".xml";
        return fileName;
    }

    /**
     * Reads the file named by repositoryID and rebuilds the document. When an original-document ID
     * is recorded, the plugin XML is fetched through findElement. The document's repository ID
     * becomes the file name without extension, unescaped. A URN that does not match the file name
     * is replaced by that ID, and the corrected or version-changed document is rewritten through
     * updateDocument. Any failure prints a trace and returns null.
     */
    public final synchronized AnnotatedDocument loadDocument(String repositoryID) {
        try {
            Element xmlElement = loadDocumentXml(repositoryID);
            if (xmlElement == null) {
                return null;
            }
            // The plugin document's XML, stored apart in originalDocuments, is read when first needed.
            final String originalID = xmlElement.getAttributeValue(AnnotatedDocumentImplementation.TAG_ORIGINAL_DOCUMENT_REPOSITORY_ID);
            AnnotatedDocument document = originalID == null ? DocumentSerializer.convertDocumentFromXML(xmlElement) : DocumentSerializer.convertDocumentFromXML(xmlElement, new ElementProvider() {
                public Element getElement(ProgressListener progressListener) {
                    return findElement(originalID);
                }
            }, null);
            if (document == null) {
                return null;
            }
            String fullRepositoryID = urnFromFileName(repositoryID);
            document.setRepositoryID(fullRepositoryID);

            // fix documents from an earlier version whose urn doesn't match their file name
            boolean documentUpdated = false;
            
            String urnString = document.getURNAsText();
            String urnStringForFile = Utils.escapeFileNameChars(urnString);
            // The check is a prefix test on the escaped URN, because the file name carries a
            // unique suffix after it.
            if (!repositoryID.startsWith(urnStringForFile)) {
                Logs.logWarning("Correcting bug in previous version of Geneious.");
                Logs.logWarning("document URN =" + urnString + " but filename is " + repositoryID);
                Logs.logWarning("Reassigning URN to be =" + fullRepositoryID);
                try {
                    document.setURN(new URN(fullRepositoryID));
                    documentUpdated = true;
                } catch (MalformedURNException e) {
                    assert (false) : e.getMessage();
                }
            }

            // Rewritten in place under its repository ID, which also refreshes its index entry and
            // the unread count.
            if (documentUpdated || document.hasVersionChanged()) {
                updateDocument(document);
            }

            return document;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (RepositoryException e) {
            e.printStackTrace();
        } catch (XMLSerializationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Repairs interrupted writes while listing. Names ending in extension plus ".new" are deleted.
     * A name ending in extension plus ".old" loses ".old"; both unread variants of its ID are
     * deleted, the backup is renamed back, and the restored name is listed. Plain matches are
     * listed unless they were just deleted. For example, "abc.U.xml.old" deletes "abc.U.xml" and
     * "abc.xml", then restores "abc.U.xml".
     */
    public final synchronized String[] listDocumentFiles(String extension, RepositoryDocumentListener listener) throws IOException {
        List<String> result = new ArrayList<String>();

        String[] files = storage.listFiles(null, null);
        if (listener != null) {
            addDocumentListener(listener);
        }
        // check to see if any .old files left from changes we were in the middle of when shutdown
        List<String> didOldFile = new ArrayList<String>();
        String suffix = extension + ".old";
        String newExt = extension + ".new";
        for (String file : files) {
            if (file.endsWith(newExt)) {
                deleteFileIfExists(directory, file);

            } else if (file.endsWith(suffix)) {
                // Four chars is the length of ".old", so this leaves the name the backup
                // protected.
                file = file.substring(0, file.length() - 4);
                String repositoryID = urnFromFileName(file);
                String oldFile1 = documentFileName(repositoryID, true);
                String oldFile2 = documentFileName(repositoryID, false);
                didOldFile.add(oldFile1);
                didOldFile.add(oldFile2);
                deleteFileIfExists(directory, oldFile1);
                deleteFileIfExists(directory, oldFile2);
                renameFile(storage, file + ".old", file);
                result.add(file);
            } else if (file.endsWith(extension)) {
                // Skips names already removed in favour of a restored backup, so they are not
                // listed twice.
                if (!didOldFile.contains(file)) {
                    result.add(file);
                }
            }
        }
        return result.toArray(new String[0]);
    }

    @Override
    public final synchronized boolean isEnabled() {
        return searchIndex.isEnabled();
    }

    @Override
    public final synchronized void refresh() {
        searchIndex.refresh();
    }
}
