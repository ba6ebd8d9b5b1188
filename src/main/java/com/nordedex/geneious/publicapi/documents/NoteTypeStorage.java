/*
 * Keeps an in-memory registry of note types keyed by code, filled lazily from the note-type hidden
 * folder of each writable database root and written back to every database where a type is stored.
 * The first lookup calls initialise, which registers a root listener and merges each local root
 * through noteTypeRootServiceChanged. That merge keeps the copy with the newest modified date and
 * returns the wrappers whose stored copies are out of date; saveNoteTypes then rewrites them
 * through setNoteType. Updates go out on one single-thread executor per database, while brand-new
 * types are written only to the primary local database.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The public lookups and setNoteType synchronize on this instance, while the root list and the
 * executor map each use their own lock.
 */
public class NoteTypeStorage implements DocumentNoteUtilities.Implementation {

    /**
     * Map from code to NoteType
     */
    // NoteTypes may be loaded in lazily. If a NoteType has not been loaded yet, there will be no mapping
    // for the NoteType.
    private HashMap<String, NoteTypeWrapper> noteTypes = new HashMap<String, NoteTypeWrapper>();

    // the database that new note types are saved to
    private WritableDatabaseService primaryNoteTypeRootService;

    /**
     * All databases whose note types are currently loaded
     */
    private final List<WritableDatabaseService> allNoteTypeRootServices = new ArrayList<WritableDatabaseService>();

    /**
     * Holds one listener per tracked root, attached to that root's hidden folder, so
     * removeNoteTypeRootService can detach it again.
     */
    private final Map<WritableDatabaseService, NoteTypeHiddenFolderListener> hiddenFolderListenersByRootService = new HashMap<WritableDatabaseService, NoteTypeHiddenFolderListener>();

    /**
     * Set before any loading, so that the nested call setNoteType makes to initialise while
     * saveNoteTypes runs returns at once instead of loading again.
     */
    private boolean isInitialised = false;

    private synchronized void initialise() {
        if(isInitialised) {
            return;
        }
        isInitialised = true;
        // The primary database is the only place saveNewNoteType writes new types to.
        primaryNoteTypeRootService = CommonUtilities.getPrimaryLocalDatabaseService();
        // The listener is registered before the existing roots are scanned; a root seen both here
        // and by the listener is loaded once, thanks to the contains check in
        // noteTypeRootServiceChanged.
        PluginUtilities.addWritableDatabaseServiceRootListener(rootServiceListener);
        List<NoteTypeWrapper> toSave = new ArrayList<NoteTypeWrapper>();
        for (WritableDatabaseService localRoot : CommonUtilities.getLocalDatabaseServices()) {
            toSave.addAll(noteTypeRootServiceChanged(localRoot, true));
        }
        // Saves wait until every root is merged, so stale copies get the newest version found
        // anywhere. For example, if root A holds date 5 and root B holds date 7, B's type replaces
        // A's in the wrapper, and saving then writes date 7 to both A and B.
        saveNoteTypes(toSave);
    }

    /**
     * The wrapper's type has the same date as itself, so setNoteType skips its early return and
     * queues an update for every database recorded for the wrapper. A wrapper listed twice is
     * written twice.
     */
    private void saveNoteTypes(List<NoteTypeWrapper> toSave) {
        for (NoteTypeWrapper noteTypeWrapper : toSave) {
            setNoteType(noteTypeWrapper.noteType);
        }
    }

