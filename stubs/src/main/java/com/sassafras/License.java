/*
 * Stand-in for com.sassafras.License, part of a licence-server (KeyServer) client that no registry
 * serves. There is no key server here: the stand-in always refuses, so a licence made here never
 * holds a key.
 */
package com.sassafras;

/**
 * A request for a key of one product from the key server.
 */
public class License {

    private final int productId;
    private final String productName;

    public License(int productId, String productName) {
        this.productId = productId;
        this.productName = productName;
    }

    /**
     * Whether the key server has granted a key; it never does here.
     */
    public boolean valid() {
        return false;
    }

    /**
     * Gives the key back to the server. No key is ever granted here, so there is none to give back.
     */
    public void release() {
    }
}
