package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

/**
 * A document that stands for another document, found by its URN, so one document can be shown in several folders.
 */
public class AliasDocument extends AbstractPluginDocument {
    private static final String TARGET_ELEMENT = "target";
    private static final String NAME_ELEMENT = "name";

    private URN target;
    private String name;

    /**
     * For restoring from XML.
     */
    public AliasDocument() {
    }

    /**
     * @param target the document this alias stands for
     */
    public AliasDocument(AnnotatedPluginDocument target) {
        this.target = target.getURN();
        this.name = target.getName();
    }

    /**
     * @return a new document that is an alias of document, or of the document document is an alias of
     */
    public static AnnotatedPluginDocument createAlias(AnnotatedPluginDocument document) {
        return DocumentUtilities.createAnnotatedPluginDocument(new AliasDocument(followAlias(document)));
    }

    /**
     * @return true if document is an alias of another document
     */
    public static boolean isAlias(AnnotatedPluginDocument document) {
        return AliasDocument.class.isAssignableFrom(document.getDocumentClass());
    }

    /**
     * @return the document that document is an alias of, or document itself if it isn't an alias or its target can't be found
     */
    public static AnnotatedPluginDocument followAlias(AnnotatedPluginDocument document) {
        if (!isAlias(document)) {
            return document;
        }
        PluginDocument alias = document.getDocumentOrNull();
        if (!(alias instanceof AliasDocument) || ((AliasDocument) alias).target == null) {
            return document;
        }
        AnnotatedPluginDocument target = DocumentUtilities.getDocumentByURN(((AliasDocument) alias).target);
        return target != null ? target : document;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return "Alias of " + name;
    }

    public String toHTML() {
        return null;
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        if (target != null) {
            root.addContent(target.toXML(TARGET_ELEMENT));
        }
        if (name != null) {
            root.addContent(new Element(NAME_ELEMENT).setText(name));
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        name = element.getChildText(NAME_ELEMENT);
        Element targetElement = element.getChild(TARGET_ELEMENT);
        try {
            target = targetElement == null ? null : URN.fromXML(targetElement);
        } catch (MalformedURNException e) {
            throw new XMLSerializationException("Invalid alias target", e);
        }
    }
}