    /**
     *
     * @param added true if service was added; false if the note types in its hidden folder changed
     */
    private List<NoteTypeWrapper> noteTypeRootServiceChanged(WritableDatabaseService root, boolean added) {
        // A root whose ID is "SearchResults" is never tracked and gives nothing to save.
        if(isSearchResultsRootService(root)) {
            return Collections.emptyList();
        }

        if(added) {
            // Check and add happen under the list's lock, so a root reported twice is merged only
            // on its first report.
            synchronized (allNoteTypeRootServices) {
                if(!allNoteTypeRootServices.contains(root)) {
                    allNoteTypeRootServices.add(root);
                }
                else {
                    return Collections.emptyList();
                }
            }
        } else {
            // A hidden-folder change is only expected for a root that is already tracked.
            assert allNoteTypeRootServices.contains(root);
        }

        List<NoteTypeWrapper> toSave = new ArrayList<NoteTypeWrapper>();
        try {
            WritableDatabaseService hiddenFolder = getNoteTypeHiddenFolder(root);
            if(added) {
                // The folder listener is attached only on first load; reloads triggered by
                // hiddenElementsChanged reuse it.
                NoteTypeHiddenFolderListener listener = new NoteTypeHiddenFolderListener(hiddenFolder);
                hiddenFolderListenersByRootService.put(root, listener);
                hiddenFolder.addDatabaseServiceListener(listener);
            }

            // Each element merges into the wrapper for its code. If ours has date 10 and the
            // loaded one 12, the loaded type replaces ours and is queued for saving. If the loaded
            // one has 8, ours is kept and queued so this database gets the newer copy. Equal dates
            // queue nothing.
            for(String typeIdInDatabase : hiddenFolder.getHiddenElementNames()) {
                Element typeAsElement = hiddenFolder.getHiddenElement(typeIdInDatabase, ProgressListener.EMPTY);
                NoteType newNoteType = new NoteType();
                try {
                    newNoteType.fromXML(typeAsElement);
                }
                catch (XMLSerializationException e) {
                    // An element that fails to parse is skipped and not recorded for this root;
                    // the rest of the folder still loads.
                    ErrorUtilities.displayExceptionMessage("Failed to load note type", e);
                    continue;
                }
                NoteTypeWrapper existingTypeWrapper = noteTypes.get(newNoteType.getCode());
                if(existingTypeWrapper == null) {
                    existingTypeWrapper = new NoteTypeWrapper(newNoteType);
                    noteTypes.put(newNoteType.getCode(), existingTypeWrapper);
                } else {
                    if(newNoteType.getModifiedDate() > existingTypeWrapper.noteType.getModifiedDate()) { //newer
                        existingTypeWrapper.noteType = newNoteType;
                        toSave.add(existingTypeWrapper);
                    } else if(newNoteType.getModifiedDate() < existingTypeWrapper.noteType.getModifiedDate()) { //older
                        toSave.add(existingTypeWrapper); //save ours to database
                    }
                }
                // On first load, each code should appear only once in a database. On a reload, put
                // overwrites this root's element ID.
                assert !added || existingTypeWrapper.rootServicesWhereNoteTypeIsSaved.get(root) == null : "duplicate note type exists in one database " + root.getUniqueID() + " type=" + newNoteType.getCode();
                existingTypeWrapper.rootServicesWhereNoteTypeIsSaved.put(root, typeIdInDatabase);
            }
        } catch (DatabaseServiceException e) {
            // Errors from a database that is shutting down are not shown. Whatever merged before
            // the failure is still returned for saving.
            if(!root.hasShutdownOrStartedShuttingDown()) {
                ErrorUtilities.displayExceptionMessage("Failed to load note types from database " + root.getUniqueID(), e);
            }
        }
        return toSave;
    }

    /**
     * Removes the note type services of the given database service from noteTypes when the database service is
     * disconnected. If a note type has no database service associated with it after removing the database the
     * note type must be removed completely
     */
    private void removeNoteTypeRootService(WritableDatabaseService root) {
        if(isSearchResultsRootService(root)) {
            return;
        }

        // The folder listener is detached before any other cleanup for this root.
        hiddenFolderListenersByRootService.get(root).removeListenerFromHiddenFolder();

        // shutdown lets updates already queued for this database finish but accepts no new ones.
        // Dropping the map entry means a later save to the same root would start a new executor.
        synchronized (executorServicesForSavingNoteTypes) {
            ExecutorService executor = executorServicesForSavingNoteTypes.get(root);
            if(executor != null) {
                executor.shutdown();
                executorServicesForSavingNoteTypes.remove(root);
            }
        }
        // A root that was never tracked stops here, after only the listener and executor cleanup.
        synchronized (allNoteTypeRootServices) {
            if(allNoteTypeRootServices.contains(root)) {
                allNoteTypeRootServices.remove(root);
            }
            else {
                return;
            }
        }

        // Codes are collected first and removed after the loop, so noteTypes is not changed while
        // it is being iterated. A type stored only in this root is forgotten; one also stored in
        // another tracked root stays.
        List<String> toRemove = new ArrayList<String>();
        for(Map.Entry<String, NoteTypeWrapper> entry : noteTypes.entrySet()) {
            NoteTypeWrapper wrapper = entry.getValue();
            wrapper.rootServicesWhereNoteTypeIsSaved.remove(root);
            if(wrapper.rootServicesWhereNoteTypeIsSaved.isEmpty()) {
                toRemove.add(wrapper.noteType.getCode());
            }
        }

        for (String code : toRemove) {
            noteTypes.remove(code);
        }
        
    }

