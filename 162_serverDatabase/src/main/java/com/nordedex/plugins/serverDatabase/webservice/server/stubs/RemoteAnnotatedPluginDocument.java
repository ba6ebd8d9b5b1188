package com.nordedex.plugins.serverDatabase.webservice.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so marshalling reads and writes the fields and bypasses the getters
 * below. A list never reached through its getter stays null and writes no elements at all. The
 * propOrder fixes the element order in the message and must name every field. A field added,
 * renamed or removed here has to change there too, or JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteAnnotatedPluginDocument", propOrder = {
	"urnString",
	"refUrnStrings",
	"unread",
	"annotatedDocumentHandler",
	"pluginDocumentHandler" ,
	"fileHandlers",
	"docFieldHandlers",
	"booleanIndexValues",
	"dateIndexValues",
	"doubleIndexValues",
	"floatIndexValues",
	"integerIndexValues",
	"longIndexValues",
	"stringIndexValues"
})
public class RemoteAnnotatedPluginDocument {

	// Null when the message carried no urn element; the getter supplies no default.
	protected String urnString;
	// Null entries inside this list are written as nil elements instead of being dropped, so the
	// remaining entries keep their positions.
	@XmlElement(nillable=true)
	protected List<String> refUrnStrings;
	// A primitive, so it is always written, and it stays false when the element is absent from an
	// incoming message.
	protected boolean unread;
	// Mapped as raw binary, so the content travels as base64 or as an attachment, not as parsed
	// XML, and is read through the handler's stream.
	@XmlMimeType("application/octet-stream")
	protected DataHandler annotatedDocumentHandler;
	// Same binary mapping as the annotated document. Either handler may be null if the sender left
	// it out.
	@XmlMimeType("application/octet-stream")
	protected DataHandler pluginDocumentHandler;
	@XmlElement(nillable=true)
	protected List<FileDataHandler> fileHandlers;
	// The mime type applies to each entry of the list, so every entry travels as its own binary
	// element.
	@XmlElement(nillable=true)
	@XmlMimeType("application/octet-stream")
	protected List<DataHandler> docFieldHandlers;
	// Index values are split into one list per value type because each element type maps to its
	// own XML type. A value belongs in the list that matches its class.
	@XmlElement(nillable=true)
	protected List<BooleanIndexValue> booleanIndexValues;
	@XmlElement(nillable=true)
	protected List<DateIndexValue> dateIndexValues;
	@XmlElement(nillable=true)
	protected List<DoubleIndexValue> doubleIndexValues;
	@XmlElement(nillable=true)
	protected List<FloatIndexValue> floatIndexValues;
	@XmlElement(nillable=true)
	protected List<IntegerIndexValue> integerIndexValues;
	@XmlElement(nillable=true)
	protected List<LongIndexValue> longIndexValues;
	@XmlElement(nillable=true)
	protected List<StringIndexValue> stringIndexValues;

	/**
	 * Gets the value of the urnString property.
	 *
	 * @return
	 * 		possible object is
	 * 		{@link String }
	 */
	public String getUrnString() {
		return urnString;
	}

	/**
	 * Sets the value of the urnString property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link String }
	 */
	public void setUrnString(String value) {
		this.urnString = value;
	}

	/**
	 * Gets the value of the refUrnStrings property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the refUrnStrings property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getRefUrnStrings().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link String }
	 */
	public List<String> getRefUrnStrings() {
		// Created on first access, so callers never get null. After unmarshalling, an absent
		// element and an empty list look the same here.
		if (refUrnStrings == null) {
			refUrnStrings = new ArrayList<String>();
		}
		return this.refUrnStrings;
	}

	/**
	 * Gets the value of the unread property.
	 */
	public boolean isUnread() {
		return unread;
	}

	/**
	 * Sets the value of the unread property.
	 */
	public void setUnread(boolean value) {
		this.unread = value;
	}

	/**
	 * Gets the value of the annotatedDocumentHandler property.
	 *
	 * @return
	 * 		possible object is
	 * 		{@link javax.activation.DataHandler }
	 */
	public DataHandler getAnnotatedDocumentHandler() {
		return annotatedDocumentHandler;
	}

	/**
	 * Sets the value of the annotatedDocumentHandler property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link javax.activation.DataHandler }
	 */
	public void setAnnotatedDocumentHandler(DataHandler value) {
		this.annotatedDocumentHandler = value;
	}

