/*
 * Builds and runs the application's main window: a split pane with a service tree on the left and,
 * on the right, the selected service's panel beside a help panel, under a toolbar with a filter
 * box and a status bar. The constructor records the frame as a static singleton and installs
 * global handlers, but the components exist only after initializeComponents runs. The static
 * helpers and refreshSelection depend on both steps having happened. refreshSelection is the hub:
 * a tree selection change, tree focus, or a service-added event recomputes the selected service
 * and updates the displayed panel, filter target, status bar, help text and action buttons.
 * Closing the window hands off to background threads that wait for services, save the window
 * bounds and exit the JVM.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.gui.RefreshHandler;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.services.FilterTarget;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.ServicesManager;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm.Condition;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.sequence.Sequence.Alphabet;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.DynamicServiceTree;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.TitledBorder;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.FileExportManager;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.iseek.plugin.OperationManager;
import com.nordedex.plugins.local.LocalDatabaseExporterImporter;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.MemoryMonitor;
import com.nordedex.utilities.Messages;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.ActionPanel;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.panels.StatusBar;
import org.virion.jam.panels.StatusProvider;

public class ISeekFrame extends DocumentFrame implements RefreshHandler {
    private MenuHelper menuHelper;
    private DynamicServiceTree serviceTree = null;
    private JSplitPane splitPane1 = null;
    private StatusBar statusBar;
    private SearchPanel filterPanel;
    private JComboBox filterCombo;
    private JPanel toolBarPanel = new JPanel();
    private ActionPanel actionPanel;
    /**
     * Receives every query built by the filter panel's listener; refreshSelection points it at the
     * current service panel, and while it is null typed filters are dropped.
     */
    public FilterTarget currentFilterTarget = null;
    /**
     * Null until the first refreshSelection; after that call it is never left null, because the
     * default panel is substituted when no service panel applies.
     */
    public ServicePanel selectedServicePanel = null;
    private ServiceWrapper selectedService = null;
    /**
     * Set in the constructor; the static accessors dereference it, so they throw
     * NullPointerException if called before a frame has been built.
     */
    private static ISeekFrame instance;
    private HelpPanel helpPanel;
    private ServiceWrapper previouslySelectedService;
    private JPanel servicePanelWrapper;
    /**
     * Stores window width, height, x, y, extended state and the split divider position between
     * runs, keyed by this class's package.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(ISeekFrame.class);
    /**
     * When non-null this takes precedence over the tree's selection in both refreshSelection and
     * getSelectedService; setOverrideService sets it and its queued task clears it.
     */
    private ServiceWrapper overrideSelectedService;

    /**
     * refreshSelection asserts it is on the event dispatch thread, so a service-added notification
     * reaches it through Utils.runNowOrLater rather than by a direct call.
     */
    public ServiceListener selectedServiceListener = new ServiceListener() {
        public final void serviceAdded(ServiceWrapper service) {
            Utils.runNowOrLater(new Runnable() {
                public void run() {
                    refreshSelection();
                }
            });
        }
        public final void serviceRemoved(ServiceWrapper service) {
        }
        public final void serviceChanged(ServiceWrapper service, ServiceWrapper newService) {
        }
    };

    /**
     * Shown whenever the selected service is not AVAILABLE, and whenever no service is selected.
     */
    public DefaultServicePanel defaultServicePanel = new DefaultServicePanel(null);

    /**
     * Registered with FileExportManager in initializeComponents; its signature accepts from 1 up
     * to Integer.MAX_VALUE PluginDocuments.
     */
    public DocumentFileExporter geneiousFileExporter = new DocumentFileExporter() {
        public final String getFileTypeDescription() {
            return "Geneious (*.geneious)";
        }

        public final String getDefaultExtension() {
            return ".geneious";
        }

        public final DocumentSelectionSignature[] getSelectionSignatures() {
            DocumentSelectionSignature documentSelectionSignature = new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE);
            return new DocumentSelectionSignature[]{documentSelectionSignature};
        }

        // The documents argument is not used; the export takes the document list of the currently
        // selected panel. The selected service must be a DatabaseService and the panel a
        // DatabaseServicePanel, otherwise an IOException or a ClassCastException is thrown.
        public final void export(File file, PluginDocument[] documents) throws IOException {
            GeneiousService service = selectedService.getService();
            if(!(service instanceof DatabaseService)) {
                throw new IOException("Can only export from Local Documents");
            }
            ServicePanel panel = selectedServicePanel;
            DocumentList selectedDocuments = ((DatabaseServicePanel)panel).getDocumentList();
            // An empty list is refused before the wait cursor is pushed, so no cursor is pushed
            // for that case.
            if(selectedDocuments.size() == 0) {
                throw new IOException("No documents selected");
            }
            GuiUtils.pushWaitCursor();
            LocalDatabaseExporterImporter.exportDocuments(file, selectedDocuments);
            GuiUtils.popWaitCursor();
        }
    };

    public static ISeekFrame getInstance() {
        return instance;
    }

    /**
     * Sets up global state only; the caller must still call initializeComponents before the window
     * has any content.
     */
    public ISeekFrame(String name) {
        menuHelper = new MenuHelper();


        MemoryMonitor memoryMonitor = new MemoryMonitor(1000, false);

        GuiUtils.setMainFrame(this);

        Messages.setWarningMessageHandler(new Messages.WarningMessageHandler() {
            public final void handle(String message) {
                GuiUtils.showMessage(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
            }
        });

        this.setIconImage(GuiUtils.loadImage("geneious_32.png"));

        instance = this;
		ISeekMain.showSplashMessage("Starting " + Program.getNameAndVersion() + " ...");
        setTitle(name);
        OperationManager.updateEnabledState((DocumentList) null);
        // Closing is routed through the windowClosing listener to requestClose, which decides
        // whether and how the JVM exits.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(WindowEvent e) {
                requestClose();
            }
        });
        FrameManager.addWindow(this);
    }

    public static void initialiseServices() {
        ServiceInitialiser.initServices();
    }

	@Override
	public final boolean requestClose() {
		boolean done = super.requestClose();
		if(!done) {
			return false;
		}
		String message = "Shutting down " + Program.getProgramName() + " services, this may take a while.<br>" +
                "Please do not terminate " + Program.getProgramName();
        final DelayDialog delayDialog = new DelayDialog(this, message);
        // If the current service is busy, a thread polls every 100 ms and hides the delay dialog
        // once the service becomes available.
        if (!ServicesManager.isCurrentServiceAvailable()) {
            Thread waitThread = new Thread(new Runnable() {
                public void run() {
                    while (!ServicesManager.isCurrentServiceAvailable()) {
                        Utils.sleepReturningInterrupted(100);
                    }
                    delayDialog.setVisible(false);
                }
            });
            waitThread.start();
            delayDialog.setVisible(true);
        }
        // Bounds are saved and the current service connected before exiting with status 0. This
        // runs off the event thread so the dialogs stay responsive.
        Thread closeThread = new Thread(new Runnable() {
            public void run() {
                saveWindowBounds();
                ServicesManager.connectCurrentService();
                System.exit(0);
            }
        });
        closeThread.start();

        // Offers to terminate the program if shutting down takes too long
        final int timeOut = 10;
        // Each cycle waits 10 s (timeOut * 1000 = 10000 ms, checked every 500 ms), then asks on
        // the event thread whether to quit. Because invokeAndWait blocks until the user answers,
        // the next 10 s count starts only after the answer.
        new Thread(new Runnable() {
            public void run() {
                while(true) {
                    long startTime = System.currentTimeMillis();
                    // Wait 10 seconds
                    while(System.currentTimeMillis()-startTime < timeOut*1000) {
                        Utils.sleepReturningInterrupted(500);
                    }
                    Runnable dialog = new Runnable() {
                        public void run() {
                            String message = Program.getProgramName() + " has taken more than " + timeOut +
                                " seconds to shutdown.\nDo you wish to terminate " + Program.getProgramName() + " now?\nDoing so is not recommended.";
                            JOptionPane optionPane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE,
                                JOptionPane.YES_NO_OPTION, null);
                            JDialog dialog = optionPane.createDialog(ISeekFrame.this, "Shutting down...");
                            dialog.setModal(true);
                            delayDialog.setVisible(false);
                            dialog.setVisible(true);
                            // Yes exits with status 10, distinct from the 0 used by a normal
                            // shutdown. Any other answer re-shows the delay dialog and the loop
                            // repeats.
                            if(optionPane.getValue().equals(JOptionPane.YES_OPTION)) {
                                System.exit(10);
                            }
                        }
                    };
                    try {
                        SwingUtilities.invokeAndWait(dialog);
                        Utils.runNowOrLater(new Runnable() {
                            public void run() {
                                delayDialog.setVisible(true);
                            }
                        });
                    } catch (InterruptedException e1) {
                            e1.printStackTrace();
                    } catch (InvocationTargetException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }).start();

        delayDialog.setVisible(true);

		return false;
	}


    /**
     * Defaults apply on first run: 830x600, maximized in both directions, centered. For example,
     * on a 1920x1080 screen x = (1920-830)/2 = 545 and y = (1080-600)/2 = 240.
     */
    private void restoreWindowBounds() {
        int w = preferences.getInt("width", 830);
        int h = preferences.getInt("height", 600);

        this.setSize(new Dimension(w, h));

        int extendedState = preferences.getInt("extendedState", JFrame.MAXIMIZED_BOTH);
        this.setExtendedState(extendedState);

        Toolkit toolkit = this.getToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Rectangle bounds = this.getBounds();
        // Centering uses the bounds read after setSize, so the default position is computed from
        // the restored size.
        int x = preferences.getInt("x", (screenSize.width - bounds.width) / 2);
        int y = preferences.getInt("y", (screenSize.height - bounds.height) / 2);

        this.setLocation(x, y);
    }


    /**
     * Width and x are stored only when the horizontal extent is not maximized (NORMAL or
     * MAXIMIZED_VERT), and height and y likewise for the vertical extent, so a maximized size
     * never replaces the remembered normal size. It reads splitPane1, which initializeComponents
     * creates.
     */
    public final void saveWindowBounds() {
        int extendedState = getExtendedState();
        if (extendedState == JFrame.NORMAL || extendedState == JFrame.MAXIMIZED_VERT) {
            preferences.putInt("width", getWidth());
            preferences.putInt("x", (int) getLocation().getX());
        }
        if (extendedState == JFrame.NORMAL || extendedState == JFrame.MAXIMIZED_HORIZ) {
            preferences.putInt("height", getHeight());
            preferences.putInt("y", (int) getLocation().getY());
        }
        preferences.putInt("extendedState", getExtendedState());
        preferences.putInt("splitPane1.dividerLocation", splitPane1.getDividerLocation());
    }


    /**
     * Registers the importer, exporter and menus, builds every component, then runs
     * refreshSelection once before importing sample documents. It must run after the constructor
     * and before any static accessor that touches components.
     */
    public final void initializeComponents() {
        StandardActions.initializeFindDialog();
        menuHelper.initializeMenus();
        FileImporterManager.addImporter(new GeneiousFileImporter());
        FileExportManager.addExporter(geneiousFileExporter);
        StandardActions.registerMenuActions();

        // Runs before the components are added, so the frame already has its saved size and
        // position.
        restoreWindowBounds();
        statusBar = new StatusBar("");

        toolBarPanel.setBorder(new MatteBorder(0,0,1,0,Color.gray));

        JPanel serviceTreePanel = new JPanel(new BorderLayout());
        actionPanel = new ActionPanel();

        JPanel servicesPanel = new JPanel(new BorderLayout(0,0));
        servicesPanel.setBorder(new TitledBorder("Services"));

        servicesPanel.add(serviceTreePanel, "Center");
        if (MenuHelper.showActionPanel) {
            JPanel actionWrapper = new JPanel();
            actionWrapper.setOpaque(false);
            actionWrapper.add(actionPanel, BorderLayout.CENTER);
            servicesPanel.add(actionWrapper, "South");
        }

        JPanel outputPanel = new JPanel(new BorderLayout(0,8));

        int savedDividerLocation = preferences.getInt("splitPane1.dividerLocation", 0);
        splitPane1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, servicesPanel, outputPanel);
        splitPane1.setBorder(null);
        // A stored value of 0 is treated as no saved value, and the divider falls back to 252
        // pixels.
        splitPane1.setDividerLocation(savedDividerLocation != 0 ? savedDividerLocation : 252);
        this.servicePanelWrapper = new JPanel();
        this.servicePanelWrapper.setLayout(new BorderLayout());
        // Replaces outputPanel as the right component; refreshSelection fills servicePanelWrapper
        // with the active panel and the help panel.
        splitPane1.setRightComponent(servicePanelWrapper);

        backwardsAndForwards.initialise();

        //filter panel
        JPopupMenu columnsMenu = new JPopupMenu();
        columnsMenu.add("Any Field");

        // The item order is significant: searchStarted maps index 1 to protein similarity, index 2
        // to DNA similarity, and anything else to a text match.
        filterCombo = new JComboBox();
        filterCombo.addItem("Text match");
        filterCombo.addItem("Protein similarity");
        filterCombo.addItem("DNA similarity");
        filterPanel = new SearchPanel("Filter", null, true);
        filterPanel.setComboBox(filterCombo);
        filterPanel.setToolTipText("Filter documents by.. (CTL+SHFT+F)");
        filterCombo.setOpaque(false);
        filterPanel.addSearchPanelListener(new SearchPanelListener() {
            public final void searchStarted(String search) {
                Logs.logFineSilently("search started(" + search + ")");

                int selected = filterCombo.getSelectedIndex();
                SearchQuery query;
                // Example: with "DNA similarity" chosen, index 2 builds a nucleotide similarity
                // query from the typed text; "Text match" builds a CONTAINS query over all fields.
                if(selected == 1) {
                    query = SearchQuery.Utils.createSimilarityQuery(Alphabet.PROTEIN, search);
                } else if(selected == 2) {
                    query = SearchQuery.Utils.createSimilarityQuery(Alphabet.NUCLEOTIDE, search);
                } else {
                    query = SearchQuery.Utils.createQuery(SearchQuery.ALL, Condition.CONTAINS, search);
                }
                // Without a current target the query is built and then dropped.
                if (currentFilterTarget != null) {
                    currentFilterTarget.filterBy(query);
                    selectedServicePanel.repaint();
                }
            }

            public final void searchStopped() {
                if (currentFilterTarget != null) {
                    currentFilterTarget.clearFilter();
                }
            }
        });
        JPanel filterPanelWrapper = new JPanel(new GridBagLayout());
        filterPanelWrapper.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1,0,1,8);
        filterPanelWrapper.add(filterCombo, c);
        filterPanelWrapper.add(filterPanel, c);

        toolBarPanel.setLayout(new BorderLayout(5, 5));
        toolBarPanel.add(MenuHelper.getToolBar(), BorderLayout.CENTER);
        toolBarPanel.add(filterPanelWrapper, BorderLayout.EAST);

        // Revalidates the whole frame when the toolbar changes size, so the filter box and toolbar
        // buttons get laid out again.
        toolBarPanel.addComponentListener(new ComponentAdapter() {
            public final void componentResized(ComponentEvent e) {
                validate();
            }
        });

        JPanel northPanel = new JPanel(new BorderLayout(0, 0));
        northPanel.add(toolBarPanel, "North");
        northPanel.add(statusBar, "South");

        this.getContentPane().setLayout(new BorderLayout(0, 0));
        this.getContentPane().add(northPanel, BorderLayout.NORTH);
        this.getContentPane().add(splitPane1, BorderLayout.CENTER);

        helpPanel = new HelpPanel();
        servicePanelWrapper.add(helpPanel, BorderLayout.EAST);

        serviceTree = new DynamicServiceTree(ServiceInitialiser.getServiceWrapper(), true);
        // Both a tree selection change and the tree gaining focus recompute the selection, so
        // returning focus to the tree resyncs the right-hand side.
        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public final void valueChanged(TreeSelectionEvent e) {
                refreshSelection();
            }
        });
        serviceTree.addFocusListener(new FocusListener() {
            public final void focusGained(FocusEvent e) {
                refreshSelection();
            }
            public final void focusLost(FocusEvent e) {
            }
        });
        serviceTreePanel.add(serviceTree, BorderLayout.CENTER);

        this.setJMenuBar(MenuHelper.getMenuBar());

        this.validate();
		
		// A generic status provider is used until refreshSelection installs the selected panel's
		// provider.
		statusBar.setStatusProvider(new StatusProvider.Helper());

        refreshSelection();

	    ImportSampleDocuments.initialise();
	    ImportSampleDocuments.importSamples(false);
    }


    /**
     * Must run on the event dispatch thread. The chosen service is the override if one is set,
     * otherwise the tree's selection; every dependent part of the window is then updated from it
     * in a fixed order.
     */
    private void refreshSelection() {
        Utils.assertEventDispatchThread();
        selectedService = serviceTree.getSelectedService();
        if (overrideSelectedService != null) {
            selectedService = overrideSelectedService;
        }
        // Document operations are disabled unless the selected service is a LocalDatabaseService.
        if (selectedService == null || !(selectedService.getService() instanceof LocalDatabaseService)) {
            OperationManager.updateEnabledState((DocumentList) null);
        }
        Logs.logFineSilently("selected service =" + (selectedService != null ? selectedService.getName() : "null"));
        Logs.logFineSilently("previouslySelectedService service =" + (previouslySelectedService != null ? previouslySelectedService.getName() : "null"));
        if (previouslySelectedService != null) {
            previouslySelectedService.addListener(selectedServiceListener);
            MenuHelper.resetServiceActions();
        }
        boolean changed = false;
        if (this.selectedService != null) {
            ServicePanel servicePanel = defaultServicePanel;
            selectedService.removeListener(selectedServiceListener);
            ServiceWrapper.ServiceStatus status = selectedService.getStatus();
            // Only an AVAILABLE service shows its own panel; a service in any other status shows
            // the default panel.
            if (status == ServiceWrapper.ServiceStatus.AVAILABLE) {
                servicePanel = selectedService.getPanel();
            }
            // onDeactivate and onActivate fire only when the panel instance actually changes, so
            // reselecting the same service does not reactivate its panel.
            if (servicePanel != selectedServicePanel) {
                if (this.selectedServicePanel != null) {
                    selectedServicePanel.onDeactivate();
                }
                this.selectedServicePanel = servicePanel;
                changed = true;
            }
            MenuHelper.setSelectedService(selectedService);
        } else {
            selectedServicePanel = null;
        }
        previouslySelectedService = selectedService;
        if (changed && selectedServicePanel != null) {
            selectedServicePanel.onActivate();
        }
        // The filter is enabled according to whether the new panel's input is valid. Firing a
        // text-changed event reapplies whatever filter text is already typed to the new target.
        if(selectedServicePanel != null) {
            filterPanel.setEnabled(selectedServicePanel.isInputValid());
            currentFilterTarget = selectedServicePanel;
            filterPanel.fireSearchTextChanged();
        } else {
            filterPanel.setEnabled(false);
        }

        if(selectedServicePanel != null) {
            statusBar.setStatusProvider(selectedServicePanel.getStatusProvider());    
        } else {
            // With no panel, the previous status provider stays in place, and the default panel is
            // substituted so that the layout code below always has a panel to add.
            selectedServicePanel = defaultServicePanel;
        }

        // removeAll also removes the help panel, so it is added again on the east side on every
        // call.
        servicePanelWrapper.removeAll();
        servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);
        servicePanelWrapper.add(helpPanel, BorderLayout.EAST);
        servicePanelWrapper.validate();
        selectedServicePanel.repaint();

        String contents;
        String title;
        if (selectedService == null) {
            contents = "";
            title = "Welcome to " + Program.getProgramName();
        } else {
            contents = selectedService.getStatusText();
            title = selectedService.getName();
        }

        helpPanel.setHelpContent(title, contents);
        // Resets the caret and scroll position so each service's help text starts at the top.
        helpPanel.helpTextPane.setCaretPosition(0);
        helpPanel.helpTextPane.scrollRectToVisible(new Rectangle(0,0));

        List<GeneiousAction> actions = null;
        // The popup is rebuilt on each click from the actions of the service held in
        // selectedService at that moment, and shown 8 pixels into the clicked component.
        if(selectedService != null && (actions = MenuHelper.getServiceActions(selectedService.getService())).size() > 0) {
            actionPanel.setActionAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    List<GeneiousAction> serviceActions = MenuHelper.getServiceActions(selectedService.getService());
                    JPopupMenu menu = GuiUtils.createPopupMenu(MenuHelper.createMenuActions(serviceActions));
                    if(e.getSource() instanceof Component) {
                        menu.show((Component)e.getSource(), 8, 8);
                    }
                }
            });
        }
        // When no service is selected, actions is still null, but the short-circuit on
        // selectedService == null keeps actions.size() from being evaluated.
        if (selectedService == null || actions.size() == 0) {
            actionPanel.setActionAction(actionAction);
            actionAction.setEnabled(false);
        }

        // Folder actions are found by their exact display names. If either name is missing, the
        // corresponding disabled placeholder action is installed instead.
        if(selectedService != null && selectedService.getService() instanceof LocalDatabaseService) {
            GeneiousAction addAction = null;
            GeneiousAction removeAction = null;
            for (GeneiousAction action : MenuHelper.getServiceActions(selectedService.getService())) {
                if(action.getName().equals("New Folder...")) {
                    addAction = action;
                }
                if(action.getName().equals("Delete Folder")) {
                    removeAction = action;
                }
            }
            if (addAction != null) {
                actionPanel.setAddAction(addAction);
                actionPanel.setAddToolTipText(addAction.getDescription());
            } else {
                this.addAction.setEnabled(false);
                actionPanel.setAddAction(this.addAction);
            }
            if (removeAction != null) {
                actionPanel.setRemoveAction(removeAction);
                actionPanel.setRemoveToolTipText(removeAction.getDescription());
            } else {
                this.removeAction.setEnabled(false);
                actionPanel.setRemoveAction(this.removeAction);
            }
        } else {
            addAction.setEnabled(false);
            actionPanel.setAddAction(addAction);
            removeAction.setEnabled(false);
            actionPanel.setRemoveAction(removeAction);                }

        // Table focus is queued with invokeLater so it happens after the current event, once the
        // wrapper changes above have been processed.
        if(selectedService != null && selectedService.getService() instanceof LocalDatabaseService && selectedServicePanel instanceof DatabaseServicePanel) {
            final DatabaseServicePanel databasePanel = (DatabaseServicePanel)selectedServicePanel;
            Utils.invokeLater(new Runnable() {
                public void run() {
                    databasePanel.focusTable();
                }
            });
        }
        
        BackwardsAndForwards.updateButtons();
    }

	/**
	 * Applies the same precedence as refreshSelection: an override, when set, hides the tree's
	 * selection.
	 */
	public final ServiceWrapper getSelectedService() {
		if (overrideSelectedService != null) {
            return overrideSelectedService;
        }
		return selectedService;
	}

    public static void focusFilterPanel() {
        instance.filterPanel.requestFocusInWindow();
    }

    @Override
	public final boolean readFromFile(File file) throws FileNotFoundException, IOException {
        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    @Override
	public final boolean writeToFile(File file) {
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }

    @Override
	public final JComponent getExportableComponent() {
        if (selectedServicePanel != null) {
            JComponent c = selectedServicePanel.getHeaderComponent();
            if (c instanceof Printable) {
                return c;
            }
            if (c instanceof Exportable) {
                Exportable e = (Exportable) c;
                return e.getExportableComponent();
            }
            if (!(c instanceof JScrollPane)) {
                return c;
            }
            JScrollPane sp = (JScrollPane) c;
            Component view = sp.getViewport().getView();
            if (view instanceof JComponent) {
                return (JComponent) view;
            }
        }
        return null;
    }

    /**
     * The override is set at once, so any refresh that happens before the queued task runs already
     * sees the new service. The task clears the override only if no later call has replaced it,
     * then moves focus to the tree and selects the service there.
     */
    public final void setOverrideService(final ServiceWrapper service) {
        this.overrideSelectedService = service;

        Utils.invokeLater(new Runnable() {
            public void run() {
                if (overrideSelectedService == service) {
                    overrideSelectedService = null;
                }
                serviceTree.requestFocusInWindow();
                serviceTree.selectService(service.getService());

            }
        });
    }

    /**
     * Same as setOverrideService but without an override, so until the queued task runs the window
     * keeps showing the tree's current selection.
     */
    public final void selectService2(final GeneiousService service) {
        Utils.invokeLater(new Runnable() {
            public void run() {

                serviceTree.requestFocusInWindow();
                serviceTree.selectService(service);

            }
        });
    }

    public final GeneiousService getSelectedGeneiousService() {
        // Throws NullPointerException when no service is selected.
        return selectedService.getService();
    }

    public final void refresh() {
        // Requires a prior refreshSelection, because selectedServicePanel is null until then.
        selectedServicePanel.refresh();
    }

    public final Repository getRepository() {
        GeneiousService service = getSelectedGeneiousService();
        // Only a LocalDatabaseService has a repository here; any other service yields null.
        if(service instanceof LocalDatabaseService) {
            return ((LocalDatabaseService)service).repository;
        }
        return null;
    }

    public static void showHelp() {
        instance.helpPanel.showHelp();
    }

    public static void hideHelp() {
        // Hiding help switches the help panel to its tutorial view.
        instance.helpPanel.showTutorial();
    }

    public static DynamicServiceTree getServiceTree() {
        return instance.serviceTree;
    }

    /**
     * Built during field initialisation with a reference to this frame; initializeComponents later
     * calls its initialise method, and refreshSelection updates its buttons.
     */
    private BackwardsAndForwards backwardsAndForwards = new BackwardsAndForwards(this);

    /**
     * Placeholder with an empty handler, installed disabled in the action panel when the selected
     * service offers no "New Folder..." action.
     */
    public Action addAction = new AbstractAction("+") {
        public void actionPerformed(ActionEvent e) {
        }
    };

    /**
     * Placeholder with an empty handler, installed disabled when no "Delete Folder" action is
     * available.
     */
    public Action removeAction = new AbstractAction("-") {
        public void actionPerformed(ActionEvent e) {
        }
    };

    /**
     * Placeholder with an empty handler, installed disabled when the selected service has no
     * service actions for the popup.
     */
    public Action actionAction = new AbstractAction("*") {
        public void actionPerformed(ActionEvent e) {

        }
    };
}
