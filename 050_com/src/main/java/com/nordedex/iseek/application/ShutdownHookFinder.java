/*
 * Uses reflection on JDK internals to find the registered shutdown hook thread whose Runnable
 * class name contains "WToolkit". It reads the private hooks map in
 * java.lang.ApplicationShutdownHooks, then reads each hook thread's private target field.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

class ShutdownHookFinder {

    static Thread findWToolkitShutdownHook() {
        // The platform check runs before any reflection, so on other systems the method throws
        // instead of returning null.
        if (!SystemUtilities.isWindows()) {
            throw new IllegalStateException("Only call this method on Windows");
        }

        //insider reflection.  Should only ever be called on windows JVMs.

        try {
            Class hookManagerClass = Class.forName("java.lang.ApplicationShutdownHooks");
            Field hookManagerField = hookManagerClass.getDeclaredField("hooks");
            hookManagerField.setAccessible(true);

            //noinspection unchecked
            IdentityHashMap<Thread, Thread> managedHooks = (IdentityHashMap<Thread, Thread>) hookManagerField.get(null);

            // The map can be null, and then no threads are scanned.
            if (managedHooks != null) {
                for (Map.Entry<Thread, Thread> threadThreadEntry : managedHooks.entrySet()) {
                    Thread thread = threadThreadEntry.getKey();

                    // Hooks built by subclassing Thread have a null target and are skipped, so
                    // only Runnable-based hooks can match.
                    Field threadRun = Thread.class.getDeclaredField("target");
                    threadRun.setAccessible(true);
                    Runnable run = (Runnable) threadRun.get(thread);
                    if (run != null) {
                        String name = run.getClass().getName();

                        // Matching is by substring of the class name, and the first matching
                        // thread in map iteration order is returned.
                        if (name.contains("WToolkit")) {
                            return thread;
                        }
                    }

                }
            }
        } catch (ClassNotFoundException e) {
            // Every reflective failure is printed and falls through to the assert. With assertions
            // on, that raises AssertionError; otherwise the method returns null.
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        assert false : "Didn't find WToolkit hook. Maybe you are using a different version of Java and we need to update our hook finding code.";
        return null;
    }

}
