/*
 * Presents appearance, behavior and viewer settings as check boxes, a combo box and a pair of
 * radio buttons on an options panel that is the pane itself. buildPanel takes each control's state
 * from ViewPreferences, GuiUtils or Utils. applyChanges writes every control's state back, mostly
 * through ViewPreferences setters. Both methods use the toolbar object that ViewPreferences holds,
 * so that toolbar must be set before either method runs.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Pane for appearance, behavior and viewer options. The controls are created once. buildPanel
 * rebuilds the layout and reloads the values; applyChanges writes them back.
 */
public class ViewPreferencePane extends AbstractPreferencePane {
    /**
     * Alias for the pane itself, which is an OptionsPanel through its superclass. getComponent
     * returns it.
     */
    private OptionsPanel optionsPanel = this;
    private JCheckBox smallRowsCheckBox = new GCheckBox("Small table rows", false, false);
    private JComboBox destinationComboBox = new GComboBox();
    private JCheckBox selectNewDocsCheckBox = new GCheckBox("Select new documents when they are created", false, false);
    private JCheckBox storeHistoryCheckBox = new GCheckBox("Store history when documents are created and modified", false, false);
    private JCheckBox showToolbarLabelsCheckBox = new GCheckBox("Show labels in the toolbar", false, false);
    private JCheckBox showLargeIconsCheckBox = new GCheckBox("Show large icons in the toolbar", false, false);
    private JCheckBox bringChatToFrontCheckBox = new GCheckBox("Bring chat windows to the front when a message is received", false, false);
    private JCheckBox showTipsCheckBox = new GCheckBox("Show tips when no documents selected", false, false);
    private JCheckBox showMemoryBarCheckBox = new GCheckBox("Show memory usage bar", false, false);
    private JCheckBox oldStyleControlsCheckBox = new GCheckBox("Use old-style controls in Sequence View (expandable panels)");
    private JRadioButton perDocumentRadio = new JRadioButton("Save each document's view settings separately");
    private JRadioButton sharedSettingsRadio = new JRadioButton("Share the same view settings across documents of the same type");

    public ViewPreferencePane() {
        super("Appearance and Behavior");
        smallRowsCheckBox.setToolTipText("Display documents in the table as a single row of text or two rows of text.");

        // The group makes the two radio buttons exclusive, so perDocumentRadio's state alone
        // decides the setting in applyChanges.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(perDocumentRadio);
        buttonGroup.add(sharedSettingsRadio);
        // Not opaque, so the panel's background shows through behind them.
        perDocumentRadio.setOpaque(false);
        sharedSettingsRadio.setOpaque(false);
    }

    public Component getComponent() {
        return optionsPanel;
    }

    public Icon getIcon() {
        return null;
    }

