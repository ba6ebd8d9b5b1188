/*
 * Builds and runs the application's main window: a toolbar and search row on top, a collapsible
 * service tree on the left, and the selected service's panel beside a help panel. The constructor
 * registers a ServicePanelSource adapter and other hooks with global registries, so other code
 * reaches the frame through them; initializeComponents must run next to build the window, and
 * performInitialisationAfterMainFrameHasBeenInitialised starts services last. Tree selection
 * changes flow into servicesSelectionChanged, which swaps the panel shown in servicePanelWrapper
 * and points the document filter at it. Closing goes through tryShutdown, which runs a chain of
 * veto checks, shuts down on a background thread while watcher threads show progress and offer a
 * forced exit, and hands over to doExit to leave the process.
 */
package com.nordedex.iseek.application;

import com.nordedex.apple.MacOsUtilities;
import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentCollections;
import com.nordedex.core.mainframe.MainFrame;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.FilterTarget;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelSource;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceSettings;
import com.nordedex.core.startup.StartupTasks;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ReferenceFeaturesPrefs;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.common.talkback.geneious.TalkbackReports;
import com.nordedex.geneious.common.talkback.shared.ThreadDumpReport;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.privateApi.components.FilterPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.globalSearch.GlobalSearchField;
import com.nordedex.iseek.application.versioncheck.UpgradeChecker;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.MemoryUsageBar;
import com.nordedex.iseek.gui.ServiceTree;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseManager;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.ErrorReporter;
import com.nordedex.utilities.EventQueueMonitor;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.ServiceTreeFooter;
import com.nordedex.utilities.UserDirectories;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

/**
 * Main application window. Its file hooks throw, so it never reads or writes documents itself.
 * Most state below is touched on the Swing thread; overrideSelectedService is also written by the
 * thread that setSelectedServices starts.
 */
public class ISeekFrame extends DocumentFrame implements MainFrame {
    /**
     * Name of the background thread that tryShutdown starts to release the data lock, save
     * preferences and shut down services.
     */
    public static final String SHUTDOWN_THREAD_NAME = "shutdown geneious";
    /**
     * Name of the thread that doExit starts to run the backup and then either the caller's
     * runnable or System.exit.
     */
    public static final String EXIT_THREAD_NAME = "Do exit";

    /**
     * Created in the constructor and handed to the tree, help panel, action panel manager and
     * every service panel, so it must exist before initializeComponents runs.
     */
    MainMenuHelper menuHelper;
    /**
     * Created in initializeComponents; servicesSelectionChanged tells it about each newly selected
     * service.
     */
    private ActionPanelManager actionPanelManager;

