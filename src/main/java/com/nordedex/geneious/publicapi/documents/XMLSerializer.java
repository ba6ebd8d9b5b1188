package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Writes {@link XMLSerializable} objects and plain field values to XML and reads them back.
 * <p/>
 * An object is written as the element its toXML() returns, renamed and given a "type" attribute holding its class
 * name. It is read back through a public constructor taking an Element if the class has one, otherwise through a
 * public no-argument constructor followed by fromXML().
 * <p/>
 * A field value is written as an element whose "type" attribute names its kind: Strings, numbers, Booleans, Dates,
 * URNs, URLs and enum constants as text; Lists and Maps as child elements; XMLSerializable objects as above.
 * An element without a "type" attribute is read as a String, and a null value is written as no element.
 */
public class XMLSerializer {

    /**
     * The attribute holding the class name of a serialized object or field value.
     */
    public static final String TYPE_ATTRIBUTE = "type";

    private static final String LIST_TYPE = "list";
    private static final String MAP_TYPE = "map";
    private static final String NULL_TYPE = "null";
    private static final String ITEM = "item";
    private static final String ENTRY = "entry";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String ENUM_CLASS_ATTRIBUTE = "enumClass";

    /**
     * The memory kept free besides what callers ask for, in bytes.
     */
    private static final long MEMORY_RESERVE = 20L * 1024 * 1024;

    private XMLSerializer() {
    }

    /**
     * @param elementName the name of the returned element
     * @param object      the object to write; null gives null
     * @return the object's XML, named elementName, with the object's class in the "type" attribute
     */
    public static Element classToXML(String elementName, XMLSerializable object) {
        if (object == null) {
            return null;
        }
        return named(elementName, object, object.toXML());
    }

    /**
     * As {@link #classToXML(String, XMLSerializable)}, passing the progress listener to objects that
     * are {@link XMLSerializableWithProgress}.
     */
    public static Element classToXML(String elementName, XMLSerializable object, ProgressListener progress) {
        if (object instanceof XMLSerializableWithProgress) {
            return named(elementName, object, ((XMLSerializableWithProgress) object).toXML(progress));
        }
        return classToXML(elementName, object);
    }

    /**
     * As {@link #classToXML(String, XMLSerializable, ProgressListener)}, writing objects that are
     * {@link XMLSerializable.OldVersionCompatible} in the format of the given version.
     */
    public static Element classToXML(Geneious.MajorVersion version, String elementName, XMLSerializable object, ProgressListener progress) {
        if (object instanceof XMLSerializable.OldVersionCompatible) {
            return named(elementName, object, ((XMLSerializable.OldVersionCompatible) object).toXML(version, progress));
        }
        return classToXML(elementName, object, progress);
    }

    private static Element named(String elementName, XMLSerializable object, Element element) {
        if (element == null) {
            throw new IllegalStateException(object.getClass().getName() + ".toXML() returned null");
        }
        if (element.getParent() != null) {
            element = (Element) element.clone();
        }
        element.setName(elementName);
        element.setAttribute(TYPE_ATTRIBUTE, object.getClass().getName());
        return element;
    }

    /**
     * Recreates an object written by classToXML.
     *
     * @param element the element written by classToXML
     * @return the recreated object
     * @throws XMLSerializationException if the class can't be found or the object can't be recreated
     */
    public static XMLSerializable classFromXML(Element element) throws XMLSerializationException {
        return classFromXML(element, XMLSerializable.class);
    }

    /**
     * Recreates an object written by classToXML, checking that it is of the expected type.
     *
     * @param element       the element written by classToXML
     * @param expectedClass the class or interface the object must be an instance of
     * @return the recreated object
     * @throws XMLSerializationException if the class can't be found, isn't of the expected type or can't be recreated
     */
    public static <T> T classFromXML(Element element, Class<T> expectedClass) throws XMLSerializationException {
        if (element == null) {
            throw new XMLSerializationException("No element to read a " + expectedClass.getName() + " from");
        }
        String className = element.getAttributeValue(TYPE_ATTRIBUTE);
        if (className == null) {
            throw new XMLSerializationException("Element " + element.getName() + " names no class in its " + TYPE_ATTRIBUTE + " attribute");
        }
        Class<?> c;
        try {
            c = PluginUtilities.getClass(className);
        } catch (ClassNotFoundException e) {
            throw new XMLSerializationException("Class not found: " + className, e);
        }
        if (!expectedClass.isAssignableFrom(c) || !XMLSerializable.class.isAssignableFrom(c)) {
            throw new XMLSerializationException(className + " is not an XMLSerializable " + expectedClass.getName());
        }
        return expectedClass.cast(instantiate(c, element));
    }

