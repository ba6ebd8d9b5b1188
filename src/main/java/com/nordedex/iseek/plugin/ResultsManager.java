package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.tasks.Task;
import com.nordedex.core.tasks.TaskListener;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.plugins.local.TemporaryDatabaseService;
import com.nordedex.utilities.Utils;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import jebl.util.ProgressListener;

public class ResultsManager {

    /**
     * Object to lock the database importing functionality.
     */
    private static final Object lock = new Object();

    /**
     * documents (PluginDocuments) is used when non-null, otherwise annotatedDocuments. The work is
     * handed to Utils.runNowOrLater and done under lock, so saves never interleave.
     */
    private static void saveResults(final List documents, final List annotatedDocuments, final DocumentImporter importer, final boolean showResults) {
        Utils.runNowOrLater(new Runnable() {
            public void run() {
                synchronized (lock) {
                    final TemporaryDatabaseService service = TemporaryDatabaseService.getInstance();
                    // The temporary service is needed only when no importer is given. Without
                    // either, the results are dropped with a warning.
                    if (service == null && importer == null) {
                        Logs.logWarning("Cannot save results before temporary service has been created.");
                        return;
                    }

                    final MemoryDocumentList list = new MemoryDocumentList();
                    if(documents != null) {
                        for(Object document : documents) {
                            list.addDocument(new AnnotatedDocumentImplementation((PluginDocument)document));
                        }
                    } else {
                        for(Object document : annotatedDocuments) {
                            list.addDocument((AnnotatedDocument)document);
                        }
                    }
                    // Results saved while the user was elsewhere are marked unread. Change events
                    // are fired only after every document has been marked.
                    if(!showResults) {
                        for(int i = 0; i < list.size(); i++) {
                            list.getDocument(i).setUnread(true);
                        }
                        for(int i = 0; i < list.size(); i++) {
                            list.getDocument(i).fireAllDocumentChangesComplete(false);
                        }
                    }

                    // Without an importer the documents go into the temporary database, and are
                    // shown there at once when showResults is set.
                    if(importer == null) {
                        addDocumentsToFolder(null, new ArrayList<AnnotatedPluginDocument>(list), service, showResults, false, new ArrayList<String>(), true, ProgressListener.EMPTY, false);
                        return;
                    }
                    Task task = importer.importDocuments(new DocumentListSelection(list), DocumentImporter.DuplicateNamePolicy.noAction);
                    task.addTaskListener(new TaskListener() {
                        public void taskStarted() {
                        }

                        public void statusChanged(String newStatus) {
                        }

                        public void taskFinished() {
                        }

                        public void descriptionChanged(String newDescription) {
                        }

                        // Documents are only ever shown from taskFailed, and only when showResults
                        // is set; the other callbacks do nothing.
                        public void taskFailed(String errorMessage) {
                            if(!showResults) {
                                return;
                            }
                            selectDocuments(new ArrayList<AnnotatedPluginDocument>(list));
                        }
                    });
                }
            }
        });
    }

    /**
     * save list of documents in background to current database.
     *
     * @param documents PluginDocuments to save
     * @param importer GeneiousService to call to import documents, null if to the tmp database.
     * @param showResults whether to display the saved documents when the import task ends
     */
    public static void saveDocumentList(List documents, DocumentImporter importer, boolean showResults) {
        saveResults(documents, null, importer, showResults);
    }

    /**
     * Save single document in background to current database.
     *
     * @param document AnnotatedPluginDocument to save
     * @param importer GeneiousService to call to import documents, null if to the tmp database.
     * @param showResults whether to display the saved document when the import task ends
     */
    public static void saveDocument(AnnotatedPluginDocument document, DocumentImporter importer, boolean showResults) {
        // Wraps the single document in a list so both save paths share saveResults.
        saveResults(null, Arrays.asList(document), importer, showResults);
    }

    /**
     * Selects the documents in the main window, showing the folder they are in.
     */
    private static void selectDocuments(List<AnnotatedPluginDocument> documents) {
        List<URN> urns = new ArrayList<URN>();
        for (AnnotatedPluginDocument document : documents) {
            urns.add(document.getURN());
        }
        DocumentUtilities.selectDocuments(urns);
    }

    /**
     * The folder selected in the main window, if documents can be added to it.
     */
    private static WritableDatabaseService selectedWritableFolder() {
        GeneiousService selected = ServiceUtilities.getSelectedService();
        if (selected instanceof WritableDatabaseService && !((WritableDatabaseService) selected).isReadOnly()) {
            return (WritableDatabaseService) selected;
        }
        return null;
    }

