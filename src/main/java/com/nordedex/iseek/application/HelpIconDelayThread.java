/*
 * Waits 300 ms on its own named thread after the pointer enters a disabled menu item, then hands a
 * HelpIconRunnable to ThreadUtilities.invokeNowOrLater.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

class HelpIconDelayThread extends Thread {

    final HelpMenuItemListener listener;

    HelpIconDelayThread(HelpMenuItemListener listener, String s) {
        super(s);
        this.listener = listener;
    }

    public void run() {
        ThreadUtilities.sleep(300);
        ThreadUtilities.invokeNowOrLater(new HelpIconRunnable(this));
    }
}
