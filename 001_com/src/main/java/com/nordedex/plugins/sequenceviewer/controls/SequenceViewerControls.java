/*
 * Builds the sequence viewer's side panel: one ExpandableOptions stack of collapsible sections,
 * with zoom buttons as its top panel and the color, alignment, graph, consensus, annotation,
 * display, translation and statistics sections added below. The constructor creates each section
 * in a fixed order around the shared SequenceViewerModel and registers itself as manager.controls
 * at the end. User actions write into the model (alignment choice, zoom level, color scheme).
 * Public methods such as updateAlignmentComboBox, referenceSequenceChanged,
 * repopulateAnnotationOptions and setSelectedColorScheme let other code push model state back into
 * the widgets, and a guard flag keeps those pushes from being read as user choices.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.ViewSettings;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.actions.ZoomShortcuts;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeManager;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeRenderer;
import com.nordedex.plugins.sequenceviewer.colors.ColorScheme;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemePrototypeValue;
import com.nordedex.utilities.CallSoon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

/**
 * The controls panel of the sequence viewer.
 */
public final class SequenceViewerControls extends JPanel {
    SequenceViewerModel manager;
    /**
     * Taken from manager.settings; supplies the saved expanded state of the sections and the saved
     * alignment index, and applyChanges is called on it in preferenceChanged.
     */
    private ViewSettings preferences;


    /**
     * Only assigned when the model lists two or more alignments; each value is named by the
     * alignment's position as a decimal string.
     */
    private Options.ComboBoxOption<Options.OptionValue> alignmentsComboBoxOption;


    private ExpandableOptions expandableOptions;

    public AnnotationControls annotationControls;
    public GraphOptionsPanel graphControls;
    public ComplementAndTranslationControls complementAndTranslationControls;

    public ConsensusAndHighlightingControls consensusAndHighlightingControls;
    public QueryCentricControls queryCentricControls;
    public DisplayOptionsPanel generalControls;
    /**
     * Assigned in getColorSchemeOptions and used by setSelectedColorScheme.
     */
    private GComboBox colorSchemeComboBox;


    /**
     * Creates the main controls panel for the given sequence viewer
     *
     * @param manager    The manager to pass down
     */
    public SequenceViewerControls(SequenceViewerModel manager) {
        super(new BorderLayout());
        this.manager = manager;
        annotationControls = new AnnotationControls(manager);

        preferences = manager.settings;
        // Sections open or closed as recorded in the saved expanded state.
        this.expandableOptions = new ExpandableOptions(preferences.getExpandedState());

        queryCentricControls = new QueryCentricControls(manager);
        // The color section is built first, and its change listener runs immediately, before
        // complementAndTranslationControls is assigned; that is why the listener checks that field
        // for null.
        expandableOptions.addOption(getColorSchemeOptions(manager.colorScheme));

        createAlignmentOptions(expandableOptions);

        expandableOptions.setTopPanel(getZoomButtons());

        graphControls = new GraphOptionsPanel(manager, expandableOptions);

        consensusAndHighlightingControls = new ConsensusAndHighlightingControls(manager, this, preferences, expandableOptions);

        annotationControls.addToOptions(expandableOptions);

        generalControls = new DisplayOptionsPanel(manager, this, expandableOptions);

        complementAndTranslationControls = new ComplementAndTranslationControls(manager, this, expandableOptions);

        statisticsControls = new SequenceStatisticsPanel(manager, expandableOptions);
        setOpaque(true);

        add(expandableOptions, BorderLayout.CENTER);
        add(Box.createVerticalGlue(), BorderLayout.SOUTH);

        // Done last, so the model only gets a reference to controls whose sections all exist.
        manager.controls = this;
    }

