package com.nordedex.activation;

import java.util.List;

/**
 * Like TrustedStorageOutputListener but only matches entries whose entitlement ID is in the given list
 *
 */
public class TrustedStorageOutputListenerByEntitlementId extends TrustedStorageOutputListener {
    private List<String> entitlementIds;

    public TrustedStorageOutputListenerByEntitlementId(List<String> entitlementIds) {
        this.entitlementIds = entitlementIds;
    }

    protected boolean inRelevantFulfillment(TrustedStorageEntry currentEntry) {
        // Uses exact equals matching. An entry with no entitlement ID line matches only if the
        // list holds null.
        return entitlementIds.contains(currentEntry.getEntitlementId());
    }

}
