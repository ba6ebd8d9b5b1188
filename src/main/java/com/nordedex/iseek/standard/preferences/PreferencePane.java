/*
 * Contract for a preference page: tab title and icon, panel building, applying edits, and a
 * read-only flag.
 */
package com.nordedex.iseek.standard.preferences;

import javax.swing.Icon;

public interface PreferencePane {
    public String getTitle();
    public Icon getIcon();
    public void buildPanel();
    public boolean applyChanges();
    public boolean isReadOnly();
}
