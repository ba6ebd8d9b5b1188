/*
 * JAXB request wrapper for getDocumentTimestampsForFolder, carrying a single int parameter named
 * arg0.
 */
package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDocumentTimestampsForFolder", propOrder = "arg0")
public class GetDocumentTimestampsForFolder {

	/**
	 * As a primitive, arg0 is 0 when it is never set.
	 */
	protected int arg0;

	public int getArg0() {
		return arg0;
	}

	public void setArg0(int arg0) {
		this.arg0 = arg0;
	}

}
