/*
 * Holds the melting-temperature settings handed to Primer3. These are a Tm formula and a
 * salt-correction formula, each carrying an integer Primer3 index, plus four concentration values.
 * The constructor lays the controls out in rows under a divider, and the getters read the current
 * values back for the caller. A saved copy can be loaded from preferences under the
 * "characteristics" suffix, written out as an XML string, or restored from XML stored in a
 * sequence annotation's qualifier. Restoring parses the whole string first, so bad XML raises a
 * DocumentOperationException before any option value is touched.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.QualifierNames;
import com.nordedex.utilities.parsing.implementations.StringSource;

import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class TmOptions extends Options {

    /**
     * Combo-box value whose name doubles as the integer index Primer3 uses for that formula. The
     * index is parsed once at construction, so callers read primer3Index without reparsing.
     */
    public static class TmOptionValue extends Options.OptionValue {

        public final int primer3Index;

        private TmOptionValue(String name, String label, String description) {
            super(name, label, description);
            try {
                // A name such as "2" gives primer3Index 2. A name like "abc" fails here and is
                // rethrown unchecked, so a bad constant fails while the class initializes.
                primer3Index = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                throw new RuntimeException("TmOptionValues must be constructed with a name that's an integer number " +
                        "corresponding to the primer3 index of that particular formula(be it a TM formula or a salt " +
                        "correction formula", e);
            }
        }

        public TmOptionValue(String name, String label) {
            this(name, label, "");
        }

        /**
         * Tm formulas and salt corrections are numbered separately. Index 0 therefore means
         * Breslauer in the formula combo but Schildkraut and Lifson in the salt combo, and index 1
         * is a SantaLucia entry in both.
         */
        public static final TmOptionValue BRESLAUER_1986 = new TmOptionValue("0", "Breslauer et al. 1986", "Recommended for use with Phusion DNA polymerase");
        public static final TmOptionValue SANTALUCIA_1998_TM = new TmOptionValue("1", "SantaLucia 1998", "Recommended by Primer3");
        public static final TmOptionValue SCHILDKRAUT_LIFSON_1965 = new TmOptionValue("0", "Schildkraut and Lifson 1965", "Used by older versions of Primer3");
        public static final TmOptionValue SANTALUCIA_1998_SALT = new TmOptionValue("1", "SantaLucia 1998", "Recommended by Primer3");
        public static final TmOptionValue OWCZARZY_2004 = new TmOptionValue("2", "Owczarzy et al. 2004");
        /**
         * These aliases are the same instances, so the salt combo holds the identical objects
         * declared above.
         */
        public static final TmOptionValue SCHILDKRAUT_LIFSON_SALT = SCHILDKRAUT_LIFSON_1965;
        public static final TmOptionValue OWCZARZY_2004_SALT = OWCZARZY_2004;
    }

    private final ComboBoxOption<TmOptionValue> tmFormulaOption;
    private final ComboBoxOption<TmOptionValue> saltCorrectionOption;

    private final DoubleOption monovalentSaltOption;
    private final DoubleOption annealingConcOption;

    private final DoubleOption divalentSaltOption;
    private final DoubleOption dntpOption;

    /**
     * Uses the "characteristics" suffix and fills the values from stored preferences, so the
     * result reflects what was last saved under that suffix rather than the defaults.
     */
    public static TmOptions loadSavedOptions() {
        TmOptions options = new TmOptions(TmOptions.class, "characteristics");
        options.restorePreferences();
        return options;
    }

    /**
     * Uses an empty preference suffix, unlike loadSavedOptions, which uses "characteristics".
     */
    public TmOptions(Class cl) {
        this(cl, "");
    }

    private TmOptions(Class cl, String preferenceNameSuffix) {
        super(cl, preferenceNameSuffix);
        // The formula and salt-correction combos share one row. Both default to their SantaLucia
        // entry, index 1.
        beginAlignHorizontally(null, true);
        tmFormulaOption = addComboBoxOption("tmFormula", "Formula:",
                new TmOptionValue[] {TmOptionValue.BRESLAUER_1986, TmOptionValue.SANTALUCIA_1998_TM}, TmOptionValue.SANTALUCIA_1998_TM);
        saltCorrectionOption = addComboBoxOption("saltCorrectionFormula", "Salt correction:",
                new TmOptionValue[] {TmOptionValue.SCHILDKRAUT_LIFSON_SALT, TmOptionValue.SANTALUCIA_1998_SALT, TmOptionValue.OWCZARZY_2004_SALT}, TmOptionValue.SANTALUCIA_1998_SALT);
        tmFormulaOption.setDescription("Formula used to calculate the melting point of oligos");
        saltCorrectionOption.setDescription("Salt correction formula used in calculating the melting point of oligos.");
        endAlignHorizontally();

        addLabel("");
        addDivider("Concentration Settings");

        // Monovalent salt and oligo concentration share a row. Both default to 50 and must be
        // nonzero to pass verifyOptionsAreValid.
        beginAlignHorizontally(null, true);
        monovalentSaltOption = createDoubleOption("monovalentSaltConcentration", "Monovalent:",
                "The millimolar concentration of monovalent salt cations", "mM", 50.0);
        annealingConcOption = createDoubleOption("annealingConc", "Oligo:",
                "The nanomolar concentration of each annealing oligo over the course of the PCR", "nM", 50.0);
        endAlignHorizontally();

        beginAlignHorizontally(null, true);
        divalentSaltOption = createDoubleOption("divalentSaltConcentration", "Divalent:",
                "The millimolar concentration of divalent salt cations", "mM", 1.5);
        // Sets 0.0 as the value this option holds while it is disabled; the dNTP option below gets
        // the same treatment.
        divalentSaltOption.setDisabledValue(0.0);

        dntpOption = createDoubleOption("dntpConcentration", "dNTPs:",
                "The millimolar concentration of deoxyribonucleotide triphosphate", "mM", 0.6);
        dntpOption.setDisabledValue(0.0);
        endAlignHorizontally();
    }

    /**
     * Every concentration field gets the bounds 0 to Double.MAX_VALUE and a preferred width of 40.
     * Zero is within bounds, so verifyOptionsAreValid has to refuse it where Primer3 needs a
     * nonzero value.
     */
    private DoubleOption createDoubleOption(String name, String label, String description, String units, Double defaultValue) {
        DoubleOption option = addDoubleOption(name, label, defaultValue, 0.0, Double.MAX_VALUE);
        option.setUnits(units);
        option.setDescription(description);
        option.setPreferredWidth(40);
        return option;
    }

    /**
     * Sets a short prototype on both combos before the superclass builds the panel, so Swing sizes
     * them from "SantaLucia 1" rather than from their longest label.
     */
    @Override
    protected JPanel createPanel() {
        setComboPrototype(tmFormulaOption);
        setComboPrototype(saltCorrectionOption);
        return super.createPanel();
    }

    private void setComboPrototype(ComboBoxOption<TmOptionValue> option) {
        ((JComboBox)option.getComponent()).setPrototypeDisplayValue("SantaLucia 1");
    }

    /**
     * Returns the Primer3 index of the selected formula, e.g. 1 for the default SantaLucia entry.
     */
    public Integer getTmFormulaIndex() {
        return tmFormulaOption.getValue().primer3Index;
    }

    public void setTmFormula(TmOptionValue value) {
        tmFormulaOption.setValue(value);
    }

    public Integer getSaltCorrectionIndex() {
        return saltCorrectionOption.getValue().primer3Index;
    }

    public void setSaltCorrectionFormula(TmOptionValue value) {
        saltCorrectionOption.setValue(value);
    }

    public double getMonovalentSaltConcentration() {
        return monovalentSaltOption.getValue();
    }

    public void setMonovalentSaltConcentration(double value) {
        monovalentSaltOption.setValue(value);
    }

    public double getDivalentSaltConcentration() {
         return divalentSaltOption.getValue();
    }

    public void setDivalentSaltConcentration(double value) {
        divalentSaltOption.setValue(value);
    }

    public double getDntpConcentration() {
        return dntpOption.getValue();
    }

    public void setDntpConcentration(double value) {
        dntpOption.setValue(value);
    }

    public double getAnnealingConcentration() {
        return annealingConcOption.getValue();
    }

    public void setAnnealingConcentration(double value) {
        annealingConcOption.setValue(value);
    }

    /**
     * Errors from the superclass take priority. After that, a zero monovalent salt or zero oligo
     * concentration is refused, while zero divalent salt or dNTPs pass.
     */
    @Override
    public String verifyOptionsAreValid() {
        String error = super.verifyOptionsAreValid();
        if(error != null) {
            return error;
        }
        if(monovalentSaltOption.getValue() == 0) {
            return "Primer3 does not accept values of 0 for monovalent salt concentration.";
        }
        if(annealingConcOption.getValue() == 0) {
            return "Primer3 does not accept values of 0 for annealing oligo concentration.";
        }
        return null;
    }

    /**
     * Serializes the current values under a "characteristics" root element, the form
     * restoreFromXml reads back.
     */
    public String toXmlString() {
        Element element = valuesToXML("characteristics");
        XMLOutputter outputter = new XMLOutputter();
        return outputter.outputString(element);
    }

    /**
     * Reads the XML kept in the annotation's characteristics qualifier and applies it as
     * restoreFromXml does.
     */
    public void restoreFromAnnotation(SequenceAnnotation annotation) throws DocumentOperationException {
        String xml = annotation.getQualifierValue(QualifierNames.CHARACTERISTICS_OPTIONS);
        restoreFromXml(xml);
    }

    /**
     * Both parser failures become a DocumentOperationException that carries only the original
     * message, not the cause.
     */
    public void restoreFromXml(String xml) throws DocumentOperationException {
        SAXBuilder builder = new SAXBuilder();
        Element rootEl;
        try {
            Document doc = builder.build(new StringSource(xml));
            rootEl = doc.getRootElement();
        } catch (JDOMException e) {
            throw new DocumentOperationException("Options could not be recovered due to a JDOMException: " + e.getMessage());
        } catch (IOException e) {
            throw new DocumentOperationException("Options could not be recovered due to an IOException: " + e.getMessage());
        }
        // Values are applied only after the parse succeeded, so a failed parse leaves the current
        // options unchanged.
        valuesFromXML(rootEl);
    }
}
