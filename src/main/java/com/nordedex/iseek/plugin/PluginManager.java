/*
 * Keeps the registry of installed plugins and moves each one between discovered, enabled and
 * disabled states. initialise calls discoverAndLoadPlugins, which gathers plugin classes from
 * plugin files, a required list, a class-path scan, a class list file or startup parameters, and
 * wraps each in an InstalledPlugin keyed by class name through addPlugin. startPlugins then walks
 * priorities from 10 down to 0 and calls enablePlugin or disablePlugin so each plugin matches its
 * stored preference. enablePlugin stores the plugin's component arrays in a LoadedComponents keyed
 * by the plugin instance and registers them with the operation, importer, exporter, viewer,
 * preference and service managers, and disablePlugin undoes this from the same record. All state
 * is static: pluginWrappersByClass is guarded by its own monitor, most mutators also synchronize
 * on the class, and startPlugins does nothing until initialise has set pluginsStarted.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.BinningFields;
import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousTestImplementation;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.GeneiousFileImporter;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.ServiceInitialiser;
import com.nordedex.iseek.doctable.ExternalViewersManager;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.iseek.standard.preferences.GeneiousPreferencePane;
import com.nordedex.iseek.standard.preferences.PreferencesManager;
import com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin;
import com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

import unnamed.PluginSetChangeNotifier;

/**
 * @noinspection ProhibitedExceptionCaught
 */
public class PluginManager {

    private static final Logger logger = Logger.getLogger(com.nordedex.iseek.plugin.PluginManager.class.getName());
    /**
     * Preference node holding one boolean per plugin class name, but only for plugins whose
     * enabled state differs from isEnabledByDefault, plus the LAST_GENEIOUS_VERSION_RUN key that
     * startPlugins reads and writes.
     */
    private static final Preferences preferences = FilePreferences.userNodeForPackage(com.nordedex.iseek.plugin.PluginManager.class);
    /**
     * Checked by discoverAndLoadPlugins before it reads the class list file; the list file is read
     * only while this is false.
     */
    private static boolean classpathListLoaded = false;

    /**
     * Plugin class names that start disabled unless true is stored for them; isEnabledByDefault
     * consults this set only after its three specific class-name checks.
     */
    private static final Set<String> disabledByDefault = new HashSet<String>(Arrays.asList(
            "com.nordedex.plugins.ChromatogramViewer.ChromatogramViewerPlugin",
            "com.nordedex.plugins.fastaViewer.FastaViewerPlugin",
            "com.nordedex.plugins.sequenceTextViewer.SequenceTextViewerPlugin"
    ));

