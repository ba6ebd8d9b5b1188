package com.nordedex.geneious.publicapi.runtime.config;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * An environment variable and the values a plugin gives it. In runtimeConfig.xml it is an element
 * with a name attribute and one value child per value.
 */
public class VariableAndValues {
    private final String variable;
    private final List<String> values;

    public VariableAndValues(String variable, List<String> values) {
        this.variable = variable;
        this.values = new ArrayList<String>(values);
    }

    public String getVariable() {
        return variable;
    }

    public List<String> getValues() {
        return values;
    }

    Element toElement(String elementName) {
        Element element = new Element(elementName).setAttribute("name", variable);
        for (String value : values) {
            element.addContent(new Element("value").setText(value));
        }
        return element;
    }

    static VariableAndValues fromElement(Element element) {
        List<String> values = new ArrayList<String>();
        for (Object value : element.getChildren("value")) {
            values.add(((Element) value).getText());
        }
        return new VariableAndValues(element.getAttributeValue("name"), values);
    }
}
