/*
 * Copies an installed plugin's class name and enabled flag, plus the plugin's name, version,
 * authors and description, into public fields when it is constructed.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.iseek.plugin.InstalledPlugin;

/**
 * Just stores a summary of the details of a plugin.
 */
public class PluginSummary {

    public boolean enabled;
    public String pluginClassName;
    public String name;
    public String version;
    public String authors;
    public String description;

    /**
     * Values are read once here, so a later change to the plugin's enabled state does not show up
     * in this summary.
     */
    public PluginSummary(InstalledPlugin plugin) {
        GeneiousPlugin p = plugin.getPlugin();
        this.pluginClassName = plugin.getClassName();
        this.name = p.getName();
        this.version = p.getVersion();
        this.authors = p.getAuthors();
        this.enabled = plugin.isEnabled();
        this.description = p.getDescription();
    }
}