    public void buildPanel() {
        // buildPanel can be called repeatedly. Without removeAll, every component would be added
        // to the panel again.
        optionsPanel.removeAll();
        optionsPanel.addDividerWithLabel("Appearance");
        smallRowsCheckBox.setSelected(ViewPreferences.isSmallRows());
        optionsPanel.addComponent(smallRowsCheckBox, true);
        GeneiousActionToolbar toolbar = ViewPreferences.getToolbar();
        showToolbarLabelsCheckBox.setSelected(toolbar.isShowLabels());
        optionsPanel.addComponent(showToolbarLabelsCheckBox, true);
        showLargeIconsCheckBox.setSelected(toolbar.isLargeIcons());
        optionsPanel.addComponent(showLargeIconsCheckBox, true);
        showTipsCheckBox.setSelected(ViewPreferences.isShowTips());
        optionsPanel.addComponent(showTipsCheckBox, true);
        showMemoryBarCheckBox.setSelected(ViewPreferences.isShowMemoryMonitor());
        optionsPanel.addComponent(showMemoryBarCheckBox, true);

        optionsPanel.addDividerWithLabel("Behavior");
        ViewPreferences.GeneratedDocumentsDestinationPolicy policy = ViewPreferences.getDestinationPolicy();
        // Only two of the three policies are offered. getDestinationPolicy never returns the
        // third, so setSelectedItem always finds a listed entry.
        destinationComboBox.setModel(new DefaultComboBoxModel(new Object[]{
                ViewPreferences.GeneratedDocumentsDestinationPolicy.AlwaysAsk,
                ViewPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk,
        }));
        destinationComboBox.setSelectedItem(policy);
        optionsPanel.addComponentWithLabel("Save created documents", destinationComboBox, false);
        selectNewDocsCheckBox.setSelected(ViewPreferences.isSelectGeneratedDocs());
        optionsPanel.addComponent(selectNewDocsCheckBox, true);
        storeHistoryCheckBox.setSelected(Utils.isStoreDocumentHistory());
        optionsPanel.addComponent(storeHistoryCheckBox, true);
        bringChatToFrontCheckBox.setSelected(GuiUtils.isBringToFront());
        optionsPanel.addComponent(bringChatToFrontCheckBox, true);
        // A new button and holder panel are built on each call, because removeAll discarded the
        // previous ones.
        GPanel resetDialogPanel = new GPanel(new BorderLayout(5, 5));
        GButton resetButton = new GButton(new AbstractAction("Reset questions") {
            public void actionPerformed(ActionEvent e) {
                // Clears every remembered dialog answer at once, not on apply, and confirms with a
                // message shown over this pane.
                Dialogs.resetAllDialogPreferences();
                Dialogs.showMessageDialog("All questions have been reset.", "Message", optionsPanel, Dialogs.DialogIcon.INFORMATION);
            }
        });
        resetButton.setToolTipText("<html>When " + Program.name() + " displays dialogs there is sometimes a checkbox to remember your answer to the question." +
                        "<br>This button resets this so that you will be asked again next time.</html>");
        JLabel label = new JLabel("that have remembered my preference");
        resetDialogPanel.add(resetButton, BorderLayout.WEST);
        resetDialogPanel.add(label, BorderLayout.CENTER);
        optionsPanel.addComponent(resetDialogPanel, true);

        optionsPanel.addDividerWithLabel("Viewers");
        oldStyleControlsCheckBox.setSelected(GuiUtils.isUseOldStyleControlsInSequenceView());
        optionsPanel.addComponent(oldStyleControlsCheckBox, false);
        // Exactly one of the two radio buttons ends up selected, matching the stored flag.
        if (GuiUtils.isUsePerDocPrefsInViewers()) {
            perDocumentRadio.setSelected(true);
        } else {
            sharedSettingsRadio.setSelected(true);
        }
        optionsPanel.addComponent(perDocumentRadio, false);
        optionsPanel.addComponent(sharedSettingsRadio, false);
    }

    /**
     * Always reports success. Each setter is called unconditionally; several of them return early
     * when the value has not changed.
     */
    public boolean applyChanges() {
        ViewPreferences.setSmallRows2(smallRowsCheckBox.isSelected());
        // The cast holds because the combo box model contains only policy values.
        ViewPreferences.setDestinationPolicy((ViewPreferences.GeneratedDocumentsDestinationPolicy) destinationComboBox.getSelectedItem());
        ViewPreferences.setSelectGeneratedDocs(selectNewDocsCheckBox.isSelected());
        ViewPreferences.setStoreDocumentHistory(storeHistoryCheckBox.isSelected());
        ViewPreferences.setShowTips(showTipsCheckBox.isSelected());
        ViewPreferences.setShowMemoryMonitor(showMemoryBarCheckBox.isSelected());
        ViewPreferences.setUseOldStyleControls(oldStyleControlsCheckBox.isSelected());
        ViewPreferences.setUsePerDocPrefs(perDocumentRadio.isSelected());
        GuiUtils.setBringToFront(bringChatToFrontCheckBox.isSelected());
        // The toolbar options go straight to the shared toolbar object rather than through
        // ViewPreferences setters.
        GeneiousActionToolbar toolbar = ViewPreferences.getToolbar();
        toolbar.setShowLabels(showToolbarLabelsCheckBox.isSelected());
        toolbar.setLargeIcons(showLargeIconsCheckBox.isSelected());
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }
}
