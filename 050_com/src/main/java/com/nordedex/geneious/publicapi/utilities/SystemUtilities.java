package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.GeneiousSoftReference;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;

import org.virion.jam.util.BrowserLauncher;

import sun.awt.image.BufferedImageDevice;

public class SystemUtilities {

    private static boolean isWindowsOs = System.getProperty("os.name").startsWith("Windows");
    private static boolean isMacOs = System.getProperty("os.name").startsWith("Mac OS");
    /**
     * Static fields initialise in textual order, so isMacOs must stay above this line. If it were
     * moved below, computeMacBigSurOrLater would read isMac() as false and every Mac would report
     * false here.
     */
    private static boolean macBigSurOrLater = computeMacBigSurOrLater();
    private static boolean isLinuxOs = System.getProperty("os.name").startsWith("Linux");
    private static boolean isSolarisOs = System.getProperty("os.name").startsWith("SunOS");

    /**
     * Must follow isWindowsOs and isMacOs, which detectArchitecture branches on, and must precede
     * is64BitOs, which reads the result.
     */
    private static String architecture = detectArchitecture();

    /**
     * Every non-Windows OS counts as 64 bit. On Windows the architecture must contain "64", for
     * example "amd64" taken from PROCESSOR_ARCHITEW6432 when a 32-bit JVM reports os.arch "x86".
     */
    private static boolean is64BitOs = !isWindows() || architecture.contains("64");

    private static Thread shutdownHookThread = new Thread();

    private SystemUtilities(){

    }


