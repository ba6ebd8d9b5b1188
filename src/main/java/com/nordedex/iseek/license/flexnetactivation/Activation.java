/*
 * Activates, validates, renews, borrows and returns licenses by running an external activation
 * utility through ApplicationActivationExecution. Per-user state is kept in a preferences node: a
 * comma-separated "activated" list of entitlement ids, a "triedToRenew" list, and
 * "hash"/"hashAndId" digests of the current license. Activation first makes sure the licensing
 * service is installed for the OS. It then reads trusted storage with "-view" through a filtering
 * listener, runs "-served", optionally releases older entitlements and records the new digests.
 * Validation later recomputes those digests from the feature lines in storage, and several public
 * entry points turn failures into error dialogs and a false result.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.activation.TrustedStorageOutputListener;
import com.nordedex.activation.TrustedStorageOutputListener.TrustedStorageEntry;
import com.nordedex.activation.TrustedStorageOutputListenerByEntitlementId;
import com.nordedex.activation.TrustedStorageOutputListenerByType;
import com.nordedex.activation.Type;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.FeatureLineLicense;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.license.FlexnetServerLicenseSource;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

@SuppressWarnings("ConstantConditions")
public class Activation {
    /**
     * Starts with a double quote so that the installer commands built from it form a quoted
     * Windows path; the matching closing quote is appended after the executable name.
     */
    private static final String licensingServiceDir = "\"" + System.getProperty("user.dir") + "\\licensing_service\\";

    private Activation() {
    }

    private static final String win32InstallerCommand = licensingServiceDir + "win32" + "\\installanchorservice.exe\"";
    private static final String win64InstallerCommand = licensingServiceDir + "win64" + "\\installanchorservice.exe\"";

    /**
     * Read once at class load; System.getenv gives null for an unset variable, and
     * verifyWindowsInstall builds its paths from whichever of these the OS and JVM combination
     * selects.
     */
    private static final String commonProgramFiles = System.getenv("commonProgramFiles");
    private static final String programFilesX86 = System.getenv("CommonProgramFiles(x86)");
    private static final String commonProgramW6432 = System.getenv("commonProgramW6432");
    private static final String programFilesX86Alt = System.getenv("CommonProgramFiles(x86)");
    private static final String commonProgramFilesAlt = System.getenv("commonProgramFiles");

    /**
     * Single store for every persisted value used here: "activated", "triedToRenew", "hash" and
     * "hashAndId".
     */
    private static final Preferences preferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(Activation.class);

    /**
     * A Canceled exception (install declined, or manual install instructions shown) returns false
     * with no dialog; any other failure shows an "Activation Failed" message first.
     */
    public static boolean activate(String entitlement) {
        try {
            return activateLicense(entitlement);
        } catch (DocumentOperationException ex) {
            if (!(ex instanceof DocumentOperationException.Canceled)) {
                showError("Activation", ex.getMessage());
            }
            return false;
        }
    }

    /**
     * Borrows against the server from getServerIdentity until the given expiration; the preference
     * lists are not touched, and a failure shows a "Borrow Failed" dialog.
     */
    static boolean borrow(String expiration, String entitlement) {
        String[] command = new String[]{"-borrow", "-commServer", FlexnetServerLicenseSource.getServerIdentity(), "-entitlementID", entitlement, "-expiration", expiration};
        try {

            new ApplicationActivationExecution().execute(command, false);
            return true;
        } catch (DocumentOperationException ex) {
            showError("Borrow", ex.getMessage());
            return false;
        }
    }

    /**
     * Linear scan by exact entitlement id; an empty list gives false.
     */
    private static boolean hasEntitlement(List<TrustedStorageEntry> entitlementsInHandshake, String entitlement) {
        for (TrustedStorageEntry entry : entitlementsInHandshake) {
            if (entry.getEntitlementId().equals(entitlement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param entitlement the id of entitlement to activate
     * @return true if the activation was successful
     */
    private static boolean activateLicense(String entitlement) throws DocumentOperationException {
        // Runs before anything is queried or written, so a declined or incomplete install aborts
        // activation with no preference changes.
        ensureFlexnetInstalled();
        final List<TrustedStorageEntry> entitlementsInHandshake = queryStorage(new TrustedStorageOutputListenerByType(
                ApplicationActivationTypes.singleUserType));
        // Copied into an ArrayList because getPreferenceList can return an immutable empty list or
        // a fixed-size Arrays.asList view.
        final List<String> activatedEntitlements = new ArrayList<String>(getActivatedEntitlements());
        // The entitlement is already in local trusted storage: if this user's preferences also
        // list it there is nothing to do, otherwise preferences are per user, so another account
        // on this machine owns it.
        if (hasEntitlement(entitlementsInHandshake, entitlement)) {
            if (activatedEntitlements.contains(entitlement)) {
                return true;
            } else {
                throw new DocumentOperationException("This key has already been activated for another user of this computer.");
            }
        }

        // Listed in this user's preferences but absent from local storage, so it is treated as
        // activated on another computer that shares the account.
        if (activatedEntitlements.contains(entitlement)) {
            throw new DocumentOperationException("<html>" +
                    "<b>This license appears to have been activated on a different computer with the same user account</b>" +
                    "<br><br>Single-user Geneious licenses do not support network login; your license will only be " +
                    "available on the computer you most recently activated it on.</html>");
        }

        activatedEntitlements.remove(entitlement);
        new ApplicationActivationExecution().execute(new String[]{"-served", "-entitlementID", entitlement}, true);

        // Evaluation order matters: with no older entitlements, a declined release, or a failed
        // release, the new id is appended (e.g. "A,B" becomes "A,B,C"). Only a confirmed and fully
        // successful release replaces the list with the new id alone ("C"). releaseEntries also
        // edits "activated" through removeActivated before setPreference overwrites it.
        if (activatedEntitlements.isEmpty() || !confirmRelease() || !releaseEntries(queryStorage(new TrustedStorageOutputListenerByEntitlementId(activatedEntitlements)))) {
            appendPreference("activated", entitlement);
        } else {
            setPreference("activated", entitlement);
        }

        // The feature license id is the sign of the feature line stored for this entitlement; a
        // malformed line surfaces as DocumentOperationException.
        String featureLicenseId = getFeatureLicenseId(entitlement);
        // Both digests are overwritten on each activation, so they always describe the most
        // recently activated license; isActivationValid reads them back.
        preferences.put("hash", Utils.bytesToHexStringSlow(Utils.sha(featureLicenseId)));
        preferences.put("hashAndId", computeHash(entitlement, featureLicenseId));
        return true;
    }

    public static List<String> getActivatedEntitlements() {
        return getPreferenceList("activated");
    }

    /**
     * Hex SHA of "entitlement:sign"; for example, entitlement "E-1" with sign "S" hashes the
     * string "E-1:S".
     */
    private static String computeHash(String entitlement, String fliID) {
        return Utils.bytesToHexStringSlow(Utils.sha(entitlement + ":" + fliID));
    }

    /**
     * Prefers the combined digest when an entitlement is given and "hashAndId" is stored;
     * otherwise it falls back to the sign-only "hash", which is how a null entitlement is checked.
     */
    public static boolean isActivationValid(String fliID, String entitlement) {
        if (entitlement != null) {
            String hashAndId = preferences.get("hashAndId", "");
            if (!"".equals(hashAndId)) {
                return hashAndId.equals(computeHash(entitlement, fliID));
            }
        }

        String hash = preferences.get("hash", "");
        return hash.equals(Utils.bytesToHexStringSlow(Utils.sha(fliID)));
    }

    /**
     * Builds a diagnostic string "computedCombined:computedSign: storedCombined:storedSign" so
     * freshly computed digests can be compared with the stored ones.
     */
    public static String describeActivation(String entitlement) {
        List<String> activatedEntitlements = getActivatedEntitlements();
        String fliId = null;
        List<TrustedStorageEntry> entitlementEntries = queryStorage(
                new TrustedStorageOutputListenerByEntitlementId(activatedEntitlements));
        // The loop does not stop at a match, so if several entries carry the entitlement the last
        // one's sign is used; entries whose feature lines fail to parse are skipped.
        for (TrustedStorageEntry entry : entitlementEntries) {
            FeatureLineLicense fli = null;
            try {
                fli = new FeatureLineLicense(entry.getFeatureLine());
                if(entry.getEntitlementId().equals(entitlement)) {
                    fliId = fli.getSign();
                }
            } catch (InvalidLicenseException e) {
                //continue
            }

        }
        StringBuilder sb = new StringBuilder();
        // If no entry matched, fliId is still null and the combined input reads the entitlement
        // followed by ":null".
        sb.append(computeHash(entitlement, fliId));
        sb.append(":");
        sb.append(Utils.bytesToHexStringSlow(Utils.sha(fliId)));
        sb.append(": ");
        sb.append(preferences.get("hashAndId", ""));
        sb.append(":");
        sb.append(preferences.get("hash", ""));
        return sb.toString();
    }

    private static String getFeatureLicenseId(String entitlement) throws DocumentOperationException {
        // Takes the first storage entry returned for this entitlement.
        String fragment = queryStorage(new TrustedStorageOutputListenerByEntitlementId(Collections.singletonList(entitlement))).get(0).getFeatureLine();
        try {
            return new FeatureLineLicense(fragment).getSign();
        } catch (InvalidLicenseException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * An empty stored value gives an immutable empty list; otherwise "A,B" splits to a fixed-size
     * [A, B]. Callers that add or remove items must copy the result first.
     */
    private static List<String> getPreferenceList(String key) {
        String entitlements = preferences.get(key, "");
        return "".equals(entitlements) ? Collections.<String>emptyList() : Arrays.asList(entitlements.split(","));
    }

    /**
     * Parses "activated" exactly as getPreferenceList does.
     */
    public static List<String> readActivatedEntitlements() {
        String entitlements = preferences.get("activated", "");
        return "".equals(entitlements) ? Collections.<String>emptyList() : Arrays.asList(entitlements.split(","));
    }

    /**
     * An empty stored value gives just the new value, and "A" plus "B" gives "A,B"; duplicates are
     * not checked.
     */
    private static void appendPreference(String key, String value) {
        String preference = preferences.get(key, "");
        preferences.put(key, "".equals(preference) ? value : preference + "," + value);
    }

    private static void setPreference(String key, String value) {
        preferences.put(key, value);
    }

    /**
     * Removes only the first matching id before rejoining with commas; an id that is not listed
     * leaves the stored value as it was.
     */
    public static void removeActivated(String id) {
        String preference = preferences.get("activated", "");
        List<String> ids = new ArrayList<String>(Arrays.asList(preference.split(",")));
        ids.remove(id);
        preferences.put("activated", StringUtilities.join(",", ids));
    }

    /**
     * Tries each candidate id at most once across calls: a failed attempt is recorded in
     * "triedToRenew", which is re-read on every iteration, and the first success returns true.
     * activateLicense may show install or release dialogs along the way.
     */
    public static boolean tryRenewLicense() {
        for (String renewable : getRenewableEntitlements()) {
            if (!getPreferenceList("triedToRenew").contains(renewable)) {
                try {
                    activateLicense(renewable);
                    return true;
                } catch (DocumentOperationException ignore) {
                }
                appendPreference("triedToRenew", renewable);
            }
        }
        return false;
    }

    private static List<String> getRenewableEntitlements() {
        List<String> currentEntitlements = new NullIgnoringList<String>();
        // Candidates are the next ids after each single-user entitlement in storage; ids that
        // incrementEntitlementId cannot parse come back as null.
        for (TrustedStorageEntry entry : getEntriesByType(ApplicationActivationTypes.singleUserType)) {
            currentEntitlements.add(incrementEntitlementId(entry.getEntitlementId()));
        }
        return currentEntitlements;
    }

    /**
     * Increments the trailing digits after the last '-'. "ABC-XY12" gives idx 3 and n "XY12",
     * collects "12" leaving "XY", and returns "ABC-XY13". "ABC-12" leaves n empty and returns
     * "ABC-13". "X-007" returns "X-8" because leading zeros are lost. With no trailing digits, or
     * digits beyond int range, parseInt throws NumberFormatException and the result is null. With
     * no '-', idx is -1 and the whole id is scanned.
     */
    protected static String incrementEntitlementId(String originalId) {
        int idx;
        int newIdNum;
        try {
            idx = originalId.lastIndexOf("-");
            String n = originalId.substring(idx + 1);
            String idNumStr = "";
            while (true) {
                char c = n.charAt(n.length() - 1);
                if (!Character.isDigit(c)) {
                    break;
                }
                idNumStr = c + idNumStr;
                n = n.substring(0, n.length() - 1);
                if (n.length() <= 0) {
                    break;
                }
            }
            newIdNum = Integer.parseInt(idNumStr) + 1;
            return originalId.substring(0, idx + 1) + n + newIdNum;
        } catch (NumberFormatException e) {
            // not of the format we are expecting
            return null;
        }
    }

    /**
     * Entries that are not single-user are only deleted from local storage. Single-user entries
     * are returned with "-return" and then dropped from "activated". Processing stops at the first
     * failure with false, and entries handled before it stay released; an empty list gives true.
     */
    public static boolean releaseEntries(List<TrustedStorageEntry> tse) {
        for (TrustedStorageEntry entry : tse) {
            String fulfillmentId = entry.getFulfillmentId();
            try {
                if (!ApplicationActivationTypes.singleUserType.identifier.equals(entry.getType())) {
                    new ApplicationActivationExecution().execute(new String[]{"-delete", fulfillmentId}, false);
                    continue;
                }
                returnFulfillment(fulfillmentId);
                removeActivated(entry.getEntitlementId());

            } catch (DocumentOperationException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the user answers yes.
     */
    public static boolean confirmRelease() {
        return Dialogs.showYesNoDialog("Do you want to release the license currently in use on your computer? " +
                "A license can only be released twice every six months. If you do not " +
                "release the license now, you will need to re-activate it before you can " +
                "release it", "Release old license?", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
    }

    public static List<TrustedStorageEntry> getEntriesByType(Type t) {
        return queryStorage(new TrustedStorageOutputListenerByType(t));
    }

    /**
     * Returns the first activated entry whose sign passes isActivationValid, or null. Unlike
     * describeActivation, a malformed feature line throws here instead of being skipped.
     */
    public static FeatureLineLicense findActiveLicense() throws InvalidLicenseException {
        List<TrustedStorageEntry> entries = queryStorage(new TrustedStorageOutputListenerByEntitlementId(getActivatedEntitlements()));
        for (TrustedStorageEntry entry : entries) {
            FeatureLineLicense fli = new FeatureLineLicense(entry.getFeatureLine());
            if (isActivationValid(fli.getSign(), entry.getEntitlementId())) {
                return fli;
            }
        }
        return null;
    }

    /**
     * The filter listens to the "-view" output and collects matching entries. Any execution
     * failure yields an empty list, so callers cannot tell a failure from an empty storage.
     */
    public static List<TrustedStorageEntry> queryStorage(TrustedStorageOutputListener filter) {
        try {
            new ApplicationActivationExecution().execute(new String[]{"-view"}, false, filter);
            return filter.getMatchingEntries();
        } catch (DocumentOperationException ex) {
            return Collections.emptyList();
        }
    }

    public static boolean returnAllLicenses() {
        return returnLicenses(true);
    }

    /**
     * Returns every activated entitlement present in storage; doDeactivate decides whether each id
     * is also removed from "activated". An empty result gives false. LicenseFacade.deactivate runs
     * after each successful return, and the first failure shows a dialog and stops.
     */
    public static boolean returnLicenses(boolean doDeactivate) {
        List<TrustedStorageEntry> list =
                queryStorage(new TrustedStorageOutputListenerByEntitlementId(getActivatedEntitlements()));

        if (list.isEmpty()) {
            return false;
        }

        for (TrustedStorageEntry entry : list) {
            String fulfillmentId = entry.getFulfillmentId();
            try {
                returnFulfillment(fulfillmentId);
                if (doDeactivate) {
                    removeActivated(entry.getEntitlementId());
                }
                LicenseFacade.deactivate();
            } catch (DocumentOperationException ex) {
                showError("Return", ex.getMessage());
                return false;
            }
        }
        return true;
    }

    public static boolean returnBorrowed() {
        // Uses the fulfillment id of the first floating-type entry and sends "-rborrow" to the
        // server given as port@host.
        List<TrustedStorageEntry> entries = getEntriesByType(ApplicationActivationTypes.floatingType);
        String fulfillmentId = entries.get(0).getFulfillmentId();
        if (fulfillmentId != null) {
            try {
                String serverLine = FlexnetServerLicenseSource.getPort() + "@" + FlexnetServerLicenseSource.getHost();

                new ApplicationActivationExecution().execute(new String[]{"-rborrow", fulfillmentId, "-commServer", serverLine}, false);
                LicenseFacade.deactivate();
                Dialogs.showMessageDialog("The license has been returned to the server.", "License Returned", null, Dialogs.DialogIcon.INFORMATION);
                return true;
            } catch (DocumentOperationException ex) {
                showError("Borrow Return", ex.getMessage());
                return false;
            }
        }
        return false;
    }

    private static void returnFulfillment(String fulfillmentId) throws DocumentOperationException {
        new ApplicationActivationExecution().execute(new String[]{"-return", fulfillmentId}, true);
    }

    /**
     * Checks if the FLEXnet Licensing Service installed. If it is not, then the services are installed either by
     * running the installer or by guidance to the user on installation.
     *
     * @throws DocumentOperationException if this action was canceled or there was an unrecoverable installation error
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void ensureFlexnetInstalled() throws DocumentOperationException {
        // The mac service counts as installed only if a version directory matching the OS release
        // (11.6.1 for 10.4, otherwise 11.8.0) holds the service binary and the frameworks
        // directory is non-empty.
        if (SystemUtilities.isMac()) {
            boolean runningOldVersionOfMac = isOldMacOs();
            String servicePath = "/Library/Application Support/FLEXnet Publisher/Service";
            File serviceDir = new File(servicePath);
            boolean flexnetServiceInstalled = false;
            if (serviceDir.isDirectory()) {
                String[] versions = serviceDir.list();
                for (String version : versions) {
                    if ((version.matches("11.6.1") && runningOldVersionOfMac) ||
                            (version.matches("11.8.0") && !runningOldVersionOfMac)) {
                        File serviceFile = new File(servicePath + "/" + version + "/FNPLicensingService");
                        if (serviceFile.isFile()) {
                            flexnetServiceInstalled = true;
                        }
                    }
                }
            }

            File flexnetFrameworkDir = new File("/Library/Application Support/Geneious/Frameworks");
            boolean flexnetFrameworksInstalled = false;
            if (flexnetFrameworkDir.isDirectory() && flexnetFrameworkDir.list().length > 0) {
                flexnetFrameworksInstalled = true;
            }

            if (flexnetServiceInstalled && flexnetFrameworksInstalled) {
                return;
            }

            confirmInstall();
            try {
                // On newer systems "open -W" waits for the installer to exit, so its exit code is
                // meaningful. On 10.4, open returns at once, so the user is told to activate again
                // and Canceled stops this attempt quietly.
                Process p = Runtime.getRuntime().exec(runningOldVersionOfMac ? "open licensing_service/Flexnet_Tiger.pkg" :
                        "open -W licensing_service/Flexnet.pkg");
                int exitCode;
                try {
                    exitCode = p.waitFor();
                } catch (InterruptedException e) {
                    throw new DocumentOperationException("Installation of FLEXnet was interrupted: " + e.getMessage(), e);
                }
                if (exitCode != 0) {
                    throw new DocumentOperationException("Installation of FLEXnet failed with exit code " + exitCode);
                }
                if (runningOldVersionOfMac) {
                    Dialogs.showMessageDialog("<html><b>FLEXnet is being installed.</b><br><br>" +
                                    "Once the FLEXnet installer has completed successfully, activate your license again.</html>",
                            "Installing FLEXnet License", null, Dialogs.DialogIcon.INFORMATION);
                    throw new DocumentOperationException.Canceled();
                }
            } catch (IOException ex) {
                throw new DocumentOperationException(ex.getMessage() +
                        " occurred launching Flexnet.pkg to install Flexnet.", ex);
            }
        } else if (SystemUtilities.isWindows()) {
            installFlexnetWindows();
        } else if (SystemUtilities.isLinux()) {
            // Linux counts as installed when the service binary exists at the path for the JVM
            // architecture: i386 uses the 32-bit path, x86_64 or amd64 the 64-bit one.
            File linux32Path = new File("/usr/local/share/flexerasoftware/service/11.8.0/FNPLicensingService");
            File linux64Path = new File("/usr/local/share/flexerasoftware/service64/11.8.0/FNPLicensingService");
            if ((System.getProperty("os.arch").equalsIgnoreCase("i386") && linux32Path.isFile()) || ((System.getProperty("os.arch").equalsIgnoreCase("x86_64") || System.getProperty("os.arch").equalsIgnoreCase("amd64")) && linux64Path.isFile())) {
                return;
            }

            // Unrecognised architectures fall back to the 32-bit directory. The install must be
            // run as root by the user, so showManualInstallInstructions always ends in Canceled.
            String serviceDir = System.getProperty("user.dir") + "/licensing_service/linux32";
            if (System.getProperty("os.arch").equalsIgnoreCase("i386")) {
                serviceDir = System.getProperty("user.dir") + "/licensing_service/linux32";
            } else if (System.getProperty("os.arch").equalsIgnoreCase("x86_64") || System.getProperty("os.arch").equalsIgnoreCase("amd64")) {
                serviceDir = System.getProperty("user.dir") + "/licensing_service/linux64";
            }
            String flexnetServicePath = serviceDir + "/FNPLicensingService";
            showManualInstallInstructions(System.getProperty("user.dir") + "/licensing_service/install_fnp.sh \"" + flexnetServicePath + "\"");
        }
    }

    private static void installFlexnetWindows() throws DocumentOperationException {
        try {
            // The branch is chosen by OS bitness and JVM architecture. A 64-bit OS checks both the
            // 32-bit and the 64-bit service locations, each of which may prompt and install
            // separately.
            if (!is64BitWindows() && System.getProperty("os.arch").contains("86")) {
                verifyWindowsInstall(commonProgramFiles, false);
            } else if (is64BitWindows() && System.getProperty("os.arch").contains("86")) {
                verifyWindowsInstall(programFilesX86, false);
                verifyWindowsInstall(commonProgramW6432, true);
            } else if (is64BitWindows() && System.getProperty("os.arch").contains("64")) {
                // on a 64 bit Windows JVM, the os.arch property will not be 86 but 64 bit instead
                verifyWindowsInstall(programFilesX86Alt, false);
                verifyWindowsInstall(commonProgramFilesAlt, true);
            } else {
                // No OS and architecture combination matched, so nothing is installed and the user
                // is asked to install manually.
                throw new DocumentOperationException("Unknown value for os.arch when installing Flexnet. Please install manually (run installanchorservice.exe under Geneious\\activation\\<your version of windows>)");
            }
        } catch (IOException e) {
            throw new DocumentOperationException("IOException when installing FLEXnet: " + e.getMessage());
        } catch (JDOMException e) {
            throw new DocumentOperationException("Error when parsing registration xml file for FLEXnet: " + e.getMessage());
        }
    }

    /**
     * Installed means both the registration XML and the service executable exist and the XML
     * registers the expected publisher and product. allExist is evaluated first, so the XML is
     * never parsed when a file is missing.
     */
    private static void verifyWindowsInstall(String commonProgramFiles, boolean is64Bit) throws DocumentOperationException, IOException, JDOMException {
        File registrationFile = new File(commonProgramFiles + "\\Macrovision Shared\\FLEXnet Publisher\\fnp_registrations.xml");
        File serviceFile = new File(commonProgramFiles + (is64Bit ? "\\Macrovision Shared\\FLEXnet Publisher\\FNPLicensingService64.exe" : "\\Macrovision Shared\\FLEXnet Publisher\\FNPLicensingService.exe"));

        SAXBuilder sb = new SAXBuilder();
        if (!allExist(registrationFile, serviceFile) || !hasGeneiousPublisher(sb.build(registrationFile))) {
            confirmInstall();
            runInstaller(is64Bit, registrationFile, serviceFile);
        }
    }

    /**
     * Checks every file and returns false if any is not a regular file; no arguments gives true.
     */
    private static boolean allExist(File... files) throws DocumentOperationException {
        boolean exists = true;
        for (File f : files) {
            if (!f.isFile()) {
                exists = false;
            }
        }
        return exists;
    }

    /**
     * Waits for the installer to exit, then polls the expected files every 5 ms for up to 2000 ms.
     * Files present with exit code 0 is success; files present with a nonzero code, or files that
     * never appear, both throw the failure message.
     */
    private static void runInstaller(boolean is64Bit, File... files) throws DocumentOperationException {
        Process p;
        String failedToInstallMessage = "<html><b>FLEXnet install appears to have failed.</b><br><br>" +
                "Try activating your license once more, if you get this error again then you should try installing " +
                "FLEXnet manually by running \"" + win32InstallerCommand + " nordedex geneious\" or \"" + win64InstallerCommand + " nordedex geneious\" from the command line, depending on " +
                "your platform. <b>This must be done by an administrator on this computer.</b></html>";
        try {

            // The OS major version is taken from os.version, e.g. "6.1" gives 6. From 6 onward the
            // installer is launched through the Elevate helper and cmd so it can get administrator
            // rights; older versions run it directly, picking win32 only when os.arch is exactly
            // "x86".
            if (Integer.valueOf(System.getProperty("os.version").split("\\.")[0]) >= 6) {
                p = new ProcessBuilder("resources\\Elevate.exe", "cmd.exe", "/C",
                        is64Bit ? win64InstallerCommand : win32InstallerCommand,
                        "nordedex",
                        "geneious").start();
            } else {
                p = Runtime.getRuntime().exec("\"" + System.getProperty("user.dir") + "\\licensing_service\\" +
                        (System.getProperty("os.arch").equals("x86") ? "win32" : "win64") +
                        "\\installanchorservice.exe\" nordedex geneious");
            }
            try {
                int exitCode = p.waitFor();
                int timeWaited = 0;
                int waitTime = 5;
                // poll for the installed files for up to 2 seconds
                do {
                    if (allExist(files)) {
                        if (exitCode != 0) {
                            throw new DocumentOperationException(failedToInstallMessage);
                        } else {
                            return;
                        }
                    }
                    ThreadUtilities.sleep(waitTime);
                    timeWaited += waitTime;
                } while (timeWaited < 2000);
                throw new DocumentOperationException(failedToInstallMessage);
            } catch (InterruptedException e) {
                throw new DocumentOperationException("Installation of flexnet was interrupted: " + e.getMessage(), e);
            }
        } catch (IOException ex) {
            throw new DocumentOperationException(ex.getMessage() +
                    " occurred running installanchorservice.exe", ex);
        }
    }

    /**
     * Checks if we are running on Mac OS X 10.4, which uses version 11.6.1 of FLEXnet instead of 11.8.0
     *
     * @return true if running on Mac OS X 10.4
     */
    private static boolean isOldMacOs() {
        return System.getProperty("os.version").startsWith("10.4.");
    }

    /**
     * Checks if we are running on 64-bit Windows. Note that this could return true even if we are not running in a 64-bit JVM
     *
     * @return true if running in 64-bit Windows.
     */
    public static boolean is64BitWindows() {
        try {
            // Asks cmd to print the variable; any output line means it is set. An IOException,
            // such as when cmd cannot be started, gives false.
            Process process = Runtime.getRuntime().exec("cmd /c set ProgramFiles(x86)");
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            boolean hasEnv = (br.readLine() != null);
            br.close();
            return hasEnv;
        } catch (IOException e1) {
            return false;
        }
    }

    /**
     * Confirm installation of FLEXnet license service with user.
     *
     * @throws DocumentOperationException If the user does not agree to installation
     */
    private static void confirmInstall() throws DocumentOperationException {
        String message = "<html><b>FLEXnet licensing must be installed to activate this license.</b><br><br>" +
                "Geneious will now install the FLEXnet licensing service. This requires administrator rights " +
                "on this computer - contact your system administrator if necessary.</html>";
        String installButton = "Install FLEXnet";
        String result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{installButton, "Cancel"}, "FLEXnet Install Required", null, Dialogs.DialogIcon.INFORMATION), message);
        // Closing the dialog without pressing the install button also counts as cancelling.
        if (!installButton.equals(result)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    private static void showManualInstallInstructions(String command) throws DocumentOperationException {
        Dialogs.showMessageDialog(
                "In order to to activate a FLEXnet license, the FLEXnet Licensing Service needs to be installed." + "  To install it, please run the following command from your shell as root:\n\n" +
                        command +
                        "\n\nWhen you have done this, please activate your license again.",

                "Activating FLEXnet License",
                null,
                Dialogs.DialogIcon.INFORMATION
        );
        // Always throws Canceled, so activate returns false without adding an error dialog after
        // these instructions.
        throw new DocumentOperationException.Canceled();
    }

    /**
     * Checks if the FLEXnet registration document registers the geneious product.
     *
     * @param doc the document to check
     * @return true if there is a Publisher entry for "nordedex" that includes a "geneious" product
     */
    @SuppressWarnings("unchecked")
    private static boolean hasGeneiousPublisher(Document doc) {
        Element root = doc.getRootElement();
        // Every lookup uses the root element's namespace, so the document matches whether its
        // elements are in a default namespace or none. Name and product text must match exactly,
        // with no trimming.
        Namespace ns = root.getNamespace();

        Element publishersElem = root.getChild("Publishers", ns);
        if (publishersElem != null) {
            List<Element> publishers = publishersElem.getChildren("Publisher", ns);
            for (Element publisher : publishers) {
                List<Element> names = publisher.getChildren("Name", ns);
                for (Element name : names) {
                    if (name.getText().equals("nordedex")) {
                        Element productsElem = publisher.getChild("Products", ns);
                        if (productsElem != null) {
                            List<Element> products = productsElem.getChildren("Product", ns);
                            for (Element product : products) {
                                if (product.getText().equals("geneious")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Show a dialog stating an activation error has occurred
     *
     * @param activationType The type of activation giving an error
     * @param message        The error message
     */
    private static void showError(String activationType, String message) {
        Dialogs.showMessageDialog(message, activationType + " Failed", null, Dialogs.DialogIcon.ERROR);
    }
}
