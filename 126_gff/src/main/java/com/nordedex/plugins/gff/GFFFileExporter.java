/*
 * Exports nucleotide and protein sequences, including those held inside sequence lists, to a GFF
 * version 2 text file. export first checks the pro license and otherwise only shows a notice. It
 * then writes two header lines, flattens the selection with collectSequences, and makes three
 * passes over that one list: a type line per sequence, then each sequence's residues as prefixed
 * chunks, then its annotation lines. The passes must keep this order because all type lines have
 * to come before any sequence data.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class GFFFileExporter extends DocumentFileExporter {

    @Override
    public String getFileTypeDescription() {
        return "Sanger GFF Files";
    }

    @Override
    public String getDefaultExtension() {
        return ".gff";
    }

    @Override
    public String getUniqueId() {
        return "gff";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The second signature lets a selection of protein sequences alone be offered for export.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)
        };
    }

    private static void showProVersionDialog(){
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporter not available", null, Dialogs.DialogIcon.INFORMATION);
        // Non-modal, so export returns at once instead of waiting for the user to close the
        // notice.
        options.setModal(false);
        Dialogs.showDialog(options, "GFF export requires the pro version of Geneious.  " +
                "Visit <A href=\"http://www.vendor.example\">http://www.vendor.example</a> " +
                "to find out how to purchase Geneious Pro.");
    }

    /**
     * A plain document is loaded and cast to SequenceDocument. A sequence list adds all its
     * nucleotide sequences, then all its amino acid sequences, so mixed lists are regrouped by
     * type. A load failure surfaces as IOException, and an empty array gives an empty list.
     */
    private static List<? extends SequenceDocument> collectSequences(AnnotatedPluginDocument[] documents) throws IOException {
        List<SequenceDocument> docs = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument doc : documents) {
            if(!SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                docs.add((SequenceDocument) doc.getDocumentOrThrow(IOException.class));
            }
            else {
                SequenceListDocument alignmentDocument = (SequenceListDocument) doc.getDocumentOrThrow(IOException.class);
                docs.addAll(alignmentDocument.getNucleotideSequences());
                docs.addAll(alignmentDocument.getAminoAcidSequences());
            }
        }
        return docs;
    }

    public void export(File file, AnnotatedPluginDocument[] annotatedDocs, ProgressListener progress, Options options) throws IOException {
        // Without the license no file is opened or written, and the method returns normally, so
        // the caller sees no error.
        if(!License.isProVersion()){
            showProVersionDialog();
            return;
        }
        // Starts as null so the finally block can run even when opening the file fails.
        PrintWriter bw = null;
        try {
            bw = new PrintWriter(new FileWriter(file));
            bw.println("##gff-version 2");
            bw.println("##source-version " + Program.compactName() + " " + Program.version());
            List<? extends SequenceDocument> sequenceDocuments = collectSequences(annotatedDocs);
            //we have to write the type lines for all sequences first, then the sequence data
            for(SequenceDocument doc : sequenceDocuments) {
                String name = b.a_7(doc.getName());
                // Nucleotide is tested first, so a document matching both types is labelled DNA
                // here.
                if(NucleotideSequenceDocument.class.isAssignableFrom(doc.getClass())) {
                    //The Type line is of the form: "##Type DNA sequence-name" where "DNA" is either "Protein" or "DNA".
                    bw.println("##Type DNA " + name);
                }
                else if(AminoAcidSequenceDocument.class.isAssignableFrom(doc.getClass())) {
                    bw.println("##Type Protein " + name);
                }
                else {
                    // Throwing here leaves the file holding only the headers and the earlier type
                    // lines, though it is still closed.
                    throw new IllegalArgumentException("Your sequence is neither Nucleotide or Amino Acid!");
                }
            }
            for (SequenceDocument sequence : sequenceDocuments) {
                String type;
                if(sequence instanceof AminoAcidSequenceDocument) {
                    type = "Protein";
                }
                else if(sequence instanceof NucleotideSequenceDocument) {
                    // Only this pass tells RNA apart; the type line written earlier still says DNA
                    // for an RNA sequence.
                    if(SequenceUtilities.isPredominantlyRna(sequence.getCharSequence(), 10000)) {
                        type = "RNA";
                    }
                    else {
                        type = "DNA";
                    }
                }
                else {
                    throw new RuntimeException("The document is not nucleotide or amino acid!");
                }
                String name = b.a_7(sequence.getName());
                bw.println("##" + type + " " + name);

                SequenceCharSequence charSequence = sequence.getCharSequence();
                // Writes 40 residues per line, with the last chunk clipped: 95 residues give 0–40,
                // 40–80 and 80–95. An empty sequence writes no data lines, only its start and end
                // markers.
                for (int i = 0; i < charSequence.length(); i += 40) {
                    int end = i + 40;
                    bw.println("##" + charSequence.subSequence(i, Math.min(end, charSequence.length())));
                }
                // The end marker reuses the type chosen above, so it always matches the sequence's
                // start line.
                bw.println("##end-" + type);
            }

            for (SequenceDocument sequence : sequenceDocuments) {
                // Runs only after every sequence block is written, so annotation lines follow all
                // the sequence data.
                List<b> gffLines = b.a(sequence.getSequenceAnnotations(), b.a_7(sequence.getName()));
                for (b gffLine : gffLines) {
                    bw.println(gffLine.toString());
                }
            }
        }
        finally {
            // Runs on success and on failure alike, even when the writer was never created.
            GeneralUtilities.attemptClose(bw);
        }
    }
}
