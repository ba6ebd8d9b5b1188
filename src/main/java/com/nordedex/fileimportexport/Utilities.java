/*
 * Holds static helpers for file importers. They guess a sequence's type, build alignment and
 * sequence documents after checking their inputs and filling defaults, and reject a reader with
 * nothing ready. They also sniff a flat file's header to pick between two layouts, and ask the
 * user on the Swing thread for a sequence type when it cannot be told.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

public class Utilities {
    private Utilities() {};

    /**
     * @noinspection JavaDoc
     */
    public static SequenceType guessSequenceType(CharSequence sequence) {
        // Residues not valid for amino acids are stripped before guessing, so stray symbols do not
        // count toward either alphabet.
        return Utils.guessSequenceType(SequenceUtilities.removeInvalidResidues(sequence, SequenceType.AMINO_ACID, false));
    }

    /**
     * @noinspection JavaDoc
     */
    public static DefaultAlignmentDocument createAlignmentDocument(
            List<? extends SequenceDocument> documents, List<String> sequences, String name) throws IllegalArgumentException {
        // The checks run in a fixed order, so a call with one document and a null name reports the
        // document count, not the name.
        if (documents == null || documents.size() < 2) {
            throw new IllegalArgumentException("Alignment document must contain at least two sequences");
        } else if (sequences == null) {
            throw new IllegalArgumentException("List of sequences cannot be null");
        } else if (documents.size() != sequences.size()) {
            throw new IllegalArgumentException("" + documents.size() + " documents but only " + sequences.size() + " sequences");
        } else if (name == null) {
            throw new IllegalArgumentException("Sequence name cannot be null");
        }
        // Classes must match exactly, so a subclass instance mixed with its parent class is
        // rejected.
        Class documentClass = documents.get(0).getClass();
        for (SequenceDocument document : documents) {
            if (documentClass != document.getClass()) {
                throw new IllegalArgumentException("Documents of mixed type");
            }
        }
        // Gapped strings must all share one length; for example, lengths 10, 10 and 9 fail here.
        int length = sequences.get(0).length();
        for (String sequence : sequences) {
            if (sequence.length() != length) {
                throw new IllegalArgumentException("Sequences (with gaps) not all of the same length");
            }
        }

        // Each document must be a DefaultSequenceDocument, or copying into that array type throws
        // ArrayStoreException. The alignment gets an empty description and no progress reporting.
        return new DefaultAlignmentDocument(
                documents.toArray(new DefaultSequenceDocument[documents.size()]),
                sequences.toArray(new String[sequences.size()]), "", null, name, ProgressListener.EMPTY);
    }

    /**
     * @noinspection JavaDoc
     */
    public static DefaultSequenceDocument createSequenceDocument(MetaData data, String sequence, URN urn) throws IllegalArgumentException {
        // Takes type, name, description, date and annotations from the metadata, so a null type
        // there still leads to a guess below.
        return createSequenceDocument(data.getSequenceType(), data.getName(), data.getDescription(), data.getDate(),
                data.getAnnotations(), sequence, urn);
    }

    /**
     * @noinspection JavaDoc
     */
    public static DefaultSequenceDocument createSequenceDocument(MetaData data, String sequence) throws IllegalArgumentException {
        return createSequenceDocument(data, sequence, null);
    }

    public static DefaultSequenceDocument createSequenceDocument(
            SequenceType type, String name, String description, Date date, Iterator<SequenceAnnotation> annotations,
            String sequence) throws IllegalArgumentException {
        return createSequenceDocument(type, name, description, date, annotations, sequence, null);
    }

    /**
     * @noinspection JavaDoc
     */
    public static DefaultSequenceDocument createSequenceDocument(
            SequenceType type, String name, String description, Date date, Iterator<SequenceAnnotation> annotations,
            String sequence, URN urn) throws IllegalArgumentException {
        // A null type is guessed from the residues. Any result other than nucleotide leads to the
        // amino-acid document below.
        if (type == null) {
            type = guessSequenceType(sequence);
        }
        // Only the name and the sequence are required. A null description becomes empty, and a
        // null date becomes the current time.
        if (name == null) {
            throw new IllegalArgumentException("Sequence name cannot be null");
        } else if (description == null) {
            description = "";
        }

        if (date == null) {
            date = new Date();
        }
        if (sequence == null) {
            throw new IllegalArgumentException("Sequence cannot be null");
        } else if (sequence.length() == 0) {
            throw new IllegalArgumentException("Sequence must have length greater than zero");
        }

        DefaultSequenceDocument document;
        // Only an exact nucleotide type gives a nucleotide document, so every other type, guessed
        // or given, yields an amino-acid document.
        if (type.equals(SequenceType.NUCLEOTIDE)) {
            document = new DefaultNucleotideSequence(name, description, sequence, date, urn);
        } else {
            document = new DefaultAminoAcidSequence(name, description, sequence, date, urn);
        }

        // A null iterator means no annotations. A non-null one is used up in the loop, so it
        // cannot be passed again.
        if (annotations != null) {
            while (annotations.hasNext()) {
                SequenceAnnotation annotation = annotations.next();
                document.addSequenceAnnotation(annotation);
            }
        }

        return document;
    }

    /**
     * Checks that the given <code>Reader</code> is ready to have data read from it.
     *
     * @param reader the reader to check
     */
    public static void readerReady(Reader reader, String errorMessageIfNotReady) throws IOException, DocumentImportException {
        // The reader is closed before throwing, so callers that get the import error need not
        // close it themselves.
        if(!reader.ready()) {
            reader.close();
            throw new DocumentImportException(errorMessageIfNotReady);
        }
    }

    public enum GenBankLikeFormat {
        GENBANK_FLAT_OR_DNASTAR,
        VECTOR_NTI_SEQUENCE,
    }

    public static GenBankLikeFormat identifyGenBankLikeFormat(File f) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(f));
            String line = reader.readLine();
            // A file whose first line does not start with "LOCUS", or that is empty, matches
            // neither layout and returns null.
            if(line == null || !line.startsWith("LOCUS")) {
                return null;
            }
            while((line = reader.readLine()) != null) {
                // A marker comment only counts if it comes before the first "FEATURES" line,
                // because that line ends the scan with the first constant.
                if(line.startsWith("COMMENT     VNT") || line.startsWith("COMMENT     Vector_NTI_Display_Data_(Do_Not_Edit!)")) {
                    return GenBankLikeFormat.VECTOR_NTI_SEQUENCE;
                }
                if(line.startsWith("FEATURES")) {
                    return GenBankLikeFormat.GENBANK_FLAT_OR_DNASTAR;
                }
            }
            // Reaching the end of the file with neither marker nor feature header still counts as
            // the first layout.
            return GenBankLikeFormat.GENBANK_FLAT_OR_DNASTAR;
        } catch (IOException e) {
            // Any read failure, including a missing file, also yields null rather than an
            // exception.
            return null;
        }
    }

    /**
     * Ask the user what kind of file this is. Currently only asks for nucleotide or amino acid sequence.
     *
     * @param file The file to request the sequence type for. Displayed in the message given to the user.
     * @return the selected SequenceType
     * @throws InterruptedException if this thread is interrupted while waiting for user input.
     * @throws InvocationTargetException if thrown by Dialogs on the awt thread.
     */
    public static SequenceType requestSequenceType(final File file) throws InterruptedException, InvocationTargetException {
        // Under tests no dialog is shown, and nucleotide is returned so runs do not block.
        if(TestGeneious.isRunningTest()) {
            return SequenceType.NUCLEOTIDE;
        }
        // The reference carries the choice from the Swing event thread back to the waiting caller.
        final AtomicReference<SequenceType> result = new AtomicReference<SequenceType>();
        // invokeAndWait blocks the caller until the dialog closes, and it throws if called from
        // the event thread itself, so this method must run off that thread.
        SwingUtilities.invokeAndWait(new Runnable() {
                @SuppressWarnings({"SpellCheckingInspection"})
                public void run() {
                JPanel contents = new GPanel(new GridLayout(3, 1));
                contents.add(new JLabel("What type of sequence is in " + file.getName() + "?"));
                ButtonGroup buttons = new ButtonGroup();
                JRadioButton nucleotide = new JRadioButton("Nucleotide sequence");
                contents.add(nucleotide);
                buttons.add(nucleotide);
                // Nucleotide starts selected, so it is the answer if the user just confirms; the
                // dialog offers only OK, so there is no cancel path.
                nucleotide.setSelected(true);
                JRadioButton aminoAcid = new JRadioButton("Protein sequence");
                contents.add(aminoAcid);
                buttons.add(aminoAcid);
                Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Unknown Sequence Type"), contents);
                result.set(nucleotide.isSelected() ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID);
            }
        });
        return result.get();
    }

}
