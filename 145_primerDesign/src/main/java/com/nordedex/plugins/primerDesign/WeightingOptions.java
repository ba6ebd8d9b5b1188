/*
 * Builds a set of Primer3 penalty weight options in which each prefix passed in gets Tm, size,
 * optional GC%, hairpin and optional primer-dimer weights. Subclasses decide for each prefix index
 * whether it weights a pair product and whether it has a primer-dimer option, and they also supply
 * extra options and components and choose where dividers go. The constructor creates all options
 * first and attaches descriptions afterwards. createPanel then lays the options out in rows that
 * look them up by the same keys, so option names and panel lookups must stay in step.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

/**
 * Shared base for the primer penalty weighting options.
 */
abstract class WeightingOptions extends Options{

    /**
     * Suffixes appended to a prefix to form weight option names; pair-product keys get WT
     * rewritten to WT_PRODUCT.
     */
    public static final String TM_LT =  "_WT_TM_LT";
    public static final String TM_GT = "_WT_TM_GT";
    public static final String SIZE_LT ="_WT_SIZE_LT";
    public static final String SIZE_GT = "_WT_SIZE_GT";
    public static final String GC_PERCENT_LT = "_WT_GC_PERCENT_LT";
    public static final String GC_PERCENT_GT = "_WT_GC_PERCENT_GT";
    public static final String COMPL_ANY = "_WT_COMPL_ANY";
    public static final String COMPL_END = "_WT_COMPL_END";


    /**
     * Word inserted into the help text; plurals are formed by appending "s".
     */
    private String type;
    /**
     * Kept so that createWeightsPanel rebuilds the same keys, in the same order and with the same
     * indexes, as addOptions.
     */
    private String[] optionPrefixes;

    private static final String LT_SUFFIX = "_LT";
    private static final String GT_SUFFIX = "_GT";


    /**
     * The abstract hooks called here run during this constructor, before any subclass field
     * initialisers or constructor body, so they must not depend on subclass state.
     */
    WeightingOptions(String type, String ... optionPrefixes) {
        this.type = type;
        this.optionPrefixes = optionPrefixes;
        addOptions(optionPrefixes);

        // Descriptions are attached only after every option, including the extra ones, exists.
        for (Option option : getOptions()) {
            option.setDescription(Primer3OptionDescriptions.getDescription(option.getName()));
        }
    }


    /**
     * Each prefix's position is the optionNumber handed to the subclass hooks, matching the index
     * used in createWeightsPanel.
     */
    private void addOptions(String... prefixes) {
        int i = 0;

        for(String oldPrefix : prefixes) {
            String prefix = oldPrefix;
            addStandardOptions(prefix, forPairProduct(i), shouldIncludePrimerDimerPenaltyOption(i));
            i++;
        }

        addExtraOptions();
    }

    private void addStandardOptions(String prefix, boolean pairProduct, boolean includePrimerDimer) {
        // Tm and size weights default to 1.0 for single primers and 0.0 for pair products, and
        // every weight is non-negative; labels are empty because the panel builds its own row
        // labels.
        addDoubleOption(getStandardOptionKey(prefix, pairProduct, TM_LT), "", pairProduct ? 0.0:1.0, 0.0, Double.MAX_VALUE);
        addDoubleOption(getStandardOptionKey(prefix, pairProduct, TM_GT), "", pairProduct ? 0.0:1.0, 0.0, Double.MAX_VALUE);


        addDoubleOption(getStandardOptionKey(prefix, pairProduct, SIZE_LT), "", pairProduct ? 0.0:1.0, 0.0, Double.MAX_VALUE);
        addDoubleOption(getStandardOptionKey(prefix, pairProduct, SIZE_GT), "", pairProduct ? 0.0:1.0, 0.0, Double.MAX_VALUE);

        // GC% has no pair-product form, and its weights are capped at 100.
        if (!pairProduct) {
            addDoubleOption(prefix + GC_PERCENT_LT, "", 0.0, 0.0, 100.0);
            addDoubleOption(prefix + GC_PERCENT_GT, "", 0.0, 0.0, 100.0);
        }


        addDoubleOption(prefix + COMPL_ANY, "Hairpin Score:", 0.0, 0.0, Double.MAX_VALUE);

        // The hairpin weight is always created, but the primer-dimer weight only when the subclass
        // asks for it.
        if (includePrimerDimer) {
            addDoubleOption(prefix + COMPL_END, "Primer-Dimer Score:", 0.0, 0.0, Double.MAX_VALUE);
        }
    }

    private String getStandardOptionKey(String prefix, boolean pairProduct, String suffix) {
        String key = prefix + suffix;

        if(pairProduct){
            // String.replace rewrites every WT in the key, including any in the prefix: "PRIMER"
            // with "_WT_TM_LT" becomes "PRIMER_WT_PRODUCT_TM_LT".
            key = key.replace("WT", "WT_PRODUCT");
        }
        return key;
    }

    /**
     *
     * @param optionNumber The zero indexed number of the weighting option
     * @return true if the weighting corresponds to the product of a primer pair
     */
    protected abstract boolean forPairProduct(int optionNumber);

    /**
     * Decides, per prefix index, whether the COMPL_END weight is created; the panel copes when it
     * is absent.
     */
    protected abstract boolean shouldIncludePrimerDimerPenaltyOption(int optionNumber);
    /**
     * Called once, after all prefixes, while the constructor is running.
     */
    protected abstract void addExtraOptions();

