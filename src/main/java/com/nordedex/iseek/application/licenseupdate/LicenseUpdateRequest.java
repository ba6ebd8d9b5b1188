/*
 * Jackson request body carrying a fid, key, machine and email under short JSON property names, all
 * marked required.
 */
package com.nordedex.iseek.application.licenseupdate;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseUpdateRequest {

    @JsonProperty(value = "a", required = true)
    private String fid;
    @JsonProperty(value = "b", required = true)
    private String key;
    @JsonProperty(value = "c", required = true)
    private String machine;
    @JsonProperty(value = "d", required = true)
    private String email;

    public LicenseUpdateRequest(String key, String fid, String machine, String email) {
        // fid and key must not be null; the message reports only whether each was null, never its
        // value.
        if(fid == null || key==null){
            throw new IllegalArgumentException(String.format("Illegal Arguments fid=%s, key=%s", fid==null?"null":"not null", key==null?"null":"not null"));
        }
        this.fid = fid;
        this.key = key;
        // A null machine or email becomes an empty string, so every required property has a value.
        this.machine = machine == null ? "" : machine;
        this.email = email == null ? "" : email;
    }

    @Override
    public String toString() {
        // Prints fid and machine as they are, but shows key and email only as null or notNull.
        return String.format(
                "LicenseUpdateRequest{" +
                        " fid=%s" +
                        ", key=%s" +
                        ", machine=%s" +
                        ", email=%s" +
                        " }",
                this.fid,
                this.key == null ? "null" : "notNull",
                this.machine,
                this.email == null ? "null" : "notNull");
    }
}
