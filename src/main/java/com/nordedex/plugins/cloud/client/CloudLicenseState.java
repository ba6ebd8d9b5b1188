package com.nordedex.plugins.cloud.client;

/**
 * Indicates the state of the cloud license.
 */
public enum CloudLicenseState {
    ACTIVE,
    INACTIVE
}
