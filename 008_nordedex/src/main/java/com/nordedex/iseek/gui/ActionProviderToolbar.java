package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;

import java.awt.Color;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.border.MatteBorder;

/**
 * An action provider turned into a toolbar.   It appears as a horizontal strip, not floatable, with a small button
 * for each GeneiousAction provided by the ActionProvider.
 */
public class ActionProviderToolbar extends JToolBar {

    public ActionProviderToolbar(ActionProvider provider) {
        this.setFloatable(false);
        this.setBorder(new MatteBorder(1, 0, 0, 0, Color.lightGray));
        // getActions is cast through a raw List. Any element that is not a GeneiousAction fails
        // with ClassCastException in this loop.
        for (GeneiousAction action : (List<GeneiousAction>) (List) provider.getActions()) {
            JButton b = new JButton(action);
            // The 16-pixel icon replaces whatever icon the action carries, which keeps the buttons
            // small.
            b.setIcon(action.getIcon16());
            b.setToolTipText(action.getDescription());

            this.add(b);
        }
    }

}
