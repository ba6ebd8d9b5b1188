/*
 * Keeps an ordered list of history fields that together describe one event in a document's
 * history. The public constructor seeds the list with a date field holding the current epoch
 * milliseconds and a user field. The protected constructor rebuilds the list from the child
 * elements of an XML element, and toXML writes the same fields back under an "entryFields"
 * element. Callers append fields with either addField method, setOptionsValues or
 * setReferencedAnnotatedDocuments. Only the addField methods reject reserved field codes.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DocumentHistoryEntryImplementation extends DocumentHistoryEntryPrivateInterface {

    private final ArrayList<DocumentHistoryEntryField> entryFields = new ArrayList<DocumentHistoryEntryField>();

    /**
     * Built once when the class loads, so every entry made by the public constructor shares this
     * one instance and the user name read at that time.
     */
    private static final DocumentHistoryEntryField USER_FIELD = new DocumentHistoryEntryFieldImplementation("com.nordedex.user", "User", System.getProperty("user.name"));

  public DocumentHistoryEntryImplementation(String dateFieldName) {
    // The value is the current epoch milliseconds as a decimal string, and the date field is
    // always placed first in the list, ahead of the user field.
    DocumentHistoryEntryFieldImplementation dateField = new DocumentHistoryEntryFieldImplementation("com.nordedex.date", dateFieldName, "" + System.currentTimeMillis());
        entryFields.add(dateField);
        entryFields.add(USER_FIELD);
    }

  /**
   * Precondition: the list holds a field with the date code. That field's value is kept, and only
   * its display name becomes "Created".
   */
  void changeDateFieldNameToCreated() {
    DocumentHistoryEntryField dateField = null;
    for(DocumentHistoryEntryField field : entryFields) {
      if("com.nordedex.date".equals(field.getFieldCode())) {
        dateField = field;
        break;
      }
    }
    // The old field is removed and a copy is inserted at index 0, so the date field ends up first
    // wherever it was before.
    entryFields.remove(dateField);
    entryFields.add(0, new DocumentHistoryEntryFieldImplementation("com.nordedex.date", "Created", dateField.getFieldValue()));
  }


  /**
     * @param entryXML the XML from which the entry fields are read.
     */
    protected DocumentHistoryEntryImplementation(Element entryXML) {
        // Each child element becomes one field, in document order. No date or user field is added
        // here, so the list holds exactly what the XML held.
        for(Element field : (List<Element>)entryXML.getChildren()) {
            entryFields.add(DocumentHistoryEntryFieldImplementation.createInstanceFromXml(field));
        }
    }

    @Override
    public Element toXML() {
        Element entryElement = new Element("entryFields");
        for(DocumentHistoryEntryField field : entryFields) {
            entryElement.addContent(field.toXML());
        }
        return entryElement;
    }


    public void fromXML(Element xmlElement) throws XMLSerializationException {
        throw new UnsupportedOperationException();
    }

  @Override
  public String toString() {
    return entryFields.toString();
  }

  @Override
  public List<DocumentHistoryEntryField> getFields() {
        // This is a read-only view, so later additions through the add methods show through it.
        return Collections.unmodifiableList(entryFields);
    }

    @Override
    public void addField(String fieldIdentifier, String fieldName, String fieldValue) {
        // Reserved codes are the ones this class writes itself, such as the date and user fields,
        // so callers cannot add or forge them.
        if(DocumentHistoryConstants.RESERVED_FIELD_CODES.contains(fieldIdentifier)) {
            throw new IllegalArgumentException("DocumentHistoryEntryField cannot contain reserved code " + fieldIdentifier);
        }
        entryFields.add(new DocumentHistoryEntryFieldImplementation(fieldIdentifier, fieldName, fieldValue));
    }

    public void addField(DocumentHistoryEntryField field) {
        String fieldIdentifier = field.getFieldCode();
        if(DocumentHistoryConstants.RESERVED_FIELD_CODES.contains(fieldIdentifier)) {
            throw new IllegalArgumentException("DocumentHistoryEntryField cannot contain reserved code " + fieldIdentifier);
        }
        entryFields.add(field);
    }

    public void setOptionsValues(Options options) {
        if(options == null) {
            return;
        }
        // The option values are rendered as pretty-printed XML with text whitespace preserved, and
        // the whole document is stored as one string field.
        String optionString = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE)).outputString(options.valuesToXML("options"));
        DocumentHistoryEntryField field = new DocumentHistoryEntryFieldImplementation("com.nordedex.optionsValues", "Options", optionString);
        entryFields.add(field);
    }

    public void setReferencedAnnotatedDocuments(String fieldName, List<AnnotatedPluginDocument> docs) {
        List<String> docStrings = new ArrayList<String>();
        for (AnnotatedPluginDocument doc : docs) {
            StringBuilder sb = new StringBuilder();
            // Each document becomes "URN@revision", and the pieces are joined with ", ". For
            // example, two documents at revisions 3 and 1 give "urnA@3, urnB@1".
            sb.append(doc.getURN().toString()).append("@").append(doc.getRevisionNumber());
            docStrings.add(sb.toString());
        }
        String value = StringUtilities.join(", ", docStrings);
        DocumentHistoryEntryField field = new DocumentHistoryEntryFieldImplementation("com.nordedex.referencedDocuments", fieldName, value);
        entryFields.add(field);
    }

    /**
     * Shrinks the backing array to the current field count. Adding a field later grows it again.
     */
    public void trimToSize() {
        entryFields.trimToSize();
    }

}
