/*
 * Starts the application as a single instance and shows a splash window while it loads. main takes
 * the instance lock, reads the command-line flags, sets system properties and a default exception
 * handler, then builds ISeekMain on a separate low-priority thread. The constructor creates the
 * application and its default frame on the Swing event thread, initialises services on the
 * background thread, then returns to the event thread to attach the frame, initialise the
 * application and close the splash. The splash window sits in a static field that other classes
 * reach through the getter.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.GeneiousUtils;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.iseek.gui.HelpFrame;
import com.nordedex.iseek.standard.preferences.GeneralPreferences;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.StandardOutFilter;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The main class for full iSeek application
 *
 */
public class ISeekMain {

    private static SplashWindow splashWindow;

    private void showSplashScreen() {
        // The splash window is created asynchronously, so splashWindow stays null until this
        // runnable has run; every later call through getSplashWindow depends on that.
        Utils.invokeLaterOffDispatchThread(new Runnable() {
            public void run() {
                setSplashWindow(new SplashWindow(true));
                getSplashWindow().notifyStatus("validating licence...");
                getSplashWindow().notifyStatus("Starting " + Program.getNameAndVersion() + " ...");
            }
        });
    }

    /**
     * Status text is queued on the event thread, so callers on any thread can report progress; the
     * splash window must exist by the time the runnable executes.
     */
    public static void showSplashMessage(final String message) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {getSplashWindow().notifyStatus(message); } });
    }

    private ISeekMain() {
        showSplashScreen();

        ISeekApplication seekApplication;

        Icon icon = GuiUtils.getIcon("geneious_128.png").getOriginalIcon();
        String title = Program.getNameAndVersion();
        String description = "http://www.app.example\nBuild date: " + Program.getBuildDate() + "\n" +
                "Please log on and send feedback or bug reports at http://www.vendor.example/userforum/ or email us at feedback@app.example" +
                "\nCreated by The Vendor development team";

        try
        {
            // One-element arrays carry results out of the anonymous runnables, because captured
            // locals must be effectively final and cannot be assigned inside them.
            final ISeekApplication[] a = new ISeekApplication[1];
            final Icon finalIcon = icon;
            final String finalTitle = title;
            final ISeekFrame[] defaultFrame = new ISeekFrame[1];
            // invokeAndWait blocks this background thread until the application and default frame
            // exist, so both are ready before services are initialised.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    a[0] = new ISeekApplication(finalTitle, description, finalIcon,  "http://www.vendor.example", HelpFrame.manualUrl.toString());

                    defaultFrame[0] = new ISeekFrame(Program.getProgramName());
                    // Dialogs opened through JOptionPane without a parent component use this frame
                    // as their parent.
                    JOptionPane.setRootFrame(defaultFrame[0]);
                    Logs.logFineSilently("after application creation");
                }
            });
            seekApplication = a[0];

            Logs.logFineSilently("before service creation");
            // Runs on the background thread, between the two event-thread blocks, so the frame is
            // attached and the application initialised only after services are set up.
            ISeekFrame.initialiseServices();
            Logs.logFineSilently("after service creation");

            final ISeekFrame finalDefaultFrame = defaultFrame[0];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    seekApplication.setDocumentFrame(finalDefaultFrame);
                    seekApplication.initialize();
                    // The splash closes only after initialisation succeeds; if either block
                    // throws, the close is skipped.
                    getSplashWindow().close();
                }
            });

        }catch(final InterruptedException e){e.printStackTrace();} catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever one of the runnables threw.
            GeneiousUtils.handleException(e);
        }
    }

    public static void main(String[] args)
    {
        // When another instance holds the lock, a message is shown and startup stops before any
        // property or handler is set.
        if(!Utils.acquireApplicationLock()){
            GuiUtils.showHtmlMessage((Component)null, Program.getProgramName()
                                            + " is already running. "
                                            + "Only a single instance of "
                                            + Program.getProgramName()
                                            + " can run at one time.");
            return;
        }
        boolean cleanStandardOut = true;
        boolean checkSwingErrors = true;
        // Flags must match exactly, including case; other arguments are ignored, and a repeated
        // flag has the same effect as a single one.
        for(String s : args){
            if(s.equals("-dontCleanStandardOut")){
                cleanStandardOut = false;
            }
            if(s.equals("-distributionVersion")){
            }
            if(s.equals("-dontCheckSwingErrors")){
                checkSwingErrors = false;
            }
        }
        if(checkSwingErrors){
            // On by default; the -dontCheckSwingErrors flag skips it.
            Utils.installThreadCheckingRepaintManager();
        }
        if(cleanStandardOut){
            // On by default; the -dontCleanStandardOut flag leaves both streams unfiltered.
            StandardOutFilter.addOutFilter("org.jmol.");
            StandardOutFilter.addErrFilter("java.awt.datatransfer.SystemFlavorMap");
        }

        // Any later SAXParserFactory.newInstance call gets the JDK's internal Xerces factory.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

        // If we are on a Mac we manage the menu that remains on the desktop
        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.showGrowBox", "true");

        System.setProperty("apple.awt.antialiasing", "on");
        System.setProperty("apple.awt.textantialiasing", "on");
        System.setProperty("apple.awt.rendering", "VALUE_RENDER_SPEED");

        GeneralPreferences.applySystemProxySettings();

        // Any thread that has no handler of its own sends uncaught exceptions to handleException.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread paramThread, Throwable exception) {
                GeneiousUtils.handleException(exception);
            }
        });
        System.setProperty("sun.awt.exception.handler", "com.nordedex.iseek.application.ISeekMain.DefaultExceptionHandler");

        Runnable runnable = new Runnable() {
            public void run() {
                Logs.logFineSilently("build date ="+Program.getBuildDate());
                new ISeekMain();
            }
        };

        Thread thread = new Thread(runnable);
        // Priority 2 is below Thread.NORM_PRIORITY (5); main returns as soon as the thread starts.
        thread.setPriority(2);
        thread.start();
    }

    /**
     * Returns its argument so the caller can chain calls on it, as showSplashScreen does.
     */
    public static SplashWindow setSplashWindow(SplashWindow window)    {
        ISeekMain.splashWindow = window;
        return window;
    }

    public static SplashWindow getSplashWindow()    {     return splashWindow;   }
}
