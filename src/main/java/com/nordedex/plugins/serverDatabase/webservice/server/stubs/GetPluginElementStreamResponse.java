/*
 * JAXB wrapper for the getPluginElementStream response, whose single element carries a
 * RemoteXmlStreamHandler.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPluginElementStreamResponse", propOrder = "_return")
public class GetPluginElementStreamResponse {

	/**
	 * The field is named _return because return is a Java keyword, and the annotation maps it back
	 * to the XML element name.
	 */
	@XmlElement(name = "return")
	protected RemoteXmlStreamHandler _return;

	public RemoteXmlStreamHandler getReturn() {
		return _return;
	}

	public void setReturn(RemoteXmlStreamHandler _return) {
		this._return = _return;
	}

}
