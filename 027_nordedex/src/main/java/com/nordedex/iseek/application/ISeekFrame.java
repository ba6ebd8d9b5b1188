/*
 * Builds and runs the application's main window: a service tree on the left, the selected
 * service's panel beside a help panel, and a toolbar that holds a document filter box. Picking a
 * tree node, or calling setSelectedServices, ends in servicesSelectionChanged. That method swaps
 * the panel shown in servicePanelWrapper, points the filter box at the panel when it accepts
 * filters, and refreshes the help text and viewer actions. The constructor only registers helpers;
 * initializeComponents builds the layout, and the two performInitialisation methods run later.
 * Closing goes from requestClose to tryShutdown, which runs its veto checks on the calling thread
 * and the shutdown itself on background threads that end in doExit.
 */
package com.nordedex.iseek.application;

import com.nordedex.apple.MacOsUtilities;
import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.D;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.f;
import com.nordedex.core.services.g;
import com.nordedex.core.services.m;
import com.nordedex.geneious.common.r;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.gui.x;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.J;
import com.nordedex.iseek.standard.preferences.Z;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.aq;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

import unnamed.bO;
import unnamed.nF;
import unnamed.qe;

/**
 * Extends DocumentFrame but refuses file reads and writes. The state that matters is the selected
 * service, its panel and the current filter target, all updated together by
 * servicesSelectionChanged.
 */
public class ISeekFrame extends DocumentFrame implements nF {
    /**
     * Obtained from qe.a; in this class it only logs the class name of each service chosen in
     * servicesSelectionChanged.
     */
    private static final Logger usageTrackingLogger = qe.a();

