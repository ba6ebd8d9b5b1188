package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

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

import javax.swing.JApplet;

import org.virion.jam.util.BrowserLauncher;

import sun.awt.image.BufferedImageDevice;

/**
 * Utility methods for working with the operating system.  Does things like:
 * <ul>
 * <li>Detect what operating system this is running on (Windows, MAC, etc)</li>
 * <li>Opening a URL in a web browser</li>
 * <li>Getting CPU time
 * <li>Correctly measures the current time including milliseconds</li>
 * <li>Calculates the amount of available memory (after garbage collection).  You shouldn't use Runtime.maxMemory() - Runtime.usedMemory()
 * to calculate available memory, because that is a wild overestimate.</li>
 * </ul>
 */

public class SystemUtilities {
    private static boolean windows = System.getProperty("os.name").startsWith("Windows");
    private static boolean mac = System.getProperty("os.name").startsWith("Mac OS");
    private static boolean linux = System.getProperty("os.name").startsWith("Linux");
    private static boolean solaris = System.getProperty("os.name").startsWith("SunOS");

    /**
     * This must stay below the os.name fields, because detectOsArch calls isWindows() during
     * static initialization.
     */
    private static String osArch = detectOsArch();
    /**
     * Every system that isn't Windows counts as 64-bit.
     */
    private static boolean is64BitOs = !isWindows() || osArch.contains("64");
    private static final Thread shutdownHookThread = new Thread();

    private SystemUtilities() {
    }

    public static boolean isMac() {
        return mac;
    }

    public static boolean isWindows() {
        return windows;
    }

    public static boolean isLinux() {
        return linux;
    }

    @Deprecated
    public static boolean isSolaris() {
        return solaris;
    }

    @Deprecated
    public static boolean isSolarisSparc() {
        return isSolaris() && "sparc".equals(System.getProperty("os.arch"));
    }

    @Deprecated
    public static boolean isSolarisX86() {
        return isSolaris() && "x86".equals(System.getProperty("os.arch"));
    }

    /**
     * Gets a value indicating if the underlying operating system supports 64 bit programs
     *
     * @return true if the OS supports 64 bit programs.
     */
    public static boolean is64BitOS() {
        return is64BitOs;
    }

    public static void openUrl(URL url) {
        openUrl(url, null);
    }

    private static boolean isAppletSandbox() {
        try {
            // reading this property is denied within the applet sandbox
            System.getProperty("java.class.path");
            return false;
        } catch (AccessControlException e) {
            return true;
        }
    }

