/*
 * Builds an options form that defines one plugin option: a command-line switch, a label, a
 * description, a type picked from six kinds, and extra fields that depend on the type. The extras
 * are a possible-values list, integer or decimal bounds, and a default value. Each entry in the
 * type combo box is an inner OptionTypeOptionValue. It knows which extras to show and how to turn
 * the current field values into the matching PluginOption. Choosing a type calls applyVisibility,
 * which hides the inapplicable extras and leaves only that type's default-value field visible.
 * Editing the possible-values list refreshes the dropdown default's choices. The copy constructor
 * fills the form from an existing PluginOption, and createOption reads it back into a new one.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Provider;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class OptionCreationOptions extends Options {
    private final StringOption commandLineSwitch;
    private final StringOption optionLabel;
    private final ComboBoxOption<OptionTypeOptionValue> optionType;
    private final StringOption optionDescription;
    /**
     * Visible only for the dropdown and radio-button types; its contents supply the choices of
     * defaultComboValue.
     */
    final PossibleValueOption possibleValues;
    final IntegerOption minIntValue;
    final IntegerOption maxIntValue;

    final DoubleOption minDoubleValue;
    final DoubleOption maxDoubleValue;

    /**
     * There is one default-value field per value kind, and showOnlyOption keeps visible only the
     * one returned by the selected type's provider. The dropdown and radio-button types share
     * defaultComboValue.
     */
    final StringOption defaultStringValue;
    final IntegerOption defaultIntegerValue;
    final DoubleOption defaultDoubleValue;
    final ComboBoxOption<OptionValue> defaultComboValue;
    final BooleanOption defaultBooleanValue;

    /**
     * Each type entry receives a Provider rather than the field itself, because instance
     * initializers run before the constructor body assigns the default-value fields. get() and
     * createValue read those fields only when called, by which time they are set.
     */
    private final OptionTypeOptionValue textType = new OptionTypeOptionValue("text", "Text", false, false, false,
            new Provider<Option>() {
                @Override
                public Option get() {
                    return defaultStringValue;
                }
            }) {
        @Override
        PluginOption createValue(String commandLineText, String label, String description) {
            return new PluginOption.StringPluginOption(commandLineText, label, description, defaultStringValue.getValue());
        }
    };
    /**
     * Flags in order are possible values, integer range and decimal range, so only the integer
     * range is shown. createValue copies the current minimum and maximum into the new option.
     */
    private final OptionTypeOptionValue integerType = new OptionTypeOptionValue("integer", "Integer", false, true, false, new Provider<Option>() {
                @Override
                public Option get() {
                    return defaultIntegerValue;
                }
            }) {
        @Override
        PluginOption createValue(String commandLineText, String label, String description) {
            return new PluginOption.IntegerPluginOption(commandLineText, label, description, defaultIntegerValue.getValue(), minIntValue.getValue(), maxIntValue.getValue());
        }
    };
    private final OptionTypeOptionValue doubleType = new OptionTypeOptionValue("double", "Decimal", false, false, true, new Provider<Option>() {
        @Override
        public Option get() {
            return defaultDoubleValue;
        }
    }) {
        @Override
        PluginOption createValue(String commandLineText, String label, String description) {
            return new PluginOption.DoublePluginOption(commandLineText, label, description, defaultDoubleValue.getValue(), minDoubleValue.getValue(), maxDoubleValue.getValue());
        }
    };
    /**
     * The dropdown and radio-button entries both show the possible-values list and read
     * defaultComboValue. They differ only in the PluginOption subclass they build.
     */
    private final OptionTypeOptionValue comboBoxType = new OptionTypeOptionValue("comboBox", "Dropdown list", true, false, false, new Provider<Option>() {
        @Override
        public Option get() {
            return defaultComboValue;
        }
    }) {
        @Override
        PluginOption.ComboBoxPluginOption createValue(String commandLineText, String label, String description) {
            return new PluginOption.ComboBoxPluginOption(commandLineText, label, description, defaultComboValue.getValue(),
                    possibleValues.getOptionValues());
        }
    };
    private final OptionTypeOptionValue radioButtonType = new OptionTypeOptionValue(
            "radioButton", "Radio button", true, false, false, new Provider<Option>() {
        @Override
        public Option get() {
            return defaultComboValue;
        }
    }) {
        @Override
        PluginOption.RadioPluginOption createValue(String commandLineText, String label, String description) {
            return new PluginOption.RadioPluginOption(commandLineText, label, description, defaultComboValue.getValue(),
                    possibleValues.getOptionValues());
        }
    };
    private final OptionTypeOptionValue booleanType = new OptionTypeOptionValue("boolean", "Checkbox", false, false, false, new Provider<Option>() {
                @Override
                public Option get() {
                    return defaultBooleanValue;
                }
            }) {
        @Override
        PluginOption createValue(String commandLineText, String label, String description) {
            return new PluginOption.BooleanPluginOption(commandLineText, label, description, defaultBooleanValue.getValue());
        }
    };
    /**
     * List order is the combo-box order, and the first entry, text, is the initial selection. As a
     * field initializer, this list exists before the constructor body passes it to
     * addComboBoxOption.
     */
    private final List<OptionTypeOptionValue> optionTypes = Arrays.asList(textType, integerType, doubleType,
            comboBoxType, radioButtonType, booleanType);

    OptionCreationOptions(PluginOption option) {
        // Must come first, because it creates every field written below.
        this();
        commandLineSwitch.setValue(option.getName());
        optionLabel.setValue(option.getLabel());

        {
            String description = option.getDescription();
            // A missing description is stored as an empty string, which createOption turns back
            // into null.
            optionDescription.setValue(description == null ? "" : description);
        }

        if(option instanceof PluginOption.StringPluginOption) {
            optionType.setValue(textType);
            defaultStringValue.setValue((String)option.getDefaultValue2());
        } else if(option instanceof PluginOption.IntegerPluginOption) {
            optionType.setValue(integerType);
            PluginOption.IntegerPluginOption integerPluginOption = (PluginOption.IntegerPluginOption)option;
            defaultIntegerValue.setValue(integerPluginOption.getDefaultValue2());
            minIntValue.setValue(integerPluginOption.getMinimum());
            maxIntValue.setValue(integerPluginOption.getMaximum());
        } else if(option instanceof PluginOption.DoublePluginOption) {
            optionType.setValue(doubleType);
            PluginOption.DoublePluginOption doublePluginOption = (PluginOption.DoublePluginOption) option;
            defaultDoubleValue.setValue(doublePluginOption.getDefaultValue2());
            minDoubleValue.setValue(doublePluginOption.getMinimum());
            maxDoubleValue.setValue(doublePluginOption.getMaximum());
        } else if(option instanceof PluginOption.BooleanPluginOption) {
            optionType.setValue(booleanType);
            defaultBooleanValue.setValue(((PluginOption.BooleanPluginOption) option).getDefaultValue2());
        } else {
            // Anything other than the four kinds above is taken to be a choice option. A
            // ComboBoxPluginOption maps to the dropdown type, and any other choice option maps to
            // radio button.
            assert option instanceof PluginOption.ChoicePluginOption;
            PluginOption.ChoicePluginOption choiceOption = (PluginOption.ChoicePluginOption)option;
            optionType.setValue(choiceOption instanceof PluginOption.ComboBoxPluginOption ? comboBoxType : radioButtonType);
            possibleValues.setOptionValues(choiceOption.getPossibleValues());
        }
    }

    /**
     * Every field must be assigned before the two listeners at the end first run, because they
     * touch the list, range and default fields.
     */
    OptionCreationOptions() {
        commandLineSwitch = addStringOption("commandLine", "Command Line Switch:", "", "command line switch");
        optionLabel = addStringOption("label", "Option label:", "", "label for this option");

        optionType = addComboBoxOption("type", "Option type:", optionTypes, optionTypes.get(0));
        optionDescription = addStringOption("description", "Option description:", "");
        {
            // This list becomes PossibleValueOption's backing list, which the editor panel
            // displays and which is changed in place.
            List<PossibleValue> defaultValues = new ArrayList<PossibleValue>();
            possibleValues = addCustomOption(new PossibleValueOption(
                "possibleValues", "Possible Values:", defaultValues
            ));
        }
        {
            beginAlignHorizontally("", true);
            minIntValue = addIntegerOption("intMin", "Minimum value:", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            maxIntValue = addIntegerOption("intMax", "Maximum value", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            endAlignHorizontally();
        }
        {
            beginAlignHorizontally("", true);
            // The lower bound is -Double.MAX_VALUE, the lowest finite double. Double.MIN_VALUE is
            // the smallest positive double and would forbid negative bounds.
            minDoubleValue = addDoubleOption("doubleMin", "Minimum value:", 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
            maxDoubleValue = addDoubleOption("doubleMax", "Maximum value", 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
            endAlignHorizontally();
        }
        defaultStringValue = addStringOption("defaultString", "Default value:", "");
        defaultIntegerValue = addIntegerOption("defaultInteger", "Default value:", 0);
        defaultDoubleValue = addDoubleOption("defaultDouble", "Default value:", 0.0);
        // Starts with a single placeholder choice so the combo box always has a value. The
        // listener below swaps in the real choices.
        defaultComboValue = addComboBoxOption("defaultCombo", "Default value:", Collections.singletonList(emptyValue), emptyValue);
        defaultBooleanValue = addBooleanOption("defaultBoolean", "Default value:", false);

        // Re-syncs the dropdown default with the possible-values list. An empty list falls back to
        // the placeholder, and the field is enabled only while the list is visible and non-empty.
        // Example: with values a and b shown, the choices become a and b and the field is enabled.
        final SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                List<OptionValue> optionValues = OptionCreationOptions.this.possibleValues.getOptionValues();
                defaultComboValue.setPossibleValues(optionValues.isEmpty() ? Collections.singletonList(emptyValue) : optionValues);
                defaultComboValue.setEnabled(OptionCreationOptions.this.possibleValues.isVisible() && !optionValues.isEmpty());
            }
        };
        // The listener is also hooked to the editor panel's property changes, so edits made inside
        // the panel refresh the default choices too.
        possibleValues.addChangeListener(listener);
        ((EditableObjectOrderingPanel)possibleValues.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                listener.objectChanged();
            }
        });
        // Runs once now so the default field matches the initially empty list.
        listener.objectChanged();
        SimpleListener optionTypeListener = new SimpleListener() {
            public void objectChanged() {
                optionType.getValue().applyVisibility();
            }
        };
        optionType.addChangeListener(optionTypeListener);
        // Applies the initial type's layout right away rather than waiting for the first change of
        // type.
        optionTypeListener.objectChanged();
    }

    /**
     * Maps each type entry to its default-value field through a lazy Guava view, then shows only
     * the requested field. The shared defaultComboValue is visited twice, and both visits set the
     * same visibility.
     */
    void showOnlyOption(Option optionToShow) {
        List<Option> allOptions = Lists.transform(optionTypes, new Function<OptionTypeOptionValue, Option>() {
            public Option apply(OptionTypeOptionValue from) {
                return from.getOption();
            }
        });
        for(Option optionValue : allOptions) {
            optionValue.setVisible(optionValue == optionToShow);
        }
    }

    private static final OptionValue emptyValue = new OptionValue("empty", "(Empty)");

    /**
     * Delegates to the selected type entry, which reads its own type-specific fields. An empty
     * description is passed on as null.
     */
    public PluginOption createOption() {
        String optionDescriptionString = optionDescription.getValue();
        return optionType.getValue().createValue(commandLineSwitch.getValue(),
                optionLabel.getValue(), "".equals(optionDescriptionString) ? null : optionDescriptionString);
    }

    /**
     * Declared as a non-static inner class so its methods can reach the enclosing form's fields.
     */
    abstract class OptionTypeOptionValue extends OptionValue {
        private final boolean showsPossibleValues;
        private final boolean showsIntegerRange;
        private final boolean showsDoubleRange;
        private final Provider<Option> optionSupplier;

        OptionTypeOptionValue(String name, String label, boolean showsPossibleValues, boolean showsIntegerRange, boolean showsDoubleRange, Provider<Option> optionSupplier) {
            super(name, label);
            this.showsPossibleValues = showsPossibleValues;
            this.showsIntegerRange = showsIntegerRange;
            this.showsDoubleRange = showsDoubleRange;
            this.optionSupplier = optionSupplier;
        }

        /**
         * Sets the list and range fields from this type's flags, then shows only this type's
         * default-value field. Example: for integer, the list and decimal bounds are hidden, the
         * integer bounds are shown, and only defaultIntegerValue stays visible.
         */
        void applyVisibility() {
            possibleValues.setVisible(showsPossibleValues);
            minIntValue.setVisible(showsIntegerRange);
            maxIntValue.setVisible(showsIntegerRange);
            minDoubleValue.setVisible(showsDoubleRange);
            maxDoubleValue.setVisible(showsDoubleRange);

            showOnlyOption(optionSupplier.get());
        }

        abstract PluginOption createValue(String commandLineText, String label, String description);

        public Option getOption() {
            return optionSupplier.get();
        }
    }

    /**
     * Returns the first problem found, checking switch, then label, then list, or null when the
     * form is valid. The empty-list check applies only while the list is visible, which
     * applyVisibility allows for the dropdown and radio-button types.
     */
    @Override
    public String verifyOptionsAreValid() {
        if("".equals(commandLineSwitch.getValue())) {
            return "Command line switch cannot be empty";
        }        if("".equals(optionLabel.getValue())) {
            return "Label cannot be empty";
        }
        if(possibleValues.isVisible() && possibleValues.getValue().isEmpty()) {
            return "Possible values cannot be empty";
        }        
        return null;
    }
}
