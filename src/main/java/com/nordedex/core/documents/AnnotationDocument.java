/*
 * Holds one annotation's field values in a map keyed by field code, linked to a DocumentDefinition
 * that supplies its name, code and field list. toHTMLFragment renders either the definition's
 * fields in order or, without a definition, every stored value, undoing the escapes of
 * encodeAnnotationStringText. toElement and fromElement save and restore code, name and values
 * through DocumentSerializer; the definition itself is not restored, so setDocumentDefinition is
 * needed before getCode, toString or toElement.
 */
package com.nordedex.core.documents;

import com.nordedex.utilities.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class AnnotationDocument implements Annotation
{
    private DocumentDefinition documentDefinition = null;
    private String name;
    private String code;
    private Map fieldValues = new HashMap();

    /**
     * The documentDefinition is later set with a call to setDocumentDefinition
     */
    public AnnotationDocument(){}

    /**
     * Keeps the caller's map itself rather than a copy, so later changes through either reference
     * are shared.
     */
    public AnnotationDocument(Map fieldValues)
    {
        this.fieldValues = fieldValues;
    }

    /**
     * Decodes the specified field name.
     *
     * @param fieldName The code used to decode to string
     * @return The decoded name of the field.
     */
    public static String decodeAnnotationFieldName(String fieldName)
    {
       return Utils.decodeFieldName(fieldName);
    }

    public static String encodeAnnotationFieldName(String fieldCode)
    {
        return Utils.encodeFieldName(fieldCode);
    }

    public String toHTMLFragment()
    {
        String html = "";
        // With a definition, fields appear in the definition's key order and a field with no
        // stored value prints just its label; without one, every stored key is shown under its
        // decoded field name, in the map's iteration order.
        DocumentDefinition annotationDocument = getDocumentDefinition();
        if(annotationDocument != null)
        {
            Iterator fieldKeysIterator = annotationDocument.getFieldKeys().iterator();
            html += "<h3>" + decodeAnnotationStringText(annotationDocument.getName()) + "</h3><pre>";
            while(fieldKeysIterator.hasNext())
            {
                String currentFieldCode = (String)fieldKeysIterator.next();
                Field field = annotationDocument.getField(currentFieldCode);
                html +=  annotationFieldToHTML(field.getName(),getFieldValue(field.getCode()));
            }
        }else{
            html += "<h3>" + decodeAnnotationStringText(getName()) + "</h3><pre>";

            Iterator fieldKeysIterator = getFieldValues().keySet().iterator();
            while(fieldKeysIterator.hasNext())
            {
                String currentFieldCode = (String)fieldKeysIterator.next();
                Object currentFieldValue = getFieldValues().get(currentFieldCode);
                String currentFieldName = decodeAnnotationFieldName(currentFieldCode);
                html += annotationFieldToHTML(currentFieldName,currentFieldValue);

            }

        }
        html += "</pre>";
        return html;
    }


    /**
     * Use this to display annotation fields in HTML.
     *
     * @return HTML to display the field in a reasonable way.
     */
    private String annotationFieldToHTML(String fieldName,Object fieldValue)
    {
        String html = "";
        if(fieldValue instanceof Date)
        {
            html += "<b>" + fieldName + "</b>: " + DocumentSerializer.prettyDateFormat.format(fieldValue);
        }
        else if(fieldValue instanceof URL)
        {
            html += "<b>" + fieldName + "</b>: " + "<a href=\"" + fieldValue + "\">" +
                    fieldValue + "</a>";

        }
        else if(fieldValue instanceof String)
        {
            String string = "" + fieldValue;

            // Encoded text marks newlines as _02, so such a value starts on a new line after the
            // label; decoding runs before escaping, so an encoded < (_04) becomes &#060; and shows
            // literally.
            if(string.contains("_02")) //_02 is Return - this is enough to say its a block of text
            {
                html += "<b>" + fieldName + "</b>:<br>" + escapeHTMLLogicals(decodeAnnotationStringText(""+ string));
            }else{
                   html += "<b>" + fieldName + "</b>: " + escapeHTMLLogicals(decodeAnnotationStringText(""+ string));
            }

        }
        else if(fieldValue == null)
        {
            html +=  "<b>" + fieldName + "</b>: ";
        }
        else{
            html +=  "<b>" + fieldName + "</b>: " + fieldValue;
        }
        html += "<br>";
        return html;
    }

    public String toString()
    {
        // Needs a definition to be set; unlike getName it does not fall back to the stored name or
        // code.
        return documentDefinition.getName();
    }

    public String getName()
    {
        // The name comes from the definition or from fromElement, falling back to the code when it
        // is null.
        if(name != null)
            return name;
        return code;
    }


    public void annotate(Annotation annotationDocument)
    {
        // Always throws: annotations cannot carry annotations of their own.
        throw new IllegalArgumentException("An annotation can not be annotated");
    }



    public void setDocumentDefinition(DocumentDefinition documentDefinition)
    {
        this.documentDefinition = documentDefinition;
        // The definition must not be null: besides the assertion, the next line dereferences it.
        assert(documentDefinition != null);
        this.name = documentDefinition.getName();
        this.code = documentDefinition.getCode();
    }

    public DocumentDefinition getDocumentDefinition()
    {
        return documentDefinition;
    }

    public List getDisplayableFields()
    {
        DocumentDefinition annotationDocument = getDocumentDefinition();
        List fields = new ArrayList();
        if(annotationDocument != null)
        {

            // Returns a fresh list of every field in the definition, or an empty one without a
            // definition; changing it leaves the definition untouched.
            List all_fields = annotationDocument.getFields();
            Iterator iterator = all_fields.iterator();
            while(iterator.hasNext())
            {
                Field field = (Field)iterator.next();
                fields.add(field);
            }

        }
        return fields;
    }

    public Object getFieldValue(String fieldCode)
    {
        return fieldValues.get(fieldCode);
    }

    public Map getFieldValues()
    {
        // Returns the live map, so callers that modify it change this annotation's values.
        return fieldValues;
    }


    public String getCode()
    {
        // Read from the definition, not the code field, so it needs setDocumentDefinition even
        // after fromElement has restored a code.
        return documentDefinition.getCode();
    }

    public void setCode(String code)
    {
        // With assertions enabled the code must equal the definition's own code.
        assert(code != null && code.equals(documentDefinition.getCode()));
        this.code = code;
    }

    public static String encodeAnnotationStringText(String string)
    {
        String encoded = string;
        // The underscore is escaped first so the underscores introduced by the later rules are not
        // escaped again: "a_b" followed by a newline becomes "a_01b_02".
        encoded=encoded.replaceAll("_","_01");
        encoded=encoded.replaceAll("\n","_02");
        encoded=encoded.replaceAll("\t","_03");
        encoded=encoded.replaceAll("<","_04");
        encoded=encoded.replaceAll(">","_05");

       return encoded;
    }

    public static String decodeAnnotationStringText(String string)
    {
        String decoded = string;
        decoded=decoded.replaceAll("_02","\n");
        decoded=decoded.replaceAll("_03","\t");
        decoded=decoded.replaceAll("_04","<");
        decoded=decoded.replaceAll("_05",">");

        // _01 is decoded last: text "_02" encodes to "_0102", which holds no "_02", so it decodes
        // back to "_02"; decoding _01 first would give "_02" and then a newline.
        decoded=decoded.replaceAll("_01","_");

        return decoded;
    }

    public static String escapeHTMLLogicals(String s)
    {
        s=s.replaceAll("<","&#060;");
        s=s.replaceAll(">","&#062;");
        return s;
    }

    public Element toElement()
    {
        Element documentElement = new Element("annotation");
        documentElement.setAttribute(DocumentDefinition.KEY_CODE,getCode());
        documentElement.setAttribute(DocumentDefinition.KEY_NAME,getName());

        Element fieldValues = DocumentSerializer.fieldValuesToElement("fields",null,this.fieldValues);
        // The fields child is added only when the serializer returns an element.
        if(fieldValues != null)
            documentElement.addContent(fieldValues);
        return documentElement;
    }

    public void fromElement(Element documentElement)
    {
        code = documentElement.getAttributeValue(DocumentDefinition.KEY_CODE);
        name = documentElement.getAttributeValue(DocumentDefinition.KEY_NAME);

        Element fieldValuesElement = documentElement.getChild("fields");
        // Values from the element are handed to DocumentSerializer.fieldsFromElement together with
        // the existing map; the definition is left as it was.
        if(fieldValuesElement != null)
            DocumentSerializer.fieldsFromElement(fieldValuesElement,null,fieldValues);
    }


}
