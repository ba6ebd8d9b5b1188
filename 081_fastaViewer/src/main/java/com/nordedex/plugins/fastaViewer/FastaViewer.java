/*
 * Renders sequences as read-only FASTA text in a scrollable monospaced text area. Annotated
 * documents are first flattened by extractSequences into plain sequence documents, with alignments
 * contributing each of their member sequences. The sequence constructor then writes every sequence
 * as a FASTA record, or shows only a message when the combined length is too large. The finished
 * component is built once and returned by getComponent.
 */
package com.nordedex.plugins.fastaViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class FastaViewer extends DocumentViewer {

    /**
     * Set once by the constructor to either the FASTA text view or the size warning.
     */
    private JComponent view;

    public FastaViewer(AnnotatedPluginDocument... documents) {
        this(extractSequences(documents));
    }

    public FastaViewer(SequenceDocument... documents) {
        StringBuilder fastaText = new StringBuilder();
        // Summed as a long so that many large sequences cannot overflow before the limit check.
        long totalSeqLength = 0;
        for (SequenceDocument sd : documents) {
            totalSeqLength += sd.getSequenceLength();
        }
        // Above ten million residues in total, no FASTA text is built; two sequences of six
        // million each (12,000,000) get the warning instead.
        if (totalSeqLength > 10000000) {
            view = createTextView("The sequence(s) are too big (" +
                    StringUtilities.commaFormat(totalSeqLength) + " characters) to display in the fasta viewer " +
                    "- try exporting to fasta format directly instead.");
        } else {
            for (SequenceDocument sd : documents) {
                fastaText.append(">").append(sd.getName()).append("\n");
                CharSequence sequence = CharSequenceUtilities.asUpperCase(sd.getCharSequence());
                // Wraps each sequence at 80 characters per line: a 170-residue sequence gives
                // lines of 80, 80 and 10, and an empty sequence gives only its header line.
                for (int i = 0; i < sequence.length(); i += 80) {
                    fastaText.append(sequence.subSequence(i, Math.min(i + 80, sequence.length()))).append("\n");
                }
            }
            view = createTextView(fastaText.toString());
        }
    }

    public JComponent getComponent() {
        return view;
    }


    private static SequenceDocument[] extractSequences(AnnotatedPluginDocument... docs) {
        List<SequenceDocument> seqs = new ArrayList<SequenceDocument>();

        for (AnnotatedPluginDocument doc : docs) {
            PluginDocument pluginDoc = doc.getDocumentOrNull();
            // The alignment and sequence checks are independent, so a document is added under each
            // type it matches. A null result or a document of any other type adds nothing, because
            // instanceof is false for it.
            if (pluginDoc instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDoc;
                for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                    seqs.add(alignment.getSequence(i));
                }
            }
            if (pluginDoc instanceof SequenceDocument) {
                seqs.add((SequenceDocument) pluginDoc);
            }
        }
        return seqs.toArray(new SequenceDocument[0]);
    }


    /**
     * Scroll bars appear only when the text overflows the visible area.
     */
    private static JComponent createTextView(String text) {
        JTextArea area = new JTextArea(text);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        area.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        return scrollPane;
    }
}
