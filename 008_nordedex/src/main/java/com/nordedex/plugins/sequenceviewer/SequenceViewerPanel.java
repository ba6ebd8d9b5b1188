package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.Findable;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerState;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerStateChangedListener;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerStateSavable;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

/**
 * This is the implementation of the JPanel that shows the Sequence Alignment page. It contains all the interactive
 * buttons and stuff (see {@link SequenceCanvas}: all the actual painting is done by that class).
 */
public class SequenceViewerPanel extends JPanel implements Printable, Findable, DocumentViewerStateSavable, ActionProvider {

    public SequenceCanvasControls controls;
    private boolean wasWrapping; // indicates whether scroll bars were wrapping the last time the updateScrollBarsVisibility() method was called.
    private boolean doneSetScrollBarsVisibility; // indicates whether the updateScrollBarsVisibility() method has been called before for this panel.
    private SequenceCanvas canvas;
    private JScrollPane scroll;
    private JLabel statusLabel;
    private DocumentViewerStateChangedListener stateListener;
    /**
     * Above zero while restoring a state, so the scroll and zoom changes during restore send no
     * state notifications.
     */
    private int settingState = 0;

    /**
     * Constructor. Sets up for the alignment
     * @param sequences an array of the sequences to make an alignment document from.
     */
    public SequenceViewerPanel(AnnotatedPluginDocument[] sequences) {
        // Alignments are flattened into their member sequences; documents that are neither
        // alignments nor sequences are ignored.
        List<Sequence> seqs = new ArrayList<Sequence>();
        for(AnnotatedPluginDocument apd : sequences) {
            PluginDocument doc = apd.getDocument();
            if(doc instanceof SequenceAlignment) {
                for(Sequence seq : (List<Sequence>) (List) ((SequenceAlignment)doc).getSequences()) {
                    seqs.add(seq);
                }
            }
            if(doc instanceof Sequence) {
                seqs.add((Sequence)doc);
            }
        }
        setSequences(seqs);
    }

