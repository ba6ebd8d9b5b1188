/*
 * Tracks running sequence searches in one map from each callback to the name of its stored hidden
 * element, where a null name marks a search registered as non-resumable. Resumable state lives as
 * XML elements in a hidden folder of a writable database service, which getHiddenFolder finds
 * lazily through the SearchResults service if a() was not called first. resumeSearches rebuilds a
 * callback from each stored element it can read and starts it on its own thread; saveCallback,
 * onSearchFinished, saveSearches and canShutdown then read or change that same map. Registered
 * listeners hear when a search starts and when it finishes.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.r;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Keeps track of all currently running Sequence Searches.  Also saves the Sequence Search data to the local
 * repository so it can be resumed the next time Geneious is started.
 */
public class SequenceSearchManager {
    /**
     * Hidden folder named sequenceSearches inside searchService; stays null until a() runs, either
     * called directly or from getHiddenFolder.
     */
    private WritableDatabaseService hiddenFolder;
    private WritableDatabaseService searchService;
    private final Object lock = new Object();
    /**
     * Value is the hidden element name of a resumable search, or null for one added through
     * addNonResumable; canShutdown and saveSearches branch on that null.
     */
    private final Map<SequenceSearchRetrieveCallback, String> callbackNames = new HashMap<SequenceSearchRetrieveCallback, String>();
    private final c config;

    public SequenceSearchManager(c config) throws XMLSerializationException {
        this.config = config;
    }

    /**
     * Rebinds both the service and its sequenceSearches hidden folder, so later saves and removals
     * go to this service.
     */
    public void a(WritableDatabaseService service) throws DatabaseServiceException {
        this.searchService = service;
        hiddenFolder = service.getHiddenFolder("sequenceSearches", true);
    }

    private WritableDatabaseService getHiddenFolder() throws DatabaseServiceException {
        // Held while checking and filling hiddenFolder, so two threads that both see null do not
        // both look up the service and call a().
        synchronized(lock) {
            if(hiddenFolder == null) {
                WritableDatabaseService geneiousService = (WritableDatabaseService)PluginUtilities.getGeneiousService("SearchResults");
                if(geneiousService == null) {
                    // No SearchResults service means no folder; resumeSearches treats that as
                    // nothing to resume.
                    return null;
                }
                a(geneiousService);
            }
            return hiddenFolder;
        }
    }

    public boolean isShuttingDown() {
        return searchService.hasShutdownOrStartedShuttingDown();
    }

    public void resumeSearches() throws DatabaseServiceException {
        WritableDatabaseService hiddenFolder = getHiddenFolder();
        if(hiddenFolder == null) {
            return;
        }
        for (String name : hiddenFolder.getHiddenElementNames()) {
            Element element = hiddenFolder.getHiddenElement(name, ProgressListener.EMPTY);
            final SequenceSearchRetrieveCallback callback;
            try {
                // The element's tag name picks the class to rebuild, so it must match what that
                // class's toXML writes; the query-centric subclass renames its element to
                // ELEMENT_NAME, and any unknown name falls back to the base callback class.
                if(element.getName().equals("SequenceSearchRetrieveCallbackForSingleHits")) {
                    callback = new NonFolderCreatingSequenceSearchRetrieveCallback(element, this, config);
                }
                else if(element.getName().equals(SequenceSearchRetrieveCallbackForQueryCentricOnly.ELEMENT_NAME)) {
                    callback = new SequenceSearchRetrieveCallbackForQueryCentricOnly(element, this, config);
                }
                else {
                    callback = new SequenceSearchRetrieveCallback(element, this, config);
                }
            } catch (XMLSerializationException e) {
                // A search that cannot be rebuilt is reported and skipped, so the remaining stored
                // searches still resume.
                showResumeFailure(name, e);
                continue;
            }
            catch (DocumentOperationException e) {
                showResumeFailure(name, e);
                continue;
            }
            // Registered before its thread starts, so a saveCallback from the resumed search finds
            // this name and updates the existing element instead of adding a second copy.
            callbackNames.put(callback, name);
            Thread resumeThread = new Thread("resume search " + name) {
                @Override
                public void run() {
                    callback.c_2();
                }
            };
            // Each resumed search runs on its own minimum-priority thread, so resumeSearches
            // returns without waiting for any of them.
            resumeThread.setPriority(Thread.MIN_PRIORITY);
            resumeThread.start();

            notifyStarted(callback);
        }
    }