    public void documentSavedOrCopiedTo(AnnotatedPluginDocument document, WritableDatabaseService destinationParent) throws DatabaseServiceException {
        // Saving into search results counts as saving into the primary database.
        destinationParent = replaceSearchResultsRootWithPrimaryService(destinationParent);
        // Every note's type must also be present in the destination database, so each note type
        // missing there is copied into that database's hidden folder.
        List<DocumentNote> documentNotes = document.getDocumentNotes(false).getAllNotes();
        for (DocumentNote note : documentNotes) {
            NoteTypeWrapper noteTypeWrapper = getNoteTypeWrapper(note.getNoteTypeCode());
            // An unknown code is logged and that note is skipped; the other notes are still
            // handled.
            if(noteTypeWrapper == null) {
                Logs.warning("Note type code not found: "  + note.getNoteTypeCode() + ". This should only happen for server database documents created in Geneious 4.7 and earlier.");
                continue;
            }
            // The check and the add are not atomic, so two concurrent saves may both write an
            // element; the putIfAbsent step below settles which one is kept.
            if(!noteTypeWrapper.rootServicesWhereNoteTypeIsSaved.containsKey(destinationParent)) {
                // Save noteType into the database the doc is going to
                Element noteTypeAsElement = noteTypeWrapper.noteType.toXML();
                WritableDatabaseService noteTypeHiddenFolder = getNoteTypeHiddenFolder(destinationParent);
                String noteTypeItemIdInOtherDatabase = noteTypeHiddenFolder.addHiddenElement(noteTypeAsElement, ProgressListener.EMPTY);
                // putIfAbsent keeps the first ID recorded for this database. If another caller
                // recorded its ID first, ours is not among the values, and our extra element is
                // deleted.
                noteTypeWrapper.rootServicesWhereNoteTypeIsSaved.putIfAbsent(destinationParent, noteTypeItemIdInOtherDatabase);
                if(!noteTypeWrapper.rootServicesWhereNoteTypeIsSaved.containsValue(noteTypeItemIdInOtherDatabase)) {
                    // The note type was already recorded for this database meanwhile. Remove the unused duplicate
                    noteTypeHiddenFolder.removeHiddenElement(noteTypeItemIdInOtherDatabase);
                }
            }
        }
    }

