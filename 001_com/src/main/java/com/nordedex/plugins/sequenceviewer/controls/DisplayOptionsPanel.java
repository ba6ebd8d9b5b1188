/*
 * Builds the viewer's "Layout & Properties" options section from four collapsible boxes: Layout,
 * Properties, Annotations and Font Sizes. Construction does all the building once and reads model
 * state (contig graph, sequence set mode, alignment count, filter, nucleotide) to decide which
 * controls exist and what their labels say. Each settings control writes its value into the shared
 * ViewSettings object and then calls controls.preferenceChanged() so the viewer updates. Controls
 * that are not built for the current document leave their fields null, so later refreshes check
 * for null. The public update methods let other code push settings changed elsewhere back into the
 * controls.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GCheckBox;
import com.nordedex.components.GIconButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.EditController;
import com.nordedex.plugins.sequenceviewer.FieldRegistry;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.ViewSettings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.virion.jam.util.SimpleListener;

public class DisplayOptionsPanel {

    private SequenceViewerModel model;
    private SequenceViewerControls controls;
    /**
     * Holds the same object as model.settings, not a copy, so listeners that change it change the
     * model's settings directly.
     */
    private ViewSettings preferences;
    private ExpandableOptions expandableOptions;
    /**
     * Stays null in sequence set mode, because addLinearViewCheckBox returns early there.
     */
    private JCheckBox linearViewCheckBox;
    private GCheckBox showNamesCheckBox;
    private GCheckBox showCheckBox;
    private JComboBox displayModeComboBox;
    /**
     * Stays null unless the model's sequence filter is enabled when the panel is built.
     */
    private JCheckBox showTreeCheckBox = null;
    @SuppressWarnings({"FieldCanBeLocal", "MismatchedReadAndWriteOfArray", "UnusedDeclaration"})
    private JCheckBox secondaryCheckBox = null;
    private GCheckBox originalNumbersCheckBox;
    private GCheckBox wrapCheckBox;
    /**
     * Is non-null only for documents with a sequence graph; the wrap listener and
     * addVerticalCompressCheckBox both depend on this.
     */
    private JCheckBox compressCheckBox;
    /**
     * Kept as a field so refreshEnabledStates can push the stored zoomed-out height back into the
     * spinner after other settings change it.
     */
    private Options.IntegerOption residueHeightOption;
    /**
     * Builds the Annotations box and is refreshed from refreshEnabledStates.
     */
    private final AnnotationControls annotationPanelBuilder;

    public DisplayOptionsPanel(SequenceViewerModel model, SequenceViewerControls controls, ExpandableOptions expandableOptions) {
        this.model = model;
        this.controls = controls;
        this.expandableOptions = expandableOptions;
        // preferences and annotationPanelBuilder must both be set before buildOptionsPanel runs,
        // because every builder method reads settings and the Annotations box calls
        // annotationPanelBuilder.build().
        this.preferences = this.model.settings;
        annotationPanelBuilder = new AnnotationControls(model);
        buildOptionsPanel();
    }

    private void buildOptionsPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());

        SequenceViewerControls.setBorderOutsideRoundedBoxes(mainPanel);

        // One shared set of constraints places every box: REMAINDER ends each row so the boxes
        // stack vertically, HORIZONTAL fill with weightx 1 stretches them to the panel width, and
        // weighty 0 gives them no extra height.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.WEST;

        List<RoundedBorderPanelWithDisclosureButton> controlPanels = new ArrayList<RoundedBorderPanelWithDisclosureButton>();
        controlPanels.add(new RoundedBorderPanelWithDisclosureButton(new JLabel("Layout"), createLayoutPanel(), "SequenceViewerGeneralLayout", true));
        controlPanels.add(new RoundedBorderPanelWithDisclosureButton(new JLabel("Properties"), createPropertiesPanel(), "SequenceViewerGeneralProperties", true));
        controlPanels.add(new RoundedBorderPanelWithDisclosureButton(new JLabel("Annotations"), annotationPanelBuilder.build(), "SequenceViewerGeneralAnnotations", false));
        controlPanels.add(new RoundedBorderPanelWithDisclosureButton(new ProOnlyComponents.Label("Font Sizes"), createFontSizePanel(), "SequenceViewerGeneralFontSizes", false));
        for (RoundedBorderPanelWithDisclosureButton controlPanel : controlPanels) {
            mainPanel.add(controlPanel, constraints);
        }
        // Registers the stacked boxes as one expandable section under the key "layout_options".
        expandableOptions.addOption("layout_options", "Layout  &  Properties", mainPanel, null, false);

        // Open states are set only after all boxes are added and the section is registered with
        // expandableOptions.
        for (RoundedBorderPanelWithDisclosureButton controlPanel : controlPanels) {
            controlPanel.initializeOpenState();
        }
    }

    private JPanel createPropertiesPanel() {
        final VerticalLayoutPanel propertiesPanel = new VerticalLayoutPanel();

        // The order of these calls is the top-to-bottom order of the Properties box.
        addSequenceNameControls(propertiesPanel);
        addResidueNumbersOption(propertiesPanel);
        addOriginalNumbersCheckBox(propertiesPanel);
        addSequenceNumbersOption(propertiesPanel);

        addBlackBoxOptions(propertiesPanel);
        return propertiesPanel;
    }

    private JPanel createLayoutPanel() {
        final VerticalLayoutPanel layoutOptionsPanel = new VerticalLayoutPanel();
        addWrapCheckBox(layoutOptionsPanel);
        addShowTreeCheckBox(layoutOptionsPanel);
        addVerticalCompressCheckBox(layoutOptionsPanel);
        addLinearViewCheckBox(layoutOptionsPanel);
        // The query-centric controls are inserted by another object, between the linear view box
        // and the spaces row.
        controls.queryCentricControls.addControls(layoutOptionsPanel);
        addShowSpacesOptions(layoutOptionsPanel);
        addHideResiduesCheckBox(layoutOptionsPanel);
        return layoutOptionsPanel;
    }

    private void addHideResiduesCheckBox(final VerticalLayoutPanel propertiesPanel) {
        boolean isNucleotide = model.isNucleotide();
        // Nucleotide documents get a label that names bases as well as residues.
        String label = isNucleotide ? "Hide bases and residues" : "Hide residues";
        JCheckBox hideResiduesCheckBox = new ProOnlyComponents.CheckBox(label, ProOnlyComponents.CheckBox.ProOnlySuffix.PRO);
        hideResiduesCheckBox.setSelected(!preferences.hideResidues);
        hideResiduesCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                preferences.hideResidues = !hideResiduesCheckBox.isSelected();
                controls.preferenceChanged();
            }
        });
        propertiesPanel.addComponent(hideResiduesCheckBox);
    }

    private void addWrapCheckBox(VerticalLayoutPanel layoutOptionsPanel) {
        // The label suffix is chosen in priority order: contig graph, then sequence set mode, then
        // alignment count. For example, three alignments without a graph or set mode give "Wrap
        // sequences", and one gives "Wrap sequence".
        String addition;
        if (model.hasSequenceGraph()) {
            addition = "contig";
        } else if (model.isSequenceSetMode()) {
            addition = "alignment";
        } else {
            int alignmentCount = model.getAlignmentCount();
            addition = alignmentCount > 1 ? "sequences" : "sequence";
        }
        wrapCheckBox = new GCheckBox("Wrap " + addition);
        wrapCheckBox.setSelected(preferences.isWrapEnabled());
        layoutOptionsPanel.addComponent(wrapCheckBox);
        wrapCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                preferences.setWrap(wrapCheckBox.isSelected());
                controls.preferenceChanged();
                // Wrapping can change whether vertical compression is possible, so the compress
                // box is re-enabled from the viewport. It is null unless the document has a
                // sequence graph.
                if(compressCheckBox != null){
                    compressCheckBox.setEnabled(model.viewport.isCompressionAvailable());
                }
            }
        });
        // Disabled when the layout is locked or the view is compact; refreshEnabledStates
        // reapplies this rule later.
        wrapCheckBox.setEnabled(!preferences.lockedLayout && !preferences.isCompact());
    }

    private void addVerticalCompressCheckBox(VerticalLayoutPanel propertiesPanel) {
        // The compress option exists only for contigs; otherwise the field is cleared to null so
        // the wrap listener skips it.
        if (model.hasSequenceGraph()) {
            compressCheckBox = new ProOnlyComponents.CheckBox("Vertically compress contig", ProOnlyComponents.CheckBox.ProOnlySuffix.PRO);
            compressCheckBox.setToolTipText("Vertically compresses the contig so that multiple reads can appear in the same horizontal row.");
            // Availability comes from the viewport and is kept in step by the wrap check box
            // listener.
            compressCheckBox.setEnabled(model.viewport.isCompressionAvailable());
            compressCheckBox.setSelected(preferences.isVerticalCompress());
            compressCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    preferences.setVerticalCompress(compressCheckBox.isSelected());
                    controls.preferenceChanged();
                }
            });
            propertiesPanel.addComponent(compressCheckBox);
        } else {
            compressCheckBox = null;
        }
    }

    private void addLinearViewCheckBox(VerticalLayoutPanel propertiesPanel) {
        // Sequence set mode gets no linear view option, which leaves linearViewCheckBox null.
        if (model.isSequenceSetMode()) {
            return;
        }
        linearViewCheckBox = new ProOnlyComponents.CheckBox("Linear view on circular sequences", ProOnlyComponents.CheckBox.ProOnlySuffix.PRO);
        linearViewCheckBox.setSelected(preferences.isLinearView());
        linearViewCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                preferences.setLinearView(linearViewCheckBox.isSelected());
                // Refreshes the other controls' enabled states and name values before the viewer
                // is told to update, because linear view can change which options apply.
                refreshEnabledStates();
                controls.preferenceChanged();
            }
        });
        propertiesPanel.addComponent(linearViewCheckBox);
        // Only enabled when preferences report a circular sequence that can be shown linearly.
        linearViewCheckBox.setEnabled(preferences.isCircularLinear());
    }


    private void addShowTreeCheckBox(VerticalLayoutPanel propertiesPanel) {
        // The tree option is built only when the sequence filter is enabled, so showTreeCheckBox
        // stays null otherwise.
        if (!model.sequenceFilter.isFilterEnabled()) {
            return;
        }
        showTreeCheckBox = new ProOnlyComponents.CheckBox("Show tree");
        showTreeCheckBox.setSelected(preferences.showTree);
        showTreeCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                preferences.showTree = showTreeCheckBox.isSelected();
                controls.preferenceChanged();
            }
        });
        showTreeCheckBox.setEnabled(!preferences.isCompact());
        propertiesPanel.addComponent(showTreeCheckBox);
    }

    private void addOriginalNumbersCheckBox(final VerticalLayoutPanel propertiesPanel) {
        originalNumbersCheckBox = new GCheckBox("Show original " + model.getResidueName() + " numbers");
        originalNumbersCheckBox.setToolTipText("Refers to original sequence from which sequences in this document were extracted or aligned.");
        originalNumbersCheckBox.setSelected(preferences.isOriginalNumbers());
        originalNumbersCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                preferences.setOriginalNumbers(originalNumbersCheckBox.isSelected());
                controls.preferenceChanged();
            }
        });

        propertiesPanel.addComponent(originalNumbersCheckBox);

        // Enabled in sequence set mode, or when the annotation set has at least one annotation.
        final SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                originalNumbersCheckBox.setEnabled(model.isSequenceSetMode() || model.annotationSet.hasAnnotations());
            }
        };
        // Runs once now to set the initial enabled state, then is registered so the state follows
        // later annotation changes.
        listener.objectChanged();
        model.annotationSet.addListener(listener);
    }

    private void addSequenceNameControls(VerticalLayoutPanel propertiesPanel) {
        // The combo box items are the name provider's field descriptors; the array is sized from a
        // second call to getFieldDescriptors().
        FieldRegistry.FieldDescriptor[] options = model.nameProvider.getFieldDescriptors().toArray(new FieldRegistry.FieldDescriptor[model.nameProvider.getFieldDescriptors().size()]);
        displayModeComboBox = new GComboBox(options);
        // Swing sizes the combo box as if it showed "Description" instead of measuring the widest
        // item.
        displayModeComboBox.setPrototypeDisplayValue("Description");
        displayModeComboBox.setSelectedItem(model.nameProvider.getSelectedDescriptor());
        displayModeComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Every item was built from FieldDescriptor objects, so the cast holds.
                final FieldRegistry.FieldDescriptor selected = (FieldRegistry.FieldDescriptor) displayModeComboBox.getSelectedItem();

                // Stores the chosen field id in the settings and also tells the name provider, so
                // the new field is both remembered and used for display.
                preferences.nameFieldId = selected.getFieldId();
                model.nameProvider.setSelectedDescriptor(selected);
                controls.preferenceChanged();
            }
        });
        showNamesCheckBox = new GCheckBox("Show names");
        showNamesCheckBox.setSelected(model.viewport.isShowNames());
        showNamesCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Clicks are ignored when the viewport cannot show names; the box is also disabled
                // in that state.
                if (!model.viewport.canShowNames()) {
                    return;
                }
                preferences.setNamesShown(showNamesCheckBox.isSelected());
                // Name values are recomputed before the redraw so the new visibility uses current
                // field values.
                model.nameProvider.updateFieldValues();
                controls.preferenceChanged();
            }
        });
        showNamesCheckBox.setEnabled(model.viewport.canShowNames());

        showCheckBox = new GCheckBox("Show");
        showCheckBox.setSelected(model.viewport.isShowing());
        showCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (!model.viewport.canShowNames()) {
                    return;
                }
                preferences.setShowSequenceNames(showCheckBox.isSelected());
                // The field chooser is only usable while the viewport reports names as showing.
                displayModeComboBox.setEnabled(model.viewport.isShowing());
                model.nameProvider.updateFieldValues();
                controls.preferenceChanged();
            }
        });
        displayModeComboBox.setEnabled(model.viewport.isShowing());

        showCheckBox.setEnabled(model.viewport.canShowNames());
        // "Show names" takes its own call; the Show box, field chooser and optional sort button
        // are passed together in one addComponents call.
        propertiesPanel.addComponents(showNamesCheckBox);
        GIconButton sortButton = createSortButton();
        // The sort button exists only when there is more than one alignment, and a blank label
        // separates it from the combo box.
        if(sortButton != null) {
            propertiesPanel.addComponents(showCheckBox, displayModeComboBox, new JLabel(" "), sortButton);
        }
        else {
            propertiesPanel.addComponents(showCheckBox, displayModeComboBox);
        }
    }

    private GIconButton createSortButton() {
        // With zero or one alignment there is nothing to sort, so no button is made.
        if(model.getAlignmentCount() <= 1) {
            return null;
        }

        final GIconButton button = new GIconButton(StandardIcons.sort.getIcons().getIcon16());
        button.setToolTipText("Sort sequences");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JPopupMenu popupMenu = new GPopupMenu();
                // The menu items are fetched from sortHelper on every click, so the menu reflects
                // the current sort options.
                List<JMenuItem> sortMenuItems = model.sortHelper.getSortMenuItems();
                for(JMenuItem item : sortMenuItems) {
                    popupMenu.add(item);
                }
                // The popup is shown on the canvas at the location EditController computes, not
                // beside the button.
                Point location = EditController.getMenuLocation((Component) model.canvas);
                popupMenu.show(model.canvas, location.x, location.y);
            }
        });
        return button;
    }

    private void configureIntegerOption(final Options.IntegerOption option) {
        // Fixes a 50 pixel preferred width while keeping the component's own height, so all font
        // size spinners line up.
        option.setFillHorizontalSpace(true);
        setPreferredWidth(option.getComponent(), 50);
    }

    private JPanel createFontSizePanel() {
        Options fontSizeOptions = createOptions();
        // Font size at 100% zoom is limited to the range 1 to 128.
        final Options.IntegerOption fontSize = fontSizeOptions.addIntegerOption("fontSize", model.getResiduesTitle() + " at 100% zoom: ", preferences.getFontSize(), 1, 128);
        fontSize.setDescription("The font size of " + model.getResiduesName() + " when at 100% zoom");
        configureIntegerOption(fontSize);
        fontSize.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                preferences.setFontSize(fontSize.getValue());
                controls.preferenceChanged();
            }
        });
        // The lower bound depends on document type: -1 for a contig graph, 3 in sequence set mode
        // and 1 otherwise, with 99 as the upper bound. For example, a sequence set accepts 3 to
        // 99.
        int minimumValue = model.hasSequenceGraph() ? -1 : model.isSequenceSetMode() ? 3 : 1;
        residueHeightOption = fontSizeOptions.addIntegerOption("residueHeightWhenZoomedOut", model.getResiduesTitle() + " zoomed out: ", preferences.getZoomedOutResidueHeight(), minimumValue, 99);
        configureIntegerOption(residueHeightOption);

        residueHeightOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                preferences.setZoomedOutResidueHeight(residueHeightOption.getValue());
                controls.preferenceChanged();
            }
        });

        // Annotation, name and number label font sizes share the range 8 to 128.
        final Options.IntegerOption annotationFontSize = fontSizeOptions.addIntegerOption("annotationFontSize", "Annotation labels: ", preferences.getAnnotationFontSize(), 8, 128);
        configureIntegerOption(annotationFontSize);

        annotationFontSize.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                preferences.setAnnotationFontSize(annotationFontSize.getValue());
                controls.preferenceChanged();
            }
        });

        final Options.IntegerOption nameFontSize = fontSizeOptions.addIntegerOption("sequenceNameFontSize", "Sequence names: ", preferences.getSequenceNameFontSize(), 8, 128);
        configureIntegerOption(nameFontSize);

        nameFontSize.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                preferences.setSequenceNameFontSize(nameFontSize.getValue());
                controls.preferenceChanged();
            }
        });

        final Options.IntegerOption positionLabelFontSize = fontSizeOptions.addIntegerOption("positionLabelFontSize", model.getResidueTitle() + " numbers: ", preferences.getPositionLabelFontSize(), 8, 128);
        configureIntegerOption(positionLabelFontSize);

        positionLabelFontSize.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                preferences.setPositionLabelFontSize(positionLabelFontSize.getValue());
                controls.preferenceChanged();
            }
        });
        // Marks the whole font size group as available only in the Pro edition.
        fontSizeOptions.setProOnly(true);
        return fontSizeOptions.getPanel();
    }

    private static void setPreferredWidth(JComponent component, int width) {
        // Only the width changes; the current preferred height is kept.
        component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    private void addShowSpacesOptions(VerticalLayoutPanel showTreeCheckBoxPanel) {
        Options spaceOptions = createOptions();

        // The check option, number field and residue name label are laid out on one row, for
        // example "Spaces every [10] bases".
        spaceOptions.beginAlignHorizontally(null, false);
        final Options.BooleanOption showSpaces = spaceOptions.addBooleanOption("showSpaces", "Spaces every", preferences.showSpaces);
        final Options.IntegerOption showSpaceEvery = spaceOptions.addIntegerOption("showSpacesEvery", "", preferences.showSpacesEvery, 1, 100);
        setPreferredWidth(showSpaceEvery.getComponent(), 50);
        // The interval field is registered as a dependent of the check option.
        showSpaces.addDependent(showSpaceEvery, true);
        spaceOptions.addLabel(model.getResiduesName());
        spaceOptions.endAlignHorizontally();

        // One listener on the whole Options group writes both values on any change, so the flag
        // and interval are always stored together.
        spaceOptions.addChangeListener(new SimpleListener(){
            @Override
            public void objectChanged() {
                preferences.showSpaces = showSpaces.getValue();
                preferences.showSpacesEvery = showSpaceEvery.getValue();
                controls.preferenceChanged();
            }
        });

        showTreeCheckBoxPanel.add(spaceOptions.getPanel());
    }

    private void addBlackBoxOptions(VerticalLayoutPanel propertiesPanel) {
        Options options = createOptions();

        String residuesName = model.getResiduesName();

        // Each boolean option gets its own Options group, so a listener on the group fires only
        // for that option.
        final Options.BooleanOption option = options.addBooleanOption("showUglyBlackBoxesAroundResidues", "Outline " + residuesName + " when zoomed out", preferences.showBlackBoxes);
        option.setDescription("Outlines blocks of " + residuesName + " when zoomed out far enough such that individual " + residuesName + " are not displayed");

        options.addChangeListener(new SimpleListener(){
            public void objectChanged() {
                preferences.showBlackBoxes = option.getValue();
                controls.preferenceChanged();
            }
        });
        propertiesPanel.add(options.getPanel());
    }

    private void addResidueNumbersOption(VerticalLayoutPanel propertiesPanel) {
        Options option = createOptions();
        final Options.BooleanOption showResidueNumbers =
                (Options.BooleanOption)option.addBooleanOption("showResidueNumbers",
                        "Show " + model.getResidueName() +
                                " numbers", preferences.showResidueNumbers);

        option.addChangeListener(new SimpleListener(){
            public void objectChanged() {
                preferences.showResidueNumbers = showResidueNumbers.getValue();
                controls.preferenceChanged();
            }
        });
        propertiesPanel.add(option.getPanel());
    }

    private void addSequenceNumbersOption(VerticalLayoutPanel propertiesPanel) {
        // The sequence numbers option needs at least two alignments; with fewer, nothing is added.
        if(model.getAlignmentCount() < 2) {
            return;
        }
        Options option = createOptions();
        final Options.BooleanOption showSequenceNumbers =
                (Options.BooleanOption)option.addBooleanOption("showSequenceNumbers", "Show sequence numbers",
                        preferences.showSequenceNumbers);

        option.addChangeListener(new SimpleListener(){
            public void objectChanged() {
                preferences.showSequenceNumbers = showSequenceNumbers.getValue();
                controls.preferenceChanged();
            }
        });
        propertiesPanel.add(option.getPanel());
    }

    public void setOriginalNumbersShown(boolean originalNumbersShown) {
        // setSelected does not fire the box's ActionListener, so the value is copied into the
        // settings and the redraw is requested here explicitly.
        originalNumbersCheckBox.setSelected(originalNumbersShown);
        preferences.setOriginalNumbers(originalNumbersCheckBox.isSelected());
        controls.preferenceChanged();
    }

    public void updateLinearViewState() {
        // The null check covers sequence set mode, where the linear view box is never built.
        if(linearViewCheckBox != null) {
            linearViewCheckBox.setSelected(preferences.isLinearView());
            linearViewCheckBox.setEnabled(preferences.isCircularLinear());
        }
        refreshEnabledStates();
    }

    /**
     * Resyncs the name check boxes and field chooser from the viewport. It is called from
     * refreshEnabledStates and can also be called from outside when name visibility changes.
     */
    public void updateNameOptionStates(){
        if(showNamesCheckBox != null) {
            showNamesCheckBox.setEnabled(model.viewport.canShowNames());
            showNamesCheckBox.setSelected(model.viewport.isShowNames());
            showCheckBox.setEnabled(model.viewport.canShowNames());
            showCheckBox.setSelected(model.viewport.isShowing());
            displayModeComboBox.setEnabled(model.viewport.isShowing());
        }
    }

    private void refreshEnabledStates() {
        // Field values are recomputed first so updateNameOptionStates reads the current name
        // state.
        model.nameProvider.updateFieldValues();
        updateNameOptionStates();

        wrapCheckBox.setEnabled(!preferences.lockedLayout && !preferences.isCompact());
        if(showTreeCheckBox != null) {
            // The tree box needs both an enabled filter and a non-compact view.
            showTreeCheckBox.setEnabled(model.sequenceFilter.isFilterEnabled() && !preferences.isCompact());
        }
        if(secondaryCheckBox != null) {
            secondaryCheckBox.setEnabled(model.sequenceFilter.isFilterEnabled() && !preferences.isCompact());
        }
        if(residueHeightOption != null) {
            // Shows the stored zoomed-out height again, in case the settings changed it since the
            // spinner was set.
            residueHeightOption.setValue(preferences.getZoomedOutResidueHeight());
        }

        annotationPanelBuilder.refresh();
    }

    private Options createOptions(){
        // Each option group gets its own compact Options without a scroll pane, so it can sit
        // inside a vertical panel with other controls.
        final Options options = new Options(getClass(), "advancedOptions");
        options.setHorizontallyCompact(true);
        options.setInScrollPane(false);
        return options;
    }
}
