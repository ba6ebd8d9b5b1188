/*
 * Builds the Graphs section of the viewer's expandable control panel. Each graph group gets a row
 * with a visibility checkbox and a height spinner, plus that group's own options panel if it has
 * one. A shared sliding-window-size spinner is added when any graph factory supports sliding
 * windows. The first graph of each group drives the controls, and height and option changes are
 * passed on to the rest of its group. A GraphControlsEnabler gathers the components so the master
 * "Graphs" checkbox and each graph checkbox can enable or disable them. buildGraphOptions may be
 * called again; it removes the section it added before and re-adds the new one at the same index.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.ViewSettings;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.Graph;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

/**
 * Handles Graph panel in control panel of Sequence Viewer
 */
public class GraphOptionsPanel {
    private SequenceViewerModel viewer;
    private ExpandableOptions options;

    /**
     * Only created when some graph supports sliding windows; updateSlidingWindowControl does
     * nothing while windowLabel is still null.
     */
    private JSpinner windowSpinner = null;
    /**
     * Holds the section added by the last build, so the next rebuild can find and remove it; null
     * before the first build.
     */
    private ExpandableOptions.ExpandableOptionsPanel graphsPanel = null;
    private GLabel windowLabel = null;

    public GraphOptionsPanel(SequenceViewerModel viewer, ExpandableOptions options) {
        this.viewer = viewer;
        this.options = options;
        buildGraphOptions();
    }

