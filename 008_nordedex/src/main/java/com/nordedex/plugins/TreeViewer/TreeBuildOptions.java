/*
 * Builds a Swing options panel for tree building and reads it back into public fields that the
 * tree-building caller uses. Last-used choices are loaded from, and saved to, a per-package user
 * Preferences node. createOptionsPanel must run before validateOptions, because validateOptions
 * reads the widgets that createOptionsPanel creates. When sequences is null, only the support
 * threshold field (if resampling is on) appears. Listeners keep the outgroup combo enabled only
 * for methods that are not rooted, and the resampling widgets enabled only while the consensus box
 * is checked.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.components.OptionsPanel;
import com.nordedex.geneious.common.DefaultGeneiousOptionsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.trees.TreeBuilder;

public class TreeBuildOptions extends DefaultGeneiousOptionsPanel {

    /**
     * One static node shared by every instance, so keys such as "distanceMethod" and "nSamples"
     * carry the last choices across panels and sessions.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(TreeBuildOptions.class);

    public TreeBuilder.DistanceModel distanceModel;
    public TreeBuilder.Method buildMethod;

    private boolean resampling;
    public int sampleCount;
    public TreeBuilder.ConsensusMethod consensusMethod = TreeBuilder.ConsensusMethod.GREEDY;
    public ReSamplingMethod resamplingMethod;
    public double supportThreshold;
    public boolean saveTrees = false;
    public int outgroupIndex = -1;

    public boolean saveAnnotations = false;

    /**
     * Null means no sequence-dependent widgets are built; otherwise each element is cast to
     * Sequence, and element 0 decides which distance models are offered.
     */
    private final List sequences;
    private JCheckBox consensusCheckBox;
    private JCheckBox annotationsCheckBox;
    private JComboBox resamplingMethodCombo;
    private JTextField sampleCountField;
    private JTextField supportField;
    private JCheckBox saveTreesCheckBox;
    private JComboBox outgroupCombo = null;
    private JComboBox buildMethodCombo = null;
    private JComboBox distanceCombo;
    private boolean preserveAnnotations;

    /**
     * Only stores the flags; no widget exists until createOptionsPanel is called.
     */
    public TreeBuildOptions(List sequences, boolean resampling, boolean preserveAnnotations) {
        this.sequences = sequences;
        this.resampling = resampling;
        this.preserveAnnotations = preserveAnnotations;
    }

    public final String getTitle() {
        return "Tree builder options";
    }

    public final OptionsPanel createOptionsPanel() {

        final OptionsPanel optionsPanel = new OptionsPanel();

        // Item order must match the switch in validateOptions: 0 is Jukes-Cantor, 1 is HKY, 2 is
        // Tamura-Nei.
        distanceCombo = new JComboBox();
        if (sequences != null) {
            distanceCombo.addItem("Jukes-Cantor");
            // Only the first sequence's type is checked; a type with four canonical states adds
            // the two extra models, otherwise Jukes-Cantor is the only choice.
            if (((Sequence)sequences.get(0)).getSequenceType().getCanonicalStateCount() == 4) {
                distanceCombo.addItem("HKY");
                distanceCombo.addItem("Tamura-Nei");
            }
            // The default is the last item offered. Math.min clamps a stored index that no longer
            // fits: a saved 2 (Tamura-Nei) with one-item sequences selects index 0.
            int distanceMethod = preferences.getInt("distanceMethod", distanceCombo.getItemCount() - 1);
            distanceCombo.setSelectedIndex(Math.min(distanceMethod, distanceCombo.getItemCount() - 1));

            optionsPanel.addLabeledComponent("Genetic Distance Model", distanceCombo, true);
        }

        if (sequences != null) {

            buildMethodCombo = new JComboBox();
            // The combo index equals the Method ordinal, which both the listener and
            // validateOptions use to map the selection back through values().
            for (TreeBuilder.Method method : TreeBuilder.Method.values()) {
                buildMethodCombo.addItem(TreeBuilder.niceName(method));
            }

            int treeBuilder = preferences.getInt("buildMethod", 0);
            buildMethodCombo.setSelectedIndex(treeBuilder);
            optionsPanel.addLabeledComponent("Tree build Method", buildMethodCombo, true);

            outgroupCombo = new JComboBox();
            for (Object sequence1 : sequences) {
                Sequence sequence = (Sequence) sequence1;
                outgroupCombo.addItem(sequence.getTaxon().getName());
            }
            // Starts with nothing selected, so outgroupIndex stays -1 unless the user picks a
            // taxon.
            outgroupCombo.setSelectedIndex(-1);
            optionsPanel.addLabeledComponent("Outgroup", outgroupCombo, true);

            // The outgroup is only editable for methods that are not rooted; this sets the initial
            // state, and the listener below updates it on every method change.
            outgroupCombo.setEnabled(!TreeBuilder.isRootedMethod(TreeBuilder.Method.values()[treeBuilder]));
            buildMethodCombo.addActionListener(
                    new ActionListener() {
                        public final void actionPerformed(ActionEvent ev) {
                            int index = buildMethodCombo.getSelectedIndex();
                            outgroupCombo.setEnabled(!TreeBuilder.isRootedMethod(TreeBuilder.Method.values()[index]));
                        }
                    }
            );

            if (preserveAnnotations) {
                // Created only under this flag, and validateOptions checks the same flag before
                // reading it.
                annotationsCheckBox = new JCheckBox("preserve annotations");
                optionsPanel.addComponent(annotationsCheckBox, true);
                annotationsCheckBox.setSelected(preferences.getBoolean("saveAnnotations", false));
            }
        }

        if (resampling) {

            if (sequences != null) {

                consensusCheckBox = new JCheckBox("Consensus tree via resampling");
                optionsPanel.addComponent(consensusCheckBox, true);
                consensusCheckBox.setSelected(preferences.getBoolean("consensus", false));

                // Index 0 and 1 map to BOOTSTRAP and JACKKNIFE in validateOptions.
                resamplingMethodCombo = new JComboBox();
                resamplingMethodCombo.addItem("Bootstrap");
                resamplingMethodCombo.addItem("Jackknife");

                int consensusMethod = preferences.getInt("consensusMethod", 0);
                resamplingMethodCombo.setSelectedIndex(consensusMethod);
                optionsPanel.addLabeledComponent("Resampling Method", resamplingMethodCombo, true);

                sampleCount = preferences.getInt("nSamples", 100);
                sampleCountField = new JTextField("" + sampleCount, 10);
                optionsPanel.addLabeledComponent("Number of samples", sampleCountField, true);
            }

            // Shown and stored as a percentage (default 50.0); validateOptions converts it to a
            // fraction.
            supportThreshold = preferences.getDouble("supportTH", 50.0);
            supportField = new JTextField("" + supportThreshold, 10);
            optionsPanel.addLabeledComponent("Support Threshold", supportField, true);

            if (sequences != null) {
                saveTreesCheckBox = new JCheckBox("save raw trees");
                optionsPanel.addComponent(saveTreesCheckBox, true);
                saveTrees = preferences.getBoolean("saveTrees", false);
                saveTreesCheckBox.setSelected(saveTrees);

                // Mirrors the saved consensus state so the dependent widgets start disabled unless
                // consensus was last chosen.
                boolean enableResampling = consensusCheckBox.isSelected();
                resamplingMethodCombo.setEnabled(enableResampling);
                sampleCountField.setEnabled(enableResampling);
                saveTreesCheckBox.setEnabled(enableResampling);
                supportField.setEnabled(enableResampling);

                consensusCheckBox.addActionListener(
                        new ActionListener() {
                            public final void actionPerformed(ActionEvent ev) {
                                final boolean selected = consensusCheckBox.isSelected();
                                resamplingMethodCombo.setEnabled(selected);
                                sampleCountField.setEnabled(selected);
                                saveTreesCheckBox.setEnabled(selected);
                                supportField.setEnabled(selected);
                            }
                        }
                );
            }
        }

        return optionsPanel;
    }

    /**
     * Copies widget state into the public fields and saves each accepted value to preferences;
     * returns false for a sample count below 2 or a threshold outside 0 to 100, or when the
     * threshold is not a number.
     */
    public final boolean validateOptions() {

        boolean valid = true;

        if (sequences != null) {
            // An index outside 0..2 matches no case and leaves distanceModel as it was.
            switch (distanceCombo.getSelectedIndex()) {
                case 0:
                    distanceModel = TreeBuilder.DistanceModel.JukesCantor;
                    break;
                case 1:
                    distanceModel = TreeBuilder.DistanceModel.HKY;
                    break;
                case 2:
                    distanceModel = TreeBuilder.DistanceModel.TamuraNei;
                    break;
            }

            preferences.putInt("distanceMethod", distanceCombo.getSelectedIndex());

            int n = buildMethodCombo.getSelectedIndex();
            buildMethod = TreeBuilder.Method.values()[n];
            preferences.putInt("buildMethod", n);

            outgroupIndex = outgroupCombo.getSelectedIndex();

            if (preserveAnnotations) {
                saveAnnotations = annotationsCheckBox.isSelected();
                preferences.putBoolean("saveAnnotations", saveAnnotations);
            } else {
                saveAnnotations = false;
            }
        }

        if (resampling) {

            // Reset on every call, so an unchecked consensus box yields NONE even after an earlier
            // BOOTSTRAP.
            resamplingMethod = ReSamplingMethod.NONE;
            if (sequences != null && consensusCheckBox.isSelected()) {
                switch (resamplingMethodCombo.getSelectedIndex()) {
                    case 0:
                        resamplingMethod = ReSamplingMethod.BOOTSTRAP;
                        break;
                    case 1:
                        resamplingMethod = ReSamplingMethod.JACKKNIFE;
                        break;
                }

                preferences.putInt("consensusMethod", resamplingMethodCombo.getSelectedIndex());

                // Text that is not a number becomes 0 and fails the check below: "abc" gives 0 and
                // "1" gives 1, both invalid. Only a count of 2 or more is saved.
                try {
                    sampleCount = Integer.parseInt(sampleCountField.getText());
                } catch (NumberFormatException ex) {
                    sampleCount = 0;
                }
                if (sampleCount < 2) {
                    valid = false;
                } else {
                    preferences.putInt("nSamples", sampleCount);
                }

                saveTrees = saveTreesCheckBox.isSelected();
                preferences.putBoolean("saveTrees", saveTrees);
            }

            // Without sequences the threshold is always read; the short-circuit keeps
            // consensusCheckBox, which does not exist then, from being touched.
            if (sequences == null || consensusCheckBox.isSelected()) {
                try {
                    supportThreshold = Double.parseDouble(supportField.getText());
                } catch (NumberFormatException ex) {
                    valid = false;
                }
                // Both bounds are inclusive, and the preference keeps the percentage form.
                if (supportThreshold < 0 || supportThreshold > 100) {
                    valid = false;
                } else {
                    preferences.putDouble("supportTH", supportThreshold);
                }
                // A typed "75" becomes 0.75.
                supportThreshold = supportThreshold / 100.0;
            }

            // the consensus check box only exists when sequences were given
            if (sequences != null) {
                preferences.putBoolean("consensus", consensusCheckBox.isSelected());
            }
        }

        return valid;
    }

    /**
     * getValues hands out a fresh clone of the constants array on each call.
     */
    public enum ReSamplingMethod {
        NONE,
        BOOTSTRAP,
        JACKKNIFE;

        public static final ReSamplingMethod[] getValues() {
            return values().clone();
        }
    }
}
