/*
 * Describes one available release and decides whether the user still needs to be told about it.
 * Seen state lives in UpgradeStore.preferences under keys prefixed by mostMajorOfVersions, so each
 * version line keeps its own last-seen version and beta flag. showUpgradeNotice builds HTML with
 * either an installer link (same major line) or an upgrade page link (different major line) and
 * shows it through UpgradeStore.runUpgradeCheck. Dismissing with anything but the later button
 * records the version through saveLastSeenVersion, which isUpgradeSeen reads back.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.iseek.standard.preferences.DatabasePreferences;
import com.nordedex.iseek.standard.preferences.PreferencesStore;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import unnamed.Log;

class UpgradeVersion {

    private static final String RELEASE_NOTES_URL = "http://www.software-vendor.example/assets/documentation/geneious/release_notes.html";

    static final String LAST_VERSION_FOUND_KEY = "lastVersionFound2";
    private static final String LAST_VERSION_WAS_BETA_KEY = "lastVersionWasBeta";

    /**
     * Version prefix shared by a release line; must be non-null, because equals, hashCode and the
     * key builders dereference it without a check.
     */
    final String mostMajorOfVersions;
    final String version;
    final String name;
    final String folder;
    final boolean isBeta;

    UpgradeVersion(String mostMajorOfVersions, String version, String name, String folder, boolean isBeta) {
        this.mostMajorOfVersions = mostMajorOfVersions;
        this.version = version;
        this.name = name;
        this.folder = folder;
        this.isBeta = isBeta;
    }

    /**
     * Records this release as seen for its line, so a later isUpgradeSeen with the beta check
     * finds a match and stays quiet.
     */
    void saveLastSeenVersion() {
        UpgradeStore.preferences.put(versionSeenKey(), version);
        UpgradeStore.preferences.putBoolean(betaSeenKey(), isBeta);
    }

    /**
     * Example: prefix 5 gives the key 5_lastVersionFound2.
     */
    private String versionSeenKey() {
        return mostMajorOfVersions + "_" + LAST_VERSION_FOUND_KEY;
    }

    private String betaSeenKey() {
        return mostMajorOfVersions + "_" + LAST_VERSION_WAS_BETA_KEY;
    }

    /**
     * True means nothing should be shown. That holds when the running version is already past this
     * release's line, or when three things hold together: the stored version equals this one, no
     * beta-to-non-beta move is flagged, and UpgradeStore does not report upgrades as disabled.
     * Without includeBetaCheck the stored values are not read and the defaults are compared.
     */
    boolean isUpgradeSeen(boolean includeBetaCheck) {
        if(isBelowMostMajor()) {
            return true;
        }

        boolean lastVersionWasBeta = false;
        String lastVersionSeen = "";
        if(includeBetaCheck) {
            lastVersionWasBeta = UpgradeStore.preferences.getBoolean(betaSeenKey(), false);
            lastVersionSeen = UpgradeStore.preferences.get(versionSeenKey(), "");
        }

        // True when the last release seen was a beta and this one is not; this forces the notice
        // again even for an equal version string.
        boolean upgradeFromNonBetaVersionToNewBeta = lastVersionWasBeta && !isBeta;
        if(version.equals(lastVersionSeen) && !upgradeFromNonBetaVersionToNewBeta && !UpgradeStore.isUpgradeDisabled())
            return true;
        else {
            Log.info("Last version seen was: " + lastVersionSeen + ". This version is: " + version);
            return false;
        }
    }

    /**
     * Cuts the running version down to as many dot-separated parts as the prefix has, then
     * compares the two. Example: prefix 5.1 has one dot; for running 5.2.3 the index starts at 1,
     * the loop moves it to 3, and 5.2 is compared with 5.1. A missing dot maps to the string
     * length, so running 5 stays whole. Prefix 5.1.0 against running 5.2 reaches the end after one
     * step and throws on the next.
     */
    private boolean isBelowMostMajor() {
        String currentVersion = Geneious.getVersion();
        int dotCount = CharSequenceUtilities.count('.', mostMajorOfVersions);
        int index = currentVersion.indexOf(".");
        for(int i = 0; i < dotCount; i++) {
            if(index == currentVersion.length()) {
                throw new IllegalStateException("too many dots");
            }
            index = currentVersion.indexOf(".", index + 1);
            if(index == -1) {
                index = currentVersion.length();
            }

        }
        String currentMostSignificant = currentVersion.substring(0, index);
        return com.nordedex.utilities.VersionUtilities.compareVersions(mostMajorOfVersions, currentMostSignificant) < 0;
    }

    /**
     * Plain prefix test: running 5.2.3 is the same major line for prefix 5 and a different one for
     * prefix 6.
     */
    protected boolean isDifferentMajor() {
        return !Geneious.getVersion().startsWith(mostMajorOfVersions);
    }

    void showUpgradeNotice(final boolean isOffline, final boolean includeBetaCheck, final String upgradeUrl) throws MalformedURLException {
        // Only a different major line gets the upgrade page link; null here selects the installer
        // text in buildUpgradeHtml.
        String upgradeUrlToDisplay = isDifferentMajor() ? upgradeUrl : null;

        String upgradeInfo = buildUpgradeHtml(upgradeUrlToDisplay);

        showUpgradeDialog("New "+(isBeta ? "beta" : "")+" version of " + ProductInfo.getProductName() + " available", upgradeInfo, isOffline, includeBetaCheck);
    }

    protected boolean showUpgradeDialog(final String title, final String upgradeInfo, final boolean offline, final boolean includeBetaCheck) throws MalformedURLException {
	AtomicBoolean ab = new AtomicBoolean();
        // The nag dialog runs only as the callback given to UpgradeStore.runUpgradeCheck, and the
        // version is saved as seen only when the later option was not picked.
        UpgradeStore.runUpgradeCheck(offline, new Runnable() {
            @Override
            public void run() {
                boolean seenIt = showNagDialog(title, upgradeInfo, includeBetaCheck);
                if(seenIt) {
                    saveLastSeenVersion();
                }
            }
        });
	return ab.get();
    }

    /**
     * The button turns off update checks in the database preferences, saves them and disposes the
     * window hosting the button; the panel is 10 pixels larger than the button each way.
     */
    private JComponent createDontCheckPanel() {
        JPanel dontCheckPanel = new JPanel(new FlowLayout());
        JButton dontCheckButton = new JButton(new AbstractAction("Don't check for updates") {
            public void actionPerformed(ActionEvent e) {
                DatabasePreferences preferences = PreferencesStore.getDatabasePreferences();
                preferences.setCheckForUpdates(false);
                PreferencesStore.saveDatabasePreferences(preferences);
                ((Window)((AbstractButton)e.getSource()).getRootPane().getParent()).dispose();
            }
        });

        dontCheckPanel.add(dontCheckButton);
        dontCheckPanel.setPreferredSize(new Dimension(dontCheckButton.getPreferredSize().width + 10, dontCheckButton.getPreferredSize().height + 10));
        return dontCheckPanel;
    }

    private boolean showNagDialog(String title, String upgradeInfo, boolean includeBetaCheck) {
        String[] buttonOptions = null;
        String doLater = "Tell me again later";
        // The later button and the opt-out panel appear only when beta mode is off and the beta
        // check was requested; otherwise OK is the sole choice.
        boolean doNag = !BetaChecks.isBetaEnabled() && includeBetaCheck;
        if(doNag) {
            buttonOptions = new String[]{"OK", doLater};
        }
        else {
            buttonOptions = new String[]{"OK"};
        }
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttonOptions, title);
        options.setMaxWidth(600);

        final Object result = Dialogs.showDialog(options, upgradeInfo, doNag ? createDontCheckPanel() : null);
        // Stamps the time of this nag on every display, whatever the answer.
        UpgradeStore.preferences.putLong("lastUpgradeFromBetaNag", System.currentTimeMillis());
        return !result.equals(doLater);
    }

    protected String getInstallerUrl() {
        // A folder of . puts the installer directly under the base path; otherwise folder and name
        // are joined with a slash, and the caller appends the platform suffix.
        return "http://www.software-vendor.example/installers/geneious/" + (folder.equals(".") ? "" : folder  + "/") + name;
    }

    /**
     * With an upgrade URL, the version is shortened through ApplicationLock.getMajorMinorVersion
     * and the text links to that page. Without one, the full version gets an installer link, a
     * strong upgrade hint when a beta build meets this non-beta release, and a backup note for
     * beta releases. Release notes are linked in both cases.
     */
    String buildUpgradeHtml(String upgradeUrlToDisplay) {
        String majorMinorVersion = version;
        if (upgradeUrlToDisplay != null) {
            majorMinorVersion = ApplicationLock.getMajorMinorVersion(majorMinorVersion);
        }
        String upgradeInfo = "<center><h3>" + ProductInfo.getProductName() + " " + majorMinorVersion + (isBeta ? " (beta)" : "") + " is now available!</h3>";

        if(upgradeUrlToDisplay == null) {
            if(BetaChecks.isBetaEnabled() && !isBeta) {
                upgradeInfo += "<b>You are strongly advised to upgrade because you are using a beta version.</b><br><br>";
            }
            upgradeInfo += "To upgrade, download the installer below then shut down " + ProductInfo.getProductName() + " and install the " +
                    "new version to the same location as this version.<br><br>" +
                    "<a style=\"font-size:16pt\" href=\"" + getInstallerUrl() + (UpgradeStore.getPlatformSuffix()) + "\">Download " + ProductInfo.getProductName() + " " + majorMinorVersion + "</a><br><br>";

            if(isBeta) {
                upgradeInfo += "<b>Note:</b> Version " + majorMinorVersion + " of " + ProductInfo.getProductName() +
                        " is a beta. This means it has been made available prior to its official release " +
                        "for the purposes of testing. The level of quality may not be as high as an " +
                        "official release so we recommend backing up all data before upgrading.<br><br>";
            }
        }
        else {
            upgradeInfo += "To read about the new version and explore upgrade licensing, visit our website:<br>" +
                    "<br><a style=\"font-size:16pt\" href=\"" + upgradeUrlToDisplay + "\">About Geneious " + majorMinorVersion + "</a><br><br>";
        }
        upgradeInfo += "<a href=\"" + RELEASE_NOTES_URL + "\">Release notes</a></center>";
        return upgradeInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpgradeVersion that = (UpgradeVersion) o;

        if (isBeta != that.isBeta) return false;
        if (!mostMajorOfVersions.equals(that.mostMajorOfVersions)) return false;
        if (folder != null ? !folder.equals(that.folder) : that.folder != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mostMajorOfVersions.hashCode();
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (folder != null ? folder.hashCode() : 0);
        result = 31 * result + (isBeta ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UpgradeVersion{" +
                "mostMajorOfVersions=" + mostMajorOfVersions +
                ", version='" + version + '\'' +
                ", name='" + name + '\'' +
                ", folder='" + folder + '\'' +
                ", isBeta=" + isBeta +
                '}';
    }
}