    /**
     * The selected folder unless alwaysAsk is set; otherwise, or when no writable folder within
     * the given one is selected, the user chooses one.
     *
     * @param within the folder the choice is limited to, or null for any folder.
     * @param message shown above the folders, or null.
     * @return the folder, or null if the user cancelled.
     */
    public static WritableDatabaseService chooseWritableService(boolean alwaysAsk, WritableDatabaseService within, String message) {
        WritableDatabaseService selected = alwaysAsk ? null : selectedWritableFolder();
        if (selected != null && (within == null || selected.getUniqueID().startsWith(within.getUniqueID()))) {
            return selected;
        }
        return selectFolder(null, message, null, GuiUtilities.getMainFrame(), within, null);
    }

    public static WritableDatabaseService getWritableService(boolean alwaysAsk, WritableDatabaseService within, String message) {
        return chooseWritableService(alwaysAsk, within, message);
    }

    /**
     * Where generated documents go, following the destination policy of the view preferences.
     */
    public static WritableDatabaseService chooseResultsLocation(boolean alwaysAsk, WritableDatabaseService within, String message) {
        boolean ask = alwaysAsk || ViewPreferences.getDestinationPolicy() == ViewPreferences.GeneratedDocumentsDestinationPolicy.AlwaysAsk;
        return chooseWritableService(ask, within, message);
    }

    public static WritableDatabaseService chooseResultsFolder(boolean alwaysAsk, WritableDatabaseService within, String message) {
        return chooseResultsLocation(alwaysAsk, within, message);
    }

    /**
     * Shows the writable folders as a tree for the user to choose one.
     *
     * @param title the dialog title, or null for "Choose Folder".
     * @param message shown above the folders, or null.
     * @param idOfSelectedFolder the unique id of the folder selected at first, or null.
     * @param within the folder whose subfolders are offered, or null for all databases.
     * @param okButtonText the text of the button that chooses, or null for "OK".
     * @return the chosen folder, or null if the user cancelled or chose a read-only folder.
     */
    public static WritableDatabaseService selectFolder(final String title, final String message, final String idOfSelectedFolder, final Component parent,
                                                       final WritableDatabaseService within, final String okButtonText) {
        // The dialog is built and shown on the event thread, whatever thread asks.
        return ThreadUtilities.invokeNowOrWait(new java.util.concurrent.Callable<WritableDatabaseService>() {
            public WritableDatabaseService call() {
                return selectFolderOnDispatchThread(title, message, idOfSelectedFolder, parent, within, okButtonText);
            }
        });
    }

