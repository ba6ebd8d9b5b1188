package com.nordedex.plugins.local;

import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.repository.DummyRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.repository.RepositoryListener;
import com.nordedex.core.tasks.Task;
import com.nordedex.geneious.common.GeneiousUtils;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetriever;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.plugins.lucene.FileSystemDirectoryRepository;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.virion.jam.util.SimpleListener;

/**
 * Services used to search the local repository or some sub-portion of it
 */
public class LocalDatabaseService implements LocalDatabaseServiceInterface, BrowsableDatabaseService, DocumentImporter {

    public Repository repository = null;

    private boolean deletable;
    
    private GeneiousServiceListener listener;

    private GeneiousService.ServiceStatus status = GeneiousService.ServiceStatus.UNAVAILABLE;

    private List childServices = new ArrayList();

    public Repository rootRepository;

    private LocalDatabaseService parentService;

    public LocalDatabaseService(LocalDatabaseService parent, String name, Repository repository, boolean deletable) {
        if(parent == null){ //if parent is null this is root service - needs to get root repository
            try {
                // Only a root service, with no parent, opens the on-disk repository under the user
                // data folder "local".
                rootRepository = FileSystemDirectoryRepository.openRepository(Utils.getUserDataFile("local").getAbsolutePath());
            }catch (RepositoryException e){
                GeneiousUtils.reportError("Failed to initialise Local Documents", e);
                // If opening fails, a DummyRepository is used so rootRepository is never null
                // after a root service is built.
                rootRepository = new DummyRepository(null);
            }

            try {
                repository = rootRepository.getRemoteRepository();
            }catch(RepositoryException e){
                GeneiousUtils.reportError("Failed to initialise Local Documents", e);
            }
        }
        this.deletable = deletable;
        this.repository = repository;
        this.parentService = parent;
    }

    /**
     * Recreate child services based on the current files and directories in the Repository
     */
    public synchronized void refreshChildren() throws RepositoryException{
        String[] directories = repository.getChildNames();
        // Seeding from deletable means only a non-deletable service ever looks for, or creates, an
        // "Incoming" child; deletable folders skip the scan.
        boolean incomingExists = deletable;                                   //keep track of whether we have an "Incoming" folder
        if(!incomingExists){
            for (String name : directories) {
                if(name.equals("Incoming")) {
                    incomingExists = true;
                }
            }
        }
        if(!incomingExists) { //add it if it doesn't already exist
            repository.getChildRepository("Incoming");
        }

        //loop through the repositories
        if(repository == null) return;
        for (String name : directories) {

            //for each repository - does a child service exist for it?
            Repository r = repository.findChildRepository(name);
            boolean serviceExists = false;
            for (Object childService  : childServices){
                LocalDatabaseService child = (LocalDatabaseService) childService;
                // Matching is by reference, so an existing child service is recognised only when
                // findChildRepository returns the same object the child was built with.
                if(child.repository == r) serviceExists = true;
            }
            if(!serviceExists){
                LocalDatabaseService child;
                // If it is "Incoming", we want a temporaryService
                //Don't make a "Incoming" TempService if this service is already undeleteable
                if(name.equals("Incoming") && !deletable) {
                    child = new TemporaryDatabaseService(this, name, r, true);
                }else{
                    child = new LocalDatabaseService(this, name, r, true);
                }
                childServices.add(child);
                // The listener is set by initialize, so initialize must run before any refresh
                // that adds a child.
                listener.childServiceAdded(child);
            }
        }
    }

    public QueryField[] getSearchFields() {
        return repository.getQueryFields();
    }

    public void setFieldChangedListener(SimpleListener listener) {
        repository.addSimpleListener(listener);
    }

    public DocumentRetriever getDocumentRetriever(Query query) {
        return null;
    }

    /**
     * With counts shown, name "Docs", size 12 and 3 unread gives "Docs (12, <b>3 unread</b>)";
     * with 0 unread it gives "Docs (12)".
     */
    public String getServiceTreeLabel(boolean showColor, boolean showCounts) {
        String name = repository.getName();
        if(!showCounts) return name;

        // Both counts are taken with the opposite of showColor as their flag.
        boolean isDonor = !showColor;
        int unreadDocs = repository.getDocumentCount(isDonor);
        int totalSize = repository.getDocumentSize(isDonor);
        String treeLabel = name+" ("+totalSize;
        if(unreadDocs > 0){
            treeLabel +=", <b>"+unreadDocs+" unread</b>)";
        }else{
            treeLabel+=")";
        }
        return treeLabel;
    }

    /**
     * @return Given name for service
     */
    public String getName() {
       // The "Folder: " prefix is relied on by newFolderAction when it checks suggested names
       // against child service names.
       return "Folder: " + repository.getName();
    }

    /**
     * @return A short description of what the service is
     */
    public String getDescription() {
        String name = repository.getName();
        return name + " folder for storing your documents.";
    }

