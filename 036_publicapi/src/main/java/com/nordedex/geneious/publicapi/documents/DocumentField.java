package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.core.XMLSerialisable;

import java.net.URL;
import java.util.Date;

/**
 * A document field is used to display annotations on documents, for example for a DocumentTableModel
 * for a PluginDocument that implements PluginDocument.getDisplayableFields, or to generate parts
 * of a PluginDocument's filename.
 */
public class DocumentField
{
    public static interface EnumerationOptions
    {
        public String[] getOptions();
    }
    public final String name;
    public final String description;
    public final String code;
    public final Class type;
    /**
     * Holds one display column's metadata. The type must be one of the allowed classes or a
     * subtype of XMLSerialisable.
     */
    public final boolean defaultVisible; //should this column be visible by default
    public final boolean isEditable;
    public EnumerationOptions enumerationOptions; //Only used for the Enum type, null otherwise.
    private boolean temporary;
    /**
     * Just use the constructors/static creators rather than this so we can change what the allowed classes are
     */
    private final Class[] allowedClasses = {String.class, java.net.URL.class, Integer.class, Double.class,
        java.util.Date.class, EnumerationOptions.class};

    /**
     * Constructor used by the static creators
     *
     * @param name         - column name
     * @param description  - longer description
     * @param code         - short code eg. "clo" for Clone name that will get passed to methods
     * @param type         - what kind of object we hold.  This determines how sorting etc is done.
     * @param defaultVisible - whether the user should see this by default, or just have it available if they want to see it
     * @param isEditable   - true if the user can change this field
     */
    public DocumentField(String name, String description, String code, Class type,
                         boolean defaultVisible, boolean isEditable, boolean isTemporary)
    {
        //is it an allowed class?
        boolean allowed = false;
        // The allowed classes must match the type exactly. Subclasses pass only through the
        // XMLSerialisable check below.
        for(Class aClass : allowedClasses)
            if(aClass.equals(type))
            {
                allowed = true;
                break;
            }
        if(!allowed)
            allowed = XMLSerialisable.class.isAssignableFrom(type);
        // Any other type is rejected here at construction.
        if(!allowed)
            throw new IllegalArgumentException("DocumentField class " + type.getName() + " is not an allowed class");
        this.name = name;
        this.description = description;
        this.code = code;
        this.type = type;
        this.defaultVisible = defaultVisible;
        this.isEditable = isEditable;
        // The constructor always clears enumerationOptions. createEnumeratedField sets it
        // afterwards.
        this.enumerationOptions = null;
        this.temporary = isTemporary;
    }

    public DocumentField(String name, String description, String code, Class type,
                         boolean defaultVisible, boolean isEditable)
    {
        // Fields made this way are never temporary.
        this(name, description, code, type, defaultVisible, isEditable, false);
    }

    //static creators for the Java types specified in allowedClasses
    public static DocumentField createStringField(String name, String desc, String code, boolean defaultVisible, boolean isEditable)
    {
        return new DocumentField(name, desc, code, String.class, defaultVisible, isEditable);
    }

    public static DocumentField createStringField(String name, String desc, String code, boolean defaultVisible, boolean isEditable, boolean isTemporary)
    {
        return new DocumentField(name, desc, code, String.class, defaultVisible, isEditable, isTemporary);
    }

    /**
     * Visible by default and read-only.
     */
    public static DocumentField createStringField(String name, String desc, String code)
    {
        return new DocumentField(name, desc, code, String.class, true, false);
    }

    public static DocumentField createURLField(String name, String desc, String code)
    {
        return new DocumentField(name, desc, code, java.net.URL.class, true, false);
    }

    public static DocumentField createIntegerField(String name, String desc, String code)
    {
        return new DocumentField(name, desc, code, Integer.class, true, false);
    }

    public static DocumentField createDoubleField(String name, String desc, String code)
    {
        return new DocumentField(name, desc, code, Double.class, true, false);
    }

    /**
     * The generic bound makes the XMLSerialisable check always pass for these.
     */
    public static DocumentField createCustomField(String name, String desc, String code, Class<? extends XMLSerialisable> type)
    {
        return new DocumentField(name, desc, code, type, true, false);
    }

    public static DocumentField createDateField(String name, String desc, String code)
    {
        return new DocumentField(name, desc, code, java.util.Date.class, true, false);
    }
    
    public static DocumentField createEnumeratedField(EnumerationOptions o, String name, String desc, String code, boolean defaultVisible, boolean isEditable)
    {
        // Type EnumerationOptions.class is in the allowed list, so the constructor accepts it. The
        // options object is then attached.
        DocumentField d = new DocumentField(name, desc, code, EnumerationOptions.class, defaultVisible, isEditable);
        d.enumerationOptions = o; 
        return d;
    }
    /**
     * A string field with code "all".
     */
    public static DocumentField ALL = createStringField("All", "All", "all");

    public Class getType()
    {
        return type;
    }

    public String getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }
    
    public void setTemporary(boolean value)
    {
        this.temporary = value;
    }

    public boolean isTemporary()
    {
        return this.temporary;
    }

}
