/*
 * Serves a tree of local document folders, each service wrapping one repository and its child
 * services wrapping child repositories. A service with a null parent first opens the on-disk
 * repository under the user data "local" path, then keeps the repository it was given. initialize
 * must run first: it stores the listener that refreshChildren, setStatus and removeChildService
 * call, wires repository change events to refreshChildren, and marks the service available.
 * Document lookups always start at the root service and descend through visible and hidden child
 * folders. Per-document XML and hidden elements live in the repository's configuration, keyed by
 * category strings.
 */
package com.nordedex.plugins.local;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.repository.DummyRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.repository.DefaultRepository;
import com.nordedex.core.repository.RepositoryListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.core.repository.RepositoryDocumentListener;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.tasks.Task;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.application.BackupAction;
import com.nordedex.plugins.lucene.FileSystemDirectoryRepository;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Services used to search the local repository or some sub-portion of it
 */
public class LocalDatabaseService extends WritableDatabaseService implements LocalDatabaseServiceInterface, BrowsableDatabaseService {

    /**
     * The repository this folder lists and stores into. Other services read it directly:
     * refreshChildren and createChildFolder match children to repositories by identity, and
     * lookups reach a folder's documents through it.
     */
    public Repository repository = null;

    /**
     * Whether the folder may be deleted or renamed. In refreshChildren it also decides whether an
     * "Incoming" child is ensured: only non-deletable folders get one.
     */
    private boolean deletable;
    
    /**
     * Set only by initialize; until then setStatus, removeChildService and refreshChildren (when
     * it adds a child) would dereference null.
     */
    private GeneiousServiceListener listener;
    private RepositoryDocumentListener documentListener;

    /**
     * Stays UNAVAILABLE until initialize has finished a successful refreshChildren.
     */
    private GeneiousService.ServiceStatus status = GeneiousService.ServiceStatus.UNAVAILABLE;

    /**
     * Raw list of LocalDatabaseService children, added by refreshChildren and removed by
     * removeChildService; hidden folders are never put here.
     */
    private List childServices = new ArrayList();

    /**
     * Assigned only when the service is built with a null parent.
     */
    public Repository rootRepository;

    /**
     * Null for the root; getRootService follows these links upward.
     */
    private LocalDatabaseService parentService;

    /**
     * Child repositories whose names start with this are hidden folders, never shown as child services.
     */
    private static final String HIDDEN_PREFIX = ".hidden.";

    /**
     * Hidden folder services keyed by name without HIDDEN_PREFIX, filled lazily by
     * _getHiddenFolder; the map itself is the lock for every access.
     */
    private final Map<String, LocalDatabaseService> hiddenFolders = new HashMap<String, LocalDatabaseService>();

