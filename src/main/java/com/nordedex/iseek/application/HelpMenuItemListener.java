/*
 * Shows help for a disabled action while the pointer rests on its menu component. Entering starts
 * a HelpIconDelayThread, and leaving sets exited, restores the action's own icon and clears the
 * helper's help text. The exited flag is shared with HelpIconRunnable, which skips its work when
 * the pointer left during the delay.
 */
package com.nordedex.iseek.application;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

class HelpMenuItemListener extends MouseAdapter {
    boolean exited = false;
    final JComponent item;
    final String help;
    final GeneiousAction action;
    final MenuHelper menuHelper;

    HelpMenuItemListener(GeneiousAction action, MenuHelper menuHelper, JComponent item, String help){
        this.action = action;
        this.menuHelper = menuHelper;
        this.item = item;
        this.help = help;
    }

    public void mouseEntered(MouseEvent mouseEvent) {
        exited = false;
        if(!action.isEnabled()){
            new HelpIconDelayThread(this, "Delay show help icon in menu").start();
        }
    }

    public void mouseExited(MouseEvent mouseEvent) {
        exited = true;
        // Only JMenuItem components take an icon; MenuHelper.EMPTY_ICON is used when the action
        // has no 16-pixel icon.
        if(item instanceof JMenuItem) {
            Icon icon = action.getIcon16();
            if(icon == null){
                icon = MenuHelper.EMPTY_ICON;
            }
            ((JMenuItem)item).setIcon(icon);
        }
        menuHelper.setMenuHelpText(null);
    }
}
