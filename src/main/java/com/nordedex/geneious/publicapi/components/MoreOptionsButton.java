package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A "More Options" button which switches between a "more options" and a "fewer options" state,
 * changing its text and icon to match.
 */
public class MoreOptionsButton  extends GButton {
    /**
     * Only the 16-pixel icons are used.
     */
    private static final Icon MORE = IconUtilities.getIcons("moreGray16.png", "moreGray32.png").getIcon16();
    private static final Icon LESS = IconUtilities.getIcons("lessGray16.png", "lessGray32.png").getIcon16();

    private String moreText = "More Options";
    private String lessText = "Fewer Options";

    /**
     * true means "more options"; setMoreOptions keeps the text and icon matching it.
     */
    private boolean isMore;

    /**
     * Create a MoreOptionsButton.  The initial state can be either "more options" or "fewer options"
     *
     * @param isMoreOptions the initial state for the button. true for "more options" and false for "fewer options"
     */
    public MoreOptionsButton(boolean isMoreOptions) {
        this(isMoreOptions, true, null);
    }

    /**
     * Create a MoreOptionsButton.  The initial state can be either "more options" or "fewer options".  The button can
     * be configured to not change automatically between these two states when clicked.
     * @param isMoreOptions        the initial state for the button. true for "more options" and false for "fewer options"
     * @param changeStateWhenClicked if true the button will change state between "more options" and "fewer options" when clicked.
     * If you want to change the state at a time other than when the button is clicked set this parameter to false
     * and use {@link #setMoreOptions(boolean)} to set the button state at a subsequent time
     */
    public MoreOptionsButton(boolean isMoreOptions, boolean changeStateWhenClicked) {
        this(isMoreOptions, changeStateWhenClicked, null);
    }
    
    /**
     * Create a MoreOptionsButton.  The initial state can be either "more options" or "fewer options".  The button can
     * be configured to not change automatically between these two states when clicked.  An action can also be associated
     * with the button.
     *
     * @param isMoreOptions        the initial state for the button. true for "more options" and false for "fewer options"
     * @param changeStateWhenClicked if true the button will change state between "more options" and "fewer options" when clicked.
     * If you want to change the state at a time other than when the button is clicked set this parameter to false
     * and use {@link #setMoreOptions(boolean)} to set the button state at a subsequent time
     * @param action the action to associate with this button
     */
    public MoreOptionsButton(boolean isMoreOptions, boolean changeStateWhenClicked, Action action) {
        super(action);
        // Field initializers have run by this point, so moreText and lessText hold their defaults
        // and replace any text taken from the action.
        setMoreOptions(isMoreOptions);

        if (changeStateWhenClicked) {
            // The state flips before the listeners fire, so they see the new state. Only clicks
            // fire them; calling setMoreOptions directly does not.
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setMoreOptions(!isMoreOptions());
                    changeListeners.fire();
                }
            });
        }
    }

    /**
     * Set the text which will be displayed when this button is configured for "more options" and when it's
     * configured to be for "fewer options"
     *
     * @param moreOptionsText the text to display when this button is configured for "More Options"
     * @param fewerOptionsText the text to display when this button is configured for "Fewer Options"
     */
    public void setText(String moreOptionsText, String fewerOptionsText) {
        moreText = moreOptionsText;
        lessText = fewerOptionsText;
        // Reapplies the current state so the new text shows at once.
        setMoreOptions(isMore);
    }

    /**
     * Set whether this button is configured to be for "More Options" or "Fewer Options".  This method will also:
     * <ul>
     *  <li>automatically alter the text on the button</li>
     *  <li>automatically change the icon for the button between "More Options" and "Fewer Options"</li>
     * </ul>
     * @param isMoreOptions the state to set the button to. true for "more options" and false for "fewer options"
     */
    public void setMoreOptions(boolean isMoreOptions) {
        isMore = isMoreOptions;
        if (isMoreOptions) {
            setText(moreText);
            setIcon(MORE);
        } else {
            setText(lessText);
            setIcon(LESS);
        }
    }

    /* (non-Javadoc)
     * @see com.nordedex.geneious.publicapi.components.GButton#setAction(javax.swing.Action)
     */
    @Override
    public void setAction(Action a) {
        super.setAction(a);
        // The action may set its own text, so the more/less text and icon are put back; null text
        // is left alone.
        if (getText() != null) {
            setMoreOptions(isMoreOptions());
        }
    }

    /**
     * @return true if the button is in the "More Options" state, otherwise false
     */
    public boolean isMoreOptions() {
        return isMore;        
    }

    /**
     * Set with the other field initializers before the constructor body runs, so the click
     * listener always finds it.
     */
    private SimpleListenerManager changeListeners = new SimpleListenerManager();

    /**
     * Add a listener which will be informed whenever this button changes between "more options" and "fewer options".
     * This is currently just triggered when the button is pressed to change state, if using additional invocations to
     * setMoreOptions() to change the button state this listener will not be informed.
     * @param listener the listener to add
     * @see #setMoreOptions(boolean)
     */
    public void addStateChangeListener(SimpleListener listener) {
        this.changeListeners.add(listener);
    }

    /**
     * Removes a state change listener which you had previously added
     * @param listener the listener to remove
     */
    public void removeStateChangeListener(SimpleListener listener) {
        this.changeListeners.remove(listener);
    }
}
