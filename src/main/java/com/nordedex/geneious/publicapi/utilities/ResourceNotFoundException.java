/*
 * Reports, as an unchecked IllegalStateException, that a named resource for a given class could
 * not be found, and keeps both values for callers to read back.
 */
package com.nordedex.geneious.publicapi.utilities;

/**
 * Thrown when a resource needed by a class could not be found
 */
public class ResourceNotFoundException extends IllegalStateException {

    private final Class<?> classOfResource;
    private final String resourceName;

    public ResourceNotFoundException(Class<?> classOfResource, String resourceName) {
        // The message calls getName on the class, so passing a null class throws a
        // NullPointerException while the exception itself is being constructed.
        super("Could not find resource: " + resourceName + " for class: " + classOfResource.getName());
        this.classOfResource = classOfResource;
        this.resourceName = resourceName;
    }

    public Class<?> getClassOfResource() {
        return classOfResource;
    }

    public String getResourceName() {
        return resourceName;
    }
}