    /**
     * The repository argument is what this.repository ends up holding, also for the root.
     * rootRepository is only opened when parent is null, with a DummyRepository fallback if
     * opening fails.
     */
    public LocalDatabaseService(LocalDatabaseService parent, String name, Repository repository, boolean deletable) {
        if(parent == null){ //if parent is null this is root service - needs to get root repository
            try {
                rootRepository = FileSystemDirectoryRepository.openRepository(Utils.getUserDataFile("local").getAbsolutePath());
            }catch (RepositoryException e){
                ErrorUtilities.displayExceptionMessage("Failed to initialise Local Documents", e);
                rootRepository = new DummyRepository(null);
            }

            try {
                repository = rootRepository.getRemoteRepository();
            }catch(RepositoryException e){
                ErrorUtilities.displayExceptionMessage("Failed to initialise Local Documents", e);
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
        // The names are read before "Incoming" may be created below, so a newly created Incoming
        // gets its service on a later refresh, not in this pass.
        String[] directories = repository.getChildNames();
        // Deletable folders start as true and so never get an Incoming child; only non-deletable
        // folders, such as the root, scan for one. For example, names ["Work"] on the root leads
        // to Incoming being created.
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
        // Only adds services for folders that have none yet; services for vanished folders are
        // removed elsewhere, through removeChildService.
        for (String name : directories) {
            if (name.startsWith(HIDDEN_PREFIX)) continue; // hidden folders never show as child services

            //for each repository - does a child service exist for it?
            Repository r = repository.findChildRepository(name);
            // Matching is by object identity, so a folder counts as served only if
            // findChildRepository returns the very instance an existing child holds.
            boolean serviceExists = false;
            for (Object childService  : childServices){
                LocalDatabaseService child = (LocalDatabaseService) childService;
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
                // Tells the service listener, so this needs initialize to have run.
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

    /**
     * With counts, builds e.g. "Work (12, <b>3 unread</b>)" from a size of 12 and 3 unread, or
     * "Work (12)" when nothing is unread. showColor is negated and passed to both repository
     * calls.
     */
    public String getServiceTreeLabel(boolean showColor, boolean showCounts) {
        String name = repository.getName();
        if(!showCounts) return name;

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
       // The "Folder: " prefix matters: newFolderAction compares child names against "Folder: "
       // plus the suggested name.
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
    protected String _getHelp() {
        return "This is your Local Documents service. " +
               "You can drag and drop articles and sequences that you find " +
               "in external databases (for example NCBI) into this folder for future reference." +
               "<br> <br>" +
               "You can also create folders inside your Local Documents for " +
               "improved management of your data.";
    }

    protected Icons _getIcons() {
        return IconUtilities.getIcons("folderBlue.png");
    }

    /**
     * The repository type name also serves as the key deleteFolder and removeChildFolder pass to
     * removeRepository.
     */
    protected String getRootUniqueId() {
        return repository.getTypeName();
    }

    /**
     * The actions are instance fields, so disabling them here lasts for this service; nothing in
     * this class enables them again.
     */
    protected java.util.List _getActionsEnabledWhenServiceSelected() {
        List l = new ArrayList();
        l.add(newFolderAction);
        l.add(deleteFolderAction);
        l.add(clearFolderAction);
        l.add(renameFolderAction);
        l.add(exportFolderAction);
        if (!deletable) { //if repository can't be deleted then disable deleteFolderAction and renameFolderAction
            deleteFolderAction.setEnabled(false);
            renameFolderAction.setEnabled(false);
        }
        return l;
    }

    public GeneiousService.ServiceStatus getStatus() {
        return status;
    }

    /**
     * Records the status and reports it to the listener, which must already be set.
     */
    private void setStatus(GeneiousService.ServiceStatus status){
        this.status = status;
        listener.statusChanged(status);
    }

    public void initialize(final GeneiousServiceListener serviceListener) {
        // The listener is stored before anything else, because refreshChildren and setStatus below
        // call it.
        this.listener = serviceListener;
        repository.addListener(new RepositoryListener() {
            // Every change re-reports the current status, but children are refreshed only when the
            // repository reports a modification; refresh failures are only logged.
            public void onRepositoryChanged(boolean modified) {
                serviceListener.statusChanged(getStatus());
                try{
                    if(modified) {
                        refreshChildren();
                    }
                }catch(RepositoryException e){
                    Logs.warning(e.getMessage());
                }
            }
        });

        // A browse of this folder lists its documents, so its viewers browse again when they change.
        // The repository holds its document listeners weakly, so this service keeps a reference.
        documentListener = new RepositoryDocumentListener() {
            public void documentAdded(AnnotatedDocument d) {
                documentsChanged();
            }

            public void documentRemoved(AnnotatedDocument d) {
                documentsChanged();
            }

            public void documentsChanged() {
                for (DatabaseServiceListener databaseServiceListener : getDatabaseServiceListeners()) {
                    databaseServiceListener.browsableContentsChanged();
                }
            }
        };
        ((DefaultRepository) repository).addDocumentListener(documentListener);

        // A failed first refresh leaves the service UNAVAILABLE and skips the availability log and
        // status.
        try{
            refreshChildren();
        }catch(RepositoryException e){
            Logs.warning(e.getMessage());
            setStatus(GeneiousService.ServiceStatus.UNAVAILABLE);
            return;
        }
        Logs.logFineSilently("service "+getName()+" has finished initialising");
        setStatus(GeneiousService.ServiceStatus.AVAILABLE);
    }

    /**
     * Deletable folders can always shut down; a non-deletable one only while its repository is
     * enabled.
     */
    public boolean canShutdown() {

        return deletable || repository.isEnabled();
    }

    /**
     * Deletable folders do nothing on shutdown.
     */
    protected void _shutdown() {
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

    /**
     * The selection moves its documents into this folder's repository, and the returned Task
     * carries out the transfer.
     */
    public Task importDocuments(DocumentListSelection documentListSelection) {
        return documentListSelection.transferDocuments(repository);
    }

    /**
     *Action which will open a dialog to create a new directory -> a sub service of this service
     */
    public GeneiousAction newFolderAction = new GeneiousAction(new GeneiousActionOptions("New Folder...",
                                                     "Create a new local folder").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.0).setInPopupMenu(true)){
        // Finds a name not yet used by a child. "New Folder" is exactly 10 characters, so
        // substring(0, 10) always keeps that base: with "New Folder" and "New Folder 1" taken, the
        // suggestion becomes "New Folder 2".
        public final void actionPerformed(ActionEvent e) {
            String suggestedName = "New Folder";
            List<GeneiousService> childServices = getChildServices();
            if(childServices != null){
                List<String> names = new ArrayList<String>();
                for(GeneiousService service : childServices){
                    names.add(service.getName());
                }
                int i =1;
                // Child getName values carry the "Folder: " prefix, so the candidate is compared
                // with that prefix added.
                while (names.contains("Folder: " + suggestedName)) {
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
                    // If a child folder already has the entered name, that child is selected
                    // instead and nothing is created.
                    List directories = getChildServicesOf(LocalDatabaseService.this);
                    for(Object serObj : directories){
                        GeneiousService ser = (GeneiousService)serObj;
                        if(ser instanceof LocalDatabaseService){
                            LocalDatabaseService dbSer = (LocalDatabaseService)ser;
                            if(dbSer.repository.getName().equals(newName)) {
                                ServiceRegistry.getInstance().setSelectedService(ServiceRegistry.getServiceById(ser.getUniqueID()), null);
                                return;
                            }
                        }
                    }
                    // Only the child repository is created here; its service appears when
                    // refreshChildren next runs.
                    getRepositoryOf(LocalDatabaseService.this).getChildRepository(newName);
                }catch (RepositoryException ex){
                    ErrorUtilities.displayExceptionMessage("Failed to create folder", ex);
                }
            }
        }
    };

        /**
     *Action which will open a dialog to rename a service and if the user chooses, rename the repository
     */
    public GeneiousAction renameFolderAction = new GeneiousAction(new GeneiousActionOptions("Rename Folder...",
                                                     "Rename this local folder").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.03).setInPopupMenu(true)){
        // The dialog starts from the folder's current repository name.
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
                    // rename answers false when the name is already taken, and the user is warned
                    // in that case.
                    boolean canRename = getRepositoryOf(LocalDatabaseService.this).rename(newName);
                    if (!canRename){
                        GuiUtils.showMessage(null, "Could not rename folder because the name already exists", "Warning", JOptionPane.WARNING_MESSAGE);
                    }else{
                        //remove this service from its parent
                        removeChildServiceFrom(getParentOf(LocalDatabaseService.this), LocalDatabaseService.this);
                    }
                }catch (RepositoryException ex){
                    ErrorUtilities.displayExceptionMessage("Failed to create folder", ex);
                }
            }
        }
    };

        public GeneiousAction exportFolderAction = new GeneiousAction(new GeneiousActionOptions("Export Folder...",
                                                     "Export local folder and subfolders").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.04).setInPopupMenu(true)){
        public final void actionPerformed(ActionEvent e) {
            // Asks for the file (nothing is exported if cancelled), then exports this folder and its subfolders.
            BackupAction.doBackup(LocalDatabaseService.this, true, false);
        }
    };

    /**
     *Action which will delete the repository and remove this service from its parent
     */
    public GeneiousAction deleteFolderAction = new GeneiousAction(new GeneiousActionOptions("Delete Folder",
                                                     "Delete this local folder").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.02).setInPopupMenu(true)){
        public final void actionPerformed(ActionEvent e) {
            // The deletable check and confirmation dialog are done in deleteFolder.
            deleteFolder();
        }
    };

