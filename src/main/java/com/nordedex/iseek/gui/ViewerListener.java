package com.nordedex.iseek.gui;

import java.util.Map;

/**
 * A listener that lets you register for changes to a viewer.
 */
public interface ViewerListener {
    /**
     * Called when the viewer changes; the map carries flags describing the change.
     */
    public void onViewerChanged(Map flags);
}
