/*
 * Installs plugins from a zip file in three steps. It collects the first path segment of every
 * entry, unzips the whole file into the user's plugins folder, then installs each collected name
 * that is now a directory or a jar. A descriptor that cannot be read goes to
 * PluginFolders.reportFailure as a failure outside startup.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

/**
 * Opens a plugin file (.gplugin, a zip of plugin folders or jars): its contents go into the
 * user's plugins folder and each plugin in it is installed and started.
 */
class PluginFileOpener {

    /**
     * @param parent the component messages are shown over, or null.
     */
    static void open(File file, JComponent parent) {
        File folder = PluginFolders.getUserPluginsFolder();
        try {
            Set<String> topLevelNames = new LinkedHashSet<String>();
            ZipFile zip = new ZipFile(file);
            try {
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                    String name = entries.nextElement().getName();
                    int slash = name.indexOf('/');
                    // An entry "Foo/lib/a.jar" gives "Foo", and a top-level "Bar.jar" gives
                    // itself. The set keeps first-seen order and holds each name once, however
                    // many entries share it.
                    topLevelNames.add(slash < 0 ? name : name.substring(0, slash));
                }
            } finally {
                zip.close();
            }
            // The folder is created only if absent, and a failing mkdirs stops the install before
            // anything is unzipped.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Could not create the plugins folder " + folder);
            }
            FileUtilities.unzip(file, folder, ProgressListener.EMPTY);
            List<String> installed = new ArrayList<String>();
            for (String name : topLevelNames) {
                File pluginFile = new File(folder, name);
                // Top-level names that are neither a directory nor a .jar, such as a loose text
                // file, are unzipped but not installed.
                if (pluginFile.isDirectory() || name.endsWith(".jar")) {
                    // A readDescriptor failure leaves the loop at once. Plugins installed before
                    // it stay installed, later ones are skipped, and no summary message is shown.
                    PluginManager.installPlugin(PluginFolders.readDescriptor(pluginFile));
                    installed.add(name);
                }
            }
            if (installed.isEmpty()) {
                Dialogs.showMessageDialog(file.getName() + " holds no plugin.", "Plugin Not Installed", parent, Dialogs.DialogIcon.WARNING);
            } else {
                Dialogs.showMessageDialog("Installed " + installed + " from " + file.getName() + ".", "Plugin Installed", parent, Dialogs.DialogIcon.INFORMATION);
            }
        } catch (IOException e) {
            Dialogs.showMessageDialog("Could not install the plugin from " + file.getName() + ": " + e.getMessage(), "Plugin Not Installed", parent, Dialogs.DialogIcon.WARNING);
        } catch (PluginFolders.FailedToLoadPluginException e) {
            PluginFolders.reportFailure(e, false);
        }
    }
}
