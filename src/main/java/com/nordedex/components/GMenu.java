package com.nordedex.components;

import javax.swing.JMenu;

/**
 * A menu of the main frame's menu bar.
 */
public class GMenu extends JMenu {

    public GMenu(String name) {
        super(name);
    }
}
