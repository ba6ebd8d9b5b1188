package com.nordedex.geneious.publicapi.plugin;

/**
 * Returned by {@link DocumentViewer#getNoLongerViewedListener()}; told when the viewer is taken
 * off the screen so it can release what it holds.
 */
public interface NoLongerViewedListener {

    /**
     * @param isTemporary true if the viewer is only hidden for now and may be shown again (e.g.
     *                    another tab was selected), false if it is closed for good.
     */
    void noLongerViewed(boolean isTemporary);
}