	/**
	 * Gets the value of the pluginDocumentHandler property.
	 *
	 * @return
	 * 		possible object is
	 * 		{@link javax.activation.DataHandler }
	 */
	public DataHandler getPluginDocumentHandler() {
		return pluginDocumentHandler;
	}

	/**
	 * Sets the value of the pluginDocumentHandler property.
	 *
	 * @param value
	 * 		allowed object is
	 * 		{@link javax.activation.DataHandler }
	 */
	public void setPluginDocumentHandler(DataHandler value) {
		this.pluginDocumentHandler = value;
	}

	/**
	 * Gets the value of the fileHandlers property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the fileHandlers property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getFileHandlers().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link FileDataHandler }
	 */
	public List<FileDataHandler> getFileHandlers() {
		// The same lazy creation applies to every list getter. Calling one before marshalling
		// turns a null field into an empty list, which still writes no elements.
		if (fileHandlers == null) {
			fileHandlers = new ArrayList<FileDataHandler>();
		}
		return this.fileHandlers;
	}

	/**
	 * Gets the value of the docFieldHandlers property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the docFieldHandlers property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getDocFieldHandlers().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link javax.activation.DataHandler }
	 */
	public List<DataHandler> getDocFieldHandlers() {
		if (docFieldHandlers == null) {
			docFieldHandlers = new ArrayList<DataHandler>();
		}
		return this.docFieldHandlers;
	}

	/**
	 * Gets the value of the booleanIndexValues property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the booleanIndexValues property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getBooleanIndexValues().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link BooleanIndexValue }
	 */
	public List<BooleanIndexValue> getBooleanIndexValues() {
		if (booleanIndexValues == null) {
			booleanIndexValues = new ArrayList<BooleanIndexValue>();
		}
		return this.booleanIndexValues;
	}

	/**
	 * Gets the value of the dateIndexValues property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the dateIndexValues property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getDateIndexValues().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link DateIndexValue }
	 */
	public List<DateIndexValue> getDateIndexValues() {
		if (dateIndexValues == null) {
			dateIndexValues = new ArrayList<DateIndexValue>();
		}
		return this.dateIndexValues;
	}

	/**
	 * Gets the value of the doubleIndexValues property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the doubleIndexValues property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getDoubleIndexValues().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link DoubleIndexValue }
	 */
	public List<DoubleIndexValue> getDoubleIndexValues() {
		if (doubleIndexValues == null) {
			doubleIndexValues = new ArrayList<DoubleIndexValue>();
		}
		return this.doubleIndexValues;
	}

	/**
	 * Gets the value of the floatIndexValues property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the floatIndexValues property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getFloatIndexValues().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link FloatIndexValue }
	 */
	public List<FloatIndexValue> getFloatIndexValues() {
		if (floatIndexValues == null) {
			floatIndexValues = new ArrayList<FloatIndexValue>();
		}
		return this.floatIndexValues;
	}

	/**
	 * Gets the value of the integerIndexValues property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the integerIndexValues property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getIntegerIndexValues().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link IntegerIndexValue }
	 */
	public List<IntegerIndexValue> getIntegerIndexValues() {
		if (integerIndexValues == null) {
			integerIndexValues = new ArrayList<IntegerIndexValue>();
		}
		return this.integerIndexValues;
	}

	/**
	 * Gets the value of the longIndexValues property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the longIndexValues property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getLongIndexValues().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link LongIndexValue }
	 */
	public List<LongIndexValue> getLongIndexValues() {
		if (longIndexValues == null) {
			longIndexValues = new ArrayList<LongIndexValue>();
		}
		return this.longIndexValues;
	}

	/**
	 * Gets the value of the stringIndexValues property.
	 * <p/>
	 * <p/>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the stringIndexValues property.
	 * <p/>
	 * <p/>
	 * For example, to add a new item, do as follows:
	 * <p/>
	 * <pre>
	 *    getStringIndexValues().add(newItem);
	 * </pre>
	 * <p/>
	 * <p/>
	 * <p/>
	 * Objects of the following type(s) are allowed in the list
	 * {@link StringIndexValue }
	 */
	public List<StringIndexValue> getStringIndexValues() {
		if (stringIndexValues == null) {
			stringIndexValues = new ArrayList<StringIndexValue>();
		}
		return this.stringIndexValues;
	}

}
