/*
 * Shows the "Appearance and Behavior" preferences pane and writes the user's choices back to
 * stored preferences. populate() rebuilds the pane from the current settings, one section at a
 * time, into a single OptionsPanel. applyChanges() pushes every control's value into
 * ViewPreferences, ReferenceFeaturesPrefs, ThemeManager and the action toolbar, and records
 * whether a restart is needed. The Statistics section can also save the residue threshold and
 * start a statistics job over a folder at once. The controls are fields, so they keep their state
 * between populate() and applyChanges().
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentJobRunner;
import com.nordedex.geneious.common.ReferenceFeaturesPrefs;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.StatisticsEligibility;
import com.nordedex.geneious.laf.GeneiousTheme;
import com.nordedex.geneious.laf.ThemeManager;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.ComponentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GSpinnerNumberModel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.standard.preferences.ViewPreferences.GeneratedDocumentsDestinationPolicy;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import jebl.util.ProgressListener;

/**
 * Preference pane whose controls are created once and reused; the host calls populate() to load
 * current values and applyChanges() to store them.
 */
public class AppearanceBehaviorPanel implements PreferencePane {

    /**
     * Container that every populate() call empties and fills again.
     */
    private OptionsPanel optionsPanel = new OptionsPanel();

    private JCheckBox smallRowsBox = new GCheckBox("Small table rows", false);
    private GComboBox destinationBox = new GComboBox();
    private JCheckBox selectGeneratedBox = new GCheckBox("Select new documents when they are created", false);
    private JCheckBox storeHistoryBox = new GCheckBox("Store history when documents are created and modified", false);
    private JCheckBox showLabelsBox =  new GCheckBox("Show labels in the toolbar", false);
    /**
     * Opens the main toolbar's own customize dialog at once; nothing here is saved by
     * applyChanges().
     */
    private GButton customizeToolbarButton = new GButton(new GeneiousAction("Customize toolbar") {
        @Override
        public void actionPerformed(ActionEvent e) {
            ComponentUtilitiesImplementation.getMainToolbar().displayCustomizeToolbarDialog();
        }
    });
    private JCheckBox largeIconsBox =  new GCheckBox("Show large icons in the toolbar", false);
    private JCheckBox activeLinksBox = new GCheckBox("Create active parent/descendant links where possible", false);
    private JCheckBox memoryMonitorBox = new GCheckBox("Show memory usage bar", false);
    /**
     * The label is HTML so that the folder name can be shown in italics.
     */
    private JCheckBox referenceFeaturesBox = new GCheckBox("<html>Show <i>Reference Features</i> folder</html>", true);
    private JCheckBox windowsShortcutsBox = new GCheckBox("Show windows shortcuts in file dialogs", true);
    private JCheckBox breadcrumbsBox = new GCheckBox("Show folder path (breadcrumbs)", false);
    /**
     * Items are added in enum declaration order, so an item's index equals the theme's ordinal;
     * addAppearanceSection relies on this when it selects by ordinal.
     */
    private GComboBox<GeneiousTheme> themeBox = new GComboBox<>(GeneiousTheme.values());

    private JCheckBox dnaFoldBox = new GCheckBox("Show DNA/RNA fold view on all sequence (not just oligos)");
    private JCheckBox dotplotBox = new GCheckBox("Show Dotplot view on single sequences (compare to self)");
    /**
     * populate() overwrites these starting values with the stored threshold before the pane is
     * shown.
     */
    private JSpinner lengthsSpinner = new JSpinner(new GSpinnerNumberModel(20, 1, Integer.MAX_VALUE, 10));
    private JRadioButton perDocumentRadio = new JRadioButton("Save each document's view settings separately");
    private JRadioButton sharedSettingsRadio = new JRadioButton("Share the same view settings across documents of the same type");
    private JSpinner maxResiduesSpinner = new JSpinner(new GSpinnerNumberModel(10000, 0, Integer.MAX_VALUE, 1000));

    @Override
    public String getTitle() {
        return "Appearance and Behavior";
    }

