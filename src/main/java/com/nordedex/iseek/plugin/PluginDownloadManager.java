package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.publicapi.components.Dialogs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

/**
 * Reads the plugins offered by the plugin feed (PLUGIN_FEED in properties.txt) and downloads and
 * installs the ones the user picks. When the feed can't be reached, no plugins are offered.
 */
public class PluginDownloadManager {

    /**
     * Which offered plugins are announced: all of them, only the noteworthy ones, or none.
     */
    public enum AnnouncementType {
        CHECK_FOR_ANY, CHECK_FOR_EXCITING_ONLY, CHECK_FOR_NONE
    }

    private static DownloadablePlugins downloadablePlugins;
    private static Thread feedReader;

    /**
     * Starts reading the plugin feed in the background, so the offered plugins are ready when the
     * user browses them.
     */
    public static synchronized void initialise() {
        if (feedReader != null) {
            return;
        }
        feedReader = new Thread("Plugin feed reader") {
            public void run() {
                DownloadablePlugins plugins = DownloadablePlugins.download(getFeedUrl());
                synchronized (PluginDownloadManager.class) {
                    downloadablePlugins = plugins;
                }
            }
        };
        feedReader.setDaemon(true);
        feedReader.start();
    }

    /**
     * The plugins offered by the feed. Blocks until the feed has been read, so it must be called off
     * the event dispatch thread.
     */
    static DownloadablePlugins getDownloadablePlugins() {
        initialise();
        try {
            feedReader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (PluginDownloadManager.class) {
            return downloadablePlugins;
        }
    }

    private static URL getFeedUrl() {
        String address = UrlStrings.get().getUrlString("PLUGIN_FEED");
        try {
            return address == null ? null : new URL(address);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Downloads the plugins in the background and installs each one.
     *
     * @param installedListener notified once all are done, or null
     * @param parent            the component messages are shown over
     */
    public static void downloadPlugins(final List<DownloadablePlugins.PluginDescriptor> plugins, final SimpleListener installedListener, final JComponent parent) {
        final List<DownloadablePlugins.PluginDescriptor> toDownload = new ArrayList<DownloadablePlugins.PluginDescriptor>(plugins);
        new Thread("Plugin download") {
            public void run() {
                for (DownloadablePlugins.PluginDescriptor plugin : toDownload) {
                    File file = null;
                    try {
                        file = File.createTempFile("plugin", ".gplugin");
                        download(plugin.getVersion().getFileUrl(), file);
                        PluginFileOpener.open(file, parent);
                    } catch (IOException e) {
                        Dialogs.showMessageDialog("Could not download " + plugin + ": " + e.getMessage(), "Plugin Not Installed", parent, Dialogs.DialogIcon.WARNING);
                    } finally {
                        if (file != null) {
                            file.delete();
                        }
                    }
                }
                if (installedListener != null) {
                    installedListener.objectChanged();
                }
            }
        }.start();
    }

    private static void download(URL url, File file) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
