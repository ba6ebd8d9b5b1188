/*
 * Stand-in for com.macrovision.flexlm.LicenseSource, part of a licence-server client that no
 * registry serves. There is no licence server or trusted storage here: the stand-in always
 * refuses, so no source is ever made.
 */
package com.macrovision.flexlm;

/**
 * Where licences come from: a licence server, or the local trusted storage.
 */
public class LicenseSource {

    private LicenseSource() {
    }

    /**
     * Always refuses.
     *
     * @param location   "port@host" of a licence server, or "TRUSTED_STORAGE"
     * @param vendorInfo the program's vendor details
     * @param listener   told of the source's log messages; may be null
     */
    public static LicenseSource createLicenseSource(String location, Object vendorInfo, Object listener) throws FlexlmException {
        throw FlexlmException.refused();
    }

    public String[] getFeatureList() throws FlexlmException {
        throw FlexlmException.refused();
    }

    public Feature[] getFeatureDetails(String featureName) throws FlexlmException {
        throw FlexlmException.refused();
    }

    public void enableDateSetbackDetection(boolean enable) {
    }
}
