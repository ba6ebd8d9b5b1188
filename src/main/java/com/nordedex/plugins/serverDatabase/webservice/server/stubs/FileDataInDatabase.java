/*
 * JAXB-bound value that pairs a path string with an int id, serialized as pathInXml and then id.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileDataInDatabase", propOrder = {
    "pathInXml",
    "id"
})
public class FileDataInDatabase {

    protected String pathInXml;
    // As a primitive int, the id defaults to 0 when unset, so 0 cannot be distinguished from an
    // absent id.
    protected int id;

    public String getPathInXml() {
        return pathInXml;
    }

    public void setPathInXml(String value) {
        this.pathInXml = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

}
