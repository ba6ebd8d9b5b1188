/*
 * Wraps a document as a choosable option value that keeps the document alongside a description
 * derived from it.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

public class AnnotatedPluginDocumentOptionValue extends Options.OptionValue {

    private AnnotatedPluginDocument document;
    
    public AnnotatedPluginDocumentOptionValue(String name, String label, AnnotatedPluginDocument document) {
        super(name, label, describeDocument(document));
        this.document = document;
    }

    /**
     * A null document gives the linear-results text. A sequence list counts its nucleotide
     * sequences, formatted with grouping separators, so 1234 gives "Batch insert into 1,234
     * backbones". Any other document gets a null description.
     */
    private static String describeDocument(AnnotatedPluginDocument document) {
        if(document == null) {
            return "Results will be linear";
        } else if(SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
            long count = SequenceUtilities.getNumberOfSequences(document, SequenceDocument.Alphabet.NUCLEOTIDE);
            return String.format("Batch insert into %,d backbones", count);
        } else {
            return null;
        }
    }

    public AnnotatedPluginDocument getDocument() {
        return document;
    }
}
