package com.nordedex.geneious.publicapi.plugin;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class helps to tests your plugins through mocking some of Geneious's functionality.
 * At the moment this is just choosing which plugins are active for a test run.
 *
 * <p/>
 * Note: The test Thread(s) that you plan to run on plugins must be configured to use the 'classpath and
 * jdk of module' of 'coreWithBundledPlugins' or 'coreWithBundledAndExternalPlugins' in the
 * test run time settings.
 *
 */
public class TestGeneious {
    /**
     * Starts as true, so code counts as running inside a test until setNotRunningTest is called.
     */
    private static AtomicBoolean isTesting = new AtomicBoolean(true);
    /**
     * Guards setNotRunningTest so it takes effect only once.
     */
    private static AtomicBoolean isTestingSet = new AtomicBoolean(false);
    private static AtomicBoolean isRunningApplication = new AtomicBoolean(false);
    private static AtomicBoolean isRunningApplicationSet = new AtomicBoolean(false);
    
    private TestGeneious() {}

    /**
     * Initializes the test implementation of Geneious.
     */
    public static synchronized void initialize() {
        callMethod("initialize");
    }

    /**
     * Initializes the plugins with the given names.
     *
     * @param pluginNames The names of the plugins to initialize, as returned by {@link PluginUtilities#getPluginClassName(GeneiousPlugin)}
     */
    public static synchronized void initializePlugins(String... pluginNames) {
        // The cast passes the array as one argument; without it the names would be spread into
        // separate varargs arguments.
        callMethod("initializePlugins", (Object) pluginNames);
    }

    /**
     * Causes all plugins to be initialized.
     */
    public static synchronized void initializeAllPlugins() {
        callMethod("initializeAllPlugins");
    }
    /**
     * Causes all bundled plugins on the classpath to be initialized.
     * <br/><br/>
     * Note that when initializing just bundled plugins (including possibly the one being tested if you are inside of a
     * module that bundles it AND you forget to say what plugins to run), will cause your plugin to simulate being run
     * as a bundled plugin.
     * <br/><br/>
     * We recommend using {@link #initializeAllPlugins()} or {@link #initializePlugins(java.lang.String[]) initializePlugins}
     * instead.
     */

    public static synchronized void initializeAllBundledPlugins() {
        callMethod("initializeAllBundledPlugins");
    }


    /**
     * Causes the supplied plugins to be initialized, after all previously supplied plugins.
     * @param plugins The plugins to initialize.
     */
    public static synchronized void initializePlugins(GeneiousPlugin... plugins) {
        callMethod("initializePlugins", (Object) plugins);
    }

    
    /**
     * Looks up the test implementation by name through this class's loader, so that class need
     * only be present at run time.
     */
    private static void callMethod(String methodName, Object... parameters) {
        try {
            ClassLoader loader = TestGeneious.class.getClassLoader();
            String className = "com.nordedex.geneious.publicapi.plugin.GeneiousTestImplementation";
            Class c = loader.loadClass(className);

            Class[] parameterClasses = new Class[parameters.length];
            for(int i=0; i < parameters.length; i++) {
                // Parameter types come from the arguments' runtime classes, and getMethod needs
                // exact matches. A null argument throws NullPointerException here, which is
                // wrapped in RuntimeException below.
                parameterClasses[i] = parameters[i].getClass();
            }

            Method method = c.getMethod(methodName, parameterClasses);
            // The target is a static method, so no instance is passed.
            method.invoke(null, parameters);
        } catch (ClassNotFoundException e) {
            // Print to stderr as well as throwing, so the message is shown even if the exception is swallowed.
            String message = "Geneious application files are not in the classpath. In your test run-time settings " +
                                    "(click on the test name in the IntelliJ tool bar and choose " +
                                    "'edit configurations...', make sure the test is configured to use the " +
                                    "'classpath and jdk of module' of 'coreWithBundledPlugins' or " +
                                    "'coreWithBundledAndExternalPlugins'.";
            System.err.println(message);
            throw new IllegalStateException(message, e);
        } catch (Exception e) {
            // Other reflection failures are rethrown unchecked, including exceptions from the
            // invoked method wrapped in InvocationTargetException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true if we are running inside a test, false otherwise.
     * @return true if running inside a test
     */
    public static boolean isRunningTest() {
        return isTesting.get();
    }

    /**
     * Called by Geneious to say that it is not running inside a test.
     *
     * Throws an IllegalStateException if called more than once.
     */
    public static void setNotRunningTest() {
        // getAndSet lets exactly one caller succeed even when called concurrently; any later
        // caller throws.
        boolean alreadySet = isTestingSet.getAndSet(true);
        if(alreadySet) {
            throw new IllegalStateException("setNotRunningTest() should be called only once");
        }
        isTesting.set(false);
    }

    /**
     * Returns <code>true</code> if the application has been initialized.
     * @return If <code>true</code>, indicates that the application has been initialized.
     */
    @Deprecated
    public static boolean isRunningApplication() {
        return isRunningApplication.get();
    }

    /**
     * calls that attempt to set the Application as having initialized more than once will throw an IllegalStateException.
     * setRunningApplication itself could be called on multiple threads at the same time but subsequent ones will throw exceptions
     */
    public static void setRunningApplication() {
        // Same single-call guard as setNotRunningTest.
        boolean alreadySet = isRunningApplicationSet.getAndSet(true);
        if(alreadySet) {
            throw new IllegalStateException("setRunningApplication() should be called only once");
        }
        isRunningApplication.set(true);
    }
}
