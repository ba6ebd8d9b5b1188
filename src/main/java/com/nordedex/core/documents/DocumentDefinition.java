/*
 * Describes a document or annotation type: a name, code, description, deleted flag and an ordered
 * map from field code to Field. Definitions can inherit another definition's fields, be
 * overwritten in place with copyFrom, and be turned into XML through DocumentSerializer.
 */
package com.nordedex.core.documents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class DocumentDefinition
{
    private String name;
    private String code;
    private String description;
    private boolean isDeleted = false;

    public DocumentDefinition(String name, String description, String code, Field[] fields)
    {
        // The fields map, though declared further down, is initialised before this body runs, so
        // it is ready for the loop below.
        this.name = name;
        this.description = description;
        this.code = code;
        // Fields go in array order; a later field with the same code replaces the earlier one.
        for(Field field : fields)
            this.fields.put(field.getCode(),field);
    }
    
    public DocumentDefinition(String name, String description, String code, DocumentDefinition superDefinition, Field[] fields)
    {
        this.name=name;
        this.code=code;
        this.description=description;

        Iterator fieldKeys = superDefinition.getFieldKeys().iterator();
        while(fieldKeys.hasNext()){

            String key = (String)fieldKeys.next();
            Field f = superDefinition.getField(key);
            // Inherited fields come first; an own field with an inherited code replaces it but,
            // being a LinkedHashMap re-put, keeps the inherited position.
            this.fields.put(key,f); //first enter any inherited fields
        }


        for(Field field : fields)
            this.fields.put(field.getCode(),field);

    }


    public String getName()
    {
        return name;
    }

    public String getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }

    // Maps FieldCode to Field
    private Map fields = new LinkedHashMap();

    public Set getFieldKeys()
    {
        // Returns the map's live key view, so removing a key through it removes that field.
        return fields.keySet();
    }

    public Field getField(String fieldName)
    {
        return (Field)fields.get(fieldName);
    }


    public boolean isDeleted()
    {
        return isDeleted;
    }

    public void setDeleted (boolean deleted)
    {
        isDeleted=deleted;
    }


    public Element convertToXML()
    {
        return DocumentSerializer.convertToXMLFromDocumentDefinition(this);
    }

    public List getFields()
    {
        // A new list on each call, in insertion order; the Field objects themselves are shared.
        List list = new ArrayList();
        list.addAll(fields.values());
        return list;
    }

    public void copyFrom(DocumentDefinition annotationDocumentDefinition)
    {
        this.name = annotationDocumentDefinition.getName();
        this.code = annotationDocumentDefinition.getCode();
        this.description = annotationDocumentDefinition.getDescription();

        // Replaces the fields with the other definition's Field objects, sharing them; the deleted
        // flag is not copied.
        this.fields.clear();
        this.fields.putAll(annotationDocumentDefinition.fields);
    }

    public static final String KEY_DOCUMENT_DEFINITION = "DocumentDefinition";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_CODE = "code";
    public static final String KEY_IS_DELETED = "isDeleted";
    public static final String KEY_FIELDS = "fields";

}
