/*
 * Represents one choice in the enzyme set combo box: a built-in set, a database set tied to its
 * document, or the disabled divider between them. The static block builds the built-in list from
 * g.a() and the single divider once, when the class loads. valueFor reuses those shared built-in
 * instances but creates a new value for every database document.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.g;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

public class EnzymeSetDocumentOptionValue extends Options.OptionValue {

    private AnnotatedPluginDocument document;
    private EnzymeSetDocument enzymeSetDocument;

    public static final List<EnzymeSetDocumentOptionValue> allValues;
    public static final EnzymeSetDocumentOptionValue dividerValue;
    
    static {
        allValues = new ArrayList<EnzymeSetDocumentOptionValue>();
        // The raw double cast reads the list from g.a() as EnzymeSetDocument elements.
        for (EnzymeSetDocument bsd : (List<EnzymeSetDocument>) (List) g.a()) {
            allValues.add(new EnzymeSetDocumentOptionValue(bsd));
        }
        dividerValue = new EnzymeSetDocumentOptionValue();
    }

    public static EnzymeSetDocumentOptionValue valueFor(AnnotatedPluginDocument document, EnzymeSetDocument enzymeSetDocument) {
        if(document == null) { 
            for (EnzymeSetDocumentOptionValue allValue : allValues) {
                // Matches by reference, so an equal but different set object is not found.
                if (allValue.enzymeSetDocument == enzymeSetDocument) {
                    return allValue;
                }
            }
            throw new IllegalArgumentException("Unknown enzyme set");
        }else{
            return new EnzymeSetDocumentOptionValue(document, enzymeSetDocument, document.getURN());
        }
    }

    public EnzymeSetDocumentOptionValue(EnzymeSetDocument enzymeSetDocument) {
        // The option name is "default" when the set is the same object that g.a() returns.
        // Otherwise it is the display name with spaces turned into underscores, e.g. "My Set"
        // becomes "My_Set". The label keeps the raw name.
        super(enzymeSetDocument == g.a() ? "default" : enzymeSetDocument.getName().replace(" ", "_"), enzymeSetDocument.getName());
        this.enzymeSetDocument = enzymeSetDocument;
        document = null;
    }

    private EnzymeSetDocumentOptionValue(){
        // EnzymeSetDocumentOption.findDefaultIndex finds the divider by this empty label, and the
        // divider is disabled.
        super("divider", "");
        setEnabled(false);
        this.document = null;
        this.enzymeSetDocument = null;
    }

    public EnzymeSetDocumentOptionValue(AnnotatedPluginDocument document, EnzymeSetDocument enzymeSetDocument, URN urn) {
        // The URN string is the option name, so each database document gets its own name even when
        // two documents share a display name.
        super(urn.toString(), buildLabel(document, enzymeSetDocument));
        this.document = document;
        this.enzymeSetDocument = enzymeSetDocument;
    }

    private static String buildLabel(AnnotatedPluginDocument document, EnzymeSetDocument enzymeSetDocument) {
        if(document == null) {
            return enzymeSetDocument.getName();
        }else {
            return document.getName() + " (" + enzymeSetDocument.a() + ")";
        }
    }

    public EnzymeSetDocument getEnzymeSetDocument() {
        return enzymeSetDocument;
    }

    public static String labelOf(EnzymeSetDocumentOptionValue optionValue) {
        // Returns an empty string for the divider, which has no set; every other value returns its
        // option name, not its label.
        if(optionValue.enzymeSetDocument == null) {
            return "";
        }
        return optionValue.getName();
    }
}