    public static void openUrl(URL url, final Component owner) {
        if (url == null) {
            return;
        }


        // Inside the sandbox the browser can only be reached through the applet context, so the
        // owner's parent chain must lead to a JApplet.
        if (isAppletSandbox()) {
            if (owner == null) {
                throw new IllegalArgumentException("Must provide a component who has a JApplet ancestor for opening URL in applet");
            }
            Component parent = owner;
            while (parent != null) {
                if (parent instanceof JApplet) {
                    JApplet applet = (JApplet) parent;
                    applet.getAppletContext().showDocument(url, "_blank");
                    return;
                }
                parent = parent.getParent();
            }
            throw new IllegalArgumentException("Must provide a component who has a JApplet ancestor for opening URL in applet");
        }

        final URL finalUrl = url;
        // launching the browser runs in a separate thread so the calling thread doesn't block
        new Thread("Open URL in browser: " + url){
            @Override
            public void run() {
                try {
                    String u = finalUrl.toString();
                    if (u.startsWith("file:") && isMac()) {
                        if (!u.startsWith("file://")) {
                            u = u.replaceFirst("file:", "file://");
                        }
                        u = URLEncoder.encode(u, "UTF-8").replace("+", "%20").replace("%3A", ":").replace("%2F", "/");                    
                    }
                    else if (Desktop.isDesktopSupported() &&
                             Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        try {
                            Desktop.getDesktop().browse(finalUrl.toURI());
                            return;
                        } catch (URISyntaxException e) {
                            e.printStackTrace();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Fall back to BrowserLauncher if Desktop isn't supported, or experiences a problem
                    BrowserLauncher.openURL(u);

                } catch (IOException e) {
                    String s = "Can't follow link:\n" + "\t" + finalUrl;
                    
                    if (isLinux() && System.getenv().get("BROWSER") == null) {
                        s += "\nSet the BROWSER environment variable to your preferred web browser";
                    }
            
                    Dialogs.showMessageDialog(s, "Error", owner, Dialogs.DialogIcon.ERROR);
                }
            }
        }.start();
    }

    /**
     * Gets the amount of memory that is most likely available without triggering a garbage collection.
     *
     * @return an estimate of the amount of free memory available
     * @see #getAvailableMemoryAfterMostRecentGarbageCollection() to get the amount of available free memory after a garbage collection.
     */
    public static long getAvailableMemory() {
        // The used part is totalMemory - freeMemory, so this includes garbage that has not been
        // collected yet.
        return Runtime.getRuntime().maxMemory() - getUsedMemory();
    }

    /**
     * Gets the amount of memory used by the system
     *
     * @return an estimate of the amount of used memory
     */
    public static long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    private static List<MemoryPoolMXBean> heapMemoryPools = new ArrayList<MemoryPoolMXBean>();
    private static int lowMemoryThresholdMB;
    private static long timeOffset;

    static {
        
        for (MemoryPoolMXBean mp : ManagementFactory.getMemoryPoolMXBeans()) {
            if (mp.getType() == MemoryType.HEAP) {
                heapMemoryPools.add(mp);
            }
        }

        lowMemoryThresholdMB = 100;
        // Measures the offset between the millisecond part of nanoTime and of currentTimeMillis
        for (int i = 0; i < 10; i++) {
            // warmup lookups to turn on JIT compiler
            long nanoTime = System.nanoTime();
            long currentTimeMillis = System.currentTimeMillis();
        }
        long nanoTime = System.nanoTime();
        long currentTimeMillis = System.currentTimeMillis();
        // The offset is the gap between the millisecond digit of nanoTime and that of the wall
        // clock, sampled once at class load. For example, nanoTime 1,234,567,890,123,456 ns gives
        // 1,234,567,890 ms, whose part is 890; a wall clock part of 120 gives an offset of 770.
        timeOffset = ((nanoTime / 1000 / 1000) % 1000) - (currentTimeMillis % 1000);
    }

    /**
     * 
     * @return true if the system is already in the process of shutting down, or null if this can't be determined.
     */
    public static Boolean isSystemShuttingDown() {
        Boolean shuttingDown = null;
        try {
            // The same hook thread is used on every call. The first call registers it. Later calls
            // get IllegalArgumentException because it is already registered, which also means the
            // system is not shutting down. IllegalStateException means shutdown has begun.
            Runtime.getRuntime().addShutdownHook(shutdownHookThread);
            shuttingDown = false;
        } catch (IllegalStateException e) {
            shuttingDown = true;
        } catch (IllegalArgumentException e) {
            shuttingDown = false;
        } catch (SecurityException e) {
            System.err.println("Geneious could not determine if the system is shutting down, due to lack of permissions.");
            e.printStackTrace();
        }
        return shuttingDown;
    }

    public static long getAvailableMemoryAfterMostRecentGarbageCollection() {
        // With assertions enabled, an empty pool list fails here; otherwise the cheaper estimate
        // is used.
        if (heapMemoryPools.size() == 0) {
            assert false : " heapMemoryBeans unavailable";
            return getAvailableMemory();
        }
        long availableMemory = 0;
        for (MemoryPoolMXBean memoryPool : heapMemoryPools) {
            MemoryUsage collectionUsage;
            try {
                collectionUsage = memoryPool.getCollectionUsage();
            } catch (IllegalArgumentException e) {
                System.err.println("Java bug for GEN-13446: " + e.getMessage());
                java.util.logging.Logger.getLogger(SystemUtilities.class.getName()).warning("MemoryPoolMXBean.getCollectionUsage() IllegalArgumentException " + e.getMessage());
                return getAvailableMemory();
            }
            // The result sums, over every heap pool, the room left after that pool's most recent
            // collection.
            availableMemory += collectionUsage.getMax() - collectionUsage.getUsed();
        }
        return availableMemory;
    }

    /**
     * Tests whether there is less than n megabytes of memory available.
     *
     *
     * @param megabytes a number of megabytes.
     * @return true if the there is less than "megabytes" Megabytes available.
     */
    public static boolean isAvailableMemoryLessThan(long megabytes) {
        // For example, 100 MB is 104,857,600 bytes.
        long n = megabytes * 1024 * 1024;

        long availableMemory = getAvailableMemory();
        // Only when the cheap estimate is not enough is a real allocation tried; that is slower
        // but may trigger a collection.
        if (availableMemory > n) {
            return false;
        }

        return !canAllocate(n);
    }

    static void setLowMemoryThresholdMB(int lowMemoryThresholdMB) {
        SystemUtilities.lowMemoryThresholdMB = lowMemoryThresholdMB;
    }
    
    static int getLowMemoryThresholdMB() {
        return lowMemoryThresholdMB;
    }

    public static boolean isAvailableMemoryTooLow() {
        return isAvailableMemoryLessThan(lowMemoryThresholdMB);
    }

    @SuppressWarnings({"StringConcatenationMissingWhitespace"})
    public static String getJavaExecutable() {
        String javaHome = System.getProperty("java.home");
        String java = isWindows() ? "java.exe" : "java";
        String s = File.separator + "bin" + File.separator + java;
        // Lookup order: java.home, then jre under the working directory, then the bare name, which
        // leaves the search to the PATH.
        if(new File(javaHome+s).exists()) {
            return javaHome+s;
        }
        String workingDirRelativePath = "jre" +s;
        if(new File(workingDirRelativePath).exists()) {
            return workingDirRelativePath;
        }
        return java;
    }

    public static class LowMemoryChecker {
        /**
         * This is read once, when LowMemoryChecker is first initialized, so a later
         * setLowMemoryThresholdMB call doesn't change the default of this checker. It does still
         * change isAvailableMemoryTooLow.
         */
        private static final int DEFAULT_LOW_MEMORY_THRESHOLD = 1024 * 1024 * lowMemoryThresholdMB;
        private static final int GC_HEADROOM_BYTES = 50 * 1024 * 1024;

        public LowMemoryChecker() {
            this(DEFAULT_LOW_MEMORY_THRESHOLD);
        }

        public LowMemoryChecker(long lowMemoryThresholdInBytes) {
            this.thresholdBytes = lowMemoryThresholdInBytes;
        }

        private int gcAttempts;
        private boolean lowOnMemory;
        private long lastCheckNanos;
        private final long thresholdBytes;

        {
            gcAttempts = 0;
            lowOnMemory = false;
            // Long.MIN_VALUE makes the first isLowOnMemory call always run the full check.
            lastCheckNanos = Long.MIN_VALUE;
        }

        public boolean isLowOnMemory() {
            // Once low memory has been reported, this checker keeps reporting it for the rest of
            // its life.
            if (lowOnMemory) {
                return true;
            }

            long nowNanos = System.nanoTime();
            // Skip the actual check if the previous one was less than 40 microseconds ago
            if (nowNanos >= lastCheckNanos && nowNanos < lastCheckNanos + 10000 * 4) {
                return false;
            }
            lastCheckNanos = nowNanos;

            if (getAvailableMemory() >= thresholdBytes) {
                return false;
            } else if (gcAttempts < 2) {
                // At most two test allocations are made over the lifetime of this checker
                gcAttempts++;
                // Allocating the threshold may force a garbage collection, so a failure here means
                // the memory really can't be freed.
                if (!canAllocate(thresholdBytes)) {
                    lowOnMemory = true;
                    return true;
                }
            }

            // Heap pool figures are sampled after the last collection, and 50 MB of headroom is
            // required above the threshold. After both test allocations are used up, this is the
            // only check left.
            if (getAvailableMemoryAfterMostRecentGarbageCollection() < thresholdBytes + GC_HEADROOM_BYTES) {
                lowOnMemory = true;
                return true;
            }
            // Go back to making the actual check occasionally, since more memory may have become available
            return false;
        }

        public void throwExceptionIfLowOnMemory() throws DocumentOperationException {
            if (isLowOnMemory()) {
                throw new DocumentOperationException(OUT_OF_MEMORY);
            }
        }
    }

    /**
     * This is synchronized so that only one test allocation is held at a time; concurrent probes
     * would compete for the same free memory and both could fail.
     */
    private static synchronized boolean canAllocate(long bytes) {
        Thread currentThread = Thread.currentThread();
        int threadPriorityBefore = currentThread.getPriority();
        try {
            // The priority is raised for the probe and always restored in the finally block, even
            // when the allocation fails.
            currentThread.setPriority(Thread.MAX_PRIORITY);

            // A Java array can't hold more than Integer.MAX_VALUE bytes, so larger requests report
            // false without trying.
            if (bytes > Integer.MAX_VALUE) {
                return false;
            }
            int n = (int) bytes;

            boolean isThereEnough;
            try {
                GeneralUtilities.println("Allocating %,d bytes to test free memory (available=%,d)", n, getAvailableMemory());
                byte[] memoryAllocation = new byte[n];
                isThereEnough = true;
            } catch (Throwable e) {
                isThereEnough = false;
            }

            GeneralUtilities.println("Tried allocating %,d bytes to test free memory. IsThereEnough=%b available now=%,d", n, isThereEnough, getAvailableMemory());
            return isThereEnough;
        } finally {
            currentThread.setPriority(threadPriorityBefore);
        }
    }

    public static final String OUT_OF_MEMORY = "out of memory";

    public static long currentTimeMillis() {
        // corrects the millisecond part of currentTimeMillis using the millisecond part of nanoTime
        long currentTimeMillis = System.currentTimeMillis();//this rounds down to lowest millisecond
        long measuredThousandths = (System.nanoTime() / 1000 / 1000) % 1000;
        long accurateThousandths = currentTimeMillis % 1000;
        // With the offset 770, a later reading of 900 from nanoTime and 128 from the wall clock
        // gives 900 - 770 - 128 = 2, so 2 ms are added. The result is then wrapped into the range
        // -500..500 so a rollover of either clock past a whole second doesn't shift the time by
        // nearly a second.
        long calculatedThousandths = measuredThousandths - timeOffset - accurateThousandths;
        if (calculatedThousandths < -500) {
            calculatedThousandths += 1000;
        }
        if (calculatedThousandths > 500) {
            calculatedThousandths -= 1000;
        }
        return currentTimeMillis + calculatedThousandths;
    }

    public static long milliTime() {
        //gets the millisecond equivalent of nanotime. Note this does NOT measure elapsed time
        //it is only useful if you compare milli time with another milli time.
        return System.nanoTime() / 1000 / 1000;
    }
    /**
     * Gets how much CPU has been used in this Java Virtual Machine.
     * @return the time in milliseconds
     */
    public static long getJavaVirtualMachineCpuTime() {
        OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
        if (!(mxBean instanceof com.sun.management.OperatingSystemMXBean)) {
            return 0;
        } else {
            // The CPU time is in nanoseconds; dividing by 1,000,000 gives milliseconds. 0 means it
            // is unavailable.
            return ((com.sun.management.OperatingSystemMXBean)mxBean).getProcessCpuTime() / 1000000;
        }
    }

    /**
     * Gets how much CPU has been used by this thread.
     * @return the time in milliseconds
     */
    public static long getCurrentThreadCpuTime() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        // looks up thread info before checking whether thread CPU time is supported
        threadMXBean.getThreadInfo(5, 5);
        // 0 is also returned when thread CPU time is not supported.
        return threadMXBean.isCurrentThreadCpuTimeSupported() ? threadMXBean.getCurrentThreadCpuTime() / 1000000 : 0;
    }

    /**
     * This is captured at class load, so a later Locale.setDefault is not reflected.
     */
    private static final Locale defaultLocale = Locale.getDefault();

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * Each flag also requires the one before it, so a version string passes only if it starts with
     * none of the older prefixes. For example, 11.0.2 passes every check.
     */
    private static final boolean java6OrLater = !System.getProperty("java.version").startsWith("1.5");
    private static final boolean java7OrLater = java6OrLater && !System.getProperty("java.version").startsWith("1.6");
    private static final boolean java8OrLater = java7OrLater && !System.getProperty("java.version").startsWith("1.7");
    private static final boolean java9OrLater = java8OrLater && !System.getProperty("java.version").startsWith("1.8");
    private static final boolean java10OrLater = java9OrLater && !System.getProperty("java.version").startsWith("9");
    private static final boolean java11OrLater = java10OrLater && !System.getProperty("java.version").startsWith("10");


    public static boolean isJava6OrLater() {
        return java6OrLater;
    }

    public static boolean isJava7OrLater() {
        return java7OrLater;
    }

    public static boolean isJava8OrLater() {
        return java8OrLater;
    }

    public static boolean isJava9OrLater() {
        return java9OrLater;
    }

    public static boolean isJava10OrLater() {
        return java10OrLater;
    }

    public static boolean isJava11OrLater() {
        return java11OrLater;
    }

    private static boolean is64BitVM = detectIs64BitVM();

    /**
     * Gets a value indicating if the underlying virtual machine is 64 bit or not
     *
     * @return true if "sun.arch.data.model" is set to "64", or if "sun.arch.data.model"
     * isn't defined, true if java.vm.name contains "64", or else false
     */
    public static boolean is64BitVM() {
        return is64BitVM;
    }


    private static boolean detectIs64BitVM() {
        String model = System.getProperty("sun.arch.data.model", "?");
        if (model.equals("64")) {
            return true;
        } else if (model.equals("?")) {
            return System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0;
        }

        return false;
    }

    static String getOsArch() {
        return osArch;
    }
    
    private static String detectOsArch() {
        String detected = System.getProperty("os.arch");
        if (!detected.contains("64")) {
            if(isWindows()) {
                // A 32-bit VM on 64-bit Windows reports a 32-bit os.arch. This variable, set only
                // for such processes, supplies the real architecture, such as amd64.
                String newRevForSomeReason = System.getenv("PROCESSOR_ARCHITEW6432");
                if(newRevForSomeReason != null) {
                    detected = newRevForSomeReason.toLowerCase();
                }
            } else {
                assert false : "Only 64-bit Linux and Mac OS systems are supported. os.arch property="+detected;
                // Non-Windows systems are always treated as x86_64. With assertions enabled, a
                // non-64-bit value fails instead.
                detected = "x86_64";
            }
        }

        return detected;
    }

    private static boolean retinaDisplay = detectRetinaDisplay();

    /**
     * @return whether this is running on a Mac whose content scale factor is 2 or more.  Note that if you've
     * switched your Macbook Pro to display at less than it's natural resolution, this may misdetect it as a Retina display.
     */
    @Deprecated
    public static boolean isRetinaDisplay() {
        return retinaDisplay;
    }

    private static boolean detectRetinaDisplay() {

        if(!isMac())
        {
            return false;
        }
        Object applePixelScale = Toolkit.getDefaultToolkit().getDesktopProperty("apple.awt.contentScaleFactor");
        if(applePixelScale instanceof Number) {
            return ((Number)applePixelScale).intValue() >= 2;
        }
        return false;
    }

    /**
     * @param g graphics object to test
     * @return whether this is running on a Mac and the device of the graphics object has a scale of 2.
     * This method will detect it correctly if your Macbook Pro is display at
     * non-native resolution, whereas the {@link #isRetinaDisplay()} method will not.
     */
    public static boolean isRetinaDisplay(Graphics2D g) {
        // This is an exact comparison, so a scale of 3 or 1.5 is not reported as Retina.
        return isMac() && SystemUtilities.getHighDPIScale(g) == 2;
    }

    /**
     * Returns the highest HI Resolution scaling over all screens.
     *
     * @return the highest display scaling, or 1.0 if running headless
     */
    public static double getHighestDPIScale() {
        if (Geneious.isHeadless()) {
            return 1;
        }
        double highestScale = 1;
        GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Only the scale over 1 counts; any device below 1 still yields 1.
        if (!graphicsEnvironment.isHeadlessInstance()) {
            for (GraphicsDevice device : graphicsEnvironment.getScreenDevices()) {
                highestScale = Math.max(highestScale, getHighDPIScale(device));
            }
        }
        return highestScale;
    }

    /**
     * Returns the HI Resolution scaling for the graphics device of the given graphics object.
     *
     * @param g graphics object to test
     * @return the hi res display scaling of the graphics device. Returns 1.0
     * if we are unable to determine the scale
     */
    public static double getHighDPIScale(Graphics2D g) {
        if(g != null && g.getDeviceConfiguration() != null && g.getDeviceConfiguration().getDevice() != null) {
            return getHighDPIScale(g.getDeviceConfiguration().getDevice());
        }
        return 1;
    }

    /**
     * Returns the scaling being used by the Graphics Device the Graphics2D object resides on.
     * @param graphicsDevice the graphics device to check scaling for
     * @return the hi res display scaling of the graphics device. Returns 1.0
     * if we are unable to determine the scale
     */
    public static double getHighDPIScale(GraphicsDevice graphicsDevice) {
        if (Geneious.isHeadless()) {
            return 1;
        }

        if (graphicsDevice == null) {
            return 1;
        }

        // Devices of buffered images
        if ((Object) graphicsDevice instanceof BufferedImageDevice) {
            return ((BufferedImageDevice) (Object) graphicsDevice).getDefaultConfiguration().getDefaultTransform().getScaleX();
        }

        // For Mac OS X pre Java 9 - use hacky reflection.
        if(isMac()) {
            try {
                // With assertions disabled, a failure here falls through to the Java 9 path below.
                Field field = graphicsDevice.getClass().getDeclaredField("scale");
                if(field != null) {
                    field.setAccessible(true);
                    Object scale = field.get(graphicsDevice);
                    if(scale instanceof Integer) {
                        return (Integer)scale;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                assert false;
            }
        }

        // In Java 9, there is an official way of doing this.
        if (isJava9OrLater()) {
            try {
                return graphicsDevice.getDefaultConfiguration().getDefaultTransform().getScaleX();
            } catch (Exception e) {
                e.printStackTrace();
                assert false : e.getMessage() + " for class=" + graphicsDevice.getClass();
                return 1;
            }
        }

        return 1;
    }
}
