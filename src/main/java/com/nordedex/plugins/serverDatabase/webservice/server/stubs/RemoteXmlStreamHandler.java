package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * Pairs a binary stream with a size that is set on its own and not read from the handler. The two
 * agree only if the sender sets both.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteXmlStreamHandler", propOrder = {
	"handler",
	"size"
})
public class RemoteXmlStreamHandler {

	@XmlMimeType("application/octet-stream")
	protected DataHandler handler;
	// Primitive int, so it reads as 0 when absent and cannot exceed 2,147,483,647.
	protected int size;

	/**
	 * Gets the value of the handler property.
	 *
	 * @return
	 * 		possible object is
	 * 		{@link javax.activation.DataHandler }
	 */
	public DataHandler getHandler() {
		return handler;
	}

	/**
	 * Sets the value of the handler property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link javax.activation.DataHandler }
	 */
	public void setHandler(DataHandler value) {
		this.handler = value;
	}

	/**
	 * Gets the value of the size property.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Sets the value of the size property.
	 */
	public void setSize(int value) {
		this.size = value;
	}

}
