package com.nordedex.core.documents;

import com.nordedex.core.annotations.AnnotationStorage;
import com.nordedex.core.io.XMLSerialiser;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.utilities.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Converts documents, field values and document definitions to and from JDOM elements.
 */
public class DocumentSerializer {
    public static DateFormat xmlDateFormat = new SimpleDateFormat("yyyyMMdd");
    public static DateFormat prettyDateFormat = new SimpleDateFormat("dd MMM yyyy");           

    private static ClassLoader completeClassLoader;

    /**
     * Same pattern as dateFormat, which reads and writes Date field values.
     */
    public static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss";

    public static Element convertToXML(DocumentList documentList) {
        Element documents = new Element("documents");
        for(int i = 0; i < documentList.size(); i++) {
            documents.addContent(convertToXML(documentList.getDocument(i)));
        }
        return documents;
    }

    public static Element convertToXML(AnnotatedDocument doc) {
        return doc.toElement(true);
    }

    /**
     * @param elementName identifies the type of xml document is outputting
     * @param fields list of fields
     * @param values field values keyed by field code
     * @return the element, or null if no field value produced an element
     */
    public static Element fieldValuesToElement(String elementName, List fields, Map values) {
        // Keys that have no matching Field are typed from the value's runtime class. Null values
        // add nothing.
        Element documentElement = new Element(elementName);
        int fieldCount = 0;
        for(Iterator it = values.keySet().iterator(); it.hasNext(); ) {
            String key = (String)it.next();
            Object value = values.get(key);
            Field field = getFieldByCode(key, fields);
            Element fieldElement = fieldValueToElement(key, field, value);
            if(fieldElement != null) {
                documentElement.addContent(fieldElement);
                fieldCount++;
            }
        }
        // Returns null rather than an empty element when no value produced content.
        if(fieldCount > 0) {
            return documentElement;
        }
        return null;
    }

    /**
     * Linear search for the first Field whose code matches. Returns null when fields is null or
     * nothing matches.
     */
    public static Field getFieldByCode(String code, List fields) {
        if(fields == null) {
            return null;
        }
        for(Field field : (List<Field>)fields) {
            if(field.getCode().equals(code)) {
                return field;
            }
        }
        return null;
    }

    /**
     * @param documentElement which contains the required fields
     * @param fields list of fields that are expected (this list may not necessarily correspond to the Fields in the Element)
     * @param values that will result from the conversion
     */
    public static void fieldsFromElement(Element documentElement, List fields, Map values) {
        // Every child element becomes an entry keyed by its element name, including codes absent
        // from fields. Those entries are typed by their class attribute.
        for(Object child : documentElement.getChildren()) {
            if (!(child instanceof Element)) {
                continue;
            }
            Element fieldElement = (Element)child;
            String code = fieldElement.getName();
            Field field = null;
            if(fields != null) {
                field = getFieldByCode(code, fields);
            }

            try{
                Object value = getFieldValue(fieldElement, field);
                values.put(fieldElement.getName(), value);
            } catch(XMLConversionException xce) {
                continue;
            }
        }
    }

    /**
     * @param source the object whos 'copy' we are trying to recover
     * @return a clone of the source object
     * @throws XMLConversionException throw if issues converting source to element
     */
    public static Object cloneSerializableObject(Object source) throws XMLConversionException {
        // Round-trips through XML with no Field, so the class attribute written on the way out
        // decides the type on the way back. A null source gives null.
        Element temp = fieldValueToElement("temp", null, source);
        return getFieldValue(temp, null);
    }

