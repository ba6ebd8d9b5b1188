/*
 * Keeps static lists of plugin actions and viewer factories and passes each addition and removal
 * on to the registered listeners. Annotation generators are stored by AnnotationGeneratorRegistry
 * and only passed on here. Every public method is synchronized on the class, so listener callbacks
 * run under that lock, and registering, replaying and notifying never interleave. Removals notify
 * only for items that were present, except generator removals.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.plugin.AnnotationGeneratorRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions and document viewers that plugins have added, and the listeners (the main frame's
 * menus) that show them.
 */
public class ActionsManager {

    public interface ActionsManagerListener {
        void actionAdded(GeneiousAction action);

        void actionRemoved(GeneiousAction action);

        void viewerAdded(DocumentViewerFactory viewerFactory);

        void viewerRemoved(DocumentViewerFactory viewerFactory);

        void annotationGeneratorAdded(SequenceAnnotationGenerator annotationGenerator);

        void annotationGeneratorRemoved(SequenceAnnotationGenerator annotationGenerator);
    }

    /**
     * Duplicates are allowed. Adding the same action twice stores it twice and notifies listeners
     * twice, and each removeAction call takes out one copy.
     */
    private static final List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
    private static final List<DocumentViewerFactory> viewers = new ArrayList<DocumentViewerFactory>();
    private static final List<ActionsManagerListener> listeners = new ArrayList<ActionsManagerListener>();

    /**
     * A new listener is first told of every action and viewer added so far.
     */
    public static synchronized void addActionManagerListener(ActionsManagerListener listener) {
        // The listener is registered before the replay. Because the class lock is held, nothing
        // can be added between the replay and later notifications, so the listener sees each item
        // once.
        listeners.add(listener);
        for (GeneiousAction action : actions) {
            listener.actionAdded(action);
        }
        for (DocumentViewerFactory viewer : viewers) {
            listener.viewerAdded(viewer);
        }
        // Generators are replayed as well. They are read from the registry because this class
        // keeps no list of them.
        for (SequenceAnnotationGenerator generator : AnnotationGeneratorRegistry.getGenerators()) {
            listener.annotationGeneratorAdded(generator);
        }
    }

    public static synchronized void addAction(GeneiousAction action) {
        actions.add(action);
        // Looping over a copy lets a listener add or remove listeners from inside its callback
        // without a ConcurrentModificationException. The class lock allows this because it is
        // reentrant.
        for (ActionsManagerListener listener : new ArrayList<ActionsManagerListener>(listeners)) {
            listener.actionAdded(action);
        }
    }

    /**
     * Listeners are only told when the action had been added.
     */
    public static synchronized void removeAction(GeneiousAction action) {
        if (!actions.remove(action)) {
            return;
        }
        for (ActionsManagerListener listener : new ArrayList<ActionsManagerListener>(listeners)) {
            listener.actionRemoved(action);
        }
    }

    public static synchronized void addViewer(DocumentViewerFactory viewerFactory) {
        viewers.add(viewerFactory);
        for (ActionsManagerListener listener : new ArrayList<ActionsManagerListener>(listeners)) {
            listener.viewerAdded(viewerFactory);
        }
    }

    public static synchronized void removeViewer(DocumentViewerFactory viewerFactory) {
        if (!viewers.remove(viewerFactory)) {
            return;
        }
        for (ActionsManagerListener listener : new ArrayList<ActionsManagerListener>(listeners)) {
            listener.viewerRemoved(viewerFactory);
        }
    }

    /**
     * Called by AnnotationGeneratorRegistry once the generator is stored.
     */
    public static synchronized void generatorAdded(SequenceAnnotationGenerator generator) {
        for (ActionsManagerListener listener : new ArrayList<ActionsManagerListener>(listeners)) {
            listener.annotationGeneratorAdded(generator);
        }
    }

    /**
     * Unlike removeAction, nothing here checks that the generator was known, so listeners are told
     * of every call.
     */
    public static synchronized void generatorRemoved(SequenceAnnotationGenerator generator) {
        for (ActionsManagerListener listener : new ArrayList<ActionsManagerListener>(listeners)) {
            listener.annotationGeneratorRemoved(generator);
        }
    }
}
