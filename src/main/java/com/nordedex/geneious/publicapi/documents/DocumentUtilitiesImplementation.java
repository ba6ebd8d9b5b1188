/*
 * Backs the DocumentUtilities calls that find, wrap, add, copy, deserialize and display annotated
 * documents. Lookup by URN checks in-memory documents first, then each local database service, and
 * duplication and navigation build on that lookup. goToDocuments sorts the requested URNs into
 * ones already in a folder, ones to move and ones to copy. After asking the user, it switches the
 * GUI to the target service and selects the documents there. setImplementation registers one
 * shared instance, and openDocumentsInNewWindow needs setMenuHelper to have been called first.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.documents.InMemoryDocuments;
import com.nordedex.core.documents.LocalURN;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelProvider;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class DocumentUtilitiesImplementation implements DocumentUtilities.Implementation {
    /**
     * Instances come only from setImplementation.
     */
    private DocumentUtilitiesImplementation() {}

    /**
     * A null URN returns null without any lookup or warning.
     */
    public AnnotatedPluginDocument getDocumentByURN(URN urn) {
        if (urn == null) {
            return null;
        }
        AnnotatedPluginDocument genericDocument = InMemoryDocuments.getDocumentByUrn(urn);
        if (genericDocument != null) {
            return genericDocument;
        }

        // The try wraps the whole loop, so a DatabaseServiceException from one service also skips
        // every service after it. The method then logs a warning and returns null.
        try {
            for (WritableDatabaseService localDatabaseService : (List<WritableDatabaseService>) (List) CommonUtilities.getLocalDatabaseServices()) {
                // the result of this check is not used
                if(SwingUtilities.isEventDispatchThread()) {
                }
                genericDocument = localDatabaseService.getDocument(urn);
                if (genericDocument != null) {
                    // This check runs only when assertions are enabled.
                    assert urn.equals(genericDocument.getURN()) : "getDocumentByURN returned the wrong document!!!";
                    return genericDocument;
                }
            }
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
        Logs.warning("getDocumentByURN(" + urn + ") = null");
        return null;
    }


    /**
     * Returns null instead of throwing if the wrapping is canceled through the progress listener.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(PluginDocument pluginDocument, ProgressListener progressListener) {
        try {
            return new AnnotatedDocumentImplementation(pluginDocument, progressListener);
        }
        catch (DocumentOperationException.Canceled e) {
            return null;
        }
    }

    /**
     * Every generated document must be an AnnotatedDocument, or the cast throws. Unlike
     * addGeneratedDocuments, this method does no server or test check, saves no source history,
     * passes true as the seventh argument and returns ResultsManager's list.
     */
    public List<AnnotatedPluginDocument> addAndReturnGeneratedDocuments(List<AnnotatedPluginDocument> sourceDocuments, boolean deleteSources, List<AnnotatedPluginDocument> generatedDocuments) {
        List<AnnotatedDocument> wrappedDocs = new ArrayList<AnnotatedDocument>();
        for (AnnotatedPluginDocument generatedDocument : generatedDocuments) {
            wrappedDocs.add((AnnotatedDocument) generatedDocument);
        }
        return ResultsManager.addResults(null, sourceDocuments, null, deleteSources, true, wrappedDocs, true, ProgressListener.EMPTY, true);
    }

    public void addGeneratedDocuments(List<AnnotatedPluginDocument> sourceDocuments, boolean deleteSources, List<AnnotatedPluginDocument> generatedDocuments) {
        if(Geneious.isServer()) {
            throw new IllegalStateException("This method should not be called on GeneiousServer.  Use the OperationCallback to return documents.");
        }

        // In test runs only the source documents are copied into the current local database, and
        // the generated documents are not added at all. A database failure is rethrown unchecked.
        if(TestGeneious.isRunningTest()) {
            for (AnnotatedDocument annotatedDocument : (Iterable<AnnotatedDocument>) new MemoryDocumentList(sourceDocuments.toArray(new AnnotatedPluginDocument[0]))) {
                try {
                    CommonUtilities.getCurrentLocalDatabaseService().addDocumentCopy(annotatedDocument, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    throw new RuntimeException(e);
                }
            }

            return;
        }
        List<AnnotatedDocument> wrappedDocs = new ArrayList<AnnotatedDocument>();
        for(AnnotatedPluginDocument generatedDocument : generatedDocuments) {
            wrappedDocs.add((AnnotatedDocument) generatedDocument);
        }
        // Each source's history is saved before the results are added. An IOException is printed
        // and the remaining sources are still saved.
        for (AnnotatedPluginDocument sourceDocument : sourceDocuments) {
            try {
                sourceDocument.getDocumentHistory().save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ResultsManager.addResults(null, sourceDocuments, null, deleteSources, true, wrappedDocs, false, ProgressListener.EMPTY, true);
    }

    /**
     * The copy is made by serializing the document, including its internal plugin document, and
     * reading that XML into a new instance under a fresh local URN. A serialization failure
     * returns null.
     */
    public AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, boolean shallow) {
        Element element;
        try {
            element = ((AnnotatedDocumentImplementation)document).toXMLIncludingInternalPluginDocument(ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            return null;
        }
        AnnotatedDocumentImplementation copy = new AnnotatedDocumentImplementation();
        try {
            copy.fromXML(element, LocalURN.generateUniqueLocalURN());
            // For a shallow copy, each referenced document that can be found is duplicated the
            // same way. The copy's references are then rewritten to the new URNs, and the new
            // copies are kept in memory alongside it. A reference that cannot be resolved keeps
            // its original URN.
            if(shallow) {
                Map<URN, URN> urnReplacements = new HashMap<URN, URN>();
                List<AnnotatedPluginDocument> toKeepInMemory = new ArrayList<AnnotatedPluginDocument>();
                for (URN originalReferencedUrn : copy.getReferencedDocuments()) {
                    AnnotatedPluginDocument referencedDocument = getDocumentByURN(originalReferencedUrn);
                    if(referencedDocument != null) {
                        AnnotatedPluginDocument referencedCopy = duplicateDocument(referencedDocument, shallow);
                        toKeepInMemory.add(referencedCopy);
                        urnReplacements.put(originalReferencedUrn, referencedCopy.getURN());
                    }
                }
                copy.changeReferencedDocumentURNs(urnReplacements);
                copy.keepDocumentsInMemory(toKeepInMemory);
            }
            return copy;
        } catch (XMLSerializationException e) {
            // Only this exact message gives null; any other read failure is rethrown unchecked.
            if(e.getMessage().equals("original element does not exist")){
                return null;
            }
            throw new RuntimeException(e);
        }
    }

    public boolean goToDocuments(List<URN> urns, SequenceSelection sequenceSelection) {
        final DocumentList documents = new MemoryDocumentList();
        final ServicePanelProvider servicePanelProvider = ServiceRegistry.getInstance();

        // find the service for this document
        WritableDatabaseService service = null;
        WritableDatabaseService fakeService = null;
        List<URN> needToMove = new ArrayList<URN>();
        List<URN> needToCopy = new ArrayList<URN>();

        // Each URN is sorted into one of three groups. If it is in a folder of a local service, it
        // is selected, but only if it shares the folder of earlier selections. If a service holds
        // it with no folder, it goes to needToMove. If no local service holds it, it goes to
        // needToCopy. For example, A and B in folder F1 and C in F2 select A and B and drop C.
        for (URN urn: urns) {
            AnnotatedPluginDocument doc = getDocumentByURN(urn);
            if(doc == null) {
                // An unknown URN aborts the whole call before anything is moved, copied or
                // selected.
                return false;
            }

            boolean found = false;

            for (WritableDatabaseService candidateService : (List<WritableDatabaseService>) (List) CommonUtilities.getLocalDatabaseServices()) {
                try {
                    if (candidateService.containsDocumentAnywhereWithinDatabase(urn)) {
                        found = true;
                        // first check if the document is in a folder (otherwise we need to move it to one)
                        WritableDatabaseService candidateServiceDocLocation = candidateService.getDocumentLocation(urn);
                        if (candidateServiceDocLocation != null) {
                            // only documents in the same folder as the ones found so far are selected
                            if (service == null || service == candidateServiceDocLocation) {
                                service = candidateServiceDocLocation;
                                documents.add((AnnotatedDocument) doc);
                            }
                        }
                        else {
                            fakeService = candidateService;
                            needToMove.add(urn);
                        }
                        // Only the first service containing the document is considered.
                        break;
                    }
                }
                catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }

            if (!found) {
                needToCopy.add(urn);
            }
        }

        int failedToSelect = 0;

        // move the document to a folder and select it there.
        if (needToMove.size() > 0 || needToCopy.size() > 0) {
            boolean isPlural = (needToMove.size() + needToCopy.size() > 1);
            boolean confirmed = Dialogs.showYesNoDialog(isPlural ? "The documents you have selected are not in your local folders.\nAdd them?" : "The document you have selected is not in your local folders.\nAdd it?",
                    isPlural ? "Documents not in local folder" : "Document not in local folder", null, Dialogs.DialogIcon.QUESTION);
            if (!confirmed) {
                failedToSelect += needToMove.size() + needToCopy.size();
                needToMove.clear();
                needToCopy.clear();
            }
        }

        // no folder found yet, so use the selected service if it can take the documents, otherwise ask for one
        if (service == null && (needToMove.size() > 0 || needToCopy.size() > 0)) {
            GeneiousService selectedService = ServiceRegistry.getInstance().getSelectedService() == null ? null : ServiceRegistry.getInstance().getSelectedService().getInternalService();
            if(selectedService instanceof WritableDatabaseService && (fakeService == null || selectedService.getUniqueID().startsWith(fakeService.getUniqueID()))){
                //The selected service is writable so we can just move the doc to it.
                service = (WritableDatabaseService) selectedService;
            }
            else {
                service = ResultsManager.chooseWritableService(true, fakeService, null);
                if (service == null) {
                    return false;
                }
            }
        }
        // If a folder was found in the first pass, moved and copied documents go into that same
        // folder.
        for (URN urn : needToMove) {
            //Move the document to the selected service.
            AnnotatedPluginDocument doc = getDocumentByURN(urn);
            if (doc == null) {
                Dialogs.showMessageDialog("Could not find the document " + urn + ".");
                return false;
            }
            try {
                // A failure stops here and returns false. Documents already moved stay where they
                // were moved.
                service.moveDocument(doc, ProgressListener.EMPTY);
            }
            catch (DatabaseServiceException e1) {
                ErrorUtilities.displayExceptionMessage("Error selecting document", e1);
                e1.printStackTrace();
                return false;
            }
            documents.add((AnnotatedDocument) doc);
        }

        for (URN urn : needToCopy) {
            // No null check is needed here, because the first pass already returned false for any
            // URN it could not find.
            AnnotatedPluginDocument doc = getDocumentByURN(urn);
            try {
                service.addDocumentCopy(doc, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                ErrorUtilities.displayExceptionMessage("Error selecting document", e);
                e.printStackTrace();
                return false;
            }
            documents.add((AnnotatedDocument) doc);
        }

        final WritableDatabaseService finalService = service;
        // The service can still be null when nothing was found in a folder and the user declined
        // to add the rest. For example, one URN that is not in any local service, with the prompt
        // declined, returns false here.
        if (finalService == null) {
            return false;
        }

        // The expected count is the requested URNs minus the declined ones. For example, with 3
        // URNs and 1 declined, 2 selected documents show no message.
        if (documents.size() != urns.size()-failedToSelect) {
            Dialogs.showMessageDialog("Not all documents are in the same folder, so could only select " + documents.size() + " out of " + urns.size());
        }

        // This runs after the service switch and posts the work to the event thread. It reselects
        // only if the visible panel belongs to the target service, and only if a sequence
        // selection was given or the current selection differs.
        Runnable afterServiceSwitch = new Runnable() {
            public void run() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        ServicePanel servicePanel = ServiceRegistry.getInstance().getSelectedServicePanel();
                        if(servicePanel instanceof DatabaseServicePanel) {
                            DatabaseServicePanel dbPanel = (DatabaseServicePanel)servicePanel;
                            if(dbPanel.getService() == finalService) {
                                if (sequenceSelection != null || !((Object) dbPanel.getSelectedDocuments()).equals(documents)) {
                                    ViewersPanelUtilities.setPendingDocuments(documents, sequenceSelection);
                                    GuiUtilities.getMainFrame().toFront();
                                    dbPanel.setSelectedDocumentsByURN(documents, true, false, true);
                                    dbPanel.getDocumentTablePanel().getDocumentTable().requestFocusInWindow(); // Sets focus back to the doc table
                                }
                            }
                        }
                    }
                });
            }
        };
        // The panel to show is looked up in the registry by the target service's unique ID.
        servicePanelProvider.setSelectedService(ServiceRegistry.getServiceById(finalService.getUniqueID()), afterServiceSwitch, false);
        return true;
    }

    /**
     * Must be called on the event dispatch thread. It clears the selection by selecting an empty
     * list in the current database panel.
     */
    public void unselectDocuments() {
        Utils.assertIsDispatchThread();
        ServicePanel servicePanel = ServiceRegistry.getInstance().getSelectedServicePanel();
        if(servicePanel instanceof DatabaseServicePanel) {
            ((DatabaseServicePanel)servicePanel).setSelectedDocumentsByURN(new MemoryDocumentList(), true, true, true);
        }
    }

    /**
     * A user document gets a fresh local URN. Otherwise null is passed as the URN.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element xmlDocument, ElementProvider elementProvider, boolean isUserDocument) throws XMLSerializationException {
        return DocumentSerializer.convertDocumentFromXML(xmlDocument, elementProvider, isUserDocument ? LocalURN.generateUniqueLocalURN() : null);
    }

    /**
     * The new local URN is generated under the given writable service's URN.
     */
    public AnnotatedPluginDocument createAnnotatedPluginDocument(Element xmlDocument, ElementProvider elementProvider, String writableServiceURN) throws XMLSerializationException {
        return DocumentSerializer.convertDocumentFromXML(xmlDocument, elementProvider, LocalURN.generateUniqueLocalURN(writableServiceURN));
    }

    //set through setMenuHelper
	private static MenuHelper menuHelper;

    public void openDocumentsInNewWindow(List<AnnotatedPluginDocument> documents) {
        // A null menu helper means setMenuHelper has not run yet, so the call fails rather than
        // open a window without menus.
        if(menuHelper==null){
            throw new IllegalStateException("Geneious not initialized");
        }
        DocumentTable.openDocumentsInNewWindow(null, new MemoryDocumentList(documents.toArray(new AnnotatedPluginDocument[0])), getMenuHelper(), null);
    }

    public static MenuHelper getMenuHelper() {
        return menuHelper;
    }

	public static void setMenuHelper(MenuHelper menuHelper) {
		DocumentUtilitiesImplementation.menuHelper = menuHelper;
	}

  private static boolean setImplementation = false;
  /**
   * Synchronized with the flag so that concurrent or repeated calls register exactly one instance.
   */
  public static synchronized void setImplementation() {
    if(!setImplementation) {
      DocumentUtilities.setImplementation(new DocumentUtilitiesImplementation());
      setImplementation = true;
    }
  }
}