    /**
     * Create a list of toggles to show and hide graphs.
     * Also give the user controls to choose the sliding window size, and the height of each graph.
     */
    public void buildGraphOptions() {
        final ViewSettings settings = this.viewer.settings;
        // Stays -1 on the first build; on a rebuild it holds the removed section's index, which is
        // passed to addOption at the end so the new section takes the old one's place.
        int indexToReplace = -1;
        if(graphsPanel != null) {
            indexToReplace = options.removeOption(graphsPanel);
            assert indexToReplace >= 0 : "We should find the existing panel to remove it";
        }

        JPanel graphsPanelContent = new JPanel();
        graphsPanelContent.setLayout(new BoxLayout(graphsPanelContent, BoxLayout.Y_AXIS));
        // Starts from the master showGraphs setting; every control built below is registered with
        // it so enabling can be recomputed in one call.
        final GraphControlsEnabler rebuilder = new GraphControlsEnabler(settings.showGraphs);

        List<List<Graph>> allGraphs = viewer.renderData.getGraphs();
        // Returns before anything is added, so on a rebuild with no graphs the old section stays
        // removed and no Graphs section is shown.
        if (allGraphs.isEmpty()) {
            return;
        }

        boolean isAnySlidingWindow = false;
        // Each inner list is one group of graphs that shares a single set of controls.
        for (final List<Graph> graphs : allGraphs) {
            final Graph graph = graphs.get(0);  // get any graph just to register callbacks, find if allow sliding window, etc
            if (graph.getFactory().supportsSlidingWindows()) {
                isAnySlidingWindow = true;
            }
            // Graphs marked Pro-only get a ProOnlyComponents checkbox instead of a plain
            // GCheckBox.
            final JCheckBox checkBox = graph.isProOnly() ? new ProOnlyComponents.CheckBox(graph.getName()) : new GCheckBox(graph.getName());
            final String description = graph.getFactory().getDescription();
            if(description != null && description.length() > 0) {
                checkBox.setToolTipText(description);
            }

            GPanel panel = new GPanel(new BorderLayout());
            checkBox.setSelected(graph.isVisible());
            // Toggling visibility saves the preference and refreshes the general controls. It then
            // recomputes enabled states, so this row's height spinner and options follow the
            // checkbox, and refreshes the sliding-window control because the set of visible
            // sliding-window graphs may have changed.
            checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean selected = checkBox.isSelected();
                    graph.setVisible(selected);
                    viewer.controls.preferenceChanged();
                    viewer.controls.generalControls.updateControls();
                    rebuilder.updateEnabledStates();
                    updateSlidingWindowControl();
                }
            });
            rebuilder.addComponent(checkBox);
            checkBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);

            // Height range is 10 to 700 pixels in steps of 5, starting from the graph's current
            // height.
            final SpinnerNumberModel heightModel = new SpinnerNumberModel(graph.getHeight(), 10, 700, 5);
            final JSpinner heightSpinner = new JSpinner();
            heightSpinner.setModel(heightModel);
            heightSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    int newHeight = heightModel.getNumber().intValue();
                    // The new height is stored on the first graph only, then updateHeight is
                    // called on every graph in the group, including that first one.
                    graph.setHeight(newHeight);
                    for (Graph loopGraph : graphs) {
                        loopGraph.updateHeight();
                    }
                    viewer.controls.preferenceChanged();
                }
            });
            heightSpinner.setToolTipText("Graph height (in pixels)");
            // Registered as dependent on this row's checkbox, so the enabler can tie the spinner's
            // enabled state to it.
            rebuilder.addDependentComponent(heightSpinner, checkBox);
            panel.add(checkBox, BorderLayout.CENTER);
            panel.add(heightSpinner, BorderLayout.EAST);
            graphsPanelContent.add(panel);

            final Options graphOptions = graph.getOptions();
            if (graphOptions != null) {
                // updatingOptions stops the listener from running again while it is already
                // copying values.
                final AtomicBoolean updatingOptions = new AtomicBoolean(false);
                // restoring is set around restorePreferences below, so restored values still reach
                // the group but are not saved again and trigger no recalculation.
                final AtomicBoolean restoring = new AtomicBoolean(false);
                graphOptions.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        if (updatingOptions.get()) return;
                        updatingOptions.set(true);

                        // Copies every option by name from the first graph to the rest of the
                        // group; for a group of three graphs, each value is set on the other two.
                        for (Options.Option option : graphOptions.getOptions()) {
                            for (Graph loopGraph : graphs) {
                                if (loopGraph != graph) {
                                    Options otherOptions = loopGraph.getOptions();
                                    otherOptions.setValue(option.getName(), option.getValue());
                                }
                            }
                        }
                        // Only user edits save preferences, recalculate this group's graphs and
                        // report a preference change.
                        if (!restoring.get()) {
                            graphOptions.savePreferences();
                            viewer.renderData.recalculateGraphs(graphs);
                            viewer.controls.preferenceChanged();
                        }
                        updatingOptions.set(false);
                    }
                });

                restoring.set(true);
                graphOptions.restorePreferences();
                restoring.set(false);
                graphOptions.setInScrollPane(false); // grow dynamically
                JPanel optionsComponent = graphOptions.getPanel();
                if (optionsComponent != null) {
                    // The blank label on the west side indents the options panel under its
                    // checkbox.
                    GPanel indent = new GPanel(new BorderLayout());
                    indent.add(new JLabel(" "), BorderLayout.WEST);
                    indent.add(optionsComponent, BorderLayout.CENTER);
                    graphsPanelContent.add(indent);
                    rebuilder.addDependentComponent(optionsComponent, checkBox);
                }
            }
        }


        // Master checkbox passed to addOption with the section; it writes settings.showGraphs and
        // enables or disables every registered control.
        final GCheckBox desiredGraphs = new GCheckBox("Graphs", true);
        desiredGraphs.setSelected(settings.showGraphs);
        desiredGraphs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                settings.showGraphs = desiredGraphs.isSelected();
                viewer.controls.preferenceChanged();
                viewer.controls.generalControls.updateControls();
                rebuilder.setGraphsEnabled(settings.showGraphs);
            }
        });

        if (isAnySlidingWindow) {
            // Window size ranges from 1 to 99 in steps of 1, starting from the saved setting.
            final SpinnerNumberModel windowSizeModel = new SpinnerNumberModel(settings.slidingWindowSize, 1, 99, 1);
            windowSpinner = new JSpinner();
            windowSpinner.setModel(windowSizeModel);
            windowSpinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    settings.slidingWindowSize = (Integer) windowSizeModel.getValue();
                    viewer.controls.preferenceChanged();
                }
            });

            final GPanel panel = new GPanel(new BorderLayout());
            final GLabel windowLabel = new GLabel(" Sliding window size:");
            this.windowLabel = windowLabel;
            panel.add(windowLabel, BorderLayout.CENTER);
            panel.add(windowSpinner, BorderLayout.EAST);
            graphsPanelContent.add(panel);
            rebuilder.addComponent(windowSpinner);
            rebuilder.addComponent(windowLabel);
        }
        // Initial enabled states are applied only after every component has been registered.
        rebuilder.updateEnabledStates();
        updateSlidingWindowControl();

        graphsPanel = options.addOption("graphs", "Graphs", graphsPanelContent, desiredGraphs, false, indexToReplace);
    }

    /**
     * A helper method to enable/disable and label the sliding window control.
     */
    void updateSlidingWindowControl() {
        if (windowLabel == null) return;
        final boolean selected = viewer.settings.showGraphs;
        boolean isAny = false;
        List<List<Graph>> allGraphs = viewer.renderData.getGraphs();
        List<String> names = new ArrayList<String>();
        // Every supporting graph is named in the tooltip whether visible or not, but isAny needs
        // at least one of them to be visible.
        for (List<Graph> graphList : allGraphs) {
            Graph graph = graphList.get(0);
            if (graph.getFactory().supportsSlidingWindows()) {
                names.add("<b>" + graph.getName() + "</b>");
                if (graph.isVisible()) {
                    isAny = true;
                }
            }
        }
        String text = "<html>Applies a sliding window (averaging of the graph value over adjacent " + viewer.getResiduesName() + ") <br>" +
                "to graphs that support it.";
        if (names.isEmpty()) {
            text += " There are no graphs currently available that support sliding windows";
        } else {
            text += " Graphs that support sliding windows are: <br>" + StringUtilities.join("<br>", names);
        }
        text += "</html>";
        windowLabel.setToolTipText(text);
        windowSpinner.setToolTipText(text);
        // For example, if graphs are shown but the only supporting graph is hidden, both the label
        // and the spinner are disabled.
        windowLabel.setEnabled(selected && isAny);
        windowSpinner.setEnabled(selected && isAny);
    }
}
