/*
 * Lets the user type literal bases, with an optional annotation name and type, and turns them into
 * one extension part. createPanel swaps the bases field's document for one that refuses inserted
 * text that is not valid nucleotide and shows a warning instead. It then writes the current value
 * back into the new document. createExtensionPart uppercases the bases and adds an annotation only
 * when a name or type was entered. The setters fill the fields before parts are requested.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class SpecifiedBasesExtensionTypeOptions extends ExtensionTypeOptions {
    private final Options.StringOption basesOption;
    private final Options.StringOption nameOption;
    private final Options.StringOption typeOption;
    /**
     * This annotation type is used when a name is given but the type field is left blank.
     */
    static final String DEFAULT_TYPE = "misc_feature";

    public SpecifiedBasesExtensionTypeOptions() {
        basesOption = addStringOption("bases", "Bases:", "");
        addLabel(" ");
        nameOption = addStringOption("name", "Name:", "", "Optional");
        nameOption.setDescription("Name of annotation to add");
        nameOption.setFillHorizontalSpace(false);
        typeOption = addStringOption("type", "Type:", "", "Optional");
        typeOption.setDescription("Type of annotation to add");
        typeOption.setFillHorizontalSpace(false);
        basesOption.setNumberOfColumns(30);
    }

    @Override
    protected JPanel createPanel() {
        //only accept valid nucleotide input in the bases field
        ((JTextField)basesOption.getComponent()).setDocument(new PlainDocument() {

            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                // Each insertion is checked as a whole: a paste with one bad character is dropped
                // entirely and leaves a warning that quotes the text. An accepted insertion clears
                // any earlier warning.
                if(SequenceUtilities.containsInvalidResidues(str, SequenceDocument.Alphabet.NUCLEOTIDE, false, false) == null) {
                    basesOption.setWarningMessage(null);
                    super.insertString(offs, str, a);
                } else {
                    basesOption.setWarningMessage("\"" + str + "\" is not valid DNA");
                }
            }
        });
        ((JTextField)basesOption.getComponent()).setText(basesOption.getValue());
        return super.createPanel();
    }

    @Override
    public String getTypeName() {
        return "Bases";
    }

    @SuppressWarnings("unused")
    public ExtensionPart createExtensionPart() {
        String bases = basesOption.getValue().toUpperCase();
        String name = nameOption.getValue();
        String type = typeOption.getValue();
        
        SequenceAnnotation annotation = null;
        // An annotation is built only when a name or a type was entered. With both blank, the part
        // is made with a null annotation.
        if(!name.isEmpty() || !type.isEmpty()) {
            if(type.isEmpty()) {
                type = DEFAULT_TYPE;
            }
            // The interval runs from 1 to the length of the bases, so it covers the whole part.
            annotation = new SequenceAnnotation(name, type, new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(1, bases.length())});
            annotation.addQualifier("Color", String.valueOf(ExtensionPart.getDefaultColor().getRGB()));
        }
        
        // The part is named after the annotation name or, when no name was given, after the bases
        // themselves; for example, blank name and bases ACGT give the name "ACGT".
        ExtensionPart part = new ExtensionPart(ExtensionPart.getDefaultColor(), bases, name.isEmpty() ? bases : name, annotation);
        
        String description = "<html>Bases: " + bases;
        if(!name.isEmpty()) {
            description += "<br>Name: " + name;
        }
        // When only a name was entered, type now holds DEFAULT_TYPE from above, so that default
        // also appears in the description.
        if(!type.isEmpty()) {
            description += "<br>Type: " + type;
        }
        description += "</html>";
        part.setDescription(description);
        return part;
    }

    @Override
    public List<ExtensionPart> getExtensionParts() {
        return Collections.singletonList(createExtensionPart());
    }

    public void setBases(String bases) {
        basesOption.setValue(bases);
    }

    public void setName(String name) {
        nameOption.setValue(name);
    }

    public void setType(String type) {
        typeOption.setValue(type);
    }
}
