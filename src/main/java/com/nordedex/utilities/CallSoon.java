/*
 * Keeps one pending entry per runnable, matched by identity, with a due time in milliseconds, and
 * runs due entries on the Swing event thread. Immediate calls are run from a posted invokeLater;
 * delayed ones from a repeating 100 ms Swing timer. The timer is made on first need, restarted
 * whenever entries are pending and stopped once none remain. Scheduling a runnable that is already
 * pending updates its entry rather than adding a second one.
 */
package com.nordedex.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Schedules runnables to be run on the Swing event thread, immediately or after a delay.
 *
 */
public class CallSoon
{
    public static synchronized void callSoon(Runnable runnable)
    {
        callAfter(runnable, 0, true);
    }

    /**
     * The same as {@link #callAfter}.
     */
    public static void add(Runnable runnable, long timeBeforeCall, boolean mayReplace)
    {
        callAfter(runnable, timeBeforeCall, mayReplace);
    }

    /**
     * With mayReplace false, an entry already holding a time keeps it; a fresh entry starts at 0,
     * so it is always set.
     */
    public static synchronized void callAfter(Runnable runnable, long timeBeforeCall, boolean mayReplace)
    {
        Entry entry = findEntry(runnable, true);

        // A positive delay becomes an absolute time: 1000 at clock T gives runAt T+1000, run by
        // the first timer tick at or after it, so up to about 100 ms late. Zero or negative delays
        // stay as they are, which is never later than the clock, so the entry is due at once.
        if (timeBeforeCall > 0)
            timeBeforeCall += System.currentTimeMillis();

        if(mayReplace || entry.runAt == 0)
            entry.runAt=timeBeforeCall;

        updateTimer();

        // Only an exact zero posts a tick; a negative delay waits for the timer.
        if (timeBeforeCall == 0)
            SwingUtilities.invokeLater(
                    new Runnable(){
                        public void run(){
                            tick();
                        }
                    }
            );
    }

    public static synchronized void cancel(Runnable runnable)
    {
        int size = pending.size();
        for (int i=0; i<size; i++)
        {
            Entry entry = (Entry) pending.get(i);
            if (entry.runnable == runnable)
            {
                pending.remove(i);
                return;
            }
        }
    }

    /**
     * Due entries are taken out of pending before any of them runs, so a runnable may reschedule
     * itself through callAfter without being lost or run twice in this pass. The runnables run
     * while the class lock is held.
     */
    private static synchronized void runDueEntries()
    {
        long now;
        now = System.currentTimeMillis();
        ArrayList<Entry> due = null;
        int size = pending.size();
        for (int i=0; i<size; i++)
        {
            Entry entry = (Entry) pending.get(i);
            if (entry.runAt <= now)
            {
                if (due==null)
                    due=new ArrayList<Entry>();
                due.add(entry);
                pending.remove(i);
                size--;
                // Stepping the index back keeps the element that shifted into this slot from being
                // skipped.
                i--;
            }
        }

        if (due!=null)
        {
            for (Entry entry : due) {
                Entry e = entry;
                e.runnable.run();
            }
        }

        if (pending.size()==0) {
            timer.stop();
        }
    }

    private static void updateTimer()
    {
        if (pending.size()==0)
        {
            if(timer!=null)
                timer.stop();

            return;
        }

        if (timer==null)
        {
            ActionListener a = new ActionListener(){
                public final void actionPerformed(ActionEvent event)
                {
                    tick();
                }
            };

            // 1000/10 gives a 100 ms period; coalescing merges backed-up ticks into one event.
            timer = new Timer(1000/10, a );
            timer.setCoalesce(true);
            timer.start();
        }
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    /**
     * Linear scan by identity; with create false a miss returns null instead of adding an entry.
     */
    private static synchronized Entry findEntry(Runnable runnable, boolean create)
    {

        for (Entry entry : pending) {
            Entry e = entry;
            if (e.runnable == runnable)
                return e;
        }
        if (!create)
            return null;
        Entry e = new Entry(runnable);
        pending.add(e);
        return e;
    }

    public static void tick()
    {
        runDueEntries();
    }

    private static class Entry {
        public Entry(Runnable runnable) {
            this.runnable = runnable;
            runAt=0;
        }
        public Runnable runnable;
        public long runAt;
    }

    private static ArrayList<Entry> pending = new ArrayList<Entry>();
    private static Timer timer = null;
}