    private static WritableDatabaseService selectFolderOnDispatchThread(String title, String message, String idOfSelectedFolder, Component parent,
                                                       WritableDatabaseService within, String okButtonText) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        List<WritableDatabaseService> roots = within != null ? Collections.singletonList(within) : PluginUtilities.getWritableDatabaseServiceRoots();
        final JTree tree = new JTree(root);
        for (WritableDatabaseService service : roots) {
            root.add(folderNode(service, idOfSelectedFolder, tree));
        }
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        ((DefaultTreeModel) tree.getModel()).reload();
        if (tree.getSelectionPath() != null) {
            tree.scrollPathToVisible(tree.getSelectionPath());
        }
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        if (message != null) {
            panel.add(new JLabel(message), BorderLayout.NORTH);
        }
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(350, 300));
        panel.add(scrollPane, BorderLayout.CENTER);
        String ok = okButtonText != null ? okButtonText : "OK";
        Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{ok, "Cancel"},
                title != null ? title : "Choose Folder", parent, Dialogs.DialogIcon.NO_ICON), panel);
        if (!ok.equals(result) || tree.getSelectionPath() == null) {
            return null;
        }
        WritableDatabaseService chosen = (WritableDatabaseService) ((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent()).getUserObject();
        if (chosen.isReadOnly()) {
            Dialogs.showMessageDialog(chosen.getName() + " is read-only.", "Read-Only Folder", parent, Dialogs.DialogIcon.INFORMATION);
            return null;
        }
        return chosen;
    }

    private static DefaultMutableTreeNode folderNode(final WritableDatabaseService service, String idOfSelectedFolder, JTree tree) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(service) {
            @Override
            public String toString() {
                return service.getName();
            }
        };
        for (GeneiousService child : service.getChildServices()) {
            if (child instanceof WritableDatabaseService && !((WritableDatabaseService) child).isHidden()) {
                node.add(folderNode((WritableDatabaseService) child, idOfSelectedFolder, tree));
            }
        }
        if (service.getUniqueID().equals(idOfSelectedFolder)) {
            tree.setSelectionPath(new TreePath(node.getPath()));
        }
        return node;
    }

    /**
     * Copies the documents into the folder, or moves them there when move is set.
     *
     * @param select whether to select the added documents afterwards.
     * @param markUnread whether the added documents are marked unread.
     * @param errors receives a message for each document that could not be added.
     * @param reportErrors whether those messages are shown to the user.
     * @return the documents as added to the folder.
     */
    public static List<AnnotatedPluginDocument> addDocumentsToFolder(Component parent, List<AnnotatedPluginDocument> documents,
                                                                     WritableDatabaseService folder, boolean select, boolean markUnread,
                                                                     List<String> errors, boolean reportErrors,
                                                                     ProgressListener progressListener, boolean move) {
        List<AnnotatedPluginDocument> added = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if (progressListener.isCanceled()) {
                break;
            }
            try {
                AnnotatedPluginDocument addedDocument;
                if (move && folder.moveDocument(document, progressListener)) {
                    addedDocument = document;
                } else {
                    addedDocument = folder.addDocumentCopy(document, progressListener);
                }
                if (markUnread) {
                    addedDocument.setUnread(true);
                }
                added.add(addedDocument);
            } catch (DatabaseServiceException e) {
                errors.add(document.getName() + ": " + e.getMessage());
            }
        }
        if (reportErrors && !errors.isEmpty()) {
            StringBuilder message = new StringBuilder("Some documents could not be added to " + folder.getName() + ":");
            for (String error : errors) {
                message.append("\n").append(error);
            }
            Dialogs.showMessageDialog(message.toString(), "Documents Not Added", parent, Dialogs.DialogIcon.WARNING);
        }
        if (select) {
            selectDocuments(added);
        }
        return added;
    }

    /**
     * Adds the documents generated from the source documents.
     *
     * @param folder where the results go, or null to choose: beside the sources when
     *               besideSources is set and their folder is writable, otherwise as the results
     *               location.
     * @param deleteSources whether the source documents are removed once the results are added.
     * @param select whether to select the results afterwards.
     * @param wait whether to add them before returning; otherwise they are added in the
     *             background and nothing is returned.
     * @return the results as added, or an empty list when they are added in the background or no
     * folder was chosen.
     */
    public static List<AnnotatedPluginDocument> addResults(final Component parent, final List<AnnotatedPluginDocument> sourceDocuments,
                                                           WritableDatabaseService folder, final boolean deleteSources, final boolean select,
                                                           final List<AnnotatedDocument> results, boolean wait,
                                                           final ProgressListener progressListener, boolean besideSources) {
        if (folder == null && besideSources && !sourceDocuments.isEmpty() && sourceDocuments.get(0).getDatabase() instanceof WritableDatabaseService
                && !((WritableDatabaseService) sourceDocuments.get(0).getDatabase()).isReadOnly()) {
            folder = (WritableDatabaseService) sourceDocuments.get(0).getDatabase();
        }
        if (folder == null) {
            folder = chooseResultsLocation(false, null, null);
            if (folder == null) {
                return Collections.emptyList();
            }
        }
        final WritableDatabaseService destination = folder;
        final List<AnnotatedPluginDocument> added = new ArrayList<AnnotatedPluginDocument>();
        Runnable add = new Runnable() {
            public void run() {
                added.addAll(addDocumentsToFolder(parent, new ArrayList<AnnotatedPluginDocument>(results), destination, select,
                        !select, new ArrayList<String>(), true, progressListener, false));
                if (deleteSources) {
                    for (AnnotatedPluginDocument source : sourceDocuments) {
                        try {
                            if (source.getDatabase() instanceof WritableDatabaseService) {
                                ((WritableDatabaseService) source.getDatabase()).removeDocument(source, progressListener);
                            }
                        } catch (DatabaseServiceException e) {
                            Dialogs.showMessageDialog("Could not remove " + source.getName() + ": " + e.getMessage(), "Source Not Removed", parent, Dialogs.DialogIcon.WARNING);
                        }
                    }
                }
            }
        };
        if (wait) {
            add.run();
        } else {
            new Thread(add, "add results").start();
        }
        return added;
    }

    /**
     * While a caller holds this lock, pending saves wait.
     */
    public static Object getLock() {
        return lock;
    }
}
