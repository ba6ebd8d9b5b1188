package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getCurrentFolderDetailsResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="getCurrentFolderDetailsResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="remoteFolderRow" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCurrentFolderDetailsResponse", propOrder = {
    "_return"
})
public class GetCurrentFolderDetailsResponse {

    // The schema element is called "return", which is a Java keyword. The field is therefore
    // _return, and this annotation restores the wire name. The propOrder entry above names the
    // field, so it has to change if the field is renamed.
    @XmlElement(name = "return")
    protected List<RemoteFolderRow> _return;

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
     * {@link RemoteFolderRow }
     *
     *
     */
    public List<RemoteFolderRow> getReturn() {
        // Under field access JAXB sets this field directly and leaves it null when a reply has no
        // return elements. Creating the list here means callers get an empty list, never null.
        if (_return == null) {
            _return = new ArrayList<RemoteFolderRow>();
        }
        return this._return;
    }

}
