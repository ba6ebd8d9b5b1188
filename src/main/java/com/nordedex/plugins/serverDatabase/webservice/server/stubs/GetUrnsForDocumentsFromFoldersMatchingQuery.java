package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The operation's three parameters travel positionally as arg0, arg1 and arg2, in this order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUrnsForDocumentsFromFoldersMatchingQuery", propOrder = {
	"arg0",
	"arg1",
	"arg2"
})
public class GetUrnsForDocumentsFromFoldersMatchingQuery {

	// Each id becomes its own repeated arg0 element.
	@XmlElement(type = Integer.class)
	protected List<Integer> arg0;
	// Null entries are written as nil elements instead of being dropped, so list positions are
	// kept.
	@XmlElement(nillable = true)
	protected List<String> arg1;
	// When null, the element is left out.
	protected String arg2;

	/**
	 * Gets the value of the arg0 property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the arg0 property.
	 * </p>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 * getArg0().add(newItem);
	 * </pre>
	 * </p>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list {@link Integer }
	 */
	public List<Integer> getArg0() {
		// Created on first access, so this getter never returns null. An absent element and an
		// empty list look the same.
		if (arg0 == null) {
			arg0 = new ArrayList<Integer>();
		}
		return this.arg0;
	}

	/**
	 * Gets the value of the arg1 property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the arg1 property.
	 * </p>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 * getArg1().add(newItem);
	 * </pre>
	 * </p>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 */
	public List<String> getArg1() {
		// Created on first access, so this getter never returns null. An absent element and an
		// empty list look the same.
		if (arg1 == null) {
			arg1 = new ArrayList<String>();
		}
		return this.arg1;
	}

	/**
	 * Gets the value of the arg2 property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getArg2() {
		return arg2;
	}

	/**
	 * Sets the value of the arg2 property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setArg2(String value) {
		this.arg2 = value;
	}

}
