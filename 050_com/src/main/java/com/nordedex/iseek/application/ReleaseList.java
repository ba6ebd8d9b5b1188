/*
 * Swing panel showing one checkbox per license that can be released. create checks the Sassafras,
 * FlexNet server, LKS2 token and device-activation methods in that order and adds an entry for the
 * first that applies. It then adds an old-style concurrent entry if one exists, and one entry per
 * trust-store record that is activated and not a trial. The nested Releasable subclasses each
 * release one kind of license and, where needed, switch the preferred licensing method and reload
 * the license state. The chosen entries are handed out as a ReleaseSelection.
 */
package com.nordedex.iseek.application;

import com.nordedex.activation.ActivationRecords;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.application.licensing.IsulLicenseManager;
import com.nordedex.iseek.license.LicenseErrorFlag;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseInformation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.TrustStorageReader;
import com.nordedex.iseek.license.FlexnetLicenseInfo;
import com.nordedex.iseek.license.LicenseTrialChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

class ReleaseList extends JPanel{
    static ReleaseList create() {
        List<Releasable> list = new ArrayList<Releasable>();

        // The else-if chain adds at most one entry for the current licensing method, taking the
        // first condition that matches.
        LicensingMethod preferredLicensingMethod = GeneiousLicenseImplementation.currentLicensingMethod();
        if (preferredLicensingMethod == LicensingMethod.Sassafras) {
            list.add(new SassafrasRelease(GeneiousLicenseImplementation.getLicenseKey()));
        }
        else if (preferredLicensingMethod == LicensingMethod.Flexnet_server) {
            list.add(new FlexnetServerRelease(GeneiousLicenseImplementation.getLicenseKey()));
        }
        else if (GeneiousLicenseImplementation.isLks2Token()) {
            list.add(new Lks2TokenRelease(GeneiousLicenseImplementation.getLksToken(), GeneiousLicenseImplementation.getActivationId(), GeneiousLicenseImplementation.getLicenseDescription()));
        } else if (IsulLicenseManager.getInstance().getLicenseManager().isDeviceActivated()) {
            list.add(new DeviceLicenseRelease());
        }


        // Checked regardless of the current method, since the info is fetched even when not in
        // use.
        LicenseInformation oldStyleConcurrent = GeneiousLicenseImplementation.getOldStyleConcurrentInfoEvenIfNotInUse();


        if (oldStyleConcurrent != null) {
            OldConcurrentRelease oldConcurrentRelease = new OldConcurrentRelease(oldStyleConcurrent.getKey());
            list.add(oldConcurrentRelease);
        }

        // Trial and not-activated records are skipped. A record that throws
        // InvalidLicenseException is logged with its FID and left out.
        for (ActivationRecords.Record record : TrustStorageReader.getInstance().getRecords()) {
            try {
                if(LicenseTrialChecks.isTrial(record.getLicenseKey())){
                    continue;
                }
                if(!Activation.isActivated(record.getLicenseKey())) {
                    continue;
                }
                FlexnetLicenseInfo licenseInfo = new FlexnetLicenseInfo(record);
                list.add(new TrustStoreRelease(record, licenseInfo));
            } catch (InvalidLicenseException e) {
                Logs.fine("FID" + record.getFid() + " cannot be load from trust-store: " + e.getMessage());
            }
        }
        return new ReleaseList(list);
    }

    /**
     * Kept in the same order as the releasables passed to the constructor.
     */
    private final java.util.List<ReleasableCheckbox> checkboxes = new ArrayList<ReleasableCheckbox>();

