package com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption;

import com.nordedex.components.ObjectOrderingList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders sequences that carry overhangs: each end is joined
 * to its neighbour's, the last to the first when the result is circular.
 */
class CircularOrderingComponent extends ObjectOrderingList<AnnotatedPluginDocument> {
    private final List<AnnotatedPluginDocument> documents;
    private boolean circular;

    CircularOrderingComponent(List<AnnotatedPluginDocument> documents, boolean circular) {
        super(10, documents);
        this.documents = documents;
        this.circular = circular;
    }

    void setCircular(boolean circular) {
        this.circular = circular;
    }

    @Override
    protected String getItemName(int index) {
        return documents.get(index).getName();
    }

    /**
     * @return the overhangs of the documents in their current order, each joined to its neighbours
     */
    List<DocumentOverhangs> getOverhangs() {
        List<DocumentOverhangs> overhangs = new ArrayList<DocumentOverhangs>();
        for (AnnotatedPluginDocument document : documents) {
            try {
                overhangs.add(new DocumentOverhangs(document));
            } catch (DocumentOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = 0; i + 1 < overhangs.size(); i++) {
            overhangs.get(i).connectTo(overhangs.get(i + 1));
        }
        if (circular) {
            overhangs.get(overhangs.size() - 1).connectTo(overhangs.get(0));
        } else {
            overhangs.get(0).clipLeft();
            overhangs.get(overhangs.size() - 1).clipRight();
        }
        return overhangs;
    }
}
