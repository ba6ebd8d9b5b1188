package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.ZoomPanel;
import com.nordedex.geneious.common.logs.Logs;

import javax.swing.JScrollBar;

/**
 * Handles zooming
 */
public class SequenceCanvasZoom {
    
    private SequenceCanvasSelection selection;
    private SequenceCanvasProperties properties;

    /** Current zoom level. */
    public double zoomLevel = 1.0;

    public SequenceCanvas canvas;


    /**
     * Creates a new instance of SequenceCanvasZoom
     */
    public SequenceCanvasZoom(SequenceCanvas sequenceCanvas, SequenceCanvasSelection selection, SequenceCanvasProperties properties) {
        this.properties = properties;
        this.selection = selection;
        this.canvas = sequenceCanvas;
    }


    /** Sets the zoom level, keeping the current scroll position or the
     * selection in view.
     */
    public final void zoomTo(double newZoom, boolean repaint) {
        setZoom(newZoom, null);
    }


    /**
     * Re-entry guard for setZoom: while a zoom is being applied, nested calls to setZoom and
     * toggleDefaultZoom return at once without doing anything.
     */
    private int suspendDepth = 0;
    /**
     * False until the first setZoom. That first call has no earlier view to keep, so it falls back
     * to the default scroll location {0, 0, -1}.
     */
    private boolean zoomed = false;

    /** Set the zoom and scroll to the location given in scrollPos.
     * If scrollPos is null, the selection is kept in view when it is visible,
     * otherwise the previous scroll location is restored.
     */
    public final void setZoom(double newZoom, int[] scrollPos) {
        if (suspendDepth > 0) {
            return;
        }
        suspendDepth++;
        canvas.sequenceViewerPanel.updateScrollBarsVisibility();
        canvas.applyZoomLevel();
        boolean scrollSelectionInView = false;
        // Default target used on the first zoom, before any view exists.
        int[] scroll = new int[] {0, 0, -1};
        if (zoomed) {
            int seqidx = canvas.getVisibleTop();
            int sqi2 = canvas.getVisibleBottom();
            JScrollBar vertBar = canvas.scroll.getVerticalScrollBar();
            scroll = canvas.getVisibleCenterLocation();
            // Pin to the first row when scrolled to the top, or to the last row when scrolled to
            // the bottom. The bottom check runs second, so it wins when all rows fit.
            if (vertBar.getValue() == vertBar.getMinimum()) {
                scroll[0] = 0;
            }
            if ((vertBar.getValue() + vertBar.getVisibleAmount()) == vertBar.getMaximum()) {
                scroll[0] = canvas.sequences.length - 1;
            }
            // Horizontally, the start is pinned when column 0 is visible; otherwise the end is
            // pinned when the last column is visible.
            if (seqidx == 0) {
                scroll[1] = 0;
            } else if (sqi2 == (canvas.maximumSequenceLength - 1)) {
                scroll[1] = canvas.maximumSequenceLength - 1;
            }
            // The selection overlaps the visible columns [seqidx, sqi2].
            if (selection.getStartPosition() >= 0
                    && selection.getEndPosition() >= seqidx
                    && selection.getStartPosition() <= sqi2) {
                scrollSelectionInView = true;
            }
        }
        zoomed = true;
        SequenceCanvasProperties sp = canvas.properties;
        // The minimum is recomputed before clamping, so the clamp uses the current canvas size.
        sp.updateMinimumZoom();
        canvas.applyZoomLevel();
        Logs.logFineSilently("old scroll position =" + scroll[0] + "/" + scroll[1]);
        // Clamp to [minimumZoom, 1.0]. The upper bound is applied last, so a minimum above 1.0
        // still yields 1.0.
        newZoom = (newZoom < sp.minimumZoom) ? sp.minimumZoom : newZoom;
        newZoom = (newZoom > 1.0) ? 1.0 : newZoom;
        Logs.logFineSilently("setZoom =" + newZoom + " was =" + zoomLevel);
        zoomLevel = newZoom;
        zoomPanel.setZoomLevel(sp.minimumZoom, zoomLevel, false);
        canvas.applyZoomLevel();
        // Scale is relative to the minimum, e.g. zoom 0.5 with minimum 0.1 gives 5.
        canvas.annotations.setZoomScale(zoomLevel / sp.minimumZoom);

        sp.updateSize();
        // An explicit scrollPos wins, then a visible selection, then the previous centre.
        if (scrollPos != null) {
            canvas.scrollToLocation(scrollPos);
        } else if (scrollSelectionInView) {
            canvas.scrollToRange(selection.startCoords, selection.endCoords);
        } else {
            canvas.scrollToLocation(scroll);
        }
        selection.updateHover(canvas.mouseListener.getHoverPoint());
        canvas.refreshViewerPanel();
        suspendDepth--;
    }

