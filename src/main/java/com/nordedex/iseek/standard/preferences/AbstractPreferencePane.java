/*
 * Base for named preference panes built on OptionsPanel: the title given to the constructor is
 * kept in name and returned by getTitle, and each subclass states whether it is read-only.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.OptionsPanel;

import javax.swing.JComponent;

public abstract class AbstractPreferencePane extends OptionsPanel implements PreferencePane {
    /**
     * Public and not final, so the title that getTitle returns can be changed after construction.
     */
    public String name;

    public AbstractPreferencePane(String title) {
        this.name = title;
    }

    public final String getTitle() {
        return name;
    }

    public abstract boolean isReadOnly();

    /**
     * The section, labelled and full-width forms the panes are written in.
     */
    protected void addSectionHeader(String label) {
        addDividerWithLabel(label);
    }

    protected void addLabeledComponent(String label, JComponent component, boolean fillRightHandSpace) {
        addComponentWithLabel(label, component, fillRightHandSpace);
    }

    protected void addFullWidthComponent(JComponent component) {
        addSpanningComponent(component);
    }
}