    /**
     * Sets up the Panel for the given list of sequences.
     * @param docs list of the sequences to make an alignment document from.
     */
    public final void setSequences(List docs) {
        // Every return must pop the wait cursor, including the empty case below.
        GuiUtils.pushWaitCursor();
        // reset the panel to its defaults before showing the new sequences.
        removeAll();
        // Resetting these flags forces the updateScrollBarsVisibility call below to apply the
        // scroll bar policies.
        this.wasWrapping = false;
        this.doneSetScrollBarsVisibility = false;
        Sequence[] sequences = (Sequence[])docs.toArray(new Sequence[0]);
        setLayout(new BorderLayout());

        if (sequences.length < 1) {
            add(new JLabel("This document contains no sequences"));
            GuiUtils.popWaitCursor();
            return;
        }
        canvas = new SequenceCanvas(this);
        scroll = new JScrollPane(canvas);
        canvas.scroll = scroll;
        canvas.setSequences(sequences);
        // Scroll changes request a state notification delayed by 2000 ms, not an immediate one.
        AdjustmentListener listener = new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
                scheduleStateChanged(2000);
            }
        };
        scroll.getVerticalScrollBar().addAdjustmentListener(listener);
        scroll.getHorizontalScrollBar().addAdjustmentListener(listener);
        scroll.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent componentEvent) {
                // Re-layout only when the viewport size really changed, not on every resize event.
                if (canvas.hasViewportSizeChanged()) {
                    canvas.rememberViewportSize();
                    canvas.updateView(true);
                    canvas.repaint();
                }
            }
            public void componentHidden(ComponentEvent componentEvent) {}
            public void componentShown(ComponentEvent componentEvent) {}
            public void componentMoved(ComponentEvent componentEvent) {}
        });
        scroll.getHorizontalScrollBar().setUnitIncrement(25);
        scroll.getVerticalScrollBar().setUnitIncrement(25);
        controls = new SequenceCanvasControls(canvas);

        updateScrollBarsVisibility();

        setOpaque(true);

        
        add(scroll, BorderLayout.CENTER);
        add(controls, BorderLayout.EAST);
        statusLabel = new JLabel();
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        setStatusText("");
        add(statusLabel, BorderLayout.SOUTH);
        // Until the default zoom is calculated, SequenceViewerState.fromCanvas returns null.
        canvas.calculateDefaultZoom();
        GuiUtils.popWaitCursor();
    }

    /**
     * Prints the alignment
     */
    public final int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        return canvas.print(g, pageFormat, pageIndex);
    }

    /**
     * Updates the visibility of the scrollbars, which depends on the wrapping mode.
     */
    public final void updateScrollBarsVisibility() {
        // Policies are reapplied only on the first call or after the wrapping mode changed.
        if( doneSetScrollBarsVisibility &&
            (wasWrapping == canvas.preferences.wrapping)) {
            // only update when the wrapping mode has changed.
            return;
        }
        doneSetScrollBarsVisibility = true;
        wasWrapping = canvas.preferences.wrapping;
        if (canvas.preferences.wrapping) {
            // wrapping mode: no horizontal scrolling
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scroll.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
        } else {
            // no wrapping, but zooming. A horizontal scrollbar may be needed.
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scroll.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        }
        scroll.validate();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        Logs.logFineSilently("finalize =" + hashCode());
    }

    /**
     * Sets the Status Text
     * @param label the text to use to update the status label.
     */
    public final void setStatusText(String label) {
        // label must not be null, since equals is called on it. An empty string shows the default
        // help text.
        if (label.equals("")) {
            label = "<html><body>Double left-click on a sequence position or " + "annotation, or select a region to zoom in. Double right-click to" + " zoom out.</body></html>";
        }
        statusLabel.setText(label);
    }

    public final boolean find(Findable.FindOptions options) {
        return canvas.find(options);
    }

    /**
     * DocumentViewerStateSavable method
     */
    public final void setStateChangedListener(DocumentViewerStateChangedListener  l) {
        this.stateListener = l;
    }

    /**
     * DocumentViewerStateSavable method
     */
    public final void setState(DocumentViewerState state, boolean modifyingCurrentState) {
        // The counter brackets the restore so that notifications scheduled during it are dropped.
        settingState++;
        SequenceViewerState.restoreState(canvas, (SequenceViewerState)state);
        settingState--;
        getState();
    }

    /**
     * DocumentViewerStateSavable method
     */
    public final DocumentViewerState getState() {
        return SequenceViewerState.fromCanvas(canvas);
    }

    private boolean immediatePending = false;

    public final void notifyStateChanged() {
        scheduleStateChanged(0);
    }

    public final void scheduleStateChanged(int timeInMS) {
        if (settingState > 0) {
            return;
        }
        if (stateListener == null) {
            // no listener to notify.
            return;
        }
        // Once an immediate notice is pending, later delayed requests also run with 0 until
        // stateChangedNow clears the flag.
        if (timeInMS == 0) {
            // need immediate notice, ignore any later request.
            this.immediatePending = true;
        }
        if (this.immediatePending) {
            // ignore any late request
            timeInMS = 0;
        }
        CallSoon.callAfter(stateChangedNow, timeInMS, true);
    }

    private Runnable stateChangedNow = new Runnable() {
        public void run() {
            // Cleared before notifying, so a request made during stateChanged can be immediate
            // again.
            immediatePending = false;
            stateListener.stateChanged();
        }
    };

    public final List getActions() {
        return canvas.getActions();
    }

    public final GeneiousAction getCopyAction() {
        return canvas.getCopyAction();
    }

    public final GeneiousAction getPasteAction() {
        return canvas.getPasteAction();
    }

    public final GeneiousAction getCutAction() {
        return canvas.getCutAction();
    }

    public final GeneiousAction getDeleteAction() {
        return canvas.getDeleteAction();
    }

    public final GeneiousAction getSelectAllAction() {
        return canvas.getSelectAllAction();
    }
}
