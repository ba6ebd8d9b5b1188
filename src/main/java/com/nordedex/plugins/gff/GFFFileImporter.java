/*
 * Imports GFF annotation files: each feature line becomes an annotation on a sequence document
 * found by the feature's sequence name. Sequences can come from FASTA files selected with the GFF,
 * from ##DNA, ##RNA or ##Protein blocks, or from a FASTA section at the end of the GFF text. Names
 * still unmatched can be filled from a file or a local database that the user picks in a dialog;
 * any left after that get placeholder sequences of '?'. importGffFile runs in three progress
 * stages (reading, annotating, saving) and passes a map from name to document through the helpers,
 * which add to it. Every document in that map then has its gaps removed, is saved and is handed to
 * the import callback.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextPane;

import jebl.evolution.io.FastaImporter;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Verifier;

/**
 * Single-file imports enter through importDocuments and multi-file imports through
 * importDocumentsFromMultipleFiles. Both paths end in importGffFile.
 */
public class GFFFileImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".gff"};
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public String getFileTypeDescription() {
        return "Sanger GFF files";
    }

    @Override
    public String getUniqueId() {
        return "gff";
    }

    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> files) {
        // The first file whose name ends with .gff, ignoring case, is the primary file. When there
        // is none, the superclass makes the choice.
        for (File file : files) {
            if (file.getName().toLowerCase().endsWith(".gff")) return file;
        }
        return super.getPrimaryFileForMultipleFileImporter(files);
    }

    /**
     * Files ending in .gff are queued, files ending in .fasta are parsed at once into sequence
     * documents keyed by name, and any other extension is ignored. Every queued GFF file gets the
     * same FASTA map, so a feature in any GFF can name a sequence from any of the FASTA files.
     */
    public void importDocumentsFromMultipleFiles(List<File> files, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        List<File> gffFiles = new ArrayList<File>();
        Map<String, AnnotatedPluginDocument> sequenceDocuments = new HashMap<String, AnnotatedPluginDocument>();

        for (File file : files) {
            if (file.getName().toLowerCase().endsWith(".gff")) {
                gffFiles.add(file);
            } else if (file.getName().toLowerCase().endsWith(".fasta")) {
                FastaImporter importer = new FastaImporter(file, null);
                try {
                    for (Sequence next : importer.importSequences()) {
                        SequenceDocument d;
                        // Any type other than nucleotide is built as an amino acid sequence.
                        if (next.getSequenceType() == jebl.evolution.sequences.SequenceType.NUCLEOTIDE) {
                            d = new DefaultNucleotideSequence(next.getTaxon().getName(), next.getString());
                        } else {
                            d = new DefaultAminoAcidSequence(next.getTaxon().getName(), next.getString());
                        }
                        // The map is keyed by document name, so a later sequence with the same
                        // name replaces an earlier one.
                        sequenceDocuments.put(d.getName(), DocumentUtilities.createAnnotatedPluginDocument(d));
                    }
                } catch (ImportException e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
            }

        }
        // Selecting only FASTA files is an error, because there are no annotations to import.
        if (gffFiles.size() > 0) {
            for (File gffFile : gffFiles) {
                // The GFF's parent directory becomes the starting path offered by the
                // missing-sequence file chooser.
                importGffFile(callback, progressListener, gffFile, gffFile.getParentFile(), sequenceDocuments);
            }
        } else {
            throw new DocumentImportException("You did not select any GFF files!");
        }

    }


    /**
     * Only a header that starts with the version directive is accepted outright. Otherwise, any
     * header line that GffFeature.splitColumns splits into eight or more columns makes the file a
     * possible match.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String header) {
        if (header.startsWith("##gff-version")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        String[] firstLines = header.split("\n");
        for (String line : firstLines) {
            if (GffFeature.splitColumns(line).length >= 8) {
                return AutoDetectStatus.MAYBE;
            }
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {

        // A null map means that only sequences found in the file itself, or chosen later in the
        // dialogs, can carry the features.
        importGffFile(callback, progressListener, file, file.getParentFile(), null);

    }


    /**
     * Every feature line is read before any annotation is built, because missing names can only be
     * found once all sequences and features are known. fileStem is used only as the starting path
     * in the file chooser. The sequenceDocuments map is copied into allDocs, so later entries do
     * not go into the caller's map.
     */
    public void importGffFile(ImportCallback callback, ProgressListener gffImportListener, File file, File fileStem, Map<String, AnnotatedPluginDocument> sequenceDocuments) throws IOException, DocumentImportException {

        gffImportListener.setProgress(0);

        List<PluginDocument> documents = new ArrayList<PluginDocument>();

        String text = FileUtilities.getTextFromFile(file);

        String[] lines = text.split("\n");

        // String.split drops trailing empty strings, so this happens only for text made only of
        // newlines. For example, "\n" gives an empty array, while "" gives one empty line and goes
        // on.
        if (lines.length == 0) return;

        // Placeholder sequences use this type unless a ##Type line names their sequence
        // explicitly.
        SequenceType defaultType = SequenceType.NUCLEOTIDE;
        Map<String, SequenceType> explicitTypes = new LinkedHashMap<String, SequenceType>();
        // Holds the start and end from each ##sequence-region line, by sequence name. These values
        // are used for placeholder lengths, for annotation conversion and for the extra region
        // annotation.
        Map<String, SequenceAnnotationInterval> extractedRegions = new LinkedHashMap<String, SequenceAnnotationInterval>();

        ArrayList<GffFeature> allFeatures = new ArrayList<GffFeature>();

        Map<String, AnnotatedPluginDocument> allDocs = sequenceDocuments == null
                ? new HashMap<String, AnnotatedPluginDocument>()
                : new HashMap<String, AnnotatedPluginDocument>(sequenceDocuments);
        // This stays null until it is computed. The FASTA branch may compute it early; otherwise
        // it is computed after the loop.
        Set<String> missingSequenceNames = null;
        // Three subtasks are weighted 0.1, 0.6 and 0.3: reading, creating annotations and saving.
        // The later ones are started with beginNextSubtask.
        CompositeProgressListener partsProgressListener = new CompositeProgressListener(gffImportListener, 0.1, 0.6, 0.3);
        partsProgressListener.setMessage("Reading GFF data");

        for (int i = 0; i < lines.length; i++) {
            partsProgressListener.setProgress(((double) i) / lines.length);
            String line = lines[i];
            // "##DNA " is six characters long, so "##DNA chr1" names the sequence "chr1". A bare
            // "##DNA" or "##RNA" falls back to the file name.
            if (line.startsWith("##DNA") || line.startsWith("##RNA")) {
                String sequenceName = file.getName();
                if (line.length() > 6) {
                    sequenceName = line.substring(6).trim();
                }
                // This moves past the header so reading starts on the first data line. The outer
                // loop still visits the data lines and the ##end line, but they start with '#' and
                // so are never parsed as features.
                i++;
                // JDOM's Verifier returns null for legal XML character data and a reason string
                // otherwise. Any non-null result rejects the name.
                if (Verifier.checkCharacterData(sequenceName) != null) {
                    throw new DocumentImportException("The sequence name " + sequenceName + " contains invalid characters");

                }

                // Characters 2 to 4 give "DNA" or "RNA". That text builds the "##end-DNA" or
                // "##end-RNA" terminator that readEmbeddedSequenceData stops at.
                String seqDataType = line.substring(2, 5);

                // DNA and RNA blocks both become nucleotide sequences.
                DefaultNucleotideSequence sequence = new DefaultNucleotideSequence(sequenceName, null, readEmbeddedSequenceData(seqDataType, lines, i), new Date());
                String badResidue = SequenceUtilities.containsInvalidResidues(sequence, false, false);
                if (badResidue != null) {
                    throw new DocumentImportException(badResidue);
                }
                AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                // Stored under the header name, replacing any FASTA-supplied document with the
                // same name.
                allDocs.put(sequenceName, pluginDocument);
                documents.add(pluginDocument.getDocumentOrThrow(DocumentImportException.class));
            } else if (line.startsWith("##Protein")) {
                String sectionTitle = line;
                String sequenceName = file.getName();
                // "##Protein " is ten characters, so the name starts at index 10.
                if (sectionTitle.length() > 10) {
                    sequenceName = sectionTitle.substring(10).trim();
                }

                i++;
                if (Verifier.checkCharacterData(sequenceName) != null) {
                    throw new DocumentImportException("The sequence name " + sequenceName + " contains invalid characters");

                }
                // Makes readEmbeddedSequenceData stop at a line starting "##end-Protein".
                String seqDataType = "Protein";
                DefaultAminoAcidSequence sequence = new DefaultAminoAcidSequence(sequenceName, null, readEmbeddedSequenceData(seqDataType, lines, i), new Date());
                String badResidue = SequenceUtilities.containsInvalidResidues(sequence, false, false);
                if (badResidue != null) {
                    throw new DocumentImportException(badResidue);
                }
                AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                allDocs.put(sequenceName, pluginDocument);
                documents.add(pluginDocument.getDocumentOrThrow(DocumentImportException.class));
            } else if (line.startsWith("##Type")) {
                // For "##Type DNA chr1" the first space is at 6 and the last at 10, so the type is
                // "DNA" and "chr1" is mapped to nucleotide. "##Type Protein" has a single space,
                // so the end is moved to the line length and the type sets defaultType instead.
                int spaceIndex = line.indexOf(" ");
                int secondSpaceIndex = line.lastIndexOf(" ");
                if (secondSpaceIndex == spaceIndex) {
                    secondSpaceIndex = line.length();
                }
                // A ##Type line with no space is ignored.
                if (spaceIndex >= 0) {
                    String type = line.substring(spaceIndex + 1, secondSpaceIndex);
                    // Only the exact word "Protein" means amino acid; every other word means
                    // nucleotide.
                    SequenceType seqType = "Protein".equals(type) ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;

                    if (secondSpaceIndex < line.length()) {
                        String name = line.substring(secondSpaceIndex).trim();
                        explicitTypes.put(name, seqType);
                    } else {
                        defaultType = seqType;
                    }

                }


            } else if (line.startsWith("##sequence-region")) {
                // The split is on single spaces and exactly four tokens are required.
                // "##sequence-region chr1 1 5000" records [1, 5000] for chr1. A doubled space
                // yields empty tokens, so that line is skipped.
                String[] sequenceVals = line.split(" ");
                if (sequenceVals.length == 4) {
                    String sequenceName = sequenceVals[1].trim();
                    String start = sequenceVals[2].trim();
                    String end = sequenceVals[3].trim();
                    try {
                        int startVal = Integer.parseInt(start);
                        int endVal = Integer.parseInt(end);
                        extractedRegions.put(sequenceName, new SequenceAnnotationInterval(startVal, endVal));
                    } catch (NumberFormatException e) {
                        //Do nothing, just don't use this value

                    }

                }
            } else if (line.startsWith("##FASTA") || line.startsWith(">")) {
                // After "##FASTA" at index 40, the reader skips 41 lines and starts just after the
                // marker. After a bare ">" line at index 40, it skips 40 lines so the header line
                // itself is read.
                int extraLinesToSkipDueToFastaHeaderLine = 1;
                if (line.startsWith(">")) { //some gff files don't have ##FASTA and just have >
                    extraLinesToSkipDueToFastaHeaderLine = 0;
                }
                // The reader re-reads the whole text because FastaImporter needs a Reader, not the
                // split array.
                BufferedReader br = new BufferedReader(new StringReader(text));
                int lineOfTextThatContainsFastaHeader = i + extraLinesToSkipDueToFastaHeaderLine;
                for (int j = 0; j < lineOfTextThatContainsFastaHeader; j++) {
                    br.readLine();
                }
                FastaImporter importer = new FastaImporter(br, null);
                try {
                    List<Sequence> importedSequences = importer.importSequences();
                    // When the importer yields no sequences, the fallback below treats the
                    // remaining raw text as sequence data.
                    boolean foundSequences = importedSequences.size() > 0;
                    for (Sequence next : importedSequences) {
                        String nextName = next.getTaxon().getName();
                        PluginDocument d;
                        if (next.getSequenceType() == jebl.evolution.sequences.SequenceType.NUCLEOTIDE) {
                            d = new DefaultNucleotideSequence(next);
                        } else if (next.getSequenceType() == jebl.evolution.sequences.SequenceType.AMINO_ACID) {
                            d = new DefaultAminoAcidSequence(next);
                        } else {
                            throw new DocumentImportException("Your sequence " + next.getTaxon().getName() + " is neither nucleotide or amino-acid!");
                        }
                        AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(d);
                        // Keyed by the FASTA taxon name, which features must match exactly.
                        allDocs.put(nextName, pluginDocument);
                        documents.add(pluginDocument.getDocumentOrThrow(DocumentImportException.class));

                    }
                    if (!foundSequences) {
                        // A fresh reader at the same position is needed because the importer has
                        // used up the previous one.
                        br = new BufferedReader(new StringReader(text));
                        for (int j = 0; j < lineOfTextThatContainsFastaHeader; j++) {
                            br.readLine();
                        }

                        // Only features that come before the FASTA section are known here, since
                        // the loop breaks after this branch.
                        missingSequenceNames = collectMissingSequenceNames(allFeatures, allDocs);
                        if (missingSequenceNames.size() == 1) { //exactly one sequence is unaccounted for: use the remaining raw text as its sequence data
                            StringBuilder sb = new StringBuilder();
                            String nextLine;
                            while ((nextLine = br.readLine()) != null) {
                                // Lines are joined without separators, so line breaks in the raw
                                // data do not end up in the sequence.
                                sb.append(nextLine);
                            }

                            SequenceType seqType = Utils.guessSequenceType(sb);
                            // Only when a type can be guessed and text exists does the single
                            // missing name get this sequence. Its name is also used as the
                            // description. Clearing the set then marks it as found.
                            if (seqType != null && sb.length() > 0) {
                                String missingSeqName = missingSequenceNames.iterator().next();
                                allDocs.put(missingSeqName, DocumentUtilities.createAnnotatedPluginDocument(SequenceUtilities.createSequenceDocument(seqType, missingSeqName, missingSeqName, sb, new Date())));
                                missingSequenceNames.clear();
                            }
                        }

                    }


                } catch (ImportException e) {
                    throw new DocumentImportException("The sequence data embedded in your file is invalid.");
                }
                // Everything after the FASTA start is treated as sequence data, so no feature
                // lines are read after it.
                break;
            } else if (!line.startsWith("#") && line.length() > 0) {
                // Any non-empty line that does not start with '#' is taken as a feature.
                GffFeature gffFeature = GffFeature.parseLine(line);

                allFeatures.add(gffFeature);
            }
        }

        // Computed here only when there was no FASTA section.
        if (missingSequenceNames == null) {
            missingSequenceNames = collectMissingSequenceNames(allFeatures, allDocs);
        }

        if (missingSequenceNames.size() > 0) {
            try {
                // Helpers called here add the sequences they find straight into allDocs. The
                // returned list only feeds the document count.
                documents.addAll(findMissingSequences(fileStem, allDocs, missingSequenceNames, partsProgressListener));
            } catch (DatabaseServiceException e) {
                throw new DocumentImportException("Could not search your local database", e);
            }
        }


        partsProgressListener.beginNextSubtask();
        partsProgressListener.setMessage("Creating Annotations");
        // Each feature finds its sequence by name. A missing one gets a '?' placeholder, which is
        // stored in allDocs so later features with the same name reuse it.
        for (int i = 0; i < allFeatures.size(); i++) {
            partsProgressListener.setProgress(((double) i) / lines.length);
            // Canceling returns before the save stage, so nothing from this file reaches the
            // callback.
            if (partsProgressListener.isCanceled()) return;

            GffFeature gffFeature = allFeatures.get(i);
            AnnotatedPluginDocument annotatedDoc = allDocs.get(gffFeature.getSequenceName());
            SequenceDocument doc = null;
            if (annotatedDoc != null) {
                doc = (SequenceDocument) annotatedDoc.getDocumentOrThrow(DocumentImportException.class);
            }


            if (doc == null) {

                int sequenceLength = getSequenceLength(gffFeature.getSequenceName(), allFeatures, extractedRegions);

                // A per-name ##Type entry takes precedence over the file-wide default.
                SequenceType seqType = explicitTypes.get(gffFeature.getSequenceName());
                if (seqType == null) {
                    seqType = defaultType;
                }
                AnnotatedPluginDocument plugindoc = DocumentUtilities.createAnnotatedPluginDocument(SequenceUtilities.createSequenceDocument(
                        seqType, gffFeature.getSequenceName(), null,
                        CharSequenceUtilities.repeatedCharSequence("?", sequenceLength), new Date()
                ));
                allDocs.put(gffFeature.getSequenceName(), plugindoc);
                doc = (SequenceDocument) plugindoc.getDocumentOrThrow(DocumentImportException.class);
                documents.add(doc);
            }

            // The current annotations are copied, extended and written back with setAnnotations.
            // Each feature therefore builds on those stored by earlier iterations.
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(doc.getSequenceAnnotations());

            try {
                SequenceAnnotation annotation = GffFeature.toAnnotation(gffFeature, extractedRegions, doc.getSequenceLength());
                annotations.add(annotation);
            } catch (IllegalArgumentException e) {
                // Conversion failures from toAnnotation surface as an import error that carries
                // their message.
                throw new DocumentImportException(e.getMessage(), e);
            }

            if (extractedRegions.get(gffFeature.getSequenceName()) != null) {
                SequenceAnnotationInterval interval = extractedRegions.get(gffFeature.getSequenceName());
                // Spans the whole stored sequence, 1 to its length. A qualifier records the region
                // from the file, for example "1 -> 5000".
                SequenceAnnotation annotation = new SequenceAnnotation("sequence-region", "extracted region", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, doc.getSequenceLength())});

                annotation.addQualifier("Extracted interval", interval.getMinimumIndex() + " -> " + interval.getMaximumIndex());
                annotations.add(annotation);
            }

            // Only editable documents get the new list; any other document keeps its existing
            // annotations.
            if (doc instanceof EditableSequenceDocument) {
                ((EditableSequenceDocument) doc).setAnnotations(annotations);
            }


        }

        partsProgressListener.beginNextSubtask();
        partsProgressListener.setMessage("Saving documents");
        int numSaved = 0;
        // Every document in allDocs is saved and reported, including FASTA or database documents
        // that no feature referred to.
        for (AnnotatedPluginDocument document : allDocs.values()) {
            if (partsProgressListener.isCanceled()) return;
            partsProgressListener.setProgress(((double) numSaved) / allDocs.size());
            // removeGapsFromDocument casts to EditableSequenceDocument, so every document in
            // allDocs must be editable at this point.
            removeGapsFromDocument(document);
            document.saveDocument();
            callback.addDocument(document);
            numSaved++;
        }


        // The documents list is used only for this log count; the callback has already received
        // the saved documents.
        Logs.fine("hopefully saved " + documents.size() + " documents.");
        partsProgressListener.setProgress(1.0);

    }

    /**
     * Annotations are adjusted against the gapped sequence before the gaps are removed, then both
     * are set together. Doing it the other way round would leave annotation coordinates pointing
     * at the old gapped positions. Sequences without '-' are left as they are.
     */
    private void removeGapsFromDocument(AnnotatedPluginDocument document) throws DocumentImportException {
        EditableSequenceDocument doc = (EditableSequenceDocument) document.getDocumentOrThrow(DocumentImportException.class);
        if (!CharSequenceUtilities.contains(doc.getCharSequence(), '-')) {
            return;
        }

        List<SequenceAnnotation> newAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(doc.getCharSequence(), doc.getSequenceAnnotations());
        doc.setSequenceAndAnnotations(SequenceUtilities.removeGaps(doc.getCharSequence()), newAnnotations);
    }

    /**
     * The set removes duplicates, so a name used by many features appears once. An empty set means
     * every feature has a sequence.
     */
    private Set<String> collectMissingSequenceNames(ArrayList<GffFeature> allFeatures, Map<String, AnnotatedPluginDocument> allDocs) {
        Set<String> missingSequenceNames = new HashSet<String>();
        for (GffFeature f : allFeatures) {
            if (allDocs.get(f.getSequenceName()) == null) {
                missingSequenceNames.add(f.getSequenceName());
            }
        }
        return missingSequenceNames;
    }

    /**
     * Follows CompositeProgressListener wrappers down to the root. It returns the root pane of a
     * JFrame or JDialog window, and null for any other listener, so dialogs may open without a
     * parent.
     */
    private static JComponent getParentComponentOf(ProgressListener progressListener) {
        if (progressListener instanceof ProgressFrame) {
            ProgressFrame progressFrame = (ProgressFrame) progressListener;
            if (progressFrame == null) return null;
            if (progressFrame.getWindow() instanceof JFrame) {
                return ((JFrame) progressFrame.getWindow()).getRootPane();
            } else if (progressFrame.getWindow() instanceof JDialog) {
                return ((JDialog) progressFrame.getWindow()).getRootPane();
            }
        } else if (progressListener instanceof CompositeProgressListener) {
            return getParentComponentOf(((CompositeProgressListener) progressListener).getRootProgressListener());
        }
        return null;
    }

    /**
     * A recorded region wins and gives the region's getLength() minus one. Otherwise the result is
     * the largest feature end for the name, at least 1, skipping ends equal to Integer.MAX_VALUE.
     * Ends 120, 450 and MAX_VALUE give 450.
     */
    private static int getSequenceLength(String sequenceName, List<GffFeature> allFeatures, Map<String, SequenceAnnotationInterval> extractedRegions) {
        if (extractedRegions.get(sequenceName) != null) {
            return extractedRegions.get(sequenceName).getLength() - 1;
        }
        int sequenceLength = 1;
        for (GffFeature allFeature : allFeatures) {
            if (allFeature.getSequenceName().equals(sequenceName) && (allFeature.getEnd() < Integer.MAX_VALUE)) {
                sequenceLength = Math.max(sequenceLength, allFeature.getEnd());
            }

        }
        return sequenceLength;
    }

    /**
     * Under the test harness this returns at once, so no dialog is shown. Otherwise it builds a
     * three-choice dialog. "Blank sequences" returns an empty list, which leaves the names to get
     * placeholders later. The file choice and the database choice hand off to the helper methods.
     */
    private List<PluginDocument> findMissingSequences(File fileStem, Map<String, AnnotatedPluginDocument> allDocs, Set<String> missingSequenceNames, ProgressListener partsProgressListener) throws IOException, DocumentImportException, DatabaseServiceException {
        if (TestGeneious.isRunningTest()) {
            return Collections.emptyList();
        }
        final JComponent parentComponent = getParentComponentOf(partsProgressListener);

        ThreadUtilities.sleep(500);
        final Options options = new Options(GFFFileImporter.class);
        options.addLabel("Geneious can't find all the sequences it needs in the GFF file.");
        Options.OptionValue[] values = new Options.OptionValue[]{
                new Options.OptionValue("NONE", "Import as blank sequences", "The sequences will have '?' for all their bases"),
                new Options.OptionValue("FROM_DATABASE", "Annotate existing sequences in my database"),
                new Options.OptionValue("FROM_FILE", "Get the sequences from a file", "You can choose any file that Geneious can read as long as it ")
        };
        // The blank-sequence choice is preselected, and each choice is compared by identity
        // against the values array below.
        Options.RadioOption<Options.OptionValue> searchForSequenceOption = options.addRadioOption("searchOption", "", values, values[0], Options.Alignment.VERTICAL_ALIGN);

        final Options.FileSelectionOption fileOption = options.addFileSelectionOption("fileLocation", "", "", new String[]{}, "Browse...");
        fileOption.setSelectionType(JFileChooser.FILES_ONLY);

        fileOption.setValue(fileStem.getAbsolutePath());

        // Ties the file field to the third choice ("Get the sequences from a file").
        searchForSequenceOption.addDependent(values[2], fileOption, true);

        options.addLabel("Any annotations that Geneious still can't find sequences for will be imported on blank sequences.");

        final AtomicBoolean confirmed = new AtomicBoolean(true);
        // The dialog runs on the UI thread. Its result comes back through the AtomicBoolean,
        // because a local variable cannot be assigned from inside the Runnable.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                confirmed.set(Dialogs.showOptionsDialog(options, "Find sequences", true, parentComponent));
            }
        });
        if (!confirmed.get()) {
            // Canceling the dialog aborts the whole import, not just this lookup.
            throw new DocumentImportException.Canceled();
        }
        if (searchForSequenceOption.getValue() == values[2]) {
            // Every sequence in the chosen file is added under its own name, not only those that
            // were missing.
            return importDocumentsFromFile(allDocs, new File(fileOption.getValue()), partsProgressListener);
        } else if (searchForSequenceOption.getValue() == values[1]) {
            return findInLocalDatabase(allDocs, missingSequenceNames, partsProgressListener);
        }
        return Collections.emptyList();
    }

    /**
     * Builds an OR of exact-name queries, runs it against every local writable database service,
     * and offers one drop-down of candidates per missing name. The selected documents replace the
     * allDocs entries, so they receive the annotations and are saved with the rest.
     */
    private List<PluginDocument> findInLocalDatabase(Map<String, AnnotatedPluginDocument> allDocs, Set<String> missingSequenceNames, ProgressListener partsProgressListener) throws DocumentImportException {
        List<PluginDocument> documentsImported = new ArrayList<PluginDocument>();
        final JComponent parentComponent = getParentComponentOf(partsProgressListener);

        List<AnnotatedPluginDocument> foundDocs = new ArrayList<AnnotatedPluginDocument>();

        Map<String, JComboBox> docSelectors = new LinkedHashMap<String, JComboBox>();

        List<WritableDatabaseService> serviceList = CommonUtilities.getLocalDatabaseServices();
        // One equality query per missing name on the document name field.
        Query[] queries = new Query[missingSequenceNames.size()];
        int i = 0;
        for (String missingName : missingSequenceNames) {
            queries[i] = Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.EQUAL, missingName);
            i++;
        }
        Query query = Query.Factory.createOrQuery(queries, new HashMap<String, Object>());

        // One subtask per database service, begun before each retrieval.
        CompositeProgressListener searchProgressListener = new CompositeProgressListener(partsProgressListener, serviceList.size());
        int totalResultCount = 0;
        for (WritableDatabaseService service : serviceList) {
            searchProgressListener.beginSubtask();
            try {
                List<AnnotatedPluginDocument> retrievedDocs = service.retrieve(query, searchProgressListener);
                totalResultCount += retrievedDocs.size();
                foundDocs.addAll(retrievedDocs);
            } catch (DatabaseServiceException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
        // With no hits at all, "yes" returns an empty list so the names fall back to placeholders,
        // and "no" cancels the import.
        if (totalResultCount == 0) {
            if (Dialogs.showYesNoDialog("<html>Geneious could not find any matching documents in your local database.  " +
                    "<br>All the annotations will be imported onto blank sequences.  " +
                    "<br>Do you want to continue?", "No documents found", parentComponent, Dialogs.DialogIcon.QUESTION)) {
                return Collections.emptyList();
            } else {
                throw new DocumentImportException.Canceled();
            }
        }

        final OptionsPanel optionsPanel = new OptionsPanel();
        JTextPane textPane = new JTextPane();
        textPane.setOpaque(false);
        textPane.setEditable(false);
        textPane.setText("If Geneious cannot find your sequence, make sure it has exactly\n the same name as the sequence in your GFF file");
        optionsPanel.addSpanningComponent(textPane);

        optionsPanel.addSpanningComponent(new JLabel(" "));
        optionsPanel.addTwoComponents(new JLabel("Sequence", JLabel.CENTER), new JLabel("Local document", JLabel.CENTER), true, true);

        // Links each candidate to a service that reports holding it, so the renderer can show
        // "serviceID/name". If several services report a location, the last one reported is kept.
        final Map<AnnotatedPluginDocument, WritableDatabaseService> docToServices = new LinkedHashMap<AnnotatedPluginDocument, WritableDatabaseService>();
        for (String missingName : missingSequenceNames) {
            List<AnnotatedPluginDocument> annotatedSeqDocs = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument doc : foundDocs) {
                // Candidates must match the missing name exactly and be sequence documents.
                if (doc.getName().equals(missingName) && DocumentType.isSequence(doc)) {
                    annotatedSeqDocs.add(doc);
                    for (WritableDatabaseService service : serviceList) {
                        try {
                            WritableDatabaseService docLocation = service.getDocumentLocation(doc.getURN());
                            if (docLocation != null) {
                                docToServices.put(doc, docLocation);
                            }
                        } catch (DatabaseServiceException e) {
                            throw new DocumentImportException(e.getMessage(), e);
                        }
                    }
                }
            }

            // A name with no candidates gets an empty drop-down; its selection stays null and the
            // name is skipped below.
            JComboBox jComboBox = new GComboBox(annotatedSeqDocs.toArray(new AnnotatedPluginDocument[annotatedSeqDocs.size()]));
            docSelectors.put(missingName, jComboBox);
            jComboBox.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value != null) {
                        AnnotatedPluginDocument doc = (AnnotatedPluginDocument) value;

                        ((JLabel) comp).setText(docToServices.get(doc).getUniqueID() + "/" + doc.getName());
                    }
                    return comp;
                }
            });

            optionsPanel.addComponentWithLabel(missingName, jComboBox, true);
        }

        final AtomicBoolean confirmed = new AtomicBoolean();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                // Shown on the UI thread like the earlier dialog, and canceling it also aborts the
                // import.
                confirmed.set(Dialogs.showOkCancelDialog(optionsPanel, "Choose your documents", parentComponent));
            }
        });
        if (!confirmed.get()) {
            throw new DocumentImportException.Canceled();
        }
        for (Map.Entry<String, JComboBox> docSelector : docSelectors.entrySet()) {
            JComboBox jComboBox = docSelector.getValue();
            // Only a real document selection is used; names left without one keep no entry and get
            // placeholders later.
            if (jComboBox.getSelectedItem() != null && jComboBox.getSelectedItem() instanceof AnnotatedPluginDocument) {
                AnnotatedPluginDocument annotatedPluginDocument = (AnnotatedPluginDocument) jComboBox.getSelectedItem();
                allDocs.put(docSelector.getKey(), annotatedPluginDocument);
                documentsImported.add(annotatedPluginDocument.getDocumentOrThrow(DocumentImportException.class));
            }
        }
        return documentsImported;
    }

    /**
     * Every imported document is checked before any is added, so a file with any non-sequence
     * document adds nothing. Accepted documents are keyed by their own names, replacing existing
     * entries with the same name.
     */
    private List<PluginDocument> importDocumentsFromFile(Map<String, AnnotatedPluginDocument> allDocs, File sequenceDataFile, ProgressListener partsProgressListener) throws IOException, DocumentImportException {
        List<AnnotatedPluginDocument> documentsImported = PluginUtilities.importDocuments(sequenceDataFile, partsProgressListener);
        List<PluginDocument> toReturn = new ArrayList<PluginDocument>();
        if (documentsImported.size() == 0) {
            throw new DocumentImportException("No documents were imported!");
        }
        for (int i = 0; i < documentsImported.size(); i++) {
            if (!DocumentType.isSequence(documentsImported.get(i))) {
                throw new DocumentImportException("You need to select a file containing one or more sequences.  You selected a file of the wrong type!");
            }
        }
        for (AnnotatedPluginDocument annotatedPluginDocument : documentsImported) {
            allDocs.put(annotatedPluginDocument.getName(), annotatedPluginDocument);
            toReturn.add(annotatedPluginDocument.getDocumentOrThrow(DocumentImportException.class));
        }
        return toReturn;
    }

    /**
     * Collects lines from linePos until the array ends, a line starts with "##end-" plus the type,
     * or a line has two or fewer characters. The first two characters of each line are dropped and
     * the rest trimmed. "##acgt", "##ggcc", "##end-DNA" yields "acgtggcc".
     */
    private static String readEmbeddedSequenceData(String seqDataType, String[] lines, int linePos) {
        StringBuilder sequenceData = new StringBuilder();
        while (linePos < lines.length && !lines[linePos].startsWith("##end-" + seqDataType) && lines[linePos].length() > 2) {
            sequenceData.append(lines[linePos].substring(2).trim());
            linePos++;
        }
        return sequenceData.toString();
    }


}