    @Override
    protected final JPanel createPanel() {
        // The weights grid fills the centre, with an explain button below it that opens the help
        // text.
        final GPanel panel = new GPanel(new BorderLayout());

        panel.add(createWeightsPanel(), BorderLayout.CENTER);

        GButton explainButton = new GButton(new AbstractAction("Explain these options"){
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog(getHelpMessage(), "Weights Help", panel, Dialogs.DialogIcon.INFORMATION);
            }
        });

        GPanel bottom = new GPanel();
        bottom.add(explainButton);
        panel.add(bottom, BorderLayout.SOUTH);

        return panel;
    }



    protected final JPanel createWeightsPanel() {

        final OptionsPanel weightsPanel = new OptionsPanel();

        // Used only to measure the width of a 6-column text field.
        GTextField field = new GTextField(6);

        //have to align the spinners so make the preferred widths the same
        for (Option option : getOptions()) {
             JComponent component = option.getComponent();
             // Each component keeps its own height, and only the width is forced.
             component.setPreferredSize(new Dimension((int)field.getPreferredSize().getWidth(), (int)component.getPreferredSize().getHeight()));
         }


        int i = 0;
        for(String prefix : optionPrefixes) {
            // A divider is added when getDividerLabel returns non-null for this index.
            if (getDividerLabel(i) != null) {
                weightsPanel.addDividerWithLabel("Individual Primer Penalty Weights");
            }

            // These are base keys without _LT/_GT; because the WT rewrite happens before
            // addLtGtPenaltyComponentRow appends the suffix, they match the names created in
            // addStandardOptions.
            addLtGtPenaltyComponentRow(getStandardOptionKey(prefix, forPairProduct(i), "_WT_TM"), "Tm", weightsPanel);
            addLtGtPenaltyComponentRow(getStandardOptionKey(prefix, forPairProduct(i), "_WT_SIZE"), "size", weightsPanel);
            if (!forPairProduct(i)) {
                addLtGtPenaltyComponentRow(getStandardOptionKey(prefix, forPairProduct(i), "_WT_GC_PERCENT"), "%GC", weightsPanel);
            }
            // The COMPL keys are never rewritten for pair products, which matches how
            // addStandardOptions named them.
            addComponentRowForPenaltyOptions(weightsPanel, prefix+COMPL_ANY, prefix+COMPL_END);

            // The index increments after being passed, so each prefix's extras get their own
            // optionNumber.
            addExtraComponents(weightsPanel, i++);
        }

        return weightsPanel;
    }

    /**
     * @param optionNumber The zero indexed number of the weighting option
     * @return the divider label, or null for no divider
     */
    protected abstract String getDividerLabel(int optionNumber);
    
    protected abstract void addExtraComponents(OptionsPanel panel, int optionNumber); 



    private String getHelpMessage() {
        return "Use " +
                type +
                " picking weights to adjust the criteria by which the best " +
                 type +
                 " " +
                 "sequences are chosen.\n\n" +
                 "Each parameter (such as GC%) is assigned a penalty weight which " +
                 "determines its importance relative to other options. A higher weight means candidate " +
                 type +
                 "s will be more heavily penalized for non-optimal values and therefore less likely " +
                 "to be chosen.\n\n" +
                 "Some options have \"less than\" and \"greater than\" weights which are the penalty " +
                 "weights used when the candidate " +
                 type +
                 " is less than or more than the optimal value " +
                 "respectively. Other parameters can only vary in one direction so " +
                 "only have one penalty weight option (such as hairpin score for which 0 is optimal).";
    }


    private void addLtGtPenaltyComponentRow(String name, String label0, OptionsPanel weightsPanel) {
        // Both options must be DoubleOptions or the cast fails; every key built for this row was
        // added with addDoubleOption.
        final JSpinner ltSpinner = ((DoubleOption)getOption(name + LT_SUFFIX)).getComponent();
        final JSpinner gtSpinner = ((DoubleOption)getOption(name + GT_SUFFIX)).getComponent();

        GPanel panel = new GPanel(new BorderLayout(3, 0));


        // The less-than spinner sits on the left, a "Greater than:" label in the centre and the
        // greater-than spinner on the right, while the row label names the less-than side.
        panel.add(ltSpinner, BorderLayout.WEST);

        final JLabel label = new GLabel("Greater than:", SwingConstants.RIGHT);
        label.setToolTipText(gtSpinner.getToolTipText());
        panel.add(label, BorderLayout.CENTER);

        panel.add(gtSpinner, BorderLayout.EAST);



        weightsPanel.addComponentWithLabel("Less than optimal " + label0 + ":", panel,  true).setToolTipText(ltSpinner.getToolTipText());
    }

    /**
     * Builds any one- or two-spinner penalty row, and subclasses may call it for their own rows.
     */
    protected void addComponentRowForPenaltyOptions(OptionsPanel weightsPanel, String penaltyName, String otherPenaltyName) {
        Option firstOption = getOption(penaltyName);
        Option secondOption = getOption(otherPenaltyName);

        GPanel panel = new GPanel(new BorderLayout(3, 0));


        panel.add(firstOption.getComponent(), BorderLayout.WEST);

        // When secondOption is null, for example when no COMPL_END weight was created, the row
        // shows only the first spinner.
        if(secondOption != null) {
            final JLabel label = new GLabel(secondOption.getLabel(), SwingConstants.RIGHT);
            label.setToolTipText(secondOption.getComponent().getToolTipText());
            panel.add(label, BorderLayout.CENTER);

            panel.add(secondOption.getComponent(), BorderLayout.EAST);
        }

        weightsPanel.addComponentWithLabel(firstOption.getLabel(), panel,  true).setToolTipText(firstOption.getComponent().getToolTipText());
    }

}
