package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.geneious.common.GeneiousUtils;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The plugin folders (the user's and the one for all users beside the program), the plugins in
 * them and their loading.
 */
public class PluginFolders {

    public static final File pluginsDir = new File("plugins");

    /**
     *  Lists the names of all plugins in the user data and application plugins directories.
     * @return all plugins in the plugins directories.
     */
    public static List listAllPlugins() {
        // User data plugins come first. A name present in both directories appears twice, because
        // duplicates are merged only within one directory.
        List allPlugins = listPluginsIn(Utils.getUserDataFile("plugins"));
        allPlugins.addAll(listPluginsIn(pluginsDir));
        return allPlugins;
    }

    /**
     * Returns plugin names found in base. First come subdirectories holding at least one jar, then
     * top-level jars without their ".jar" suffix, skipping names a directory already gave. A base
     * that cannot be listed gives an empty list.
     */
    public static List listPluginsIn(File base) {
        List list = new ArrayList();
        File[] dirs = base.listFiles(new FileFilter() {
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    String name = f.getName();
                    if (name.endsWith("CVS")) return false;
                    if (name.endsWith(".classes")) return false;

                    // accept only directories that contain jar files
                    File[] s = f.listFiles(new FileFilter() {
                        public boolean accept(File f) {
                            return f.getName().endsWith(".jar");
                        }
                    });
                    // A directory with no jar directly inside it is not treated as a plugin.
                    if (s.length == 0) return false;

                    return true;
                }
                return false;
            }
        });

        if (dirs != null) {
            for (File dir : dirs) {
                list.add(dir.getName());
            }
        }

        File[] files = base.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return !f.isDirectory() && f.getAbsolutePath().endsWith(".jar");
            }
        });
        if (files != null) {
            for (File dir : files) {
                String s = dir.getName();
                // Strips the four characters of ".jar", e.g. "Foo.jar" becomes "Foo", the bare
                // name loadPlugin takes.
                s = s.substring(0,s.length()-4);
                if (!list.contains(s)) {
                    list.add(s);
                }
            }
        }

        return list;
    }

    /**
     * Guards loadedUrls and classLoader, which every load that reaches the end of the try block
     * updates.
     */
    private final static Object lock = new Object();
    static private List loadedUrls = new ArrayList();
    static private ClassLoader classLoader =  null;

    /**
     * Returns null when location does not exist or the class cannot be loaded, created or cast;
     * such failures are reported, not thrown.
     */
    private static GeneiousPlugin loadPluginFromFile(final String pluginClassFile, File location) {
        Exception error = null;
        GeneiousPlugin plugin = null;
        if (!location.exists()) {
            return null;
        }

        try {
            URL[] urls;
            // if the plugin was a directory, add its "classes" sub directory
            // and the bundled jars

            if (!location.isDirectory()) {
                Logs.logFineSilently("loading jar file");
                urls = new URL[] {
                    location.toURL(),
                };
            } else {
                // When a "classes" subdirectory exists, the jar named after the plugin class is
                // left off the path in favour of it.
                File libDir = new File(location, "classes");
                final boolean hasClasses = libDir.exists();

                File[] libs = location.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        String name = pathname.getName();
                        if (!name.endsWith(".jar")) return false;
                        name = name.substring(0,name.length()-4);
                        if (name.equals(pluginClassFile)
                                && hasClasses) {
                            // don't include jar for main class if have class dir
                            return false;
                        }
                        return true;
                    }
                });
                if (libs == null) libs = new File[]{};
                // One slot for the plugin directory, one per jar, plus one for the classes
                // directory when present; e.g. classes and two jars give 4.
                int paramSize = 1 + libs.length;
                if (hasClasses) ++paramSize;
                urls = new URL[paramSize];
                int idx = 0;

                // The classes directory goes first so its classes are found before those in the
                // directory itself or the jars.
                if (hasClasses) {
                    // add the plugin class directory to the URL list
                    urls[idx++] = libDir.toURL();
                }

                // then add the plugin directory itself
                 urls[idx++] = location.toURL();
                Logs.logFineSilently("adding " + location + " to class path");


                for (File lib : libs) {
                    urls[idx++] = lib.toURL();
                }
            }

            // No parent loader is passed, so the system class loader is the parent of this
            // plugin's loader.
            URLClassLoader  urlLoader = new URLClassLoader(urls);



            Class c = urlLoader.loadClass(pluginClassFile);

            Object o = c.newInstance();
            if (!(o instanceof GeneiousPlugin)) {
                error = new Exception("Class should be " + GeneiousPlugin.class.getName());
            } else {
                plugin = (GeneiousPlugin)o;
            }
            // All URLs loaded so far go into one combined loader for DocumentSerializer, so
            // documents can use classes from any loaded plugin. A fresh loader replaces the
            // previous one each time.
            synchronized(lock) {
                Utils.addAllTo(loadedUrls, urls);
                classLoader = new URLClassLoader((URL[])loadedUrls.toArray(new URL[]{}));
                DocumentSerializer.setCompleteClassLoader(classLoader);
            }

        } catch (IllegalAccessException e) {
            error = e;
        } catch (ClassNotFoundException e) {
            error = e;
        } catch (MalformedURLException e) {
            error = e;
        } catch (InstantiationException e) {
            error = e;
        }
        if (error != null) {
            GeneiousUtils.reportError("Failed to load plugin " + pluginClassFile, error);
        }
        return plugin;
    }

    /**
     * Load the plugin with the given name (Plugin class name)
     *
     * @param pluginClassFile name of class to load
     */
    public static GeneiousPlugin loadPlugin(String pluginClassFile) {
        Logs.logFineSilently("loading plugin " + pluginClassFile);
        // Tried in order: user data jar, user data directory, application jar, application
        // directory. The first location yielding a plugin wins, so user data copies take
        // precedence.
        List files = new ArrayList();
        files.add(Utils.getUserDataFile("plugins/" +  pluginClassFile + ".jar"));
        files.add(Utils.getUserDataFile("plugins/" +  pluginClassFile));
        files.add(new File(pluginsDir, pluginClassFile + ".jar"));
        files.add(new File(pluginsDir, pluginClassFile));
        for (Object file : files) {
            File location = (File) file;
            GeneiousPlugin plugin;
            plugin = loadPluginFromFile(pluginClassFile, location);
            if (plugin != null) return plugin;
        }
        return null;
    }

    /**
     * A plugin could not be read or loaded from its file.
     */
    public static class FailedToLoadPluginException extends Exception {
        public final File file;

        public FailedToLoadPluginException(File file, String message, Throwable cause) {
            super("Failed to load plugin from " + file + ": " + message, cause);
            this.file = file;
        }
    }

    /**
     * A plugin found in a plugin folder: a jar, or a directory holding jars, named after the
     * plugin class. The class loader is made on first use.
     */
    public static class PluginDescriptor {
        public final File file;
        public final String className;
        public final String version;
        private ClassLoader classLoader = null;

        PluginDescriptor(File file, String className, String version) {
            this.file = file;
            this.className = className;
            this.version = version;
        }

        public synchronized ClassLoader getClassLoader() {
            if (classLoader == null) {
                classLoader = new PluginClassLoader(getUrls(file, className), PluginFolders.class.getClassLoader());
            }
            return classLoader;
        }
    }

    /**
     * The class loader of a plugin from a plugin folder; it tells which classes it has loaded.
     */
    public static class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        public Class<?> getLoadedClass(String name) {
            return findLoadedClass(name);
        }
    }

    /**
     * The plugins folder in the user's data directory.
     */
    public static File getUserPluginsFolder() {
        return Utils.getUserDataFile("plugins");
    }

    /**
     * The plugins folder beside the program, shared by all users.
     */
    public static File getAllUsersPluginsFolder() {
        return pluginsDir.getAbsoluteFile();
    }

    /**
     * The plugin jars and directories in the user's folder, then in the all users folder.
     */
    public static List<File> listPluginFiles() {
        List<File> files = new ArrayList<File>();
        for (File folder : new File[] {getUserPluginsFolder(), getAllUsersPluginsFolder()}) {
            for (Object name : listPluginsIn(folder)) {
                File dir = new File(folder, (String) name);
                files.add(dir.isDirectory() ? dir : new File(folder, name + ".jar"));
            }
        }
        return files;
    }

    /**
     * Reads the class name (the file name without ".jar") and the version (the
     * Implementation-Version of the plugin jar's manifest, "0" when it has none).
     */
    public static PluginDescriptor readDescriptor(File file) throws FailedToLoadPluginException {
        if (!file.exists()) {
            throw new FailedToLoadPluginException(file, "file not found", null);
        }
        String name = file.getName();
        String className = name.endsWith(".jar") ? name.substring(0, name.length() - 4) : name;
        File jar = file.isDirectory() ? new File(file, className + ".jar") : file;
        String version = "0";
        if (jar.isFile()) {
            try {
                JarFile jarFile = new JarFile(jar);
                try {
                    Manifest manifest = jarFile.getManifest();
                    if (manifest != null && manifest.getMainAttributes().getValue("Implementation-Version") != null) {
                        version = manifest.getMainAttributes().getValue("Implementation-Version");
                    }
                } finally {
                    jarFile.close();
                }
            } catch (IOException e) {
                throw new FailedToLoadPluginException(file, e.getMessage(), e);
            }
        }
        return new PluginDescriptor(file, className, version);
    }

    /**
     * Creates the plugin from its class loader.
     *
     * @throws IllegalStateException if the class cannot be loaded or is not a GeneiousPlugin.
     */
    public static GeneiousPlugin loadPlugin(ClassLoader loader, String className) {
        try {
            Object o = Class.forName(className, true, loader).newInstance();
            if (!(o instanceof GeneiousPlugin)) {
                throw new IllegalStateException("Class " + className + " should be " + GeneiousPlugin.class.getName());
            }
            return (GeneiousPlugin) o;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Failed to load plugin " + className, e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("Failed to load plugin " + className, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Failed to load plugin " + className, e);
        }
    }

    /**
     * At startup a plugin that fails is only logged, so the start goes on; otherwise the user is
     * told.
     */
    public static void reportFailure(FailedToLoadPluginException e, boolean duringStartup) {
        if (duringStartup) {
            Logs.warning(e.getMessage());
        } else {
            GeneiousUtils.reportError(e.getMessage(), e);
        }
    }

    /**
     * A jar gives itself; a directory gives its "classes" subdirectory, itself and its jars, as in
     * loadPluginFromFile.
     */
    private static URL[] getUrls(File location, final String className) {
        List<URL> urls = new ArrayList<URL>();
        try {
            if (!location.isDirectory()) {
                urls.add(location.toURI().toURL());
            } else {
                final File classesDir = new File(location, "classes");
                if (classesDir.exists()) {
                    urls.add(classesDir.toURI().toURL());
                }
                urls.add(location.toURI().toURL());
                File[] libs = location.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        String name = pathname.getName();
                        return name.endsWith(".jar") && !(classesDir.exists() && name.equals(className + ".jar"));
                    }
                });
                if (libs != null) {
                    for (File lib : libs) {
                        urls.add(lib.toURI().toURL());
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        return urls.toArray(new URL[urls.size()]);
    }
}
