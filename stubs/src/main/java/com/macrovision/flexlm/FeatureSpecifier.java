/*
 * Stand-in for com.macrovision.flexlm.FeatureSpecifier, part of a licence-server client that no
 * registry serves: names the feature and version a licence is asked for.
 */
package com.macrovision.flexlm;

public class FeatureSpecifier {

    private final String name;
    private final String version;
    private final Feature feature;

    public FeatureSpecifier(String name, String version) {
        this.name = name;
        this.version = version;
        this.feature = null;
    }

    public FeatureSpecifier(Feature feature) {
        this.name = null;
        this.version = feature.getVersion();
        this.feature = feature;
    }
}
