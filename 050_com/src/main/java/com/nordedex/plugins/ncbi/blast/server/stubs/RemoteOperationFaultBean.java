package com.nordedex.plugins.ncbi.blast.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteOperationFaultBean", propOrder = {
    "message",
    "stackTrace",
    "classname",
    "cause"
})
public class RemoteOperationFaultBean {

    // Holds the server-side exception message. It may be null.
    protected String message;
    // With nillable set, single list items may arrive as nil elements, so stackTrace may hold null
    // entries.
    @XmlElement(nillable = true)
    protected List<SerializableStackTraceElement> stackTrace;
    protected String classname;
    // Each cause is itself a fault bean, forming a chain. The chain ends at a null cause, so walk
    // it until null.
    protected RemoteOperationFaultBean cause;

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the stackTrace property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the stackTrace property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStackTrace().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SerializableStackTraceElement }
     * 
     * 
     */
    public List<SerializableStackTraceElement> getStackTrace() {
        // The list is created lazily, so callers never get null. An empty list means no frames
        // were sent.
        if (stackTrace == null) {
            stackTrace = new ArrayList<SerializableStackTraceElement>();
        }
        return this.stackTrace;
    }

    /**
     * Gets the value of the classname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassname() {
        return classname;
    }

    /**
     * Sets the value of the classname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassname(String value) {
        this.classname = value;
    }

    /**
     * Gets the value of the cause property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteOperationFaultBean }
     *     
     */
    public RemoteOperationFaultBean getCause() {
        return cause;
    }

    /**
     * Sets the value of the cause property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteOperationFaultBean }
     *     
     */
    public void setCause(RemoteOperationFaultBean value) {
        this.cause = value;
    }

}
