/*
 * Starts the desktop client in two stages. startGeneiousApplication runs on the caller's thread:
 * it sets system properties and the look and feel, then locks the user data directory, prompting
 * for a new location or exiting when that fails. It then clears the temp folder, checks earlier
 * runs of other versions, and hands off to main2 on a new thread. main2 reads command-line flags,
 * applies the general preferences and opens any files named in the arguments; in client mode it
 * then builds the window through the constructor, which blocks until startup is complete. The
 * static splash window is shared by the constructor, fireStatusChange and isSplashVisible, and
 * shutdownGeneiousApplication releases the same resources in a fixed order.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.InMemoryDocuments;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.standard.agents.AgentStore;
import com.nordedex.iseek.standard.preferences.GeneralInfo;
import com.nordedex.iseek.standard.preferences.GeneralPreferences;
import com.nordedex.misc.VmMemorySettings;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.PerDocumentPreferences;
import com.nordedex.utilities.StandardOutFilter;
import com.nordedex.utilities.Utils;
import com.exe4j.Controller;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import jebl.util.ProgressListener;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.util.SimpleListener;

/**
 * Entry point for the ISeek client app.
 */
public class ISeekMain {

    /**
     * Created on the event dispatch thread by securityCheck and read from other threads
     * afterwards; it owns startup dialogs until the main frame becomes the default dialog owner.
     */
    private static SplashWindow startWindow;
    /**
     * Set by processStartupArguments from an argument such as "extraPlugins=a;b", which gives
     * {"a", "b"}; it stays null when no such argument is passed, and a later matching argument
     * replaces an earlier one.
     */
    private static String[] pluginNamesFromStartupParams;

    /**
     * Returns the field itself, so callers get null when no plugin list was given.
     */
    public static String[] getPluginNamesFromStartupParams() {
        return pluginNamesFromStartupParams;
    }

