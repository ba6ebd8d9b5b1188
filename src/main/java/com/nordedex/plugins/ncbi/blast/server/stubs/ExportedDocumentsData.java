package com.nordedex.plugins.ncbi.blast.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * Payload carrying a list of UrnAndRevision entries plus one binary file. It is sent with job and
 * database requests and returned by getBlastResult.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "exportedDocumentsData", propOrder = {
    "documentDetails",
    "exportedFile"
})
public class ExportedDocumentsData {

    // nillable lets null list entries travel as nil elements instead of being dropped.
    @XmlElement(nillable = true)
    protected List<UrnAndRevision> documentDetails;
    // Binding as application/octet-stream lets JAXB carry the file as binary data instead of
    // inline text.
    @XmlMimeType("application/octet-stream")
    protected DataHandler exportedFile;

    /**
     * Gets the value of the documentDetails property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentDetails property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocumentDetails().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UrnAndRevision }
     * 
     * 
     */
    public List<UrnAndRevision> getDocumentDetails() {
        // Created on first access, so callers never get null even when the element was absent.
        if (documentDetails == null) {
            documentDetails = new ArrayList<UrnAndRevision>();
        }
        return this.documentDetails;
    }

    /**
     * Gets the value of the exportedFile property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getExportedFile() {
        return exportedFile;
    }

    /**
     * Sets the value of the exportedFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setExportedFile(DataHandler value) {
        this.exportedFile = value;
    }

}
