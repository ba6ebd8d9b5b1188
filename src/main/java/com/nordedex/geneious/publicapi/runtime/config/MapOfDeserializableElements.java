/*
 * Reads and writes keyed lists of VariableAndValues stored as child elements of one JDOM element.
 * Each entrySet call parses a fresh snapshot from the tree. put edits the tree in place, so later
 * reads see the change. Because of the unchecked casts, K must be String and V a List of
 * VariableAndValues.
 */
package com.nordedex.geneious.publicapi.runtime.config;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * A map view of the entry elements under a parent element (e.g. plugin elements under plugins):
 * an entry's key is its key attribute, and its value the list of VariableAndValues read from the
 * item elements in its list element. put writes into the document, so flush persists it.
 */
@SuppressWarnings("unchecked")
class MapOfDeserializableElements<K, V> extends AbstractMap<K, V> {
    private final Element parent;
    private final String entryElementName;
    private final String keyAttributeName;
    private final String listElementName;
    private final String itemElementName;

    MapOfDeserializableElements(Element parent, String entryElementName, String keyAttributeName, String listElementName, String itemElementName) {
        this.parent = parent;
        this.entryElementName = entryElementName;
        this.keyAttributeName = keyAttributeName;
        this.listElementName = listElementName;
        this.itemElementName = itemElementName;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // A LinkedHashSet keeps the entries in document order. An entry with no list element is
        // skipped, so the inherited get and containsKey do not see it either.
        Set<Entry<K, V>> entries = new LinkedHashSet<Entry<K, V>>();
        for (Element entry : (List<Element>) parent.getChildren(entryElementName)) {
            Element list = entry.getChild(listElementName);
            if (list != null) {
                List<VariableAndValues> items = new ArrayList<VariableAndValues>();
                for (Element item : (List<Element>) list.getChildren(itemElementName)) {
                    items.add(VariableAndValues.fromElement(item));
                }
                entries.add(new SimpleImmutableEntry<K, V>((K) entry.getAttributeValue(keyAttributeName), (V) items));
            }
        }
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public V put(K key, V value) {
        // AbstractMap.get answers by scanning entrySet, so every entry is parsed. It gives null
        // for a new key or for an entry with no list.
        V previous = get(key);
        Element entry = null;
        // The loop does not stop at a match, so when several entries share a key, the last one is
        // rewritten.
        for (Element candidate : (List<Element>) parent.getChildren(entryElementName)) {
            if (candidate.getAttributeValue(keyAttributeName).equals(key)) {
                entry = candidate;
            }
        }
        if (entry == null) {
            entry = new Element(entryElementName).setAttribute(keyAttributeName, (String) key);
            parent.addContent(entry);
        }
        // removeChild drops the first list element, and a new one is then appended. A single old
        // list is therefore replaced by exactly the given items rather than added to.
        entry.removeChild(listElementName);
        Element list = new Element(listElementName);
        for (VariableAndValues item : (List<VariableAndValues>) value) {
            list.addContent(item.toElement(itemElementName));
        }
        entry.addContent(list);
        return previous;
    }
}
