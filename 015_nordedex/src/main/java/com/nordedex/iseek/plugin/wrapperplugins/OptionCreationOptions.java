/*
 * Builds the form for defining one wrapped command-line option: its switch, label, type,
 * description, help, possible values, numeric limits, a default value for each type, name-value
 * separator, and alphabet and platform limits. Choosing a type in the type combo fires a listener
 * that clears a label-prefixed switch and asks the chosen OptionTypeOptionValue to show only the
 * fields that type uses. createOption reads the form back and hands it to the chosen type value,
 * which builds the matching PluginOption. The copy constructor goes the other way, filling the
 * form from an existing PluginOption. verifyOptionsAreValid checks the switch, its uniqueness
 * against the switch set given at construction, the label, the possible values and the integer
 * range.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.virion.jam.util.SimpleListener;

/**
 * Options for users of the plugin to specify the details of the option to wrap.
 */
public class OptionCreationOptions extends Options {

    private final StringOption commandLineSwitch;
    private final ComboBoxOption<AlphabetOptionValue> alphabet;
    private final ComboBoxOption<PlatformOptionValue> platform;

    private final StringOption label;
    private final ComboBoxOption<OptionTypeOptionValue> optionType;
    private final MultipleLineStringOption description;
    private final MultipleLineStringOption help;
    /**
     * Holds the choices for the dropdown and radio types; a listener copies them into
     * defaultCombo.
     */
    final PossibleValueOption possibleValues;

    final IntegerOption intMin;
    final IntegerOption intMax;

    final DoubleOption doubleMin;
    final DoubleOption doubleMax;

    final StringOption defaultString;
    final MultipleLineStringOption defaultText;
    final IntegerOption defaultInteger;
    final DoubleOption defaultDouble;
    final ComboBoxOption<OptionValue> defaultCombo;
    final BooleanOption defaultBoolean;

