package com.nordedex.plugins.ncbi.blast.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDatabasesResponse", propOrder = {
    "_return"
})
public class GetDatabasesResponse {

    // Each repeated "return" element becomes one list item. The underscore keeps the name off the
    // Java keyword.
    @XmlElement(name = "return")
    protected List<ServerBlastDatabase> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ServerBlastDatabase }
     * 
     * 
     */
    public List<ServerBlastDatabase> getReturn() {
        // The list is created lazily, so callers never get null. An empty list means the response
        // held no database entries.
        if (_return == null) {
            _return = new ArrayList<ServerBlastDatabase>();
        }
        return this._return;
    }

}
