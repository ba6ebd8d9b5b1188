package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Both lists hold document identifiers as plain strings. Their order in the message follows
 * propOrder, and a list that is empty or never created writes no elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteDocumentRemovalResult", propOrder = {
	"documentsRemoved",
	"documentsStillReferenced"
})
public class RemoteDocumentRemovalResult {

	@XmlElement(nillable=true)
	protected List<String> documentsRemoved;
	@XmlElement(nillable=true)
	protected List<String> documentsStillReferenced;

	/**
	 * Gets the value of the documentsRemoved property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the documentsRemoved property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getDocumentsRemoved().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link String }
	 */
	public List<String> getDocumentsRemoved() {
		// Never returns null. A reply that names no removed documents yields an empty list, so
		// callers can iterate without a null check.
		if (documentsRemoved == null) {
			documentsRemoved = new ArrayList<String>();
		}
		return this.documentsRemoved;
	}

	/**
	 * Gets the value of the documentsStillReferenced property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the documentsStillReferenced property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getDocumentsStillReferenced().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link String }
	 */
	public List<String> getDocumentsStillReferenced() {
		if (documentsStillReferenced == null) {
			documentsStillReferenced = new ArrayList<String>();
		}
		return this.documentsStillReferenced;
	}

}