    /**
     * Sorts out a field value with its names into an XML element which can be written to file or database
     * @param name to use in the xml element
     * @param field defining the field
     * @param fieldValue the value we want to convert to an element
     * @return the newly created element
     */
    public static Element fieldValueToElement(String name, Field field, Object fieldValue) {
        // A null value yields no element, and fieldValuesToElement relies on this to skip the
        // field.
        if(fieldValue == null) { return null; }

        // A list becomes a jlist="true" wrapper whose items all carry the wrapper's name.
        // getFieldValue reads the items back by that name.
        if (fieldValue instanceof List) {
            Element element = new Element(name);
            List list = (List)fieldValue;
            element.setAttribute("jlist", "true");
            for (Object object : list) {
                element.addContent(fieldValueToElement(name, field, object));
            }
            return element;
        }

        // The declared Field type takes precedence over the runtime class when choosing the
        // encoding.
        Class fieldClazz = fieldValue.getClass();
        if(field != null) {
            fieldClazz = field.getType();
        }

        // Documents and annotations are nested as a single child element with no class attribute.
        // Reading them back depends on the Field's type.
        if (AnnotatedDocument.class.isAssignableFrom(fieldClazz)) {
            Element element = new Element(name);
            element.addContent(((AnnotatedDocument)fieldValue).toElement(true));
            return element;
        }

        if (Annotation.class.isAssignableFrom(fieldClazz)) {
            Element element = new Element(name);
            element.addContent(((Annotation)fieldValue).toElement());
            return element;
        }

        Element fieldElement = new Element(name);

        // Strings carry no class attribute, and getFieldValue falls back to String when none is
        // found.
        if(fieldClazz != String.class) {
            fieldElement.setAttribute("class", fieldClazz.getName()); //always output class name in the xml for swizzling
        }

        String valueStr = null;

        if(fieldClazz == String.class) {
            valueStr = (String)fieldValue;
        } else if(fieldClazz == Integer.class || fieldClazz == Long.class) {
            valueStr = fieldValue.toString();
        } else if(fieldClazz == Double.class) {
            valueStr = fieldValue.toString();
        } else if(fieldClazz == Float.class) {
            valueStr = fieldValue.toString();
        } else if(fieldClazz == Date.class) {
            // Written with the same pattern getFieldValueByClass parses, so seconds survive and
            // milliseconds are lost.
            valueStr = dateFormat.format((Date)fieldValue);
        } else if(fieldClazz == URN.class) {
            valueStr = fieldValue.toString();
        } else if(fieldClazz == java.net.URL.class) {
            valueStr = fieldValue.toString();
        } else if(fieldClazz == Boolean.class) {
            valueStr = (Boolean)fieldValue ? "true" : "false";
        } else if(XMLSerializable.class.isAssignableFrom(fieldClazz)) {
            // XMLSerialisable values replace the element's content with their own XML instead of
            // setting text.
            fieldElement.setContent(((XMLSerializable)fieldValue).toXML());
        } else if(fieldClazz == List.class) {
            valueStr = "ENUM TYPE";
        } else if(fieldClazz == Element.class) {
            fieldElement.setContent((Element)fieldValue);
        } else {
            // Any other type throws. This includes subclasses of the listed types, since those
            // checks compare classes with ==.
            throw new IllegalArgumentException("Field type for field, "
                    + name + ", is unknown: " + fieldClazz.toString());
        }

        if(valueStr != null) { fieldElement.setText(valueStr); }

        return fieldElement;
    }

    /**
     * @param element To read annotated documents from
     * @return a DocumentList holding the converted documents
     */
    public static DocumentList convertFromXML(Element element) {
        // A "documents" root yields one entry per child element. Any other root is read as a
        // single document.
        DocumentList resultSet = new MemoryDocumentList();
        if(element.getName().equals("documents")) {
            List children = element.getChildren();

            for (Iterator it = children.iterator(); it.hasNext();) {
                Element child = (Element)it.next();
                resultSet.addDocument(convertDocumentFromXML(child));
            }
        } else {
            resultSet.addDocument(convertDocumentFromXML(element));
        }
        return resultSet;
    }

    public static void setCompleteClassLoader(ClassLoader classLoader) {
        completeClassLoader = classLoader;
    }

    /**
     * Finds a class by name wherever it may be, e.g. in any plugin.
     */
    public interface ClassFinder {
        Class findClass(String className) throws ClassNotFoundException;
    }

