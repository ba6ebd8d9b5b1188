package com.nordedex.geneious.publicapi.utilities;

import javax.swing.SwingUtilities;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Utilities for running code on the Swing event dispatch thread and for sleeping.
 */
public class ThreadUtilities {
    /**
     * The class has only static members and cannot be instantiated.
     */
    private ThreadUtilities() {}

    /**
     * Sleeps the current thread. An interrupt ends the sleep early and is kept on the thread's interrupted flag.
     * @param millis the time to sleep in milliseconds
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the runnable now if this is the Swing thread, otherwise queues it on the Swing thread and returns at once.
     * @param runnable the code to run
     */
    public static void invokeNowOrLater(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Runs the runnable now if this is the Swing thread, otherwise runs it on the Swing thread and waits for it to finish.
     * An exception thrown by the runnable is rethrown in the calling thread.
     * @param runnable the code to run
     */
    public static void invokeNowOrWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        }
    }

    /**
     * Calls the callable now if this is the Swing thread, otherwise calls it on the Swing thread and waits for its result.
     * @param callable the code to call
     * @return the result of the callable
     */
    public static <T> T invokeNowOrWait(final Callable<T> callable) {
        final AtomicReference<T> result = new AtomicReference<T>();
        invokeNowOrWait(new Runnable() {
            public void run() {
                try {
                    result.set(callable.call());
                } catch (Exception e) {
                    throw rethrow(e);
                }
            }
        });
        return result.get();
    }

    /**
     * Queues the runnable on the Swing thread, even when called from the Swing thread.
     * @param runnable the code to run
     */
    public static void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * Runs the runnable on the Swing thread and waits for it, like {@link SwingUtilities#invokeAndWait}, but
     * runs it directly when already on the Swing thread.
     * @param runnable the code to run
     * @throws InterruptedException if interrupted while waiting
     * @throws InvocationTargetException if the runnable throws an exception
     */
    public static void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                throw new InvocationTargetException(e);
            }
        } else {
            SwingUtilities.invokeAndWait(runnable);
        }
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }
}
