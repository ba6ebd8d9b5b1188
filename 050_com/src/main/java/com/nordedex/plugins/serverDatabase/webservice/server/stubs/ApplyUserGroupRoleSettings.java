/*
 * JAXB-bound request body that pairs a RemoteGroup with a list of RemoteRoleEntry values,
 * serialized as the elements arg0 and then arg1; JAXB fills the fields directly.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "applyUserGroupRoleSettings", propOrder = {
    "arg0",
    "arg1"
})
public class ApplyUserGroupRoleSettings {

    protected RemoteGroup arg0;
    protected List<RemoteRoleEntry> arg1;

    public RemoteGroup getArg0() {
        return arg0;
    }

    public void setArg0(RemoteGroup value) {
        this.arg0 = value;
    }

    // There is no setter for the list. It is created empty on first access, so callers add entries
    // to the returned live list.
    public List<RemoteRoleEntry> getArg1() {
        if (arg1 == null) {
            arg1 = new ArrayList<RemoteRoleEntry>();
        }
        return this.arg1;
    }

}
