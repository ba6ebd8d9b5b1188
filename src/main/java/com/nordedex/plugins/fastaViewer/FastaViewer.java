/*
 * Builds a read-only text view of sequences in FASTA form. The document-array constructor uses
 * getSequences to pick sequences by viewer type, then hands them to the list constructor. That
 * constructor writes each sequence as a '>' name line followed by upper-cased residues wrapped at
 * 80 characters, unless the combined length exceeds ten million, in which case it shows a message
 * instead. Both outcomes go through createTextComponent, and getComponent returns the stored
 * result.
 */
package com.nordedex.plugins.fastaViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import jebl.util.ProgressListener;

/**
* Provides a fasta format view of sequences and alignments
*
*
*/
class FastaViewer extends DocumentViewer {

    /**
     * Assigned once in the list constructor, holding either the FASTA text view or the size
     * warning.
     */
    private JComponent component;


    FastaViewer(FastaViewerPlugin.Type type, AnnotatedPluginDocument... documents) {
        this(getSequences(type, documents));
    }

    /**
     * For ALIGNMENT only the first document is read and cast to an alignment, whose member
     * sequences are returned; otherwise all documents are filtered to nucleotide or protein
     * sequences by type, and a DocumentOperationException gives null.
     */
    private static List<SequenceDocument> getSequences(FastaViewerPlugin.Type type, AnnotatedPluginDocument... documents) {
        try {
        if (type == FastaViewerPlugin.Type.ALIGNMENT) {
            return ((SequenceAlignmentDocument) documents[0].getDocument()).getSequences();
        }
            return SequenceUtilities.getSequences(documents, type == FastaViewerPlugin.Type.NUCLEOTIDE ?
                    SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            return null;
        }
    }

    FastaViewer(List<? extends SequenceDocument> list) {
        StringBuilder sb = new StringBuilder();
        // A long, so the sum over many sequences can exceed the int range before the limit check.
        long sizeOfAllSequences = 0;
        for (SequenceDocument doc : list) {
            sizeOfAllSequences += doc.getSequenceLength();
        }
        // Checked before any text is built; for example three sequences of 4,000,000 each total
        // 12,000,000 and get only the message.
        if (sizeOfAllSequences > 10000000) {
            component = createTextComponent("The sequence(s) are too big (" + StringUtilities.commaFormat(sizeOfAllSequences) +
                    " characters) to display in the fasta viewer - try exporting to fasta format directly instead.");
            return;
        }
        for (SequenceDocument doc : list) {
            sb.append(">").append(doc.getName()).append("\n");
            CharSequence sequence = CharSequenceUtilities.asUpperCase(doc.getCharSequence());
            // Wraps at 80 columns, with Math.min clipping the last chunk: a 170-long sequence
            // gives lines of 80, 80 and 10, and an empty sequence gives only its header line.
            for (int i = 0; i < sequence.length(); i += 80) {
                sb.append(sequence.subSequence(i, Math.min(i + 80, sequence.length()))).append("\n");
            }
        }
        component = createTextComponent(sb.toString());
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * The monospaced font keeps the 80-column lines aligned in the read-only, scrollable area.
     */
    private static JComponent createTextComponent(String text) {
        JTextArea textArea = new JTextArea(text);
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textArea.setEditable(false);
        return new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

}
