/*
 * Starts the application in either GUI or headless mode. main handles a few command-line actions
 * that print and exit, and sets up standard-out filtering. startGeneious then sets JVM and
 * look-and-feel properties, may change the maximum memory and relaunch, shows the splash, runs
 * platform checks and locks the user data directory, prompting for another location when needed.
 * It then starts license loading on its own thread and hands the rest of startup to runStartup on
 * the "startup geneious" thread. runStartup either builds the window through the private
 * constructor or initializes plugins and runs the command line. A marker file, created once the
 * lock is taken and deleted after GUI startup finishes, tells the next launch whether the last
 * start completed; shutdown2 tears subsystems down in a fixed order ending with the lock.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.background.BackgroundTasks;
import com.nordedex.core.documents.DocumentStore;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.executors.ExecutorRegistry;
import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.common.talkback.geneious.TalkbackThreadMonitor;
import com.nordedex.geneious.diagnostics.Diagnostics;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.cli.CommandLineRunner;
import com.nordedex.iseek.application.cli.LegacyCli;
import com.nordedex.iseek.application.launcherwrapper.GeneiousUrlHandler;
import com.nordedex.iseek.application.launcherwrapper.LinuxPipeListener;
import com.nordedex.iseek.application.launcherwrapper.MacLauncherBridge;
import com.nordedex.iseek.application.launcherwrapper.WindowsPipeListener;
import com.nordedex.iseek.application.versioncheck.UpdateChecker;
import com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.GeneiousServerLicenseImplementation;
import com.nordedex.iseek.plugin.LoadPlugins;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.operations.OperationsManager;
import com.nordedex.iseek.standard.agents.AgentManager;
import com.nordedex.iseek.standard.preferences.AutoConfigManager;
import com.nordedex.iseek.standard.preferences.AutoConfigOptions;
import com.nordedex.misc.MaxMemoryChanger;
import com.nordedex.misc.MemoryRecommendation;
import com.nordedex.plugins.usageTracking.UsageTrackingSettings;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.ApplicationSetup;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.HangChecker;
import com.nordedex.utilities.MemoryUtilities;
import com.nordedex.utilities.OutputFilter;
import com.nordedex.utilities.ResourceCleanup;
import com.nordedex.utilities.UserDataLocation;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;
import com.nordedex.utilities.parsing.JavaVersionParser;
import com.nordedex.windows.WindowsPipeClient;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.JTableHeader;

import jebl.util.ProgressListener;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * The main class for Geneious.
 */
@SuppressWarnings("ALL")
public class ISeekMain {

    /**
     * Name given to the startup thread. The talkback monitor watches this name, and the uncaught
     * exception handler uses it to decide whether an early failure should exit the process.
     */
    private static final String STARTUP_THREAD_NAME = "startup geneious";

    /**
     * Usage-tracking logger; the static block below attaches an appender that copies each of its
     * messages into the application log at fine level.
     */
    private static final Logger LOG = UsageTrackingConstants.getUsageLogger();

    static {
        // Mirror usage tracking log messages into the application log
        LOG.addAppender(new AppenderSkeleton() {
            // Null events and events whose message is null are dropped; any other message is
            // forwarded using its toString text.
            protected void append(LoggingEvent loggingEvent) {
                if (loggingEvent != null) {
                    Object message = loggingEvent.getMessage();
                    if (message != null) {
                        Log.fine(message.toString());
                    }
                }
            }

            // The appender holds no resources, so closing has nothing to release.
            public void close() {

            }

            // Returning false lets log4j hand over raw events without a layout being configured
            // for this appender.
            public boolean requiresLayout() {
                return false;
            }
        });
    }

    public static final String DISTRIBUTION_VERSION_ARG = "-distributionVersion";


    // If the startup marker file exists it indicates that Geneious didn't
    // complete startup last time. It is set in startGeneious().
    private static File startupMarkerFile;
    /**
     * Passed to every SplashWindow this class creates.
     */
    private static final boolean splashEnabled = true;

    /**
     * Created on the Swing thread by showSplash and left null in headless mode, which is why
     * setStatus and isSplashVisible check for null. runWhenFrameShowing also watches the windows
     * it owns.
     */
    private static SplashWindow splashWindow;

    /**
     * Filled from an "extraPlugins=" argument split on ';'. It stays null until such an argument
     * is seen, and a later argument replaces an earlier one.
     */
    private static String[] extraPluginPaths;

    /**
     * Captured when the class is initialized, so the startup duration logged in runStartup
     * includes everything from class loading on.
     */
    private static final long startTimeMillis = System.currentTimeMillis();
    /**
     * True only while initializeServices runs between its two set calls.
     */
    private static AtomicBoolean initializingServices = new AtomicBoolean(false);

    /**
     * Matched against the text after "-doThisAction:" in main; handleAction prints an environment
     * variable and exits.
     */
    public static final String PRINT_USER_HOME_AND_EXIT_ACTION = "PrintUserHomeAndExit";
    public static final String PRINT_DYLD_LIBRARY_PATH_AND_EXIT_ACTION = "PrintDyldLibraryPathAndExit";
    /**
     * Argument prefix followed by a folder path whose plugins processArguments loads straight
     * away.
     */
    public static final String LOAD_PLUGINS_FROM_PREFIX = "LoadPluginsFrom=";

    /**
     * Set by loadLicense on the license thread and polled by waitForLicense. Because the duration
     * below is written before this flag and the flag has volatile semantics, a waiter that sees
     * true also sees the duration.
     */
    private static AtomicBoolean licenseLoaded = new AtomicBoolean(false);
    private static long licenseLoadDurationMs = 0;

    /**
     * Name of the startup marker file, always resolved inside the current user data directory.
     */
    public static String startedUpFileName = "started.up";

    /**
     * True after requestShutdown() is called.
     */
    private static AtomicBoolean shutdownRequested = new AtomicBoolean(false);

