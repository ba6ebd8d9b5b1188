/*
 * Tracks one run of a document operation: its inputs (selected documents, options and sequence
 * selection), the folder that results go to, an optional remote job and service, and a hidden
 * reference document that lists the input URNs. Generated documents pass through addDocument,
 * which checks each one, adds a history entry and stores it in the current destination.
 * setSubFolder can switch that destination to a child folder of the original destination. toXML
 * and fromXML write and rebuild this state, storing services by unique id, documents by URN and
 * the sequence selection as flat sequence indexes into the selected documents. fromXML must
 * resolve the operation before the options, and the selected documents before the sequence
 * selection, because each later step is built from the earlier one.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.io.IoSetup;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationsUtilities;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Callback for a running document operation. It stores the operation's results in the destination folder
 * and can be saved to and restored from XML.
 */
public class OperationManagerCallbackImplementation extends OperationManagerCallback implements XMLSerializable {
    /**
     * destination is where addDocument stores results and may point at a subfolder;
     * originalDestination stays the folder given at construction or restored from XML, and
     * setSubFolder always resolves subfolders beneath it.
     */
    private WritableDatabaseService originalDestination, destination;
    /**
     * Set only by fromXML; it keeps the stored destination id so addDocument can retry the lookup
     * when the service was not available at restore time.
     */
    private String destinationId;
    /**
     * Maps a legalised requested subfolder name to the folder name actually created, which
     * FileUtils.getLegalSubFolderName may have altered, so repeated setSubFolder calls with the
     * same name reach the same folder; its values are the folders deleteDestinationsIfEmpty
     * examines.
     */
    private Map<String, String> subfolderNames = new HashMap<String, String>();
    private DocumentOperation operation;
    private List<AnnotatedPluginDocument> selectedDocuments;
    private Options options;
    private SequenceSelection sequenceSelection;
    private ProgressFrame progress;
    /**
     * Collects the stored copies from addDocument calls that did not pass
     * doNotForceSelectDocument; getDocumentsToSelect returns this same list rather than a copy.
     */
    private List<AnnotatedPluginDocument> documentsToSelect = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Holds the value built by OperationsUtilities.createRemoteJobId, not the raw id given to
     * setRemoteJobId.
     */
    private String remoteJobId;
    private GeneiousRemoteService geneiousRemoteService;

    /**
     * URN of the hidden ReferenceDocument listing the selected documents' URNs; null until
     * setReference creates it or fromXML restores it, and cleared again by purgeReferenceDocument.
     */
    URN reference;

    /**
     * Passed to ResultsManager.addDocumentsToFolder for each stored result; it starts true, stays
     * false once setSubFolder has created a new folder, and survives XML round trips.
     */
    private boolean markUnselectedDocumentsUnread = true;

    /**
     * Element names shared by toXML and fromXML; renaming them stops previously saved callbacks
     * from restoring these values.
     */
    private static final String REMOTE_JOB_KEY = "remoteJobId";
    private static final String GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY = "geneiousRemoteServiceUniqueId";

    public OperationManagerCallbackImplementation(WritableDatabaseService destination,
                                                  DocumentOperation operation, List<AnnotatedPluginDocument> selectedDocuments,
                                                  Options options, SequenceSelection sequenceSelection,
                                                  GeneiousRemoteService geneiousRemoteService) throws DatabaseServiceException {
        // Only document generators can store results through addDocument, so only they need a
        // destination; other operations may pass null.
        if(operation.isDocumentGenerator() && destination == null) {
            throw new IllegalArgumentException("destination must not be null for document generator operation.");
        }
        this.destination = destination;
        // Both destination fields start equal, so setSubFolder(null) later returns to this folder.
        this.originalDestination = destination;
        this.operation = operation;
        this.selectedDocuments = selectedDocuments;
        this.options = options;
        this.sequenceSelection = sequenceSelection;
        this.geneiousRemoteService = geneiousRemoteService;
    }

