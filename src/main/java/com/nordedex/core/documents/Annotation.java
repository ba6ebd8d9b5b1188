/*
 * Contract for an annotation: field values by code, a DocumentDefinition, an HTML fragment view
 * and a JDOM element form for saving and loading.
 */
package com.nordedex.core.documents;

import java.util.List;
import java.util.Map;

import org.jdom.Element;

public interface Annotation 
{

    DocumentDefinition getDocumentDefinition();
    List getDisplayableFields();
    Object getFieldValue(String code);

    Map getFieldValues();

    void setDocumentDefinition(DocumentDefinition definition);
    String toHTMLFragment();

    Element toElement();

    void fromElement(Element documentElement);
}
