/*
 * Reports the host OS from "os.name" prefixes that are read once at class load. It opens URLs
 * through the applet context when an applet is detected, and otherwise through BrowserLauncher on
 * a new background thread. It also estimates heap headroom and can confirm it with a trial
 * allocation. Its millisecond clock corrects currentTimeMillis using nanoTime and a phase offset
 * that a static initializer records at class load, before any call can run. The default locale is
 * captured in the same way, so later changes to the default are not seen.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.applet.AppletContext;
import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.Locale;

import javax.swing.JApplet;

import org.virion.jam.util.BrowserLauncher;

public class SystemUtilities {

    /**
     * Each flag is an independent prefix test fixed at class load. On an unrecognised OS all four
     * stay false.
     */
    private static boolean isWindows = System.getProperty("os.name").startsWith("Windows");
    private static boolean isMac = System.getProperty("os.name").startsWith("Mac OS");
    private static boolean isLinux = System.getProperty("os.name").startsWith("Linux");
    private static boolean isSolaris = System.getProperty("os.name").startsWith("SunOS");

    private SystemUtilities() {
    }

    public static boolean isMac() {
        return isMac;
    }

    public static boolean isWindows() {
        return isWindows;
    }

    public static boolean isLinux() {
        return isLinux;
    }

    public static boolean isSolaris() {
        return isSolaris;
    }
    
    /**
     * "os.arch" must equal "sparc" exactly. Any other value, including a null property, gives
     * false.
     */
    public static boolean isSolarisSparc() {
        return isSolaris() && "sparc".equals(System.getProperty("os.arch"));
     }
    
    public static boolean isSolarisX86() {
        return isSolaris() && "x86".equals(System.getProperty("os.arch"));
    }

    public static void openUrl(URL u) {
        openUrl(u, null);
    }

    /**
     * Only an AccessControlException from reading "java.class.path" is taken to mean an applet.
     * Any other outcome counts as a normal application.
     */
    private static boolean isRunningFromAnApplet() {
        try {
            System.getProperty("java.class.path");
        }
        catch (AccessControlException ace) {
            return true;
        }

        return false;
    }

    /**
     * A null URL does nothing. In applet mode the loop climbs the parent chain to the nearest
     * JApplet, and it throws if c is null or has no such ancestor. Otherwise the browser starts on
     * a new thread so the caller is not blocked, and any IOException is shown as an error dialog
     * parented to c.
     */
    public static void openUrl(final URL u, Component c) {
        if(u == null) {
            return;
        }

        if(isRunningFromAnApplet()) {
            while (c != null) {
                if (c instanceof JApplet) {
                    break;
                }
                c = c.getParent();
            }
            if (c == null) {
                throw new IllegalArgumentException("Must provide a component who has a JApplet ancestor for opening URL in applet");
            }

            AppletContext ctx = ((JApplet)c).getAppletContext();
            ctx.showDocument(u, "_blank");
        }
        else {
            // c is reassigned in the applet branch, so the anonymous thread class needs this final
            // copy.
            final Component finalParent = c;
            Thread browserLauncherThread = new Thread("Open URL in browser: " + u) {
                public void run() {
                    try {
                        String urlString = u.toString();
                        if (urlString.startsWith("file:") && isMac()) {
                            if (!urlString.startsWith("file://")) {
                                urlString = urlString.replaceFirst("file:", "file://");
                            }
                            urlString = URLEncoder.encode(urlString, "UTF-8");
                            urlString = urlString.replace("+", "%20");
                            urlString = urlString.replace("%3A", ":");
                            urlString = urlString.replace("%2F", "/");
                        }
                        BrowserLauncher.openURL(urlString);
                    } catch (IOException e1) {
                        String message = "Can't follow link:\n\t" + u;
                        // The BROWSER hint is added only on Linux and only when that variable is
                        // unset.
                        if(isLinux() && System.getenv().get("BROWSER") == null) {
                            message += "\nSet the BROWSER environment variable to your preferred web browser";
                        }
                        Dialogs.showMessageDialog(message, "Error", finalParent, Dialogs.DialogIcon.ERROR);
                    }
                }
            };
            browserLauncherThread.start();
        }
    }

    /**
     * This is the headroom up to the maximum heap, so it includes heap the JVM has not yet
     * committed.
     */
    public static long getAvailableMemory() {
        return Runtime.getRuntime().maxMemory() - getUsedMemory();
    }

    /**
     * Used memory is the committed heap minus its free part.
     */
    public static long getUsedMemory() {
        Runtime r = Runtime.getRuntime();
        return r.totalMemory() - r.freeMemory();
    }


    /**
     * This is shared across threads without synchronization, and it throttles the gc call below.
     */
    private static long lastGcCheckTimeForIsAvailableMemoryLessThan = 0;

    /**
     * mem is in megabytes; for example, 50 becomes a query of 52,428,800 bytes. The method returns
     * false as soon as the available estimate exceeds the query. If not, it runs gc (at most once
     * a second) and checks again, and only then falls back to a real allocation. A true result
     * means the memory could not be found.
     */
    public static boolean isAvailableMemoryLessThan(long mem) {
        long query = mem * 1024 * 1024;

        boolean isOverLimit = getAvailableMemory() > query;

        if (isOverLimit) {
            return false;   // It is not below the query!
        }

        // Run gc at most once per second
        if(System.currentTimeMillis() > lastGcCheckTimeForIsAvailableMemoryLessThan + 1000) {
            Runtime.getRuntime().gc();
            lastGcCheckTimeForIsAvailableMemoryLessThan = System.currentTimeMillis();

            isOverLimit = getAvailableMemory() > query;

            if (isOverLimit) {
                return false;
            }
        }

        // See if the memory can actually be allocated
        isOverLimit = attemptToAllocateMemory(query);

        // attemptToAllocateMemory returns true when the allocation succeeded, so this negation
        // makes the method return true only when the allocation failed.
        return !isOverLimit;
    }

    /**
     * Being static synchronized, this allows only one trial allocation at a time in the JVM. The
     * thread's priority is raised for the trial and restored in finally. A query over
     * Integer.MAX_VALUE cannot be made as a byte array, so it reports failure without trying.
     */
    private synchronized static boolean attemptToAllocateMemory(long mem) {
        Thread currentThread = Thread.currentThread();
        int oldPriority = currentThread.getPriority();
        try {
            currentThread.setPriority(Thread.MAX_PRIORITY);
            if (mem > Integer.MAX_VALUE) {
                return false;
            }

            int queryInt = (int) mem;
            boolean result = false;
            try {
                GeneralUtilities.println("Allocating %,d bytes to test free memory (available=%,d)", queryInt, getAvailableMemory());
                byte[] x = new byte[queryInt];
                result = true;
            }
            catch (Throwable t) {
                result = false;
            }

            // The gc call reclaims the trial array before the result is reported.
            Runtime.getRuntime().gc();
            GeneralUtilities.println("Done allocating %,d bytes to test free memory IsThereEnough=%b", queryInt, result);
            return result;
        } finally {
            currentThread.setPriority(oldPriority);
        }
    }

    
    

    /**
     * This is the millisecond-within-second phase of nanoTime minus that of currentTimeMillis,
     * recorded at class load.
     */
    private static long nanoOffset;

    static {
        // Both timers are read twice; the second readings are the ones used.
        long nanoStart = System.nanoTime();
        long milliStart = System.currentTimeMillis();

        nanoStart = System.nanoTime();
        milliStart = System.currentTimeMillis();


        // Example: a nanoTime of 123,456,789 ms gives n = 789. A wall clock ending in 750 gives m
        // = 750, so nanoOffset is 39.
        long n = (nanoStart/1000/1000) % 1000;
        long m = milliStart%1000;

        nanoOffset = (n - m);

    }

    /**
     * The method measures how far nanoTime's sub-second phase has moved from the wall clock
     * relative to the startup offset, and adds that difference to now. Example: with offset 39, n
     * = 145 and m = 100, the adjustment is 6. With n = 10 and m = 980, the raw value is -1009, and
     * adding 1000 gives -9.
     */
    public static long currentTimeMillis() {
        //Gets the current timer in a way which is fast and relatively accurate.

        long now = System.currentTimeMillis();

        long n = (System.nanoTime()/1000/1000) % 1000;
        long m = now%1000;

        long adjustment;

        adjustment = (n - nanoOffset - m);

        // One correction of 1000 handles a wrap of either millisecond counter past a second
        // boundary.
        if(adjustment < -500) {
            adjustment += 1000;
        }
        if(adjustment > 500) {
            adjustment -= 1000;
        }

        return now + adjustment;
    }


    /**
     * Captured once, so a later Locale.setDefault does not change what getDefaultLocale returns.
     */
    private static final Locale defaultLocale;
    
    static {
        defaultLocale = Locale.getDefault();
    }

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * The result is true for every "java.version" value that does not start with "1.5".
     */
    public static boolean isJava6OrLater() {
        return !System.getProperty("java.version").startsWith("1.5");
    }
}
