/*
 * Parses one plugin entry from a downloadable plugin XML listing into an immutable description
 * with its released versions. Versions are parsed first, each keeping only a download file for the
 * current platform. A version without one is dropped, and if none remain, parse returns null
 * instead of an object. PluginVersion holds per-release data, checks API compatibility and builds
 * the HTML shown for a release, while the outer class picks the newest usable version and compares
 * entries by their text form.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Represents a human-readable description of a plugin available online.
 */
public class DownloadablePluginInformation {

    private final String name;
    private final String className;
    private final String description;
    private final String authors;
    private final List<String> categories;
    private final URL screenshotUrl;
    private final boolean noteWorthy;
    private final boolean payFor;
    private final boolean proOnly;
    private final List<PluginVersion> versions;
    private final Date releaseDate;
    private final URL downloadUrl;

    /**
     * One formatter is shared by all parses; SimpleDateFormat is not thread-safe, so every parse
     * synchronizes on it.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Versions are read before anything else so an entry with no version for this platform fails
     * fast; one version's platform failure is caught and only that version is skipped.
     */
    private DownloadablePluginInformation(Element pluginElement) throws UnsupportedPlatfromException {
        List pluginVersionElements = pluginElement.getChildren("version"); //Element version
        versions = new ArrayList<PluginVersion>();
        for (Object element : pluginVersionElements) {
            try {
                versions.add(new PluginVersion((Element)element, this));
            } catch (UnsupportedPlatfromException e) {
                continue;
            }
        }

        // upOnlyVersion elements are parsed the same way but flagged up-only, which
        // findLatestVersion can exclude.
        for (Object element : pluginElement.getChildren("upOnlyVersion")) {
            try {
                versions.add(new PluginVersion((Element)element, this, true));
            } catch (UnsupportedPlatfromException e) {
                continue;
            }
        }

        if (versions.isEmpty()) {
            throw new UnsupportedPlatfromException();
        }

        // These children are required: JDOM's getChild returns null for a missing element, so a
        // missing one fails with a NullPointerException rather than the platform exception.
        name = pluginElement.getChild("name").getText();
        className = pluginElement.getChild("className").getText();
        description = pluginElement.getChild("description").getText();
        authors = pluginElement.getChild("authors").getText();
        categories = new ArrayList<String>();
        List categoryElements = pluginElement.getChildren("category"); //Element category
        for (Object cat : categoryElements) {
            categories.add(((Element)cat).getText());
        }
        screenshotUrl = readUrl("screenshotUrl", pluginElement);
        downloadUrl = readUrl("downloadUrl", pluginElement);
        // isNoteWorthy and isProOnly must be present, while a missing isPayFor means false;
        // parseBoolean treats any text other than a case-insensitive "true" as false.
        noteWorthy = Boolean.parseBoolean(pluginElement.getAttribute("isNoteWorthy").getValue());
        proOnly = Boolean.parseBoolean(pluginElement.getAttribute("isProOnly").getValue());
        Attribute attribute = pluginElement.getAttribute("isPayFor");
        if(attribute != null) {
            payFor = Boolean.parseBoolean(attribute.getValue());
        } else {
            payFor = false;
        }

        try{
            synchronized(DATE_FORMAT){
                // Expected as year-month-day; a bad date is rethrown unchecked, so parse does not
                // turn it into null.
                releaseDate = DATE_FORMAT.parse(pluginElement.getAttribute("releaseDate").getValue());
            }
        }catch (ParseException ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * A missing element gives null, as for an entry without a screenshot; a present but malformed
     * URL throws.
     */
    private static URL readUrl(String elementName, Element element) {
        Element e = element.getChild(elementName);
        try {
            if(e != null) {
                return new URL(e.getText());
            }
        } catch (MalformedURLException e1) {
            throw new RuntimeException(e1);
        }
        return null;
    }

    /**
     * Given an element in an online XML file describing downloadable plugins, creates a representation
     * of that plugin.  Automatically detects the platform that the user is running and will
     * choose appropriate download urls.  Returns non-null, or null if the plugin isn't available
     * for the platform that the user is running.
     *
     * @param e The {@link Element} element in an XML file that represents this plugin.
     * @return An object representing this plugin, or null if the plugin isn't available for this
     *         platform.
     */
    public static DownloadablePluginInformation parse(Element e) {
        // Only the platform exception becomes null; malformed URLs or dates and missing required
        // elements still propagate.
        try {
            return new DownloadablePluginInformation(e);
        } catch (UnsupportedPlatfromException e1) {
            return null;
        }
    }

    /**
     * One release of a plugin, holding a reference back to its owning entry, which buildHtml and
     * toString read.
     */
    public static class PluginVersion {
        private final String version;
        private final String changes;
        private final Date releaseDate;
        private final boolean beta;
        private final URL fileUrl;
        private final String minimumApiVersion;
        private final int maximumApiVersion;
        private final DownloadablePluginInformation plugin;
        private final boolean upOnly;

        /**
         * @param e Element
         * @param plugin DownloadablePluginInformation
         * @throws UnsupportedPlatfromException If the file doesn't exist for this platform.
         */
        private PluginVersion(Element e, DownloadablePluginInformation plugin) throws UnsupportedPlatfromException {
            this(e, plugin, false);
        }

        /**
         * @param e
         * @param plugin
         * @param upOnly If true, the plugin is included in the updater only.
         * @throws UnsupportedPlatfromException
         */
        private PluginVersion(Element e, DownloadablePluginInformation plugin, boolean upOnly) throws UnsupportedPlatfromException {
            this.upOnly = upOnly;
            this.plugin = plugin;
            this.version = e.getAttribute("pluginVersion").getValue();
            try{
                synchronized(DATE_FORMAT){
                    this.releaseDate = DATE_FORMAT.parse(e.getAttribute("releaseDate").getValue());
                }
            }catch (ParseException ex){
                throw new RuntimeException(ex);
            }
            // The minimum API version stays a string and is compared by VersionUtilities, while
            // the maximum must parse as an integer and is compared with the major API version; a
            // non-numeric value throws NumberFormatException.
            this.minimumApiVersion = e.getAttribute("minimumApiVersion").getValue();
            this.maximumApiVersion = Integer.parseInt(e.getAttribute("maximumApiVersion").getValue());
            this.beta = Boolean.parseBoolean(e.getAttribute("isBeta").getValue());
            this.changes = e.getChild("changes").getText();

            // The first file element listing either "All" or the current platform name, compared
            // case-insensitively, wins; later matches are ignored.
            List fileElements = e.getChildren("file"); //Element file
            URL fileUrl = null;
            for (Object file : fileElements) {
                List platforms = ((Element)file).getChildren("platform"); //Element platform
                boolean correctPlatform = false;
                for (Object platform : platforms) {
                    String platformName = ((Element)platform).getText();
                    if (platformName.equalsIgnoreCase("All") || platformName.equalsIgnoreCase(Utils.getPlatform().toString())) {
                        correctPlatform = true;
                        break;
                    }
                }
                if (correctPlatform) {
                    try {
                    	// Download assets over https
                    	String urlString = ((Element)file).getChild("url").getText();
                    	// Plain http links on the asset host are rewritten to https; other URLs
                    	// pass through unchanged.
                    	urlString = urlString.replace("http://assets.vendor.example", "https://assets.vendor.example");
                        fileUrl = new URL(urlString);
                    } catch (MalformedURLException e1) {
                        throw new RuntimeException(e1);
                    }
                    break;
                }
            }
            // No matching file means this release cannot be installed here; the exception tells
            // the plugin constructor to skip it.
            if (fileUrl == null) {
                throw new UnsupportedPlatfromException();
            }
            this.fileUrl = fileUrl;
        }

        public boolean isUpOnly() {
            return upOnly;
        }

        public String getVersion() {
            return version;
        }

        public String getChanges() {
            return changes;
        }

        public Date getReleaseDate() {
            return releaseDate;
        }

        public boolean isBeta() {
            return beta;
        }

        public URL getFileUrl() {
            return fileUrl;
        }

        public int getMaximumApiVersion() {
            return maximumApiVersion;
        }

        public DownloadablePluginInformation getPlugin() {
            return plugin;
        }

        public String getMinimumApiVersion() {
            return minimumApiVersion;
        }

        public String getSummaryHtml(){
            return buildHtml(false);
        }

        public String getChangesHtml(){
            return buildHtml(true);

        }

        /**
         * Summary mode shows authors, description, categories, a license notice and the screenshot
         * in a second column; changes mode replaces these with the change notes. Both modes put
         * the pay-for and beta markers after the name and end with version and release date.
         */
        private String buildHtml(boolean getChanges){
            String screenshot = "";
            if(getPlugin().getScreenshotUrl() != null) {
                screenshot = "<img src=\"" + getPlugin().getScreenshotUrl() + "\" width=\"200\" height=\"140\">";
            }
            String license = "";
            if(getPlugin().isPayFor()) {
                license = license + " (requires plugin license)";
            }
            if(beta) {
                license = license + " <font color=\"red\">Beta</font>";
            }
            String category = plugin.getCategoriesString();
            String html = "<html><table><tr><td><b>" + plugin.getName() + "</b>" + license;
            if(!getChanges) {
                html = html + "<br>Authors: " + plugin.getAuthors() + "<br><br></td></tr><tr>";
                html = html + "<td valign=top>";
                html = html + plugin.getDescription() + "<br>" + (category.length() > 0 ? "Categories: " + category + "<br>" : "");
                // The restriction notice appears only for pro-only plugins when no pro license is
                // active.
                if (getPlugin().isProOnly() && !License.isProVersion()) {
                    html = html + "<br><b>This plugin will be " + License.restrictedName(false) + " because you don't have an active license.</b><br>";
                }
            } else {
                html = html + "</td></tr><tr><td valign=top>";
                html = html + (getChanges().length() > 0 ? "<b>Changes</b>:<br>" + getChanges() + "<br>" : "");
            }
            // A new formatter per call avoids sharing the parse formatter; dates render as day,
            // short month and year.
            html = html + "<br>Version: " + getVersion() + "<br>Release date: " + new SimpleDateFormat("dd MMM yyyy").format(getReleaseDate()) + "<br></td>";
            if(!getChanges) {
                html = html + "<td valign=top>" + screenshot + "</td>";
            }
            html = html + "</tr></table></html>";
            return html;

        }

        /**
         * @return true if the plugin version is compatible with this version of Geneious.  If false, the
         *         plugin may be downloadable but not loadable.
         */
        public boolean isLoadable() {
            // Loadable needs the minimum API version at or below the running API and the maximum
            // at or above its major number; a maximum of 4 fails once the major version is 5.
            return VersionUtilities.compareVersions(getMinimumApiVersion(), Geneious.getApiVersion()) <= 0 && getMaximumApiVersion() >= Geneious.getMajorApiVersion();
        }

        public String toString() {
            return getPlugin().toString() + " version " + version;
        }

        /**
         * Equality rests on toString, so two releases are equal when plugin name, authors,
         * description and version text all match.
         */
        public boolean equals(Object o) {
            if (!(o instanceof PluginVersion)) {
                return false;
            }
            return toString().equals(o.toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }
    }

    private static class UnsupportedPlatfromException extends Exception {

    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthors() {
        return authors;
    }

    /**
     * Returns a copy so callers cannot change the stored list.
     */
    public List<String> getCategories() {
        return new ArrayList<String>(categories);
    }

    /**
     * Joins with ", " and then cuts the trailing separator: ["A", "B"] builds "A, B, " and returns
     * "A, B".
     */
    public String getCategoriesString() {
        if(categories.isEmpty()) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        for (String cat : categories) {
            s.append(cat).append(", ");
        }
        return s.toString().substring(0, s.length() - 2);
    }

    public URL getScreenshotUrl() {
        return screenshotUrl;
    }

    public URL getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isNoteWorthy() {
        return noteWorthy;
    }

    public boolean isProOnly() {
        return proOnly;
    }

    public boolean isPayFor() {
        return payFor;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public List<PluginVersion> getVersions() {
        return new ArrayList<PluginVersion>(versions);
    }

    /**
     * Any loadable release counts, optionally skipping betas; up-only releases are not filtered
     * here, unlike in findLatestVersion.
     */
    public boolean hasLoadableVersion(boolean includeBeta) {
        for (PluginVersion version : versions) {
            if (!includeBeta && version.isBeta()) {
                continue;
            }
            if (version.isLoadable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the most recent loadable version of this plugin (considering preference as to whether
     * beta versions should be shown), or null if there aren't any.
     */
    public PluginVersion findLatestVersion(boolean preferBetas, boolean includeUpOnly) {
        // Skips betas unless wanted, up-only releases unless wanted, and releases this program
        // cannot load, then keeps the highest version; on an equal comparison the earlier release
        // in list order stays.
        PluginVersion latestVersion = null;
        for (PluginVersion version : versions) {
            if (!preferBetas && version.isBeta()) {
                continue;
            }
            if(!includeUpOnly && version.isUpOnly()) {
                continue;
            }
            if (!version.isLoadable()) {
                continue;
            }
            if (latestVersion == null) {
                latestVersion = version;
                continue;
            }
            if (VersionUtilities.compareVersions(version.getVersion(), latestVersion.getVersion()) > 0) {
                latestVersion = version;
            }
        }
        return latestVersion;
    }

    public String toString() {
        return name + " by " + authors + ": " + description;
    }

    /**
     * Entries compare equal when name, authors and description match, regardless of URLs or
     * versions.
     */
    public boolean equals(Object o) {
        if (!(o instanceof DownloadablePluginInformation)) {
            return false;
        }
        return toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }
}
