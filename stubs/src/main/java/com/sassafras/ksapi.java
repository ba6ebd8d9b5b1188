/*
 * Stand-in for com.sassafras.ksapi, the library of a licence-server (KeyServer) client that no
 * registry serves. The client (KeyClient) is not installed here, so it always refuses.
 */
package com.sassafras;

public final class ksapi {

    /**
     * The result of KeyInitLib when the client library is not installed.
     */
    public static final int NOT_INSTALLED = -1;

    private ksapi() {
    }

    /**
     * Loads the client library; answers NOT_INSTALLED, as it is not on this computer.
     */
    public static int KeyInitLib() {
        return NOT_INSTALLED;
    }
}
