package com.nordedex.components;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

/**
 * A view of a list of objects that the user can put in order; the list it was given is reordered in place.
 */
public interface ObjectOrderingComponent {

    /**
     * @param listener told whenever the order of the objects changes
     */
    void addContentsChangedListener(SimpleListener listener);

    /**
     * @return the component that shows the objects
     */
    JComponent getComponent();

    /**
     * Moves the selected object by the given number of places, if it stays in the list.
     */
    void moveSelected(int places);
}