    /**
     * Constructor flags are, in order: show possible values, show integer min/max, show decimal
     * min/max, show separator. The supplier names the default-value field for the type. It reads
     * defaultString only when called, because these field initializers run before the constructor
     * body assigns it.
     */
    private final OptionTypeOptionValue textType = new OptionTypeOptionValue("text", "Text", false, false, false, true, new Supplier<Option>() {
        @Override
        public Option get() {
            return defaultString;
        }
    }) {
        @Override
        PluginOption createOption(String commandLineSwitch, String label, String description, String help, PluginOption.OptionConstraints constraints) {
            // Reads the default value when the option is built, so the current form contents are
            // used.
            return new PluginOption.StringOptionWrapper(commandLineSwitch, label, description, help, defaultString.getValue(), constraints);
        }
    };
    private final OptionTypeOptionValue textInFileType = new OptionTypeOptionValue("textInFile", "Text written to file", false, false, false, true, new Supplier<Option>() {
        @Override
        public Option get() {
            return defaultText;
        }
    }) {
        @Override
        PluginOption createOption(String commandLineSwitch, String label, String description, String help, PluginOption.OptionConstraints constraints) {
            return new PluginOption.MultiLineStringOptionWrapper(commandLineSwitch, label, description, help, defaultText.getValue(), constraints);
        }
    };
    /**
     * No default-value field for passwords: the supplier returns null, so showOnlyOption hides
     * every default field.
     */
    private final OptionTypeOptionValue passwordType = new OptionTypeOptionValue("password", "Password", false, false, false, true, new Supplier<Option>() {
        @Override
        public Option get() {
            return null;
        }
    }) {
        @Override
        PluginOption createOption(String commandLineSwitch, String label, String description, String help, PluginOption.OptionConstraints constraints) {
            return new PluginOption.PasswordOptionWrapper(commandLineSwitch, label, description, help, constraints);
        }
    };
    /**
     * Label type shows neither separator nor default field.
     */
    private final OptionTypeOptionValue labelType = new OptionTypeOptionValue("label", "Label", false, false, false, false, new Supplier<Option>() {
        @Override
        public Option get() {
            return null;
        }
    }) {
        @Override
        PluginOption createOption(String commandLineSwitch, String label, String description, String help, PluginOption.OptionConstraints constraints) {
            // Ignores the switch, description and help arguments and builds the option from the
            // type's own name and the label.
            return new PluginOption.LabelOptionWrapper(getName(), label, constraints);
        }

        @Override
        boolean showsCommandLineSwitch() {
            return false;
        }
    };
    /**
     * Only this type shows the integer min/max row, and verifyOptionsAreValid checks the range
     * only while that row is visible.
     */
    private final OptionTypeOptionValue integerType = new OptionTypeOptionValue("integer", "Integer", false, true, false, true, new Supplier<Option>() {
        @Override
        public Option get() {
            return defaultInteger;
        }
    }) {
        @Override
        PluginOption createOption(String commandLineSwitch, String label, String description, String help, PluginOption.OptionConstraints constraints) {
            // Default, minimum and maximum are all read when the option is built.
            return new PluginOption.IntegerOptionWrapper(commandLineSwitch, label, description, help, defaultInteger.getValue(), intMin.getValue(), intMax.getValue(), constraints);
        }
    };
    private final OptionTypeOptionValue doubleType = new OptionTypeOptionValue("double", "Decimal", false, false, true, true, new Supplier<Option>() {
        @Override
        public Option get() {
            return defaultDouble;
        }
    }) {
        @Override
        PluginOption createOption(String commandLineSwitch, String label, String description, String help, PluginOption.OptionConstraints constraints) {
            return new PluginOption.DoubleOptionWrapper(commandLineSwitch, label, description, help, defaultDouble.getValue(), doubleMin.getValue(), doubleMax.getValue(), constraints);
        }
    };
    /**
     * Dropdown and radio types both show the possible-values editor and share defaultCombo as
     * their default field.
     */
    private final OptionTypeOptionValue comboBoxType = new OptionTypeOptionValue("comboBox", "Dropdown list", true, false, false, true, new Supplier<Option>() {
        @Override
        public Option get() {
            return defaultCombo;
        }
    }) {
        @Override
        PluginOption createOption(String commandLineSwitch, String label, String description, String help, PluginOption.OptionConstraints constraints) {
            return new PluginOption.ComboBoxOptionWrapper(commandLineSwitch, label, description, help, defaultCombo.getValue(), possibleValues.getOptionValues(), constraints);

        }
    };
    private final OptionTypeOptionValue radioButtonType = new OptionTypeOptionValue("radioButton", "Radio button", true, false, false, true, new Supplier<Option>() {
        @Override
        public Option get() {
            return defaultCombo;
        }
    }) {
        @Override
        PluginOption createOption(String commandLineSwitch, String label, String description, String help, PluginOption.OptionConstraints constraints) {
            return new PluginOption.RadioOptionWrapper(commandLineSwitch, label, description, help, defaultCombo.getValue(), possibleValues.getOptionValues(), constraints);
        }
    };
    /**
     * Checkbox type hides the separator: the switch is used on its own when the box is on.
     */
    private final OptionTypeOptionValue booleanType = new OptionTypeOptionValue("boolean", "Checkbox", false, false, false, false, new Supplier<Option>() {
        @Override
        public Option get() {
            return defaultBoolean;
        }
    }) {
        @Override
        PluginOption createOption(String commandLineSwitch, String label, String description, String help, PluginOption.OptionConstraints constraints) {
            return new PluginOption.BooleanOptionWrapper(commandLineSwitch, label, description, help, defaultBoolean.getValue(), constraints);
        }
    };

    /**
     * Order here is the order in the type combo, and the first entry, text, is its initial value.
     * showOnlyOption also walks this list, so a default field reachable only through a type not
     * listed here would never be hidden.
     */
    private final List<OptionTypeOptionValue> optionTypes = Arrays.asList(textType, textInFileType, passwordType, integerType, doubleType, comboBoxType, radioButtonType, booleanType, labelType);


    /**
     * Reserved prefix: verifyOptionsAreValid rejects switches that start with it, and the type
     * listener clears it when the user leaves the label type.
     */
    private static final String labelPrefix = "label_";
    /**
     * Full switch names already used by other options, held by reference and checked in
     * verifyOptionsAreValid.
     */
    private final Set<String> existingSwitches;
    private ComboBoxOption<OptionValue> nameValueSeparator;
    public static final String IGNORE_SEPARATOR_NAME = "Ignore";