    private static ClassFinder completeClassFinder;

    public static void setCompleteClassFinder(ClassFinder classFinder) {
        completeClassFinder = classFinder;
    }

    /**
     * A complete class finder, once set, takes precedence over a complete class loader, which takes
     * precedence over Class.forName.
     */
    public static Class getClassFromName(String className) throws ClassNotFoundException {
        if(completeClassFinder != null) {
            return completeClassFinder.findClass(className);
        }
        if(completeClassLoader != null) {
            return completeClassLoader.loadClass(className);
        }
        return Class.forName(className);
    }

    /**
     * Only one lookup step is made. For example, PluginTaxonomyDocument gives TaxonomyDocument,
     * not that name's own mapping. Unknown names pass through unchanged.
     */
    public static String getNewName(String oldName) {
        String newName = (String) nameMap.get(oldName);
        if(newName != null) {
            return newName;
        }
        return oldName;
    }

    public static Annotation convertAnnotationFromXML(Element element) {
        // Falls back to the "name" attribute when "code" is absent.
        String code = element.getAttributeValue("code");
        if(code == null) {
            code = element.getAttributeValue("name");
        }
        if(code != null) {
            code = Utils.decodeIdentifier(code);
        }
        Logs.logFineSilently("annotation =" + code);
        AnnotationDocument annotation = new AnnotationDocument();
        // Without a code or a registered definition no annotation can be built, so null is
        // returned.
        if(code == null) {
            Logs.fine("no annotation code found - bad!");
            return null;
        } else {
            DocumentDefinition def = AnnotationStorage.getDefinition(code);
            if(def == null) {
                Logs.fine("no annotation definition found - bad!");
                return null;                
            } else {
                annotation.setDocumentDefinition(def);
            }
        }
        annotation.setCode(code);        
        annotation.fromElement(element);
        return annotation;
    }

    /**
     * Reads an old-style document element that holds its plugin document inside it.
     */
    public static AnnotatedDocument convertDocumentFromXML(final Element element) {
        try {
            return convertDocumentFromXML(element, new ElementProvider() {
                public Element getElement(ProgressListener progressListener) {
                    Element original = element.getChild(AnnotatedDocumentImplementation.ORIGINAL_ELEMENT_NAME);
                    return original == null ? null : (Element) original.getChildren().get(0);
                }
            }, null);
        } catch(XMLSerializationException e) {
            Logs.logWarning("failed to load document:\n" + e.getMessage());
            return null;
        }
    }

