/*
 * Stores the license and its settings record as text blobs in several Java preference nodes, under
 * the default preference roots and under the roots of FilePreferencesFactory's original factory.
 * Reading takes the license blob from collectNodes and the settings record from getNodes, with the
 * Reader base class choosing which node's blob to parse. A license read where the isUser flag was
 * true, or under isOldWindows, is written back across the nodes when system preferences are
 * accessible. One shared instance is reached through getInstance.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.VersionUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

final class PreferenceLicenseStore extends LicenseStore {

    /**
     * Only nodes that already exist are included. System roots come first and are marked not
     * writable; user roots follow and are writable. Order: original-factory system, default
     * system, original-factory user, default user.
     */
    private PreferenceNode[] collectNodes(){
        List<PreferenceNode> writeNodes = new ArrayList<PreferenceNode>();
        addNodes(writeNodes, FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.systemRoot(), false);
        addNodes(writeNodes, Preferences.systemRoot(), false);
        addNodes(writeNodes, FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot(), true);
        addNodes(writeNodes, Preferences.userRoot(), true);
        return writeNodes.toArray(new PreferenceNode[writeNodes.size()]);
    }

    /**
     * Each existing node adds one entry with its key name and number; the numbers are passed to
     * PreferenceNode unchanged.
     */
    private static void addNodes(List<PreferenceNode> nodes, Preferences p, boolean writable) {
        if (PreferenceUtils.exists(p, "system")){
            nodes.add(new PreferenceNode(p.node("system"), writable, "classid", 23));
        }
        if (PreferenceUtils.exists(p, "games/strategy/framework")){
            nodes.add(new PreferenceNode(p.node("games/strategy/framework"), writable, "preferences", 31337));
        }
    }

    /**
     * Six fixed user-root entries, all writable. Preferences.node creates each path if it is
     * absent. These entries carry the settings record in writeLicenseRecord and loadLicense.
     */
    protected final PreferenceNode[] getNodes() {
        return new PreferenceNode[] {
            new PreferenceNode(FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().node("system"), true, "systemid", 23),
            new PreferenceNode(FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(DocumentTable.class), true, "config", 42),
            new PreferenceNode(FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().node("games/strategy/framework"), true, "profile", 31337),
            new PreferenceNode(Preferences.userRoot().node("system"), true, "systemid", 23),
            new PreferenceNode(Preferences.userNodeForPackage(DocumentTable.class), true, "config", 42),
            new PreferenceNode(Preferences.userRoot().node("games/strategy/framework"), true, "profile", 31337), };
    }

    /**
     * Private, so getInstance's single instance is the only one.
     */
    private PreferenceLicenseStore(){ /* use getInstance() */ }

    private static final PreferenceLicenseStore instance = new PreferenceLicenseStore();

    static LicenseStore getInstance() {
        return instance;
    }

    @Override
    void writeLicense(LicenseManager licenseManager) {
        writeLicenseInfo(licenseManager.getLicenseData());
    }

    /**
     * User nodes are always written; system-root nodes only when system preferences are
     * accessible. The blob is "B:" followed by the encoded data, and the scope is recorded through
     * LicenseAudit afterwards.
     */
    private void writeLicenseInfo(LicenseData licenseData) {
        boolean mayWriteSystemPreferences = LicenseManager.canAccessSystemPreferences();

        for (PreferenceNode node : collectNodes()) {
            if (node.isWritable() || mayWriteSystemPreferences) {
                node.write("B:" + encode(licenseData));
            }
        }
        LicenseAudit.record(licenseData.isLicensedToAComputerNotAUser());
    }

    /**
     * The record, which is the manager's prefix, then "C:", then the encoded field values, is
     * built under the instance lock and written outside it to every getNodes entry.
     */
    @Override
    void writeLicenseRecord(LicenseManager licenseManager) {
        String prefix;
        synchronized (this) {
            StringBuffer buf = new StringBuffer(prefixFor(licenseManager));
            buf.append("C").append(":");
            buf.append(encode(licenseManager.getFieldValues()));
            prefix = buf.toString();
        }
        PreferenceNode[] nodes = getNodes();
        for (PreferenceNode node : nodes) {
            node.write(prefix);
        }
    }

    private static class StoredLicense {
        private final LicenseData license;
        private final boolean userScoped;

        private StoredLicense(LicenseData license, boolean userScoped) {
            this.license = license;
            this.userScoped = userScoped;
        }
    }

    @Override
    LicenseManager loadLicense() throws LicenseStore.LicenseLoadException {
        boolean error = false;
        try
        {
            PreferenceNode[] nodes = collectNodes();
            // The stored flag is the negation of Reader's isUser argument, so needToRewrite below
            // is true whenever isUser was true.
            Reader<StoredLicense> parser = new Reader<StoredLicense>() {

                @Override
                protected StoredLicense parse(boolean isUser, String blob)
                        throws InvalidLicenseException {
                    LicenseData licence = PreferenceLicenseStore.this.parseStoredLicense(blob);
                    return new StoredLicense(licence, !isUser);
                }
            };
            StoredLicense licenseWithScope = parser.read(nodes);
            if (licenseWithScope != null) {
                assert licenseWithScope.license.isLicensedToAComputerNotAUser();

                Reader<StoredSettings> settingsParser = new Reader<StoredSettings>(){

                    @Override
                    protected StoredSettings parse(boolean isUser, String blob) throws InvalidLicenseException {
                        // The settings come from the text before findLicenseEnd, and the notes
                        // from the text after findNotesStart, skipping the character at that
                        // index.
                        int licS = findLicenseEnd(blob);
                        int notesS = findNotesStart(blob);
                        LicenseSettings settings = PreferenceLicenseStore.this.parseSettings(blob.substring(0, licS));
                        List<String> notes = PreferenceLicenseStore.this.parseNotes(blob.substring(notesS + 1));

                        return new StoredSettings(settings, notes);
                    }
                };
                StoredSettings parsedSettings = settingsParser.read(getNodes());
                // With no readable settings record, default settings and a single "-" note are
                // used.
                if (parsedSettings == null){
                    LicenseSettings settings = new LicenseSettings(true, new LicenseNotifier(), false);
                    List<String> notes = Collections.singletonList("-");
                    parsedSettings = new StoredSettings(settings, notes);
                }

                LicenseSettings settings = parsedSettings.settings;
                LicenseManager result =
                        new LicenseManager(
                            settings.notifier, settings.flag,
                            licenseWithScope.license, parsedSettings.notes
                        );

                // The rewrite also requires system preferences to be accessible.
                boolean needToRewrite = !licenseWithScope.userScoped || isOldWindows();

                if (needToRewrite && LicenseManager.canAccessSystemPreferences()) {
                    writeLicense(result);
                }
                return result;
            }
        } catch (InvalidLicenseException e) {
            // Any parse failure becomes a LicenseLoadException; when no blob is found at all the
            // result is null.
            error = true;
        }
        if (error) {
            throw new LicenseStore.LicenseLoadException();
        }
        return null;
    }

    /**
     * True only on Windows, under a VM that is not 64-bit, when VersionUtilities.compare("6",
     * os.version) is negative.
     */
    private static boolean isOldWindows() {
        return SystemUtilities.isWindows() && VersionUtilities.compare("6", System.getProperty("os.version")) < 0 && !SystemUtilities.is64BitVM();
    }

    /**
     * Pairs the parsed settings with the notes list read from the same blob.
     */
    private static class StoredSettings {
        private final LicenseSettings settings;
        private final List<String> notes;

        StoredSettings(LicenseSettings settings, List<String> notes)
        {
            this.settings = settings;
            this.notes = notes;
        }
    }
}
