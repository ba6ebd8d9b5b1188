package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.OptionsPanel;

/**
 * Options panel titled with the name given at construction; subclasses decide whether it can be
 * edited.
 */
public abstract class AbstractPreferencePane extends OptionsPanel implements PreferencePane {
    public String name;

    public AbstractPreferencePane(String title) {
        this.name = title;
    }

    public final String getTitle() {
        return name;
    }

    public abstract boolean isReadOnly();
}
