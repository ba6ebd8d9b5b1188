/*
 * Connection states that the retrying wrapper reports through retry-state events.
 */
package com.nordedex.plugins.cloud.client;

public enum ConnectionRetryState {
    CONNECTED,
    RETRYING,
    DISCONNECTED
}
