/*
 * Combines a trim-primers checkbox, off by default, with a nested PrimerAnnotationOptions
 * registered as child options under "primerTrim". Two listeners keep the child options enabled to
 * match the checkbox value. One reacts to value changes and the other to any property change on
 * the checkbox component. The parent lays out the checkbox and the child panel through the two
 * component getters. The trimming step reads the ticked state, the primer documents and the child
 * options themselves.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.alignment.primerscreening.PrimerAnnotationOptions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

class PrimerTrimOptions extends TrimChildOptions {

    /**
     * Field initializers run in declaration order before the constructor body, so both the
     * checkbox and the child options exist when the listeners are attached.
     */
    private final BooleanOption trimByPrimers = getTrimByPrimersOption();
    private final PrimerAnnotationOptions primerAnnotationOptions = new PrimerAnnotationOptions();

    PrimerTrimOptions() {
        addChildOptions("primerTrim", "", "", primerAnnotationOptions, true);

        SimpleListener enablednessChanger = new SimpleListener() {
            public void objectChanged() {
                // Uses the checkbox value, not its enabled state, to switch the child options on
                // or off.
                primerAnnotationOptions.setEnabled(trimByPrimers.getValue());
            }
        };
        trimByPrimers.addChangeListener(enablednessChanger);
        //re-apply the enabledness whenever a property of the component changes, such as its enabled state
        getTrimByPrimersComponent().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                enablednessChanger.objectChanged();
            }
        });
    }

    JComponent getTrimByPrimersComponent() {
        return trimByPrimers.getComponent();
    }

    JComponent getPrimerTrimComponent() {
        return primerAnnotationOptions.getPanel();
    }

    private BooleanOption getTrimByPrimersOption() {
        BooleanOption trimByPrimers = addBooleanOption("primerScreening", "Trim primers:", false);
        trimByPrimers.setDescription("Finds regions which are likely to be from primers");
        trimByPrimers.setDisabledValue(false);
        return trimByPrimers;
    }

    boolean shouldTrimByPrimers() {
        return trimByPrimers.getValue();
    }

    List<AnnotatedPluginDocument> getPrimerDocuments() {
        return primerAnnotationOptions.getPrimerDocuments();
    }

    @Override
    String getDescription() {
        // If the child percent identity is 80, the summary reads "Primer trimmed (min % identity:
        // 80)". When unticked it returns null.
        return shouldTrimByPrimers() ? "Primer trimmed (min % identity: " + primerAnnotationOptions.getPercentIdentity() + ")" : null;
    }

    PrimerAnnotationOptions getPrimerAnnotationOptions() {
        return primerAnnotationOptions;
    }
}
