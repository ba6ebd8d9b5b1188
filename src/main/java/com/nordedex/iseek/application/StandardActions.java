/*
 * Builds the shared menu, toolbar and shortcut actions for the file, edit, view, tools, help and
 * license menus, and keeps their enabled state in step with the component or panel currently
 * targeted. Most edit and file entries are StandardAction proxies that are re-bound on each
 * refreshStandardActions call to an action from the target component's ActionMap or from the
 * enclosing viewer's ActionProvider. Other entries forward to actions handed in later through
 * setters such as setDownloadAndCancelActions and setSearchAction, or act on the selected
 * DatabaseServicePanel obtained from the ServicePanelProvider. The constructor creates the find
 * dialog. initialise must then run before the actions appear, since it registers them with the
 * MenuHelper and attaches the license and document-window listeners.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServicePanelProvider;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.OpenUrlAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.FindDialog;
import com.nordedex.iseek.gui.PrintManager;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ProStatus;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.Borrowing;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.registration.LicenseRegistrationFlow;
import com.nordedex.iseek.plugin.SummaryDocumentViewerFactory;
import com.nordedex.iseek.standard.preferences.ExportPreferenceDialog;
import com.nordedex.iseek.standard.preferences.ImportPrefsDialog;
import com.nordedex.iseek.standard.preferences.PreferencesDialog;
import com.nordedex.utilities.Utils;

import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.framework.Application;
import org.virion.jam.util.SimpleListener;

/**
 * Set of standard actions available in iSEEK
 */
public class StandardActions {

    /**
     * Gives the current menu target component that most lookups start from, and is the registry
     * initialise adds actions to; it is also handed to every FindDialog and to
     * openDocumentsInNewWindow.
     */
    private MenuHelper menuHelper;
    /**
     * Queried for the selected service panel; the table-based actions below do nothing unless that
     * panel is a DatabaseServicePanel.
     */
    private ServicePanelProvider mainFrameHelper;
    /**
     * Receives the help toggle and tutorial requests, so the owner decides how help and the
     * tutorial are shown.
     */
    private StandardActionProvider actionProvider;

    /**
     * Callbacks the owner supplies: showHelp runs when the Help toggle becomes selected, hideHelp
     * when it is cleared, and showTutorial when the Tutorial entry is chosen.
     */
    public interface StandardActionProvider {
        void showHelp();
        void hideHelp();

        void showTutorial();
    }
    /**
     * Field initialisers run before this body, so every action already exists when the constructor
     * stores its collaborators.
     */
    public StandardActions(MenuHelper menuHelper, ServicePanelProvider mainFrameHelper, StandardActionProvider actionProvider) {
        this.menuHelper = menuHelper;
        this.mainFrameHelper = mainFrameHelper;
        this.actionProvider = actionProvider;
        // A find dialog must exist from the start, because refreshStandardActions and the find
        // next/previous actions use currentFindDialog without a null check; findAction later
        // replaces it with one tied to the focused frame.
        currentFindDialog = new FindDialog(GuiUtilities.getMainFrame(), this.menuHelper);

    }

    /**
     * Refreshes the enabled state of the find, edit and print actions for the given component.
     */
    public void refreshStandardActions(JComponent menuTargetComponent) {
        // The dialog recomputes its own action states first, so the three menu entries below copy
        // current values rather than stale ones.
        currentFindDialog.checkActionEnabledStates();
        findAction.setEnabled(currentFindDialog.getFindAction().isEnabled());
        findNextAction.setEnabled(currentFindDialog.getFindNextAction().isEnabled());
        findPrevAction.setEnabled(currentFindDialog.getFindPrevAction().isEnabled());

        // Edit and print checks both work from the same target component; either may be null,
        // which disables everything they manage.
        checkEditMenuItems(menuTargetComponent);
        checkPrintEnabled(menuTargetComponent);
    }

    /**
     * Always points at the most recent dialog; find next and find previous forward to whichever
     * dialog is current at the time they run.
     */
    private FindDialog currentFindDialog;

    /**
     * Drives the Save As enabled state; for example two selected rows in the main window give a
     * size of 2, so Save As is disabled.
     */
    private boolean isOnlyOneDocumentBeingViewed() {
        return getViewedDocuments().size() == 1;
    }

    /**
     * Resolves the documents by the type of window holding the target: the main frame gives the
     * selection of the selected database panel's table, a document frame gives its panel's
     * documents, and anything else gives an empty list, so callers never get null.
     */
    private DocumentList getViewedDocuments() {
        JComponent targetComponent = menuHelper.getMenuTargetComponent();
        if(targetComponent == null) {
            return new MemoryDocumentList();
        }
        // A component not yet in a window gives a null ancestor, which fails both instanceof
        // checks and falls through to the empty list.
        Window w = (Window) targetComponent.getTopLevelAncestor();
        if(w instanceof ISeekFrame) {
            // In the main window the selection is taken from the selected service panel, not from
            // the target component itself.
            ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();
            if(!(servicePanel instanceof DatabaseServicePanel)) {
                return new MemoryDocumentList();
            }
            return ((DatabaseServicePanel)servicePanel).getDocumentTablePanel().getSelectedDocuments();
        }
        else if(w instanceof ISeekDocumentFrame){
            return new MemoryDocumentList(((ISeekDocumentFrame)w).getDocumentPanel().getDocuments());
        }
        else {
            return new MemoryDocumentList();
        }
    }