    /**
     * @return XHTML help describing how to use the service
     */
    public String getHelp() {
        return "This is your Local Documents service. " +
               "You can drag and drop articles and sequences that you find " +
               "in external databases (for example NCBI) into this folder for future reference." +
               "<br> <br>" +
               "You can also create folders inside your Local Documents for " +
               "improved management of your data.";
    }

    public Icons getIcons() {
        return GuiUtils.getIcon("folderBlue.png");
    }

    public String getUniqueID() {
        // The type name doubles as the key deleteFolder uses to remove this repository from its
        // parent.
        return repository.getTypeName();
    }

    public java.util.List getActionsAlwaysEnabled() {
        return null;
    }

    public java.util.List getActionsEnabledWhenServiceSelected() {
        List l = new ArrayList();
        l.add(newFolderAction);
        l.add(deleteFolderAction);
        l.add(clearFolderAction);
        l.add(renameFolderAction);
        l.add(exportFolderAction);
        // Disabling changes the shared action objects, and deletable is set only in the
        // constructor, so these two actions stay disabled for the life of a non-deletable service.
        if (!deletable) { //if repository can't be deleted then disable deleteFolderAction and renameFolderAction
            deleteFolderAction.setEnabled(false);
            renameFolderAction.setEnabled(false);
        }
        return l;
    }

    public GeneiousService.ServiceStatus getStatus() {
        return status;
    }

    private void setStatus(GeneiousService.ServiceStatus status){
        this.status = status;
        listener.statusChanged(status);
    }

    public java.util.List getChildServices() {
        return childServices;
    }

    public void initialize(final GeneiousServiceListener serviceListener) {
        this.listener = serviceListener;
        // The listener is registered before the first refresh, and stays registered even if that
        // refresh fails.
        repository.addListener(new RepositoryListener() {
            public void onRepositoryChanged(boolean modified) {
                // Status is re-announced on every change; children are rebuilt only when the
                // change is a modification.
                serviceListener.statusChanged(getStatus());
                try{
                    if(modified) {
                        refreshChildren();
                    }
                }catch(RepositoryException e){
                    Logs.logSevere("com.nordedex.geneious.application", e.getMessage());
                }
            }
        });

        try{
            refreshChildren();
        }catch(RepositoryException e){
            Logs.logSevere("com.nordedex.geneious.application", e.getMessage());
            // A failed first refresh leaves the service UNAVAILABLE and skips the AVAILABLE
            // announcement below.
            setStatus(GeneiousService.ServiceStatus.UNAVAILABLE);
            return;
        }
        Logs.logFineSilently("service "+getName()+" has finished initialising");
        setStatus(GeneiousService.ServiceStatus.AVAILABLE);
    }

    public boolean canShutdown() {

        // A non-deletable service may shut down only while its repository is enabled.
        return deletable || repository.isEnabled();
    }

    public void shutdown() {
        //if this is an undeletable repository then refresh repository
        if (!deletable) {
            repository.refresh();
        }
    }

    public com.nordedex.geneious.publicapi.plugin.GeneiousPreferences getPreferences() {
        return null;
    }

    public final LiveDocumentList search(Query query) throws RepositoryException{
        return repository.searchDocuments(query);
    }

    public final LiveDocumentList getDocumentList() {
        return this.repository.getDocumentList();
    }

    public Task importDocuments(DocumentListSelection documentListSelection) {
        return documentListSelection.transferDocuments(repository);
    }

    /**
     *Action which will open a dialog to create a new directory -> a sub service of this service
     */
    public GeneiousAction newFolderAction = new GeneiousAction("New Folder...",
                                                     "Create a new local folder", null, null,
                                                     GeneiousActionOptions.MenuLocation.File,
                                                     0.0, true, false, null){
        public final void actionPerformed(ActionEvent e) {
            String suggestedName = "New Folder";
            List<GeneiousService> childServices = getChildServices();
            if(childServices != null){
                List<String> names = new ArrayList<String>();
                for(GeneiousService service : childServices){
                    names.add(service.getName());
                }
                int i =1;
                // Child names carry the "Folder: " prefix from getName, so the check must add it
                // too.
                while (names.contains("Folder: " + suggestedName)) {
                    // "New Folder" is 10 characters, so substring(0, 10) always keeps the base
                    // name and only the counter changes: "New Folder 1", "New Folder 2", and so
                    // on.
                    suggestedName = suggestedName.substring(0, 10) + " " + i;
                    i++;
                }
            }
            String newName = (String)JOptionPane.showInputDialog(null,
                            "New folder name:",
                            "Create New Folder",
                            JOptionPane.PLAIN_MESSAGE, null, null,
                            suggestedName); //the user's input
            if (newName != null) //if user clicked cancel ignore
            {
                //create a child repository of this service's repository, unless a folder with that name already exists
                try{
                    // An exact match on an existing folder name selects that folder instead of
                    // creating a second one.
                    List directories = getChildServicesOf(LocalDatabaseService.this);
                    for(Object serObj : directories){
                        GeneiousService ser = (GeneiousService)serObj;
                        if(ser instanceof LocalDatabaseService){
                            LocalDatabaseService dbSer = (LocalDatabaseService)ser;
                            if(dbSer.repository.getName().equals(newName)) {
                                ISeekFrame.getInstance().selectService2(ser);
                                return;
                            }
                        }
                    }
                    // No child service is added here; refreshChildren builds services from the
                    // repository's child names.
                    getRepositoryOf(LocalDatabaseService.this).getChildRepository(newName);
                }catch (RepositoryException ex){
                    GeneiousUtils.reportError("Failed to create folder", ex);
                }
            }
        }
    };

