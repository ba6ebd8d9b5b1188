/*
 * Wraps a FlexNet license: the constructor checks out one seat and copies the feature's issue
 * date, expiry date, vendor data and version-based upgrade date into final fields. For licenses
 * not served by a license server, it also looks up the matching entitlement in trusted storage to
 * get the activation id used as the key. If checkout is only queued and the caller did not ask to
 * skip the queue, the license is handed back through the AtomicReference, a dialog is shown and
 * QueuingException is thrown. A listener on the preferred licensing method releases the seat once
 * that method becomes Geneious_waiting_for_flexnet.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.FeatureLine;
import com.nordedex.activation.TrustedStorageOutputListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.util.SimpleListener;

final class ActiveFlexNetLicenseInformation extends LicenseBase {
    /**
     * Checks out the license; if it is queued instead, the license is stored in queuedLicense and a
     * {@link QueuingException} is thrown. The license is checked back in if construction fails.
     */
    ActiveFlexNetLicenseInformation(License license, boolean usingAServer, boolean shouldSkipTheQueue, AtomicReference<License> queuedLicense) throws InvalidLicenseException, FlexlmException {
        // Stays true until every field has been set, so the finally block checks the seat back in
        // on any exception path, including parse failures and a missing trusted storage entry.
        boolean checkinNeeded = true;
        try {
            this.license = license;
            this.usingServer = usingAServer;
            // Registered before checkout; the anonymous listener keeps a reference to this
            // instance and calls release() each time the preferred method changes to
            // Geneious_waiting_for_flexnet.
            LicensingMethod.addPreferredMethodListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    if(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Geneious_waiting_for_flexnet) {
                        release();
                    }
                }
            });
            // checkOut returns false when the request was queued; with shouldSkipTheQueue set, a
            // false result falls through and the feature fields are still read.
            if (!checkOut(license) && !shouldSkipTheQueue) {
                queuedLicense.set(license);
                assert license.checkoutIsStillQueued();
                showQueuingDialog();
                throw new QueuingException();
            }
            Feature feature = license.getFeature();
            // A ParseException from this or the later date parses is turned into
            // InvalidLicenseException by the catch below.
            issueDate = FeatureLine.parseDate(feature.getIssuedDate());
            // getActivationId reads usingServer, so usingServer must already be assigned before
            // this call.
            key = getActivationId(feature);
            expiryDate = FeatureLine.parseDate(feature.getExpirationDate());
            String vendorString = feature.getVendorString();
            vendorStringData = new VendorData(vendorString);
            // The version string is parsed as a date only when vendor data is non-empty; otherwise
            // there is no upgrade eligibility date.
            upgradeEligibilityExpiryDate = vendorStringData.empty ? null : FeatureLine.getVersionDateFormat().parse(feature.getVersion());
            checkinNeeded = false;
        } catch (ParseException e) {
            throw new InvalidLicenseException(e);
        } finally {
            // A FlexlmException from checkin is swallowed so it cannot replace the exception that
            // is already propagating.
            if (checkinNeeded && license != null) {
                try {
                    license.checkin();
                } catch (FlexlmException e2) {
                    //do nothing;
                }
            }
        }
    }

    private final License license;
    private final boolean usingServer;
    private final Date issueDate;
    private final Date expiryDate;
    private final Date upgradeEligibilityExpiryDate;
    private final String key;
    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        return 1;
    }

    /**
     * Being a subclass of InvalidLicenseException, it is also caught by callers that catch that
     * type; those callers must check the type to tell a queued seat from a bad license.
     */
    static class QueuingException extends InvalidLicenseException {
        public QueuingException() {
            super("");
        }
    }

    @Override
    public boolean hasKey() {
        // A key exists only for a license not served by a server and whose vendor data is
        // non-empty.
        return !usingServer && !vendorStringData.empty;
    }

    @Override
    String getKey() {
        return key;
    }

    /**
     * Keeps a trusted storage entry only if its entitlement id is among the activated entitlements
     * and its feature line signature equals the wrapped feature's signature; an unparseable
     * feature line rejects the entry.
     */
    private static class InternalTrustedStorageOutputListener extends TrustedStorageOutputListener {
        private final Feature feature;

        private InternalTrustedStorageOutputListener(Feature feature) {
            this.feature = feature;
        }


        protected boolean inRelevantFulfillment(TrustedStorageEntry entry) {
            try {
                if (!Activation.readActivatedEntitlements().contains(entry.getEntitlementId())) {
                    return false;
                }
                FeatureLine featureLine = new FeatureLine(entry.getFeatureLine());
                return  featureLine.sign.equals(feature.getSignature());
            } catch (ParseException e) {
                return false;
            }
        }
    }

     /**
      * Server licenses have no activation id and get null. Otherwise, if several entries match,
      * the first one returned by queryStorage wins, and if none match the license is rejected.
      */
     private String getActivationId(com.macrovision.flexlm.Feature feature) throws InvalidLicenseException {
        if (usingServer) {
            return null;
        }

        List<TrustedStorageOutputListener.TrustedStorageEntry> candidates = Activation.queryStorage(new InternalTrustedStorageOutputListener(feature));
        if (candidates.size() == 0) {
            throw new InvalidLicenseException("License not found in trusted storage");
        }
        return candidates.get(0).getEntitlementId();
    }

    @Override
    Date getUpgradeEligiblityExpiryDate() {
        return upgradeEligibilityExpiryDate;
    }


    /**
     * Checks out out a license
     *
     * @param license The currently active license
     * @return true if the license was successfully checked out and false if there no availible licenses and queing was
     *         used.
     * @throws com.macrovision.flexlm.FlexlmException if something went wrong
     */
    private static boolean checkOut(License license) throws FlexlmException, InvalidLicenseException {
        // An IllegalArgumentException from checkout is rethrown as InvalidLicenseException, so
        // callers only handle license and FlexLM exceptions.
        try {
            return license.checkout(1);
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseException(e);
        }
    }

    private static void showQueuingDialog() {
        Dialogs.showMessageDialog("All seats are in use.  You will be given a license from the license server when one comes available.", "No Licenses Free");
    }

    @Override
    public void release() {
        try {
            license.checkin();
        } catch (FlexlmException e) {
            //ignore
        }
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        return usingServer;
    }

    @Override
    Date getIssueDate() {
        // Returns copies so callers cannot change the stored dates; both dates stay null if the
        // feature gave none.
        return issueDate == null ? null : new Date(issueDate.getTime());
    }

    @Override
    Date getExpiryDate() {
        return expiryDate == null ? null : new Date(expiryDate.getTime());
    }

    @Override
    boolean isUsingLicenseServer() {
        return usingServer;
    }
}
