/*
 * Holds an identifier, a name and a category for one track as final public fields.
 */
package com.nordedex.plugins.ucscAnnotation.options.trackselectionoption;

public class TrackInfo {
    public final String id;
    public final String name;
    public final String category;

    public TrackInfo(String id, String name, String category) {
        this.id = id;
        this.name = name;
        this.category = category;
    }
}
