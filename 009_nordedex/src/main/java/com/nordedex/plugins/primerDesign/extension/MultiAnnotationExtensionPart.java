/*
 * Wraps a list of sequence annotations, together with their bases and a name, as an extension part
 * drawn in the default part colour. It can also be rebuilt from an XML element through the
 * superclass. Its mouse listener opens an ExtensionPartSequenceViewer on the clicked component and
 * loads this part into it.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JComponent;

import org.jdom.Element;

/**
 * A generic ExtensionPart that represents an arbitrary collection of SequenceAnnotations.
 */
public class MultiAnnotationExtensionPart extends ExtensionPart {

    public MultiAnnotationExtensionPart(String bases, String name, List<SequenceAnnotation> annotations) {
        super(getDefaultColor(), bases, name, annotations);
    }

    public MultiAnnotationExtensionPart(Element element) throws XMLSerializationException {
        super(element);
    }

    @Override
    public MouseListener createDoubleClickListener(){
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a click count of exactly 2 acts, so single clicks are ignored, and so is
                // the third click of a triple click.
                if(e.getClickCount() == 2) {
                    new ExtensionPartSequenceViewer((JComponent) e.getComponent())
                            .loadDataFromDatabase(MultiAnnotationExtensionPart.this);
                }
            }
        };
    }
}
