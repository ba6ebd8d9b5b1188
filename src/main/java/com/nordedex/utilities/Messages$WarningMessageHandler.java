/*
 * Callback that takes a single warning message string.
 */
package com.nordedex.utilities;

public interface Messages$WarningMessageHandler {
        void handle(String message);
    }
