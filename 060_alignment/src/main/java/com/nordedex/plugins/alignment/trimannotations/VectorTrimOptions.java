/*
 * Vector-screening settings: a checkbox, a database choice and a minimum BLAST score, where the
 * last two depend on the checkbox. These options have no panel of their own. TrimOptions takes
 * each component through the getters and lays them out in its own panel. The enabled state of the
 * separate score label is kept in step with the checkbox and the parent's enabled state.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.alignment.vectorscreening.MatchClassification;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabase;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabaseOptionValue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

class VectorTrimOptions extends TrimChildOptions {

    /**
     * This field initializer runs before the constructor body, so the option already exists when
     * the constructor attaches dependents to it.
     */
    private final Options.BooleanOption trimByVector = getTrimByVectorOption();
    private final Options.ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> vectorDatabaseOption;
    private final Options.IntegerOption minHitOption;
    private final JLabel minHitLabel;

    VectorTrimOptions() {
        // While disabled, the option reads as false. So when TrimOptions disables this group,
        // shouldTrimByVector reports no vector trimming.
        trimByVector.setDisabledValue(false);
        vectorDatabaseOption = getVectorDatabaseOption();
        trimByVector.addDependent(vectorDatabaseOption, true);

        minHitOption = getMinHitOption();
        // The label is created after minHitOption because createMinHitLabel copies that option's
        // label text.
        minHitLabel = createMinHitLabel();
        trimByVector.addDependent(minHitOption, true);
    }

    private Options.BooleanOption getTrimByVectorOption() {
        Options.BooleanOption trimByVector = addBooleanOption("vectorScreening","Trim vectors:", false);
        trimByVector.setDescription("Finds regions which are likely to be vector contamination using an implementation similar to NCBI's VecScreen.");
        return trimByVector;
    }

    private Options.IntegerOption getMinHitOption() {
        Options.IntegerOption minHitOption = addIntegerOption("minHit","Minimum BLAST alignment score:", MatchClassification.Weak.getDefaultMinTerminalScore());
        minHitOption.setDescription("Minimum BLAST alignment score against a vector in the database required to trim a region.");
        return minHitOption;
    }

    private Options.ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> getVectorDatabaseOption() {
        List<VectorDatabaseOptionValue.ComboBoxOptionValue> values = getDatabaseValues();
        // The first database is the default, so this needs at least one entry in
        // VectorDatabaseOptionValue.values.
        Options.ComboBoxOption<VectorDatabaseOptionValue.ComboBoxOptionValue> vectorDatabaseOption = addComboBoxOption("database", "Optimize for:", values, values.get(0));
        vectorDatabaseOption.setDescription("Choose the database of vectors to screen against.");
        return vectorDatabaseOption;
    }

    private List<VectorDatabaseOptionValue.ComboBoxOptionValue> getDatabaseValues() {
        List<VectorDatabaseOptionValue.ComboBoxOptionValue> values = new ArrayList<VectorDatabaseOptionValue.ComboBoxOptionValue>();
        for(VectorDatabaseOptionValue value : VectorDatabaseOptionValue.values) {
            values.add(value.asComboBoxOptionValue());
        }
        return values;
    }

    private JLabel createMinHitLabel() {
        // The label is a plain Swing component rather than an option, so dependents do not manage
        // its state. The listener toggles it with the checkbox, and calling it once sets the
        // initial state.
        final JLabel minHitLabel = new JLabel(minHitOption.getLabel(), SwingConstants.RIGHT);
        SimpleListener trimTypeListener = new SimpleListener() {
            public void objectChanged() {
                minHitLabel.setEnabled(trimByVector.getValue());
            }
        };
        trimByVector.addChangeListener(trimTypeListener);
        trimTypeListener.objectChanged();
        return minHitLabel;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The label is enabled only when the group is enabled and the checkbox is ticked.
        // super.setEnabled does not cover this label.
        minHitLabel.setEnabled(trimByVector.getValue() && enabled);
        super.setEnabled(enabled);
    }

    JComponent getUseComponent() {
        return trimByVector.getComponent();
    }

    JComponent getDatabaseComponent() {
        return vectorDatabaseOption.getComponent();
    }

    JComponent getMinHitComponent() {
        return minHitOption.getComponent();
    }

    JComponent getMinHitLabel() {
        return minHitLabel;
    }

    @Override
    protected JPanel createPanel() {
        // Callers must use the component getters instead, as TrimOptions.createPanel does.
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean shouldTrimByVector() {
        return trimByVector.getValue();
    }

    VectorDatabase getDatabase() {
        return vectorDatabaseOption.getValue().getDatabase();
    }

    int getMinHit() {
        return minHitOption.getValue();
    }

    @Override
    String getDescription() {
        // This is null when vector trimming is off, so TrimOptions.getDescription leaves it out.
        return shouldTrimByVector() ? "Vector trimmed (min score: " + getMinHit() + ")" : null;
    }
}