    /**
     * Stays null unless startHangChecking created a checker, so stopHangChecking must test for
     * null.
     */
    public static HangChecker hangChecker = null;

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(ISeekMain.class);
    }

    /**
     * Returns the array that processArguments stored, or null when no "extraPlugins=" argument was
     * given.
     */
    public static String[] getExtraPlugins() {
        return extraPluginPaths;
    }


    /**
     * Creates the splash window on the Swing thread and makes it the default dialog owner.
     */
    private static void showSplash() {
        Utils.runOnSwingThread(new Runnable() {
            public void run() {
                splashWindow = new SplashWindow(splashEnabled);
                // Makes startup dialogs, such as the lock and data location prompts, use the
                // splash as their parent until the main frame takes over.
                Dialogs.setDefaultDialogOwner(splashWindow);
                splashWindow.fireStatusChange("Starting " + ApplicationInfo.getApplicationTitle() + " ...");

            }
        });
    }

    /**
     * Always false in headless mode, where no splash is created.
     */
    public static boolean isSplashVisible() {
        return splashWindow != null && splashWindow.isVisible();
    }

    /**
     * Null or empty text becomes "Loading...". The text is logged at once, but the splash update
     * is queued with invokeLater, so any thread may call this; without a splash the update does
     * nothing.
     */
    public static void setStatus(String status) {
        if (status == null || status.isEmpty()) {
            status = "Loading...";
        }
        Log.debug("Status: " + status);
        // A final copy is needed because the anonymous class can't capture the reassigned
        // parameter.
        final String statusText = status;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (splashWindow != null) {
                    splashWindow.fireStatusChange(statusText);
                }
            }
        });
    }

    /**
     * Creates the main frame and initializes the application while the welcome dialog is displayed.
     */
    private ISeekMain() {
        // The delay is in milliseconds, so tooltips stay up for one minute.
        ToolTipManager.sharedInstance().setDismissDelay(60 * 1000);

        try {
            // Holder that carries the frame out of the Swing-thread runnable and into the signal
            // handler and later lambdas.
            final AtomicReference<ISeekFrame> frameRef = new AtomicReference<ISeekFrame>();
            // Blocks the startup thread until the look and feel is applied and the frame is built
            // on the event thread. An exception thrown there arrives as the
            // InvocationTargetException handled at the end.
            ThreadUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    applyWindowsLookAndFeel();
                    frameRef.set(new ISeekFrame(ApplicationInfo.getApplicationTitle()));
                    Log.debug("after application creation");
                }
            });

            // install the handler after the frame has been created.
            Signal.handle(new Signal("TERM"), new SignalHandler() {
                // The handler runs on the JVM's signal thread, so it hands the close event to the
                // event thread with invokeLater. The event then takes the same path as a user
                // closing the window.
                @Override
                public void handle(Signal signal) {
                    // Treat a termination signal like closing the main window
                    SwingUtilities.invokeLater(() -> frameRef.get().dispatchEvent(new WindowEvent(frameRef.get(), WindowEvent.WINDOW_CLOSING)));
                }
            });

            // Blocks until loadLicense on the license thread has set licenseLoaded.
            waitForLicense();
            setStatus("License Loaded");

            // Set once the welcome dialog thread returns. Running the dialog on its own thread
            // lets the update check and service initialization run while the user is looking at
            // it.
            final AtomicBoolean ab = new AtomicBoolean(false);
            new Thread("show welcome dialog") {
                @Override
                public void run() {
                    ISeekFrame.showWelcomeDialog(splashWindow);
                    ab.set(true);
                }
            }.start();

            setStatus("Checking for updates...");
            new UpdateChecker().checkForUpdates();
            // Runs on the startup thread while the welcome dialog may still be open.
            initializeServices(frameRef.get());

            // Polls every 50 ms, so both the dialog and service initialization have finished
            // before startup goes on.
            while (!ab.get()) {
                ThreadUtilities.sleep(50);
            }

            // Wait for plugin initialization started after changing the data location from the welcome dialog.
            while (ISeekFrame.isStartingPluginsAfterShutdown()) {
                // Logged on every 50 ms poll for as long as the wait lasts.
                Log.info("Waiting for plugin initialization to complete after changing data location from welcome dialog");
                ThreadUtilities.sleep(50);
            }

            // If the user was never asked about usage tracking, usage tracking is disabled.
            if (!UsageTrackingSettings.hasBeenAsked() && !TestGeneious.isRunningTest() &&
                    VersionUtilities.compare(Geneious.getVersion(), "6.0.0") > 0) {
                Log.warn("user has not been asked about usage tracking, disabling usage tracking");

                // The explanatory dialog appears only when not running from a distribution; the
                // settings below are changed in every case.
                if (!PrivateApiUtilities.isRunningFromADistribution()) {
                    Dialogs.showMessageDialog("<b>Dev-only message</b>: For some reason you have not been asked " +
                            "whether you would like to participate in usage tracking. If you think you should have been" +
                            " asked then talk to a usage tracking developer. <b>Usage tracking will now be disabled</b>.", "Not asked about usage tracking");
                }

                // Marking the question as asked stops this branch from running again on the next
                // launch, and tracking is then switched off.
                UsageTrackingSettings.markAsAsked();
                UsageTrackingSettings.setEnabled(false);
            }

            Log.fine("UserDataDirectory=" + UserDataLocation.getDirectory());
            // Reaching this point without the directory throws on the startup thread. The uncaught
            // handler then exits, because the frame hasn't finished initializing and the thread
            // carries STARTUP_THREAD_NAME.
            if (!UserDataLocation.getDirectory().exists()) {
                throw new RuntimeException("UserDataDirectory doesn't exist! '" + UserDataLocation.getDirectory() + "'");
            }

            setStatus("Building caches...");
            CacheBuilder.buildCaches();

            setStatus("Loading interface...");

            // Waits until no window owned by the splash is showing, then on the event thread
            // builds and shows the frame. It moves the default dialog owner and JOptionPane root
            // from the splash to the frame before stopping the splash, so later dialogs don't
            // attach to a closed window.
            runWhenFrameShowing(() -> {

                frameRef.get().initializeComponents();
                frameRef.get().setVisible(true);
                Dialogs.setDefaultDialogOwner(frameRef.get());
                JOptionPane.setRootFrame(frameRef.get());

                MacLauncherBridge.setApplicationReady(true);
                splashWindow.stop();
            });

            // runWhenFrameShowing returns only after its runnable has run, so this always follows
            // the frame becoming visible.
            frameRef.get().performInitialisationAfterMainFrameHasBeenInitialised();

            // Background operation initialization gets its own thread, so the constructor returns
            // without waiting for it.
            new Thread() {
                public void run() {
                    OperationsManager.startBackgroundInitialization();
                }
            }.start();
        } catch (final InterruptedException e) {
            Log.warn(StringUtilities.formatStackTrace(e));
        } catch (final InvocationTargetException e) {
            ErrorUtilities.handleError(e);
        }
    }

    public static boolean isInitializingServices() {
        return initializingServices.get();
    }

    /**
     * Plugins are initialized before the frame creates its services, options profiles come after
     * the services, and the remaining services are started without waiting for completion. The
     * data location finishes its setup last.
     */
    private void initializeServices(ISeekFrame frame) {
        Log.debug("initializeStuffWhileWelcomeDialogDisplayed");
        initializingServices.set(true);
        PluginManager.initializePlugins();
        Log.debug("before service creation");
        frame.createServices();
        Log.debug("after service creation");
        PublicApiComponentsAccessor.initializeOptionsProfiles();
        // Set before initializeRemaining so that this call runs with the flag off.
        ServicesInitializer.setWaitForCompletion(false);
        ServicesInitializer.initializeRemaining();
        UserDataLocation.completeInitialization();
        initializingServices.set(false);
        Log.debug("done initializeStuffWhileWelcomeDialogDisplayed");
    }


    /**
     * Runs a runnable on the GUI thread as soon as no window owned by the splash window is showing.
     *
     * @param runnable the runnable to run on the GUI thread.
     */
    private static void runWhenFrameShowing(final Runnable runnable) {
        Utils.waitForSwingThread();
        // Set on the event thread once the runnable has actually run, which ends the loop.
        final AtomicBoolean ab = new AtomicBoolean(false);
        // Retry on the event thread until none of the splash window's owned windows is showing.
        while (!ab.get()) {
            // The check and the run happen in one event-thread task, so no owned window can appear
            // between them. When a window is showing, the calling thread sleeps 50 ms and tries
            // again. splashWindow must be non-null, so this is used only on the GUI path.
            ThreadUtilities.invokeNowOrWait(() -> {
                boolean hasShowingOwnedWindow = hasShowingOwnedWindow(splashWindow);
                if (!hasShowingOwnedWindow) {
                    runnable.run();
                    ab.set(true);
                }
            });

            if (!ab.get()) {
                ThreadUtilities.sleep(50);
            }
        }
    }

    /**
     * Looks only at windows directly owned by the frame, not at windows those own. An empty owned
     * list yields false.
     */
    private static boolean hasShowingOwnedWindow(final JFrame frame) {
        for (final Window window : frame.getOwnedWindows()) {
            if (window.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static void runStartup(String[] args) {
        // Swing thread checking is on by default for non-release builds, and
        // "-dontCheckSwingErrors" turns it off.
        boolean verifySwingThreadErrors = !ApplicationInfo.isRelease();
        for (String arg : args) {
            if (arg.equals(DISTRIBUTION_VERSION_ARG)) {
            }
            if (arg.equals("-dontCheckSwingErrors")) {
                verifySwingThreadErrors = false;
            }
            // split with limit 2 keeps any further '=' in the path. The substring then drops the
            // first and last characters, so "-macosNamedPipe=\"/tmp/p\"" yields /tmp/p; the value
            // needs at least two characters.
            if (arg.startsWith("-macosNamedPipe=")) {
                String pipeName = arg.split("=", 2)[1];
                //strip '"' from beginning and end
                File pipeFile = new File(pipeName.substring(1, pipeName.length() - 1));
                MacLauncherBridge.setPipeFile(pipeFile);
            }
            // A missing pipe file is printed and the listener skipped. The listener is a daemon
            // thread, so it never keeps the JVM alive on its own.
            if (arg.startsWith("-linuxNamedPipe=")) {
                String pipeName = arg.split("=", 2)[1];
                //chop quotes
                File pipeFile = new File(pipeName.substring(1, pipeName.length() - 1));
                LinuxPipeListener client = null;
                try {
                    client = new LinuxPipeListener(pipeFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (client != null) {
                    client.setDaemon(true);
                    client.start();
                }
            }

            // Unlike the other pipe arguments, the Windows pipe name is used without stripping its
            // first and last characters. Connection or mode failures are printed and startup
            // continues without the listener.
            if (arg.startsWith("-windowsNamedPipe=")) {
                String pipeName = arg.split("=", 2)[1];
                try {
                    WindowsPipeListener client = new WindowsPipeListener(pipeName);
                    client.setDaemon(true);
                    client.start();
                } catch (WindowsPipeClient.CouldNotConnectToPipeException e) {
                    e.printStackTrace();
                } catch (WindowsPipeClient.CouldNotSwitchModesException e) {
                    e.printStackTrace();
                }
            }
        }
        // Installed after the argument loop, so a pipe file from "-macosNamedPipe=" is already set
        // when the bridge starts.
        if (SystemUtilities.isMac()) {
            MacLauncherBridge.install();
        }

        Log.debug("java.library.path=" + System.getProperty("java.library.path"));
        if (verifySwingThreadErrors) {
            Utils.installSwingThreadChecker();
        }

        System.setProperty("sun.java2d.print.shapetext", "true");

        System.setProperty("apple.awt.showGrowBox", "true");
        System.setProperty("apple.awt.antialiasing", "on");
        System.setProperty("apple.awt.textantialiasing", "on");

        // Favour rendering speed on Mac
        System.setProperty("apple.awt.rendering", "VALUE_RENDER_SPEED");

        // Load and apply the auto config options, running the auto config file if it is selected
        AutoConfigOptions optionSet = AutoConfigManager.loadOptions();
        // The mode is compared with an exact literal. Options are applied in every mode, and the
        // auto config script runs only in that mode, after the options are in place.
        boolean executeScript = optionSet.getMode().equals("Use auto config file");
        AutoConfigManager.applyOptions(optionSet, null);

        if (executeScript) {
            AutoConfigManager.runAutoConfig(optionSet);
        }

        // Setup runs before arguments are processed, so file imports, URL handling and plugin
        // loading from arguments all see a configured application.
        ApplicationSetup.run();
        processArguments(args);

        Log.debug("build date =" + ApplicationInfo.getBuildDate());

        final String hookName = "ISeekMainUsageTrackingLogShutdownHook";
        Runtime.getRuntime().addShutdownHook(new Thread(hookName) {
            public void run() {
            }
        });

        // GUI path: the constructor performs the whole window startup on this thread before the
        // duration is measured.
        if (!Geneious.isHeadless()) {
            new ISeekMain();
            final long time = System.currentTimeMillis() - startTimeMillis;
            Log.infoFormatted("Initialization Complete. Took %,d milliseconds to initialize Geneious %s with data location=%s",
                    new Object[]{time, Geneious.getVersion(), UserDataLocation.getDirectory()});

            LOG.info("geneiousStartupDuration=" + time);

            // The first delete removes the marker created earlier, which may sit in a data
            // directory that was changed during startup. The path is then rebuilt from the current
            // directory and that file deleted too. When the last start had failed and no new
            // marker was created, this is what clears the old one.
            startupMarkerFile.delete();
            startupMarkerFile = new File(UserDataLocation.getDirectory(), startedUpFileName);
            startupMarkerFile.delete();
        } else {
            // When server classes are on the classpath the server license is set here. Otherwise
            // the license thread started by startGeneious, which runs only when no server is
            // present, is awaited.
            if (isServerPresent()) {
                LicenseImplementationSetter.setImplementation(new GeneiousServerLicenseImplementation());
            } else {
                waitForLicense();
            }

            PluginManager.initializePlugins();

            HeadlessInitializer.initialize();
            if (!PrivateApiUtilities.isRunningFromServlet()) {
                // Not installed when running from a servlet. The hook flags the shutdown, then
                // calls shutdown2 without shutting down plugins and without throwing if the lock
                // can't be released.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    public void run() {
                        requestShutdown();
                        try {
                            shutdown2(false, false);
                        } catch (IOException e) {
                            throw new IllegalStateException("Should not have thrown IOException because we passed in false for throwExceptionIfCantReleaseLock", e);
                        }
                    }
                });
            }

            // Arguments in the legacy form go to the legacy runner; all others go to the current
            // command-line runner.
            if (LegacyCli.isLegacyCommandLine(args)) {
                CommandLineRunner.runLegacy(args);
            } else {
                CommandLineRunner.run(args);
            }

            // Tests and servlets keep the JVM alive after the command finishes; a plain headless
            // run exits with status 0.
            if (!TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromServlet()) {
                System.exit(0);
            }
        }
    }

    /**
     * Called from startGeneious before any window is created, so the xrender property is in place
     * before Java2D starts up.
     */
    static void configureLinuxRendering() {
        // turn off XRender on Linux GUI sessions running Java older than 9
        final boolean javaVersionMissingXrenderFix =
                SystemUtilities.isLinux() && !Geneious.isHeadless() && !SystemUtilities.isJava9OrLater();
        if (javaVersionMissingXrenderFix) {
            System.setProperty("sun.java2d.xrender", "false");
        }
    }

    /**
     * Only Linux gets the wrapper. All select and connectFailed calls to the previous default
     * selector are serialized on one lock.
     */
    static void installProxySelector() {

        if (!SystemUtilities.isLinux()) {
            return;
        }
        // Serialize access to the default proxy selector
        ProxySelector.setDefault(new ProxySelector() {

            // Evaluated when the anonymous selector is constructed, before setDefault replaces the
            // default, so the wrapper delegates to the previous selector rather than to itself.
            final ProxySelector defaultSelector = ProxySelector.getDefault();
            final Object lock = new Object();

            @Override
            public List<Proxy> select(URI uri) {
                synchronized (lock) {
                    return defaultSelector.select(uri);
                }
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                synchronized (lock) {
                    defaultSelector.connectFailed(uri, sa, ioe);
                }
            }
        });

    }

    /**
     * The first action prints the Path environment variable; the second prints DYLD_LIBRARY_PATH.
     * Each exits with status 0 before any startup work, and an unknown action is ignored.
     */
    private static void handleAction(String action) {
        if (action.equals(PRINT_USER_HOME_AND_EXIT_ACTION)) {
            System.out.println("Path=" + System.getenv("Path"));
            System.exit(0);
        } else if (action.equals(PRINT_DYLD_LIBRARY_PATH_AND_EXIT_ACTION)) {
            System.out.println("DYLD_LIBRARY_PATH=" + System.getenv("DYLD_LIBRARY_PATH"));
            System.exit(0);
        }
    }

    /**
     * Class.forName loads and initializes the class when it is found. Any ClassNotFoundException
     * means a plain client and yields false.
     */
    private static boolean isServerPresent() {
        try {
            Class.forName("com.nordedex.geneiousserver.GeneiousServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * An argument naming an existing file is imported even if it also matches one of the prefixes,
     * because that test comes first. Plugin folders load during the loop, while files and then
     * URLs are handled after it. Arguments matching nothing, such as "-dontCheckSwingErrors", are
     * ignored here.
     */
    private static void processArguments(String[] args) {

        String extraPluginsKey = "extraPlugins=";
        List<File> dragAndDropFiles = new ArrayList<File>();
        List<String> geneiousUrls = new ArrayList<String>();
        for (String arg : args) {
            File maybeFile = new File(arg);
            if (maybeFile.exists()) {
                dragAndDropFiles.add(maybeFile);
            } else if (arg.startsWith(extraPluginsKey)) {
                String extraPluginsPathsString = arg.substring(extraPluginsKey.length());
                // For example, "extraPlugins=/p/a;/p/b" becomes the array ["/p/a", "/p/b"].
                extraPluginPaths = extraPluginsPathsString.split(";");
            } else if (arg.startsWith(LOAD_PLUGINS_FROM_PREFIX)) {
                File pluginsFolder = new File(arg.substring(LOAD_PLUGINS_FROM_PREFIX.length()));
                if (pluginsFolder.exists()) {
                    LoadPlugins.loadFrom(pluginsFolder);
                } else {
                    System.out.println("Invalid path for " + LOAD_PLUGINS_FROM_PREFIX + ": " + pluginsFolder.getAbsolutePath() + " does not exist");
                }
            } else if (arg.startsWith("geneious://")) {
                geneiousUrls.add(arg);
            }
        }
        for (File file : dragAndDropFiles) {
            FileImporterManager.importFile(file);
        }
        for (String url : geneiousUrls) {
            GeneiousUrlHandler.handle(url);
        }
    }


    private static void fixWindowsTempDir() {
        // keep only the part of java.io.tmpdir before the first ';'
        if (SystemUtilities.isWindows()) {
            String previous = System.getProperty("java.io.tmpdir");
            int index;
            // A ';' at index 0 is not trimmed, because the index must be above zero. For example,
            // "C:\Temp;D:\x" becomes "C:\Temp".
            if ((index = previous.indexOf(';')) > 0) {
                System.setProperty("java.io.tmpdir", previous.substring(0, index));
            }
        }
    }

    /**
     * Starts Geneious.
     *
     * @param args command-line arguments
     */
    @SuppressWarnings("AccessStaticViaInstance")
    public static void main(final String[] args) {
        // Headless state is fixed from the arguments before any code asks whether the application
        // is headless. The uncaught exception handler is installed both as the thread default and
        // under the AWT property name.
        TestGeneious.setNotRunningTest();
        HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(args);
        Thread.setDefaultUncaughtExceptionHandler(new GeneiousUncaughtExceptionHandler());
        System.setProperty("sun.awt.exception.handler", GeneiousUncaughtExceptionHandler.class.getName());

        boolean cleanStandardOut = true;
        for (String arg : args) {
            // The argument must split on ':' into exactly two parts, so an action containing ':'
            // is ignored. A matched action exits, so later arguments aren't examined.
            if (arg.startsWith("-doThisAction:")) {
                String[] parts = arg.split(":");
                if (parts.length == 2) {
                    handleAction(parts[1]);
                }
            }
            if (arg.equals("-dontCleanStandardOut")) {
                cleanStandardOut = false;
            }
        }
        // The filters are skipped when "-dontCleanStandardOut" is given.
        if (cleanStandardOut) {
            // Suppress output written directly to standard out by these libraries
            OutputFilter.suppressPackage("org.jmol.");
            OutputFilter.suppressClass("java.awt.datatransfer.SystemFlavorMap");
            OutputFilter.suppressClass("org.biojava.bio.program.scf");

        }

        startGeneious(args);
    }

    @SuppressWarnings("AccessStaticViaInstance")
    public static void startGeneious(final String[] args) {
        if (Geneious.isHeadless()) {
            // maxMemory is in bytes, so dividing twice by 1024 gives MiB; for example, 4294967296
            // bytes prints as 4096 MiB.
            System.out.println(ApplicationInfo.getApplicationTitle() + " started with " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MiB of memory");
        }
        TestGeneious.setRunningApplication();
        configureLinuxRendering();
        installProxySelector();

        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");


        // disable Direct3D unless it has been configured explicitly
        if (System.getProperty("sun.java2d.d3d") == null) {
            System.setProperty("sun.java2d.d3d", "false");
        }

        // The factory property is set before any Preferences lookup in startup, such as the memory
        // preferences read below, so those lookups use the file-backed factory.
        System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());

        fixWindowsTempDir();


        if (Geneious.isClient()) {
            // Without an explicit default look and feel, every non-Linux platform and GNOME
            // desktops use the native look and feel. Other Linux sessions, including those where
            // sun.desktop is unset, get Metal.
            boolean lookAndFeelNotSet = System.getProperty("swing.defaultlaf") == null;
            if (lookAndFeelNotSet) {
                String desktop = System.getProperty("sun.desktop");
                if (!SystemUtilities.isLinux() || (desktop != null && desktop.equals("gnome"))) {
                    GuiUtils.setNativeLookAndFeel();
                } else {
                    GuiUtils.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel", false);
                }
            } else {
                GuiUtils.applyConfiguredLookAndFeel();
            }
        }

        if (GeneiousUtilities.checkStartupRequirements()) {
            GeneiousUtilities.checkStartupRequirements();
        }

        EarlyInitializer.initialize();

        // Runs only for release GUI clients. A managed, stored setting is compared with the
        // current maximum; if reading the current value fails, maxMemory stays -1, so any positive
        // target counts as a change. For example, stored "8000" against a current 4000 triggers a
        // change and relaunch, while 4000 against 4000 does nothing. On Mac with no configured
        // value, the recommended amount is used instead.
        if (!Geneious.isHeadless() && Geneious.isClient() && ApplicationInfo.isRelease()) {
            int memoryToSet = -1;
            int maxMemory = -1;
            String memorySetting = MaxMemoryChanger.getPreferences().get(MaxMemoryChanger.MAX_MEMORY_KEY, null);
            if (StartupSettings.isMaxMemoryManaged() && memorySetting != null) {
                // Integer.valueOf throws NumberFormatException if the stored text is not a whole
                // number.
                memoryToSet = Integer.valueOf(memorySetting);
                try {
                    maxMemory = MaxMemoryChanger.getCurrentMaxMemory();
                } catch (MaxMemoryChanger.MaxMemoryReadException e) {
                    Log.warn("Couldn't test max memory: " + e.getMessage());
                }
            } else if (isMemoryConfigMissing()) {
                memoryToSet = MemoryRecommendation.getRecommendedMaxMemory();
            }

            if (memoryToSet > 0 && memoryToSet != maxMemory) {
                if (MaxMemoryChanger.changeMaxMemory(memoryToSet) == null) {
                    // if change was successful
                    try {
                        // Flush the preference before restarting so the new setting is used.
                        MaxMemoryChanger.getPreferences().flush();
                        // The relaunched process starts with the new memory setting, and this one
                        // exits. If flushing fails, startup continues with the current memory.
                        GeneiousUtilities.relaunch();
                        System.exit(0);
                    } catch (BackingStoreException e) {
                        Log.info("Couldn't flush max memory preference, will use new memory setting after next restart: " + e.getMessage());
                    }
                }
            }
        }

        if (!Geneious.isHeadless()) {
            try {
                showSplash();
            } catch (RuntimeException e) {
                // Only a RuntimeException caused by HeadlessException exits with status 1 and a
                // hint; any other exception is rethrown.
                if (e.getCause() instanceof HeadlessException) {
                    System.err.println("Headless system detected, exiting. To see command line options, use --help.");
                    System.exit(1);
                } else {
                    throw e;
                }
            }
        }
        check64BitConfiguration();
        checkSystemClock();

        // The three checks short-circuit, so an unsupported 32-bit Linux stops before the install
        // directory and Java version are checked. Each check shows its own message, and the exit
        // code is 0.
        if (isUnsupported32BitLinux() || isInstallDirectoryDamaged() || checkJavaVersion()) {
            System.exit(0);
        }

        String dataLocationMessage = "If you store your data on an external drive make sure the drive is connected.";
        startupMarkerFile = new File(UserDataLocation.getDirectory(), startedUpFileName);
        // Existence is recorded before any lock attempt; a leftover marker means the previous
        // start never reached the point where runStartup deletes it.
        boolean startupMarkerExists = startupMarkerFile.exists();
        try {
            // A missing non-default location prompts only in GUI mode. Headless runs fall through
            // to the lock attempt.
            if (!UserDataLocation.isDefault() && !UserDataLocation.getDirectory().exists() && !Geneious.isHeadless()) {
                showInvalidDataLocation("The location where " + ApplicationInfo.getProductName() + " normally stores data (" + UserDataLocation.getDirectory() + ") is not there. " + dataLocationMessage);
            } else {
                if (!ApplicationInfo.isRelease()) {
                }
                // This branch never creates a new marker. The prompt takes the lock itself, and
                // the old marker is deleted after a successful GUI start.
                if (startupMarkerExists) {
                    promptForDataLocation("It looks like Geneious didn't finish starting up last time. Among other possibilities, this may indicate a problem with your database.\n\n" +
                            "Would you like to try temporarily switching to a new database? Your existing database will not be disturbed. You can switch back" +
                            " to your existing database later under Tools -> Preferences.", "Change Data Location?", "Select a new location or press OK to use existing location");
                } else {
                    // On success the GUI path creates the marker. alreadyLocked explains the
                    // problem and exits, upgradeDeclined exits silently, and any other result
                    // re-prompts for a location.
                    DataDirectoryLock.LockResult result = DataDirectoryLock.tryLock(false);
                    if (result == DataDirectoryLock.LockResult.success) {
                        if (!Geneious.isHeadless()) {
                            startupMarkerFile = new File(UserDataLocation.getDirectory(), startedUpFileName);
                            // A failure to create the marker throws IOException, which is handled
                            // below as an invalid data location.
                            startupMarkerFile.createNewFile();
                        }
                        preferences();
                    }

                    if (result == DataDirectoryLock.LockResult.alreadyLocked) {
                        String message = "<html>" +
                                "<b>Another copy of " + ApplicationInfo.getProductName() + " is already using your data.</b><br><br>" +
                                "A data location can only be used by one copy of " + ApplicationInfo.getProductName() + " at a time. " +
                                "Geneious may already be running on your computer or " +
                                "somebody else may be using the same data location if it is stored on a network drive.";

                        String explanation = "If you are sure " + ApplicationInfo.getProductName() + " is not already running then you may bypass this by " +
                                "deleting the following file: " + DataDirectoryLock.getLockFile().getAbsolutePath() +
                                ".\n\nThis problem can occur if " + ApplicationInfo.getProductName() + " encounters a serious system error.";

                        if (!Geneious.isHeadless()) {
                            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Quit"}, "Data Location Already In Use", null, Dialogs.DialogIcon.INFORMATION);
                            options.setMoreOptionsButtonText("Details", "Hide Details");
                            Dialogs.showMoreOptionsDialog(options, message, explanation);
                        } else {
                            Log.warn("Data directory locked.  Geneious" + (Geneious.isServer() ? " Server " : "") + " may still be running or may not have been shutdown correctly. " + explanation);
                        }
                        // The dialog offers only Quit, so the process exits whatever the user
                        // does.
                        System.exit(0);
                    } else if (result == DataDirectoryLock.LockResult.upgradeDeclined) {
                        System.exit(0);
                    } else if (result != DataDirectoryLock.LockResult.success) {
                        showInvalidDataLocation("There is a problem accessing the location where you normally store your data at " + UserDataLocation.getDirectory() + "\n\n" + result.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            // Only the text inside the exception message's first pair of parentheses is shown, as
            // produced by extractParenthesizedCause.
            showInvalidDataLocation("The location where " + ApplicationInfo.getProductName() + " normally stores data (" + UserDataLocation.getDirectory() + ") has become invalid. " + extractParenthesizedCause(e) + ". " + dataLocationMessage);
        }

        // Runs only after the data location has been settled by the lock or the prompts above.
        clearTemporaryFiles();

        if (!Geneious.isHeadless()) {
            // GUI only; the disableHangChecking property can also turn it off.
            startHangChecking();
        }

        FilePreferencesFactory.startFlushingTimer();

        // Releases the lock taken above and exits before any window or license work.
        if (StartupSettings.isUnlockAndExitRequested()) {
            DataDirectoryLock.unlock();
            System.exit(0);
        }

        showPlatformNotices();

        StartupSettings.start();
        Diagnostics.start();

        // The license loads in parallel with runStartup. When server classes are present, the
        // headless path in runStartup sets the server license instead.
        if (!isServerPresent()) {
            startLicenseInitialization();
        }

        Runnable runnable = new Runnable() {
            public void run() {
                runStartup(args);
            }
        };

        // Watches the shutdown thread, the startup thread and the exit thread by name.
        TalkbackThreadMonitor.setWatchedThreadNames(Arrays.asList("shutdown geneious", STARTUP_THREAD_NAME, "Do exit"));
        Thread startupThread = new Thread(runnable, STARTUP_THREAD_NAME);
        startupThread.setPriority(Thread.NORM_PRIORITY);
        // main returns after this, and all further startup happens on the startup thread.
        startupThread.start();
    }

    private static void startLicenseInitialization() {
        new Thread("startInitialization") {
            @Override
            public void run() {
                loadLicense();
            }
        }.start();
    }

    /**
     * The duration is stored before licenseLoaded is set, so waitForLicense can report it. The
     * original-license check runs on a further thread so it doesn't delay the flag.
     */
    private static void loadLicense() {
        long start = Log.startTimer();
        LicenseImplementationSetter.setImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
        licenseLoadDurationMs = Log.logElapsed(start, 10 * 1000, "loading license.");
        licenseLoaded.set(true);

        if (!Geneious.isHeadless()) {
            new Thread("startInitialization.Delayed") {
                @Override
                public void run() {
                    GeneiousLicenseImplementation.checkForOriginalLicenseClass();
                }
            }.start();
        }
    }

    /**
     * Polls every 20 ms with no timeout. The wait is logged only when it exceeds 500; for example,
     * a license taking 1200 that started 300 earlier makes the caller wait about 900, which is
     * logged.
     */
    private static void waitForLicense() {
        long start = Log.startTimer();
        while (!licenseLoaded.get()) {
            ThreadUtilities.sleep(20);
        }
        long duration = Log.logElapsed(start, 10 * 1000, "waitForLicenseInitializationToComplete");
        if (duration > 500) {
            Log.info("Took " + StringUtilities.commaFormat(licenseLoadDurationMs) + " milliseconds to initialization license. Waited for " + StringUtilities.commaFormat(duration) + " milliseconds of that");
        }
    }

    /**
     * Only Mac can report a missing setting: true when neither the user configuration nor the VM
     * option holds a maximum memory value. A malformed option also gives true so a new value gets
     * written, while a malformed file or an I/O failure gives false.
     */
    private static boolean isMemoryConfigMissing() {
        if (!SystemUtilities.isMac()) {
            return false;
        }
        try {
            return VmOptionsConfigLocation.USER.readMaxMemorySetting() == null && VmOptionsUtils.readOption(VmOptionsUtils.MAX_MEMORY_OPTION) == null;
        } catch (VmOptionsUtils.VmOptionWasMalformedException e) {
            Log.info("Memory setting in plist was malformed.  Attempting to set new value.");
            return true;
        } catch (VmOptionsFileWasMalformedException | IOException e) {
            Log.warn("Unable to read memory setting, ignoring");
            Log.warn(StringUtilities.formatStackTrace(e));
            return false;
        }
    }

    /**
     * Shows the dialog and returns true so startGeneious exits; other platforms and 64-bit Linux
     * VMs return false.
     */
    private static boolean isUnsupported32BitLinux() {
        if (SystemUtilities.isLinux() && !SystemUtilities.is64BitVM()) {
            Dialogs.showMessageDialog("You appear to be running 32 bit Java. Please use the 64 bit installer.", "Unsupported Operating System");
            return true;
        }
        return false;
    }

    /**
     * The clock must read stuck three times: immediately, after 100 ms, and after a further 1000
     * ms. Only then is an incident reported and the user asked; cancelling exits with -1.
     */
    private static void checkSystemClock() {
        if (isClockStuck()) {
            //Check again.  It could be in the process of fixing itself
            ThreadUtilities.sleep(100);
            if (isClockStuck()) {
                ThreadUtilities.sleep(1000);
                if (isClockStuck()) {
                    TalkbackIncidentFactory.reportIncident("ClockStuckOnTheHour");
                    Date date = new Date(System.currentTimeMillis());
                    if (!Dialogs.showContinueCancelDialog("<html>It appears your system clock isn't working properly. It seems to be stuck at " + date.toString() + ".<br><br>" +
                            "Geneious is unlikely to function correctly and will probably crash if you continue.", "Clock not working", null, Dialogs.DialogIcon.ERROR)) {
                        System.exit(-1);
                    }
                }
            }
        }
    }

    /**
     * True only when the time is exactly on the hour or half hour with zero seconds and
     * milliseconds, such as 14:30:00.000. A working clock shows this for at most one millisecond,
     * which the later re-checks rule out.
     */
    private static boolean isClockStuck() {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        return (cal.get(Calendar.MINUTE) == 0 || cal.get(Calendar.MINUTE) == 30) && cal.get(Calendar.SECOND) == 0 && cal.get(Calendar.MILLISECOND) == 0;
    }

    /**
     * Only 64-bit VMs are checked. A warning is raised when the exact argument
     * -XX:+UseConcMarkSweepGC is missing, or when the permgen size is nonzero and at most
     * 250,000,000; a size of 0 skips the size test. So CMS present with size 0 passes, while CMS
     * absent always warns.
     */
    private static void check64BitConfiguration() {
        if (!SystemUtilities.is64BitVM()) {
            return;
        }

        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        boolean foundConcMarkSweep = false;
        for (String arg : args) {
            if (("-XX:+UseConcMarkSweepGC").equals(arg)) {
                foundConcMarkSweep = true;
            }
        }
        long permgenSize = MemoryUtilities.getPermGenSize();
        if (!foundConcMarkSweep || (permgenSize != 0 && permgenSize <= 250 * 1000 * 1000)) {
            String msg = "<html>This installation of Geneious isn't correctly configured for 64 bit systems. This could happen " +
                    "if you installed 64 bit Geneious to the same folder as 32 bit Geneious was previously installed to. Please " +
                    "quit and reinstall Geneious to a new location.<br><br>If you continue, Geneious may not function correctly.";
            if (!ApplicationInfo.isRelease()) {
                msg += "<br><br>Dev Note: 64 bit VMs need -XX:+UseConcMarkSweepGC and at least 256MB permgen space (-XX:MaxPermSize=256M)" +
                        " or free memory tests don't work leading to out of memory errors.";
            }
            msg += "</html>";
            // In GUI mode Quit is the default button, and any answer other than Continue,
            // including closing the dialog, exits with -1. The incident is reported only when the
            // user continues. Tests and headless runs get the size appended and an exception on
            // Java 6 or later.
            if (!TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
                final String quit = "Quit";
                String[] buttons = new String[]{"Continue", quit};
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttons, "Incorrectly configured for 64 bit system", null, Dialogs.DialogIcon.WARNING);
                options.setDefaultButton(buttons[1]);
                Object choice = Dialogs.showDialog(options, msg);
                if (!buttons[0].equals(choice)) {
                    System.exit(-1);
                }
                TalkbackIncidentFactory.reportIncident("Incorrect64BitVmOptions");
            } else {
                msg += " permgen size=" + permgenSize;
                if (SystemUtilities.isJava6OrLater()) {
                    throw new IllegalStateException(msg);
                } else {
                    Log.warn(msg);
                }
            }
        }
    }


    /**
     * Returns true after this Geneious has been requested to shutdown.
     *
     * @return true if shutdown has been requested.
     */
    public static boolean isShutdownRequested() {
        return shutdownRequested.get();
    }

    /**
     * Marks this instance of Geneious as requested to shutdown.
     */
    public static void requestShutdown() {
        shutdownRequested.set(true);
    }

    /**
     * Operations, background tasks, agents, note types, executors, services and resources stop
     * first. Plugins stop only when exiting, then documents and preferences. The data directory
     * lock is released last, so it is held until every other subsystem has shut down. With
     * throwExceptionIfCantReleaseLock false, a release failure does not throw.
     */
    public static void shutdown2(boolean isExiting, boolean throwExceptionIfCantReleaseLock) throws IOException {

        OperationsManager.shutdown();
        BackgroundTasks.shutdown();
        AgentManager.stopAll();
        NoteTypeStorage.getNoteTypeStorage().shutdown();
        ExecutorRegistry.getInstance().shutdown();
        ServiceManager.shutdownServices();
        ResourceCleanup.shutdown();

        if (isExiting) {
            PluginManager.shutdownPlugins();
        }

        DocumentStore.shutdown();

        FilePreferencesFactory.shutdown();

        DataDirectoryLock.release(throwExceptionIfCantReleaseLock);
    }

    /**
     * Shows an error and returns true if the install directory is damaged.
     */
    static private boolean isInstallDirectoryDamaged() {
        // new File(".").getAbsoluteFile().getParent() names the working directory; for example,
        // "/opt/app/." gives "/opt/app".
        if (PluginManager.isInstallDirectoryDamaged()) {

            Dialogs.showMessageDialog("<html><b>Geneious must be re-installed into an empty directory</b><br/><br/>The Geneious install directory is damaged:<br><br/><tt>" +
                    new File(".").getAbsoluteFile().getParent() + "</tt>" +
                    "<br><br/>This can be caused by a failure when uninstalling or upgrading an older version of Geneious in that directory." +
                    "<br><br/>Delete the install directory or use a new directory to re-install.</html>",
                    "Install directory problem", null, Dialogs.DialogIcon.ERROR);
            return true;
        }
        return false;
    }

    /**
     * Returns the text between the first '(' and the next ')'. For example, "/data/x (Permission
     * denied)" gives "Permission denied"; a message without such a pair is returned whole, wrapped
     * in parentheses.
     */
    private static String extractParenthesizedCause(IOException e) {
        String eMessage = e.getMessage();
        int openBracketIndex = eMessage.indexOf("(");
        int closeBracketIndex = eMessage.indexOf(")", openBracketIndex);
        if (openBracketIndex == -1 || closeBracketIndex == -1) {
            return "(" + eMessage + ")";
        }
        return eMessage.substring(openBracketIndex + 1, closeBracketIndex);
    }

    /**
     * Headless runs log the reason and exit with 1. In GUI mode, OK keeps the current location and
     * Select Location switches to a chosen directory. Quit, closing the dialog or cancelling the
     * chooser leaves null, which exits with 0. A chosen location is saved and locked; any failure
     * re-prompts through showInvalidDataLocation, recursing until a lock succeeds or the user
     * quits.
     */
    private static void promptForDataLocation(String reason, String title, String okTooltipText) {
        if (Geneious.isHeadless()) {
            Log.warn(reason + " You can specify a different data location by setting the system property dataLocation"
                    + (Geneious.isServer() ? " in your application server" : "."));
            System.exit(1);
        }

        // Carries the user's choice out of the event-thread runnable.
        final AtomicReference<File> newLocationRef = new AtomicReference<File>(null);
        AtomicBoolean isMigrationRequired = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                // OK keeps the current location, selecting a folder switches to it, quitting leaves no location
                String ok = "OK";
                String select = "Select Location...";
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{ok, select, "Quit"}, title, null, Dialogs.DialogIcon.WARNING);
                Object choice = Dialogs.showDialog(options, reason);
                if (ok.equals(choice)) {
                    newLocationRef.set(UserDataLocation.getDirectory());
                } else if (select.equals(choice)) {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        newLocationRef.set(chooser.getSelectedFile());
                    }
                }
            }
        });

        File newLocation = newLocationRef.get();
        Log.info("newDataLocation=" + newLocation);
        if (newLocation == null) {
            System.exit(0);
        }

        UserDataLocation.setDirectory(newLocation);

        String errorMessage = "That data location does not appear valid. Please try a different location";
        try {
            if (!isMigrationRequired.get()) {
                UserDataLocation.saveSetting();
            }
            // Locks the newly set location; success is the only way this method returns normally.
            DataDirectoryLock.LockResult lockResult = DataDirectoryLock.tryLock(false);
            if (lockResult == DataDirectoryLock.LockResult.success) {
                return;
            } else {
                errorMessage += ":\n\n" + lockResult.getMessage();
            }
        } catch (BackingStoreException e1) {
            errorMessage += ":\n\n" + e1.getMessage();
        }
        showInvalidDataLocation(errorMessage);
    }

    /**
     * Reuses the data location prompt with a fixed title, so OK retries the same location.
     */
    private static void showInvalidDataLocation(String reason) {
        promptForDataLocation(reason, "Invalid Data Location", "Please select a new location or press OK to retry");
    }

    /**
     * On Mac at most one notice appears: old OS versions on a 64-bit OS get one, and a 32-bit OS
     * gets the other. On Linux the message is built from zero, one or two parts and shown only
     * when non-empty; each notice has its own don't-show-again key.
     */
    private static void showPlatformNotices() {
        if (SystemUtilities.isMac()) {
            if (GuiUtils.isOldMacOsVersion() && SystemUtilities.is64BitOS()) {
                StringBuilder builder = new StringBuilder()
                        .append("<b>This computer will not be able to run Geneious R10 onwards unless your Mac OS is upgraded.</b>\n\n")
                        .append("Geneious is being updated to work with latest version of Java because Apple no longer supports legacy Java 6. Unfortunately this is not available for Mac OS X older than 10.8.\n\n")
                        .append("Geneious R9 will continue to work on this computer. When you decide to upgrade to R10, you will also need to upgrade your Mac OS.");
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"}, "Notice for Future Upgrades", null, Dialogs.DialogIcon.WARNING), builder.toString(), "_unsupported64bitSnowLeopard", "Don't show again");
            } else if (!SystemUtilities.is64BitOS()) {
                StringBuilder builder = new StringBuilder()
                        .append("<b>This computer will not be able to run Geneious R10 onwards.</b>\n\n")
                        .append("Geneious is being updated to work with latest version of Java because Apple is no longer supporting legacy Java 6. Unfortunately your computer is not able to run the latest Java because it has a 32-bit processor.\n\n")
                        .append("Geneious R9 will continue to work on this computer. When you decide to upgrade to R10, you will need to use a Mac with a 64-bit processor and Mac OS X 10.8 or above.");
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"}, "Notice for Future Upgrades", null, Dialogs.DialogIcon.WARNING), builder.toString(), "_unsupported32bitMacOs", "Don't show again");
            }
        } else if (SystemUtilities.isLinux()) {
            StringBuilder builder = new StringBuilder("");

            if (!SystemUtilities.is64BitOS()) {
                builder.append("<b>Geneious R9 is the last major version to run on 32-bit Linux</b><br><br>")
                        .append("You can continue to upgrade Geneious to versions in the form 9.x.y.<br> Future upgrade to Geneious R10 on Linux will require a 64-bit OS.<br><br>");
            }

            if (!PrivateApiUtilities.isLinuxDistroSupported()) {
                builder.append("<b>Your operating system is not officially supported by Geneious.</b><br><br>We only test and support the following Linux systems:")
                        .append("<br><br>\u2022 CentOS 6 or newer<br>")
                        .append("\u2022 Red Hat Enterprise Linux 6 or newer<br>")
                        .append("\u2022 Ubuntu Desktop 14.04 LTS or newer<br><br>")
                        .append("You can continue to use Geneious but we reserve the right to refuse support if you encounter an issue that we cannot reproduce on one of these systems.");
                Log.warn("Using Geneious on unsupported Linux distro");
            }

            if (builder.length() > 0) {
                String message = "<html>" + builder.append("</html>").toString();
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.CONTINUE}, "Unsupported Operating System", null, Dialogs.DialogIcon.WARNING), message, "unsupportedLinuxDistro2", "Don't show again");
            }
        }
    }

    /**
     * Clear any temporary files at startup that may have been created during the last session.
     */
    private static void clearTemporaryFiles() {
        clearTempDirectory(new ProgressListener() {

            // Starts one second ahead so progress early in the deletion isn't reported.
            private long lastReportMillis = SystemUtilities.milliTime() + 1000;

            protected void _setProgress(double fractionProgress) {
                long currentTimeMillis = SystemUtilities.currentTimeMillis();
                // Zero progress is ignored, and each later update needs more than 100 ms since the
                // previous one. For example, a fraction of 0.42 shows "42%".
                if (fractionProgress > 0 && currentTimeMillis > lastReportMillis + 100) {
                    lastReportMillis = currentTimeMillis;
                    setStatus("Deleting temporary files (" + String.format("%1.0f%%", fractionProgress * 100) + ")...");
                }
            }

            protected void _setIndeterminateProgress() {
            }

            protected void _setMessage(String description) {

            }

            // Deletion of the temp folder is never cancelled.
            public boolean isCanceled() {
                return false;
            }
        });
        // Restores the normal startup text once deletion is done.
        setStatus("Starting " + ApplicationInfo.getApplicationTitle() + " ...");
    }

    /**
     * Deletes the temporary directory and creates it again empty.
     */
    public static void clearTempDirectory(ProgressListener progressListener) {
        // A failed delete is only logged. The loop judges success by exists(), not by mkdirs, so a
        // folder that survived the delete also counts. Each failure sleeps 100 ms, from the sixth
        // failure on it also requests garbage collection, and the eleventh failure throws without
        // sleeping.
        File temporaryDirectory = UserDataLocation.getTempDirectory();
        long startTime = Log.startTimer();
        final boolean tempFolderDidExisted = temporaryDirectory.exists();
        boolean deleteSuccess = FileUtilities.deleteDirectory(temporaryDirectory, progressListener);
        if (!deleteSuccess) {
            Log.warn("Failed to delete temp folder: " + temporaryDirectory + " parent.exists=" + temporaryDirectory.getParentFile().exists() + " folder.exists=" + temporaryDirectory.exists());
        }
        int tries = 0;
        while (true) {
            boolean mkdirsSuccess = temporaryDirectory.mkdirs();
            if (temporaryDirectory.exists()) {
                break;
            } else {
                tries++;
                Log.warn("Failed to create temp folder '" + temporaryDirectory + "' after " + tries + " attempts. Sleeping and trying again...");
                if (tries > 10) {
                    throw new IllegalStateException("Can't create temp folder: '" + temporaryDirectory + "'. deletedSuccessfully=" + deleteSuccess +
                            " mkdirsResult=" + mkdirsSuccess + " parent folder.exists=" + temporaryDirectory.getParentFile().exists() + " tempFolderExistedBeforeClear=" + tempFolderDidExisted);
                }
                ThreadUtilities.sleep(100);
                if (tries > 5) {
                    System.gc();
                }
            }
        }
        Log.logElapsed(startTime, 50, "clear temp folder " + temporaryDirectory);
        Log.fine("Finished clearing temp folder :" + temporaryDirectory);
    }

    /**
     * In a servlet the exception is logged at SEVERE level and nothing exits. Headless runs print
     * it to standard out and exit with 1. In GUI mode the process exits after reporting only when
     * the frame hasn't finished initializing and the thread is "main" or the startup thread.
     */
    public static class GeneiousUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        public void uncaughtException(Thread t, Throwable throwable) {
            if (PrivateApiUtilities.isRunningFromServlet()) {
                java.util.logging.Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Uncaught exception occurred: " + throwable.getMessage(), throwable);
            } else if (Geneious.isHeadless()) {
                System.out.println("Uncaught exception occurred: " + throwable.getMessage());
                throwable.printStackTrace(System.out);
                System.exit(1);
            } else {
                Runnable exitRunnable = null;
                if (!ISeekFrame.IsFinishedInitializing() && ("main".equals(t.getName()) || STARTUP_THREAD_NAME.equals(t.getName()))) {
                    exitRunnable = new Runnable() {
                        public void run() {
                            System.exit(1);
                        }
                    };
                }

                ErrorUtilities.handleUncaughtException(t, throwable, exitRunnable);
            }
        }

        /**
         * Unlike uncaughtException, any thread's failure exits here while the frame hasn't
         * finished initializing.
         */
        public void handleException(Throwable throwable) {
            Runnable exitRunnable = null;
            if (!ISeekFrame.IsFinishedInitializing()) {
                exitRunnable = new Runnable() {
                    public void run() {
                        System.exit(1);
                    }
                };
            }
            ErrorUtilities.handleException(throwable, exitRunnable);
        }

    }

    private static void startHangChecking() {

        // Setting disableHangChecking to any value turns hang checking off; the listener forwards
        // detected hangs and recoveries to ErrorUtilities.
        if (System.getProperty("disableHangChecking", null) == null) {
            hangChecker = new HangChecker(60000, new HangChecker.Listener() {
                public void hangDetected(String message) {
                    ErrorUtilities.reportHang(message);
                }

                public void hangEnded() {
                    ErrorUtilities.hangRecovered();
                }
            });
            hangChecker.setEnabled(true);
        }
    }

    /**
     * Disables the checker, then waits for it to stop using a timeout of 30000.
     */
    public static void stopHangChecking() {
        if (hangChecker != null) {
            hangChecker.setEnabled(false);
            hangChecker.waitForStop(30000);
        }
    }

    /**
     * Major version of the minimum supported Java.
     */
    public static final int JAVA_MAJOR_VERSION = 8;
    /**
     * Minimum supported update number of that Java version.
     */
    public static final int JAVA_UPDATE_VERSION = 161;

    /**
     * Checks that the running Java is at least the minimum supported version.
     * Release builds ask the user to update Java; other builds warn and let the user continue.
     *
     * @return true if the user chose to quit.
     */
    private static boolean checkJavaVersion() {
        // The version string is read only for messages; JavaVersionParser does the comparison.
        String javaVersion = System.getProperty("java.version");
        if (JavaVersionParser.isOlderThan(JAVA_MAJOR_VERSION, JAVA_UPDATE_VERSION)) {
            // Release builds offer only Quit and return true when it is chosen; closing the dialog
            // returns false and startup continues. Other builds throw under tests, and elsewhere
            // exit with 1 when the user cancels.
            if (ApplicationInfo.isRelease()) {

                String errorMessage = "<html><b>" +
                        "You are using an outdated version of Java (" + javaVersion + ") that may contain serious bugs that can crash Geneious." +
                        "</b><br><br>";
                errorMessage += "You must update Java or install the version of Geneious that comes bundled with Java.<br><br>Minimum requirement: Java " + JAVA_MAJOR_VERSION + " Update " + JAVA_UPDATE_VERSION;
                errorMessage += "</html>";
                final String quit = "Quit";
                final String[] buttons = new String[]{quit};
                Object result = Dialogs.showDialog(new Dialogs.DialogOptions(buttons, "Please Update Java", null, Dialogs.DialogIcon.WARNING), errorMessage);
                return quit.equals(result);
            } else {
                String errorMessage = "You should be running Geneious with Java " + JAVA_MAJOR_VERSION + " update " + JAVA_UPDATE_VERSION + " or later but you are using " + javaVersion + "";
                Log.warn(errorMessage);
                if (TestGeneious.isRunningTest()) {
                    throw new RuntimeException(errorMessage);
                } else if (!Dialogs.showContinueCancelDialog(errorMessage, "Update Java", null, Dialogs.DialogIcon.WARNING)) {
                    System.exit(1);
                }
            }
        }
        return false;
    }

    /**
     * Runs on the event thread from the constructor, on Windows only. If the current look and feel
     * fails the probe, the Windows one is tried. If that also fails, the user is told once through
     * a don't-show-again key and Metal is applied, with a warning logged if even Metal fails.
     */
    private void applyWindowsLookAndFeel() {
        if (Utils.getPlatform() != Utils.Platform.Windows) {
            return;
        }
        if (!isLookAndFeelSupported()) {
            GuiUtils.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel", false);

            if (!isLookAndFeelSupported()) {
                String osName = System.getProperty("os.name");
                String javaVersion = System.getProperty("java.version");

                if (osName.contains("Vista") && !javaVersion.startsWith("1.5")) {
                    Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning", "Unfortunately your system has Java " + javaVersion + " installed. " +
                            "This version of Java has a bug meaning " + ApplicationInfo.getProductName() + " is unable to use the standard Windows appearance scheme. " +
                            ApplicationInfo.getProductName() + " will now switch to a non-standard appearence theme to avoid this error. This will have no impact on the function of " + ApplicationInfo.getProductName() + " - " +
                            "it will only cause it to look slightly ugly.<br><br>" +
                            "To avoid this problem you can either upgrade the version of Java you have installed, or install " +
                            "the version of " + ApplicationInfo.getProductName() + " from our website that comes bundled with a version of Java that does not have this problem.", "Unsupported " + osName + " Style");
                } else {
                    Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning", "Unfortunately " + ApplicationInfo.getProductName() + " does not support your current " + osName + " Apperance settings.\n" +
                            "The default \"" + osName + "\" scheme is recommend for use with " + ApplicationInfo.getProductName() + ".\n" +
                            "If you wish to change these settings you should right-click on your desktop, select \"Properties\", select the \"Appearance\" tab and change the \"Windows and buttons\" setting.\n\n" +
                            ApplicationInfo.getProductName() + " will now switch to a non-standard theme to avoid this error. This will have no impact on the function of " + ApplicationInfo.getProductName() + " - it will only cause it to look slightly ugly.", "Unsupported " + osName + " Style");
                }

                GuiUtils.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel", false);
                if (!isLookAndFeelSupported()) {
                    Log.warn("Theme still unsupported!");
                }
            }
        }
    }

    /**
     * Probes the look and feel by rendering a table header cell for a new table. A
     * NullPointerException marks it as unusable; any other exception propagates.
     */
    private static boolean isLookAndFeelSupported() {
        try {
            JTable table = new JTable();
            new JTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, "", false, false, 0, 0);
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }
}
