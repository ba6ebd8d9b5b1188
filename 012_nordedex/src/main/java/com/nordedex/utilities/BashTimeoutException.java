/*
 * Package-private operation failure with the fixed message Timeout, thrown when Bash stops
 * responding.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class BashTimeoutException extends DocumentOperationException {
    BashTimeoutException() {
        super("Timeout");
    }
}
