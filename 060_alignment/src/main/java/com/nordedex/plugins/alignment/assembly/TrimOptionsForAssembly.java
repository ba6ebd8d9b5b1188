/*
 * Options that choose how reads are trimmed before assembly: keep existing trim regions as
 * annotations, delete them, trim again with TrimOptions, or not trim. A radio option with four
 * values drives getMethod. Changing it, closing the trim dialog, or calling
 * setSelectedAssemblerHandlesTrimAnnotations each calls updateWarningLabelVisibility, which shows
 * a warning when the chosen method would leave trim annotations. createPanel places the radio
 * buttons by index and puts an Options button beside the trim-now choice. The TrimOptions are
 * created only when first needed and are restored from saved preferences.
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
     * Matches the four radio values one to one; setMethod and getMethod convert between the enum
     * and the values.
     */
    public static enum Method {TrimNow, UseExisting, None, UseExistingRemove};
    private final RadioOption<OptionValue> trimType;

    private final OptionValue noTrim;
    private final OptionValue trimNow;
    private final OptionValue useExisting;
    private final OptionValue useExistingRemove;
    private final boolean hasAtLeastOneSequenceWithQualities;
    /**
     * Stays null until getTrimOptions first builds it.
     */
    private TrimOptions trimOptions = null;
    private static final String preferencesSuffix = "assembly";
    private Options.LabelOption trimAnnotationsUnsupportedWarningLabel;
    private Options.LabelOption trimAnnotationsImpactPerformanceLabel;
    /**
     * Stays false until the assembler's capability is set; it decides which of the two warning
     * labels may appear.
     */
    private boolean trimsUnsupported = false;

    public TrimOptionsForAssembly(boolean hasAtLeastOneSequenceWithQualities, boolean allowNoTrim, boolean hasTrimAnnotations, boolean sangerSeqs, long numberOfSequences) throws DocumentOperationException {
        // Three cases give three second arguments: Sanger reads with trims give "trimmed", Sanger
        // reads without trims give null, and other reads give "nonSanger".
        super(TrimOptionsForAssembly.class, sangerSeqs ? (hasTrimAnnotations ? "trimmed" : null) : "nonSanger");

        this.hasAtLeastOneSequenceWithQualities = hasAtLeastOneSequenceWithQualities;

        useExisting = new OptionValue("useExistingTrims", "Use existing trim regions",
                "<html>Assembly will ignore regions annotated as trimmed<br>Sequence can be trimmed before assembly using <b>Trim Ends</b> in the Sequence menu</html>", hasTrimAnnotations);
        useExistingRemove = new OptionValue("useExistingRemove", "Remove existing trim regions from sequences",
                "<html>Delete regions already annotated as trimmed from the sequence(s) before assembly<br><strong>Warning: Removal is permanent and cannot be undone</strong></html>", hasTrimAnnotations);
        trimNow = new OptionValue("trimNow", (hasTrimAnnotations ? "Re-trim" : "Trim") + " sequences", "Calculate new trimmed regions according to the options specified before assembly");
        noTrim = new OptionValue("noTrim", hasTrimAnnotations ? "Do not trim (discard trim annotations)" : "Do not trim", hasTrimAnnotations ? "Assemble un-trimmed sequences; deletes all trim annotations from the sequences" : "Do not trim the sequences before assembly", allowNoTrim);

        // Existing trims win when present; otherwise Sanger reads default to trimNow and other
        // reads to noTrim, so Sanger reads without trims start on trimNow.
        OptionValue defaultTrimMethod = hasTrimAnnotations ? useExisting :  sangerSeqs ? trimNow : noTrim;
        // This list order fixes the radio button indices used by createPanel: 0 useExisting, 1
        // useExistingRemove, 2 trimNow, 3 noTrim.
        trimType = addRadioOption("method","Method:", Arrays.asList(useExisting, useExistingRemove, trimNow, noTrim), defaultTrimMethod, Alignment.VERTICAL_ALIGN);

        trimAnnotationsUnsupportedWarningLabel = addLabelWithIcon("<html>Trim annotations are not supported by the selected<br> assembler. Try removing the trim regions instead.</html>", StandardIcons.warning.getIcons());

        // The performance label is created only for a million or more sequences; below that it
        // stays null and every use checks for null first.
        if(numberOfSequences >= 1000000L) {
            trimAnnotationsImpactPerformanceLabel = addLabelWithIcon("<html>Trim annotations use memory and impact upon performance<br>on large assemblies. Try removing the trim regions instead.</html>", StandardIcons.warning.getIcons());
        }
    }

    /**
     * If it is set to <tt>false</tt> then a warning will be displayed if the current options would result in trim annotations
     */
    public void setSelectedAssemblerHandlesTrimAnnotations(boolean selectedAssemblerHandlesTrimAnnotations) {
        trimsUnsupported = !selectedAssemblerHandlesTrimAnnotations;
        updateWarningLabelVisibility();
    }

    private void updateWarningLabelVisibility() {
        if(trimAnnotationsUnsupportedWarningLabel != null) {
            // At most one label shows: the unsupported warning when the assembler cannot handle
            // trims, or the performance warning when it can. Both stay hidden when no trim
            // annotations would result.
            trimAnnotationsUnsupportedWarningLabel.setVisible(trimsUnsupported && wouldThereBeTrimAnnotationsIfCurrentOptionsAreUsed());
        }
        if(trimAnnotationsImpactPerformanceLabel != null) {
            trimAnnotationsImpactPerformanceLabel.setVisible(!trimsUnsupported && wouldThereBeTrimAnnotationsIfCurrentOptionsAreUsed());
        }
    }

    private JButton getTrimNowOptionsButton() {
        final JButton button = new JButton("Options");

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // After the dialog closes the warnings are re-checked, because a changed trim
                // action decides whether trimNow produces annotations.
                Dialogs.showOptionsDialog(getTrimOptions(), "Trim Options", true);
                updateWarningLabelVisibility();
            }
        });

        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                button.setEnabled(trimType.getValue() == trimNow);
                updateWarningLabelVisibility();
            }
        };

        trimType.addChangeListener(listener);
        // Called once at once so that the button's enabled state and the warnings match the
        // starting selection before any change.
        listener.objectChanged();
        return button;
    }


    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(false, true);
        panel.addTwoComponents((JComponent)trimType.getRadioButtons().get(0), new JLabel(), true, false);
        panel.addTwoComponents((JComponent)trimType.getRadioButtons().get(1), new JLabel(), true, false);

        // Left-aligned with zero gaps, so the Options button sits right beside the trimNow radio
        // button.
        GPanel retrimPanel = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        retrimPanel.add((Component)trimType.getRadioButtons().get(2));
        retrimPanel.add(getTrimNowOptionsButton());
        panel.addTwoComponents(retrimPanel, new JLabel(), true, false);

        panel.addTwoComponents((JComponent)trimType.getRadioButtons().get(3), new JLabel(), true, false);
        if(trimAnnotationsImpactPerformanceLabel != null) {
            panel.addTwoComponents(trimAnnotationsImpactPerformanceLabel.getComponent(), new JLabel(), true, false);
        }
        if(trimAnnotationsUnsupportedWarningLabel != null) {
            panel.addTwoComponents(trimAnnotationsUnsupportedWarningLabel.getComponent(), new JLabel(), true, false);
        }
        return panel;
    }

    void setMethod(Method m) {
        switch(m) {
            case UseExisting:
                trimType.setValue(useExisting);
                break;
            case UseExistingRemove:
                trimType.setValue(useExistingRemove);
                break;
            case None:
                trimType.setValue(noTrim);
                break;
            case TrimNow:
                trimType.setValue(trimNow);
                break;
            default:
                throw new IllegalStateException("Enum only has four values!");
        }
    }

    /**
     * @return null if this {@link TrimOptionsForAssembly} has been disabled
     */
    Method getMethod() {
        // A disabled option gives null, and wouldThereBeTrimAnnotationsIfCurrentOptionsAreUsed
        // treats that as no annotations.
        if(!trimType.isEnabled()) {
            return null;
        }

        OptionValue value = trimType.getValue();
        if(value.equals(useExisting)) {
            return Method.UseExisting;
        }
        if(value.equals(useExistingRemove)) {
            return Method.UseExistingRemove;
        }
        if(value.equals(trimNow)) {
            return Method.TrimNow;
        }
        // Anything left must be noTrim; with assertions off, an unmatched value also returns None.
        assert value.equals(noTrim);
        return Method.None;
    }

    /**
     * Only UseExisting always keeps trim annotations; TrimNow keeps them only when the trim action
     * is annotate, and removing or not trimming leaves none.
     */
    boolean wouldThereBeTrimAnnotationsIfCurrentOptionsAreUsed() {
        Method m = getMethod();
        if(m == null) {
            // disabled
            return false;
        }
        switch(m) {
            case UseExisting:
                return true;
            case UseExistingRemove:
                return false;
            case None:
                return false;
            case TrimNow:
                // On the first call this may build TrimOptions and load its saved preferences.
                return getTrimOptions().getTrimAction() == TrimOptions.annotate;
            default:
                throw new IllegalStateException("Enum only has four values!");
        }
    }

    /**
     * After this getMethod returns null, so the next warning update hides both labels.
     */
    public void disable() {
        trimType.setEnabled(false);
    }

    public TrimOptions getTrimOptions() {
        if(trimOptions == null) {
            // Built once with the "assembly" preferences suffix, then filled with the saved
            // preferences before first use.
            trimOptions = new TrimOptions(hasAtLeastOneSequenceWithQualities, false, preferencesSuffix);
            trimOptions.restorePreferences();
        }
        return trimOptions;
    }
}
