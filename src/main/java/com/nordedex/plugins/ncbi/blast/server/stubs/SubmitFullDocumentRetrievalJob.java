/*
 * Request bean for a full-document retrieval job, bound by JAXB through its fields in propOrder
 * sequence. Callers set the scalar fields and the documents through setters, and add exclusions
 * through the list getter.
 */
package com.nordedex.plugins.ncbi.blast.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "submitFullDocumentRetrievalJob", propOrder = {
    "geneiousVersion",
    "pluginVersion",
    "program",
    "documents",
    "urnsToNotRetrieve"
})
public class SubmitFullDocumentRetrievalJob {

    // This is the only field that overrides its element name, giving it a capital G.
    @XmlElement(name = "GeneiousVersion")
    protected String geneiousVersion;
    protected String pluginVersion;
    protected String program;
    protected ExportedDocumentsData documents;
    // Has no setter: fill it through getUrnsToNotRetrieve.
    protected List<String> urnsToNotRetrieve;

    public String getGeneiousVersion() {
        return geneiousVersion;
    }

    public void setGeneiousVersion(String value) {
        this.geneiousVersion = value;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String value) {
        this.pluginVersion = value;
    }

    public String getProgram() {
        return program;
    }

    public void setProgram(String value) {
        this.program = value;
    }

    public ExportedDocumentsData getDocuments() {
        return documents;
    }

    public void setDocuments(ExportedDocumentsData value) {
        this.documents = value;
    }

    // Creates the list on first use, so the method never returns null and the caller edits this
    // request's own list in place.
    public List<String> getUrnsToNotRetrieve() {
        if (urnsToNotRetrieve == null) {
            urnsToNotRetrieve = new ArrayList<String>();
        }
        return this.urnsToNotRetrieve;
    }

}
