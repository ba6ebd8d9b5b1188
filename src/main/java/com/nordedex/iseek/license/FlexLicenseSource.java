/*
 * Checks out a fixed, non-floating license from trusted storage by taking the first of a license
 * type's feature names that storage holds. checkoutLicense builds a trusted-storage LicenseSource,
 * asks findFeatureSpecifier for a specifier and wraps it in a License; null means no listed
 * feature is present. For the single-user feature, each stored Feature must pass an activation
 * check against its entitlement ID and carry a version date later than the build's major release
 * date. Trial features are requested at version "1.0", and all other features at the current
 * release version.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.TrustedStorageOutputListener;
import com.nordedex.geneious.common.Build;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Checks out fixed FlexLM licenses of the given types.
 */
class FlexLicenseSource extends BaseLicenseSource {

    @Override
    protected License checkoutLicense(BaseLicenseSource.Type type) throws FlexlmException, InvalidLicenseException{
        // A new trusted-storage source is created on every checkout, so nothing is cached between
        // calls.
        LicenseSource eLicenseSource = LicenseSource.createLicenseSource("TRUSTED_STORAGE", new GeneiousInfo(), null);
        FeatureSpecifier featureSpecifier = findFeatureSpecifier(eLicenseSource, type.getFeatures());
        // Null here reaches the caller as "no license of this type", not as an error.
        if(featureSpecifier == null) {
            return null;
        } else {
            // Date setback detection is switched off on this source before the License is built
            // from it.
            eLicenseSource.enableDateSetbackDetection(false);
            return new com.macrovision.flexlm.License(featureSpecifier, eLicenseSource);
        }
    }

    /**
     * Walks featureNames in order and returns on the first match, so earlier names win: for names
     * [A, B] with only B in storage, B's specifier is returned. If a single-user feature yields no
     * usable entry and nothing is thrown, the loop moves on to the next name; null comes back when
     * no name matches.
     */
    private static FeatureSpecifier findFeatureSpecifier(LicenseSource eLicenseSource, List<String> featureNames) throws FlexlmException, InvalidLicenseException {
        for(String featureName : featureNames) {
            // The feature list is re-read from the source on each iteration.
            String[] allFeatureNames = eLicenseSource.getFeatureList();
            if (Arrays.asList(allFeatureNames).contains(featureName)) {
                if(ApplicationActivationTypes.singleUserType.feature.equals(featureName)) {
                    Feature[] feature = eLicenseSource.getFeatureDetails(ApplicationActivationTypes.singleUserType.feature);
                    if (feature != null) {
                        for (Feature possibleFeature : feature) {
                            String entId = entitlementIdOf(possibleFeature);
                            String legacyActivation = possibleFeature.getSignature();
                            // The feature's signature serves as the activation value, checked
                            // against the entitlement ID, which may be null when neither vendor
                            // data nor trusted storage supplies one.
                            if (Activation.isActivationValid(legacyActivation, entId)) {
                                // The version must date strictly after the build's major release
                                // date. An equal date, or a version that fails to parse, makes
                                // isVersionNewerThanBuild return false, so the exception below is
                                // thrown.
                                if (!isVersionNewerThanBuild(possibleFeature)) {
                                    String niceVersionString;
                                    try {
                                        // Reformats the version date as day, month name and year
                                        // for the message; if it cannot be parsed, the raw version
                                        // string is used instead.
                                        niceVersionString = new SimpleDateFormat("dd MMMM yyyy").format(getReleaseDateFormat().parse(possibleFeature.getVersion()).getTime());
                                    } catch (ParseException e1) {
                                        niceVersionString = possibleFeature.getVersion();
                                    }
                                    throw new InvalidLicenseException("This license is only valid for versions of " + Program.name() + " released before " + niceVersionString);
                                }
                                return new FeatureSpecifier(possibleFeature);
                            } else {
                                // A failed activation only matters if this entitlement is still
                                // listed as activated. Otherwise this stored feature is silently
                                // skipped and the next one is tried.
                                if (Activation.getActivatedEntitlements().contains(entId)) {
                                    new Thread("Returning license with invalid preferences") {
                                        @Override
                                        public void run() {
                                            // Polls once a second until some license is active,
                                            // then returns the licenses. The exception below is
                                            // thrown at once, while this thread keeps running
                                            // independently.
                                            while (!LicenseResolver.hasActiveLicense()) {
                                                ThreadUtilities.sleep(1000);
                                            }
                                            Activation.returnLicenses(false);
                                        }
                                    }.start();
                                    throw new InvalidLicenseException("<html><b>Your license appears to have been activated on a different computer with the same user account</b><br><br>"
                                            + "Single-user Geneious licenses do not support network login; your license will only be available on the computer you most recently activated it on."
                                            + "<br><br>The activation on this computer will now be released.</html>");
                                }
                            }

                        }
                    } else {
                        // A null detail array for a feature that the list just reported is raised
                        // as a licensing error, not treated as a missing license.
                        throw new FlexlmException(-999, 0);
                    }
                } else {
                    // Non-single-user features get no activation or date check; only the requested
                    // version differs between trial and other features.
                    String version = ApplicationActivationTypes.trialType.feature.equals(featureName) ? "1.0" : getReleaseVersionString();
                    return new FeatureSpecifier(featureName, version);
                }
            }
        }
        return null;
    }

    /**
     * Parses the feature's vendor string for an entitlement ID. When that field is null, it falls
     * back to the first trusted-storage entry, using a listener that accepts every entry. Returns
     * null when the vendor string fails to parse or storage is empty.
     */
    private static String entitlementIdOf(Feature feature) throws InvalidLicenseException {
        try {
            String entitlementId = new LicenseBase.VendorData(feature.getVendorString()).entitlementId;
            if(entitlementId != null) {
                return entitlementId;
            } else {
                // Fall back to the first entry in trusted storage
                List<TrustedStorageOutputListener.TrustedStorageEntry> entitlementList = Activation.queryStorage(new TrustedStorageOutputListener() {
                    protected boolean inRelevantFulfillment(TrustedStorageEntry entry) {
                        return true;
                    }
                });
                // The loop returns on its first pass, so only the first entry is used; an empty
                // list falls through to the final return null.
                for (TrustedStorageOutputListener.TrustedStorageEntry entry : entitlementList) {
                    return entry.getEntitlementId();
                }
            }
        } catch (ParseException e) {
            return null;
        }
        return null;
    }

    /**
     * Compares millisecond timestamps, so only a strictly later version date counts as newer; a
     * parse failure gives false.
     */
    private static boolean isVersionNewerThanBuild(Feature possibleFeature) {
        try {
            return getReleaseDateFormat().parse(possibleFeature.getVersion()).getTime() > Build.majorReleaseDate().getTime();
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    protected boolean isFloating() {
        return false;
    }

    @Override
    protected AtomicReference<com.macrovision.flexlm.License> getLicenseReference() {
        // Each call returns a fresh, empty reference, so no checked-out license is held through
        // this method between calls.
        return new AtomicReference<com.macrovision.flexlm.License>();
    }

    @Override
    protected String getNotLicensedMessage(License2 licensed, String productName) {
        // Names the upgrade-eligibility expiry date as the cutoff for free upgrades.
        return "Your license only includes free " + productName + " upgrades to versions of " + Program.name() + " released before " + new SimpleDateFormat("dd MMMM yyyy").format(licensed.getUpgradeEligiblityExpiryDate()) + ". " +
                "To unlock " + productName + " features again, you can purchase a " + productName + " upgrade for a fraction of the normal license cost.";
    }
}
