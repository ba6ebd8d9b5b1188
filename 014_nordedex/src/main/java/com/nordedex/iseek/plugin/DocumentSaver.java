/*
 * Saves newly produced documents into a writable database folder, and picks that folder from the
 * current selection, a stored preference or a chooser dialog. saveNewDocuments first gets a
 * destination through resolveDestination. Then, under a lock shared by the class, it wraps or
 * collects the documents, may mark them unread, copies each one into the destination as its own
 * progress subtask, and may select the results. resolveDestination uses the generated-documents
 * policy and the selected service to decide whether to prompt, and runs showDestinationDialog on
 * the event thread. The last folder chosen is kept in user preferences.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.ServiceTreeComboBox;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.core.services.ServiceReference;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.DatabaseServiceRegistry;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ServiceTreeComboBoxNewFolderAction;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DocumentSaver {

    /**
     * Shared by every save run, including background ones, so two runs never copy documents or
     * change the selection at the same time.
     */
    private static final Object LOCK = new Object();

    /**
     * Preference key for the unique ID of the last folder chosen in the dialog; it is preselected
     * when no writable folder is currently selected.
     */
    private static final String LAST_SAVE_TO_DESTINATION = "lastSaveToDestination";

    /**
     * Per-user preference node for this class's package; java.util.prefs keeps its values across
     * sessions.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(DocumentSaver.class);
    }


    /**
     * pluginDocuments wins when it is non-null; otherwise annotatedDocuments is iterated without a
     * null check. When selecting new documents is on, extraDocuments is also iterated without a
     * check. On the synchronous path a cancel still returns the list, holding only the documents
     * handled before the cancel.
     */
    public static List<AnnotatedPluginDocument> saveNewDocuments(final List<PluginDocument> pluginDocuments, final List<AnnotatedPluginDocument> annotatedDocuments, WritableDatabaseService destination, boolean includeSaved, boolean markUnread,
                                     final List<AnnotatedPluginDocument> extraDocuments, boolean runSychronously, ProgressListener progressListener, boolean validateDocuments) {

        ArrayList<AnnotatedPluginDocument> saved = new ArrayList<AnnotatedPluginDocument>();
        // With no destination given, resolveDestination applies the user's policy and may show a
        // dialog; a null result from it means no folder was chosen.
        if(destination == null) {
            destination = resolveDestination(false, null, null, null);
        }

        // A deleted destination always opens the chooser, with a message saying why, whatever the
        // destination policy is.
        if(destination != null && destination.isDeleted()) {
            destination = resolveDestination(true, null, "Some new documents cannot be saved because their original destination folder is no longer available. Choose another folder to save to:", null);
        }

        if(destination == null) {
            // No folder was chosen, so nothing is saved. Synchronous callers get an empty list and
            // asynchronous callers get null, the same as the background path returns.
            return runSychronously ? saved : null;
        }

        // Copy the documents, on a background thread unless runSychronously is set

        final WritableDatabaseService finalDestination = destination;
        Runnable runnable = new Runnable() {
            public void run() {
                synchronized(LOCK) {
                    // Null plain documents are skipped and every other one is wrapped in a new
                    // annotated document; annotated documents are used as they are.
                    List<AnnotatedPluginDocument> toSave = new ArrayList<AnnotatedPluginDocument>();
                    if(pluginDocuments != null) {
                        for (PluginDocument document : pluginDocuments) {
                            if (document != null) {
                                toSave.add(new AnnotatedDocumentImplementation(document));
                            }
                        }
                    }
                    else {
                        for (AnnotatedPluginDocument document : annotatedDocuments) {
                            toSave.add(document);
                        }
                    }

                    // Documents get the unread flag only when they will not be selected
                    // afterwards, that is when selecting new documents is off or saved documents
                    // are not included. Documents already in the local repository are left as they
                    // are.
                    if(markUnread) {
                        if(!ViewPreferences.selectNewDocuments() || !includeSaved) {
                            for(int i = 0; i < toSave.size(); i++) {
                                AnnotatedPluginDocument doc = toSave.get(i);
                                if(!doc.isInLocalRepository()) {
                                    doc.setUnread(true);
                                }
                            }
                        }
                    }

                    // Math.max keeps at least one subtask, so an empty list still gives a valid
                    // composite listener. Each document gets an equal share, so four documents get
                    // a quarter of the progress each.
                    CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, toSave.size()));
                    for (AnnotatedPluginDocument doc : toSave) {
                        progress.beginSubtask();
                        // A cancel ends the whole run here, so nothing later is copied or
                        // selected.
                        if(progress.isCanceled()) return;
                        try {
                            // An invalid document is reported to the user and skipped, so it is
                            // neither copied nor returned.
                            if(validateDocuments) {
                                String message = doc.confirmDocumentValid();
                                if(message != null) {
                                    Dialogs.showMessageDialog("Invalid document: " + doc.getName() + " " + message);
                                    continue;
                                }
                            }

                            // A document already sourced from this destination, or a local
                            // document with no source, is not copied again; the existing instance
                            // is returned as saved.
                            boolean docExistsInSource = com.nordedex.geneious.common.operations.DocumentSources.existsInSource(doc);
                            boolean docShouldStayInLocal = docExistsInSource && com.nordedex.geneious.common.operations.DocumentSources.isSourcedFrom(doc, finalDestination);
                            if(docShouldStayInLocal || (!docExistsInSource && doc.isInLocalRepository())) {
                                saved.add(doc);
                                continue;
                            }

                            // The copy, not the original, is returned and later selected, because
                            // the copy is the instance held in the destination.
                            AnnotatedPluginDocument copy = finalDestination.addDocumentCopy(doc, progress);
                            saved.add(copy);
                        } catch (DatabaseServiceException e) {
                            if(!progress.isCanceled()) {
                                e.printStackTrace();
                                ErrorUtilities.showError("Failed to save " + doc.getName(), e);
                            }
                        }
                    }
                    if(progress.isCanceled()) return;


                    // The selection holds the saved documents only when includeSaved is set,
                    // followed by every extra document, in that order.
                    if(ViewPreferences.selectNewDocuments() && finalDestination != null) {
                        List<URN> selectedDocumentIds = new ArrayList<URN>();
                        if(includeSaved) {
                            for(AnnotatedPluginDocument doc : saved) {
                                selectedDocumentIds.add(doc.getURN());
                            }
                        }
                        for(AnnotatedPluginDocument doc : extraDocuments) {
                            selectedDocumentIds.add(doc.getURN());
                        }
                        DocumentUtilities.selectDocuments(selectedDocumentIds);
                    }
                }
            }
        };

        // The background thread runs at minimum priority and the caller gets null at once; the
        // result is then visible only through the selection step.
        if(!runSychronously) {
            Thread t = new Thread(runnable, "handle new documents");
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            return null;
        }
        else {
            runnable.run();
        }
        return saved;
    }


    /**
     * Shows a dialog that lets the user choose a writable destination folder.
     *
     * @param rememberSetting if non-null, a "Don't ask again" check box is shown and its state is stored here
     * @param fangMessage if non-null and non-empty, the user is asked to confirm with this message when no folder was chosen
     * @param preferredService the unique ID of the folder that is initially selected
     * @return the chosen destination, or null if none was chosen
     */
    public static WritableDatabaseService selectDestination(AtomicBoolean rememberSetting, String fangMessage, String preferredService) {
        // Offers all writable services, with no parent window and no message above the chooser.
        return showDestinationDialog(rememberSetting, fangMessage, preferredService, null, null, null);
    }

    /**
     * @param parent   a window to use as the parent, or null to use default
     * @param serviceOnlyToChooseFrom if non-null, the only database service to choose from
     * @param message a message shown above the folder chooser, or null
     * @return the chosen destination, or null if none was chosen
     */
    public static WritableDatabaseService showDestinationDialog(
            AtomicBoolean rememberSetting,
            String fangMessage,
            String preferredServiceID,
            Component parent,
            WritableDatabaseService serviceOnlyToChooseFrom,
            String message) {

        Utils.ensureInitialized();

        // Cleared first, so it is true afterwards only if the user ticks the box during this
        // showing.
        if(rememberSetting != null) {
            rememberSetting.set(false);
        }
        OptionsPanel op = new OptionsPanel();

        // Offers every writable service except the one with the ID SearchResults; a non-null
        // serviceOnlyToChooseFrom replaces the whole list.
        List<WritableDatabaseService> writableServices = DatabaseServiceRegistry.getWritableServices().stream()
                .filter(service -> !service.getUniqueID().equals("SearchResults"))
                .collect(Collectors.toList());
        if(serviceOnlyToChooseFrom != null) {
            writableServices = Collections.singletonList(serviceOnlyToChooseFrom);
        }

        final String title = "Select Destination";
        final Dialogs.DialogOptions opts = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, title, parent, Dialogs.DialogIcon.NO_ICON);

        //if there is a message, explain why the dialog is popping up
        if(message != null) {
            op.addSpanningComponent(Dialogs.createTextComponentForDialog(message, true, opts));
        }


        //service tree combo box
        final ServiceTreeComboBox<GeneiousService> stcb = new ServiceTreeComboBox<GeneiousService>(writableServices, new ServiceTreeComboBox.Condition() {
            public boolean isTrue(GeneiousService value) {
                return value instanceof WritableDatabaseService && !((WritableDatabaseService) value).isReadOnly();
            }
        }, null, false);

        //service tree panel
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        //select the preferred service
        if(preferredServiceID != null && !preferredServiceID.equals("")) {
            final ServiceReference ruri = ServiceManager.findServiceReference(preferredServiceID);
            if(ruri != null) {
                stcb.setSelectedService(ruri.getService());
            }
        }
        panel.add(stcb, BorderLayout.CENTER);

        // Caps the combo box at 400 pixels wide so long folder names do not stretch the dialog;
        // the height stays as computed.
        if(stcb.getPreferredSize().getWidth() > 400) {
            stcb.setPreferredSize(new Dimension(400, (int)stcb.getPreferredSize().getHeight()));
        }

        //service tree panel buttons
        JButton newFolderButton = new JButton(new ServiceTreeComboBoxNewFolderAction(stcb, null));
        newFolderButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
        newFolderButton.setRolloverIcon(StandardIcons.folder.getIcons().getIcon16());
        panel.add(newFolderButton, BorderLayout.EAST);



        op.addSpanningComponent(panel);

        // Built even when it is not shown, so the later isSelected check always has a box to read;
        // a box that is not shown stays unticked.
        JCheckBox dontAskAgain = new JCheckBox("<html>Don't ask again <font color=\"gray\">(always save to selected folder)</font></html>");
        if(rememberSetting != null) {
            op.addSpanningComponent(dontAskAgain);
        }



        Object result = Dialogs.showDialog(opts, op);
        boolean ok = result.equals(Dialogs.OK);

        // The remember flag is set even when the dialog was cancelled.
        if(dontAskAgain.isSelected() && rememberSetting != null) {
            rememberSetting.set(true);
        }

        // OK with a writable service chosen returns that service; in every other case a non-empty
        // fangMessage asks the user to confirm before null is returned.
        if(ok && stcb.getSelectedService() instanceof WritableDatabaseService) {
            return (WritableDatabaseService)stcb.getSelectedService();
        }
        else if(fangMessage != null && !fangMessage.equals("")) {
            if(JOptionPane.showConfirmDialog(null, fangMessage, "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                return null;
            }
            else { //call again until they say yes or choose a folder
                // Answering no reopens the chooser through selectDestination with no preferred
                // folder. This repeats until the user picks a folder or confirms.
                return selectDestination(rememberSetting, fangMessage, "");
            }
        }
        else {
            return null;
        }
    }


    /**
     * Resolves the destination for generated documents according to users' preferences.
     * <p/>
     * This takes into account the selected folder if it is writable.
     *
     * @param forcePrompt yes if you want to be prompted regardless of your users preferences
     * @param serviceSelectionMessage a message to be displayed on the destination service selection dialog, if shown. Can be null.
     * @param onlyServiceToChoseFrom null for all database services, otherwise the database service from which to choose
     * @return the destination.
     */
    public static WritableDatabaseService resolveDestination(
            boolean forcePrompt, WritableDatabaseService onlyServiceToChoseFrom, String serviceSelectionMessage, AtomicBoolean rememberDestinationSetting) {
        String lastDestination = null;
        // The service currently selected in the service manager; when it is writable, its ID
        // becomes the folder preselected in the dialog.
        GeneiousService selectedService = ServiceManager.getInstance().getSelectedService() == null ? null : ServiceManager.getInstance().getSelectedService().getService();
        if(selectedService != null && selectedService instanceof WritableDatabaseService) {
            lastDestination = ((WritableDatabaseService)selectedService).getUniqueID();
        }

        final AtomicReference<WritableDatabaseService> destinationReference = new AtomicReference<WritableDatabaseService>();

        ViewPreferences.GeneratedDocumentsDestinationPolicy destinationPolicy = ViewPreferences.getGeneratedDocumentsDestinationPolicy();

        // Under tests no dialog is shown: the selected writable service is used, or the registry's
        // default service when there is none.
        if(TestGeneious.isRunningTest()) {
            if(selectedService != null && selectedService instanceof WritableDatabaseService) {
                return (WritableDatabaseService) selectedService;
            }
            return DatabaseServiceRegistry.getDefaultService();
        }

        // The dialog is skipped only when all of these hold: the policy says to use the selected
        // folder, that folder is writable and not read-only, and no prompt is forced. Every other
        // case shows the dialog.
        if(!(destinationPolicy == ViewPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk &&
                selectedService instanceof WritableDatabaseService && !forcePrompt && !((WritableDatabaseService) selectedService).isReadOnly())) {

            // Prefers the selected folder's ID and falls back to the stored last choice; an empty
            // string means no folder is preselected.
            final String lastDocumentId = lastDestination != null ? lastDestination : getPreferences().get(LAST_SAVE_TO_DESTINATION, "");
            final AtomicReference<String> serviceSelectionMessageReference = new AtomicReference<String>(serviceSelectionMessage);

            // When the selected folder is read-only and the caller gave no message, the dialog
            // explains why it opened.
            if(serviceSelectionMessage == null && selectedService instanceof WritableDatabaseService && ((WritableDatabaseService)selectedService).isReadOnly()) {
                final String folderName = ((WritableDatabaseService)selectedService).getFolderName();
                serviceSelectionMessageReference.set("<html><b>"+folderName+"</b> is a read only folder.  Please choose another destination for your results.</html>");
            }

            // The dialog is Swing code, so it runs on the event thread while this thread waits;
            // the atomic reference carries the result out of the Runnable.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    destinationReference.set(showDestinationDialog(rememberDestinationSetting, null, lastDocumentId, null, onlyServiceToChoseFrom, serviceSelectionMessageReference.get()));
                }
            });

            if(destinationReference.get() != null) {

                // Only an actual choice is stored; a cancel leaves the stored folder unchanged.
                getPreferences().put(LAST_SAVE_TO_DESTINATION, destinationReference.get().getUniqueID());
            }
        }
        else {
            destinationReference.set((WritableDatabaseService) selectedService);
        }
        return destinationReference.get();
    }
}