    /**
     * Runs the main constructor first so every field exists, then copies singleOption into it.
     * Setting optionType fires the type listener, so visibility follows the copied type.
     */
    OptionCreationOptions(final PluginOption singleOption, boolean availableForBothAlphabets, Set<String> existingCommandLineSwitches) {
        this(availableForBothAlphabets, existingCommandLineSwitches);

        commandLineSwitch.setValue(singleOption.getStrippedName());
        label.setValue(singleOption.getLabel());

        String description = singleOption.getDescription();
        // A null description or help becomes an empty string. createOption turns an empty string
        // back into null, so the round trip keeps the value.
        this.description.setValue(description == null ? "" : description);
        String help = singleOption.getHelp();
        this.help.setValue(help == null ? "" : help);


        // A separator key that matches no entry falls back to Space.
        nameValueSeparator.setValue(findSeparator(singleOption.constraints.key));

        // Picks the type entry and restores that type's default value, and any limits, from the
        // concrete wrapper class.
        if(singleOption instanceof PluginOption.StringOptionWrapper) {
            optionType.setValue(textType);
            defaultString.setValue((String)singleOption.getDefaultValue2());
        }
        else if(singleOption instanceof PluginOption.MultiLineStringOptionWrapper) {
            optionType.setValue(textInFileType);
            defaultText.setValue((String)singleOption.getDefaultValue2());
        }
        else if(singleOption instanceof PluginOption.PasswordOptionWrapper) {
            optionType.setValue(passwordType);
        }
        else if(singleOption instanceof PluginOption.LabelOptionWrapper) {
            optionType.setValue(labelType);
        }
        else if(singleOption instanceof PluginOption.IntegerOptionWrapper) {
            optionType.setValue(integerType);
            PluginOption.IntegerOptionWrapper integerOption = (PluginOption.IntegerOptionWrapper)singleOption;
            defaultInteger.setValue(integerOption.getDefaultValue2());
            intMin.setValue(integerOption.getMinValue());
            intMax.setValue(integerOption.getMaxValue());
        }
        else if(singleOption instanceof PluginOption.DoubleOptionWrapper) {
            optionType.setValue(doubleType);
            PluginOption.DoubleOptionWrapper doubleOption = (PluginOption.DoubleOptionWrapper)singleOption;
            defaultDouble.setValue(doubleOption.getDefaultValue2());
            doubleMin.setValue(doubleOption.getMinValue());
            doubleMax.setValue(doubleOption.getMaxValue());
        }
        else if(singleOption instanceof PluginOption.BooleanOptionWrapper) {
            optionType.setValue(booleanType);
            defaultBoolean.setValue(((PluginOption.BooleanOptionWrapper) singleOption).getDefaultValue2());
        }
        else {
            // Any other option is treated as a value list. If it is not one, the cast below throws
            // ClassCastException when assertions are off.
            assert singleOption instanceof PluginOption.ValueListOptionWrapper;
            PluginOption.ValueListOptionWrapper valueListOption = (PluginOption.ValueListOptionWrapper)singleOption;
            // Any value list that is not a combo box is restored as a radio button.
            optionType.setValue(valueListOption instanceof PluginOption.ComboBoxOptionWrapper ? comboBoxType : radioButtonType);
            possibleValues.setOptionValues(valueListOption.getOptionValues());
        }

        // The alphabet field exists only when both alphabets were allowed.
        if(alphabet != null) {
            alphabet.setValue(AlphabetOptionValue.fromAlphabets(singleOption.getAlphabets()));
        }
        platform.setValue(PlatformOptionValue.fromPlatforms(singleOption.getPlatforms()));
    }

    /**
     * The first entry, Space, is both the initial choice and the fallback in findSeparator.
     */
    private static List<OptionValue> separatorValues = Arrays.asList(
            new OptionValue(" ", "Space"),
            new OptionValue("=", "="),
            new OptionValue(":", ":"),
            new OptionValue("-", "-"),
            new OptionValue("", "No Separator"),
            new OptionValue(IGNORE_SEPARATOR_NAME, "Ignore the command line switch - just use the value")
    );

