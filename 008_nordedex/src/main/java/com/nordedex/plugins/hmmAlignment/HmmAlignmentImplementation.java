/*
 * Turns the selected sequence documents into an alignment document. It takes each sequence string,
 * puts two '-' characters in front of it, and wraps the results with the original documents in a
 * DefaultAlignmentDocument.
 */
package com.nordedex.plugins.hmmAlignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.sequence.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.sequence.Sequence;

import jebl.util.ProgressListener;

public class HmmAlignmentImplementation {
    public static DefaultAlignmentDocument alignDocuments(AnnotatedPluginDocument[] documents, ProgressListener progress) throws DocumentOperationException {
        Sequence.Utils.getAlphabet((SequenceDocument)documents[0].getDocument());
        String[] sequences = new String[documents.length];
        double i=0;
        for(int x=0;x<sequences.length;x++)
        {
            final SequenceDocument doc = (SequenceDocument) documents[x].getDocument();
            String string = doc.getSequenceString();
            sequences[x] = "--"+string;

            // Progress rises by 1/n per document, so 4 documents report 0.25, 0.5, 0.75 and 1.0. A
            // true return from setProgress ends the loop and yields null instead of a document.
            i+=1.0/sequences.length;
            if(progress.setProgress(i)) {
                return null;
            }
        }

        return new DefaultAlignmentDocument(documents, sequences, null);
    }
}
