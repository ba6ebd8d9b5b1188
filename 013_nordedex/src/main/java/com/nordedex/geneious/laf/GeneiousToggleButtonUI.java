/*
 * Picks toggle-button backgrounds for toolbar buttons by state, reusing the toolbar test and
 * opaque-parent lookup from GeneiousButtonUI, and leaves other buttons to the FlatLaf colour.
 */
package com.nordedex.geneious.laf;

import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.formdev.flatlaf.ui.FlatToggleButtonUI;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class GeneiousToggleButtonUI extends FlatToggleButtonUI implements DontObfuscateMethodNames {

    /**
     * Lazily created in createUI and shared by every toggle button, without synchronization.
     */
    private static ComponentUI instance;

    @SuppressWarnings("UnusedDeclaration")
    public static ComponentUI createUI(JComponent c) {
        if(instance == null) {
            instance = new GeneiousToggleButtonUI();
        }
        return instance;
    }

    @Override
    protected Color getBackground(JComponent c) {
        if (GeneiousButtonUI.isToolbarButton((Component) c)) {
            ButtonModel model = ((AbstractButton)c).getModel();
            // Checks run in priority order: pressed beats rollover, which beats selected, so a
            // selected button under the mouse shows the hover colour.
            if(model.isPressed()) {
                return toolbarPressedBackground;
            }
            else if(model.isRollover()) {
                return toolbarHoverBackground;
            }
            else if(model.isSelected()) {
                if (c.isEnabled()) {
                    return toolbarSelectedBackground;
                }else {
                    return disabledSelectedBackground;
                }
            }
            else {
                // An idle, unselected toolbar button takes the first opaque ancestor's background
                // so it blends into the toolbar.
                return GeneiousButtonUI.getOpaqueParentBackground(c);
            }
        }
        else {
            return super.getBackground(c);
        }
    }
}
