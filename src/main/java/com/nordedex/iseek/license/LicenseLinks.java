package com.nordedex.iseek.license;

import com.nordedex.geneious.common.updatedProperties.UrlStrings;

/**
 * Links shown in license messages, read from the URL strings in properties.txt.
 */
public final class LicenseLinks {
    private LicenseLinks() {
    }

    /**
     * The page where a trial can be requested, or the store page when no trial page is listed.
     */
    public static String getTrialUrl() {
        String trialUrl = UrlStrings.get().getUrlString("TRIAL");
        return trialUrl != null ? trialUrl : UrlStrings.get().getUrlString("STORE");
    }
}