    /**
     * A new list is built on every call, with new divider objects, so a caller may add to or
     * reorder it without touching another window's menu.
     */
    public List<GeneiousAction> getSecondaryFrameFileMenuItems() {
        return new ArrayList<GeneiousAction>( Arrays.asList(
            saveAction,
            saveAsAction,
            printAction,
            exportToImageFileAction,
            minimizeAction,
            closeAction,
            new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.55),
            new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.80),
            new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.98)
        ));
    }

    /**
     * Like the file list, this is rebuilt on each call; the shared edit actions inside it are the
     * same instances the main window uses, so their enabled state is shared.
     */
    public List<GeneiousAction> getSecondaryFrameEditMenuItems() {
        return new ArrayList<GeneiousAction>(Arrays.asList(
            findPrevAction,
            findNextAction,
            findAction,
            selectAllAction,
            deleteAction,
            pasteAction,
            copyAction,
            cutAction,
            redoAction,
            undoAction,
            new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.10),
            new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.30)
        ));
    }


    /**
     * Fixed Help entries, each opening one URL from Program.URLs; the last label is built from the
     * program name.
     */
    private final List<GeneiousAction> onlineResourcesActions = Arrays.asList(
        new OpenUrlAction("Discussion Forum", Program.URLs.userForum()),
        new OpenUrlAction("Download Manual", Program.URLs.manual()),
        new OpenUrlAction("Download Quickstart Guide", Program.URLs.quickstartManual()),
        new OpenUrlAction("Download PublicAPI to start writing plugins", Program.URLs.publicApi()),
        new OpenUrlAction("Download third party plugins", Program.URLs.plugins()),
        new OpenUrlAction("Frequently Asked Questions", Program.URLs.faq()),
        new OpenUrlAction("License Agreement", Program.URLs.licenseAgreement()),
        new OpenUrlAction("Release Notes", Program.URLs.releaseNotes()),
        new OpenUrlAction(Program.name() + " Website", Program.URLs.website())
    );

    /**
     * A single submenu instance shared by the main window (added in initialise) and by every
     * secondary frame's help list.
     */
    private final GeneiousAction.SubMenu onlineResourcesAction = new GeneiousAction.SubMenu(
        new GeneiousActionOptions("Online Resources").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.10),
        onlineResourcesActions
    );

    /**
     * Wraps the shared online resources submenu in a fresh mutable list for a secondary frame.
     */
    public List<GeneiousAction> getSecondaryFrameHelpMenuItems() {
        List<GeneiousAction> help = new ArrayList<GeneiousAction>();
        help.add(onlineResourcesAction);
        return help;
    }

    /**
     * Enabled by the license listener in initialise only when LicenseFacade.canStartTrial is true;
     * the chained setMainMenuLocation puts it at order 0.01 in the Pro menu.
     */
    private final GeneiousAction trialAction = new GeneiousAction(
            new GeneiousActionOptions("Start " + License.proVersionSuffix() + " Trial...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro)) {
        @Override
        public void actionPerformed(ActionEvent ae) {
            LicenseDialogs.showTrialStartDialog("Start Pro Trial", null, "Cancel");
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.01);

    /**
     * Enabled at all times; it starts the license registration flow with no parent component.
     */
    private GeneiousAction enterLicenseKeyAction = new GeneiousAction("Activate " + License.proVersionName() + "...",
            "A license allows you to use " + Program.name() + " commercially, or unlocks the " + License.proVersionSuffix() +" features.") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast makes the null argument resolve to the startRegistration overload that
            // takes a JComponent.
            LicenseRegistrationFlow.startRegistration((JComponent)null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.02);

    /**
     * The store URL is placed at the front of the tooltip text and is also the page opened when
     * the entry is chosen.
     */
    private GeneiousAction purchaseAction = new GeneiousAction("Check Prices and Purchase a License...",
            Program.URLs.store() + " - Get more features, use " + Program.name() + " commercially and support our development. This requires an Internet connection.")
    {
        @Override
        public void actionPerformed(ActionEvent e) {
            SystemUtilities.openUrl(Program.URLs.store());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.95);

    /**
     * The license listener enables this only when LicenseFacade.canReleaseLicense is true.
     */
    private GeneiousAction releaseAction = new GeneiousAction("Release License",
            "Release your license so that it can be used on another computer")
    {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The user must confirm first; answering No returns without touching the license.
            if(!Dialogs.showYesNoDialog("A license can only be released twice every six months. Do you want to continue?", "Release License", null, Dialogs.DialogIcon.QUESTION)) {
                return;
            }
            // The release runs on its own thread so the event thread stays free; the indeterminate
            // progress frame shows while Activation.returnAllLicenses runs and is marked complete
            // after it returns.
            new Thread(){
                @Override
                public void run() {
                    ProgressFrame frame = new ProgressFrame("Releasing License", "Releasing license", 0, true);
                    frame.setIndeterminateProgress();
                    Activation.returnAllLicenses();
                    frame.setComplete();
                }
            }.start();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.21);

    /**
     * The license listener enables this only for the four licensing methods it checks and keeps it
     * checked only while the license is borrowed; toggling borrows or returns the license.
     */
    private final GeneiousAction.ToggleAction borrowAction = new GeneiousAction.ToggleAction(
            new GeneiousActionOptions("Borrow", "Borrow a license from the license server").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.21))
    {
        @Override
        public void actionToggled(ActionEvent e, final boolean isSelected) {
            // Borrowing and returning run on a new thread, and the selection is then set from the
            // outcome instead of being trusted from the click.
            new Thread(){
                @Override
                public void run() {
                    // Unchecking returns the license: a true result leaves it unchecked, a false
                    // one re-checks it. Checking borrows: a false result clears the check again.
                    if(!isSelected) {
                        borrowAction.setSelected(!Borrowing.returnLicense());
                    }
                    else {
                        borrowAction.setSelected(Borrowing.borrowLicense());
                    }
                }
            }.start();
        }
    };

    /**
     * Opens the feature comparison page with the main frame as the parent window.
     */
    private GeneiousAction compareAction = new GeneiousAction("Compare Features",
            "Discover the benefits of " + License.proVersionName()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            SystemUtilities.openUrl(Program.URLs.featureComparison(), GuiUtilities.getMainFrame());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.96);

    /**
     * Its selection and enabled state are also driven by the license listener in initialise from
     * the current ProStatus.
     */
    private final GeneiousAction.ToggleAction deactivateProAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Temporarily Disable " + License.proVersionSuffix() + " Features",
                "When checked, disables the " + License.proVersionSuffix() + "-only features of " + Program.name() + " even if your license permits them.").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.97)) {
        @Override
        public void actionToggled(ActionEvent event, boolean selected) {
            LicenseFacade.setDisabled(!isSelected());
        }
    };

    /**
     * Acts on the focused window rather than the menu target: document frames go through tryClose,
     * other JFrames are disposed, and dialogs or no focus do nothing. The Close shortcut key is
     * only set on Mac.
     */
    private final GeneiousAction closeAction = new GeneiousAction("Close") {
        public void actionPerformed(ActionEvent e) {
            Window frame = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(frame instanceof ISeekDocumentFrame) {
                ((ISeekDocumentFrame)frame).tryClose();
            }
            else if(frame instanceof JFrame) {
                frame.dispose();
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99).setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK) : null);

    /**
     * Only the main frame may exit the application; from any other focused window the entry does
     * nothing. initialise registers it only when not on Mac.
     */
    private final GeneiousAction exitAction = new GeneiousAction("Exit") {
        public void actionPerformed(ActionEvent e) {
            Window frame = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if (frame instanceof ISeekFrame) {
                Application.getApplication().getExitAction().actionPerformed(e);
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.99);
    /**
     * Walks up from c itself through its parents and returns the first DocumentViewerWrapper, or
     * null when c is null or no ancestor is one.
     */
    private static DocumentViewerWrapper getParentDocumentViewerWrapper(Container c) {
        if(c == null) {
            return null;
        }
        if(c instanceof DocumentViewerWrapper) {
            return (DocumentViewerWrapper)c;
        }
        return getParentDocumentViewerWrapper(c.getParent());
    }
    /**
     * Finds the action provider for a component: first from the nearest enclosing wrapper (c
     * included), then from the frame's exportable component if that is a wrapper. Null when none
     * is found, including for a null component.
     */
    static ActionProvider getActionProvider(JComponent c) {
        DocumentViewerWrapper viewer = getParentDocumentViewerWrapper(c);
        if(viewer != null) {
            return viewer.getActionProvider();
        }
        else {
            JComponent exportable = StandardActions.getExportableComponentFromFrame(c);
            if(exportable instanceof DocumentViewerWrapper) {
                return ((DocumentViewerWrapper)exportable).getActionProvider();
            }
            else if(c instanceof DocumentViewerWrapper) {
                return ((DocumentViewerWrapper)c).getActionProvider();
            }
        }
        return null;
    }

    /**
     * Each StandardAction starts disabled and unbound; checkEditMenuItems binds it on every
     * refresh. Edit menu orders 0.01 and 0.02 put undo and redo above cut, copy, paste, delete and
     * select all at 0.11 to 0.15.
     */
    private final StandardAction cutAction = new StandardAction(
            "Cut",
            KeyStroke.getKeyStroke(KeyEvent.VK_X, GuiUtilities.MENU_MASK),
            GeneiousActionOptions.MainMenu.Edit, 0.11
    );

    private final StandardAction copyAction = new StandardAction(
            "Copy",
            KeyStroke.getKeyStroke(KeyEvent.VK_C, GuiUtilities.MENU_MASK),
            GeneiousActionOptions.MainMenu.Edit, 0.12
    );

    private final StandardAction pasteAction = new StandardAction(
            "Paste",
            KeyStroke.getKeyStroke(KeyEvent.VK_V, GuiUtilities.MENU_MASK),
            GeneiousActionOptions.MainMenu.Edit, 0.13
    );

    /**
     * Delete has no shortcut of its own; on Mac the Delete key and menu+Backspace reach it through
     * forwardDeleteAction and commandBackspaceAction.
     */
    private final StandardAction deleteAction = new StandardAction("Delete", null, GeneiousActionOptions.MainMenu.Edit, 0.14);

    private final StandardAction undoAction = new StandardAction(
            "Undo",
            KeyStroke.getKeyStroke(KeyEvent.VK_Z, GuiUtilities.MENU_MASK),
            GeneiousActionOptions.MainMenu.Edit, 0.01
    );

    /**
     * Redo uses the undo key plus Shift, for example Shift+Ctrl+Z where the menu mask is Ctrl.
     */
    private final StandardAction redoAction = new StandardAction(
            "Redo",
            KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK),
            GeneiousActionOptions.MainMenu.Edit, 0.02
    );

    private final StandardAction selectAllAction = new StandardAction(
            "Select All",
            KeyStroke.getKeyStroke(KeyEvent.VK_A, GuiUtilities.MENU_MASK),
            GeneiousActionOptions.MainMenu.Edit, 0.15
    );

    /**
     * Built from full options so it can carry a description; inheritInternalName is false, so the
     * label stays Save whatever action it is bound to.
     */
    private final StandardAction saveAction = new StandardAction(
            new GeneiousActionOptions("Save", "Save changes to the currently viewed document").setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.60)
                    .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK)),
            false
    );

    /**
     * Inherits the bound action's name, so the label follows the component's own delete action and
     * returns to the original when unbound. The key is Backspace on Mac and Delete elsewhere, with
     * no modifier.
     */
    private final StandardAction deleteDocumentOrFolderAction = new StandardAction("Delete Document/Folder", KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE, 0), GeneiousActionOptions.MainMenu.File, 0.47, true);

    /**
     * Uses the options from DeletedItemsManager and also inherits the bound action's name.
     */
    private final StandardAction deleteDocumentOrFolderPermanentlyAction = new StandardAction(DeletedItemsManager.ERASE_PERMANENTLY_ACTION_OPTIONS, true);

    /**
     * No shortcut and a fixed label; bound only from the component's ActionMap.
     */
    private final StandardAction restoreFromDeletedItemsAction = new StandardAction(DeletedItemsManager.RESTORE_ACTION_NAME, null, GeneiousActionOptions.MainMenu.File, 0.49);


    /**
     * A plain action, always enabled here; only on Mac does it get Shift+menu+Backspace.
     */
    private final GeneiousAction eraseDeletedItemsAction = new GeneiousAction("Erase All Deleted Items...") {
        public void actionPerformed(ActionEvent e) {
            DeletedItemsManager.eraseDeletedItems();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.50).setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,InputEvent.SHIFT_MASK | GuiUtilities.MENU_MASK) : null);

    // Extra shortcut keys that forward to the delete actions when they are enabled
    private final GeneiousAction forwardDeleteAction = new GeneiousAction("forward delete action") {
        // Calling actionPerformed directly skips the enabled check a menu would do, so the check
        // is repeated; without it a disabled deleteAction with no bound internal action would be
        // run. initialise registers this only on Mac.
        public void actionPerformed(ActionEvent e) {
            if(deleteAction.isEnabled()) {
                deleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

    /**
     * Gives menu+Backspace the same guarded path to deleteAction; registered only on Mac.
     */
    private final GeneiousAction commandBackspaceAction = new GeneiousAction("command backspace action"){
        public void actionPerformed(ActionEvent e) {
            if(deleteAction.isEnabled()){
                deleteAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, GuiUtilities.MENU_MASK));


    /**
     * Shift+Backspace goes to the permanent delete instead, guarded the same way; registered only
     * on Mac.
     */
    private final GeneiousAction shiftBackspaceAction = new GeneiousAction("shift backspace action"){
        public void actionPerformed(ActionEvent e) {
            if(deleteDocumentOrFolderPermanentlyAction.isEnabled()){
                deleteDocumentOrFolderPermanentlyAction.actionPerformed(e);
            }
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_MASK));

    /**
     * Iconifies the focused frame; a focused dialog, or no focused window, leaves it without
     * effect. Registered only on Mac.
     */
    private final GeneiousAction minimizeAction = new GeneiousAction("Minimize") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(w == null || !(w instanceof Frame)) {
                return;
            }
            ((Frame)w).setState(Frame.ICONIFIED);
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_M, GuiUtilities.MENU_MASK));

    /**
     * Save As sits at File 0.61, just after Save at 0.60, with Shift added to the Save key.
     * checkEditMenuItems enables it only when exactly one document is viewed.
     */
    private final GeneiousAction saveAsAction = new NordedexAction(
            new NordedexActionOptions(
                    "Save As...",
                    "Save changes to the currently viewed document as a new document",
                    null, null,
                    GeneiousActionOptions.MainMenu.File, false, false,
                    KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK),
                    false, 0.61
            )
    ) {
        @Override
        public void actionDone(ActionEvent e) {
            // The menu target serves as the dialog parent, the source of the forwarded save event,
            // and the way to find the frame whose title is refreshed.
            JComponent savePermanently = menuHelper.getMenuTargetComponent();
            // The viewer's save action is looked up before anything changes, so it can be run
            // after the copy is stored.
            ActionProvider ap = getActionProvider(savePermanently);
            Action saveAction = null;
            if(ap != null) {
                saveAction = ap.getSaveAction();
            }

            // Rechecked here because the enabled state was computed at the last refresh; with zero
            // or several documents nothing happens.
            DocumentList initialList = getViewedDocuments();
            if (initialList.size() != 1) {
                return;
            }
            AnnotatedPluginDocument sourceDocument = (AnnotatedPluginDocument)initialList.get(0);

            // The name field is prefilled with the current name plus " Copy", for example "Primer
            // A" becomes "Primer A Copy"; cancelling returns null and leaves everything unchanged.
            String name = Dialogs.showTextFieldDialog("Name:", sourceDocument.getName() + " Copy", "Save As...", savePermanently);
            if (name == null) {
                return;
            }

            List urns = Collections.emptyList();
            // The copy is taken and stored before the viewer's save action runs; after that it is
            // the viewed source document, not the copy, that is renamed and saved.
            AnnotatedPluginDocument duplicate = DocumentUtilities.duplicateDocument(sourceDocument, false);
            if(duplicate == null) {
                return;
            }
            // An empty result means no copy was stored, so the rest of the save is skipped.
            List<AnnotatedPluginDocument> docs = (List<AnnotatedPluginDocument>) DocumentUtilities.addAndReturnGeneratedDocuments(Collections.singletonList(duplicate), false, urns);
            if (docs.isEmpty()) {
                return;
            }
            AnnotatedPluginDocument doc = docs.get(0);

            if(saveAction != null && saveAction.isEnabled()) {
                // The event source is switched to the target component so the viewer's save action
                // sees the component it was obtained from.
                e.setSource(savePermanently);
                saveAction.actionPerformed(e);
            }

            // The viewed document takes the typed name and is saved.
            sourceDocument.setName(name);
            sourceDocument.save();
            // The stored copy is marked read and saved.
            doc.setUnread(false);
            doc.save();

            // A document frame's title is built from its documents' names, so it is rebuilt after
            // the rename; the main window's title is left alone.
            if(savePermanently.getTopLevelAncestor() instanceof ISeekDocumentFrame) {
                ISeekDocumentFrame sdf = (ISeekDocumentFrame) savePermanently.getTopLevelAncestor();
                sdf.setTitle(sdf.getDocumentPanel().getNameForDocuments());
            }
        }
    };

    /**
     * Returns the frame's exportable component only when the component sits in a root pane whose
     * parent is an AbstractFrame; a null component, one outside any root pane, a dialog, or a
     * frame without an exportable component all give null.
     */
    private static JComponent getExportableComponentFromFrame(JComponent comp) {
        if (comp != null && comp.getRootPane() != null && comp.getRootPane().getParent() instanceof AbstractFrame) {
            AbstractFrame frame = (AbstractFrame) comp.getRootPane().getParent();
            JComponent exportableComponent = frame.getExportableComponent();
            if (exportableComponent != null) {
                return exportableComponent;
            }
        }
        return null;
    }

    private void checkPrintEnabled(JComponent menuTargetComponent) {
        // Printing and saving as an image file need an exportable component in the frame
        boolean printingEnabled = (getExportableComponentFromFrame(menuTargetComponent) != null);

        // Print and Save As Image File share one test, so both are always enabled or disabled
        // together.
        printAction.setEnabled(printingEnabled);
        exportToImageFileAction.setEnabled(printingEnabled);
    }

    /**
     * Print sends false to doPrintAction, meaning print rather than write an image file.
     */
    private final GeneiousAction printAction = new GeneiousAction("Print...") {
        public void actionPerformed(ActionEvent e) {
            doPrintAction(false);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.88).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, GuiUtilities.MENU_MASK));

    /**
     * pngFile picks an image file instead of the printer. A target inside a DocumentViewerWrapper,
     * unless it is a DocumentTable, prints that wrapper. Otherwise the whole AbstractFrame is
     * printed, and with no such frame nothing happens.
     */
    private void doPrintAction(boolean pngFile) {
        JComponent menuTargetComponent = menuHelper.getMenuTargetComponent();

        // For example, focus in a DocumentTable takes the frame branch even when the table is
        // inside a wrapper, so the whole frame is printed.
        if(menuTargetComponent == null || getExtendedPrintableFromComponent(menuTargetComponent) == null || menuTargetComponent instanceof DocumentTable) {
            if(menuTargetComponent != null && menuTargetComponent.getRootPane() != null && menuTargetComponent.getRootPane().getParent() instanceof AbstractFrame) {
                AbstractFrame frame = (AbstractFrame) menuTargetComponent.getRootPane().getParent();
                PrintManager.printFrame(frame, pngFile);
            }
            return;
        }

        PrintManager.printComponent(getExtendedPrintableFromComponent(menuTargetComponent), pngFile);
    }


    /**
     * Starts at comp's parent, so comp itself is never returned even if it is a wrapper, unlike
     * getParentDocumentViewerWrapper; comp must be non-null.
     */
    private Container getExtendedPrintableFromComponent(Container comp) {
        Container tempComp = comp;
        while((tempComp = tempComp.getParent()) != null) {
            if(tempComp instanceof DocumentViewerWrapper) {
                return tempComp;
            }
        }
        return null;
    }



    /**
     * Shares doPrintAction with Print but passes true, so the same component choice is written to
     * an image file.
     */
    private final GeneiousAction exportToImageFileAction = new GeneiousAction("Save As Image File...") {
        public void actionPerformed(ActionEvent e) {
            doPrintAction(true);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.89).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));

    /**
     * Re-binds every StandardAction to the right action for the new target on each refresh; it
     * asserts it is on the event dispatch thread, since the bound actions belong to Swing
     * components.
     */
    private void checkEditMenuItems(JComponent menuTargetComponent) {
        Utils.assertIsDispatchThread();
        Logs.fine("checking menu for: " + menuTargetComponent);

        // Uses the same document lookup that Save As itself repeats when it runs.
        saveAsAction.setEnabled(isOnlyOneDocumentBeingViewed());
        ActionProvider ap = getActionProvider(menuTargetComponent);
        if(ap != null) {
            // Save is bound only to the viewer's provider, never to the component's ActionMap;
            // with no provider it is unbound and disabled.
            saveAction.setInternalAction(ap.getSaveAction(), menuTargetComponent);
        }
        else {
            saveAction.setInternalAction(null, menuTargetComponent);
        }

        // A null target gives an empty ActionMap, and getActionProvider also returns null for it,
        // so every binding below becomes null and every edit action is disabled.
        ActionMap actionMap = menuTargetComponent == null ? new ActionMap() : menuTargetComponent.getActionMap();
        // The component's own actions are used first; the viewer's action provider is only used when the component has none
        final Action cutAction = actionMap.get("cut-to-clipboard");
        // These keys are the ones Swing text components use in their action maps, so a focused
        // text field supplies its own cut, copy and paste.
        if(cutAction == null && ap != null) {
            this.cutAction.setInternalAction(ap.getCutAction(), menuTargetComponent);
        }
        else {
            this.cutAction.setInternalAction(cutAction, menuTargetComponent);
            // A read-only editor pane still has a cut action, so the menu entry is disabled by
            // hand; this holds until the next refresh or until the bound action fires a property
            // change, since the listener then copies its enabled state.
            if(menuTargetComponent instanceof JEditorPane && !((JEditorPane)menuTargetComponent).isEditable()) {
                this.cutAction.setEnabled(false);
            }
        }

        // Copy gets no editable check, so it stays available in a read-only editor pane.
        final Action copyAction = actionMap.get("copy-to-clipboard");
        if(copyAction == null && ap != null) {
            this.copyAction.setInternalAction(ap.getCopyAction(), menuTargetComponent);
        }
        else {
            this.copyAction.setInternalAction(copyAction, menuTargetComponent);
        }

        final Action pasteAction = actionMap.get("paste-from-clipboard");
        if(pasteAction == null && ap != null) {
            this.pasteAction.setInternalAction(ap.getPasteAction(), menuTargetComponent);
        }
        else {
            this.pasteAction.setInternalAction(pasteAction, menuTargetComponent);
            // Paste gets the same read-only override as cut.
            if(menuTargetComponent instanceof JEditorPane && !((JEditorPane)menuTargetComponent).isEditable()) {
                this.pasteAction.setEnabled(false);
            }
        }

        final Action deleteAction = actionMap.get("delete");
        if(deleteAction == null && ap != null) {
            this.deleteAction.setInternalAction(ap.getDeleteAction(), menuTargetComponent);
        }
        else {
            this.deleteAction.setInternalAction(deleteAction, menuTargetComponent);
        }

        // Undo and redo are looked up under these capitalised keys; a component with neither falls
        // back to the provider.
        final Action undoAction = actionMap.get("Undo");
        if(undoAction == null && ap != null) {
            this.undoAction.setInternalAction(ap.getUndoAction(), menuTargetComponent);
        }
        else {
            this.undoAction.setInternalAction(undoAction, menuTargetComponent);
        }

        final Action redoAction = actionMap.get("Redo");
        if(redoAction == null && ap != null) {
            this.redoAction.setInternalAction(ap.getRedoAction(), menuTargetComponent);
        }
        else {
            this.redoAction.setInternalAction(redoAction, menuTargetComponent);
        }


        // Tables and text components register select all under different keys
        final Action selectAllAction;
        if(menuTargetComponent instanceof JTable) {
            selectAllAction = actionMap.get("selectAll");
        }
        else {
            selectAllAction = actionMap.get("select-all");
        }

        // When the component has no select-all action, the provider's is used if there is one.
        if(selectAllAction == null && ap != null) {
            this.selectAllAction.setInternalAction(ap.getSelectAllAction(), menuTargetComponent);
        }
        else {
            this.selectAllAction.setInternalAction(selectAllAction, menuTargetComponent);
        }

        // These three have no provider fallback: a component lacking the key gets null, which
        // disables the entry and, for the two name-inheriting ones, restores the original label.
        deleteDocumentOrFolderAction.setInternalAction(actionMap.get("deleteDocumentOrFolder"), menuTargetComponent);
        deleteDocumentOrFolderPermanentlyAction.setInternalAction(actionMap.get("deleteDocumentOrFolderPermanently"), menuTargetComponent);
        restoreFromDeletedItemsAction.setInternalAction(actionMap.get("restoreFromDeletedItems"), menuTargetComponent);
    }

    /**
     * One menu item per registered viewer factory; the Viewers submenu is rebuilt from these
     * values each time a factory is added or removed.
     */
    private Map<DocumentViewerFactory, GeneiousAction> viewerMenuItems = new HashMap<DocumentViewerFactory, GeneiousAction>();
    /**
     * Starts empty at View 0.35 and is filled by addViewer.
     */
    private final GeneiousAction.SubMenu viewersMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Viewers").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.35), new ArrayList<GeneiousAction>());

    /**
     * A new item starts disabled until enabledViewers lists its factory; adding the same factory
     * again replaces its item, because the map is keyed by factory.
     */
    void addViewer(final DocumentViewerFactory cl) {
        GeneiousAction mi = new GeneiousAction(cl.getName(), cl.getDescription(), cl.getIcons()) {
            public void actionPerformed(ActionEvent e) {

                // Before the first enabledViewers call there is no component map, so choosing the
                // item does nothing.
                if(viewerComponents==null) {
                    return;
                }
                ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
                // Selects the viewer tab holding the wrapper mapped to this factory, only when a
                // database panel is selected.
                if (panel instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel)panel).getDocumentTablePanel().getViewersPanel().selectTabComponent(viewerComponents.get(cl));
                }
            }
        };
        mi.setEnabled(false);
        viewerMenuItems.put(cl, mi);
        viewersMenu.setSubMenuActions(GeneiousAction.getActionsInPopupMenuOrder(new ArrayList<GeneiousAction>(viewerMenuItems.values())));
    }

    void removeViewer(final DocumentViewerFactory cl) {
        // Removing a factory that was never added leaves the map unchanged but still rebuilds the
        // submenu.
        viewerMenuItems.remove(cl);
        viewersMenu.setSubMenuActions(new ArrayList<GeneiousAction>(viewerMenuItems.values()));
    }

    /**
     * The map last passed to enabledViewers, kept as given; addViewer's items read it when chosen.
     */
    private Map<DocumentViewerFactory, DocumentViewerWrapper> viewerComponents;
    /**
     * Each known item is enabled when its factory is a key of the map; for example with items for
     * A and B and a map holding only A, A is enabled and B disabled, and keys with no item are
     * ignored.
     */
    void enabledViewers(Map<DocumentViewerFactory, DocumentViewerWrapper> curViewerComponents) {
        viewerComponents = curViewerComponents;
        for(DocumentViewerFactory dvc : viewerMenuItems.keySet()) {
            GeneiousAction mi = viewerMenuItems.get(dvc);
            if(curViewerComponents.keySet().contains(dvc)) {
                mi.setEnabled(true);
            }
            else {
                mi.setEnabled(false);
            }
        }
    }

    /**
     * Needs a Frame to own the dialog, so a focused dialog or no focused window leaves it without
     * effect.
     */
    private final GeneiousAction findAction = new GeneiousAction("Find in Document...", null, IconUtilities.getIcons("find16.png")){
        public void actionPerformed(ActionEvent e) {
            Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
            if(!(w instanceof Frame)) {
                return;
            }
            // Three cases: a visible dialog without focus is closed and replaced, a visible dialog
            // with focus is refocused only, and a hidden one is replaced.
            if(currentFindDialog.isVisible() && !currentFindDialog.hasFocus()) {
                currentFindDialog.setVisible(false);
                currentFindDialog.dispose();
            }
            else if(currentFindDialog.isVisible()) {
                currentFindDialog.requestFocus();
                return;
            }
                
            // The new dialog is owned by the focused frame, and its own find action is run with a
            // null event.
            currentFindDialog = new FindDialog((Frame)w,menuHelper);
            currentFindDialog.getFindAction().actionPerformed(null);
        }
    }.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, GuiUtilities.MENU_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.31);

    /**
     * Shift+menu+G on Mac and Shift+F3 elsewhere; enabled state is copied from the dialog's action
     * in refreshStandardActions.
     */
    private final GeneiousAction findPrevAction = new GeneiousAction(
            new GeneiousActionOptions("Find Previous")
                    .setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK)
                                                            : KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK))) {
        public void actionPerformed(ActionEvent e) {
            currentFindDialog.getFindPrevAction().actionPerformed(null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.32);

    /**
     * menu+G on Mac and F3 elsewhere, forwarding to the current dialog's find next action.
     */
    private final GeneiousAction findNextAction = new GeneiousAction(
            new GeneiousActionOptions("Find Next")
                    .setShortcutKey(SystemUtilities.isMac() ? KeyStroke.getKeyStroke(KeyEvent.VK_G, GuiUtilities.MENU_MASK)
                                                            : KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0))) {
        public void actionPerformed(ActionEvent e) {
            currentFindDialog.getFindNextAction().actionPerformed(null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.33);

    private final GeneiousAction backupAction = new BackupAction();
    private final GeneiousAction restoreBackupAction = new RestoreBackupAction();
    /**
     * Listed under Import with its own toolbar name; the two flags passed to importNow are used as
     * given.
     */
    private final GeneiousAction importSamplesAction = new GeneiousAction(new GeneiousActionOptions("Sample Documents").setMainMenuLocation(GeneiousActionOptions.MainMenu.Import).setToolbarName("Import Sample Documents")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            ImportSampleDocuments.importNow(false, true);
        }
    };

    /**
     * Static and shared by the preferences and plugins actions: non-null while a dialog they
     * opened is showing, and cleared by that dialog's close listener, so a second request focuses
     * the open dialog instead of making another.
     */
    private static PreferencesDialog dialogOpen = null;
    
    /**
     * Static so doPreferences can open it without an instance; Tools 0.99 with Shift+menu+P.
     */
    private static final GeneiousAction preferencesAction = new NordedexAction(
        new NordedexActionOptions("Preferences...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false,false,
            KeyStroke.getKeyStroke(KeyEvent.VK_P, GuiUtilities.MENU_MASK|InputEvent.SHIFT_MASK),false, 0.99)
    ) {
        @Override
        public void actionDone(ActionEvent e) {
            Utils.crashIfCrashTestFile();
            // An open dialog is brought to the front instead of opening a second one.
            if(dialogOpen != null) {
                dialogOpen.getWindow().requestFocus();
                return;
            }
            PreferencesDialog dialog = new PreferencesDialog();
            // The field is set before open, and the close listener resets it, so later requests
            // see the open dialog until it closes.
            dialogOpen = dialog;
            dialog.addCloseListener(new SimpleListener() {
                public void objectChanged() {
                    dialogOpen = null;
                }
            });
            dialog.open();
        }
    };

    /**
     * Runs the action with a null event, which actionDone never reads.
     */
    public static void doPreferences() {
        preferencesAction.actionPerformed(null);
    }

    /**
     * Uses the same dialog and shared field as Preferences, but always ends on the plugins page,
     * whether the dialog was open or new.
     */
    final private GeneiousAction pluginsAction = new NordedexAction(
            new NordedexActionOptions("Plugins...", null, null, null, GeneiousActionOptions.MainMenu.Tools, false, false, null, false, 0.98)
    ) {
        @Override
        public void actionDone(ActionEvent e) {
            if(dialogOpen != null) {
                dialogOpen.getWindow().requestFocus();
                dialogOpen.selectPluginsPage();
                return;
            }
            PreferencesDialog dialog = new PreferencesDialog();
            dialogOpen = dialog;
            dialog.addCloseListener(new SimpleListener() {
                public void objectChanged() {
                    dialogOpen = null;
                }
            });
            dialog.open();
            // The plugins page is chosen after open, once the dialog exists on screen.
            dialog.selectPluginsPage();
        }
    };

    /**
     * Public so the owner can read or change its selection; placed at Help 0.01 and at the end of
     * the main toolbar at 0.99.
     */
    final public GeneiousAction.ToggleAction showHelpAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Help",
            "Show help for the currently selected part of " + Program.name(),
            StandardIcons.help.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.01).setInMainToolbar(true, 0.99))
        {
            @Override
            public void actionToggled(ActionEvent event, boolean selected) {
                // Reads the action's own selection rather than the parameter to decide between
                // showing and hiding help.
                if (isSelected()) {
                    actionProvider.showHelp();
                }
                else {
                    actionProvider.hideHelp();
                }
            }
        };

    /**
     * Hands the request to the JAM application's about handler.
     */
    final private GeneiousAction aboutAction = new NordedexAction(
        new NordedexActionOptions("About " + Program.name(), null, GeneiousActionOptions.MainMenu.Help, 0.99)
    ) {
        @Override
        public void actionDone(ActionEvent e) {
            Application.getApplication().doAbout();
        }
    };

    /**
     * Constructing the dialog is all the action does; the object is not kept.
     */
    final private GeneiousAction exportPreferencesAction = new GeneiousAction(
            new GeneiousActionOptions("Preferences...", "Export preferences").setToolbarName("Export Preferences")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new ExportPreferenceDialog();
            }
        }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 1);

    /**
     * Mirrors the export entry at Import order 1, again keeping no reference to the dialog.
     */
    private final GeneiousAction importPreferencesAction = new GeneiousAction(
            new GeneiousActionOptions("Preferences...", "Import preferences").setToolbarName("Import Preferences")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new ImportPrefsDialog();
            }
        }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 1);

    /**
     * Forwards to the owner's showTutorial.
     */
    final private GeneiousAction showTutorialAction = new GeneiousAction(new GeneiousActionOptions("Tutorial").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.02)) {
        public void actionPerformed(ActionEvent e) {
            actionProvider.showTutorial();
        }
    };

    /**
     * Disabled in initialise and afterwards set only through setSortEnabled; it sorts only when a
     * database panel is selected.
     */
    private final GeneiousAction sortBySimilarityAction = new NordedexAction(new NordedexActionOptions("Sort by Similarity",
            "Sort sequences by similarity to selected sequence", null, 0.0)) {

        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if (panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).sortBySimilarityToSelectedDocument();
            }
        }
    };

    // Action that removes sorting by similarity if the table is currently sorted by similarity.
    private final GeneiousAction unsortAction = new GeneiousAction("Remove Sort by Similarity") {
        // Clears the default sort only when it is the similarity field; a table sorted by any
        // other field is left alone.
        public void actionPerformed(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if (panel instanceof DatabaseServicePanel) {
                DocumentTable docTable = ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable();
                if (DatabaseServicePanel.similarityField.equals(docTable.getDefaultSortingField())) {
                    docTable.setDefaultSortingField(null, true);
                }
            }
        }
    };

    /**
     * For a database panel, enables unsort only while sorted by similarity, opening in a new
     * window only with a non-empty selection, and sets unread flags and column actions from the
     * table. Any other panel clears all of these and shows the placeholder columns.
     */
    public void selectedServicePanelChanged() {
        ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
        if(panel instanceof DatabaseServicePanel) {
            DocumentTable docTable = ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable();
            unsortAction.setEnabled(DatabaseServicePanel.similarityField.equals(docTable.getDefaultSortingField()));

            DocumentList allDocs = docTable.getDocuments();
            DocumentList selected = docTable.getSelectedDocuments();
            setOpenInNewWindowEnabled(selected.size() > 0);
            potentialUnreadChange(allDocs, selected);
            setTableColumnActions(docTable.getTableColumnActions());
        }
        else {
            setOpenInNewWindowEnabled(false);
            setReadDocumentSelected(false);
            setUnreadDocumentSelected(false);
            setUnreadDocumentInFolder(false);
            setTableColumnActions(EMPTY_COLUMN_LIST);
        }
    }

    /**
     * Also driven from outside, for example when the table selection changes.
     */
    public void setOpenInNewWindowEnabled(boolean enabled) {
        openInNewWindowAction.setEnabled(enabled);
    }

    /**
     * Replaces the Table Columns submenu entries; the placeholder list is passed when no table is
     * shown.
     */
    public void setTableColumnActions(List<GeneiousAction> actionList) {
        tableColumnsAction.setSubMenuActions(actionList);
    }

    /**
     * Clears all three flags and sets them again: any unread document in allDocs enables next and
     * previous unread, and the selection enables Mark Read and Mark Unread. For example one unread
     * and one read selected enables both. allDocs may be null; selected must not be.
     */
    public void potentialUnreadChange(DocumentList allDocs, DocumentList selected) {
        setReadDocumentSelected(false);
        setUnreadDocumentSelected(false);
        setUnreadDocumentInFolder(false);

        if (allDocs != null) {
            // Stops at the first unread document, since one is enough to set the folder flag.
            for (AnnotatedDocument doc : (Iterable<AnnotatedDocument>) allDocs) {
                if (doc.isUnread()) {
                    setUnreadDocumentInFolder(true);
                    break;
                }
            }
        }

        // No early exit, because a mixed selection must set both flags.
        for (AnnotatedDocument doc : (Iterable<AnnotatedDocument>) selected) {
            if (doc.isUnread()) {
                setUnreadDocumentSelected(true);
            } else {
                setReadDocumentSelected(true);
            }
        }
    }

    // Similarity sort sub menu
    private List<GeneiousAction> sortActions = Arrays.asList((GeneiousAction)sortBySimilarityAction, unsortAction);
    /**
     * Shown in the popup menu at 0.13 but not in the main toolbar; both entries start disabled in
     * initialise.
     */
    private final GeneiousAction.SubMenu sortAction = new GeneiousAction.SubMenu(new GeneiousActionOptions("Sort", "Sort documents", StandardIcons.sort.getIcons())
        .setInMainToolbar(false, 0.13).setInPopupMenu(true, 0.13), sortActions);

    // Menu entries that forward to the download and cancel actions provided by setDownloadAndCancelActions
    private final GeneiousAction dummyDownloadAction = new NordedexAction(
        new NordedexActionOptions("Download Documents", "Download full document(s) from source database", null,null,
            GeneiousActionOptions.MainMenu.File,
            true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK),
            false, 0.62)
    ) {
        @Override
        public void actionDone(ActionEvent e) {
            Logs.temp("download performed");
            // Does nothing until setDownloadAndCancelActions supplies an action; initialise also
            // starts the entry disabled.
            if(downloadAction != null) {
                downloadAction.actionPerformed(null);
            }
        }
    };

    /**
     * Shift+menu+W at File 0.63, just after Download Documents at 0.62.
     */
    private final GeneiousAction dummyCancelDownloadAction = new NordedexAction(
            new NordedexActionOptions("Cancel Downloads", "Cancel downloading full document(s) from source database", null, null,
                    GeneiousActionOptions.MainMenu.File,
                    true, false, KeyStroke.getKeyStroke(KeyEvent.VK_W, GuiUtilities.MENU_MASK | InputEvent.SHIFT_MASK),
                    false, 0.63)
    ) {
            @Override
            public void actionDone(ActionEvent e) {
                // Like download, a null cancel action makes this a no-op.
                if (cancelDownloadAction != null) {
                    cancelDownloadAction.actionPerformed(null);
                }
            }
        };

    /**
     * Supplied through setDownloadAndCancelActions; either may be null.
     */
    private Action downloadAction;
    private Action cancelDownloadAction;
    /**
     * Stores both actions, passes them to SummaryDocumentViewerFactory, and makes the menu entries
     * copy their enabled state now and on each later property change. A null action disables its
     * entry.
     */
    public void setDownloadAndCancelActions(Action download, Action cancel) {
        downloadAction = download;
        cancelDownloadAction = cancel;
        SummaryDocumentViewerFactory.setDownloadActions(download, cancel);
        if(download != null) {
            dummyDownloadAction.setEnabled(download.isEnabled());
            download.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Any property change, not only enabled, makes the entry re-read
                    // download.isEnabled(); the update goes through
                    // ThreadUtilities.invokeNowOrLater.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            dummyDownloadAction.setEnabled(download.isEnabled());
                        }
                    });
                }
            });
        }
        else {
            dummyDownloadAction.setEnabled(false);
        }
        if (cancel != null) {
            dummyCancelDownloadAction.setEnabled(cancel.isEnabled());
            cancel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            dummyCancelDownloadAction.setEnabled(cancel.isEnabled());
                        }
                    });
                }
            });
        }
        else {
            dummyCancelDownloadAction.setEnabled(false);
        }
    }

    /**
     * The sole setter for the similarity sort entry once initialise has disabled it.
     */
    public void setSortEnabled(boolean sortEnabled) {
        sortBySimilarityAction.setEnabled(sortEnabled);
    }

    /**
     * Returns the toggle wrapper, not the action passed to setSearchAction.
     */
    public GeneiousAction getSearchAction() {
        return dummySearchAction;
    }

    /**
     * The enabled flag sets the toggle's selection, not its enabled state: the entry is enabled
     * exactly when action is non-null. For example setSearchAction(a, false) gives an enabled,
     * unchecked entry.
     */
    public void setSearchAction(Action action, boolean enabled) {
        searchAction = action;
        if(action != null) {
            dummySearchAction.setEnabled(true);
        }
        else {
            dummySearchAction.setEnabled(false);
        }
        dummySearchAction.setSelected(enabled);
    }

    /**
     * Ignored while no search action is set, so the toggle stays as it is.
     */
    public void setSearchSelected(boolean selected) {
        if(searchAction != null) {
            dummySearchAction.setSelected(selected);
        }
    }

    private Action searchAction;
    /**
     * View 0.11 with menu+E; toggling forwards the same event to the supplied search action.
     */
    private final GeneiousAction.ToggleAction dummySearchAction = new GeneiousAction.ToggleAction(new NordedexActionOptions("Search", "Search the current service for documents",
            IconUtilities.getIcons("searchPlus16.png"), GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.View, false,
            false, KeyStroke.getKeyStroke(KeyEvent.VK_E, GuiUtilities.MENU_MASK), false, 0.11)) {

        @Override
        public void actionToggled(ActionEvent e, boolean selected) {
            if(searchAction != null) {
                searchAction.actionPerformed(e);
            }
        }
    };



    /**
     * Enabled only while the folder holds an unread document; passes true to nextUnreadDocument,
     * where the previous entry passes false.
     */
    private GeneiousAction nextUnreadAction = new NordedexAction(
            new NordedexActionOptions("Next Unread Document", null, null, null,
                    GeneiousActionOptions.MainMenu.View, false, false,
                    KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, GuiUtilities.MENU_MASK),
                    false, 0.21)
    ) {
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if (panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable().nextUnreadDocument(true);
            }
        }
    };

    /**
     * Shares the enabled flag with Next Unread Document; it uses MainMenu.NotPresent where that
     * action uses View, and keeps menu+Up.
     */
    private GeneiousAction previousUnreadAction = new NordedexAction(
            new NordedexActionOptions("Previous unread document", null, null, null, GeneiousActionOptions.MainMenu.NotPresent,
                    false, false, KeyStroke.getKeyStroke(KeyEvent.VK_UP, GuiUtilities.MENU_MASK), false, 0.22)
    ) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if (panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable().nextUnreadDocument(false);
            }
        }
    };

    /**
     * Enabled when the selection contains an unread document; passes true to changeReadStatus.
     */
    private GeneiousAction markReadAction = new NordedexAction(
            new NordedexActionOptions("Mark Document Read", null, null, null, GeneiousActionOptions.MainMenu.Edit,
                    false, false, KeyStroke.getKeyStroke(KeyEvent.VK_R, GuiUtilities.MENU_MASK), false, 0.24)
    ) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if (panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable().changeReadStatus(true);
            }
        }
    };

    /**
     * Enabled when the selection contains a read document; passes false to changeReadStatus.
     */
    private GeneiousAction markUnreadAction = new NordedexAction(
            new NordedexActionOptions("Mark Document Unread", null, null, null,
                    GeneiousActionOptions.MainMenu.Edit, false, false, KeyStroke.getKeyStroke(KeyEvent.VK_U, GuiUtilities.MENU_MASK), false, 0.25)
    ) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if (panel instanceof DatabaseServicePanel) {
                ((DatabaseServicePanel)panel).getDocumentTablePanel().getDocumentTable().changeReadStatus(false);
            }
        }
    };

    /**
     * menu+O on Mac and menu+Enter elsewhere; enabled only while the table selection is non-empty.
     */
    private GeneiousAction openInNewWindowAction = new NordedexAction(
            new NordedexActionOptions("Open Document in New Window", null, null, null,
                    GeneiousActionOptions.MainMenu.View, false, false,
                    KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, GuiUtilities.MENU_MASK),
                    false, 0.41)
    ) {
        @Override
        public void actionDone(ActionEvent e) {
            ServicePanel panel = mainFrameHelper.getSelectedServicePanel();
            if (panel instanceof DatabaseServicePanel) {
                DatabaseServicePanel databaseServicePanel = (DatabaseServicePanel)panel;
                DocumentTable docTable = databaseServicePanel.getDocumentTablePanel().getDocumentTable();
                SplittableViewersPanel folderViewersPanel = databaseServicePanel.getDocumentTablePanel().getViewersPanel();
                // The table's viewer save action, its selection and the folder's viewers panel are
                // all handed to the static opener.
                DocumentTable.openDocumentsInNewWindow(docTable.getViewersPanel().getSaveAction(), docTable.getSelectedDocuments(), menuHelper, folderViewersPanel);
            }
        }
    };

    /**
     * The check runs on a named background thread; only a false result from doUpgradeCheck shows
     * the up to date message here.
     */
    private final GeneiousAction checkForUpdatesAction = new GeneiousAction("Check for Updates") {
        @Override
        public void actionPerformed(ActionEvent e) {
            new Thread("Do upgrade check now") {
                public void run() {
                    if (!Upgrade.doUpgradeCheck(false)) {
                        Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            }.start();
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.95);


    /**
     * Three disabled, no-op column entries at orders 0.1 to 0.3, static and so shared by every
     * instance; they fill the Table Columns submenu when no document table is selected.
     */
    private static final List<GeneiousAction> EMPTY_COLUMN_LIST = Arrays.asList(
            (GeneiousAction)new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Lock Columns"), 0.1)) {

                public void actionDone(ActionEvent e) {
                }
            },
            (GeneiousAction)new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Load Column State"), 0.2)) {
                public void actionDone(ActionEvent e) {

                }
            },
            (GeneiousAction)new NordedexAction(new NordedexActionOptions(new GeneiousActionOptions("Save Column State..."), 0.3)) {
                public void actionDone(ActionEvent e) {

                }
            }
    );

    static {
        // Static initialisers run in textual order, so the list already exists when this block
        // disables its entries.
        for (GeneiousAction action : EMPTY_COLUMN_LIST) {
            action.setEnabled(false);
        }
    }

    private final GeneiousActionOptions tableColumnActionOptions = new GeneiousActionOptions("Table Columns").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.29);

    // These disabled actions serve as place holders until a document table provides its own column actions
    private final GeneiousAction.SubMenu tableColumnsAction = new GeneiousAction.SubMenu(tableColumnActionOptions, EMPTY_COLUMN_LIST);

    /**
     * A sub menu that lists all open document windows.
     */
    private final GeneiousActionOptions documentWindowsActionOptions = new GeneiousActionOptions("Document Windows").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.8);
    /**
     * Starts with the current document frame actions; the listener added in initialise rebuilds it
     * whenever the set of document frames changes.
     */
    private final GeneiousAction.SubMenu documentWindowsAction = new GeneiousAction.SubMenu(documentWindowsActionOptions, FrameManager.getDocumentFrameActions());

    /**
     * Next and previous unread share one flag, so they are always enabled together.
     */
    private void setUnreadDocumentInFolder(boolean enabled) {
        nextUnreadAction.setEnabled(enabled);
        previousUnreadAction.setEnabled(enabled);
    }

    /**
     * An unread document in the selection enables Mark Document Read.
     */
    public void setUnreadDocumentSelected(boolean enabled) {
        markReadAction.setEnabled(enabled);
    }

    /**
     * A read document in the selection enables Mark Document Unread.
     */
    public void setReadDocumentSelected(boolean enabled) {
        markUnreadAction.setEnabled(enabled);
    }

    /**
     * Call once after construction: each call adds another license listener and document-frame
     * listener and registers the actions again. Several actions are disabled here until their
     * setters or refreshes supply state.
     */
    public void initialise() {
        // With a pro license the disable toggle starts unchecked; the listener call below can
        // still change it.
        if (License.isProVersion()) {
            deactivateProAction.setSelected(false);
        }
        // Keeps the license menu entries in step with the current license state
        SimpleListener licenseListener = new SimpleListener() {
            public void objectChanged() {
                // The listener asserts it is on the event dispatch thread, so license changes must
                // be reported there.
                Utils.assertIsDispatchThread();
                trialAction.setEnabled(LicenseFacade.canStartTrial());
                releaseAction.setEnabled(LicenseFacade.canReleaseLicense());
                // Enabled for the four licensing methods listed and checked only for the borrowed
                // one; for example a server license gives an enabled, unchecked entry, and any
                // other method gives a disabled, unchecked one.
                borrowAction.setEnabled(LicenseFacade.getLicensingMethod() == LicensingMethod.Flexnet_server
                        || LicenseFacade.getLicensingMethod() == LicensingMethod.Flexnet_borrowed
                        || LicenseFacade.getLicensingMethod() == LicensingMethod.Geneious_queueing_for_flexnet
                        || LicenseFacade.getLicensingMethod() == LicensingMethod.Geneious_waiting_for_flexnet);
                borrowAction.setSelected(LicenseFacade.getLicensingMethod() == LicensingMethod.Flexnet_borrowed);
                ProStatus status = LicenseFacade.getProStatus();
                // Forced deactivation checks and locks the toggle, user deactivation checks it but
                // leaves it usable, Pro clears and enables it, Expired and Standard disable it but
                // keep its selection, and any other status changes nothing.
                switch (status) {
                    case ForcedDeactivatedPro:
                        deactivateProAction.setSelected(true);
                        deactivateProAction.setEnabled(false);
                        break;
                    case UserDeactivatedPro:
                        deactivateProAction.setSelected(true);
                        deactivateProAction.setEnabled(true);
                        break;
                    case Expired:
                        deactivateProAction.setEnabled(false);
                        break;
                    case Pro:
                        deactivateProAction.setSelected(false);
                        deactivateProAction.setEnabled(true);
                        break;
                    case Standard:
                        deactivateProAction.setEnabled(false);
                        break;
                    default:
                        break;
                }
            }
        };
        // The listener is registered and then run once, so the menu matches the current license
        // without waiting for a change.
        License.addLicenseTypeChangeListener(licenseListener);
        licenseListener.objectChanged();
        menuHelper.addAction(preferencesAction);
        menuHelper.addAction(pluginsAction);
        menuHelper.addAction(showHelpAction);
        menuHelper.addAction(aboutAction);
        menuHelper.addAction(restoreBackupAction);
        menuHelper.addAction(importSamplesAction);
        menuHelper.addAction(importPreferencesAction);
        menuHelper.addAction(backupAction);
        menuHelper.addAction(printAction, true, true, 'p');
        menuHelper.addAction(exportToImageFileAction, true, true, 'v');
        // Exit and the divider above it are added only off Mac.
        if (!SystemUtilities.isMac()) {
            menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.98));
            menuHelper.addAction(exitAction);
        }
        menuHelper.addAction(exportPreferencesAction);
        menuHelper.addAction(undoAction, true, true, 'u');
        menuHelper.addAction(redoAction, true, true, 'r');
        menuHelper.addAction(copyAction, true, true, 'c');
        menuHelper.addAction(cutAction, true, true, 't');
        menuHelper.addAction(pasteAction, true, true, 'p');
        menuHelper.addAction(deleteAction, false, true, 'd');
        menuHelper.addAction(selectAllAction, true, true, 'a');
        menuHelper.addAction(findAction, true, true, 'f');
        menuHelper.addAction(findNextAction, true, true, 'n');
        menuHelper.addAction(findPrevAction, true, true, 'v');
        menuHelper.addAction(nextUnreadAction);
        menuHelper.addAction(previousUnreadAction);
        menuHelper.addAction(markReadAction);
        menuHelper.addAction(markUnreadAction);
        menuHelper.addAction(tableColumnsAction);
        menuHelper.addAction(openInNewWindowAction);
        menuHelper.addAction(documentWindowsAction);
        menuHelper.addAction(checkForUpdatesAction);
        menuHelper.addAction(deleteDocumentOrFolderAction);
        menuHelper.addAction(deleteDocumentOrFolderPermanentlyAction);
        menuHelper.addAction(restoreFromDeletedItemsAction);
        menuHelper.addAction(eraseDeletedItemsAction);
        // The extra delete keys and Minimize are registered only on Mac.
        if (SystemUtilities.isMac()) {
            menuHelper.addAction(forwardDeleteAction, false, false, null);
            menuHelper.addAction(commandBackspaceAction, false, true, null);
            menuHelper.addAction(shiftBackspaceAction, false, true, null);
            menuHelper.addAction(minimizeAction);
        }
        FrameManager.documentFramesListeners.add(new SimpleListener() {
            public void objectChanged() {
                documentWindowsAction.setSubMenuActions(FrameManager.getDocumentFrameActions());
            }
        });
        // Both sort entries stay disabled until setSortEnabled or selectedServicePanelChanged
        // enables them.
        sortBySimilarityAction.setEnabled(false);
        unsortAction.setEnabled(false);
        menuHelper.addAction(sortAction);
        // Download and cancel stay disabled until setDownloadAndCancelActions copies the supplied
        // actions' state.
        dummyDownloadAction.setEnabled(false);
        menuHelper.addAction(dummyDownloadAction, true, true, 'o');
        dummyCancelDownloadAction.setEnabled(false);
        menuHelper.addAction(dummyCancelDownloadAction, true, true, 'c');
        menuHelper.addAction(showTutorialAction);
        // Search stays disabled until setSearchAction supplies an action.
        dummySearchAction.setEnabled(false);
        menuHelper.addAction(dummySearchAction);
        // Save and Save As stay disabled until the first refreshStandardActions binds or enables
        // them.
        saveAction.setEnabled(false);
        saveAsAction.setEnabled(false);
        menuHelper.addAction(saveAction, true, true, 's');
        menuHelper.addAction(saveAsAction, true, true, 'a');
        menuHelper.addAction(viewersMenu);
        menuHelper.addAction(onlineResourcesAction);
        menuHelper.addAction(purchaseAction);
        menuHelper.addAction(compareAction);
        menuHelper.addAction(enterLicenseKeyAction);
        menuHelper.addAction(releaseAction);
        menuHelper.addAction(borrowAction);
        menuHelper.addAction(deactivateProAction);
        menuHelper.addAction(trialAction);
        // Dividers sit between menu orders to split groups: File 0.46 comes just before Delete
        // Document/Folder at 0.47, and Edit 0.1 falls between Redo at 0.02 and Cut at 0.11.
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.4));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.7));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.23));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.4));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.9));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.46));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.55));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.7));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.75));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.8));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.4));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.8));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.4));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.3));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.6));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.7));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Grid, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.Grid, 0.8));
        menuHelper.addAction(new GeneiousAction.Divider().setInPopupMenu(true, 0.8));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.1));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.2));
        menuHelper.addAction(new GeneiousAction.Divider().setInMainToolbar(true, 0.9));
    }

    /**
     * A menu entry that forwards to a replaceable internal action: it copies that action's enabled
     * state, optionally its name, and runs it with the target component as the event source.
     */
    private final class StandardAction extends GeneiousAction {
        /**
         * Null means unbound; setInternalAction then keeps this action disabled.
         */
        private Action internalAction = null;
        /**
         * The internal target component needed for the
         * {@link com.nordedex.iseek.application.StandardActions.StandardAction#actionPerformed(ActionEvent)} method
         * of this action to work as expected.
         */
        private JComponent targetComponent = null;
        /**
         * When true the label follows the bound action's NAME and returns to originalName when
         * unbound.
         */
        private final boolean inheritInternalName;
        /**
         * The label from the constructor options, restored whenever an inheriting action is
         * unbound.
         */
        private final String originalName;

        /**
         * One listener instance, so it can be detached from the old action on re-binding; any
         * property change makes this entry copy the source's enabled state.
         */
        private final PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                StandardAction.this.setEnabled(((Action)evt.getSource()).isEnabled());
            }
        };

        /**
         * Every constructor ends here, so each StandardAction starts disabled until
         * setInternalAction binds one.
         */
        private StandardAction(GeneiousActionOptions options, boolean inheritInternalName) {
            super(options);
            originalName = options.getName();
            this.inheritInternalName = inheritInternalName;
            setEnabled(false);
        }

        /**
         * Shortcut may be null, as for Delete; name inheritance is off.
         */
        private StandardAction(String name, KeyStroke shortcutKey, GeneiousActionOptions.MainMenu mainMenuSection, double order) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcutKey).setMainMenuLocation(mainMenuSection, order), false);
        }

        /**
         * Same as the four-argument form, but lets the caller turn on name inheritance.
         */
        private StandardAction(String name, KeyStroke shortcutKey, GeneiousActionOptions.MainMenu mainMenuSection, double order, boolean inheritInternalName) {
            this(new GeneiousActionOptions(name).setShortcutKey(shortcutKey).setMainMenuLocation(mainMenuSection, order), inheritInternalName);
        }

        /**
         * Sets the internal action of this action to the provided action.
         *
         * @param internalAction
         *            The action this action forwards to. This action follows its enabled state and, if
         *            inheritInternalName is set, takes its name. Its actionPerformed method is called when this
         *            action is performed.
         *            This can be set to null to disable this action until internalAction is set to a non-null action
         *            again.
         * @param targetComponent
         *            The component set as the event source when the provided {@code internalAction} is performed by the
         *            {@link com.nordedex.iseek.application.StandardActions.StandardAction#actionPerformed(ActionEvent)}
         *            method.
         */
        public void setInternalAction(Action internalAction, JComponent targetComponent) {
            // The previous action is detached first, so its later changes no longer flip this
            // entry.
            if(this.internalAction != null) {
                this.internalAction.removePropertyChangeListener(listener); // to avoid possible memory leaks
            }
            this.internalAction = internalAction;
            // Unbinding disables the entry, restores an inherited label and drops the target
            // component.
            if(this.internalAction == null) {
                setEnabled(false);
                if(inheritInternalName) {
                    setName(originalName);
                }
                this.targetComponent = null;
            }
            else {
                // The listener is attached and then the current state copied at once; for example
                // binding a disabled text cut action disables Cut immediately.
                this.internalAction.addPropertyChangeListener(listener);
                setEnabled(this.internalAction.isEnabled());
                if (inheritInternalName) {
                    Object name = this.internalAction.getValue(Action.NAME);
                    // When inheriting, the bound action must have a NAME value, because toString
                    // is called on it.
                    setName(name.toString());
                }
                this.targetComponent = targetComponent;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The source is replaced with the bound target so the internal action works on that
            // component; an internal action must be set, which is why the forwarding key actions
            // check isEnabled first.
            e.setSource(targetComponent);
            internalAction.actionPerformed(e);
        }
    }
}
