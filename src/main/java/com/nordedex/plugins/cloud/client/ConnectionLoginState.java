/*
 * Lists the login lifecycle states, including the transitional ones between logged in and logged
 * out.
 */
package com.nordedex.plugins.cloud.client;

public enum ConnectionLoginState {
    LOGGED_OUT,
    LOGGING_OUT,
    LOGGING_IN,
    LOGGED_IN,
}
