/*
 * Writes selected nucleotide and protein sequences, including the members of sequence lists, to a
 * GFF version 2 file. export first checks the licence. collectDocuments then gathers every
 * sequence under a unique name, asking the user once before addUniquelyNamed renames duplicates.
 * The file is written in three passes over that same ordered map: a ##Type header per sequence,
 * the residues as ## comment blocks, and finally one feature line per annotation interval built by
 * GffFeature. Names go through GffFeature.sanitizeName in each pass, so headers, sequence blocks
 * and features all use the same identifier.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class GFFFileExporter extends DocumentFileExporter {
    @Override
    public String getFileTypeDescription(){return "Sanger GFF Files";}

    @Override
    public String getDefaultExtension() {
        return ".gff";
    }
    @Override
    public String getUniqueId(){
        return "gff";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forProteinSequences(1,Integer.MAX_VALUE)
        };
    }

    /**
     * Returns the document set for the user's selection, renamed so that they are all unique
     * @param documents The user's selection
     * @return A LinkedHashMap of each sequence that is in the selection to the sequence in the selection. Uniqueness of
     * keys is guaranteed.
     * @throws java.io.IOException if a document can't be loaded or the user declines renaming duplicates
     */
    private static Map<String, SequenceDocument> collectDocuments(AnnotatedPluginDocument[] documents) throws IOException {
        // LinkedHashMap keeps selection order, which fixes the order of sequences in all three
        // output passes of export.
        LinkedHashMap<String, SequenceDocument> documentsAndNames = new LinkedHashMap<String, SequenceDocument>();
        // Once this is true, later duplicates are renamed without asking again; the flag is passed
        // into addUniquelyNamed and its result is OR-ed back in.
        boolean dupeNamesFound = false;

        for (AnnotatedPluginDocument d : documents) {
            // A list is opened, and each nucleotide member is added before each amino-acid member,
            // each keyed by the member's own name.
            if (DocumentType.isSequenceList(d)) {
                SequenceListDocument sequenceList = (SequenceListDocument) d.getDocumentOrThrow(IOException.class);
                for (SequenceDocument sd : sequenceList.getNucleotideSequences()) {
                    dupeNamesFound |= addUniquelyNamed(documentsAndNames, sd, sd.getName(), dupeNamesFound);
                }
                for (SequenceDocument sd : sequenceList.getAminoAcidSequences()) {
                    dupeNamesFound |= addUniquelyNamed(documentsAndNames, sd, sd.getName(), dupeNamesFound);
                }
            } else {
                // A single sequence is keyed by its AnnotatedPluginDocument name, not by the inner
                // document's name.
                dupeNamesFound |= addUniquelyNamed(
                        documentsAndNames, (SequenceDocument) d.getDocumentOrThrow(IOException.class), d.getName(), dupeNamesFound
                );
            }
        }
        return documentsAndNames;
    }

    /**
     * Puts sd into the map under name, or under the first free "name 2", "name 3", and so on when
     * name is taken. The yes/no dialog appears only for the first clash, and a "no" aborts the
     * whole export with an IOException. Returns whether duplicates have been accepted so far.
     * Example: with "seq" and "seq 2" already present, another "seq" is stored as "seq 3".
     */
    private static boolean addUniquelyNamed(Map<String, SequenceDocument> documentsAndNames, SequenceDocument sd, String name, boolean dupeNamesFound) throws IOException {
        if (documentsAndNames.keySet().contains(name)) {
            boolean yesRename = dupeNamesFound || Dialogs.showYesNoDialog(
                    "<html>Your data contains sequences with duplicate names.  To export, they will be renamed.<br>" +
                            "<br>" +
                            "Would you like to continue?</html>",
                    "Duplicate names",
                    null,
                    Dialogs.DialogIcon.QUESTION
            );
            if (yesRename) {
                dupeNamesFound = true;
                String newName = name;
                for (int i = 2; i < Integer.MAX_VALUE; i++) {
                    newName = name + " " + i;
                    if (!documentsAndNames.keySet().contains(newName)) {
                        break;
                    }
                }
                // This is reached only if every suffix up to Integer.MAX_VALUE - 1 was taken, so
                // no unique name exists.
                if (documentsAndNames.keySet().contains(newName)) {
                    throw new IOException("Could not rename sequences: too many sequences with the same name!");
                }
                name = newName;
            } else {
                throw new IOException("Could not export your sequences");
            }
        }
        documentsAndNames.put(name, sd);
        return dupeNamesFound;
    }

    public void export(File file, AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws IOException {
        // Without the Pro licence the user is told, and the method returns before the file is
        // opened.
        if (!License.isProVersion()) {
            NordedexGeneiousPlugin.tellUserTheyNeedPro("GFF export");
            return;
        }

        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(file));
            // Header lines come first; the ##source-version line carries the running program's
            // short name and version.
            pw.println("##gff-version 2");
            pw.println("##source-version " + Program.compactName() + " " + Program.version());
            // Collected after the two header lines are written, so a declined rename throws with
            // those lines already in the file.
            Map<String, SequenceDocument> documentsAndNames = collectDocuments(annotatedPluginDocuments);
            for (Map.Entry<String, SequenceDocument> entry : documentsAndNames.entrySet()) {
                String name = GffFeature.sanitizeName(entry.getKey());

                // First pass: one ##Type line per sequence declaring it DNA or Protein; anything
                // else aborts the export.
                if (NucleotideSequenceDocument.class.isAssignableFrom(entry.getValue().getClass())) {
                    pw.println("##Type DNA " + name);
                } else if (AminoAcidSequenceDocument.class.isAssignableFrom(entry.getValue().getClass())) {
                    pw.println("##Type Protein " + name);
                } else {
                    throw new IllegalArgumentException("Your sequence is neither Nucleotide or Amino Acid!");
                }
            }
            for (Map.Entry<String, SequenceDocument> entry : documentsAndNames.entrySet()) {
                String type;
                if (entry.getValue() instanceof AminoAcidSequenceDocument) {
                    type = "Protein";
                } else if (entry.getValue() instanceof NucleotideSequenceDocument) {
                    // Nucleotide data is labelled RNA or DNA by
                    // SequenceUtilities.isPredominantlyRna on its residues, so this block can say
                    // RNA while the ##Type line above says DNA.
                    type = SequenceUtilities.isPredominantlyRna(entry.getValue().getCharSequence(), 10000) ? "RNA" : "DNA";
                } else {
                    throw new RuntimeException("The document is not nucleotide or amino acid!");
                }
                String name = GffFeature.sanitizeName(entry.getKey());
                pw.println("##" + type + " " + name);
                SequenceCharSequence sequence = entry.getValue().getCharSequence();
                // Residues are written 40 per line, each prefixed with ##. A 100-residue sequence
                // gives lines covering 0-40, 40-80 and 80-100, followed by the ##end- marker.
                for(int i = 0;i < sequence.length();i+=40){
                    pw.println("##" + sequence.subSequence(i, Math.min(i+40, sequence.length())));
                }
                pw.println("##end-" + type);
            }
            // Last pass: each annotation becomes one tab-separated feature line per interval,
            // written with GffFeature.toString.
            for (Map.Entry<String, SequenceDocument> entry : documentsAndNames.entrySet()) {
                List<GffFeature> features = GffFeature.fromAnnotations(entry.getValue().getSequenceAnnotations(), GffFeature.sanitizeName(entry.getKey()));
                for (GffFeature feature : features) {
                    pw.println(feature.toString());
                }
            }
        } finally {
            // This runs whether or not writing failed, so the writer opened above is released on
            // errors too.
            GeneralUtilities.attemptClose(pw);
        }
    }

}
