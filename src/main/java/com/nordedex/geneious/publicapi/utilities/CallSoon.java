package com.nordedex.geneious.publicapi.utilities;

/**
 * The {@link com.nordedex.utilities.CallSoon} under the public API name some callers use.
 */
public class CallSoon extends com.nordedex.utilities.CallSoon {
}
