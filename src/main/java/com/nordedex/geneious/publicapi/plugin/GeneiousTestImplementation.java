/*
 * Prepares the application's license, shared code and plugins for a test or embedded run, using
 * static flags so that repeated calls skip work that has already been done. initialize() chooses a
 * license implementation and registers file importers and exporters. Every public
 * initializePlugins variant funnels into one private method that calls initialize(), sets up
 * services once, and then starts all discovered plugins, only bundled ones, or the named classes
 * and given instances. All of this work goes through runInNonSwingThread, and optional test hooks
 * are found by reflection and skipped when their class is absent.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.iseek.application.ApplicationInitializer;
import com.nordedex.iseek.application.LicenseImplementationSetter;
import com.nordedex.iseek.application.ServiceInitialiser;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.plugin.PluginManager;

import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

@SuppressWarnings({"UnusedDeclaration"})
public class GeneiousTestImplementation {
    private static boolean initialized = false;
    private static boolean initializedPlugins = false;
    private static boolean initializedAllPlugins = false;
    private static boolean initializedAllBundledPlugins = false;

    public static void initialize() {
        if (!initialized) {
            runInNonSwingThread(new Runnable() {
                public void run() {
                    // The probe calls License.isProVersion and treats any exception as meaning
                    // that no license implementation exists yet.
                    if (!hasSetLicenseImplementation()) {
                        // use the test license if it is available, otherwise fall back to the default implementation
                        try {
                            // Any failure here falls back to LicenseFacade, whether the class is
                            // absent, the method is missing or the invoked method throws.
                            Class<?> aClass = Class.forName("com.nordedex.iseek.license.TestLicense");
                            Method fakeLicense = aClass.getMethod("fakeLicenseIfNotAlreadyAvailable");
                            fakeLicense.invoke(null);
                        } catch (Exception e) {
                            LicenseImplementationSetter.setImplementation(LicenseFacade.getInstance());
                        }
                    }
                    ApplicationInitializer.initialiseSharedTestingAndGeneiousCode();
                    PluginManager.registerFileImportersAndExporters();
                }
            });
        }
        // This is set after the runnable has been handed to runInNonSwingThread, so later calls
        // skip the license and registration steps.
        initialized = true;
    }

    private static boolean hasSetLicenseImplementation() {
        try {
            License.isProVersion();
            return true;
        } catch (Exception e) {
            //no license implementation has been set yet
            return false;
        }
    }

    // Calls a static no-argument method on the testing class. If the class is absent, the call is
    // silently ignored. If the method is missing or it throws, the failure is rethrown wrapped in
    // a RuntimeException.
    private static void invokeApplicationInitializerForTestingMethod(String methodName) {
        Method method = null;
        try {
            Class<?> appInitTestingClass = Class.forName("tests.ApplicationInitializerForTesting");
            method = appInitTestingClass.getMethod(methodName);
            method.setAccessible(true);
            // The receiver is null, so the named method must be static.
            method.invoke(null);
        } catch (ClassNotFoundException e1) {
            //not running in a test environment, nothing to do
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized static void initializePlugins(String... allPluginClasses) {
        // Passing no arguments means all plugins, so initializePlugins() with nothing behaves like
        // initializeAllPlugins().
        if(allPluginClasses.length == 0) {
            initializeAllPlugins();
            return;
        }
        initializePlugins(allPluginClasses, new GeneiousPlugin[0], false, false);
    }

    public synchronized static void initializePlugins(GeneiousPlugin... plugins) {
        initializePlugins(new String[0], plugins, false, false);
    }

    public synchronized static void initializeAllPlugins() {
        initializePlugins(new String[0], new GeneiousPlugin[0], true, false);
    }

    public synchronized static void initializeAllBundledPlugins() {
        initializePlugins(new String[0], new GeneiousPlugin[0], false, true);
    }

    // This is recomputed on every plugin initialization. It is true only when the latest call
    // asked for bundled plugins and not for all plugins.
    private static boolean onlyInitializeBundledPlugins = false;
    public static boolean onlyInitializeBundledPlugins() {
        return onlyInitializeBundledPlugins;
    }

    private static void initializePlugins(final String[] pluginNamesToInitialize, final GeneiousPlugin[] geneiousPluginsToInitialize,
                                          final boolean initializeAllPlugins, final boolean initializeAllBundledPlugins) {

        runInNonSwingThread(new Runnable() {
            public void run() {
                initialize();
                // This assignment comes before the early returns below, so it changes even when no
                // plugins are started. For example, initializeAllBundledPlugins() sets it to true,
                // and a later initializeAllPlugins() sets it back to false.
                onlyInitializeBundledPlugins = initializeAllBundledPlugins && !initializeAllPlugins;

                // These early returns also skip startPlugins. Nothing is lost, because the
                // all-plugin and all-bundled calls pass empty arrays.
                if (initializeAllPlugins && initializedAllPlugins) {
                    return;
                }
                if (initializeAllBundledPlugins && initializedAllBundledPlugins) {
                    return;
                }

                // This one-time service setup runs the shutdownDatabase test hook and clears the
                // required plugins. It then unpauses service initialisation only while
                // initialiseServices runs, and pauses it again afterwards.
                if (!initializedPlugins) {
                    invokeApplicationInitializerForTestingMethod("shutdownDatabase");
                    PluginManager.setRequiredPlugins(new String[0]);
                    ServiceHandle.initialisation.setPaused(false);
                    ServiceInitialiser.initialiseServices();
                    ServiceHandle.initialisation.setPaused(true);
                    initializedPlugins = true;
                }

                if (initializeAllPlugins) {
                    PluginManager.startDiscoveredPlugins(false);
                    initializedAllPlugins = true;
                    // Starting every plugin also marks the bundled set as done, so a later
                    // initializeAllBundledPlugins() returns early.
                    initializedAllBundledPlugins = true;
                } else if (initializeAllBundledPlugins) {
                    PluginManager.startDiscoveredPlugins(true);
                    initializedAllBundledPlugins = true;
                }

                // This step is reached by every call that does not return early. With empty
                // arrays, only startPlugins and the database hook have any effect.
                PluginManager.addPluginClasses(pluginNamesToInitialize);
                for (GeneiousPlugin plugin : geneiousPluginsToInitialize) {
                    PluginManager.addPlugin(plugin);
                }

                PluginManager.startPlugins();
                invokeApplicationInitializerForTestingMethod("assignLocalDatabaseService");
            }
        });
    }

    public static void runInNonSwingThread(final Runnable runnable) {
        // On the Swing event thread, the work is passed to a DelayDialog titled "initializing". On
        // any other thread, it runs directly on the caller's thread.
        if(SwingUtilities.isEventDispatchThread()) {
            new DelayDialog((Frame)null, new Runnable(){
                public void run() {
                    runnable.run();
                }
            }, "initializing", true);
        } else {
            runnable.run();
        }
    }
}
