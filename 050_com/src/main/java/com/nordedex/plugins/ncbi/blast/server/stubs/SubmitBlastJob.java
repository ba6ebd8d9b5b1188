/*
 * Holds the request for a BLAST job submission as a JAXB-bound bean. Callers fill the fields
 * through the setters and fill the extended-options list through its getter, and JAXB then reads
 * each field directly. The sequence selection travels as binary content, and the exported
 * documents travel as a nested bound type. No method checks or relates the values: whatever is set
 * is what gets marshalled.
 */
package com.nordedex.plugins.ncbi.blast.server.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB binds the protected fields and ignores the accessors. propOrder fixes
 * the XML element order, so any new bound field must also be listed here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "submitBlastJob", propOrder = {
        "geneiousVersion",
        "pluginVersion",
        "documents",
        "sequenceSelection",
        "extendedOptions",
        "database",
        "program",
        "maxHits",
        "extendRange",
        "fullyAnnotateHitDocuments",
        "filterResultsIntoListsBasedOnHavingHits",
        "queryCentricResultOnly"
})
public class SubmitBlastJob {

    // This is the only field whose element name differs from its field name: it is written with a
    // capital G.
    @XmlElement(name = "GeneiousVersion")
    protected String geneiousVersion;
    protected String pluginVersion;
    protected ExportedDocumentsData documents;
    // Declares the handler's content as raw octet-stream, so JAXB treats it as binary data rather
    // than text.
    @XmlMimeType("application/octet-stream")
    protected DataHandler sequenceSelection;
    // Has no setter: callers add entries to the list that getExtendedOptions returns.
    protected List<StringToStringEntry> extendedOptions;
    protected String database;
    protected String program;
    // These primitives read 0 or false when never set, so an unset count or flag is still sent
    // with that value rather than left out.
    protected int maxHits;
    protected int extendRange;
    protected boolean fullyAnnotateHitDocuments;
    protected boolean filterResultsIntoListsBasedOnHavingHits;
    protected boolean queryCentricResultOnly;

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

    public ExportedDocumentsData getDocuments() {
        return documents;
    }

    public void setDocuments(ExportedDocumentsData value) {
        this.documents = value;
    }

    public DataHandler getSequenceSelection() {
        return sequenceSelection;
    }

    public void setSequenceSelection(DataHandler value) {
        this.sequenceSelection = value;
    }

    // Creates the list on the first call, so the method never returns null and edits to the
    // returned list change this request directly.
    public List<StringToStringEntry> getExtendedOptions() {
        if (extendedOptions == null) {
            extendedOptions = new ArrayList<StringToStringEntry>();
        }
        return this.extendedOptions;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String value) {
        this.database = value;
    }

    public String getProgram() {
        return program;
    }

    public void setProgram(String value) {
        this.program = value;
    }

    public int getMaxHits() {
        return maxHits;
    }

    public void setMaxHits(int value) {
        this.maxHits = value;
    }

    public int getExtendRange() {
        return extendRange;
    }

    public void setExtendRange(int value) {
        this.extendRange = value;
    }

    public boolean isFullyAnnotateHitDocuments() {
        return fullyAnnotateHitDocuments;
    }

    public void setFullyAnnotateHitDocuments(boolean value) {
        this.fullyAnnotateHitDocuments = value;
    }

    public boolean isFilterResultsIntoListsBasedOnHavingHits() {
        return filterResultsIntoListsBasedOnHavingHits;
    }

    public void setFilterResultsIntoListsBasedOnHavingHits(boolean value) {
        this.filterResultsIntoListsBasedOnHavingHits = value;
    }

    public boolean isQueryCentricResultOnly() {
        return queryCentricResultOnly;
    }

    public void setQueryCentricResultOnly(boolean value) {
        this.queryCentricResultOnly = value;
    }

}
