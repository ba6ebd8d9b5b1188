/*
 * Records a back-and-forward history of the selected service and its document selection, and
 * drives the Back, Forward and History menu and toolbar actions. The static saveState hands off to
 * the single registered instance, which snapshots the current selection into states: it drops any
 * forward entries, then either overwrites the current entry with a more detailed one or appends.
 * Back, Forward and the history items all go through setStateIndex, which skips entries whose
 * documents are gone or moved, reselects the target and rebuilds both history submenus. The list
 * states and the index currentStateIndex are shared by every method, and checkEnabled keeps the
 * actions' enabled flags in line with them.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.DocumentNameAndURN;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServicePanelProvider;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.FixedWidthIcons;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * keeps track of previous locations in the tree navigation
 */
public class BackwardsAndForwards {
    /**
     * On Mac the shortcuts are the bracket keys, elsewhere the left and right arrows, each
     * combined with the navigation modifier mask.
     */
    private static final KeyStroke BACK_KEY = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_OPEN_BRACKET : KeyEvent.VK_LEFT, GuiUtils.NAVIGATION_MASK);
    private static final KeyStroke FORWARD_KEY = KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_CLOSE_BRACKET : KeyEvent.VK_RIGHT, GuiUtils.NAVIGATION_MASK);
    public static final GeneiousActionOptions BACK_ACTION_OPTIONS = new GeneiousActionOptions("Back", null, StandardIcons.leftArrow.getIcons());
    public static final GeneiousActionOptions FORWARD_ACTION_OPTIONS = new GeneiousActionOptions("Forward", null, StandardIcons.rightArrow.getIcons());

    private MenuHelper menuHelper;
    private ServicePanelProvider serviceHelper;

    /**
     * Menu and toolbar positions 0.01, 0.02 and 0.03 place Back, then the history button, then
     * Forward.
     */
    private GeneiousAction backAction = new GeneiousAction(BACK_ACTION_OPTIONS) {
        @Override
        public void actionPerformed(ActionEvent e) {
            goBack();
        }
    }.setShortcutKey(BACK_KEY).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.01).setInMainToolbar(true, 0.01);
    private GeneiousAction forwardAction = new GeneiousAction(FORWARD_ACTION_OPTIONS) {
        @Override
        public void actionPerformed(ActionEvent e) {
            goForward();
        }

    }.setShortcutKey(FORWARD_KEY).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.03).setInMainToolbar(true, 0.03);

    /**
     * Starts with no items; its items are replaced after every save or move.
     */
    private GeneiousAction.SubMenu historyMenuAction = new GeneiousAction.SubMenu(new GeneiousActionOptions("History").setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.05), new ArrayList<GeneiousAction>());

    /**
     * Toolbar counterpart of the History menu; getMenuActions builds its labels as HTML with the
     * current entry in bold.
     */
    private GeneiousAction.SubMenu historyToolbarAction = new GeneiousAction.SubMenu(new GeneiousActionOptions(" ", "Back and forwards history", new FixedWidthIcons(IconUtilities.getIcons("historyButton.png"))).setInMainToolbar(true, 0.02), Collections.<GeneiousAction>emptyList());

    /**
     * Caps used by getStates when picking which history entries to list.
     */
    private static final int MAXIMUM_SAME_DOCUMENT = 5;
    private static final int MAXIMUM_OTHER_DOCUMENTS = 10;

    /**
     * Always true, so the guards in addActions and internalSaveState never return early.
     */
    private boolean isEnabled() {
        return true;
    }

    /**
     * Needs a constructed instance first, since theOnlyInstance is only set by the constructor.
     */
    public static void saveState() {
        theOnlyInstance.internalSaveState();
    }

    /**
     * One history point: a service and the documents selected in it, in selection order.
     */
    private static class StateEntry {
        ServiceHandle service;
        List<DocumentNameAndURN> selectedDocuments = Collections.emptyList();

        @Override
        public String toString() {
            return toString(-1, false, false);
        }

        /**
         * Example with index 2, html off and three documents A, B and C in service "Local": "3 -
         * Local: A and 2 others". With only A and B it gives "Local: A and B".
         */
        public String toString(int index, boolean html, boolean bold) {
            StringBuilder sb = new StringBuilder();
            if (html) {
                sb.append("<html>");
            }
            if (index >= 0) {
                if (html) {
                    sb.append("<font color = \"gray\">");
                }
                sb.append(index + 1).append(" - ");
                if (html) {
                    sb.append("</font>");
                }
            }
            if (html && bold) {
                sb.append("<b>");
            }
            if (service != null) {
                sb.append(service.getServiceTreeLabel(true, false));
            }
            if (selectedDocuments != null && selectedDocuments.size() > 0) {
                sb.append(": ");
                sb.append(selectedDocuments.get(0));
                if (selectedDocuments.size() > 2) {
                    sb.append(" " + "and").append(" ").append(selectedDocuments.size() - 1).append(" ").append("others");
                } else if (selectedDocuments.size() == 2) {
                    sb.append(" " + "and").append(" ").append(selectedDocuments.get(1));
                }
            }
            if (html && bold) {
                sb.append("</b>");
            }
            if (html) {
                sb.append("</html>");
            }
            return sb.toString();
        }

        /**
         * Services are compared by reference. Document lists are compared in order, and a null
         * list counts as empty.
         */
        public boolean sameDocuments(StateEntry other) {
            if (other.service != service) {
                return false;
            }
            int size = 0;
            if (selectedDocuments != null) {
                size = selectedDocuments.size();
            }
            int otherSize = 0;
            if (other.selectedDocuments != null) {
                otherSize = other.selectedDocuments.size();
            }
            if (size != otherSize) {
                return false;
            }
            for (int i = 0; i < size; i++) {
                if (!selectedDocuments.get(i).equals(other.selectedDocuments.get(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Fails if any selected document can no longer be found or now belongs to a database other
         * than the entry's service; an entry with no documents passes.
         */
        public boolean isValid() {
            for (DocumentNameAndURN documentNameAndURN : selectedDocuments) {
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(documentNameAndURN.getUrn());
                if (document == null || document.getDatabase() != service.getInternalService()) {
                    return false;
                }
            }
            return true;
        }
    }

    private static boolean debug() {
        return false;
    }

    /**
     * Searching forwards, so an invalid target is skipped in favour of a later entry.
     */
    public void goForward() {
        setStateIndex(currentStateIndex + 1, false);
    }

    public void addActions() {
        if (!isEnabled()) {
            return;
        }
        menuHelper.addAction(backAction);
        menuHelper.addAction(forwardAction);
        menuHelper.addAction(historyToolbarAction);
        menuHelper.addAction(historyMenuAction);
        menuHelper.addAction(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.2));
    }


    public void goBack() {
        setStateIndex(currentStateIndex - 1, true);
    }

    /**
     * Walks outward from the entry next to the current one. Entries with the same documents as the
     * current one count toward MAXIMUM_SAME_DOCUMENT. Other entries count toward
     * MAXIMUM_OTHER_DOCUMENTS unless they repeat the last kept entry, in which case they are
     * dropped. Entries past either cap are skipped. Needs currentStateIndex to point into a
     * non-empty states list.
     */
    List<StateEntry> getStates(boolean forwards) {
        int sameDocumentCount = 0;
        int otherDocumentCount = 0;
        int j = currentStateIndex - 1;
        int increment = -1;
        if (forwards) {
            j = currentStateIndex + 1;
            increment = 1;
        }
        int size = states.size();
        List<StateEntry> moveStates = new ArrayList<StateEntry>();
        StateEntry currentState = states.get(currentStateIndex);
        StateEntry previous = currentState;
        while (j >= 0 && j < size) {
            StateEntry moveState = states.get(j);
            // the last entry is always kept; otherwise entries are limited per kind
            if (j != size - 1) {
                if (moveState.sameDocuments(currentState)) {
                    if (++sameDocumentCount > MAXIMUM_SAME_DOCUMENT) {
                        j += increment;
                        continue;
                    }
                } else if (!moveState.sameDocuments(previous)) {
                    if (++otherDocumentCount > MAXIMUM_OTHER_DOCUMENTS) {
                        j += increment;
                        continue;
                    }
                } else {
                    j += increment;
                    continue;
                }
            }
            moveStates.add(moveState);
            previous = moveState;
            j += increment;
        }
        // The backward walk collects newest first, so reversing puts the list in chronological
        // order.
        if (!forwards) {
            Collections.reverse(moveStates);
        }
        return moveStates;
    }

    /**
     * Joins the back entries, the selected entry and the forward entries in chronological order.
     * It adds them from the end, so the newest entry is at the top of the menu. Each item jumps
     * straight to its entry through setState. showIndices is passed as the html flag, so only the
     * toolbar version gets HTML labels with the current entry in bold.
     */
    private List<GeneiousAction> getMenuActions(final StateEntry selectedEntry, boolean showIndices) {
        List<GeneiousAction> result = new ArrayList<GeneiousAction>();
        List<StateEntry> forwards = getStates(true);
        List<StateEntry> back = getStates(false);

        // getStates returns a fresh list, so appending to it here does not alter states.
        back.add(selectedEntry);
        back.addAll(forwards);
        for (int i = back.size() - 1; i >= 0; i--) {
            final StateEntry state = back.get(i);
            boolean current = false;
            if (state == selectedEntry) {
                current = true;
            }
            String label = state.toString(-1, showIndices, current);

            result.add(new GeneiousAction(label) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setState(state);
                }
            });
        }
        return result;
    }

    /**
     * StateEntry does not override equals, so indexOf finds this exact object. The search
     * direction is backwards, so an invalid target falls back to older entries.
     */
    private void setState(StateEntry state) {
        setStateIndex(states.indexOf(state), true);
    }

    /**
     * An out-of-range index only refreshes the enabled flags. If the target is invalid, the loop
     * steps further in the same direction. Example: at index 3, goBack asks for 2; if 2 is invalid
     * and 1 is valid, the index becomes 1. If the walk leaves the list, nothing changes and even
     * the enabled flags are left as they were.
     */
    private void setStateIndex(int newIndex, boolean backwards) {
        if (debug()) {
            Logs.temp("set state index =" + newIndex + " out of " + states.size());
        }
        if (newIndex < 0 || newIndex >= states.size()) {
            checkEnabled();
            return;
        }
        int toSet = newIndex;
        StateEntry entry = states.get(toSet);
        while (!entry.isValid()) {
            if (backwards) {
                newIndex--;
            } else {
                newIndex++;
            }
            if (newIndex < 0 || newIndex >= states.size()) {
                return;
            }
            entry = states.get(newIndex);
        }

        currentStateIndex = newIndex;
        setCurrentState(entry);
        logStates("after set index =" + newIndex);
        checkEnabled();
        // Both submenus are rebuilt around the new current entry, so their labels and bolding
        // follow the move.
        historyMenuAction.setSubMenuActions(getMenuActions(states.get(currentStateIndex), false));
        historyToolbarAction.setSubMenuActions(getMenuActions(states.get(currentStateIndex), true));
    }

    private void logStates(String prefix) {
    }

    /**
     * The index starts at 0 even while the list is empty, and checkEnabled then disables both Back
     * and Forward.
     */
    List<StateEntry> states = new ArrayList<StateEntry>();
    int currentStateIndex;

    /**
     * With no documents recorded, only the service is reselected, by its unique ID; otherwise the
     * recorded documents are selected by URN.
     */
    private void setCurrentState(StateEntry entry) {
        List<URN> selectedDocuments = new ArrayList<URN>();
        for (DocumentNameAndURN documentToSelect : entry.selectedDocuments) {
            selectedDocuments.add(documentToSelect.getUrn());
        }

        if (selectedDocuments.isEmpty()) {
            CommonUtilities.setSelectedService(entry.service.getInternalService().getUniqueID());
        } else {
            DocumentUtilities.selectDocuments(selectedDocuments);
        }
    }

    private void internalSaveState() {
        if (!isEnabled()) {
            return;
        }
        logStates("saveState");
        StateEntry current = getCurrentState();
        if (current == null) {
            if (debug()) {
                Logs.temp("current state equals null");
            }
            return;
        }
        if (debug()) {
            Logs.temp("current =" + current);
        }
        if (debug()) {
            Logs.temp("index =" + currentStateIndex + " out of " + states.size());
        }
        StateEntry previous = null;
        // On the first save the list is empty, so previous stays null and the entry is appended.
        if (currentStateIndex >= 0 && currentStateIndex < states.size()) {
            previous = states.get(currentStateIndex);
            // An unchanged selection records nothing.
            if (current.sameDocuments(previous)) {
                return;
            }
            if (debug()) {
                Logs.temp("previous =" + previous);
            }
        }
        if (debug()) {
            Logs.temp("this entry is more detailed, or different");
        }

        // Saving after going back discards every entry after the current one.
        if (currentStateIndex >= 0 && currentStateIndex < states.size() - 1) {
            if (debug()) {
                Logs.temp("truncate in list to " + (currentStateIndex + 1));
            }
            states.subList(currentStateIndex + 1, states.size()).clear();
        }
        // Example: with 5 entries at index 1, the list is cut to 2 and the index set to 1. A
        // refinement of entry 1 overwrites it; anything else is appended at index 2. On an empty
        // list the index becomes -1 and the append sets it to 0.
        currentStateIndex = states.size() - 1;
        if (previous != null && isMoreDetailedOrEqual(current, previous)) {
            if (debug()) {
                Logs.temp("new entry is more detailed version of previous");
            }
            states.set(currentStateIndex, current);
        } else {
            if (debug()) {
                Logs.temp("appending new entry");
            }
            states.add(current);
            currentStateIndex = states.size() - 1;
        }
        checkEnabled();
        historyMenuAction.setSubMenuActions(getMenuActions(states.get(currentStateIndex), false));
        historyToolbarAction.setSubMenuActions(getMenuActions(states.get(currentStateIndex), true));
        logStates("after saving state");
    }

    /**
     * True when previous had no service and the new entry has one, when both share a service and
     * previous had no documents, or when both hold the same documents. Example: service S alone,
     * then S with document A selected, gives one entry rather than two.
     */
    private boolean isMoreDetailedOrEqual(StateEntry entry, StateEntry previous) {
        if (previous.service == null && entry.service != null) {
            return true;
        }
        if (previous.service != entry.service) {
            return false;
        }
        if (previous.selectedDocuments == null || previous.selectedDocuments.size() == 0) {
            return true;
        }

        if (entry.selectedDocuments == null || entry.selectedDocuments.size() == 0) {
            return false;
        }

        return entry.sameDocuments(previous);
    }

    /**
     * Captures the selected service and, when it has an initialised database panel, that panel's
     * document selection. Otherwise the entry keeps an empty document list.
     */
    private StateEntry getCurrentState() {
        StateEntry result = new StateEntry();
        result.service = serviceHelper.getSelectedService();
        DocumentTablePanel documentTablePanel = getServiceDocumentTablePanel(result.service);

        if (documentTablePanel != null) {
            result.selectedDocuments = DocumentNameAndURN.create(documentTablePanel.getSelectedDocuments());
        }
        return result;
    }

    /**
     * Returns null for a null handle, an uninitialised handle or a panel that is not a
     * DatabaseServicePanel.
     */
    private DocumentTablePanel getServiceDocumentTablePanel(ServiceHandle serviceHandle) {
        if (serviceHandle == null) {
            return null;
        }
        if (serviceHandle.isInitialised()) {
            if (serviceHandle.getServicePanel(menuHelper, serviceHelper) instanceof DatabaseServicePanel) {
                DatabaseServicePanel panel = (DatabaseServicePanel)serviceHandle.getServicePanel(menuHelper, serviceHelper);
                return panel.getDocumentTablePanel();
            }
        }
        return null;
    }

    /**
     * Outside tests the assertion allows only one instance. The new instance becomes the target of
     * the static saveState.
     */
    public BackwardsAndForwards(MenuHelper menuHelper, ServicePanelProvider serviceHelper) {
        this.menuHelper = menuHelper;
        this.serviceHelper = serviceHelper;
        assert(TestGeneious.isRunningTest() || theOnlyInstance == null);
        checkEnabled();
        theOnlyInstance = this;
    }

    private static BackwardsAndForwards theOnlyInstance;

    /**
     * Example: with 3 entries at index 2, Back is enabled and Forward is not. The history button
     * needs at least two entries.
     */
    private void checkEnabled() {
        backAction.setEnabled(currentStateIndex > 0);
        forwardAction.setEnabled(currentStateIndex < states.size() - 1);
        historyToolbarAction.setEnabled(states.size() > 1);
    }
}