    /**
     * One preferences node serves the window geometry keys below, savePreferences, and the
     * service-tree split pane through setPreferences in initializeComponents. It is obtained
     * through FilePreferencesFactory rather than from Preferences directly.
     */
    public static Preferences getPrefs() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(ISeekFrame.class);
    }

    /**
     * Stays null until initializeComponents runs; setSelectedServices polls every 200 ms until it
     * is set before touching the tree.
     */
    ServiceTreePanel serviceTree = null;
    private CollapsableSplitPane serviceTreeSplit;
    SearchPanel filterBox;
    private JPanel toolBarPanel = new JPanel();

    /**
     * Set by servicesSelectionChanged to the selected panel when that panel is a services.j,
     * otherwise to null. filterListener does nothing while it is null.
     */
    private com.nordedex.core.services.j currentFilterTarget = null;
    private ServicePanel selectedServicePanel = null;

    /**
     * The service last read from the tree, or the override when one was pending;
     * getSelectedService still lets the override win over this field.
     */
    private g selectedService = null;
    HelpPanel helpPanel;

    /**
     * Kept so that the next selection change can remove selectedServiceListener from the service
     * it was added to.
     */
    private g previouslySelectedService;
    private JPanel servicePanelWrapper;
    /**
     * Set synchronously by setSelectedServices to the first requested service, so
     * getSelectedService reports it before the tree has caught up. The selection thread clears it
     * again if no newer request has replaced it.
     */
    g overrideSelectedService;
    /**
     * Built in initializeComponents and told of every selection at the end of
     * servicesSelectionChanged.
     */
    private s actionPanelManager;
    /**
     * Handed to several static holders in the constructor; every method it has delegates back to
     * this frame.
     */
    m mainFrameHelper;

    /**
     * Applied as the minimum width of every panel placed in servicePanelWrapper, so the help split
     * cannot squeeze the service panel below 100 pixels.
     */
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;
    /**
     * The three viewer actions are created in initializeComponents and are always enabled or
     * disabled together by setViewerActionsEnabled, so that method must not run before they exist.
     */
    private GeneiousAction.ToggleAction expandViewerAction;
    private GeneiousAction splitLeftRight;
    private GeneiousAction splitTopBottom;

    /**
     * Wires global hooks only; no child component exists yet, which is why the help callbacks
     * below reach helpPanel lazily. The order is: refuse headless mode, create mainFrameHelper,
     * register it and this frame with the static holders, then build the menu helper, the
     * back/forward history and the close handling.
     */
    public ISeekFrame(String title) {
        if (SystemUtilities.isMac()) {
            MacOsUtilities.enableFullScreenSupport(this);
        }

        // The Mac full-screen setup above runs before this check, but no window content is built
        // when the exception is thrown.
        if (Geneious.isHeadless()) {
            throw new IllegalStateException("Cannot start up ISeekFrame when running in headless mode");
        }
        // Each method delegates to this frame, so other code sees the frame's current selection
        // without holding a reference to it.
        mainFrameHelper = new m() {

            @Override
            public g getSelectedService() {
                return ISeekFrame.this.getSelectedService();
            }

            @Override
            public ServicePanel getSelectedServicePanel() {
                return ISeekFrame.this.getSelectedServicePanel();
            }

            @Override
            public void setSelectedService(g service, final Runnable onSelected, boolean runIfFailed) {
                // A null service is logged through bO.d and ignored rather than passed on, since
                // setSelectedServices would wrap it into a one-element list.
                if(service == null) {
                    bO.d("Cannot switch to null service");
                    return;
                }
                setSelectedServices(Arrays.asList(service), onSelected, runIfFailed);
            }
        };
        f.a(mainFrameHelper);

        ServiceUtilitiesImplementation.setImplementation(ISeekFrame.this);
        // Registers an anonymous l subclass whose methods act on whatever service panel is
        // selected at call time: select by service ID, rebuild table columns, start a search, or
        // copy documents.
        com.nordedex.geneious.common.l.a(new com.nordedex.geneious.common.l() {
            // Selects the service with the given unique ID. On the event thread it returns at
            // once, because setSelectedServices performs the tree change through the event thread
            // and polling here would keep that change from happening; on other threads it blocks
            // until the switch is visible.
            protected void a(String serviceId) {
                final g service1 = f.a_4(serviceId);
                // When f.a_4 finds no service for the ID, nothing is selected and the call returns
                // immediately.
                if (service1 == null)
                    return;
                mainFrameHelper.setSelectedService(service1, null, false);
                if (EventQueue.isDispatchThread())
                    return;
                ServicePanel servicePanel1 = mainFrameHelper.getSelectedServicePanel();
                g service = mainFrameHelper.getSelectedService();
                // Keeps polling every 100 ms while the panel or service is still null, while the
                // selected service's unique ID differs, or while a DatabaseServicePanel is showing
                // a different service than the requested one.
                while ((servicePanel1 == null || service == null || !service.a().getUniqueID().equals(serviceId) || (servicePanel1 instanceof DatabaseServicePanel && !((DatabaseServicePanel) servicePanel1).getService().getUniqueID().equals(serviceId)))) {
                    ThreadUtilities.sleep(100);
                    servicePanel1 = mainFrameHelper.getSelectedServicePanel();
                    service = mainFrameHelper.getSelectedService();
                }
            }

            // Rebuilds the document table's column model only when a DatabaseServicePanel with a
            // table panel and a table is selected; in every other case it does nothing.
            protected void b() {
                ServicePanel servicePanel = getSelectedServicePanel();
                if (servicePanel instanceof DatabaseServicePanel) {
                    DocumentTablePanel dtp = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel();
                    if (dtp != null) {
                        DocumentTable documentTable = dtp.getDocumentTable();
                        if (documentTable != null)
                            documentTable.recreateColumnModel();
                    }
                }
            }

            // Hands the query and field name to a cO runnable on its own thread named "Run basic
            // search", so the caller returns without waiting.
            protected void b(String query, String fieldName) {
                cO t = new cO(this, query, fieldName);
                new Thread(t, "Run basic search").start();
            }

            // Returns the selected table's documents, taken from getDocumentsCopy and passed
            // through D.a.a, when a DatabaseServicePanel is selected; other panels yield an empty
            // array.
            protected AnnotatedPluginDocument[] b_3() {
                ServicePanel servicePanel = getSelectedServicePanel();
                if (servicePanel instanceof DatabaseServicePanel) {
                    return D.a.a(((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentsCopy());
                }
                return new AnnotatedPluginDocument[0];
            }
        });

        Z.a(mainFrameHelper);

        // The help callbacks use helpPanel, which exists only after initializeComponents has run;
        // a call made earlier would find the field still null.
        menuHelper = new z(mainFrameHelper, new T.b() {
            public void showHelp() {
                helpPanel.showHelp();
            }

            public void hideHelp() {
                helpPanel.setVisible(false);
            }

            public void showTutorial() {
                helpPanel.showTutorial();
            }
        });
        DocumentUtilitiesImplementation.setMenuHelper(menuHelper);
        // Built from the menu helper and mainFrameHelper; initializeComponents later calls its a_4
        // method, and servicesSelectionChanged calls u.d after each switch.
        backwardsAndForwards = new u(menuHelper, mainFrameHelper);

        new com.nordedex.utilities.M(1000, false, this);

        GuiUtilities.setMainFrame(this);
        aq.a(new aq.a() {
            public void a(String message) {
                Dialogs.showMessageDialog(message, "Error", null, Dialogs.DialogIcon.ERROR);
            }
        });

        com.nordedex.utilities.Y.a(this);
        setTitle(title);
        J.a(null, null);
        // Window-close events do not dispose the frame; they go to requestClose, which can be
        // vetoed, and the frame is only disposed in doExit.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                requestClose();
            }
        });

        F.a(this);
    }

    /**
     * Called with true only when a DatabaseServicePanel with at least one selected document is
     * shown, and with false for any other panel.
     */
    final void setViewerActionsEnabled(boolean enabled) {
        expandViewerAction.setEnabled(enabled);
        splitLeftRight.setEnabled(enabled);
        splitTopBottom.setEnabled(enabled);
    }

    public void createServices() {
        ab.a();
    }

    public static boolean isTesting = false;

    /**
     * Loads the license while timing it with bO: a step slower than 1000 ms gets logged. The title
     * is then taken from the license, and a listener recomputes it whenever the license type
     * changes.
     */
    public void performInitialisationAfterISeekFrameCreated() {
        long time = bO.a();
        final GeneiousLicenseImplementation geneiousLicenseImplementation = GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation();
        bD.a(geneiousLicenseImplementation);
        bO.a(time, 1000, "inner loading license.");
        GeneiousLicenseImplementation.checkForOriginalLicenseClass();
        bO.a(time, 1000, "loading license.");
        setTitle(GeneiousLicenseImplementation.getFrameTitle());
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                setTitle(GeneiousLicenseImplementation.getFrameTitle());
            }
        });
    }

    /**
     * Marks initialization finished before the final bO.b diagnostic. That log line is skipped
     * when initializeComponents has not created the service wrapper and the help panel.
     */
    public void performInitialisationAfterMainFrameHasBeenInitialised() {

        ISeekMain.h_2();

        r.a();
        isFinishedInitializing.set(true);

        unnamed.bv.a();

        ISeekServices.a(ISeekServices.a());
        if (servicePanelWrapper == null || helpPanel == null)
            return;
        bO.b("Main Frame initialization complete. isVisible=" + isVisible() + " isShowing=" + isShowing() + " servicePanel.isShowing=" + servicePanelWrapper.isShowing() + " helpPanel.isShowing=" + helpPanel.isShowing() + " Valid=" + isValid() + " helpPanel pos=" + helpPanel.getLocation());
    }

    /**
     * Becomes true once performInitialisationAfterMainFrameHasBeenInitialised has run; nothing in
     * this class sets it back to false.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);

    public static void showWelcomeDialog(Component parent, final SimpleListener afterRegistrationRunnable) {
        d.a(parent, afterRegistrationRunnable);
    }

    /**
     * True while d.a() reports true or once initialization has finished, whichever comes first.
     */
    public static boolean isWelcomeDialogOrFinishedInitializing() {
        return d.a() || isFinishedInitializing.get();
    }

    /**
     * True from the moment startupAfterShutdown is called until its background thread finishes its
     * last step.
     */
    private static final AtomicBoolean isStartingPluginsAfterShutdown = new AtomicBoolean(false);

    public static boolean isStartingPluginsAfterShutdown() {
        return isStartingPluginsAfterShutdown.get();
    }

    /**
     * The flag is raised on the caller's thread before the worker starts, so a check made right
     * after this call already sees true. The worker restarts the preference flushing timer and
     * calls O.d_3 and J.b_3 in that order before clearing the flag.
     */
    public void startupAfterShutdown() {
        isStartingPluginsAfterShutdown.set(true);
        new Thread("Start plugins after shutdown") {
            @Override
            public void run() {
                FilePreferencesFactory.startFlushingTimer();
                com.nordedex.iseek.plugin.O.d_3();
                J.b_3();
                isStartingPluginsAfterShutdown.set(false);
            }
        }.start();
    }

    /**
     * Always answers false, so the caller never closes the window itself. tryShutdown, with
     * confirmation and the progress dialog, decides and performs the exit asynchronously.
     */
    public boolean requestClose() {
        tryShutdown(true, true, null, null);
        return false;
    }

    public static final String SHUTDOWN_THREAD_NAME = "shutdown geneious";

    /**
     * Returns false as soon as a check vetoes the shutdown. It returns true once the worker
     * threads have started, without waiting for them. confirm controls the exit question, the
     * license shutdown and the backup; showShutdownDialog controls whether progress and force-quit
     * prompts may appear; a non-null exitRunnable replaces System.exit.
     */
    public boolean tryShutdown(final boolean confirm, final boolean showShutdownDialog, final Runnable exitRunnable, final AtomicReference<String> shutdownError) {

        // While ISeekMain.f() holds, the caller blocks inside a DelayDialog that polls every 100
        // ms. The dialog's parent is the focus owner when that is a JComponent, otherwise null.
        if(ISeekMain.f()) {
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            DelayDialog.executeTask(focusOwner instanceof JComponent ? (JComponent) focusOwner : null,
                    "Changing data location...",
                    new Runnable() {
                        public void run() {
                            while(ISeekMain.f()) {
                                bO.c("Waiting for initializingStuffWhileWelcomeDialogDisplayed to complete before changing data location...");
                                ThreadUtilities.sleep(100);
                            }
                        }
                    }
            );
        }
        com.nordedex.utilities.ae.a();
        // Shared by the three threads started below: the shutdown thread sets it, and the
        // force-quit and delayed-dialog threads read it to stop prompting.
        final AtomicBoolean shutdownFinished = new AtomicBoolean(false);
        final long startTime = SystemUtilities.milliTime();


        // The checks run in this order and short-circuit: user confirmation (only when confirm is
        // true), J.a_8, F.a_4, clearing the help panel, then f.a_5. A single false aborts before
        // anything has been shut down.
        if (confirm && !confirmClose()) {
            return false;
        }

        if (!J.a_8()) {
            return false;
        }

        if (!F.a_4()) {
            return false;
        }

        if (helpPanel != null && !helpPanel.clear()) {
            return false;
        }
        if (!f.a_5()) {
            return false;
        }

        // The "Please do not terminate" line is added only for confirmed shutdowns.
        String messsage = "Shutting down " + com.nordedex.geneious.common.f.c() + " services, this may take a while." + (confirm ? "\nPlease do not terminate " + com.nordedex.geneious.common.f.c() + "." : "");
        final DelayDialog shutdownDialog = new DelayDialog(this, messsage);

        // Only a confirmed shutdown consults the last backup date. Any other shutdown leaves
        // backupOk false, so doExit never starts a backup for it.
        final boolean backupOk;
        if (confirm) {
            backupOk = BackupAction.checkLastBackupDate();
        }
        else {
            backupOk = false;
        }
        // Shuts down the license (confirmed shutdowns only) and saves the window preferences
        // before ISeekMain.a. Its first argument is true when not confirming or when a backup is
        // due: confirm=false gives a(true, …), and confirm=true with checkLastBackupDate() false
        // gives a(false, …). The second argument tells whether the caller supplied an error
        // holder.
        Thread shutdownThread = new Thread(SHUTDOWN_THREAD_NAME) {
            public void run() {
                if(confirm)
                    GeneiousLicenseImplementation.shutdown();
                savePreferences();
                try {
                    ISeekMain.a(!confirm || backupOk, shutdownError != null);
                } catch (IOException e) {
                    // The IOException message is passed back through the caller's AtomicReference
                    // so a non-interactive caller can report it.
                    shutdownError.set(e.getMessage());
                }

                long endTime = SystemUtilities.milliTime();
                long total = endTime - startTime;
                // Only shutdowns that take longer than 50 ms are logged with their duration.
                if (total > 50)
                    bO.a("Took " + total + " ms to shutdown");
                // Set before doExit so the force-quit and dialog threads stop offering prompts
                // once the real exit is under way.
                shutdownFinished.set(true);
                doExit(shutdownDialog, backupOk, exitRunnable);
            }
        };
        shutdownThread.start();

        //ask user for force exit periodically
        new Thread("ask user if they wish to force quit every 10 seconds") {
            @Override
            public void run() {
                while (!shutdownFinished.get()) {
                    ThreadUtilities.sleep(10 * 1000);
                    if (!shutdownFinished.get() && confirm && showShutdownDialog && shutdownDialog.isVisible()) {
                        shutdownDialog.setVisible(false);
                        String stopOption = "Stop " + Geneious.getName() + " Now";
                        Object result = Dialogs.showDialog(
                                new Dialogs.DialogOptions(
                                        new String[]{stopOption, "Keep Waiting"},
                                        "Force " + Geneious.getName() + " to Exit",
                                        ISeekFrame.this
                                ),
                                "Click this button only if " + Geneious.getName() + " shuts down unexpectedly.  " +
                                        "Be aware that data may be corrupted, as " + Geneious.getName() + " is in the middle of a task!");

                        // Stopping calls doExit with no backup and a null exitRunnable, so the
                        // process exits through System.exit even if the caller supplied its own
                        // exit runnable.
                        if (stopOption.equals(result)) {
                            doExit(shutdownDialog, false, null);
                            return;
                        }
                        else {
                            shutdownDialog.setVisible(true);
                        }
                    }
                }
            }
        }.start();

        // The progress dialog only appears if shutdown is still running after about one second;
        // the check runs on the event thread, so a fast shutdown never shows it.
        new Thread("Wait until time to show shutdown dialog") {
            @Override
            public void run() {
                ThreadUtilities.sleep(1000);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!shutdownFinished.get() && showShutdownDialog) {
                            shutdownDialog.setVisible(true);
                        }
                    }
                });
            }
        }.start();
        return true;
    }

    /**
     * Runs on its own thread so that neither the shutdown thread nor the event thread waits for
     * the backup. Backup errors are reported through r.a with an information icon. The finally
     * block guarantees that the exit step runs even when the backup throws.
     */
    private void doExit(final DelayDialog shutdownDialog, final boolean backupOk, final Runnable exitRunnable) {
        new Thread("Do exit") {
            @Override
            public void run() {
                try {
                    // In headless mode the dialog and the backup are both skipped, and only the
                    // exit step in finally runs.
                    if (!Geneious.isHeadless()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                shutdownDialog.setVisible(false);
                            }
                        });
                        if (backupOk) {
                            BackupAction.doBackup(null, false, true);//do backup right after shutdown
                        }
                    }
                } catch (final Throwable e) {

                    r.a(
                            "An error occurred while checking backup status",
                            e, null, null, Dialogs.DialogIcon.INFORMATION, true
                    );
                } finally {
                    // A supplied exitRunnable replaces the whole exit sequence: the frame is
                    // neither disposed nor is System.exit called here.
                    if (exitRunnable != null) {
                        exitRunnable.run();
                    } else {
                        // On Windows, the shutdown hook thread returned by bR.a, if there is one,
                        // is unregistered so it does not run during System.exit.
                        if (SystemUtilities.isWindows()) {
                            Thread thread = bR.a();
                            if (thread != null)
                                Runtime.getRuntime().removeShutdownHook(thread);
                        }
                        bO.b("Almost ready to call System.exit");
                        // exit from the swing thread, falling back to exiting from this thread
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                bO.b("Dispose now ...");
                                dispose();
                                bO.b("Shutting down from swing thread...");
                                System.exit(0);
                            }
                        });
                        ThreadUtilities.sleep(10000);
                        bO.b("Shutting down outside of swing thread...");
                        System.exit(0);
                    }
                }
            }
        }.start();
    }

    /**
     * Normal-state and maximized-state geometry are stored under separate keys, so maximizing does
     * not overwrite the restored size; loadPreferences reads only the normal keys.
     */
    public static final String KEY_WIDTH = "width";
    public static final String KEY_X = "x";
    public static final String KEY_MAXIMIZED_WIDTH = "maximizedWidth";
    public static final String KEY_MAXIMIZED_X = "maximizedX";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_Y = "y";
    public static final String KEY_MAXIMIZED_HEIGHT = "maximizedHeight";
    public static final String KEY_MAXIMIZED_Y = "maximizedY";
    public static final String KEY_EXTENDED_STATE = "extendedState";

    /**
     * Restores size, extended state and position, then adds the listeners that save changes. The
     * size defaults to 1100×720. The state defaults to NORMAL on Mac and MAXIMIZED_BOTH elsewhere.
     */
    private void loadPreferences() {
        Preferences prefs = getPrefs();
        int width = prefs.getInt(KEY_WIDTH, 1100);
        int height = prefs.getInt(KEY_HEIGHT, 720);
        setSize(new Dimension(width, height));

        int state = prefs.getInt(KEY_EXTENDED_STATE, SystemUtilities.isMac() ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);

        // A saved ICONIFIED state is turned into NORMAL so the window never starts minimized, and
        // Mac always starts NORMAL whatever was saved.
        if (state == Frame.ICONIFIED || SystemUtilities.isMac()) {
            state = Frame.NORMAL;
        }
        // On Linux the state is applied later on the event thread instead of immediately; other
        // platforms apply it at once.
        if (SystemUtilities.isLinux()) {
            final int linuxState = state;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setExtendedState(linuxState);
                }
            });
        }
        else {
            setExtendedState(state);
        }

        Dimension dim = getToolkit().getScreenSize();
        Rectangle abounds = getBounds();
        // Without saved coordinates the window is centered. On a 1920×1080 screen with the default
        // 1100×720 size, that places it at x=(1920−1100)/2=410 and y=(1080−720)/2=180.
        // ensureWindowIsOnScreen then corrects any saved position that lies off the current
        // screens.
        setLocation(prefs.getInt(KEY_X, (dim.width - abounds.width) / 2), prefs.getInt(KEY_Y, (dim.height - abounds.height) / 2));
        GuiUtilities.ensureWindowIsOnScreen(this);

        // Every resize, move and state change schedules a save, so the stored geometry follows the
        // window without waiting for shutdown.
        ComponentListener componentListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                savePreferencesSoon();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                savePreferencesSoon();
            }
        };
        addComponentListener(componentListener);
        addWindowStateListener(new WindowStateListener() {
            public void windowStateChanged(WindowEvent e) {
                savePreferencesSoon();
            }
        });
    }

    /**
     * Defers the save to a later turn of the event thread, after the event that triggered it has
     * been handled.
     */
    private void savePreferencesSoon() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                savePreferences();
            }
        });
    }

    /**
     * Does nothing while the frame is invisible or minimized, so a hidden or iconified window
     * never overwrites good geometry. Width and x go to the normal keys unless the window is
     * horizontally maximized, and height and y likewise for vertical. For MAXIMIZED_HORIZ, width
     * and x go to the maximized keys while height and y go to the normal keys.
     */
    public void savePreferences() {
        if (!isVisible())
            return;
        int state = getExtendedState();
        if (state == Frame.ICONIFIED)
            return;
        if (SystemUtilities.isMac())
            state = Frame.NORMAL;
        Preferences prefs = getPrefs();
        if (state == Frame.NORMAL || state == Frame.MAXIMIZED_VERT) {
            prefs.putInt(KEY_WIDTH, getWidth());
            prefs.putInt(KEY_X, (int) getLocation().getX());
        }
        else {
            prefs.putInt(KEY_MAXIMIZED_WIDTH, getWidth());
            prefs.putInt(KEY_MAXIMIZED_X, (int) getLocation().getX());
        }
        if (state == Frame.NORMAL || state == Frame.MAXIMIZED_HORIZ) {
            prefs.putInt(KEY_HEIGHT, getHeight());
            prefs.putInt(KEY_Y, (int) getLocation().getY());
        }
        else {
            prefs.putInt(KEY_MAXIMIZED_HEIGHT, getHeight());
            prefs.putInt(KEY_MAXIMIZED_Y, (int) getLocation().getY());
        }
        // Stores the frame's real extended state rather than the Mac-adjusted value;
        // loadPreferences turns it back into NORMAL on Mac anyway.
        prefs.putInt(KEY_EXTENDED_STATE, getExtendedState());

        if (helpPanel != null) {
            helpPanel.savePreferences();
        }
    }

    /**
     * Created in the constructor. initializeComponents later calls mainFrameInit on it and
     * installs the menu bar from it.
     */
    z menuHelper;

    /**
     * Must run after the constructor, which creates menuHelper and backwardsAndForwards. The
     * toolbar goes north and the service-tree split fills the center. The split's left side holds
     * the tree plus the evolve, action and memory panels; its right side splits the service panel
     * from the help panel. It ends by showing an initial panel through servicesSelectionChanged
     * and by starting the upgrade checks.
     */
    public void initializeComponents() {
        menuHelper.mainFrameInit();
        loadPreferences();

        Z.a(menuHelper.getToolBar());
        toolBarPanel.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));

        JPanel treePanel = new JPanel(new BorderLayout());

        JPanel leftPanel = new JPanel(new BorderLayout(0, 0));
        leftPanel.add(treePanel, BorderLayout.CENTER);
        actionPanelManager = new s(menuHelper);
        JPanel actionPanelWrapper = new GPanel(new BorderLayout(0, 0));
        final JPanel evolvePanel = generateEvolvePanel();
        actionPanelWrapper.add(evolvePanel, BorderLayout.SOUTH);
        leftPanel.add(actionPanelWrapper, BorderLayout.SOUTH);
        // The actionPanelManager panel is added above the evolve panel only on Mac.
        if(SystemUtilities.isMac()) {
            evolvePanel.setBorder(new MatteBorder(1,0,0,1, Color.gray));
            JPanel fullWidthWrapper = new GPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
            fullWidthWrapper.add(actionPanelManager.a(), BorderLayout.CENTER);
            actionPanelWrapper.add(fullWidthWrapper, BorderLayout.NORTH);
        }


        //this is the area where the service panel is placed
        servicePanelWrapper = new JPanel();
        servicePanelWrapper.setLayout(new BorderLayout());

        helpPanel = new HelpPanel(menuHelper);

        // A resize weight of 1 gives all extra width to the service panel, so the help panel keeps
        // its width when the window grows.
        JSplitPane serviceAndHelpSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        serviceAndHelpSplit.setResizeWeight(1);
        serviceAndHelpSplit.setBorder(null);
        serviceAndHelpSplit.setLeftComponent(servicePanelWrapper);
        serviceAndHelpSplit.setRightComponent(helpPanel);

        addWindowListener(
                new WindowAdapter() {
                    public void windowActivated(WindowEvent e) {
                        // keeps the help toggle in step with whether the help panel is showing
                        menuHelper.getStandardActions().a_13.setSelected(helpPanel.isShowing());
                    }
                }
        );

        // The split remembers its state in the same preferences node as the window geometry.
        // collapseListeners on it are used below to move focus away from a collapsed tree.
        serviceTreeSplit = new CollapsableSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, serviceAndHelpSplit, 252);
        serviceTreeSplit.setBorder(null);
        serviceTreeSplit.setPreferences(getPrefs());
        backwardsAndForwards.a_4();

        JPopupMenu popupMenu = new GPopupMenu();
        popupMenu.add("Any Field");
        // The focus shortcut is the platform menu key plus Alt plus F. The filter box tooltip
        // shows the same keystroke, so the two stay in sync.
        GeneiousActionOptions focusFilterOption = new GeneiousActionOptions("Focus Filter").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
        filterBox = new SearchPanel("Filter", null, true);
        String filterShortcutString = GuiUtilities.getStringForKeyStroke(focusFilterOption.getShortcut());
        filterBox.setToolTipText("Filter documents by... (" + filterShortcutString + ")");

        filterBox.addSearchPanelListener(filterListener);

        menuHelper.a(new GeneiousAction(focusFilterOption) {
            public void actionPerformed(ActionEvent e) {
                filterBox.requestFocusInWindow();
            }
        });

        // A non-floating toolbar laid out with GridBagLayout so the filter box and the other items
        // sit in one row. It is opaque only on Linux.
        final JToolBar standardActionToolBar = new JToolBar();
        standardActionToolBar.setFloatable(false);

        standardActionToolBar.setLayout(new GridBagLayout());

        standardActionToolBar.setOpaque(SystemUtilities.isLinux());
        GridBagConstraints toolBarConstraints = new GridBagConstraints();


        toolBarConstraints.insets = new Insets(0, 0, 0, 0);

        // So there is always something on the toolbar which can take focus.
        JPanel emptyPanel = new JPanel();
        emptyPanel.setFocusable(true);
        standardActionToolBar.add(emptyPanel, toolBarConstraints);

        // These insets apply to the branding image and the filter box; the standard action button
        // that follows is added without constraints.
        toolBarConstraints.insets = new Insets(1, 0, 1, 8);

        addBrandingImage(standardActionToolBar, toolBarConstraints);

        // Add filter box
        standardActionToolBar.add(filterBox, toolBarConstraints);

        // Add standard action as a toolbar button
        standardActionToolBar.add(menuHelper.getStandardActions().a_9().asToolbarButton());

        toolBarPanel.setLayout(new BorderLayout(0, 0));
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);
        toolBarPanel.add(standardActionToolBar, BorderLayout.EAST);


        JPanel topPanel = new JPanel(new BorderLayout(0, 0));
        topPanel.add(toolBarPanel, BorderLayout.NORTH);

        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(topPanel, BorderLayout.NORTH);
        getContentPane().add(serviceTreeSplit, BorderLayout.CENTER);

        // Built from ab.a_4(). Every change in its selection model runs servicesSelectionChanged
        // on the spot.
        serviceTree = new ServiceTreePanel(ab.a_4(), menuHelper, true);
        // we need to listen for when a new service is selected.
        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                servicesSelectionChanged();
            }
        });

        // Both callbacks let the tree change its selection only when no panel is shown or the
        // current panel reports canClose, so a panel can keep the user from switching away.
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.a() {
            public boolean a(TreePath[] paths) {
                ServicePanel servicePanel = getSelectedServicePanel();
                return servicePanel == null || servicePanel.canClose();
            }

            public boolean b(TreePath[] paths) {
                ServicePanel servicePanel = getSelectedServicePanel();
                return servicePanel == null || servicePanel.canClose();
            }
        });

        treePanel.add(serviceTree, BorderLayout.CENTER);
        treePanel.add(com.nordedex.utilities.F.a(), BorderLayout.SOUTH);
        // The shortcut is Shift plus menu key with O on Mac and with Enter elsewhere. Toggling
        // passes userDrivenEvent=true, so setViewerExpanded applies it even though the toggle's
        // state already changed.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), false), 0.43)) {
            @Override
            public void actionToggled(ActionEvent ase, boolean isSelected) {
                setViewerExpanded(isSelected(), true);
            }
        };

        // Any DatabaseServicePanel that opens a search collapses the expanded view; as a non-user
        // call, it does nothing when the view is not expanded.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener() {
            public void objectChanged() {
                setViewerExpanded(false, false);
            }
        });

        // When the tree side collapses while the tree has focus, focus moves to the document table
        // for a database panel or to the filter box otherwise, so it does not stay on a hidden
        // component.
        serviceTreeSplit.collapseListeners.add(new SimpleListener() {
            public void objectChanged() {
                if (serviceTree.getTree().hasFocus()) {
                    boolean isDatabaseService = getSelectedServicePanel() instanceof DatabaseServicePanel;
                    if (isDatabaseService) {
                        DatabaseServicePanel databaseSerCivePanel = (DatabaseServicePanel) getSelectedServicePanel();
                        databaseSerCivePanel.getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                    }
                    else {
                        filterBox.requestFocusInWindow();
                    }
                }
            }
        });

        menuHelper.a(expandViewerAction);
        menuHelper.a(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.5));
        splitLeftRight = new GeneiousAction(z.SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                splitViewer(false);
            }
        };
        splitTopBottom = new GeneiousAction(z.SPLIT_VERTICAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                splitViewer(true);
            }
        };

        menuHelper.a(splitLeftRight);
        menuHelper.a(splitTopBottom);

        // The memory panel takes the center of the action wrapper, between the Mac-only action
        // panel and the evolve panel.
        actionPanelWrapper.add(createMemoryUsagePanel(), BorderLayout.CENTER);
        menuHelper.assignMainFrameMenuBar(this);
        validate();
        // Runs once here so the wrapper holds a panel from the start, the default panel when the
        // tree has no selection yet.
        servicesSelectionChanged();

        // Focusing the tree brings back the selected service's help text.
        serviceTree.getTree().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent focusEvent) {
                setHelpTextToServiceHelp();
            }
        });

        // Check for an upgrade now...
        new com.nordedex.iseek.application.versioncheck.f().start();
        //and once a day
        NamedTimer upgradeCheckTimer = new NamedTimer("UpgradeCheckTimer", 24 * 60 * 60 * 1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new com.nordedex.iseek.application.versioncheck.f().start();
            }
        });
        upgradeCheckTimer.start();

        // Turning the shared ToolTipManager off and on again when the window loses focus hides any
        // tooltip that is currently showing.
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent windowEvent) {
            }

            public void windowLostFocus(WindowEvent windowEvent) {
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
    }

    /**
     * Must run after serviceTree exists, because both parts derive a 12-point font from the tree's
     * font. Visibility of the whole panel follows Z.c() and is refreshed on each Z.a_5
     * notification. An Alt-click on either part toggles the lower one, which starts hidden when
     * common.f.a() is true.
     */
    private JPanel createMemoryUsagePanel() {
        final JComponent memorySummary = x.a(serviceTree.getTree().getFont().deriveFont(12f), false);
        final JComponent detailHeader = x.a(serviceTree.getTree().getFont().deriveFont(12f), true);
        detailHeader.setVisible(!com.nordedex.geneious.common.f.a());
        final JPanel memPanel = new JPanel(new BorderLayout());
        memPanel.add(memorySummary, BorderLayout.NORTH);
        memPanel.add(detailHeader, BorderLayout.SOUTH);
        memPanel.setVisible(Z.c());
        Z.a_5.add(new SimpleListener(){
            public void objectChanged() {
                memPanel.setVisible(Z.c());
            }
        });
        MouseAdapter mouseAdapter = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0) {
                    detailHeader.setVisible(!detailHeader.isVisible());
                }
            }
        };
        memorySummary.addMouseListener(mouseAdapter);
        detailHeader.addMouseListener(mouseAdapter);

        return memPanel;
    }

    /**
     * Adds nothing when the branding file is missing or has no branding.image entry. A
     * branding.url entry makes the image a hand-cursor button that opens the URL. A malformed URL
     * is ignored, and the image is still shown, just without a link.
     */
    private void addBrandingImage(final JToolBar standardActionToolBar, GridBagConstraints toolBarConstraints) {
        Map<String, String> brandingProperties = getBrandingProperties();
        if(brandingProperties == null) {
            return;
        }
        String brandingImageFilePath = brandingProperties.get("branding.image");
        if(brandingImageFilePath == null) {
            return;
        }
        Image brandingImage = Toolkit.getDefaultToolkit().createImage(brandingImageFilePath);
        JButton imageWrapper = new JButton(new ImageIcon(brandingImage));
        imageWrapper.setBorderPainted(false);
        imageWrapper.setContentAreaFilled(false);
        imageWrapper.setFocusPainted(false);
        String urlString = brandingProperties.get("branding.url");
        if(urlString != null) {
            try {
                final URL url = new URL(urlString);
                imageWrapper.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                imageWrapper.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        SystemUtilities.openUrl(url);
                    }
                });
            } catch (MalformedURLException e) {
                // do nothing
            }
        }
        standardActionToolBar.add(imageWrapper, toolBarConstraints);
    }

    /**
     * Reads branding-properties.xml from the working directory and returns null when it is absent.
     * Each <property> child contributes its name and value attributes; a later duplicate name
     * overwrites an earlier one. For example, a single <property name="branding.image"
     * value="logo.png"/> yields {branding.image=logo.png}. Parse and I/O errors are rethrown as
     * RuntimeException.
     */
    Map<String, String> getBrandingProperties() {
        File optionsFile = new File("branding-properties.xml");
        if(!optionsFile.exists()) {
            return null;
        }
        try {
            Element rootElement = new FastSaxBuilder().build(optionsFile).getRootElement();
            Map<String, String> properties = new HashMap<String, String>();
            for(Element property : (List<Element>)rootElement.getChildren("property")) {
                properties.put(property.getAttributeValue("name"), property.getAttributeValue("value"));
            }
            return properties;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Paints a vertical gradient between two fixed colors, both brightened while the pointer
     * hovers. A click opens the license dialog for the restricted features, and the panel is shown
     * only while License.isProVersion() is false.
     */
    private JPanel generateEvolvePanel() {
        final AtomicBoolean hovering = new AtomicBoolean(false);
        final JPanel evolvePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Color gradientTop = new Color(0xFF8800);
                Color gradientBottom = new Color(0xB12900);
                if(hovering.get()) {
                    gradientTop = gradientTop.brighter();
                    gradientBottom = gradientBottom.brighter();
                }
                GradientPaint gradientPaint = new GradientPaint(0,0, gradientTop, 0, getHeight(), gradientBottom);
                ((Graphics2D)g).setPaint(gradientPaint);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        evolvePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hovering.set(true);
                evolvePanel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hovering.set(false);
                evolvePanel.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release outside the panel's bounds is ignored, so pressing and then dragging
                // off the panel cancels the click.
                if(e.getX() < 0 || e.getX() > evolvePanel.getWidth() ||
                        e.getY() < 0 || e.getY() > evolvePanel.getHeight()) {
                    return;
                }
                com.nordedex.iseek.license.i.a("Features " + License.restrictedName(true), ISeekFrame.this, false);
                // Visibility is checked again after the dialog, in case the license changed while
                // it was open.
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        evolvePanel.setPreferredSize(new Dimension(10, 20));
        evolvePanel.setOpaque(true);
        evolvePanel.setBorder(new MatteBorder(0,0,0,1, Color.gray));
        evolvePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        evolvePanel.add(new JLabel("<html><font color=\"white\">Features " + License.restrictedName(true) + "</font></html>"));
        checkEvolveButtonVisibility(evolvePanel);
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        return evolvePanel;
    }

    private void checkEvolveButtonVisibility(JPanel evolvePanel) {
        evolvePanel.setVisible(!License.isProVersion());
    }

    /**
     * Records that expanding the viewer hid the help panel, so that collapsing shows it again;
     * help the user had closed stays closed.
     */
    private boolean helpWasVisible = false;

    /**
     * Non-user calls that match the current state do nothing, while user toggles always proceed.
     * Expanding hides visible help and sets helpWasVisible; collapsing restores help only when
     * that flag is set, and every other path clears it. For example: help visible, expand → help
     * hidden and flag true; collapse → help shown and flag false. The selected panel must be a
     * DatabaseServicePanel, because it is cast without a check.
     */
    final void setViewerExpanded(boolean shouldExpand, boolean userDrivenEvent) {
        if(!userDrivenEvent && shouldExpand == expandViewerAction.isSelected()) {
            return;
        }
        expandViewerAction.setSelected(shouldExpand);
        if (shouldExpand && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().a_13.setSelected(false);
            helpWasVisible = true;
        } else if (!shouldExpand && helpWasVisible) {
            helpPanel.setVisible(true);
            menuHelper.getStandardActions().a_13.setSelected(true);
            helpWasVisible = false;
        } else {
            helpWasVisible = false;
        }

        DatabaseServicePanel databaseSerCivePanel = (DatabaseServicePanel) getSelectedServicePanel();
        databaseSerCivePanel.setDocumentTableCollapsed(shouldExpand);
        // When Y.a returns false for the table panel, focus goes to the visible document viewer,
        // or to the filter box when no viewer component exists.
        boolean skipFirst = com.nordedex.utilities.Y.a(databaseSerCivePanel.getDocumentTablePanel());
        serviceTreeSplit.setCollapsed(shouldExpand);
        if (!skipFirst) {
            DocumentViewerWrapper visibleDocumentViewerWrapper = databaseSerCivePanel.getDocumentTablePanel().getSelectedDocumentViewerWrapper();

            if (visibleDocumentViewerWrapper == null || visibleDocumentViewerWrapper.getComponent() == null) {
                filterBox.requestFocusInWindow();
            } else {
                visibleDocumentViewerWrapper.getComponent().requestFocusInWindow();
            }
        }
    }

    /**
     * Casts without a check; the split actions are only enabled while a DatabaseServicePanel with
     * selected documents is shown.
     */
    private void splitViewer(boolean vertical) {
        DatabaseServicePanel servicePanel = (DatabaseServicePanel) getSelectedServicePanel();
        servicePanel.getDocumentTablePanel().getViewersPanel().split(vertical);
    }

    /**
     * Starting a search filters the current target with a CONTAINS condition on SearchQuery.a and
     * repaints the panel; stopping clears the filter. Both do nothing while no target is set.
     */
    private final SearchPanelListener filterListener = new SearchPanelListener() {
        public void searchStarted(String query) {
            bO.b("search started(" + query + ")");
            SearchQuery filterQuery = SearchQuery.b.a(SearchQuery.a, Condition.CONTAINS, query);
            com.nordedex.core.services.j filterTarget = getFilterTarget();
            if (filterTarget != null) {
                filterTarget.filterBy(filterQuery);
                getSelectedServicePanel().repaint();
            }
        }

        public void searchStopped() {
            com.nordedex.core.services.j filterTarget = getFilterTarget();
            if (filterTarget != null) {
                filterTarget.clearFilter();
            }
        }
    };

    /**
     * Re-runs servicesSelectionChanged on the event thread when the selected service's status
     * really changes; notifications with an unchanged status are ignored. It is added to the
     * service being shown and removed from the previous one.
     */
    com.nordedex.core.services.i selectedServiceListener = new com.nordedex.core.services.i.a() {
        public void a(final g gService, final GeneiousService.ServiceStatus oldStatus, final GeneiousService.ServiceStatus newStatus) {
            if (newStatus == oldStatus)
                return;
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
        }
    };

    /**
     * Created once, on the first selection change, and reused whenever a service has no panel of
     * its own and when nothing is selected.
     */
    DefaultServicePanel defaultServicePanel;

    private u backwardsAndForwards;

    /**
     * An expanded viewer is collapsed first and the method is rescheduled through ae.b, so the
     * swap never happens while expanded. Otherwise it reads the tree selection, or the pending
     * override, and builds or reuses a panel, then drives the filter box, help text and viewer
     * actions from the result.
     */
    final void servicesSelectionChanged() {

        com.nordedex.utilities.ae.a();
        if (expandViewerAction.isSelected()) {
            setViewerExpanded(false, false);
            com.nordedex.utilities.ae.b(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }
        if (defaultServicePanel == null) {
            defaultServicePanel = new DefaultServicePanel(null);
        }

        selectedService = serviceTree.getSelectedService();
        if (TestGeneious.isRunningTest()) {
            GeneralUtilities.println("selectedService=" + (selectedService != null ? selectedService.d_3() : "[null]"));
        }
        List<g> extraSelectedServices = serviceTree.getExtraSelectedServices();
        // A pending override replaces the tree's choice and drops any extra selections, so a
        // programmatic switch always shows one service.
        if (overrideSelectedService != null) {
            selectedService = overrideSelectedService;
            extraSelectedServices = Collections.emptyList();
        }
        // J.a(null, null), the same call the constructor makes, runs whenever nothing is selected
        // or the selection is not a WritableDatabaseService.
        if(selectedService == null || !(selectedService.a() instanceof WritableDatabaseService)) {
            J.a(null, null);
        }
        bO.b("selected service =" + (selectedService != null ? selectedService.a_5() : "null"));
        bO.b("previouslySelectedService service =" + (previouslySelectedService != null ? previouslySelectedService.a_5() : "null"));


        // The filter text is cleared on every switch, and fireSearchTextChanged below reapplies
        // the now-empty text to the new panel.
        filterBox.clearSearchText();

        menuHelper.serviceUnselected();
        // The listener is removed from the previous service before a new one is added, so status
        // changes of a service no longer shown do not trigger this method.
        if (previouslySelectedService != null)
            previouslySelectedService.b(selectedServiceListener);
        boolean hasChangedServicePanels = false;

        String serviceSelectedClass = selectedService == null ? "null" : selectedService.a().getClass().getName();
        usageTrackingLogger.info("serviceSelectedClass=" + serviceSelectedClass);
        if (selectedService == null) {
            selectedServicePanel = null;
        } else {
            // Several selected services get a new DatabaseServicePanel on each change, built on
            // the first service, which must therefore be a DatabaseService. In this branch no
            // status listener is added and menuHelper.serviceSelected is not called.
            if (!extraSelectedServices.isEmpty()) {
                selectedServicePanel = new DatabaseServicePanel(
                        (DatabaseService) selectedService.a(),
                        extraSelectedServices,
                        menuHelper,
                        mainFrameHelper, true,
                        ""
                );
                hasChangedServicePanels = true;
            }
            else {
                ServicePanel newServicePanel = defaultServicePanel;
                selectedService.a_10(selectedServiceListener);
                // A service whose c_4() is false is shown with the shared default panel.
                if(selectedService.c_4()){
                    newServicePanel = selectedService.a(menuHelper, mainFrameHelper);
                }
                // The old panel is told it was unselected only when the panel really changes, so
                // reselecting the same service does not cycle it.
                if (newServicePanel != selectedServicePanel) {
                    if(selectedServicePanel != null) {
                        selectedServicePanel.servicePanelUnselected();
                    }
                    selectedServicePanel = newServicePanel;
                    hasChangedServicePanels = true;
                }
                menuHelper.serviceSelected(selectedService);
            }


        }
        actionPanelManager.a(selectedService);
        previouslySelectedService = selectedService;

        // servicePanelSelected is called only for a panel that actually changed.
        if (hasChangedServicePanels && selectedServicePanel != null) {
            selectedServicePanel.servicePanelSelected();

        }

        // The filter box is enabled only for panels that are services.j filter targets, and the
        // target field follows the same test.
        if (selectedServicePanel != null) {
            filterBox.setEnabled(selectedServicePanel instanceof com.nordedex.core.services.j);

            if (selectedServicePanel instanceof com.nordedex.core.services.j) {
                currentFilterTarget = (com.nordedex.core.services.j) selectedServicePanel;
            }
            else {
                currentFilterTarget = null;
            }

            filterBox.fireSearchTextChanged();
        }
        else {
            filterBox.setEnabled(false);
        }

        // The default panel is substituted only after the filter setup, so it never becomes the
        // filter target through this path.
        if (selectedServicePanel == null) {
            selectedServicePanel = defaultServicePanel;
        }

        // The old panel is removed before the new one is added, and the wrapper is validated so
        // the new panel is laid out before it repaints.
        servicePanelWrapper.removeAll();
        selectedServicePanel.setMinimumSize(new Dimension(MIN_SERVICE_PANEL_WIDTH, 0));
        servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);
        servicePanelWrapper.validate();
        selectedServicePanel.repaint();

        setHelpTextToServiceHelp();
        // The viewer actions are enabled only for a database panel whose selection holds at least
        // one document; one selected document is enough.
        if (selectedServicePanel instanceof DatabaseServicePanel){
            DatabaseServicePanel databaseServicePanel = (DatabaseServicePanel) selectedServicePanel;
            int selectedDocumentsCount = databaseServicePanel.getSelectedDocuments().size();
            boolean optionsEnabled = selectedDocumentsCount > 0;
            if(optionsEnabled) {
                ignoreNextSetHelpText = true;
            }
            setViewerActionsEnabled(optionsEnabled);
        }else {
            setViewerActionsEnabled(false);
        }
        u.d();

        menuHelper.getStandardActions().b_3();
    }

    /**
     * Set to true by servicesSelectionChanged when the newly shown database panel already has
     * selected documents; this class only sets it.
     */
    boolean ignoreNextSetHelpText = false;

    /**
     * With no service selected, the help panel shows a welcome title with an empty body. The text
     * comes from selectedService, so a pending override is not taken into account.
     */
    final void setHelpTextToServiceHelp(){
        String help = "";
        String serviceName = "Welcome to " + com.nordedex.geneious.common.f.c();
        if (selectedService != null) {
            help = selectedService.c();
            serviceName = selectedService.a_5();
        }
        if (helpPanel != null) {
            helpPanel.setHelpText(serviceName, help);
        }
    }

    /**
     * A pending override from setSelectedServices takes precedence over the last tree selection.
     */
    public g getSelectedService() {
        if (overrideSelectedService != null)
            return overrideSelectedService;
        return selectedService;
    }

    public ServicePanel getSelectedServicePanel() {
        return selectedServicePanel;
    }

    public com.nordedex.core.services.j getFilterTarget() {
        return currentFilterTarget;
    }

    /**
     * Always throws, whatever the file, since the frame never loads documents from files.
     */
    protected boolean readFromFile(File file) throws IOException {
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    /**
     * Always throws, whatever the file, since the frame never saves itself to files.
     */
    protected boolean writeToFile(File file) {
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }

    /**
     * Returns an exportable component meant to represent the current state of the application.
     * <p/>
     * If the visible help panel is the menu target, its current content is used; otherwise the
     * selected service panel's exportable component is returned.
     *
     * @return the appropriate exportable component.
     */
    public JComponent getExportableComponent() {
        // Help content is exported only when the help panel is visible and Y.a accepts it together
        // with the menu target component. A null from the help side falls through to the service
        // panel.
        if (helpPanel != null && helpPanel.isVisible() && com.nordedex.utilities.Y.a(helpPanel, menuHelper.getMenuTargetComponent())) {

            JComponent helpComponent = helpPanel.getCurrentComponent();

            if (helpComponent != null) {
                helpComponent = getExportableComponent(helpComponent);
            }
            if (helpComponent != null) {
                return helpComponent;
            }

        }
        ServicePanel servicePanel = getSelectedServicePanel();

        if (servicePanel != null) {
            return servicePanel.getExportableComponent();
        }
        return null;
    }

    /**
     * Walks down through JPanels with exactly one JComponent child and stops at the first
     * DocumentViewerWrapper, Printable or Exportable. A JScrollPane yields its view when that is a
     * JComponent, otherwise the pane itself; any other component is returned as it is. For
     * example, JPanel → JPanel → JScrollPane(view=JTable) returns the JTable. A null input returns
     * null.
     */
    private JComponent getExportableComponent(JComponent component) {
        while (component != null) {
            if (component instanceof DocumentViewerWrapper) {
                return component;
            }
            else if (component instanceof Printable) {
                return component;
            }
            else if (component instanceof Exportable) {
                return ((Exportable) component).getExportableComponent();
            }
            else {
                if (component instanceof JScrollPane) {
                    Component child = ((JScrollPane) component).getViewport().getView();
                    if (child instanceof JComponent) {
                        return (JComponent) child;
                    }
                    return component;
                }
                if (component instanceof JPanel && component.getComponentCount() == 1 && component.getComponent(0) instanceof JComponent) {
                    component = (JComponent) component.getComponent(0);
                }
                else {
                    return component;
                }
            }

        }
        return null;
    }

    /**
     * An empty list trips the assertion and returns without selecting anything. The override is
     * set before the thread starts, so getSelectedService reports the first service at once. The
     * thread waits for serviceTree, then tries the tree selection on the event thread up to 15
     * times, sleeping 100 ms between tries (1.4 s of sleeps in total).
     */
    public void setSelectedServices(final List<g> services, final Runnable onSelected, final boolean runOnFailure) {
        if (services.isEmpty()) {
            assert false : "setSelectedService empty?!";
            return;
        }
        overrideSelectedService = services.get(0);
        new Thread("setSelectedService") {
            public void run() {
                if (overrideSelectedService == services.get(0))
                    overrideSelectedService = null;
                while (serviceTree == null) {
                    ThreadUtilities.sleep(200);
                }
                final AtomicBoolean selectedFlag = new AtomicBoolean();
                Runnable selectRunnable = new Runnable() {
                    public void run() {

                        List<GeneiousService> selectedServices = new ArrayList<GeneiousService>();
                        for (g s : services) {
                            selectedServices.add(s.a());
                        }
                        boolean selected = serviceTree.selectServices(selectedServices);
                        // onSelected runs on the event thread right after a successful selection,
                        // inside the same runnable.
                        if (selected && onSelected != null) {
                            onSelected.run();
                        }
                        selectedFlag.set(selected);
                    }
                };
                int tries = 0;
                do {
                    if (tries != 0) {
                        ThreadUtilities.sleep(100);
                    }
                    ThreadUtilities.invokeNowOrWait(selectRunnable);
                    tries++;
                }
                while (!selectedFlag.get() && tries < 15);
                // After 15 failed tries, onSelected runs on this worker thread only when
                // runOnFailure is true, and the failure is logged with the first service's name.
                if (!selectedFlag.get()) {
                    if (runOnFailure && onSelected != null)
                        onSelected.run();
                    bO.d("Failed to select service " + services.get(0).a_5());
                }
            }
        }.start();
    }

    /**
     * Unlike getSelectedService, this ignores any pending override and reports the last tree
     * selection.
     */
    public GeneiousService getSelectedGeneiousService() {
        if (selectedService == null)
            return null;
        return selectedService.a();
    }

    /**
     * Returns true if the window is ready to close.
     *
     * @return true if the window is ready to close.
     */
    public boolean canClose() {
        // Defers to the shown panel; with no panel shown, the window can always close.
        ServicePanel servicePanel = getSelectedServicePanel();
        if (servicePanel != null) {
            return servicePanel.canClose();
        }
        return true;
    }

    /**
     * Set through setClosedViaTermSignal; when true, confirmClose skips the exit question
     * entirely.
     */
    private boolean closedViaTermSignal = false;

    public void setClosedViaTermSignal() {
        closedViaTermSignal = true;
    }

    /**
     * The wording is "Quit" on Mac and "Exit" elsewhere. The dialog can remember the answer under
     * the "confirmExitProgram" key. Any result other than the quit button, including Cancel or
     * closing the dialog, returns false and stops the shutdown.
     */
    private boolean confirmClose() {
        if (closedViaTermSignal) {
            return true;
        }
        else {
            String quitMsg = (SystemUtilities.isMac() ? "Quit " : "Exit ") + Geneious.getName();

            String option = Dialogs.showDialogWithRememberMyPreference(
                    new Dialogs.DialogOptions(
                            new String[]{quitMsg, "Cancel"},
                            "Confirm " + (SystemUtilities.isMac() ? "Quit" : "Exit"),
                            this,
                            Dialogs.DialogIcon.QUESTION
                    ),
                    "Are you sure you want to " + (SystemUtilities.isMac() ? "quit" : "exit") + " " + Geneious.getName() + "?",
                    "confirmExitProgram",
                    "Don't ask again"
            );

            if (!quitMsg.equals(option)) {
                return false;
            }
        }
        return true;
    }

    public ServiceTreePanel getServiceTree() {
        return serviceTree;
    }

    public z getMenuHelper() {
        return menuHelper;
    }
}
