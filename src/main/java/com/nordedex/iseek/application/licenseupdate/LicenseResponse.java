/*
 * Jackson-bound response body holding a single success flag, read through getSuccess.
 */
package com.nordedex.iseek.application.licenseupdate;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseResponse {
    /**
     * Bound to the JSON property named in the annotation, not to the field name.
     */
    @JsonProperty("a")
    boolean success;

    @Override
    public String toString() {
        return "Response{" + success +'}';
    }

    public boolean getSuccess() {
        return success;
    }
}
