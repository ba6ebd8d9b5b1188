package com.nordedex.iseek.application;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.components.GCheckBox;
import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.FilterTarget;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServicePanelProvider;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.PrivateServiceUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GlobalStatusManager;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.MemoryMonitor;
import com.nordedex.utilities.Messages;
import com.nordedex.utilities.Utils;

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
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

import unnamed.PostInitialisation;

/**

 * The "main frame" for the application. Contains the service tree, help
 * panel and filter box
 */
public class ISeekFrame extends DocumentFrame {

    // the preferences for the whole main frame
    private static Preferences PREFS = Preferences.userNodeForPackage(ISeekFrame.class);

    // the menu helper which deals with standard menus
    private MenuHelper menuHelper;

    private ActionPanelManager actionPanelManager = new ActionPanelManager();

    /**
     * the single instance of a service tree panel.
     */
    private ServiceTreePanel serviceTree = null;

    /**
     * panel for the service tree panel and the help panel
     */
    private CollapsableSplitPane serviceTreeSplit;


    private SearchPanel filterBox;
    private JPanel toolBarPanel = new JPanel();

    // the current target of the filter box (or null if the selected panel can't be filtered)
    private FilterTarget currentFilterTarget = null;

    // the currently selected service panel (or null for no services are selected)
    private ServicePanel selectedServicePanel = null;

    // the currently selected service (or null for no services are selected)
    private ServiceHandle selectedService = null;

    // component beside the service panel which displays information about
    // the selected service
    HelpPanel helpPanel;

    /**
     * Holds the service that currently carries selectedServiceListener, so it can be removed on
     * the next change.
     */
    private ServiceHandle previouslySelectedService;

    // panel which contains the service panel
    private JPanel servicePanelWrapper;

    // service which is currently overriding selected service
    private ServiceHandle overrideSelectedService;

    private ServicePanelProvider mainFrameHelper;

    // the minimum width of the service panel in pixels
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;

    private HangWatcher hangWatcher;

    private GeneiousAction.ToggleAction expandViewerAction;

    /**
     * One-shot flag, cleared by the first setHelpText call that it suppresses.
     */
    private boolean ignoreNextSetHelpText = false;

    private static final String KEY_HIDE_EVOLVE = "hideEvolveButton";

    //the preferences for the frame itself
    /** Preference key used to store the normal width of the frame*/
    public static final String KEY_WIDTH = "width";
    /** Preference key used to store the normal x location of the frame*/
    public static final String KEY_X = "x";
    /** Preference key used to store the maximized width of the frame*/
    public static final String KEY_MAXIMIZED_WIDTH = "maximizedWidth";
    /** Preference key used to store the maximized x location of the frame*/
    public static final String KEY_MAXIMIZED_X = "maximizedX";
    /** Preference key used to store the normal height of the frame*/
    public static final String KEY_HEIGHT = "height";
    /** Preference key used to store the normal y location of the frame*/
    public static final String KEY_Y = "y";
    /** Preference key used to store the maximized height of the frame*/
    public static final String KEY_MAXIMIZED_HEIGHT = "maximizedHeight";
    /** Preference key used to store the maximized y location of the frame*/
    public static final String KEY_MAXIMIZED_Y = "maximizedY";
    /** Preference key used to store the extended state (iconified etc.) of the frame*/
    public static final String KEY_EXTENDED_STATE = "extendedState";

    /**
     * Constructor
     *
     * @param title text used for the title for this main frame
     */
    public ISeekFrame(String title) {
        mainFrameHelper = new ServicePanelProvider() {

            public ServicePanel getSelectedServicePanel() {
                return ISeekFrame.this.getSelectedServicePanel();
            }

            public ServiceHandle getSelectedService() {
                return ISeekFrame.this.getSelectedService();
            }

            public void setSelectedService(final ServiceHandle service, Runnable s, final boolean runRunnableIfCouldntSelectService) {
                ISeekFrame.this.setSelectedService(service, s, runRunnableIfCouldntSelectService);
            }

            public void helpPanelViewerSelected(String pathName,
                    Icon icon,
                    JComponent component,
                    AnnotatedDocument[] documents,
                    DocumentViewer viewer) {
                helpPanel.helpPanelViewerSelected(pathName, icon, component,
                        documents, viewer);
            }

            public void documentTableSelectionChanged() {
                helpPanel.checkViewerDocumentsExist();
                FrameManager.checkViewedDocumentsExist();
                ServicePanel sp = getSelectedServicePanel();
                if (sp instanceof DatabaseServicePanel) {
                    DatabaseServicePanel dsp = (DatabaseServicePanel)sp;
                    // Expanding the viewer only makes sense with at least one document selected.
                    expandViewerAction.setEnabled(dsp.getSelectedDocuments().size() > 0);
                }
            }

            public void documentTabelModelChanged() {
                menuHelper.getStandardActions().selectedServicePanelChanged();
            }

            public boolean isTutorialShowing() {
                return helpPanel != null && helpPanel.isTutorialShowing();
            }

            public void setViewerExpanded(boolean viewerExpanded) {
                ISeekFrame.this.setViewerExpanded(viewerExpanded, false);
            }

            public void setHelpText(String title, String body) {
                Utils.assertIsDispatchThread();
                // This is a one-shot skip. servicesSelectionChanged sets the flag when the new
                // database panel already has selected documents, so the service help it just
                // showed survives the first help text pushed through the provider.
                if(ignoreNextSetHelpText) {
                    ignoreNextSetHelpText = false;
                    return;
                }
                helpPanel.setHelpText(title, body);
            }

            public void showHelp() {
                helpPanel.showHelp();
            }

            public void resetHelpTextToDefault() {
                setHelpTextToServiceHelp();
            }

        };
        // The provider is registered before menuHelper and the help panel exist. Its callbacks
        // rely on them only after initializeComponents.
        ServiceRegistry.setPanelProvider(mainFrameHelper);

        ServiceUtilitiesImplementation.setImplementation(this);

        PrivateServiceUtilities.setImplementation(new PrivateServiceUtilities() {

            protected void _setSelectedService(String serviceUniqueId) {
                ServiceHandle selectService = ServiceRegistry.getServiceById(serviceUniqueId);
                if(selectService == null) {
                    return;
                }
                mainFrameHelper.setSelectedService(selectService, null, false);
                // Blocks only when called off the event thread, polling every 100 ms with no
                // timeout until the selected service has the requested id and, for a database
                // panel, the panel shows that same service. On the event thread it returns at
                // once, because the selection is applied by a worker that needs the event thread
                // to finish.
                if(!EventQueue.isDispatchThread()) {
                    ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                    ServiceHandle selectedService = mainFrameHelper.getSelectedService();
                    // wait until the requested service and its panel are selected
                    while(servicePanel == null || selectedService == null || !selectedService.getInternalService().getUniqueID().equals(serviceUniqueId) || servicePanel instanceof DatabaseServicePanel && !((DatabaseServicePanel)servicePanel).getService().getUniqueID().equals(serviceUniqueId)) {
                        ThreadUtilities.sleep(100);
                        servicePanel = mainFrameHelper.getSelectedServicePanel();
                        selectedService = mainFrameHelper.getSelectedService();
                    }
                }
            }

            // Runs on its own thread because _setSelectedService blocks off the event thread until
            // the selection lands. The search call itself goes back to the event thread. A
            // non-database service makes the worker throw, and the caller never sees that
            // exception.
            protected void _basicSearchService(final String serviceUniqueId, final String query) {
                Runnable searchTask = new Runnable() {
                    public void run() {
                        _setSelectedService(serviceUniqueId);

                        ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                        if(!(servicePanel instanceof DatabaseServicePanel)) {
                            throw new IllegalArgumentException("Service is not a database service!");
                        }
                        final DatabaseServicePanel databaseServicePanel = (DatabaseServicePanel)servicePanel;
                        assert databaseServicePanel.getService().getUniqueID().equals(serviceUniqueId) : "Sources panel not selected!";

                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                databaseServicePanel.doBasicSearch(query);
                            }
                        });
                    }

                };
                new Thread(searchTask, "Run basic search").start();
            }

