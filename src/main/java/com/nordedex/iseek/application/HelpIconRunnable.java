/*
 * Once the delay ends, swaps in the standard help icon on a JMenuItem and sets the disabled-action
 * message on the menu helper. It does nothing if the listener's exited flag shows the pointer has
 * already left the item.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import javax.swing.JMenuItem;

class HelpIconRunnable implements Runnable {
    final HelpIconDelayThread thread;

    HelpIconRunnable(HelpIconDelayThread thread) {
        this.thread = thread;
    }

    public void run() {
        if(thread.listener.exited == true){
            return;
        }             
        if(thread.listener.item instanceof JMenuItem) {
            ((JMenuItem)thread.listener.item).setIcon(StandardIcons.help.getIcons().getIcon16());
        }
        thread.listener.menuHelper.setMenuHelpText(MenuHelper.getDisabledMessage(thread.listener.action.getName(), thread.listener.help));
    }
}
