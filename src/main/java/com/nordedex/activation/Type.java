package com.nordedex.activation;

public class Type
{
    /**
     * The fulfillment type identifier, as looked up by {@link Types#get(String)}
     */
    public final String identifier;
    /**
     * The FLEXlm feature for the product e.g. adsk_vs
     */
    public final String feature;
    /**
     * An identifier used to recognize this product in trusted storage product IDs.
     */
    public final String product;

    /**
     * Note the argument order: product comes before feature, unlike the field order.
     */
    public Type(String identifier, String product, String feature)
    {
        this.identifier = identifier;
        this.product = product;
        this.feature = feature;
    }
}