    /**
     * Node holding the window bounds under the KEY_ constants and, through setPreferences, the
     * state of the service tree split pane.
     */
    public static Preferences getPrefs() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(ISeekFrame.class);
    }

    /**
     * Stays null until initializeComponents builds it; the thread in setSelectedServices polls
     * every 200 ms until it is set.
     */
    ServiceTreePanel serviceTree = null;
    private CollapsableSplitPane serviceTreeSplit;
    private JPanel toolBarPanel = new JPanel();
    /**
     * Its search listener, added in the constructor, filters whatever currentFilterTarget is at
     * the moment the search fires.
     */
    final FilterPanel filterPanel = new FilterPanel();
    private GeneiousAction filterToggle;
    /**
     * The selected panel when that panel implements FilterTarget, otherwise null; both search
     * callbacks do nothing while it is null.
     */
    private FilterTarget currentFilterTarget = null;
    private ServicePanel selectedServicePanel = null;
    private ServiceSettings selectedService = null;
    HelpPanel helpPanel;
    /**
     * The service selected at the end of the last servicesSelectionChanged; used to detach the
     * status listener from it and to decide whether the filter must be reset.
     */
    private ServiceSettings previouslySelectedService;
    private JPanel servicePanelWrapper;
    /**
     * Set by setSelectedServices ahead of the tree selection; while set, getSelectedService and
     * servicesSelectionChanged use it in place of the tree's choice.
     */
    ServiceSettings overrideSelectedService;
    /**
     * Adapter through which ServiceRegistry, ViewPreferences, the menu helper and the service
     * panels call back into this frame.
     */
    final ServicePanelSource mainFrameHelper;

    /**
     * Each service panel gets this as its minimum width, and the tree split pane receives it plus
     * 152, that is 252.
     */
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;

    /**
     * These three actions are created in initializeComponents; setViewerActionsEnabled switches
     * them together, so it must not run before then.
     */
    private GeneiousAction.ToggleAction expandViewerAction;
    private GeneiousAction splitLeftRight;
    private GeneiousAction splitTopBottom;

    /**
     * servicesSelectionChanged sets it when the new database panel already has selected documents,
     * so the service help it has just shown survives one incoming setHelpText call.
     */
    boolean ignoreNextSetHelpText = false; // When set, the next call to setHelpText() is ignored

    /**
     * Width and x are stored under these plain keys unless the frame is horizontally maximized,
     * and height and y unless it is vertically maximized; the maximizedX keys take the other
     * cases, and loadPreferences reads only the plain ones.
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

    public ISeekFrame(String s) {
        // Full-screen support is enabled before the headless check below, so it is the only step
        // taken before that check can throw.
        if (SystemUtilities.isMac()) {
            MacOsUtilities.enableFullScreenSupport(this);
        }

        // Throws before any listener or global registration, so a failed construction leaves no
        // hooks behind.
        if (Geneious.isHeadless())
            throw new IllegalStateException("Cannot start up ISeekFrame when running in headless mode");

        // Each started search becomes a CONTAINS query over all fields with the typed text as its
        // only value, for example typing "abc" keeps rows with "abc" in any field.
        filterPanel.addSearchListener(new SearchPanelListener() {
            @Override
            public void searchStarted(String query) {
                Logs.fine("search started(" + query + ")");

                SearchQuery sq = SearchQuery.Factory.createFieldQuery(SearchQuery.ALL_FIELDS, Condition.CONTAINS, new Object[]{query});
                FilterTarget target = getFilterTarget();
                if (target != null) {
                    target.filterBy(sq);
                    // The target is the selected panel itself, so repainting that panel shows the
                    // filtered rows.
                    getSelectedServicePanel().repaint();
                }
            }

            @Override
            public void searchStopped() {
                FilterTarget target = getFilterTarget();
                if (target != null) {
                    // Stopping a search removes the filter so the target shows all of its
                    // documents again.
                    target.clearFilter();
                }
            }
        });
        // Anonymous ServicePanelSource that forwards each call to this frame. Several callbacks
        // use helpPanel, serviceTree or the viewer actions, which exist only once
        // initializeComponents has run.
        mainFrameHelper = new ServicePanelSource() {
            public ServicePanel getSelectedServicePanel() {
                return ISeekFrame.this.getSelectedServicePanel();
            }

            public ServiceSettings getSelectedService() {
                return ISeekFrame.this.getSelectedService();
            }

            public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean includeAllChildren) {
                ServiceTreePanel serviceTree = ISeekFrame.this.serviceTree;
                // Needs the service tree created in initializeComponents and assumes its tree is a
                // ServiceTree.
                ServiceTree tree = (ServiceTree) serviceTree.getTree();
                return tree.getSelectedWritableDatabaseServices(includeAllChildren);
            }

            public void setSelectedServices(
                    List<ServiceSettings> serviceWrappers, Runnable runAfterServiceSelected, boolean runIfCouldntSelectService) {
                ISeekFrame.this.setSelectedServices(serviceWrappers, runAfterServiceSelected, runIfCouldntSelectService);
            }

            public void helpPanelViewerSelected(String viewerName, Icon icon, JComponent viewerComponent, AnnotatedPluginDocument[] annotatedPluginDocuments, DocumentViewer documentViewer) {
                helpPanel.helpPanelViewerSelected(viewerName, icon, viewerComponent, annotatedPluginDocuments, documentViewer);
            }

            public void documentTableSelectionChanged() {
                // Notifies document listeners first, then enables the viewer actions only when a
                // database panel has at least one selected document.
                DocumentUpdates.documentSelectionChanged();

                ServicePanel sp = getSelectedServicePanel();
                if (sp instanceof DatabaseServicePanel) {
                    DatabaseServicePanel dbSp = (DatabaseServicePanel) sp;
                    setViewerActionsEnabled(dbSp.getSelectedDocuments().size() > 0);
                }

                // Runs the viewer document check on a new thread so the caller, usually the Swing
                // thread, is not held up by it.
                new Thread() {
                    public void run() {
                        helpPanel.checkViewerDocumentsExist();
                    }
                }.start();
            }

            public void documentTabelModelChanged() {
                // Refreshes enabled state of the standard actions after the table's rows change.
                menuHelper.getStandardActions().updateActionStates();
            }

            public boolean isTutorialShowing() {
                // Null-safe so it can be asked before the help panel exists.
                return helpPanel != null && helpPanel.isTutorialShowing();
            }

            public void setTutorialVisible(boolean visible) {
                if (visible) {
                    helpPanel.showTutorial();
                } else {
                    // Hides the help panel only if it is showing the tutorial, so ordinary help
                    // text stays open.
                    if (isTutorialShowing()) {
                        helpPanel.setVisible(false);
                    }
                }
            }

            public void setViewerExpanded(boolean viewerExpanded) {
                // Passing false makes setViewerExpanded return early when the toggle already
                // matches the requested state.
                ISeekFrame.this.setViewerExpanded(viewerExpanded, false);
            }

            public void setHelpText(String title, String helpText) {
                // Must run on the Swing thread; the ignore flag is consumed by exactly one call,
                // which then leaves the help text unchanged.
                Utils.assertIsSwingThread();
                if (ignoreNextSetHelpText) {
                    ignoreNextSetHelpText = false;
                    return;
                }
                helpPanel.setHelpText(title, helpText);
            }

            public void showHelp() {
                helpPanel.showHelp();
            }

            public void resetHelpTextToDefault() {
                // Restores the selected service's help, or the welcome text when nothing is
                // selected.
                setHelpTextToServiceHelp();
            }

            public void focusDocumentFilter(char firstCharacter) {
                // Opens and focuses the filter and seeds it with the key that triggered the call,
                // so typing "g" in the table starts a filter on "g".
                filterPanel.setCollapsed(false);
                filterPanel.requestFocus();
                filterPanel.setText(String.valueOf(firstCharacter));
            }

        };

        // From here other parts of the program reach this frame through these global
        // registrations.
        ServiceRegistry.setMainFrameHelper(mainFrameHelper);
        ServiceUtilitiesImplementation.setImplementation(this);
        ReferenceFeaturesPrefs.setImplementation(new ReferenceFeaturesPrefs() {

            // Unknown ids are ignored. On a non-Swing thread it then polls every 100 ms until both
            // the selected service and, for a database panel, the panel's own service carry the
            // requested id; on the Swing thread it returns without waiting, because the tree
            // selection itself needs that thread to run.
            protected void selectService(String serviceId) {
                ServiceSettings service = ServiceRegistry.getServiceByUniqueId(serviceId);
                if (service == null) return;
                mainFrameHelper.setSelectedService(service, null, false);
                if (!EventQueue.isDispatchThread()) {
                    ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                    ServiceSettings settings = mainFrameHelper.getSelectedService();
                    // wait until both the selected service and its panel belong to the requested service
                    while (servicePanel == null
                            || settings == null
                            || !settings.getService().getUniqueID().
                                            equals(serviceId) ||
                            (servicePanel instanceof DatabaseServicePanel && !((DatabaseServicePanel) servicePanel).getService().getUniqueID().equals(serviceId))
                                    ) {
                        ThreadUtilities.sleep(100);
                        servicePanel = mainFrameHelper.getSelectedServicePanel();
                        settings = mainFrameHelper.getSelectedService();
                    }
                }
            }

            protected void recreateColumnModel() {
                // Rebuilds the table columns only when a database panel with a table and document
                // table is selected; every other case does nothing.
                ServicePanel servicePanel = getSelectedServicePanel();
                if (servicePanel instanceof DatabaseServicePanel) {
                    DocumentTablePanel table = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel();
                    if (table != null) {
                        DocumentTable documentTable = table.getDocumentTable();
                        if (documentTable != null) {
                            documentTable.recreateColumnModel();
                        }
                    }
                }
            }

            protected void doBasicSearch(final String serviceId, final String query) {
                // The search runs on its own thread because selectService blocks off the Swing
                // thread until the requested service is selected; a non-database panel then throws
                // IllegalArgumentException on that thread, and the search itself is handed to the
                // Swing thread.
                Runnable performSearch = new Runnable() {
                    public void run() {
                        selectService(serviceId);
                        ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
                        if (!(servicePanel instanceof DatabaseServicePanel)) {
                            throw new IllegalArgumentException("Service is not a database service!");
                        }
                        final DatabaseServicePanel panel = (DatabaseServicePanel) servicePanel;
                        assert panel.getService().getUniqueID().equals(serviceId) : "Sources panel not selected!";
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                panel.doBasicSearch(query, true);
                            }
                        });
                    }
                };
                new Thread(performSearch, "Run basic search").start();
            }

            protected AnnotatedPluginDocument[] getDocumentsInTable() {
                // Returns a copy of the table's documents for a database panel and an empty array
                // for any other panel or none.
                ServicePanel servicePanel = getSelectedServicePanel();
                if (servicePanel instanceof DatabaseServicePanel) {
                    return DocumentCollections.Converter.toArray(((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getDocumentsCopy());
                }
                return new AnnotatedPluginDocument[0];
            }
        });
        ViewPreferences.setMainFrameHelper(mainFrameHelper);
        // The help listener forwards to helpPanel, which is only created in initializeComponents,
        // so these callbacks rely on that having run.
        menuHelper = new MainMenuHelper(mainFrameHelper, new StandardActions.HelpListener() {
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

        // The event queue monitor is only installed when the program is not being debugged.
        if (!Utils.isDebugging())
            new EventQueueMonitor(1000, false, this);
        GuiUtilities.setMainFrame(this);
        ErrorReporter.setErrorHandler(new ErrorReporter.ErrorHandler() {
            // Any error reported through ErrorReporter is shown as a modal error dialog with no
            // owner window.
            public void showError(final String message) {
                Dialogs.showMessageDialog(message, "Error", null, Dialogs.DialogIcon.ERROR);
            }
        });
        GuiUtilities.setGeneiousWindowIcon(this);
        // Provisional title built from the constructor argument; updateFrameTitle later replaces
        // the middle part with the licence's frame title.
        setTitle(SplashWindow.getMainFrameTitlePrefix() + s + SplashWindow.getMainFrameTitleSuffix(true));
        // Starts with no documents marked as being edited.
        com.nordedex.iseek.plugin.operations.OperationsManager.setEditingDocuments((List) null, (GeneiousAction) null);

        // The window close button does nothing by itself and calls requestClose, which may be
        // vetoed; the frame is only disposed by doExit.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                requestClose();
            }
        });
        // Hooks document update handling to this frame; tryShutdown later asks DocumentUpdates
        // whether shutdown may proceed.
        DocumentUpdates.install(this);
    }

    final void setViewerActionsEnabled(boolean enabled) {
        // All three throw if called before initializeComponents has created them.
        expandViewerAction.setEnabled(enabled);
        splitLeftRight.setEnabled(enabled);
        splitTopBottom.setEnabled(enabled);
    }

    public void createServices() {
        ServiceSetup.createServices();
    }

    public static boolean isTesting = false;

    private void updateFrameTitle() {
        // Uses invokeNowOrLater so the licence listener can call it from any thread while the
        // title is still set on the Swing thread.
        ThreadUtilities.invokeNowOrLater(() -> setTitle(SplashWindow.getMainFrameTitlePrefix() + GeneiousLicenseImplementation.getFrameTitle() + SplashWindow.getMainFrameTitleSuffix(true)));
    }

    /**
     * Second stage of start-up, run once the window exists: title and licence listener, start-up
     * actions, error reporting, then the finished flag before StartupTasks, service start, and
     * last the post-start tasks and bounds tracker.
     */
    public void performInitialisationAfterMainFrameHasBeenInitialised() {

        updateFrameTitle();
        License.addLicenseTypeChangeListener(this::updateFrameTitle);

        ISeekMain.runStartupActions();

        ErrorUtilities.enableErrorReporting();
        // Set before StartupTasks.run, so those tasks already see initialization as finished.
        isFinishedInitializing.set(true);
        StartupTasks.run();

        ISeekServices.startServices(ISeekServices.getServicesToStart());
        // Logs the frame's visibility and layout state, but only when initializeComponents has
        // built the service and help panels.
        if (servicePanelWrapper != null && helpPanel != null) {
            Logs.fine("Main Frame initialization complete. " +
                    "isVisible=" + isVisible() + " isShowing=" + isShowing() +
                    " servicePanel.isShowing=" + servicePanelWrapper.isShowing() +
                    " helpPanel.isShowing=" + helpPanel.isShowing() +
                    " Valid=" + isValid() +
                    " helpPanel pos=" + helpPanel.getLocation()
            );
        }
        PostStartupTasks.run();
        WindowBoundsTracker.start();

    }

    /**
     * Static and atomic so any thread reads the latest value through the two accessors below.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);

    public static boolean IsFinishedInitializing() {
        return isFinishedInitializing.get();
    }

    public static void showWelcomeDialog(Component parent) {
        WelcomeDialog.show(parent);
    }

    public static boolean isWelcomeDialogOrFinishedInitializing() {
        // True as soon as either the welcome dialog has been shown or start-up has finished.
        return WelcomeDialog.wasShown() || isFinishedInitializing.get();
    }

    private static final AtomicBoolean isStartingPluginsAfterShutdown = new AtomicBoolean(false);

    public static boolean isStartingPluginsAfterShutdown() {
        return isStartingPluginsAfterShutdown.get();
    }

    /**
     * Restarts plugins on a background thread after a shutdown that did not exit; the flag reads
     * true from before the thread starts until preference flushing, plugins and the operations
     * manager have all been restarted.
     */
    public void startupAfterShutdown() {
        isStartingPluginsAfterShutdown.set(true);
        new Thread("Start plugins after shutdown") {
            @Override
            public void run() {
                FilePreferencesFactory.startFlushingTimer();
                com.nordedex.iseek.plugin.PluginStartup.startPlugins();
                com.nordedex.iseek.plugin.operations.OperationsManager.restart();
                isStartingPluginsAfterShutdown.set(false);
            }
        }.start();
    }

    public boolean requestClose() {
        // Always returns false; closing happens only through tryShutdown's own threads, which end
        // in System.exit or the caller's runnable.
        tryShutdown(true, true, null, null);
        return false;
    }

    /**
     * Set only once a real exit has passed every veto; from then on tryShutdown returns true at
     * once.
     */
    private boolean isShuttingDown = false;

    /**
     * Returns false when the user cancels or any subsystem vetoes, and true once shutdown has
     * started or was already running; the actual work finishes later on background threads, so a
     * true result does not mean shutdown is complete.
     */
    public boolean tryShutdown(final boolean reallyExit, final boolean showDialog, final Runnable runWhenComplete, AtomicReference<String> errorMessage) {
        if (isShuttingDown) {
            Logs.info("Ignoring tryShutdown since we are already shutting down");
            return true;
        }
        // If start-up work is still running behind the welcome dialog, waits for it under a delay
        // dialog, polling every 100 ms.
        if (ISeekMain.isInitializingWhileWelcomeDialogDisplayed()) {
            final Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            DelayDialog.executeTask(focusOwner instanceof JComponent ? (JComponent) focusOwner : null, "Changing data location...", new Runnable() {
                @Override
                public void run() {
                    while (ISeekMain.isInitializingWhileWelcomeDialogDisplayed()) {
                        Logs.info("Waiting for initializingStuffWhileWelcomeDialogDisplayed to complete before changing data location...");
                        ThreadUtilities.sleep(100);
                    }
                }
            });
        }

        // Everything below must run on the Swing thread.
        Utils.assertIsSwingThread();
        // Set by the shutdown thread once services are shut down; both watcher threads read it to
        // stop prompting and showing the progress dialog.
        final AtomicBoolean done = new AtomicBoolean(false);

        final long startTime = SystemUtilities.milliTime();
        // Only a real exit asks the user to confirm; a shutdown that keeps the process running
        // skips the question.
        if (reallyExit) {
            if (!confirmClose()) {
                return false;
            }
        }

        // Vetoes are checked in this order and the first refusal returns false before any state
        // changes, including isShuttingDown.
        if (!com.nordedex.iseek.plugin.operations.OperationsManager.canShutdown()) {
            return false;
        }
        if (!DocumentUpdates.canShutdown()) {
            return false;
        }
        // The help panel may refuse to clear, which cancels the shutdown.
        if (helpPanel != null && !helpPanel.clear()) {
            return false;
        }
        if (!ServiceRegistry.canShutdown()) {
            return false;
        }

        // Only a real exit blocks later calls; a shutdown without exit can be requested again.
        if (reallyExit) isShuttingDown = true;

        Logs.info("tryShutdown. reallyExit=" + reallyExit);

        // The warning not to terminate the program is appended only for a real exit.
        String msg = "Shutting down " + ApplicationInfo.getName() + " services, this may take a while. " +
                (reallyExit ? "\nPlease do not terminate " + ApplicationInfo.getName() + "." : "");
        final DelayDialog waitingDialog = new DelayDialog(this, msg);

        // A backup file is chosen only on a real exit; when non-null it changes the first shutdown
        // argument and makes doExit run a full backup into it.
        final File backupFile;
        if (reallyExit) {
            backupFile = BackupAction.checkLastBackupDate();
        } else {
            backupFile = null;
        }

        // Runs the slow part off the Swing thread: licence shutdown on real exit, data lock
        // release, preference save, service shutdown, then done and doExit.
        Thread shutdownThread = new Thread(SHUTDOWN_THREAD_NAME) {
            public void run() {
                if (reallyExit) {
                    GeneiousLicenseImplementation.shutdown();
                }

                DataDirectoryLock.release(UserDirectories.getDataDirectory());
                ISeekFrame.this.savePreferences();

                //try and close the database, recording the error message if it fails
                try {
                    Logs.info("Attempting shutdown from ISeek initiated Thread");
                    // First argument is true when not exiting or when a backup is pending; second
                    // is true when the caller supplied an error holder.
                    ISeekMain.shutdown(!reallyExit || backupFile != null, errorMessage != null);
                } catch (IOException e) {
                    // The failure message is handed back through errorMessage, and shutdown still
                    // continues to doExit.
                    errorMessage.set(e.getMessage());
                }

                long totalTime = SystemUtilities.milliTime() - startTime;
                // Only shutdowns taking longer than 50 ms are logged.
                if (totalTime > 50)
                    Logs.info("Took " + totalTime + " ms to shutdown");

                // Set before doExit so the watcher threads stop prompting once services are down.
                done.set(true);
                doExit(waitingDialog, backupFile, runWhenComplete);
            }
        };

        shutdownThread.start();

        //show a dialog if it is taking too long (10 seconds)
        Thread waitingThread = new Thread("ask user if they wish to force quit every 10 seconds") {
            public void run() {
                while (true) {
                    long startWaitTime = SystemUtilities.milliTime();
                    final int delayLength;
                    if (reallyExit) {
                        delayLength = 10000;
                    } else {
                        delayLength = 20000;
                    }
                    // Sleeps in 500 ms steps and checks done only after the full delay, so this
                    // thread may outlive the shutdown by up to one delay.
                    while (SystemUtilities.milliTime() - startWaitTime < delayLength) {
                        ThreadUtilities.sleep(500);
                    }
                    if (done.get())
                        return;
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            String msg;
                            if (reallyExit) {
                                msg = ApplicationInfo.getName() + " has taken more than " + (delayLength / 1000) + " seconds to shutdown.";
                            } else {
                                msg = "Uh oh, " + ApplicationInfo.getName() + " is taking a long time to shutdown its services. Unfortunately the program cannot recover from this.";
                            }
                            msg += "\n\nYou can either wait for longer (recommended) or force " + ApplicationInfo.getName() + " to shutdown (not recommended).";
                            final File hangFile = UserDirectories.getFile("hang.log");
                            // Writes a thread dump to hang.log; if writing fails the stack trace
                            // is printed and the message omits the file name.
                            ThreadDumpReport report = TalkbackReports.INSTANCE.getHangReporter().createReport(null);
                            try {
                                FileUtilities.writeTextToFile(hangFile, report.contents);
                                msg += "\n\nIf this continues to happen, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us the file " + hangFile;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The force button reads "Shutdown Now" on a real exit and "Shutdown"
                            // plus the application name otherwise.
                            String shutdownNow = "Shutdown " + (reallyExit ? "Now" : ApplicationInfo.getName());
                            Object value = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Wait (recommended)", shutdownNow}, "Cannot Shutdown Services", waitingDialog, Dialogs.DialogIcon.WARNING), msg);
                            // Rechecks done because shutdown may have finished while the dialog
                            // was open; forcing releases the data lock and exits with status 10.
                            if (!done.get() && shutdownNow.equals(value)) {
                                DataDirectoryLock.releaseForExit();
                                System.exit(10);
                            }
                        }
                    });
                    // After the prompt, shows the progress dialog again if shutdown is still
                    // running and dialogs were requested.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            if (!done.get() && showDialog) {
                                waitingDialog.setVisible(true);
                            }
                        }
                    });
                }
            }
        };
        waitingThread.start();

        // show a shutdown dialog after 1 second if not done already
        Thread oneSecondThread = new Thread("Wait until time to show shutdown dialog") {
            // Shows the progress dialog after one second unless shutdown has already finished or
            // dialogs were not requested, so quick shutdowns show none.
            public void run() {
                ThreadUtilities.sleep(1000);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!done.get() && showDialog) {
                            Logs.info("showing shutdown dialog now");
                            waitingDialog.setVisible(true);
                        }
                    }
                });
            }
        };
        oneSecondThread.start();
        // Shutdown is now running in the background.
        return true;
    }

    /**
     * Runs on its own thread: hides the progress dialog, performs any pending backup, and then
     * either runs runWhenComplete, leaving the process alive, or exits.
     */
    private void doExit(final DelayDialog closeDialog, final File backupFile, final Runnable runWhenComplete) {
        Thread exitThread = new Thread(EXIT_THREAD_NAME) {
            public void run() {
                try {
                    // Both hiding the dialog and the backup are skipped in headless mode.
                    if (!Geneious.isHeadless()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                //override any other dialogs (like the shutdown of databases dialog)
                                closeDialog.setVisible(false);
                            }
                        });
                        if (backupFile != null) {
                            //do the actual backup
                            BackupAction.doFullBackup(true, backupFile);
                        }
                    }
                } catch (Throwable e) {
                    /* Catch an error during an attempted backup */
                    ErrorUtilities.showError("An error occurred while checking backup status", e, null, null, Dialogs.DialogIcon.INFORMATION, true);

                } finally {
                    /*if a task to run after shutdown is provided, run this instead of exiting immediately*/
                    if (runWhenComplete != null) {
                        // A supplied runnable replaces the exit entirely; the frame is neither
                        // disposed nor the process ended here.
                        runWhenComplete.run();
                    } else {
                        // On Windows the registered shutdown hook is removed before exiting, so it
                        // does not run during System.exit.
                        if (SystemUtilities.isWindows()) {
                            Thread shutdownHook = ShutdownHooks.getShutdownHook();
                            if (shutdownHook != null) {
                                try {
                                    Runtime.getRuntime().removeShutdownHook(shutdownHook);
                                } catch (IllegalStateException ex) {
                                    // this means that the shutdown hook is already in progress, so ignore it
                                }
                            }
                        }
                        Logs.fine("Almost ready to call System.exit");
                        // Disposes and exits on the Swing thread first; if that event has not
                        // ended the process within 10 s, this thread exits directly.
                        SwingUtilities.invokeLater(exitRunnable());
                        ThreadUtilities.sleep(10000);
                        Logs.fine("Shutting down outside of swing thread...");
                        System.exit(0);
                    }
                }
            }

            private Runnable exitRunnable() {
                return new Runnable() {
                    public void run() {
                        Logs.fine("Dispose now ...");
                        dispose();
                        Logs.fine("Shutting down from swing thread...");
                        System.exit(0);
                    }
                };
            }
        };

        exitThread.start();

    }

    /**
     * Defaults are 1100 by 720 and maximized in both directions, except on Mac where normal state
     * is the default; an iconified state or any state on Mac is forced to normal.
     */
    private void loadPreferences() {
        Preferences prefs = getPrefs();
        int width = prefs.getInt(KEY_WIDTH, 1100);
        int height = prefs.getInt(KEY_HEIGHT, 720);
        setSize(new Dimension(width, height));
        int state = prefs.getInt(KEY_EXTENDED_STATE, SystemUtilities.isMac() ? Frame.NORMAL : Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT);
        if (state == Frame.ICONIFIED || SystemUtilities.isMac()) {
            state = Frame.NORMAL;
        }

        // On Linux the extended state is applied on a later Swing event rather than immediately.
        if (SystemUtilities.isLinux()) {
            final int extendedState = state;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setExtendedState(extendedState);
                }
            });
        } else {
            setExtendedState(state);
        }

        Dimension screenSize = getToolkit().getScreenSize();
        Rectangle myBounds = getBounds();
        // Without stored coordinates the window is centred using its size just set, so a 1100 by
        // 720 window on a 1920 by 1080 screen lands at 410, 180.
        setLocation(
                prefs.getInt(KEY_X, (screenSize.width - myBounds.width) / 2),
                prefs.getInt(KEY_Y, (screenSize.height - myBounds.height) / 2));

        GuiUtilities.ensureWindowIsOnScreen(this);
        // A normal window is checked once more on a later event, after the deferred state and
        // layout have settled.
        if (state == Frame.NORMAL) {
            ThreadUtilities.invokeLater(() -> GuiUtilities.ensureWindowIsOnScreen(ISeekFrame.this));
        }

        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // Every resize, move or state change queues a save; moves are not passed to
                // WindowBoundsTracker on Linux.
                savePreferencesSoon();
                WindowBoundsTracker.frameResized(ISeekFrame.this.getWidth(), ISeekFrame.this.getHeight());
            }

            public void componentMoved(ComponentEvent e) {
                savePreferencesSoon();
                if (!SystemUtilities.isLinux()) {
                    WindowBoundsTracker.frameMoved(ISeekFrame.this);
                }
            }
        });
        addWindowStateListener(new WindowStateListener() {
            public void windowStateChanged(WindowEvent e) {
                savePreferencesSoon();
            }
        });
    }

    private void savePreferencesSoon() {
        //prevent the save occurring while a component is still being laid out
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                savePreferences();
            }
        });
    }

    /**
     * Saves the preferences of this Frame, specifically, its size and maximized status
     */
    public void savePreferences() {
        if (!isVisible()) return;  // Don't save preferences if we are not visible

        int extendedState = getExtendedState();
        if (extendedState == Frame.ICONIFIED) return; // Don't save preferences while iconified

        if (SystemUtilities.isMac()) {
            extendedState = Frame.NORMAL; // Don't remember the maximised state on Mac
        }
        Preferences prefs = getPrefs();

        // Width and x go to the plain keys unless the frame is horizontally maximized; for
        // MAXIMIZED_VERT, width and x go to the plain keys while height and y go to the maximized
        // ones, and MAXIMIZED_BOTH uses maximized keys for all four.
        if (extendedState == Frame.NORMAL || extendedState == Frame.MAXIMIZED_VERT) {
            prefs.putInt(KEY_WIDTH, getWidth());
            prefs.putInt(KEY_X, (int) getLocation().getX());
        } else {
            prefs.putInt(KEY_MAXIMIZED_WIDTH, getWidth());
            prefs.putInt(KEY_MAXIMIZED_X, (int) getLocation().getX());
        }
        if (extendedState == Frame.NORMAL || extendedState == Frame.MAXIMIZED_HORIZ) {
            prefs.putInt(KEY_HEIGHT, getHeight());
            prefs.putInt(KEY_Y, (int) getLocation().getY());
        } else {
            prefs.putInt(KEY_MAXIMIZED_HEIGHT, getHeight());
            prefs.putInt(KEY_MAXIMIZED_Y, (int) getLocation().getY());
        }
        prefs.putInt(KEY_EXTENDED_STATE, getExtendedState());

        if (helpPanel != null) {
            // The help panel saves its own layout together with the frame.
            helpPanel.savePreferences();
        }
    }

    /**
     * Builds the whole window and must run after the constructor and before the frame is used:
     * menus and stored bounds first, then panels and split panes, then the service tree and
     * actions, ending with the first servicesSelectionChanged, which needs every field created
     * above.
     */
    public void initializeComponents() {
        menuHelper.mainFrameInit();

        loadPreferences();

        GeneiousActionToolbar toolBar1 = menuHelper.getToolBar();

        toolBar1.setBorder(new EmptyBorder(0, 10, 0, 10));

        ViewPreferences.setActionToolbar(toolBar1);

        // Draws a one-pixel dark line under the toolbar row.
        toolBarPanel.setBorder(new MatteBorder(0, 0, 1, 0, UI.General.getBorderDarkColor()));
        toolBarPanel.setBackground(UI.General.getPanelDarkColor());

        JPanel serviceTreePanelHolder = new JPanel(new BorderLayout());
        JPanel serviceTreeAndTypeChoosePanel = new JPanel(new BorderLayout(0, 0));
        serviceTreeAndTypeChoosePanel.add(serviceTreePanelHolder, BorderLayout.CENTER);
        serviceTreeAndTypeChoosePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UI.General.getBorderDarkColor()));

        actionPanelManager = new ActionPanelManager(menuHelper);

        JPanel expandPanel = new GPanel(new BorderLayout(0, 0));

        // The upgrade bar sits at the bottom of the left column; the memory bar is added above it
        // later.
        JPanel evolveBar = generateEvolvePanel();
        expandPanel.add(evolveBar, BorderLayout.SOUTH);

        serviceTreeAndTypeChoosePanel.add(expandPanel, BorderLayout.SOUTH);

        servicePanelWrapper = new JPanel();
        servicePanelWrapper.setLayout(new BorderLayout());

        helpPanel = new HelpPanel(menuHelper);

        JSplitPane servicePanelAndHelpPanelSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        // Weight 1.0 gives all extra width to the service panel while the help panel keeps its
        // size.
        servicePanelAndHelpPanelSplitPane.setResizeWeight(1.0);
        servicePanelAndHelpPanelSplitPane.setBorder(null);
        servicePanelAndHelpPanelSplitPane.setLeftComponent(servicePanelWrapper);
        servicePanelAndHelpPanelSplitPane.setRightComponent(helpPanel);
        // Loads the help panel's stored layout on the first opening only; the listener removes
        // itself on a later event.
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                helpPanel.loadPreferences();
                final WindowAdapter self = this;
                Utils.invokeLater(new Runnable() {
                    public void run() {
                        removeWindowListener(self);
                    }
                });
            }
        });

        // Tree column on the left, service and help split on the right; its state is stored in the
        // frame's preference node.
        serviceTreeSplit = new CollapsableSplitPane(JSplitPane.HORIZONTAL_SPLIT, serviceTreeAndTypeChoosePanel, servicePanelAndHelpPanelSplitPane, MIN_SERVICE_PANEL_WIDTH + 152, 5);
        serviceTreeSplit.setBorder(null);
        serviceTreeSplit.setPreferences(getPrefs());

        JPopupMenu popupMenuForFilterPanel = new GPopupMenu();
        popupMenuForFilterPanel.add("Any Field");

        JToolBar searchToolbar = new JToolBar();
        searchToolbar.setBackground(UI.General.getPanelDarkColor());
        searchToolbar.setFloatable(false);
        searchToolbar.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.insets = new Insets(0, 0, 0, 0);

        JPanel filterBox = new GPanel();
        filterBox.setFocusable(true);
        searchToolbar.add(filterBox, constraints);
        constraints.insets = new Insets(2, 0, 1, 8);
        // Gives the global search field a little space around it in the toolbar.
        searchToolbar.add(GlobalSearchField.getSearchComponent(), constraints);


        toolBarPanel.setLayout(new BorderLayout(0, 0));
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);
        toolBarPanel.add(searchToolbar, BorderLayout.EAST);

        JPanel wrapper = new JPanel(new BorderLayout(0, 0));
        wrapper.add(toolBarPanel, BorderLayout.NORTH);
        getContentPane().setLayout(new BorderLayout(0, 0));
        getContentPane().add(wrapper, BorderLayout.NORTH);
        getContentPane().add(serviceTreeSplit, BorderLayout.CENTER);

        // Every change of tree selection re-runs servicesSelectionChanged.
        serviceTree = new ServiceTreePanel(ServiceSetup.getServiceTreeRoot(), menuHelper);
        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                servicesSelectionChanged();
            }
        });

        // A selected panel that refuses to close keeps the tree selection where it is, both for
        // replacing and for extending it.
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.AllowSelectionChangeListener() {
            public boolean allowSelectionToChange(TreePath[] selPaths) {
                ServicePanel panel = getSelectedServicePanel();
                return panel == null || panel.canClose();
            }

            public boolean allowSelectionToBeAdded(TreePath[] selPaths) {
                ServicePanel panel = getSelectedServicePanel();
                return panel == null || panel.canClose();
            }
        });

        serviceTreePanelHolder.add(serviceTree, BorderLayout.CENTER);
        serviceTreePanelHolder.add(ServiceTreeFooter.createPanel(), BorderLayout.SOUTH);

        // Toggle bound to Shift plus the menu key and O on Mac, or Enter elsewhere. It passes true
        // because the toggle has already flipped its own selected state, which with false would
        // make setViewerExpanded return early.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), false), 43e-2)) {
            @Override
            public void actionToggled(ActionEvent e, boolean isSelected) {
                setViewerExpanded(isSelected(), true);
            }
        };

        // Opening a search in any database panel first collapses an expanded viewer.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener() {
            public void objectChanged() {
                setViewerExpanded(false, false);
            }
        });

        // When the tree is collapsed while it has focus and a database panel is shown, focus moves
        // to the document table so keyboard input is not lost in a hidden tree.
        serviceTreeSplit.collapseListeners.add(new SimpleListener() {
            public void objectChanged() {
                if (serviceTree.getTree().hasFocus() && getSelectedServicePanel() instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel) getSelectedServicePanel()).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                }
            }
        });

        menuHelper.addAction(expandViewerAction);

        // Left/right split passes false and top/bottom passes true to splitViewer.
        splitLeftRight = new GeneiousAction(MainMenuHelper.SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                splitViewer(false);
            }
        };
        splitTopBottom = new GeneiousAction(MainMenuHelper.SPLIT_VERTICAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                splitViewer(true);
            }
        };

        menuHelper.addAction(splitLeftRight);
        menuHelper.addAction(splitTopBottom);

        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Filter", "", StandardIcons.filter.getIcons());
        actionOptions.setToolbarName("Document Filter");

        // Flips the filter panel between collapsed and open and focuses it when opened.
        filterToggle = new NordedexAction(actionOptions) {
            @Override
            public void actionDone(ActionEvent e) {
                if (filterPanel != null) {
                    FilterPanel panel = filterPanel;
                    panel.setCollapsed(!panel.isCollapsed());
                    if (!panel.isCollapsed()) {
                        panel.requestFocus();
                    }
                }
            }
        };
        filterToggle.setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.10899);
        // Shortcut is Cmd+Alt+F on Mac and Ctrl+Alt+F elsewhere.
        filterToggle.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, (SystemUtilities.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK) | InputEvent.ALT_MASK));

        menuHelper.addAction(filterToggle);

        JPanel memoryUsagePanel = createMemoryUsagePanel();
        expandPanel.add(memoryUsagePanel, BorderLayout.CENTER);

        // Installs the menu bar, lays out, and syncs the service panel with the tree's initial
        // selection.
        menuHelper.assignMainFrameMenuBar(this);
        validate();
        servicesSelectionChanged();
        serviceTree.getTree().addFocusListener(new FocusAdapter() {
            // Focusing the tree puts the selected service's help back in the help panel.
            public void focusGained(FocusEvent e) {
                setHelpTextToServiceHelp();
            }
        });
        //don't check for upgrades when running tests
        if (!TestGeneious.isRunningTest()) {
            UpgradeChecker checkForUpdates = new UpgradeChecker();
            checkForUpdates.start();
            //and keep checking periodically
            NamedTimer checkForUpdatesTimer = new NamedTimer("UpgradeCheckTimer", 1000 * 60 * 60 * 24, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new UpgradeChecker().start();
                }
            });
            checkForUpdatesTimer.start();
        }

        // Null means start by watching this frame's own activation.
        monitorGeneiousActivationStateAndReportToHangWatcher(null);

        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent windowEvent) {}

            @Override
            public void windowLostFocus(WindowEvent windowEvent) {
                // Disabling the tooltip manager hides any tip being shown when the window loses
                // focus; enabling it again at once keeps tips working afterwards.
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });
    }

    /**
     * Reports activity to HangWatcher across all the application's windows. Activation marks it
     * active; on deactivation, if focus went to no window of this program it is marked inactive,
     * otherwise the same listener kind is attached to the window that took focus so its activation
     * counts too.
     */
    private void monitorGeneiousActivationStateAndReportToHangWatcher(final WindowEvent lastActivation) {
        WindowAdapter windowListener = new WindowAdapter() {
            public void windowActivated(WindowEvent windowEvent) {
                HangWatcher.setApplicationActive(true);
            }
            public void windowDeactivated(WindowEvent windowEvent) {
                monitorGeneiousActivationStateAndReportToHangWatcher(windowEvent);
            }
        };
        if(lastActivation != null) { // monitoring activation status of another window after having just been deactivated
            if(lastActivation.getOppositeWindow() == null) {
                HangWatcher.setApplicationActive(false);
                return;
            }
            for(WindowListener item : lastActivation.getOppositeWindow().getWindowListeners()) {
                // Every call creates an instance of the same anonymous class, so a matching class
                // means this window is already watched.
                if(item.getClass().equals(windowListener.getClass())) {
                    return; // Already added by us
                }
            }
            lastActivation.getOppositeWindow().addWindowListener(windowListener);
        } else { // monitoring our own activation state
            addWindowListener(windowListener);
        }

    }

    /**
     * Two memory bars: a thin usage bar and a details bar. The details bar starts hidden on Java 8
     * or later or when memory details are configured hidden, and an Alt-click toggles it, though
     * on Java 8 or later it stays hidden.
     */
    private JPanel createMemoryUsagePanel() {
        Font font = UI.Misc.getStatusBarFont();
        final JComponent usageBar = MemoryUsageBar.createBar(font, false);
        final JComponent detailsBar = MemoryUsageBar.createBar(font, true);
        detailsBar.setVisible(!SystemUtilities.isJava8OrLater() && !ApplicationInfo.hideMemoryDetails());
        int height = UI.Misc.getStatusBarHeight();
        // Fixes the bar's height to the status bar height while letting its width shrink to zero.
        usageBar.setMinimumSize(new Dimension(0, height));
        Dimension size = usageBar.getPreferredSize();
        usageBar.setPreferredSize(new Dimension(size.width, height));

        final JPanel memoryUsagePanel = new JPanel(new BorderLayout());
        memoryUsagePanel.add(usageBar, BorderLayout.NORTH);
        memoryUsagePanel.add(detailsBar, BorderLayout.SOUTH);

        // Follows the show-memory-monitor preference now and after each change of view
        // preferences.
        memoryUsagePanel.setVisible(ViewPreferences.getShowMemoryMonitor());
        ViewPreferences.changeListeners.add(new SimpleListener() {
            public void objectChanged() {
                memoryUsagePanel.setVisible(ViewPreferences.getShowMemoryMonitor());
            }
        });

        MouseAdapter listener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if ((e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0) {
                    detailsBar.setVisible(!SystemUtilities.isJava8OrLater() && !detailsBar.isVisible());
                }
            }
        };
        usageBar.addMouseListener(listener);
        detailsBar.addMouseListener(listener);

        return memoryUsagePanel;
    }

    /**
     * Builds the clickable bar shown only for non-pro licences; a click that is released inside it
     * opens the upgrade dialog and then rechecks whether the bar should still show.
     */
    private JPanel generateEvolvePanel() {
        final AtomicBoolean hovering = new AtomicBoolean(false);
        final JPanel evolveBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)) {
            @Override
            protected void paintComponent(Graphics g) {
                // Fills the whole bar with the restricted-feature colour after the default
                // painting.
                super.paintComponent(g);
                g.setColor(UI.Misc.getFeatureRestrictedBackgroundColor());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        evolveBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hovering.set(true);
                evolveBar.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hovering.set(false);
                evolveBar.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Only activate if the mouse was released inside the bar
                if (e.getX() < 0 || e.getX() > evolveBar.getWidth() || e.getY() < 0 || e.getY() > evolveBar.getHeight()) {
                    return;
                }

                LicenseManager.showUpgradeDialog("Features " + License.restrictedName(true), ISeekFrame.this, false);
                checkEvolveButtonVisibility(evolveBar);
            }
        });
        evolveBar.setPreferredSize(new Dimension(10, 20));
        evolveBar.setOpaque(true);
        evolveBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        evolveBar.add(new JLabel("<html><font color=\"white\">Features " + License.restrictedName(true) + "</font></html>"));

        checkEvolveButtonVisibility(evolveBar);

        // The bar hides or reappears whenever the licence type changes.
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEvolveButtonVisibility(evolveBar);
            }
        });

        return evolveBar;
    }

    private void checkEvolveButtonVisibility(JPanel evolveBar) {
        evolveBar.setVisible(!License.isProVersion());
    }

    /**
     * Remembers that expanding the viewer hid the help panel, so collapsing it again shows help
     * once more.
     */
    private boolean helpWasVisible = false;

    /**
     * Expands or collapses the document viewer. Unless ignoreMenuItemSelectionEvents is true, a
     * request matching the toggle's state does nothing. The selected panel must be a
     * DatabaseServicePanel, as the viewer actions are enabled only while such a panel has selected
     * documents.
     */
    final void setViewerExpanded(boolean visible, boolean ignoreMenuItemSelectionEvents) {
        if (!ignoreMenuItemSelectionEvents && visible == expandViewerAction.isSelected()) {
            return;
        }

        expandViewerAction.setSelected(visible);

        // Expanding with help open hides it and sets helpWasVisible; collapsing later reopens help
        // and clears the flag, and any other path only clears it.
        if (visible && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().showHelpAction.setSelected(false);
            helpWasVisible = true;
        } else {
            if (!visible && helpWasVisible) {
                helpPanel.setVisible(true);
                menuHelper.getStandardActions().showHelpAction.setSelected(true);
            }
            helpWasVisible = false;
        }
        DatabaseServicePanel servicePanel = ((DatabaseServicePanel) getSelectedServicePanel());
        servicePanel.setDocumentTableCollapsed(visible);
        // Focus is read before the tree collapses; if it was not in the table, it moves to the
        // selected viewer when there is one.
        boolean focusedInTable = GuiUtils.hasFocusWithin(servicePanel.getDocumentTablePanel());
        serviceTreeSplit.setCollapsed(visible);
        if (!focusedInTable) {
            DocumentViewerWrapper viewerWrapper = servicePanel.getDocumentTablePanel().getSelectedDocumentViewerWrapper();
            if(viewerWrapper != null && viewerWrapper.getComponent() != null) {
                viewerWrapper.getComponent().requestFocusInWindow();
            }
        }
    }


    private void splitViewer(boolean upDown) {
        // Requires a database panel; true splits the viewer top and bottom, false left and right.
        DatabaseServicePanel panel = (DatabaseServicePanel) getSelectedServicePanel();
        DocumentTablePanel tablePanel = (DocumentTablePanel) panel.getDocumentTablePanel();
        tablePanel.getViewersPanel().split(upDown);
    }

    /**
     * Attached to the selected service only; any real status change re-syncs the selection on the
     * Swing thread, since the service may now need a different panel.
     */
    com.nordedex.core.services.ServiceListener selectedServiceListener = new com.nordedex.core.services.ServiceListener.Adapter() {
        public void serviceStatusChanged(final ServiceSettings wrapped, GeneiousService.ServiceStatus old,
                                                      final GeneiousService.ServiceStatus current) {
            if(current == old) {
                return;
            }
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
        }
    };
    /**
     * Built once on first use and shown whenever no service offers its own panel; when the default
     * database is hidden from the tree, it is tied to the server connection service instead.
     */
    DefaultServicePanel defaultServicePanel;
    final void servicesSelectionChanged() {
        Utils.assertIsSwingThread();
        // An expanded viewer is collapsed first and the whole method re-runs on a later event.
        if (expandViewerAction.isSelected()) {
            //Collapse the expanded viewer before changing the selected service
            setViewerExpanded(false, false);
            Utils.invokeLater(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }

        if (defaultServicePanel == null) {
            GeneiousService forContext = null;
            if (!PrivateServices.getDefaultDatabaseService().showInServiceTree()) {
                forContext = PluginUtilities.getGeneiousService("ServerDatabaseConnectionService");
            }
            defaultServicePanel = new DefaultServicePanel(forContext, mainFrameHelper);
        }
        selectedService = serviceTree.getSelectedService();
        if (TestGeneious.isRunningTest()) {
            GeneralUtilities.println("selectedService=" + (selectedService != null ? selectedService.getDebugDescription() : "[null]"));
        }

        // Extra tree selections beyond the primary one; an override service drops them.
        List<ServiceSettings> selectedSettings = serviceTree.getExtraSelectedServices();

        if (overrideSelectedService != null) {
            selectedService = overrideSelectedService;
            selectedSettings = Collections.emptyList();
        }
        //reset the editing service
        if (!(selectedService != null && selectedService.getService() instanceof WritableDatabaseService)) {
            com.nordedex.iseek.plugin.operations.OperationsManager.setEditingDocuments((List) null, (GeneiousAction) null);
        }

        //selectedService can be null: nothing is selected
        Logs.fine("selected service =" + (selectedService != null ? selectedService.getName() : "null"));
        Logs.fine("previouslySelectedService service =" + (previouslySelectedService != null ? previouslySelectedService.getName() : "null"));
        menuHelper.serviceUnselected();
        if (previouslySelectedService != null) {
            previouslySelectedService.removeServiceListener(selectedServiceListener);
        }

        UsageTrackingConstants.recordEvent("serviceSelectedClass=" + (selectedService == null ? "null" : selectedService.getService().getClass().getName()));
        boolean somethingWasChanged = false;
        List<AnnotatedPluginDocument> priorSelectedDocs = new ArrayList<AnnotatedPluginDocument>();
        // Primary plus extra selections build a new combined DatabaseServicePanel, always counted
        // as a change and keeping the old panel's selected documents; a single service uses its
        // own panel or the default one and counts as changed only if that object differs; no
        // selection clears the panel.
        if (selectedService != null && !selectedSettings.isEmpty()) {

            // The primary service must be a DatabaseService when extra services are selected.
            DatabaseServicePanel panel = new DatabaseServicePanel((DatabaseService) selectedService.getService(), selectedSettings, menuHelper, mainFrameHelper, true, "");
            if (selectedServicePanel instanceof DatabaseServicePanel) {
                priorSelectedDocs = ((DatabaseServicePanel) selectedServicePanel).getDocumentTablePanel().getSelectedDocumentsWithoutFollowingAliases();
            }
            if (selectedServicePanel != null) {
                selectedServicePanel.servicePanelUnselected();
            }
            selectedServicePanel = panel;
            somethingWasChanged = true;
        } else if (selectedService != null) {
            ServicePanel panel = defaultServicePanel;
            selectedService.addServiceListener(selectedServiceListener);
            if (selectedService.hasOwnServicePanel()) {
                panel = selectedService.createServicePanel(menuHelper, mainFrameHelper);
            }
            if (panel != selectedServicePanel) {
                if (selectedServicePanel != null) {
                    selectedServicePanel.servicePanelUnselected();
                }
                selectedServicePanel = panel;
                somethingWasChanged = true;
            }
            menuHelper.serviceSelected(selectedService);
        } else {
            if (selectedServicePanel != null) {
                selectedServicePanel.servicePanelUnselected();
            }
            selectedServicePanel = null;
        }
        actionPanelManager.serviceSelected(selectedService);
        if (somethingWasChanged) {
            if (selectedServicePanel != null) {

                if (!selectedSettings.isEmpty()) {

                    ((DatabaseServicePanel) selectedServicePanel).setSelectedDocumentsByURN(priorSelectedDocs, false, false, false);
                    priorSelectedDocs.clear();
                }
                selectedServicePanel.servicePanelSelected();
            }
        }
        // With nothing selected the default panel is shown without servicePanelSelected being
        // called.
        if (selectedServicePanel == null) {
            selectedServicePanel = defaultServicePanel;
        }

        filterPanel.setEnabled(selectedServicePanel instanceof FilterTarget);
        if (selectedServicePanel instanceof FilterTarget) {
            currentFilterTarget = (FilterTarget) selectedServicePanel;
        } else {
            currentFilterTarget = null;
        }

        // The filter is cleared and collapsed only when the selected service really changed;
        // firing the text event reapplies the current filter text to the new target.
        if (!Objects.equals(selectedService, previouslySelectedService)) {
            filterPanel.resetStateAndCollapse();
        }
        filterPanel.fireSearchTextChanged();
        filterToggle.setEnabled(filterPanel.isEnabled());

        servicePanelWrapper.removeAll();
        // Swaps the shown panel, giving it the minimum width so the split cannot squeeze it below
        // 100 pixels.
        selectedServicePanel.setMinimumSize(new Dimension(MIN_SERVICE_PANEL_WIDTH, 0));
        servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);
        servicePanelWrapper.validate();
        selectedServicePanel.repaint();

        setHelpTextToServiceHelp();

        if (selectedServicePanel instanceof DatabaseServicePanel) {
            DatabaseServicePanel dbPanel = (DatabaseServicePanel) selectedServicePanel;
            int selectionCount = dbPanel.getSelectedDocuments().size();

            boolean documentsSelected = selectionCount > 0;
            // Existing document selections keep the service help just shown from being replaced by
            // the next setHelpText call.
            if (documentsSelected) {
                ignoreNextSetHelpText = true;
            }

            setViewerActionsEnabled(documentsSelected);

            dbPanel.setFilterPanel(filterPanel);

            dbPanel.setDocumentColumnsButton(dbPanel.getDocumentTablePanel().getColumnsToShowButton());
            
        } else {
            setViewerActionsEnabled(false);
        }
        com.nordedex.iseek.application.globalSearch.GlobalSearch.selectedServiceChanged();
        menuHelper.getStandardActions().updateActionStates();
        // Recorded last so the next call can detach the listener and compare services.
        previouslySelectedService = selectedService;
    }

    final void setHelpTextToServiceHelp() {
        // With no service selected the help panel shows a welcome title and empty text.
        String title = "Welcome to " + ApplicationInfo.getName();
        String helpText = "";
        if (selectedService != null) {
            helpText = selectedService.getHelpText();
            title = selectedService.getName();
        }
        if (helpPanel != null) {  // helpPanel is null at start of application
            helpPanel.setHelpText(title, helpText);
        }
    }


    public ServiceSettings getSelectedService() {
        // A pending override from setSelectedServices wins over the tree's selection.
        return overrideSelectedService != null ? overrideSelectedService : selectedService;
    }

    public ServicePanel getSelectedServicePanel() {
        return selectedServicePanel;
    }


    protected boolean readFromFile(File f) throws IOException {
        // This frame never loads documents from a file; the call always throws.
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    /**
     * This frame never saves to a file; the call always throws.
     */
    protected boolean writeToFile(File f) {
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }


    /**
     * Prefers the help panel's content when help is visible and holds the menu target component,
     * otherwise asks the selected service panel; returns null when neither yields a component.
     */
    public JComponent getExportableComponent() {

        if (helpPanel != null && helpPanel.isVisible()) {
            if (GuiUtils.containsComponent(helpPanel, menuHelper.getMenuTargetComponent())) {
                JComponent guidePanel = helpPanel.getCurrentComponent();
                if (guidePanel != null) {
                    JComponent exportableComponent = getExportableComponent(guidePanel);
                    if (exportableComponent != null) {
                        return exportableComponent;
                    }
                }
            }
        }

        ServicePanel servicePanel = getSelectedServicePanel();
        if (servicePanel != null) {
            return servicePanel.getExportableComponent();
        }
        return null;
    }

    /**
     * Unwraps a component to the part worth exporting: viewers and printables as they are,
     * Exportables by delegation, scroll panes by their view, and single-child panels by
     * descending; for a panel holding a panel holding a scroll pane around a table, the table is
     * returned.
     */
    private JComponent getExportableComponent(JComponent c) {
        while (c != null) {
            if (c instanceof DocumentViewerWrapper) return c;
            if (c instanceof Printable) return c;
            if (c instanceof Exportable) return ((Exportable) c).getExportableComponent();
            if (c instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane) c;
                Component viewportView = scrollPane.getViewport().getView();
                if (viewportView instanceof JComponent) return (JComponent) viewportView;

                return c;
            }
            if (c instanceof JPanel) {
                if (c.getComponentCount() == 1) {
                    Component subComponent = c.getComponent(0);
                    if (subComponent instanceof JComponent) {
                        c = (JComponent) subComponent;
                        continue;
                    }
                }
            }

            return c;

        }
        return null;
    }

    /**
     * Set the currently selected services
     */
    public void setSelectedServices(final List<ServiceSettings> services, final Runnable runAfterServiceSelected, final boolean runIfCouldntSelectService) {
        if (services.isEmpty()) {
            assert false : "setSelectedService empty?!";
            return;
        }
        overrideSelectedService = services.get(0);
        new Thread("setSelectedService") {
            public void run() {
                if (overrideSelectedService == services.get(0)) {
                    overrideSelectedService = null;
                }
                // Waits for initializeComponents to build the tree, checking every 200 ms.
                while (serviceTree == null) {
                    ThreadUtilities.sleep(200);
                }
                final AtomicBoolean set = new AtomicBoolean();
                // Selection runs on the Swing thread; on success the callback also runs there.
                Runnable r = new Runnable() {
                    public void run() {
                        List<GeneiousService> serviceList = new ArrayList<GeneiousService>();
                        for (ServiceSettings settings : services) {
                            serviceList.add(settings.getService());
                        }

                        boolean selectedService = serviceTree.selectServices(serviceList);
                        if (selectedService && runAfterServiceSelected != null) {
                            runAfterServiceSelected.run();
                        }
                        set.set(selectedService);
                    }
                };
                // Up to 15 attempts, 100 ms apart after the first, so a service that never appears
                // is given up after 1.4 s of sleeps.
                int tries = 0;
                do {
                    if (tries != 0) {
                        ThreadUtilities.sleep(100);
                    }
                    ThreadUtilities.invokeNowOrWait(r);
                    tries++;
                } while (!set.get() && tries < 15);
                // When asked to, the callback also runs after a failed selection, but then on this
                // background thread.
                if (!set.get() && runAfterServiceSelected != null && runIfCouldntSelectService) {
                    runAfterServiceSelected.run();
                }
                if (!set.get()) {
                    Logs.warning("Failed to select service " + services.get(0).getName());
                }
            }
        }.start();
    }

    public GeneiousService getSelectedGeneiousService() {
        // Reads selectedService directly, so unlike getSelectedService it does not see a pending
        // override.
        return (selectedService == null) ? null : selectedService.getService();
    }


    public boolean canClose() {
        // Closing is allowed when no panel is selected or the selected panel agrees.
        ServicePanel panel = getSelectedServicePanel();
        if (panel != null) {
            return panel.canClose();
        }
        return true;
    }

    private boolean closedViaTermSignal = false;

    /**
     * A termination signal makes confirmClose skip the question.
     */
    public void setClosedViaTermSignal() {
        closedViaTermSignal = true;
    }

    /**
     * Uses Quit wording on Mac and Exit elsewhere; returns true only when the dialog answer equals
     * the close button label, and the remember-my-preference key lets the user skip the question
     * later.
     */
    private boolean confirmClose() {
        if (closedViaTermSignal) return true;
        String doClose = SystemUtilities.isMac() ? "Quit " : "Exit ";
        String confirmClose = "Confirm " + (SystemUtilities.isMac() ? "Quit" : "Exit");

        String verb = SystemUtilities.isMac() ? "quit " : "exit ";
        if (!doClose.equals(Dialogs.showDialogWithRememberMyPreference(
                new Dialogs.DialogOptions(
                        new String[]{doClose, "Cancel"},
                        confirmClose, this, Dialogs.DialogIcon.QUESTION), "Are you sure you want to " + verb + Geneious.getName() + "?", "confirmExitProgram", "Don't ask again"))) {

            return false;

        }
        return true;
    }

    public ServiceTreePanel getServiceTree() {
        return serviceTree;
    }

    public MainMenuHelper getMenuHelper() {
        return menuHelper;
    }

    public ServicePanelSource getMainFrameHelper() {
        return mainFrameHelper;
    }

    /**
     * Null whenever the selected panel does not implement FilterTarget.
     */
    public FilterTarget getFilterTarget() {
        return currentFilterTarget;
    }

    protected final FilterPanel getFilterPanel() {
        return filterPanel;
    }
}
