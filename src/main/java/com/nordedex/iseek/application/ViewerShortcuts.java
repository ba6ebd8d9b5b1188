package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * The shortcuts of a viewer's own back and forward buttons. They are the main history keys of
 * {@link BackwardsAndForwards} with shift added, so both can be used while a viewer has focus.
 */
public enum ViewerShortcuts {
    BACK(KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_LEFT),
    FORWARD(KeyEvent.VK_CLOSE_BRACKET, KeyEvent.VK_RIGHT);

    private final KeyStroke shortcut;

    ViewerShortcuts(int macKey, int otherKey) {
        shortcut = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? macKey : otherKey, GuiUtils.NAVIGATION_MASK | InputEvent.SHIFT_DOWN_MASK);
    }

    public KeyStroke getShortcut() {
        return shortcut;
    }
}
