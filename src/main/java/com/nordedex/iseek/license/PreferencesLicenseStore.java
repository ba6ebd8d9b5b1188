/*
 * A singleton that stores license data in encrypted java.util.prefs entries, writing the same
 * string to several nodes and reading it back through NodeLoader. The system license, serialized
 * with a "B:" prefix, goes to system-root nodes that pass PreferencesUtils.canUseNode, taken from
 * both the original preferences factory and the default Preferences. The user part, made of the
 * serialized state, "C:" and the serialized meta, goes to six fixed user nodes. Loading needs a
 * system license, falls back to default options when no user entry can be read, and reports
 * corrupt data as LicenseLoadException.
 */
package com.nordedex.iseek.license;

import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

final class PreferencesLicenseStore extends LicenseProcessor {
    /**
     * Two roots, each adding up to two nodes, give zero to four entries; with zero entries writes
     * do nothing and loading finds no system license.
     */
    private EncryptedPreference[] getSystemPreferenceNodes() {
        List<EncryptedPreference> systemPreferenceNodes = new ArrayList<EncryptedPreference>();

        addNodeIfPresent(systemPreferenceNodes, FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.systemRoot());
        addNodeIfPresent(systemPreferenceNodes, Preferences.systemRoot());

        EncryptedPreference[] arrays = new EncryptedPreference[systemPreferenceNodes.size()];
        return systemPreferenceNodes.toArray(arrays);
    }

    private static void addNodeIfPresent(List<EncryptedPreference> systemPreferenceNodes, Preferences preferences) {
        // Each child node is added only when canUseNode accepts it, so a root that cannot be used
        // is skipped instead of causing a failure.
        if(PreferencesUtils.canUseNode(preferences, "system")) {
            systemPreferenceNodes.add(new EncryptedPreference(preferences.node("system"), "classid", 23));
        }
        if(PreferencesUtils.canUseNode(preferences, "games/strategy/framework")) {
            systemPreferenceNodes.add(new EncryptedPreference(preferences.node("games/strategy/framework"), "preferences", 31337));
        }
    }

    /**
     * Unlike the system nodes, these are not filtered through canUseNode.
     */
    protected final EncryptedPreference[] getUserPreferenceNodes() {
        return new EncryptedPreference[] {
                new EncryptedPreference(FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().node("system"), "systemid", 23),
                new EncryptedPreference(FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(DocumentTable.class), "config", 42),
                new EncryptedPreference(FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().node("games/strategy/framework"), "profile", 31337),
                new EncryptedPreference(Preferences.userRoot().node("system"), "systemid", 23),
                new EncryptedPreference(Preferences.userNodeForPackage(DocumentTable.class), "config", 42),
                new EncryptedPreference(Preferences.userRoot().node("games/strategy/framework"), "profile", 31337),


        };
    }

    private PreferencesLicenseStore() {
        //singleton
    }

    private final static PreferencesLicenseStore INSTANCE = new PreferencesLicenseStore();

    static LicenseProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    void storeLicense(LicenseState licenseState) {
        // Only the system license is written here; user-level options and meta go through
        // writeUserLicense.
        writeSystemLicense(licenseState.getLicense());
    }

    private void writeSystemLicense(License2 license) {
        EncryptedPreference[] nodes = getSystemPreferenceNodes();
        for (EncryptedPreference node : nodes) {
            node.write("B:"+serialize(license));
        }
        InstallId.getInstallId(license.isLicensedToAComputerNotAUser());
    }

    @Override
    void writeUserLicense(LicenseState licenseState) {
        String userLicense;
        // State and meta are serialized together under this instance's lock; the node writes
        // happen outside the lock.
        synchronized (this) {
            StringBuffer acc = new StringBuffer(serialize(licenseState));
            acc.append("C").append(":");
            acc.append(serialize(licenseState.getMeta()));
            userLicense = acc.toString();
        }
        for (EncryptedPreference node : getUserPreferenceNodes()) {
            node.write(userLicense);
        }
    }

    /**
     * Holds the two halves of a parsed user entry: the options and the extra fields.
     */
    private static class LicenseLoadResult {
        private final LicenseOptions licenseOptions;
        private final List<String> extraFields;

        LicenseLoadResult(LicenseOptions licenseOptions, List<String> extraFields) {
            this.licenseOptions = licenseOptions;
            this.extraFields = extraFields;
        }
    }

    @Override
    LicenseState loadLicense() throws LicenseLoadException {
        boolean licenseWasCorrupted = false;
        try {
            License2 systemLicense = new NodeLoader<License2>() {
                @Override
                protected License2 parse(String string) throws InvalidLicenseException {
                    return parseLicense(string);
                }
            }.load(getSystemPreferenceNodes());
            // No readable system license means nothing is stored, and null is returned rather than
            // defaults.
            if (systemLicense == null) {
                return null;
            }
            assert systemLicense.isLicensedToAComputerNotAUser();

            LicenseLoadResult loadResult = new NodeLoader<LicenseLoadResult>() {
                @Override
                protected LicenseLoadResult parse(String string) throws InvalidLicenseException {
                    // The options are the text before findOptionsEnd; the extra fields start one
                    // character after findExtraStart, which skips the separator.
                    int indexEnd = findOptionsEnd(string);
                    int indexStart = findExtraStart(string);
                    LicenseOptions state = parseOptions(string.substring(0, indexEnd));
                    List<String> extraFields = parseExtraFields(string.substring(indexStart + 1));
                    return new LicenseLoadResult(state, extraFields);
                }
            }.load(getUserPreferenceNodes());
            if (loadResult == null) {
                // If no user entry can be read: store enabled, a fresh clock guard, false, and a
                // single "-" extra field.
                LicenseOptions defaultOptions = new LicenseOptions(true, new LicenseClockGuard(), false);
                List<String> defaultExtraFields = Collections.singletonList("-");
                loadResult = new LicenseLoadResult(defaultOptions, defaultExtraFields);
            }
            LicenseOptions options = loadResult.licenseOptions;
            return new LicenseState(options.storeEnabled, options.clockGuard, systemLicense, loadResult.extraFields);
        } catch (InvalidLicenseException e) {
            // Any parse failure in either loader ends up here and is reported as
            // LicenseLoadException after the try block.
            licenseWasCorrupted = true;
        }
        if(licenseWasCorrupted) throw new LicenseLoadException();
        return null;
    }
}
