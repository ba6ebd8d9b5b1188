package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order: pathInXml first, then handler.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileDataHandler", propOrder = {
	"pathInXml",
	"handler"
})
public class FileDataHandler {

	protected String pathInXml;
	// Binary content typed as application/octet-stream, so with MTOM it can travel as an
	// attachment instead of inline base64.
	@XmlMimeType("application/octet-stream")
	protected DataHandler handler;

	/**
	 * Gets the value of the pathInXml property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getPathInXml() {
		return pathInXml;
	}

	/**
	 * Sets the value of the pathInXml property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setPathInXml(String value) {
		pathInXml = value;
	}

	/**
	 * Gets the value of the handler property.
	 *
	 * @return possible object is {@link DataHandler }
	 */
	public DataHandler getHandler() {
		return handler;
	}

	/**
	 * Sets the value of the handler property.
	 *
	 * @param value allowed object is {@link DataHandler }
	 */
	public void setHandler(DataHandler value) {
		this.handler = value;
	}

}
