package com.nordedex.plugins.ncbi.blast.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB request wrapper bound by field. propOrder fixes the element order as documentsData then
 * databaseName, which must match the service schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addBlastDatabaseFromDocuments", propOrder = {
    "documentsData",
    "databaseName"
})
public class AddBlastDatabaseFromDocuments {

    // Either field may be left null. Nothing here checks them.
    protected ExportedDocumentsData documentsData;
    protected String databaseName;

    /**
     * Gets the value of the documentsData property.
     * 
     * @return
     *     possible object is
     *     {@link ExportedDocumentsData }
     *     
     */
    public ExportedDocumentsData getDocumentsData() {
        return documentsData;
    }

    /**
     * Sets the value of the documentsData property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExportedDocumentsData }
     *     
     */
    public void setDocumentsData(ExportedDocumentsData value) {
        this.documentsData = value;
    }

    /**
     * Gets the value of the databaseName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Sets the value of the databaseName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseName(String value) {
        this.databaseName = value;
    }

}