    private static Object instantiate(Class<?> c, Element element) throws XMLSerializationException {
        try {
            Constructor<?> elementConstructor = null;
            try {
                elementConstructor = c.getDeclaredConstructor(Element.class);
            } catch (NoSuchMethodException e) {
                // restored through fromXML below
            }
            if (elementConstructor != null) {
                elementConstructor.setAccessible(true);
                return elementConstructor.newInstance(element);
            }
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            XMLSerializable object = (XMLSerializable) constructor.newInstance();
            object.fromXML(element);
            return object;
        } catch (NoSuchMethodException e) {
            throw new XMLSerializationException(c.getName() + " has neither a constructor taking an Element nor a no-argument constructor", e);
        } catch (InstantiationException e) {
            throw new XMLSerializationException("Could not create " + c.getName(), e);
        } catch (IllegalAccessException e) {
            throw new XMLSerializationException("Could not create " + c.getName(), e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof XMLSerializationException) {
                throw (XMLSerializationException) cause;
            }
            if (cause instanceof RuntimeException && cause.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException) cause.getCause();
            }
            throw new XMLSerializationException("Could not create " + c.getName() + ": " + cause, cause);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * @return a copy of the object, made by writing it to XML and reading it back
     * @throws XMLSerializationException if the object can't be written or read
     */
    @SuppressWarnings("unchecked")
    public static <T extends XMLSerializable> T clone(T object) throws XMLSerializationException {
        return (T) classFromXML(classToXML("clone", object), object.getClass());
    }

    /**
     * @param elementName the name of the returned element
     * @param objects     the objects to write, each as a child element
     * @return an element holding each object as written by classToXML
     */
    public static Element listToXML(String elementName, List<? extends XMLSerializable> objects) {
        Element element = new Element(elementName);
        for (XMLSerializable object : objects) {
            element.addContent(classToXML(ITEM, object));
        }
        return element;
    }

    /**
     * Reads back the objects written by {@link #listToXML(String, List)}.
     */
    public static <T> List<T> listFromXML(Element element, Class<T> expectedClass) throws XMLSerializationException {
        List<T> result = new ArrayList<T>();
        for (Object child : element.getChildren(ITEM)) {
            result.add(classFromXML((Element) child, expectedClass));
        }
        return result;
    }

    /**
     * @param elementName the name of the returned element
     * @param value       the value to write; see the class description for the kinds supported
     * @return the element holding the value, or null if the value is null
     * @throws IllegalArgumentException if the value is of a kind that can't be written
     */
    public static Element fieldValueToElement(String elementName, Object value) {
        return fieldValueToElement(Geneious.getMajorVersion(), elementName, value);
    }

    /**
     * As {@link #fieldValueToElement(String, Object)}, writing XMLSerializable values in the format of the given
     * version where they support it.
     */
    public static Element fieldValueToElement(Geneious.MajorVersion version, String elementName, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof XMLSerializable) {
            return classToXML(version, elementName, (XMLSerializable) value, ProgressListener.EMPTY);
        }
        Element element = new Element(elementName);
        if (value instanceof String) {
            return element.setText((String) value);
        }
        if (value instanceof Collection) {
            element.setAttribute(TYPE_ATTRIBUTE, LIST_TYPE);
            for (Object item : (Collection<?>) value) {
                element.addContent(itemToElement(version, ITEM, item));
            }
            return element;
        }
        if (value instanceof Map) {
            element.setAttribute(TYPE_ATTRIBUTE, MAP_TYPE);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Element entryElement = new Element(ENTRY);
                entryElement.addContent(itemToElement(version, KEY, entry.getKey()));
                entryElement.addContent(itemToElement(version, VALUE, entry.getValue()));
                element.addContent(entryElement);
            }
            return element;
        }
        if (value instanceof Enum) {
            element.setAttribute(TYPE_ATTRIBUTE, Enum.class.getName());
            element.setAttribute(ENUM_CLASS_ATTRIBUTE, ((Enum<?>) value).getDeclaringClass().getName());
            return element.setText(((Enum<?>) value).name());
        }
        String text;
        if (value instanceof Date) {
            text = Long.toString(((Date) value).getTime());
        } else if (value instanceof Number || value instanceof Boolean || value instanceof Character
                || value instanceof URN || value instanceof URL) {
            text = value.toString();
        } else {
            throw new IllegalArgumentException("Can't write a field value of " + value.getClass() + " to XML: " + elementName);
        }
        element.setAttribute(TYPE_ATTRIBUTE, value.getClass().getName());
        return element.setText(text);
    }

    private static Element itemToElement(Geneious.MajorVersion version, String elementName, Object item) {
        if (item == null) {
            return new Element(elementName).setAttribute(TYPE_ATTRIBUTE, NULL_TYPE);
        }
        return fieldValueToElement(version, elementName, item);
    }

    /**
     * Reads a value written by fieldValueToElement.
     *
     * @param element the element holding the value, or null
     * @return the value, or null if the element is null
     * @throws IllegalArgumentException if the element's text doesn't fit its type, or its type is unknown;
     *                                  an XMLSerializationException from an XMLSerializable value is its cause
     */
    public static Object getFieldValue(Element element) {
        if (element == null) {
            return null;
        }
        String type = element.getAttributeValue(TYPE_ATTRIBUTE);
        if (type == null) {
            return element.getText();
        }
        if (type.equals(NULL_TYPE)) {
            return null;
        }
        if (type.equals(LIST_TYPE)) {
            List<Object> list = new ArrayList<Object>();
            for (Object child : element.getChildren(ITEM)) {
                list.add(getFieldValue((Element) child));
            }
            return list;
        }
        if (type.equals(MAP_TYPE)) {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            for (Object child : element.getChildren(ENTRY)) {
                Element entry = (Element) child;
                map.put(getFieldValue(entry.getChild(KEY)), getFieldValue(entry.getChild(VALUE)));
            }
            return map;
        }
        String text = element.getText();
        try {
            if (type.equals(String.class.getName())) {
                return text;
            } else if (type.equals(Integer.class.getName())) {
                return Integer.valueOf(text.trim());
            } else if (type.equals(Long.class.getName())) {
                return Long.valueOf(text.trim());
            } else if (type.equals(Double.class.getName())) {
                return Double.valueOf(text.trim());
            } else if (type.equals(Float.class.getName())) {
                return Float.valueOf(text.trim());
            } else if (type.equals(Short.class.getName())) {
                return Short.valueOf(text.trim());
            } else if (type.equals(Byte.class.getName())) {
                return Byte.valueOf(text.trim());
            } else if (type.equals(Character.class.getName())) {
                return text.charAt(0);
            } else if (type.equals(Boolean.class.getName())) {
                return Boolean.valueOf(text.trim());
            } else if (type.equals(Date.class.getName())) {
                return new Date(Long.parseLong(text.trim()));
            } else if (type.equals(URN.class.getName())) {
                return new URN(text);
            } else if (type.equals(URL.class.getName())) {
                return new URL(text.trim());
            } else if (type.equals(Enum.class.getName())) {
                return enumValue(PluginUtilities.getClass(element.getAttributeValue(ENUM_CLASS_ATTRIBUTE)), text.trim());
            }
            return classFromXML(element);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid " + type + " in " + element.getName() + ": " + text, e);
        } catch (MalformedURNException e) {
            throw new IllegalArgumentException("Invalid URN in " + element.getName() + ": " + text, e);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL in " + element.getName() + ": " + text, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown enum class in " + element.getName(), e);
        } catch (XMLSerializationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class enumClass, String name) {
        return Enum.valueOf(enumClass, name);
    }

    /**
     * @param elementName the name of the returned element
     * @param values      field values by name; null values are left out
     * @return an element holding one child per value, named by its key
     */
    public static Element fieldValuesToElement(String elementName, Map<String, ?> values) {
        Element element = new Element(elementName);
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Element valueElement = fieldValueToElement(entry.getKey(), entry.getValue());
            if (valueElement != null) {
                element.addContent(valueElement);
            }
        }
        return element;
    }

    /**
     * Reads back the values written by {@link #fieldValuesToElement(String, Map)} into the map.
     */
    public static void fieldsFromElement(Element element, Map<String, Object> values) {
        for (Object child : element.getChildren()) {
            Element valueElement = (Element) child;
            values.put(valueElement.getName(), getFieldValue(valueElement));
        }
    }

    /**
     * @param versionSupportType which version information to return
     * @param values             field values, which may be lists, maps or XMLSerializable objects
     * @return the latest version any of the values needs: an XMLSerializable that isn't
     *         {@link XMLSerializable.OldVersionCompatible} needs the running major version, other values the oldest
     */
    public static Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType, Object[] values) {
        Geneious.MajorVersion version = Geneious.MajorVersion.max();
        for (Object value : values) {
            version = Geneious.MajorVersion.max(version, getVersionSupport(versionSupportType, value));
        }
        return version;
    }

    private static Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType, Object value) {
        if (value instanceof XMLSerializable.OldVersionCompatible) {
            return ((XMLSerializable.OldVersionCompatible) value).getVersionSupport(versionSupportType);
        }
        if (value instanceof XMLSerializable) {
            return Geneious.getMajorVersion();
        }
        if (value instanceof Collection) {
            return getVersionSupport(versionSupportType, ((Collection<?>) value).toArray());
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            return Geneious.MajorVersion.max(getVersionSupport(versionSupportType, map.keySet().toArray()),
                    getVersionSupport(versionSupportType, map.values().toArray()));
        }
        return Geneious.MajorVersion.max();
    }

    /**
     * Makes sure that the given number of bytes, and a reserve besides, can still be allocated, collecting garbage
     * first if needed.
     *
     * @throws XMLSerializationException if there isn't enough memory
     */
    public static void ensureMemoryAvailable(long bytes) throws XMLSerializationException {
        if (availableMemory() >= bytes + MEMORY_RESERVE) {
            return;
        }
        System.gc();
        if (availableMemory() < bytes + MEMORY_RESERVE) {
            throw new XMLSerializationException("Out of memory: " + (bytes + MEMORY_RESERVE) / (1024 * 1024) + " MB needed, "
                    + availableMemory() / (1024 * 1024) + " MB available");
        }
    }

    private static long availableMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
