package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.privateApi.ElementInputStream;

import java.io.IOException;

import org.jdom.Element;

/**
 * An ElementInputStream over the given element, written with the schema's XML outputter.
 *
 */
public class SerializedElementInputStream extends ElementInputStream {
    
    /**
     * Serializes with the SchemaTables outputter, the same one used for search_field XML.
     */
    public SerializedElementInputStream(Element element) throws IOException {
        super(element, SchemaTables.createXmlOutputter());
    }

}
