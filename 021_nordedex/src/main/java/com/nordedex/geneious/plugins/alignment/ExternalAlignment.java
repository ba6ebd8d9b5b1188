/*
 * Prepares and finishes an alignment done by an external program. Sequences are collected through
 * AlignmentSequences, and writeToFastaFile writes them as FASTA named by their 1-based position,
 * with unaccepted residues swapped out by the character manager. After the aligner has produced
 * its file, getAlignmentDocument reads it and maps each aligned row back to its original sequence
 * by parsing that name. It then restores the original residues into the gapped rows and builds a
 * new alignment document. The FASTA names are the only link between the two steps, so writing and
 * reading must use the same instance.
 */
package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.common.privateapi.ImportUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.AlignmentUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * Represents a multiple alignment operation. This class can take an array of SequenceDocuments and
 * generate a suitable Fasta file that can be used to perform an external alignment operation, e.g.
 * CLUSTALW.
 *
 * It also provides a method to take a file (e.g. CLUSTALW output) and generate an alignment sequence
 * document.
 *
 */
public class ExternalAlignment {

    /**
     * Holds the original order: FASTA name i+1 stands for index i here, both when writing and when
     * mapping results back.
     */
    private final AlignmentSequences alignmentSequences;
    /**
     * applyAcceptedCharacters passes residues through unchanged when this is null.
     */
    private final UnacceptedCharacterManager characterManager;

