/*
 * Holds the melting-temperature and salt settings for primer design. There are two checkboxes for
 * the improved calculation methods, both checked by default. There are also three millimolar
 * concentrations with a lower bound of zero: monovalent salt defaults to 50, divalent salt and
 * dNTP to 0. copyValuesTo writes each option into a Primer3Options as a string under a
 * "saltConcentration." prefix.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

public class SaltConcentrationOptions extends Options {
    /**
     * These names form the copied keys, such as "saltConcentration.PRIMER_SALT_CONC".
     */
    static final String USE_IMPROVED_TM_METHOD = "PRIMER_TM_SANTALUCIA";
    static final String USE_IMPROVED_SALT_CORRECTION = "PRIMER_SALT_CORRECTIONS";
    static final String SALT_CONC = "PRIMER_SALT_CONC";
    static final String DIVALENT_CONC = "PRIMER_DIVALENT_CONC";
    static final String DNTP_CONC = "PRIMER_DNTP_CONC";
 
    public SaltConcentrationOptions(Class clazz) {
        super(clazz);
        addBooleanOption(USE_IMPROVED_TM_METHOD, "Use improved method for calculating melting temperature", true).setDescription("Use updated method from SantaLucia JR 1998 to calculate melting temperature (Recommended)");
        addBooleanOption(USE_IMPROVED_SALT_CORRECTION, "Use improved method for salt correction", true).setDescription("Use updated method for salt correction from SantaLucia JR 1998 (Recommended)");
        // A blank label separates the method checkboxes from the concentration fields.
        addLabel(" ");
        addDoubleOption(SALT_CONC, "Monovalent Salt Concentration: ", 50, 0, Double.MAX_VALUE).setDescription("The millimolar concentration of monovalent salt cations");
        addDoubleOption(DIVALENT_CONC, "Divalent Salt Concentration: ", 0, 0, Double.MAX_VALUE).setDescription("The millimolar concentration of divalent salt cations");
        addDoubleOption(DNTP_CONC, "DNTP Concentration: ", 0, 0, Double.MAX_VALUE).setDescription("The millimolar concentration of deoxyribonucleotide triphosphate");
        setHorizontallyCompact(true);
    }

    public void copyValuesTo(Primer3Options options) {
        // The raw List cast lets the options be iterated as Option. Each value is sent through
        // toString, so a checked box arrives as "true".
        for(Option option : (List<Option>) (List) getOptions()) {
            options.setValue("saltConcentration." + option.getName(), option.getValue().toString());
        }
    }
}
