/*
 * An option whose value is an ordered list of PossibleValue name and label pairs, edited in an
 * EditableObjectOrderingPanel through add, edit and remove callbacks. The list given to the
 * constructor is kept as the backing list. The panel is created over it, and setPanelValues
 * replaces its contents in place before asking the panel to refresh. Each callback copies the
 * list, changes the copy and hands it to setValue, taking new entries from a small two-field
 * dialog. getOptionValues and setOptionValues convert to and from Options.OptionValue.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class PossibleValueOption extends Options.Option<List<PossibleValue>, EditableObjectOrderingPanel> {
    /**
     * The same list object that the panel displays; it is changed in place and never reassigned.
     */
    private final List<PossibleValue> values;

    PossibleValueOption(String name, String label, List<PossibleValue> values) {
        super(name, label, values);
        this.values = values;
    }

    /**
     * The argument is ignored, and the live backing list is returned.
     */
    public List<PossibleValue> getValues(String throwaway) {
        return values;
    }

    /**
     * Copies into the existing list instead of replacing it, since the panel holds that same list
     * object, then tells the panel its contents changed.
     */
    protected void setPanelValues(EditableObjectOrderingPanel panel, List<PossibleValue> values) {
        this.values.clear();
        this.values.addAll(values);
        panel.contentsChanged();
    }

    protected EditableObjectOrderingPanel createEditor() {
        // Inserts after the given row and returns the new row's index, or -1 when the dialog is
        // cancelled. Example: adding at index 2 places the new value at 3 and returns 3.
        EditableObjectOrderingPanel.Adder adder = new EditableObjectOrderingPanel.Adder() {
            @Override
            public int add(int index) {
                PossibleValue newValue = showValueDialog("Add Possible Value", null);
                if(newValue == null) {
                    return -1;
                }
                List<PossibleValue> newValues = new ArrayList<PossibleValue>(values);
                newValues.add(index + 1, newValue);
                setValue(newValues);
                return index + 1;
            }
        };
        EditableObjectOrderingPanel.Editor editor = new EditableObjectOrderingPanel.Editor() {
            @Override
            public boolean edit(int index, ActionEvent e) {
                // Returns false on cancel without touching the list. Otherwise it replaces that
                // row in a copy and returns true.
                PossibleValue possibleValue = showValueDialog("Edit possible value:", values.get(index));
                if(possibleValue == null) {
                    return false;
                }
                List<PossibleValue> newValues = new ArrayList<PossibleValue>(values);
                newValues.set(index, possibleValue);
                setValue(newValues);
                return true;
            }
        };
        EditableObjectOrderingPanel.Remover remover = new EditableObjectOrderingPanel.Remover() {
            @Override
            public boolean remove(int index) {
                // Always succeeds. The removal happens on a copy that then goes through setValue.
                List<PossibleValue> newValues = new ArrayList<PossibleValue>(values);
                newValues.remove(index);
                setValue(newValues);
                return true;
            }
        };
        // The panel is built over the backing list itself.
        return new EditableObjectOrderingPanel(values, 10, adder, editor, remover, true);
    }

    // Returns null when the dialog is cancelled.
    private static PossibleValue showValueDialog(String title, PossibleValue defaultValue) {
        Options options = new Options(PossibleValueOption.class);
        // A null defaultValue means an add, so both fields start empty.
        options.addStringOption("name", "Command Line Text:", defaultValue == null ? "" : defaultValue.name, "Text appearing on command line");
        options.addStringOption("label", "Nice name:", defaultValue == null ? "" : defaultValue.label, "Nice name for the user to see in options");
        if(!Dialogs.showOptionsDialog(options, title, false)) {
            return null;
        }
        // The entered strings are used as they stand, with no check for empty or duplicate names.
        return new PossibleValue((String) options.getValue("name"), (String) options.getValue("label"));
    }

    List<Options.OptionValue> getOptionValues() {
        // A lazy Guava view, so each element access builds a new OptionValue, and the view follows
        // later changes to the list it wraps.
        return Lists.transform(getValue(), new Function<PossibleValue, Options.OptionValue>() {
            public Options.OptionValue apply(PossibleValue from) {
                return new Options.OptionValue(from.name, from.label);
            }
        });
    }

    public void setOptionValues(List<Options.OptionValue> optionValues) {
        // Also a lazy view, handed straight to setValue.
        setValue(Lists.transform(optionValues, new Function<Options.OptionValue, PossibleValue>() {
            public PossibleValue apply(Options.OptionValue from) {
                return new PossibleValue(from.getName(), from.getLabel());
            }
        }));
    }

    protected JComponent createComponent() {
        return createEditor();
    }

    protected void setValueOnComponent(JComponent component, Object value) {
        // Unchecked cast; the value must be a List of PossibleValue.
        setPanelValues((EditableObjectOrderingPanel)component, (List<PossibleValue>)value);
    }

    public Object getValueFromString(String string) {
        return getValues(string);
    }
}
