/*
 * Groups several single-table documents into one document with a name, a default table name and
 * optional primary and secondary selector labels. The table list is held in a plain field rather
 * than as a document field, so toXML and fromXML write and read it as repeated table children
 * after the base fields. Version support and the cached XML size both depend on the tables, and
 * the size is measured as a side effect of toXML.
 */
package com.nordedex.geneious.common.documents.tables;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.utilities.XmlUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A document to display multiple tables in one view
 */
public class MultipleTableDocument extends AbstractPluginDocument implements PluginDocument.SizeRequiredToLoadIntoMemoryProvider, XMLSerializable.OldVersionCompatible  {

    public static final DocumentField HAS_ASSOCIATED_SEQUENCES = DocumentField.createBooleanField("Has Associated Sequences", "", "hasAssociatedSequences", false, false);

    private List<SingleTableDocument> tables;
    /**
     * Required in every table name when a secondary selector label is given, for example
     * "Run1#Heavy".
     */
    public static final char SUB_TABLE_SEPARATOR = '#';

    /**
     * The given list is kept, not copied, so later addTables calls add to it and it must allow
     * insertion. Labels depend on each other in order: a secondary label needs a primary label,
     * which in turn needs a default table name.
     */
    public MultipleTableDocument(String name, List<SingleTableDocument> tables, String defaultSelectedTableName, String tableSelectorLabel, String secondaryTableSelectorLabel) {
        this.tables = tables;
        if(name == null) {
            throw new NullPointerException("name must not be null");
        }
        if(tableSelectorLabel != null && defaultSelectedTableName == null) {
            throw new NullPointerException("defaultSelectedTableName must not be null when tableSelectorLabel is specified");
        }
        if(secondaryTableSelectorLabel != null && tableSelectorLabel == null) {
            throw new NullPointerException("tableSelectorLabel must not be null when secondaryTableSelectorLabel is specified");
        }
        setFieldValue("name", name);
        setFieldValue("defaultSelectedTableName", defaultSelectedTableName);
        setFieldValue("tableSelectorLabel", tableSelectorLabel);
        setFieldValue("secondaryTableSelectorLabel", secondaryTableSelectorLabel);
        if(secondaryTableSelectorLabel != null) {
            for (SingleTableDocument table : tables) {
                if(!table.getName().contains("" + SUB_TABLE_SEPARATOR)) {
                    throw new IllegalArgumentException("table name "+table.getName()+" must contain a " + SUB_TABLE_SEPARATOR + " when secondaryTableSelectorLabel parameter is specified");
                }
            }
        }
    }

    /**
     * With setDefault, the new tables go first and the first new table's name becomes the default,
     * so newTables must not be empty; otherwise the new tables are appended.
     */
    public void addTables(List<SingleTableDocument> newTables, boolean setDefault) {
        if(setDefault) {
            tables.addAll(0, newTables);
            setFieldValue("defaultSelectedTableName", newTables.get(0).getName());
        } else {
            tables.addAll(newTables);
        }
    }

    /**
     * Unlike the constructor, this keeps a copy, so later changes to the caller's list are not
     * seen.
     */
    public void setTables(List<SingleTableDocument> newTables) {
        newTables = new ArrayList<SingleTableDocument>(newTables);
        tables = newTables;
    }

    public SequenceListDocument getAssociatedSequenceList() {
        return (SequenceListDocument)getFieldValue("associatedSequenceList");
    }

    public void setAssociatedSequenceList(SequenceListDocument sequences) {
        setFieldValue("associatedSequenceList", sequences);
    }


    /**
     * Leaves tables null until fromXML fills them; getVersionSupport, toXML and getTable need a
     * non-null list.
     */
    public MultipleTableDocument() {
        this.tables = null;
    }
    public String getDefaultSelectedTableName() {
        return (String)getFieldValue("defaultSelectedTableName");
    }
    public String getTableSelectorLabel() {
        return (String)getFieldValue("tableSelectorLabel");
    }
    public String getSecondaryTableSelectorLabel() {
        return (String)getFieldValue("secondaryTableSelectorLabel");
    }
    public String getName() {
        return (String)getFieldValue("name");
    }
    public String getDescription() {
        return (String)getFieldValue("description");
    }
    public String toHTML() {
        return null;
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        // Starts from Version11_0 or the base class's answer, whichever is newer, then raises it
        // to the newest version that any table needs.
        Geneious.MajorVersion result = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{Geneious.MajorVersion.Version11_0, super.getVersionSupport(versionSupportType)});
        for (SingleTableDocument singleTableDocument : tables) {
            result = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{result, singleTableDocument.getVersionSupport(versionSupportType)});
        }
        return result;
    }

    /**
     * A value of -1 means the size has not been measured yet; each toXML run that finishes
     * overwrites it.
     */
    private AtomicLong xmlSize = new AtomicLong(-1);
    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        // One subtask for the base fields, one per table and one for measuring the size: for
        // example, five subtasks for three tables.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, tables.size()+2);
        compositeProgress.beginSubtask();
        Element element = super.toXML(version, compositeProgress);
        for (SingleTableDocument singleTableDocument : tables) {
            compositeProgress.beginSubtask();
            element.addContent(XMLSerializer.classToXML(version, "table", singleTableDocument, compositeProgress));
            if (compositeProgress.isCanceled()) {
                // Cancelling returns null before the size is measured, so xmlSize keeps its
                // previous value.
                return null;
            }
        }
        compositeProgress.beginSubtask();
        xmlSize.set(XmlUtilities.getXmlStringSize(element, new XMLOutputter(), compositeProgress, false));
        return element;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        tables = new ArrayList<SingleTableDocument>();
        // Rebuilds a fresh list in element order, decoding each child as a SingleTableDocument.
        for (Element tableElement : (List<Element>)element.getChildren("table")) {
            try {
                tables.add((SingleTableDocument)XMLSerializer.classFromXML(tableElement, SingleTableDocument.class));
            } catch (XMLSerializationException e) {
                // tables whose class comes from the nextgenBiologics plugin are skipped
                if (e.getMessage() == null || !e.getMessage().contains("class not found com.nordedex.plugins.nextgenBiologics")) {
                    throw e;
                }
            }
        }
    }

    public List<SingleTableDocument> getTables() {
        return tables;
    }

    /**
     * Returns the first table whose name equals the argument, or null when none does.
     */
    public SingleTableDocument getTable(String name) {
        for (SingleTableDocument table : tables) {
            if(table.getName().equals(name)) {
                return table;
            }
        }
        return null;
    }

    /**
     * The first call serializes the whole document at the current major version only to measure
     * it; later calls reuse the cached value.
     */
    public long getSizeRequiredToLoadIntoMemory() {
        if(xmlSize.get() == -1) {
            toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
        }
        return xmlSize.get();
    }
}
