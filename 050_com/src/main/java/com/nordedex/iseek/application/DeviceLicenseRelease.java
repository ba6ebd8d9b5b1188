/*
 * Releases a device-bound license through the license manager held by IsulLicenseManager. Release
 * is offered only while that manager reports the device as activated. The confirmation text is
 * built from the client's release allowance, so the user sees how many releases remain before
 * confirming.
 */
package com.nordedex.iseek.application;

import com.nordedex.iseek.application.licensing.LicenseManager;
import com.nordedex.iseek.application.licensing.IsulLicenseManager;
import com.nordedex.isul.IsulClient;
import com.nordedex.isul.ReleaseAllowance;
import com.nordedex.isul.options.RequestOption;

public class DeviceLicenseRelease extends Releasable {
    /**
     * Passes null for both superclass arguments because this release works on the device as a
     * whole, not on a stored key.
     */
    protected DeviceLicenseRelease() {
        super(null, null);
    }

    @Override
    ReleaseResult release2() {
        // Any exception from the release becomes a failed ReleaseResult carrying the exception's
        // message, so callers get a result instead of an exception.
        try {
            IsulLicenseManager.getInstance().getLicenseManager().releaseDevice();
            return new ReleaseResult(true, "License has been released successfully");
        } catch (Exception e) {
            return new ReleaseResult(false, e.getMessage());
        }
    }

    @Override
    String getConfirmationMessage() {
        LicenseManager manager = IsulLicenseManager.getInstance().getLicenseManager();
        IsulClient finder = IsulLicenseManager.getInstance().getClient();
        // The allowance is only queried for a present, device-bound license. With a limited
        // policy, no releases used gives the maximum and the period. None remaining gives the
        // generic warning. Otherwise the count is shown; for example, max 3 and used 1 gives "You
        // have 2 release(s) available".
        if(manager.getLicense() != null && manager.getLicense().isDeviceBound()) {
            ReleaseAllowance license = finder.getReleaseAllowance(new RequestOption[0]);
            if (!license.getPolicy().isLimited()) {
                return "<html><b>Are you sure you want to release your license? </b><br><br>Licenses can only be released a limited number of times. </a><br><br></html>";
            } else if (license.getReleasesUsed() == 0) {
                return "<b>Are you sure you wish to release this device?</b><br/><br/>You can release up to " + license.getMaxReleases() + " times every " + license.getPeriodDays() + " days.";
            } else {
                if ((license.getMaxReleases() - license.getReleasesUsed()) <= 0) {
                    return "<b>Are you sure you wish to release this device?</b><br/><br/>Licenses can only be released a limited number of times.";
                } else if (license.getReleasesUsed() > 0) {
                    return "<b>Are you sure you wish to release this device?</b><br/><br/>You have " + (license.getMaxReleases() - license.getReleasesUsed()) + " release(s) available for the next " + license.getPeriodDays() + " days.";
                }
            }
        }
        // Reached when there is no license, the license is not device-bound, or none of the
        // branches above returned.
        return "<html><b>Are you sure you want to release your license? </b><br><br>Licenses can only be released a limited number of times. </a><br><br></html>";
    }

    @Override
    boolean canRelease() {
        return IsulLicenseManager.getInstance().getLicenseManager().isDeviceActivated();
    }
}
