/*
 * Keeps an in-memory registry of note types keyed by code, loaded from a hidden folder in each
 * local writable database root and kept in step across those roots. initialise runs lazily: it
 * registers a root listener, scans every local root, and writes back any type whose stored copies
 * disagree, so the copy with the newest modified date wins everywhere. Each wrapper records, per
 * root, the id of the hidden element holding that root's copy. setNoteType uses those ids to
 * update every copy on background threads, or saves an unknown type to the primary root. Saving or
 * copying a document adds its notes' types to the destination root when missing, and the
 * "SearchResults" root is never scanned but is mapped to the primary root as a destination.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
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

import jebl.util.ProgressListener;

import org.jdom.Element;

public class NoteTypeStorage implements DocumentNoteUtilities.Implementation {

    /**
     * Map from note type code to its wrapper; filled by noteTypeRootServiceChanged and
     * saveNewNoteType, and a code is dropped once no registered root holds it any more.
     */
    private HashMap<String, NoteTypeWrapper> noteTypes = new HashMap<String, NoteTypeWrapper>();
    /**
     * Root that receives brand-new note types and stands in for the search-results root as a save
     * destination; set on the first initialise.
     */
    private WritableDatabaseService primaryNoteTypeRootService;
    /**
     * Roots already scanned; guarded by its own lock so a root is registered, and given a
     * hidden-folder listener, at most once.
     */
    private final List<WritableDatabaseService> allNoteTypeRootServices = new ArrayList<WritableDatabaseService>();
    /**
     * Listener per root, kept so removeNoteTypeRootService can detach it from that root's hidden
     * folder.
     */
    private final Map<WritableDatabaseService, NoteTypeHiddenFolderListener> hiddenFolderListenersByRootService = new HashMap<WritableDatabaseService, NoteTypeHiddenFolderListener>();
    /**
     * Guards initialise against running twice; reloadNoteTypes resets it to force a full rescan.
     */
    private boolean isInitialised = false;

    public static final String KEY_NOTE_TYPES = "annotationDefinitions";
    /**
     * Instance installed by setImplementation and returned by getNoteTypeStorage.
     */
    private static NoteTypeStorage noteTypeStorage;

    /**
     * Synchronized like the public getters, so concurrent first calls cannot each scan the roots.
     * Stale types are collected across all roots and saved only after every root is scanned, so
     * the write-back uses the newest version found anywhere rather than the newest seen so far.
     */
    private synchronized void initialise() {
        if (isInitialised) {
            return;
        }
        // Set before the scan, so the setNoteType calls made by saveNoteTypes below return from
        // their own initialise call at once instead of recursing.
        isInitialised = true;

        primaryNoteTypeRootService = PrivateApiUtilities.getPrimaryLocalDatabaseService();

        // Registered before the scan; a root reported here and also found in the local list is
        // scanned once, because noteTypeRootServiceChanged skips roots it already holds.
        PluginUtilities.addWritableDatabaseServiceRootListener(rootServiceListener);
        List<NoteTypeWrapper> noteTypesToReverton = new ArrayList<NoteTypeWrapper>();
        List<WritableDatabaseService> databaseServices = PrivateApiUtilities.getLocalDatabaseServices();
        for (WritableDatabaseService service : databaseServices) {
            List<NoteTypeWrapper> modifiedNoteTypes = noteTypeRootServiceChanged(service, true);
            noteTypesToReverton.addAll(modifiedNoteTypes);
        }
        saveNoteTypes(noteTypesToReverton);

    }

    /**
     * Each wrapper here already holds the newest version, so setNoteType does not reject it as
     * older and rewrites every recorded copy with it.
     */
    private void saveNoteTypes(List<NoteTypeWrapper> modifiedNoteTypes) {
        for (NoteTypeWrapper modifiedNoteType : modifiedNoteTypes) {
            setNoteType(modifiedNoteType.noteType);
        }
    }

    /**
     * Load the note types contained in the note type database databaseRoot.
     * <p>
     * If a note type with the same code already exists, it will replace the existing type if it has a newer
     * modified date. Any note types whose stored versions differ are returned so that the newest version
     * can be written back to their databases.
     *
     * @param root the database service to scan for note types
     * @param isNewListener whether root is newly registered, in which case it is added to the known root services
     *                      and a listener is added to the hidden folder representing the note types in database root
     * @return a list of note types that should be written back to root because they do not have the most recent
     * modified date.
     */
    private List<NoteTypeWrapper> noteTypeRootServiceChanged(WritableDatabaseService root, boolean isNewListener) {
        if(isSearchResultsRootService(root)) {
            // note types are not stored in this root
            return Collections.emptyList();
        }
        // Only new registrations are deduplicated; a listener-triggered rescan passes false and
        // reuses the existing registration and listener.
        if(isNewListener) {
            synchronized (allNoteTypeRootServices) {
                if(allNoteTypeRootServices.contains(root)) {
                    return Collections.emptyList();
                }
                allNoteTypeRootServices.add(root);
            }
        }
        assert allNoteTypeRootServices.contains(root);
        
        List<NoteTypeWrapper> noteTypesToRevert = new ArrayList<NoteTypeWrapper>();

        try {
            WritableDatabaseService hiddenFolder = getNoteTypeHiddenFolder(root);
            if(isNewListener) {
                NoteTypeHiddenFolderListener listener = new NoteTypeHiddenFolderListener(hiddenFolder);
                hiddenFolderListenersByRootService.put(root, listener);
                hiddenFolder.addDatabaseServiceListener(listener);
            }
            // Each hidden element holds one serialized note type under its repository id.
            String[] repositoryIds = hiddenFolder.getHiddenElementNames();
            for (String repositoryId : repositoryIds) {
                Element element = hiddenFolder.getHiddenElement(repositoryId, ProgressListener.EMPTY);
                NoteType noteType = new NoteType();
                try {
                    noteType.fromXML(element);
                } catch (XMLSerializationException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to load note type", e);
                    // An unreadable element is reported and skipped, so it is not recorded as a
                    // copy in this root.
                    continue;
                }

                // Merge rule, e.g. known type dated 100: a stored copy dated 200 replaces it and
                // is marked for write-back; a copy dated 50 keeps 100 but also marks it, so the
                // stale copy is overwritten; equal dates change nothing.
                NoteTypeWrapper currentNoteType = noteTypes.get(noteType.getCode());
                if (currentNoteType == null) {
                    currentNoteType = new NoteTypeWrapper(noteType);
                    noteTypes.put(noteType.getCode(), currentNoteType);
                } else if (noteType.getModifiedDate() > currentNoteType.noteType.getModifiedDate()) {
                    currentNoteType.noteType = noteType;
                    noteTypesToRevert.add(currentNoteType);
                } else if(noteType.getModifiedDate() < currentNoteType.noteType.getModifiedDate()) {
                    noteTypesToRevert.add(currentNoteType);
                }
                assert (!isNewListener || currentNoteType.rootServicesWhereNoteTypeIsSaved.get(root) == null) :
                        "duplicate note type exists in one database " + root.getUniqueID() + " type=" + noteType.getCode();
                // Records where this root's copy lives, so later updates can target it with
                // updateHiddenElement.
                currentNoteType.rootServicesWhereNoteTypeIsSaved.put(root, repositoryId);
            }

        } catch (DatabaseServiceException e) {
            // Failures from a root that is shutting down are not shown.
            if(!root.hasShutdownOrStartedShuttingDown()) {
                String message = "Failed to load note types from database " + root.getUniqueID();
                ErrorUtilities.displayExceptionMessage(message, e);
            }
        }
        return noteTypesToRevert;
    }

    /**
     * Detaches the root's hidden-folder listener, unregisters the root, then forgets its copies. A
     * type is dropped from the registry once no remaining root holds it. The search-results root
     * is never registered, so it is ignored here.
     */
    private void removeNoteTypeRootService(WritableDatabaseService root) {
        if(isSearchResultsRootService(root)) {
            return;
        }
        hiddenFolderListenersByRootService.get(root).removeListenerFromHiddenFolder();
        synchronized (allNoteTypeRootServices) {
            if(allNoteTypeRootServices.contains(root)) {
                allNoteTypeRootServices.remove(root);
            }
            else {
                // we can't find this root service in our list so can't remove it.
                return;
            }
        }
        // Codes are collected first and removed afterwards, because removing from the HashMap
        // while iterating its entry set would make the iteration throw
        // ConcurrentModificationException.
        List<String> noteTypesToBeRemoved = new ArrayList<String>();
        for (Map.Entry<String, NoteTypeWrapper> entry : noteTypes.entrySet()) {
            NoteTypeWrapper wrapper = entry.getValue();
            wrapper.rootServicesWhereNoteTypeIsSaved.remove(root);
            if (wrapper.rootServicesWhereNoteTypeIsSaved.isEmpty()) {
                noteTypesToBeRemoved.add(wrapper.noteType.getCode());
            }
        }

        for (String code : noteTypesToBeRemoved) {
            noteTypes.remove(code);
        }
    }

    /**
     * For every note on the document, ensures the destination root holds a copy of the note's
     * type, adding a hidden element and recording its id only when that root has none yet.
     */
    public void documentSavedOrCopiedTo(AnnotatedPluginDocument document, WritableDatabaseService destination) throws DatabaseServiceException {
        // Search-results is not a storage root, so the types of notes saved there are written to
        // the primary root instead.
        destination = replaceSearchResultsRootWithPrimaryService(destination);

        for (DocumentNote note : document.getDocumentNotes(false).getAllNotes()) {
            NoteTypeWrapper noteType = getNoteTypeWrapper(note.getNoteTypeCode());
            // Notes whose type code is unknown are logged and skipped rather than failing the
            // save.
            if(noteType == null) {
                Logs.warning("Note type code not found: " + note.getNoteTypeCode() + ". This should " +
                        "only happen for server database documents created in Geneious 4.7 and earlier.");
                continue;
            }
            if(noteType.rootServicesWhereNoteTypeIsSaved.containsKey(destination)) {
                continue;
            }
            Element noteTypeElement = noteType.noteType.toXML();
            WritableDatabaseService hiddenFolder = getNoteTypeHiddenFolder(destination);
            String newElementId = hiddenFolder.addHiddenElement(noteTypeElement, ProgressListener.EMPTY);
            /* Another thread may have saved this note type to the same destination at the same time.
            * Only the first id recorded for the destination is kept; if ours was not recorded,
            * the element we just added is a duplicate and is removed again.
            */
            noteType.rootServicesWhereNoteTypeIsSaved.putIfAbsent(destination, newElementId);
            if(!noteType.rootServicesWhereNoteTypeIsSaved.containsValue(newElementId)) {
                hiddenFolder.removeHiddenElement(newElementId);
            }
        }
    }

    /**
     * Validates the arguments and builds an unsaved NoteType; nothing is stored or registered
     * until setNoteType is called with it.
     */
    public DocumentNoteType createNewNoteType(String name, String code, String description, List<DocumentNoteField> fields, boolean isVisible) {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if (description == null) {
            throw new IllegalArgumentException("description cannot be null");
        }
        if (code == null) {
            throw new IllegalArgumentException("code cannot be null");
        }
        // At least one field is required; setNoteType enforces the same rule on types passed to
        // it.
        if (fields == null || fields.size() == 0) {
            throw new IllegalArgumentException("fields cannot be null or empty, must have atleast one field");
        }
        NoteType type = new NoteType(name, description, code, fields);
        type.setVisible(isVisible);
        return type;
    }

    /**
     * Drops all loaded types and registered roots and unregisters the root listener, then rescans
     * from scratch; initialise registers the listener again.
     */
    public void reloadNoteTypes() {
        noteTypes.clear();
        allNoteTypeRootServices.clear();
        PluginUtilities.removeWritableDatabaseServiceRootListener(rootServiceListener);
        isInitialised = false;
        initialise();
    }

    /**
     * Writes the type to the primary root only and registers it with that single copy; if writing
     * fails, the error is shown and the type stays unregistered.
     */
    private void saveNewNoteType(NoteType noteType) {

        Element element = noteType.toXML();
        String repositoryId;
        try {
            WritableDatabaseService hiddenFolder = getNoteTypeHiddenFolder(primaryNoteTypeRootService);
            repositoryId = hiddenFolder.addHiddenElement(element, ProgressListener.EMPTY);
            NoteTypeWrapper storage = new NoteTypeWrapper(noteType);
            storage.rootServicesWhereNoteTypeIsSaved.put(primaryNoteTypeRootService, repositoryId);
            noteTypes.put(noteType.getCode(), storage);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save new note type to " + primaryNoteTypeRootService.getUniqueID(), e);
        }
    }

    /**
     * Returns null for an unknown code; triggers initialisation on first use.
     */
    public synchronized NoteType getNoteType(String code) {
        NoteTypeWrapper wrapper = getNoteTypeWrapper(code);
        return wrapper == null ? null : wrapper.noteType;
    }

    public synchronized NoteTypeWrapper getNoteTypeWrapper(String code) {
        initialise();
        return noteTypes.get(code);
    }

    /**
     * Replaces a known type only when the new one's modified date is not older, then rewrites each
     * stored copy on its own thread so database writes do not block the caller. A code not yet
     * known is saved as a new type.
     */
    public synchronized void setNoteType(DocumentNoteType noteType) {
        if (noteType == null) {
            throw new IllegalArgumentException("Note type cannot be null");
        }
        if (!(noteType instanceof NoteType)) {
            throw new IllegalArgumentException("Note type is not a recognized implementation of DocumentNoteType." +
                    "Plugins should not implement DocumentNoteType");
        }
        if(noteType.getFields().size() < 1) {
            throw new IllegalArgumentException("note type must have at least one field");
        }
        NoteType newNoteType = (NoteType) noteType;
        initialise();
        String code = newNoteType.getCode();
        NoteTypeWrapper storage = noteTypes.get(code);
        if (storage != null) {
            if (newNoteType.getModifiedDate() < storage.noteType.getModifiedDate()) {
                //Don't overwrite a newer note type with an older one.
                return;
            }
            storage.noteType = newNoteType;
            // Serialized once and shared by every update thread.
            final Element newElement = newNoteType.toXML();
            for (final Map.Entry<WritableDatabaseService, String> entry : storage.rootServicesWhereNoteTypeIsSaved.entrySet()) {
                final String repositoryId = entry.getValue();

                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            WritableDatabaseService hiddenFolder = getNoteTypeHiddenFolder(entry.getKey());
                            hiddenFolder.updateHiddenElement(repositoryId, newElement, ProgressListener.EMPTY);
                        } catch (DatabaseServiceException e) {
                            ErrorUtilities.displayExceptionMessage("Failed to load note type from " + entry.getKey().getUniqueID(), e);
                        }
                    }
                };
                // One thread per stored copy; a failure is reported from that thread and leaves
                // the in-memory replacement already made in place.
                new Thread(runnable, "Update note type in " + entry.getKey().getUniqueID()).start();
            }
        } else {
            saveNewNoteType(newNoteType);
        }
    }

    /**
     * Each root keeps its note types in the hidden folder named by KEY_NOTE_TYPES.
     */
    private static WritableDatabaseService getNoteTypeHiddenFolder(WritableDatabaseService root) throws DatabaseServiceException {
        return root.getHiddenFolder(KEY_NOTE_TYPES, false);
    }

    /**
     * Builds a new list of the current versions, so changes to the returned list do not affect the
     * registry.
     */
    public synchronized List<DocumentNoteType> getAllNoteTypes() {
        initialise();
        List<DocumentNoteType> allNoteTypes = new ArrayList<DocumentNoteType>();
        for (NoteTypeWrapper wrapper : noteTypes.values()) {
            allNoteTypes.add(wrapper.noteType);
        }
        return allNoteTypes;
    }

    /**
     * Creates the shared instance and installs it as the DocumentNoteUtilities implementation;
     * loading is deferred until first use.
     */
    public static void setImplementation() {
        noteTypeStorage = new NoteTypeStorage();
        DocumentNoteUtilities.setImplementation(noteTypeStorage);
    }

    /**
     * Replaces only the instance returned by getNoteTypeStorage, leaving the DocumentNoteUtilities
     * implementation as it was.
     */
    static void setImplementation(NoteTypeStorage newNoteTypeStorage) {
        noteTypeStorage = newNoteTypeStorage;
    }

    public static NoteTypeStorage getNoteTypeStorage() {
        return noteTypeStorage;
    }

    /**
     * Unsynchronized read; true once initialise has started, including while its scan is still
     * running.
     */
    public boolean isInitialised() {
        return isInitialised;
    }

    /**
     * True when any root recorded for the type reports isLocal false; an unknown code gives false.
     */
    public boolean isStoredInConnectedNonLocalDatbase(NoteType noteType) {
        NoteTypeWrapper noteTypeWrapper = getNoteTypeWrapper(noteType.getCode());
        if(noteTypeWrapper == null) {
            return false;
        }
        for (WritableDatabaseService service : noteTypeWrapper.rootServicesWhereNoteTypeIsSaved.keySet()) {
            if(!service.isLocal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Current version of a note type plus, per root, the repository id of that root's copy. The
     * map is concurrent because documentSavedOrCopiedTo updates it without holding the storage
     * lock.
     */
    private static final class NoteTypeWrapper {
        private NoteType noteType;
        private final ConcurrentHashMap<WritableDatabaseService, String> rootServicesWhereNoteTypeIsSaved =
                new ConcurrentHashMap<WritableDatabaseService, String>();

        private NoteTypeWrapper(NoteType noteType) {
            this.noteType = noteType;
        }
    }

    /**
     * Scans each newly added root and writes back stale copies; on removal, forgets that root's
     * copies.
     */
    final PluginUtilities.WritableDatabaseServicesListener rootServiceListener =
            new PluginUtilities.WritableDatabaseServicesListener() {
                @Override
                public void serviceAdded(WritableDatabaseService service) {
                    List<NoteTypeWrapper> noteTypesToBeReverted = noteTypeRootServiceChanged(service, true);
                    saveNoteTypes(noteTypesToBeReverted);
                }

                @Override
                public void serviceRemoved(WritableDatabaseService service) {
                    removeNoteTypeRootService(service);
                }
            };

    /**
     * Rescans its root whenever the hidden folder's elements change, so changes made through that
     * database are merged in and the newest version is written back.
     */
    private final class NoteTypeHiddenFolderListener extends DatabaseServiceListener {
        private final WritableDatabaseService noteTypeHiddenFolder;

        private NoteTypeHiddenFolderListener(WritableDatabaseService noteTypeHiddenFolder) {
            this.noteTypeHiddenFolder = noteTypeHiddenFolder;
        }

        @Override
        public void hiddenElementsChanged() {
            List<NoteTypeWrapper> noteTypesToBeReverted =
                    noteTypeRootServiceChanged(noteTypeHiddenFolder.getDatabaseRoot(), false);
            saveNoteTypes(noteTypesToBeReverted);
        }

        public void removeListenerFromHiddenFolder() {
            noteTypeHiddenFolder.removeDatabaseServiceListener(this);
        }
    }

    private WritableDatabaseService replaceSearchResultsRootWithPrimaryService(WritableDatabaseService destination) {
        if(isSearchResultsRootService(destination)) {
            destination = primaryNoteTypeRootService;
        }
        return destination;
    }

    /**
     * The search-results root is recognised only by its unique id.
     */
    private boolean isSearchResultsRootService(WritableDatabaseService root) {
        return root.getUniqueID().equals("SearchResults");
    }
}