    /**
     *Action which will delete all documents in the repository
     */
    public GeneiousAction clearFolderAction = new GeneiousAction(new GeneiousActionOptions("Clear Folder",
                                                     "Delete all documents within this folder").setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.2).setInPopupMenu(true)){
        // Clears the documents only after a YES answer; a repository failure is only printed, not
        // shown to the user.
        public final void actionPerformed(ActionEvent e) {
            int response = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete all documents from this folder?", "Confirm clear?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (response == JOptionPane.YES_OPTION) {
                try {
                    getRepositoryOf(LocalDatabaseService.this).clearDocuments();
                } catch (RepositoryException e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    /**
     * Removes the child and notifies the listener; does not touch any repository.
     */
    private void removeChildService(LocalDatabaseService child){
        childServices.remove(child);
    	listener.childServiceRemoved(child);
    }

    /**
     * Non-deletable folders ignore the request. The repository is removed from its parent first,
     * so if that throws, the service stays listed.
     */
    public void deleteFolder(){
        if (deletable){
            int response = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete this folder?", "Confirm delete?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (response == JOptionPane.YES_OPTION){
                try {
                    repository.getParentRepository().removeRepository(repository.getTypeName());
                    parentService.removeChildService(this);
                } catch (RepositoryException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Static accessors for another service's private state, used by the actions above.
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

    // ---------------------------------------------------------------- WritableDatabaseService

    public String getFolderName() {
        return repository.getName();
    }

    public boolean isLocal() {
        return true;
    }

    /**
     * Follows parent links to the top. Hidden folders have their owner as parent, so they reach
     * the same root; a folder two levels down takes two steps.
     */
    private LocalDatabaseService getRootService() {
        LocalDatabaseService root = this;
        while (root.parentService != null) {
            root = root.parentService;
        }
        return root;
    }

    /**
     * Wraps a repository failure as a DatabaseServiceException that keeps the cause and its
     * message.
     */
    private static DatabaseServiceException wrap(Exception e) {
        return new DatabaseServiceException(e, e.getMessage(), false);
    }

    protected void _retrieve(Query query, RetrieveCallback callback, URN[] documentsNotToRetrieve) throws DatabaseServiceException {
        // A null query lists every document of this folder; otherwise the repository search result
        // is used. populateList runs first so size and getDocument see the full list.
        LiveDocumentList documents = query == null ? getDocumentList() : repository.searchDocuments(query);
        documents.populateList();
        // documentsNotToRetrieve must not be null, since Arrays.asList on a null array throws; a
        // document whose URN is listed is skipped.
        List<URN> skip = Arrays.asList(documentsNotToRetrieve);
        // Cancellation is checked before each document, so a cancel stops the loop at the next
        // index.
        for (int i = 0; i < documents.size() && !callback.isCanceled(); i++) {
            AnnotatedDocument document = documents.getDocument(i);
            if (!skip.contains(document.getURN())) {
                // Each delivered document is bound to this service and passed on with no search
                // properties.
                document.setDatabase(this);
                callback.add(document, Collections.<String, Object>emptyMap());
            }
        }
    }

    protected void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        // Each URN is located from the root, so it may be found in any folder; it is then bound to
        // the folder that holds it, not to this one.
        for (URN urn : urns) {
            LocalDatabaseService location = getDocumentLocation(urn);
            // Unknown URNs are skipped. After a cancel the remaining URNs are passed over rather
            // than ending the loop.
            if (location == null || callback.isCanceled()) continue;
            try {
                AnnotatedDocument document = location.repository.getDocument(urn);
                if (document != null) {
                    document.setDatabase(location);
                    callback.add(document, Collections.<String, Object>emptyMap());
                }
            } catch (RepositoryException e) {
                // The first repository failure ends the whole retrieval.
                throw wrap(e);
            }
        }
    }

    /**
     * The repository's document "size" is its number of document files; its "count" the unread ones.
     */
    public int getDocumentCount(boolean includeSubfolders) {
        // Returns the total document count, not the unread count.
        return repository.getDocumentSize(includeSubfolders);
    }

    public LocalDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        // Starting at the root means the answer does not depend on which folder is asked.
        return getRootService().findLocation(urn);
    }

    /**
     * @return the deepest folder from this one down whose repository holds the document, or null
     */
    private LocalDatabaseService findLocation(URN urn) throws DatabaseServiceException {
        try {
            // A subtree is searched only if this folder's hasDocument answers true, so a deeper
            // folder is reached only through ancestors that also report the document.
            if (!repository.hasDocument(urn)) return null;
        } catch (RepositoryException e) {
            throw wrap(e);
        }
        // Snapshots of the children and hidden folders are taken, so additions made while the
        // recursion runs cannot disturb the iteration.
        List<LocalDatabaseService> children = new ArrayList<LocalDatabaseService>(childServices);
        synchronized (hiddenFolders) {
            children.addAll(hiddenFolders.values());
        }
        // Visible children are tried before hidden folders and the first match wins; if no child
        // holds the document, this folder itself is the location.
        for (LocalDatabaseService child : children) {
            LocalDatabaseService location = child.findLocation(urn);
            if (location != null) return location;
        }
        return this;
    }

    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            // Stores the document, then runs afterAddDocuments. The returned stored copy, not the
            // argument, is bound to this service.
            AnnotatedDocument copy = repository.storeDocument((AnnotatedDocument) document, false);
            repository.afterAddDocuments();
            copy.setDatabase(this);
            return copy;
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }

    /**
     * The repository keeps no search result properties, so only the document is stored.
     */
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> properties) throws DatabaseServiceException {
        return _addDocumentCopy(document, progressListener);
    }

    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        LocalDatabaseService location = getDocumentLocation(document.getURN());
        try {
            (location == null ? this : location).repository.removeDocument((AnnotatedDocument) document);
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }

    protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        LocalDatabaseService location = getDocumentLocation(document.getURN());
        // Returns false and changes nothing when the document already lives in this folder.
        if (location == this) return false;
        try {
            // For a document in "Work/A" moved to "Work/B", it is removed from A (using A's stored
            // instance when there is one) and then stored in B. A document found in no folder is
            // only stored.
            if (location != null) {
                AnnotatedDocument stored = location.repository.getDocument(document.getURN());
                location.repository.removeDocument(stored != null ? stored : (AnnotatedDocument) document);
            }
            repository.storeDocument((AnnotatedDocument) document, false);
            repository.afterAddDocuments();
        } catch (RepositoryException e) {
            throw wrap(e);
        }
        document.setDatabase(this);
        return true;
    }

    public boolean saveDocument(AnnotatedPluginDocument document, boolean saveAttachments, ProgressListener progressListener) throws DatabaseServiceException {
        LocalDatabaseService location = getDocumentLocation(document.getURN());
        try {
            (location == null ? this : location).repository.saveDocument((AnnotatedDocument) document);
        } catch (RepositoryException e) {
            throw wrap(e);
        }
        return true;
    }

    /**
     * Additional XML is kept in the repository's configuration, one category per key, one value per document.
     */
    private static String additionalXmlCategory(boolean forCurrentUserOnly) {
        // autoDelete callers pass their flag here: true selects "additionalUserXml", false
        // "additionalXml".
        return forCurrentUserOnly ? "additionalUserXml" : "additionalXml";
    }

    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, String id, boolean autoDelete, Element xml, ProgressListener progressListener) throws DatabaseServiceException {
        // For id "notes" with autoDelete false, the category is "additionalXml/notes", and the
        // document's URN string is the key within it.
        String category = additionalXmlCategory(autoDelete) + "/" + id;
        try {
            // A null element stores nothing. If the category exists, the URN is handed to
            // setConfigValue.
            if (xml == null) {
                if (repository.getRemoteRepository().getParentRepository().findChildRepository(category) != null) {
                    repository.setConfigValue(category, document.getURN().toString());
                }
            } else {
                // A JDOM clone is stored, so later edits to the caller's element do not change the
                // stored value.
                repository.storeConfigElement(category, document.getURN().toString(), (Element) xml.clone());
            }
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }

    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument document, String id, boolean autoDelete, ProgressListener progressListener) throws DatabaseServiceException {
        String category = additionalXmlCategory(autoDelete) + "/" + id;
        try {
            // Returns null when the category is missing or the URN is not among its keys, so
            // getConfigElement is only asked for a key that exists.
            if (repository.getRemoteRepository().getParentRepository().findChildRepository(category) == null
                    || !Arrays.asList(repository.getOptionValues(category)).contains(document.getURN().toString())) {
                return null;
            }
            return repository.getConfigElement(category, document.getURN().toString());
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }

    public List<String> getAdditionalPerDocumentXmlKeys(boolean autoDelete, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            Repository keys = repository.getRemoteRepository().getParentRepository().findChildRepository(additionalXmlCategory(autoDelete));
            // An absent category yields an empty list; otherwise the fixed-size list of its child
            // names.
            return keys == null ? Collections.<String>emptyList() : Arrays.asList(keys.getChildNames());
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }

    public WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException {
        try {
            // Gets or creates the child repository, then refreshes so a service exists for it, and
            // returns that service by identity match.
            Repository child = repository.getChildRepository(folderName);
            refreshChildren();
            for (Object childService : childServices) {
                if (((LocalDatabaseService) childService).repository == child) return (LocalDatabaseService) childService;
            }
            // Used when no visible child holds the repository, for example a name starting with
            // HIDDEN_PREFIX, which refreshChildren never turns into a service.
            return getChildService(folderName);
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }

    private LocalDatabaseService findChild(String folderName) {
        // Iterates a copy and compares repository names, without the "Folder: " prefix; the first
        // match is returned.
        for (Object childService : new ArrayList(childServices)) {
            if (((LocalDatabaseService) childService).getFolderName().equals(folderName)) return (LocalDatabaseService) childService;
        }
        return null;
    }

    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        LocalDatabaseService child = findChild(folderName);
        try {
            // With no matching service, folderName itself is used as the repository key. The
            // repository is removed before the service, so a failure leaves the service listed.
            repository.removeRepository(child != null ? child.repository.getTypeName() : folderName);
        } catch (RepositoryException e) {
            throw wrap(e);
        }
        if (child != null) removeChildService(child);
    }

    protected boolean _canRemoveChildFolder(String folderName) {
        LocalDatabaseService child = findChild(folderName);
        // Only a folder that has a service and was created deletable can be removed.
        return child != null && child.deletable;
    }

    public void renameFolder(String newName) throws DatabaseServiceException {
        try {
            // A false answer means the name is taken, reported as an exception.
            if (!repository.rename(newName)) {
                throw new DatabaseServiceException("Could not rename folder because the name already exists", false);
            }
        } catch (RepositoryException e) {
            throw wrap(e);
        }
        // The root has no parent and is only renamed; other folders are dropped from their parent
        // until a refresh lists them again.
        if (parentService != null) removeChildServiceFrom(parentService, this);
    }

    /**
     * Stored on disk as HIDDEN_PREFIX plus this name, i.e. ".hidden.FolderView".
     */
    private static final String FOLDER_VIEW_FOLDER = "FolderView";

    /**
     * The folder view document is the one document of this folder's hidden "FolderView" folder.
     */
    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        LocalDatabaseService viewFolder = (LocalDatabaseService) getHiddenFolder(FOLDER_VIEW_FOLDER, false);
        if (viewFolder == null) return null;
        LiveDocumentList documents = viewFolder.getDocumentList();
        documents.populateList();
        // An empty view folder yields null; otherwise its first document is returned.
        return documents.size() == 0 ? null : documents.getDocument(0);
    }

    public void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // The folder is asked to be created only when a document is to be stored. Clearing comes
        // first so at most one view document remains; a null document just clears it.
        LocalDatabaseService viewFolder = (LocalDatabaseService) getHiddenFolder(FOLDER_VIEW_FOLDER, document != null);
        try {
            if (viewFolder != null) viewFolder.repository.clearDocuments();
        } catch (RepositoryException e) {
            throw wrap(e);
        }
        if (document != null) viewFolder._addDocumentCopy(document, progressListener);
    }

    protected WritableDatabaseService _getHiddenFolder(String folderName, boolean createIfMissing) throws DatabaseServiceException {
        synchronized (hiddenFolders) {
            // Repeated calls return the cached service; a new one wraps the child repository named
            // HIDDEN_PREFIX plus folderName, e.g. ".hidden.FolderView".
            LocalDatabaseService folder = hiddenFolders.get(folderName);
            if (folder != null) return folder;
            try {
                // Callers use the folder at once, so it is made when missing whatever the flag says.
                Repository hiddenRepository = repository.getChildRepository(HIDDEN_PREFIX + folderName);
                // The new service has this folder as parent but is neither initialized nor added
                // to childServices, so no listener hears of it; findLocation reaches it through
                // the map.
                folder = new LocalDatabaseService(this, folderName, hiddenRepository, true);
            } catch (RepositoryException e) {
                throw wrap(e);
            }
            hiddenFolders.put(folderName, folder);
            return folder;
        }
    }

    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        List<String> names = new ArrayList<String>();
        try {
            for (String name : repository.getChildNames()) {
                // Strips the prefix, turning ".hidden.FolderView" into "FolderView". Folders not
                // yet opened through _getHiddenFolder are listed too.
                if (name.startsWith(HIDDEN_PREFIX)) names.add(name.substring(HIDDEN_PREFIX.length()));
            }
        } catch (RepositoryException e) {
            throw wrap(e);
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Hidden elements are kept in the repository's configuration, in a category for this folder.
     */
    private String hiddenElementsCategory() {
        // Each folder gets its own category, so elements of different folders cannot share keys.
        return "hiddenElements/" + repository.getTypeName();
    }

    public String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            // The repository stores a clone of the element and returns the key it assigns.
            return repository.resolveConfigValue(hiddenElementsCategory(), (Element) element.clone());
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }

    public void addHiddenElement(String key, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            // Stores a clone under the caller's key; updateHiddenElement goes through here too, so
            // add and update behave the same.
            repository.storeConfigElement(hiddenElementsCategory(), key, (Element) element.clone());
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }

    public Element getHiddenElement(String key, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            // Unknown keys answer null without calling getConfigElement.
            if (!Arrays.asList(getHiddenElementNames()).contains(key)) return null;
            return repository.getConfigElement(hiddenElementsCategory(), key);
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        try {
            return repository.getOptionValues(hiddenElementsCategory());
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }

    public void updateHiddenElement(String key, Element element, ProgressListener progressListener) throws DatabaseServiceException {
        addHiddenElement(key, element, progressListener);
    }

    public void removeHiddenElement(String key) throws DatabaseServiceException {
        try {
            // Uses the same setConfigValue call that clears per-document XML.
            repository.setConfigValue(hiddenElementsCategory(), key);
        } catch (RepositoryException e) {
            throw wrap(e);
        }
    }
}
