/*
 * Keeps static track of the main frame and every open document frame, and tells
 * documentFramesListeners whenever a frame is added, closed or retitled. addDocumentFrame
 * registers a frame and hooks its close and title events, and the window-closed hook later
 * unregisters it. getDocumentFrameActions and canAllFramesClose both work from a locked snapshot
 * of the list. canAllFramesClose reads mainFrame without a null check, so setMainFrame must have
 * been called first.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.utilities.CallSoon;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListenerManager;

public class FrameManager {
    /**
     * Guarded by synchronizing on the list itself; code that iterates uses the copy from
     * getDocumentFrames, so frames can close during the loop.
     */
    private static final List<ISeekDocumentFrame> documentFrames = new ArrayList<ISeekDocumentFrame>();

    private static ISeekFrame mainFrame;

    public static void addDocumentFrame(final ISeekDocumentFrame frame) {
        synchronized (documentFrames) {
            documentFrames.add(frame);
        }

        // On close the frame leaves the list and drops this listener, then listeners are told so
        // anything built from the frame list can be rebuilt.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                synchronized (documentFrames) {
                    documentFrames.remove(frame);
                }
                frame.removeWindowListener(this);

                FrameManager.documentFramesListeners.fire();
            }
        });

        // Title changes also notify listeners because getDocumentFrameActions names each action
        // after the frame title at the time it is called.
        frame.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if(evt != null && "title".equals(evt.getPropertyName())) {
                    FrameManager.documentFramesListeners.fire();
                }
            }
        });

        // Fires once for the newly added frame, after both hooks are in place.
        documentFramesListeners.fire();
    }

    /**
     * Repaints the main frame and every open document frame, e.g. after a note type changed.
     */
    public static void refreshAll() {
        if (mainFrame != null) {
            mainFrame.repaint();
        }
        synchronized (documentFrames) {
            for (ISeekDocumentFrame frame : documentFrames) {
                frame.repaint();
            }
        }
    }

    public static int getNumberOfDocumentFramesOpen() {
        return documentFrames.size();
    }

    public static final SimpleListenerManager documentFramesListeners = new SimpleListenerManager();
    /**
     * A single disabled entry labelled "No document windows open", returned as a shared list
     * whenever no frames are registered.
     */
    private static final List<GeneiousAction> EMPTY_FRAME_ACTIONS = Arrays.asList(new GeneiousAction[]{new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("No document windows open"), 0.1)) {
        @Override
        public void actionDone(ActionEvent e) {
        }
    }});

    static {
        // Static initializers run in textual order, so EMPTY_FRAME_ACTIONS already exists here.
        for (GeneiousAction action : EMPTY_FRAME_ACTIONS) {
            action.setEnabled(false);
        }
    }

    /**
     * Each call builds fresh actions, one per frame in registration order; choosing one brings its
     * frame to the front and requests focus.
     */
    public static List<GeneiousAction> getDocumentFrameActions() {
        if(documentFrames.size() == 0) {
            return EMPTY_FRAME_ACTIONS;
        }
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        for(final ISeekDocumentFrame documentFrame : getDocumentFrames()) {
            actions.add(new GeneiousAction(documentFrame.getTitle()) {
                public void actionPerformed(ActionEvent e) {
                    documentFrame.toFront();
                    documentFrame.requestFocus();
                }
            });
        }
        return actions;
    }

    /**
     * Stops at the first refusal, but frames earlier in the snapshot have already been disposed by
     * tryClose. The snapshot matters here because each successful close removes its frame from
     * documentFrames while the loop runs.
     */
    public static boolean canAllFramesClose(){
        if(!mainFrame.canClose()) {
            return false;
        }
        for (ISeekDocumentFrame documentFrame : getDocumentFrames()) {
            if (!documentFrame.tryClose()) {
                return false;
            }
        }
        return true;
    }

    private static List<ISeekDocumentFrame> getDocumentFrames() {
        synchronized(documentFrames) {
            return new ArrayList<ISeekDocumentFrame>(documentFrames);
        }
    }


    /**
     * A single shared Runnable that asks each open frame to check whether its viewed documents
     * still exist.
     */
    private static final Runnable CHECK_VIEWED_DOCUMENTS_EXIST_NOW = new Runnable() {
        public void run() {
            for (ISeekDocumentFrame frame : getDocumentFrames()) {
                frame.checkViewedDocumentsExist();
            }
        }
    };
    public static void checkViewedDocumentsExist() {
        // Does not check at once but hands the shared Runnable to CallSoon with a 100 ms delay.
        CallSoon.add(CHECK_VIEWED_DOCUMENTS_EXIST_NOW, 100L, true);
    }

    public static void setMainFrame(ISeekFrame mainFrame) {
        FrameManager.mainFrame = mainFrame;
    }

    static ISeekFrame getMainFrame() {
        return mainFrame;
    }
}