        /**
     *Action which will open a dialog to rename a service and if the user chooses, rename the repository
     */
    public GeneiousAction renameFolderAction = new GeneiousAction("Rename Folder...",
                                                     "Rename this local folder", null, null,
                                                     GeneiousActionOptions.MenuLocation.File,
                                                     0.03, true, false, null){
        public final void actionPerformed(ActionEvent e) {
            String suggestedName = getRepositoryOf(LocalDatabaseService.this).getName();
            String newName = (String)JOptionPane.showInputDialog(null,
                            "New folder name:",
                            "Rename Folder",
                            JOptionPane.PLAIN_MESSAGE, null, null,
                            suggestedName); //the user's input
            if (newName != null) //if user clicked cancel ignore
            {
                try{
                    // A false result means the name is already taken, and nothing has been
                    // renamed.
                    boolean canRename = getRepositoryOf(LocalDatabaseService.this).rename(newName);
                    if (!canRename){
                        GuiUtils.showMessage(null, "Could not rename folder because the name already exists", "Warning", JOptionPane.WARNING_MESSAGE);
                    }else{
                        //remove this service from its parent
                        removeChildServiceFrom(getParentOf(LocalDatabaseService.this), LocalDatabaseService.this);
                    }
                }catch (RepositoryException ex){
                    GeneiousUtils.reportError("Failed to create folder", ex);
                }
            }
        }
    };

        public GeneiousAction exportFolderAction = new GeneiousAction("Export Folder...",
                                                     "Export local folder and subfolders", null, null,
                                                     GeneiousActionOptions.MenuLocation.File,
                                                     0.04, true, false, null){
        public final void actionPerformed(ActionEvent e) {
            File saveFile = LocalDatabaseExporterImporter.chooseSaveFile("Export Folder");
            // A null file means the chooser was cancelled, so nothing is exported.
            if (saveFile != null)
                LocalDatabaseExporterImporter.exportRepository(saveFile, getRepositoryOf(LocalDatabaseService.this));
        }
    };

    /**
     *Action which will delete the repository and remove this service from its parent
     */
    public GeneiousAction deleteFolderAction = new GeneiousAction("Delete Folder",
                                                     "Delete this local folder", null, null,
                                                     GeneiousActionOptions.MenuLocation.File,
                                                     0.02, true, false, null){
        public final void actionPerformed(ActionEvent e) {
            deleteFolder();
        }
    };

    /**
     *Action which will delete all documents in the repository
     */
    public GeneiousAction clearFolderAction = new GeneiousAction("Clear Folder",
                                                     "Delete all documents within this folder", null, null,
                                                     GeneiousActionOptions.MenuLocation.NotPresent,
                                                     0.2, true, false, null){
        public final void actionPerformed(ActionEvent e) {
            int response = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete all documents from this folder?", "Confirm clear?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (response == JOptionPane.YES_OPTION) {
                try {
                    // Clearing asks no further question once confirmed and leaves the folder and
                    // its subfolders in place.
                    getRepositoryOf(LocalDatabaseService.this).clearDocuments();
                } catch (RepositoryException e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    /**
     * The list is changed before the listener is told, so a listener reading getChildServices no
     * longer sees the child.
     */
    private void removeChildService(LocalDatabaseService child){
        childServices.remove(child);
    	listener.childServiceRemoved(child);
    }

    public void deleteFolder(){
        // A non-deletable service ignores the request without showing any dialog.
        if (deletable){
            int response = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete this folder?", "Confirm delete?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (response == JOptionPane.YES_OPTION){
                try {
                    // The repository is removed first, so if that throws, the child service stays
                    // listed in its parent.
                    repository.getParentRepository().removeRepository(repository.getTypeName());
                    parentService.removeChildService(this);
                } catch (RepositoryException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * These static accessors let the action classes, and other code, reach a given service's
     * fields.
     */
    public static List getChildServicesOf(LocalDatabaseService dbService){
        return dbService.childServices;
    }

    public static Repository getRepositoryOf(LocalDatabaseService dbService){
        return dbService.repository;
    }

    public static void removeChildServiceFrom(LocalDatabaseService dbService, LocalDatabaseService child){
        dbService.removeChildService(child);
    }

    public static LocalDatabaseService getParentOf(LocalDatabaseService dbService){
        return dbService.parentService;
    }
}