    /**
     * Builds the splash and makes it the default owner for dialogs, so the welcome dialog and any
     * window it opens are owned by it; the constructor relies on this when it waits for owned
     * windows to close.
     */
    private void securityCheck() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                startWindow = new SplashWindow(true);
                Dialogs.setDefaultDialogOwner(startWindow);
                startWindow.fireStatusChange("validating licence...");
                startWindow.fireStatusChange("Starting " + Program.nameAndVersion() + " ...");
            }
        });
    }

    /**
     * The null check covers calls made before securityCheck has created the splash.
     */
    public static boolean isSplashVisible() {
        return startWindow != null && startWindow.isVisible();
    }

    /**
     * Can be called from any thread because the update is queued onto the event dispatch thread;
     * if the splash does not exist yet when the task runs, the status is dropped silently.
     */
    public static void fireStatusChange(final String newStatus) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (startWindow != null) {
                    startWindow.fireStatusChange(newStatus);
                }
            }
        });
    }

    /**
     * Runs the whole client startup on main2's thread and returns only after the main window is
     * initialised. The order is splash, then application and frame on the event dispatch thread,
     * the welcome dialog on its own thread while services are built here, a wait for the dialog
     * and its windows, handing dialog ownership to the frame, and finally resuming operations.
     */
    private ISeekMain() {

        // create a JSpinner on the event dispatch thread early in startup
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JSpinner spinner = new JSpinner();
            }
        });
        // The splash must exist before the welcome dialog thread starts, because that thread
        // passes it as the dialog's owner.
        securityCheck();
        Icon icon = IconUtilities.getIcons("geneious_128.png").getOriginalIcon();
        // Tooltips stay visible for 10000 ms, that is 10 seconds, before being dismissed.
        ToolTipManager.sharedInstance().setDismissDelay(10000);

        try {
            // The AtomicReferences are holders: the objects are created inside the event dispatch
            // thread runnable and read back on this thread once invokeAndWait has returned.
            final AtomicReference<ISeekFrame> frame = new AtomicReference<>();
            final AtomicReference<ISeekApplication> application = new AtomicReference<>();
            // invokeAndWait blocks until construction finishes; an exception thrown inside the
            // runnable arrives here wrapped in an InvocationTargetException and is caught at the
            // bottom.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // The theme check runs before the application and frame are created, so their
                    // components are built under any fallback look and feel it switches to.
                    checkForUnsupportedWindowsTheme();
                    application.set(new ISeekApplication(Program.nameAndVersion(), icon, Program.URLs.website().toString(), Program.URLs.manual().toString()));
                    frame.set(new ISeekFrame(Program.nameAndVersion()));
                    Logs.fine("after application creation");
                }
            });

            // Runs on this thread, not the event dispatch thread, and only after invokeAndWait has
            // guaranteed the frame exists.
            frame.get().performInitialisationAfterISeekFrameCreated();
            

            //we track whether the welcome dialog was dismissed, so the main app window is only shown afterwards
            final AtomicBoolean welcomeDialogDismissed = new AtomicBoolean(false);
            // The welcome dialog calls this when it is dismissed, setting the flag that the loop
            // below polls.
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    welcomeDialogDismissed.set(true);
                }
            };

            // The dialog is shown from a separate thread so that this thread can carry on with the
            // initialisation below at the same time.
            new Thread("show welcome dialog"){
                @Override
                public void run() {
                    ISeekFrame.showWelcomeDialog(startWindow, listener);
                }
            }.start();

            // Registers importers, creates services and copies sample files on this thread while
            // the welcome dialog is on screen.
            initializeStuffWhileWelcomeDialogDisplayed(frame.get());

            //we need to wait for the welcome dialog to be dismissed before showing the main window
            while(!welcomeDialogDismissed.get()) {
                ThreadUtilities.sleep(50);
            }

            //don't show the main window while any window owned by the splash window is still showing
            boolean hasOwnedWindow = hasOwnedWindow(startWindow);
            while(hasOwnedWindow) {
                ThreadUtilities.sleep(50);
                hasOwnedWindow = hasOwnedWindow(startWindow);
            }
            // Dialog ownership and the root frame move from the splash to the main frame before
            // the splash is stopped, so dialogs opened later get an owner that is still live.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    application.get().setDocumentFrame(frame.get());
                    Dialogs.setDefaultDialogOwner(frame.get());
                    JOptionPane.setRootFrame(frame.get());
                    // initialize is called only after the frame has been attached, made the
                    // default dialog owner and set as the root frame.
                    application.get().initialize();
                    startWindow.stop();
                }
            });

            // Runs on this thread after the event dispatch work above has completed.
            frame.get().performInitialisationAfterMainFrameHasBeenInitialised();

            // Operations resume on a separate thread, so the constructor returns without waiting
            // for them.
            new Thread() {
                @Override
                public void run() {
                    OperationManager.resumeOperations();
                }
            }.start();

        } catch (InterruptedException e) {
            Logs.warning(StringUtilities.formatStackTrace(e));
        } catch (InvocationTargetException e) {
            // An exception thrown inside one of the event dispatch runnables is reported through
            // the talkback dialog.
            ErrorUtilities.displayTalkbackDialog(e);
        }
    }

    /**
     * When Geneious starts up it shows a Welcome Dialog or "Getting Started" page to users.
     * We can utilise the background thread running while this page is shown to initialize certain things for conceived performance improvement.
     */
    private void initializeStuffWhileWelcomeDialogDisplayed(final ISeekFrame frame) {
        
        // File importers and exporters are registered before services are created, and both happen
        // before sample files are copied and the import check runs.
        PluginManager.registerFileImportersAndExporters();

        Logs.fine("before service creation");
        frame.createServices();
        Logs.fine("after service creation");

        // Sample files are copied before importOnStartupCheck runs.
        ImportSampleDocuments.copySampleImportableFiles(false);
        ImportSampleDocuments.importOnStartupCheck();

        DataDirectory.copyDataDirectoryReadme();

        BackgroundInitializerForPerformanceImprovement.backgroundInitializeForPerformanceImprovement();
    }

    /**
     * Returns true as soon as any owned window is showing, and false for a frame with no owned
     * windows; it is called from the constructor's thread inside a polling loop.
     */
    private static boolean hasOwnedWindow(JFrame frame) {
        Window[] ownedWindows = frame.getOwnedWindows();

        for (Window window : ownedWindows) {
            if (window.isShowing()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the "Run ISeekMain.main2()" thread. Flags are compared exactly, including case. All
     * arguments are passed on to processStartupArguments, which treats them as files or plugin
     * lists.
     */
    private static void main2(String[] args) {
        boolean cleanStandardOut = true;
        boolean checkSwingErrors = true;
        for (String arg : args) {
            if (arg.equals("-dontCleanStandardOut")) {
                cleanStandardOut = false;
            }
            if (arg.equals("-distributionVersion")) {

            }
            if (arg.equals("-dontCheckSwingErrors")) {
                checkSwingErrors = false;
            }
        }
        if (checkSwingErrors) {
            // The thread-checking repaint manager is installed unless -dontCheckSwingErrors is
            // passed.
            Utils.installThreadCheckingRepaintManager();
        }
        // Output from the listed packages is filtered unless -dontCleanStandardOut is passed.
        if (cleanStandardOut) {
            StandardOutFilter.ignoreStandardOutFromPackage("org.jmol.");
            StandardOutFilter.ignoreErrorFromPackage("java.awt.datatransfer.SystemFlavorMap");
            StandardOutFilter.ignoreErrorFromPackage("org.biojava.bio.program.scf");
        }

        // These rendering properties are set on this thread before the constructor below creates
        // any frame.
        System.setProperty("sun.java2d.print.shapetext", "true");
        System.setProperty("apple.awt.showGrowBox", "true");
        System.setProperty("apple.awt.antialiasing", "on");
        System.setProperty("apple.awt.textantialiasing", "on");
        System.setProperty("apple.awt.rendering", "VALUE_RENDER_SPEED");

        // The general info is always saved back, but it is applied only when its config option is
        // exactly "Use auto config file".
        GeneralInfo info = GeneralPreferences.getGeneralInfo();
        boolean useAutoConfig = info.getConfigOption().equals("Use auto config file");
        GeneralPreferences.saveGeneralInfo(info, null);
        if(useAutoConfig) {
            GeneralPreferences.applyGeneralInfo(info);
        }

        // The startup listener is registered before files from the arguments are opened.
        Controller.registerStartupListener(new GeneiousStartupListener());

        // Files named on the command line are opened before the main window is built, because the
        // constructor is called only afterwards.
        processStartupArguments(args);

        Logs.fine("build date =" + Program.buildDate());
        // Only the client builds the window. The constructor blocks until startup ends, so the
        // logged time covers the whole window startup.
        if (Geneious.isClient()) {
            final long s = System.currentTimeMillis();
            new ISeekMain();
            final long e = System.currentTimeMillis();
            Logs.temp("took " + (e - s) + " milliseconds to initialise Geneious");
        }
    }

    /**
     * Each argument is first tested as an existing path, so an argument naming a real file is
     * opened even if it starts with "extraPlugins=". All arguments are scanned before any file is
     * opened, and files are opened in argument order.
     */
    private static void processStartupArguments(String[] args) {
        String pluginStartupParamPrefix = "extraPlugins=";
        List<File> files = new ArrayList<File>();
        for (String arg : args) {
            File f = new File(arg);
            if (f.exists()) {   // Geneious has been passed an input file
                files.add(f);
            } else if(arg.startsWith(pluginStartupParamPrefix)){
                // Everything after the prefix is split on ';', so "extraPlugins=x;y" gives {"x",
                // "y"}.
                pluginNamesFromStartupParams = arg.substring(pluginStartupParamPrefix.length()).split(";");
            }
        }
        for (File file : files) {
            FileImporterManager.openFile(file);
        }
    }

    /**
     * This is the main entry point for the Geneious application
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Marks the run as not a test before startGeneiousApplication marks it as the running
        // application.
        TestGeneious.setNotRunningTest();
        startGeneiousApplication(args);
    }

    /**
     * This is the main helper method to start the Geneious application
     *
     * @param args the command line arguments
     */
    public static void startGeneiousApplication(final String[] args) {
        // Does all the work that must come before the window thread and then returns right after
        // starting main2, without waiting for it.
        TestGeneious.setRunningApplication();
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
        // The same handler class is also named through the sun.awt.exception.handler property, a
        // legacy AWT hook that creates the class and calls its public handle(Throwable) for
        // exceptions on the event dispatch thread.
        System.setProperty("sun.awt.exception.handler", DefaultExceptionHandler.class.getName());
        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        if (System.getProperty("sun.java2d.d3d") == null) {
            //disable Direct3D unless it was set explicitly
            System.setProperty("sun.java2d.d3d", "false");
        }
        // This must be set before the first java.util.prefs lookup, because the preferences
        // factory is chosen on first use.
        System.setProperty("java.util.prefs.PreferencesFactory", "com.nordedex.utilities.FilePreferencesFactory");

        // The look and feel is set before the initializer runs and before any lock or data
        // location dialog can appear, so those dialogs use it.
        if(Geneious.isClient()) {
            if (!SystemUtilities.isLinux()) setTheme(UIManager.getSystemLookAndFeelClassName());
            else setTheme("javax.swing.plaf.metal.MetalLookAndFeel"); // use Metal L&F on Linux
        }

        ApplicationInitializer.initialize();

        String freeSpaceMessage = "If you store your data on an external drive make sure the drive is connected before starting " + Program.name() + ".";
        try {
            // Checked before lockDataDirectory runs, so the clean-install flag reflects whether
            // the directory existed at launch.
            CommonUtilities.setCleanInstall(!DataDirectory.getUserDataDirectory().exists());
            DataDirectoryLock.LockResult lockResult = DataDirectoryLock.lockDataDirectory(false);
            // alreadyLocked shows a message or logs a warning and then exits. incompatibleVersion
            // and cantWrite prompt for a new location, and upgradeDeclined exits. Any other
            // result, such as success, continues startup.
            if (lockResult == DataDirectoryLock.LockResult.alreadyLocked) {

                String brief = Program.name() + " is already running. Only a single instance of " + Program.name() + " can run at one time.";
                String detail = "If you are sure " + Program.name() + " is not already running then you may bypass this by deleting the following file: " + DataDirectoryLock.getLockFile().getAbsolutePath() + ".\n\n" +
                        "This problem can occur if " + Program.name() + " encounters a serious system error.";
                if(Geneious.isClient()) {
                    final Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Quit"}, Program.name() + " Is Already Running", null, Dialogs.DialogIcon.INFORMATION);
                    options.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(options, brief, detail);
                } else if(Geneious.isServer()) {
                    Logs.warning("Data directory locked.  GeneiousServer may still be running or may not have been shutdown correctly. " + detail);
                }
                // The process exits with status 0 in this case as well.
                System.exit(0);
            } else if (lockResult == DataDirectoryLock.LockResult.incompatibleVersion) {
                promptForNewDataLocation("The location where " + Program.name() + " normally stores data has been upgraded to" +
                        " a newer version of " + Program.name() + " and can no longer be accessed.");
            } else if (lockResult == DataDirectoryLock.LockResult.cantWrite) {
                promptForNewDataLocation(Program.name() + " was unable to save data to the usual location. Please ensure " +
                        "that you have write access to this folder: " + DataDirectory.getUserDataDirectory() +
                        "\n" + freeSpaceMessage);
            } else if(lockResult == DataDirectoryLock.LockResult.upgradeDeclined) {
                System.exit(0);
            }
        }
        catch (IOException e) {
            // An IOException while checking or locking also leads to the prompt, using only the
            // part of the message inside its parentheses.
            promptForNewDataLocation("The location where " + Program.name() + " normally stores data (" + DataDirectory.getUserDataDirectory() + ") has become invalid. " +
                    removePathFromIOExceptionMessage(e) +
                    ". "+freeSpaceMessage);
        }

        // The temp folder is cleared only after this run holds the lock on the data directory,
        // either the original one or a newly chosen one.
        clearTempFolderInsideDataDirectory();

        FilePreferencesFactory.startFlushingTimer();

        // The lock is released before exiting so that it is not left held.
        if (VersionsOfGeneiousRunManager.shouldWeCancelBecauseNewerVersionIsInstalled()) {
            DataDirectoryLock.releaseDataLock();
            System.exit(0);
        }
        // When this version is newer than any version run before, the stored max memory is
        // reapplied. The key is "maxMemory64" on a 64-bit VM and "maxMemory" otherwise, and
        // nothing changes when no value is stored.
        if (VersionsOfGeneiousRunManager.isThisHigherThanAnyPriorVersionRun()) {
            String maxMemoryString = VmMemorySettings.getPreferences().get("maxMemory" + (Upgrade.is64BitVM() ? "64" : ""), null);
            if (maxMemoryString != null) {
                int maxMemory = Integer.valueOf(maxMemoryString);
                VmMemorySettings.setMaxMemory(maxMemory, VmMemorySettings.supportsMaxMemory(maxMemory));
            }
        }
        // This run is recorded only after both checks above, so they compare only against earlier
        // runs.
        VersionsOfGeneiousRunManager.recordThisRunOfGeneious();

        Runnable ISeekRunner = new Runnable() {
            public void run() {
                main2(args);   
            }
        };

        // main2 runs on this new thread at normal priority.
        Thread initializerThread = new Thread(ISeekRunner, "Run ISeekMain.main2()");
        initializerThread.setPriority(Thread.NORM_PRIORITY);
        initializerThread.start();
    }

    /**
     * Shuts down in order: agents are cleared, services are shut down, and pending per-document
     * saves are waited for before in-memory documents are cleared. With restart, enabled plugins
     * are reloaded after the saves and before the documents are cleared. The preferences factory
     * is shut down next, and the data lock is released last.
     */
    public static void shutdownGeneiousApplication(boolean restart) {
        AgentStore.clearAgents();

        ServiceRegistry.shutdown();

        PerDocumentPreferences.waitForAllSaves();
        if(restart) {
            PluginManager.reloadEnabledPlugins();
        }
        InMemoryDocuments.clearAll();        

        FilePreferencesFactory.shutdown();
        DataDirectoryLock.releaseDataLock();
    }

    /**
     * The folder is deleted with everything in it and then recreated empty, so later code can
     * expect it to exist.
     */
    private static void clearTempFolderInsideDataDirectory() {
        final File tempFolder = DataDirectory.getGeneiousUserDataDirectoryTempFolder();
        long start = Logs.start();
        FileUtilities.deleteDirectory(tempFolder, ProgressListener.EMPTY);
        //noinspection ResultOfMethodCallIgnored
        tempFolder.mkdirs();
        Logs.duration(start, 100, "clear temp folder " + tempFolder);
    }

    /**
     * Returns the text inside the first pair of parentheses, for example "x (Access is denied)"
     * gives "Access is denied". When there is no pair, it returns the whole message wrapped in
     * parentheses, for example "Disk full" gives "(Disk full)".
     */
    private static String removePathFromIOExceptionMessage(IOException e) {
        String message = e.getMessage();
        int openIndex = message.indexOf("(");
        int closeIndex = message.indexOf(")", openIndex);
        return openIndex == -1 || closeIndex == -1 ? "(" + message + ")" : message.substring(openIndex+1, closeIndex);
    }

    /**
     * Prompts the user to enter a new location for the Geneious data directory.
     * @param reason A reason why it needs a new data directory to print in the dialog.
     */
    private static void promptForNewDataLocation(final String reason) {

        // The server shows no dialog; it logs the reason and exits with status 1.
        if(Geneious.isServer()) {
            Logs.warning(reason + " You can specify a different data location by setting the system property dataLocation in your application server.");
            System.exit(1);
        }
        // The holders are read after the dialog closes. A null location means OK never succeeded,
        // for example after Cancel, and the application then exits.
        final AtomicReference<File> newLocationHolder = new AtomicReference<File>(null);
        // Records whether the chosen folder existed before mkdirs; a newly created folder is
        // marked for the current version after the dialog.
        final AtomicBoolean newLocationPreExisted = new AtomicBoolean(false);
        
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                final JTextField newLocationField = new JTextField(DataDirectory.getUserDataDirectory().getPath());

                String selectLocationText = reason + "\n\nPlease select a new location:";
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{
                        new Dialogs.DialogAction("OK") {
                            public boolean performed(GDialog dialog) {
                                File newLocation = new File(newLocationField.getText());
                                newLocationPreExisted.set(newLocation.exists());
                                // Rejects relative input. Typing "data" with user.dir "/home/u"
                                // resolves to "/home/u/data", which differs from the typed path;
                                // returning false keeps the dialog open.
                                if(newLocation.getAbsolutePath().startsWith(System.getProperty("user.dir")) && !newLocation.getAbsolutePath().equals(newLocation.getPath())) {
                                    Dialogs.showMessageDialog("Please fully specify the location.", "Ambiguous Location", dialog, Dialogs.DialogIcon.INFORMATION);
                                    return false;
                                }
                                //noinspection ResultOfMethodCallIgnored
                                newLocation.mkdirs();
                                // The existence and write checks decide whether the folder is
                                // accepted, whatever mkdirs returned.
                                if(newLocation.exists() && newLocation.canWrite()) {
                                    newLocationHolder.set(newLocation);
                                    return true;                                    
                                } else {
                                    Dialogs.showMessageDialog("The new location could not be accessed. \nPlease select a different location.",
                                            "Invalid Location", dialog, Dialogs.DialogIcon.INFORMATION);
                                    return false;
                                }
                            }
                        },
                        Dialogs.CANCEL
                }, "Invalid Data Location", null, Dialogs.DialogIcon.QUESTION);


                JButton selectNewLocationButton = new JButton(new AbstractAction("Browse...") {
                    public void actionPerformed(ActionEvent e) {
                        // Browsing starts at the parent of the current text; a null result leaves
                        // the field unchanged.
                        File dir = FileUtils.promptForDirectory(new File(newLocationField.getText()).getParent(), "Select Data Location");
                        if(dir != null) {
                            newLocationField.setText(dir.getAbsolutePath());
                        }
                    }
                });

                JComponent textComponent = Dialogs.createTextComponentForDialog(selectLocationText, true, options);

                // The message fills the centre, and the path field with its Browse button sits
                // beneath it.
                GPanel mainPanel = new GPanel(new BorderLayout());
                GPanel textPane = new GPanel(new BorderLayout(5, 0));
                textPane.add(newLocationField, BorderLayout.CENTER);
                textPane.add(selectNewLocationButton, BorderLayout.EAST);

                mainPanel.add(textComponent, BorderLayout.CENTER);
                mainPanel.add(textPane, BorderLayout.SOUTH);

                Dialogs.showDialog(options, mainPanel);
            }
        });

        // Exits with status 0 when no valid location was confirmed.
        if(newLocationHolder.get() == null) {
            System.exit(0);
        }
        // The data directory is switched first, so the version marking and the lock that follow
        // act on the new location.
        DataDirectory.setUserDataDirectory(newLocationHolder.get());
        String failureMessage = "The data location does not appear valid, please restart " + Program.name() + " and try a different location";
        try {
            if(!newLocationPreExisted.get()) {
                DataDirectory.setCurrentVersionAsLatestToAccessCurrentData();
            }
            // Any result other than success on the new location ends the application after a
            // message; the user is not asked again.
            if(DataDirectoryLock.lockDataDirectory(false) != DataDirectoryLock.LockResult.success) {
               Dialogs.showMessageDialog(failureMessage);
               System.exit(0);
            }
        } catch (IOException e) {
            Dialogs.showMessageDialog(failureMessage + ":\n\n" + e.getMessage());
            System.exit(0);
        }
        catch (BackingStoreException e) {
            Dialogs.showMessageDialog(failureMessage + ":\n\n" + e.getMessage());
            System.exit(0);
        }
    }

    /**
     * This fixes situations where Windows has some of the more esotaric theme features turned on.
     * For some reason, Java fails to try alternative styles, so we check whether we can draw the table headers
     * and try other themes until we find one that will work.
     */
    private void checkForUnsupportedWindowsTheme() {
        // Only Windows is checked; other platforms keep the look and feel set at startup.
        if(Utils.getPlatform() != Utils.Platform.WINDOWS) {
            return;
        }
        // Falls back in order: the current theme, then the Windows look and feel, then a warning
        // and Metal. If Metal also fails the probe, that is only logged.
        if(!isCurrentThemeSupported()) {
            setTheme("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            if(!isCurrentThemeSupported()) {
                String osName = System.getProperty("os.name");
                String javaVersion = System.getProperty("java.version");
                // Vista with a Java version not starting with "1.5" gets the Java-specific
                // message; every other case gets the appearance-settings message.
                if(osName.contains("Vista") && !javaVersion.startsWith("1.5")) {
                    Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning", "Unfortunately your system has Java " + javaVersion +
                                                                                                " installed. This version of Java has a bug meaning " + Program.name() + " is unable to " +
                                                                                                "use the standard Windows appearance scheme. " + Program.name() + " will now switch to a non-standard appearence theme to avoid this error. " +
                                                                                                "This will have no impact on the function of " + Program.name() + " - it will only cause it to look slightly ugly." +
                                                                                                "<br><br>To avoid this problem you can either upgrade the version of Java you have installed, or install the version" +
                                                                                                " of " + Program.name() + " from our website that comes bundled with a version of Java that does not have this problem.",
                            "Unsupported " + osName + " Style");
                } else {
                    Dialogs.showOkDialogWithDontShowAgain(null, "invalidWindowsThemeWarning", "Unfortunately " + Program.name() + " does not support" + " your current " + osName + " Apperance settings.\n" +
                                                                                                "The default \"" + osName + "\" scheme is recommend for use with " + Program.name() + ".\n" +
                                                                                                "If you wish to change these settings you should right-click on your desktop, select \"Properties\", select the \"Appearance\" " +
                                                                                                "tab and change the \"Windows and buttons\" setting.\n\n" +
                                                                                                Program.name() + " will now switch to a non-standard theme to avoid this error. " +
                                                                                                "This will have no impact on the function of " + Program.name() + " - it will only cause it to look slightly ugly.",
                            "Unsupported " + osName + " Style");
                }
                setTheme("javax.swing.plaf.metal.MetalLookAndFeel");
                if(!isCurrentThemeSupported()) {
                    Logs.warning("Theme still unsupported!");
                }
            }
        }
    }

    /**
     * Returns whether setLookAndFeel succeeded; failures are printed and the current look and feel
     * stays in place. The callers in this class do not use the result.
     */
    private static boolean setTheme(String theme) {
        boolean worked = false;
        try {
            UIManager.setLookAndFeel(theme);
            worked = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
        return worked;
    }

    /**
     * Probes the current look and feel by rendering an empty table header cell. Only a
     * NullPointerException counts as unsupported; any other exception is passed to the caller.
     */
    private static boolean isCurrentThemeSupported() {
        try {
            JTable table = new JTable();
            JTableHeader th = new JTableHeader();
            TableCellRenderer tcr = th.getDefaultRenderer();
            Component renderer = tcr.getTableCellRendererComponent(table, "", false, false, 0,0);
            return true;

        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Used both as the default handler for uncaught exceptions and, through the AWT property, via
     * handle; only handle applies the masking list.
     */
    public static class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
        public void uncaughtException(Thread t, Throwable e) {
           ErrorUtilities.displayTalkbackDialog(t, e);
        }
        /**
         * A missing or empty stack trace skips masking and goes straight to the dialog. Each
         * pattern is compared with the top frames of the trace, where an entry matches if it is
         * null or equals that frame's string. A masked error is recorded as the pattern index plus
         * its first entry, for example "6: javax.swing.JComponent.repaint(Unknown Source)".
         */
        public void handle(Throwable throwable) {
            if (throwable.getStackTrace() == null
                    || throwable.getStackTrace().length == 0
                    || throwable.getStackTrace()[0] == null
                    ) {
                // Do nothing
            } else {
                for (int i = 0; i < EXCEPTIONS_TO_IGNORE.length; i++) {
                    String[] stack = EXCEPTIONS_TO_IGNORE[i];
                    int numberOfEqualElements = 0;
                    int numberOfNullElements = 0;
                    for (int j = 0; j < stack.length; j++) {
                        if (stack[j] == null) {
                            numberOfNullElements++;
                        }
                        if (throwable.getStackTrace()[j].toString().equals(stack[j])) {
                            numberOfEqualElements++;
                        }
                    }
                    // The pattern matches only when every entry is either null or equal to its
                    // frame; the error is then logged and returned early, so no dialog is shown.
                    if (numberOfEqualElements + numberOfNullElements == stack.length) {
                        TalkbackIncidentFactory.addMaskedError(i + ": " + stack[0]);
                        Logs.warning("Encountered an error, but masking it because it is a mostly harmless Java bug.");
                        throwable.printStackTrace();
                        return;
                    }
                }
            }
            // Reached when the stack trace is empty or no pattern matched.
            ErrorUtilities.displayTalkbackDialog(throwable);
        }
        /**
         * Each row is a stack prefix, top frame first, compared as exact
         * StackTraceElement.toString() strings; entries with "(Unknown Source)" match frames that
         * carry no file or line information.
         */
        private static String[][] EXCEPTIONS_TO_IGNORE = new String[][]{
                {
                        "apple.laf.AquaTreeUI$TreeArrowMouseInputHandler.paintOneControl(AquaTreeUI.java:463)"
                },
                {
                        "sun.awt.windows.WWindowPeer.updateGC(WWindowPeer.java:196)"
                },
                {
                        "sun.awt.windows.WWindowPeer.updateGC(WWindowPeer.java:201)"
                },
                {
                        "apple.awt.CWindow.displayChanged(CWindow.java:426)",
                }, {
                        "apple.awt.CGraphicsEnvironment.displayChanged(CGraphicsEnvironment.java:86)",
                }, {
                        "apple.awt.CWindow.displayChanged(CWindow.java:454)",
                }, {
                        "javax.swing.JComponent.repaint(Unknown Source)",
                        "sun.swing.FilePane$2.repaintListSelection(Unknown Source)",
                        "sun.swing.FilePane$2.repaintSelection(Unknown Source)"
                }, {
                        "java.awt.image.PackedColorModel.createBitsArray(PackedColorModel.java:426)",
                }, {
                        "sun.font.FontDesignMetrics.charsWidth(Unknown Source)",
                        "javax.swing.text.Utilities.getTabbedTextOffset(Unknown Source)"
                },{
                        "sun.font.FontDesignMetrics.charsWidth(FontDesignMetrics.java:492)",
                        "javax.swing.text.Utilities.getTabbedTextOffset(Utilities.java:381)"
                },{
                        "org.jmol.viewer.Viewer.setShapeProperty(Unknown Source)",
                },{
                        "org.jmol.g3d.Graphics3D.downsampleFullSceneAntialiasing(Unknown Source)"
                },{
                        "apple.awt.CWindow.displayChanged(CWindow.java:653)"
                },{
                        "java.awt.font.TextLayout.checkTextHit(Unknown Source)",
                        "java.awt.font.TextLayout.getCaretInfo(Unknown Source)",
                        "java.awt.font.TextLayout.getCaretInfo(Unknown Source)"
                },{
                        "java.util.Arrays$ArrayList.<init>(Unknown Source)",
                        "java.util.Arrays.asList(Unknown Source)",
                        "sun.awt.shell.Win32ShellFolderManager2.isFileSystemRoot(Unknown Source)"
                }
        };
    }
}
