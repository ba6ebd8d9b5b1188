package com.nordedex.geneious.publicapi.plugin;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Base class for a plugin. Subclasses must supply the name, description, help, authors, version
 * and API version range. Every other getter has a default: an empty array, an empty list or null.
 */
public abstract class GeneiousPlugin {
    public abstract String getName();

    public abstract String getDescription();

    public abstract String getHelp();

    /**
     * authors names and contact details.
     */
    public abstract String getAuthors();

    /**
     * Optional email address for crash reports.
     * Defaults to not set.
     *
     * @return Email to send crash reports to, or null.
     */
    public String getEmailAddressForCrashes() {
        // Null means no crash-report address is set.
        return null;
    }

    public abstract String getVersion();

    /**
     * Override to do any set up required by this plugin.
     * @param pluginUserDirectory the user directory for this plugin.
     * @param pluginDirectory the directory of this plugin.
     */
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
    }


    /**
     * Override to add services to Geneious.
     *
     * @return An array of the plugins services.
     */
    public GeneiousService[] getServices() {
        // Each call returns a new zero-length array, never null. Plugins that don't override this
        // contribute nothing of this kind, and the same holds for the other array getters below.
        return new GeneiousService[0];
    }

    /**
     * Override to add processes to Geneious.
     *
     * @return An array of the plugins process.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[0];
    }

    /**
     * Override to add multiple sequence alignment processes to Geneious.
     *
     * @return An array of the plugins alignment processes.
     */
    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[0];
    }

    /**
     * Override to add assembly processes to Geneious.
     *
     * @return An array of the plugins assembly processes.
     */
    public Assembler[] getAssemblers() {
        return new Assembler[0];
    }

    /**
     * Override to automatically annotate sequences.
     *
     * @return An array of the plugins sequence annotation processors.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[0];
    }

    /**
     * Override this method to import file types that are handled by your plugin.
     *
     * @return An array of your plugins DocumentFileImporters
     */

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[0];
    }

    /**
     * Override this method to add file formats that your plugin can export.
     *
     * @return An array of your DocumentFileExporters
     * @see DocumentFileExporter
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[0];
    }

    /**
     * Override this method to add viewers of new document types.
     *
     * @return An array of your DocumentViewerFactories
     * @see DocumentViewerFactory
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[0];
    }

    /**
     * Return viewers for custom sequence graphs (such as quality scores).
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[0];
    }

    /**
     * Override to add actions on DocumentViewers.
     *
     * @return An array of your DocumentActions
     * @see DocumentAction
     */
    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[0];
    }

    /**
     * Override to add new Document types beyond those that Geneious Supports.
     *
     * @return An array of the new DocumentTypes that this plugin supports.
     * @see DocumentType
     */
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[0];
    }

    /**
     * Override to add extra options to dendrogram viewers.
     */
    public TreeViewerExtension.Factory[] getTreeViewerExtensionFactories() {
        return new TreeViewerExtension.Factory[0];
    }

    /**
     * Override to specify new preferences for this Plugin.
     * See the {@link GeneiousPreferences} javadoc for details
     *
     * @see com.nordedex.geneious.publicapi.plugin.GeneiousPreferences
     * @deprecated use {@link #getPluginPreferences()} instead
     */
    @Deprecated
    public GeneiousPreferences getPreferences() {
        // Null means this deprecated route supplies no preferences.
        return null;
    }

    /**
     * Override to specify new preferences for this Plugin.
     *
     * @return a list of {@link PluginPreferences} containing this plugin's preferences.
     */
    public List<PluginPreferences> getPluginPreferences() {
        // The default list is immutable and shared, so nothing may be added to it. Overrides
        // should return their own list.
        return Collections.emptyList();
    }

    /**
     * Override this method to specify which icons to associate with this plugin.
     *
     * @return The icons that should be associated with this plugin
     * @see com.nordedex.geneious.publicapi.plugin.Icons
     */
    public Icons getIcons() {
        // Null means no icons are associated with this plugin.
        return null;
    }

    /**
     * Sub classes must report the minimum version of the public API they need to have here.
     *
     * @return The minimum public API required by this Plugin in order to run
     * @see com.nordedex.geneious.publicapi.plugin.PluginUtilities
     */
    public abstract String getMinimumApiVersion();

    /**
     * Sub classes must report the maximum version of the public API that this plugin can be compatible with.
     *
     * @return The maximum valid public API for this Plugin
     */
    public abstract int getMaximumApiVersion();

    /**
     * One listener manager per plugin instance, created with the plugin and never replaced.
     */
    private final SimpleListenerManager pluginChangedListeners = new SimpleListenerManager();

    /**
     * Allows another class to listen for changes in this plugin.
     * <p/>
     * Calling {@link #firePluginChangedListeners()} notifies the listeners
     * registered here.
     *
     * @param listener {@link SimpleListener} which should be notified if this
     *                 API detects changes in this {@link GeneiousPlugin}.
     * @throws NullPointerException If the listener parameter is {@code null}.
     */
    public final void addPluginChangedListener(SimpleListener listener) {
        // A null listener is rejected here with NullPointerException, so it never reaches the
        // manager.
        if (listener == null) {
            throw new NullPointerException("null listener");
        }
        pluginChangedListeners.add(listener);
    }

    /**
     * @param listener {@link SimpleListener} which should no longer be notified
     *                 if there are changes in this {@link GeneiousPlugin}.
     */
    public final void removePluginChangedListener(SimpleListener listener) {
        // Removal applies the same null check as adding.
        if (listener == null) {
            throw new NullPointerException("null listener");
        }
        pluginChangedListeners.remove(listener);
    }

    /**
     * Fires all listeners registered via {@link #addPluginChangedListener(SimpleListener)}.
     */
    protected final void firePluginChangedListeners() {
        // Only subclasses can fire, and they cannot override how it is done.
        pluginChangedListeners.fire();
    }
}