    /**
     * The ButtonGroup makes the two radio buttons exclusive, so selecting one in addViewerSection
     * clears the other.
     */
    public AppearanceBehaviorPanel() {
        smallRowsBox.setToolTipText("Display documents in the table as a single row of text or two rows of text.");

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(perDocumentRadio);
        buttonGroup.add(sharedSettingsRadio);
        perDocumentRadio.setOpaque(false);
        sharedSettingsRadio.setOpaque(false);
    }

    @Override
    public Component getComponent() {
        return optionsPanel;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    /**
     * removeAll() comes first so that calling populate() again does not stack a second copy of
     * each section; sections appear in the order they are added.
     */
    @Override
    public void populate() {
        optionsPanel.removeAll();
        addAppearanceSection();
        addBehaviorSection();
        addStatisticsSection();
        addViewerSection();
    }

    private void addAppearanceSection() {
        optionsPanel.addDividerWithLabel("Appearance");
        smallRowsBox.setSelected(ViewPreferences.getSmallRows());
        optionsPanel.addComponent(smallRowsBox, true);

        GeneiousActionToolbar actionToolbar = ViewPreferences.getActionToolbar();
        showLabelsBox.setSelected(actionToolbar.isShowLabels());
        optionsPanel.addComponent(showLabelsBox, true);
        largeIconsBox.setSelected(actionToolbar.isLargeIcons());
        optionsPanel.addComponent(largeIconsBox, true);
        optionsPanel.addComponent(customizeToolbarButton, false);

        memoryMonitorBox.setSelected(ViewPreferences.getShowMemoryMonitor());
        optionsPanel.addComponent(memoryMonitorBox, true);

        // Reads its value from ReferenceFeaturesPrefs rather than ViewPreferences, and
        // applyChanges() writes it back to the same place.
        referenceFeaturesBox.setSelected(ReferenceFeaturesPrefs.isShowReferenceFeaturesFolder());
        optionsPanel.addComponent(referenceFeaturesBox, true);

        // The box is loaded on every platform but shown only on Windows; applyChanges() ignores it
        // elsewhere.
        windowsShortcutsBox.setSelected(ViewPreferences.getShowWindowsShortcutIcons());
        if(SystemUtilities.isWindows()) {
            optionsPanel.addComponent(windowsShortcutsBox, true);
        }

        breadcrumbsBox.setSelected(ViewPreferences.getShowBreadcrumbsFolderPath());
        optionsPanel.addComponent(breadcrumbsBox, true);
        breadcrumbsBox.setToolTipText("Show the name and path to the currently selected folder " +
                "above the contents of the folder. Elements in the path are clickable to jump to that folder.");

        // Selects by ordinal, which is valid because themeBox holds GeneiousTheme.values() in
        // ordinal order.
        GeneiousTheme selectedTheme = ThemeManager.getTheme();
        themeBox.setSelectedIndex(selectedTheme.ordinal());
        optionsPanel.addComponentWithLabel("Color Theme: ", themeBox, false);
    }

    private void addBehaviorSection() {
        optionsPanel.addDividerWithLabel("Behavior");

        // Only two policies are offered. getDestinationPolicy() never returns
        // AlwaysToDefaultDestination, because it maps that value to
        // SelectedLocalFolderOtherwiseAsk, so the current policy is always one of the listed
        // items.
        GeneratedDocumentsDestinationPolicy currentPolicy = ViewPreferences.getDestinationPolicy();
        // Clears the box first so that repeated populate() calls do not add the policies twice.
        destinationBox.removeAllItems();
        destinationBox.addItem(GeneratedDocumentsDestinationPolicy.AlwaysAsk);
        destinationBox.addItem(GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk);
        destinationBox.setSelectedItem(currentPolicy);
        optionsPanel.addComponentWithLabel("Save created documents", destinationBox, false);

        selectGeneratedBox.setSelected(ViewPreferences.getSelectGeneratedDocs());
        optionsPanel.addComponent(selectGeneratedBox, true);

        storeHistoryBox.setSelected(com.nordedex.utilities.Utils.isStoreDocumentHistory());
        optionsPanel.addComponent(storeHistoryBox, true);

        activeLinksBox.setSelected(com.nordedex.utilities.Utils.isShouldTryCreateActiveLinks());
        optionsPanel.addComponent(activeLinksBox, true);

        // The button and label read as one sentence: "Reset questions that have remembered my
        // preference".
        GPanel resetQuestionsPanel = new GPanel(new BorderLayout(5, 5));
        {

            GButton resetButton = new GButton(new AbstractAction("Reset questions") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Acts at once when clicked and is not deferred to applyChanges(), so Cancel
                    // does not undo it.
                    Dialogs.resetAllDialogPreferences();
                    Dialogs.showMessageDialog("All questions have been reset.", "Message", optionsPanel, Dialogs.DialogIcon.INFORMATION);
                }
            });
            resetButton.setToolTipText("<html>When " + ApplicationInfo.getProductName() + " displays dialogs " +
                    "there is sometimes a checkbox to remember your answer to the question.<br>This button resets this so " +
                    "that you will be asked again next time.</html>");

            JLabel label = new JLabel("that have remembered my preference");

            resetQuestionsPanel.add(resetButton, BorderLayout.WEST);
            resetQuestionsPanel.add(label, BorderLayout.CENTER);
        }
        optionsPanel.addComponent(resetQuestionsPanel, true);
    }

    private void addStatisticsSection() {
        optionsPanel.addDividerWithLabel("Statistics");
        // Fixes the spinner's width at 90 pixels and keeps its natural height, so it stays narrow
        // inside the horizontal BoxLayout row.
        maxResiduesSpinner.setValue(GuiUtils.getStatisticsMaximumResidues());
        maxResiduesSpinner.setPreferredSize(new Dimension(90, maxResiduesSpinner.getPreferredSize().height));
        GPanel statsPanel = new GPanel();
        {
            statsPanel.setLayout(new BoxLayout(statsPanel, BoxLayout.X_AXIS));
            statsPanel.add(new GLabel("Calculate document table statistics for sequences/alignments up to "));
            statsPanel.add(maxResiduesSpinner);
            statsPanel.add(new GLabel(" bp / aa"));

            JPanel helpButtonHolder = new JPanel();
            helpButtonHolder.add(GuiUtilities.createHelpButton("Statistics", getStatisticsHelpText()));

            statsPanel.add(helpButtonHolder);
        }
        optionsPanel.addComponent(statsPanel, false);

        // Starts recalculateStatistics(), which saves the spinner's threshold immediately, before
        // any Apply.
        GButton ensureStatsButton = new GButton(new AbstractAction("Recalculate statistics now...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                recalculateStatistics();
            }
        });
        optionsPanel.addComponent(ensureStatsButton, false);
    }

    /**
     * Help text for the Statistics help button; it explains that the threshold counts residues
     * plus gaps over all sequences in a document.
     */
    private String getStatisticsHelpText() {
        return "<html>Statistics (e.g. molecular weight) are automatically calculated when a sequence or alignment under the " +
                "threshold is created or edited.<br><br>Statistics on documents from Geneious Prime 2020 and earlier are not automatically calculated until the " +
                "document is modified, even if copied or imported from Geneious format. " +
                "Use <i>Recalculate Statistics Now</i> on these after importing or copying, or after increasing the threshold.<br><br>The threshold applies to " +
                "the total number of residues and gaps over all sequences in a document and this threshold exists for performance reasons.</html>";
    }

    /**
     * Saves the threshold, picks a folder, asks for confirmation, then runs a statistics job over
     * that folder and its subfolders and reports the result on the Swing thread.
     */
    private void recalculateStatistics() {

        // The threshold is saved first so that the confirmation message, which reads it back from
        // GuiUtils, shows the spinner's current value.
        ViewPreferences.setMaxResidues(((Integer)maxResiduesSpinner.getValue()));

        GeneiousService service = ServiceUtilities.getSelectedService();
        WritableDatabaseService folderService;
        // Uses the selected service when it is writable; otherwise falls back to the first local
        // database service.
        if (service instanceof WritableDatabaseService) {
            folderService = (WritableDatabaseService)service;
        } else {
            folderService = (WritableDatabaseService)PrivateApiUtilities.getLocalDatabaseServices().get(0);
        }

        String message = "<html>Do you want to calculate statistics on all existing documents in folder <b>" + folderService.getFolderName()
                + "</b> (and all sub-folders) that do not exceed the threshold of " + StringUtilities.commaFormat(GuiUtils.getStatisticsMaximumResidues()) + " bp / aa?</html>";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Calculate Statistics?");
        Object whatToDo = Dialogs.showDialog(options, message);
        // Any answer other than Yes, including closing the dialog, cancels without starting the
        // job.
        if (Dialogs.YES != whatToDo) {
            return;
        }

        // Final holders let the anonymous classes below update the shared state: the first
        // exception, the failed document names and the success count.
        final AtomicReference<DocumentOperationException> exception = new AtomicReference<>();
        final List<String> namesOfFailedDocuments = new ArrayList<>();
        final AtomicInteger numOperationsPerformed = new AtomicInteger();
        Consumer<AnnotatedDocumentImplementation> operation = new Consumer<AnnotatedDocumentImplementation>() {
            @Override
            public void accept(AnnotatedDocumentImplementation adi) {
                // Read-only documents, documents in a format extended by a later version and
                // ineligible documents are skipped without counting as success or failure.
                if (adi.isReadOnly() || adi.isFormatExtendedInFutureVersion() || !StatisticsEligibility.isEligible(adi)) {
                    return;
                }
                try {
                    adi.calculateStatistics();
                    numOperationsPerformed.incrementAndGet();
                } catch (DocumentOperationException e) {
                    // compareAndSet keeps only the first exception, which later becomes the cause
                    // of the reported error; the name of every failed document is still recorded.
                    exception.compareAndSet(null, e);
                    namesOfFailedDocuments.add(adi.getName());
                }
            }
        };

        Consumer<ProgressListener> onFinished = new Consumer<ProgressListener>() {
            @Override
            public void accept(ProgressListener progressListener) {
                // The report is posted with invokeLater so that the dialogs open on the Swing
                // event thread.
                ThreadUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if(namesOfFailedDocuments.isEmpty()) {
                            Dialogs.showMessageDialog("Finished calculating statistics on " + StringUtilities.commaFormat(numOperationsPerformed.get()) + " document(s).");
                        } else {
                            int numFailures = namesOfFailedDocuments.size();
                            String documentNames;
                            // Lists at most 50 names. For example, 120 failures give "Failed to
                            // calculate statistics on 120 document(s)." followed by the first 50
                            // names and "...".
                            if(namesOfFailedDocuments.size() > 50) {
                                documentNames = StringUtilities.humanJoin(namesOfFailedDocuments.subList(0, 50)) + "...";
                            } else {
                                documentNames = StringUtilities.humanJoin(namesOfFailedDocuments);
                            }
                            String errorMessage ="Failed to calculate statistics on " + StringUtilities.commaFormat(numFailures) + " document(s).";
                            errorMessage += " Names: " + documentNames;
                            ErrorUtilities.handleError(new DocumentOperationException(errorMessage, exception.get()));
                        }
                    }
                });
            }
        };
        // The job runs the operation over the one chosen folder service, then calls onFinished.
        DocumentJobRunner.runOnDocuments("Calculate statistics",
                "Calculating statistics",
                operation,
                Collections.singletonList(folderService),
                onFinished);
    }

    private void addViewerSection() {
        optionsPanel.addDividerWithLabel("Viewers");

        dotplotBox.setSelected(GuiUtils.isShowDotplotSelf());
        optionsPanel.addComponent(dotplotBox, false);

        dnaFoldBox.setSelected(GuiUtils.isShowDnaFoldOnAll());
        optionsPanel.addComponent(dnaFoldBox, false);

        // Replaces the spinner's starting value with the stored threshold and fixes its width at
        // 100 pixels.
        lengthsSpinner.setValue(GuiUtils.getLengthsGraphThreshold());
        lengthsSpinner.setPreferredSize(new Dimension(100, lengthsSpinner.getPreferredSize().height));
        Box lengthsBox = Box.createHorizontalBox();
        lengthsBox.add(new GLabel("Show lengths graph when viewing "));
        lengthsBox.add(lengthsSpinner);
        lengthsBox.add(new GLabel(" or more sequences"));
        optionsPanel.addComponent(lengthsBox, false);

        optionsPanel.addGap();

        GLabel rememberSettings = new GLabel("How to remember settings:");
        // Disabled so that the label is drawn greyed, as a heading for the radio buttons below it.
        rememberSettings.setEnabled(false);
        optionsPanel.addComponent(rememberSettings, false);
        // Exactly one radio button is selected, based on the stored flag; the ButtonGroup clears
        // the other.
        if(GuiUtils.isUsePerDocumentViewPrefs()) {
            perDocumentRadio.setSelected(true);
        } else {
            sharedSettingsRadio.setSelected(true);
        }

        optionsPanel.addComponent(perDocumentRadio, false);
        optionsPanel.addComponent(sharedSettingsRadio, false);        
    }

    /**
     * Set by every applyChanges() call and read by isRestartRequired(); false until the first
     * apply.
     */
    private boolean restartRequired = false;

    @Override
    public boolean applyChanges() {
        ViewPreferences.setSmallRows2(smallRowsBox.isSelected());
        ViewPreferences.setDestinationPolicy((GeneratedDocumentsDestinationPolicy) destinationBox.getSelectedItem());
        ViewPreferences.setSelectGeneratedDocs(selectGeneratedBox.isSelected());
        ViewPreferences.setStoreDocumentHistory(storeHistoryBox.isSelected());
        ViewPreferences.setShouldTryCreateActiveLinks(activeLinksBox.isSelected());
        ViewPreferences.setShowMemoryMonitor(memoryMonitorBox.isSelected());
        ReferenceFeaturesPrefs.setShowReferenceFeaturesFolder(referenceFeaturesBox.isSelected());
        ViewPreferences.refreshServicePanel();
        ViewPreferences.setShowBreadcrumbsFolderPath(breadcrumbsBox.isSelected());


        // Both values are read before saveWindowsShortcutsPref() and saveThemePreference()
        // overwrite them. On other platforms both sides are false, so this setting never requires
        // a restart there.
        boolean didWindowsIconSettingChanged =
                (SystemUtilities.isWindows() && ViewPreferences.getShowWindowsShortcutIcons()) != (SystemUtilities.isWindows() && windowsShortcutsBox.isSelected());
        // Captures the old theme before saveThemePreference() replaces it; without this the
        // comparison below would always find no change.
        GeneiousTheme theme = ThemeManager.getTheme();
        saveThemePreference();
        saveWindowsShortcutsPref();
        if(didWindowsIconSettingChanged || theme != themeBox.getSelectedItem()) {
            restartRequired = true;
        } else {
            restartRequired = false;
        }


        ViewPreferences.setPerDocumentViewPrefs(perDocumentRadio.isSelected());
        ViewPreferences.setShowDotplotSelf(dotplotBox.isSelected());
        ViewPreferences.setShowDnaFoldOnAll(dnaFoldBox.isSelected());
        ViewPreferences.setLengthsGraphThreshold((Integer)lengthsSpinner.getValue());
        ViewPreferences.setMaxResidues((Integer)maxResiduesSpinner.getValue());

        // Toolbar options are set directly on the toolbar object registered through
        // ViewPreferences.setActionToolbar rather than stored by ViewPreferences.
        GeneiousActionToolbar actionToolbar = ViewPreferences.getActionToolbar();
        actionToolbar.setShowLabels(showLabelsBox.isSelected());
        actionToolbar.setLargeIcons(largeIconsBox.isSelected());

        return true;
    }

    /**
     * Writes only on Windows, where the checkbox is visible; elsewhere the stored value is left
     * unchanged.
     */
    private void saveWindowsShortcutsPref() {
        if (SystemUtilities.isWindows()) {
            ViewPreferences.setShowWindowsShortcutIcons(windowsShortcutsBox.isSelected());
        }
    }


    /**
     * Changes the theme only when the selection differs from the current theme, then writes
     * "setThemePreference.theme=" followed by the enum constant's name to the log and the usage
     * events.
     */
    private void saveThemePreference() {
        GeneiousTheme currentTheme = ThemeManager.getTheme();
        GeneiousTheme selectedTheme = (GeneiousTheme) themeBox.getSelectedItem();
        if(selectedTheme != currentTheme) {
            ThemeManager.setTheme(selectedTheme);
            String messageKey = "setThemePreference.theme";
            String message = messageKey + '=' + selectedTheme.name();
            Logs.info(message);
            UsageTrackingConstants.logEvent(message);
        }
    }

    @Override
    public boolean isRestartRequired() {
        return restartRequired;
    }
}