    private void showResumeFailure(String name, Exception e) throws DatabaseServiceException {
        String message = "An unfinished sequence search could not be resumed: " + e.getMessage();
        String cancel = "Cancel Search";
        String tryLater = "Try Again Later";
        // Choosing Cancel Search deletes the stored element so it is not offered again on the next
        // start; any other answer leaves it in place for a later retry.
        if(cancel.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] { cancel, tryLater }, "Failed to Resume Search", null, Dialogs.DialogIcon.INFORMATION), message))) {
            WritableDatabaseService hiddenFolder = getHiddenFolder();
            hiddenFolder.removeHiddenElement(name);
        }
    }

    /**
     * The first save of a callback adds a new hidden element and keeps the name the folder
     * assigns; each later save overwrites that element. A database failure reaches the caller as
     * an unchecked exception.
     */
    public synchronized void saveCallback(SequenceSearchRetrieveCallback callback) {
        String name = callbackNames.get(callback);
        try {
            if(name != null) {
                getHiddenFolder().updateHiddenElement(name, callback.toXML(), ProgressListener.EMPTY);
            }
            else {
                name = getHiddenFolder().addHiddenElement(callback.toXML(), ProgressListener.EMPTY);
                callbackNames.put(callback, name);
            }
        } catch (DatabaseServiceException e) {
            throw new RuntimeException("Debugging for GEN-16268", e);
        }
    }

    /**
     * Removes the callback from the map and deletes its stored element if it had one, so a
     * finished search is not resumed on restart; a failed delete is only logged, and listeners are
     * still told, with the success flag.
     */
    public synchronized void onSearchFinished(SequenceSearchRetrieveCallback callback, boolean success) {
        String name = callbackNames.remove(callback);
        if(name != null) {
            try {
                getHiddenFolder().removeHiddenElement(name);
            } catch (DatabaseServiceException e) {
                r.a("Failed to remove resumable search", e);
            }
        }

        List<d> tempListeners;
        synchronized(listeners) {
            tempListeners = new ArrayList<d>(this.listeners);
        }
        for(d listener : tempListeners) {
            listener.a(callback, success);
        }
    }

    /**
     * A null name means saveSearches calls b_3 on this callback instead of updating a stored
     * element, and canShutdown lists it in its warning.
     */
    public synchronized void addNonResumable(SequenceSearchRetrieveCallback callback) {
        callbackNames.put(callback, null);
        notifyStarted(callback);
    }

    /**
     * Returns true at once when nothing is tracked or every tracked search has a stored name;
     * otherwise it lists each non-resumable search by b_4() and returns true only if the user
     * picks the Exit or Quit button.
     */
    public boolean canShutdown() {
        if(callbackNames.isEmpty()) {
            return true;
        }
        boolean hasNonResumableJobs = false;
        StringBuilder bldr = new StringBuilder("The following non-resumable searches are still running:\n\n");
        for(Map.Entry<SequenceSearchRetrieveCallback, String> callbackStringEntry : callbackNames.entrySet()) {
            if(callbackStringEntry.getValue() == null) {
                hasNonResumableJobs = true;
                bldr.append(callbackStringEntry.getKey().b_4()).append("\n");
            }
        }
        if(!hasNonResumableJobs) {
            return true;
        }
        // Windows wording is exit/Exit, other platforms use quit/Quit, and the button label
        // compared below uses the same choice.
        String exitString = SystemUtilities.isWindows() ? "exit " : "quit ";
        bldr.append("\nIf you ").append(exitString).append(Geneious.getName()).append(", these searches will be cancelled and cannot be resumed.");
        String exitMessage = SystemUtilities.isWindows() ? "Exit" : "Quit";
        return exitMessage.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] { exitMessage, "Cancel" }, "Searches Running"),
                bldr.toString()));


    }

    /**
     * For each tracked search, calls a_6 and then either writes its current XML over its stored
     * element or, when it has no name, calls b_3. The first database failure ends the loop and is
     * logged, so searches after it in the map are not written.
     */
    public void saveSearches() {
        try {
            for (Map.Entry<SequenceSearchRetrieveCallback, String> callbackStringEntry : callbackNames.entrySet()) {
                String name = callbackStringEntry.getValue();
                SequenceSearchRetrieveCallback callback = callbackStringEntry.getKey();
                callback.a_6();
                if (name != null) {
                    getHiddenFolder().updateHiddenElement(name, callback.toXML(), ProgressListener.EMPTY);
                } else {
                    callback.b_3();
                }
            }
        } catch (DatabaseServiceException e) {
            r.a("Failed to save resumable search, some results will be duplicated later", e);
        }
    }

    /**
     * Returns a copy, so callers can loop over it while searches are added or finish.
     */
    public synchronized List<SequenceSearchRetrieveCallback> getCallbacks() {
        return new ArrayList<SequenceSearchRetrieveCallback>(callbackNames.keySet());
    }

    /**
     * Guarded by its own monitor rather than this, and copied before each notification, so
     * listeners may add or remove listeners while being notified.
     */
    private final List<d> listeners = new ArrayList<d>();

    public void addListener(d listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(d listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    private void notifyStarted(SequenceSearchRetrieveCallback callback) {
        List<d> tempListeners;
        synchronized(listeners) {
            tempListeners = new ArrayList<d>(this.listeners);
        }
        for(d listener : tempListeners) {
            listener.a(callback);
        }
    }
}
