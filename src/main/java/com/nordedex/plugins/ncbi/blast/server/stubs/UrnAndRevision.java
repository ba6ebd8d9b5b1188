/*
 * Pairs a URN string with an int revision as a JAXB-bound value, written as urnString and then
 * revision. Plain accessors read and write both fields, and revision stays 0 when unset.
 */
package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "urnAndRevision", propOrder = {
        "urnString",
        "revision"
})
public class UrnAndRevision {
    protected String urnString;
    protected int revision;

    public String getUrnString() {
        return urnString;
    }

    public void setUrnString(String value) {
        this.urnString = value;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int value) {
        this.revision = value;
    }

}
