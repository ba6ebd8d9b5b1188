/*
 * Wraps the shared oligo-type choice panel as a child and uses that child's own validation as the
 * validation for the whole panel.
 */
package com.nordedex.plugins.primerDesign;

public class DesignNewOptions extends OptionsWithCitation {
    private final DesignOptions.OligosToPickOptions oligosToPickOptions;

    public DesignNewOptions() {
        super();
        oligosToPickOptions = new DesignOptions.OligosToPickOptions();
        addChildOptions("oligosToPickOptions", "", "", oligosToPickOptions);
    }

    public DesignOptions.OligosToPickOptions getOligosToPickOptions() {
        return oligosToPickOptions;
    }


    /**
     * The decision belongs entirely to the child panel, so no check at this level can stop the
     * operation on its own.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        return oligosToPickOptions.areValuesGoodEnoughToContinue();
    }
}
