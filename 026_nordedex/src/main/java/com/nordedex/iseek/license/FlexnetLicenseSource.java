/*
 * Builds a FlexNet license from trusted storage for the first of a type's features that the
 * storage lists. For the date-versioned activation feature, it narrows the stored activations to
 * the activated feature name and accepts the first one whose version date is later than this
 * build's release date. If none qualifies, it throws an InvalidLicenseException naming the newest
 * version date it saw. Any other feature gets a specifier at version "1.0" for the fixed-version
 * activation, or at the current feature version otherwise. It also reports itself as a non-server
 * source, supplies an empty license reference and words the upgrade-expired message.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ProductInfo;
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class FlexnetLicenseSource extends FlexnetLicensing {

    @Override
    protected License createLicense(Type type) throws FlexlmException, InvalidLicenseException {
        // A new trusted-storage source is created on every call, so nothing here is cached between
        // calls.
        LicenseSource source = LicenseSource.createLicenseSource("TRUSTED_STORAGE", new GeneiousInfo(), null);

        FeatureSpecifier spec = findFeatureSpecifier(source, type.getFeatures());
        // Null means none of the type's features is in storage, and callers receive null rather
        // than an exception.
        if(spec == null) {
            return null;
        }

        // This enables or disables the method we use to prevent a user from changing their
        // computer's clock in order to successfully check a license after it has expired.
        source.enableDateSetbackDetection(false);
        return new License(spec, source);
    }

    /**
     * Returns a one-element array holding the feature whose name matches. A null name, no match,
     * or an InvalidLicenseException while reading names all fall back to the whole input array.
     */
    private static Feature[] filterByFeatureName(Feature[] features, String featureName) {
        try {
            if(featureName == null) {
                return features;
            }
            for (Feature feature : features) {
                if(featureName.equals(getFeatureName(feature))) {
                    return new Feature[] {feature};
                }
            }
        } catch (InvalidLicenseException e) {
            //can't tell
        }
        return features;
    }

    private static FeatureSpecifier findFeatureSpecifier(LicenseSource source, List<String> features) throws FlexlmException, InvalidLicenseException {
        // Features are tried in list order, and the first one present decides the outcome: either
        // a specifier is returned or an exception is thrown, so later features are never
        // consulted.
        for(String feature: features) {
            if(Arrays.asList(source.getFeatureList()).contains(feature)) {
                if(ApplicationActivationTypes.DATE_VERSIONED.featureName.equals(feature)) {
                    Feature[] applicationActivations = source.getFeatureDetails(ApplicationActivationTypes.DATE_VERSIONED.featureName);
                    if(applicationActivations != null) {
                        applicationActivations = filterByFeatureName(applicationActivations, Activation.getActivatedFeatureName());
                        Date latestReleaseDate = null;
                        String latestReleaseDateString = null;

                        // The first activation that is current wins at once; otherwise the loop
                        // keeps the newest parseable version date to put in the error message.
                        for (Feature applicationActivation : applicationActivations) {
                            if(isFeatureCurrent(applicationActivation)) {
                                return new FeatureSpecifier(applicationActivation);
                            }
                            try {
                                Date featureExpiryDate = getVersionDateFormat().parse(applicationActivation.getVersion());
                                // Order-independent maximum: for two versions that parse to dates
                                // 30 and 90 days after some point, the 90-day one is kept
                                // whichever comes first.
                                if (latestReleaseDate == null || latestReleaseDate.before(featureExpiryDate)) {
                                    latestReleaseDate = featureExpiryDate;
                                    latestReleaseDateString = new SimpleDateFormat("dd MMMM yyyy").format(Long.valueOf(latestReleaseDate.getTime()));
                                }
                            } catch (ParseException e) {
                                // An unparseable version puts its raw text in the message; a later
                                // parseable version replaces it only if its date is newer than the
                                // newest date seen so far.
                                latestReleaseDateString = applicationActivation.getVersion();
                            }
                        }
                        throw new InvalidLicenseException("This license is only valid for versions of " + ProductInfo.getProductName() + " released before " + latestReleaseDateString);
                    } else {
                        // The feature is listed, but the source returned no details for it.
                        throw new FlexlmException(-999, 0);
                    }
                } else {
                    // The fixed-version activation is always requested at "1.0"; every other
                    // feature is requested at the version from getFeatureVersion().
                    return new FeatureSpecifier(feature, ApplicationActivationTypes.FIXED_VERSION.featureName.equals(feature) ? "1.0" : getFeatureVersion());
                }
            }
        }
        return null;
    }

    private static boolean isFeatureCurrent(Feature applicationActivation) {
        try {
            // The comparison is strict, so a version date equal to the build release date does not
            // count as current; an unparseable version is never current.
            return getVersionDateFormat().parse(applicationActivation.getVersion()).getTime() > BuildInfo.getReleaseDate().getTime();
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    protected boolean isServerLicense() {
        return false;
    }

    @Override
    protected AtomicReference<License> createLicenseReference() {
        return new AtomicReference<License>();
    }

    @Override
    protected String getUpgradeExpiredMessage(AbstractLicense flexLicense, String action) {
        // The date is formatted as day, full month name and year, so the license must have a
        // non-null upgrade eligibility expiry date.
        return "Your license only includes free " + action + " upgrades to versions of " + ProductInfo.getProductName() + " released before " +
                new SimpleDateFormat("dd MMMM yyyy").format(flexLicense.getUpgradeEligiblityExpiryDate()) +
                ". To unlock " + action + " features again, you can purchase a " + action + " upgrade for a fraction of the normal license cost.";
    }
}