    public DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean isVisible) {
        if(name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if(description == null) {
            throw new IllegalArgumentException("description cannot be null");
        }
        if(code == null) {
            throw new IllegalArgumentException("code cannot be null");
        }
        if(fields == null || fields.size() == 0) {
            throw new IllegalArgumentException("fields cannot be null or empty, must have atleast one field");
        }
        // The new type is neither registered nor saved here; it only becomes stored once it is
        // passed to setNoteType.
        final NoteType noteType = new NoteType(name, description, code, fields);
        noteType.setVisible(isVisible);
        return noteType;
    }

    /**
     * Clears the registry and the root list and removes the root listener, so initialise can add
     * the listener again without registering it twice.
     */
    public void reloadNoteTypes() {
        noteTypes.clear();
        allNoteTypeRootServices.clear();
        PluginUtilities.removeWritableDatabaseServiceRootListener(rootServiceListener);
        isInitialised = false;
        initialise();
    }

    /**
     * The new type is registered only after the write to the primary database succeeds. If the
     * write fails, a later setNoteType treats the code as new again.
     */
    private void saveNewNoteType(NoteType noteType) {
        Element noteTypeAsElement = noteType.toXML();
        try {
            String elementId = getNoteTypeHiddenFolder(primaryNoteTypeRootService).addHiddenElement(noteTypeAsElement, ProgressListener.EMPTY);
            NoteTypeWrapper noteTypeWrapper = new NoteTypeWrapper(noteType);
            noteTypeWrapper.rootServicesWhereNoteTypeIsSaved.put(primaryNoteTypeRootService, elementId);
            noteTypes.put(noteType.getCode(), noteTypeWrapper);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save new note type to "+primaryNoteTypeRootService.getUniqueID(), e);
        }
    }

    public synchronized NoteType getNoteType(String noteTypeCode) {
        NoteTypeWrapper noteTypeWrapper = getNoteTypeWrapper(noteTypeCode);
        return (noteTypeWrapper == null) ? null : noteTypeWrapper.noteType;
    }

    /**
     * Every lookup first makes sure the registry is loaded.
     */
    public synchronized NoteTypeWrapper getNoteTypeWrapper(String noteTypeCode) {
        initialise();
        return noteTypes.get(noteTypeCode);
    }

    public synchronized void setNoteType(DocumentNoteType docNoteType) {
        if(docNoteType == null) {
            throw new IllegalArgumentException("Note type cannot be null");
        }
        if(!(docNoteType instanceof NoteType)) {
            throw new IllegalArgumentException("Note type is not a recognized implementation of DocumentNoteType.Plugins should not implement DocumentNoteType");
        }
        if(docNoteType.getFields().size() < 1) {
            throw new IllegalArgumentException("note type must have at least one field");
        }
        NoteType noteType = (NoteType)docNoteType;
        initialise();
        String noteTypeCode = noteType.getCode();
        // With a known code, the incoming type is compared by modified date with the one held; an
        // unknown code is saved as a new type.
        final NoteTypeWrapper wrapper = noteTypes.get(noteTypeCode);
        if(wrapper != null) {
            // Newer modifieds dates trump.
            if(noteType.getModifiedDate() < wrapper.noteType.getModifiedDate()) {
                // Older input is ignored. With a stored date of 100, input dated 90 returns here,
                // while input dated 100 or 120 replaces it and is rewritten everywhere.
                return;
            }
            wrapper.noteType = noteType;
            // The XML is built once and shared by the update tasks for every database.
            final Element newElement = noteType.toXML();
            for (Map.Entry<WritableDatabaseService, String> entry : wrapper.rootServicesWhereNoteTypeIsSaved.entrySet())
            {
                final String repositoryId = entry.getValue();
                final WritableDatabaseService service = entry.getKey();
                Runnable updateTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getNoteTypeHiddenFolder(service).updateHiddenElement(repositoryId,
                                    newElement, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e) {
                            ErrorUtilities.displayExceptionMessage("Failed to save note type to " + service.getUniqueID(), e);
                        }
                    }
                };
                // Each database has its own single thread, so updates to one database run in the
                // order they were submitted and the last one wins there. A slow database holds up
                // neither the caller nor the other databases.
                getExecutorServiceForSavingNoteTypeIn(service).execute(updateTask);
            }
        }  else {
           saveNewNoteType(noteType);
        }

    }

    private final Map<WritableDatabaseService, ExecutorService> executorServicesForSavingNoteTypes = new HashMap<WritableDatabaseService, ExecutorService>();

    /**
     * Creates the executor for a database the first time one is asked for and reuses it
     * afterwards, under the map's own lock.
     */
    private ExecutorService getExecutorServiceForSavingNoteTypeIn(final WritableDatabaseService writableDatabaseService) {
        synchronized (executorServicesForSavingNoteTypes) {
            ExecutorService executorService = executorServicesForSavingNoteTypes.get(writableDatabaseService);
            if(executorService == null) {
                // Its thread is named after the database ID and runs one step below normal
                // priority.
                executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread result = new Thread(r, "Update note type in " + writableDatabaseService.getUniqueID());
                        result.setPriority(Thread.NORM_PRIORITY - 1);
                        return result;
                    }
                });
                executorServicesForSavingNoteTypes.put(writableDatabaseService, executorService);
            }
            return executorService;
        }
    }

    /**
     * @return The hidden folder of the given document root where note types should be saved to
     */
    private static WritableDatabaseService getNoteTypeHiddenFolder(WritableDatabaseService databaseRoot) throws DatabaseServiceException {
        // Every root keeps its note types in the hidden folder named KEY_NOTE_TYPES.
        return databaseRoot.getHiddenFolder(KEY_NOTE_TYPES, false);
    }

    /**
     * Returns a new list, so changing it does not affect the registry, but the note type objects
     * in it are the ones the registry holds.
     */
    public synchronized List<DocumentNoteType> getAllNoteTypes() {
        initialise();
        List<DocumentNoteType> allNoteTypes = new ArrayList<DocumentNoteType>();
        for(NoteTypeWrapper typeWrapper : noteTypes.values()) {
            allNoteTypes.add(typeWrapper.noteType);
        }
        return allNoteTypes;
    }

    /**
     * noteType is replaced when a newer version arrives. The map goes from each database root to
     * the element ID of this type in that root's hidden folder. It is changed from listener
     * callbacks and document saves as well as from synchronized methods.
     */
    private static final class NoteTypeWrapper {
        private NoteType noteType;
        private final ConcurrentHashMap<WritableDatabaseService, String> rootServicesWhereNoteTypeIsSaved = new ConcurrentHashMap<WritableDatabaseService, String>();

        private NoteTypeWrapper(NoteType noteType) {
            this.noteType = noteType;
        }
    }

    /**
     * The shared instance. The package-level setImplementation below replaces only this reference,
     * not the one DocumentNoteUtilities holds.
     */
    private static NoteTypeStorage noteTypeStorage;
    public static void setImplementation() {
        noteTypeStorage = new NoteTypeStorage();
        DocumentNoteUtilities.setImplementation(noteTypeStorage);
    }

    static void setImplementation(NoteTypeStorage noteTypeStorage) {
        NoteTypeStorage.noteTypeStorage = noteTypeStorage;
    }

    public static NoteTypeStorage getNoteTypeStorage() {
        return noteTypeStorage;
    }

    /**
     * A root that appears is merged and its stale copies saved. A root that goes away is dropped,
     * along with types that no longer have any database.
     */
    final PluginUtilities.WritableDatabaseServicesListener rootServiceListener = new PluginUtilities.WritableDatabaseServicesListener() {
        @Override
        public void serviceAdded(WritableDatabaseService root) {
            List<NoteTypeWrapper> toSave = noteTypeRootServiceChanged(root, true);
            saveNoteTypes(toSave);
        }

        @Override
        public void serviceRemoved(WritableDatabaseService root) {
            removeNoteTypeRootService(root);
        }
    };

    /**
     * Name of the hidden folder that holds the note types in each database.
     */
    public static final String KEY_NOTE_TYPES = "annotationDefinitions";

    /**
     * @return true if this NoteTypeStorage implementation has already been initialised
     */
    public boolean isInitialised() {
        // Read without synchronization, so it reflects the latest value only as seen by the
        // calling thread.
        return isInitialised;
    }

    private final class NoteTypeHiddenFolderListener extends DatabaseServiceListener {
        private final WritableDatabaseService noteTypeHiddenFolder;

        private NoteTypeHiddenFolderListener(WritableDatabaseService noteTypeHiddenFolder) {
            this.noteTypeHiddenFolder = noteTypeHiddenFolder;
        }

        @Override
        public void hiddenElementsChanged() {
            // Reload the note types from this folder's database and save back any that differ.
            List<NoteTypeWrapper> toSave = noteTypeRootServiceChanged(noteTypeHiddenFolder.getDatabaseRoot(), false);
            // Only wrappers whose stored copies differ by date are rewritten.
            saveNoteTypes(toSave);
        }

        public void removeListenerFromHiddenFolder() {
            noteTypeHiddenFolder.removeDatabaseServiceListener(this);
        }
    }

    /**
     * Loads the registry if needed. Returns true as soon as any database recorded for the type is
     * not local; an unknown code gives false.
     */
    public boolean isStoredInConnectedNonLocalDatbase(NoteType noteType) {
        NoteTypeWrapper noteTypeWrapper = getNoteTypeWrapper(noteType.getCode());
        if(noteTypeWrapper == null) {
            return false;
        }
        for (WritableDatabaseService databaseService : noteTypeWrapper.rootServicesWhereNoteTypeIsSaved.keySet()) {
            if(!databaseService.isLocal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any root other than search results is returned unchanged.
     */
    private WritableDatabaseService replaceSearchResultsRootWithPrimaryService(WritableDatabaseService root) {
        if(isSearchResultsRootService(root)) {
            root = primaryNoteTypeRootService;
        }
        return root;
    }

    /**
     * Search results are recognised only by an exact match on the root's unique ID.
     */
    private boolean isSearchResultsRootService(WritableDatabaseService root) {
        return root.getUniqueID().equals("SearchResults");
    }
}
