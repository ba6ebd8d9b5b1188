/*
 * Builds and holds the application's standard menu actions (file, edit, find, help, import/export
 * and preferences) as static, shared state, and wires them into menus supplied by the caller. The
 * static initializer creates most actions and reserves their mnemonics with MenuHelper;
 * registerMenuActions then hands the location-based actions to MenuHelper, and addFileMenuItems,
 * addEditMenuItems and addHelpMenuItems place the fixed ones into specific menus. Edit and print
 * actions forward to whatever component currently has focus, and updateActionStates refreshes
 * their enabled flags for a given component. A single FindDialog is shared by the find actions, so
 * initializeFindDialog must run before addEditMenuItems or updateActionStates touch it.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.repository.Repository;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.utilities.Utilities;
import com.nordedex.iseek.gui.FindDialog;
import com.nordedex.iseek.gui.HelpFrame;
import com.nordedex.iseek.gui.PrintManager;
import com.nordedex.iseek.standard.preferences.ExportPreferenceDialog;
import com.nordedex.iseek.standard.preferences.ImportPrefsDialog;
import com.nordedex.iseek.standard.preferences.PreferencesDialog;
import com.nordedex.plugins.local.LocalDatabaseExporterImporter;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.framework.Application;
import org.virion.jam.util.BrowserLauncher;
import org.virion.jam.util.SimpleListener;

public class StandardActions {
    /**
     * Acts only when the focused window is a Frame; it builds a fresh FindDialog bound to that
     * frame and replaces the shared one, so later Find Next/Previous calls and updateActionStates
     * use this new dialog, then starts a search through it.
     */
    private static Action findInDocumentAction = new AbstractAction("Find in Document...") {
        public final void actionPerformed(ActionEvent actionEvent) {
            Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (!(focusedWindow instanceof Frame)) return;
            Frame frame = (Frame)focusedWindow;
            StandardActions.setFindDialog(new FindDialog((Frame)frame));
            getFindDialog().findAction.actionPerformed(null);
        }
    };
    /**
     * Delegates to the shared dialog; if neither initializeFindDialog nor the Find in Document
     * action has run yet, findDialog is null and this throws.
     */
    private static Action findNextAction = new AbstractAction("Find Next") {
        public final void actionPerformed(ActionEvent actionEvent) {
            getFindDialog().findPrevAction.actionPerformed(null);
        }
    };
    private static Action findPreviousAction = new AbstractAction("Find Previous") {
        public final void actionPerformed(ActionEvent actionEvent) {
            getFindDialog().findNextAction.actionPerformed(null);
        }
    };
    /**
     * These fields are assigned in the static block below, which runs after the three inline find
     * actions above are created.
     */
    private static GeneiousAction downloadManualAction;
    private static Action closeAction;
    private static Action cutAction;
    private static Action copyAction;
    private static Action pasteAction;
    private static Action deleteAction;
    private static Action selectAllAction;
    /**
     * Shared by every window; set by initializeFindDialog and replaced each time Find in Document
     * runs.
     */
    private static FindDialog findDialog;
    private static Action printAction;
    private static Action saveAsImageAction;
    private static GeneiousAction exportSelectedFolderAction;
    private static GeneiousAction exportAllLocalDocumentsAction;
    /**
     * Final, so it is assigned exactly once, in the static initializer.
     */
    private static final String xmlFileFilterDescription;
    private static GeneiousAction importAllLocalDocumentsAction;
    private static GeneiousAction sampleDocumentsAction;
    /**
     * Holds the open preferences dialog while it is shown, or null; the preferences action uses it
     * to keep a single dialog open at a time.
     */
    private static Component preferencesComponent;
    private static GeneiousAction preferencesAction;
    private static GeneiousAction helpAction;
    private static GeneiousAction exportPreferencesAction;
    private static GeneiousAction importPreferencesAction;
    private static GeneiousAction tutorialAction;

    /**
     * Refreshes the find, edit and print actions for the given component; findDialog must already
     * be set or the first call throws.
     */
    public static void updateActionStates(JComponent jComponent) {
        findDialog.updateFindActions();
        updateEditActionsEnabled(jComponent);
        updatePrintEnabled(jComponent);
    }

    /**
     * Appends Print and Save As Image to the end of the given menu; on platforms other than Mac it
     * also adds a separator and a Close item that can be relabelled Exit.
     */
    public static void addFileMenuItems(final JMenu jMenu, boolean showExit) {
        JMenuItem jMenuItem = new JMenuItem(printAction);
        jMenuItem.setAccelerator(KeyStroke.getKeyStroke('P', MenuHelper.menuShortcutKeyMask));
        jMenuItem.setMnemonic('p');
        jMenu.add(jMenuItem);

        jMenuItem = new JMenuItem(saveAsImageAction);
        jMenuItem.setAccelerator(KeyStroke.getKeyStroke('S', MenuHelper.menuShortcutKeyMask|KeyEvent.SHIFT_MASK));
        jMenuItem.setMnemonic('s');
        jMenu.add(jMenuItem);

        // The recorded count goes from 6 to 8 when the separator and Close/Exit item below are
        // added, keeping MenuHelper's count in step with the items appended here.
        MenuHelper.setFileMenuItemCount(6);
        if (!MenuHelper.isMac) {
            jMenu.addSeparator();

            jMenuItem = new JMenuItem(closeAction);
            // Only the label and mnemonic change with showExit; the item still runs closeAction,
            // which exits when the main frame is focused.
            if (showExit) {
                jMenuItem.setText("Exit");
                jMenuItem.setMnemonic('x');
            } else {
                jMenuItem.setMnemonic('c');
            }
            jMenu.add(jMenuItem);

            MenuHelper.setFileMenuItemCount(8);
        }
    }

    /**
     * Every item is inserted at index 0, so they end up in reverse order of insertion: Cut, Copy,
     * Paste, Delete, Select All, separator, Find in Document, Find Previous, Find Next occupy
     * indices 0 to 8, ahead of any items the menu already had.
     */
    public static void addEditMenuItems(JMenu jMenu) {
        JMenuItem jMenuItem = new JMenuItem(findNextAction);
        jMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_MASK));
        jMenuItem.setMnemonic('v');
        jMenu.insert(jMenuItem, 0);
        jMenuItem = new JMenuItem(findPreviousAction);
        jMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        jMenuItem.setMnemonic('n');
        jMenu.insert(jMenuItem, 0);
        jMenuItem = new JMenuItem(findInDocumentAction);
        jMenuItem.setAccelerator(KeyStroke.getKeyStroke('F', MenuHelper.menuShortcutKeyMask));
        jMenuItem.setMnemonic('f');
        jMenu.insert(jMenuItem, 0);
        jMenu.insertSeparator(0);

        jMenuItem = new JMenuItem(selectAllAction);
        jMenuItem.setAccelerator(KeyStroke.getKeyStroke('A', MenuHelper.menuShortcutKeyMask));
        jMenuItem.setMnemonic('a');
        jMenu.insert(jMenuItem, 0);

        jMenuItem = new JMenuItem(deleteAction);
        jMenuItem.setMnemonic('d');
        jMenu.insert(jMenuItem, 0);

        jMenuItem = new JMenuItem(pasteAction);
        jMenuItem.setAccelerator(KeyStroke.getKeyStroke('V', MenuHelper.menuShortcutKeyMask));
        jMenuItem.setMnemonic('p');
        jMenu.insert(jMenuItem, 0);

        jMenuItem = new JMenuItem(copyAction);
        jMenuItem.setAccelerator(KeyStroke.getKeyStroke('C', MenuHelper.menuShortcutKeyMask));
        jMenuItem.setMnemonic('c');
        jMenu.insert(jMenuItem, 0);

        jMenuItem = new JMenuItem(cutAction);
        jMenuItem.setAccelerator(KeyStroke.getKeyStroke('X', MenuHelper.menuShortcutKeyMask));
        jMenuItem.setMnemonic('t');
        jMenu.insert(jMenuItem, 0);

        // Nine items are inserted above, so a count over 9 means the menu already held items; a
        // separator at index 9 splits them from the standard block.
        if (jMenu.getItemCount() > 9)
            jMenu.insertSeparator(9);

        // Registered globally so their shortcuts work outside this menu; this reads findDialog, so
        // initializeFindDialog must have been called first.
        MenuHelper.registerGlobalAction(findDialog.findPrevAction);
        MenuHelper.registerGlobalAction(findDialog.findNextAction);
    }
    /**
     * Adds About and Download manual to the end of the menu, then binds the registered shortcut
     * actions to keystrokes on the menu itself.
     */
    public static void addHelpMenuItems(JMenu jMenu) {
        JMenuItem jMenuItem = new JMenuItem(Application.getApplication().getAboutAction());
        jMenuItem.setMnemonic('a');
        jMenu.add(jMenuItem);

        jMenuItem = new JMenuItem(downloadManualAction);
        jMenuItem.setMnemonic('m');
        jMenu.add(jMenuItem);

        // register the shortcut actions in the menu's input map so they can be triggered from the keyboard
        for (final KeyStroke keyStroke : MenuHelper.getShortcutActions().keySet()) {
            final GeneiousAction action = MenuHelper.getShortcutActions().get(keyStroke);
            final KeyStroke shortcut = action.getShortcut();

            // The loop stops at the first action found without a shortcut, so any entries after it
            // in the map are not bound.
            if (shortcut == null) {
                break;
            }

            // The same key links the input map entry to the action map entry, so the keystroke
            // resolves to this action while the menu's window has focus.
            final String mapKey = MenuHelper.getActionKey(action);
            jMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(action.getShortcut(), mapKey);
            jMenu.getActionMap().put(mapKey, action);
        }
    }

    /**
     * Print and Save As Image are enabled only when the component sits in an AbstractFrame that
     * reports a non-null exportable component; any other parent disables both.
     */
    private static void updatePrintEnabled(JComponent jComponent) {
        // A component not yet in a root pane leaves both actions as they were.
        if (jComponent.getRootPane() == null) return;

        if (jComponent.getRootPane().getParent() instanceof AbstractFrame) {
            if (((AbstractFrame)jComponent.getRootPane().getParent()).getExportableComponent()!=null) {
                printAction.setEnabled(true);
                saveAsImageAction.setEnabled(true);
                Logs.logFineSilently("enable print");
            } else {
                printAction.setEnabled(false);
                saveAsImageAction.setEnabled(false);
                Logs.logFineSilently("disable print");
            }
        } else {
            printAction.setEnabled(false);
            saveAsImageAction.setEnabled(false);
        }
    }
    /**
     * Chooses one of three sources for the edit actions' enabled state: the component's own
     * ActionProvider actions, nothing at all when the action map has no keys, or the standard
     * Swing action names in its action map.
     */
    private static void updateEditActionsEnabled(JComponent jComponent) {
        // Swing action state must only change on the event dispatch thread, and this check
        // enforces that before any action is touched.
        Utils.assertEventDispatchThread();

        Logs.logFineSilently("checking menu for: "+jComponent);
        // A provider decides for itself: each action is enabled exactly when the provider returns
        // a non-null action for it.
        if (jComponent instanceof ActionProvider) {
            ActionProvider action = (ActionProvider)jComponent;
            cutAction.setEnabled(action.getCutAction() != null);
            copyAction.setEnabled(action.getCopyAction() != null);
            deleteAction.setEnabled(action.getDeleteAction() != null);
            pasteAction.setEnabled(action.getPasteAction() != null);
            selectAllAction.setEnabled(action.getSelectAllAction() != null);
        } else if (jComponent.getActionMap().allKeys() == null) {
            cutAction.setEnabled(false);
            copyAction.setEnabled(false);
            pasteAction.setEnabled(false);
            selectAllAction.setEnabled(false);
        } else {
            // The keys are copied into a list only so contains can test for each Swing action name
            // below.
            ArrayList<Object> list = new ArrayList<Object>();
            Object[] keys = jComponent.getActionMap().allKeys();
            int n = keys.length;
            for (int i = 0; i < n; ++i) {
                list.add(keys[i]);
            }

            // The key is checked before calling get so a missing action is never dereferenced;
            // when present, the menu action mirrors the component action's own enabled flag, e.g.
            // a read-only text field whose cut action is disabled leaves Cut disabled.
            cutAction.setEnabled(list.contains("cut-to-clipboard"));
            if (cutAction.isEnabled())
                cutAction.setEnabled(jComponent.getActionMap().get("cut-to-clipboard").isEnabled());
            copyAction.setEnabled(list.contains("copy-to-clipboard"));
            if (copyAction.isEnabled())
                copyAction.setEnabled(jComponent.getActionMap().get("copy-to-clipboard").isEnabled());
            pasteAction.setEnabled(list.contains("paste-from-clipboard"));
            if (pasteAction.isEnabled())
                pasteAction.setEnabled(jComponent.getActionMap().get("paste-from-clipboard").isEnabled());
            deleteAction.setEnabled(list.contains("delete"));
            if (deleteAction.isEnabled())
                deleteAction.setEnabled(jComponent.getActionMap().get("delete").isEnabled());

            // JTable registers its select-all action as "selectAll" while text components use
            // "select-all", so the lookup key depends on the component type; the selectAll action
            // performed below makes the same distinction.
            if (jComponent instanceof JTable) {
                selectAllAction.setEnabled(list.contains("selectAll"));
                if (!selectAllAction.isEnabled()) return;
                selectAllAction.setEnabled(jComponent.getActionMap().get("selectAll").isEnabled());
            } else {
                selectAllAction.setEnabled(list.contains("select-all"));
                if (!selectAllAction.isEnabled()) return;
                selectAllAction.setEnabled(jComponent.getActionMap().get("select-all").isEnabled());
            }
        }
    }

    /**
     * Runs the preferences action directly, so a second call while the dialog is open only
     * refocuses it.
     */
    public static void openPreferences() {
        preferencesAction.actionPerformed(null);
    }

    /**
     * Must run after the ISeekFrame instance exists and before addEditMenuItems or
     * updateActionStates, both of which read findDialog.
     */
    public static void initializeFindDialog() {
        findDialog = new FindDialog(ISeekFrame.getInstance());
        // Registers a global action bound to the menu shortcut mask plus Shift+F that moves focus
        // to the filter panel.
        MenuHelper.registerGlobalAction(new GeneiousAction("Focus Filter", KeyStroke.getKeyStroke('F', MenuHelper.menuShortcutKeyMask | KeyEvent.SHIFT_MASK)) {
            public void actionPerformed(ActionEvent e) {
                ISeekFrame.focusFilterPanel();
            }
        });
    }

    static {
        // Reserved letters match the mnemonics assigned in addHelpMenuItems, addEditMenuItems and
        // addFileMenuItems, so MenuHelper can avoid giving them to other actions in the same menu.
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Help, "m");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Help, "a");

        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Edit, "t");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Edit, "c");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Edit, "p");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Edit, "d");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Edit, "a");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Edit, "f");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Edit, "n");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Edit, "v");

        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.File, "p");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.File, "x");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.File, "c");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.File, "i");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.File, "e");
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.File, "s");
        
        MenuHelper.reserveMnemonic(GeneiousActionOptions.MenuLocation.Tools, "v");

        // Opens the manual in the system browser; any failure is logged as a warning with its
        // stack trace and is not rethrown.
        downloadManualAction = new GeneiousAction("Download manual...", null, GeneiousActionOptions.MenuLocation.Help, 1.) {
            public final void actionPerformed(ActionEvent actionEvent) {
                try {
                    BrowserLauncher.openURL(HelpFrame.manualUrl.toString());
                } catch (Exception e) {
                    Logs.logWarning("Invalid url");
                    e.printStackTrace();
                }
            }
        };
        // Closing the main ISeekFrame exits the whole application; any other focused JFrame is
        // just disposed, and other kinds of window are left open.
        closeAction = new AbstractAction("Close") {
            public final void actionPerformed(ActionEvent actionEvent) {
                Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
                if (window instanceof ISeekFrame) {
                    Application.getApplication().getExitAction().actionPerformed(actionEvent);
                    return;
                }
                if (window instanceof JFrame) {
                    window.dispose();
                }
            }
        };


        // The same lookup as updateEditActionsEnabled picks the target: the provider's cut action,
        // or the component's "cut-to-clipboard" entry; with none, the call does nothing.
        cutAction = new AbstractAction("Cut") {
            public final void actionPerformed(ActionEvent actionEvent) {
                JComponent jComponent = MenuHelper.getFocusedComponent();
                Action action = jComponent instanceof ActionProvider ? ((ActionProvider)jComponent).getCutAction() : jComponent.getActionMap().get("cut-to-clipboard");
                if (action == null) {
                    return;
                }
                // The event is re-sourced to the focused component because the menu item, not the
                // component, fired it, and Swing text actions find their target from the event
                // source.
                actionEvent.setSource(jComponent);
                action.actionPerformed(actionEvent);
            }
        };
        copyAction = new AbstractAction("Copy") {
            public final void actionPerformed(ActionEvent actionEvent) {
                JComponent jComponent = MenuHelper.getFocusedComponent();
                Action action = jComponent instanceof ActionProvider ? ((ActionProvider)jComponent).getCopyAction() : jComponent.getActionMap().get("copy-to-clipboard");
                if (action == null) {
                    return;
                }
                actionEvent.setSource(jComponent);
                action.actionPerformed(actionEvent);
            }
        };
        pasteAction = new AbstractAction("Paste") {
            public final void actionPerformed(ActionEvent actionEvent) {
                JComponent jComponent = MenuHelper.getFocusedComponent();
                Action action = jComponent instanceof ActionProvider ? ((ActionProvider)jComponent).getPasteAction() : jComponent.getActionMap().get("paste-from-clipboard");
                if (action == null) {
                    return;
                }
                actionEvent.setSource(jComponent);
                action.actionPerformed(actionEvent);
            }
        };
        deleteAction = new AbstractAction("Delete") {
            public final void actionPerformed(ActionEvent actionEvent) {
                JComponent jComponent = MenuHelper.getFocusedComponent();
                Action action = jComponent instanceof ActionProvider ? ((ActionProvider)jComponent).getDeleteAction() : jComponent.getActionMap().get("delete");
                if (action == null) {
                    return;
                }
                actionEvent.setSource(jComponent);
                action.actionPerformed(actionEvent);
            }
        };
        // Uses the same three-way lookup as updateEditActionsEnabled: provider action, JTable's
        // "selectAll", or the text "select-all" key.
        selectAllAction = new AbstractAction("Select All") {
            public final void actionPerformed(ActionEvent actionEvent) {
                JComponent jComponent = MenuHelper.getFocusedComponent();
                Action action = null;
                if (jComponent instanceof ActionProvider) {
                    action = ((ActionProvider)jComponent).getSelectAllAction();
                } else if (jComponent instanceof JTable) {
                    action = jComponent.getActionMap().get("selectAll");
                } else {
                    action = jComponent.getActionMap().get("select-all");
                }
                if (action == null) {
                    return;
                }
                actionEvent.setSource(jComponent);
                action.actionPerformed(actionEvent);
            }
        };
        // Prints the frame that holds the focused component, and only when that frame is an
        // AbstractFrame; the boolean false selects printing rather than saving an image.
        printAction = new AbstractAction("Print...") {
            public final void actionPerformed(ActionEvent actionEvent) {
                if (MenuHelper.getFocusedComponent().getRootPane().getParent() instanceof AbstractFrame) PrintManager.printFrame((AbstractFrame)MenuHelper.getFocusedComponent().getRootPane().getParent(), false);
            }
        };
        // Same route as print, with true passed to save the frame as an image file instead.
        saveAsImageAction = new AbstractAction("Save As Image File...") {
            public final void actionPerformed(ActionEvent actionEvent) {
                if (MenuHelper.getFocusedComponent().getRootPane().getParent() instanceof AbstractFrame) PrintManager.printFrame((AbstractFrame)MenuHelper.getFocusedComponent().getRootPane().getParent(), true);
            }
        };
        // Exports the frame's current repository; with no repository, or if the save dialog
        // returns no file, nothing happens.
        exportSelectedFolderAction = new GeneiousAction("Selected Folder ...", null, GeneiousActionOptions.MenuLocation.Export, 0.51, false) {
            public final void actionPerformed(ActionEvent actionEvent) {
                final Repository repository = ISeekFrame.getInstance().getRepository();
                if (repository == null) return;
                final File file = LocalDatabaseExporterImporter.chooseSaveFile("Export Folder...");
                if (file != null) {
                    // The export runs on a new thread so the event dispatch thread stays
                    // responsive, with a wait cursor pushed before and popped after the export.
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    GuiUtils.pushWaitCursor();
                                    LocalDatabaseExporterImporter.exportRepository(file, repository);
                                    GuiUtils.popWaitCursor();
                                }
                            }
                    ).start();
                }
            }
        };
        // Exports every local document to a chosen file on a background thread, wrapped in a wait
        // cursor like the folder export.
        exportAllLocalDocumentsAction = new GeneiousAction("All Local Documents...", null, GeneiousActionOptions.MenuLocation.Export, 0.5, false) {
            public final void actionPerformed(ActionEvent actionEvent) {
                final File file = LocalDatabaseExporterImporter.chooseSaveFile("Export All Local Documents");
                if (file != null) {
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    GuiUtils.pushWaitCursor();
                                    LocalDatabaseExporterImporter.exportLocalDocuments(file);
                                    GuiUtils.popWaitCursor();
                                }
                            }
                    ).start();
                }
            }
        };
        // The description is built once, from the program name and the .xml extension, and reused
        // by the import file chooser through getXmlFileFilterDescription.
        xmlFileFilterDescription = Utilities.fileTypeDescriptionWithExtensions(Program.getProgramName() + " database files", new String[]{".xml"});
        // Lets the user pick an .xml file and imports it into the local database on a background
        // thread, with false passed as the second argument to importFileToLocal.
        importAllLocalDocumentsAction = new GeneiousAction("All Local Documents...", null, GeneiousActionOptions.MenuLocation.Import, 0.5, false) {
            public final void actionPerformed(ActionEvent actionEvent) {
                final File file = FileUtils.selectOpenFile("Import All Local Documents", getXmlFileFilterDescription(), Utilities.simpleFileTypeFilter(".xml"));
                if (file != null) {
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    GuiUtils.pushWaitCursor();
                                    LocalDatabaseExporterImporter.importFileToLocal(file, false);
                                    GuiUtils.popWaitCursor();
                                }
                            }
                    ).start();
                }
            }
        };
        sampleDocumentsAction = new GeneiousAction("Sample Documents", null, GeneiousActionOptions.MenuLocation.Import, 0.5, false) {
            public void actionPerformed(ActionEvent e) {
                ImportSampleDocuments.importDocuments();
            }
        };

        // Starts with no preferences dialog open.
        preferencesComponent = null;

        // Bound to the menu shortcut mask plus Shift+P, which stays distinct from Print's shortcut
        // because Print uses P without Shift.
        preferencesAction = new GeneiousAction("Preferences", null, GuiUtils.getIcon("preferences"), null, GeneiousActionOptions.MenuLocation.Tools, 0.98, false, false, KeyStroke.getKeyStroke('P', MenuHelper.menuShortcutKeyMask | KeyEvent.SHIFT_MASK)){
            public void actionPerformed(ActionEvent e) {
                Utils.crashIfCrashTestFile();
                // If a preferences dialog is already open it is refocused instead of a second one
                // being created.
                if (getPreferencesComponent() != null) {
                    getPreferencesComponent().requestFocus();
                    return;
                }
                PreferencesDialog pd = new PreferencesDialog(ISeekFrame.getInstance().getSelectedService());
                setPreferencesComponent(pd.getDialog());
                // The close listener clears preferencesComponent, so the next invocation builds a
                // new dialog rather than refocusing a closed one.
                PreferencesDialog.addCloseListener(new SimpleListener() {
                    public void objectChanged() {
                        setPreferencesComponent(null);
                    }
                });
                pd.showDialog();
            }
        };

        helpAction = new GeneiousAction("Help", GuiUtils.getIcon("help"), GeneiousActionOptions.MenuLocation.Help, 0.5) {
            public void actionPerformed(ActionEvent e) {
                ISeekFrame.showHelp();
            }
        };

        // Export and import of preferences each construct their own dialog every time they run.
        exportPreferencesAction = new GeneiousAction("Preferences...", GeneiousActionOptions.MenuLocation.Export, 1.0) {
            public void actionPerformed(ActionEvent e) {
                new ExportPreferenceDialog();
            }
        };

        importPreferencesAction = new GeneiousAction("Preferences...", GeneiousActionOptions.MenuLocation.Import, 1.0) {
            public void actionPerformed(ActionEvent e) {
                new ImportPrefsDialog();
            }
        };

        tutorialAction = new GeneiousAction("Tutorial", GeneiousActionOptions.MenuLocation.Help) {
            public void actionPerformed(ActionEvent e) {
                ISeekFrame.hideHelp();
            }
        };
    }

    /**
     * Adds the location-based actions to MenuHelper's menus; only preferences and help are added
     * to the toolbar as well.
     */
    public static void registerMenuActions() {
        MenuHelper.addMenuAction(preferencesAction);
        MenuHelper.addMenuAction(helpAction);
        MenuHelper.addMenuAction(importAllLocalDocumentsAction);
        MenuHelper.addMenuAction(sampleDocumentsAction);
        MenuHelper.addMenuAction(importPreferencesAction);
        MenuHelper.addMenuAction(exportAllLocalDocumentsAction);
        MenuHelper.addMenuAction(exportSelectedFolderAction);
        MenuHelper.addMenuAction(exportPreferencesAction);

        MenuHelper.addToolbarAction(preferencesAction);
        MenuHelper.addToolbarAction(helpAction);
        
        MenuHelper.addMenuAction(tutorialAction);
    }

    /**
     * Returns its argument so the caller can use the new dialog straight away.
     */
    public static FindDialog setFindDialog(FindDialog findDialog) {
        StandardActions.findDialog = findDialog;
        return findDialog;
    }

    public static FindDialog getFindDialog() {
        return findDialog;
    }

    public static String getXmlFileFilterDescription() {
        return xmlFileFilterDescription;
    }

    public static Component getPreferencesComponent() {
        return preferencesComponent;
    }

    /**
     * Returns the value just stored, so callers can set and use it in one expression; passing null
     * marks the preferences dialog as closed.
     */
    public static Component setPreferencesComponent(Component preferencesComponent) {
        StandardActions.preferencesComponent = preferencesComponent;
        return preferencesComponent;
    }
}
