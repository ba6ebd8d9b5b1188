/*
 * Builds and maintains the main frame's menu bar and toolbar from actions announced by
 * ActionsManager, viewer factories, annotation generators and services, and builds a separate menu
 * bar for each document frame. Every addition goes through addAction, which folds child actions
 * into their parent's submenu and feeds the table popup list and toolbar. addMenuItem then slots
 * the item into its menu at an index found from the sorted positions in menuPositions. Wrapper
 * actions for viewer external actions are rebound to the focused viewers' real actions on each
 * refreshMenu, which keyboard focus changes schedule.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.core.services.MenuProvider;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServicePanelProvider;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class MenuHelper implements MenuProvider {

    /**
     * Created in the constructor with this helper, after the menus and position lists are set up.
     */
    private StandardActions standardActions;

    /**
     * Last focusable, showing, non-button component to take keyboard focus; it starts as fileMenu
     * so it is never null, and both getMenuTargetComponent and refreshViewerExternalActions read
     * it.
     */
    private JComponent focusOwner = null;
    /**
     * Per-package preferences node, passed to the toolbar.
     */
    private Preferences PREFS = Preferences.userNodeForPackage(MenuHelper.class);

    private JMenuBar menuBar = new JMenuBar();
    private GeneiousActionToolbar toolBar = new GeneiousActionToolbar(PREFS, true, true);

    /**
     * Tracks the menu items and toolbar buttons made for actions, the stored action list of each
     * service, and which actions are enabled.
     */
    ActionStorage actionStorage = new ActionStorage(this);

    //create menu items
    GMenu fileMenu = new GMenu("File");
    /**
     * Import and Export are submenus of File, added to it by mainFrameInit.
     */
    GMenu importMenu = new GMenu("Import");
    GMenu exportMenu = new GMenu("Export");

    GMenu editMenu = new GMenu("Edit");
    GMenu viewMenu = new GMenu("View");
    GMenu toolsMenu = new GMenu("Tools");
    GMenu sequenceMenu = new GMenu("Sequence");
    GMenu annotatePredictMenu = new GMenu("Annotate & Predict");
    GMenu gridMenu = new GMenu("Grid");
    GMenu collaborationMenu = new GMenu("Collaboration");
    GMenu proMenu = new GMenu(Program.proMenuName());
    GMenu helpMenu = new GMenu("Help");

    /**
     * Set when a non-divider item is added to Collaboration or Grid; mainFrameInit applies them,
     * so those menus start hidden unless a real item arrived first.
     */
    boolean collaborationMenuVisible = false;
    boolean gridMenuVisible = false;

    /**
     * Lowercase mnemonic characters already used in each menu, as one string; every menu starts
     * with an empty string so createMnemonic and reserveMnemonic can append to it.
     */
    private Map<GMenu, String> menuMnemonics = new HashMap<GMenu, String>();

    /**
     * For each main menu, the sorted main-menu positions of the items it holds, in the same order
     * as the items, so addMenuItem can turn a position into an insertion index.
     */
    Map<GeneiousActionOptions.MainMenu, ArrayList<Double>> menuPositions = new HashMap<GeneiousActionOptions.MainMenu, ArrayList<Double>>();

    /**
     * Current submenu for each parent options object; it is rebuilt and replaced whenever a child
     * action is added or removed.
     */
    private Map<GeneiousActionOptions, GeneiousAction.SubMenu> parentPopupActions = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();

    /**
     * Wrapper actions made for each viewer factory's possible external actions, kept so they can
     * be removed together with the factory.
     */
    private Map<DocumentViewerFactory, List<GeneiousActionWrapper>> viewerExternalWrapperActions = new HashMap<DocumentViewerFactory, List<GeneiousActionWrapper>>();
    /**
     * One wrapper per annotation generator, built from that generator's action options.
     */
    private Map<SequenceAnnotationGenerator, GeneiousActionWrapper> annotationGeneratorWrapperActions = new HashMap<SequenceAnnotationGenerator, GeneiousActionWrapper>();

    /**
     * Options of actions whose shortcut was registered, keyed by identifier; a later action with
     * the same identifier replaces the earlier entry, and submenus and dividers are never stored.
     */
    private Map<String, GeneiousActionOptions> actionOptionsThatCanHaveAShortcut = new HashMap<String, GeneiousActionOptions>();

    /**
     * Returns a new list each call, so callers can't change the map.
     */
    public List<GeneiousActionOptions> getActionOptionsThatCanHaveAShortcut() {
        return new ArrayList<GeneiousActionOptions>(actionOptionsThatCanHaveAShortcut.values());
    }

    private ServicePanelProvider mainFrameHelper;

    private String menuHelpText;
    /**
     * A 16x16 icon that paints nothing, set on a menu item whose action has no 16-pixel icon so
     * the item still keeps an icon-sized slot.
     */
    static final Icon EMPTY_ICON = new Icon() {
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        public int getIconWidth() {
            return 16;
        }

        public int getIconHeight() {
            return 16;
        }
    };
    /** Buttons are drawn without their own background on Mac OS X, where they sit on textured panels. */
    public static final boolean transparentButtons = SystemUtilities.isMac();

    /**
     * Shared options for the split actions built per document frame; pro-only, placed in View at
     * 0.55, just before the top/bottom split at 0.56.
     */
    public static final GeneiousActionOptions SPLIT_HORIZONTAL_ACTION_OPTIONS = new GeneiousActionOptions("Split Viewer Left/Right",
            null,
            IconUtilities.getIcons("splitHorizontal16.png"))
            .setProOnly(true)
            .setMainMenuLocation
                    (GeneiousActionOptions.MainMenu.View,
                            0.55);

    public static final GeneiousActionOptions SPLIT_VERTICAL_ACTION_OPTIONS = new GeneiousActionOptions("Split Viewer Top/Bottom",
            null,
            IconUtilities.getIcons("splitVertical16.png"))
            .setProOnly(true)
            .setMainMenuLocation
                    (GeneiousActionOptions.MainMenu.View,
                            0.56);

    /**
     * Maps menus to main-menu keys and subscribes to actions, viewers, annotation generators,
     * services and shortcut changes; the menu bar itself is assembled later by mainFrameInit.
     */
    public MenuHelper(ServicePanelProvider mainFrameHelper, StandardActions.StandardActionProvider standardActionsProvider) {
        this.mainFrameHelper = mainFrameHelper;

        // Starting focus owner, so getMenuTargetComponent never meets null.
        focusOwner = fileMenu;
        // Every menu gets an empty used-mnemonic string that reserveMnemonic and createMnemonic
        // append to.
        menuMnemonics.put(importMenu, "");
        menuMnemonics.put(exportMenu, "");

        menuMnemonics.put(fileMenu, "");
        menuMnemonics.put(editMenu, "");
        menuMnemonics.put(toolsMenu, "");
        menuMnemonics.put(helpMenu, "");
        menuMnemonics.put(collaborationMenu, "");
        menuMnemonics.put(gridMenu, "");
        menuMnemonics.put(proMenu, "");
        menuMnemonics.put(viewMenu, "");
        menuMnemonics.put(sequenceMenu, "");
        menuMnemonics.put(annotatePredictMenu, "");

        // menuNames is filled by its field initializer before this body runs, even though it is
        // declared further down; NotPresent maps to the File menu.
        menuNames.put(GeneiousActionOptions.MainMenu.File, fileMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Edit, editMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Tools, toolsMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Help, helpMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Import, importMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Export, exportMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Collaboration, collaborationMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Pro, proMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.View, viewMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Sequence, sequenceMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.Grid, gridMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.NotPresent, fileMenu);
        menuNames.put(GeneiousActionOptions.MainMenu.AnnotateAndPredict, annotatePredictMenu);

        // Every main menu gets an empty position list, so addMenuItem and removeAction can call
        // get without a null check.
        for (GeneiousActionOptions.MainMenu mainMenu : GeneiousActionOptions.MainMenu.values()) {
            menuPositions.put(mainMenu, new ArrayList<Double>());
        }

        // Built only after menus and positions exist, since it receives this helper.
        standardActions = new StandardActions(this, mainFrameHelper, standardActionsProvider);

        ActionsManager.addActionManagerListener(new ActionsManager.ActionsManagerListener() {
            // Menu changes for added and removed actions go through
            // ThreadUtilities.invokeNowOrLater.
            public void actionAdded(final GeneiousAction action) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        addAction(action);
                    }
                });
            }

            public void actionRemoved(final GeneiousAction action) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        removeAction(action);
                    }
                });
            }

            // Wraps each of the factory's possible external actions so the menus have a lasting
            // item; the real viewer action is bound to the wrapper later by
            // refreshViewerExternalActions.
            public void viewerAdded(final DocumentViewerFactory viewerFactory) {
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        standardActions.addViewer(viewerFactory);
                        // Built before the loop, so it holds only wrappers from earlier factories;
                        // this call also clears the internal action of every existing wrapper
                        // until the next refresh.
                        Map<String, List<GeneiousActionWrapper>> actionsById = getActionWrappersById();
                        List<GeneiousActionWrapper> actions = new ArrayList<GeneiousActionWrapper>();
                        for (GeneiousAction action : viewerFactory.getPossibleExternalActions()) {
                            GeneiousActionWrapper wrappedAction = GeneiousActionWrapper.Factory.createActionWrapper(action);
                            actions.add(wrappedAction);
                            // Only add to the popup actions if no action with this id has been registered before
                            addAction((GeneiousAction) wrappedAction, true, !actionsById.containsKey(action.getIdentifier()), null);
                        }
                        viewerExternalWrapperActions.put(viewerFactory, actions);
                    }
                });
            }

            // Removes the wrappers that viewerAdded recorded for this factory, then forgets the
            // factory.
            public void viewerRemoved(final DocumentViewerFactory viewerFactory) {
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        standardActions.removeViewer(viewerFactory);
                        for (GeneiousActionWrapper action : viewerExternalWrapperActions.get(viewerFactory)) {
                            removeAction((GeneiousAction) action);
                        }
                        viewerExternalWrapperActions.remove(viewerFactory);
                    }
                });
            }

            public void annotationGeneratorAdded(final SequenceAnnotationGenerator annotationGenerator) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The inner action only carries the generator's options; its
                        // actionPerformed throws if it is ever reached.
                        GeneiousActionWrapper action = GeneiousActionWrapper.Factory.createActionWrapper(new GeneiousAction(annotationGenerator.getActionOptions()) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                throw new RuntimeException("Shouldn't be called");
                            }
                        });
                        annotationGeneratorWrapperActions.put(annotationGenerator, action);
                        // Identifiers are kept even after the generator is removed, so
                        // refreshViewerExternalActions can log instead of throwing when a viewer
                        // still returns that action.
                        annotationGeneratorUniqueIdsThatHaveEverExisted.add(((GeneiousAction)action).getIdentifier());
                        addAction((GeneiousAction)action);
                    }
                });
            }

            public void annotationGeneratorRemoved(final SequenceAnnotationGenerator annotationGenerator) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        GeneiousActionWrapper action = annotationGeneratorWrapperActions.get(annotationGenerator);
                        removeAction((GeneiousAction) action);
                        annotationGeneratorWrapperActions.remove(annotationGenerator);
                    }
                });
            }
        });

        // Only changes to the main frame's viewers update which standard actions are enabled.
        ViewersPanelUtilities.addViewerListener(new ViewersPanelUtilities.ViewerListener() {
            @Override
            public void viewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> viewers, ViewersPanelUtilities.ViewerLocation location) {
                if(location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME) {
                    standardActions.enabledViewers(viewers);
                }
            }
        });

        // Status changes and renames are ignored; only added and removed services change the
        // menus.
        ServiceHandle.listeners.addServiceListener(new ServiceListener() {
            public void serviceChanged(
                    ServiceHandle service,
                    GeneiousService.ServiceStatus oldStatus,
                    GeneiousService.ServiceStatus newStatus) {
            }

            public void serviceAdded(final ServiceHandle parent,
                    final ServiceHandle childService) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        addServiceActions(childService);

                        GeneiousService service = childService.getInternalService();
                        // A database service can change its action lists later: on each change its
                        // actions are removed and re-added, then deselect and reselect recompute
                        // which of them are enabled.
                        if (service instanceof DatabaseService) {
                            DatabaseService databaseService = (DatabaseService) service;
                            databaseService.addDatabaseServiceListener(new DatabaseServiceListener() {
                                public void actionsChanged() {
                                    removeServiceActions(childService);
                                    addServiceActions(childService);

                                    // refresh which service actions are enabled
                                    serviceUnselected();
                                    serviceSelected(mainFrameHelper.getSelectedService());
                                }
                            });
                        }
                    }
                });
            }

            public void serviceRemoved(ServiceHandle parent,
                    final ServiceHandle child) {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        removeServiceActions(child);
                    }
                });
            }

            public void serviceRenamed(ServiceHandle oldService,
                    ServiceHandle newService) {
            }
        });

        // Keeps an existing menu item's accelerator in step when an action's shortcut changes;
        // identifiers with no menu item are skipped.
        GeneiousActionOptions.addShortcutChangeListener(new GeneiousActionOptions.ShortcutChangeListener() {
            public void shortcutChanged(String actionId, KeyStroke newShortcut) {
                JMenuItem item = actionStorage.getMenuItem(actionId);
                if (item != null) {
                    item.setAccelerator(newShortcut);
                }
            }
        });
    }

    private final MenuListener menuListener = new MenuListener() {
        public void menuSelected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }

        public void menuDeselected(MenuEvent e) {
        }
    };

    /**
     * Appends the lowercase mnemonic to the menu's used string so createMnemonic passes over it;
     * for example reserving "N" in File turns "" into "n".
     */
    public void reserveMnemonic(GeneiousActionOptions.MainMenu menu, String mnemonic) {
        GMenu name = menuNames.get(menu);
        menuMnemonics.put(name, menuMnemonics.get(name) + mnemonic.toLowerCase());
    }

    /**
     * Assembles the main menu bar; the order of the add calls is the left-to-right menu order,
     * with Pro last.
     */
    public void mainFrameInit() {
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(toolsMenu);
        menuBar.add(sequenceMenu);
        menuBar.add(annotatePredictMenu);
        menuBar.add(gridMenu);
        menuBar.add(collaborationMenu);
        menuBar.add(helpMenu);
        menuBar.add(proMenu);

        fileMenu.setMnemonic('F');
        editMenu.setMnemonic('E');
        viewMenu.setMnemonic('V');
        toolsMenu.setMnemonic('T');
        sequenceMenu.setMnemonic('S');
        annotatePredictMenu.setMnemonic('A');
        gridMenu.setMnemonic('G');
        helpMenu.setMnemonic('H');
        collaborationMenu.setMnemonic('C');
        proMenu.setMnemonic('P');

        fileMenu.addMenuListener(menuListener);
        editMenu.addMenuListener(menuListener);
        exportMenu.addMenuListener(menuListener);
        importMenu.addMenuListener(menuListener);
        viewMenu.addMenuListener(menuListener);
        toolsMenu.addMenuListener(menuListener);
        sequenceMenu.addMenuListener(menuListener);
        annotatePredictMenu.addMenuListener(menuListener);
        gridMenu.addMenuListener(menuListener);
        collaborationMenu.addMenuListener(menuListener);
        helpMenu.addMenuListener(menuListener);
        proMenu.addMenuListener(menuListener);

        // Import and Export go at the end of File with positions 0.78 and 0.79 recorded, so later
        // File items are placed around them by position.
        importMenu.setMnemonic('i');
        exportMenu.setMnemonic('e');

        fileMenu.add(importMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.78);
        fileMenu.add(exportMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.79);

        // Keeps the File position list sorted for addMenuItem's search.
        Collections.sort(menuPositions.get(GeneiousActionOptions.MainMenu.File));

        // Applies visibility earned by items added before this call; Collaboration and Grid stay
        // hidden until a non-divider item arrives.
        collaborationMenu.setVisible(collaborationMenuVisible);
        gridMenu.setVisible(gridMenuVisible);

        // Follows every keyboard focus property change, not just one property, to track the
        // component the menus act on.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        Object newValue = evt.getNewValue();
                        // An event whose new value is already the tracked owner needs no refresh.
                        if (newValue == focusOwner) {
                            return;
                        }
                        // Only focusable components that are not buttons or root panes can become
                        // the owner, and only while showing; the selected service panel is
                        // repainted in either case.
                        if (newValue instanceof JComponent && ((JComponent) newValue).isFocusable() && !(newValue instanceof AbstractButton) && !(newValue instanceof JRootPane)) {
                            JComponent newComp = (JComponent) evt.getNewValue();
                            if (newComp.isShowing()) {
                                focusOwner = newComp;
                            }
                            ServicePanel selectedPanel = mainFrameHelper.getSelectedServicePanel();
                            if (selectedPanel != null) {
                                selectedPanel.repaint();
                            }
                        }
                        // Reached for every other event, including ones whose value was not taken
                        // as the owner.
                        refreshMenuSoon();

                        // A document table panel passes focus on to its inner table.
                        if (newValue instanceof DocumentTablePanel) {
                            DocumentTablePanel docPanel = (DocumentTablePanel) newValue;
                            docPanel.getDocumentTable().requestFocusInWindow();
                        }
                    }
                });

        // Standard actions are initialised and the menus refreshed once all menus are in the bar.
        standardActions.initialise();
        refreshMenu();
    }

    /**
     * Picks the first character of an item's text not yet used in this menu, skipping spaces and
     * dots. Example: "Save" in a menu whose used string is "s" skips 's', takes 'a' with i at 2,
     * sets mnemonic 'a', and the string becomes "sa".
     */
    public void createMnemonic(GMenu menu, JComponent item) {
        // Only menu items carry mnemonics; other components are ignored.
        if (!(item instanceof JMenuItem))
            return;
        JMenuItem menuItem = (JMenuItem) item;
        String itemName = menuItem.getText();
        if (itemName == null || itemName.length() == 0) {
            return;
        }
        String firstChar = itemName.substring(0, 1).toLowerCase();
        char mnemonic = firstChar.toCharArray()[0];
        // Index of the next character to try.
        int i = 1;
        // skip spaces, dots and mnemonics already used in this menu
        while (i < menuItem.getText().length() && menuMnemonics.containsKey(menu) && (mnemonic == ' ' || mnemonic == '.' || menuMnemonics.get(menu).contains("" + mnemonic))) {
            mnemonic = menuItem.getText().substring(i, i + 1).
                    toLowerCase().toCharArray()[0];
            i++;
        }
        // When the scan reaches the end of the text, no mnemonic is set.
        if (i == menuItem.getText().length()) {
            return;
        }
        menuItem.setMnemonic(mnemonic);
        menuMnemonics.put(menu, menuMnemonics.get(menu) + mnemonic);
    }

    public StandardActions getStandardActions() {
        return standardActions;
    }

    /**
     * Maps each main-menu key to its menu, with NotPresent pointing to File; getMenuNames returns
     * this map itself.
     */
    Map<GeneiousActionOptions.MainMenu, GMenu> menuNames = new HashMap<GeneiousActionOptions.MainMenu, GMenu>();

    public Map<GeneiousActionOptions.MainMenu, GMenu> getMenuNames() {
        return menuNames;
    }

    /**
     * Actions for the document table popup, in insertion order; getTablePopupActions returns this
     * list itself.
     */
    private List<GeneiousAction> tablePopupActions = new ArrayList<GeneiousAction>();

    public void assignMainFrameMenuBar(ISeekFrame mainFrame) {
        mainFrame.setJMenuBar(menuBar);
    }

    /**
     * Builds a fresh menu bar for one document frame from the secondary-frame standard actions
     * plus the external actions of that frame's viewers, selected viewer first.
     */
    public void assignDocumentFrameMenuBar(final ISeekDocumentFrame documentFrame) {
        JMenuBar menuBar = new JMenuBar();

        List<GeneiousAction> fileMenuActions = standardActions.getSecondaryFrameFileMenuItems();
        List<GeneiousAction> editMenuActions = standardActions.getSecondaryFrameEditMenuItems();
        List<GeneiousAction> helpMenuActions = standardActions.getSecondaryFrameHelpMenuItems();
        List<GeneiousAction> sequenceMenuActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> predictMenuActions = new ArrayList<GeneiousAction>();

        // Shortcuts of actions with no menu location are bound here, so they still work while the
        // frame's window is focused.
        InputMap inputMap = menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = menuBar.getActionMap();

        List<DocumentViewerWrapper> viewers = documentFrame.getDocumentPanel().getViewerWrappersWithSelectedFirst();

        // This call also clears every wrapper's internal action until the next refreshMenu.
        Map<String, List<GeneiousActionWrapper>> actionWrappersById = getActionWrappersById();

        // Becomes false once the single divider between the lower and higher Edit actions has been
        // added.
        boolean groupRegionEditsWithOtherEdits = true;
        // The first viewer to offer an identifier wins, and viewers come selected first.
        Set<String> copiedActions = new HashSet<String>();
        for (DocumentViewerWrapper wrapper : viewers) {
            ActionProvider actionProvider = wrapper.getActionProvider();
            if (actionProvider == null) {
                continue;
            }
            for (GeneiousAction action : actionProvider.getExternalActions()) {
                if (!copiedActions.add(action.getIdentifier())) { // an action with this id was already handled for an earlier viewer
                    continue;
                }
                List<GeneiousActionWrapper> genericActionWrappers = actionWrappersById.get(action.getIdentifier());
                // Every external action must have been announced through
                // getPossibleExternalActions; otherwise building this bar fails.
                if (genericActionWrappers == null) {
                    throw new RuntimeException("A DocumentViewer returned an external action (" + action.getName() + ") which was "
                            + "not returned by DocumentViewerFactory.getPossibleExternalActions()");
                }
                // The first wrapper registered for the identifier stands in for the viewer's
                // action in this frame's menus.
                GeneiousAction realAction = (GeneiousAction) genericActionWrappers.get(0);
                if (realAction.getMainMenuLocation() == GeneiousActionOptions.MainMenu.NotPresent) {
                    if (action.getShortcut() != null) {
                        actionMap.put(action.getIdentifier(), realAction);
                        // The input map sends the shortcut to the identifier, and the action map
                        // sends the identifier to the wrapper action.
                        inputMap.put(action.getShortcut(), action.getIdentifier());
                    }
                } else {
                    switch (realAction.getMainMenuLocation()) {
                        case File:
                            fileMenuActions.add(realAction);
                            break;
                        case Edit:
                            // The first Edit action placed past 0.4 brings in one divider at 0.4,
                            // added to the list just ahead of it; later ones add no more.
                            if (groupRegionEditsWithOtherEdits && realAction.getOptions().getMainMenuPosition() > 0.4) {
                                groupRegionEditsWithOtherEdits = false;
                                editMenuActions.add(new GeneiousAction.Divider().setMainMenuLocation
                                        (GeneiousActionOptions.MainMenu.File, 0.4));
                            }
                            editMenuActions.add(realAction);
                            break;
                        case Help:
                            helpMenuActions.add(realAction);
                            break;
                        case Sequence:
                            sequenceMenuActions.add(realAction);
                            break;
                        // Every other location, such as View or Tools, lands in this frame's
                        // Annotate & Predict menu.
                        default:
                            predictMenuActions.add(realAction);
                            break;
                    }

                }
            }
        }

        // The Top/Bottom options call split(true); the Left/Right options below call split(false).
        GeneiousAction splitVerticalAction = new GeneiousAction(SPLIT_VERTICAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                documentFrame.getDocumentPanel().split(true);
            }
        };

        GeneiousAction splitHorizontalAction = new GeneiousAction(SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                documentFrame.getDocumentPanel().split(false);
            }
        };

        addMenuForActions(fileMenuActions, "File", menuBar);
        addMenuForActions(editMenuActions, "Edit", menuBar);
        addMenuForActions(Arrays.asList(splitHorizontalAction, splitVerticalAction), "View", menuBar);
        // Sequence and Annotate & Predict appear only when viewers supplied actions for them;
        // their dividers at 0.3 (and 0.6) are added first.
        if (!sequenceMenuActions.isEmpty()) {
            sequenceMenuActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.3));
            addMenuForActions(sequenceMenuActions, "Sequence", menuBar);
        }
        if (!predictMenuActions.isEmpty()) {
            predictMenuActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.3));
            predictMenuActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.6));
            addMenuForActions(predictMenuActions, "Annotate & Predict", menuBar);
        }
        addMenuForActions(helpMenuActions, "Help", menuBar);
        documentFrame.setJMenuBar(menuBar);
    }

    /**
     * Adds a menu named menuName holding the actions in GeneiousAction.getActionsInMainMenuOrder
     * order; an empty list adds nothing.
     */
    private static void addMenuForActions(List<GeneiousAction> actions, String menuName, JMenuBar topMenu) {
        if (actions.isEmpty()) {
            return;
        }
        JMenu menu = new JMenu(menuName);
        for (GeneiousAction action : GeneiousAction.getActionsInMainMenuOrder(actions)) {
            menu.add(action.asMenuItem());
        }
        topMenu.add(menu);
    }

    public GeneiousActionToolbar getToolBar() {
        return toolBar;
    }

    /**
     * Returns null while the tracked focus owner is not on screen.
     */
    public JComponent getMenuTargetComponent() {
        if (!focusOwner.isShowing()) {
            return null;
        }
        return focusOwner;
    }

    /**
     * Must run on the event dispatch thread; refreshes the standard actions for the current
     * target, then rebinds the viewer external action wrappers.
     */
    public void refreshMenu() {
        Utils.assertIsDispatchThread();
        standardActions.refreshStandardActions(getMenuTargetComponent());
        refreshViewerExternalActions();
    }

    /**
     * One shared Runnable handed to CallSoon for every scheduled refresh.
     */
    private Runnable refreshMenuNow = new Runnable() {
        public void run() {
            refreshMenu();
        }
    };

    // schedules a refresh of the menu soon
    public void refreshMenuSoon() {
        CallSoon.callSoon(refreshMenuNow);
    }

    /**
     * Schedules a refresh of the main frame's menus, if the main frame has built them.
     */
    public static void updateMenus() {
        MenuHelper menuHelper = DocumentUtilitiesImplementation.getMenuHelper();
        if (menuHelper != null) {
            menuHelper.refreshMenuSoon();
        }
    }

    public void visibleViewerChanged() {
        refreshMenu();
    }

    /**
     * Finds the viewers panel the menus act on and binds each external action wrapper to the
     * matching action of its viewers, so a menu item runs that viewer's action.
     */
    private void refreshViewerExternalActions() {
        // Tries the panel holding the focus owner first, then the focused window: the main frame's
        // selected database panel, or a document frame's own panel.
        AbstractViewersPanel viewersPanel = AbstractViewersPanel.getDocumentPanelParent(focusOwner);
        if (viewersPanel == null) {
            Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (focusedWindow instanceof ISeekFrame) {
                ServicePanel servicePanel = ServiceRegistry.getInstance().getSelectedServicePanel();
                if (servicePanel instanceof DatabaseServicePanel) {
                    viewersPanel = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getViewersPanel();
                }
            } else if (focusedWindow instanceof ISeekDocumentFrame) {
                viewersPanel = ((ISeekDocumentFrame) focusedWindow).getDocumentPanel();
            }
        }
        if (viewersPanel == null) {
            return;
        }

        viewersPanel.refreshFocusOwner();

        // Clears every wrapper's internal action, so wrappers with no matching viewer action are
        // left unbound.
        Map<String, List<GeneiousActionWrapper>> actionsById = getActionWrappersById();

        final List<DocumentViewerWrapper> viewerWrappers = viewersPanel.getViewerWrappersWithSelectedFirst();
        // Reversed so that the selected viewer's actions are set last and take precedence
        Collections.reverse(viewerWrappers);

        final AbstractViewersPanel finalViewersPanel = viewersPanel;
        // Later assignments overwrite earlier ones. Example: two viewers both offer id X; the
        // unselected one is bound first, then the selected one replaces it.
        for (final DocumentViewerWrapper viewer : viewerWrappers) {
            ActionProvider provider = viewer.getActionProvider();
            if (provider == null) {
                continue;
            }
            for (final GeneiousAction externalAction : provider.getExternalActions()) {
                List<GeneiousActionWrapper> wrapperActions = actionsById.get(externalAction.getIdentifier());
                if (wrapperActions == null) {
                    String errorMsg = "A DocumentViewer returned an external action (" + externalAction.getName() + ") which was "
                            + "not returned by DocumentViewerFactory.getPossibleExternalActions()";
                    if(annotationGeneratorUniqueIdsThatHaveEverExisted.contains(externalAction.getIdentifier())) {
                        // The action belonged to an annotation generator that has since been removed,
                        // so only log it instead of failing.
                        Logs.info("This should only happen if you disabled a plugin while the sequence viewer was showing: " + errorMsg);
                        continue;
                    } else {
                        throw new RuntimeException(errorMsg);
                    }
                }
                // Every wrapper registered under the identifier gets the same action and a
                // callback that selects the viewer's tab.
                for (GeneiousActionWrapper wrapper : wrapperActions) {
                    // The callback selects the tab of the viewer that provided the action
                    wrapper.setInternalAction(externalAction, new Runnable() {
                        public void run() {
                            finalViewersPanel.selectTabComponent(viewer);
                        }
                    });
                }
            }
        }
    }

    /**
     * Identifiers of annotation generator wrappers, added in annotationGeneratorAdded and never
     * removed.
     */
    private Set<String> annotationGeneratorUniqueIdsThatHaveEverExisted = new HashSet<String>();

    /**
     * @return a map from unique ids to a list of the current wrapper actions.
     */

    private Map<String, List<GeneiousActionWrapper>> getActionWrappersById() {
        // Gathers wrappers from every viewer factory and annotation generator; several factories
        // may share an identifier, so each id maps to a list, and each wrapper's internal action
        // is cleared along the way.
        Map<String, List<GeneiousActionWrapper>> actionsById = new HashMap<String, List<GeneiousActionWrapper>>();
        for (List<GeneiousActionWrapper> actions : viewerExternalWrapperActions.values()) {
            addActionWrapperToMap(actionsById, actions);
        }
        addActionWrapperToMap(actionsById, annotationGeneratorWrapperActions.values());
        return actionsById;
    }

    /**
     * Resets each wrapper's internal action and groups it under its identifier, making the list on
     * first sight of an id.
     */
    private static void addActionWrapperToMap(Map<String, List<GeneiousActionWrapper>> map, Collection<GeneiousActionWrapper> actions) {
        for (GeneiousActionWrapper action : actions) {
            // clear any previously set internal action
            action.setInternalAction(null, null);
            String id = ((GeneiousAction)action).getIdentifier();
            if (map.get(id) == null) {
                map.put(id, new ArrayList<GeneiousActionWrapper>());
            }
            map.get(id).add(action);
        }
    }

    /**
     * Stores a copy of the service's actions for later enabling, disabling and removal, then adds
     * each one without registering its shortcut or putting it in the table popup.
     */
    private void addServiceActions(final ServiceHandle serviceHandle) {
        final List<GeneiousAction> serviceActions = getServiceActions(serviceHandle);
        if (serviceActions == null)
            return;
        actionStorage.addServiceActions(serviceHandle, new ArrayList<GeneiousAction>(serviceActions));

        for (GeneiousAction action : serviceActions) {
            addAction(action, true, false, null);
        }
    }

    /**
     * Returns the selected-only actions followed by the always-enabled ones, marking each kind in
     * actionStorage; it throws for null lists or a handle with no internal service, so it never
     * returns null.
     */
    private List<GeneiousAction> getServiceActions(ServiceHandle serviceHandle) {
        GeneiousService service = serviceHandle.getInternalService();
        if (service != null) {
            List<GeneiousAction> serviceActions = service.getActionsEnabledWhenServiceSelected();
            if (serviceActions == null) {
                throw new NullPointerException("GeneiousService cannot return null from getActionsEnabledWhenServiceSelected(). Use Collections.emptyList() instead");
            }
            // Copied so appending the always-enabled actions leaves the service's own list
            // unchanged.
            serviceActions = new ArrayList<GeneiousAction>(serviceActions);
            for (GeneiousAction a : serviceActions) {
                actionStorage.setNotAlwaysEnabled(a);
            }

            List<GeneiousAction> alwaysActions = service.getActionsAlwaysEnabled();
            if (alwaysActions == null) {
                throw new NullPointerException("GeneiousService cannot return null from getActionsAlwaysEnabled(). Use Collections.emptyList() instead");
            }
            for (GeneiousAction a : alwaysActions) {
                actionStorage.setAlwaysEnabled(a);
            }
            serviceActions.addAll(alwaysActions);

            return serviceActions;
        } else {
            throw new IllegalArgumentException("ServiceWrapper has no internal service!!!\nwhen getting service actions for menu");
        }
    }

    /**
     * Default path: register the shortcut and allow the table popup.
     */
    void addAction(GeneiousAction action) {
        addAction(action, true, true, null);
    }

    /**
     * Adds the given action to the main menu and popup menu (where appropriate)
     *
     * @param action             the action to add to the menu
     * @param registerShortcut   whether or not the shortcut for this action should be registered
     * @param addToPopupActions  whether or not this action should be added to the table popup actions
     * @param mnemonicOverride   mnemonic to use for the menu item, or null
     */
    void addAction(GeneiousAction action, boolean registerShortcut, boolean addToPopupActions, final Character mnemonicOverride) {
        // Submenus and dividers never get shortcut entries.
        if (!(action instanceof GeneiousAction.SubMenu) && !(action instanceof GeneiousAction.Divider)
                && registerShortcut) {
            actionOptionsThatCanHaveAShortcut.put(action.getIdentifier(), action.getOptions());
        }
        // When shortcuts are not registered, an action whose shortcut differs from its default is
        // set back to the default through an override.
        if (!registerShortcut && action.getShortcut() != action.getOptions().getDefaultShortcut()) {
            action.getOptions().setOverrideShortcut(action.getOptions().getDefaultShortcut());
        }

        // A parent options object means the action lives inside a popup submenu shared with its
        // siblings.
        GeneiousActionOptions parentOptions = action.getOptions().getParentOptions();
        if (parentOptions != null) {
            // An action with a main-menu location is copied with NotPresent, so the addMenuItem
            // call below registers it without placing it in a main menu.
            if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                final GeneiousAction finalAction = action;
                action = new GeneiousAction(finalAction) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        finalAction.actionPerformed(e);
                    }
                }.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
            }
            addMenuItem(action, mnemonicOverride);
            // An existing submenu is taken down and its actions merged with the new one; a first
            // child instead brings in the parent's divider positions.
            GeneiousAction.SubMenu submenu = parentPopupActions.get(parentOptions);
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            actions.add(action);
            if (submenu != null) {
                removeAction(submenu);
                tablePopupActions.remove(submenu);//this is to allow adding the submenu even though removeAction has already been called
                actions.addAll(submenu.getSubMenuActions());
            } else {
                //need to add all the dividers
                for (Double pos : parentOptions.getSubmenuDividerPositions()) {
                    // Each divider is marked for the popup at one of the parent's submenu divider
                    // positions.
                    actions.add(new GeneiousAction.Divider().setInPopupMenu(true, pos));
                }
            }
            // Sorted into popup order; the new submenu replaces the old one in parentPopupActions
            // and goes on below in place of the action.
            actions = GeneiousAction.getActionsInPopupMenuOrder(actions);
            GeneiousAction.SubMenu newSubmenu = new GeneiousAction.SubMenu(parentOptions, actions);
            this.parentPopupActions.put(parentOptions, newSubmenu);

            action = newSubmenu;
        }
        // Only actions marked for the popup, and only when the caller allows it, join the table
        // popup list.
        if (action.isInPopupMenu() && addToPopupActions) {
            tablePopupActions.add(action);
        }

        // Actions with a 24-pixel icon or the main-toolbar flag also get a toolbar button.
        if (action.getIcon24() != null || action.isInMainToolbar()) {
            addToolBarAction(action);
        }
        addMenuItem(action, mnemonicOverride);
    }


    /**
     * Makes the menu item through actionStorage and, unless the location is NotPresent, inserts it
     * into its menu at an index found from menuPositions.
     */
    private void addMenuItem(GeneiousAction action, final Character mnemonicOverride) {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                JComponent menuItem = actionStorage.addMenuAction(action, mnemonicOverride);
                // actionStorage returns null when it makes no item; then nothing else happens.
                if (menuItem == null) {
                    return;
                }
                if (action.getDescription() != null && !action.getDescription().equals("")) {
                    menuItem.setToolTipText(action.getDescription());
                }
                // Over a disabled item, a help icon and the reason show after a short delay.
                menuItem.addMouseListener(new HelpMenuItemListener(action, MenuHelper.this, menuItem, action.getDescription()));
                // NotPresent items keep the tooltip and help listener but go into no menu.
                GeneiousActionOptions.MainMenu location = action.getMainMenuLocation();
                if (location == GeneiousActionOptions.MainMenu.NotPresent)
                    return;
                int pos;
                //the sorted positions of the items already in the menu
                ArrayList<Double> positions = menuPositions.get(location);
                // Stays -1 when no later position is found, which Swing's add takes as append.
                pos = -1;
                //go through the positions of the menu the item is to be added to
                double mainMenuPosition = action.getOptions().getMainMenuPosition();

                GMenu menu = menuNames.get(location);
                if (menu == null) {
                    throw new NullPointerException("no such menu");
                }
                if (action.getName() == null) {
                    throw new NullPointerException("action has no name");
                }

                // Finds the first item with a higher position, or an equal one whose name sorts
                // after the action's. Example: positions [0.2, 0.5, 0.8] and an action at 0.6 give
                // pos 2, just before the 0.8 item.
                for (int pos1 = 0; pos1 < positions.size() && pos1 < menu.getItemCount(); pos1++) {
                    Double currentPos = positions.get(pos1);
                    if (currentPos > mainMenuPosition) {
                        //if the current position is greater than the action's desired position then it
                        //needs to be inserted before the item in that position
                        pos = pos1;
                        break;
                    } else if (currentPos == mainMenuPosition) {
                        // Separators are not JMenuItems, so getItem returns null and the name
                        // "Divider" is compared instead; for example "Copy" goes before a divider
                        // at the same position.
                        JMenuItem item = menu.getItem(pos1);
                        String itemName;
                        if (item == null) {
                            itemName = "Divider";
                        } else {
                            itemName = item.getText();
                        }
                        // items at the same position are ordered by name
                        if (action.getName().compareToIgnoreCase(itemName) < 0) {
                            pos = pos1;
                            break;
                        }
                    }
                }

                //---------------------------insert it-------------------------------------------
                switch (location) {
                    case File:
                        fileMenu.add(menuItem, pos);
                        break;
                    case Edit:
                        editMenu.add(menuItem, pos);
                        break;
                    case Help:
                        helpMenu.add(menuItem, pos);
                        break;
                    case Sequence:
                        sequenceMenu.add(menuItem, pos);
                        break;
                    case View:
                        viewMenu.add(menuItem, pos);
                        break;
                    case Tools:
                        toolsMenu.add(menuItem, pos);
                        break;
                    case AnnotateAndPredict:
                        annotatePredictMenu.add(menuItem, pos);
                        break;
                    case Import:
                        importMenu.add(menuItem, pos);
                        break;
                    case Export:
                        exportMenu.add(menuItem, pos);
                        break;
                    case Pro:
                        proMenu.add(menuItem, pos);
                        break;
                    // Only real items, not dividers, make the Collaboration and Grid menus
                    // visible.
                    case Collaboration:
                        collaborationMenu.add(menuItem, pos);
                        if (!(action instanceof GeneiousAction.Divider)) {
                            collaborationMenu.setVisible(true);
                            collaborationMenuVisible = true;
                        }
                        break;
                    case Grid:
                        gridMenu.add(menuItem, pos);
                        if (!(action instanceof GeneiousAction.Divider)) {
                            gridMenu.setVisible(true);
                            gridMenuVisible = true;
                        }
                        break;
                }
                //----------------------------------------------------------------------------
                positions.add(action.getOptions().getMainMenuPosition());
                // Re-sorting keeps the list parallel to the menu's items. Example: [0.2, 0.5, 0.8]
                // plus 0.6 becomes [0.2, 0.5, 0.6, 0.8].
                Collections.sort(positions);
                // Example: Sequence positions [0.2] plus an action at 0.7 become [0.2, 0.7]; the
                // second-largest, 0.2, is below 0.49, so a divider at 0.49 is added. That divider
                // sits at 0.49, not above it, so it adds no further divider.
                if (location == GeneiousActionOptions.MainMenu.Sequence) {
                    //add a divider if the action is in the lower half of the sequence menu and there is nothing between it and the middle
                    if (mainMenuPosition > 0.49
                            && (positions.size() == 1 || positions.get(positions.size() - 2) < 0.49)) {
                        addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence,
                                0.49));
                    }
                }
                if (action instanceof NordedexAction) {
                }
            }
        });
    }

    /**
     * Set by the help listeners: the disabled-action message while hovering, null on exit.
     */
    final void setMenuHelpText(String text) {
        menuHelpText = text;
    }


    /**
     * Places the button returned by actionStorage, or nothing for null, then revalidates so the
     * toolbar lays out again.
     */
    private void addToolBarAction(GeneiousAction action) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                AbstractButton b = actionStorage.addToolbarAction(action);
                if (b == null) {
                    return;
                }
                toolBar.addButton(b, action.isInMainToolbar());
                toolBar.revalidate();
            }
        });
    }

    /**
     * Takes an action out of every place addAction put it: its submenu, main menu, position list,
     * toolbar and table popup.
     */
    private void removeAction(final GeneiousAction geneiousAction) {

        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                GeneiousAction action = geneiousAction;
                // An action with parent options is shown inside a submenu: rebuild that submenu
                // without the action, or remove the submenu itself if only dividers would remain.

                GeneiousActionOptions options = action.getOptions();
                GeneiousActionOptions parentOptions = options.getParentOptions();
                if (parentOptions != null) { //parentOptions is for submenus
                    GeneiousAction.SubMenu menu = parentPopupActions.get(parentOptions);
                    // Works on a copy of the submenu's actions, minus the one being removed.
                    List<GeneiousAction> actions = new ArrayList<GeneiousAction>(menu.getSubMenuActions());
                    actions.remove(action);
                    parentPopupActions.remove(parentOptions);
                    if (parentOptions.isInPopupMenu()) {
                        tablePopupActions.remove(action);
                    }
                    // The submenu survives only if a non-divider action remains; it is then
                    // rebuilt and re-added, and this call ends.
                    boolean needToRemove = true;
                    for (GeneiousAction a : actions) {
                        if (!(a instanceof GeneiousAction.Divider)) {
                            needToRemove = false;
                            break;
                        }
                    }
                    if (!needToRemove) {
                        removeAction(menu);
                        GeneiousAction.SubMenu newMenu = new GeneiousAction.SubMenu(parentOptions, actions);
                        parentPopupActions.put(parentOptions, newMenu);
                        addAction(newMenu);
                        return;
                    }
                    // Otherwise the submenu that is now empty is removed itself below.
                    action = menu;
                }

                JComponent comp = actionStorage.removeMenuAction(action);
                if (comp != null) {
                    // The item is taken out of the menu for its location; NotPresent leads to
                    // File.
                    menuNames.get(action.getMainMenuLocation()).remove(comp);
                    // Collaboration and Grid are hidden again once empty.
                    if (action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Collaboration) {
                        hideMenuIfEmpty(collaborationMenu);
                    } else if (action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Grid) {
                        hideMenuIfEmpty(gridMenu);
                    }
                    // The position is boxed, so this removes one equal value, not an index.
                    menuPositions.get(action.getMainMenuLocation()).remove(action.getOptions().getMainMenuPosition());
                }
                // The toolbar button is removed only if actionStorage had one.
                AbstractButton b = actionStorage.removeToolbarAction(action);
                if (b != null) {
                    toolBar.removeAction(action);
                }
                tablePopupActions.remove(action); // remove from table popup actions.
            }
        });
    }

    /**
     * JMenu.getItem returns null for separators, so a menu holding only separators counts as empty
     * and is hidden.
     */
    private static void hideMenuIfEmpty(JMenu menu) {
        boolean allNull = true;
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i) != null) {
                allNull = false;
                break;
            }
        }
        if (allNull) {
            menu.setVisible(false);
        }
    }

    /**
     * Uses the list stored by addServiceActions; a service with no stored list changes nothing.
     */
    private void removeServiceActions(final ServiceHandle service) {
        List<GeneiousAction> serviceActions = actionStorage.getServiceActions(service);
        if (serviceActions == null) {
            return;
        }
        for (GeneiousAction action : serviceActions) {
            removeAction(action);
        }
    }

    /**
     * Enables all stored actions of the selected service; it pairs with serviceUnselected, which
     * disables the selected-only ones, as the database listener uses them.
     */
    public void serviceSelected(final ServiceHandle selectedService) {
        List<GeneiousAction> actions = actionStorage.getServiceActions(selectedService);
        if (actions == null) {
            return;
        }
        for (GeneiousAction action : actions) {
            actionStorage.enable(action);
        }
    }

    public void serviceUnselected() {
        actionStorage.disableServiceSelectedOnlyActions();
    }

    public List<GeneiousAction> getTablePopupActions() {
        return tablePopupActions;
    }

    /**
     * Returns a service's popup-menu actions, always-enabled ones first, read from the service
     * itself rather than from stored state.
     */
    public static List<GeneiousAction> getPopupActions(GeneiousService service) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> allActions = new ArrayList<GeneiousAction>(service.getActionsAlwaysEnabled());
        List<GeneiousAction> specificActions = service.getActionsEnabledWhenServiceSelected();
        assert specificActions != null;
        allActions.addAll(specificActions);
        if (allActions.size() == 0) {
            return actions;
        }

        for (GeneiousAction action : allActions) {
            if (action.isInPopupMenu()) {
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * Builds the HTML text for a disabled action, trimming a trailing "...". Example:
     * "Translate..." with null help gives "<html>Translate cannot be performed on the selected
     * documents.<br><br><b>Help:</b><br><br>No help available for this operation</html>".
     */
    static String getDisabledMessage(String actionName, String help) {
        if (help == null) {
            help = "No help available for this operation";
        }
        if (actionName.endsWith("...")) {
            actionName = actionName.substring(0, actionName.length() - 3);
        }

        return "<html>" + actionName + " cannot be performed on the selected documents.<br><br>" +
                "<b>Help:</b><br><br>" + help +
                "</html>";
    }

    public ServicePanelProvider getMainFrameHelper() {
        return mainFrameHelper;
    }


    /**
     * Bindings on the main menu bar that apply whenever its window is focused.
     */
    public InputMap getInputMap() {
        return menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public ActionMap getActionMap() {
        return menuBar.getActionMap();
    }
}
