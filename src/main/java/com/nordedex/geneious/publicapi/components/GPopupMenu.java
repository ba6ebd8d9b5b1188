package com.nordedex.geneious.publicapi.components;

import javax.swing.JPopupMenu;

/**
 * A popup menu using the program's look.
 */
public class GPopupMenu extends JPopupMenu {

    public GPopupMenu() {
        super();
    }

    public GPopupMenu(String label) {
        super(label);
    }
}
