/*
 * Offers translation of the annotation rows picked in the table's selection model, but only when
 * no selected row belongs to an amino acid document. When run, it sends a named message to the
 * outgoing handler and shows an explanatory dialog if the handler does not accept it.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationRow;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.EventSelectionModel1_6;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.jdom.Element;

public class TranslateGeneiousAction extends DoSomethingWithAnnotationGeneiousAction {
    public TranslateGeneiousAction(EventSelectionModel1_6<AnnotationRow> eventSelectionModel, JComponent owner, DocumentViewerMessageHandler outgoingMessageHandler) {
        super("Translate", "Translate selected annotations", StandardIcons.translate.getIcons(), eventSelectionModel, owner, outgoingMessageHandler);
    }

    @Override
    protected boolean canHandleAnnotations(EventList<AnnotationRow> annotationRows) {
        // One amino acid row among the selection is enough to refuse; an empty selection passes
        // the loop and yields true.
        for (AnnotationRow annotationRow : annotationRows) {
            if(annotationRow.document instanceof AminoAcidSequenceDocument) {
                return false;
            }
        }
        return true;
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        suggestUsingOtherExtractAnnotationsAction();
        // Stops before any message is sent whenever this check reports true.
        if(isSequenceViewerEditingAndIfSoDisplayDialog()) {
            return;
        }
        // A false return from the handler is taken to mean the message was not handled, which
        // triggers the dialog below.
        if(!outgoingMessageHandler.handleMessage(new Element("TranslateCurrentlySelectedAnnotation"), "AnnotationTable", false)) {
            Dialogs.showMessageDialog("To translate annotations from multiple documents, please extract the annotations first using <i>Tools -> Extract Annotations...</i>","Operation not supported");
        }
    }
}
