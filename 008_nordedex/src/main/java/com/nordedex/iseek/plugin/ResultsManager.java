package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.tasks.Task;
import com.nordedex.core.tasks.TaskListener;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.plugins.local.TemporaryDatabaseService;
import com.nordedex.utilities.Utils;

import java.util.Arrays;
import java.util.List;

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

                    if(importer != null) {
                        ((LocalDatabaseService)importer).getName();
                    }
                    // Imports into the given importer, else into the temporary database.
                    Task task = importer == null ? service.importDocuments(new DocumentListSelection(list))
                            : importer.importDocuments(new DocumentListSelection(list));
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
                            if(importer == null) {
                                ISeekFrame.getInstance().selectService2(service);
                            }
                            if(!ISeekFrame.getInstance().isFocused()) {
                                ISeekFrame.getInstance().requestFocus();
                            }


                            // The cast requires the selected panel to be a DatabaseServicePanel.
                            // Showing is queued through Utils.invokeLater rather than run inline.
                            Runnable showPanel  = new Runnable() {
                                public void run() {
                                    ((DatabaseServicePanel)ISeekFrame.getInstance().selectedServicePanel).showDocuments(list, true, true, true);
                                }
                            };
                            Utils.invokeLater(showPanel);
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
     * While a caller holds this lock, pending saves wait.
     */
    public static Object getLock() {
        return lock;
    }
}