            // Returns an empty array rather than null when the selected panel holds no documents.
            protected AnnotatedPluginDocument[] _getCurrentlyViewedDocuments() {
                ServicePanel selected = getSelectedServicePanel();
                if (selected instanceof DatabaseServicePanel) {
                    return DocumentList.Utilities.getInternalAnnotatedDocuments(((DatabaseServicePanel)selected).getAllDocuments());
                }
                return new AnnotatedPluginDocument[0];
            }
        });

        ViewPreferences.setServicePanelProvider(mainFrameHelper);

        menuHelper = new MenuHelper(mainFrameHelper, new StandardActions.StandardActionProvider() {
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
        backwardsAndForwards = new BackwardsAndForwards(menuHelper, mainFrameHelper);
        new MemoryMonitor(1000, false);
        // The hang watcher starts with a 90 s timeout to cover startup. It is cut to 30 s once
        // initialisation ends, and left null when the disableHangChecking system property is set.
        hangWatcher = System.getProperty("disableHangChecking", null) == null ? new HangWatcher(90 * 1000, new HangWatcher.HangHandler() {
            public void handleHang(String details) {
                ErrorUtilities.handleHang(details);
            }
        }) : null;
        GuiUtilities.setMainFrame(this);
        Messages.setErrorMessageHandler(new Messages.ErrorMessageHandler() {
            public void showErrorMessage(String message) {
                Dialogs.showMessageDialog(message, "Error", null, Dialogs.DialogIcon.ERROR);
            }
        });
        setIconImage(IconUtilities.getImage("geneious_32.png"));

        ISeekMain.fireStatusChange("Starting " + Program.nameAndVersion() + " ...");
        setTitle(title);

        // Starts with no selected documents before any service panel exists.
        OperationManager.setSelectedDocuments((DocumentList)null, null);
        // The frame never closes itself, and the windowClosing handler does nothing. Exit has to
        // go through requestClose and tryShutdown.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent windowevent) {
            }
        });
        FrameManager.setMainFrame(this);
    }

    /**
     * @return the main frame, or null before it has been created
     */
    public static ISeekFrame getInstance() {
        return FrameManager.getMainFrame();
    }

    public void createServices() {
        ServiceInitialiser.initialiseServices();
    }

    public static boolean isTesting = false;
    public void performInitialisationAfterISeekFrameCreated() {
        long start = Logs.start();
        LicenseImplementationSetter.setImplementation(LicenseFacade.getInstance());
        Logs.duration(start, 500, "loading license.");
        LicenseFacade.notifyProChange();
        setTitle(LicenseFacade.getStatusText());
        //noinspection unchecked
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                setTitle(LicenseFacade.getStatusText());
            }
        });
    }

    public void performInitialisationAfterMainFrameHasBeenInitialised() {
        ErrorUtilities.checkForSavedIncidents();
        // Null when hang checking was disabled at startup.
        if(hangWatcher != null) {
            hangWatcher.setHangTimeout(30 * 1000);
        }
        isFinishedInitializing.set(true);
        PostInitialisation.perform();
        ISeekServices.documentUpgradeCheck(ISeekServices.getLocalDatabaseService());
        if(servicePanelWrapper != null && helpPanel != null) {
            Logs.info("Main Frame initialization comlete. isVisible="+isVisible()+" isShowing="+isShowing()+" servicePanel.isShowing="+servicePanelWrapper.isShowing()+" helpPanel.isShowing="+helpPanel.isShowing()+" Valid="+isValid()+" helpPanel pos="+helpPanel.getLocation());
        }
    }

    /**
     * Set once, at the end of performInitialisationAfterMainFrameHasBeenInitialised.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);

    public static void showWelcomeDialog(final Component parentForWelcomeDialog, final SimpleListener mainFrameDisplayer) {
        WelcomeDialogShower.show(parentForWelcomeDialog, mainFrameDisplayer);
    }

    public static boolean isWelcomeDialogOrFinishedInitializing() {
        return WelcomeDialogShower.isWelcomeDialogShowing() || isFinishedInitializing.get();
    }

    /**
     * This is useful for when Geneious is shutdown without exiting the application
     */
    public void startupAfterShutdown() {
        // Pairs with tryShutdown(false, ...). It restarts plugins and resumes operations off the
        // event thread.
        new Thread("Start plugins after shutdown") {
            public void run() {
                FilePreferencesFactory.startFlushingTimer();
                PluginManager.startPlugins();
                OperationManager.resumeOperations();
            }
        }.start();
    }

    public boolean requestClose() {
        return tryShutdown(true, true, null);
    }

    /**
     * Shutdown Geneious, showing a dialog if quitting actions take a long time.
     *
     * @param reallyExit indicates whether the purpose of the shutdown is to save user preferences, or to exit the
     * application.
     * @param showDelayDialog If true, a "Please Wait..." dialog will be shown otherwise it won't
     * @param runWhenComplete a Runnable to execute on the shutdown thread when shutdown is complete.  It is only
     * executed if reallyExit is false.
     * @return false if the shutdown was cancelled or the application is exiting, true otherwise
     */
    public boolean tryShutdown(final boolean reallyExit, final boolean showDelayDialog, final Runnable runWhenComplete) {
        Utils.assertIsDispatchThread();
        // Shared by the three threads started below. Once set, the force-quit prompt stops and the
        // delay dialog is no longer shown.
        final AtomicBoolean isShutdown = new AtomicBoolean(false);
        final long exitStartTime = System.currentTimeMillis();

        // Each check can veto in turn: running operations, other frames, the help panel, the
        // services, then license reactivation on a real exit only. A veto returns before any
        // shutdown work starts.
        if(!OperationManager.confirmShutdown()) {
            return false;
        }

        if(!FrameManager.canAllFramesClose()) {
            return false;
        }

        if(helpPanel != null) {
            if(!helpPanel.clear()) {
                return false;
            }
        }
        if(!ServiceRegistry.canShutdown()) {
            return false;
        }

        if(reallyExit && !LicenseFacade.reactivate()) {
            return false;
        }

        final String message = "Shutting down "+Program.name()+" services, this may take a while.";
        final String shutdownMessage = message + (reallyExit ? "\nPlease do not terminate "+Program.name()+"." : "");
        final DelayDialog closeDialog = new DelayDialog(this, shutdownMessage);
        // Start actually shutting down Geneious
        final boolean doBackup = reallyExit && BackupAction.checkLastBackupDate();

        new Thread("shutdown geneious") {
            public void run() {
                savePreferences();
                // Passes true when only saving, or when a backup will follow the exit.
                ISeekMain.shutdownGeneiousApplication(!reallyExit || doBackup);
                long duration = System.currentTimeMillis() - exitStartTime;
                // Only shutdowns taking more than 50 ms are logged.
                if(duration > 50) {
                    Logs.temp("Took " + duration + " ms to shutdown");
                }
                isShutdown.set(true);
                if(!reallyExit) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            closeDialog.setVisible(false);
                        }
                    });
                    if(runWhenComplete != null) {
                        runWhenComplete.run();
                    }
                }
                else {
                    //run this on the shutdown thread rather than going back to the event thread.
                    doExit(closeDialog, doBackup);
                }
            }
        }.start();

        new Thread("ask user if they wish to force quit every 10 seconds") {
            public void run() {
                while(true) {
                    long startTime = System.currentTimeMillis();
                    // The prompt comes every 10 s when exiting and every 20 s otherwise. The wait
                    // is measured against the clock in 500 ms steps.
                    final int sleepTime = reallyExit ? 10 * 1000 : 20 * 1000;
                    while(System.currentTimeMillis() - startTime < sleepTime) {
                        ThreadUtilities.sleep(500);
                    }
                    if(isShutdown.get()) {
                        return;
                    }

                    Runnable runnable = new Runnable() {
                        public void run() {
                            String messageStart;
                            if(reallyExit) {
                                messageStart = Program.name() + " has taken more than " + (sleepTime / 1000) + " seconds to shutdown.";
                            }
                            else {
                                messageStart = "Uh oh, " + Program.name() + " is taking a long time to shutdown its services. Unfortunately the program cannot recover from this.";
                            }
                            String messageBody = messageStart + "\n\nYou can either wait for longer or force " + Program.name() + " to shutdown (not recommended).";

                            ErrorUtilities.handleHang(HangWatcher.getAllThreadStackTraces());
                            final File logFile = DataDirectory.getFileInUserDataDirectory("hang.log");
                            messageBody += "\n\nIf this continues to happen, please send the file " + logFile + " to " + Program.errorEmail();

                            String shutdownNow = "Shutdown " + (reallyExit ? "Now" : Program.name());
                            Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {"Wait", shutdownNow},
                                    "Cannot Shutdown Services", closeDialog, Dialogs.DialogIcon.WARNING), messageBody);
                            // The flag is checked again because shutdown may have finished while
                            // the dialog was open. Force quit releases the data directory lock
                            // before exiting with status 10.
                            if (!isShutdown.get() && shutdownNow.equals(result)) {
                                DataDirectoryLock.releaseDataLock();
                                System.exit(10);
                            }
                        }
                    };
                    try {
                        // invokeAndWait holds this thread until the user answers, so prompts never
                        // pile up. After "Wait", the delay dialog is shown again if shutdown is
                        // still running.
                        SwingUtilities.invokeAndWait(runnable);
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                if(!isShutdown.get() && showDelayDialog) {
                                    closeDialog.setVisible(true);
                                }
                            }
                        });
                    }
                    catch(InterruptedException e) {
                        // Either failure is only printed, and the loop keeps prompting.
                        e.printStackTrace();
                    }
                    catch(InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        new Thread("Wait until time to show shutdown dialog") {
            public void run() {
                // The delay dialog appears only if shutdown is still running after 1 s.
                int showDialogTime = 1000;
                ThreadUtilities.sleep(showDialogTime);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if(!isShutdown.get() && showDelayDialog) {
                            closeDialog.setVisible(true);
                        }
                    }
                });
            }
        }.start();

        // Returns true when only saving and false when exiting. The shutdown continues on the
        // threads above either way.
        return !reallyExit;
    }

    /**
     * Runs on its own thread so the backup can use the event thread for its dialogs.
     */
    private void doExit(final DelayDialog closeDialog, final boolean doBackup) {
        new Thread() {
            public void run() {
                try{
                    // Server mode skips both hiding the dialog and the backup.
                    if(!Geneious.isServer() ) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                closeDialog.setVisible(false);
                            }
                        });
                        if(doBackup) {
                            BackupAction.doBackup(null, false, true);
                        }
                    }
                }
                catch(Throwable t) {
                    ErrorUtilities.displayExceptionMessage("An error occurred while checking backup status", t, null, true);
                }
                finally {
                    //this is here, so the program will shutdown if doBackup throws an error
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            System.exit(0);
                        }
                    });
                    // This is a second exit after 5 s, for the case where the event thread never
                    // runs the exit queued above.
                    ThreadUtilities.sleep(5000);
                    System.exit(0);
                }
            }
        }.start();
    }

    /**
     * Sets the size/location of this window according to saved preferences
     */
    private void loadPreferences() {
        // The defaults are 1100 by 720 when nothing has been saved yet.
        int w = PREFS.getInt(KEY_WIDTH, 1100);
        int h = PREFS.getInt(KEY_HEIGHT, 720);
        setSize(new Dimension(w, h));
        // by default normal on the mac, maximized elsewhere

        final int extendedState = PREFS.getInt(KEY_EXTENDED_STATE, (SystemUtilities.isMac() ? NORMAL : Frame.MAXIMIZED_BOTH));
        if(SystemUtilities.isLinux()) {
            // on Linux the extended state is applied later on the event thread
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setExtendedState(extendedState);
                }
            });
        }
        else {
            setExtendedState(extendedState);
        }

        Dimension screenSize = getToolkit().getScreenSize();
        Rectangle bounds = this.getBounds();
        // By default the frame is centred using its size just set. For example, a 1920 px screen
        // and a 1100 px frame give x = 410.
        setLocation(
                PREFS.getInt(KEY_X, (screenSize.width - bounds.width) / 2),
                PREFS.getInt(KEY_Y, (screenSize.height - bounds.height) / 2));
        // Saved positions from a screen layout that no longer exists are moved back onto a visible
        // screen.
        GuiUtilities.ensureWindowIsOnScreen(this);

        // add listeners for any change in size/location
        addComponentListener(new ComponentAdapter() {

            // Saving is deferred one event so that size and state have settled when they are read.
            public void componentResized(ComponentEvent componentevent) {
                savePreferencesSoon();
            }

            public void componentMoved(ComponentEvent componentevent) {
                savePreferencesSoon();
            }
        });

        addWindowStateListener(new WindowStateListener() {
            public void windowStateChanged(WindowEvent e) {
                savePreferencesSoon();
            }
        });
    }

    /**
     * Wait for an event to be processed, then save the preferences.
     */
    private void savePreferencesSoon() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                savePreferences();
            }
        });
    }

    public void savePreferences() {
        // A hidden frame reports bounds that are not the user's, so nothing is saved.
        if(!isVisible()) {
            return;
        }
        // save the current size and location
        int extendedState = getExtendedState();
        // Width and x go to the normal keys unless the frame is maximized horizontally. Any other
        // state, including iconified, writes the maximized keys. loadPreferences reads only the
        // normal keys.
        if (extendedState == Frame.NORMAL || extendedState == Frame.MAXIMIZED_VERT) {
            PREFS.putInt(KEY_WIDTH, getWidth());
            PREFS.putInt(KEY_X, (int)getLocation().getX());    
        } else{
            PREFS.putInt(KEY_MAXIMIZED_WIDTH, getWidth());
            PREFS.putInt(KEY_MAXIMIZED_X, (int)getLocation().getX());
        }

        if (extendedState == Frame.NORMAL || extendedState == Frame.MAXIMIZED_HORIZ) {
            PREFS.putInt(KEY_HEIGHT, getHeight());
            PREFS.putInt(KEY_Y, (int)getLocation().getY());    
        }else{
            PREFS.putInt(KEY_MAXIMIZED_HEIGHT, getHeight());
            PREFS.putInt(KEY_MAXIMIZED_Y, (int)getLocation().getY());    
        }


        // remember if restored or maximized
        PREFS.putInt(KEY_EXTENDED_STATE, getExtendedState());

        if (helpPanel != null) {
            helpPanel.savePreferences();
        }
    }

    public void initializeComponents() {
        menuHelper.mainFrameInit();

        loadPreferences();

        ViewPreferences.setToolbar(menuHelper.getToolBar());

        toolBarPanel.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));

        JPanel serviceTreeWrapper = new JPanel(new BorderLayout());

        final JPanel leftPanel = new JPanel(new BorderLayout(0, 0));
        leftPanel.add(serviceTreeWrapper, BorderLayout.CENTER);

        JPanel serviceTreeBottomPanel = new GPanel(new BorderLayout(0,0));
        JPanel evolvePanel = generateEvolvePanel();
        serviceTreeBottomPanel.add(evolvePanel, BorderLayout.SOUTH);
        
        leftPanel.add(serviceTreeBottomPanel, BorderLayout.SOUTH);
        if(SystemUtilities.isMac()) {
            evolvePanel.setBorder(new MatteBorder(1, 0, 0, 1, Color.gray));
            JPanel actionPanelWrapper = new GPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
            actionPanelWrapper.add(actionPanelManager.getActionPanel(), BorderLayout.CENTER);
            serviceTreeBottomPanel.add(actionPanelWrapper, BorderLayout.CENTER);
        }
        servicePanelWrapper = new JPanel();
        servicePanelWrapper.setLayout(new BorderLayout());

        // help panel
        helpPanel = new HelpPanel(menuHelper);

        // right panel
        JSplitPane rightPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        // All extra width goes to the service panel, and the help panel keeps its width.
        rightPanel.setResizeWeight(1.0);
        rightPanel.setBorder(null);

        rightPanel.setLeftComponent(servicePanelWrapper);
        rightPanel.setRightComponent(helpPanel);

        // load the help panel preferences once the window has opened
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent windowevent)
            {
                // Help panel sizes are restored once the window is realised. The listener then
                // removes itself on a later event rather than during its own dispatch.
                helpPanel.loadPreferences();
                final WindowAdapter adapter = this;
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        removeWindowListener(adapter);
                    }
                });
            }
        });
        // main splitter
        serviceTreeSplit = new CollapsableSplitPane(1, leftPanel, rightPanel, 252, 1);
        serviceTreeSplit.setBorder(null);
        serviceTreeSplit.setPreferences(PREFS);

        backwardsAndForwards.addActions();        

        // the filter list
        JPopupMenu filterList = new GPopupMenu();
        filterList.add("Any Field");

        // filter
        GeneiousActionOptions filterOptions = new GeneiousActionOptions("Focus Filter").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK | KeyEvent.ALT_MASK));
        filterBox = new SearchPanel("Filter", null, true);
        final String filterShortcut = GuiUtilities.getStringForKeyStroke(filterOptions.getShortcut());
        filterBox.setToolTipText("Filter documents by... ("+filterShortcut+")");
        filterBox.addSearchPanelListener(filterListener);
        GeneiousAction filterAction = new GeneiousAction(filterOptions) {
            public void actionPerformed(ActionEvent e) {
                filterBox.requestFocusInWindow();
            }
        };         
        menuHelper.addAction(filterAction);

        JToolBar searchPanel = new JToolBar();
        searchPanel.setFloatable(false);
        searchPanel.setLayout(new GridBagLayout());
        searchPanel.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 0, 1, 8);
        searchPanel.add(filterBox, c);
        searchPanel.add(menuHelper.getStandardActions().getSearchAction().asToolbarButton());

        // tool bar panel
        toolBarPanel.setLayout(new BorderLayout(0, 0));
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);
        toolBarPanel.add(searchPanel, BorderLayout.EAST);

        JPanel menuPanel = new JPanel(new BorderLayout(0, 0));
        menuPanel.add(toolBarPanel, BorderLayout.NORTH);

        // services tree panel
        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(menuPanel, BorderLayout.NORTH);
        getContentPane().add(serviceTreeSplit, BorderLayout.CENTER);

        serviceTree = new ServiceTreePanel(ServiceInitialiser.getISeekServicesWrapper(), true);
        // when the user selects a new service go to it
        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent treeselectionevent) {
                servicesSelectionChanged();
            }

        });
        // if there are unsaved changes, don't allow the selected service to change
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.AllowSelectionToChangeListener() {
            public boolean allowSelectionToChange() {
                final ServicePanel sp = getSelectedServicePanel();
                return sp == null || sp.canClose();
            }
        });
        serviceTreeWrapper.add(serviceTree, BorderLayout.CENTER);

        // service status (has changed)
        serviceTreeWrapper.add(GlobalStatusManager.getStatusComponent(), BorderLayout.SOUTH);

        // The shortcut is Shift plus the menu key plus O on Mac, or plus Enter elsewhere.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), false), 0.43)) {
            @Override
            public void actionToggled(ActionEvent e, boolean nowSelected) {
                setViewerExpanded(isSelected(), true);
            }
        };

        // Opening a search always restores an expanded viewer.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener() { public void objectChanged() {
            setViewerExpanded(false, false);
        } });
        // When the split collapses while the tree has focus, focus moves to the document table, or
        // to the filter box for other panels. This keeps it from staying on the hidden tree.
        serviceTreeSplit.collapseListeners.add(new SimpleListener() { public void objectChanged() {
            if(serviceTree.getTree().hasFocus()) {
                if(getSelectedServicePanel() instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel)getSelectedServicePanel()).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                }
                else {
                    filterBox.requestFocusInWindow();
                }
            }
        } });
        menuHelper.addAction(expandViewerAction);

        // divider in the View menu
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.5));

        // add Split Viewer actions
        GeneiousAction splitHorizontalAction = new GeneiousAction(MenuHelper.SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                splitViewer(false);
            }
        };
        menuHelper.addAction(splitHorizontalAction);

        GeneiousAction splitVerticalAction = new GeneiousAction(MenuHelper.SPLIT_VERTICAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                splitViewer(true);
            }
        };
        menuHelper.addAction(splitVerticalAction);

        menuHelper.assignMainFrameMenuBar(this);
        validate();
        // Called once after layout so a panel is installed even before the user selects anything.
        servicesSelectionChanged();

        // show the service help when the service tree gains focus
        serviceTree.getTree().addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent focusevent) {
                setHelpTextToServiceHelp();
            }
        });

        Upgrade.upgradeCheck();
        // Checks again every 24 hours (86,400,000 ms). A Swing Timer fires on the event thread.
        new Timer(24 * 60 * 60 * 1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Upgrade.upgradeCheck();
            }
        }).start();

        // reset the tool tip manager when the frame loses focus
        addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            public void windowLostFocus(WindowEvent e) {
                // Turning the shared tool tip manager off and on drops any pending tool tip, so
                // none pops up after focus leaves the frame.
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
        
    }

    private JPanel generateEvolvePanel() {
        final AtomicBoolean mouseOver = new AtomicBoolean(false);
        final JPanel evolvePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                Color top = new Color(0xFF8800);
                Color bottom = new Color(0xB12900);
                if(mouseOver.get()) {
                    top = top.brighter();
                    bottom = bottom.brighter();
                }
                Graphics2D g2 = (Graphics2D) g;
                g2.setPaint(new GradientPaint(0, 0, top, 0, getHeight(), bottom));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        final GCheckBox hideEvolve = new GCheckBox("Hide the Evolve button", false);
        evolvePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseOver.set(true);
                evolvePanel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseOver.set(false);
                evolvePanel.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release outside the panel means the press was dragged away, so it is ignored.
                if(e.getX() < 0 || e.getX() > evolvePanel.getWidth() || e.getY() < 0 || e.getY() > evolvePanel.getHeight()) {
                    return;
                }
                LicenseDialogs.showRegistrationDialog(ISeekFrame.this, hideEvolve);
                // The hide choice is read after the registration dialog has returned.
                PREFS.putBoolean(KEY_HIDE_EVOLVE, hideEvolve.isSelected());
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        evolvePanel.setPreferredSize(new Dimension(10, 20));
        evolvePanel.setOpaque(true);
        evolvePanel.setBorder(new MatteBorder(0, 0, 0, 1, Color.gray));
        evolvePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        final JLabel evolveLabel = new JLabel();
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                if(LicenseFacade.isProAvailable()) {
                    evolveLabel.setText("<html><font color=\"white\">Start <b>Free</b> Pro trial now</font></html>");
                }
                else {
                    evolveLabel.setText("<html><font color=\"white\"><b>Evolve</b> to Geneious Pro now</font></html>");
                }
            }
        };
        //noinspection unchecked
        License.addLicenseTypeChangeListener(listener);
        // Sets the label text once now; later license changes update it through the listener.
        listener.objectChanged();
        evolvePanel.add(evolveLabel);
        checkEvolveButtonVisibility(evolvePanel);
        //noinspection unchecked
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        return evolvePanel;
    }

    private void checkEvolveButtonVisibility(JPanel evolvePanel) {
        // Hidden for Pro licenses, or once the user has chosen to hide it.
        evolvePanel.setVisible(!License.isProVersion() && !PREFS.getBoolean(KEY_HIDE_EVOLVE, false));
    }

    /**
     * true if viewer was expanded and the help panel was hidden
     */
    private boolean helpWasVisible = false;
    /**
     * Expands or restores the document viewer.
     *
     * @param expanded       true if the viewer should be expanded.
     * @param fromSelecation true if called from a selected state change of the action; the change is then applied
     *                       even if expanded equals the action's selected state
     */
    private void setViewerExpanded(boolean expanded, boolean fromSelecation) {
        // Unless the call comes from the toggle action itself, asking for the current state does
        // nothing. This stops the action and the callers from re-triggering each other.
        if(!fromSelecation && expanded == expandViewerAction.isSelected()) {
            return;
        }
        expandViewerAction.setSelected(expanded);
        // The help panel is hidden only if it was visible. helpWasVisible records that, so
        // restoring shows help again only when this method hid it.
        if(expanded && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().showHelpAction.setSelected(false);
            helpWasVisible = true;
        }
        else {
            if(!expanded && helpWasVisible) {
                helpPanel.setVisible(true);
                menuHelper.getStandardActions().showHelpAction.setSelected(true);
            }
            helpWasVisible = false;
        }
        // The selected panel must be a DatabaseServicePanel, because the cast throws otherwise.
        // The action is only enabled in that case.
        DatabaseServicePanel servicePanel = (DatabaseServicePanel)getSelectedServicePanel();
        servicePanel.setDocumentTableCollapsed(expanded);
        // Focus is checked before the tree split collapses. If it was in the document table it
        // stays there; otherwise it goes to the current viewer, or to the filter box when there is
        // no viewer.
        boolean focusOnDocumentTable = GuiUtils.isCurrentFocusChildOf(servicePanel.getDocumentTablePanel());
        serviceTreeSplit.setCollapsed(expanded);
        if(!focusOnDocumentTable) {
            DocumentViewerWrapper wrapper = servicePanel.getDocumentTablePanel().getSelectedDocumentViewerWrapper();
            if(wrapper != null && wrapper.getComponent() != null) {
                wrapper.getComponent().requestFocusInWindow();
            }
            else {
                filterBox.requestFocusInWindow();
            }
        }
    }

    /**
     * Same precondition: the selected panel must be a DatabaseServicePanel.
     */
    private void splitViewer(boolean vertical) {
        ((DatabaseServicePanel) getSelectedServicePanel()).getDocumentTablePanel().getViewersPanel().split(vertical);
    }

    private final SearchPanelListener filterListener = new SearchPanelListener() {
        public void searchStarted(String filterString) {
            Logs.fine("search started("+filterString+")");
            // For example, typing "abc" filters on any field containing "abc". With no filter
            // target the text is ignored.
            SearchQuery filter = SearchQuery.Utils.createQuery(SearchQuery.ALL, Condition.CONTAINS, new Object[]{filterString});
            FilterTarget currentFilterTarget = getFilterTarget();
            if(currentFilterTarget == null) {
                return;
            }
            // do the actual filter
            currentFilterTarget.filterBy(filter);
            // repaint the service panel
            getSelectedServicePanel().repaint();
        }

        // Clears the filter on the current target only; a null target is ignored.
        public void searchStopped() {
            FilterTarget currentFilterTarget = getFilterTarget();
            if (currentFilterTarget == null) {
                return;
            }
            currentFilterTarget.clearFilter();
        }
    };

    /**
     * Listens for a change in the status of the selected service, and then updates accordingly.
     */
    ServiceListener selectedServiceListener = new ServiceListener() {

        public void serviceChanged(ServiceHandle sh, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            // Notifications without a status change are ignored. Real changes rebuild the panel on
            // the event thread.
            if (newStatus == oldStatus) {
                return;
            }
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
        }

        public void serviceAdded(ServiceHandle sh, ServiceHandle parent) {
        }

        public void serviceRemoved(ServiceHandle sh, ServiceHandle parent) {
        }

        public void serviceRenamed(ServiceHandle serviceHandle, ServiceHandle serviceHandle1) {
        }
    };
    /**
     * Created lazily on the first selection change and reused for every service without its own
     * panel.
     */
    DefaultServicePanel defaultServicePanel;

    /**
     * Called when the user changes the service. This will change and/or
     * construct a new service panel.
     */
    private void servicesSelectionChanged() {
        Utils.assertIsDispatchThread();

        // An expanded viewer is restored first. The selection change is then re-run on a later
        // event, so the panel swap never happens while the layout is collapsed.
        if (expandViewerAction.isSelected()) {
            setViewerExpanded(false, false);
            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }

        if (defaultServicePanel == null) {
            defaultServicePanel = new DefaultServicePanel(null);
        }

        // whether or not a new service panel is created. In this case we should
        // notify the service that it's been selected. Switching to a new service
        // will result in a notification
        boolean newServicePanel = false;

        selectedService = serviceTree.getSelectedService();
        // A pending programmatic selection wins over the tree's own selection.
        if (overrideSelectedService != null) {
            selectedService = overrideSelectedService;
        }
        // Selected documents are cleared unless the service is a writable database. This keeps
        // operations from acting on documents of a panel that is no longer shown.
        if (selectedService == null || !(selectedService.getInternalService() instanceof WritableDatabaseService)) {
            OperationManager.setSelectedDocuments((DocumentList)null, null);
        }
        Logs.fine("selected service ="+(selectedService != null ? selectedService.getName() : "null"));
        Logs.fine("previouslySelectedService service ="+(previouslySelectedService != null ? previouslySelectedService.getName() : "null"));

        // default to no filter
        filterBox.getSearchText().setText("");

        // when a new service is selected then the previous service panel has unselect called
        menuHelper.serviceUnselected();


        // remove change listener from the previously selected service
        if (previouslySelectedService != null) {
            // Moves the status listener from the old service to the new one. This way only the
            // selected service's status changes trigger a refresh.
            previouslySelectedService.removeServiceListener(selectedServiceListener);
        }
        if (selectedService != null) {
            // create a service panel for the new selection
            ServicePanel sourcePanel = defaultServicePanel;
            selectedService.addServiceListener(selectedServiceListener);
            // An unavailable service keeps the default panel. When its status changes,
            // selectedServiceListener re-runs this method and swaps in the real panel.
            if (selectedService.isAvailable()) {
                sourcePanel = selectedService.getServicePanel(menuHelper, mainFrameHelper);
            }
            // servicePanelUnselected and servicePanelSelected are called only when the panel
            // object actually changes. Reselecting a service that returns the same panel sends
            // neither call.
            if (sourcePanel != selectedServicePanel) {
                if (selectedServicePanel != null) {
                    // inform previous service panel
                    selectedServicePanel.servicePanelUnselected();
                }
                selectedServicePanel = sourcePanel;
                newServicePanel = true;
            }
            //inform menu helper
            menuHelper.serviceSelected(selectedService);
        }
        else {
            selectedServicePanel = null;
        }

        // update the action panel for the selected service
        actionPanelManager.updateActionPanel(selectedService);

        // remember the saved selected service
        previouslySelectedService = selectedService;
        if (newServicePanel && selectedServicePanel != null) {
            // inform service panel that it's been selected after the actionbars have been set
            selectedServicePanel.servicePanelSelected();
        }

        // set default filter target to be the selected service panel
        if (selectedServicePanel != null) {
            filterBox.setEnabled(selectedServicePanel instanceof FilterTarget);
            if (selectedServicePanel instanceof FilterTarget) {
                currentFilterTarget = (FilterTarget)selectedServicePanel;
            }
            else {
                currentFilterTarget = null;
            }
            // reapply the current filter text to the new target
            filterBox.fireSearchTextChanged();
        }
        else {
            filterBox.setEnabled(false);
        }

        // From here on, selectedServicePanel is never null. The default panel stands in when
        // nothing is selected, so getSelectedServicePanel returns null only before the first call
        // to this method.
        if (selectedServicePanel == null) {
            selectedServicePanel = defaultServicePanel;
        }

        // Put selected service panel in the service panel wrapper
        servicePanelWrapper.removeAll();

        // Gives the panel a 100 px minimum width so the split panes cannot squeeze it to nothing.
        selectedServicePanel.setMinimumSize(new Dimension(MIN_SERVICE_PANEL_WIDTH, 0));
        servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);
        servicePanelWrapper.validate();
        selectedServicePanel.repaint();

        setHelpTextToServiceHelp();

        if(selectedServicePanel instanceof DatabaseServicePanel) {
            boolean docsSelected = ((DatabaseServicePanel)selectedServicePanel).getSelectedDocuments().size() > 0;
            if(docsSelected) {
                ignoreNextSetHelpText = true;
            }
            // The expand action is enabled only for a database panel with at least one selected
            // document. documentTableSelectionChanged keeps it in step afterwards.
            expandViewerAction.setEnabled(docsSelected);
        }
        else {
            expandViewerAction.setEnabled(false);
        }

        BackwardsAndForwards.saveState();
        menuHelper.getStandardActions().selectedServicePanelChanged();
        // Focus returns to the tree after every change, including changes made programmatically.
        serviceTree.getTree().requestFocusInWindow();
    }

    private void setHelpTextToServiceHelp() {
        String title = "Welcome to " + Program.name();
        String html = "";
        if(selectedService != null) {
            html = selectedService.getHelp();
            title = selectedService.getName();
        }
        // Null until initializeComponents runs. With no service selected, a welcome title and an
        // empty body are shown.
        if(helpPanel != null) {
            helpPanel.setHelpText(title, html);
        }
    }

    /**
     * Returns the current selected service handle. May return null if
     * no service is selected. May override that which is selected in the tree
     *
     * @return the selected service (or null for no services are selected)
     */
    public ServiceHandle getSelectedService() {
        // A pending programmatic selection is reported before the tree's selection.
        if (overrideSelectedService != null) {
            return overrideSelectedService;
        }
        return selectedService;
    }

    /**
     * Returns the current selected service panel. May return null if
     * no service is selected.
     *
     * @return the selected service panel (or null for no services are selected)
     */
    public ServicePanel getSelectedServicePanel() {
        return selectedServicePanel;
    }

    /**
     * Returns the current target of the filter box.
     *
     * @return the filter target (or null if the selected panel can't be filtered)
     */
    public FilterTarget getFilterTarget() {
        return currentFilterTarget;
    }

    /**
     * Always throws, since this frame never reads files.
     */
    protected boolean readFromFile(File file) throws FileNotFoundException, IOException {
        // read only application
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    /**
     * Always throws, since this frame never writes files.
     */
    protected boolean writeToFile(File file) {
        // read only application
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }

    public JComponent getExportableComponent() {
        // see if the help panel is showing something exportable
        if (helpPanel != null && helpPanel.isVisible() && GuiUtils.hasFocusOrChildHasFocus(helpPanel, menuHelper.getMenuTargetComponent())) {
            JComponent exportable = helpPanel.getCurrentComponent();

            if (exportable != null) {
                exportable = getExportableComponent(exportable);
            }

            if (exportable != null) {
                return exportable;
            }
        }

        ServicePanel servicePanel = getSelectedServicePanel();
        if (servicePanel != null) {
            return servicePanel.getExportableComponent();
        }
        return null;
    }

    /**
     * Looks for components in Exportable, Printable, DocumentViewerWrapper, or within JScrollPane
     */
    private JComponent getExportableComponent(JComponent c) {
        // Unwraps single-child panels until it reaches a stopping point: a viewer wrapper or
        // Printable is returned as is, an Exportable is asked once, and a scroll pane yields its
        // view. For example, JPanel > JPanel > JScrollPane > JTable returns the JTable.
        while (c != null) {
            if (c instanceof DocumentViewerWrapper) {
                // no wrapping
                break;
            }

            // check if it's printable
            if (c instanceof java.awt.print.Printable) {
                break;
            }

            // check if a component is exportable
            if (c instanceof Exportable) {
                c = ((Exportable)c).getExportableComponent();
                break;
            }

            // if it's a scrollpane then check the view
            if (c instanceof JScrollPane) {
                Component view = ((JScrollPane)c).getViewport().getView();
                if (view instanceof JComponent) {
                    c = (JComponent)view;
                }

                break;
            }

            // if it's a container with one component then use that component
            if (c instanceof JPanel && c.getComponentCount() == 1) {
                Component c2 = c.getComponent(0);
                if (c2 instanceof JComponent) {
                    c = (JComponent)c2;
                }
                else {
                    break;
                }
            }
            else {
                break;
            }
        }

        return c;
    }

    /**
     * Selects the provided service and calls a given function
     *
     * @param serviceHandle the service to select
     * @param runAfterServiceSelected    the function to call after the selection
     * @param runRunnableIfCouldntSelectService true to call the function even if the service couldn't be selected
     */
    public void setSelectedService(final ServiceHandle serviceHandle, final Runnable runAfterServiceSelected, final boolean runRunnableIfCouldntSelectService) {
        if (serviceHandle == null) {
            assert false : "setSelectedService null?!";
            return;
        }
        // Setting this variable causes the visible service to change to the
        // selected one. There is a small windows for this to result in erroneous
        // results if the user changed the selected service during that time period
        overrideSelectedService = serviceHandle;

        Thread thread = new Thread("setSelectedService") {
            public void run() {
                // The override only lasts until this worker starts. It is cleared here only if no
                // later call has replaced it with another handle, so a newer request is never
                // wiped by an older worker.
                if(overrideSelectedService == serviceHandle) {
                    overrideSelectedService = null;
                }

                // wait for serviceTree to be instantiated
                while (serviceTree == null) {
                    ThreadUtilities.sleep(200);
                }
                final AtomicBoolean success = new AtomicBoolean();
                Runnable r = new Runnable() {
                    public void run() {
                        success.set(serviceTree.selectService(serviceHandle.getInternalService()));
                        if(success.get()) {
                             serviceTree.requestFocusInWindow();
                        }
                    }
                };

                // retry selecting the service a limited number of times
                int retrys = 0;
                // Makes up to 15 attempts with a 100 ms pause before each retry, so about 1.4 s of
                // sleeping in all. The selection itself runs through invokeNowOrWait, because the
                // tree must only be touched on the event thread.
                do {
                    if(retrys != 0) {
                        ThreadUtilities.sleep(100);
                    }
                    ThreadUtilities.invokeNowOrWait(r);
                    retrys++;
                } while (!success.get() && retrys < 15);
                if (success.get()) {
                    if(runAfterServiceSelected != null) {
                        runAfterServiceSelected.run();
                    }
                }
                else {
                    // When selection fails, the runnable still runs if this flag is set. A warning
                    // is always logged.
                    if(runRunnableIfCouldntSelectService) {
                        runAfterServiceSelected.run();
                    }
                    Logs.warning("Failed to select service "+serviceHandle.getName());
                }
            }
        };
        thread.start();
    }

    /**
     * Gets the current selected service - note that you must cast this to
     * the type of service you want to work with
     *
     * @return the selected handle or null for no currently selected service
     */
    public GeneiousService getSelectedGeneiousService() {
        // Unlike getSelectedService, this ignores any pending override.
        if (selectedService == null) {
            return null;
        }
        return selectedService.getInternalService();
    }

    public boolean canClose() {
        ServicePanel servicePanel = getSelectedServicePanel();
        if (servicePanel != null) {
            return servicePanel.canClose();
        }

        return true;
    }

    /**
     * Returns this frame's service tree
     * @return this frame's service tree 
     */
    public ServiceTreePanel getServiceTree() {
        return serviceTree;
    }
    private BackwardsAndForwards backwardsAndForwards;
}