    /**
     * Builds a ReferenceDocument from the URNs of every selected document and adds a copy to a
     * hidden folder of the database chosen by getRootLocalDatbaseService, keeping the copy's URN.
     * With no selected documents nothing is created and reference stays null; a database failure
     * is shown to the user instead of being thrown.
     */
    private void setReference() {
        try {
            List<URN> urns = new ArrayList<URN>();
            if(selectedDocuments != null && selectedDocuments.size() > 0 ) {
                for(AnnotatedPluginDocument selectedDocument : selectedDocuments) {
                    urns.add(selectedDocument.getURN());
                }
                ReferenceDocument doc = new ReferenceDocument(urns);
                reference = getRootLocalDatbaseService().getHiddenFolder("OperationCallbackImplementation", true)
                        .addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(doc), ProgressListener.EMPTY).getURN();
            }

        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Geneious could not write to your database: " + e.getMessage(), e);
        }
    }

    /**
     * The hidden folder is rooted at the database that holds the first selected document; with
     * none selected, the primary local database is used.
     */
    public WritableDatabaseService getRootLocalDatbaseService() {
        if(selectedDocuments != null && selectedDocuments.size() > 0)
            return getRootLocalDatbaseService(selectedDocuments.get(0));
        else
            return CommonUtilities.getPrimaryLocalDatabaseService();
    }

    /**
     * Walks up from the document's database through its parents for as long as each parent is
     * writable, and returns the topmost writable one; a document in folder C inside B inside
     * writable root A yields A. A document with no database, or with a read-only one, falls back
     * to the primary local database.
     */
    private static WritableDatabaseService getRootLocalDatbaseService(AnnotatedPluginDocument selectedDocument) {
        DatabaseService ds = selectedDocument.getDatabase();
        if(ds == null || !(ds instanceof WritableDatabaseService)) {
            return CommonUtilities.getPrimaryLocalDatabaseService();
        }
        WritableDatabaseService wds = (WritableDatabaseService)ds;
        while(wds != null && wds.getParentService() != null && wds.getParentService() instanceof WritableDatabaseService) {
            wds = (WritableDatabaseService)wds.getParentService();
        }
        return wds;
    }

    public void setProgressListener(ProgressFrame progress) {
        this.progress = progress;
    }

    public ProgressFrame getProgressFrame() {
        return progress;
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return selectedDocuments;
    }

    /**
     * A null name switches results back to the original destination. Otherwise the name is made
     * legal using '_' and mapped through subfolderNames, and an existing child of the original
     * destination is reused; a new child folder is created only when none exists. This requires a
     * non-null originalDestination.
     */
    public void setSubFolder(String folderName) throws DatabaseServiceException {
        if(folderName == null) {
            this.destination = originalDestination;
        }
        else {
            folderName = FileUtilities.getLegalFileName(folderName, "_");
            String actualFolderName = subfolderNames.get(folderName);
            if(actualFolderName != null)
                folderName = actualFolderName;
            WritableDatabaseService existingSubfolder = originalDestination.getChildService(folderName);
            if(existingSubfolder != null)
                this.destination = existingSubfolder;
            else {
                // The created folder's real name may differ from the requested one, so the
                // requested name is mapped to it; a later call with the same name then finds the
                // folder under its real name.
                this.destination = originalDestination.createChildFolder(FileUtils.getLegalSubFolderName(folderName, originalDestination));
                subfolderNames.put(folderName, destination.getFolderName());
                markUnselectedDocumentsUnread = false;
            }
        }
    }

    public DocumentOperation getOperation() {
        return operation;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Besides storing the state in the superclass, the first call creates the hidden reference
     * document; later calls keep the existing one because reference is already set.
     */
    public void setResumableState(Element resumableState) {
        super.setResumableState(resumableState);
        if(reference == null) {
            setReference();
        }
    }

    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }

    /**
     * Rebuilds a callback saved by toXML; fromXML fills every field and throws if the operation, a
     * selected document or the options can't be restored.
     */
    public OperationManagerCallbackImplementation(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    /**
     * Purges the reference document.
     */
    void purgeReferenceDocument() {
        // With no reference this does nothing. The document is removed only when its database is
        // writable, and a removal failure is printed; after the attempt reference is cleared, so a
        // later setResumableState creates a fresh document.
        if(reference == null)
            return;
        AnnotatedPluginDocument referenceDoc = DocumentUtilities.getDocumentByURN(reference);
        DatabaseService referenceDatabase = referenceDoc.getDatabase();
        if(referenceDatabase instanceof WritableDatabaseService) {
            WritableDatabaseService writableDatabaseService = (WritableDatabaseService)referenceDatabase;
            try {
                writableDatabaseService.removeDocument(referenceDoc, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
            }
        }
        reference = null;
    }

    /**
     * Checks run in this order: the operation must be a generator, the progress listener must not
     * be cancelled, the document must be non-null, and confirmDocumentValid must return null. The
     * document then gets a history entry and is added to destination; the stored copy is returned,
     * or the input document when addDocumentsToFolder returns nothing.
     */
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean doNotForceSelectDocument, ProgressListener progressListener) throws DocumentOperationException {
        // Sanity checks
        if(!operation.isDocumentGenerator()) {
            throw new IllegalStateException("The operation " + operation.getActionOptions().getName() + " is not a document generator.");
        }

        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        if(document == null) {
            throw new RuntimeException("The operation " + operation.getActionOptions().getName() + " generated a null document (not allowed).");
        }

        String invalidReason = document.confirmDocumentValid();
        if(invalidReason != null) {
            throw new DocumentOperationException("The operation " + operation.getActionOptions().getName() + " generated an invalid document " + document.getName() + " Reason: " + invalidReason);
        }

        // A restored callback has a null destination when its service was not found during
        // fromXML. The lookup is retried by id, then the user is asked to choose a folder, and
        // closing that chooser without a choice cancels the operation.
        if(destination == null) {
            if(destinationId != null) {
                destination = getDestination(destinationId);
            }

            if(destination == null) {
                // Popup a folder chooser.
                destination = ResultsManager.chooseResultsFolder(false, null, "Could not find results folder for " + operation.getActionOptions().getToolbarName() + " Operation");
                if(destination == null) {
                    // User cancelled the folder chooser. Throw a Canceled
                    throw new DocumentOperationException.Canceled();
                }
            }
        }
        try {
            // The entry records the options, the input documents (labelled 'Input Document' or
            // 'Input Documents' by count), the operation's unique id and its toolbar name. An
            // IOException here is printed, and the document is still stored without the entry.
            DocumentHistory history = document.getDocumentHistory();
            DocumentHistoryEntryImplementation operationHistory = (DocumentHistoryEntryImplementation)history.createDocumentHistoryEntry();
            if(options != null) {
                operationHistory.setOptionsValues(options);
            }
            if(!selectedDocuments.isEmpty()) {
                operationHistory.setReferencedAnnotatedDocuments("Input Document" + (selectedDocuments.size()>1 ? "s" : ""), selectedDocuments);
            }
            operationHistory.addField("com.nordedex.operationUniqueId", "", operation.getUniqueId());
            operationHistory.addField("description", "Operation:", operation.getActionOptions().getToolbarName());
            history.addHistoryEntry(operationHistory, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // One document goes in, so at most one copy is expected back; the empty String list and
        // the boolean arguments are the same for every result.
        List<AnnotatedPluginDocument> created = ResultsManager.addDocumentsToFolder(null, Arrays.asList(document), destination, false, markUnselectedDocumentsUnread, new ArrayList<String>(), true, progressListener, false);
        if(created != null && created.size() > 0) {
            assert created.size() == 1;
            // Only stored copies are queued for selection; when no copy comes back, the input
            // document is returned but not queued.
            if(!doNotForceSelectDocument) {
                documentsToSelect.add(created.get(0));
            }
            return created.get(0);
        }
        else {
            return document;
        }
    }

    public List<AnnotatedPluginDocument> getDocumentsToSelect() {
        return documentsToSelect;
    }

    /**
     * Writes what fromXML reads back: services by unique id, documents by URN, options as values
     * only, and the sequence selection as indexes into the selected documents. The URN children
     * keep the order of selectedDocuments, and the index encoding depends on that order.
     * selectedDocuments must be non-null here.
     */
    public Element toXML() {
        Element rootElement = new Element("operationCallback");
        // Written as 'true' or 'false'; fromXML treats anything but 'false', including a missing
        // attribute, as true.
        rootElement.setAttribute("markUnselectedDocumentsUnread", markUnselectedDocumentsUnread ? "true" : "false");
        if(remoteJobId != null) {
            rootElement.addContent(new Element(REMOTE_JOB_KEY).setText(remoteJobId));
        }
        if(destination != null) {
            rootElement.addContent(new Element("destination").setText(destination.getUniqueID()));
        }
        if(originalDestination != null) {
            rootElement.addContent(new Element("originalDestination").setText(originalDestination.getUniqueID()));
        }
        rootElement.addContent(IoSetup.mapToXml("subfolderNames", subfolderNames));
        rootElement.addContent(new Element("operation").setText(operation.getUniqueId()));
        Element resumableState = getResumableState();
        if(resumableState != null) {
            Element resumableElement = new Element("resumableState");
            // A JDOM element can have only one parent, so the superclass's state is cloned before
            // it is wrapped in resumableState.
            resumableElement.addContent((Element)resumableState.clone());
            rootElement.addContent(resumableElement);
        }
        for(AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            rootElement.addContent(selectedDocument.getURN().toXML("selectedDocument"));
        }
        if(reference != null) {
            rootElement.addContent(reference.toXML("referenceDocument"));
        }
        if(options != null) {
            rootElement.addContent(options.valuesToXML("options"));
        }
        if(sequenceSelection != null) {
            // An encoding failure is rethrown unchecked because toXML declares no checked
            // exceptions.
            try {
                rootElement.addContent(sequenceSelectionToXML(sequenceSelection, selectedDocuments));
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        if(geneiousRemoteService != null) {
            rootElement.addContent(new Element(GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY).setText(geneiousRemoteService.getUniqueID()));
        }
        return rootElement;
    }

    /**
     * Destinations that can't be found are left null rather than failing the restore; addDocument
     * resolves destination again later.
     */
    public void fromXML(Element rootElement) throws XMLSerializationException {
        markUnselectedDocumentsUnread = !"false".equals(rootElement.getAttributeValue("markUnselectedDocumentsUnread"));

        String operationId = rootElement.getChildText("operation");

        remoteJobId = rootElement.getChildText(REMOTE_JOB_KEY);

        operation = PluginUtilities.getDocumentOperation(operationId);
        // An operation id that no installed plugin provides stops the whole restore.
        if(operation == null) {
            throw new XMLSerializationException("Could not find the document operation " + operationId + ". Check that you have not disabled or uninstalled the plugin.");
        }

        destinationId = rootElement.getChildText("destination");
        this.destination = getDestination(destinationId);

        String originalDestination = rootElement.getChildText("originalDestination");
        this.originalDestination = getDestination(originalDestination);

        subfolderNames.putAll(IoSetup.mapFromXml(rootElement.getChild("subfolderNames")));

        Element resumableState = rootElement.getChild("resumableState");
        if(resumableState != null) {
            // Only the first child of the wrapper is used, matching the single cloned element that
            // toXML writes. Calling the superclass directly skips this class's override, so no
            // reference document is created here; reference is restored from its own element
            // below.
            super.setResumableState((Element)resumableState.getChildren().get(0));
        }

        final List<Element> selectedDocumentUrnElements = rootElement.getChildren("selectedDocument");
        selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(Element urnElement : selectedDocumentUrnElements) {
            try {
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(URN.fromXML(urnElement));
                // A URN that no longer resolves to a document fails the whole restore, because the
                // sequence indexes and the options are built from the full list.
                if(document == null) {
                    throw new XMLSerializationException("Could not find one of the selected documents");
                }
                selectedDocuments.add(document);
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not create a URN!", e);
            }
        }

        final Element referenceDocument = rootElement.getChild("referenceDocument");
        if(referenceDocument != null) {
            try {
                reference = URN.fromXML(referenceDocument);
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not get the referenced document");
            }
        }
        Element sequenceSelectionElement = rootElement.getChild("SequenceSelection");
        if(sequenceSelectionElement != null) {
            this.sequenceSelection = sequenceSelectionFromXML(sequenceSelectionElement, selectedDocuments);
        }

        // getOptions and valuesFromXML run inside a Runnable passed to
        // ThreadUtilities.invokeNowOrWait. A Runnable cannot throw the checked
        // DocumentOperationException, so the exception is kept in an AtomicReference and rethrown
        // as an XMLSerializationException after the call.
        final AtomicReference<DocumentOperationException> errorCreatingOptions = new AtomicReference<DocumentOperationException>(null);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    // The array size equals the size of selectedDocuments, because every URN
                    // element above either added a document or threw. Fresh options are created
                    // from the restored inputs, and then the saved values are laid over them.
                    options = operation.getOptions(sequenceSelection, selectedDocuments.toArray(new AnnotatedPluginDocument[selectedDocumentUrnElements.size()]));
                    Element optionsElement = rootElement.getChild("options");
                    if(optionsElement != null) {
                        options.valuesFromXML(optionsElement);
                    }
                } catch(DocumentOperationException ex) {
                    errorCreatingOptions.set(ex);
                }
            }
        });
        DocumentOperationException error = errorCreatingOptions.get();
        if(error != null) {
            throw new XMLSerializationException("Could not create options", error);
        }

        // If no service is found for the stored id, the field is set to null; a service of any
        // other type than GeneiousRemoteService is rejected.
        GeneiousService lookedUpGeneiousRemoteService = PluginUtilities.getGeneiousService(rootElement.getChildText(GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY));
        if(lookedUpGeneiousRemoteService == null) {
            this.geneiousRemoteService = null;

        }
        else if(lookedUpGeneiousRemoteService instanceof GeneiousRemoteService) {
            this.geneiousRemoteService = (GeneiousRemoteService)lookedUpGeneiousRemoteService;
        }
        else {
            throw new XMLSerializationException("Deserialised geneiousRemoteService is not an instanceof GeneiousRemoteService! "
                    + "GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY = " + GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY + ", "
                    + "service.getClass().getName() = " + lookedUpGeneiousRemoteService.getClass().getName());
        }
    }

    /**
     * Returns null both when no service has this id and when the service found is not writable.
     */
    private WritableDatabaseService getDestination(String destinationId) {
        GeneiousService destination = PluginUtilities.getGeneiousService(destinationId);
        if(destination == null || !(destination instanceof WritableDatabaseService)) {
            return null;
        }
        return (WritableDatabaseService)destination;
    }

    /**
     * An interval selection stores, for each interval, its flat sequence index and its residue
     * interval; an annotation selection stores the annotation once plus one index per selected
     * sequence. Sequences not found among the selected documents are skipped, so they are absent
     * after a round trip.
     */
    public static Element sequenceSelectionToXML(SequenceSelection sequenceSelection, List<AnnotatedPluginDocument> selectedDocuments) throws XMLSerializationException {
        Element element = new Element("SequenceSelection");
        if(sequenceSelection.getAnnotation() == null) {
            List<SequenceSelection.SelectionInterval> intervals = sequenceSelection.getIntervals();
            for(SequenceSelection.SelectionInterval interval : intervals) {
                SequenceDocument seq = interval.getSequence();
                int sequenceIndex = getSequenceIndex(selectedDocuments, seq);
                // With assertions enabled this fails; otherwise the interval is dropped.
                if(sequenceIndex < 0) {
                    assert false : "GEN-9925: for the love of god please tell morgan what you were doing when this happened!";
                    continue;
                }
                Element intervalSelectionElement = new Element("selectionInterval");
                intervalSelectionElement.addContent(new Element("sequenceIndex").setText("" + sequenceIndex));
                intervalSelectionElement.addContent(XMLSerializer.classToXML("interval", interval.getResidueInterval()));
                element.addContent(intervalSelectionElement);
            }
        }
        else {
            element.addContent(XMLSerializer.classToXML("annotation", sequenceSelection.getAnnotation()));
            Set<SequenceDocument> sequenceDocuments = sequenceSelection.getSelectedSequences();
            for(SequenceDocument seq : sequenceDocuments) {
                int sequenceIndex = getSequenceIndex(selectedDocuments, seq);
                if(sequenceIndex < 0) {
                    assert false : "GEN-9925: for the love of god please tell morgan what you were doing when this happened!";
                    continue;
                }
                Element selectedSequenceElement = new Element("selectedSequence").setText("" + sequenceIndex);
                element.addContent(selectedSequenceElement);
            }
        }

        return element;
    }

    /**
     * Returns the index of the sequence document among all sequences in the selected documents, or -1 if it is not found.
     */
    private static int getSequenceIndex(List<AnnotatedPluginDocument> selectedDocuments, SequenceDocument seq) throws XMLSerializationException {
        // Counts sequences across the selected documents in list order: a sequence document counts
        // one, an alignment one per row, and a sequence list its nucleotide sequences and then its
        // amino acid sequences. For documents [sequence A, alignment of 3, sequence B], A is 0,
        // the rows are 1 to 3 and B is 4. Matching is by identity, so an equal but distinct object
        // is not found. The counting must stay in step with getSequenceAtIndex.
        int sequenceIndex = 0;
        for(AnnotatedPluginDocument doc : selectedDocuments) {
            if(SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                if(seq == doc.getDocumentOrThrow(XMLSerializationException.class)) {
                    return sequenceIndex;
                }
                sequenceIndex++;
            }
            if(SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceAlignmentDocument alignmentDocumentDocument = (SequenceAlignmentDocument)doc.getDocumentOrThrow(XMLSerializationException.class);
                for(int i = 0; i < alignmentDocumentDocument.getNumberOfSequences(); ++i) {
                    if(alignmentDocumentDocument.getSequence(i) == seq) {
                        return sequenceIndex;
                    }
                    sequenceIndex++;
                }
            }
            if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)doc.getDocumentOrThrow(XMLSerializationException.class);
                for(NucleotideSequenceDocument ns : sequenceListDocument.getNucleotideSequences()) {
                    if(ns == seq) {
                        return sequenceIndex;
                    }
                    sequenceIndex++;
                }
                for(AminoAcidSequenceDocument as : sequenceListDocument.getAminoAcidSequences()) {
                    if(as == seq) {
                        return sequenceIndex;
                    }
                    sequenceIndex++;
                }
            }
        }
        return -1;
    }

    /**
     * Walks the same documents in the same order as getSequenceIndex, counting the same way, and
     * returns the sequence at the given flat index; it returns null when the index is past the
     * last sequence, for example 5 when the documents hold only five sequences.
     */
    private static SequenceDocument getSequenceAtIndex(int sequenceIndex, List<AnnotatedPluginDocument> selectedDocuments) throws XMLSerializationException {
        int index = 0;
        for(AnnotatedPluginDocument doc : selectedDocuments) {
            if(SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                if(index == sequenceIndex) {
                    return (SequenceDocument)doc.getDocumentOrThrow(XMLSerializationException.class);
                }
                index++;
            }
            if(SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceAlignmentDocument alignmentDocumentDocument = (SequenceAlignmentDocument)doc.getDocumentOrThrow(XMLSerializationException.class);
                for(int i = 0; i < alignmentDocumentDocument.getNumberOfSequences(); ++i) {
                    if(index == sequenceIndex) {
                        return alignmentDocumentDocument.getSequence(i);
                    }
                    index++;
                }
            }
            if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)doc.getDocumentOrThrow(XMLSerializationException.class);
                for(NucleotideSequenceDocument ns : sequenceListDocument.getNucleotideSequences()) {
                    if(index == sequenceIndex) {
                        return ns;
                    }
                    index++;
                }
                for(AminoAcidSequenceDocument as : sequenceListDocument.getAminoAcidSequences()) {
                    if(index == sequenceIndex) {
                        return as;
                    }
                    index++;
                }
            }
        }
        return null;
    }

    /**
     * Interval selections are rebuilt with one interval per selectionInterval element. Annotation
     * selections must carry exactly one selectedSequence. Any index that no longer maps to a
     * sequence throws.
     */
    public static SequenceSelection sequenceSelectionFromXML(Element sequenceSelectionElement, List<AnnotatedPluginDocument> selectedDocuments) throws XMLSerializationException {
        Element annotationE = sequenceSelectionElement.getChild("annotation");
        if(annotationE == null) {
            List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
            List<Element> selectionIntervals = sequenceSelectionElement.getChildren("selectionInterval");
            for(Element selectionInterval : selectionIntervals) {
                Element intervalE = selectionInterval.getChild("interval");
                Interval interval = (Interval)XMLSerializer.classFromXML(intervalE, Interval.class);
                // The index is decoded against the current selectedDocuments, so that list must be
                // in the same order as when the selection was saved.
                int sequenceIndex = Integer.parseInt(selectionInterval.getChildText("sequenceIndex"));
                SequenceDocument selectedSequence = getSequenceAtIndex(sequenceIndex, selectedDocuments);
                if(selectedSequence == null) {
                    throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
                }
                SequenceSelection.SelectionInterval sequenceInterval = new SequenceSelection.SelectionInterval(interval, selectedSequence);
                intervals.add(sequenceInterval);
            }
            return new SequenceSelection(intervals);
        }
        else {
            SequenceAnnotation annotation = (SequenceAnnotation)XMLSerializer.classFromXML(annotationE, SequenceAnnotation.class);
            List children = sequenceSelectionElement.getChildren("selectedSequence");
            if(children.size() != 1) {
                throw new XMLSerializationException("Selections based on annotations must have only one selected sequence");
            }
            // A single stored index is read from the text of the one selectedSequence element.
            int sequenceIndex = Integer.parseInt(((Element)children.get(0)).getText());
            SequenceDocument selectedSequence = getSequenceAtIndex(sequenceIndex, selectedDocuments);
            if(selectedSequence == null) {
                throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
            }

            return new SequenceSelection(selectedSequence, annotation);
        }
    }

    /**
     * Checks each subfolder that setSubFolder recorded when creating it, and removes the ones
     * whose getDocumentCount(true) is zero. Removal failures are ignored, so the remaining folders
     * are still checked.
     */
    public void deleteDestinationsIfEmpty() {
        for(String subfolder : subfolderNames.values()) {
            WritableDatabaseService sub = originalDestination.getChildService(subfolder);
            if(sub.getDocumentCount(true) == 0) {
                try {
                    originalDestination.removeChildFolder(subfolder);
                } catch (DatabaseServiceException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * The service must be a GeneiousRemoteService or the cast fails. Once a service is set, a
     * different one is refused before any field changes. The stored job id is derived from both
     * the service and the raw id.
     */
    public void setRemoteJobId(GeneiousService remoteService, String remoteJobId) {
        GeneiousRemoteService geneiousRemoteService = (GeneiousRemoteService)remoteService;
        throwIfDifferentGeneiousRemoteService(geneiousRemoteService);
        this.geneiousRemoteService = geneiousRemoteService;
        this.remoteJobId = OperationsUtilities.createRemoteJobId(geneiousRemoteService, remoteJobId);
    }

    public String getRemoteJobId() {
        return remoteJobId;
    }

    public GeneiousRemoteService getGeneiousRemoteService() {
        return geneiousRemoteService;
    }

    /**
     * Services are compared by unique id, so a different instance of the same service is accepted;
     * nothing is checked while no service is set.
     */
    private void throwIfDifferentGeneiousRemoteService(GeneiousRemoteService geneiousRemoteService) throws IllegalArgumentException
    {
        if(this.geneiousRemoteService != null)
        {
            if(!this.geneiousRemoteService.getUniqueID().equals(geneiousRemoteService.getUniqueID()))
            {
                 throw new IllegalArgumentException("Tried to set different GeneiousRemoteService! Current = " + this.geneiousRemoteService.getUniqueID() + ", new = " + geneiousRemoteService.getUniqueID());
            }
        }
    }

    /**
     * Returns the folder that results will be added to.
     */
    WritableDatabaseService getResultsDestination() {
        // Reflects the latest setSubFolder call; on a restored callback it can be null until
        // addDocument resolves it.
        return destination;
    }
}
