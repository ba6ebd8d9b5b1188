/*
 * Picks broadcast messages from the configuration that match the running system and shows each one
 * once in an OK-only dialog. parseBroadcasts groups the flat config keys by prefix into Broadcast
 * objects. showBroadcasts reads those keys from ConfigProperties, skips broadcasts already
 * recorded in a user preferences node, checks each remaining one with Broadcast.isApplicable, and
 * records it before showing it. Broadcast holds one prefix's properties, keyed by the part of the
 * key after the prefix. Its isApplicable compares them with the operating system, architecture,
 * Java version, Geneious version and the current time.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.VersionInfo;
import com.nordedex.geneious.common.config.ConfigProperties;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * Shows broadcasts to the user. Broadcast properties specify which systems
 * and versions of Geneious the broadcast is applicable to.
 */
public class BroadcastManager {
    /**
     * Keys starting with this are split into per-prefix broadcasts. Emergency keys start with
     * EMERGENCY_, so they never match it.
     */
    public static final String BROADCAST_PREFIX = "BROADCAST_";
    public static final String EMERGENCY_BROADCAST_PREFIX = "EMERGENCY_BROADCAST_";

    /**
     * Suffixes looked up in a Broadcast after its prefix is stripped, e.g. BROADCAST_OUTAGE_TITLE
     * is stored under TITLE for prefix OUTAGE.
     */
    public static final String BODY_KEY = "BODY";
    public static final String TITLE_KEY = "TITLE";
    public static final String ICON_KEY = "ICON";
    public static final String SYSTEM_KEY = "SYSTEM";
    /**
     * ARCH is matched against the operating system's bitness, GENEIOUS-ARCH against the running
     * VM's.
     */
    public static final String ARCH_KEY = "ARCH";
    public static final String GENEIOUS_ARCH_KEY = "GENEIOUS-ARCH";
    public static final String VERSIONS_KEY = "VERSIONS";
    public static final String JAVA_VERSIONS_KEY = "JAVA-VERSIONS";
    /**
     * Both are parsed as long values and compared with SystemUtilities.currentTimeMillis().
     */
    public static final String SHOW_AFTER_KEY = "SHOWAFTER";
    public static final String HIDE_AFTER_KEY = "HIDEAFTER";

