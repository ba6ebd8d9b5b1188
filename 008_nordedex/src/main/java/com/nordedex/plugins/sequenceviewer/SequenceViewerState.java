/*
 * Captures the zoom level, selection and visible centre of a SequenceCanvas so the viewer can
 * save, compare, describe and later restore them. fromCanvas takes a snapshot, and restoreState
 * pushes one back into a canvas.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerState;

import java.util.Arrays;

/**
 * Encapsulates the state of a SequenceViewerPanel
 */
public class SequenceViewerState implements DocumentViewerState {
    public double zoom;
    public SequenceCanvasSelectionState selectionState;
    public int[] scrollPosition;


    public final String getDescription() {
        // format zoom to percentage, zoom=1 means 100%
        int percentage = (int) (zoom * 100.0 + 0.5);
        StringBuilder ret = new StringBuilder();
        ret.append(percentage).append("%");
        if (selectionState.selectionStart >= 0) {
            // Selection positions are stored 0-based and shown 1-based with grouping separators,
            // so 999 prints as 1,000 in an English locale.
            String start = String.format("%,d", selectionState.selectionStart + 1);
            String end = String.format("%,d", selectionState.selectionEnd + 1);
            ret.append(" selected from ").append(start).append(" to ").append(end);
        }
        return ret.toString();
    }

    public final boolean stateEquals(DocumentViewerState state) {
        if (state == null) {
            return false;
        }
        if (!(state instanceof SequenceViewerState)) {
            return false;
        }
        SequenceViewerState second = (SequenceViewerState) state;
        // Zoom levels are compared exactly, so two zooms differing by any rounding are treated as
        // different states.
        if (second.zoom != zoom) {
            return false;
        }
        if (!selectionState.equals(second.selectionState)) {
            return false;
        }
        if (!Arrays.equals(second.scrollPosition, scrollPosition)) {
            return false;
        }
        return true;
    }


    private SequenceViewerState(SequenceCanvas canvas) {
        zoom = canvas.zoom.zoomLevel; // current zoom...
        selectionState = canvas.selection.getSelectionState();
        scrollPosition = canvas.getVisibleCenterLocation();
    }

    public static SequenceViewerState fromCanvas(SequenceCanvas canvas) {
        // Returns null until the canvas has worked out its default zoom, so no snapshot is taken
        // of a canvas that is not yet laid out.
        if (!canvas.hasCalculatedDefaultZoomLevel) {
            return null;
        }
        return new SequenceViewerState(canvas);
    }

    public static void restoreState(SequenceCanvas canvas, SequenceViewerState state) {

        // The selection is cleared before the saved zoom and scroll are applied, and the saved
        // selection is restored only afterwards.
        canvas.setDefaultZoomAndScrollPosition(state.zoom, state.scrollPosition);
        canvas.selection.setSelection(new SequenceCanvasSelectionState(), false, false);
        canvas.zoom.setZoom(state.zoom, state.scrollPosition);
        canvas.selection.setSelection(state.selectionState, false, false);
    }


}
