/*
 * Last step of the maximize chain: queues one more event-thread task, which sets the frame held by
 * DocumentTable$13 to maximized in both directions.
 */
package com.nordedex.iseek.doctable;

import javax.swing.SwingUtilities;

class MaximizeFrame implements Runnable {
    final DeferMaximizeFrame deferred;

    MaximizeFrame(DeferMaximizeFrame deferMaximizeFrame) {
        deferred = deferMaximizeFrame;
    }

    @Override
    public void run() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // 6 == Frame.MAXIMIZED_BOTH
                deferred.frameRunnable.frame.setExtendedState(6);
            }
        });
    }
}
