/*
 * Builds and keeps current the annotations section of the viewer's options: a master checkbox, one
 * collapsible panel per annotation group with generator sub-panels and Apply buttons, and a
 * checkbox plus colour swatch for each ungrouped type. addToOptions must run first, because it
 * creates the master checkbox and the ComponentGroup that later rebuilds and
 * updateGeneratorButtons use, and it installs the panel. After that, rebuildIfChanged either
 * rebuilds everything or only relabels the existing boxes. It rebuilds when the displayed groups
 * or standalone types no longer match the checkbox maps. Checkbox listeners and popup-menu actions
 * write visibility into viewer.annotationSet and then call updateViewer or updateAll.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.ComponentFlasher;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.EditController;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.ViewSettings;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationUtils;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.virion.jam.disclosure.DisclosureButton;

import unnamed.AnnotationRenderer;
import unnamed.AnnotationRendererRegistry;
import unnamed.RenderUtils;


/**
 * Builds control panel for editing and managing annotations.
 */
public class AnnotationControls {
    SequenceViewerModel viewer;
    private ComponentGroup componentGroup;

    /** Top-level UI element showing all annotations. */
    JPanel annotationsPanel;
    /**
     * Master switch. Its state is copied into viewerOptions.annotationsVisible and decides whether
     * componentGroup is active in updateGeneratorButtons.
     */
    private GCheckBox annotationsCheckBox;

    /** The same object as viewer.settings. */
    ViewSettings viewerOptions;

    /**
     * Group panels that start collapsed. A rebuild fills this list, and addToOptions or
     * rebuildIfChanged hides them only after the rebuild returns. It is cleared at the start of
     * every rebuildAnnotationList, so on the relabel-only path it stays empty.
     */
    private List<JComponent> hiddenPanels = new ArrayList<JComponent>();

    /**
     * Maps a type name to its checkbox. It holds ungrouped types and types inside groups with more
     * than one type. Single-type groups get no type checkbox, and the change check in
     * rebuildAnnotationList depends on that.
     */
    private final Map<String,JCheckBox> typeCheckBoxes = new HashMap<String, JCheckBox>();
    /**
     * Maps a group name to its header checkbox. Its key set is compared with the displayed group
     * names to decide whether a full rebuild is needed.
     */
    private final Map<String,JCheckBox> groupCheckBoxes = new HashMap<String, JCheckBox>();

    private final Map<SequenceAnnotationGroup, DisclosureButton> groupDisclosureButtons = new HashMap<SequenceAnnotationGroup, DisclosureButton>();
    private final Map<SequenceAnnotationGroup, JPanel> groupPanels = new HashMap<SequenceAnnotationGroup, JPanel>();

    private final Map<SequenceAnnotationGenerator, JButton> generatorButtons = new HashMap<SequenceAnnotationGenerator, JButton>();
    /**
     * For each group name, maps a generator unique id to that generator's checkbox.
     * findGeneratorCheckBox reaches a box through the name of the generator's own generated group.
     */
    private final Map<String /* group name */, Map<String /* generator id */, JCheckBox>> generatorCheckBoxes = new HashMap<String, Map<String,JCheckBox>>();
    /**
     * Maps a group name to the activity icon in its header. updateGroupVisibility shows the icon
     * only while one of the group's generators is enabled.
     */
    private final Map<String, JComponent> groupActivityIcons = new HashMap<String, JComponent>();