    public static AnnotatedDocument convertDocumentFromXML(Element element, ElementProvider elementProvider, URN urn) throws XMLSerializationException {
        String elementName = element.getName();
        Logs.logFineSilently("element name =" + elementName);
        String className;
        // "document" elements name their class in an attribute. Any other element name is itself
        // looked up in nameMap and gives null when it is not registered.
        if(elementName.equals("document")) {
            className = getNewName(element.getAttributeValue("class"));
        } else {
            className = (String) nameMap.get(elementName);
            Logs.logFineSilently("element =" + elementName + " class =" + className);
        }

        try{
            AnnotatedDocument document = AnnotatedDocumentImplementation.createDocument(element, className, elementProvider, urn);
            return document;
        } catch(ClassNotFoundException e) {
            Logs.logWarning("class not found when loading document:\n" + e.getMessage());
        } catch(NoClassDefFoundError e) {
        }
        // The document keeps its XML and stays unloadable until its class can be found.
        try {
            return AnnotatedDocumentImplementation.createDocument(element, DummyDocument.class.getName(), elementProvider, urn);
        } catch(ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object getFieldValue(Element valueElement, Field field) throws XMLConversionException {

        if(valueElement == null) {
            return null;
        }
        String name = valueElement.getName();
        String jlist = valueElement.getAttributeValue("jlist"); //a simple List wrapper example:: <sequences jlist="true"><primer/><seq/></sequences>
        if( jlist != null && jlist.equals("true") ) {
            List list = new ArrayList();
            // Only children named like the wrapper are read, which matches how list items are
            // written.
            List<Element> children = valueElement.getChildren(name);
            for(Element childElement : children) {
                list.add(getFieldValue(childElement, field));
            }
            return list;
        }        

        // Matches when the field type is AnnotatedDocument or one of its supertypes, such as
        // Object. Only the first child element is read.
        if( field != null && field.getType().isAssignableFrom(AnnotatedDocument.class)) {
            if(valueElement.getChildren().size() == 0) {
                throw new XMLConversionException("AnnotatedDocument missing for field, " + valueElement.getName() +
                        ", in element: " + valueElement.getName());
            }
            AnnotatedDocument doc = convertDocumentFromXML((Element)valueElement.getChildren().get(0));
            return doc;
        }

        if(field != null && field.getType().isAssignableFrom(Annotation.class) ) {
            if(valueElement.getChildren().size() == 0) {
                throw new XMLConversionException("Annotation missing for field, " + valueElement.getName() +
                        ", in element: " + valueElement.getName());
            }
            Annotation annotation = convertAnnotationFromXML((Element)valueElement.getChildren().get(0));
            if(annotation == null) {
                throw new XMLConversionException("failed to read annotation");
            }
            return annotation;
        }

        Class fieldClazz = null;

        if(field != null) {
            fieldClazz = field.getType();
        } else {
            String className = valueElement.getAttributeValue("class");  //older xml may use the "className" attribute instead
            // An empty class attribute counts as absent.
            if(className == null || className.equals("")) {
                className = valueElement.getAttributeValue("className");
            }
            try {
                if(className != null) {
                    // This uses Class.forName, not getClassFromName. An unknown or missing class
                    // falls back to String below.
                    fieldClazz = Class.forName(className);
                }
            } catch(ClassNotFoundException e) {
            }
        }

        if(fieldClazz == null) {
            fieldClazz = String.class;
        }

        return getFieldValueByClass(valueElement, fieldClazz);
    }

    /**
     * Conversion errors are logged and give null, and unlisted types also give null. An Element
     * type with no child throws IndexOutOfBoundsException.
     */
    public static Object getFieldValueByClass(Element valueElement, Class fieldClazz) {
        // Text is trimmed and inner whitespace collapsed, so " 1  2 " reads as "1 2".
        String valueText = valueElement.getTextNormalize();

        Object fieldValue = null;
        try{
            if(fieldClazz == Element.class) {                
                fieldValue = valueElement.getChildren().get(0);
            }  else if(fieldClazz == String.class) {
                fieldValue = valueText;
            } else if(fieldClazz == Integer.class) {
                fieldValue = new Integer(valueText);
            } else if(fieldClazz == Long.class) {
                fieldValue = new Long(valueText);
            } else if(fieldClazz == Double.class) {
                fieldValue = new Double(valueText);
            } else if(fieldClazz == Float.class) {
                fieldValue = new Float(valueText);
            } else if(fieldClazz == Date.class) {
                fieldValue = dateFormat.parse(valueText);
            } else if(fieldClazz == URN.class) {
                fieldValue = new URN(valueText);
            } else if(fieldClazz == URL.class) {
                fieldValue = new URL(valueText);
            } else if(fieldClazz == Boolean.class) {
                // Anything other than "true", ignoring case, reads as false.
                fieldValue = Boolean.valueOf(valueText);
            } else if(fieldClazz == Field.class) {
                Field f = new Field();
                fieldValue = XMLSerialiser.restoreFromElement(f, valueElement);                
            } else if(XMLSerializable.class.isAssignableFrom(fieldClazz)) {
                XMLSerializable obj = (XMLSerializable)fieldClazz.newInstance();
                fieldValue = XMLSerialiser.restoreFromElement(obj, valueElement);
            }
        } catch(NumberFormatException e) {
            Logs.logWarning("Unable to convert number in field, " +
                    "type=[" + fieldClazz + "] text=[" + valueText + "]" + e);
            e.printStackTrace();
        } catch(ParseException e) {
            Logs.logWarning("Unable to parse date in field, " + e);
        } catch(MalformedURNException e) {
            Logs.logWarning("Unable to parse URN in field, " + e);
        } catch(MalformedURLException e) {
            Logs.logWarning("Unable to parse URL in field, " + e);
        } catch(IllegalAccessException e) {
            Logs.logWarning("unable to parse field, " + e);
        } catch(InstantiationException e) {
            Logs.logWarning("unable to parse field, " + e);
        }
        return fieldValue;
    }

    /**
     * Shared by writing and reading Date values, and matches TIMESTAMP.
     */
    private final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Maps an old class name or element name to the current class name. It is filled by the static
     * block through addBackwardsCompatibilityName.
     */
    private static Map nameMap = new HashMap();

    static{
        // These run at class load, so a conflicting pair here would throw during class
        // initialisation.
        addBackwardsCompatibilityName("aminoAcidNucleotideSequence", "com.nordedex.plugins.ncbi.AminoAcidGenbankDocument");        
        addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.TaxonomyDocument", "com.nordedex.plugins.ncbi.TaxonomyPluginDocument");
        addBackwardsCompatibilityName("pubmedJournalArticle", "com.nordedex.plugins.ncbi.PubmedDocument");
        addBackwardsCompatibilityName("com.nordedex.plugins.ncbi.PluginTaxonomyDocument", "com.nordedex.plugins.ncbi.TaxonomyDocument");
        addBackwardsCompatibilityName("am", "com.nordedex.geneious.publicapi.sequence.DefaultAminoAcidSequence");
        addBackwardsCompatibilityName("ab", "com.nordedex.geneious.publicapi.sequence.DefaultAlignmentDocument");
        addBackwardsCompatibilityName("com.nordedex.core.documents.NucleotideSequenceImpl", "com.nordedex.geneious.publicapi.sequence.DefaultNucleotideSequence");
        addBackwardsCompatibilityName("com.nordedex.core.documents.AminoAcidSequenceImpl", "com.nordedex.geneious.publicapi.sequence.DefaultAminoAcidSequence");
        addBackwardsCompatibilityName("bX", "com.nordedex.plugins.endnoteImporter.Endnote8Publication");
        addBackwardsCompatibilityName("fr", "com.nordedex.plugins.endnoteImporter.Endnote8JournalArticle");
        addBackwardsCompatibilityName("genbankNucleotideSequence", "com.nordedex.plugins.ncbi.NucleotideGenbankDocument");
        addBackwardsCompatibilityName("article", "com.nordedex.plugins.ncbi.PmcDocument");
        addBackwardsCompatibilityName("com.nordedex.plugins.viewers.trees.TreeBuilderDocument", "com.nordedex.plugins.TreeBuilder.TreeBuilderDocument");
        addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultPhylogenyDocument", "com.nordedex.geneious.publicapi.documents.DefaultPhylogenyDocument");
        addBackwardsCompatibilityName("com.nordedex.plugins.importer.PDFPluginDocument", "com.nordedex.plugins.PDFdocument.PDFPluginDocument");
        addBackwardsCompatibilityName("com.nordedex.plugins.importer.CompatibleTreeSetDocument", "com.nordedex.geneious.publicapi.documents.CompatibleTreeSetDocument");
        addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultTreeDocument", "com.nordedex.geneious.publicapi.documents.DefaultTreeDocument");
        addBackwardsCompatibilityName("com.nordedex.plugins.importer.AlignmentDocumentContainingSequences", "com.nordedex.geneious.publicapi.documents.AlignmentDocumentContainingSequences");
        addBackwardsCompatibilityName("com.nordedex.plugins.importer.DefaultTreesDocument", "com.nordedex.geneious.publicapi.documents.DefaultTreesDocumentCompatible");
        addBackwardsCompatibilityName("com.nordedex.plugins.embl.BMEMBLProtienDocument", "com.nordedex.plugins.embl.BMEMBLProteinDocument");
        addBackwardsCompatibilityName("journalArticle", "com.nordedex.plugins.endnoteImporter.Endnote8JournalArticle");
        addBackwardsCompatibilityName("nucleotideSequence", DefaultNucleotideSequence.class.getName());
    }

    /**
     * Registering the same pair again is allowed. Mapping an old name to a different new name
     * throws RuntimeException.
     */
    public static void addBackwardsCompatibilityName(String oldName, String newName) {
        Logs.logFineSilently("add backwards compatibility name(" + oldName + "," + newName +")");
        String name = (String) nameMap.get(oldName);
        if(name != null) {
            if(!name.equals(newName)) {
                throw new RuntimeException("name (" + oldName + ") already exists for " +
                        nameMap.get(oldName) + ". can not assigned to " + newName + " also");
            }
        }
        nameMap.put(oldName, newName);
    }

    /**
     * Requires name, description, code and fields children, and a missing one throws
     * NullPointerException. isDeleted is flagged by presence alone.
     */
    public static DocumentDefinition convertToDocumentDefinitionFromXML(Element element) {
        Element name = element.getChild("name");
        Element description = element.getChild("description");
        Element code = element.getChild("code");
        Element isDeleted = element.getChild("isDeleted");

        Element fields = element.getChild("fields");
        Iterator itFields = fields.getChildren().iterator();
        List<Field> fieldList = new ArrayList<Field>();
        while(itFields.hasNext()) {
            Element fieldElement = (Element)itFields.next();
            Field f = new Field();
            f.fromXML(fieldElement);
            fieldList.add(f);
        }

        DocumentDefinition annotationType = new DocumentDefinition(name.getValue(), description.getValue(),
                Utils.decodeIdentifier(code.getValue()), fieldList.toArray(new Field[0]));
        annotationType.setDeleted(isDeleted != null);
        return annotationType;
    }

    /**
     * Inverse of convertToDocumentDefinitionFromXML. The code is encoded here and decoded on read.
     */
    public static Element convertToXMLFromDocumentDefinition(DocumentDefinition def) {
        Element defElement = new Element("DocumentDefinition");
        Element name = new Element("name");
        name.setText(def.getName());
        defElement.addContent(name);
        Element code = new Element("code");
        code.setText(Utils.encodeIdentifier(def.getCode()));
        defElement.addContent(code);
        Element description = new Element("description");
        description.setText(def.getDescription());
        defElement.addContent(description);
        // An empty isDeleted element is written only for deleted definitions, and its presence is
        // read back as the flag.
        if(def.isDeleted()) {
            defElement.addContent(new Element("isDeleted"));
        }
        Iterator itFields = def.getFieldKeys().iterator();
        Element fieldsElement = new Element("fields");
        while(itFields.hasNext()) {
            Field f = def.getField((String)itFields.next());
            fieldsElement.addContent(f.toXML());
        }
        defElement.addContent(fieldsElement);
        return defElement;
    }

    private static final String KEY_NUCLEOTIDE_SEQUENCE = "nucleotideSequence";

    /**
     * Converts a Collection of Field objects to an Element with a simple Element embedded for each Field
     * @param rootElementName the name of the element you want to wrap the field collection in
     * @param fields which we are converting to an Element
     * @return A jdom Element representing all the fields
     */
    public static Element fieldDefinitionsToElement(String rootElementName, Collection fields) {
        return XMLSerialiser.arrayToElement(rootElementName, fields.toArray());
    }

    /**
     * This is the inverse function of fieldDefinitionsToElement
     * @param fieldsElement elements for each field
     * @return list of Fields
     */
    public static List fieldDefinitionsFromElement(Element fieldsElement) {
        // Entries that are not Field objects are dropped.
        Object[] objs = XMLSerialiser.arrayFromElement(fieldsElement);
        List<Field> fields = new ArrayList<Field>();
        for(Object obj : objs) {
            if(obj instanceof Field) {
                fields.add((Field)obj);
            }
        }
        return fields;
    }
}
