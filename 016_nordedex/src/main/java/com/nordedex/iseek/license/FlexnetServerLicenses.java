/*
 * Keeps the license server's host and port in a user preferences node and builds queueable
 * floating licenses from that address through the FlexLM library. createLicense passes them to the
 * library as "port@host". The resulting License is held in one static AtomicReference, which
 * getLicenseReference hands to the base provider. isCheckoutQueued polls that reference while a
 * checkout waits in the server queue, and checkOutQueuedLicense turns the held license into a
 * LicenseManager and clears the reference.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductInfo;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;

import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

/**
 * This type contains configuration for and is used to obtain licenses from the flexnet license server
 */
public class FlexnetServerLicenses extends LicenseProvider {
    /**
     * Node "flexnet_server" under the user root, shared by every instance and by the static
     * accessors below.
     */
    private static final Preferences preferences = Preferences.userRoot().node("flexnet_server");

    private static final String HOST_KEY = "host";
    private static final String PORT_KEY = "port";

    /**
     * Returns false and writes nothing when both values equal the stored ones, so true means the
     * stored address changed. host and port must be non-null because equals is called on them.
     */
    public static boolean setServer(String host, String port) {
        if (host.equals(getHost()) && port.equals(getPort())) {
            return false;
        }
        preferences.put(HOST_KEY, host);
        preferences.put(PORT_KEY, port);
        return true;
    }

    public static String getServerAddress() {
        return getPort() + "@" + getHost();
    }

    public static String getHost() {
        return preferences.get(HOST_KEY, "localhost");
    }

    public static String getPort() {
        return preferences.get(PORT_KEY, "");
    }

    @Override
    protected License createLicense(Type flexnetType) throws FlexlmException, InvalidLicenseException {
        // Only floating licenses come from this provider; the assert is checked only when
        // assertions are enabled.
        assert flexnetType == Type.Floating;
        // The listener drops every log message the license source reports.
        LicenseSource lSrc = LicenseSource.createLicenseSource(getServerAddress(), new GeneiousInfo(), new LicenseSourceListener() {
                public void logMessage(String s) {
                }
            });

        FeatureSpecifier specifier = createSpecifier(lSrc, flexnetType.getFeature());

        License license = new License(specifier, lSrc);
        license.setQueueMode(2);
        return license;
    }

    @Override
    protected boolean isQueueable() {
        return true;
    }

    @Override
    protected AtomicReference<License> getLicenseReference() {
        return queuedLicense;
    }

    /**
     * Static, so every instance and the static methods share one queued license; isCheckoutQueued
     * reads and clears it under this object's monitor.
     */
    private static final AtomicReference<License> queuedLicense = new AtomicReference<License>();
    /**
     * Returns true only while a held license is still waiting in the server queue. If it is no
     * longer queued and has no feature, the reference is cleared and the preferred method becomes
     * Geneious_waiting_for_flexnet. A license that does have a feature stays held for
     * checkOutQueuedLicense. A FlexlmException gives false and leaves the reference as it was.
     */
    public static boolean isCheckoutQueued() {
        synchronized (queuedLicense) {
            try {
                if (queuedLicense.get() == null) {
                    return false;
                }
                if (queuedLicense.get().checkoutIsStillQueued()) {
                    return true;
                } else if (queuedLicense.get().getFeature() == null) {
                    queuedLicense.set(null);
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious_waiting_for_flexnet);
                }
            } catch (FlexlmException e) { /* do nothing */ }
            return false;
        }
    }

    /**
     * Unlike isCheckoutQueued this does not lock queuedLicense. The reference is cleared only
     * after the conversion succeeds; on either exception it returns null and the license stays
     * held.
     */
    static LicenseManager checkOutQueuedLicense() {
        try {
            LicenseManager license = toLicenseManager(new ActiveFlexNetLicenseInformation(queuedLicense.get(), true, true, queuedLicense));
            queuedLicense.set(null);
            return license;
        } catch (InvalidLicenseException e) {
            return null;
        } catch (FlexlmException e) {
            return null;
        }
    }

    @Override
    protected String getUnsupportedLicenseMessage(LicenseData license) {
        return "The license on the server does not support " + ProductInfo.getFeatureName() + ". You can purchase a license for " + ProductInfo.getProductName() + " online at " +
                ProductInfo.Links.getUrl(ProductInfo.Links.getPurchasePage()) + ".";
    }
}
