/*
 * Builds the options for coloring by annotation: a combo box picks a secondary scheme, used where
 * no annotations are present, and a boolean says whether to keep that scheme's text color even on
 * annotated residues. Below them sits a bordered panel with one checkbox row per annotation type
 * that the filter accepts, and each checkbox turns residue highlighting for its type on or off.
 * That panel is wrapped in a custom option, and setting its value rebuilds the rows through
 * setValueOnComponent. The settingValueOnAnnotationTypes flag stops that rebuild while a checkbox
 * handler is still running inside the panel.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import org.jdom.Element;

import unnamed.AnnotationTypeFilter;

public class ColorSchemeByAnnotationOptions extends Options {
    private ColorSchemeOption secondaryScheme;
    private BooleanOption alwaysUseForegroundFromDefaultScheme;
    private final JPanel annotationTypesPanel;
    private final SequenceViewerModel manager;
    private final AnnotationsPanelOption annotationsPanelOption;
    /**
     * Set to true only around the checkbox handler's setValue call, so setValueOnComponent skips
     * refreshAnnotationTypes; otherwise the panel holding the clicked checkbox would be torn down
     * and rebuilt mid-event.
     */
    private boolean settingValueOnAnnotationTypes = false;

    public ColorSchemeByAnnotationOptions(SequenceViewerModel manager, boolean isProtein, boolean hasConsensus, ColorScheme defaultScheme, List<ColorScheme> alignmentSchemes) {
        this.manager = manager;
        String sequenceType = isProtein ? "Protein" : "Nucleotide";

        // The option name records the sequence type and whether there is a consensus, so each case
        // gets its own name: protein with consensus gives "secondarySchemeProteinAlignment", and
        // nucleotide without gives "secondarySchemeNucleotideSingle".
        secondaryScheme = addCustomOption(new ColorSchemeOption("secondaryScheme" + sequenceType + (hasConsensus ? "Alignment" : "Single"), "Secondary Scheme", alignmentSchemes, defaultScheme, isProtein));
        secondaryScheme.setDescription("Specifies the color scheme to use when there are no annotations present.");

        alwaysUseForegroundFromDefaultScheme = addBooleanOption("alwaysUseForegroundFromDefaultScheme" + sequenceType +
                (hasConsensus ? "Alignment" : "Single"), "Always use text color of secondary scheme", false);
        alwaysUseForegroundFromDefaultScheme.setDescription("Always use foreground text color of secondary scheme even when there are annotations present rather than using a contrasting color to the annotation color.");
        alwaysUseForegroundFromDefaultScheme.setFillHorizontalSpace(true);
        alwaysUseForegroundFromDefaultScheme.setSpanningComponent(true);

        annotationTypesPanel = new JPanel(new GridBagLayout());
        annotationTypesPanel.setBorder(new OptionsPanel.RoundedLineBorder("Annotation types to highlight", false));
        annotationsPanelOption = addCustomOption(new AnnotationsPanelOption("annotationCheckboxes", annotationTypesPanel));
        // This class never reads the Boolean value of this option; it is set to false here and in
        // each checkbox handler.
        annotationsPanelOption.setValue(false);
        annotationsPanelOption.setFillHorizontalSpace(true);
        annotationsPanelOption.setSpanningComponent(true);
    }

    /**
     * Always empties the panel first, so when the model has no controls the panel is left blank
     * rather than showing stale rows.
     */
    public void refreshAnnotationTypes() {
        annotationTypesPanel.removeAll();
        if (manager.controls == null) {
            return;
        }

        // Sorts a copy, so the model's own collection keeps its order; names compare
        // case-insensitively, so "gene", "CDS", "exon" become CDS, exon, gene.
        final List<SequenceAnnotationManager.AnnotationType> annotationTypes = new ArrayList<SequenceAnnotationManager.AnnotationType>(manager.annotationSet.getAnnotationTypes());
        Collections.sort(annotationTypes, new Comparator<SequenceAnnotationManager.AnnotationType>() {
            public int compare(SequenceAnnotationManager.AnnotationType o1, SequenceAnnotationManager.AnnotationType o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });

        for (final SequenceAnnotationManager.AnnotationType type : annotationTypes) {
            // Types the filter rejects get no row at all, so they cannot be toggled from here.
            if (AnnotationTypeFilter.accepts(type.name)) {
                // The type's display panel comes from the viewer's annotation controls, which are
                // non-null here because of the early return above.
                JPanel panel = manager.controls.annotationControls.createTypePanel(type, false, true);
                final GCheckBox checkBox = new GCheckBox(type.niceName);
                checkBox.setSelected(type.isHighlightResidues());
                checkBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        settingValueOnAnnotationTypes = true;
                        annotationsPanelOption.setValue(false);
                        settingValueOnAnnotationTypes = false;
                        // The highlight flag is written to the type only after the flag is
                        // cleared; the repaint then shows the new highlighting at once.
                        type.setHighlightResidues(checkBox.isSelected());
                        manager.repaintAll();
                    }
                });

                // One constraints object serves both cells: GridBagLayout copies constraints on
                // add, so the later changes to weightx and gridwidth touch only the type panel.
                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.insets = new Insets(1, 1, 1, 1);
                gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints.weighty = 0.0;
                gridBagConstraints.anchor = GridBagConstraints.CENTER;
                gridBagConstraints.gridwidth = 1;
                gridBagConstraints.weightx = 0.0;
                annotationTypesPanel.add(checkBox, gridBagConstraints);

                // The type panel takes all spare width, and REMAINDER ends the row, so the next
                // type starts on a new line.
                gridBagConstraints.weightx = 1;
                gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
                annotationTypesPanel.add(panel, gridBagConstraints);
            }
        }
        // Re-lays out the panel after its children were replaced.
        annotationTypesPanel.validate();
    }

    public ColorScheme getSecondaryScheme() {
        return secondaryScheme.getValue();
    }

    public boolean isAlwaysUseForegroundFromDefaultScheme() {
        return alwaysUseForegroundFromDefaultScheme.getValue();
    }


    /**
     * Wraps the shared annotation panel as an option; createComponent hands back that same panel
     * instance rather than building a new one.
     */
    private class AnnotationsPanelOption extends Option<Boolean, JPanel> {

        final JPanel panel;
        private AnnotationsPanelOption(String name, JPanel panel) {
            super(name, "", true);
            this.panel = panel;
        }

        @Override
        public Boolean getValueFromString(String valueString) {
            return Boolean.valueOf(valueString);
        }

        /**
         * The value is ignored; any set that does not come from a checkbox handler rebuilds the
         * rows from the model's current highlight flags.
         */
        protected void setValueOnComponent(JPanel component, Boolean value) {
            if(!settingValueOnAnnotationTypes) {
                refreshAnnotationTypes();
            }
        }

        @Override
        protected JPanel createComponent() {
            return panel;
        }

        @Override
        public void restoreDefault() {
            // Highlights in the model are reset before the base restore, so a rebuild triggered by
            // it reads the reset flags.
            manager.annotationSet.resetHighlights();
            super.restoreDefault();
        }
    }

    /**
     * Offers a fixed list of schemes in a combo box that draws entries with the protein or
     * nucleotide renderer.
     */
    private static class ColorSchemeOption extends Option<ColorScheme, GComboBox> {
        private List<ColorScheme> colorSchemes;
        private final ColorScheme defaultValue;
        private boolean isProtein = false;

        public ColorSchemeOption(Element e) throws XMLSerializationException {
            super(e);
            // Restoring this option from an XML element is not supported: after the base
            // constructor runs, this always throws.
            throw new UnsupportedOperationException();
        }

        public ColorSchemeOption(String name, String label, List<ColorScheme> colorSchemes, ColorScheme defaultValue, boolean isProtein) {
            super(name, label, defaultValue);
            this.colorSchemes = colorSchemes;
            this.defaultValue = defaultValue;
            this.isProtein = isProtein;
        }

        @Override
        public ColorScheme getValueFromString(String valueString) {
            // Matches by the scheme's toString text; an unknown string fails the assertion when
            // assertions are on, and otherwise yields the default scheme.
            for (ColorScheme scheme : colorSchemes) {
                if(scheme.toString().equals(valueString)) {
                    return scheme;
                }
            }
            assert false : "Unknown value " + valueString;
            return defaultValue;
        }

        protected void setValueOnComponent(GComboBox component, ColorScheme value) {
            component.setSelectedItem(value);
        }

        @Override
        protected GComboBox createComponent() {
            final GComboBox comboBox = new GComboBox(true);

            // The prototype value fixes the combo's preferred width instead of measuring every
            // item.
            comboBox.setPrototypeDisplayValue(new ColorSchemePrototypeValue());
            comboBox.setName("colorCombo");
            ColorSchemeRenderer.setRendererForCombo(comboBox, isProtein);
            for (ColorScheme scheme : colorSchemes) {
                comboBox.addItem(scheme);
            }
            comboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    ColorScheme scheme = (ColorScheme) comboBox.getSelectedItem();

                    // Only enabled schemes become the option's value; picking a disabled one
                    // leaves the stored value unchanged.
                    if (scheme.isEnabled()) {
                        setValue(scheme);
                    }
                }
            });
            return comboBox;
        }
    }
}
