/*
 * Extends the default tree document with three strings recording how the tree was built: the
 * distance model name, the build method name and the alignment parameter. The building constructor
 * roots the tree and captures these values. toElement and fromElement persist them as child
 * elements alongside the base data, and getDisplayableFields and getFieldValue expose them under
 * the same codes used as element names.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.publicapi.documents.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.TreeViewer.TreeBuildOptions;

import java.util.List;

import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

/**
 * Tree document that also records the distance model, build method and alignment options used to build it.
 */
public class TreeBuilderDocument extends DefaultTreeDocument {

    private String distanceModel;
    private String buildMethod;
    private String alignOptions;

    /**
     * Used when restoring a saved document, after which fromElement fills in the tree and the
     * three values.
     */
    public TreeBuilderDocument() {
        super();
    }

    public TreeBuilderDocument(Tree tree, String treeName, TreeBuildOptions buildOptions, AlignmentOptions options) {
        super(Utils.rootTheTree(tree), null, treeName, null);            
        // The model and method are stored as their name() strings, and the alignment parameter as
        // Double.toString text, so a parameter of 0.5 is kept as "0.5".
        this.distanceModel = buildOptions.distanceModel.name();
        this.buildMethod = buildOptions.buildMethod.name();
        this.alignOptions = Double.toString(options.alignmentParameter);
    }

    public Element toElement() {
        Element element = super.toElement();
        com.nordedex.utilities.Utils.addTextElement(element, "distanceModel", distanceModel);
        com.nordedex.utilities.Utils.addTextElement(element, "buildMethod", buildMethod);
        com.nordedex.utilities.Utils.addTextElement(element, "alignOptions", alignOptions);
        return element;
    }


    public void fromElement(Element e) {
        super.fromElement(e);
        distanceModel = e.getChildText("distanceModel");
        buildMethod = e.getChildText("buildMethod");
        alignOptions = e.getChildText("alignOptions");
    }

    public List getDisplayableFields() {
        // The three fields are appended to the list returned by the base class, after its own
        // fields.
        List fields = super.getDisplayableFields();
        fields.add(DocumentField.createStringField("Distance Model", "Algorithm used to generate tree","distanceModel"));
        fields.add(DocumentField.createStringField("Build method", "Method used to build tree","buildMethod"));
        fields.add(DocumentField.createStringField("Alignment Options", "Options used in the alignment of sequences before tree construction", "alignOptions"));
        return fields;
    }


    public Object getFieldValue(String fieldCode) {
        if(fieldCode.equals("distanceModel")) {
            return distanceModel;
        } else if(fieldCode.equals("buildMethod")) {
            return buildMethod;
        } else if(fieldCode.equals("alignOptions")) {
            return alignOptions;
        } else {
            // Any other code, including those of the base tree fields, is answered by the base
            // class.
            return super.getFieldValue(fieldCode);
        }
    }



}
