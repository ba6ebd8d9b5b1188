package com.nordedex.activation;

/**
 * Like TrustedStorageOutputListener but only matches entries whose product ID contains the product of the given type
 *
 */
public class TrustedStorageOutputListenerByType extends TrustedStorageOutputListener {

    private final Type lookingFor;

    public TrustedStorageOutputListenerByType(Type lookingFor) {
        this.lookingFor = lookingFor;
    }

    protected boolean inRelevantFulfillment(TrustedStorageEntry currentEntry) {

        String productId = currentEntry.getProductId();
        // Substring match, so several product IDs can match one type. An entry with no product ID
        // line never matches.
        return productId != null && productId.contains(lookingFor.product);
    }

    protected boolean matchingByProduct() {
        return true;
    }
}
