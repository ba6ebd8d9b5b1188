/*
 * Runs off the event thread: asks MemoryCleaner to release memory, pauses, requests garbage
 * collection and pauses again. Then, on the Swing event thread, it restores owner.val$component's
 * foreground, runs owner.val$onFinished and clears owner.val$running.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.privateapi.MemoryCleaner;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.SwingUtilities;

class MemoryCleanupThread extends Thread {
    final MemoryIndicator$1 owner;

    MemoryCleanupThread(MemoryIndicator$1 owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        MemoryCleaner.releaseMemory();
        ThreadUtilities.sleep(100);
        System.gc();
        ThreadUtilities.sleep(200);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                owner.val$component.setForeground(owner.val$foreground);
                owner.val$onFinished.run();
                owner.val$running.set(false);
            }
        });
    }
}
