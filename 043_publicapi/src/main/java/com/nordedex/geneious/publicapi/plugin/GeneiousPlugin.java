package com.nordedex.geneious.publicapi.plugin;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Base type for plugins. Each extension getter defaults to an empty array or list rather than
 * null, so a subclass overrides only what it provides.
 */
public abstract class GeneiousPlugin {

    /**
     * The unique name of the plugin
     *
     * @return Returns the unique name of this plugin.
     */
    public abstract String getName();

    /**
     * A short description of the plugin
     *
     * @return A simple description of the plugin
     */
    public abstract String getDescription();

    /**
     * @return The help associated with this plugin in the form of a simple html string.
     */
    public abstract String getHelp();

    /**
     * The names of the authors as a comma separated list
     *
     * @return A comma separated string of the author names.
     */
    public abstract String getAuthors();

    /**
     * @return the email address to cc for crashes, or null if there is none. Defaults to null.
     */
    public String getEmailAddressForCrashes() {
        // Null means no address is copied on crash reports.
        return null;
    }

    /**
     * The version of the plugin
     *
     * @return The plugin version as a string
     */
    public abstract String getVersion();

    /**
     * Callback from the plugin framework that allows the plugin to store a reference to
     * the file system location that is the installation location for this plugin and the
     * location to write private data to.
     *
     * @param pluginLocation    The folder that contains all the files that came in the PluginPack.
     * @param extraDataLocation A folder where the plugin can write arbitrary data that will persist
     *                          between sessions.
     */
    public void initialize(File pluginLocation, File extraDataLocation) {
    }

    /**
     * A service is a way to add a data source of documents to Geneious.
     *
     * @return Zero or more service implementations
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[0];
    }

    /**
     * @return Zero or more document operation implementations
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[0];
    }

    /**
     * Defaults to a new empty array, so callers never get null.
     */
    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[0];
    }

    /**
     * Defaults to a new empty array, so callers never get null.
     */
    public Assembler[] getAssemblers() {
        return new Assembler[0];
    }

    /**
     * @return Zero or more annotation generator implementations
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[0];
    }

    /**
     * @return Zero or more document file importers
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[0];
    }

    /**
     * Get the exporters for this plugin
     *
     * @return Zero or more document file exporters
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[0];
    }


    /**
     * @return Zero or more document viewer factories
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[0];
    }

    /**
     * @return Zero or more sequence graph factories
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[0];
    }

    /**
     * @return Zero or more document action implementations
     */
    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[0];
    }

    /**
     * @return Zero or more custom document type implementations
     */
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[0];
    }

    /**
     * @return Zero or more {@link com.nordedex.geneious.publicapi.plugin.TreeViewerExtension.Factory} implementations.
     */
    public TreeViewerExtension.Factory[] getTreeViewerExtensionFactories() {
        return new TreeViewerExtension.Factory[0];
    }

    /**
     * @return The custom preferences for this plugin. Defaults to null.
     * @deprecated use {@link #getPluginPreferences()} instead.
     */
    @Deprecated
    public GeneiousPreferences getPreferences() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    /**
     * @return a list of plugin preferences you provide. Defaults to an empty list.
     */
    public List<PluginPreferences> getPluginPreferences() {
        // The shared empty list cannot be modified; a subclass that adds preferences must return
        // its own list.
        return Collections.emptyList();
    }

    /**
     * The icon to be shown in the application.
     *
     * @return the icons for this plugin.  This can be null.
     */
    public Icons getIcons() {
        return null;
    }

    /**
     * @return a String representation of the minimum API version required to run this plugin
     */
    public abstract String getMinimumApiVersion();

    /** @return an int representing the maximum API version this plugin supports */
    public abstract int getMaximumApiVersion();

    /**
     * Listeners registered through the final methods below and notified only by
     * firePluginChangedListeners.
     */
    private final SimpleListenerManager listeners = new SimpleListenerManager();

    /**
     * Rejects null here, so a null is never stored in the manager.
     */
    public final void addPluginChangedListener(SimpleListener listener) {
        if (listener == null) {
            throw new NullPointerException("null listener");
        }
        listeners.add(listener);
    }

    /**
     * The same null rule as for adding; removing a listener that was never added goes straight to
     * the manager.
     */
    public final void removePluginChangedListener(SimpleListener listener) {
        if (listener == null) {
            throw new NullPointerException("null listener");
        }
        listeners.remove(listener);
    }

    /**
     * Protected, so only the plugin itself can announce that it changed.
     */
    protected final void firePluginChangedListeners() {
        listeners.fire();
    }

    /**
     * @return the licenses of this plugin. Defaults to an empty list.
     */
    public List<License.PluginLicense> getPluginLicenses() {
        // The shared empty list cannot be modified; override to supply licenses.
        return Collections.emptyList();
    }

}
