/*
 * Creates URNs in the local namespace whose address joins the current milliseconds and a
 * process-wide counter, and tests a URN's namespace.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.URN;

public class LocalURN {
    private static final String localNamespace = "local";

    private static long unique = 0;

    public static URN generateUniqueLocalURN() {
        return generateUniqueLocalURN(".");
    }

    /**
     * Synchronized so concurrent callers never share a counter value; null or empty addressData
     * becomes ".".
     */
    public static synchronized URN generateUniqueLocalURN(String addressData) {
        String address = "" + System.currentTimeMillis() + "." + unique;
        unique++;
        if(addressData == null || addressData.length() == 0) {
            addressData = ".";
        }

        return new URN(localNamespace, addressData, address);
    }

    public static boolean isLocal(URN urn) {
        return urn.namespace.equals(localNamespace);
    }
}
