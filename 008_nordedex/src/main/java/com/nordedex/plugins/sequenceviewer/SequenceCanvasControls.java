/*
 * Builds the side panel of collapsible option sections that control a SequenceCanvas: zoom,
 * graphs, annotations, layout, colors, default zoom levels and statistics. Each section is a panel
 * of Swing controls registered with an ExpandableOptions container. Most listeners write one field
 * of the canvas's shared SequenceCanvasPreferences and then call refreshFromControls, which saves
 * the preferences and redraws the canvas. Some sections pair an inner checkbox with a header
 * checkbox bound to the same preference, and each listener copies the new value to its partner.
 * The canvas sends selection results back through setSelectionLength, updateSimilarity and
 * updateFrequencies, which rewrite the statistics labels.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.ZoomPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.evolution.sequences.State;

public class SequenceCanvasControls extends JPanel {

    private SequenceCanvas canvas;
    private JLabel similarityLabel;
    /**
     * Last value given to updateSimilarity, kept so updateStatisticsLabel can show it again when
     * only the length changes.
     */
    private double percentageSimilarity;
    private JLabel statisticsLabel;
    private JLabel lengthLabel;
    /**
     * Last value given to setSelectionLength; it stays 0 until the first call, and that 0 is what
     * the labels show at first.
     */
    private int selectionLength;
    /**
     * Emptied and refilled on every updateFrequencies call with one monospaced label per state.
     */
    private JPanel frequenciesPanel;
    public JTextArea frequenciesTextArea;
    /**
     * Same object as canvas.preferences, so a write through this field is seen by the canvas on
     * its next refresh.
     */
    public SequenceCanvasPreferences preferences;
    /**
     * Created only when there are graph scorers or more than one sequence, and null otherwise.
     */
    private JCheckBox showNamesCheckbox;
    private JCheckBox showGraphNamesCheckbox = null;

    /**
     * Each add*Options call builds one section and registers it with opt, in this call order.
     * addStatisticsOptions creates lengthLabel and statisticsLabel, which setSelectionLength and
     * updateFrequencies write to directly, so those public methods depend on construction having
     * finished.
     */
    public SequenceCanvasControls(final SequenceCanvas canvas) {
        super(new BorderLayout());
        this.canvas = canvas;
        this.preferences = canvas.preferences;

        ExpandableOptions opt = new ExpandableOptions(false, preferences.prefs);
        addZoomLevelOption(opt);
        addGraphOptions(opt);
        addAnnotationOptions(opt);
        addLayoutOptions(opt);
        addColorOptions(opt);
        addZoomOptions(opt);
        addStatisticsOptions(opt);
        setOpaque(true);

        add(opt, BorderLayout.CENTER);
        add(Box.createVerticalGlue(), BorderLayout.SOUTH);
    }

    /**
     * Hands the new ZoomPanel to the canvas's zoom object as its zoomPanel. Each change the panel
     * reports is forwarded to setZoom with the panel's zoomLevel and false.
     */
    private void addZoomLevelOption(ExpandableOptions opt) {
        final ZoomPanel panel = new ZoomPanel();
        panel.addZoomListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                getCanvas(SequenceCanvasControls.this).zoom.setZoom(panel.zoomLevel, false);
            }
        });
        canvas.zoom.zoomPanel = panel;
        opt.addOption("zoom_level", "Zoom Level", panel, null, true);
    }

    private void addZoomOptions(ExpandableOptions opt) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 1, 1, 1);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        final JCheckBox autoZoomCheckbox = new JCheckBox("Auto-zoom to selection");
        final JCheckBox zoomOptionsCheckbox = new JCheckBox("Zoom Options");
        autoZoomCheckbox.setToolTipText("If you turn this option off, you can still auto-zoom to a point or annotation by double-clicking on it.");
        autoZoomCheckbox.setSelected(preferences.automaticZoom);
        zoomOptionsCheckbox.setSelected(preferences.automaticZoom);
        // The inner checkbox and the header checkbox both edit preferences.automaticZoom. Each
        // listener copies the new value to the other box, and setSelected fires no ActionEvent, so
        // the copy does not trigger the other listener again.
        autoZoomCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.automaticZoom = autoZoomCheckbox.isSelected();
                refreshFromControls(SequenceCanvasControls.this);
                zoomOptionsCheckbox.setSelected(preferences.automaticZoom);
            }
        });

        zoomOptionsCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.automaticZoom = zoomOptionsCheckbox.isSelected();
                refreshFromControls(SequenceCanvasControls.this);
                autoZoomCheckbox.setSelected(preferences.automaticZoom);
            }
        });


        autoZoomCheckbox.setOpaque(false);
        panel.add(autoZoomCheckbox, c);

        JLabel zoomLevelsLabel = new JLabel("Default zoom level:");
        // Indents the heading by 5 pixels; the two rows below build their own constraints.
        c.insets = new Insets(1, 5, 1, 1);
        panel.add(zoomLevelsLabel, c);

        addZoomLevelRow(panel, "  with annotations", true);
        addZoomLevelRow(panel, "  without annotations", false);

        opt.addOption("zoom_options", "Zoom Options", panel, zoomOptionsCheckbox, false);
    }

    /**
     * Adds a label and combo box row that converts one stored default zoom to one of four choices,
     * and back again when the user picks one. Both directions use the same four levels, so a value
     * written by the listener reads back as the same index.
     */
    private void addZoomLevelRow(JPanel panel, String text, final boolean withAnnotations) {
        final JComboBox w;
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 1, 1, 1);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0;
        c.gridwidth = 1;
        JLabel label = new JLabel(text);
        c.insets = new Insets(0, 10, 0, 0);
        c.weightx = 0.1;
        panel.add(label, c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;

        w = new JComboBox();
        w.addItem("minimum");
        w.addItem("50%");
        w.addItem("71%");
        w.addItem("100%");

        double z = preferences.defaultZoomWithoutAnnotations;
        if (withAnnotations) {
            z = preferences.defaultZoomWithAnnotations;
        }
        // Converts the stored value to an index: above 0.9 is 100%, above 0.7 is 71%, above 0.4 is
        // 50%, and anything else is minimum. For example, 0.71 passes the 0.4 and 0.7 tests but
        // not 0.9, giving index 2; 0.3 gives 0.
        int v = 0;
        if (z > 0.4) {
            v = 1;
        }
        if (z > 0.7) {
            v = 2;
        }
        if (z > 0.9) {
            v = 3;
        }
        w.setSelectedIndex(v);
        w.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int v = w.getSelectedIndex();
                // Index 0 writes 0, which the reading side above maps back to minimum; indexes 1,
                // 2 and 3 write 0.5, 0.71 and 1.
                double z = 0;
                if (v == 1) {
                    z = 0.5;
                }
                if (v == 2) {
                    z = 0.71;
                }
                if (v == 3) {
                    z = 1;
                }
                if (withAnnotations) {
                    preferences.defaultZoomWithAnnotations = z;
                } else {
                    preferences.defaultZoomWithoutAnnotations = z;
                }
                // This path calls preferences.save directly instead of refreshFromControls, and
                // then zooms the canvas to the chosen level with true as the second argument.
                preferences.save();
                getCanvas(SequenceCanvasControls.this).zoom.setZoom(z, true);
            }
        });
        panel.add(w, c);
    }


    /**
     * The percentage is stored before the null check, so it is kept even when no similarity label
     * exists, which happens with fewer than two sequences. Math.round turns 66.6 into 67, so the
     * label shows "Identical Sites: 80 (67%)" for 80 identical sites.
     */
    public void updateSimilarity(int identicalSites, double percentageSimilarity) {
        this.percentageSimilarity = percentageSimilarity;
        if (similarityLabel == null) {
            return;
        }
        int total = identicalSites;
        String percentage = "" + Math.round(percentageSimilarity) + "%";
        similarityLabel.setText("Identical Sites: " + total + " (" + percentage + ")");
        updateStatisticsLabel();
    }

    /**
     * Updates both the length line and the statistics header text.
     */
    public void setSelectionLength(int length) {
        this.selectionLength = length;
        lengthLabel.setText("Length: " + length);
        updateStatisticsLabel();
    }

    /**
     * Builds one text row per state, in columns: the state, its count, its share of all counted
     * states and, when some states are ambiguous or gaps, its share of defined residues only. Four
     * separate passes walk counts.entrySet() and use the running index i to match rows to entries.
     * The map must therefore not change during the call and must iterate in the same order each
     * time. An empty map gives no rows and no division.
     */
    public void updateFrequencies(Map<State, Integer> counts) {
        frequenciesPanel.removeAll();
        frequenciesPanel.setLayout(new BoxLayout(frequenciesPanel, BoxLayout.Y_AXIS));
        int count = 0;
        int totalDefinedResidues = 0;

        // count sums every state; totalDefinedResidues skips ambiguous and gap states. With A=30,
        // C=10 and an ambiguous N=10, count is 50 and totalDefinedResidues is 40.
        for (Map.Entry<State, Integer> entry : counts.entrySet()) {
            count += entry.getValue();
            if (!entry.getKey().isAmbiguous() && !entry.getKey().isGap()) {
                totalDefinedResidues += entry.getValue();
            }
        }

        int i = 0;
        String[] labels = new String[counts.size()];
        for (Map.Entry<State, Integer> entry : counts.entrySet()) {
            labels[i++] = entry.getKey() + ": ";
        }

        i = 0;
        // The array is passed to alignWidths before each new column is appended. The rows are
        // later drawn in a monospaced font.
        SequenceCanvasUtilities.alignWidths(null, labels);
        for (Map.Entry<State, Integer> entry : counts.entrySet()) {
            labels[i] += entry.getValue();
            i++;
        }

        i = 0;
        SequenceCanvasUtilities.alignWidths(null, labels);
        for (Map.Entry<State, Integer> entry : counts.entrySet()) {
            int v = entry.getValue();
            // Share of all counted states: in the example, A gets 3000/50 = 60.0. The %04.1f
            // pattern pads to at least four characters with leading zeros, so 5.0 prints as 05.0,
            // while 100.0 keeps all five characters.
            double fraction = ((double) (v * 100)) / ((double) count);
            labels[i] += String.format(" (%04.1f%%)", fraction);
            i++;


        }


        // Ambiguous and gap states are excluded from the second percentage column
        if (count != totalDefinedResidues && totalDefinedResidues > 0) {
            // Runs only when some counted states are ambiguous or gaps and at least one is
            // defined, so the division never uses zero. In the example, A's second column is
            // 3000/40 = 75.0. N gets an empty string, so its row ends after the first percentage.
            i = 0;
            SequenceCanvasUtilities.alignWidths(null, labels);
            for (Map.Entry<State, Integer> entry : counts.entrySet()) {
                State s = entry.getKey();
                int v = entry.getValue();
                String percentage = "";
                if (!s.isAmbiguous() && !s.isGap()) {
                    double fraction = ((double) (v * 100)) / ((double) totalDefinedResidues);
                    percentage = String.format(" (%04.1f%%)", fraction);
                }
                labels[i++] += percentage;
            }
        }

        for (String s : labels) {
            JLabel label = new JLabel(s);
            // The monospaced font takes its size from the label's default font, so the rows match
            // the size of the surrounding text.
            Font font = new Font("Monospaced", Font.PLAIN, label.getFont().getSize());
            label.setFont(font);
            frequenciesPanel.add(label);
        }

        // revalidate lays out the new children; removeAll at the start has already discarded the
        // previous rows.
        frequenciesPanel.revalidate();
    }

    /**
     * Produces "Statistics (120, 67%)" when a similarity label exists and "Statistics (120)"
     * otherwise, using the last stored length and percentage.
     */
    private void updateStatisticsLabel() {
        String text = "Statistics (" + selectionLength;
        if (similarityLabel != null) {
            text += ", " + Math.round(percentageSimilarity) + "%";
        }
        text += ")";
        statisticsLabel.setText(text);
    }

    /**
     * Creates the labels that the public update methods write into. similarityLabel exists only
     * with two or more sequences. Its absence makes updateSimilarity return early and makes
     * updateStatisticsLabel leave out the percentage.
     */
    private void addStatisticsOptions(ExpandableOptions opt) {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        lengthLabel = new JLabel("");
        lengthLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
        panel.add(lengthLabel);

        if (canvas.sequences.length >= 2) {
            similarityLabel = new JLabel("");
            similarityLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
            panel.add(similarityLabel);
        }

        JLabel frequenciesLabel = new JLabel("Residue Frequencies: ");
        frequenciesLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
        panel.add(frequenciesLabel);

        frequenciesPanel = new JPanel();
        frequenciesPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

        // statisticsLabel is not added to the panel; it is passed to addOption as the section's
        // fourth argument.
        statisticsLabel = new JLabel("");

        panel.add(frequenciesPanel);

        // Fills lengthLabel and statisticsLabel with the current length, 0 on first build, so
        // neither starts blank. statisticsLabel must exist before this call, which is why it is
        // created above.
        setSelectionLength(selectionLength);

        opt.addOption("statistics", "Statistics", panel, statisticsLabel, false);
    }

    private void addLayoutOptions(ExpandableOptions opt) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Each checkbox in this section writes one preference flag and then calls
        // refreshFromControls.
        final JCheckBox residuePositiosnCheckbox = new JCheckBox("Show residue positions");
        residuePositiosnCheckbox.setSelected(preferences.showResiduePositionLabels);
        residuePositiosnCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.showResiduePositionLabels = residuePositiosnCheckbox.isSelected();
                refreshFromControls(SequenceCanvasControls.this);
            }
        });
        residuePositiosnCheckbox.setOpaque(false);
        panel.add(residuePositiosnCheckbox);

        final JCheckBox tickerCheckbox = new JCheckBox("Show spaces every 10 residues");
        tickerCheckbox.setSelected(preferences.showSpaces);
        tickerCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.showSpaces = tickerCheckbox.isSelected();
                refreshFromControls(SequenceCanvasControls.this);
            }
        });
        tickerCheckbox.setOpaque(false);
        panel.add(tickerCheckbox);

        final JCheckBox wrapCheckbox = new JCheckBox("Wrap sequence");
        // wrapCheckbox in the panel and layoutCheckbox in the section header both edit
        // preferences.wrapping and mirror each other. Either one also enables or disables the
        // 10-residue boundary checkbox.
        final JCheckBox layoutCheckbox = new JCheckBox("Layout");
        wrapCheckbox.setSelected(preferences.wrapping);
        layoutCheckbox.setSelected(preferences.wrapping);
        wrapCheckbox.setOpaque(false);

        panel.add(wrapCheckbox);

        final JCheckBox wrapBoundaryCheckbox = new JCheckBox("Wrap on 10-residue boundaries");
        wrapCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.wrapping = wrapCheckbox.isSelected();
                refreshFromControls(SequenceCanvasControls.this);
                wrapBoundaryCheckbox.setEnabled(preferences.wrapping);
                layoutCheckbox.setSelected(preferences.wrapping);
            }
        });

        layoutCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.wrapping = layoutCheckbox.isSelected();
                refreshFromControls(SequenceCanvasControls.this);
                wrapBoundaryCheckbox.setEnabled(preferences.wrapping);
                wrapCheckbox.setSelected(preferences.wrapping);
            }
        });


        wrapBoundaryCheckbox.setSelected(preferences.wrapWithSpaces);
        wrapBoundaryCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.wrapWithSpaces = wrapBoundaryCheckbox.isSelected();
                refreshFromControls(SequenceCanvasControls.this);
            }
        });
        // Starts disabled when wrapping is off, matching the state the wrap listeners set later.
        wrapBoundaryCheckbox.setEnabled(preferences.wrapping);
        wrapBoundaryCheckbox.setOpaque(false);
        panel.add(wrapBoundaryCheckbox);

        List<GraphScorer> graphScorers = canvas.graphs.graphScorers;
        // The names option appears only when there are graph scorers or more than one sequence.
        // When graphs are present, the label also mentions graph names.
        if (graphScorers.size() > 0 || canvas.sequences.length > 1) {
            String name = "Show sequence names";
            if (graphScorers.size() > 0) {
                name = "Show sequence and graph names";
            }
            showNamesCheckbox = new JCheckBox(name);
            showNamesCheckbox.setSelected(preferences.showNames);
            showNamesCheckbox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Reads the box through the static accessor. The graph names box is updated
                    // only when that field holds a box.
                    preferences.showNames = getShowNamesCheckbox(SequenceCanvasControls.this).isSelected();
                    if (getShowGraphNamesCheckbox(SequenceCanvasControls.this) != null) {
                        getShowGraphNamesCheckbox(SequenceCanvasControls.this).setSelected(preferences.showNames);
                    }
                    refreshFromControls(SequenceCanvasControls.this);
                }
            });

            showNamesCheckbox.setOpaque(false);
            panel.add(showNamesCheckbox);
        }

        opt.addOption("layout_options", "Layout", panel, layoutCheckbox, false);
    }

    /**
     * Builds the Annotations section: a master checkbox in the header; a compress option, or a
     * label when there are no annotations; one checkbox and color swatch per annotation type; and
     * Show All and Hide All buttons when there are at least two types.
     */
    private void addAnnotationOptions(ExpandableOptions opt) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 1, 1, 1);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTH;
        c.gridwidth = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;

        final List<AnnotationType> annotationTypes = canvas.annotations.annotationTypes;
        final boolean hasAnnotations = annotationTypes.size() > 0;
        final JButton showAllB = new JButton("Show All");
        final JButton hideAllB = new JButton("Hide All");
        final JPanel panel = new JPanel();
        final JCheckBox annotationsCheckbox = new JCheckBox("Annotations");
        // all is true only when the preferences ask for annotations and at least one type exists.
        // It sets the starting enabled state of every inner control. With no types, the header box
        // is unchecked and disabled even if showAnnotations is stored as true.
        boolean all = preferences.showAnnotations && hasAnnotations;
        annotationsCheckbox.setSelected(all);
        annotationsCheckbox.setEnabled(hasAnnotations);
        annotationsCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean b = annotationsCheckbox.isSelected();
                // The preference is written only when types exist, but the enabling below still
                // runs. getComponents returns only direct children, so the Show All and Hide All
                // buttons inside buttonPanel are enabled separately.
                if (hasAnnotations) {
                    preferences.showAnnotations = b;
                    refreshFromControls(SequenceCanvasControls.this);
                }
                for (Component c : panel.getComponents()) {
                    c.setEnabled(b);
                }
                showAllB.setEnabled(b);
                hideAllB.setEnabled(b);
            }
        });
        annotationsCheckbox.setOpaque(false);
        panel.setLayout(new GridBagLayout());
        panel.setOpaque(false);


        JComponent c2;
        if (hasAnnotations) {
            final JCheckBox compressable = new JCheckBox("Compress annotations");
            c2 = compressable;
            compressable.setSelected(preferences.compressAnnotations);
            compressable.setEnabled(all);
            compressable.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    preferences.compressAnnotations = compressable.isSelected();
                    refreshFromControls(SequenceCanvasControls.this);
                }
            });
            compressable.setOpaque(false);
        } else {
            JLabel noAnnotationsLabel = new JLabel(canvas.sequences.length == 1 ? "This sequence has no annotations"
                    : "These sequences have no annotations");
            c2 = noAnnotationsLabel;
            noAnnotationsLabel.setOpaque(false);
        }

        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(c2, c);

        final List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
        // Each type fills one grid row: its checkbox, labeled with the type's count, then a
        // bordered swatch in the type's color that takes the remaining width.
        for (final AnnotationType type : annotationTypes) {
            final JCheckBox annotationTypeCheckbox = new JCheckBox(type.name + " (" + type.count + ")");
            checkBoxes.add(annotationTypeCheckbox);
            annotationTypeCheckbox.setEnabled(all);
            annotationTypeCheckbox.setSelected(type.visible);
            annotationTypeCheckbox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getCanvas(SequenceCanvasControls.this).annotations.setVisible(type.name, annotationTypeCheckbox.isSelected());
                    // Any single-type toggle clears defaultAllAnnotationsVisible; only Show All
                    // sets it back to true.
                    preferences.defaultAllAnnotationsVisible = false;
                    refreshFromControls(SequenceCanvasControls.this);
                }
            });
            annotationTypeCheckbox.setOpaque(false);

            c.insets = new Insets(1, 1, 1, 5);
            c.gridwidth = 1;
            c.anchor = GridBagConstraints.CENTER;
            c.weightx = 0;
            panel.add(annotationTypeCheckbox, c);

            JPanel cp = new JPanel();
            cp.setBackground(type.color);
            cp.setBorder(new LineBorder(Color.BLACK));

            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1;
            panel.add(cp, c);
        }
        // Resets the insets changed inside the loop, so the button row uses the plain 1-pixel
        // margin.
        c.insets = new Insets(1, 1, 1, 1);

        // With zero or one type the buttons are never added to the panel, although the
        // annotationsCheckbox listener still enables or disables them.
        if (annotationTypes.size() > 1) {
            showAllB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // The boxes are updated first. setSelected fires no ActionEvent, so the
                    // per-type listeners do not run, and visibility is set once through
                    // setAllVisible.
                    for (JCheckBox box : checkBoxes) {
                        box.setSelected(true);
                    }
                    getCanvas(SequenceCanvasControls.this).annotations.setAllVisible(true);
                    preferences.defaultAllAnnotationsVisible = true;
                    refreshFromControls(SequenceCanvasControls.this);
                }
            });
            hideAllB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    for (JCheckBox box : checkBoxes) {
                        box.setSelected(false);
                    }
                    getCanvas(SequenceCanvasControls.this).annotations.setAllVisible(false);
                    preferences.defaultAllAnnotationsVisible = false;
                    refreshFromControls(SequenceCanvasControls.this);
                }
            });
            hideAllB.setEnabled(all);
            showAllB.setEnabled(all);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setOpaque(false);
            buttonPanel.add(showAllB);
            buttonPanel.add(hideAllB);
            panel.add(buttonPanel, c);
        }

        opt.addOption("annotations", "Annotations", panel, annotationsCheckbox, false);
    }


    /**
     * Adds a labeled combo box for one list of color schemes and applies the saved or default
     * scheme to the canvas colors straight away. Both the label and the combo box are appended to
     * list so the Colors checkbox can enable or disable them.
     */
    private void addColorSchemeRow(List<JComponent> list, JPanel panel, final ColorScheme[] series, String text, final String prefKey, final boolean foreground) {
        final SequenceCanvasColors colors = canvas.colors;
        String color = preferences.prefs.get(prefKey, "");
        final JComboBox w = new JComboBox();
        // Defaults to the first scheme for the foreground and the second for the background, unless a saved name matches
        int currentScheme = 0;
        int i = 0;
        if (!foreground) {
            currentScheme = 1;
        }
        ColorScheme selected = null;
        // The default index is matched first, and a later saved-name match overrides it. For a
        // background list [A, B, C] with the saved name C, i=1 selects B, then i=2 matches C,
        // leaving C at index 2. If the saved name is A, i=0 moves currentScheme to 0, so B is
        // never chosen.
        for (ColorScheme c : series) {
            w.addItem(c);
            if (currentScheme == i || c.toString().equals(color)) {
                selected = c;
                currentScheme = i;
            }
            i++;
        }
        // The scheme is applied while the controls are being built, before any user action, so the
        // canvas starts with the stored choice.
        if (foreground) {
            colors.setForegroundScheme(selected);
        } else {
            colors.setBackgroundScheme(selected);
        }
        w.setSelectedIndex(currentScheme);
        w.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ColorScheme scheme = (ColorScheme) w.getSelectedItem();
                // Stores the scheme's name under prefKey, the key read at the top of this method.
                // The redraw calls canvas.refresh directly rather than refreshFromControls.
                preferences.prefs.put(prefKey, scheme.getName());
                if (foreground) {
                    colors.setForegroundScheme(scheme);
                } else {
                    colors.setBackgroundScheme(scheme);
                }
                getCanvas(SequenceCanvasControls.this).refresh();
            }
        });

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 1, 1, 1);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0;
        c.gridwidth = 1;
        JLabel label = new JLabel(text);
        c.insets = new Insets(0, 5, 0, 0);
        c.weightx = 0.1;
        panel.add(label, c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        panel.add(w, c);
        list.add(label);
        list.add(w);
    }

    private void addColorOptions(ExpandableOptions opt) {
        final SequenceCanvasColors colors = canvas.colors;

        // Keys are split by sequence kind, so protein and nucleotide views each keep their own
        // schemes, for example under nucleotide_color_foreground_scheme.
        String type = colors.isProtein ? "protein_" : "nucleotide_";

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        final List<JComponent> components = new ArrayList<JComponent>();
        addColorSchemeRow(components, panel, colors.getForegroundSchemes(), "Foreground", type + "color_foreground_scheme", true);
        addColorSchemeRow(components, panel, colors.getBackgroundSchemes(), "Background", type + "color_background_scheme", false);
        final JCheckBox colorsCheckbox = new JCheckBox("Colors");
        colorsCheckbox.setSelected(preferences.showColors);
        // The scheme rows follow showColors: they start disabled when colors are off and are
        // toggled together with the header checkbox.
        for (JComponent c : components) {
            c.setEnabled(preferences.showColors);
        }

        colorsCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean b = colorsCheckbox.isSelected();
                preferences.showColors = b;
                refreshFromControls(SequenceCanvasControls.this);

                for (JComponent c : components) {
                    c.setEnabled(b);
                }

            }
        });

        opt.addOption("colors", "Colors", panel, colorsCheckbox, false);
    }
    
    private void addGraphOptions(ExpandableOptions opt) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        final List<JComponent> checkBoxes = new ArrayList<JComponent>();
        List<GraphScorer> graphScorers = canvas.graphs.graphScorers;
        // With no graph scorers the method returns before registering anything, so no Graphs
        // section appears. Otherwise each scorer gets a checkbox that sets the shown flag on the
        // scorer itself and then refreshes.
        if (graphScorers.size() == 0) {
            return;
        }

        for (final GraphScorer scorer : graphScorers) {
            final JCheckBox checkBox = new JCheckBox(scorer.getName());
            checkBox.setSelected(scorer.isShown());
            checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean b = checkBox.isSelected();
                    scorer.setShown(b);
                    refreshFromControls(SequenceCanvasControls.this);
                }
            });
            checkBoxes.add(checkBox);
            checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(checkBox);
        }

        // The header checkbox writes preferences.showGraphs and enables or disables the scorer
        // boxes. The window size spinner is not in that list, so it stays enabled.
        final JCheckBox showGraphsCheckbox = new JCheckBox("Graphs");
        showGraphsCheckbox.setSelected(preferences.showGraphs);
        for (JComponent c : checkBoxes) {
            c.setEnabled(preferences.showGraphs);
        }
        showGraphsCheckbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean b = showGraphsCheckbox.isSelected();
                preferences.showGraphs = b;
                refreshFromControls(SequenceCanvasControls.this);

                for (JComponent c : checkBoxes) {
                    c.setEnabled(b);
                }

            }
        });


        // Window sizes run from 1 to 99 in steps of 1. SpinnerNumberModel throws
        // IllegalArgumentException if the stored graphWindowSize lies outside that range.
        final SpinnerNumberModel model = new SpinnerNumberModel(preferences.graphWindowSize, 1, 99, 1);
        final JSpinner spinner = new JSpinner();
        spinner.setModel(model);

        // Every value change, including each arrow click, saves the preferences and redraws the
        // canvas.
        spinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                preferences.graphWindowSize = (Integer) model.getValue();
                refreshFromControls(SequenceCanvasControls.this);
            }
        });
        JPanel windowSizePanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 5, 5, 5);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = 1;
        windowSizePanel.add(new JLabel("Sliding window size:"), c);
        windowSizePanel.add(spinner, c);
        c.weightx = 1;
        // The empty label with weightx 1 takes the spare width, keeping the label and spinner at
        // their preferred sizes on the left.
        windowSizePanel.add(new JLabel(), c);


        windowSizePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(windowSizePanel);
        opt.addOption("graphs", "Graphs", panel, showGraphsCheckbox, false);
    }


    /**
     * Every change routed through refreshFromControls ends here: the preferences are saved first,
     * then the canvas redraws.
     */
    private void refresh() {
        preferences.save();
        canvas.refresh();
    }

    /**
     * Static accessors used by the anonymous listeners, which pass SequenceCanvasControls.this.
     */
    public static SequenceCanvas getCanvas(SequenceCanvasControls controls) {
        return controls.canvas;
    }

    public static void refreshFromControls(SequenceCanvasControls controls) {
        controls.refresh();
    }

    /**
     * Returns null when the layout section did not create the names checkbox.
     */
    public static JCheckBox getShowNamesCheckbox(SequenceCanvasControls controls) {
        return controls.showNamesCheckbox;
    }

    /**
     * Returns the field as it stands; the caller in the names listener checks for null before
     * using it.
     */
    public static JCheckBox getShowGraphNamesCheckbox(SequenceCanvasControls controls) {
        return controls.showGraphNamesCheckbox;
    }
}
