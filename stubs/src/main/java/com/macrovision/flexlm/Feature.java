/*
 * Stand-in for com.macrovision.flexlm.Feature, part of a licence-server client that no registry
 * serves: the details of a licensed feature. The stand-in client grants none, so it makes none.
 */
package com.macrovision.flexlm;

public interface Feature {

    String getVersion();

    String getIssuedDate();

    String getExpirationDate();

    String getVendorString();

    String getSignature();
}
