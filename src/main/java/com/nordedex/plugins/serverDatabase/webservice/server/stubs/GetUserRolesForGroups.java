/*
 * JAXB-bound type whose single property is a list of integers, each marshalled as a repeated arg0
 * element.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUserRolesForGroups", propOrder = {"arg0"})
public class GetUserRolesForGroups {

    // Declaring the Integer type pins each list item to an integer element, since generic type
    // information is erased at runtime.
    @XmlElement(type = Integer.class)
    protected List<Integer> arg0;

    public List<Integer> getArg0() {
        // The first access creates the list, so an absent arg0 yields an empty list instead of
        // null.
        if (arg0 == null) {
            arg0 = new ArrayList<Integer>();
        }
        return this.arg0;
    }

}
