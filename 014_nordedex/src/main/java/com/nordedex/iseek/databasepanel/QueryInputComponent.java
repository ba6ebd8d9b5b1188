/*
 * Builds Swing input widgets for a database service's extended search options and reads their
 * values back. getExtendedComponents asks the service for its basic or advanced options and
 * creates a combo box, text field, checkbox or icon combo for each one. It records each widget
 * under its option code in one of two shared maps, and fills it from an existing query when one is
 * given. getExtendedOtionsValues later walks the same map to turn widget state into code-to-value
 * pairs, so it only sees widgets built by an earlier getExtendedComponents call with the same
 * basic/advanced flag. A dependent combo box listens to the combo it depends on, which must
 * already be in that map when it is created.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.NumericDocuments;
import com.nordedex.geneious.publicapi.components.BigIconComboBox;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.databaseservice.CheckboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DependentComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextFieldSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public abstract class QueryInputComponent extends GPanel
{
	/**
	 * Widgets for basic options, keyed by option code; the advanced map below works the same way.
	 * Entries are only put, never removed here, so building a code again replaces its earlier
	 * widget.
	 */
	protected Map<String, JComponent> basicExtendedInputComponents = new HashMap<String, JComponent>();
    protected Map<String, JComponent> advancedExtendedInputComponents = new HashMap<String, JComponent>();

	public abstract Query getQuery();

	public abstract void reloadExtendedOptions();

		/**
		 * Picks the basic or advanced map and converts each widget to a plain value: a JComboBox
		 * gives its selected item, a checkbox gives a Boolean and a text field gives its String,
		 * which may be empty. Any other component type throws. For a BigIconComboBox the item's
		 * text is stored instead of the item, e.g. "Nucleotide Similarity Search", which is the
		 * same string getExtendedComponents matches when it restores a query.
		 */
		protected Map<String, Object> getExtendedOtionsValues(boolean justAdvancedOnes) {

			Map<String, JComponent> correctComps = this.basicExtendedInputComponents;
			if(justAdvancedOnes) {
				correctComps = this.advancedExtendedInputComponents;
			}

			Map<String,Object> values = new HashMap<String,Object>();
			for(String code : correctComps.keySet()) {
				JComponent comp = correctComps.get(code);

				Object value;
				if(comp instanceof JComboBox) {
					value = ((JComboBox)comp).getSelectedItem();
					if(comp instanceof BigIconComboBox) {
						value=(((BigIconComboBox.BigIconComboItem)value).getText());
					}
				}
				else if(comp instanceof JCheckBox) {
					value = ((JCheckBox)comp).isSelected();
				}
				else if(comp instanceof JTextField) {
					value = ((JTextField)comp).getText();
				}
				else {
					throw new RuntimeException("Unsupported extended option type");
				}

				values.put(code, value);
			}

			return values;
		}
	/**
	 * Pairs an input widget with its label and the component to put in the layout. For plain and
	 * dependent combos and text fields that is a labelled panel when the option has a label; for
	 * checkboxes and the icon combo it is the widget itself.
	 */
	public static class ExtendedComponentEntry {
        private JComponent component;
        private String label;
        private JComponent displayComponent;

        public ExtendedComponentEntry(JComponent comp, String label, JComponent displayComponent) {
            this.component = comp;
            this.label = label;
            this.displayComponent = displayComponent;
        }

        public JComponent getComponent() {
            return component;
        }

        public String getLabel() {
            return label;
        }

        public JComponent getDisplayComponent() {
            return displayComponent;
        }
    }

    /**
     * Returns entries in the order the service lists its options, except that a dependent combo
     * whose dependee is not yet in the map is deferred to the end. For example, options [dependent
     * "x" on "db", combo "db"] build "db" first and return [db, x]. A non-null query overrides
     * each widget's default value. A null option array throws NullPointerException, and an option
     * of an unknown class throws IllegalArgumentException.
     */
    protected ExtendedComponentEntry[] getExtendedComponents(DatabaseService service, boolean advancedOnes, Query query) {
        List<ExtendedComponentEntry> guiComponents = new ArrayList<ExtendedComponentEntry>();
        Map<String, JComponent> usedExtendedComponents;
        if (advancedOnes) {
            usedExtendedComponents = advancedExtendedInputComponents;
        } else {
            usedExtendedComponents = basicExtendedInputComponents;
        }

        //combo boxes that depend on other combo boxes are tricky because we need to reference the dependee.  They have to be added last so all the combos they depend upon have already been added.
        List<DependentComboboxSearchOption> pendingDependentComboboxes = new ArrayList<DependentComboboxSearchOption>();

        ExtendedSearchOption[] extendedSearchOptions = service.getExtendedSearchOptions(advancedOnes);
        if(extendedSearchOptions == null) {
            throw new NullPointerException("DatabaseService.getExtendedSearchOptions() cannot return null, use empty array for none");
        }
        for(ExtendedSearchOption option : extendedSearchOptions) {
            if(option instanceof ComboboxSearchOption) {
                JComboBox combo = createCombo(option, query, advancedOnes);
                usedExtendedComponents.put(option.getCode(), combo);
                guiComponents.add(new ExtendedComponentEntry(combo, option.getLabel(), labelComponent(combo, option)));
            }
            else if(option instanceof TextFieldSearchOption) {
                TextFieldSearchOption textFieldSearchOption = (TextFieldSearchOption)option;

                GTextField textField = new GTextField();
                // Integer and Double inputs get a numeric document from NumericDocuments, String
                // inputs keep the default document, and any other input type throws.
                if(textFieldSearchOption.getInputType() != String.class) {
                    if(textFieldSearchOption.getInputType() == Integer.class) {
                        textField.setDocument(NumericDocuments.createIntegerDocument());
                    }
                    else if(textFieldSearchOption.getInputType() == Double.class) {
                        textField.setDocument(NumericDocuments.createDoubleDocument());
                    }
                    else {
                        throw new RuntimeException("unkown input type for extended text option");
                    }
                }
                textField.setText(textFieldSearchOption.getDefaultValue());
                textField.setToolTipText(textFieldSearchOption.getDescription());
                // Ten columns sets the preferred width, and copying it to the minimum size keeps
                // layouts from shrinking the field below that width.
                textField.setColumns(10);
                textField.setMinimumSize(textField.getPreferredSize());

                usedExtendedComponents.put(textFieldSearchOption.getCode(), textField);
                guiComponents.add(new ExtendedComponentEntry(textField, option.getLabel(), labelComponent(textField, option)));
                if(query != null) {
                    // The cast expects a String, which is what getExtendedOtionsValues stores for
                    // text fields.
                    String value = (String)query.getExtendedOptionValue(textFieldSearchOption.getCode());
                    if(value != null) {
                        textField.setText(value);
                    }
                }
            }
            else if(option instanceof TextOrSimilaritySearchOption) {
                TextOrSimilaritySearchOption textOrSimilaritySearchOption = (TextOrSimilaritySearchOption)option;

                // The icon combo always offers the three shared items below, and it is laid out
                // without a wrapping label panel.
                BigIconComboBox combo = new BigIconComboBox(new BigIconComboBox.BigIconComboItem[]{TEXT_ITEM, NUCLEOTIDE_ITEM, PROTEIN_ITEM});
                combo.setToolTipText("Select the type of search to perform: exact text match or sequence similarity (BLAST-like)");
                usedExtendedComponents.put(textOrSimilaritySearchOption.getCode(), combo);
                guiComponents.add(new ExtendedComponentEntry(combo, option.getLabel(), combo));

                if(query != null) {
                    Object value = query.getExtendedOptionValue(textOrSimilaritySearchOption.getCode());
                    if(value != null) {
                        // Stored values are mapped back to items by their display text; any other
                        // non-null value throws.
                        if(value.equals("Text Search")) {
                            combo.setSelectedItem(TEXT_ITEM);
                        }
                        else if(value.equals("Nucleotide Similarity Search")) {
                            combo.setSelectedItem(NUCLEOTIDE_ITEM);
                        }
                        else if(value.equals("Protein Similarity Search")) {
                            combo.setSelectedItem(PROTEIN_ITEM);
                        }
                        else {
                            throw new RuntimeException("Unkown search type for query");
                        }
                    }
                }
            }
            else if(option instanceof CheckboxSearchOption) {
                CheckboxSearchOption checkboxOption = (CheckboxSearchOption)option;
                GCheckBox checkbox = new GCheckBox(checkboxOption.getCheckBoxLabel(), checkboxOption.getDefaultValue());
                checkbox.setToolTipText(checkboxOption.getDescription());
                usedExtendedComponents.put(checkboxOption.getCode(), checkbox);
                guiComponents.add(new ExtendedComponentEntry(checkbox, option.getLabel(), checkbox));
                if(query != null) {
                    Object value = query.getExtendedOptionValue(checkboxOption.getCode());
                    if(value != null) {
                        // The cast expects a Boolean, which is what getExtendedOtionsValues stores
                        // for checkboxes.
                        checkbox.setSelected(((Boolean)value).booleanValue());
                    }
                }
            }
            else if(option instanceof DependentComboboxSearchOption) {
                DependentComboboxSearchOption dependentExtendedSearchOption = (DependentComboboxSearchOption)option;
                // The lookup uses the same basic or advanced map the widgets are being put into,
                // so a dependee must belong to the same group.
                JComponent dependeeComp = usedExtendedComponents.get(dependentExtendedSearchOption.getDependeeCode());
                if(dependeeComp == null) {
                    pendingDependentComboboxes.add((DependentComboboxSearchOption)option);
                }
                else {
                    JComboBox comboBox = createCombo(dependentExtendedSearchOption, query, advancedOnes);
                    usedExtendedComponents.put(dependentExtendedSearchOption.getCode(), comboBox);
                    guiComponents.add(new ExtendedComponentEntry(comboBox, option.getLabel(), labelComponent(comboBox, dependentExtendedSearchOption)));
                }
            }
            else {
                throw new IllegalArgumentException("Unsupported extended search option: " + option.getClass().getName());
            }
        }

        // Every non-dependent option is in the map by now. The deferred combos are built in list
        // order, so one whose dependee is another deferred combo listed after it is not found yet,
        // and createCombo throws.
        for(DependentComboboxSearchOption dependentExtendedSearchOption : pendingDependentComboboxes) {
            JComboBox comboBox = createCombo(dependentExtendedSearchOption, query, advancedOnes);
            usedExtendedComponents.put(dependentExtendedSearchOption.getCode(), comboBox);
            guiComponents.add(new ExtendedComponentEntry(comboBox, dependentExtendedSearchOption.getLabel(), labelComponent(comboBox, dependentExtendedSearchOption)));
        }

        return guiComponents.toArray(new ExtendedComponentEntry[guiComponents.size()]);
    }

    /**
     * Returns a panel with the label on the left, a 5-pixel gap and the widget in the centre, or
     * the bare widget when the option has no label.
     */
    private JComponent labelComponent(JComponent comp, ExtendedSearchOption option) {
        if(option.getLabel() != null) {
            GPanel panel = new GPanel(new BorderLayout(5, 0));
            panel.add(new GLabel(option.getLabel(), true), BorderLayout.WEST);
            panel.add(comp, BorderLayout.CENTER);
            return panel;
        }
        return comp;
    }

    /**
     * A plain combo lists the option's values with its default selected. A dependent combo starts
     * empty and is refilled by a listener on the dependee. The query value is applied last, so it
     * overrides either default.
     */
    private JComboBox createCombo(ExtendedSearchOption extendedSearchOption, Query query, boolean useAdvancedComponents) {
        GComboBox combo;
        if(extendedSearchOption instanceof ComboboxSearchOption) {
            ComboboxSearchOption comboboxExtendedSearchOption = (ComboboxSearchOption)extendedSearchOption;
            String[] options = comboboxExtendedSearchOption.getValues();
            combo = new GComboBox(options);
            // The prototype value fixes the combo's width whatever the length of its longest
            // value.
            combo.setPrototypeDisplayValue("A prototype value");
            combo.setMinimumSize(combo.getPreferredSize());
            combo.setSelectedItem(comboboxExtendedSearchOption.getDefaultValue());
        }
        else if(extendedSearchOption instanceof DependentComboboxSearchOption) {
            final DependentComboboxSearchOption dependentExtendedSearchOption = (DependentComboboxSearchOption)extendedSearchOption;
            JComponent dependeeComp = (useAdvancedComponents ? advancedExtendedInputComponents : basicExtendedInputComponents).get(dependentExtendedSearchOption.getDependeeCode());
            // Accepts only a dependee that is a JComboBox.
            if(dependeeComp == null || !(dependeeComp instanceof JComboBox)) {
                throw new IllegalArgumentException("Dependee component cannot be found or is not a combo box for option with code: " + extendedSearchOption.getCode());
            }
            combo = new GComboBox(new String[0]);
            combo.setPrototypeDisplayValue("A prototype display value");
            final JComboBox dependee = (JComboBox)dependeeComp;
            ItemListener itemListener = new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Swing fires DESELECTED for the old item and SELECTED for the new one, so
                    // returning on DESELECTED rebuilds the list once per change. The null event
                    // from the first call passes this check.
                    if(e != null && e.getStateChange() == ItemEvent.DESELECTED) {
                        return;
                    }
                    if(dependee.getSelectedItem() == null) {
                        return;
                    }
                    String dependeeValue = dependee.getSelectedItem().toString();
                    // Lists are keyed by the dependee's displayed string. For example, if the
                    // dependee shows "Proteins", the combo gets getValuesMap().get("Proteins") and
                    // selects getDefaultValues().get("Proteins"). A missing key throws.
                    String[] values = dependentExtendedSearchOption.getValuesMap().get(dependeeValue);
                    if(values == null) {
                        throw new RuntimeException("No value array found for dependee value: " + dependeeValue);
                    }
                    combo.setModel(new DefaultComboBoxModel(values));
                    combo.setSelectedItem(dependentExtendedSearchOption.getDefaultValues().get(dependeeValue));
                }
            };
            dependee.addItemListener(itemListener);
            // Fills the new combo at once from the dependee's current selection, before any change
            // event arrives.
            itemListener.itemStateChanged(null);
        }
        else {
            throw new IllegalArgumentException("must be either combo or dependent combo extended option to create a combo box");
        }
        combo.setToolTipText(extendedSearchOption.getDescription());
        if(query != null) {
            Object value = query.getExtendedOptionValue(extendedSearchOption.getCode());
            if(value != null) {
                combo.setSelectedItem(value);
            }
        }
        return combo;
    }

    /**
     * Items shared by every icon combo. Their texts are what getExtendedOtionsValues returns and
     * what getExtendedComponents matches stored query values against.
     */
    public static final BigIconComboBox.BigIconComboItem TEXT_ITEM = new BigIconComboBox.BigIconComboItem(IconUtilities.getIcons("textDrop24.png"), IconUtilities.getIcons("text24.png"), "Text Search");
    public static final BigIconComboBox.BigIconComboItem NUCLEOTIDE_ITEM = new BigIconComboBox.BigIconComboItem(IconUtilities.getIcons("nucleotideDrop24.png"), StandardIcons.nucleotide.getIcons(), "Nucleotide Similarity Search");
    public static final BigIconComboBox.BigIconComboItem PROTEIN_ITEM = new BigIconComboBox.BigIconComboItem(IconUtilities.getIcons("proteinDrop24.png"), StandardIcons.protein.getIcons(), "Protein Similarity Search");
}
