/*
 * Decides whether two documents count as duplicates under the chosen options, returning 0 for a
 * duplicate and a non-zero value otherwise. The tests run in a fixed order: name, then ID, then
 * residues. The first test that matches ends the call, and each test runs only when its option is
 * on. Each side may be given as an annotated document, a plain plugin document or both, and the
 * annotated one is preferred wherever both could supply a value.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.HashSet;
import java.util.Set;

class DuplicateChecker {

    private final Set<PluginDocument> addedDocuments = new HashSet<PluginDocument>();
    private final boolean removeDuplicateIds;
    private final boolean removeDuplicateResidues;
    private final boolean removeDuplicateNames;

    /**
     * Copies the three flags once, so later changes to the options do not affect this checker.
     */
    DuplicateChecker(FindDuplicatesOptions o) {
        removeDuplicateIds = o.removeDuplicateIds();
        removeDuplicateResidues = o.removeDuplicateResidues();
        removeDuplicateNames = o.removeDuplicateNames();
    }

    public int compare(AnnotatedPluginDocument annotatedDocument1, PluginDocument doc1, AnnotatedPluginDocument annotatedDocument2, PluginDocument doc2) {

        if(removeDuplicateNames) {

            String doc1Name = null;
            String doc2Name = null;

            // The annotated name takes priority over the plugin name. Names match ignoring case,
            // so "Gene1" and "GENE1" are duplicates, while a missing first name never matches.
            if(annotatedDocument1 != null) {
                doc1Name =  annotatedDocument1.getName();
            } else if (doc1 != null) {
                doc1Name = doc1.getName();
            }

            if(annotatedDocument2 != null) {
                doc2Name =  annotatedDocument2.getName();
            } else if (doc2 != null) {
                doc2Name = doc2.getName();
            }

            if(doc1Name != null && doc1Name.equalsIgnoreCase(doc2Name)) {
                return 0;
            }


        }

        if(removeDuplicateIds) {
            String doc1ID = null;
            String doc2ID = null;

            if(annotatedDocument1 != null) {
                doc1ID = (String)annotatedDocument1.getFieldValue("cache_plugin_document_urn");
            }

            if(annotatedDocument2 != null) {
                doc2ID = (String)annotatedDocument2.getFieldValue("cache_plugin_document_urn");
            }

            // When no cached URN field is available, as when only plugin documents are passed, the
            // document's own URN string is used instead.
            if(doc1ID == null && doc1 != null) {
                addedDocuments.add(doc1);
                URN docURN = doc1.getURN();
                if(docURN != null) {
                    doc1ID = docURN.toString();
                }
            }
            if(doc2ID == null && doc2 != null) {
                addedDocuments.add(doc2);
                URN docURN = doc2.getURN();
                if(docURN != null) {
                    doc2ID = docURN.toString();
                }
            }

            // An empty or missing first ID never counts as a match, so two documents without IDs
            // are not paired here.
            if(doc1ID != null && doc1ID.length()>0 && doc1ID.equals(doc2ID)) {
                return 0;
            }
        }

        // Residue comparison needs both plugin documents, so a missing one ends the check as not
        // duplicate.
        if(doc1 == null || doc2 == null){
            return 1;
        }
        addedDocuments.add(doc1);
        addedDocuments.add(doc2);

        // Both values start as empty strings, so when either annotated document lacks the residues
        // field the two stay equal and the check falls through to the full character comparison
        // below. Matching field values only allow that comparison to run; they do not decide it.
        Object seq1Residues = "";
        Object seq2Residues = "";
        if(annotatedDocument1 != null && annotatedDocument1.getFieldValue("sequence_residues") != null &&
                annotatedDocument2 != null && annotatedDocument2.getFieldValue("sequence_residues") != null) {
            seq1Residues = annotatedDocument1.getFieldValue("sequence_residues");
            seq2Residues = annotatedDocument2.getFieldValue("sequence_residues");
        }

        // Returns 1 in any of these cases: residue checking is off, either side is not a sequence,
        // or the residue fields differ.
        if(!removeDuplicateResidues || (!DocumentType.isSequence(annotatedDocument1) && !DocumentType.isSequence(doc1)) || (!DocumentType.isSequence(annotatedDocument2) && !DocumentType.isSequence(doc2)) || !(seq1Residues).equals(seq2Residues)) {
            return 1;
        }

        // Sequences whose characters match ignoring case are duplicates. Otherwise 5 is returned,
        // which the callers treat like any other non-zero value.
        return ((SequenceDocument)doc1).getCharSequence().equalsIgnoreCase(((SequenceDocument)doc2).getCharSequence()) ? 0 : 5;
    }
}