    /**
     * Adds an alignment chooser section only when there are at least two alignments to switch
     * between; otherwise nothing is added and alignmentsComboBoxOption stays null.
     */
    private void createAlignmentOptions(final ExpandableOptions options) {
        Options alignmentOptions = new Options(this.getClass(), "alignmentOptions");
        ArrayList values = new ArrayList();
        int index = 0;
        List alignments = this.manager.getAlignmentList();
        if (alignments != null && alignments.size() >= 2) {
            for (final SequenceAlignmentDocument document : (List<SequenceAlignmentDocument>) alignments) {
                // Length is rounded to the nearest kbp: 1499 gives (1499+500)/1000 = 1, while 1500
                // gives 2.
                int sizeInKbp = (document.getSequence(0).getSequenceLength() + 500) / 1000;
                // The value name is the running index, which the change listener parses back with
                // Integer.parseInt to select the alignment.
                values.add(new Options.OptionValue("" + index++, document.getName() + " (" + StringUtilities.commaFormat(sizeInKbp) + " kbp)"));
            }

            // The saved index is clamped to the last alignment, e.g. a saved 5 with three
            // alignments becomes 2.
            index = this.preferences.selectedAlignmentIndex;
            if (index >= alignments.size()) {
                index = alignments.size() - 1;
            }

            this.alignmentsComboBoxOption = alignmentOptions.addComboBoxOption("alignments", "Alignment:", values, (Options.OptionValue) values.get(index));
            this.alignmentsComboBoxOption.restoreDefault();
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    // Skips changes made by updateAlignmentComboBox so that syncing the display
                    // does not re-select the alignment.
                    if (!SequenceViewerControls.this.updatingComboBox) {
                        int alignmentIndex = Integer.parseInt(((Options.OptionValue) SequenceViewerControls.this.alignmentsComboBoxOption.getValue()).getName());
                        // When the model refuses the selection, the combo box is reset to the
                        // model's current index so it never shows an alignment that is not
                        // displayed.
                        if (!SequenceViewerControls.this.manager.selectAlignment(alignmentIndex)) {
                            SequenceViewerControls.this.updateAlignmentComboBox();
                        }
                    }

                }
            };
            this.alignmentsComboBoxOption.addChangeListener(listener);
            options.addOption(alignmentOptions.getPanel());
        }

    }

    private boolean updatingComboBox = false;

    /**
     * Sets the combo box to the model's current alignment with updatingComboBox raised, so the
     * change listener ignores this update.
     */
    public void updateAlignmentComboBox() {
        updatingComboBox = true;
        alignmentsComboBoxOption.setValueFromString("" + manager.getCurrentAlignmentIndex());
        updatingComboBox = false;
    }

    /**
     * Builds the zoom panel; every zoom change refreshes the view, moves keyboard focus back to
     * the canvas and passes the new zoom level to the scroll controller, which is also given the
     * panel itself.
     */
    private JPanel getZoomButtons() {
        final ZoomPanel zoomPanel = new ZoomPanel(true, true, true, 5);
        zoomPanel.addZoomToSelectionActionListener(manager.actionHandler.zoomToSelectionAction);
        zoomPanel.addKeyStrokesToTooltips(
                ZoomShortcuts.zoomIn.getShortcut(),
                ZoomShortcuts.zoomOut.getShortcut(),
                ZoomShortcuts.zoomToFit.getShortcut(),
                ZoomShortcuts.zoomToSelection.getShortcut(),
                ZoomShortcuts.zoomToSequence.getShortcut()
        );
        zoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                manager.refreshHelper.refresh();
                manager.canvas.requestFocusInWindow();
                manager.scrollController.setZoomLevel(zoomPanel.getZoomLevel());
            }
        });
        manager.scrollController.addZoomPanel(zoomPanel);
        return zoomPanel;
    }

    /**
     * Called when the reference sequence changes; refreshes the two sections whose values depend
     * on it.
     */
    public void referenceSequenceChanged() {
        // Something changed... We should recalculate values fetched from selected sequence...
        queryCentricControls.refresh();
        consensusAndHighlightingControls.refresh();
    }

    /**
     * Link-style label: press, click and release reach the wrapped listener only while enabled,
     * whereas enter and exit are always forwarded and switch the root pane cursor between hand and
     * default.
     */
    public static class AdvancedLabel extends JLabel {
        public AdvancedLabel(String text, final MouseListener listener) {
            // JLabel's constructor goes through setText, so the overridden setText below
            // underlines the initial text too.
            super(text);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    if (isEnabled()) {
                        listener.mouseClicked(e);
                    }
                }

                public void mousePressed(MouseEvent e) {
                    if (isEnabled()) {
                        listener.mousePressed(e);
                    }
                }

                public void mouseReleased(MouseEvent e) {
                    if (isEnabled()) {
                        listener.mouseReleased(e);
                    }
                }

                public void mouseEntered(MouseEvent e) {
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    listener.mouseEntered(e);
                }

                public void mouseExited(MouseEvent e) {
                    getRootPane().setCursor(Cursor.getDefaultCursor());
                    listener.mouseExited(e);
                }
            });
        }

        public AdvancedLabel(MouseListener listener) {
            this("Advanced", listener);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The color is picked at paint time so it follows the enabled state without a separate
            // listener: blue when enabled, gray when disabled.
            setForeground(isEnabled() ? Color.BLUE : Color.GRAY);
            super.paintComponent(g);
        }

        @Override
        public void setText(String text) {
            super.setText("<html><body><u>" + text + "</u></body></html>");
        }
    }

    /**
     * Deferred through CallSoon rather than rebuilding on the caller's stack.
     */
    public void repopulateAnnotationOptions() {
        CallSoon.add(repopulateAnnotationOptionsNow);
    }

    private Runnable repopulateAnnotationOptionsNow = new Runnable() {
        public void run() {
            // Only re-lays out the panel when the annotation section reports that it actually
            // rebuilt.
            if (annotationControls.rebuildIfChanged()) {
                validate();
            }
        }
    };

    /**
     * True while the color options dialog is open; it is set just before the dialog is shown and
     * cleared by the Close action, so a second click on Options cannot open another dialog.
     */
    final AtomicBoolean showingColorOptions = new AtomicBoolean(false);

    /**
     * Builds one grid row: the "Colors:" label, the scheme combo box, an Options link and an
     * activity icon that ends the row.
     */
    private JPanel getColorSchemeOptions(ColorSchemeManager colorSchemeManager) {
        colorSchemeComboBox = createColorCombo(colorSchemeManager);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // this initialises all weights to zero, so new GridBagConstraints always ok
        gridBagConstraints.insets = new Insets(1, 1, 1, 1);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = 1;

        GLabel label = new GLabel("Colors:", true);
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        // The label gets weight 0.1 and the combo box weight 1, so the combo box takes most of the
        // extra width, while the link and icon get 0.
        gridBagConstraints.weightx = 0.1;

        JPanel panelToAddTo = new JPanel();
        panelToAddTo.setLayout(new GridBagLayout());
        panelToAddTo.add(label, gridBagConstraints);
        gridBagConstraints.weightx = 1;
        if (!SystemUtilities.isMac()) {
            gridBagConstraints.insets = new Insets(2, 5, 2, 2);
        }
        panelToAddTo.add(colorSchemeComboBox, gridBagConstraints);
        // Closing saves the scheme options as preferences and clears showingColorOptions;
        // returning true lets the dialog close.
        final Dialogs.DialogAction close = new Dialogs.DialogAction("Close") {
            public boolean performed(GDialog owner) {
                manager.colorScheme.getOptions().savePreferences();
                showingColorOptions.set(false);
                return true;  
            }
        };
        final AdvancedLabel label1 = new AdvancedLabel("Options", new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A scheme that offers a refresh task has the link run that task instead of
                // opening the options dialog.
                Runnable refreshTask = manager.colorScheme.getRefreshTask();
                if (refreshTask != null) {
                    refreshTask.run();
                    return;
                }

                if (showingColorOptions.get()) return;

                final Options options = manager.colorScheme.getOptions();

                manager.colorScheme.getCurrentScheme().refreshOptions();

                final RestoreDefaultsAction restoreAction = new RestoreDefaultsAction(
                        this, "Restore Defaults",
                        options
                );
                // Keeps Restore Defaults enabled only while canRestoreDefaults is true, checked
                // when the dialog opens and after each option change.
                options.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        restoreAction.setEnabled(options.canRestoreDefaults());
                    }
                });
                restoreAction.setEnabled(options.canRestoreDefaults());
    
                final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{close, restoreAction},
                        manager.colorScheme.getSchemeName() + " Color Options", manager.canvas, Dialogs.DialogIcon.NO_ICON);
                // Using Close as the cancel button means dismissing the dialog still saves the
                // options and clears the open flag.
                dialogOptions.setCancelButton(close);
                dialogOptions.setModal(true);
                showingColorOptions.set(true);
                String description = manager.colorScheme.getCurrentDescription();
                // With a description, the dialog gets 50 extra pixels of maximum height and a Show
                // Help / Hide Help toggle that reveals the text.
                if (description != null) {
                    dialogOptions.setMaxHeight(dialogOptions.getMaxDimensions().height + 50);
                    dialogOptions.setMoreOptionsButtonText("Show Help", "Hide Help");
                    Dialogs.showMoreOptionsDialog(dialogOptions, options.getPanel(), Dialogs.createTextComponentForDialog(description, true, dialogOptions));
                } else {
                    Dialogs.showDialog(dialogOptions, options.getPanel());    
                }
            }
        });
        gridBagConstraints.weightx = 0;
        panelToAddTo.add(label1, gridBagConstraints);

        final JComponent activityIcon = AnimatedIcon.getActivityIcon().createComponent();
        activityIcon.setToolTipText("Calculating colors...");
        final Runnable showIconTask = new Runnable() {
            public void run() {
                activityIcon.setVisible(true);
            }
        };

        // While colors are calculating, the spinner is only shown after a 100 ms delay, and the
        // delayed task is cancelled once calculation ends, so short calculations never show it.
        // The Options link is shown only when the scheme has options or a refresh task.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                if (manager.colorScheme.isCalculating()) {
                    CallSoon.add(showIconTask, 100L, false);

                } else {
                    CallSoon.cancel(showIconTask);
                    activityIcon.setVisible(false);
                }
                label1.setVisible(manager.colorScheme.getOptions() != null || manager.colorScheme.getRefreshTask() != null);
                if (complementAndTranslationControls != null) complementAndTranslationControls.refresh();
            }
        };
        manager.colorScheme.addChangeListener(listener);
        // Run once directly so the icon and link start in the right state before any change event.
        listener.objectChanged();

        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        // REMAINDER makes the activity icon the last cell in the row.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panelToAddTo.add(activityIcon, gridBagConstraints);

        manager.updateColorState();
        return panelToAddTo;
    }

    /**
     * Fills the combo box with every scheme and selects the current one before adding the item
     * listener, so the initial selection does not re-apply the scheme.
     */
    GComboBox createColorCombo(final ColorSchemeManager colorSchemeManager) {
        final GComboBox comboBox = new GComboBox(true);
        comboBox.setPrototypeDisplayValue(new ColorSchemePrototypeValue());
        comboBox.setName("colorCombo");
        ColorSchemeRenderer.setRendererForCombo(comboBox, colorSchemeManager.isProtein());

        ColorScheme[] schemes = colorSchemeManager.getSchemes();
        for (ColorScheme scheme : schemes) {
            comboBox.addItem(scheme);
        }
        comboBox.setSelectedItem(colorSchemeManager.getCurrentScheme());
        comboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                ColorScheme scheme = (ColorScheme) comboBox.getSelectedItem();
                // A disabled scheme is ignored: nothing is applied, although the combo box still
                // shows it as selected.
                if (!scheme.isEnabled()) return;
                // Annotation-based schemes reset the model's annotation set before the scheme is
                // switched.
                if (scheme.isAnnotationBased()) {
                    manager.annotationSet.reset();
                }
                colorSchemeManager.setScheme(scheme, true);
                manager.refreshView();
                manager.updateColorState();
            }
        });
        return comboBox;
    }

    /**
     * Applies pending preference changes and then redraws the view.
     */
    void preferenceChanged() {
        preferences.applyChanges();
        manager.refreshView();
    }

    public void setEntireControlsPanelOpen(boolean open) {
        expandableOptions.setEntirePanelOpen(open);
    }

    /**
     * JComboBox fires item events on programmatic selection changes, so this runs the item
     * listener and applies the scheme when it differs from the current one.
     */
    public void setSelectedColorScheme(ColorScheme scheme) {
        colorSchemeComboBox.setSelectedItem(scheme);
    }

    public static void setBorderOutsideRoundedBoxes(JComponent c) {
        // Fixed empty margins of 0 top, 4 left, 4 bottom and 3 right around the given component.
        c.setBorder(new EmptyBorder(0, 4, 4, 3));
        
    }

    /**
     * Assigned in the constructor as the last section added to the options stack.
     */
    public SequenceStatisticsPanel statisticsControls;
    
}
