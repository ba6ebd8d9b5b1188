/*
 * PluginOption wraps one host Options.Option as a plain record of its name, label, description,
 * help text and default value, plus OptionConstraints that limit it to certain alphabets and
 * platforms and carry a key. fromOption reads an existing option and picks the matching concrete
 * wrapper by runtime type. Each wrapper's addToOptions rebuilds an equivalent option inside a
 * given Options object. Names may carry a nucleotide-only or protein-only prefix, which is removed
 * for display. equals and hashCode cover every shared field, so two wrappers read from identical
 * options with equal constraints compare equal.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.util.Arrays;
import java.util.List;

public abstract class PluginOption<T> {

    /**
     * Groups the alphabets, platforms and key that limit where an option applies; the key may be
     * null, but the two lists are never null after construction.
     */
    public static class OptionConstraints {
        public final String key;
        public final List<SequenceDocument.Alphabet> alphabets;
        public final List<Utils.Platform> platforms;

        public OptionConstraints(List<SequenceDocument.Alphabet> alphabets, List<Utils.Platform> platforms, String key) {
            // A null list means no restriction and becomes the full default, so passing null for
            // both yields [NUCLEOTIDE, PROTEIN] and [Windows, MacOS, Linux].
            this.alphabets = alphabets != null ? alphabets : SUPPORTED_ALPHABETS;
            this.platforms = platforms != null ? platforms : SUPPORTED_PLATFORMS;
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OptionConstraints that = (OptionConstraints)o;

            // List equality is order-sensitive, so constraints listing [PROTEIN, NUCLEOTIDE] are
            // not equal to ones listing [NUCLEOTIDE, PROTEIN].
            if (alphabets != null ? !alphabets.equals(that.alphabets) : that.alphabets != null) return false;
            if (key != null ? !key.equals(that.key) : that.key != null) return false;
            if (platforms != null ? !platforms.equals(that.platforms) : that.platforms != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal constraints always
            // produce equal hash codes.
            int result = key != null ? key.hashCode() : 0;
            result = 31 * result + (alphabets != null ? alphabets.hashCode() : 0);
            result = 31 * result + (platforms != null ? platforms.hashCode() : 0);
            return result;
        }
    }

    /**
     * Arrays.asList returns a fixed-size list, and the same instance is shared by every
     * OptionConstraints built with a null platforms list.
     */
    public static final List<Utils.Platform> SUPPORTED_PLATFORMS = Arrays.asList(Utils.Platform.Windows, Utils.Platform.MacOS, Utils.Platform.Linux);
    public static final List<SequenceDocument.Alphabet> SUPPORTED_ALPHABETS = Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN);
    /**
     * An option name starting with one of these prefixes marks it as nucleotide-only or
     * protein-only; stripPrefix removes the prefix for display.
     */
    public static final String NUCLEOTIDE_ONLY_PREFIX = "nucleotide_only_option_";
    public static final String PROTEIN_ONLY_PREFIX = "protein_only_option_";
    /**
     * Not final because LabelOptionWrapper replaces it with the name the host assigns when the
     * label is added.
     */
    String name;
    final String label;
    private final String description;
    private final String help;
    private final T defaultValue;
    public final OptionConstraints constraints;

    /**
     * Package-private, so new instances come from the nested subclasses, normally by way of
     * fromOption.
     */
    PluginOption(String name, String label, String description, String help, T defaultValue, OptionConstraints constraints) {
        this.name = name;
        this.label = label;
        this.description = description;
        this.help = help;
        this.defaultValue = defaultValue;
        this.constraints = constraints;
    }

    @Override
    public String toString() {
        // Builds display text from the label, trims it to 80 characters, and then appends the
        // stripped name in brackets. For example, name "nucleotide_only_option_gap" adds " (gap)".
        String value = Utils.toDisplayText(label);
        value = StringUtilities.trimToLength(value, 80, true);
        // Names starting with "label_" get no bracketed suffix, only the trimmed label text.
        if(!name.startsWith("label_")) {
            value += " (" + getStrippedName() + ")";
        }
        return value;
    }

    /**
     * Returns the name of the option without the nucleotide-only or protein-only prefix.
     *
     * @param name Name of option to strip prefixes from
     * @return Name of option without the nucleotide-only or protein-only prefix
     */
    public static String stripPrefix(String name) {
        // Removes at most one prefix, and the nucleotide prefix is checked first. So
        // "protein_only_option_x" gives "x", and "nucleotide_only_option_protein_only_option_x"
        // gives "protein_only_option_x". A null name throws NullPointerException.
        if(name.startsWith(NUCLEOTIDE_ONLY_PREFIX)) {
            return name.substring(NUCLEOTIDE_ONLY_PREFIX.length());
        } else if(name.startsWith(PROTEIN_ONLY_PREFIX)) {
            return name.substring(PROTEIN_ONLY_PREFIX.length());
        } else {
            return name;
        }
    }

    /**
     * The unique name of the option.
     *
     * @return Unique name of the option
     */
    public String getName() {
        return name;
    }

    /**
     * A user friendly name of the option with nucleotide and protein prefixes removed if found.
     * When adding options, use {@link #getName()} to retrieve the actual unique name of the option.
     * @return User friendly name of the option (with optional prefixes removed)
     */
    public String getStrippedName() {
        return stripPrefix(name);
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getHelp() {
        return help;
    }

    public T getDefaultValue2() {
        return defaultValue;
    }

    /**
     * Each subclass adds an equivalent option to the given Options under getName(), then copies
     * over the settings it keeps.
     */
    abstract void addToOptions(Options options);

    /**
     * Branches are tried in order and the first instanceof match wins. Any type not matched
     * earlier is treated as a RadioOption: with assertions disabled, an unmatched type fails at
     * the cast with ClassCastException instead of at the assert.
     */
    public static PluginOption fromOption(Options.Option option, OptionConstraints constraints) {
        String name = option.getName();
        String label = option.getLabel();
        String description = option.getDescription();
        String help = option.getHelp();

        if (option instanceof Options.StringOption) {
            // The default value is cast to String, so a non-String default throws
            // ClassCastException here.
            return new StringOptionWrapper(name, label, description, help, (String) ((Options.StringOption)option).getDefaultValue(), constraints);
        } else if (option instanceof Options.MultipleLineStringOption) {
            return new MultiLineStringOptionWrapper(name, label, description, help, ((Options.MultipleLineStringOption)option).getDefaultValue(), constraints);
        } else if (option instanceof PasswordOption) {
            return new PasswordOptionWrapper(name, label, description, help, (String) ((PasswordOption)option).getDefaultValue(), constraints);
        } else if (option instanceof Options.LabelOption) {
            // A label option keeps only its displayed text as the label; description, help and
            // default value become empty strings.
            return new LabelOptionWrapper(name, ((Options.LabelOption)option).getValue(), constraints);
        } else if (option instanceof Options.IntegerOption) {
            Options.IntegerOption integerOption = (Options.IntegerOption)option;
            // Minimum and maximum are cast to Integer and then unboxed into the int parameters, so
            // a null bound throws NullPointerException.
            return new IntegerOptionWrapper(name, label, description, help, integerOption.getDefaultValue(), (Integer)integerOption.getMinimum(), (Integer)integerOption.getMaximum(), constraints);
        } else if (option instanceof Options.DoubleOption) {
            Options.DoubleOption doubleOption = (Options.DoubleOption)option;
            return new DoubleOptionWrapper(name, label, description, help, (Double)doubleOption.getDefaultValue(), (Double)doubleOption.getMinimum(), (Double)doubleOption.getMaximum(), constraints);
        } else if (option instanceof Options.ComboBoxOption) {
            Options.ComboBoxOption comboOption = (Options.ComboBoxOption)option;
            return new ComboBoxOptionWrapper(name, label, description, help, (Options.OptionValue) comboOption.getDefaultValue(), comboOption.getPossibleOptionValues(), constraints);
        } else if (option instanceof Options.BooleanOption) {
            return new BooleanOptionWrapper(name, label, description, help, (Boolean)((Options.BooleanOption)option).getDefaultValue(), constraints);
        } else {
            // Checked only when the JVM runs with assertions enabled.
            assert (option instanceof Options.RadioOption);
            Options.RadioOption radioOption = (Options.RadioOption)option;
            return new RadioOptionWrapper(name, label, description, help, (Options.OptionValue) radioOption.getDefaultValue(), radioOption.getPossibleOptionValues(), constraints);
        }
    }

    /**
     * Delegates to the shared constraints, so this list cannot be null even when none was passed
     * to OptionConstraints.
     */
    public List<SequenceDocument.Alphabet> getAlphabets() {
        return constraints.alphabets;
    }

    public List<Utils.Platform> getPlatforms() {
        return constraints.platforms;
    }

    public String getKey() {
        return constraints.key;
    }

    public static class StringOptionWrapper extends PluginOption<String> {
        StringOptionWrapper(String name, String label, String description, String help, String defaultValue, OptionConstraints constraints) {
            super(name, label, description, help, defaultValue, constraints);
        }

        @Override
        void addToOptions(Options options) {
            // Creates the option with name, label and default value, then sets description and
            // help on the returned option. The other wrappers follow the same steps.
            Options.StringOption option = options.addStringOption(getName(), getLabel(), getDefaultValue2());
            option.setDescription(getDescription());
            option.setHelp(getHelp());
        }
    }

    public static class MultiLineStringOptionWrapper extends PluginOption<String> {
        MultiLineStringOptionWrapper(String name, String label, String description, String help, String defaultValue, OptionConstraints constraints) {
            super(name, label, description, help, defaultValue, constraints);
        }

        @Override
        void addToOptions(Options options) {
            Options.MultipleLineStringOption option = options.addMultipleLineStringOption(getName(), getLabel(), getDefaultValue2(), 5, false);
            // Makes the text area stretch across the available width.
            option.setFillHorizontalSpace(true);
            option.setDescription(getDescription());
            option.setHelp(getHelp());
        }
    }

    public static class PasswordOptionWrapper extends PluginOption<String> {
        PasswordOptionWrapper(String name, String label, String description, String help, String defaultValue, OptionConstraints constraints) {
            super(name, label, description, help, defaultValue, constraints);
        }

        @Override
        void addToOptions(Options options) {
            // Built directly and registered through addCustomOption; description and help are set
            // on the same instance after it is added.
            PasswordOption option = new PasswordOption(getName(), getLabel(), true);
            options.addCustomOption(option);
            option.setDescription(getDescription());
            option.setHelp(getHelp());
        }
    }

    public static class LabelOptionWrapper extends PluginOption<String> {
        LabelOptionWrapper(String name, String label, OptionConstraints constraints) {
            super(name, label, "", "", "", constraints);
        }

        @Override
        void addToOptions(Options options) {
            // The label is added by its text alone, so the host chooses its name. That name is
            // copied back into name, and because name is part of equals and hashCode, the wrapper
            // compares and hashes differently after this call than before.
            Options.Option option = options.addLabel(getLabel());
            option.setFillHorizontalSpace(true);
            option.setSpanningComponent(true);
            name = option.getName();
        }
    }

    static class IntegerOptionWrapper extends PluginOption<Integer> {
        /**
         * Bounds taken from the source option and passed back unchanged to addIntegerOption.
         */
        private final int minValue;
        private final int maxValue;

        IntegerOptionWrapper(String name, String label, String description, String help, Integer defaultValue, int minValue, int maxValue, OptionConstraints constraints) {
            super(name, label, description, help, defaultValue, constraints);
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        public int getMinValue() {
            return minValue;
        }

        public int getMaxValue() {
            return maxValue;
        }

        @Override
        void addToOptions(Options options) {
            Options.IntegerOption option = options.addIntegerOption(getName(), getLabel(), getDefaultValue2(), getMinValue(), getMaxValue());
            option.setDescription(getDescription());
            option.setHelp(getHelp());
        }
    }

    static class DoubleOptionWrapper extends PluginOption<Double> {
        private final double minValue;
        private final double maxValue;

        DoubleOptionWrapper(String name, String label, String description, String help, Double defaultValue, double minValue, double maxValue, OptionConstraints constraints) {
            super(name, label, description, help, defaultValue, constraints);
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        public double getMinValue() {
            return minValue;
        }

        public double getMaxValue() {
            return maxValue;
        }

        @Override
        void addToOptions(Options options) {
            Options.DoubleOption option = options.addDoubleOption(getName(), getLabel(), getDefaultValue2(), getMinValue(), getMaxValue());
            option.setDescription(getDescription());
            option.setHelp(getHelp());
        }
    }

    static class BooleanOptionWrapper extends PluginOption<Boolean> {
        BooleanOptionWrapper(String name, String label, String description, String help, Boolean defaultValue, OptionConstraints constraints) {
            super(name, label, description, help, defaultValue, constraints);
        }

        @Override
        void addToOptions(Options options) {
            Options.BooleanOption option = options.addBooleanOption(getName(), getLabel(), getDefaultValue2());
            option.setDescription(getDescription());
            option.setHelp(getHelp());
        }
    }

    abstract static class ValueListOptionWrapper extends PluginOption<Options.OptionValue> {

        /**
         * The list of choices shared by the combo-box and radio wrappers, passed through as-is
         * when the option is rebuilt.
         */
        private List<Options.OptionValue> optionValues;

        ValueListOptionWrapper(String name, String label, String description, String help, Options.OptionValue defaultValue, List<Options.OptionValue> optionValues, OptionConstraints constraints) {
            super(name, label, description, help, defaultValue, constraints);
            this.optionValues = optionValues;
        }

        public List<Options.OptionValue> getOptionValues() {
            return optionValues;
        }
    }

    static class ComboBoxOptionWrapper extends ValueListOptionWrapper {
        ComboBoxOptionWrapper(String name, String label, String description, String help, Options.OptionValue defaultValue, List<Options.OptionValue> list, OptionConstraints constraints) {
            super(name, label, description, help, defaultValue, list, constraints);
        }

        @Override
        void addToOptions(Options options) {
            Options.ComboBoxOption option = options.addComboBoxOption(getName(), getLabel(), getOptionValues(), getDefaultValue2());
            option.setDescription(getDescription());
            option.setHelp(getHelp());
        }
    }

    static class RadioOptionWrapper extends ValueListOptionWrapper {

        RadioOptionWrapper(String name, String label, String description, String help, Options.OptionValue defaultValue, List<Options.OptionValue> list, OptionConstraints constraints) {
            super(name, label, description, help, defaultValue, list, constraints);
        }

        @Override
        void addToOptions(Options options) {
            // Same rebuild as the combo box, with the choices laid out vertically.
            Options.RadioOption option = options.addRadioOption(getName(), getLabel(), getOptionValues(), getDefaultValue2(), Options.Alignment.VERTICAL_ALIGN);
            option.setDescription(getDescription());
            option.setHelp(getHelp());
        }
    }

    /**
     * Uses instanceof, not class identity, so wrappers of different subclasses can be equal when
     * their shared fields match. For example, a combo-box and a radio wrapper with the same fields
     * are equal. Bounds and choice lists are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PluginOption)) return false;

        PluginOption that = (PluginOption)o;

        if (constraints != null ? !constraints.equals(that.constraints) : that.constraints != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (defaultValue != null ? !defaultValue.equals(that.defaultValue) : that.defaultValue != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (help != null ? !help.equals(that.help) : that.help != null) return false;
        if (label != null ? !label.equals(that.label) : that.label != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals checks, in a fixed order, with the usual
        // multiply-by-31 step.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (help != null ? help.hashCode() : 0);
        result = 31 * result + (defaultValue != null ? defaultValue.hashCode() : 0);
        result = 31 * result + (constraints != null ? constraints.hashCode() : 0);
        return result;
    }
}
