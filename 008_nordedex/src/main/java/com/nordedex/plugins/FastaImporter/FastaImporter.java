/*
 * Reads a FASTA file as nucleotide or amino-acid records, as chosen at construction, and turns
 * each record into a sequence document with its gap characters stripped. While reading, it tracks
 * whether all records share one length and whether any held gaps. When there are several records
 * of equal length, it also builds an alignment document from them. If the lengths differ and gaps
 * are present, it asks the user on the Swing event thread whether to pad the shorter records. On
 * yes, it builds the alignment from the padded copies.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.GetAnnotatedDocument;
import com.nordedex.geneious.publicapi.plugin.SpecialDocumentFileImporter;
import com.nordedex.geneious.publicapi.sequence.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Importer for Fasta files
 */
public class FastaImporter implements SpecialDocumentFileImporter {

    private boolean nucleotide;
    private static String fastaExtension = ".fasta";
    /**
     * Held as a field so the dialog Runnable can store the user's answer for the importing thread
     * to read after invokeAndWait returns.
     */
    private int padChoice;

    public FastaImporter(boolean nucleotide) {
        this.nucleotide = nucleotide;
    }


    public final String getFileTypeDescription() {
        return Utilities.fileTypeDescriptionWithExtensions("Fasta " + (nucleotide ? "Nucleotide" : "Protein"), new String[]{fastaExtension});
    }

    public final FilenameFilter getFilenameFilter() {
        return Utilities.simpleFileTypeFilter(fastaExtension);
    }

    public final AutoDetectStatus tentativeAutoDetect(File file, String firstFewKBytes) {
        // Only the first non-blank character is checked: a FASTA header '>' or a ';' comment line
        // keeps the file as a candidate.
        char firstChar = firstFewKBytes.trim().charAt(0);
        if (firstChar != '>' && firstChar != ';') {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.MAYBE;
    }

    public final PluginDocument[] importDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        // With assertions enabled this fails; otherwise it returns null. The overload below does
        // the real import.
        assert false;
        return null;
    }

    public final AnnotatedPluginDocument[] importDocuments(File file, GetAnnotatedDocument getAnnotatedDocument) throws IOException, DocumentImportException {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        jebl.evolution.io.FastaImporter importer = new jebl.evolution.io.FastaImporter(reader, nucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID);
        try {
            List<jebl.evolution.sequences.Sequence> sequences = importer.importSequences();
            int seqLength = 0;
            boolean containsGaps = false;
            Date dateCreated = new Date(file.lastModified());
            for (jebl.evolution.sequences.Sequence sequence : sequences) {
                String name = sequence.getTaxon().getName();
                String description = (String)sequence.getTaxon().getAttribute("description");
                int currentSeqLength = sequence.getString().length();
                // seqLength ends as the common length, or as -1 once any two lengths differ, and
                // it stays -1 because no later length matches it. For example, lengths 10, 10, 8,
                // 10 give 10, 10, -1, -1.
                if (seqLength !=0 && seqLength != currentSeqLength) {
                    seqLength = -1;
                } else {
                    seqLength = currentSeqLength;
                }
                // Gap codes are removed before the document is built, so a shorter string is how
                // gaps are detected. The unstripped records stay in the list for the alignment.
                String bases = sequence.getString().replaceAll(sequence.getSequenceType().getGapState().getCode(), "");
                if (!containsGaps && currentSeqLength != bases.length()) {
                    containsGaps = true;
                }
                // Documents are added in file order, which keeps them index-matched with the
                // sequences list that the alignment uses.
                result.add(getAnnotatedDocument.get(nucleotide ?
                        (PluginDocument) new DefaultNucleotideSequence(name, description, bases, dateCreated) :
                        (PluginDocument) new DefaultAminoAcidSequence(name, description, bases, dateCreated)));
            }
            if (sequences.size() > 1) {
                // The prompt appears only when lengths differ and some gaps exist. Differing
                // lengths without gaps give no alignment, and equal lengths skip the prompt.
                if (containsGaps && seqLength<= 0) {
                    // invokeAndWait blocks until the user answers. Calling it from the event
                    // dispatch thread itself would throw an Error.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            padChoice = JOptionPane.showConfirmDialog(null, "Some sequences contain gaps but not all sequences are of the same length. Add trailing gaps to shorter sequences?", "Pad sequences", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        }
                    });

                    if (padChoice == JOptionPane.YES_OPTION) {
                        // For example, raw lengths 12, 9 and 10 give a maximum of 12. The 9- and
                        // 10-long records then get three and two trailing gap states.
                        int maxSeqLength = 0;
                        for (jebl.evolution.sequences.Sequence sequence : sequences) {
                            maxSeqLength = Math.max(maxSeqLength, sequence.getLength());
                        }

                        for (int i = 0; i < sequences.size(); i++) {
                            jebl.evolution.sequences.Sequence sequence = sequences.get(i);
                            if(sequence.getLength() < maxSeqLength) {

                                State[] state = sequence.getStates();
                                State[] newState = new State[maxSeqLength];
                                System.arraycopy(state, 0, newState, 0, state.length);
                                Arrays.fill(newState, state.length, maxSeqLength, sequence.getSequenceType().getGapState());
                                // The padded copy replaces the list entry but keeps the same
                                // taxon, so names still match the documents already created, which
                                // stay unpadded.
                                sequences.set(i, new BasicSequence(sequence.getSequenceType(), sequence.getTaxon(), newState));
                            }
                        }
                        seqLength = maxSeqLength;
                    }
                }
                // The length is positive here only when all records matched in length or padding
                // was accepted.
                if(seqLength > 0) {
                    DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(result.toArray(new AnnotatedPluginDocument[0]), sequences);

                    result.add(getAnnotatedDocument.get(alignment));
                }
            }
        } catch (ImportException e) {
            throw new DocumentImportException(e.getMessage());
        } catch (InvocationTargetException e) {
            // If the dialog fails or the thread is interrupted, the error is printed. The sequence
            // documents gathered so far are still returned, without an alignment.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        reader.close();
        return result.toArray(new AnnotatedPluginDocument[0]);
    }
}
