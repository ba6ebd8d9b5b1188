package com.nordedex.utilities;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Checks that every invalidation and dirty-region request is made on the event dispatch thread.
 */
public class ThreadCheckingRepaintManager extends RepaintManager {

    @Override
    public final synchronized void addInvalidComponent( JComponent component)
    {
        checkEventThread();
        super.addInvalidComponent( component );
    }

    @Override
    public final synchronized void addDirtyRegion( JComponent component, int x, int y, int w, int h)
    {
        checkEventThread();
        super.addDirtyRegion( component, x, y, w, h );
    }

    // complain about calls from non-event threads, unless they come from a repaint() call made outside Swing
    private static void checkEventThread()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            if (isSuppressed()) { return; } // discard checks in suppressed areas

            Exception ex = new Exception();
            boolean ok = false;
            boolean outsideSwing = false;

            // Frames run innermost first, so frames after a repaint frame are its callers. A
            // javax.swing caller means the request came through Swing, and it is still checked.
            for(StackTraceElement s : ex.getStackTrace())
            {
                if(ok && s.getClassName().startsWith("javax.swing.")) outsideSwing = true;
                if("repaint".equals(s.getMethodName())) ok = true;
            }
            if(ok && !outsideSwing) return;

            Utils.assertEventDispatchThread();
        }
    }

    // Suppression of the warnings can be enabled using this mechanism
    private static int suppressDepth = 0;

    /**
     * Nestable: every beginSuppress needs a matching endSuppress, or checks stay off.
     */
    public static synchronized void beginSuppress() { suppressDepth++; }

    public static synchronized void endSuppress() { suppressDepth--; }

    private static synchronized boolean isSuppressed() { return (suppressDepth > 0); }

}
