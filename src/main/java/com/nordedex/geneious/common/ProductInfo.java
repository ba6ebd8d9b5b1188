package com.nordedex.geneious.common;

import java.net.URL;

/**
 * The product's names, version and web pages, as shown to the user (see {@link Program}).
 */
public class ProductInfo {

    public static final Website website = new Website();
    public static final UpgradeLinks upgradeLinks = new UpgradeLinks();

    public static String getProductName() {
        return Program.name();
    }

    public static String getVersion() {
        return Program.version();
    }

    public static String getShortName() {
        return Program.name();
    }

    /**
     * @return the product name with its major version, the name the user is welcomed to
     */
    public static String getWelcomeName() {
        return Program.name() + " " + Program.majorVersion();
    }

    /**
     * @return the product name with its major version, the name of the version upgraded to
     */
    public static String getUpgradeName() {
        return Program.name() + " " + Program.majorVersion();
    }

    public static class Website {
        public URL getLicensePage() {
            return Program.URLs.licenseAgreement();
        }

        /**
         * @return html for a link to the url
         */
        public String toLink(URL url) {
            return Program.URLs.asLink(url);
        }
    }

    public static class UpgradeLinks {
        /**
         * @return where an upgrade can be bought
         */
        public String getPurchaseUrl() {
            return Program.URLs.store().toString();
        }
    }
}
