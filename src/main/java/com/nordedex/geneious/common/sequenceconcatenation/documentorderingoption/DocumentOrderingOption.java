/*
 * Provides an option whose value is a user-chosen order of documents, shown through an ordering
 * panel. The constructor copies the documents into its own list. It picks a circular,
 * overhang-aware component when any document carries an overhang annotation and a plain named list
 * otherwise, and hands that list to the component. Each change the component reports sets the
 * option's value to that same list. Callers can then switch circular mode and ask whether
 * neighbouring overhangs match.
 */
package com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption;

import com.nordedex.components.ObjectOrderingComponent;
import com.nordedex.components.ObjectOrderingList;
import com.nordedex.components.ObjectOrderingPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class DocumentOrderingOption extends Options.Option<List<AnnotatedPluginDocument>, ObjectOrderingPanel> {

    List<AnnotatedPluginDocument> documents;
    private ObjectOrderingComponent component;

    DocumentOrderingOption(
            String name, String description, List<AnnotatedPluginDocument> documents, boolean isCircular)
            throws DocumentOperationException {
        super(name, description, documents);
        // The component and the option value both work on this new copy, not on the caller's list.
        this.documents = new ArrayList<AnnotatedPluginDocument>(documents);

        if(atLeastOneHasAnOverhang(documents)) {
            component = new CircularOrderingComponent(this.documents, isCircular);
        } else {
            component = new ObjectOrderingList<AnnotatedPluginDocument>(10, this.documents) {
                @Override
                protected String getItemName(int index) {
                    return DocumentOrderingOption.this.documents.get(index).getName();
                }
            };
        }
        // Passes the shared list itself rather than a snapshot, so the value refers to the list
        // the component works on.
        component.addContentsChangedListener(new SimpleListener() {
            public void objectChanged() {
                setValue(DocumentOrderingOption.this.documents);
            }
        });
    }

    /**
     * Returns true at the first nucleotide document that has an overhang. It returns false at the
     * first document that is not a nucleotide sequence, and an empty list also gives false.
     * Building DocumentOverhangs can throw when a document has two left or two right overhangs.
     */
    private boolean atLeastOneHasAnOverhang(List<AnnotatedPluginDocument> documents)
            throws DocumentOperationException {
        for (AnnotatedPluginDocument document : documents) {
            if(!(document.getDocument() instanceof NucleotideSequenceDocument)) return false;
            DocumentOverhangs overhangs = new DocumentOverhangs(document);
            if(!overhangs.leftOverhang.isEmpty() || !overhangs.rightOverhang.isEmpty()) return true;
        }
        return false;
    }

    public void setCircular(boolean circular) {
        if(component instanceof CircularOrderingComponent) {
            ((CircularOrderingComponent)component).setCircular(circular);
        }
    }

    /**
     * The string is ignored, and the current in-memory order is returned.
     */
    @Override
    public List<AnnotatedPluginDocument> getValueFromString(String value) {
        return this.documents;
    }

    @Override
    protected void setValueOnComponent(ObjectOrderingPanel component, List<AnnotatedPluginDocument> value) {

    }

    @Override
    protected ObjectOrderingPanel createComponent() {
        return new ObjectOrderingPanel(component, true);
    }

    /**
     * The plain list holds no overhangs, so it passes at once. Otherwise the component is the
     * circular one, and any left or right overhang marked DOESNT_MATCH fails the check.
     */
    public boolean overhangsAreCompatible() {
        if(component instanceof ObjectOrderingList) return true;
        List<DocumentOverhangs> overhangsToCheck = ((CircularOrderingComponent)component).getOverhangs();
        for (DocumentOverhangs documentOverhangs : overhangsToCheck) {
            if(documentOverhangs.leftOverhang.matchedness() == Overhang.Matchedness.DOESNT_MATCH ||
                    documentOverhangs.rightOverhang.matchedness() == Overhang.Matchedness.DOESNT_MATCH) return false;
        }
        return true;
    }
}
