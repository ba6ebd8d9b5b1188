/*
 * Builds a settings panel that combines the shared oligo-type choice panel with two integer fields
 * for the forward and reverse primer 5' anchor positions. Each anchor field is enabled only while
 * the matching anchor flag in the child panel is true, and a change listener keeps that in step.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

public class DesignExactOptions extends OptionsWithCitation {
    private final DesignOptions.OligosToPickOptions oligoTypesOptions;

    private static final String FORWARD_FIVE_PRIME_END_KEY="forwardFivePrimeEndOption";
    private static final String REVERSE_FIVE_PRIME_END_KEY="reverseFivePrimeEndOption";
    
    private final Options.IntegerOption forwardFivePrimeEnd;
    private final Options.IntegerOption reverseFivePrimeEnd;

    public DesignExactOptions(final int sequenceLength, final AnnotatedPluginDocument sequences) throws DocumentOperationException {
        super();
        oligoTypesOptions = new DesignOptions.OligosToPickOptions();

        addChildOptions("differentOligoTypesChoicesOptions", "", "", oligoTypesOptions);
        // Each anchor defaults to 1 and accepts 1 up to Integer.MAX_VALUE, so position 0 and
        // negative positions cannot be entered.
        forwardFivePrimeEnd = addIntegerOption(FORWARD_FIVE_PRIME_END_KEY,"Forward primer 5' anchor: ",1,1,Integer.MAX_VALUE);
        reverseFivePrimeEnd = addIntegerOption(REVERSE_FIVE_PRIME_END_KEY,"Reverse primer 5' anchor: ",1,1,Integer.MAX_VALUE);
        SimpleListener forwardListener = new SimpleListener() {
            public void objectChanged() {
                forwardFivePrimeEnd.setEnabled((Boolean)oligoTypesOptions.forwardAnchorEnabled.getValue());
            }
        };
        oligoTypesOptions.forwardAnchorEnabled.addChangeListener(forwardListener);
        // Calling the listener once here makes the field's initial enabled state match the flag's
        // current value; otherwise it would only be correct after the first change.
        forwardListener.objectChanged();
        SimpleListener reverseListener = new SimpleListener() {
            public void objectChanged() {
                reverseFivePrimeEnd.setEnabled((Boolean)oligoTypesOptions.reverseAnchorEnabled.getValue());
            }
        };
        oligoTypesOptions.reverseAnchorEnabled.addChangeListener(reverseListener);
        // Same initial sync for the reverse field.
        reverseListener.objectChanged();
    }
}