    public ZoomPanel zoomPanel;


    public final void setZoomPanelActive(boolean active) {
        if (active) {
            zoomPanel.activate();
        } else {
            zoomPanel.deactivate();
        }
    }


    public final void setZoomPanelHeld(boolean held) {
        if (held) {
            zoomPanel.hold();
        } else {
            zoomPanel.release();
        }
    }


    /** Zooms to the current selection range. */
    public final void zoomToSelection(boolean userInitiated,
            boolean annotationsEnabled) {
        Logs.logFineSilently("automaticZoomToSelection " +
                selection.getStartPosition() + " " + selection.getEndPosition());
        Logs.logFineSilently("is doubled =" + userInitiated + ", annotate =" + annotationsEnabled);
        // A negative length (end before start) is treated as nothing selected.
        int selectionLength = selection.getEndPosition() - selection.getStartPosition();
        if (selectionLength < 0) {
            if (userInitiated) {
                // nothing selected
                zoomPanel.deactivate();
            }
            return;
        }

        // Automatic zooming happens only when the preference is on and annotationsEnabled is
        // false; user requests always zoom.
        if ((!userInitiated) && (!canvas.preferences.automaticZoom || annotationsEnabled)) {
            // no automatic zooming...
            return;
        }
        fitZoomToSelection(false);
    }


    /**
     * fit the zoom to the selected range.
     * @param stayZoomedOut if true and the selected range can only be presented zoomed
     * in this method does not change the zoom.
     */
    public final void fitZoomToSelection(boolean stayZoomedOut) {
        int selectionLength = selection.getEndPosition() - selection.getStartPosition();
        double newZoomLevel = 0;

        if (canvas.preferences.wrapping) {
            int lines;
            Logs.logFineSilently("visible lines =" + properties.getVisibleRowCount() + "count =" + selectionLength);
            // One row is held back from the visible count, and at least one row is used. Example:
            // 11 visible rows, 250 selected gives 10 per row, (249 / 10) + 1 = 25 lines. A length
            // of 0 gives 0 lines.
            int visLines = properties.getVisibleRowCount() - 1;
            visLines = (visLines > 0) ? visLines : 1;
            lines = (selectionLength > 0) ? ((selectionLength - 1) / visLines) + 1 : 0;
            newZoomLevel = properties.calculateZoom(lines);
        } else {
            // +4 a small margin.
            newZoomLevel = properties.calculateZoom(selectionLength + 4);
        }
        if (stayZoomedOut && newZoomLevel > zoomLevel) {
            // the fitting zoom is further in than the current one
            return;
        }
        zoomTo(newZoomLevel, true);
    }


    /**
     * Reapplies the current zoom level; at the minimum zoom the minimum is applied again.
     */
    public final void toggleDefaultZoom(boolean newDefault) {
        if (suspendDepth > 0) {
            return;
        }
        double newZoom = zoomLevel;
        // At the minimum, 0 is passed so setZoom clamps it to the freshly recomputed minimum. The
        // zoom then follows the minimum if it has changed.
        if (newZoom == canvas.properties.minimumZoom) {
            newZoom = 0;
        }
        zoomTo(newZoom, true);
    }
}
