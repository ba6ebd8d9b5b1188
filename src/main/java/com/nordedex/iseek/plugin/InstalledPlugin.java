package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

/**
 * A plugin known to the program, with where it was found and whether it is enabled, loaded,
 * waiting to be installed or needing a restart.
 */
public class InstalledPlugin {

    private static final String LOCAL_DATABASE_PLUGIN = "com.nordedex.plugins.local.LocalDatabasePlugin";

    private GeneiousPlugin plugin;
    private final String className;
    private File pluginFile = null;
    private boolean enabled = false;
    private boolean loaded = false;
    private boolean pendingInstall = false;
    private boolean restartRequired = false;

    public InstalledPlugin(GeneiousPlugin plugin) {
        this.plugin = plugin;
        this.className = plugin.getClass().getName();
    }

    public GeneiousPlugin getPlugin() {
        return plugin;
    }

    /**
     * Replaces the plugin instance; null drops it so its class loader can be collected.
     */
    public void setPlugin(GeneiousPlugin plugin) {
        this.plugin = plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return plugin.getName();
    }

    /**
     * The package of the plugin class, with a trailing dot.
     */
    public String getPackagePrefix() {
        int lastDot = className.lastIndexOf('.');
        return lastDot < 0 ? "" : className.substring(0, lastDot + 1);
    }

    /**
     * 0 to 10; higher ones start first. The local database comes first, since other plugins use
     * its services, then plugins on the program's class path, then those from plugin folders.
     */
    public int getPriority() {
        if (className.equals(LOCAL_DATABASE_PLUGIN)) {
            return 10;
        }
        return pluginFile == null ? 5 : 0;
    }

    public void setPluginFile(File pluginFile) {
        this.pluginFile = pluginFile;
    }

    /**
     * The plugin's own folder, or the folder holding its jar; null for plugins on the class path.
     */
    public File getPluginDirectory() {
        if (pluginFile == null) {
            return null;
        }
        return pluginFile.isDirectory() ? pluginFile : pluginFile.getParentFile();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isPendingInstall() {
        return pendingInstall;
    }

    public void markPendingInstall() {
        pendingInstall = true;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    /**
     * The class if the plugin's own class loader has already loaded it, otherwise null.
     */
    public Class findLoadedClass(String name) {
        if (plugin != null && plugin.getClass().getClassLoader() instanceof PluginFolders.PluginClassLoader) {
            return ((PluginFolders.PluginClassLoader) plugin.getClass().getClassLoader()).getLoadedClass(name);
        }
        return null;
    }

    /**
     * The class from the plugin's class loader, or null if it has no such class.
     */
    public Class loadClass(String name) {
        if (plugin == null) {
            return null;
        }
        try {
            return plugin.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
