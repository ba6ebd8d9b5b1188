/*
 * Offers the trimming choices made before an assembly as a radio option with four values: keep
 * existing trim regions, remove them, trim now, or do not trim. The default depends on whether the
 * input is already trimmed and whether it holds sequences. createPanel lays out the radio buttons
 * by their index in the option list and puts an Options button beside "trim now"; that button
 * opens the lazily built TrimOptions. getSelectedMethod maps the selected value to the Method
 * enum, and isTrimming uses that result to decide whether the warning about unsupported trim
 * annotations is visible.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.alignment.trimannotations.TrimOptions;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class TrimOptionsForAssembly extends Options {

    /**
     * One constant per radio value; getSelectedMethod is the only mapping between the two.
     */
    public enum Method {
        TrimNow,
        UseExisting,
        None,
        UseExistingRemove
        ;
    }
    private final RadioOption<OptionValue> method;
    private final OptionValue noTrim;
    private final OptionValue trimNow;
    private final OptionValue useExisting;
    private final OptionValue useExistingRemove;
    private final boolean showSanger;
    private TrimOptions trimOptions = null;
    private LabelOption unsupported;
    private LabelOption trimmingShown;
    /**
     * When true and isTrimming holds, updateLabels shows the unsupported warning.
     */
    private boolean supportsTrim = false;

    public TrimOptionsForAssembly(boolean showSangerTrimming, boolean supportsTrim, boolean trimmed, boolean containsSequences, long lastTrimTime) throws DocumentOperationException{
        // The options name depends on the input: "nonSanger" when there are no sequences,
        // "trimmed" for trimmed sequences, and null otherwise.
        super(TrimOptionsForAssembly.class, containsSequences ? trimmed ? "trimmed" : null : "nonSanger");

        this.showSanger = showSangerTrimming;
        useExisting = new OptionValue("useExistingTrims", "Use existing trim regions",
                "<html>Assembly will ignore regions annotated as trimmed<br>" +
                        "Sequence can be trimmed before assembly using <b>Trim Ends</b> in the Sequence menu</html>", trimmed);
        
        useExistingRemove = new OptionValue("useExistingRemove", "Remove existing trim regions from sequences",
                "<html>Delete regions already annotated as trimmed from the sequence(s) before assembly<br><strong>Warning: Removal is permanent and cannot be undone</strong></html>", trimmed);

        trimNow = new OptionValue("trimNow", (trimmed ? "Re-trim" : "Trim") + " sequences",
                "Calculate new trimmed regions according to the options specified before assembly");

        noTrim = new OptionValue("noTrim", trimmed ? "Do not trim (discard trim annotations)" : "Do not trim",
                trimmed ? "Assemble un-trimmed sequences; deletes all trim annotations from the sequences" : "Do not trim the sequences before assembly",
                supportsTrim);

        // Already trimmed input defaults to keeping the existing regions; untrimmed sequences
        // default to trimming now; anything else defaults to no trimming.
        OptionValue defaultOption = trimmed ? useExisting : (containsSequences ? trimNow : noTrim);

        // The order of this list fixes the radio button indices that createPanel reads, so
        // reordering it would place the Options button beside the wrong choice.
        method  = this.addRadioOption("method", "Method:", Arrays.asList(useExisting, useExistingRemove, trimNow, noTrim), defaultOption, Alignment.VERTICAL_ALIGN);
        unsupported = this.addLabelWithIcon("<html>Trim annotations are not supported by the selected<br> " +
                "assembler. Try removing the trim regions instead.</html>", StandardIcons.warning.getIcons());
    }

    public void setAssemblerSupportsTrims(boolean assemblerSupportsTrims) {
        this.supportsTrim = !assemblerSupportsTrims;
        updateLabels();
    }

    /**
     * Each label is null-checked before use, so this can run before the label is created.
     */
    private void updateLabels() {
        if (unsupported != null) unsupported.setVisible(supportsTrim && isTrimming());
        if (trimmingShown != null) trimmingShown.setVisible(!supportsTrim && isTrimming());
    }

    private JButton createOptionsButton() {
        final JButton optionsButton = new JButton("Options");
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Dialogs.showOptionsDialog(getTrimOptions(), "Trim Options", true);
                updateLabels();
            }
        });
        // Enables the Options button only while "trim now" is selected and refreshes the warning
        // after every selection change.
        SimpleListener sl = new SimpleListener(){
            @Override
            public void objectChanged() {
                optionsButton.setEnabled(method.getValue() == trimNow);
                updateLabels();
            }
        };
        method.addChangeListener(sl);
        // Called once at once so the button and labels match the initial selection before any
        // change event fires.
        sl.objectChanged();
        return optionsButton;
    }

    /**
     * Indices 0 to 3 follow the list passed to addRadioOption; index 2 ("trim now") shares a row
     * with its Options button.
     */
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(false, true);
        panel.addTwoComponents((JComponent)method.getRadioButtons().get(0), new JLabel(), true, false);
        panel.addTwoComponents((JComponent)method.getRadioButtons().get(1), new JLabel(), true, false);
        GPanel optionsPanel = new GPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        optionsPanel.add(((Component)method.getRadioButtons().get(2)));
        optionsPanel.add(createOptionsButton());
        panel.addTwoComponents(optionsPanel, new JLabel(), true, false);
        panel.addTwoComponents((JComponent)method.getRadioButtons().get(3), new JLabel(), true, false);
        if (trimmingShown != null){
            panel.addTwoComponents(trimmingShown.getComponent(), new JLabel(), true, false);
        }
        if (unsupported != null){
            panel.addTwoComponents(unsupported.getComponent(), new JLabel(), true, false);
        }
        return panel;
    }

    /**
     * Returns null when the radio option is disabled, so callers must treat null as no choice
     * rather than as None.
     */
    Method getSelectedMethod(){
        if (!method.isEnabled()) return null;
        OptionValue value = method.getValue();
        if (value.equals(useExisting)){
            return Method.UseExisting;
        }
        else if (value.equals(useExistingRemove)){
            return Method.UseExistingRemove;
        } else if (value.equals(trimNow)){
            return Method.TrimNow;
        } else {
            assert value.equals(noTrim);
            return Method.None;
        }
    }

    /**
     * Counts as trimming only when trim annotations stay on the sequences for the assembler:
     * UseExisting always, and TrimNow only in annotate mode. Removing regions or not trimming
     * leaves no trim annotations.
     */
    boolean isTrimming(){
        Method method = getSelectedMethod();
        if (method == null) return false;
        switch (method){
            case UseExisting:
                return true;
            case UseExistingRemove:
                return false;
            case None:
                return false;
            case TrimNow:
                TrimOptions trimOptions = getTrimOptions();
                return trimOptions.getTrimMode() == TrimOptions.TRIM_MODE_ANNOTATE;
            default:
                throw new IllegalStateException("Enum only has four values!");
        }
    }

    /**
     * Built on first use and restored from saved preferences; the same instance is returned
     * afterwards, so edits made in the dialog persist for later calls.
     */
    public TrimOptions getTrimOptions(){
        if (trimOptions == null) {
            trimOptions = new TrimOptions(showSanger, false, "assembly");
            trimOptions.restorePreferences();
        }
        return trimOptions;
    }
}