    private ReleaseList(List<Releasable> releasables) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        for (Releasable r : releasables) {
            ReleasableCheckbox cb = new ReleasableCheckbox(r);
            checkboxes.add(cb);
            add(cb);
        }
    }

    ReleaseSelection getWhatToRelease() {
        return new ReleaseSelection(getLicensesToRelease());
    }

    int getReleaseCount() {
        return getLicensesToRelease().size();
    }

    private List<Releasable> getLicensesToRelease() {
        List<Releasable> l = new ArrayList<Releasable>();
        // With exactly one checkbox its license is returned whether or not it is ticked. With none
        // the list is empty, so getReleaseCount returns 0.
        if(checkboxes.size() == 1) {
            l.add(checkboxes.get(0).releasable);
        }
        else {
            for (ReleasableCheckbox cb : checkboxes) {
                if (cb.isSelected()) {
                    l.add(cb.releasable);
                }
            }
        }
        return l;
    }

    /**
     * Ties a checkbox to its Releasable; the label is the display name at construction time.
     */
    private static class ReleasableCheckbox extends GCheckBox {
        private final Releasable releasable;

        ReleasableCheckbox(Releasable releasable) {
            this.releasable = releasable;
            setText(releasable.getDisplayName());
        }
    }

    int checkboxCount() {
        return checkboxes.size();
    }

    /**
     * Only switches the preferred method to Flexnet_local and reloads; release2 reports success
     * every time, and no confirmation message is given.
     */
    private static class SassafrasRelease extends Releasable {

        private SassafrasRelease(String key) {
            super(key, null);
            this.displayText = formatText(GeneiousLicenseImplementation.getLicenseDescription());
        }

        @Override
        public ReleaseResult release2() {
            beforeRelease();
            LicensingMethod.setPreferredLicensingMethodDoNotSetEverSet(LicensingMethod.Flexnet_local);
            GeneiousLicenseImplementation.reload(false);
            return new ReleaseResult(true, this.displayText);
        }

        @Override
        public boolean canRelease() {
            return true;
        }

        @Override
        public String getConfirmationMessage() {
            return null;
        }
    }

    private static class OldConcurrentRelease extends Releasable {
        private final LicenseInformation licenseInfo;

        /**
         * The key is passed to the superclass, but licenseInfo is fetched again from
         * GeneiousLicenseImplementation rather than built from the key.
         */
        OldConcurrentRelease(String key) {
            super(key, null);
            licenseInfo = GeneiousLicenseImplementation.getOldStyleConcurrentInfoEvenIfNotInUse();

        }

        @Override
        public ReleaseResult release2() {
            beforeRelease();
            // A null result counts as failure, the same as false.
            Boolean result = GeneiousLicenseImplementation.clearOldStyleConcurrent();
            if (result != null && result) {
                // Checked after clearing: the method switches to Geneious and reloads only while
                // isOldStyleConcurrent still returns true.
                if(canRelease()) {
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                    GeneiousLicenseImplementation.reload(false);
                }
                return new ReleaseResult(true, getDisplayName());
            }
            else {
                return new ReleaseResult(false, getDisplayName());
            }
        }

        @Override
        public String getConfirmationMessage() {
            return null;
        }

        @Override
        public boolean canRelease() {
            return GeneiousLicenseImplementation.isOldStyleConcurrent();
        }

        @Override
        public String getDisplayName() {
            // Drops DESCRIPTION_SUFFIX from the description and appends the last six characters of
            // the key. A key shorter than six characters makes substring throw.
            String reason = LicenseErrorFlag.describeLicense(licenseInfo, licenseInfo.isExpiredAt(new Date()), true);
            // strip the standard suffix
            assert(reason.endsWith(LicenseErrorFlag.DESCRIPTION_SUFFIX));
            String s = reason.substring(0, reason.length() - LicenseErrorFlag.DESCRIPTION_SUFFIX.length());
            // add last 6 digits
            String key = licenseInfo.getKey();

            return formatText(s) + ". Key ends with " + key.substring(key.length() - 6);

        }
    }

    /**
     * On failure the preferred licensing method is left unchanged; on success it becomes
     * Flexnet_local and the license state is reloaded.
     */
    private static class FlexnetServerRelease extends Releasable {
        FlexnetServerRelease(String key) {
            super(key, null);
            this.displayText = formatText(GeneiousLicenseImplementation.getLicenseDescription());
        }

        @Override
        public ReleaseResult release2() {
            beforeRelease();
            boolean result = GeneiousLicenseImplementation.releaseFlexNetServerLicense();
            if (!result) {
                return new ReleaseResult(false, displayText);
            }

            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
            GeneiousLicenseImplementation.reload(false);
            return new ReleaseResult(true, displayText);
        }

        @Override
        public boolean canRelease() {
            return true;
        }

        @Override
        public String getConfirmationMessage() {
            return null;
        }
    }

    private static class TrustStoreRelease extends Releasable {
        final boolean isCurrentlyActivated;
        private final ActivationRecords.Record licenseEntry;

        public TrustStoreRelease(ActivationRecords.Record licenseEntry, FlexnetLicenseInfo licenseInfo) {
            // The key comes from the FlexnetLicenseInfo and the record's FID is the second
            // superclass argument.
            super(licenseInfo.getKey(), licenseEntry.getFid());
            this.licenseEntry = licenseEntry;
            this.displayText = formatText(LicenseErrorFlag.describeLicense(licenseInfo, licenseInfo.isExpiredAt(new Date()), true));
            // Computed once at construction by comparing the record's key with the currently
            // activated, non-trial single-user key; canRelease returns this stored value.
            this.isCurrentlyActivated = licenseEntry.getLicenseKey().equals(GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense());

        }

        @Override
        public ReleaseResult release2() {
            beforeRelease();

            // Trial keys are refused here with a dialog, even though create already skips trial
            // records.
            if(LicenseTrialChecks.isTrial(licenseKey)) {
                Dialogs.showMessageDialog("Cannot release trial licenses.", "Release Failed");
                return new ReleaseResult(false, getDisplayName());
            }
            else {
                // Errors returned by Activation.release are joined with no separator; an empty
                // string means the release succeeded.
                String error = StringUtilities.join("", Activation.release(Collections.singletonList(licenseEntry)));
                if(error.isEmpty()) {
                    ReleaseResult result = new ReleaseResult(true, getDisplayName());
                    // Only when this record was the active license at construction does the method
                    // switch to Geneious and reload.
                    if(canRelease()) {
                        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                        GeneiousLicenseImplementation.reload(false);
                    }
                    return result;
                }
                else {
                    Dialogs.showMessageDialog(error, "Release Failed");
                    return new ReleaseResult(false, getDisplayName());
                }
            }

        }

        @Override
        public String getConfirmationMessage() {
            return "<html><b>Are you sure you want to release your license? </b>" +
                    "<br><br>Licenses can only be released a limited number of times. " +
                    "</a><br><br>" +
                    "</html>";
        }

        @Override
        public boolean canRelease() {
            return isCurrentlyActivated;
        }

        @Override
        public String getDisplayName() {
            String fromOld = super.getDisplayName();
            // The suffix keeps the last dash, so "AAAA-BBBB-CCCC" gives "Key ends with -CCCC". A
            // key without a dash is shown in full after a colon.
            if(licenseKey.contains("-")) {
                return fromOld + ". Key ends with " + licenseKey.substring(licenseKey.lastIndexOf("-"));
            } else {
                return fromOld+": "+licenseKey;
            }
        }
    }

}
