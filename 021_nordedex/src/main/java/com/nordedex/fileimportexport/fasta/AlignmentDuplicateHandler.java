/*
 * Remembers, for each sequence name, every document created so far while importing an alignment,
 * so that a later record with the same name can be dropped when its residues match an earlier one.
 * DuplicateHandler.resolveName first asks getDuplicateCount how many earlier records share the
 * name. Only when that count is above zero and discarding is on does it call isDuplicate.
 * recordSequence then stores the new document under the record's own name, not its renamed one.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the sequences of each name so that duplicates with identical residues can be discarded
 */
class AlignmentDuplicateHandler extends DuplicateHandler {

    private final Map<String, List<SequenceDocument>> sequencesByName = new HashMap<String, List<SequenceDocument>>();

    AlignmentDuplicateHandler(Alphabet alphabet, String name, DuplicateTreatment treatment) {
        super(alphabet, name, true, treatment);
    }

    private boolean containsSequence(Collection<SequenceDocument> sequences, CharSequence charSequence){
        for (SequenceDocument document : sequences) {
            // Residues are compared ignoring case, so "acgt" and "ACGT" under one name count as
            // the same sequence.
            if (CharSequenceUtilities.equalsIgnoreCase(charSequence, document.getCharSequence())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected int getDuplicateCount(String defline) {
        List<SequenceDocument> list = sequencesByName.get(defline);
        return list == null ? 0 : list.size();
    }

    @Override
    protected boolean isDuplicate(FastaReader.FastaRecord defline) throws DocumentImportException {
        // The list exists here because resolveName calls this only after getDuplicateCount has
        // found at least one earlier document under the name.
        Collection<SequenceDocument> sequences = sequencesByName.get(defline.getName());
        return containsSequence(sequences, defline.sequence);
    }

    @Override
    protected void recordSequence(String defline, SequenceDocument sequence) {
        if (!sequencesByName.containsKey(defline)) {
            sequencesByName.put(defline, new ArrayList<SequenceDocument>());
        }
        sequencesByName.get(defline).add(sequence);
    }
}
