/*
 * Implements a GButton that switches between two labels and icons, "More Options" with the MORE
 * icon when isMore is true, and "Fewer Options" with the LESS icon otherwise. setMoreOptions is
 * the single place that applies text and icon for the current state. setText(String, String) and
 * setAction call it again so their changes don't leave a stale label.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A button that toggles more options.
 */
public class MoreOptionsButton extends GButton {

    private static final Icon MORE = IconUtilities.getIconsFromPrefix("moreGray").getIcon16();
    private static final Icon LESS = IconUtilities.getIconsFromPrefix("lessGray").getIcon16();

    private String moreText = "More Options";
    private String lessText = "Fewer Options";
    private boolean isMore;

    public MoreOptionsButton(boolean isMoreOptions) {
        // This constructor toggles the state on each click, with no action.
        this(isMoreOptions, true, null);
    }

    public MoreOptionsButton(boolean isMoreOptions, boolean changeStateWhenClicked) {
        this(isMoreOptions, changeStateWhenClicked, null);
    }

    public MoreOptionsButton(boolean isMoreOptions, boolean changeStateWhenClicked, Action action) {
        super(action);
        setMoreOptions(isMoreOptions);
        if(changeStateWhenClicked) {
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The state is flipped before listeners fire, so listeners read the new value
                    // from isMoreOptions.
                    setMoreOptions(!isMoreOptions());
                    // Listeners fire only on clicks; calling setMoreOptions directly does not
                    // notify them.
                    changeListeners.fire();
                }
            });
        }
    }

    /**
     * Replaces both labels and immediately reapplies the one for the current state.
     */
    public void setText(String moreOptionsText, String fewerOptionsText) {
        moreText = moreOptionsText;
        lessText = fewerOptionsText;
        setMoreOptions(isMore);
    }

    /**
     * Updates only the state, text and icon; it does not notify state-change listeners.
     */
    public void setMoreOptions(boolean isMoreOptions) {
        this.isMore = isMoreOptions;
        if(isMoreOptions) {
            setText(moreText);
            setIcon(MORE);
        }
        else {
            setText(lessText);
            setIcon(LESS);
        }
    }

    @Override
    public void setAction(Action a) {
        // An Action can replace the button's text, so the text and icon for the current state are
        // reapplied afterwards when text is present.
        super.setAction(a);
        if(getText() != null) {
            setMoreOptions(isMoreOptions());
        }
    }

    public boolean isMoreOptions() {
        return isMore;
    }


    /**
     * Holds the listeners that are notified only by the click handler above.
     */
    private SimpleListenerManager changeListeners = new SimpleListenerManager();

    public void addStateChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeStateChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }
}