    /**
     * Broadcasts without a BODY are never shown. They come from a HashSet, so when several apply,
     * their dialogs appear in no defined order.
     */
    public static void showBroadcasts() {
        Set<Broadcast> broadcasts = parseBroadcasts(ConfigProperties.getInstance().getProperties());
        // Seen flags for regular and emergency broadcasts are all read from and written to this
        // one node.
        Preferences broadcastHistoryPrefs = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(ISeekFrame.class).node("emergencyBroadcastsSeen");
        for (Broadcast broadcast : broadcasts) {
            String body = broadcast.getProperty(BODY_KEY);
            if (body == null) {
                continue;
            }
            // Both keys pass through trimToLength with 80, the value of
            // Preferences.MAX_KEY_LENGTH.
            String trimmedBody = StringUtilities.trimToLength(body, 80, false);
            String trimmedPrefix = StringUtilities.trimToLength(broadcast.getPrefix(), 80, false);
            // A broadcast counts as seen if either its body key or its prefix key is true. This
            // method writes only the prefix key, so the emergency broadcast, whose prefix is
            // fixed, is shown once no matter how its body later changes.
            boolean previouslySeen = broadcastHistoryPrefs.getBoolean(trimmedBody, false) || broadcastHistoryPrefs.getBoolean(trimmedPrefix, false);
            if (!previouslySeen && broadcast.isApplicable()) {
                // Recorded before the dialog opens, so the broadcast is not offered again even if
                // showing it fails.
                broadcastHistoryPrefs.putBoolean(trimmedPrefix, true);

                String title = broadcast.getProperty(TITLE_KEY);
                // A missing TITLE gives the dialog an empty title.
                if (title == null) {
                    title = "";
                }

                Dialogs.DialogIcon icon = Dialogs.DialogIcon.INFORMATION;

                String iconName = broadcast.getProperty(ICON_KEY);
                if (iconName != null) {
                    // Matching ignores case, and any value other than WARNING or NONE keeps the
                    // INFORMATION icon.
                    switch (iconName.toUpperCase()) {
                        case "WARNING":
                            icon = Dialogs.DialogIcon.WARNING;
                            break;
                        case "NONE":
                            icon = Dialogs.DialogIcon.NO_ICON;
                            break;
                    }
                }

                Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, icon), body);
            }
        }
    }

    /**
     * Parses a set of key->value properties into {@link Broadcast} objects. The
     * properties should be in the form: {<br>
     * BROADCAST_PREFIX_BODY: value,<br>
     * BROADCAST_PREFIX_OTHER_PROPERTY: value,<br>
     * EMERGENCY_BROADCAST_BODY: value,<br>
     * EMERGENCY_BROADCAST_TITLE: value<br>
     * }
     * <p/>
     * The prefix can be anything as long as the broadcast properties are
     * consistently named with it.
     * BROADCAST properties are shown once to the user per individual BROADCAST
     * prefix. EMERGENCY_BROADCAST properties are grouped into a single broadcast.
     *
     * @param properties          the key->value properties mapping
     * @return a set of {@link Broadcast} objects, one for each prefix found plus
     * one for the emergency broadcast properties if there are any
     */
    public static Set<Broadcast> parseBroadcasts(Map<String, String> properties) {
        // Strips BROADCAST_ from each matching key, e.g. BROADCAST_OUTAGE_BODY becomes
        // OUTAGE_BODY.
        Map<String, String> filteredBroadcasts = properties.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(BROADCAST_PREFIX))
                .collect(Collectors.toMap(entry -> entry.getKey().substring(BROADCAST_PREFIX.length()), Map.Entry::getValue));

        Set<String> prefixes = new HashSet<>();
        Set<Broadcast> broadcasts = new HashSet<>();
        // The prefix is the text before the first underscore, so a prefix cannot itself contain an
        // underscore.
        filteredBroadcasts.keySet().forEach(key -> prefixes.add(key.split("_")[0]));
        prefixes.forEach((prefix) -> {
            Broadcast broadcast = new Broadcast(prefix);
            // Each key under this prefix drops the prefix and the underscore after it, e.g.
            // OUTAGE_BODY is stored as BODY.
            filteredBroadcasts.entrySet()
                    .stream()
                    .filter(e -> e.getKey().startsWith(prefix))
                    .forEach(e -> broadcast.setProperty(e.getKey().substring(prefix.length() + 1), e.getValue()));
            // Broadcast equality covers prefix and properties, so the set gets one entry per
            // distinct prefix.
            broadcasts.add(broadcast);
        });

        // All EMERGENCY_BROADCAST_ keys go into one broadcast under a fixed prefix, which
        // showBroadcasts also uses as its seen key.
        Broadcast emergencyBroadcast = new Broadcast("RENAMED-GENEIOUS-PRIME");
        properties.entrySet()
                .stream()
                .filter(e -> e.getKey().startsWith(EMERGENCY_BROADCAST_PREFIX))
                .forEach(e -> emergencyBroadcast.setProperty(e.getKey().substring(EMERGENCY_BROADCAST_PREFIX.length()), e.getValue()));
        // Added only when at least one emergency key existed, so a config without them yields only
        // the prefixed broadcasts.
        if (!emergencyBroadcast.properties.isEmpty()) {
            broadcasts.add(emergencyBroadcast);
        }

        return broadcasts;
    }

    /**
     * One broadcast's properties, keyed by the suffix left after its prefix. It is mutable yet
     * hashed by content, so its properties should not change once it sits in a HashSet.
     */
    public static class Broadcast {
        private HashMap<String, String> properties = new HashMap<String, String>();
        private String prefix;

        public Broadcast(String prefix) {
            this.prefix = prefix;
        }

        public void setProperty(String key, String value) {
            properties.put(key, value);
        }

        public String getProperty(String key) {
            return properties.get(key);
        }

        public String getPrefix() {
            return prefix;
        }

        /**
         * Two broadcasts are equal when the prefix and every property match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Broadcast broadcast = (Broadcast) o;
            return properties.equals(broadcast.properties) && prefix.equals(broadcast.prefix);
        }

        @Override
        public int hashCode() {
            return Objects.hash(properties, prefix);
        }

        /**
         * Every condition below must hold. An absent key imposes no condition, but a broadcast
         * with no properties at all is never applicable.
         */
        public boolean isApplicable() {
            if (properties.isEmpty()) {
                return false;
            }
            String systemStr = properties.get(SYSTEM_KEY);
            // Matched by substring, e.g. SYSTEM=MAC,WIN passes on macOS and Windows and fails on
            // Linux.
            boolean systemApplicable = systemStr == null ||
                    SystemUtilities.isLinux() && systemStr.contains("LINUX") ||
                            SystemUtilities.isMac() && systemStr.contains("MAC") ||
                            SystemUtilities.isWindows() && systemStr.contains("WIN");

            String archStr = properties.get(ARCH_KEY);
            boolean archApplicable = archStr == null ||
                    SystemUtilities.is64BitOS() && archStr.contains("64") ||
                            !SystemUtilities.is64BitOS() && archStr.contains("32");

            String geneiousArchStr = properties.get(GENEIOUS_ARCH_KEY);
            boolean geneiousArchApplicable = geneiousArchStr == null ||
                    SystemUtilities.is64BitVM() && geneiousArchStr.contains("64") ||
                            !SystemUtilities.is64BitVM() && geneiousArchStr.contains("32");

            String javaVerStr = properties.get(JAVA_VERSIONS_KEY);
            // Only the highest tier the runtime reaches is checked. On Java 17 the value must
            // contain 11, on Java 9 it must contain 9, and on Java 8 it must contain 1.8.
            boolean javaVersionApplicable = javaVerStr == null ||
                    SystemUtilities.isJava11OrLater() && javaVerStr.contains("11") ||
                            !SystemUtilities.isJava11OrLater() && SystemUtilities.isJava10OrLater() && javaVerStr.contains("10") ||
                            !SystemUtilities.isJava10OrLater() && SystemUtilities.isJava9OrLater() && javaVerStr.contains("9") ||
                            !SystemUtilities.isJava9OrLater() && SystemUtilities.isJava8OrLater() && javaVerStr.contains("1.8");

            String versionsStr = properties.get(VERSIONS_KEY);
            // The number of dot-separated parts in the first comma-separated entry picks the
            // comparison. For VERSIONS=11.2,11.3 there are two parts, so the check passes when the
            // string contains Geneious.getMajorVersion(). One part compares with VersionInfo's
            // major number, three with the full version, and four or more apply no check.
            int digits = 0;
            if (versionsStr != null) {
                String firstVersion = versionsStr.split(",")[0];
                digits = firstVersion.split("\\.").length;
            }
            boolean versionApplicable = true;
            switch (digits) {
                case 0:
                    break;
                case 1:
                    versionApplicable = versionsStr.contains(String.valueOf(VersionInfo.getMajorVersionNumber()));
                    break;
                case 2:
                    versionApplicable = versionsStr.contains(Geneious.getMajorVersion().toString());
                    break;
                case 3:
                    versionApplicable = versionsStr.contains(Geneious.getVersion());
                    break;
            }

            // SHOWAFTER is exclusive and HIDEAFTER inclusive, so a broadcast applies while
            // SHOWAFTER < now <= HIDEAFTER.
            long nowMillisecs = SystemUtilities.currentTimeMillis();

            String showAfterStr = properties.get(SHOW_AFTER_KEY);
            boolean showAfterApplicable = true;
            try {
                showAfterApplicable = showAfterStr == null || Long.valueOf(showAfterStr) < nowMillisecs;
            } catch (NumberFormatException e2) {
                // misformatted: assume correct
            }

            String hideAfterStr = properties.get(HIDE_AFTER_KEY);
            boolean hideAfterApplicable = true;
            try {
                hideAfterApplicable = hideAfterStr == null || Long.valueOf(hideAfterStr) >= nowMillisecs;
            } catch (NumberFormatException e2) {
                // misformatted: assume correct
            }

            return systemApplicable && archApplicable && geneiousArchApplicable && javaVersionApplicable &&
                    versionApplicable && showAfterApplicable && hideAfterApplicable;
        }
    }
}
