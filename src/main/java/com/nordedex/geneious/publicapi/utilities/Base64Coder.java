package com.nordedex.geneious.publicapi.utilities;

/**
 * The {@link com.nordedex.utilities.Base64Coder} under the public API name some callers use.
 */
public class Base64Coder extends com.nordedex.utilities.Base64Coder {
}
