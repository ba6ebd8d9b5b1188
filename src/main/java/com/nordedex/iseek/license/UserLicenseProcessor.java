/*
 * Keeps a single LicenseState as one string in two encrypted preference nodes. writeUserLicense
 * builds the "B:…A:…C:…" string and writes the same value to every node. loadLicense lets
 * NodeLoader parse the first non-empty node, splitting the string at the markers. storeLicense and
 * getStorage both go through these methods on the shared instance.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Keeps a user's license together with its options and meta list in the user's preference nodes,
 * as "B:" license, "A:" options, "C:" meta.
 */
final class UserLicenseProcessor extends LicenseProcessor {
    private static final UserLicenseProcessor INSTANCE = new UserLicenseProcessor();

    private UserLicenseProcessor() {
        //singleton
    }

    static LicenseProcessor getInstance() {
        return INSTANCE;
    }

    private static EncryptedPreference[] getNodes() {
        return new EncryptedPreference[] {
                new EncryptedPreference(FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(UserLicenseProcessor.class), "state", 17),
                new EncryptedPreference(Preferences.userNodeForPackage(UserLicenseProcessor.class), "state", 17),
        };
    }

    /**
     * The meta list stored for this user, or a new one holding the running version when none is
     * stored.
     */
    static List<String> getStorage() throws LicenseLoadException {
        LicenseState stored = INSTANCE.loadLicense();
        // Arrays.asList returns a fixed-size list, so the default meta cannot be added to.
        return stored == null ? Arrays.asList(Program.version()) : stored.getMeta();
    }

    @Override
    void storeLicense(LicenseState licenseState) {
        writeUserLicense(licenseState);
    }

    @Override
    void writeUserLicense(LicenseState licenseState) {
        String value;
        synchronized (this) {
            value = "B:" + serialize(licenseState.getLicense()) + "A:" + serialize(licenseState) +
                    "C:" + serialize(licenseState.getMeta());
        }
        for (EncryptedPreference node : getNodes()) {
            node.write(value);
        }
    }

    @Override
    LicenseState loadLicense() throws LicenseLoadException {
        try {
            return new NodeLoader<LicenseState>() {
                @Override
                protected LicenseState parse(String string) throws InvalidLicenseException {
                    int optionsStart = string.indexOf("A:");
                    int optionsEnd = findOptionsEnd(string);
                    // Fields are URL-encoded and hold no ':', so the first "A:" and "C:" are the
                    // markers. For "B:xA:yC:z", optionsStart is 3 and optionsEnd is 6, which gives
                    // license "B:x", options "y" and meta "z".
                    if (!string.startsWith("B:") || optionsStart < 0 || optionsEnd < optionsStart) {
                        throw new LicenseLoadException();
                    }
                    License2 license = parseLicense(string.substring(0, optionsStart));
                    LicenseOptions options = parseOptions(string.substring(optionsStart + 2, optionsEnd));
                    // findExtraStart returns the ':' of "C:", so +1 starts the meta list just past
                    // it.
                    List<String> meta = parseExtraFields(string.substring(findExtraStart(string) + 1));
                    return new LicenseState(options.storeEnabled, options.clockGuard, license, meta);
                }
            }.load(getNodes());
        } catch (LicenseLoadException e) {
            // This catch must come first because LicenseLoadException is an
            // InvalidLicenseException. Other errors, such as a failed key check, are replaced with
            // the generic load message.
            throw e;
        } catch (InvalidLicenseException e) {
            throw new LicenseLoadException();
        }
    }
}