    /**
     * Linear search by name. For example, "=" returns the "=" entry, while "x" or null matches
     * nothing and returns Space.
     */
    private static OptionValue findSeparator(String name) {
        for (OptionValue value : separatorValues) {
            if(value.getName().equals(name)) {
                return value;
            }
        }
        return separatorValues.get(0);
    }

    /**
     * Adds the fields in display order, then wires the listeners. The initial type listener call
     * waits until nameValueSeparator exists, because applyVisibility sets its visibility.
     */
    OptionCreationOptions(boolean availableForBothAlphabets, Set<String> existingCommandLineSwitches) {
        this.existingSwitches = existingCommandLineSwitches;
        commandLineSwitch = addStringOption("commandLine", "Command Line Switch:", "", "command line switch");
        commandLineSwitch.setDescription("<html>This is the value specified on the command line followed by the value of the option.<br>" +
                "For checkbox options this is the value specified when the checkbox is on. When a checkbox is off, no value is used<html>");

        label = addStringOption("label", "Option label:", "", "label for this option");
        label.setDescription("The label displayed next to this option inside Geneious.");

        optionType = addComboBoxOption("type", "Option type:", optionTypes, optionTypes.get(0));

        description = addMultipleLineStringOption("description", "Option description:", "", 5, true);
        description.setDescription("The description for this option, which can be html if it starts with an <html> tag. The description appears as a tooltip on the option like this");
        description.setFillHorizontalSpace(true);
        description.setFixedWidthFont(false);
        help = addMultipleLineStringOption("help", "Option help:", "", 5, true);
        help.setHelp("The help for this option, which can be html if it starts with an <html> tag. Help appears as a little ? button next to the option like this");
        help.setFillHorizontalSpace(true);
        help.setFixedWidthFont(false);

        // The possible-values editor starts with an empty list.
        ArrayList list = new ArrayList<>();
        possibleValues = addCustomOption(new PossibleValueOption("possibleValues", "Possible Values:", list));

        // Places minimum and maximum side by side on one row; the decimal pair below does the
        // same.
        beginAlignHorizontally("", false);
        // Min and max accept the full int range, so any pair can be entered.
        intMin = addIntegerOption("intMin", "Minimum value:", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        intMax = addIntegerOption("intMax", "Maximum value", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        endAlignHorizontally();

        beginAlignHorizontally("", false);
        doubleMin = addDoubleOption("doubleMin", "Minimum value:", 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
        doubleMax = addDoubleOption("doubleMax", "Maximum value", 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
        endAlignHorizontally();

        defaultString = addStringOption("defaultString", "Default value:", "");
        defaultText = addMultipleLineStringOption("defaultMultipleLineStringOption", "Default value:", "", 5, false);
        defaultInteger = addIntegerOption("defaultInteger", "Default value:", 0);
        defaultDouble = addDoubleOption("defaultDouble", "Default value:", 0.0);
        //this will be overridden when possible values change
        defaultCombo = addComboBoxOption("defaultCombo", "Default value:", Collections.singletonList(emptyValue), emptyValue);
        defaultBoolean = addBooleanOption("defaultBoolean", "Default value:", false);

        // Copies the possible values into defaultCombo. An empty list is replaced by the "(Empty)"
        // placeholder, so the combo always has a value. The combo is enabled only while the editor
        // is visible and has entries.
        final SimpleListener possibleValuesListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                List<OptionValue> list = possibleValues.getOptionValues();
                defaultCombo.setPossibleValues(list.isEmpty() ? Collections.singletonList(emptyValue) : list);
                defaultCombo.setEnabled(possibleValues.isVisible() && !list.isEmpty());
            }
        };
        // Edits are caught both as option changes and as property changes on the ordering panel,
        // and each triggers the same resync.
        possibleValues.addChangeListener(possibleValuesListener);
        ((EditableObjectOrderingPanel)possibleValues.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                possibleValuesListener.objectChanged();
            }
        });
        // Syncs once so defaultCombo starts in the placeholder state.
        possibleValuesListener.objectChanged();

        // Runs on every type change. For example, "label_3" is cleared when the user switches from
        // the label type to integer, since that prefix would fail validation.
        final SimpleListener optionTypeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if(optionType.getValue() != labelType && commandLineSwitch.getValue().startsWith(labelPrefix)) {
                    commandLineSwitch.setValue("");
                }
                optionType.getValue().applyVisibility();
            }
        };
        // Registered before nameValueSeparator is created, but first called only at the end of the
        // constructor.
        optionType.addChangeListener(optionTypeListener);

        nameValueSeparator = addComboBoxOption("nameValueSeparator", "Name-Value Separator", separatorValues, separatorValues.get(0));

        // When not every alphabet is available, there is no alphabet field and alphabet stays
        // null. getFullSwitchName and createOption both check for this.
        alphabet = availableForBothAlphabets ? AlphabetOptionValue.addOption("Available on sequence type: ", this, AlphabetOptionValue.DEFAULT_VALUE) : null;
        if(alphabet != null) {
            alphabet.setDescription("Optionally limit this option to only showing up on specific types on input sequences");
        }

        platform = PlatformOptionValue.addOption(this, PlatformOptionValue.DEFAULT_VALUE);
        platform.setDescription("Optionally limit this option to only showing up on specific platforms");

        // Applies the initial type's visibility now that every field it touches exists.
        optionTypeListener.objectChanged();

        setVerticallyCompact(true);
    }

    /**
     * Shows the given default-value field and hides every other type's field, comparing by
     * identity. Null suppliers are skipped, and passing null hides them all. defaultCombo is
     * mapped from two types but gets the same visibility both times.
     */
    void showOnlyOption(Option option) {
        // Lists.transform gives a lazy view, so each supplier is called during the loop below.
        List<Option> optionsForTypes = Lists.transform(optionTypes, new Function<OptionTypeOptionValue, Option>() {
            @Override
            public Option apply(OptionTypeOptionValue optionValue) {
                return optionValue.getDefaultOption();
            }
        });
        for (Option other : optionsForTypes) {
            if(other != null) {
                other.setVisible(other == option);
            }
        }
    }

    /**
     * Static, so it is set before any instance constructor uses it as the placeholder.
     */
    private static final OptionValue emptyValue = new OptionValue("empty", "(Empty)");

    /**
     * Trims the switch and strips its prefix with PluginOption.stripPrefix, then tags the name
     * with the alphabet limit. For example, "x" limited to protein gives "protein_only_option_x",
     * limited to nucleotide gives "nucleotide_only_option_x", and with both alphabets or no
     * alphabet field it stays "x".
     */
    private String getFullSwitchName() {
        String value = commandLineSwitch.getValue().trim();
        String strippedValue = PluginOption.stripPrefix(value);

        List<SequenceDocument.Alphabet> alph = alphabet == null ? null : alphabet.getValue().getAlphabets();

        String name;
        if(alph != null) {
            if(!alph.contains(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                name = "protein_only_option_" + strippedValue;
            }
            else if(!alph.contains(SequenceDocument.Alphabet.PROTEIN)) {
                name = "nucleotide_only_option_" + strippedValue;
            }
            else {
                name = strippedValue;
            }
        }
        else {
            name = strippedValue;
        }
        return name;
    }

    /**
     * Builds the wrapped option from the current form, using the full switch name from
     * getFullSwitchName.
     */
    public PluginOption createOption() {
        String description = this.description.getValue();
        String help = this.help.getValue();

        // Stores the alphabet list (null without an alphabet field), the platforms and the
        // separator name, which is what findSeparator later reads back from constraints.key.
        PluginOption.OptionConstraints optionConstraints = new PluginOption.OptionConstraints(alphabet == null ? null : this.alphabet.getValue().getAlphabets(), this.platform.getValue().getPlatforms(), this.nameValueSeparator.getValue().getName());

        // Empty description or help is passed as null.
        return optionType.getValue().createOption(getFullSwitchName(), label.getValue(), "".equals(description) ? null : description, "".equals(help) ? null : help, optionConstraints);
    }

    void setCommandLineSwitch(String name) {
        this.commandLineSwitch.setValue(name);
    }

    void setAlphabets(List<SequenceDocument.Alphabet> alphabets) {
        this.alphabet.setValue(AlphabetOptionValue.fromAlphabets(alphabets));
    }

    /**
     * Writes into whichever default field the selected type's supplier returns, so set the type
     * before calling this.
     */
    @SuppressWarnings("unchecked")
    void setDefaultValue(Object value) {
        ((Option<Object, ?>)optionType.getValue().defaultOptionSupplier.get()).setValue(value);
    }

    void setDescription(String description) {
        this.description.setValue(description);
    }

    void setHelp(String help) {
        this.help.setValue(help);
    }

    void setLabel(String label) {
        this.label.setValue(label);
    }

    void setPlatforms(List<Utils.Platform> platforms) {
        this.platform.setValue(PlatformOptionValue.fromPlatforms(platforms));
    }

    /**
     * Inner rather than static so each type can read and toggle the enclosing form's fields.
     */
    abstract class OptionTypeOptionValue extends OptionValue {

        private final boolean showPossibleValues;
        private final boolean showIntMinAndMax;
        private final boolean showDoubleMinAndMax;
        private final boolean showSeparator;
        private final Supplier<Option> defaultOptionSupplier;

        OptionTypeOptionValue(String name, String label, boolean showPossibleValues, boolean showIntMinAndMax, boolean showDoubleMinAndMax, boolean showSeparator, Supplier<Option> defaultOptionToShow) {
            super(name, label);
            this.showPossibleValues = showPossibleValues;
            this.showIntMinAndMax = showIntMinAndMax;
            this.showDoubleMinAndMax = showDoubleMinAndMax;
            this.showSeparator = showSeparator;
            this.defaultOptionSupplier = defaultOptionToShow;
        }

        /**
         * Applies this type's flags to the optional fields, then shows only its default field.
         */
        void applyVisibility() {
            possibleValues.setVisible(showPossibleValues);
            intMin.setVisible(showIntMinAndMax);
            intMax.setVisible(showIntMinAndMax);
            doubleMin.setVisible(showDoubleMinAndMax);
            doubleMax.setVisible(showDoubleMinAndMax);
            nameValueSeparator.setVisible(showSeparator);
            showOnlyOption(defaultOptionSupplier.get());

            // The switch field is hidden only for the label type, which also skips the switch
            // checks in verifyOptionsAreValid.
            commandLineSwitch.setVisible(showsCommandLineSwitch());
        }

        abstract PluginOption createOption(String commandLineSwitch, String label, String description, String help, PluginOption.OptionConstraints constraints);

        public Option getDefaultOption() {
            return defaultOptionSupplier.get();
        }

        /**
         * Overridden to return false only by the label type.
         */
        boolean showsCommandLineSwitch() {
            return true;
        }
    }

    /**
     * Returns the first problem found as a message, or null when the form is valid.
     */
    @Override
    public String verifyOptionsAreValid() {
        // Empty and reserved-prefix switches are checked only while the switch field is visible.
        if(commandLineSwitch.isVisible()) {
            String cmdSwitch = commandLineSwitch.getValue().trim();

            if("".equals(cmdSwitch)) {
                return "Command line switch cannot be empty as this is used to uniquely identify the option. " +
                        "Use the Ignore Name-Value separator to exclude the switch from the command line.";
            }
            else if(cmdSwitch.startsWith(labelPrefix)) {
                return "command line switches cannot start with \"" + labelPrefix + "\"";
            }
        }
        // Compares full names, so "x" clashes with an existing "nucleotide_only_option_x" only
        // when this option is also limited to nucleotide.
        if(existingSwitches.contains(getFullSwitchName())) {
            return "This command line switch is in use by another option";
        }

        if("".equals(label.getValue())) {
            return "Label cannot be empty";
        }

        // Only the dropdown and radio types need at least one possible value.
        if(possibleValues.isVisible() && possibleValues.getValue().isEmpty()) {
            return "Possible values cannot be empty";
        }

        // For example, default 0 with minimum 1 and maximum 10 fails and returns a message giving
        // all three numbers.
        if(intMin.isVisible()) {
            if(defaultInteger.getValue() < intMin.getValue() || defaultInteger.getValue() > intMax.getValue()) {
                return "Default integer value must be within the range specified by the minimum and " +
                        "maximum values. Default value=" + defaultInteger.getValue() + " Minimum=" +
                        intMin.getValue() + " Maximum=" + intMax.getValue();
            }
        }

        return null;
    }
}
