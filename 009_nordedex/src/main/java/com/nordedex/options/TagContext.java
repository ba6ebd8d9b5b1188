package com.nordedex.options;

import java.awt.Point;
import java.awt.event.MouseMotionAdapter;

/**
 * A context for a tag to interact with on changes, dragging etc
 */
public interface TagContext {
    /** @return true iff the panel containing the tag is enabled */
    boolean isPanelEnabled();

    /**
     * indicates that a tag should be removed
     * @param tag tag to remove
     */
    void removeTag(AbstractTagComponent<?> tag);

    /**
     * indicates that the tag is being dragged
     * @param tag the tag being dragged
     * @param point the point where the tag was moved to
     */
    void tagDragged(AbstractTagComponent<?> tag, Point point);

    /** indicates that a tag is no longer being dragged */
    void dragFinished();

    /**
     * used to paint a dragged tag above other components
     * @param tag a tag
     * @return true iff the tag was the tag that was dragged
     */
    boolean isDraggedComponent(AbstractTagComponent<?> tag);

    /**
     * @return true iff a tag is currently being dragged
     */
    boolean isDragInProgress();

    /**
     * Set the tag to paint selected
     * @param tag a tag or null (if null, no tag will be selected)
     */
    void setSelectedTag(Tag tag);

    /** @return the currently selected tag (or null if no tag is selected) */
    Tag getSelectedTag();

    /** @return A mouse motion listener that will be called for movement of the mouse (used to avoid a bug) */
    MouseMotionAdapter getDragListener();
}
