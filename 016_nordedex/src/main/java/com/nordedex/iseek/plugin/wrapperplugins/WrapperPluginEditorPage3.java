/*
 * Builds the wizard page where the user assembles the options a wrapper plugin shows to its users,
 * kept as an ordered list of PluginOption items. The optionItems list is the single store: the
 * Swing list model reads and changes it, buildOptions turns it into an Options object in list
 * order, and refreshPreview hands that object to the plugin data. Toolbar actions add, edit,
 * delete and reorder items, and updateActionStates enables them from the current selection. The
 * list widget must exist before updateActionStates runs, which is why the constructor calls it
 * last.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This page of the wrapper plugin editor wizard is where you can create options that may be given to the plugin
 * by the user.
 */
public class WrapperPluginEditorPage3 extends ConfigurationPage {

    /**
     * Opens the creation dialog, then appends the option built from its values at the end of the
     * list and pushes the new set into the plugin data.
     */
    private GeneiousAction addAction = new GeneiousAction("Add...", "Add a new option", StandardIcons.plus.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            OptionCreationOptions optionCreationOptions = new OptionCreationOptions();
            Dialogs.showOptionsDialog(optionCreationOptions, "Add Option", false);
            optionListModel.add(optionCreationOptions.createOption());
            refreshPreview();
        }
    };
    /**
     * Reopens the selected option in the dialog and replaces it in place at the same index; a
     * negative index means nothing is selected.
     */
    private GeneiousAction editAction = new GeneiousAction("Edit...", "edit the selected option", StandardIcons.edit.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int index = optionList.getSelectedIndex();
            if(index < 0) {
                return;
            }
            OptionCreationOptions optionCreationOptions = new OptionCreationOptions(optionListModel.get(index));
            Dialogs.showOptionsDialog(optionCreationOptions, "Edit Option", false);
            optionListModel.set(index, optionCreationOptions.createOption());
            refreshPreview();
        }
    };
    /**
     * Removes the selected item and pushes the shorter list into the plugin data.
     */
    private GeneiousAction deleteAction = new GeneiousAction("Delete", "Deletes the selected option", StandardIcons.delete.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int index = optionList.getSelectedIndex();
            if(index < 0) {
                return;
            }
            optionListModel.remove(index);
            refreshPreview();
        }
    };
    /**
     * Enabled only when the selected index is above 0, so index-1 stays in range; reselecting the
     * moved item keeps it highlighted.
     */
    private GeneiousAction moveUpAction = new GeneiousAction("Move up", "", StandardIcons.upArrow.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int index = optionList.getSelectedIndex();
            if(index < 0) {
                return;
            }
            optionListModel.swap(index, index-1);
            optionList.setSelectedIndex(index-1);
        }
    };
    /**
     * Enabled only when the selection is above the last index; with nothing selected the
     * negative-index guard returns.
     */
    private GeneiousAction moveDownAction = new GeneiousAction("Move down", "", StandardIcons.downArrow.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int index = optionList.getSelectedIndex();
            if(index < 0) {
                return;
            }
            optionListModel.swap(index, index+1);
            optionList.setSelectedIndex(index+1);
        }
    };

    /**
     * Rebuilds Options from the current items and passes them to initPluginOptions, so the plugin
     * data tracks adds, edits and deletes.
     */
    private void refreshPreview() {
        Options options = buildOptions();
        this.pluginData.initPluginOptions(options);
    }

    /**
     * Each item adds itself to one shared Options object, so their order in optionItems is the
     * order shown to the user.
     */
    private Options buildOptions() {
        Options options = new Options(WrapperPluginEditorPage3.class);
        for (PluginOption optionItem : optionItems) {
            optionItem.addToOptions(options);
        }
        return options;
    }
    private GeneiousAction previewAction = new GeneiousAction("Preview", "") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Dialogs.showOptionsDialog(buildOptions(), "Options Preview", false);
        }
    };

    private JPanel panel;
    private JList optionList;
    /**
     * Backing store shared by the list model, buildOptions and updateActionStates; field
     * initialisers run before the constructor body, so it exists when the model is built.
     */
    private List<PluginOption> optionItems = new ArrayList<PluginOption>();
    private OptionListModel optionListModel;
    private final WrapperPluginData pluginData;


    /**
     * Swing list model that forwards every call to optionItems and fires the matching list event
     * so the JList redraws.
     */
    private class OptionListModel extends AbstractListModel {
        /**
         * Converts the plugin's existing options into PluginOption items, appending them through
         * add so each fires its own event.
         */
        public OptionListModel(List<Options.Option> options) {
            for(Options.Option option : options) {
                add(PluginOption.fromOption(option));
            }
        }

        public int getSize() {
            return optionItems.size();
        }

        public Object getElementAt(int index) {
            return optionItems.get(index);
        }

        public void add(PluginOption optionItem) {
            optionItems.add(optionItem);
            fireIntervalAdded(this, optionItems.size()-1, optionItems.size()-1);
        }

        public void set(int index, PluginOption partialOption) {
            optionItems.set(index, partialOption);
            fireContentsChanged(this, index, index);
        }

        public void remove(int index) {
            optionItems.remove(index);
            fireIntervalRemoved(this, index, index);
        }

        public PluginOption get(int index) {
            return optionItems.get(index);
        }

        /**
         * Exchanges two items without firing a list event; callers must pass two valid indices.
         */
        public void swap(int index1, int index2) {
            PluginOption tempOption = optionItems.get(index1);
            optionItems.set(index1, optionItems.get(index2));
            optionItems.set(index2, tempOption);
        }
    }

    /**
     * Toolbar on top, explanatory label and scrollable option list below; updateActionStates comes
     * last because it reads the list.
     */
    public WrapperPluginEditorPage3(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
        panel = new JPanel(new BorderLayout());
        GeneiousActionToolbar toolbar = createToolbar();
        panel.add(toolbar, BorderLayout.NORTH);
        JPanel body = new JPanel(new BorderLayout());
        body.add(new GLabel("<html>This page lets you associate graphical options displayed to the user each time they use the plugin with command line options.</html>"), BorderLayout.NORTH);
        body.add(createOptionList(), BorderLayout.CENTER);
        panel.add(body, BorderLayout.CENTER);
        updateActionStates();
    }

    private JComponent createHeaderLabel() {
        String commandLine = pluginData.getCommandLine().getTemplate();
        return new GLabel(commandLine);
    }

    private JComponent createOptionList() {
        optionList = new JList();
        optionListModel = new OptionListModel(pluginData.getOptions().getOptions());
        optionList.setModel(optionListModel);
        optionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        optionList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateActionStates();
            }
        });

        optionList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2) {
                    // A double-click runs the edit action directly; its event argument is not
                    // used.
                    editAction.actionPerformed(null);
                }
            }
        });

        // Preselects the first item so edit, delete and move are available at once when options
        // already exist.
        if(optionListModel.getSize() > 0) {
            optionList.setSelectedIndex(0);
        }

        return new JScrollPane(optionList);
    }

    /**
     * Edit and delete need a selection, moving needs a neighbour in that direction, and preview
     * needs at least one item.
     */
    private void updateActionStates() {
        boolean isSelection = !optionList.getSelectionModel().isSelectionEmpty();
        int index = optionList.getSelectedIndex();
        editAction.setEnabled(isSelection);
        moveUpAction.setEnabled(index > 0);
        moveDownAction.setEnabled(index < optionItems.size()-1);
        deleteAction.setEnabled(isSelection);
        previewAction.setEnabled(!optionItems.isEmpty());
    }

    private GeneiousActionToolbar createToolbar() {
        // The toolbar keeps its settings in the user preferences node for this package.
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(getClass()), false, true, true);
        toolbar.setPopupEnabled(false);
        toolbar.addAction(addAction);
        toolbar.addAction(editAction);
        toolbar.addAction(deleteAction);
        toolbar.addAction(moveUpAction);
        toolbar.addAction(moveDownAction);
        toolbar.addAction(previewAction);
        return toolbar;
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }
}
