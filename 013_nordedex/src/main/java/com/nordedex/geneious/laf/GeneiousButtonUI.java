package com.nordedex.geneious.laf;

import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.ui.FlatButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.plaf.ComponentUI;

/**
 * Toolbar buttons are recognised by their parent or by a client property, and are painted flat: no
 * own background at rest, only on hover or press.
 */
public class GeneiousButtonUI extends FlatButtonUI implements DontObfuscateMethodNames {

    /**
     * One shared instance serves every button, so this class must hold no per-button state.
     */
    private static ComponentUI instance;

    @SuppressWarnings("UnusedDeclaration")
    public static ComponentUI createUI(JComponent c) {
        if(instance == null) {
            instance = new GeneiousButtonUI();
        }
        return instance;
    }

    @Override
    protected Color getBackground(JComponent c) {
        if (isToolbarButton(c)) {
            ButtonModel model = ((AbstractButton)c).getModel();
            // Pressed is checked before rollover, because a pressed button is usually also under
            // the mouse.
            if(model.isPressed()) {
                return toolbarPressedBackground;
            }
            else if(model.isRollover()) {
                return toolbarHoverBackground;
            }
            else {
                // At rest the button takes the colour of the nearest opaque ancestor, so it blends
                // into the toolbar.
                return getOpaqueParentBackground(c);
            }
        }
        else {
            return super.getBackground(c);
        }
    }

    static boolean isToolbarButton(Component component) {
        // True when the button sits directly in a JToolBar, or when its "JButton.buttonType"
        // client property is "toolBarButton" even outside one.
        return component.getParent() instanceof JToolBar
                || (component instanceof AbstractButton && FlatClientProperties.clientPropertyEquals((AbstractButton)component,"JButton.buttonType", "toolBarButton"));
    }

    /**
     * Walks up the parent tree until it finds a background that is non-translucent.
     * This is used to paint toolbar buttons properly printed on top of toolbars even if the button is nested inside
     * translucent panels.
     *
     * @param component The component whose parent's background to check
     * @return The colour
     */
    static Color getOpaqueParentBackground(JComponent component) {
        // The walk starts at the direct parent, so the component must already have a parent.
        Container parent = component.getParent();
        Color background = parent.getBackground();
        int count = 0;
        while (!parent.isOpaque() && parent.getParent() != null) {

            parent = parent.getParent();
            background = parent.getBackground();
            count++;
            // The walk goes up at most 4 levels past the direct parent; if none of those is
            // opaque, the last one reached supplies the colour.
            if(count > 3) {
                break;
            }
        }

        return background;
    }


}
