/*
 * Snapshot of a sequence viewer's zoom, min-zoom flag, selection and visible scroll range. capture
 * reads it from a ready viewer, and restore writes it back. equals and hashCode compare zoom,
 * selection and scroll only, not isMinZoom.
 */
package unnamed;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.scroll.ScrollPosition;

final class ViewState {
    private final double position;
    private final boolean isMinZoom;
    private final SelectionRange selection;
    private final ScrollPosition scrollPosition;

    public String describe() {
        // Rounds to the nearest percent; a zoom of 0.456 prints as 46%.
        int percentage = (int)((position * 100) + 0.5);
        StringBuilder sb = new StringBuilder();
        sb.append(percentage).append("%");
        sb.append(" selected: ").append(selection);
        sb.append(" scroll position: ").append(scrollPosition);
        sb.append("isMinZoom=" + isMinZoom);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        ViewState viewState = (ViewState)o;

        if(Double.compare(viewState.position, position) != 0) return false;
        if(scrollPosition != null ? !scrollPosition.equals(viewState.scrollPosition) : viewState.scrollPosition != null)
            return false;
        if(selection != null ? !selection.equals(viewState.selection) : viewState.selection != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Both +0.0 and -0.0 compare equal to +0.0 here, so either zoom hashes from 0L.
        temp = position != +0.0d ? Double.doubleToLongBits(position) : 0L;
        result = (int)(temp ^ (temp >>> 32));
        result = 31 * result + (selection != null ? selection.hashCode() : 0);
        result = 31 * result + (scrollPosition != null ? scrollPosition.hashCode() : 0);
        return result;
    }

    /**
     * isMinZoom is true when the viewport's zoomLevel equals the current zoom. A null visible
     * range is stored as null.
     */
    public ViewState(SequenceViewer viewer) {
        position = viewer.scrollController.zoom;
        selection = viewer.undoManager.getSelection();
        ScrollPosition otherScroll = viewer.getVisibleRange();
        if(otherScroll != null) {
            scrollPosition = new ScrollPosition(otherScroll);
        } else {
            scrollPosition = null;
        }
        isMinZoom = viewer.viewport.zoomLevel == position;
    }

    public ViewState(ViewState other) {
        position = other.position;
        scrollPosition = new ScrollPosition(other.scrollPosition);
        selection = new SelectionRange(other.selection);
        isMinZoom = other.isMinZoom;
    }

    public static ViewState capture(SequenceViewer v) {
        // Returns null while the canvas is not ready, so callers must handle a missing snapshot.
        return !v.canvasReady ? null : new ViewState(v);
    }

    public static void restore(SequenceViewer viewer, ViewState state, boolean forStateRequest) {
        ScrollPosition scroll = null;
        if(state.scrollPosition != null) {
            scroll = new ScrollPosition(state.scrollPosition);
            // With sort offset 2 and alignment count 10, a saved offset of 12 or 2 is reset to 2.
            if(scroll.offset <= viewer.getSortOffset() || scroll.offset >= viewer.getAlignmentCount()) {
                scroll.offset = viewer.getSortOffset();
            }
        }

        // Zoom is applied before scroll. With no saved scroll the selection is cleared first and
        // put back at the end.
        if(!state.isMinZoom) {
            viewer.setZoom(state.position, scroll);
            if(scroll == null) {
                viewer.undoManager.setSelection(new SelectionRange(), false, false);
            }
            viewer.scrollController.setScroll(state.position, scroll);
        } else {
            // At minimum zoom the viewport's own zoom level is used and the saved scroll is
            // ignored.
            viewer.scrollController.setScroll(viewer.viewport.zoomLevel, null);
        }

        // The saved selection goes back last, after zoom and scroll changes.
        viewer.undoManager.setSelection(state.selection, false, false);
    }

    @Override
    public String toString() {
        return describe();
    }
}
