package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.iseek.application.ApplicationInitializer;
import com.nordedex.iseek.application.LicenseImplementationSetter;
import com.nordedex.iseek.application.ServiceInitialiser;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.PluginManager;

import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

/**
 *         class for plugins who need to test their plugins
 */
public class GeneiousTestImplementation {

    private static boolean initialized = false;
    private static boolean initializedPlugins = false;

    private static boolean initializedAllPlugins = false;
    private static boolean initializedAllBundledPlugins = false;

    /**
     * One-off setup: license, shared code, then the plugin manager. Once the flag is set, later
     * calls do nothing.
     */
    public static void initialize() {
        if (!initialized) {
            runInNonSwingThread(new Runnable() {
                public void run() {
                    // The probe in hasSetLicenseImplementation treats any exception from
                    // License.isProVersion as meaning no license implementation is set yet.
                    boolean needToSetLicense = !hasSetLicenseImplementation();
                    if(needToSetLicense){
                        //first check if we have a test license class that will set the license for us
                        try{
                            // The test license class is found by reflection, so this compiles and
                            // runs when that class is absent. Any failure to find or invoke it
                            // leaves needToSetLicense true, and the real license is installed
                            // below.
                            Class testLicenseClass = Class.forName("com.nordedex.iseek.license.TestLicense");
                            Method fakeLicenseMethod = testLicenseClass.getMethod("fakeLicenseIfNotAlreadyAvailable");
                            fakeLicenseMethod.invoke(null);
                            needToSetLicense = false;
                        }
                        catch(Exception ex) {
                            //this is fine, because we don't have a test
                            //licenses class so we will just use the real licenses
                        }
                    }

                    if(needToSetLicense) {
                        //no license implementation has been set yet, so set the real one now.
                        LicenseImplementationSetter.setImplementation(GeneiousLicenseImplementation.createLicenseImplementation());
                    }
                    // Reached only after a license implementation is in place by one of the routes
                    // above.
                    ApplicationInitializer.initialiseSharedTestingAndGeneiousCode();
                    PluginManager.initialisePlugins();
                }
            });
        }
        initialized = true;
    }

    /**
     * Any exception counts as "not set", not only the one raised for a missing implementation.
     */
    private static boolean hasSetLicenseImplementation(){
        try{
            License.isProVersion();
            return true;
        }
        catch(Exception ex){
            return false;
        }
    }

    /**
     * Calls a public static no-argument method on tests.ApplicationInitializerForTesting. A
     * missing class is ignored, but a missing method, an access failure or an exception thrown by
     * the method comes out as a RuntimeException.
     */
    private static void invokeApplicationInitializerForTestingMethod(String nameOfMethod){
        Method method = null;
        try {
            method = Class.forName("tests.ApplicationInitializerForTesting").getMethod(nameOfMethod);
            method.setAccessible(true);
            method.invoke(null);
        }
        catch (ClassNotFoundException e) {
            //nothing to do here - means there is no ApplicationInitializerForTesting class in the classpath
        }
        catch(NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * With no names this loads every plugin, not none.
     */
    public synchronized static void initializePlugins(String... pluginClassNames) {
        if (pluginClassNames.length == 0) {
            initializeAllPlugins();
        } else {
            initializePlugins(pluginClassNames, new GeneiousPlugin[0], false, false);
        }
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

    private static boolean onlyInitializeBundledPlugins = false;

    public static boolean onlyInitializeBundledPlugins() {
        return onlyInitializeBundledPlugins;
    }

    /**
     * The core steps run once per JVM: shut down the database, load with nothing active and
     * initialise services. Later calls only load more plugins, activate plugins or add instances.
     */
    private static void initializePlugins(final String[] pluginNamesToInitialize, final GeneiousPlugin[] geneiousPluginsToInitialize, final boolean initializeAllPlugins, final boolean initializeAllBundledPlugins) {
        runInNonSwingThread(new Runnable() {
            public void run() {
                initialize(); //makes sure the previous initialisation has happened.
                // Reset on every call, so it reflects only the latest request. It is true only for
                // a bundled-only request.
                onlyInitializeBundledPlugins = initializeAllBundledPlugins && !initializeAllPlugins;
                // A repeated all-plugins or all-bundled request returns here, skipping activation
                // and finishInitialisation.
                if(initializeAllPlugins && initializedAllPlugins){
                    return;
                }

                if(initializeAllBundledPlugins && initializedAllBundledPlugins){
                    return;
                }

                if (!initializedPlugins) {
                    invokeApplicationInitializerForTestingMethod("shutdownDatabase");

                    // The first load activates no plugins, so each caller chooses what to activate
                    // below.
                    String[] pluginNames = new String[0]; //don't activate any plugins by default
                    PluginManager.loadPlugins(pluginNames);

                    //services are initialised with the initialising flag switched off, then it is switched back on
                    ServiceNode.initialiser.setInitialising(false);
                    ServiceInitialiser.initialiseServices();
                    ServiceNode.initialiser.setInitialising(true);

                    initializedPlugins = true;
                }

                if(initializeAllPlugins) {

                    PluginManager.loadPlugins(false);

                    initializedAllPlugins = true;
                    // Loading everything covers the bundled set too, so a later bundled-only
                    // request returns early.
                    initializedAllBundledPlugins = true;

                } else if(initializeAllBundledPlugins) {
                    PluginManager.loadPlugins(true);

                    initializedAllBundledPlugins = true;
                }


                // Runs on every call that doesn't return early, so named plugins and instances can
                // be added over several calls.
                PluginManager.activatePlugins(pluginNamesToInitialize);
                for(GeneiousPlugin plugin : geneiousPluginsToInitialize) {
                    PluginManager.addPlugin(plugin);                    
                }
                PluginManager.finishInitialisation();

                // Runs last, after finishInitialisation. It does nothing when the testing class is
                // absent.
                invokeApplicationInitializerForTestingMethod("assignLocalDatabaseService");

            }
        });
    }

    /**
     * Executes the runnable in a thread that is not the swing AWT thread.
     * If called on the AWT thread, it will be executed off it on a different thread.
     * If not called on the AWT Swing thread (i.e. called from testing thread)
     * it will be executed then and there (on the current thread). If the runnable takes a
     * long time to complete it will block the testing thread.
     * @param runnable - the runnable to execute.
     */
    public static void runInNonSwingThread(final Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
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
