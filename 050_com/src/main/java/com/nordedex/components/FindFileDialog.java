/*
 * Lets the user name the location of a file, either by entering a path in a selection panel or by
 * running a background disk search and picking one of its hits. Two grouped radio buttons pick the
 * mode, and the other mode's panel is disabled; disabling the search panel also stops a running
 * search. Changes to the filename field or the hit-list selection reach an OkEnabler, which
 * re-checks currentSelection() to decide whether OK is available. Only the OK action stores that
 * selection in result, which getResult() then returns. The search panel owns the hit list model
 * and labels that SearchTask fills while it runs.
 */
package com.nordedex.components;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;

public class FindFileDialog {
    /**
     * Set only by the OK action; stays null after Cancel.
     */
    private String result = null;
    /**
     * Stacks both radio buttons and both panels vertically, forms the dialog content and carries
     * the Escape binding.
     */
    private Box contentBox = Box.createVerticalBox();
    private Dialogs.DialogOptions dialogOptions;

    private final JRadioButton specifyRadio;
    private final JRadioButton searchRadio;

    private final FileSelectionPanel fileSelectionPanel;
    private final AutomatedSearchPanel automatedSearchPanel;

    public String getResult() {
        return result;
    }

    /**
     * defaultPath is passed to the manual selection panel; executable makes SearchTask add program
     * directories and try 'which'.
     */
    public FindFileDialog(String filename, String defaultPath, boolean executable) {
        fileSelectionPanel = new FileSelectionPanel(defaultPath, JFileChooser.FILES_ONLY);
        automatedSearchPanel = new AutomatedSearchPanel(filename, executable);

        // Grouping makes the radio buttons mutually exclusive, so currentSelection() sees one
        // selected mode.
        ButtonGroup buttonGroup = new ButtonGroup();

        specifyRadio = new JRadioButton("I want to specify the location of " + filename, true);
        buttonGroup.add(specifyRadio);

        searchRadio = new JRadioButton("I want " + F.d() + " to tell me where " + filename + " is located ", false);
        buttonGroup.add(searchRadio);

        specifyRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        contentBox.add(specifyRadio);

        fileSelectionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Width may grow but height is capped at the preferred height, so the vertical box does
        // not stretch this panel taller.
        Dimension size = fileSelectionPanel.getPreferredSize();
        fileSelectionPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, size.height));
        contentBox.add(fileSelectionPanel);

        searchRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        contentBox.add(searchRadio);

        automatedSearchPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        contentBox.add(automatedSearchPanel);

        // Starts disabled to match the manual mode, which is selected initially.
        this.automatedSearchPanel.setEnabled(false);

        Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
            public boolean performed(GDialog parent) {
                // A running search is stopped before the chosen path is read and stored.
                automatedSearchPanel.stopSearchAction();
                result = currentSelection();
                return true;
            }
        };

        Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
            public boolean performed(GDialog parent) {
                // Cancelling leaves result null but still stops the search.
                automatedSearchPanel.stopSearchAction();
                return true;
            }
        };

        // Escape anywhere in the focused window stops a running search, whichever component has
        // focus.
        contentBox.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeFindDialog");
        contentBox.getActionMap().put("closeFindDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                automatedSearchPanel.stopSearchAction();
            }
        });

        // One enabler serves both panels, so hit-list selections and filename edits each trigger a
        // fresh check of currentSelection().
        SimpleListener okEnabler = new OkEnabler(this, okAction);
        automatedSearchPanel.addListSelectionChangeListener(okEnabler);
        fileSelectionPanel.addFilenameChangeListener(okEnabler);

        // Switching mode changes where the selection comes from, so OK is re-checked; disabling
        // the search panel here also stops a search in progress.
        specifyRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fileSelectionPanel.setEnabled(true);
                automatedSearchPanel.setEnabled(false);
                okAction.setEnabled(currentSelection() != null);
            }
        });

        searchRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fileSelectionPanel.setEnabled(false);
                automatedSearchPanel.setEnabled(true);
                okAction.setEnabled(currentSelection() != null);
            }
        });

        dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {okAction, cancelAction}, "Locate " + filename, GuiUtilities.getMainFrame());
    }

    /**
     * Reads only the selected mode: the typed text, with empty text counting as none, or the
     * absolute path of the chosen hit. For example, manual mode with an empty field returns null,
     * which keeps OK disabled. Package-visible so EnableOkRunnable can call it.
     */
    final String currentSelection() {
        String result = null;
        if (specifyRadio.isSelected()) {
            result = fileSelectionPanel.getText();
            if (result.length() == 0) {
                result = null;
            }
        } else if (searchRadio.isSelected()) {
            File selectedFile = automatedSearchPanel.getSelectedFile();
            if (selectedFile != null) {
                result = selectedFile.getAbsolutePath();
            }
        }
        return result;
    }

    public void showDialog() {
        Dialogs.showDialog(dialogOptions, contentBox, null);
    }

    /**
     * The search side of the dialog: a Search/Pause/Resume button that drives a SearchTask, the
     * hit list, and labels for status, match count and a hint.
     */
    static class AutomatedSearchPanel extends Box {
        final JLabel statusLabel, resultsLabel, infoLabel;
        final PausableRunButton actionButton;
        final JList hitList;

        final String filename;
        final boolean executable;

        final AppendableListModel<File> listModel;

        /**
         * Notified on every hit-list selection change; FindFileDialog registers its OkEnabler
         * here.
         */
        private List<SimpleListener> listSelectionChangedListener = new LinkedList<SimpleListener>();
        public void addListSelectionChangeListener(SimpleListener theListener) {
            listSelectionChangedListener.add(theListener);
        }

        AutomatedSearchPanel(String fileName, boolean executable) {
            super(BoxLayout.PAGE_AXIS);

            this.filename = fileName;
            this.executable = executable;

            setBorder(new EmptyBorder(5, 5, 0, 5));

            this.listModel = new AppendableListModel<File>();
            // searchRunnable is already assigned here, because field initializers run before the
            // constructor body even though the field is declared further down.
            this.actionButton = new PausableRunButton("Search", "Pause", "Resume", searchRunnable);
            actionButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.add(actionButton);
            this.add(Box.createVerticalStrut(5));

            hitList = new JList(listModel);
            hitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            hitList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // The selection is cached before listeners run, since they read it back
                    // through getSelectedFile().
                    selectedFile = (File)hitList.getSelectedValue();
                    for (SimpleListener theListener : listSelectionChangedListener)
                        theListener.objectChanged();
                }
            });

            JScrollPane pane = new JScrollPane(hitList);
            pane.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.add(pane);

            statusLabel = new JLabel("");
            statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.add(statusLabel);
            resultsLabel = new JLabel("");
            resultsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.add(resultsLabel);
            infoLabel = new JLabel("");
            infoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.add(infoLabel);
        }

        public boolean hasHits() {
            return listModel.getSize() > 0;
        }

        /**
         * One task per panel, so its queue and progress survive Pause and Resume.
         */
        Runnable searchRunnable = new SearchTask(this);

        /**
         * Safe to call off the event thread: the label change is handed to
         * ThreadUtilities.invokeNowOrLater.
         */
        final void setStatus(final String s) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {public void run() {statusLabel.setText(s);}});
        }

        /**
         * The texts follow the hit count. For example, 3 hits give '3 matches found.  ' with the
         * hint for choosing among several files, while 0 hits clear the hint.
         */
        final void updateResultsAndInfoLabels() {
            Utils.j();
            switch (listModel.getSize()) {
                case 0:
                    resultsLabel.setText("No matches found.");
                    infoLabel.setText("");
                    break;
                case 1:
                    resultsLabel.setText("One match found.  ");
                    infoLabel.setText("Select the file above if you wish to use it.");
                    break;
                default:
                    resultsLabel.setText(listModel.getSize() + " matches found.  ");
                    infoLabel.setText("Select one of the files in the list above if you wish to use it.");
                    break;
            }
        }

        static final String searchPausedMessage = "Search paused. Click 'Resume' to resume the search.";
        private File selectedFile = null;

        File getSelectedFile() {return selectedFile;}

        /**
         * Interrupts only while the button reports a run in progress, so OK, Cancel and Escape can
         * call it at any time.
         */
        public void stopSearchAction() {
            if (actionButton.isRunning()) {
                actionButton.interrupt();
            }
        }

        /**
         * A search is stopped before the controls are disabled, so leaving search mode pauses it.
         */
        public void setEnabled(boolean enabled) {
            if (!enabled) {
                stopSearchAction();
            }
            this.statusLabel.setEnabled(enabled);
            this.resultsLabel.setEnabled(enabled);
            this.infoLabel.setEnabled(enabled);
            this.actionButton.setEnabled(enabled);
            this.hitList.setEnabled(enabled);
        }

        /**
         * A list model that drops duplicates by equals and notifies the list of each append.
         */
        static class AppendableListModel<T> extends AbstractListModel {
            private List<T> list = new LinkedList<T>();
            public Object getElementAt(int index) {
                return list.get(index);
            }

            public int getSize() {
                return list.size();
            }

            public void append(T element) {
                // contains scans the whole list, so each append costs time linear in the number of
                // hits.
                if (list.contains(element)) return;
                list.add(element);
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        fireIntervalAdded(this, list.size() - 1, list.size() - 1);
                    }
                });
            }

            public T get(int index) {
                return list.get(index);
            }

            public void clear() {
                list.clear();
            }
        }
    }
}
