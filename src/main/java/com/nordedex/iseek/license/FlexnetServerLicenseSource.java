/*
 * Floating-license source that checks out from a server whose host and port are kept in user
 * preferences. A checkout can be queued, and the static checkoutReference holds that queued
 * license across calls. hasQueuedCheckout polls it, and takeServerLicense turns it into a
 * LicenseState once it is granted.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;
import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

public class FlexnetServerLicenseSource extends BaseLicenseSource {

    private static final Preferences preferences =  Preferences.userRoot().node("flexnet_server");

    /**
     * Returns false and writes nothing when both values already match, so callers can tell whether
     * the settings actually changed.
     */
    public static boolean saveServerSettings(String host, String port){
        if(host.equals(getHost()) && port.equals(getPort())) return false;
        preferences.put("host", host);
        preferences.put("port", port);
        return true;
    }

    public static String getServerIdentity(){
        return getPort() + "@" + getHost();
    }

    public static String getHost() {
        return preferences.get("host", "localhost");
    }

    public static String getPort() {
        return preferences.get("port", "");
    }

    @Override
    protected License checkoutLicense(final Type licenseType) throws FlexlmException, InvalidLicenseException {
        // Only the first feature of the type is requested, with the release-date string as its
        // version.
        assert licenseType == Type.Floating;
        FeatureSpecifier specifier = new FeatureSpecifier(licenseType.getFeatures().get(0), getReleaseVersionString());
        ConnectionDataAdapter adapter = new ConnectionDataAdapter() {
        };
        License license = new License(specifier, FlexnetServerLicenseSource.getServerIdentity(), new GeneiousInfo(), adapter);
        license.setQueueMode(2);
        return license;
    }

    @Override
    protected boolean isFloating() {
        return true;
    }

    @Override
    protected AtomicReference<License> getLicenseReference() {
        return checkoutReference;
    }

    /**
     * Shared by every instance and passed into each wrapped license. hasQueuedCheckout
     * synchronizes on this object while it inspects and clears the reference.
     */
    private final static AtomicReference<License> checkoutReference = new AtomicReference<>();

    /**
     * Returns true only while the checkout is still queued. A checkout that is no longer queued
     * and has no feature is dropped, and the preferred method becomes waiting-for-server. A
     * FlexlmException counts as not queued.
     */
    public static boolean hasQueuedCheckout() {
        synchronized (checkoutReference){
            try {
                if(checkoutReference.get() == null) return false;
                if(checkoutReference.get().checkoutIsStillQueued()) return true;
                else if(checkoutReference.get().getFeature() == null){
                    checkoutReference.set(null);
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious_waiting_for_flexnet);
                }
            } catch (FlexlmException e) {
                // treated as not queued
            }
            return false;
        }
    }

    static LicenseState takeServerLicense(){
        try {
            // The reference is cleared only after wrapping succeeds. On either exception it keeps
            // the license and the method returns null.
            LicenseState wrapLicense = wrapLicense(new ActiveFlexNetLicenseInformation(checkoutReference.get(), true, true, checkoutReference));
            checkoutReference.set(null);
            return wrapLicense;
        } catch (InvalidLicenseException e) {
            return null;
        } catch (FlexlmException e) {
            return null;
        }
    }

    @Override
    protected String getNotLicensedMessage(License2 activatedLicense, String desiredPackage) {
        // Both arguments are ignored, so the message is the same whatever license was activated.
        return  "The license on the server does not include a free upgrade to " + Program.nameAndVersion();
    }
}
