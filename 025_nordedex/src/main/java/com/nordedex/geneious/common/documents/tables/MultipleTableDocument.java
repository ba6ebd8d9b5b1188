/*
 * Bundles several single-table documents with settings for which table is shown first and the
 * labels of its table selectors. The names and labels are stored as document fields, while the
 * table list is a plain Java field written by toXML as "table" child elements and rebuilt in the
 * same order by fromXML. Its version support is the highest of 11.0, the base document's and each
 * table's.
 */
package com.nordedex.geneious.common.documents.tables;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class MultipleTableDocument extends AbstractPluginDocument implements XMLSerializable.OldVersionCompatible {

    /**
     * Not a document field, so it is saved and restored only through toXML and fromXML.
     */
    private List<SingleTableDocument> tables;

    public MultipleTableDocument(String name, List<SingleTableDocument> tables, String defaultSelectedTableName, String tableSelectorLabel, String secondaryTableSelectorLabel) {
        this.tables = tables;
        setFieldValue("name", name);
        setFieldValue("defaultSelectedTableName", defaultSelectedTableName);
        setFieldValue("tableSelectorLabel", tableSelectorLabel);
        setFieldValue("secondaryTableSelectorLabel", secondaryTableSelectorLabel);
        
        // When a secondary label is given, every table name must contain "#", otherwise
        // construction fails.
        if (secondaryTableSelectorLabel != null) {
            for(SingleTableDocument doc : tables) {
                if (!doc.getName().contains("#")) {
                    throw new IllegalArgumentException("table name " + doc.getName() + " must contain a : when a secondary table selector label is specified");
                }
            }
        }
    }

    /**
     * Leaves tables null until fromXML fills it.
     */
    public MultipleTableDocument() {
        tables = null;
    }

    public String getDefaultSelectedTableName() {
        return (String) getFieldValue("defaultSelectedTableName");
    }

    public String getTableSelectorLabel() {
        return (String) getFieldValue("tableSelectorLabel");
    }
    
    public String getSecondaryTableSelectorLabel() {
        return (String) getFieldValue("secondaryTableSelectorLabel");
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
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        // Starts at 11.0 or the base document's requirement, whichever is higher, and raises it to
        // match any table that needs more.
        Geneious.MajorVersion support = Geneious.MajorVersion.max(Geneious.MajorVersion.Version11_0, super.getVersionSupport(versionSupportType));
        for (SingleTableDocument document : tables) {
            support = Geneious.MajorVersion.max(support, document.getVersionSupport(versionSupportType));
        }
        return support;
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        // The base class writes the fields; each table is then appended as a "table" child in list
        // order.
        Element element = super.toXML(majorVersion, ProgressListener.EMPTY);
        for (SingleTableDocument table : tables) {
            element.addContent(XMLSerializer.classToXML(majorVersion, "table", table, ProgressListener.EMPTY));
        }
        return element;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);

        // Builds a fresh list, so tables from earlier state are replaced, not appended to.
        tables = new ArrayList<>();
        List<Element> children = element.getChildren("table");
        for (Element child : children) {
            tables.add(XMLSerializer.classFromXML(child, SingleTableDocument.class));
        }
    }

    public List<SingleTableDocument> getTables() {
        return tables;
    }
}
