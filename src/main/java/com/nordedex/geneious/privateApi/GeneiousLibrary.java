package com.nordedex.geneious.privateApi;

import java.io.File;
import java.lang.reflect.Method;

public class GeneiousLibrary {

    private GeneiousLibrary() {
    }

    /**
     * Initializes the Geneious Library API with the user data directory set in preferences
     *
     * @see #initializeWithUserDataDirectory(java.io.File)
     */
    public static void initializeWithUserDataDirectoryFromPreferences() {
        invokeInitializerMethod("init");
    }

    /**
     * Initializes the Geneious Library API with the {@code dataLocation} and then initializes the library API
     *
     * @param dataLocation location of the Geneious user data directory
     * @see #setOrChangeUserDataDirectory(java.io.File)
     * @see #initializeWithUserDataDirectoryFromPreferences()
     */
    public static void initializeWithUserDataDirectory(File dataLocation) {
        // The directory is set before init runs, so init picks it up.
        setOrChangeUserDataDirectory(dataLocation);
        initializeWithUserDataDirectoryFromPreferences();
    }

    public static void initializeWithCommandLineArguments(String[] args) {
        // The cast passes the array as one argument instead of spreading it as varargs, so the
        // lookup uses String[].class.
        invokeInitializerMethod("init", (Object) args);
    }

    public static void setOrChangeUserDataDirectory(File userDataDirectory) {
        invokeInitializerMethod("setOrChangeUserDataDirectory", userDataDirectory);
    }

    public static File getUserDataDirectory() {
        return (File) invokeInitializerMethod("getUserDataDirectory");
    }

    /**
     * Initializes Geneious for unit tests.
     *
     * @param pluginNamesToInitialize Plugins to be initialized. To initialize core Geneious without any other plugins, use an empty array.
     *                                To initialize all plugins in classpath, use {@link #initializeForTestsWithAllPluginsInClasspath()}.
     */
    public static void initializeForTests(String... pluginNamesToInitialize) {
        // An empty array starts core Geneious only; any names start just those plugins.
        if (pluginNamesToInitialize.length == 0) {
            invokeInitializerMethod("initForTests");
        } else {
            // Same cast as in initializeWithCommandLineArguments: the whole array is the single
            // argument.
            invokeInitializerMethod("initializePlugins", (Object) pluginNamesToInitialize);
        }
    }

    /**
     * Initializes Geneious for unit tests with all plugins on classpath
     *
     * @see #initializeForTests(String...)
     */
    public static void initializeForTestsWithAllPluginsInClasspath() {
        invokeInitializerMethod("initializeAllPluginsInClasspath");
    }

    /**
     * Shutdown Geneious.
     */
    public static void shutdown() {
        invokeInitializerMethod("shutdown");
    }

    // Invokes a static method of the application's library initializer by reflection.
    private static Object invokeInitializerMethod(String methodName, Object... args) {
        try {
            Class<?> initializerClass = Class.forName("com.nordedex.iseek.library.GeneiousLibraryInitializer");
            Class[] argTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                // Parameter types come from each argument's runtime class, so the lookup only
                // finds a method declared with exactly those types, and a null argument throws
                // NullPointerException, which reaches the caller wrapped in RuntimeException.
                argTypes[i] = args[i].getClass();
            }
            Method declaredMethod = initializerClass.getDeclaredMethod(methodName, argTypes);
            // Lets non-public initializer methods be called.
            declaredMethod.setAccessible(true);
            return declaredMethod.invoke(null, args);
        } catch (ClassNotFoundException e) {
            String message = "Geneious application files are not in the classpath.";
            System.err.println(message);
            throw new IllegalStateException(message, e);
        } catch (Exception e) {
            throw new RuntimeException(e); // catches all exceptions that could be thrown from GeneiousLibraryInitializer
        }
    }
}
