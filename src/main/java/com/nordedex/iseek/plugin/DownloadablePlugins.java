package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.logs.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The plugins offered by the plugin feed: an XML document whose root holds one &lt;plugin&gt; element
 * per plugin, each read by {@link DownloadablePluginInformation}.
 */
public class DownloadablePlugins {

    private final List<DownloadablePluginInformation> plugins;

    private DownloadablePlugins(List<DownloadablePluginInformation> plugins) {
        this.plugins = Collections.unmodifiableList(plugins);
    }

    /**
     * Reads the feed at feedUrl. When the feed is null or can't be read, no plugins are offered.
     * Plugins that this platform can't run, or whose entry is malformed, are left out.
     */
    static DownloadablePlugins download(URL feedUrl) {
        List<DownloadablePluginInformation> plugins = new ArrayList<DownloadablePluginInformation>();
        if (feedUrl == null) {
            return new DownloadablePlugins(plugins);
        }
        try {
            URLConnection connection = feedUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                for (Object element : new SAXBuilder().build(in).getRootElement().getChildren("plugin")) {
                    try {
                        DownloadablePluginInformation plugin = DownloadablePluginInformation.parse((Element) element);
                        if (plugin != null) {
                            plugins.add(plugin);
                        }
                    } catch (RuntimeException e) {
                        Logs.fine("Skipped a malformed plugin in the plugin feed: " + e);
                    }
                }
            }
        } catch (IOException | JDOMException e) {
            Logs.fine("Could not read the plugin feed " + feedUrl + ": " + e);
        }
        return new DownloadablePlugins(plugins);
    }

    List<DownloadablePluginInformation> getPlugins() {
        return plugins;
    }

    /**
     * One plugin version offered for download.
     */
    public static class PluginDescriptor {
        private final DownloadablePluginInformation.PluginVersion version;

        PluginDescriptor(DownloadablePluginInformation.PluginVersion version) {
            this.version = version;
        }

        public DownloadablePluginInformation.PluginVersion getVersion() {
            return version;
        }

        public String toString() {
            return version.toString();
        }

        public boolean equals(Object o) {
            return o instanceof PluginDescriptor && version.equals(((PluginDescriptor) o).version);
        }

        public int hashCode() {
            return version.hashCode();
        }
    }
}
