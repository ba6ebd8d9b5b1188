/*
 * Finds a Type by fulfillment identifier, scanning the list a subclass returns from values().
 */
package com.nordedex.activation;

import java.util.List;

public abstract class Types {

    public abstract List<Type> values();

    public Type get(String fulfillmentType) {
        for (Type type : values()) {
            // The first match wins, and a null argument throws NullPointerException here.
            if(fulfillmentType.equals(type.identifier)) {
                return type;
            }
        }
        throw new RuntimeException("Unknown fulfillment  type: " + fulfillmentType);
    }
}
