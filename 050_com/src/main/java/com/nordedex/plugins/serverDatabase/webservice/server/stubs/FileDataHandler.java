/*
 * JAXB-bound value that pairs a path string with a binary DataHandler and a long size, serialized
 * in the order pathInXml, handler, size.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileDataHandler", propOrder = {
    "pathInXml",
    "handler",
    "size"
})
public class FileDataHandler {

    protected String pathInXml;
    // The octet-stream MIME type makes JAXB treat the handler's content as raw binary data rather
    // than as text.
    @XmlMimeType("application/octet-stream")
    protected DataHandler handler;
    // A primitive long defaults to 0 when it is never set, so a zero size cannot be told apart
    // from a missing one.
    protected long size;

    public String getPathInXml() {
        return pathInXml;
    }

    public void setPathInXml(String value) {
        this.pathInXml = value;
    }

    public DataHandler getHandler() {
        return handler;
    }

    public void setHandler(DataHandler value) {
        this.handler = value;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long value) {
        this.size = value;
    }

}
