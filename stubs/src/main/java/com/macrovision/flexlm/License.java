/*
 * Stand-in for com.macrovision.flexlm.License, part of a licence-server client that no registry
 * serves. There is no licence server here: the stand-in always refuses, so no licence is made.
 */
package com.macrovision.flexlm;

/**
 * A licence for one feature, checked out from a licence source or server.
 */
public class License {

    /**
     * Always refuses.
     */
    public License(FeatureSpecifier specifier, LicenseSource source) throws FlexlmException {
        throw FlexlmException.refused();
    }

    /**
     * Always refuses.
     *
     * @param server     "port@host" of the licence server
     * @param vendorInfo the program's vendor details
     */
    public License(FeatureSpecifier specifier, String server, Object vendorInfo, ConnectionDataAdapter adapter) throws FlexlmException {
        throw FlexlmException.refused();
    }

    public void setQueueMode(int queueMode) throws FlexlmException {
        throw FlexlmException.refused();
    }

    public boolean checkout(int count) throws FlexlmException {
        throw FlexlmException.refused();
    }

    public boolean checkoutIsStillQueued() throws FlexlmException {
        throw FlexlmException.refused();
    }

    public Feature getFeature() throws FlexlmException {
        throw FlexlmException.refused();
    }

    public void checkin() throws FlexlmException {
        throw FlexlmException.refused();
    }
}
