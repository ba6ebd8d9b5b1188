/*
 * Writes documents or whole folder trees from a repository into one XML tree whose root is named
 * by the program's internal name, and reads such files back into a repository. Export walks
 * folders recursively. For each document it emits a "document" element, and it emits an
 * "originalDocument" wrapper once per distinct original, keyed by a numeric id. An id map shared
 * across the walk points later documents at a wrapper already written. Import parses every file
 * and pools the root children of valid files. It then handles them in order: wrapper ids are
 * mapped to new display names, references are rewritten, and documents are saved. A true return
 * from a progress frame's setProgress halts the work.
 */
package com.nordedex.plugins.local;

import com.nordedex.components.ProgressFrame;
import com.nordedex.core.agents.AgentStore;
import com.nordedex.core.annotations.AnnotationStorage;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.Utilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class LocalDatabaseExporterImporter {
    /**
     * Counter shared by every export in this JVM: each newly written original document takes its
     * current value as its file id and then increments it, and nothing here resets it between
     * files.
     */
    public static long nextDocumentId = 0;

    static {
        // Hands the database file description and its extension to Utilities once, when the class
        // is loaded.
        Utilities.fileTypeDescriptionWithExtensions(Program.getProgramName() + " database files", new String[]{".geneious"});
    }

    /**
     * Appends one document to folderRoot, preceded by an originalDocument wrapper when that
     * original has not been written yet in this export. idMap maps a source repository id to the
     * id used in the file; a hit reuses that id and skips the data, a miss takes nextDocumentId.
     * Example: two documents sharing original id "X" with the counter at 5 give one wrapper with
     * id 5 and two documents tagged 5, leaving the counter at 6.
     */
    private static void addDocumentElement(Element folderRoot, AnnotatedDocument document, String folderPath, Map idMap) {
        Element documentElement = document.toElement(false);
        // Import recognizes document entries only by the element name "document".
        documentElement.setName("document");
        // A null path, as passed by exportDocuments, leaves out the collection attribute, so
        // import saves the document straight into the target folder.
        if(folderPath != null) {
            documentElement.setAttribute("collection", folderPath);
        }
        String originalDocumentId = document.getOriginalDocumentRepositoryID();
        boolean includeData = true;
        String documentRepositoryId;
        if(originalDocumentId != null && idMap.containsKey(originalDocumentId)) {
            documentRepositoryId = (String)idMap.get(originalDocumentId);
            includeData = false;
        }
        else {
            // A document with no original id always gets a fresh id and its own wrapper, because
            // null is never stored as a key in idMap.
            documentRepositoryId = ""+nextDocumentId;
            nextDocumentId++;
        }
        document.addOriginalDocumentTag(documentElement, documentRepositoryId);
        if(originalDocumentId == null || includeData) {
            Element originalDocumentWrapper = new Element("originalDocument");
            originalDocumentWrapper.setAttribute("id", documentRepositoryId);
            Element originalDocumentElement = document.getOriginalDocument();
            // JDOM will not add an element that already has a parent, so a copy is attached
            // instead of the document's own element.
            Element clonedOriginalDocument = (Element)originalDocumentElement.clone();
            originalDocumentWrapper.addContent(clonedOriginalDocument);
            folderRoot.addContent(originalDocumentWrapper);
            if(originalDocumentId != null) {
                idMap.put(originalDocumentId, documentRepositoryId);
            }
        }
        // The wrapper goes in before the document because import walks children in order and must
        // have recorded the wrapper's id when it reaches this element.
        folderRoot.addContent(documentElement);
    }

    /**
     * Appends every document of folder to root, then recurses into each child, building
     * slash-separated collection paths. progressValue is a one-element array so the count carries
     * across recursive calls; progressEnd is the divisor. Returns false when setProgress returns
     * true, after setting progressValue[0] to -1 so the caller can tell a stop from a failure. It
     * also returns false when listing the children throws RepositoryException.
     */
    public static boolean exportFolder(Element root, String path, Repository folder, Map idMap, ProgressFrame progress,
                                       int progressEnd, int[] progressValue) {
        boolean success = true;
        Logs.logFineSilently("exporting repository "+path + " for ");
        LiveDocumentList documentList = folder.getDocumentList();
        documentList.populateList();
        Logs.logFineSilently("found "+documentList.size());
        Iterator iterator = documentList.iterator();
        while(iterator.hasNext()) {
            // Checked before each item; a true result unwinds the whole recursion, not just this
            // folder.
            if(progress.setProgress(progressValue[0]/(double)progressEnd)) {
                progressValue[0] = -1;
                return false;
            }
            progressValue[0]++;
            Object next = iterator.next();
            // Entries that are not AnnotatedDocument still advance the progress count but are not
            // written.
            if(next instanceof AnnotatedDocument) {
                addDocumentElement(root, (AnnotatedDocument)next, path, idMap);
            }
        }
        try {
            String[] folderNames = folder.getChildNames();
            for(String childName : folderNames) {
                Repository currentFolder = folder.findChildRepository(childName);
                if(currentFolder != null) {
                    // With the root path "" a child becomes "Name" and a grandchild "Name/Child",
                    // so no leading slash appears.
                    String childPath = path;
                    if(path.length() > 0) {
                        childPath += "/";
                    }
                    childPath += childName;
                    // A false from any child also skips that child's remaining siblings.
                    if(!exportFolder(root, childPath, currentFolder, idMap, progress, progressEnd, progressValue)) {
                        return false;
                    }
                }
            }            
        } catch (RepositoryException e) {
            return false;
        }

        return success;
    }
    
    /**
     * Copies the default repository's configuration: one element per additional name, holding
     * clones of the config element for each of its option values. If any call throws
     * RepositoryException, only a warning is queued and specialRepositories is never attached, so
     * the file is written without it.
     */
    private static void addSpecialRepositories(Element root) {
        Repository localRepository = LocalRepository.getDefaultRepository();
        Element specialRepositories = new Element("specialRepositories");
        try {
            String[] otherRepositoryNames = localRepository.getAdditionalNames();
            for(String name : otherRepositoryNames) {
                Element repositoryElement = new Element(name);
                specialRepositories.addContent(repositoryElement);
                String[] values = localRepository.getOptionValues(name);
                for(String valueName : values) {
                    Element value = localRepository.getConfigElement(name, valueName);
                    repositoryElement.addContent((Element)value.clone());
                }
            }
            root.addContent(specialRepositories);
        } catch (RepositoryException e) {
            Messages.warnLater("Failed to save entire repository");
            return;
        }
    }

    /**
     * Serializes one folder or, when folder is null, the whole local repository plus special
     * repositories into file as pretty-printed XML. progressEnd adds NUM_BETWEEN_UPDATE to
     * getDocumentSize(true), so the last check stays below 1.0. For example, with 9 entries the
     * final setProgress call reports 8/10.
     */
    private static void exportToFile(File file, Repository folder) {
        Element root = new Element(Program.getInternalName());
        root.setAttribute("version", Program.getVersion());
        boolean allRepositories = false;
        if(folder == null) {
            folder = LocalRepository.getLocalRepository();
            allRepositories = true;
        }
        Map idMap = new HashMap();
        String progressString = allRepositories ? "Exporting all local documents" : "Exporting folder";
        ProgressFrame progress = new ProgressFrame(progressString, progressString, 1000);
        final int NUM_BETWEEN_UPDATE = 1;
        int progressEnd = folder.getDocumentSize(true)+NUM_BETWEEN_UPDATE;
        int[] progressIndex = new int[] {0};
        // The full export uses "" as the root path so top-level documents carry no collection
        // attribute. A folder export starts from the folder's own name, so import places documents
        // under a child of that name.
        boolean success = exportFolder(root, allRepositories ? "" : folder.getName(), folder, idMap, progress, progressEnd, progressIndex);
        // A negative counter means exportFolder stopped at setProgress, which gets no warning. Any
        // other failure is warned about, but the partial tree is still written below.
        if(!success && progressIndex[0] >= 0) {
            String error = allRepositories ? "all local documents" : "folders";
            Messages.warnLater("Failed to save "+error);
        }
        // After a stop, the file is not opened and nothing is written.
        if(progressIndex[0] < 0) {
            return;
        }

        if(allRepositories) {
            addSpecialRepositories(root);
        }

        Document document = new Document();
        document.setRootElement(root);
        XMLOutputter outputter = new XMLOutputter();
        Format format = Format.getPrettyFormat();
        try {
            // FileOutputStream replaces any existing contents of the file.
            FileOutputStream stream = new FileOutputStream(file);
            outputter.setFormat(format);
            outputter.output(document, stream);
            stream.close();
        } catch (IOException e) {
            Messages.warnLater("Error writing to file: "+e.getMessage());
        }
        progress.close();
    }

    public static void exportLocalDocuments(File destination) {
        // A null folder selects the whole-local-repository mode, which also writes the special
        // repositories.
        exportToFile(destination, null);
    }

    public static void exportRepository(File destination, Repository repository) {
        // Exports this folder and its subfolders, without the special repositories.
        exportToFile(destination, repository);
    }


    /**
     * Writes a flat list of documents without collection attributes, sharing one idMap so
     * documents with the same original share one wrapper. Every entry is cast to
     * AnnotatedDocument, so the list must hold only those. An empty list produces a file holding
     * just the versioned root. When setProgress returns true, the method returns before writing
     * anything.
     */
    public static void exportDocuments(File destination, List documents) {
        Element root = new Element(Program.getInternalName());
        root.setAttribute("version", Program.getVersion());
        Map idMap = new HashMap();
        final String progressMessage = "Exporting documents";
        ProgressFrame progress = new ProgressFrame(progressMessage, progressMessage, 1000);
        int i = 0;
        for (Object document : documents) {
            if (progress.setProgress(i / (double) documents.size())) {
                return;
            }
            addDocumentElement(root, (AnnotatedDocument) document, null, idMap);
            i++;
        }

        Document document = new Document();
        document.setRootElement(root);
        XMLOutputter outputter = new XMLOutputter();
        Format format = Format.getPrettyFormat();
        try {
            FileOutputStream stream = new FileOutputStream(destination);
            outputter.setFormat(format);
            outputter.output(document, stream);
            stream.close();
        } catch (IOException e) {
            Messages.warnLater("Error writing to file: "+e.getMessage());
        }
        progress.close();
    }



    public static boolean importFileToLocal(java.io.File file, boolean ignoreExisting) {
        // The boolean passes through from importFiles: false when the user declines or every file
        // is invalid and the warning returns false.
        return importFile(file, LocalRepository.getLocalRepository(), ignoreExisting);
    }
    
    /**
     * Applies one configuration group. The element's name picks the target: children of
     * "annotationDefinitions" become annotation definitions, and any other name has each child
     * resolved as a config value of the default repository. Non-element children such as text are
     * skipped.
     */
    public static void importElement(Element referencingElement) throws RepositoryException {
        Repository localRepository = LocalRepository.getDefaultRepository();
        String repositoryName = referencingElement.getName();
        for(Object child : referencingElement.getChildren()) {
            if(!(child instanceof Element)) {
                continue;
            }
            Element value = (Element)child;

            if (repositoryName.equals("annotationDefinitions")) {
                AnnotationStorage.addDefinitionFromXML(value);
            } else {
                localRepository.resolveConfigValue(repositoryName, value);
            }
        }
    }

    /**
     * Handles pooled root children in order. Wrappers record their old id against the display name
     * the target folder gives their content, configuration groups are applied, and document
     * elements are rebuilt and saved. Creation failures are counted, while a RepositoryException
     * abandons the remaining elements. The code after the try runs in every case, resetting
     * annotation storage and loading new agents.
     */
    private static void importDocumentElements(List elements, Repository targetFolder, List importedDocuments, boolean ignoreExisting) {
        Map docRepIdToCurrentId = new HashMap();
        ProgressFrame progress = new ProgressFrame("Importing documents", "Importing documents", 1000);
        // A null target means the local repository.
        if(targetFolder == null) {
            targetFolder = LocalRepository.getLocalRepository();
        }
        try {
            long progressMax = elements.size(), progressCount = 0;
            int count = 0;
            Exception documentCreateError = null;
            for (Object object : elements) {
                // A true result ends the loop early; documents already saved stay saved.
                if (progress.setProgress(progressCount / (double) progressMax)) {
                    break;
                }
                progressCount++;
                Logs.logFineSilently("progress equals in "+progressCount+"/"+progressMax);
                if(!(object instanceof Element)) {
                    continue;
                }
                Element element = (Element)object;
                if(element.getName().equals("originalDocument")) {
                    String originalId = element.getAttributeValue("id");
                    if(element.getChildren().size() > 0) {
                        Object child = element.getChildren().get(0);
                        if(child instanceof Element) {
                            Element toSave = (Element)child;
                            // Only the wrapper's first child is used; its display name becomes the
                            // id that later document references are rewritten to.
                            String newId = targetFolder.getDisplayName(toSave);
                            docRepIdToCurrentId.put(originalId, newId);
                        }
                    }
                }

                // An element has one name, so at most one of these separate branches applies to
                // it.
                if(element.getName().equals("specialRepositories")) {
                    for(Object child : element.getChildren()) {
                        if(!(child instanceof Element)) {
                            continue;
                        }
                        importElement((Element)child);

                    }
                }

                if(element.getName().equals("annotationDefinitions")) {
                    importElement(element);
                }

                if(element.getName().equals("document")) {
                    String collection = element.getAttributeValue("collection");
                    Repository documentFolder = targetFolder;
                    // A missing or empty collection keeps the document in targetFolder itself.
                    if(collection != null && collection.length() > 0) {
                        documentFolder = targetFolder.getChildRepository(collection);
                    }

                    // update the original document id for the saved document
                    String originalDocumentId = element.getAttributeValue("originalDocumentRepositoryID");
                    if(originalDocumentId != null) {
                        // The file-local id is replaced with the value recorded from the matching
                        // wrapper, which must come earlier in the pooled list.
                        originalDocumentId = (String) docRepIdToCurrentId.get(originalDocumentId);
                        element.setAttribute("originalDocumentRepositoryID", originalDocumentId);
                    }

                    AnnotatedDocument annotatedDocument = null;
                    try {
                        annotatedDocument = AnnotatedDocumentImplementation.createDocument(element, null);  // element was obtained from annotatedDocument.toElement()
                    } catch (Exception e) {
                        count++;
                        // Only the first failure is kept for the message while count tallies all
                        // of them; three failures report "3" with the first error's text.
                        if(count == 1) { // store first exception
                            documentCreateError = e;
                        }
                    }
                    if(annotatedDocument != null) {
                        URN urn = annotatedDocument.getURN();
                        // With ignoreExisting set, a document whose URN the folder already holds
                        // is skipped; otherwise it is saved regardless. The collected object is
                        // the one returned by saveDocument, not the parsed one.
                        if (!ignoreExisting || !documentFolder.hasDocument(urn)) {
                            AnnotatedDocument createdDocument = documentFolder.saveDocument(annotatedDocument);
                            if (importedDocuments != null) {
                                importedDocuments.add(createdDocument);
                            }
                        } else {
                            Logs.logFine("already have document " + urn + " , skipping it");
                        }
                    }

                }
            }
            if(count > 0) {
                Messages.warn("failed to import "+count+" document(s) to database.\nDocument type: "+documentCreateError.getMessage());
            }
        } catch (RepositoryException e) {
            Messages.warn("failed to import database.\n"+e.getMessage());
        }

        AnnotationStorage.reset();
        AgentStore.loadNewAgents();
        progress.close();
    }

    /**
     * Parses each file and accepts it only if its root element carries the program's internal
     * name, pooling the children of all valid roots in file order. With invalid files and nothing
     * valid, it returns the warning's result. With a mix, it asks the user and returns false
     * unless they choose OK. importedDocuments may be null.
     */
    public static boolean importFiles(List files, Repository targetFolder, List importedDocuments, boolean ignoreExisting) {
        SAXBuilder builder = new SAXBuilder();
        // external entities are not resolved when reading imported files
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Both external-entity features are turned off, so entity references are not loaded from
        // outside the file while parsing.
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        List allChildren = new ArrayList();
        String invalidFiles = null;
        // check for valid files
        for(Object o : files) {
            File file = (File)o;
            boolean isInvalid = false;
            try {
                Document document = builder.build(file);
                Element root = document.getRootElement();
                if(!root.getName().equals(Program.getInternalName())) {
                    isInvalid = true;
                } else {
                    allChildren.addAll(root.getChildren());
                }
            } catch (Exception e) {
                isInvalid = true;
            }
            if(isInvalid) {
                // Builds a comma-separated list such as "a.xml, b.xml"; a comma later selects the
                // plural wording.
                invalidFiles = invalidFiles == null ? file.getName() : invalidFiles+", "+file.getName();
            }
        }

        // display warning
        if(invalidFiles != null) {
            if(allChildren.size() == 0) {
                return Messages.warn(invalidFiles+(invalidFiles.contains(",") ? " are not valid "+Program.getProgramName()+" files" : " is not a valid "+Program.getProgramName()+" file"));
            } else {
                int result = JOptionPane.showConfirmDialog(null, "Import encountered problems with some files ("+invalidFiles+").\n Do you wish to procced with importing documennts from valid Geneious files?",
                                                                    "Procced with import", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                // 0 is JOptionPane.OK_OPTION; cancelling or closing the dialog stops before
                // anything is imported.
                if(result != 0) {
                    return false;
                }
            }
        }

        importDocumentElements(allChildren, targetFolder, importedDocuments, ignoreExisting);
        return true;
    }

    public static boolean importFile(File file, Repository targetFolder, boolean ignoreExisting) {
        // Single-file form that collects no list of imported documents.
        return importFiles(Arrays.asList(file), targetFolder, null, ignoreExisting);
    }

    /**
     * Text check without parsing. After trimming, the content must start with an XML declaration
     * and contain the root start tag followed directly by its version attribute. The exporters set
     * only that attribute on the root, so their output matches; other layouts are rejected.
     */
    public static DocumentFileImporter.AutoDetectStatus detectFileFormat(String xmlFile) {
        if (!xmlFile.trim().startsWith("<?xml ")) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
        if (xmlFile.contains("<" + Program.getInternalName() + " version=")) {
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        } else {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
    }

    /**
     * Offers a save dialog with one filter that matches names by the database extension suffix;
     * returns null when the user selects no file.
     */
    public static File chooseSaveFile(String message) {
        List filters = new ArrayList();
        filters.add(new FileUtils.SaveFileNameFilter() {
            public String getDefaultExtension() {
                return ".geneious";
            }

            public String getDescription() {
                return "Geneious (*.geneious)";
            }

            public boolean accept(File file, String string) {
                return string.endsWith(".geneious");
            }
        });
        FileUtils.UserSelectedFile userFile = FileUtils.selectSaveFile(filters, true, message);
        if(userFile == null) {
            return null;
        }
        return userFile.getFile();
    }
}
