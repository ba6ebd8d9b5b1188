/*
 * Collects the sequence text and annotations of contig documents as they arrive, filing each under
 * the position of every interval it matches in an ordered interval list, while the superclass
 * aggregates progress for a delegate callback. Slots fill in arrival order, so readers see null
 * for any interval not yet received.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContigSequenceCollector extends ProgressAggregatingCallback {
    private final List<? extends ContigInterval> contigIntervals;
    /**
     * Both lists run parallel to contigIntervals, one slot per interval, and a slot stays null
     * until a matching document arrives.
     */
    private final List<CharSequence> sequenceStrings = new ArrayList<CharSequence>();
    private List<List<SequenceAnnotation>> annotationLists = new ArrayList<List<SequenceAnnotation>>();

    ContigSequenceCollector(RetrieveCallback delegate, List<? extends ContigInterval> contigIntervals, int total) {
        super(delegate, total);
        this.contigIntervals = contigIntervals;
        // Pre-filling with nulls sizes the lists so _add can set by index; three intervals give
        // three null slots in each list.
        for(int i=0; i<contigIntervals.size(); i++) {
            sequenceStrings.add(null);
            annotationLists.add(null);
        }
    }

    @Override
    protected void _add(PluginDocument doc, Map<String, Object> stringObjectMap) {
        GenBankSequenceDocument sequence = (GenBankSequenceDocument)doc;

        // The scan and both list writes share one lock, so concurrent adds cannot interleave their
        // updates to the two lists.
        synchronized(contigIntervals) {
            boolean found = false;
            for(int i=0; i<contigIntervals.size(); i++) {
                // The loop does not stop at the first match: one document fills every interval it
                // matches, and a repeat overwrites the earlier values.
                if(contigIntervals.get(i).matchesDocument(sequence)) {
                    found = true;
                    // This check runs only when assertions are enabled.
                    if(sequenceStrings.get(i) != null) {
                        // We check to make sure that if we recieve the same contig twice that the annotations are
                        // all the same.
                        assert	annotationLists.get(i).equals(sequence.getSequenceAnnotations());
                    }

                    sequenceStrings.set(i, sequence.getSequenceString());
                    annotationLists.set(i, sequence.getSequenceAnnotations());
                }
            }
            // A document that matches no interval is an error rather than being dropped.
            if(!found) {
                throw new IllegalStateException("Document matched nothing!" + sequence.getAccession());
            }
        }

    }

    @Override
    protected void _add(AnnotatedPluginDocument doc, Map<String, Object> stringObjectMap) {
        // Wrappers whose document is null are skipped without error.
        PluginDocument document = doc.getDocumentOrNull();
        if(document != null) {
            add(document, stringObjectMap);
        }
    }

    @Override
    public void setPropertyFields(List<DocumentField> urls, DocumentField sourceField) {
    }

    List<SequenceAnnotation> getAnnotations(int index) {
        return this.annotationLists.get(index);
    }

    List<CharSequence> totalProgress() {
        // Returns a copy, so callers get a snapshot; unfilled slots appear as null.
        return new ArrayList<CharSequence>(sequenceStrings);
    }
}