    /**
     * Gives the enabled state used when no preference is stored. The two document source viewer
     * plugins are enabled only when not running from a distribution, the dotplot plugin only when
     * License.isProVersion() is false, the classes in disabledByDefault never, and every other
     * class name always. startPlugins also compares against this to decide whether a preference
     * needs storing at all.
     */
    private static boolean isEnabledByDefault(String pluginClassName) {
        if(pluginClassName.equals("com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin")) {
            return !Program.isRunningFromADistribution();
        }
        if(pluginClassName.equals("com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin")) {
            return !Program.isRunningFromADistribution();
        }
        if(pluginClassName.equals("com.nordedex.plugins.dotplot.DotplotPlugin")) {
            return !License.isProVersion();
        }
        if(disabledByDefault.contains(pluginClassName)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the stored enabled state of a plugin, falling back to its default.
     *
     * @param pluginClassName
     * @return true if the enabled state for this plugin is true
     */
    protected static boolean isPluginEnabled(String pluginClassName) {
        // startPlugins removes any stored value that equals the default, so a missing key means
        // the default. Changing isEnabledByDefault therefore changes the state of every plugin
        // that has no explicit choice stored.
        return preferences.getBoolean(pluginClassName, isEnabledByDefault(pluginClassName));
    }

    /**
     * Registers components built into the application and must be called off the dispatch thread.
     * AgentPlugin and the two source viewer plugins go through addPlugin, so they are still
     * subject to their enabled preference and to startPlugins. The three viewer factories and the
     * binning preferences pane are registered directly and stay registered whatever the plugin
     * state.
     */
    public static void registerBuiltInViewers() {
        Utils.assertIsNotDispatchThread();
        //register built-in viewers
        addPlugin(new AgentPlugin());

        DocumentViewerManager.addFactory(new SummaryDocumentViewerFactory());
        DocumentViewerManager.addFactory(new DummyDocumentViewerFactory());
        DocumentViewerManager.addFactory(new DocumentFromFutureVersionViewerFactory());
        addPlugin(new DocumentSourceViewerPlugin());
        addPlugin(new DocumentSourceViewerSummaryPlugin());

        PreferencesManager.addPluginPane(BinningFields.getBinningPreferences());
    }

    /**
     * Guard that lets repeated calls to registerFileImportersAndExporters register the native
     * importer and exporter only once per run.
     */
    private static boolean importersRegistered = false;

    public static void registerFileImportersAndExporters() {
        if(importersRegistered) {
            return;
        }
        importersRegistered = true;

        FileImporterManager.registerImporter(new GeneiousFileImporter());

        FileExportManager.addExporter(new GeneiousFileExporter());
    }

    /**
     * Map package name to "name version" and package name to plugin class name. addPlugin fills
     * both, and pluginStackAnalyser reads them to attribute stack frames to plugins; nothing in
     * this class removes entries, so an unloaded plugin can still be named in crash reports.
     */
    private static Map<String, String> pluginNameAndVersionByPackage = new HashMap<String, String>();
    private static Map<String, String> pluginClassByPackage = new HashMap<String, String>();

    /**
     * @param plugin
     * @return     True if plugin has been added. False if plugin is already present or plugin initialization generated an error
     */
    public static synchronized boolean addPlugin(GeneiousPlugin plugin) {
        // Holds both the class monitor and the map's own monitor, the same order used by
        // loadPluginIfAbsent, so no wrapper can be added between another thread's containsKey
        // check and its addPlugin call.
        synchronized (pluginWrappersByClass) {
            final String className = plugin.getClass().getName();

            boolean changedPlugins = true;

            try {
                // The four metadata getters are checked first. A null from any of them throws a
                // NullPointerException, which the catch below turns into an error dialog and a
                // false result before anything is recorded for this plugin.
                if(plugin.getName() == null) {
                    throw new NullPointerException("GeneiousPlugin " + plugin.getClass() + " cannot return null from getName()");
                }
                if(plugin.getDescription() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getDescription()");
                }
                if(plugin.getVersion() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getVersion()");
                }
                if(plugin.getAuthors() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getAuthors()");
                }

                // These entries are recorded before the duplicate check. Adding a second instance
                // of an already installed class therefore overwrites both package entries with the
                // new instance's values, even though the existing wrapper is kept.
                String packageName = plugin.getClass().getPackage().getName();
                String name = plugin.getName() + " " + plugin.getVersion();
                pluginNameAndVersionByPackage.put(packageName, name);
                pluginClassByPackage.put(packageName, plugin.getClass().getName());
            } catch (final Exception ex) {
                // The error dialog is posted to the dispatch thread, and the caller only sees
                // false.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ErrorUtilities.displayExceptionMessage("Failed to initialise plugin " + className, ex);
                    }
                });
                return false;
            }
            // A class name that is already present keeps its original wrapper and instance, and
            // false is returned. Only a new class name gets a fresh InstalledPlugin, appended to
            // the insertion-ordered map.
            InstalledPlugin installedPlugin = pluginWrappersByClass.get(className);
            if (installedPlugin != null) {
                changedPlugins = false;
            } else {
                installedPlugin = new InstalledPlugin(plugin);
                pluginWrappersByClass.put(className, installedPlugin);
            }

            return changedPlugins;
        }
    }

    /** Load a plugin from a specified classloader if it has not already been loaded.
     *
     * @param loader Classloader the plugin will be loaded
     * @param className Classname of the plugin to be loaded
     * @return true if the plugin has been loaded, false otherwise
     */
    private static synchronized boolean loadPluginIfAbsent(ClassLoader loader, String className) {
        // Loads and adds the plugin only when its class name is absent, all under the map lock. A
        // true result means a load was attempted, whether or not addPlugin accepted the instance.
        synchronized (pluginWrappersByClass) {
            if(!pluginWrappersByClass.containsKey(className)) {
                addPlugin(PluginFolders.loadPlugin(loader, className));
                return true;
            }
            return false;
        }
    }

    /**
     * Class names given once through setRequiredPlugins. When they are set, discoverAndLoadPlugins
     * adds exactly these through addPluginClasses instead of scanning the class path or reading
     * the class list file.
     */
    private static String[] requiredPluginClasses = null;

    /**
     * Set by initialise after discovery. Until then startPlugins returns at once, so any enabling
     * change made earlier is only stored as a preference.
     */
    private static boolean pluginsStarted = false;

    /**
     * Allows you to specify plugins that are required to be loaded.
     *
     * @param classNames The names of the plugin classes that you want to be loaded
     */
    public static void setRequiredPlugins(String[] classNames) {
        // A second call throws IllegalStateException even when it passes the same names, so the
        // required set is fixed for the run.
        if(requiredPluginClasses != null) {
            throw new IllegalStateException("ensureThesePluginsAreAvailable can only be called once");
        }

        requiredPluginClasses = classNames;
    }


    /**
     * Holds the component arrays that one plugin returned during enablePlugin, so that
     * disablePlugin can unregister exactly the objects that were registered. It also holds the
     * listener that restarts the plugin when the plugin reports a change.
     */
    static class LoadedComponents {
        GeneiousService[] services;
        DocumentOperation[] documentOperations;
        DocumentFileImporter[] documentFileImporters;
        DocumentFileExporter[] documentFileExporters;
        DocumentViewerFactory[] documentViewerFactories;
        DocumentAction[] documentActions;
        SequenceAnnotationGenerator[] sequenceAnnotationGenerators;
        GeneiousPreferences geneiousPreferences;
        List<PluginPreferences> pluginPreferences;
        DocumentType[] documentTypes;
        SequenceGraphFactory[] sequenceGraphFactories;
        TreeViewerExtension.Factory[] treeViewerExtensionFactories;
        SimpleListener pluginChangedListener;
        public Assembler[] assemblerList;
    }

    /**
     * Keyed by plugin instance, not by class name. After disablePlugin replaces the instance with
     * a freshly loaded one, the new instance has no entry until enablePlugin records it. Only
     * successfully enabled plugins appear here, so getPluginForOperation and getPluginForAssembler
     * see loaded plugins alone.
     */
    private static Map<GeneiousPlugin, LoadedComponents> loadedComponentsByPlugin = new HashMap<GeneiousPlugin, LoadedComponents>();


    private static InstalledPlugin getInstalledPlugin(String pluginClassName) {
        synchronized (pluginWrappersByClass) {
            return pluginWrappersByClass.get(pluginClassName);
        }
    }

    /**
     * Copies the wrappers under the map lock, keeping insertion order, so callers can iterate
     * while other threads add or remove entries.
     */
    private static List<InstalledPlugin> snapshotPlugins() {
        synchronized (pluginWrappersByClass) {
            return new ArrayList<InstalledPlugin>(pluginWrappersByClass.values());
        }
    }

    /**
     * @param installedPlugin the plugin that needs to be enabled
     */
    private static synchronized void enablePlugin(InstalledPlugin installedPlugin) {
        GeneiousPlugin plugin = installedPlugin.getPlugin();
        // The wrapper is marked loaded before initialising, so a repeated call returns at once. If
        // initialisation throws, the wrapper stays marked loaded with no LoadedComponents, and a
        // later disablePlugin only logs a warning.
        if (installedPlugin.isLoaded()) {
            return;
        }
        installedPlugin.setLoaded(true);

        final String className = plugin.getClass().getName();
        // Plugins without a plugin directory get a relative folder with this fixed name as their
        // second initialise argument.
        final File dataFolder = installedPlugin.getPluginDirectory() != null ? installedPlugin.getPluginDirectory() : new File("StandardPluginsDataFolderNotForDistribution");

        final LoadedComponents components = new LoadedComponents();

        try {
            long start = Logs.start();
            // The first argument is the per-plugin user data folder from getPluginDataFolder,
            // which for the local database plugin may also move an older folder first.
            plugin.initialize(getPluginDataFolder(className), dataFolder);
            logger.fine("enable plugin " + plugin.getName());
            ISeekMain.fireStatusChange(Program.nameAndVersion() + ". Enabling plugin: " + plugin.getName());

            // When the plugin reports a change, it is disabled without reloading its instance and
            // then enabled again, so every getter below is called afresh and the registered
            // components are replaced. The checks skip plugins that were removed, unloaded or
            // disabled in the meantime.
            components.pluginChangedListener = new SimpleListener(){
                public void objectChanged() {
                          final InstalledPlugin installedPlugin = getInstalledPlugin(className);
                          if (installedPlugin != null && installedPlugin.isLoaded() && installedPlugin.isEnabled()) {
                              disablePlugin(installedPlugin, false);
                              enablePlugin(installedPlugin);
                          }
                                                           }
                                                       };
            plugin.addPluginChangedListener(components.pluginChangedListener);
            // Each getter is timed and logged when it exceeds its threshold, 500 ms for initialize
            // and 1000 ms for the others, because they all run during startPlugins.
            Logs.duration(start, 500, "initialising plug-in " + className + ". This should be almost instant. The plugin should only load classes and store the parameters for use later.");

            start = Logs.start();
            // The icons are fetched here only so the call can be timed; they are fetched again
            // when the preference pane is added further down.
            plugin.getIcons();
            Logs.duration(start, 1000L, "calling getIcons() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.services = plugin.getServices();
            Logs.duration(start, 1000L, "calling getServices() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            List<DocumentOperation> operationList = new ArrayList<DocumentOperation>();
            // Each AlignmentOperation is expanded into one or more DocumentOperations by
            // InternalAlignmentOperation, and these are placed before the plugin's own operations.
            // The combined list becomes the single array that both registration and disablePlugin
            // use.
            for (AlignmentOperation alignmentOperation : plugin.getAlignmentOperations()) {
                operationList.addAll(InternalAlignmentOperation.createOperations(alignmentOperation));
            }
            operationList.addAll(Arrays.asList(plugin.getDocumentOperations()));
            components.documentOperations = operationList.toArray(new DocumentOperation[operationList.size()]);
            Logs.duration(start, 1000L, "calling getDocumentOperations() and getAlignmentOperations() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.assemblerList = plugin.getAssemblers();
            Logs.duration(start, 1000L, "calling getAssemblers() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.documentFileImporters = plugin.getDocumentFileImporters();
            Logs.duration(start, 1000L, "calling getDocumentFileImporters() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.documentFileExporters = plugin.getDocumentFileExporters();
            Logs.duration(start, 1000L, "calling getDocumentFileExporters() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.documentViewerFactories = plugin.getDocumentViewerFactories();
            Logs.duration(start, 1000L, "calling getDocumentViewerFactories() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.documentActions = plugin.getDocumentActions();
            Logs.duration(start, 1000L, "calling getDocumentActions() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.sequenceAnnotationGenerators = plugin.getSequenceAnnotationGenerators();
            Logs.duration(start, 1000L, "calling getSequenceAnnotationGenerators() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");


            start = Logs.start();
            components.geneiousPreferences = plugin.getPreferences();
            Logs.duration(start, 1000L, "calling getPreferences() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.pluginPreferences = plugin.getPluginPreferences();
            Logs.duration(start, 1000L, "calling getPluginPreferences() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.documentTypes = plugin.getDocumentTypes();

            Logs.duration(start, 1000L, "calling getDocumentTypes() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.sequenceGraphFactories = plugin.getSequenceGraphFactories();
            Logs.duration(start, 1000L, "calling getSequenceGraphFactories() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");

            start = Logs.start();
            components.treeViewerExtensionFactories = plugin.getTreeViewerExtensionFactories();
            Logs.duration(start, 1000L, "calling getTreeViewerExtensionFactories() on " + className + ". This should be quick. The plugin should only load classes and nothing else.");


            // Null arrays are rejected only after every getter has run. The NullPointerExceptions
            // thrown here are handled by the catch below like any other initialisation failure, so
            // none of the components are registered.
            if (components.sequenceGraphFactories == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceGraphFactories cannot return null");
            }
            if (components.treeViewerExtensionFactories == null) {
                throw new NullPointerException("GeneiousPlugin.treeViewerExtensionFactories cannot return null");
            }
            if (components.documentTypes == null) {
                throw new NullPointerException("GeneiousPlugin.getDocumentTypes cannot return null");
            }
            if (components.documentOperations == null) {
                throw new NullPointerException("GeneiousPlugin.getOperations() cannot return null");
            }
            if (components.sequenceAnnotationGenerators == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceAnnotationGenerators() cannot return null");
            }
            if (components.documentActions == null) {
                throw new NullPointerException("GeneiousPlugin.getDocumentActions() cannot return null");
            }
            if (components.documentFileImporters == null) {
                throw new NullPointerException("GeneiousPlugin.getFileImporters() cannot return null");
            }
            if (components.assemblerList == null) {
                throw new NullPointerException("GeneiousPlugin.getAssemblers() cannot return null");
            }
            if (components.documentFileExporters == null) {
                throw new NullPointerException("GeneiousPlugin.getFileExporters() cannot return null");
            }
            if (components.documentViewerFactories == null) {
                throw new NullPointerException("GeneiousPlugin.getViewerFactories() cannot return null");
            }

        } catch (final RuntimeException ex) {
            // The response to a failure depends on context. Under tests, or for the local database
            // plugin, the exception is rethrown to the caller, which stops startPlugins; otherwise
            // this plugin is skipped and the pass continues with the next one.
            final String message = "Failed to initialise plugin " + className;
            Logs.warning(message);
            ex.printStackTrace();

            if (TestGeneious.isRunningTest() || className.equals("com.nordedex.plugins.local.LocalDatabasePlugin")) {
                throw new RuntimeException(message, ex);
            }

            // A com.nordedex plugin's failure is rethrown on the dispatch thread, which reports
            // it through that thread's exception handling while startup continues here. Other
            // plugins get an error dialog instead.
            if (className.startsWith("com.nordedex")) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        throw new RuntimeException(message, ex);
                    }
                });
            } else {
                ErrorUtilities.displayExceptionMessage(message, ex);
            }
            return;
        }

        // Only reached on success, so disablePlugin finds components only for plugins whose
        // getters all succeeded.
        loadedComponentsByPlugin.put(plugin, components);

        // Registration happens after the record is stored and outside the try. An exception from a
        // manager here therefore propagates to startPlugins instead of being reported as a plugin
        // initialisation failure.
        for (DocumentOperation operation : components.documentOperations) {
            OperationManager.addOperation(operation);
        }
        for (SequenceAnnotationGenerator sag : components.sequenceAnnotationGenerators) {
            AnnotationGeneratorRegistry.register(sag);
        }
        for (SequenceGraphFactory sgf : components.sequenceGraphFactories) {
            SequenceGraphFactoryManager.addFactory(sgf);
        }
        for (TreeViewerExtension.Factory tvef : components.treeViewerExtensionFactories) {
            TreeViewerExtensionFactoryManager.addFactory(tvef);
        }
        for (DocumentAction documentAction : components.documentActions) {
            OperationManager.addDocumentAction(documentAction);
        }
        for (DocumentFileImporter importer : components.documentFileImporters) {
            FileImporterManager.registerImporter(importer);
        }
        // Assemblers go into this class's own list, which getAssemblers2 copies, rather than to a
        // separate manager.
        for (Assembler assembler : components.assemblerList) {
            assemblers.add(assembler);
        }
        for (DocumentFileExporter exporter : components.documentFileExporters) {
            // An exporter that also implements DocumentFileExporterAndExternalViewer is registered
            // twice: once as an external viewer and once as an ordinary exporter.
            if (exporter instanceof DocumentFileExporterAndExternalViewer) {
                ExternalViewersManager.registerViewer((DocumentFileExporterAndExternalViewer) exporter);
            }
            FileExportManager.addExporter(exporter);
        }

        for (DocumentViewerFactory viewerFactory : components.documentViewerFactories) {
            DocumentViewerManager.addFactory(viewerFactory);
        }

        for (DocumentType t : components.documentTypes) {
            DocumentTypeManager.add(t);
        }

        // register all preferences
        GeneiousPreferencePane.registerPreferences(components.geneiousPreferences, className);
        // The plugin's GeneiousPreferences are registered with GeneiousPreferencePane under the
        // plugin class name and also shown as a pane. disablePlugin removes that pane using the
        // same name, class name and preferences.
        PreferencesManager.addGeneiousPane(plugin.getName(), className, components.geneiousPreferences, plugin.getIcons());

        for (PluginPreferences preference : components.pluginPreferences) {
            PreferencesManager.addPluginPane(preference);
        }

        logger.fine("enable plugin.2 " + plugin.getName());

        try {
            // Each service's preferences are registered under the service class name before the
            // service joins the service registry, and its pane is added last. An exception stops
            // the loop and propagates once the finally block has logged.
            for (GeneiousService service : components.services) {
                GeneiousPreferences preferences = service.getPreferences();
                GeneiousPreferencePane.registerPreferences(preferences, service.getClass().getName());
                logger.fine("enable plugin.2a " + plugin.getName());
                ServiceInitialiser.getISeekServices().addService(service);
                logger.fine("enable plugin.2b " + plugin.getName());
                PreferencesManager.addGeneiousPane(service.getName(), service.getClass().getName(), preferences, service.getIcons());
            }
        }
        finally {
            logger.fine("enable plugin.3 " + plugin.getName());
        }
        logger.fine("enable plugin.4 " + plugin.getName());
    }


    /**
     * Returns the user data folder passed as the first initialise argument. For most plugins this
     * is a subfolder named by the plugin's full class name. The local database plugin instead uses
     * a .localDatabase folder and moves an older folder named local into it when possible.
     */
    private static File getPluginDataFolder(String className) {
        if(className.equals("com.nordedex.plugins.local.LocalDatabasePlugin")) {
            File oldLocalDatabase = DataDirectory.getFileInUserDataDirectory("local");
            File newLocalDatabase = DataDirectory.getFileInUserDataDirectory(".localDatabase");

            // The old folder is renamed only when the new one doesn't exist yet. If both exist, or
            // the rename fails, the old folder is still present below and is used instead, with a
            // warning.
            if(oldLocalDatabase.exists() && !newLocalDatabase.exists()) {
               oldLocalDatabase.renameTo(newLocalDatabase);
            }

            if(oldLocalDatabase.exists()) {
                Logs.warning("Failed to rename " + oldLocalDatabase + " to " + newLocalDatabase);
                return oldLocalDatabase;
            }
            else {
                if(!newLocalDatabase.exists()) {
                    newLocalDatabase.mkdirs();
                }

                // On Windows the folder gets the hidden attribute through the attrib command. The
                // process is started without waiting for it to finish, and a failure to start it
                // is only logged.
                if(SystemUtilities.isWindows() && !newLocalDatabase.isHidden()) {
                    Logs.temp("Setting hidden attribute on folder " + newLocalDatabase);
                    try {
                        Runtime.getRuntime().exec(new String[] {"attrib", "+h", newLocalDatabase.getCanonicalPath()});
                    } catch (IOException e) {
                        Logs.warning("Can't set data folder as hidden");
                        e.printStackTrace();
                    }
                }

                return newLocalDatabase;
            }
        }
        else {
            File subdir = DataDirectory.getFileInUserDataDirectory(className);
            return subdir;
        }
    }

    /**
     * Disables a plugin that is already initialised
     *
     * @param installedPlugin the plugin to disable
     * @param abortables            true if the plugin should be loaded again from its class loader afterwards
     */
    private static synchronized void disablePlugin(InstalledPlugin installedPlugin, boolean abortables) {
        // Clearing the loaded flag first makes repeated calls return at once, including for a
        // plugin whose enablePlugin failed and left no components.
        if (!installedPlugin.isLoaded()) {
            return;
        }
        installedPlugin.setLoaded(false);

        GeneiousPlugin plugin = installedPlugin.getPlugin();

        logger.fine("disable plugin =" + plugin.getName());
        // The record is removed before it is used, so each set of components is unregistered at
        // most once.
        LoadedComponents components = loadedComponentsByPlugin.get(plugin);
        loadedComponentsByPlugin.remove(plugin);
        if (components == null) { // fail gracefully, e.g. when initialising the plugin failed
            logger.warning("trying to disable plugin that hasn't been enabled " + plugin.getName());
            return;
        }
        // Removing the listener stops the old instance from triggering restarts after it is
        // disabled; the listener's own isLoaded check also skips it in the meantime.
        plugin.removePluginChangedListener(components.pluginChangedListener);

        for (DocumentOperation operation : components.documentOperations) {
            OperationManager.removeOperation(operation, true);
        }

        for (SequenceGraphFactory sgf : components.sequenceGraphFactories) {
            SequenceGraphFactoryManager.removeFactory(sgf);
        }
        for (TreeViewerExtension.Factory tvef : components.treeViewerExtensionFactories) {
            TreeViewerExtensionFactoryManager.removeFactory(tvef);
        }
        for (DocumentAction action : components.documentActions) {
            OperationManager.removeDocumentAction(action);
        }
        for (SequenceAnnotationGenerator sag : components.sequenceAnnotationGenerators) {
            AnnotationGeneratorRegistry.unregister(sag);
        }
        for (DocumentFileImporter importer : components.documentFileImporters) {
            FileImporterManager.unregisterImporter(importer);
        }
        for (Assembler assembler : components.assemblerList) {
            assemblers.remove(assembler);
        }
        for (DocumentFileExporter exporter : components.documentFileExporters) {
            FileExportManager.removeExporter(exporter);
        }

        for (DocumentViewerFactory viewerFactory : components.documentViewerFactories) {
            DocumentViewerManager.removeFactory(viewerFactory);
        }

        // Remove all preferences
        PreferencesManager.removeGeneiousPane(plugin.getName(), plugin.getClass().getName(), components.geneiousPreferences, plugin.getIcons());
        for (PluginPreferences preference : components.pluginPreferences) {
            PreferencesManager.removePluginPane(preference);
        }

        // A service is shut down through its registry handle when the registry knows its unique
        // ID, and directly otherwise. It is then removed from the service list and its pane is
        // removed.
        for (GeneiousService service : components.services) {
            ServiceHandle serviceHandle = ServiceRegistry.getServiceByUniqueId(service.getUniqueID());
            if(serviceHandle != null) {
                serviceHandle.shutdown();
            }
            else {
                service.shutdown();
            }

            ServiceInitialiser.getISeekServices().removeService(service);

            PreferencesManager.removeGeneiousPane(service.getName(), service.getClass().getName(), service.getPreferences(), service.getIcons());
        }

        // When abortables is true, the instance is replaced by a new one loaded from the same
        // class loader, so a later enablePlugin starts from a fresh object that has no
        // LoadedComponents entry. When it is false, as in unloadPlugin, shutdownPlugins and the
        // change listener, the same instance is kept.
        if (abortables) {
            installedPlugin.setPlugin(PluginFolders.loadPlugin(installedPlugin.getPlugin().getClass().getClassLoader(), installedPlugin.getClassName()));
        }
    }

    /**
     * Must not be called on the dispatch thread
     */
    public static void initialise() {
        Utils.assertIsNotDispatchThread();

        discoverAndLoadPlugins();

        // The flag must be set before the call, because startPlugins returns at once while
        // pluginsStarted is false.
        pluginsStarted = true;
        startPlugins();
    }

    /**
     * Only a change from the current effective state is stored, and it is followed by a full
     * startPlugins pass. startPlugins asserts that it runs off the dispatch thread, so this method
     * has to be called from a background thread.
     */
    public static void setPluginEnabled(String pluginClassName, boolean enabled) {
        if(isPluginEnabled(pluginClassName) == enabled) return;

        preferences.putBoolean(pluginClassName, enabled);

        startPlugins();
    }

    /**
     * Returns installed, non-pending plugins for display, leaving out four built-in ones. As a
     * side effect it reapplies each stored preference to the wrapper's enabled flag. If any flag
     * changed, it starts a startPlugins pass, on a new thread when called from the dispatch
     * thread.
     */
    public static synchronized Collection<InstalledPlugin> getAvailablePlugins() {
        List<InstalledPlugin> plugins = new ArrayList<InstalledPlugin>();

        boolean updateEnabledFlag = false;
        for (InstalledPlugin wrapper : snapshotPlugins()) {
            // Wrappers whose plugin was dropped by unloadPlugin, and wrappers still pending
            // install, are skipped.
            if(wrapper.getPlugin() != null && !wrapper.isPendingInstall()) {
                boolean usedToBeEnabled = wrapper.isEnabled();
                boolean isEnabledNow = isPluginEnabled(wrapper.getClassName());
                if(isEnabledNow != usedToBeEnabled) {
                    wrapper.setEnabled(isEnabledNow);
                    updateEnabledFlag = true;
                }

                // The names are matched with contains, so any class whose name includes one of
                // these names is also left out.
                if(!wrapper.getPlugin().getClass().getName().contains("com.nordedex.plugins.local.LocalDatabasePlugin") &&
                        !(wrapper.getPlugin() instanceof AgentPlugin) &&
                        !wrapper.getPlugin().getClass().getName().contains("com.nordedex.plugins.sequenceSearch.SequenceSearchPlugin") &&
                        !wrapper.getPlugin().getClass().getName().contains("com.nordedex.plugins.teaching.TutorialPlugin"))
                {
                    // these built-in plugins are left out of the list
                    plugins.add(wrapper);
                }
            }
        }
        if(updateEnabledFlag){
            startNewlyAvailablePlugins();
        }
        return plugins;
    }

    /**
     * Collects plugins that are waiting for a restart. It first takes installed plugins flagged
     * restart required, such as those unloadPlugin couldn't unload, then every pending plugin from
     * registerPendingPlugin. The call to getAvailablePlugins can also trigger a startPlugins pass.
     */
    public static List<InstalledPlugin> getPluginsForInstallation() {
        List<InstalledPlugin> plugins = new ArrayList<InstalledPlugin>();

        for (InstalledPlugin plugin : getAvailablePlugins()) {
            if(plugin.isRestartRequired()) {
                plugins.add(plugin);
            }
        }
        for(InstalledPlugin plugin : pendingPlugins) {
            plugins.add(plugin);
        }
        return plugins;
    }

    /**
     * Starts plugins, off the dispatch thread
     */
    private static void startNewlyAvailablePlugins() {
        // startPlugins asserts that it runs off the dispatch thread. From the dispatch thread the
        // pass therefore runs on a new named thread, and this method returns before that pass
        // finishes.
        if(SwingUtilities.isEventDispatchThread()) {
            new Thread("start newly available plugin(s)") {
                @Override
                public void run() {
                    startPlugins();
                }
            }.start();
        }
        else {
            startPlugins(); // already on a non-EDT thread
        }
    }

    /**
     * Installed plugins keyed by full class name, in insertion order. That order sets the
     * processing order within each priority in startPlugins and the search order in
     * findPluginClass. The map is guarded by its own monitor.
     */
    private static final Map<String, InstalledPlugin> pluginWrappersByClass = new LinkedHashMap<String, InstalledPlugin>();

    /**
     * Lists the instances that are currently enabled and registered, in insertion order.
     */
    public static synchronized List<GeneiousPlugin> getLoadedPlugins() {
        List<GeneiousPlugin> plugins = new ArrayList<GeneiousPlugin>();
        for (InstalledPlugin wrapper : snapshotPlugins()) {
            if(wrapper.getPlugin() != null && wrapper.isLoaded()) {
                plugins.add(wrapper.getPlugin());
            }
        }

        return plugins;
    }

    public static boolean arePluginsStarted() {
        return pluginsStarted;
    }

    /**
     * Parses the longest prefix of s that Double.parseDouble accepts, skipping prefixes that end
     * in a dot and stopping at the first prefix that fails. For "4.7.2", "4" gives 4.0, "4.7"
     * gives 4.7, and "4.7.2" fails and ends the loop, so 4.7 is returned. An empty string, or one
     * whose first character doesn't parse on its own (such as "-4"), returns -1.
     */
    private static Double parseVersionNumber(String s) {
        // Parse the longest leading part that is a valid number
        double version = -1;
        if(s.length() > 0) {
            for (int i = 1; i <= s.length(); i++) {
                if(s.charAt(i-1) != '.') {
                    try {
                        version = Double.parseDouble(s.substring(0, i));
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        return version;
    }

    /**
     * Starts all enabled plugins and stops all disabled plugins, in order of priority.
     */
    public static synchronized void startPlugins() {
        if(!pluginsStarted) return;

        // When no last version is stored, 4.7 is used. So on a first run, or when the last run
        // parsed below 4.8, any stored dotplot choice is dropped and the dotplot plugin falls back
        // to its default. The current version is then stored, so this happens only once.
        if(parseVersionNumber(preferences.get("LAST_GENEIOUS_VERSION_RUN", "4.7")) < 4.8) {
            preferences.remove("com.nordedex.plugins.dotplot.DotplotPlugin");
        }
        preferences.put("LAST_GENEIOUS_VERSION_RUN", Geneious.getVersion());

        Utils.assertIsNotDispatchThread();

        logger.fine("startPlugins ()");

        boolean havePreloadedNewPlugin = false;
        boolean foundLocalDatabase = false;
        // One snapshot is used for all eleven passes, so plugins added during the call wait for
        // the next call. Priority 10 plugins are handled first and priority 0 last; a plugin whose
        // priority lies outside that range never matches a pass and is never processed.
        List<InstalledPlugin> pluginsToLoad = snapshotPlugins();
        for (int priorityValue = 10; priorityValue >= 0; priorityValue--) {
            for (InstalledPlugin wrapper : pluginsToLoad) {
                assert wrapper.getPriority() >= 0;
                assert wrapper.getPriority() <= 10;
                // This check sees every wrapper, including those with no plugin instance. If no
                // wrapper has this class name, the call ends with IllegalStateException outside
                // tests, after all other plugins have been processed.
                if(wrapper.getClassName().equals("com.nordedex.plugins.local.LocalDatabasePlugin")) {
                    foundLocalDatabase = true;
                }

                if(wrapper.getPriority() != priorityValue || wrapper.getPlugin() == null) {
                    continue;
                }

                // The effective state is written back so that only a choice differing from the
                // default stays stored. For example, a plugin in disabledByDefault that the user
                // enables keeps true stored, and switching it off again removes the key.
                wrapper.setEnabled(isPluginEnabled(wrapper.getClassName()));
                if(wrapper.isEnabled() == isEnabledByDefault(wrapper.getClassName())) {
                    preferences.remove(wrapper.getClassName());
                }
                else {
                    preferences.putBoolean(wrapper.getClassName(), wrapper.isEnabled());
                }

                // enablePlugin marks the wrapper loaded even when initialisation fails, so later
                // passes don't call it again for that wrapper.
                if (wrapper.isEnabled() && !wrapper.isLoaded()) {
                    enablePlugin(wrapper);
                    havePreloadedNewPlugin = true;
                }

                // Disabling here reloads the instance from its class loader, so enabling it later
                // starts from a fresh object.
                if(!wrapper.isEnabled() && wrapper.isLoaded()) {
                    PluginManager.disablePlugin(wrapper, true);
                    havePreloadedNewPlugin = true;
                }
            }
        }
        if(!foundLocalDatabase && !TestGeneious.isRunningTest()) {
            throw new IllegalStateException("We did not find a local database plugin");
        }

        ISeekMain.fireStatusChange("Starting " + Program.nameAndVersion() + "...");

        // The selection refresh goes through ThreadUtilities.invokeNowOrLater. Listeners are
        // notified only when at least one plugin was enabled or disabled in this pass.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                OperationManager.refreshSelection();
            }
        });
        if(havePreloadedNewPlugin) {
            PluginSetChangeNotifier.fireChanged();
        }
    }


    /**
     * Resolves a class name by searching in this order: the application class path, classes
     * already loaded by any plugin, a load through plugins whose package prefix matches the name,
     * and finally a load through every other plugin. If all of these fail, the original
     * ClassNotFoundException is rethrown after logging how long the search took.
     */
    public static Class findPluginClass(final String pluginClass) throws ClassNotFoundException {
        long start = Logs.start();
        try {
            return Class.forName(pluginClass);
        } catch (ClassNotFoundException e) {
            List<InstalledPlugin> pluginsToSearch = snapshotPlugins();

            for (InstalledPlugin wrapper : pluginsToSearch) {
                // This pass finds only classes that some plugin loader has already loaded, without
                // triggering a new load.
                Class cls = wrapper.findLoadedClass(pluginClass);
                if(cls != null) {
                    return cls;
                }
            }

            for (InstalledPlugin wrapper : pluginsToSearch) {
                if(pluginClass.startsWith(wrapper.getPackagePrefix())) {
                    Class cls = wrapper.loadClass(pluginClass);
                    if(cls != null) {
                        return cls;
                    }
                }
            }
            for (InstalledPlugin wrapper : pluginsToSearch) {
                if(!pluginClass.startsWith(wrapper.getPackagePrefix())) {
                    Class cls = wrapper.loadClass(pluginClass);
                    if (cls != null) {
                        return cls;
                    }
                }
            }

            Logs.duration(start, 0L, "to not find class " + pluginClass + " in any class loader");
            throw e;
        }
    }

    /**
     * Adds the wrapper for a newly installed plugin, then starts a pass, on another thread when
     * called from the dispatch thread. activatePlugin asserts that the class name is new.
     */
    public static void installPlugin(PluginFolders.PluginDescriptor plugin) {
        activatePlugin(plugin);

        startNewlyAvailablePlugins();
    }

    /**
     * Plugins loaded from files that are awaiting installation. They are wrapped and marked
     * pending but kept out of pluginWrappersByClass, so startPlugins never enables them.
     */
    private static List<InstalledPlugin> pendingPlugins = new ArrayList<InstalledPlugin>();

    /**
     * Reads and loads the plugin file so that its wrapper can be listed by
     * getPluginsForInstallation. The file is assumed to have been verified already, and a load
     * failure surfaces as a RuntimeException.
     */
    public static void registerPendingPlugin(File file) {
        try {
            PluginFolders.PluginDescriptor descriptor = PluginFolders.readDescriptor(file);
            GeneiousPlugin geneiousPlugin = PluginFolders.loadPlugin(descriptor.getClassLoader(), descriptor.className);
            InstalledPlugin installedPlugin = new InstalledPlugin(geneiousPlugin);
            installedPlugin.setPluginFile(file);
            installedPlugin.markPendingInstall();
            pendingPlugins.add(installedPlugin);
        }
        catch (PluginFolders.FailedToLoadPluginException e) {
            throw new RuntimeException("Should not happen since we verified the plugin already");
        }
    }

    /**
     * Attempts to unload all classes of a plugin
     *
     * @param pluginClass Classname of the plugin to unload
     * @return true if the plugin has been unloaded, false otherwise
     */
    public static synchronized boolean unloadPlugin(String pluginClass) {
        // Pending plugins are looked up in pendingPlugins, since they never entered the map. A
        // class name found in neither place counts as unloaded, and true is returned.
        InstalledPlugin wrapper = getInstalledPlugin(pluginClass);
        if(wrapper == null || wrapper.isPendingInstall()) {
            for(InstalledPlugin installedPlugin : pendingPlugins) {
                if(installedPlugin.getClassName().equals(pluginClass)) {
                    ClassLoader classLoader = installedPlugin.getPlugin().getClass().getClassLoader();
                    // The weak reference, together with clearing every strong reference on this
                    // path, lets collectClassLoader tell whether the loader became unreachable.
                    WeakReference<ClassLoader> weakReference = new WeakReference<ClassLoader>(classLoader);
                    installedPlugin.setPlugin(null);
                    // Clearing the local variable removes this frame's own strong reference before
                    // garbage collection is attempted.
                    classLoader = null;
                    
                    if(collectClassLoader(weakReference, "unload classloader for " + pluginClass) == null) {
                        pendingPlugins.remove(installedPlugin);
                        return true;
                    }
                    else {
                        throw new RuntimeException("Should not fail to unload plugin that is not fully installed");
                    }
                }
            }

            return true;
        }

        // The installed plugin is disabled without reloading, its instance is cleared, its wrapper
        // is removed from the map, and the locals are nulled before an attempt is made to collect
        // its loader.
        ClassLoader classLoader = wrapper.getPlugin().getClass().getClassLoader();
        WeakReference<ClassLoader> weakReference = new WeakReference<ClassLoader>(classLoader);

        disablePlugin(wrapper, false);
        wrapper.setPlugin((GeneiousPlugin)null);
        synchronized (pluginWrappersByClass) {
            pluginWrappersByClass.remove(pluginClass);
        }
        wrapper = null;

        classLoader = null;

        classLoader = collectClassLoader(weakReference, "unload classloader for " + pluginClass);
        if(classLoader == null) {
            // All references have been collected. Yay
            return true;
        }
        else {
            // The loader survived, so the plugin is added back from it and flagged restart
            // required, which lists it in getPluginsForInstallation. The wrapper then gets another
            // instance loaded from the same loader, and false is returned; nothing here enables
            // the plugin.
            loadPluginIfAbsent(classLoader, pluginClass);
            wrapper = getInstalledPlugin(pluginClass);
            wrapper.setRestartRequired(true);
            wrapper.setPlugin(PluginFolders.loadPlugin(classLoader, wrapper.getClassName()));
            return false;
        }
    }

    /**
     * Tries up to five garbage collections to clear the weak reference. Before the second and
     * fourth it runs the empty Runnable through ThreadUtilities.invokeNowOrLater, and before the
     * third and fifth it sleeps 100 ms. Returns null as soon as the loader is gone, otherwise the
     * loader itself, now strongly referenced again.
     */
    private static ClassLoader collectClassLoader(WeakReference<ClassLoader> weakReference, String failureMessage) {
        final Runnable o = new Runnable() {
            public void run() {

            }
        }; // let swing clean up its hanging references to us
        System.gc();
        if(weakReference.get() == null) {
            Logs.temp("Yay - we succeeded at " + failureMessage + " on try 1");
            return null;
        }
        ThreadUtilities.invokeNowOrLater(o);
        System.gc();
        if(weakReference.get() == null) {
            Logs.temp("Yay - we succeeded at " + failureMessage + " on try 2");
            return null;
        }
        ThreadUtilities.sleep(100);
        System.gc();
        if(weakReference.get() == null) {
            Logs.temp("Yay - we succeeded at " + failureMessage + " on try 3");
            return null;
        }
        ThreadUtilities.invokeNowOrLater(o);
        System.gc();
        if(weakReference.get() == null) {
            Logs.temp("Yay - we succeeded at " + failureMessage + " on try 4");
            return null;
        }
        ThreadUtilities.sleep(100);
        System.gc();
        ClassLoader classLoader = weakReference.get();

        if(classLoader == null) {
            Logs.temp("Yay - we succeeded at " + failureMessage + " on the final try ");
            return null;
        }
        else {
            Logs.temp(":-( Failed to " + failureMessage + " with classloader=" + classLoader);
            return classLoader;
        }
    }

    /**
     * Discover the plugins using the plugin folders and/or class path and add them
     */
    private static void discoverAndLoadPlugins() {
        // Gives DocumentSerializer a loader whose parent is this class's loader and which falls
        // back to findPluginClass, so documents can name classes from any plugin. Because of
        // parent delegation, classes on the application class path are still found first.
        DocumentSerializer.setCompleteClassLoader(new ClassLoader(PluginManager.class.getClassLoader()) {
            protected Class findClass(String className) throws ClassNotFoundException {
                return findPluginClass(className);
            }
        });


        List<File> pluginFiles = PluginFolders.listPluginFiles();

        Map<String, PluginFolders.PluginDescriptor> pluginsByClassName = new LinkedHashMap<String, PluginFolders.PluginDescriptor>();

        // In the test mode reported by onlyInitializeBundledPlugins, only plugin files whose class
        // is listed in the class list file are kept. If that file can't be read, the set is empty
        // and every plugin file is skipped.
        Set<String> filterList = null;
        if(GeneiousTestImplementation.onlyInitializeBundledPlugins()) {
            filterList = readPluginClassList();
        }

        for (File pluginFile : pluginFiles) {
            PluginFolders.PluginDescriptor descriptor;
            try {
                descriptor = PluginFolders.readDescriptor(pluginFile);
            } catch (PluginFolders.FailedToLoadPluginException e) {
                PluginFolders.reportFailure(e, true);
                continue;
            }

            if (filterList != null && !filterList.contains(descriptor.className)) {
                Logs.warning("Test Code: Ignoring plugin " + descriptor.className);
                continue;
            }

            // An already installed class wins over any plugin file. Outside distributions and
            // tests, a plugin file for a class already on the class path is also ignored, so the
            // class-path copy is used.
            InstalledPlugin existingPluginWithThisName = getInstalledPlugin(descriptor.className);
            if (existingPluginWithThisName != null) {
                continue;
            }
            else if (isClassOnClasspath(descriptor.className) && (!Program.isRunningFromADistribution() && !TestGeneious.isRunningTest())) {
                Logs.temp("Ignoring plugin " + descriptor.className +
                        " that is in the main classpath and installed as a plugin. Plugin found at " +
                        FileUtilities.getCanonicalOrAbsolutePath(descriptor.file));
                continue;
            }
            // Among several files for the same class name, the one kept so far is replaced only
            // when the new file's version compares higher; an equal version keeps the one found
            // first.
            PluginFolders.PluginDescriptor existing = pluginsByClassName.get(descriptor.className);
            if (TestGeneious.isRunningTest()) {
                Logs.temp("Found plugin " + descriptor.className + " , " + descriptor.file + " , " + descriptor.version);
            }
            if (existing != null) {
                Logs.warning("Plugin " + descriptor.className +
                        " found at " + existing.file + " version =" + existing.version +
                        " and at " + descriptor.file + " version=" + descriptor.version);

                if (VersionNumberUtilities.compare(existing.version, descriptor.version) >= 0) {
                    continue;
                }
            }
            pluginsByClassName.put(descriptor.className, descriptor);
        }
        // Descriptors are activated in the order their class names were first found, because
        // replacing a value in the LinkedHashMap keeps the key's original position.
        for (PluginFolders.PluginDescriptor descriptor : pluginsByClassName.values()) {
            activatePlugin(descriptor);
        }

        // Only one further source is used: the required list, a class-path scan under tests, or
        // the class list file. Plugins named in the startup parameters are added in every case.
        if (requiredPluginClasses != null) {
            addPluginClasses(requiredPluginClasses);
        } else if (TestGeneious.isRunningTest()) {
            startDiscoveredPlugins(false);
        } else if (!classpathListLoaded) {
            loadPluginsFromIntelliJList();
        }

        loadPluginsFromStartupParams();
    }

    /**
     * Returns true if a class is available in the class path
     */
    private static boolean isClassOnClasspath(String className) {
        try {
            // Class.forName also initialises the class when it is found.
            return Class.forName(className) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Adds specified plugins to Geneious
     *
     * @param pluginClassNames The class names of the plugins to add
     */
    public static void addPluginClasses(String... pluginClassNames) {
        // Each class is created through its no-argument constructor. The first failure stops the
        // loop with a RuntimeException, and the classes added before it stay added.
        for (String className : pluginClassNames) {
            try {
                addPlugin((GeneiousPlugin) Class.forName(className).newInstance());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Loads the plugin described by the descriptor and records where it was found.
     * Only call it with plugins whose class name has not been seen before.
     *
     * @param handle descriptor of the plugin
     */
    private static void activatePlugin(PluginFolders.PluginDescriptor handle) {
        ClassLoader pluginClassLoader = handle.getClassLoader();
        String className = handle.className;
        // The assert checks the precondition that this class name was not installed yet. Recording
        // the file afterwards ties the wrapper to the plugin file it was loaded from.
        boolean loadedNewClasses = loadPluginIfAbsent(pluginClassLoader, className);
        assert loadedNewClasses : className;

        InstalledPlugin walkThrough = getInstalledPlugin(className);
        walkThrough.setPluginFile(handle.file);
    }

    /**
     * Package-private override for the path of the class list file read by
     * loadPluginsFromIntelliJList. When it is null, the relative path
     * ../plugins/plugin-classes.txt is used, resolved against the working directory.
     */
    static String pluginListFileOverride = null;

    private static void loadPluginsFromIntelliJList() {
        // The list is never read when running from a distribution.
        if(Program.isRunningFromADistribution()) {
            return;
        }

        try {
            File pluginClassList = new File(pluginListFileOverride==null ? "../plugins/plugin-classes.txt" : pluginListFileOverride);
            BufferedReader reader = new BufferedReader(new FileReader(pluginClassList));

            String className;
            while((className = reader.readLine()) != null) {
                boolean optional = false;
                // Lines starting with "#" are optional plugins whose load failures are ignored;
                // lines starting with "##" are skipped.
                if(className.startsWith("#")) {
                    className = className.substring(1); // remove the comment mark before getting the class
                    optional = true;
                    if(className.startsWith("#")){
                        continue;
                    }
                }

                try {
                    final Class<?> pluginClass = Class.forName(className);
                    addPlugin((GeneiousPlugin) pluginClass.newInstance());
                } catch (Exception e) {
                    // A load failure is logged only for a non-optional line and only when the
                    // cause isn't ClassNotFoundException, so classes missing from the class path
                    // are skipped silently. A missing list file is logged only at info level.
                    if (!optional && !(e instanceof ClassNotFoundException)) {
                        Logs.warning(StringUtilities.formatStackTrace(e));
                    }
                } 
            }
        } catch (IOException e) {
            logger.info("Couldn't load plugins for IntelliJ: " + e.toString());
        }
    }

    /**
     * Adds plugins specified in startup params if necessary
     */
    private static void loadPluginsFromStartupParams() {
        // Every named class must instantiate, or startup ends with a RuntimeException. addPlugin
        // ignores classes that are already installed.
        String[] classNames = ISeekMain.getPluginNamesFromStartupParams();
        if(classNames == null) return;
        for (String name : classNames) {
            GeneiousPlugin p;
            try {
                p = (GeneiousPlugin) Class.forName(name).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            addPlugin(p);
        }
    }

    /**
     * Reads the class list from the fixed relative path, without consulting
     * pluginListFileOverride. Lines starting with one or two # are excluded, and a read error
     * returns the lines gathered up to that point.
     */
    private static Set<String> readPluginClassList() {
        Set<String> set = new HashSet<String>();

        try {
            BufferedReader reader = new BufferedReader(new FileReader("../plugins/plugin-classes.txt"));
            String className;

            while ((className = reader.readLine()) != null) {
                if (!className.startsWith("#")) {
                    // commented-out lines are skipped
                    set.add(className);
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return set;
    }

    /**
     * Adds all plugins found by scanning the class path for classes named *Plugin
     *
     * @param isTest       true to add only the plugins listed in plugin-classes.txt
     */
    public static void startDiscoveredPlugins(boolean isTest) {
        // Classes whose simple name ends in "Test", and classes under com.nordedex.test., are
        // never loaded. Loading or instantiation failures for the rest abort the scan.
        List<String> plugins = scanForPluginClasses();
        // Records the names actually passed to addPlugin, for the log line at the end.
        List<String> debugList = new ArrayList<String>();

        Set<String> filterList = readPluginClassList();

        for (String cn : plugins) {
            try {
                // For "com.x.FooTest$1", getSimpleClassName gives "FooTest", so inner classes of
                // test classes are skipped as well.
                if (getSimpleClassName(cn).endsWith("Test") || cn.startsWith("com.nordedex.test.")) {
                    assert !Program.isRunningFromADistribution() || TestGeneious.isRunningTest();
                    continue; // Don't even bother trying to load classes here that end in Test.
                }

                if (isTest && !filterList.contains(cn)) {
                    continue;
                }
                debugList.add(cn);
                addPlugin((GeneiousPlugin) Class.forName(cn).newInstance());
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        Logs.temp("Started these plugins: " + StringUtilities.join(", ", debugList));
    }

    public static Object getOwnerClass() {
        return com.nordedex.iseek.plugin.PluginManager.class;
    }

    /**
     * Disables every enabled, loaded plugin and reloads its instance from its class loader,
     * without enabling anything. reloadPlugins follows this with a start pass, which enables the
     * plugins again because they are still enabled but no longer loaded.
     */
    public static synchronized void reloadEnabledPlugins() {
        for (InstalledPlugin wrapper : snapshotPlugins()) {
            if (wrapper.isEnabled() && wrapper.isLoaded()) {
                disablePlugin(wrapper, true);
            }
        }
    }
    /**
     * Unloads the enabled plugins and starts them again, off the dispatch thread, e.g. after the
     * data location has changed.
     */
    public static void reloadPlugins() {
        reloadEnabledPlugins();
        startNewlyAvailablePlugins();
    }

    /**
     * Shuts down every loaded plugin and its services, e.g. on exit before the data directory is
     * backed up.
     */
    public static synchronized void shutdownPlugins() {
        // Disables each loaded plugin without reloading it, so its services are shut down through
        // disablePlugin. The wrappers stay in the map with the loaded flag cleared.
        for (InstalledPlugin wrapper : snapshotPlugins()) {
            if (wrapper.isLoaded()) {
                disablePlugin(wrapper, false);
            }
        }
    }

    /**
     * Installed when the class is initialised, by the static block below, so crash reports can
     * name the plugins whose packages appear in a stack trace and can find an address to send the
     * report to.
     */
    private static ErrorUtilities.StackAnalyser pluginStackAnalyser = new ErrorUtilities.StackAnalyser() {
        public String analyseStack(StackTraceElement[] elements) {

            // For frames from two plugins, for example "Foo 1.0" and "Bar 2.1", the result is "Foo
            // 1.0 or Bar 2.1", ordered by the first frame that matches each. Null means no plugin
            // frame was found.
            LinkedHashSet<String> nameAndVersions = findMatchingValues(elements, pluginNameAndVersionByPackage);

            if(nameAndVersions.size() == 0) {
                return null;
            }

            StringBuilder builder = new StringBuilder();

            for (String nv : nameAndVersions) {
                if(builder.length() > 0) {
                    builder.append(" or ");
                }
                builder.append(nv);
            }

            return builder.toString();
        }

        // Matches each frame's class name against every key as a string prefix, so classes in a
        // plugin's sub-packages match too. Duplicates collapse while first-seen order is kept.
        private LinkedHashSet<String> findMatchingValues(StackTraceElement[] elements, Map<String, String> m) {
            LinkedHashSet<String> matchingPlugins = new LinkedHashSet<String>();

            for (StackTraceElement element : elements) {
                String className = element.getClassName();
                for (Map.Entry<String, String> entry : m.entrySet()) {
                    if(className.startsWith(entry.getKey())) {
                        matchingPlugins.add(entry.getValue());
                    }
                }
            }
            return matchingPlugins;
        }

        // Maps the trace to plugin class names and returns the first non-null crash address that
        // their plugins provide, or null. Class names that are no longer in the map are skipped.
        public String getEmailAddressToSubmitReportTo(StackTraceElement[] trace) {
            Set<String> classes = findMatchingValues(trace, pluginClassByPackage);

            if(classes.size() == 0) {
                return null;
            }
            for (String className : classes) {
                InstalledPlugin wrapper = pluginWrappersByClass.get(className);
                if(wrapper == null) {
                    continue;
                }
                String email = wrapper.getPlugin().getEmailAddressForCrashes();
                if(email != null) {
                    return email;
                }
            }
            return null;
        }
    };

    static {
        ErrorUtilities.setStackAnalyser(pluginStackAnalyser);
    }

    /**
     * Finds concrete GeneiousPlugin classes by scanning class-path directories for files ending in
     * Plugin.class, and jars whose file names start with com.nordedex and contain Plugin. Each
     * candidate is loaded with Class.forName to test it, and a candidate that can't be loaded
     * aborts the scan with a RuntimeException.
     */
    private static List<String> scanForPluginClasses() {
            long start = Logs.start();

        // The class path is split on the platform path separator, quoted so the separator is
        // matched literally.
        List<String> pathDirs = Arrays.asList(System.getProperty("java.class.path").split(Pattern.quote(File.pathSeparator)));

        if(TestGeneious.isRunningTest()) {
            pathDirs = new ArrayList<String>(pathDirs);
            String pathFromType = System.getProperty("test.classpath.dir");
            if(pathFromType != null) {
                pathDirs.add(pathFromType);
                Logs.temp("Adding test.classpath.dir to all plugins path. Path=" + pathFromType);
            }

            // also search the local file URLs of this class's class loader
            ClassLoader classLoader = com.nordedex.iseek.plugin.PluginManager.class.getClassLoader(); 
            if (classLoader instanceof URLClassLoader) {
                URL[] urls = ((URLClassLoader) classLoader).getURLs();
                for (URL cp : urls) {
                    // Only file URLs are added, with the leading "file:/" cut off to leave a path
                    // string.
                    if (cp.toString().startsWith("file:/")) {
                        pathDirs.add(cp.toString().substring(6));
                    }
                }
            }
        }

        List<String> plugins = new ArrayList<String>();
        List<String> searchPath = new ArrayList<String>();
        for (String pl : pathDirs) {
            File file = new File(pl);
            List<String> entries = new ArrayList<String>();
            if(file.isDirectory()) {
                List<File> pluginFiles = Utils.listAllFiles(file, false, new FilenameFilter() {
                    public boolean accept(File file, String s) {
                        return s.endsWith("Plugin.class");
                    }
                });
                if(pluginFiles.size() > 0) searchPath.add(pl);
                for (File pluginFile : pluginFiles) {
                    // Directory entries keep their path relative to the class-path root. For
                    // example, root /out and file /out/com/x/FooPlugin.class give
                    // /com/x/FooPlugin.class, which the loop below turns into com.x.FooPlugin.
                    entries.add(pluginFile.getAbsolutePath().substring(file.getAbsolutePath().length()));
                }
            } else if(file.getPath().endsWith(".jar") && file.getName().startsWith("com.nordedex") & file.getName().contains("Plugin")) {
                searchPath.add(pl);
                try {
                    for(String entry : (List<String>) (List) Utils.listJarContents(file)) {
                        if(entry.startsWith("com.nordedex") && entry.endsWith("Plugin.class")) {
                            entries.add(entry);
                        }
                    }
                } catch (final IOException e) {
                    Logs.temp("IOException reading " + file.getAbsolutePath() + ": " + e.getMessage());
                }
            }
            for (String name : entries) {
                if(name.endsWith(".class")) name = name.substring(0, name.length() - ".class".length());
                // Both separator styles become dots, and the leading dot left over from a
                // directory entry is then dropped.
                name = name.replace('/', '.').replace('\\', '.');
                if(name.startsWith(".")) name = name.substring(1);
                try {
                    Class pluginClass = Class.forName(name);
                    // Abstract classes are skipped because they can't be instantiated. Interfaces
                    // also carry the abstract modifier, so they are skipped too.
                    if((pluginClass.getModifiers() & Modifier.ABSTRACT) != 0) continue;
                    if(GeneiousPlugin.class.isAssignableFrom(pluginClass)) {
                        plugins.add(name);
                    }
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        Logs.duration(start, 0L, "scanning for plugins");
        Logs.temp("Loading all plugins from path: " + StringUtilities.join(", ", searchPath));
        Logs.temp("Loading all plugins found these plugins: " + StringUtilities.join(", ", plugins));
        return plugins;
    }

    /**
     * returns plugin class name without package and any enclosing class name information.
     *
     * @param className e.g. "com.foo.Widget" or "com.foo.Widget$1"
     * @return className without elements before '.' or '$'.
     */
    private static String getSimpleClassName(String className) {
        int indexOfDollarSign = className.indexOf("$");
        int endIndex = indexOfDollarSign == -1 ? className.length() : indexOfDollarSign;
        // The name starts after the last dot anywhere in the string and ends at the first $. For
        // "com.foo.Widget$1" this is substring(8, 14), which is "Widget".
        String noPackageName = className.substring(className.lastIndexOf(".")+1, endIndex); // remove package name
        return noPackageName;
    }

    /**
     * Assemblers of all enabled plugins, appended by enablePlugin and removed by disablePlugin;
     * getAssemblers2 returns a copy of this list.
     */
    private static List<Assembler> assemblers = new ArrayList<Assembler>();

    public static List<Assembler> getAssemblers2() {
        return new ArrayList<Assembler>(assemblers);
    }

    /**
     * Finds the loaded plugin that registered an operation with the same unique ID. Comparing IDs
     * means a different instance of the same operation still matches. Returns null for operations
     * not registered through a loaded plugin.
     */
    public static synchronized GeneiousPlugin getPluginForOperation(DocumentOperation operation) {
        for(Map.Entry<GeneiousPlugin, LoadedComponents> entry : loadedComponentsByPlugin.entrySet()) {
            for(DocumentOperation installedOperation : entry.getValue().documentOperations) {
                if(operation.getUniqueId().equals(installedOperation.getUniqueId())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Same lookup for assemblers: matched by unique ID, across loaded plugins only.
     */
    public static synchronized GeneiousPlugin getPluginForAssembler(Assembler assembler) {
        for(Map.Entry<GeneiousPlugin, LoadedComponents> entry : loadedComponentsByPlugin.entrySet()) {
            for(Assembler aAssembler : entry.getValue().assemblerList) {
                if(assembler.getUniqueId().equals(aAssembler.getUniqueId())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }


}
