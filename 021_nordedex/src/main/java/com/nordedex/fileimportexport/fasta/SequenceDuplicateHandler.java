package com.nordedex.fileimportexport.fasta;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles duplicate names when detecting duplicate sequence names across the entire file.  To save memory if there are more than
 * 100,000 unique names, we just assume they are all unique.
 */
class SequenceDuplicateHandler extends DuplicateHandler {

    /**
     * The AtomicInteger serves only as a mutable counter per name.
     */
    private final Map<String, AtomicInteger> countsByName = new HashMap<String, AtomicInteger>();
    private boolean countingEnabled = true;

    SequenceDuplicateHandler(Alphabet alphabet, String name, DuplicateTreatment treatment) {
        super(alphabet, name, false, treatment);
    }

    @Override
    protected int getDuplicateCount(String defline) {
        if(!countingEnabled) {
            return 0;
        }
        AtomicInteger counter = countsByName.get(defline);
        return counter == null ? 0 : counter.get();
    }

    /**
     * Sequences are never discarded here, only renamed.
     */
    @Override
    protected boolean isDuplicate(FastaReader.FastaRecord defline) {
        return false;
    }

    @Override
    protected void recordSequence(String defline, SequenceDocument sequence) {
        if(!countingEnabled) {
            return;
        }
        if(countsByName.containsKey(defline)) {
            countsByName.get(defline).incrementAndGet();
        } else {
            countsByName.put(defline, new AtomicInteger(1));
        }
        // Once there are more than 100,000 distinct names the map is cleared and counting stops
        // for good, so later repeats keep their names unchanged.
        if(countsByName.size() > 100000) {
            countsByName.clear();
            countingEnabled = false; //Stop counting so that files with very many different names do not run out of memory
        }
    }
}