    /**
     * Calls refresh every 250 ms while running; stopTimer halts it.
     */
    private final Timer refreshTimer = new Timer(250, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            refresh();
        }
    });

    private ExpandableOptions.ExpandableOptionsPanel optionsPanel;
    private ExpandableOptions expandableOptions;

    /**
     * Preferred size of every type swatch. EditColorAction also gives this size to its preview
     * panel.
     */
    static final Dimension SWATCH_SIZE = new Dimension(20, 20);

    private void refresh() {
    }

    public AnnotationControls(SequenceViewerModel viewer) {
        this.viewer = viewer;
        viewerOptions = viewer.settings;
    }

    public void stopTimer() {
        refreshTimer.stop();
    }

    /**
     * Stores the settings, recomputes the annotation set and repaints the viewer, in that order.
     * Type checkboxes and menu actions call this after changing visibility, colours or label
     * options.
     */
    public void updateViewer() {
        viewerOptions.storeChanges();
        viewer.annotationSet.updateAll();
        viewer.refreshView();
    }

    /**
     * Build all the UI components.
     */
    public void addToOptions(ExpandableOptions options) {
        // Must exist before rebuildAnnotationList runs, because the rebuild sets its text,
        // selection and enabled state.
        annotationsCheckBox = new GCheckBox("Annotations");
        // Must be created before the rebuild, because buildGroupPanels and addTypeCheckBox add
        // components to it. Its initial active state follows the master checkbox.
        componentGroup = new ComponentGroup(annotationsCheckBox.isSelected());
        rebuildAnnotationList();
        annotationsCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Toggling the master box writes the setting, refreshes the viewer, then
                // re-evaluates the Apply buttons and the active state of componentGroup.
                viewerOptions.annotationsVisible = annotationsCheckBox.isSelected();
                updateViewer();
                updateGeneratorButtons();
            }
        });
        expandableOptions = options;
        // The collapsed group panels are hidden only after annotationsPanel has been handed to the
        // options container.
        optionsPanel = options.addOption("annotations", "Annotations", annotationsPanel, annotationsCheckBox, false);
        // Collapsed group panels start hidden.
        for (JComponent component : hiddenPanels)
            component.setVisible(false);
    }

    public boolean rebuildIfChanged() {
        // A rebuild creates fresh group panels, so any that start collapsed must be hidden again,
        // and the viewer is told to re-layout through onScroll. Returns false when only the labels
        // were refreshed.
        if (rebuildAnnotationList()) {
            for (JComponent component : hiddenPanels)
                component.setVisible(false);
            viewer.onScroll();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the list if the displayed annotation types or groups have changed;
     * otherwise only refreshes the labels and counts.
     * @return true if the list was rebuilt
     */
    private boolean rebuildAnnotationList() {
        // Collapsed panels from an earlier rebuild must not be hidden a second time.
        hiddenPanels.clear();

        boolean rebuild = false;
        if (annotationsPanel == null) {
            annotationsPanel = new JPanel();
            annotationsPanel.setLayout(new GridBagLayout());
            annotationsPanel.setOpaque(false);
            // The first call always takes the full build path.
            rebuild = true;
        }
        List<SequenceAnnotationManager.AnnotationType> allTypes = new ArrayList<SequenceAnnotationManager.AnnotationType>(viewer.annotationSet.getAnnotationTypes());
        // Sorted case-insensitively by display name, so the standalone type checkboxes added at
        // the end come out in alphabetical order.
        GeneralUtilities.sort(allTypes, new Comparator<SequenceAnnotationManager.AnnotationType>() {
            public int compare(SequenceAnnotationManager.AnnotationType o1, SequenceAnnotationManager.AnnotationType o2) {
                return o1.niceName.compareToIgnoreCase(o2.niceName);
            }
        });

        Set<String> typesAvailable = new HashSet<String>();
        for (SequenceAnnotationManager.AnnotationType type : allTypes) {
            // Types with no annotations, or that RenderUtils cannot draw, get no standalone
            // checkbox. A group can still bring them back in the loop below.
            if (type.totalCount <= 0 || !RenderUtils.isDrawableType(type.name))
                continue;
            typesAvailable.add(type.name);
        }

        List<SequenceAnnotationGenerator> generators = viewer.annotationEditor.getGenerators();
        // With grouping disabled, grps is empty, and the only groups displayed are those created
        // by generators in groupGenerators.
        List<SequenceAnnotationGroup> grps = AnnotationUtils.isGroupingEnabled() ? SequenceAnnotationGroup.getAnnotationGroups() : Collections.<SequenceAnnotationGroup>emptyList();
        List<SequenceAnnotationGroup> displayedGroups = new ArrayList<SequenceAnnotationGroup>();
        // groupGenerators appends to displayedGroups and adds the types of generator groups to
        // typesAvailable, so both collections are complete only after this call.
        Map<SequenceAnnotationGroup, List<SequenceAnnotationGenerator>> groupsToGenerators = groupGenerators(typesAvailable, generators, grps, displayedGroups);

        // Every type of a displayed group is made available, even one with no annotations, so the
        // group panel can list it. buildGroupPanels removes these types from the set again, so
        // they never also appear as standalone checkboxes.
        for (SequenceAnnotationGroup group : displayedGroups) {
            for (String type : group.getAnnotationTypes()) {
                typesAvailable.add(type);
            }
        }

        // Update main checkbox
        boolean enabled = viewer.annotationSet.hasVisibleTypes() || !generators.isEmpty();
        boolean checked = viewerOptions.annotationsVisible && enabled;
        annotationsCheckBox.setSelected(checked);
        annotationsCheckBox.setEnabled(enabled);

        // Check whether the displayed groups or single types have changed
        if (!rebuild) {
            // Predicts the keys the maps would have after a rebuild. Types of single-type groups
            // have no checkbox of their own, so they are removed. For example, with types {CDS,
            // gene, ORF} and a single-type group holding ORF, the expected type keys are {CDS,
            // gene}. Any mismatch in group names or type keys forces a rebuild.
            Set<String> allGroupNames = new HashSet<String>();
            Set<String> singleTypeNames = new HashSet<String>(typesAvailable);
            for (SequenceAnnotationGroup group : displayedGroups) {
                allGroupNames.add(group.getGroupName());
                if (group.getAnnotationTypes().size() == 1)
                    singleTypeNames.removeAll(group.getAnnotationTypes());
            }
            if (!allGroupNames.equals(groupCheckBoxes.keySet()))
                rebuild = true;
            else if (!singleTypeNames.equals(typeCheckBoxes.keySet()))
                rebuild = true;
        }

        SequenceAnnotationManager.AnnotationCounts totalCounts = viewer.annotationSet.countAnnotations(displayedGroups, typesAvailable);
        // The total covers the displayed groups and the available types together.
        annotationsCheckBox.setText("Annotations "+totalCounts.formatted());

        if (!rebuild) {
            // Relabel-only path: the structure is unchanged, so only counts in the texts are
            // updated, followed by the icon and button states.
            for (Map.Entry<String, JCheckBox> entry : typeCheckBoxes.entrySet()) {
                JCheckBox box = entry.getValue();
                String name = entry.getKey();
                SequenceAnnotationManager.AnnotationType type = viewer.annotationSet.getOrCreateType(name);
                SequenceAnnotationManager.AnnotationCounts counts = viewer.annotationSet.getTypeCounts(name);
                box.setText(type.niceName+" "+counts.formatted());
            }
            for (SequenceAnnotationGroup group : displayedGroups) {
                // The group names were just found equal to the keys of groupCheckBoxes, and
                // buildGroupPanels put a generator map for every displayed group, so both lookups
                // find an entry.
                groupCheckBoxes.get(group.getGroupName()).setText(groupLabel(group));
                for (Map.Entry<String, JCheckBox> entry : generatorCheckBoxes.get(group.getGroupName()).entrySet()) {
                    String id = entry.getKey();
                    entry.getValue().setText(generatorLabel(group, viewer.annotationEditor.getGeneratorById(id)));
                }
            }
            updateGroupVisibility(groupsToGenerators);
            updateGeneratorButtons();
            return false;
        }

        // Full rebuild: every row is removed and the type, group and icon maps are refilled by the
        // calls below.
        annotationsPanel.removeAll();
        typeCheckBoxes.clear();
        groupCheckBoxes.clear();
        groupActivityIcons.clear();

        // Rows are added in this order: the empty-state label, then the group headers and panels,
        // then the standalone types.
        addNoAnnotationsLabel(enabled);
        buildGroupPanels(typesAvailable, displayedGroups, groupsToGenerators);

        // Add any remaining annotation types not in a group
        for (SequenceAnnotationManager.AnnotationType type : allTypes) {
            // buildGroupPanels has already removed grouped types from typesAvailable, so only
            // ungrouped types reach this point, in the sorted order of allTypes.
            if (!typesAvailable.contains(type.name))
                continue;
            addTypeCheckBox(type, annotationsPanel, true);
        }
        updateGeneratorButtons();
        updateGroupVisibility(groupsToGenerators);
        return true;
    }

    private String groupLabel(SequenceAnnotationGroup group) {
        // Produces, for example, "name" followed by the group's formatted counts from the
        // annotation set.
        return group.getGroupName()+" "+viewer.annotationSet.getGroupCounts(group).formatted();
    }

    /**
     * For each group the annotation set knows, shows the header activity icon when at least one of
     * the group's generators is enabled. Every such group must be a key of groupsToGenerators.
     * Otherwise an IllegalStateException lists the keys that do exist.
     */
    public void updateGroupVisibility(Map<SequenceAnnotationGroup, List<SequenceAnnotationGenerator>> groupsToGenerators) {
        for (SequenceAnnotationGroup group : viewer.annotationSet.getGroups()) {
            JComponent icon = groupActivityIcons.get(group.getGroupName());
            boolean enabled = false;
            List<SequenceAnnotationGenerator> generators = groupsToGenerators.get(group);
            if (generators == null) {
                throw new IllegalStateException("Can't find group "+group+" in " + StringUtilities.join(", ", groupsToGenerators.keySet()));
            }
            for (SequenceAnnotationGenerator gen : generators) {
                if (viewer.annotationEditor.isGeneratorEnabled(gen)) {
                    enabled = true;
                    break;
                }
            }
            icon.setVisible(enabled);
        }
    }

    /**
     * Decides which groups get a panel and which generators go in each one. A group is displayed
     * if it has an available type or a generator. Generators attach to a displayed group by group
     * name, so generators whose groups share a name end up under one panel. For example, if two
     * generators both produce a "Primers" group with no annotations yet, the first adds that group
     * and the second joins its list. displayedGroups and typesAvailable are filled in place.
     */
    private Map<SequenceAnnotationGroup, List<SequenceAnnotationGenerator>> groupGenerators(Set<String> typesAvailable,
                                                                                List<SequenceAnnotationGenerator> generators,
                                                                                List<SequenceAnnotationGroup> grps,
                                                                                List<SequenceAnnotationGroup> displayedGroups) {
        // LinkedHashMap keeps the groups in the order they were displayed.
        Map<SequenceAnnotationGroup, List<SequenceAnnotationGenerator>> groupsToGenerators = new LinkedHashMap<SequenceAnnotationGroup,List<SequenceAnnotationGenerator>>();

        for (SequenceAnnotationGroup group : grps) {
            for (String type : group.getAnnotationTypes()) {
                if (typesAvailable.contains(type)) {
                    displayedGroups.add(group);
                    groupsToGenerators.put(group, new ArrayList<SequenceAnnotationGenerator>());
                    // Adds each group at most once, even when several of its types are available.
                    break; // break out of inner loop
                }
            }
        }

        for (SequenceAnnotationGenerator gen : generators) {
            SequenceAnnotationGroup genGroup = gen.getGeneratedAnnotationGroup();
            SequenceAnnotationGroup sequenceAnnotationGroup = null;

            // Try to assign generator to an already displayed group with the same name.
            for (SequenceAnnotationGroup group : displayedGroups) {
                if (group.getGroupName().equals(genGroup.getGroupName())) {
                    sequenceAnnotationGroup = group;
                    genGroup = group;
                    break;
                }
            }

            // Not displayed yet, so look up the group in the full list and add it to displayedGroups.
            if (sequenceAnnotationGroup == null) {
                for (SequenceAnnotationGroup group : grps) {
                    if (group.getGroupName().equals(genGroup.getGroupName())) {
                        genGroup = group;
                        break;  //found one
                    }
                }  //if we exhaust all groups, we keep old genGroup
                sequenceAnnotationGroup = genGroup;
                displayedGroups.add(sequenceAnnotationGroup);
            }

            List<SequenceAnnotationGenerator> grpGens = groupsToGenerators.get(genGroup);
            // Groups added by a generator in this loop have no list yet, so one is created for
            // them.
            if (grpGens == null) {
                grpGens = new ArrayList<SequenceAnnotationGenerator>();
                groupsToGenerators.put(genGroup, grpGens);
            }
            grpGens.add(gen);
            // A generator's types become available even when they have no annotations yet.
            for(String type : genGroup.getAnnotationTypes()) {
                typesAvailable.add(type);
            }
        }
        return groupsToGenerators;
    }

    private void addNoAnnotationsLabel(boolean enabled) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(1, 1, 1, 1);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.gridwidth = 1;

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;

        // Shown only when there are no visible types and no generators. The wording is singular
        // for a single alignment row and plural otherwise.
        if (!enabled) {
            GLabel label = new GLabel(viewer.getAlignmentCount() == 1 ?
                    "This sequence has no annotations." :
                    "These sequences have no annotations.", true);
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            annotationsPanel.add(label, gridBagConstraints);
        }
    }

    /**
     * Add panels for all annotation groups
     * @param types set of annotation types available (this will be updated to filter out types
     *              that should not be displayed individually but within a group)
     * @param displayedGroups list of annotation groups for which we should build panels
     * @param groupsToGenerators map from displayed groups to their generators
     */
    private void buildGroupPanels(Set<String> types,
                                  List<SequenceAnnotationGroup> displayedGroups,
                                  Map<SequenceAnnotationGroup, List<SequenceAnnotationGenerator>> groupsToGenerators) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(1, 1, 1, 1);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.gridwidth = 1;

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;

        // Both preference nodes are keyed by group name. Expansion defaults to collapsed and the
        // checked state defaults to checked.
        Preferences userPreferences = Preferences.userNodeForPackage(getClass());
        final Preferences expansionPrefs = userPreferences.node("annotationExpansion");
        final Preferences checkedPrefs = userPreferences.node("annotationGroupChecked");

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // The annotation set takes the displayed groups, and updateGroupVisibility and the popup
        // menus later iterate these.
        viewer.annotationSet.setGroups(displayedGroups);

        for (final SequenceAnnotationGroup group : displayedGroups) {
            final String groupName = group.getGroupName();

            JPanel groupPanel = new JPanel();
            JPanel iconPanel = new JPanel();
            // GridLayout ignores the column count when rows is nonzero, so every swatch goes into
            // a single row.
            iconPanel.setLayout(new GridLayout(1, 20));

            JPanel headerPanel = new JPanel();
            headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));

            groupPanel.setLayout(new GridBagLayout());
            // An 18-pixel left inset indents the panel's contents under the group header.
            groupPanel.setBorder(new EmptyBorder(0, 18, 0, 0));

            SequenceAnnotationManager.AnnotationCounts groupCounts = new SequenceAnnotationManager.AnnotationCounts();
            // Add disclosure button next to group check box
            DisclosureButton disclosureButton = new DisclosureButton(20);
            List<String> allGroupTypes = group.getAnnotationTypes();

            // If an annotation type is used in this group, then remove it from the more general "types" list
            for (String groupType : allGroupTypes) {
                // Only types still in the set are handled. Each one is removed below, so a type
                // shared by two groups is shown in the first group only.
                if (types.contains(groupType)) {
                    SequenceAnnotationManager.AnnotationType type = viewer.annotationSet.getOrCreateType(groupType);
                    if (type == null)
                        continue;
                    groupCounts.total += type.totalCount;
                    if (type.showInSequence)
                        groupCounts.shown += type.totalCount;

                    // Sub-items get indented.
                    if (allGroupTypes.size() > 1) {
                        JPanel typePanel = new JPanel(new GridBagLayout());
                        typePanel.setBorder(new EmptyBorder(0, 9, 0, 0));
                        addTypeCheckBox(type, typePanel, false);
                        groupPanel.add(typePanel, gridBagConstraints);
                    } else {
                        type.showInSequence = true;
                    }
                    JPanel swatch = createTypeIcon(type, true, false);
                    // Swatches in the header are not clickable, so they open no menu.
                    componentGroup.add(swatch);
                    swatch.setToolTipText(type.niceName);
                    iconPanel.add(swatch);
                    types.remove(groupType);
                }
            }

            // Add group check box
            final GCheckBox groupCheckBox = new GCheckBox(groupLabel(group));
            groupCheckBoxes.put(groupName, groupCheckBox);

            final JComponent icon = AnimatedIcon.getActivityIcon().createComponent();
            icon.setVisible(false);
            groupActivityIcons.put(groupName, icon);

            // Applies the saved checked state to the annotation set as well as to the checkbox.
            boolean isChecked = checkedPrefs.getBoolean(groupName, true);
            viewer.annotationSet.setGroupVisible(group, isChecked);
            groupCheckBox.setSelected(isChecked);
            groupCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // The new state is saved before the set is updated, so it survives a rebuild.
                    checkedPrefs.putBoolean(groupName, groupCheckBox.isSelected());
                    viewer.annotationSet.setGroupVisible(group, groupCheckBox.isSelected());
                    updateGeneratorButtons();
                    viewer.annotationSet.updateAll();
                }
            });

            headerPanel.add(disclosureButton);
            headerPanel.add(groupCheckBox);
            headerPanel.add(icon);
            headerPanel.add(iconPanel);

            groupDisclosureButtons.put(group, disclosureButton);
            groupPanels.put(group, groupPanel);

            componentGroup.add(disclosureButton);
            componentGroup.add(groupCheckBox);
            componentGroup.add(iconPanel);

            annotationsPanel.add(headerPanel, gridBagConstraints);

            // Determine initial state
            boolean isOpen = expansionPrefs.getBoolean(groupName, false);
            disclosureButton.setSelected(isOpen);
            if (!isOpen) {
                hiddenPanels.add(groupPanel);
            }
            disclosureButton.addDisclosureListener(new GroupDisclosureListener(this, groupPanel, expansionPrefs, groupName));

            componentGroup.link(groupPanel, groupCheckBox);

            List<SequenceAnnotationGenerator> generators = groupsToGenerators.get(group);
            Map<String, JCheckBox> checkBoxMap = new HashMap<String, JCheckBox>();
            generatorCheckBoxes.put(group.getGroupName(), checkBoxMap);
            // Every displayed group has a list in groupsToGenerators, and the list may be empty,
            // in which case the group gets no generator sub-panels.
            if (generators.size() >= 1) {
                for (final SequenceAnnotationGenerator generator : generators) {
                    JComponent panel = viewer.annotationEditor.getGeneratorPanel(generator);
                    String label = generatorLabel(group, generator);
                    // Generators whose action options are pro-only get the pro-only checkbox
                    // variant.
                    final JCheckBox generatorCheckBox = generator.getActionOptions().isProOnly() ? new ProOnlyComponents.CheckBox(label) :  new GCheckBox(label);
                    generatorCheckBox.setToolTipText("Automatically generate "+group.getGroupName()+" annotations");
                    // The initial state comes from the annotation set's stored check for this
                    // generator id.
                    generatorCheckBox.setSelected(viewer.annotationSet.isGeneratorChecked(generator.getUniqueId()));
                    generatorCheckBox.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent actionEvent) {
                            viewer.annotationSet.setGeneratorChecked(generator.getUniqueId(), generatorCheckBox.isSelected(), true);
                            updateGeneratorButtons();
                            viewer.annotationSet.updateAll();
                        }
                    });
                    List<JComponent> extraComponents = viewer.annotationEditor.getGeneratorExtras(generator);
                    GButton applyButton = new GButton("Apply", true);
                    applyButton.setIcon(IconUtilities.getIcons("tick16.png").getIcon16());
                    // The Apply button and any extra components keep their preferred widths but
                    // are forced to 20 pixels high, so they line up in one row.
                    applyButton.setPreferredSize(new Dimension(applyButton.getPreferredSize().width, 20));
                    for(JComponent comp : extraComponents) {
                        comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, 20));
                    }

                    applyButton.setToolTipText("Records these generated annotations on the sequence.");
                    applyButton.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent actionEvent) {
                            // Does nothing when the edit state does not allow editing. Otherwise
                            // the button states are refreshed before the generator's annotations
                            // are applied.
                            if (!viewer.editState.canEdit()) return;
                            updateGeneratorButtons();

                            viewer.annotationEditor.applyGenerator(generator);
                            viewer.requestFocusAgain();
                        }
                    });
                    componentGroup.link(applyButton, generatorCheckBox);
                    generatorButtons.put(generator, applyButton);

                    JPanel buttonPanel = new JPanel();
                    buttonPanel.add(applyButton);
                    for (JComponent extraComponent : extraComponents)
                        buttonPanel.add(extraComponent);

                    JPanel borderedPanel = new JPanel(new BorderLayout());
                    JPanel subPanel = new JPanel(new BorderLayout());
                    subPanel.add(panel, BorderLayout.CENTER);
                    subPanel.add(buttonPanel, BorderLayout.SOUTH);

                    borderedPanel.add(subPanel, BorderLayout.CENTER);
                    panel = borderedPanel;

                    // The bordered content is wrapped in a rounded panel whose header is the
                    // generator checkbox.
                    panel = new RoundedBorderPanelWithCheckboxHeader(generatorCheckBox, panel);

                    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                    groupPanel.add(panel, gridBagConstraints);
                    componentGroup.link(borderedPanel, generatorCheckBox);
                    checkBoxMap.put(generator.getUniqueId(), generatorCheckBox);
                }
            }
            annotationsPanel.add(groupPanel, gridBagConstraints);
        }
    }

    /**
     * Shows "0 new" when the generator is disabled, has a zero count and is eligible. Otherwise it
     * shows the comma-formatted count, for example "name (1,234)".
     */
    private String generatorLabel(SequenceAnnotationGroup group, SequenceAnnotationGenerator generator) {
        int count = countForGroupType(group, generator.getUniqueId());
        String countLabel;
        if (!viewer.annotationEditor.isGeneratorEnabled(generator) && count == 0 && viewer.annotationEditor.isGeneratorEligible(generator.getUniqueId())) {
            countLabel = "0 new";
        } else {
            countLabel = StringUtilities.commaFormat(count);
        }
        return generator.getNameInSequenceViewer()+" ("+ countLabel +")";
    }

    // Sum up, over all annotation types in this group, the counts for the given generator id.
    private int countForGroupType(SequenceAnnotationGroup group, String type) {
        int sum = 0;
        for (String groupType : group.getAnnotationTypes()) {
            sum += viewer.annotationSet.getOrCreateType(groupType).getCount(type);
        }
        return sum;
    }

    /**
     * Adds a type checkbox labelled with the comma-formatted total, plus a clickable swatch, to
     * the given panel. The relabel path later replaces this text with the formatted counts. Only
     * standalone types are added to componentGroup.
     */
    private void addTypeCheckBox(final SequenceAnnotationManager.AnnotationType type, JPanel panel, boolean addToComponentGroup) {
        final JCheckBox typeCheckBox = new GCheckBox(type.niceName + " ("+ StringUtilities.commaFormat(type.totalCount)+')');
        typeCheckBoxes.put(type.name, typeCheckBox);
        typeCheckBox.setSelected(type.showInSequence);
        typeCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Switches the type in the annotation set, clears annotationsDirty and refreshes
                // the viewer.
                viewer.annotationSet.setAnnotationEnabled(type.name, typeCheckBox.isSelected());
                viewerOptions.annotationsDirty = false;
                updateViewer();
            }
        });

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(1, 1, 1, 1);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0;
        // The checkbox takes only its natural width, and the swatch spans the rest of the row.
        panel.add(typeCheckBox, gridBagConstraints);

        gridBagConstraints.weightx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        JPanel colorPanel = createTypeIcon(type, true, false);
        panel.add(colorPanel, gridBagConstraints);

        if (addToComponentGroup) {
            componentGroup.add(typeCheckBox);
            componentGroup.add(colorPanel);
        }
    }

    /**
     * Returns a swatch that draws the type's annotation shape with its renderer, or with the
     * fallback renderer and no direction when useFallback is set. When clicking is allowed, it
     * highlights on hover and opens the type menu on click.
     */
    public JPanel createTypeIcon(final SequenceAnnotationManager.AnnotationType type, final boolean allowMouseClicking, final boolean useFallback) {
        final JPanel panel = new JPanel() {
            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                RenderUtils.enableAntialiasing((Graphics2D)g, true);
                AnnotationRenderer renderer = AnnotationRendererRegistry.rendererFor(type.name);
                // The fallback renderer replaces the type's own renderer rather than serving as a
                // default for it.
                if (useFallback) {
                    renderer = AnnotationRendererRegistry.fallbackRenderer;
                }
                boolean showLabels = viewer.settings.areLabelsEnabled() && renderer.isLabelCapable() && type.isShowLabels();
                boolean hovered = allowMouseClicking && EditController.isHovered(this);
                Color color = type.color;
                // A disabled swatch is painted light grey and never shows as hovered.
                if (!isEnabled()) {
                    color = Color.LIGHT_GRAY;
                    hovered = false;
                }
                // The shape runs from x=5 to width-5 along the vertical middle.
                renderer.render(new AnnotationRenderer.RenderContext(g, 5, getWidth()-5, getHeight()/2, useFallback ? SequenceAnnotationInterval.Direction.none : SequenceAnnotationInterval.Direction.leftToRight,
                        color, false, hovered, showLabels, 10, 14, type.isAboveSequence(), false));
                if (hovered && allowMouseClicking) {
                    // The overlay icon is 24 pixels wide and sits 10 pixels from the right edge,
                    // but the width is clamped to at least 25. For a 200-pixel swatch it is drawn
                    // at x=166, and for the 20-pixel swatch at x=25-34=-9.
                    StandardIcons.popupOverlay.getIcons().getIcon24().paintIcon(this, g, Math.max(getWidth(), 25)-24-10, getHeight()/2-21);
                }
            }
        };
        panel.setPreferredSize(SWATCH_SIZE);
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                panel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                panel.repaint();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (panel.isEnabled() && allowMouseClicking)
                    handleTypeClick(e, type);
            }
        });
        return panel;
    }

    /**
     * With Ctrl held, the type's colour is passed to viewer.addColor and no menu opens. Otherwise
     * the type menu pops up over the canvas at the point EditController gives.
     */
    private void handleTypeClick(MouseEvent e, SequenceAnnotationManager.AnnotationType type) {
        if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0) {
            viewer.addColor(type.color);
            return;
        }

        JMenu menu = new JMenu();
        JPopupMenu popup = menu.getPopupMenu();
        buildTypeMenu(menu, type);
        Point where = EditController.locationOf(viewer.canvas);
        popup.show(viewer.canvas, where.x, where.y);
    }

    /**
     * Fills the popup menu with these items, in order: show-only toggles, label options,
     * placement, cut site, colour, then deletion. The group-level items appear only when the
     * type's group holds more than one type.
     */
    public void buildTypeMenu(JMenu menu, final SequenceAnnotationManager.AnnotationType type) {
        final SequenceAnnotationGroup group = viewer.annotationSet.getGroupByType(type.name);
        GeneiousAction changeColorAction = new EditColorAction(this, "Edit color", type);

        GeneiousAction removeAll = new GeneiousAction("Delete all " + type.name + " annotations") { 
            public void actionPerformed(ActionEvent actionEvent) {                
                viewer.editState.deleteAnnotationsOfType(type.name);
                viewer.requestFocusAgain();
            }
        };

        GeneiousAction deleteSet = null;
        if (group != null && group.getAnnotationTypes().size() > 1) {
            deleteSet = new GeneiousAction("Delete all " + group.getGroupName() + " annotations") {
                public void actionPerformed(ActionEvent actionEvent) {
                    viewer.editState.deleteAnnotationsInGroup(group.getGroupName());
                    viewer.requestFocusAgain();
                }
            };
        }

        // helisOnly ends up true when this type's group is visible and no other group is, every
        // other shown type belongs to some group, and no hidden type belongs to this group.
        // typesOnly ends up true when this type is the only one shown. These values set the check
        // marks and decide whether each toggle restores or isolates.
        boolean helisOnly = true;
        boolean typesOnly = true;
        for (SequenceAnnotationGroup otherGroup : viewer.annotationSet.getGroups()) {
            if (otherGroup == group) {
                if (!viewer.annotationSet.isGroupVisible(otherGroup))
                    helisOnly = false;
            } else if (viewer.annotationSet.isGroupVisible(otherGroup)) {
                helisOnly = false;
            }
        }
        for (SequenceAnnotationManager.AnnotationType otherType : viewer.annotationSet.getAnnotationTypes()) {
            if (otherType.name.equals(type.name)) {
                if (!otherType.showInSequence)
                    typesOnly = false;
            } else if (otherType.showInSequence) {
                typesOnly = false;
                if (viewer.annotationSet.getGroupByType(otherType.name) == null) {
                    helisOnly = false;
                }
            } else {
                if (viewer.annotationSet.getGroupByType(otherType.name) == group) {
                    helisOnly = false;
                }
            }
        }
        final boolean setVisible = helisOnly;

        final boolean visible = typesOnly;
        GeneiousAction showOnlyAction = new GeneiousAction("Show only " + type.niceName + " annotations") {
            public void actionPerformed(ActionEvent actionEvent) {
                // Already showing only this type, so the saved selection is restored. Otherwise
                // the current selection is saved, only this type's group stays visible, and every
                // type except this one is disabled. If the type has no group, every group is
                // hidden.
                if (visible) {
                    restoreSelection(type);
                } else {
                    saveSelection();
                    for (Map.Entry<String, JCheckBox> entry : groupCheckBoxes.entrySet()) {
                        String groupName = entry.getKey();
                        SequenceAnnotationGroup nextGroup = viewer.annotationSet.getGroupByName(groupName);
                        boolean visible = nextGroup == group;
                        entry.getValue().setSelected(visible);
                        viewer.annotationSet.setGroupVisible(nextGroup, visible);
                    }
                    for (SequenceAnnotationManager.AnnotationType otherType : viewer.annotationSet.getAnnotationTypes()) {
                        viewer.annotationSet.setAnnotationEnabled(otherType.name, false);
                    }
                    viewer.annotationSet.setAnnotationEnabled(type.name, true);

                    for (Map.Entry<String, JCheckBox> entry : typeCheckBoxes.entrySet()) {
                        entry.getValue().setSelected(entry.getKey().equals(type.name));
                    }
                }
                // Clears annotationsDirty and refreshes the Apply buttons and the viewer on both
                // branches.
                viewerOptions.annotationsDirty = false;
                updateGeneratorButtons();
                updateViewer();
                annotationsPanel.repaint();
            }
        };

        // The wording follows the viewer's label placement setting, but either way the action just
        // flips the type's above-sequence flag.
        String placeLabel = viewer.settings.isLabelsOutside() ? "Show outside sequence" : "Show above sequence";
        GeneiousAction setOutsideAction = new GeneiousAction(placeLabel) {
            public void actionPerformed(ActionEvent actionEvent) {
                type.setAboveSequence(!type.isAboveSequence());
                updateViewer();
                annotationsPanel.repaint();
            }
        };

        GeneiousAction cutSiteAction = null;
        // Compared by identity with the type object the set holds under the name "restriction
        // site".
        if (type == viewer.annotationSet.getOrCreateType("restriction site")) {
            cutSiteAction = new GeneiousAction("Show cut site location on label") {
                public void actionPerformed(ActionEvent actionEvent) {
                    viewer.settings.setCutSiteOnLabel(!viewer.settings.isCutSiteOnLabel());
                    updateViewer();
                }
            };
        }

        GeneiousAction setOnlyHeliAction = null;
        if (group != null && group.getAnnotationTypes().size() > 1) {
            final boolean finalSetVisible = setVisible;
            setOnlyHeliAction = new GeneiousAction("Show only " + group.getGroupName() + " annotations") {
                public void actionPerformed(ActionEvent actionEvent) {
                    // Already showing only this group, so the saved selection is restored without
                    // a fallback type. Otherwise only this group and the types that belong to it
                    // stay enabled.
                    if (finalSetVisible) {
                        restoreSelection(null);
                    } else {
                        saveSelection();
                        for (Map.Entry<String, JCheckBox> entry : groupCheckBoxes.entrySet()) {
                            String groupName = entry.getKey();
                            SequenceAnnotationGroup nextGroup = viewer.annotationSet.getGroupByName(groupName);
                            boolean visible = nextGroup == group;
                            entry.getValue().setSelected(visible);
                            viewer.annotationSet.setGroupVisible(nextGroup, visible);
                        }
                        for (SequenceAnnotationManager.AnnotationType otherType : viewer.annotationSet.getAnnotationTypes()) {
                            boolean visible = viewer.annotationSet.getGroupByType(otherType.name) == group;
                            viewer.annotationSet.setAnnotationEnabled(otherType.name, visible);
                        }
                        for (Map.Entry<String, JCheckBox> entry : typeCheckBoxes.entrySet()) {
                            boolean visible = viewer.annotationSet.getGroupByType(entry.getKey()) == group;
                            entry.getValue().setSelected(visible);
                        }
                    }
                    viewerOptions.annotationsDirty = false;
                    updateGeneratorButtons();
                    updateViewer();
                    annotationsPanel.repaint();
                }
            };
        }

        GeneiousAction showLabelsAction = new GeneiousAction("Show " + type.niceName + " labels") {
            public void actionPerformed(ActionEvent actionEvent) {
                type.setShowLabels(!type.isShowLabels());
                updateViewer();
                annotationsPanel.repaint();
            }
        };

        // Only these two actions are marked pro-only here. The menu items below are pro-only
        // component variants as well.
        changeColorAction.setProOnly(true);
        removeAll.setProOnly(true);

        JMenuItem item = new ProOnlyComponents.CheckBoxMenuItem(showOnlyAction);
        item.setSelected(visible);
        menu.add(item);

        if (setOnlyHeliAction != null) {
            JMenuItem heliItem = new ProOnlyComponents.CheckBoxMenuItem(setOnlyHeliAction);
            heliItem.setSelected(setVisible);
            menu.add(heliItem);
        }

        JMenuItem labelsItem = new ProOnlyComponents.CheckBoxMenuItem(showLabelsAction);
        labelsItem.setSelected(type.isShowLabels());
        menu.add(labelsItem);

        JMenu labelsMenu = createLabelMenu(type);
        menu.add(labelsMenu);

        // The above/outside placement item is omitted for two-row alignments.
        if (!viewer.isTwoRowAlignment()) {
            JMenuItem outsideItem = new ProOnlyComponents.CheckBoxMenuItem(setOutsideAction);
            outsideItem.setSelected(type.isAboveSequence());
            menu.add(outsideItem);
        }

        if (cutSiteAction != null) {
            ProOnlyComponents.CheckBoxMenuItem showCutSiteItem = new ProOnlyComponents.CheckBoxMenuItem(cutSiteAction);
            showCutSiteItem.setSelected(viewer.settings.isCutSiteOnLabel());
            menu.add(showCutSiteItem);
        }

        menu.addSeparator();

        menu.add(new ProOnlyComponents.MenuItem(changeColorAction));

        menu.add(new ProOnlyComponents.MenuItem(removeAll));
        if (deleteSet != null) {
            menu.add(new ProOnlyComponents.MenuItem(deleteSet));
        }
    }

    /**
     * Snapshot of the checked type and group names, taken before a show-only action so that
     * toggling it off can restore the snapshot.
     */
    private List<String> lastSelectedTypes = Collections.emptyList();
    private List<String> lastSelectedGroups = Collections.emptyList();

    private void saveSelection() {
        List<String> checkedTypes = new ArrayList<String>();
        List<String> checkedHelis = new ArrayList<String>();
        for (Map.Entry<String, JCheckBox> entry : typeCheckBoxes.entrySet()) {
            String name = entry.getKey();
            JCheckBox box = entry.getValue();
            if (box.isSelected()) {
                checkedTypes.add(name);
            }
        }
        for (Map.Entry<String, JCheckBox> entry : groupCheckBoxes.entrySet()) {
            String name = entry.getKey();
            JCheckBox box = entry.getValue();
            if (box.isSelected()) {
                checkedHelis.add(name);
            }
        }
        // The snapshot is replaced only when none exists yet or more than one type is checked now.
        // For example, if {CDS, gene, misc} are checked, "show only CDS" saves all three. A
        // following "show only gene" sees just {CDS} and keeps the earlier snapshot.
        if (lastSelectedTypes.size() == 0 || checkedTypes.size() > 1) {
            lastSelectedTypes = checkedTypes;
            lastSelectedGroups = checkedHelis;
        }
    }

    private void restoreSelection(SequenceAnnotationManager.AnnotationType type) {
        List<String> typeNames = new ArrayList<String>(lastSelectedTypes);
        List<String> helixNames = new ArrayList<String>(lastSelectedGroups);

        // With nothing saved, restoring falls back to the given type alone. For the group toggle,
        // which passes null, every type checkbox is cleared.
        if (typeNames.isEmpty() && type != null)
            typeNames.add(type.name);

        // Updates both the checkboxes and the annotation set, so the UI and the set agree after a
        // restore.
        for (Map.Entry<String, JCheckBox> entry : typeCheckBoxes.entrySet()) {
            String name = entry.getKey();
            JCheckBox box = entry.getValue();
            boolean isChecked = typeNames.contains(name);
            box.setSelected(isChecked);
            viewer.annotationSet.setAnnotationEnabled(name, isChecked);
        }

        for (Map.Entry<String, JCheckBox> entry : groupCheckBoxes.entrySet()) {
            String name = entry.getKey();
            JCheckBox box = entry.getValue();
            boolean isChecked = helixNames.contains(name);
            box.setSelected(isChecked);
            SequenceAnnotationGroup helix = viewer.annotationSet.getGroupByName(name);
            viewer.annotationSet.setGroupVisible(helix, isChecked);
        }
    }

    /**
     * Builds a submenu of toggles for showing names, types, and each qualifier of the type as a
     * label property.
     */
    private JMenu createLabelMenu(final SequenceAnnotationManager.AnnotationType type) {
        JMenu menu = new JMenu(type.niceName + " labels");
        GeneiousAction action = new GeneiousAction("Name") {
            public void actionPerformed(ActionEvent actionEvent) {
                type.setShowNames(!type.isShowNames());
                updateViewer();
            }
        };
        JMenuItem item = new ProOnlyComponents.CheckBoxMenuItem(action);
        item.setSelected(type.isShowNames());
        menu.add(item);

        action = new GeneiousAction("Type") {
            public void actionPerformed(ActionEvent actionEvent) {
                type.setShowTypes(!type.isShowTypes());
                updateViewer();
            }
        };
        item = new ProOnlyComponents.CheckBoxMenuItem(action);
        item.setSelected(type.isShowTypes());
        menu.add(item);

        List<String> qualifiers = type.getAllQualifiers();
        for (final String qualifier : qualifiers) {
            // The state is read when the menu is built, and the action writes its inverse.
            final boolean selected = type.isQualifierSelected(qualifier);
            action = new GeneiousAction("Property: " + qualifier) {
                public void actionPerformed(ActionEvent actionEvent) {
                    type.setQualifierSelected(qualifier, !selected);
                    updateViewer();
                }
            };
            item = new ProOnlyComponents.CheckBoxMenuItem(action);
            item.setSelected(selected);
            menu.add(item);
        }
        return menu;
    }

    private void updateGeneratorButtons() {
        // Generator panels are active only while the master box is selected.
        componentGroup.setActive(annotationsCheckBox.isSelected());
        for (Map.Entry<SequenceAnnotationGenerator, JButton> entry : generatorButtons.entrySet()) {
            SequenceAnnotationGenerator generator = entry.getKey();
            JButton btn = entry.getValue();
            SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
            // Apply is enabled only when the generator has a nonzero count across its generated
            // group's types, the editor allows applying, and that group is visible.
            btn.setEnabled(
                countForGroupType(group, generator.getUniqueId()) > 0 &&
                viewer.annotationEditor.canApply(generator.getUniqueId()) &&
                viewer.annotationSet.isGroupVisible(group));
        }
    }

    /**
     * Opens the annotation group of a generator and checks both the group and the generator.
     * @param generator  the generator to show.
     * @return true if the generator was found and shown.
     */
    public boolean showGenerator(final SequenceAnnotationGenerator generator) {
        // Each check below returns false without changing anything, covering a missing viewer
        // name, group, group checkbox, generator checkbox or disclosure button. Past the checks,
        // the panel is opened and expanded, the group and generator are checked and made visible,
        // the box is scrolled to and flashed, and the set is updated.
        if(generator.getNameInSequenceViewer() == null) {
            return false;
        }
        String guid = generator.getUniqueId();
        SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
        if(group == null) {
            return false;
        }

        final JCheckBox groupBox = groupCheckBoxes.get(group.getGroupName());
        if(groupBox == null) {
            return false;
        }

        final JCheckBox generatorBox = findGeneratorCheckBox(generator.getUniqueId());
        if(generatorBox == null) {
            return false;
        }

        final DisclosureButton disclosureButton = groupDisclosureButtons.get(group);
        if(disclosureButton == null) {
            return false;
        }

        final SequenceAnnotationGroup finalGroup = group;
        viewer.controls.setEntireControlsPanelOpen(true);
        if(!disclosureButton.isSelected()) {
            // The panel is made visible directly, because setSelected alone is not shown to notify
            // the disclosure listener. The saved expansion preference is left unchanged.
            disclosureButton.setSelected(true);
            groupPanels.get(finalGroup).setVisible(true);
        }
        generatorBox.setSelected(true);
        groupBox.setSelected(true);
        viewer.annotationSet.setGroupVisible(finalGroup, true);
        setGeneratorChecked(guid, true);

        generatorBox.scrollRectToVisible(generatorBox.getBounds());
        updateGeneratorButtons();

        expandableOptions.setOpen(optionsPanel, true);

        ComponentFlasher.flashComponent(generatorBox);

        viewer.annotationSet.updateAll();
        return true;
    }

    /**
     * Returns null when the id matches no generator, the generator has no group, or no checkboxes
     * were built under that group's name.
     */
    private JCheckBox findGeneratorCheckBox(String generatorId) {
        SequenceAnnotationGenerator generator = viewer.annotationEditor.getGeneratorById(generatorId);
        if(generator == null) {
            return null;
        }

        SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
        if(group == null) {
            return null;
        }

        Map<String, JCheckBox> checksForHeli = generatorCheckBoxes.get(group.getGroupName());
        if(checksForHeli == null) {
            return null;
        }

        return checksForHeli.get(generatorId);
    }

    public void setGeneratorChecked(String guid, boolean checked) {
        // Passes false as the third argument, whereas the generator checkbox listener and
        // saveGeneratorStates pass true.
        viewer.annotationSet.setGeneratorChecked(guid, checked, false);
        JCheckBox box = findGeneratorCheckBox(guid);
        box.setSelected(checked);
    }

    /**
     * Loads each generator's stored check and applies it to both the annotation set and its
     * checkbox.
     */
    public void applyStoredChecks() {
        for (SequenceAnnotationGenerator generator : viewer.annotationEditor.getGenerators()) {
            String guid = generator.getUniqueId();
            boolean isChecked = viewer.annotationSet.loadGeneratorChecked(guid);
            setGeneratorChecked(guid, isChecked);
        }
    }

    /**
     * Writes each generator's current check back with true as the third argument, the same call
     * the generator checkbox listener makes.
     */
    public void saveGeneratorStates() {
        for (SequenceAnnotationGenerator generator : viewer.annotationEditor.getGenerators()) {
            String guid = generator.getUniqueId();
            boolean isChecked = viewer.annotationSet.isGeneratorChecked(guid);
            viewer.annotationSet.setGeneratorChecked(guid, isChecked, true);
        }
    }

    public void repaintPanel() {
        // annotationsPanel exists only after the first rebuildAnnotationList, which runs in
        // addToOptions.
        annotationsPanel.repaint();
    }
}
