/*
 * Static helpers shared by alignment operations: selection signatures, names and ids for the
 * nucleotide and protein variants, a hidden delegating operation, input checks, reference pruning,
 * FASTA export and result naming. LegacyOperation accepts either alphabet, picks one by inspecting
 * only the first selected document, and forwards both options and execution to the operation
 * registered for that alphabet. removeNonMatchingReferencedSequences works on a list of references
 * and an array of sequences that run in parallel. It sets to null, in place, each reference whose
 * residues no longer match. The class holds no static fields, so nothing is kept between calls.
 */
package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

public class AlignmentUtilities {
    private AlignmentUtilities() {
        // non-instantiable
    }

    /**
     * Get the selection signatures for an alignment operation.
     *
     * @param alphabet              The Alphabet
     * @param addSequenceTypeToName whether Sequence Type should be in the action name.
     * @param increasedMinimums     Required minimum number of sequences in the input.
     */
    public static DocumentSelectionSignature[] getSelectionSignatures(SequenceDocument.Alphabet alphabet, boolean addSequenceTypeToName, int increasedMinimums) {
        // Two range pairs are passed to forNucleotideAndProteinSequences. Without the type in the
        // name, the nucleotide variant wants at least increasedMinimums in the first range and
        // fewer in the second, and the protein variant swaps them. So with increasedMinimums 2, a
        // selection fitting 3 and 1 matches only one variant; each variant also accepts an
        // alignment of its own alphabet.
        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            // With the type in the name, both alphabets return the same single signature,
            // requiring at least increasedMinimums in both ranges.
            if (addSequenceTypeToName) {
                return new DocumentSelectionSignature[]{
                        DocumentSelectionSignature.forNucleotideAndProteinSequences(increasedMinimums, Integer.MAX_VALUE, increasedMinimums, Integer.MAX_VALUE, false),
                };
            }
            return new DocumentSelectionSignature[]{
                    DocumentSelectionSignature.forNucleotideAndProteinSequences(increasedMinimums, Integer.MAX_VALUE, 0, increasedMinimums - 1, false),
                    DocumentSelectionSignature.forNucleotideAlignment(increasedMinimums, Integer.MAX_VALUE)
            };
        } else {
            if (addSequenceTypeToName) {
                return new DocumentSelectionSignature[]{
                        DocumentSelectionSignature.forNucleotideAndProteinSequences(increasedMinimums, Integer.MAX_VALUE, increasedMinimums, Integer.MAX_VALUE, false),
                };
            }
            return new DocumentSelectionSignature[]{
                    DocumentSelectionSignature.forNucleotideAndProteinSequences(0, increasedMinimums - 1, increasedMinimums, Integer.MAX_VALUE, false),
                    DocumentSelectionSignature.forProteinAlignment(increasedMinimums, Integer.MAX_VALUE)
            };
        }

    }

    /**
     * Gets the name of an alignment operation.
     *
     * @param prefix           Should not have any trailing or leading spaces. Eg Align/Realign, Align/Refine
     * @param alphabet         the alphabet whose name is added when withSequenceType is true
     * @param withSequenceType whether the alphabet name is part of the operation name
     */
    public static String getOperationName(String prefix, SequenceDocument.Alphabet alphabet, boolean withSequenceType) {
        // E.g. prefix "Align/Realign" with NUCLEOTIDE and withSequenceType true gives
        // "Align/Realign Nucleotide Alignment"; with it false the result is "Align/Realign
        // Alignment".
        String moleculeType = withSequenceType ? (" " + alphabetName(alphabet)) : "";
        return prefix + moleculeType + " Alignment";
    }

    private static String alphabetName(SequenceDocument.Alphabet alphabet) {
        // Any alphabet other than NUCLEOTIDE is named "Protein".
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide" : "Protein";
    }

    public static String getUniqueId(final String code, final SequenceDocument.Alphabet alphabet, final boolean addSequenceTypeToName) {
        // The suffix depends on addSequenceTypeToName, and the false case ends in a bare
        // underscore, so both variants of one code and alphabet get distinct ids.
        return code + "_" + alphabet + "_" + (addSequenceTypeToName ? "with_sequence_type_in_name" : "");
    }

    /**
     * Creates a hidden operation that accepts both nucleotide and protein input and delegates to the
     * operation registered for the detected alphabet.
     *
     * @param primaryActionName The name used in the operation's action options.
     * @param lsid              The value of getUniqueId() that should be returned.
     * @param alphabetOps       The operation that should do the aligning based on the protein/nucleotide type
     */
    public static DocumentOperation getLegacyOperation(final String primaryActionName, String lsid, final Map<SequenceDocument.Alphabet, DocumentOperation> alphabetOps) {
        return new LegacyOperation(primaryActionName, lsid, alphabetOps);
    }

    /**
     * Everything is forwarded to one of alphabetOps, which must hold an entry for every alphabet
     * detectAlphabet can return for the accepted input.
     */
    private static class LegacyOperation extends DocumentOperation {
        private final String primaryActionName;
        private final String lsid;
        private final Map<SequenceDocument.Alphabet, DocumentOperation> alphabetOps;

        LegacyOperation(String primaryActionName, String lsid, Map<SequenceDocument.Alphabet, DocumentOperation> alphabetOps) {
            this.primaryActionName = primaryActionName;
            this.lsid = lsid;
            this.alphabetOps = alphabetOps;
        }

        @Override
        public GeneiousActionOptions getActionOptions() {
            // Kept out of the main menu and marked pro-only.
            return new GeneiousActionOptions(primaryActionName, "", null, GeneiousActionOptions.Category.None).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setProOnly(true);
        }

        @Override
        public String getHelp() {
            return null;
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            // Accepts two or more nucleotide sequences, two or more amino acid sequences, exactly
            // one alignment or exactly one sequence list; getOptions checks the row counts of a
            // list or alignment later.
            DocumentSelectionSignature nucleotideSeq = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE);
            DocumentSelectionSignature aaSeq = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 2, Integer.MAX_VALUE);
            DocumentSelectionSignature nucleotideAlignment = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
            DocumentSelectionSignature sequenceList = new DocumentSelectionSignature(SequenceListDocument.class, 1, 1);
            return new DocumentSelectionSignature[]{
                    nucleotideSeq, aaSeq, nucleotideAlignment, sequenceList
            };
        }

        /**
         * Only the first document is inspected. A list with fewer than two nucleotide rows is
         * treated as protein, e.g. 1 nucleotide and 5 amino acid rows gives PROTEIN, and an
         * alignment takes the alphabet of its first row.
         */
        private static SequenceDocument.Alphabet detectAlphabet(AnnotatedPluginDocument[] annotatedPluginDocuments) throws DocumentOperationException {
            final Class documentClass = annotatedPluginDocuments[0].getDocumentClass();
            if (NucleotideSequenceDocument.class.isAssignableFrom(documentClass)) {
                return SequenceDocument.Alphabet.NUCLEOTIDE;
            } else if (AminoAcidSequenceDocument.class.isAssignableFrom(documentClass)) {
                return SequenceDocument.Alphabet.PROTEIN;
            } else if(SequenceListDocument.class.isAssignableFrom(documentClass)) {
                SequenceListDocument sd = (SequenceListDocument)annotatedPluginDocuments[0].getDocument();
                if(sd.getNucleotideSequences().size() < 2) {
                    return SequenceDocument.Alphabet.PROTEIN;
                } else {
                    return SequenceDocument.Alphabet.NUCLEOTIDE;
                }
            }

            // Must be SequenceAlignmentDocument
            assert SequenceAlignmentDocument.class.isAssignableFrom(documentClass);
            return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument)annotatedPluginDocuments[0].getDocument()).getSequence(0));
        }

        @Override
        public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
            // Rejects a single list or alignment with fewer than two sequences to align before any
            // alphabet is chosen; a list passes if either alphabet has at least two rows.
            if (DocumentType.isSequenceList(annotatedPluginDocuments[0])) {
                SequenceListDocument sld = (SequenceListDocument) annotatedPluginDocuments[0].getDocument();
                if (sld.getNucleotideSequences().size() < 2 && sld.getAminoAcidSequences().size() < 2) {
                    throw new DocumentOperationException("There are not enough sequences in this document to align");
                }
            }
            if (DocumentType.isAlignment(annotatedPluginDocuments[0])) {
                SequenceAlignmentDocument sequenceList = (SequenceAlignmentDocument) annotatedPluginDocuments[0].getDocument();
                if (sequenceList.getNumberOfSequences() < 2) {
                    throw new DocumentOperationException("There are not enough sequences in this document to align");
                }
            }
            // performOperation repeats the same detection, so given the same documents the
            // delegate that built these options also runs them.
            return alphabetOps.get(detectAlphabet(annotatedPluginDocuments)).getOptions(selection, annotatedPluginDocuments);
        }

        @Override
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
            return alphabetOps.get(detectAlphabet(annotatedPluginDocuments)).performOperation(annotatedPluginDocuments, progressListener, options);
        }

        @Override
        public String getUniqueId() {
            return lsid;
        }

        @Override
        public boolean canRunOnLocalGeneious() {
            // True when any delegate can run locally; canRunOnGeneiousServer below applies the
            // same any-delegate rule.
            for (DocumentOperation op : alphabetOps.values()) {
                if (op.canRunOnLocalGeneious()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean canRunOnGeneiousServer() {
            for (DocumentOperation op : alphabetOps.values()) {
                if (op.canRunOnGeneiousServer()) {
                    return true;
                }
            }
            return false;
        }
    }

    public static void throwAllGapsExceptionIfNecessary(SequenceAlignmentDocument alignment) throws DocumentOperationException {
        if (hasAllGapPosition(alignment)) {
            throw new DocumentOperationException("Profile alignment cannot be performed on this alignment because it " +
                    "contains a position which consists entirely of gaps");
        }
    }

    /**
     * The column count comes from the first row, so every row must be at least that long. A column
     * counts only when every row has '-' there, e.g. rows "A-C" and "G-T" give true at column 1.
     */
    private static boolean hasAllGapPosition(SequenceAlignmentDocument alignment) {
        List<CharSequence> sequences = getSequenceCharSequences(alignment);

        for (int i = 0; i < sequences.get(0).length(); i++) {
            if (isGapColumn(sequences, i)) {
                return true;
            }
        }
        return false;
    }

    private static List<CharSequence> getSequenceCharSequences(SequenceAlignmentDocument alignment) {
        List<CharSequence> charSequences = new ArrayList<CharSequence>();
        for (SequenceDocument sequence : alignment.getSequences()) {
            charSequences.add(sequence.getCharSequence());
        }
        return charSequences;
    }

    private static boolean isGapColumn(List<CharSequence> sequences, int position) {
        for (CharSequence charSequence : sequences) {
            if ('-' != charSequence.charAt(position)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any alphabet other than NUCLEOTIDE takes the amino acid rows.
     */
    public static List<? extends SequenceDocument> getSequenceList(SequenceListDocument sequenceListDocument, SequenceDocument.Alphabet alphabet) {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? sequenceListDocument.getNucleotideSequences() : sequenceListDocument.getAminoAcidSequences();
    }

    /**
     * Returns as soon as one document is an alignment that is not also a sequence; throws when
     * none is, including for an empty array.
     */
    public static void throwExceptionIfNoNonCombinedAlignment(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        for (AnnotatedPluginDocument document : annotatedDocuments) {
            if(DocumentType.isAlignmentAndNotSequence(document)) {
                return;
            }
        }
        throw new DocumentOperationException("Sequence search results are treated as sequences for the purposes of this " +
                "operation. You need to select at least one alignment that is not a sequence search result.");
    }

    /**
     * References and docs are parallel: entry i must describe docs[i]. docs must be non-empty,
     * because its first element fixes the alphabet used to resolve every reference. A null list is
     * left alone.
     */
    public static void removeNonMatchingReferencedSequences(List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences, SequenceDocument[] docs) throws DocumentOperationException {
        if(referencedSequences == null) {
            return;
        }
        for (int i = 0; i < referencedSequences.size(); i++) {
            // A reference that resolves to no document is left as it is.
            SequenceDocument sd = SequenceAlignmentDocument.ReferencedSequence.getSequenceDocument(referencedSequences.get(i), SequenceUtilities.getAlphabet(docs[0]));
            if(sd != null) {
                SequenceCharSequence seqChar = sd.getCharSequence();
                CharSequence removedGaps = SequenceUtilities.removeGaps(docs[i].getCharSequence());
                // The reference is kept when its residues equal docs[i] without gaps, ignoring
                // case, or, for a nucleotide doc, equal its reverse complement; e.g. reference
                // "AACG" matches doc "CG-TT" because "CGTT" reverse-complemented is "AACG". Any
                // other reference is set to null in place, which keeps the indices unchanged.
                if (!CharSequenceUtilities.equalsIgnoreCase(seqChar, removedGaps) &&
                        !(SequenceUtilities.getAlphabet(docs[i])
                            == SequenceDocument.Alphabet.NUCLEOTIDE &&
                                CharSequenceUtilities.equalsIgnoreCase(seqChar,
                                        SequenceUtilities.reverseComplement(removedGaps)))) {
                    referencedSequences.set(i, null);
                }
            }
        }
    }

    /**
     * Records are named "1", "2", ... by list position, so record k holds sequences.get(k-1); the
     * writer is closed in finally whether or not the export succeeds.
     */
    public static void writeToFastaFile(File file, List<CharSequence> sequences, SequenceDocument.Alphabet alphabet) throws IOException {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            List<jebl.evolution.sequences.Sequence> jeblSequences = new ArrayList<jebl.evolution.sequences.Sequence>();
            for (int i = 0; i < sequences.size(); i++) {
                String name = "" + (i + 1);
                SequenceType type = SequenceUtilities.getSequenceType(alphabet);
                jebl.evolution.sequences.Sequence sequence = new BasicSequence(
                        type, Taxon.getTaxon(name), sequences.get(i).toString());
                jeblSequences.add(sequence);
            }
            FastaExporter exporter = new FastaExporter(writer);
            exporter.exportSequences(jeblSequences);
        }finally {
            GeneralUtilities.attemptClose(writer);
        }
    }

    /**
     * Only single-document input gets a name. An alignment gets the refined or realigned form of
     * its name; anything else is assumed to be a sequence list and gets its name plus "
     * alignment", e.g. "Reads alignment" for a list named "Reads". Several inputs give null.
     */
    public static String getAlignmentName(boolean isRefinement, AnnotatedPluginDocument... inputDocuments) {
        if(inputDocuments.length == 1) {
            String docName = inputDocuments[0].getName();
            if(DocumentType.isAlignment(inputDocuments[0])) {
                return isRefinement ? SequenceAlignmentDocument.getRefinedName(docName) : SequenceAlignmentDocument.getRealignedName(docName);
            } else {
                assert DocumentType.isSequenceList(inputDocuments[0]);
                return docName + " alignment";
            }
        } else {
            return null;
        }
    }
}