    /**
     * Determines if the system is shutting down. It does this by registering a shutdown hook thread that is stored locally.
     *
     * @return True if it is shutting down, False if not and null if the right security permissions were not available to determine the status.
     */
    public static Boolean isSystemShuttingDown() {
        Boolean ret = null;
        try {
            // Always registers the same thread object. The first call succeeds, and later calls
            // throw IllegalArgumentException because the thread is already registered, which still
            // means no shutdown is under way. IllegalStateException is thrown only once shutdown
            // has begun. The hook thread has no task, so running it at exit does nothing.
            Runtime.getRuntime().addShutdownHook(shutdownHookThread);
            ret = false;
        } catch (IllegalStateException e) {
            ret = true;
        } catch (IllegalArgumentException e) {
            ret = false;
        } catch (SecurityException e) {
            System.err.println("Geneious could not determine if the system is shutting down, due to lack of permissions.");
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean isMac() {
        return isMacOs;
    }

    /**
     * "10.15.7" gives false, while "10.16" and "11.2" give true. A version with fewer than two
     * dotted parts, such as "11", or with a non-numeric part gives false.
     */
    private static boolean computeMacBigSurOrLater() {
        if (!isMac()) {
            return false;
        }

        String version = System.getProperty("os.version");
        String[] versionParts = version.split("\\.");
        if (versionParts.length < 2) {
            return false;
        }
        try {
            int major = Integer.parseInt(versionParts[0]);
            int minor = Integer.parseInt(versionParts[1]);
            return major > 10 || (major == 10 && minor > 15);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isMacBigSurOrLater() {
        return macBigSurOrLater;
    }

    public static boolean isWindows() {
        return isWindowsOs;
    }

    public static boolean isLinux() {
        return isLinuxOs;
    }

    @Deprecated
    public static boolean isSolaris() {
        return isSolarisOs;
    }

    @Deprecated
    public static boolean isSolarisSparc() {
        return isSolaris() && "sparc".equals(System.getProperty("os.arch"));
    }

    @Deprecated
    public static boolean isSolarisX86() {
        return isSolaris() && "x86".equals(System.getProperty("os.arch"));
    }

    public static boolean is64BitOS() {
        return is64BitOs;
    }

    /**
     * Attempts to open a URL in a web browser.  Will do nothing if the URL is null.
     *
     * @param url URL to open in a web browser.
     */
    public static void openUrl(final URL url) {
        // Passes no owner, so in applet mode this always throws IllegalArgumentException.
        openUrl(url, null);
    }

    /**
     * Treats denied access to java.class.path as running inside an applet sandbox.
     */
    private static boolean isRunningInApplet()  {
        try {
            System.getProperty("java.class.path");
            return false;
        }
        catch (AccessControlException e) {
            return true;
        }
    }

    /**
     * Attempts to open a URL in a web browser.  Will do nothing if the URL is null.  An owner can be supplied to
     * help position any error messages if the web browser does not successfully open.
     *
     * @param url URL to open in a web browser.
     * @param owner Owning component for position of any error dialogs that are shown
     */
    public static void openUrl(final URL url, Component owner) {
        if(url == null) {
            return;
        }
        // In applet mode, owner or one of its ancestors must be a JApplet; a null owner or no such
        // ancestor throws IllegalArgumentException. The break leaves parent non-null, so the check
        // below passes.
        if(isRunningInApplet()) {
            Component parent = owner;
            while(parent != null) {
                if(parent instanceof JApplet) {
                    ((JApplet)parent).getAppletContext().showDocument(url, "_blank");
                    break;
                }
                parent = parent.getParent();
            }
            if(parent == null) {
                throw new IllegalArgumentException("Must provide a component who has a JApplet ancestor for opening URL in applet");
            }
        } else {
            // The browser is opened on a new thread so the caller does not wait for it. Failures
            // show an error dialog rather than throwing to the caller.
            new Thread("Open URL in browser: " + url) {
                public void run() {
                    try{
                        String defaultURL = url.toString();

                        //on Mac, 'file:' links are encoded and passed to the browser launcher
                        if (defaultURL.startsWith("file:") && SystemUtilities.isMac()) {
                            if(!defaultURL.startsWith("file://")){
                                defaultURL = defaultURL.replaceFirst("file:", "file://");
                            }
                            defaultURL = URLEncoder.encode(defaultURL,"UTF-8");
                            //URLEncoder encodes spaces as '+', use %20 instead
                            defaultURL = defaultURL.replace("+", "%20");
                            //encoding the whole string puts in escape characters for : and / so we just put these back in
                            defaultURL = defaultURL.replace("%3A", ":");
                            defaultURL = defaultURL.replace("%2F", "/");
                        }
                        else if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                            try {
                                Desktop.getDesktop().browse(url.toURI());
                                // Returning here skips BrowserLauncher. If browse throws, the URL
                                // falls through to BrowserLauncher unencoded.
                                return;
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        BrowserLauncher.openURL(defaultURL);
                    } catch(IOException e) {
                        String message = "Can't follow link:" + "\n\t" + url;
                        if(SystemUtilities.isLinux() && System.getenv().get("BROWSER") == null) {
                            message += "\nSet the BROWSER environment variable to your preferred web browser";
                        }
                        Dialogs.showMessageDialog(message, "Error", owner, Dialogs.DialogIcon.ERROR);
                    }
                }
            }.start();
        }
    }

    /**
     * @return The amount of memory available in bytes.
     *         Determined by <code>{@link Runtime#getRuntime()}.{@link Runtime#maxMemory() maxMemory()} -
     *         {@link #getUsedMemory()}</code>, where the maximum memory is reduced for garbage collectors which report used memory inaccurately.
     */
    public static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Clamped at zero because used memory can exceed the adjusted maximum. With a 1000 MB
        // maximum and 980 MB used, the limit is 970 MB and the result is 0 rather than -10 MB.
        return Math.max(0, adjustForGcMemoryReporting(runtime.maxMemory(), false) - getUsedMemory());
    }
    
    private static long adjustForGcMemoryReporting(long memory, boolean isForDisplay) {
        if(SystemUtilities.isUsingGarbageCollectorWhichReportsIncorrectUsedMemory()) {
            // Multiplies before dividing so integer division keeps precision: 150 * 97 / 100 is
            // 145, whereas 150 / 100 * 97 would be 97. A 1000 MB maximum becomes a 970 MB limit,
            // and 970 MB used is displayed as 1000 MB.
            return isForDisplay ? memory * 100 / 97 : memory * 97 / 100;
        } else {
            return memory;
        }
    }

    /**
     * Returns the amount of memory used in this Java VM.
     *         Determined by <code>{@link Runtime#getRuntime()}.{@link Runtime#totalMemory() totalMemory()} -
     *         {@link Runtime#freeMemory() freeMemory()}</code>.
     *
     * @return the total bytes of JVM heap used.  This doesn't account for memory tenancy.
     */
    public static long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * @param adjustReturnedValueForInaccurateMemoryManagers If true and the garbage collector in use reports used memory inaccurately,
     *                              the used memory is scaled up by 100/97. This matches the adjustment used in methods such as
     *                              {@link #getAvailableMemory() getAvailableMemory} and {@link #isAvailableMemoryLessThanBytes(long) isAvailableMemoryLessThanBytes}
     *
     * @return The value returned by {@link #getUsedMemory()}, optionally adjusted for garbage collectors which report used memory inaccurately.
     */
    public static long getUsedMemory(boolean adjustReturnedValueForInaccurateMemoryManagers) {
        getUsedMemory();
        return adjustReturnedValueForInaccurateMemoryManagers ? adjustForGcMemoryReporting(getUsedMemory(), true) : getUsedMemory();
    }

    private static boolean usingConcMarkSweepGc = ManagementFactory.getRuntimeMXBean().getInputArguments().contains("-XX:+UseConcMarkSweepGC");
    
    public static boolean isUsingGarbageCollectorWhichReportsIncorrectUsedMemory() {
        // Only the exact argument -XX:+UseConcMarkSweepGC counts as accurate. Every other
        // collector, including the JVM default, gets the 97% adjustment.
        return !usingConcMarkSweepGc;
    }

    /**
     * Filled once at class initialisation; non-heap pools are left out of the post-collection
     * estimate.
     */
    private static List<MemoryPoolMXBean> heapMemoryPools = new ArrayList<MemoryPoolMXBean>();

    static {
        for (MemoryPoolMXBean memoryPoolMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
            if (memoryPoolMXBean.getType() == MemoryType.HEAP) {
                heapMemoryPools.add(memoryPoolMXBean);
            }
        }
    }

    private static long lastSystemGcNanos = 0;
    private static long lastGcNanos = 0;

    private static int lowMemoryThresholdMB = 100;

    /**
     * Returns the memory available in the heap memory pools as of their most recent garbage collection.
     * Falls back to {@link #getAvailableMemory()} if this can't be determined.
     *
     * @return the available memory in bytes after the most recent garbage collection
     */
    public static long getAvailableMemoryAfterMostRecentGarbageCollection() {
        // The assertion flags this during development; with assertions off, the live-heap estimate
        // is used.
        if (heapMemoryPools.size() == 0) {
            assert false : " heapMemoryBeans unavailable";
            return getAvailableMemory();
        }
        long availableMemory = 0;
        for (MemoryPoolMXBean memoryPoolMXBean : heapMemoryPools) {
            MemoryUsage collectionUsage;
            try {
                collectionUsage = memoryPoolMXBean.getCollectionUsage();
            } catch (IllegalArgumentException e) {
                System.err.println("Java bug for GEN-13446: " + e.getMessage());
                FileUtilities.logDiagnosticMessage("MemoryPoolMXBean.getCollectionUsage() IllegalArgumentException " + e.getMessage());
                return getAvailableMemory();
            }
            // Each pool is clamped to zero before summing. A pool whose maximum is undefined
            // reports -1 and so contributes 0.
            availableMemory += Math.max(0, adjustForGcMemoryReporting(collectionUsage.getMax(), false) - collectionUsage.getUsed());
        }
        return availableMemory;
    }

    /**
     * Determines whether less than the given amount of memory is available, running garbage collection and clearing
     * soft references if necessary before deciding.
     *
     * @param memoryInMB the amount of memory in megabytes
     * @return true if less than memoryInMB megabytes are available
     */
    public static boolean isAvailableMemoryLessThan(long memoryInMB) {
        // Uses long arithmetic: 100 MB becomes 104,857,600 bytes.
        return isAvailableMemoryLessThanBytes(memoryInMB * 1024 * 1024);
    }

    /**
     * Escalates in steps and returns false as soon as getAvailableMemory() reaches the target. The
     * steps are a plain check, one System.gc(), clearing all soft references, a second
     * System.gc(), then up to ten 50 ms waits. A full run therefore sleeps about 500 ms before
     * returning true. Stage names "1" to "5.9" label the duration log.
     */
    private static boolean isAvailableMemoryLessThanBytes(long bytes) {
        long startNanos = System.nanoTime();
        if (!checkAvailableMemoryLessThan(startNanos, bytes, "1")) {
            return false;
        }
        // lastSystemGcNanos and lastGcNanos are only read and written while holding this lock.
        synchronized (SystemUtilities.class) {
            // Compares against this call's start time, not the current time. A caller that was
            // blocked on this lock while another thread ran System.gc() started before that
            // collection ended, so it skips a second one. The 100000 ns margin is 0.1 ms.
            if (startNanos > lastSystemGcNanos + 100000) {
                System.gc();
                lastSystemGcNanos = System.nanoTime();
                if (!checkAvailableMemoryLessThan(startNanos, bytes, "2")) {
                    return false;
                }
            }
            // Soft references are cleared on every call that gets this far, even when both
            // collections are skipped.
            GeneiousSoftReference.clearAllSoftReferences();
            if (!checkAvailableMemoryLessThan(startNanos, bytes, "3")) {
                return false;
            }
            if (startNanos > lastGcNanos + 100000) {
                System.gc();
                lastGcNanos = System.nanoTime();
                if (!checkAvailableMemoryLessThan(startNanos, bytes, "4")) {
                    return false;
                }
                // give the garbage collector some time to free memory
                for (int i = 0; i < 10; i++) {
                    ThreadUtilities.sleep(50);
                    if (!checkAvailableMemoryLessThan(startNanos, bytes, "5." + i)) {
                        return false;
                    }
                }
                return true;
            }
            // Reached only when the second collection was skipped because another caller ran one
            // recently. The post-collection pool figures are used here instead of the live heap.
            return getAvailableMemoryAfterMostRecentGarbageCollection() < bytes;
        }
    }

    /**
     * @return true if less than the given number of bytes are available. Otherwise logs the time taken since startNanos and returns false.
     */
    private static boolean checkAvailableMemoryLessThan(long startNanos, long bytes, String stage) {
        if (getAvailableMemory() >= bytes) {
            Logs.duration(startNanos, 100, "isAvailableMemoryLessThanBytes." + stage);
            return false;
        }
        return true;
    }

    static void setLowMemoryThresholdMB(int thresholdMB) {
        lowMemoryThresholdMB = thresholdMB;
    }

    static int getLowMemoryThresholdMB() {
        return lowMemoryThresholdMB;
    }

    public static boolean isAvailableMemoryTooLow() {
        return isAvailableMemoryLessThan(lowMemoryThresholdMB);
    }

    public static class LowMemoryChecker {

        public static String LOW_MEMORY_CHECKER_DISABLED_PREF = "LowMemoryChecker.disabled";

        /**
         * Evaluated once when LowMemoryChecker is initialised, so later calls to
         * setLowMemoryThresholdMB do not change it. This is int arithmetic: 100 MB gives
         * 104,857,600 bytes, and the threshold must stay below 2048 MB to fit.
         */
        private static final int DEFAULT_THRESHOLD_BYTES = (int)lowMemoryThresholdMB * 1024 * 1024;
        private static final int EXTRA_MEMORY_BYTES = 50*1024*1024; //extra amount of memory under which isLowOnMemory will return true after a GC

        public LowMemoryChecker() {
            this(DEFAULT_THRESHOLD_BYTES);
        }

        public LowMemoryChecker(long lowMemoryThresholdInBytes) {
            this.thresholdBytes = lowMemoryThresholdInBytes;
        }

        private int gcAttempts = 0;
        private boolean lowOnMemory = false;
        private long lastCheckNanos = Long.MIN_VALUE;
        private final long thresholdBytes;

        public boolean isLowOnMemory() {
            // Sticky: once an instance reports low memory it keeps returning true. This holds even
            // if memory is later freed or the disabling preference is later set.
            if(lowOnMemory) {
                return true;
            }
            long checkTimeNanos = System.nanoTime();
            // Allows at most one check per 40,000 ns. With the initial Long.MIN_VALUE,
            // lastCheckNanos + 40000 stays near Long.MIN_VALUE, so the first call always proceeds.
            // If nanoTime appears to go backwards, the first condition fails and the check runs.
            if(checkTimeNanos >= lastCheckNanos && checkTimeNanos < lastCheckNanos + 40000) {
                return false;
            }
            lastCheckNanos = checkTimeNanos;
            if(UserEditablePreferences.getUserEditablePreferences().getBoolean(LOW_MEMORY_CHECKER_DISABLED_PREF, false)) {
                return false;
            }
            if (getAvailableMemory() >= thresholdBytes) {
                return false;
            }

            // Only the first two low readings force collections, and the second also clears soft
            // references beforehand. After that no collection is forced and only post-collection
            // figures are consulted.
            if (gcAttempts < 2) {
                if(gcAttempts > 0) {
                    GeneiousSoftReference.clearAllSoftReferences();
                }
                ++gcAttempts;
                if(isAvailableMemoryLessThanBytes(thresholdBytes)) {
                    lowOnMemory = true;
                    return true;
                }
                return false;
            }

            // Adds a 50 MB margin. With the default 100 MB threshold, less than 150 MB free after
            // the last collection counts as low.
            if(getAvailableMemoryAfterMostRecentGarbageCollection() < thresholdBytes + EXTRA_MEMORY_BYTES) {
                lowOnMemory = true;
                return true;
            }
            return false;
        }

        public void throwExceptionIfLowOnMemory() throws DocumentOperationException {
            if(isLowOnMemory()) {
                throw new DocumentOperationException(OUT_OF_MEMORY);
            }
        }
    }

    /**
     * System.currentTimeMillis is only accurate to a few milliseconds. System.nanoTime is more accurate but is not synchronized
     * with the clock and hence must be compared to another known time to get real time again.
     *
     * This field holds the millisecond offset between System.nanoTime() and System.currentTimeMillis(), measured once
     * when this class is initialised. {@link #currentTimeMillis()} uses it to correct the milliseconds of System.currentTimeMillis().
     */
    private static long millisOffset = 0;
    static {
        //Calibrate offset.  Note if milliOffset > 1 then nanoTime and currentTimeMillis will not line up so there will be a constant error.
        for (int i = 0; i < 10; i++) {
            //Run a few times to make sure it is initialized.
            System.nanoTime();
            System.currentTimeMillis();
        }
        // Read back to back, so any delay between the two calls becomes part of the constant
        // offset. Example: a nanoTime millisecond of 347 and a wall-clock millisecond of 345 give
        // a millisOffset of 2.
        long nanoTime = System.nanoTime();
        long currentTimeMillis = System.currentTimeMillis();

        long milliTime = nanoTime / 1000 / 1000 % 1000;
        long milliMillis = currentTimeMillis % 1000;
        //Calculate offset between the milliseconds of those times.
        millisOffset = milliTime - milliMillis;
    }

    
    /**
     * @see #millisOffset
     * @return the current time in milliseconds, with the milliseconds corrected using System.nanoTime()
     */
    public static long currentTimeMillis() {
        // The result differs from System.currentTimeMillis() by at most 500 ms either way.
        long originalCurrentTimeMillis = System.currentTimeMillis();
        long nanoTime = System.nanoTime();
        long milliTime = nanoTime / 1000 / 1000 % 1000;     //What milliseconds is nanoTime reporting
        long milliMillis = originalCurrentTimeMillis % 1000;  //What milliseconds is currentTimeMillis reporting
        long newOffset = milliTime - milliMillis - millisOffset;  //Do this by calculating the difference between them, correcting for the offset.
        // Example with millisOffset 2: nanoTime millisecond 512 and wall-clock millisecond 508
        // give 2, so 2 ms is added. With nanoTime 5 and wall clock 995, the raw value -992 wraps
        // to 8.
        if (newOffset < -500) newOffset += 1000;             //Perverse case where nanoTime millis is .9 and currentTime comes out .1
        if (newOffset > 500) newOffset -= 1000;              //Perverse case where nanoTime millis is .2 and currentTime comes out .8
        return originalCurrentTimeMillis + newOffset;
    }

    /**
     * Used for timing operations.
     *
     * Returns System.nanoTime() converted to milliseconds. The result is not related to the current wall-clock time.
     *
     * @return Current time in milliseconds as long
     */
    public static long milliTime() {
         // nanoTime has an arbitrary origin, so the result can be negative and only differences
         // between calls are meaningful.
         return System.nanoTime() / 1000 / 1000;
    }

    /**
     * Returns the current CPU time of the current thread in milliseconds.
     *
     * Uses <code>ThreadMXBean</code>.
     *
     * @see ThreadMXBean#getCurrentThreadCpuTime()
     * @return the current CPU time of the current thread, or 0 if not supported.
     */
    public static long getCurrentThreadCpuTime() {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();

        bean.getThreadInfo(5, 5);

        // Nanoseconds divided by 1,000,000. A result of 0 means either unsupported or a thread
        // that has used under 1 ms.
        return bean.isCurrentThreadCpuTimeSupported() ? bean.getCurrentThreadCpuTime() / (1000 * 1000) : 0;
    }

    /**
     * Returns the current CPU time used by the Java Virtual Machine, or 0 if it can't be retrieved.
     * Only works when the platform JVM has <code>com.sun.management.OperatingSystemMXBean</code>.
     *
     * @see com.sun.management.OperatingSystemMXBean#getProcessCpuTime()
     * @return the current CPU time used by the Java Virtual Machine
     */
    public static long getJavaVirtualMachineCpuTime() {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if(!(bean instanceof com.sun.management.OperatingSystemMXBean)) {
            return 0;
        }
        // Also truncated to whole milliseconds; 0 also means the bean type is unavailable.
        return ((com.sun.management.OperatingSystemMXBean) bean).getProcessCpuTime() / (1000 * 1000);
    }


    /**
     * Captured at class initialisation; later Locale.setDefault calls are not reflected.
     */
    private static final Locale defaultLocale = Locale.getDefault();

    /**
     * Get the Java default locale as it was when this class was initialised.
     *
     * @see java.util.Locale
     *
     * @return the default locale
     */
    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    public static final String OUT_OF_MEMORY = "out of memory";

    private static final String javaVersion;

    private static final boolean java6OrLater;

    private static final boolean java7OrLater;

    private static final boolean java8OrLater;
    
    private static final boolean java9OrLater;

    private static final boolean java10OrLater;

    private static final boolean java11OrLater;

    private static final boolean java17OrLater;

    static {
        // Each flag requires the one before it, so a "1.x" prefix rules out all later ones.
        // "1.8.0_292" gives java8OrLater true and java9OrLater false, while "11.0.2" gives
        // java11OrLater true.
        javaVersion = System.getProperty("java.version");
        java6OrLater = !javaVersion.startsWith("1.5");
        java7OrLater = java6OrLater && !javaVersion.startsWith("1.6");
        java8OrLater = java7OrLater && !javaVersion.startsWith("1.7");
        java9OrLater = java8OrLater && !javaVersion.startsWith("1.8");
        java10OrLater = java9OrLater && !javaVersion.startsWith("9.");
        java11OrLater = java10OrLater && !javaVersion.startsWith("10.");
        int dotIndex = javaVersion.indexOf(".");
        // Parses the leading number: "1.8.0_292" yields 1 and "17.0.1" yields 17. A version
        // without a dot, such as "17", is parsed whole.
        java17OrLater = Integer.parseInt(dotIndex >= 0 ? javaVersion.substring(0, dotIndex) : javaVersion) >= 17;
    }

    /**
     * Returns true if the Virtual Machine is 1.6 or later.
     *
     * @return true if the Virtual Machine is 1.6 or later
     */
    @Deprecated
    public static boolean isJava6OrLater() {
        return java6OrLater;
    }

    /**
     * Returns true if the Virtual Machine is 1.7 or later.
     *
     * @return true if the Virtual Machine is 1.7 or later
     */
    @Deprecated
    public static boolean isJava7OrLater() {
        return java7OrLater;
    }

    /**
     * Returns true if the Virtual Machine is 1.8 or later.
     *
     * @return true if the Virtual Machine is 1.8 or later
     */
    @Deprecated
    public static boolean isJava8OrLater() {
        return java8OrLater;
    }

    /**
     * Returns true if the Virtual Machine is Java 9 or later.
     *
     * @return true if the Virtual Machine is Java 9 or later.
     */
    public static boolean isJava9OrLater() {
        return java9OrLater;
    }

    /**
     * Returns true if the Virtual Machine is Java 10 or later.
     *
     * @return true if the Virtual Machine is Java 10 or later.
     */
    public static boolean isJava10OrLater() {
        return java10OrLater;
    }

    /**
     * Returns true if the Virtual Machine is Java 11 or later.
     *
     * @return true if the Virtual Machine is Java 11 or later.
     */
    public static boolean isJava11OrLater() {
        return java11OrLater;
    }

    /**
     * Returns true if the Virtual Machine is Java 17 or later.
     *
     * @return true if the Virtual Machine is Java 17 or later.
     */
    public static boolean isJava17OrLater() {
        return java17OrLater;
    }

    private static boolean is64BitVm = detect64BitVm();

    /**
     * Returns true if the Java virtual machine is 64 bit.
     *
     * @return true if the Java virtual machine is 64 bit.
     */
    public static boolean is64BitVM() {
        return is64BitVm;

    }

    private static boolean detect64BitVm() {
        // sun specific property
        String property = System.getProperty("sun.arch.data.model", "?");
        // "?" marks an absent property. Any other value, such as "32", means not 64 bit without
        // consulting the VM name.
        if(property.equals("64")) {
            return true;
        }
        if(property.equals("?")) {
            // Without the data model property, assume it is 64 bit if the VM name contains "64"
            return System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0;
        }
        return false;
    }

    static String getArchitecture() {
        return architecture;
    }

    private static String detectArchitecture() {
        String result;

        if(isMac()) {
            result = detectMacArchitecture();
        }
        else {
            result = getArchitectureFromOsArch();
        }

        return result;
    }

    private static String getArchitectureFromOsArch() {
        String architectureFromOsArch = System.getProperty("os.arch");
        // On Windows, PROCESSOR_ARCHITEW6432 is set when a 32-bit process runs on a 64-bit system
        // and holds the real architecture, such as "AMD64". It is lowercased here so is64BitOs
        // sees "64".
        if(!architectureFromOsArch.contains("64")) {
            // For Windows we will obtain the real architecture from the env
            if(isWindows()) {
                String env = System.getenv("PROCESSOR_ARCHITEW6432");
                if(env != null) {
                    architectureFromOsArch = env.toLowerCase();
                }
            } else {
                assert false : "Only 64-bit Linux systems are supported. os.arch property=" + architectureFromOsArch;
                // With assertions disabled, any non-Windows system without "64" in os.arch is
                // reported as "x86_64".
                architectureFromOsArch = "x86_64";
            }
        }
        return architectureFromOsArch;
    }

    private static String detectMacArchitecture() {
        String architecture = null;

        try {
            int timeoutSeconds = 5;
            ProcessBuilder translatedProcessBuilder = new ProcessBuilder("sysctl", "-in", "sysctl.proc_translated");
            Process translatedProcess = translatedProcessBuilder.start();
            boolean translatedProcessCompleted = translatedProcess.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            boolean isTranslated = false;
            // The && short-circuits, so exitValue() is only called on a finished process; on an
            // unfinished one it would throw IllegalThreadStateException. uname runs only when
            // sysctl succeeded, and empty sysctl output counts as not translated.
            if (translatedProcessCompleted && translatedProcess.exitValue() == 0) {
                Scanner isTranslatedScanner = new Scanner(translatedProcess.getInputStream());
                if (isTranslatedScanner.hasNextLine()) {
                    isTranslated = isTranslatedScanner.nextLine().equals("1");
                }
                isTranslatedScanner.close();

                ProcessBuilder unameProcessBuilder = new ProcessBuilder("uname", "-m");
                Process unameProcess = unameProcessBuilder.start();
                boolean unameProcessCompleted = unameProcess.waitFor(timeoutSeconds, TimeUnit.SECONDS);
                if (unameProcessCompleted && unameProcess.exitValue() == 0) {
                    Scanner architectureScanner = new Scanner(unameProcess.getInputStream());
                    if (architectureScanner.hasNextLine()) {
                        architecture = architectureScanner.nextLine();
                    }
                    architectureScanner.close();
                }
            }
            if (architecture == null) {
                assert false : "sysctl or uname lookup failed";
            } else {
                if (isTranslated) {
                    // Produces values such as "x86_64_translated".
                    architecture = architecture + "_translated";
                }
            }

        } catch (IOException | InterruptedException | IllegalThreadStateException e) {
            assert false : "Failed to lookup system architecture: " + e.getMessage();
        } finally {
            // Runs on every failure path, giving values such as "x86_64 (os.arch)".
            if (architecture == null) {
                architecture = System.getProperty("os.arch") + " (os.arch)";
            }
        }

        return architecture;
    }

    private static boolean retinaDisplay = detectRetinaDisplay();

    /**
     * Try and detect a retina display on Mac OS. This can return true when a retina screen exists but Geneious is not displaying on it.
     *
     * Use {@link #isRetinaDisplay(Graphics2D)} for a more reliable way to determine if a screen shows retina resolution.
     *
     * @return whether a retina display exists on any screen in the system
     * @deprecated Use {@link #isRetinaDisplay(Graphics2D)}.
     */
    @Deprecated
    public static boolean isRetinaDisplay() {
        return retinaDisplay;
    }

    private static boolean detectRetinaDisplay() {
        if(!isMac()) {
            return false;
        }
        Object o = Toolkit.getDefaultToolkit().getDesktopProperty("apple.awt.contentScaleFactor");
        // Compares the integer part, so a factor of 1.5 truncates to 1 and reports false.
        return o instanceof Number && Float.compare(((Number)o).intValue(), 2f) >= 0;
    }

    /**
     * @return true if the display {@code graphics} is rendering to has a scaling factor of {@code 2.0}. This is only applicable on Mac
     */
    public static boolean isRetinaDisplay(Graphics2D graphics) {
        // Requires exactly 2.0, so a scale of 3.0 or 1.5 returns false.
        return isMac() && getHighDPIScale(graphics) == 2.0;
    }

    /**
     * Returns the maximum DPI scale of available screen devices or 1 if headless.
     *
     * @return the maximum DPI scale of this devices or 1 if headless.
     */
    public static double getHighestDPIScale() {
        if (Geneious.isHeadless()) {
            return 1.0;
        }
        // Starts at 1.0, so the result is never below 1 even if a device reports less.
        double scale = 1.0;

        GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();

        if (!localGraphicsEnvironment.isHeadlessInstance()) {
            GraphicsDevice[] screenDevices = localGraphicsEnvironment.getScreenDevices();
            for (GraphicsDevice screenDevice : screenDevices) {
                scale = Math.max(scale, getHighDPIScale(screenDevice));
            }
        }

        return scale;
    }

    /**
     * @return the DPI scale that the graphics is rendering at or 1 if graphics is null, headless or not supported.
     */
    public static double getHighDPIScale(Graphics2D graphics) {
        if (graphics != null && graphics.getDeviceConfiguration() != null && graphics.getDeviceConfiguration().getDevice() != null) {
            return getHighDPIScale(graphics.getDeviceConfiguration().getDevice());
        }
        return 1.0;
    }

    /**
     * Attempts to get the DPI scaling factor of the {@link GraphicsDevice}. If the scaling factor cannot be determined, it will default to 1.
     *
     * In Java 9 and later:
     * This method uses {@link java.awt.geom.AffineTransform#getScaleX()} to determine the scaling factor. This means the scaling factor is possibly a
     * decimal and may have rounding errors.
     *
     * On Mac:
     * If available, this method reflectively reads the integer "scale" field of the device to determine the scaling factor.
     *
     * @param graphicsDevice the {@link GraphicsDevice} to determine scaling factor for. {@code null} is accepted and will return 1
     * @return the DPI scaling factor (e.g. 1.5 means 150% scaled). Will return 1 if it cannot be determined
     */
    public static double getHighDPIScale(GraphicsDevice graphicsDevice) {
        if (Geneious.isHeadless()) {
            return 1.0;
        }

        if (graphicsDevice == null) {
            return 1.0;
        }

        if (graphicsDevice instanceof BufferedImageDevice) {
            return ((BufferedImageDevice) graphicsDevice).getDefaultConfiguration().getDefaultTransform().getScaleX();
        }

        // Use reflection to prevent other operating systems from trying to resolve the Mac graphics device class
        if (isMac()) {
            try {
                // The field is an Integer, so Mac scales found here are whole numbers such as 2. A
                // device without the field silently falls through to the Java 9 check.
                Field scaleField = graphicsDevice.getClass().getDeclaredField("scale");
                scaleField.setAccessible(true);
                Object scale = scaleField.get(graphicsDevice);
                if (scale instanceof Integer) {
                    return ((Integer) scale).intValue();
                }
            } catch (Exception e) {
                if (!(e instanceof NoSuchFieldException)) {
                    e.printStackTrace(); // don't bother the end user with this
                }
            }
        }

        if (isJava9OrLater()) {
            try {
                return graphicsDevice.getDefaultConfiguration().getDefaultTransform().getScaleX();
            } catch (Exception e) {
                // A NullPointerException from a missing configuration or transform is dropped
                // silently, and the method returns 1.0.
                if (!(e instanceof NullPointerException)) {
                    e.printStackTrace(); // don't bother the end user with this
                }
            }
        }

        // Assume no DPI scaling is being applied
        return 1.0;

    }

    /**
     * Try to generate useful plugin output messages for failures that may be the result of faulty hardware (e.g. errors that are intermittent or only occur for certain workflows)
     *
     * @param intro Optional introductory text to put before the recommendations (e.g. which plugin might be unreliable/broken as a result of this sort of error)
     * @param machine Description of the machine that may have faulty hardware
     * @param details Optional extra details which may contain program-specific error information for messages which might otherwise be identical
     * @return A HTML block of text containing the fault hardware message.
     */
    public static String getFaultyHardwareRecommendations(String intro, String machine, String details) {
        String memTestLink = "<a href=\"http://www.memtest.org/\">Memtest86+</a>";
        String checkDisksMsg;
        if (isMac()) {
            String appleSupportLink = "https://support.apple.com/en-us/HT202731";
            checkDisksMsg = "For example, run the Apple Diagnostics (see <a href=\"" + appleSupportLink + "\">" + appleSupportLink + "</a>)";
        } else if (isWindows()) {
            checkDisksMsg = "For example, run 'Windows Memory Diagnostic' (available in Start menu) and/or " + memTestLink + ". Also right click on each disk drive, choose 'Properties...Tools...Error checking...Check'.";
        } else {
            checkDisksMsg = "For example, run " + memTestLink;
        }
        String message = "<b>The most likely cause of this is faulty hardware on " + machine + ". We strongly recommend you run system memory and disk checks.</b><br><br>" +
                checkDisksMsg + "<br><br>Until the faulty hardware is replaced, any results produced by any software on the computer with faulty " +
                "hardware may be incorrect even if it doesn't crash.";
        if (details != null) {
            message += "<br><br>Details: " + details;
        }
        // The text is wrapped in <html> only when intro is given; otherwise the caller gets bare
        // HTML fragments. Details are appended before wrapping.
        if (intro != null) {
            message = "<html>" + intro + "<br><br>" + message + "</html>";
        }
        return message;
    }

    /**
     * @return Platform-specific executable name of the java binary. e.g. java.exe on Windows
     */
    public static String getJavaExecutable() {
        String jreLocation = System.getProperty("java.home");
        String executableName = isWindows() ? "java.exe" : "java";

        String localExecutable = File.separator + "bin" + File.separator +executableName;

        // Falls back first to "jre/bin/java" relative to the working directory, then to the bare
        // executable name, which relies on the PATH.
        if(new File(jreLocation + localExecutable).exists()) {
            return jreLocation + localExecutable;
        } else if(new File("jre" + localExecutable).exists()) {
            return "jre" + localExecutable;
        } else {
            return executableName;
        }
    }
}
