/*
 * Base class for the selectable rename fields, each an OptionValue with a code and display name.
 * Fields are ordered by display name. toXML is the point where subclasses add their own elements.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.jdom.Element;

public abstract class RenameField extends Options.OptionValue implements Comparable<RenameField>{

    protected RenameField(Element e) throws XMLSerializationException {
        super(e);
    }

    protected RenameField(String code, String name) {
        super(code, name);
    }

    /**
     * The comparison is case-sensitive String.compareTo, so "Zeta" sorts before "alpha".
     */
    public int compareTo(RenameField other) {
        return this.getName().compareTo(other.getName());
    }

    @Override
    public Element toXML() {
        return super.toXML();
    }

}