    public static ExternalAlignment newInstance(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet, UnacceptedCharacterManagerGetter characterManagerGetter) throws DocumentOperationException {
        // Exactly one document that is an alignment means its rows are realigned. Every other
        // input is treated as sequences or sequence lists.
        if (documents.length == 1 && (SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass()))) {
            return new ExternalAlignment(documents[0], alphabet, characterManagerGetter);
        }
        return new ExternalAlignment(documents, alphabet, characterManagerGetter);
    }

    protected ExternalAlignment(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet, UnacceptedCharacterManagerGetter characterManagerGetter) throws DocumentOperationException {
        alignmentSequences = new AlignmentSequences(documents, alphabet);
        characterManager = characterManagerGetter.getCharacterManager(alphabet);
    }

    protected ExternalAlignment(AnnotatedPluginDocument alignment, SequenceDocument.Alphabet alphabet, UnacceptedCharacterManagerGetter characterManagerGetter) throws DocumentOperationException {
        alignmentSequences = new AlignmentSequences(alignment, alphabet);
        characterManager = characterManagerGetter.getCharacterManager(alignmentSequences.getAlphabet());
    }


    /**
     * Get the alphabet passed to {@link #newInstance(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[], com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet, com.nordedex.geneious.plugins.alignment.UnacceptedCharacterManagerGetter)}
     * 
     * @return The alphabet passed to {@link #newInstance(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[], com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet, com.nordedex.geneious.plugins.alignment.UnacceptedCharacterManagerGetter)}
     */
    public SequenceDocument.Alphabet getAlphabet() {
        return alignmentSequences.getAlphabet();
    }

    public int getSequenceCount() {
        return alignmentSequences.getSequenceCount();
    }

    public CharSequence getSequence(int i) {
        return getSequences().get(i);
    }

    public List<CharSequence> getSequences() {
        return alignmentSequences.getSequences();
    }

    /**
     * Write the contained sequences to a Fasta file, suitable for analysis by an external program.
     * @param outputFile The file to write to. If the file exists it will be overwritten.
     * @throws IOException if the file cannot be written
     */
    public void writeToFastaFile(File outputFile) throws IOException {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(outputFile));
            List<jebl.evolution.sequences.Sequence> sequences = new ArrayList<jebl.evolution.sequences.Sequence>();

            for (int i = 0; i < alignmentSequences.getSequenceCount(); i++) {
                // For example, the third sequence is written as "3", and mapSequenceIndices turns
                // it back into index 2.
                String name = (i + 1) + "";

                // unaccepted characters are replaced with accepted ones here
                // and put back to the original characters after the alignment
                final CharSequence residues = applyAcceptedCharacters(alignmentSequences.getSequence(i));
                // Any alphabet other than NUCLEOTIDE is exported as amino acid.
                SequenceType sequenceType = alignmentSequences.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                sequences.add(new BasicSequence(sequenceType , Taxon.getTaxon(name), residues));
            }
            final FastaExporter fastaExporter = new FastaExporter(out);
            fastaExporter.exportSequences(sequences);
        } finally {
            // Runs in finally, so the writer is closed even when the export throws.
            GeneralUtilities.attemptClose(out);
        }
    }

    private CharSequence applyAcceptedCharacters(final CharSequence residues) {
        if(characterManager != null) {
            return characterManager.getSequenceWithAcceptedCharacters(residues);
        }else {
            return residues;
        }
    }


    /**
     * Steps: read the aligner's file, warn if rows went missing, map aligned rows to original
     * indices by name, restore the original residues, gather documents and references in aligned
     * order, then build and score the alignment.
     */
    public AnnotatedPluginDocument getAlignmentDocument(File alignmentFile, ProgressListener progress, String alignmentName, ScoreCalculator scoreCalculator, String calculatorName) throws DocumentOperationException {
        SequenceAlignmentDocument externalAlignment = readAlignmentFile(alignmentFile);

        List<SequenceDocument> sequences = externalAlignment.getSequences();

        // This is only a warning. Processing goes on with the rows that came back.
        showMissingSequencesWarning(alignmentSequences.getSequenceCount() != sequences.size(), progress);

        Map<Integer, Integer> indexMapping = mapSequenceIndices(sequences);

        CharSequence[] alignedSequences = restoreOriginalResidues(sequences);

        // Both arrays are sized to the original count but filled by aligned position. With 4
        // inputs and 3 returned rows, slot 3 stays null.
        SequenceAlignmentDocument.ReferencedSequence[] referencedDocuments = new SequenceAlignmentDocument.ReferencedSequence[alignmentSequences.getSequenceCount()];
        SequenceDocument[] originalDocuments = new SequenceDocument[alignmentSequences.getSequenceCount()];
        // LinkedHashMap keeps insertion order, so entries come in ascending aligned index.
        for (Map.Entry<Integer, Integer> entry : indexMapping.entrySet()) {
            int alignedIndex = entry.getKey();
            int originalIndex = entry.getValue();
            referencedDocuments[alignedIndex] = alignmentSequences.getReferencedDocument(originalIndex);
            originalDocuments[alignedIndex] = alignmentSequences.getSequenceDocument(originalIndex);
        }

        // Arrays.asList gives a fixed-size list backed by the array, so it cannot grow or shrink.
        List<SequenceAlignmentDocument.ReferencedSequence> referencedDocumentsList = Arrays.asList(referencedDocuments);

        AlignmentUtilities.removeNonMatchingReferencedSequences(referencedDocumentsList, originalDocuments);

        // The score is computed on the sequences with their original residues restored.
        // ProgressListener.EMPTY means creating the document reports no progress.
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(originalDocuments, referencedDocumentsList, alignedSequences, alignmentName, scoreCalculator.getScore(alignedSequences), calculatorName, ProgressListener.EMPTY));
    }

    private static Map<Integer, Integer> mapSequenceIndices(List<SequenceDocument> sequences) {
        Map<Integer, Integer> indexMapping = new LinkedHashMap<Integer, Integer>();
        for (int i = 0; i < sequences.size(); i++) {
            SequenceDocument sequence = sequences.get(i);
            // Relies on the aligner keeping the names written by writeToFastaFile. For example,
            // "3" gives 2; a name that is not a number makes Integer.parseInt throw
            // NumberFormatException.
            int originalDocumentIndex = Integer.parseInt(sequence.getName()) - 1;
            indexMapping.put(i, originalDocumentIndex);
        }
        return indexMapping;
    }

    /**
     * Take the gapped sequences, and put the correct residues back in place.
     */
    private CharSequence[] restoreOriginalResidues(List<SequenceDocument> sequences) {
        // The same name-to-index mapping lets each gapped row be checked against the right
        // original sequence.
        Map<Integer, Integer> indices = mapSequenceIndices(sequences);
        final CharSequence[] alignedSequences = new CharSequence[sequences.size()];
        for (int j = 0; j < alignedSequences.length; j++) {
            // The aligner's row supplies the gap layout, and the residues placed between the gaps
            // are taken from the original sequence.
            String value = sequences.get(j).getSequenceString();
            // put back the characters that were replaced before the alignment
            alignedSequences[j] = characterManager.restoreOriginalResiduesInAlignmentSequence(value, getSequence(indices.get(j)));
        }
        return alignedSequences;
    }

    private static void showMissingSequencesWarning(boolean differentNumberOfSequences, ProgressListener progress) {
        // The dialog is skipped while tests run, and it gets a parent window only when progress is
        // a ProgressFrame.
        if (differentNumberOfSequences && !TestGeneious.isRunningTest()) {
            Dialogs.showMessageDialog("The alignment returned does not include all the sequences.", "Not all sequences included", progress instanceof ProgressFrame ? ((ProgressFrame) progress).getWindow() : null, Dialogs.DialogIcon.WARNING);
        }
    }

    private static SequenceAlignmentDocument readAlignmentFile(File alignmentFile) throws DocumentOperationException {
        // An empty output file is reported directly, before any import is attempted.
        if (alignmentFile.length() == 0) {
            throw new DocumentOperationException("ClustalW did not produce an alignment");
        }
        
        try {
            SequenceAlignmentDocument externalAlignment = null;
            // The extension check ignores case. FASTA output goes to the FASTA alignment importer;
            // any other file goes through general import, and the first alignment document found
            // is used.
            if (alignmentFile.getAbsolutePath().toLowerCase().endsWith(".fasta")) {
                externalAlignment = ImportUtilities.importFastaAlignment(alignmentFile, null, ProgressListener.EMPTY);
            } else {
                // try to find an alignment document
                List<AnnotatedPluginDocument> alignmentDocuments = PluginUtilities.importDocuments(alignmentFile, ProgressListener.EMPTY);
                for (AnnotatedPluginDocument document : alignmentDocuments) {
                    if (SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                        externalAlignment = (SequenceAlignmentDocument) document.getDocument();
                        break;
                    }
                }
            }
            // Still null when the general import returned no alignment document.
            if (externalAlignment == null) {
                throw new DocumentOperationException("we didn't get an alignment back!");
            }
            return externalAlignment;
        } catch (DocumentImportException e) {
            // Import and I/O failures are both rethrown as DocumentOperationException, keeping the
            // message and the cause.
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

}
