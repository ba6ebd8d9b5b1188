/*
 * Runs sequence assembly as a document operation. It reads the chosen options, optionally trims
 * the input, and splits the reads either into name groups or into one group covering the whole
 * selection. Each group goes to the selected Assembler, which streams contigs, unused reads and
 * report text back through a callback built fresh for that group. The callback names and saves
 * contigs, builds gap-free consensus sequences, keeps counts and buffers unused reads, flushing
 * them into documents every million sequences. Per-group results go into a map of AssemblyBatch
 * objects; consensus and unused-read documents are then saved, and a report is saved or shown if
 * at least one contig was produced.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.IntegerReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * The operation for running assembly from the plugin document table menu.
 */
public class AssemblyOperation extends DocumentOperation {
    static final String TRIM_OPTIONS = "trimOptions";

    public static final String REFERENCE = "referenceSequenceName";

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Puts the action in the popup menu and main toolbar at weight 0.23 and in the Tools menu
        // at 0.12; setProOnly(false) keeps the menu entry available without a Pro licence, while
        // the licence check in performOperation still applies to Pro-only assemblers.
        return new GeneiousActionOptions("Assembly...",
                "Assemble a contig from sequences or contigs",
                IconUtilities.getIcons("assembly16.png", "assembly24.png")).setInPopupMenu(true, 0.23).setInMainToolbar(true, 0.23)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.12).setProOnly(false);
    }

    @Override
    public String getHelp() {
        return "<html>Select two or more sequence documents to assemble them.<br>Select any mixture of contig and/or sequence documents to assemble together.<br>Select two or more sequences and a reference sequence to assemble to the reference.</html>";
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.AssemblyOperation";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Any number of nucleotide sequences from two up to Integer.MAX_VALUE enables the
        // operation; fewer than two leaves it disabled.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE, true)
        };
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        // Returning false leaves the input documents unloaded when the operation starts; code
        // below loads content itself through getDocument or getDocumentOrNull where it needs it.
        return false;
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        // Zero reserves no part of the progress bar for saving; saving progress is instead
        // reported through the composite listeners built in performOperation.
        return 0.0;
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, final OperationCallback callback) throws DocumentOperationException {
        // Wall-clock, JVM CPU and thread CPU start times are taken before any work so that the
        // durations in the report header cover trimming, assembly and saving.
        long startTime = SystemUtilities.currentTimeMillis();
        long startJvmTime = SystemUtilities.getJavaVirtualMachineCpuTime();
        long startThreadTime = SystemUtilities.getCurrentThreadCpuTime();

        progressListener.setMessage("Preparing documents for assembly");
        progressListener.setIndeterminateProgress();
        final AssemblyOptions assemblyOptions = (AssemblyOptions) options;
        setAssemblyName(progressListener, assemblyOptions);

        assemblyOptions.saveSpecialPreferences();

        boolean savingResultsInSubFolder = assemblyOptions.isSaveResultsInSubFolder();
        // When results go in a sub-folder, the prefix-or-folder value names that folder and result
        // names get no prefix; otherwise the same value is put in front of every result name. A
        // DatabaseServiceException while creating the folder stops the whole operation.
        if(savingResultsInSubFolder) {
            try {
                callback.setSubFolder(assemblyOptions.getAssemblyNamePrefixOrFolder());
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Can't create results sub-folder");
            }
        }

        // For example, a prefix of "P_" with no sub-folder yields names such as "P_Contig 1",
        // "P_Consensus" and "P_Unused Reads".
        final String assemblyNamePrefix = savingResultsInSubFolder ? "" : assemblyOptions.getAssemblyNamePrefixOrFolder();
        // Checked before any trimming or assembly so a reference assembly without a selected
        // reference fails at once with a message rather than part-way through.
        if(assemblyOptions.isReferenceSequenceAssembly() && !assemblyOptions.hasSelectedValidReferenceSequence()) {
            throw new DocumentOperationException("To perform a reference sequence assembly, you need to select both the reads and the reference sequence in the document table before choosing assembly.");
        }

        final boolean isAssembleByName = assemblyOptions.isAssembleByName();
        TrimOptionsForAssembly trimOptions = assemblyOptions.getTrimOptions();


        // Trimming is skipped when there are no trim options, when existing trims are to be used,
        // or when the method is None and no trim annotations exist; the method None with trim
        // annotations present still goes through Trimmer.
        final boolean noNeedToTrimForAnyGroup = trimOptions == null || trimOptions.getMethod() == TrimOptionsForAssembly.Method.UseExisting ||
                (trimOptions.getMethod() == TrimOptionsForAssembly.Method.None && !assemblyOptions.hasTrimAnnotations());

        if(!noNeedToTrimForAnyGroup) {
            // Trimming takes the first share of the bar (weights 10 and 90); after beginSubtask()
            // moves to the second share, progressListener is replaced so every later stage,
            // including cancel checks, reports into that 90 share.
            final CompositeProgressListener trimCompositeProgressListener = new CompositeProgressListener(progressListener, new double[]{10, 90});
            trimCompositeProgressListener.beginSubtask("Trimming");
            Trimmer.trimDocuments(documents, assemblyOptions.getReferenceSequences(), trimOptions, trimCompositeProgressListener);
            trimCompositeProgressListener.beginSubtask();
            progressListener = trimCompositeProgressListener;
        }

        // The report lists unassembled reads only for small inputs or when read count equals
        // document count, i.e. each document holds one read. Example: 3 list documents with 300
        // reads gives false; 400 single-sequence documents give true.
        final long totalNumberOfReads = AssemblerInput.getNumberOfNucleotideSequences(Arrays.asList(documents));
        final boolean shouldDisplayUnassembledInReport = totalNumberOfReads < 250 ||
                totalNumberOfReads == documents.length;

        final Map<String, List<DocumentBackedDocumentEntry>> groupedDocuments;
        if(isAssembleByName) {
            groupedDocuments = assemblyOptions.getGroupedDocuments();
        }
        else {
            // Without name grouping, a single entry with a null key and a null list stands for the
            // whole selection; the loop treats a null group as "all documents" and the null key
            // becomes the batch key.
            groupedDocuments = Collections.singletonMap(null,(List<DocumentBackedDocumentEntry>) null);
        }

        // LinkedHashMap keeps batches in group order so the report shows them in the order they
        // were assembled.
        Map<String, AssemblyBatch> assemblyBatchResults = new LinkedHashMap<String, AssemblyBatch>();

        // Assembly of all groups takes 95% of the remaining bar and saving results the final 5%;
        // groupProgress splits the 95% into one equal subtask per group.
        final CompositeProgressListener fullProgress = new CompositeProgressListener(progressListener, new double[] {0.95, 0.05});
        final CompositeProgressListener groupProgress = new CompositeProgressListener(fullProgress, groupedDocuments.size());
        // Shared by every group's callback; a total of zero at the end means no report is made and
        // a "No Contigs found" message is shown instead.
        final IntegerReference numberOfContigsGenerated = new IntegerReference(0);
        // Fed only by de novo assemblies and added to the report header only when there is a
        // single group.
        final ContigStatistics contigStatistics = new ContigStatistics();

        //todo: should put in AssemblyBatch
        final StringBuilder extraTextForAssemblyReport = new StringBuilder();
        // With several references, each contig name gets the name of its reference row so contigs
        // from different references can be told apart.
        boolean hasMultipleReferenceSequences = assemblyOptions.isReferenceSequenceAssembly() && assemblyOptions.getReferenceSequences().size() > 1;
        // Report inputs: every document supplying a reference, and the documents that hold nothing
        // but references.
        List<AnnotatedPluginDocument> inputDocumentsContainingOnlyReferenceSequences = new ArrayList<AnnotatedPluginDocument>();
        Set<AnnotatedPluginDocument> inputDocumentsContainingReferenceSequences = new LinkedHashSet<AnnotatedPluginDocument>();
        int numberOfReferenceSequences = 0;
        if(assemblyOptions.isReferenceSequenceAssembly()) {
            List<AssemblerInput.ReferenceSequence> refSeqs = assemblyOptions.getReferenceSequences();
            numberOfReferenceSequences = refSeqs.size();
            for (AssemblerInput.ReferenceSequence refSeq : refSeqs) {
                inputDocumentsContainingReferenceSequences.add(refSeq.getSourceAnnotatedPluginDocument());
            }
            // With several references only the first reference's source document is recorded as
            // reference-only.
            if (refSeqs.size() > 1) {
                inputDocumentsContainingOnlyReferenceSequences.add(refSeqs.get(0).getSourceAnnotatedPluginDocument());
            }
            else {
                // A single reference's document counts as reference-only only when it holds
                // exactly one nucleotide sequence, so a list holding the reference plus reads is
                // left out.
                AnnotatedPluginDocument apd = refSeqs.get(0).getSourceAnnotatedPluginDocument();;
                if(AssemblerInput.getNumberOfNucleotideSequences(apd) == 1) {
                    inputDocumentsContainingOnlyReferenceSequences.add(apd);
                }
            }
        }

        //noinspection MismatchedQueryAndUpdateOfCollection
        final List<AssemblerInput.Read> currentUnusedReads = new ArrayList<AssemblerInput.Read>();
        // With name grouping, consensus sequences collect across all groups and are saved once
        // after the loop; without it there is only one group and they are saved inside the loop.
        final List<NucleotideSequenceDocument> consensusSequences = new ArrayList<NucleotideSequenceDocument>();


        final boolean saveUnusedReadsList = assemblyOptions.isSaveUnusedReads();
        // Counts sequences in the unflushed buffer, a read and its mate counting as two; it is
        // reset after every flush and compared with the threshold only when unused reads are being
        // saved.
        final IntegerReference numberOfUnusedSequencesInList = new IntegerReference(0);
        final boolean saveConsensusSequences = assemblyOptions.isSaveConsensusSequences();
        final boolean saveContigs = assemblyOptions.isSaveContigs();
        final boolean saveReport = assemblyOptions.saveReport();

        // Holds every unused-reads document saved so far; its size supplies the number in later
        // chunk names.
        final List<AnnotatedPluginDocument> resultingUnusedReadsLists = new ArrayList<AnnotatedPluginDocument>();
        
        for (Map.Entry<String, List<DocumentBackedDocumentEntry>> mapping : groupedDocuments.entrySet()) {
            // Cancelling returns without saving the remaining results or a report.
            if (progressListener.isCanceled()) {
                return;
            }
            final List<DocumentBackedDocumentEntry> group = mapping.getValue();
            final String identifier = mapping.getKey();

            // Counts contigs in this group; it numbers de novo contigs ("Contig 1", "Contig 2")
            // and lets the callback check that an only-contig flag comes with the first result.
            final IntegerReference numberOfContigsGeneratedInBatch = new IntegerReference(0);

            if(groupedDocuments.size() > 1) {
                groupProgress.beginSubtask("Assembling for \"" + identifier + "\"");
            }
            else {
                groupProgress.setMessage("Starting assembly");
            }

            // Wraps this group's share in a single-subtask listener so the assembler reports
            // progress within the group's slice.
            CompositeProgressListener compositeProgressForGroup = new CompositeProgressListener(groupProgress, 1);

            final List<AnnotatedPluginDocument> resultingContigs = new ArrayList<AnnotatedPluginDocument>();
            final IntegerReference numberOfUnusedSequencesInBatch = new IntegerReference(0);

            // Limits only how many contigs are saved; contigs above the limit are still counted
            // and can still yield consensus sequences.
            final int maxContigsToGenerate = assemblyOptions.getMaximumNumberOfContigsToGenerate();
            final ConsensusOptions consensusOptions = assemblyOptions.getConsensusOptions();
            final ConsensusOptions consensusOptionsWithoutQuality = assemblyOptions.getConsensusOptionsWithoutQuality();
            final boolean isReferenceAssembly = assemblyOptions.isReferenceSequenceAssembly();

            // Used only when the assembler does not report unused reads, to derive their number
            // from the total read count.
            final IntegerReference numberOfReadsInContigsGenerated = new IntegerReference(0);
            
            // The assembler calls this for each contig, each unused read and each report fragment
            // while assemble runs; it closes over the per-group counters and lists above, so each
            // group gets its own callback.
            Assembler.Callback assemblyCallback = new Assembler.Callback() {
                public void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progressListener) throws DocumentOperationException {
                    // An only-contig flag is allowed only for de novo assembly and only on the
                    // first contig of the batch; otherwise the assembler has broken its contract
                    // and an IllegalArgumentException is thrown.
                    if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                        if (isReferenceAssembly) {
                            throw new IllegalArgumentException("Shouldn't pass in isThisTheOnlyContigGeneratedByDeNovoAssembly==true for reference sequence assembly");
                        }
                        if (numberOfContigsGeneratedInBatch.get() > 0) {
                            throw new IllegalArgumentException("isThisTheOnlyContigGeneratedByDeNovoAssembly==true but this is not the first result generated");
                        }
                    }
                    // Throws if the presence of contig and consensus does not match the output
                    // support the algorithm declares, so later code can rely on it.
                    assertOutputIsWhatAlgorithmSaidItWouldBe(contig, contigConsensus, assemblyOptions);

                    // The reference row is not a read: a contig of 11 rows with a reference at
                    // index 0 adds 10 to the count of reads in contigs.
                    if (contig != null) {
                        int numberOfReadsInContig = contig.getNumberOfSequences();
                        if(contig.getContigReferenceSequenceIndex()>=0) {
                            numberOfReadsInContig--;
                        }
                        numberOfReadsInContigsGenerated.set(numberOfReadsInContigsGenerated.get()+numberOfReadsInContig);
                    }

                    // Worked names with prefix "P_" and group "S1": numbered de novo contigs
                    // become "P_S1 Contig 2"; a de novo only contig "P_S1 Contig" loses " Contig"
                    // to become "P_S1"; with no prefix or grouping it stays "Contig".
                    String contigName = assemblyNamePrefix;
                    if (isAssembleByName) {
                        contigName += identifier + " ";
                    }
                    // Inserts the reference row's name before "Contig", e.g. "P_chr1 Contig", when
                    // several references were used.
                    if (hasMultipleReferenceSequences && contig.getContigReferenceSequenceIndex() >= 0) {
                        contigName += contig.getSequence(contig.getContigReferenceSequenceIndex()).getName() + " ";
                    }
                    String contigText = "Contig";
                    contigName += contigText;
                    if(!isReferenceAssembly) {
                        if(isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                            // The trailing " Contig" is dropped only if something precedes it, so
                            // a bare "Contig" is never reduced to an empty name.
                            if((isAssembleByName || assemblyNamePrefix.length() > 0) && contigName.endsWith(" " + contigText)) {
                                contigName = contigName.substring(0, contigName.length()-1-contigText.length());
                            }
                        }
                        else {
                            contigName += " " + (numberOfContigsGeneratedInBatch.get() + 1);
                        }
                    }
                    else {
                        // Reference assembly contigs are never numbered; " Contig" after a group
                        // or reference name is dropped, while "P_Contig" or "Contig" has no
                        // leading space and is kept.
                        if(contigName.endsWith(" " + contigText)) {
                            contigName = contigName.substring(0, contigName.length()-1-contigText.length());
                        }
                    }

                    // The last "Contig" becomes "Consensus" only for only-contig or reference
                    // results, e.g. "P_Contig" gives "P_Consensus"; numbered de novo contigs such
                    // as "Contig 2" give their consensus the same name.
                    String consensusName = contigName;
                    int contigTextIndex = contigName.lastIndexOf(contigText);
                    if(contigTextIndex >= 0 && (isThisTheOnlyContigGeneratedByDeNovoAssembly || isReferenceAssembly)) {
                        consensusName = contigName.substring(0, contigTextIndex) + "Consensus" + contigName.substring(contigTextIndex+contigText.length());
                    }

                    if(!isReferenceAssembly) {
                        // Statistics use the consensus length when the assembler supplied one,
                        // otherwise the length of the contig's first row.
                        contigStatistics.addContig(contigConsensus != null ? contigConsensus.getSequenceLength() : contig.getSequence(0).getSequenceLength());
                    }

                    // Counters are incremented only after naming, so the first numbered contig is
                    // "Contig 1".
                    numberOfContigsGenerated.increment();
                    numberOfContigsGeneratedInBatch.increment();
                    // Two subtasks: saving the contig, then building the consensus.
                    CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
                    // Contigs beyond the limit are not saved, though they were counted above. When
                    // consensus or a report is also saved, the contig is added without being
                    // selected.
                    if (saveContigs && resultingContigs.size() < maxContigsToGenerate) {

                        AnnotatedPluginDocument annotatedContig = saveContig(contig, compositeProgressListener, contigName, callback, saveConsensusSequences || saveReport);

                        resultingContigs.add(annotatedContig);
                    }
                    if(saveConsensusSequences) {
                        compositeProgressListener.beginNextSubtask();
                        // Regenerating from the contig uses quality-aware options only when every
                        // non-reference row carries quality as a NucleotideGraphSequenceDocument;
                        // any plain row switches to the options without quality.
                        if(assemblyOptions.isGenerateConsensusFromContig()) {
                            assert contig != null;
                            ConsensusOptions consensusOptionsForThisContig = allHaveQuality(contig) ? consensusOptions : consensusOptionsWithoutQuality;
                            contigConsensus = (NucleotideSequenceDocument) ConsensusUtilities.createConsensus(contig, consensusOptionsForThisContig, compositeProgressListener);
                        }
                        if(compositeProgressListener.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                        // A consensus that is not Renamable is first replaced by an editable copy;
                        // the gap-free result of removeGaps is cast to DefaultNucleotideSequence
                        // so it can be given the consensus name.
                        if (!(contigConsensus instanceof Renamable)) {
                            contigConsensus = (NucleotideSequenceDocument)SequenceUtilities.createSequenceCopyEditable(contigConsensus);
                        }
                        DefaultNucleotideSequence gaplessConsensus = (DefaultNucleotideSequence) SequenceExtractionUtilities.removeGaps(contigConsensus);
                        gaplessConsensus.setName(consensusName);
                        consensusSequences.add(gaplessConsensus);
                    }
                }

                public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) throws DocumentOperationException {
                    // An assembler that says it provides no unused reads must never call this;
                    // doing so raises an IllegalStateException.
                    if(!assemblyOptions.getAlgorithm().providesUnusedReads()) {
                        throw new IllegalStateException("Assembler "+assemblyOptions.getAlgorithm().getName()+" returned false from providesUnusedReads yet it provided one");
                    }
                    if (read.getContig() != null) {
                        return; // unused reads not added to "consensus" or "no contig" lists
                    }

                    // Statistics count a read and its mate as two separate unused sequences, each
                    // with its own length.
                    if(!isReferenceAssembly) {
                        contigStatistics.addUnusedRead(read.getRead().getSequenceLength());
                        if(read.getMate() != null) {
                            contigStatistics.addUnusedRead(read.getMate().getSequenceLength());
                        }
                    }
                    // Reads are buffered only when the list is being saved, but the counters
                    // always run because the batch count goes into the report.
                    if(saveUnusedReadsList) {
                        currentUnusedReads.add(read);
                    }
                    numberOfUnusedSequencesInList.increment();
                    numberOfUnusedSequencesInBatch.increment();
                    if (read.getMate() != null) {
                        numberOfUnusedSequencesInList.increment();
                        numberOfUnusedSequencesInBatch.increment();
                    }

                    // Save the unused reads in chunks of one million sequences
                    if (saveUnusedReadsList && numberOfUnusedSequencesInList.get() >= 1000000) {
                        saveUnusedReads(resultingUnusedReadsLists, assemblyNamePrefix, currentUnusedReads, progressListener, callback);

                        numberOfUnusedSequencesInList.set(0);
                        currentUnusedReads.clear();
                    }
                }

                // Fragments from every group build up in one shared buffer.
                public void addAssemblyReportText(String textAsHtmlFragment) {
                    extraTextForAssemblyReport.append(textAsHtmlFragment);
                }
            };

            final List<AssemblerInput.ReferenceSequence> references = assemblyOptions.getReferenceSequences();
            compositeProgressForGroup.beginSubtask("Assembling");

            AssemblerInput assemblyInput;

            // The whole selection is passed as documents with the reassemble flag; a name group is
            // turned into explicit read lists instead.
            if(group == null) {
                //all documents
                assemblyInput = new AssemblerInput(Arrays.asList(documents), references, assemblyOptions.isReassembleData());
            }
            else {
                List<NucleotideSequenceDocument> reads = new ArrayList<NucleotideSequenceDocument>();
                List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
                for (DocumentBackedDocumentEntry entry : group) {
                    // Reference entries are skipped here because the references go to
                    // AssemblerInput separately.
                    if (!entry.isReference()) {
                        // The two lists stay parallel, one item per read: a contig entry becomes a
                        // gap-free plain sequence with a null link, while a plain read keeps a
                        // link to its source document and index.
                        if (entry.isContig()) {
                            // todo: important? contig rereferencing
                            reads.add(new DefaultNucleotideSequence(entry.getSequence().getName(), SequenceUtilities.removeGaps(entry.getSequence().getCharSequence())));
                            referencedSequences.add(null);
                        } else {
                            reads.add((NucleotideSequenceDocument)entry.getSequence());
                            referencedSequences.add(new SequenceAlignmentDocument.ReferencedSequence(entry.getDocument(), entry.getIndexInDocument()));
                        }
                    }
                }
                // References are loaded with an empty listener, so this load adds no progress.
                List<NucleotideSequenceDocument> refSeqs = assemblyOptions.getReferenceSequencesList(ProgressListener.EMPTY);
                assemblyInput = new AssemblerInput(refSeqs, reads, referencedSequences);
            }
            // When consensus sequences are saved every contig is requested, since each one yields
            // a consensus; saving of contigs is still capped in the callback.
            assemblyInput.setMaximumNumberOfContigsToGenerate(saveConsensusSequences ? Integer.MAX_VALUE : maxContigsToGenerate);
            unselectDocumentsIfTooMuchSelected(assemblyInput);

            Assembler assembler = assemblyOptions.getAlgorithm();
            // The licence is checked after the input is built but before any assembly work; a
            // Pro-only assembler without a Pro licence stops the operation.
            if (assembler.isProOnly()) {
                if (!License.isProVersion()) {
                    throw new DocumentOperationException("Geneious Pro is required for assembly");
                }
            }
            // Blocks until the assembler finishes; all callback methods above run during this
            // call.
            assembler.assemble(assemblyOptions.getAlgorithmOptions(), assemblyInput, compositeProgressForGroup, assemblyCallback);

            // Derived count example: 120 reads with 100 in contigs gives 20 unused. A
            // consensus-only assembler produces no contigs to count reads from, so the batch
            // records -1 for an unknown count.
            if(!assemblyOptions.getAlgorithm().providesUnusedReads()) {
                int numberOfUnusedReads = (int) (assemblyInput.getNumberOfReadSequences()-numberOfReadsInContigsGenerated.get());
                if(assembler.getContigOutputSupport().equals(Assembler.ContigOutputSupport.ConsensusOnly)) {
                    //-1 means unknown
                    numberOfUnusedSequencesInBatch.set(-1);
                }
                else {
                    numberOfUnusedSequencesInBatch.set(numberOfUnusedReads);
                }
            }
            // Checks the outer listener, so a cancel during assembly skips saving this group's
            // results.
            if(progressListener.isCanceled()) {
                return;
            }

            List<DocumentEntry> unassembledReadsEntries = new ArrayList<DocumentEntry>();
            // Only a whole-selection run flushes the buffer here and records the unused-read
            // documents in its batch; name-grouped runs flush once after the loop.
            if(group == null) {
                if(saveUnusedReadsList) {
                    saveUnusedReads(resultingUnusedReadsLists, assemblyNamePrefix, currentUnusedReads, ProgressListener.EMPTY, callback);
                    numberOfUnusedSequencesInList.set(0);
                    currentUnusedReads.clear();
                }
                for (AnnotatedPluginDocument resultingUnusedReadsList : resultingUnusedReadsLists) {
                    unassembledReadsEntries.add(new SequenceListDocumentEntry(resultingUnusedReadsList, 0));
                }
            }

            // Without name grouping the single group's consensus sequences are saved now and
            // linked to its batch; with grouping they are saved after the loop and batches get
            // null.
            AnnotatedPluginDocument consensusSequencesDocument = null;
            if(!isAssembleByName) {
                if(consensusSequences.size() > 0) {
                    consensusSequencesDocument = saveConsensusSequences(consensusSequences, assemblyNamePrefix, ProgressListener.EMPTY, callback, saveReport);
                }
            }

            // Source entries for the report: the group's own entries, or one entry per selected
            // document chosen by its type.
            List<DocumentEntry> sourceDocuments = new ArrayList<DocumentEntry>();
            if(group != null) {
                sourceDocuments.addAll(group);
            }
            else  {
                for (AnnotatedPluginDocument document : documents) {
                    if(DocumentType.isAlignment(document)) {
                        sourceDocuments.add(new ContigDocumentEntry(document));
                    }
                    else if(DocumentType.isSequenceList(document)) {
                        // A sequence list entry records how many of the references came from that
                        // list.
                        sourceDocuments.add(new SequenceListDocumentEntry(document, getNumberOfReferenceSequencesInDocument(document, references)));
                    }
                    else {
                        // Index -1 marks an entry for the whole document rather than one sequence
                        // inside it.
                        DocumentBackedDocumentEntry entry = new DocumentBackedDocumentEntry(document, -1);
                        if(assemblyOptions.isReferenceSequence(document)) {
                            entry.setAsReference();
                        }
                        sourceDocuments.add(entry);
                    }
                }
            }
            // The fallback list is built only for small inputs, when no unused-read documents
            // exist or are being saved, and when contigs were saved, because unassembled reads are
            // found by checking the saved contigs' references.
            if(shouldDisplayUnassembledInReport && unassembledReadsEntries.isEmpty() && !saveUnusedReadsList && saveContigs) {
                unassembledReadsEntries.addAll(tryToBuildListOfUnassembledReads(resultingContigs, sourceDocuments));
            }
            // The batch key is the group identifier, or null for a whole-selection run.
            assemblyBatchResults.put(identifier, new AssemblyBatch(identifier, sourceDocuments, resultingContigs, unassembledReadsEntries,
                    numberOfUnusedSequencesInBatch.get(), numberOfContigsGeneratedInBatch.get(), consensusSequencesDocument));
        }

        fullProgress.beginNextSubtask("Saving Results");

        // Final flush; after a whole-selection run the buffer is already empty, so this call
        // returns at once.
        if(saveUnusedReadsList) {
            saveUnusedReads(resultingUnusedReadsLists, assemblyNamePrefix, currentUnusedReads, ProgressListener.EMPTY, callback);
        }

        // With name grouping one consensus document holds the consensus sequences of all groups.
        if(isAssembleByName) {
            if(consensusSequences.size() > 0) {
                saveConsensusSequences(consensusSequences, assemblyNamePrefix, ProgressListener.EMPTY, callback, saveReport);
            }
        }
        if(progressListener.isCanceled()) {
            return;
        }

        // With no contigs the bar is completed and no report is built; the message dialog is
        // skipped when running from a script.
        if(numberOfContigsGenerated.get() == 0) {
            progressListener.setProgress(1.0);
            if(!CommonUtilities.isRunningFromScript()) {
                Dialogs.showMessageDialog("No Contigs found", "Assembly Results", null, Dialogs.DialogIcon.INFORMATION);
            }
        }
        else {

            // The thread CPU time is measured alongside, but only the wall and JVM times reach the
            // header.
            long timeSpentTotalWallTime = SystemUtilities.currentTimeMillis()-startTime;
            long timeSpentTotalThreadTime = SystemUtilities.getCurrentThreadCpuTime()-startThreadTime;
            long timeSpentTotalJVMTime = SystemUtilities.getJavaVirtualMachineCpuTime()-startJvmTime;


            String reportHeader = getAssemblyReportHeader(timeSpentTotalWallTime, timeSpentTotalThreadTime, timeSpentTotalJVMTime);
            // Contig statistics and assembler text are combined run-wide, so they go into the
            // header only when there is one group.
            if(groupedDocuments.size() == 1) {
                if(!assemblyOptions.isReferenceSequenceAssembly()) {
                    reportHeader += "<br>" + contigStatistics.getHtmlStatistics();
                }
                reportHeader += extraTextForAssemblyReport + "<br>";
            }

            // A prefix "P_" gives "P_Report"; with no prefix the name is "Assembly Report".
            String name = assemblyNamePrefix.length() > 0 ? assemblyNamePrefix + "Report" : "Assembly Report";
            AssemblyReportDocument report = new AssemblyReportDocument(
                    Arrays.asList(documents), new ArrayList<AnnotatedPluginDocument>(inputDocumentsContainingReferenceSequences), inputDocumentsContainingOnlyReferenceSequences,
                    numberOfReferenceSequences, assemblyOptions, name, reportHeader, assemblyBatchResults);

            addOrDisplayReport(assemblyOptions, callback, assemblyBatchResults, report);

        }
    }

    /**
     * Matches by object identity, so only references whose source is this exact document instance
     * are counted.
     */
    private int getNumberOfReferenceSequencesInDocument(AnnotatedPluginDocument document, List<AssemblerInput.ReferenceSequence> references) {
        int count = 0;
        for (AssemblerInput.ReferenceSequence reference : references) {
            if(reference.getSourceAnnotatedPluginDocument() == document) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets the title of the current progress task
     *
     * @param progressListener the progressListener to update
     * @param assemblyOptions  the assemblyOptions
     */
    private void setAssemblyName(ProgressListener progressListener, AssemblyOptions assemblyOptions) {
        // The algorithm name is added unless it is "Geneious", e.g. "Assembly - X" for an
        // algorithm named X.
        String title = assemblyOptions.getAssemblyName();
        String algorithm = assemblyOptions.getAlgorithm().getName();
        if (!"Geneious".equals(algorithm)) {
            title = title + " - " + algorithm;
        }
        progressListener.setTitle(title);
    }

    private String getAssemblyReportHeader(long timeSpentTotalWallTime, long timeSpentTotalThreadTime, long timeSpentTotalJVMTime) {
        StringBuilder text = new StringBuilder();
        // Header shows wall time followed by JVM CPU time, e.g. "Assembly Duration: 2 minutes and
        // 5 seconds (3 minutes and 40 seconds CPU time)<br>".
        text.append("Assembly Duration: ").append(formatDuration(timeSpentTotalWallTime)).append(" (").append(formatDuration(timeSpentTotalJVMTime)).append(" CPU time)<br>");
        return text.toString();
    }

    /**
     * Examples: 500 gives "0.500 seconds", 12340 gives "12.34 seconds", 125000 gives "2 minutes
     * and 5 seconds", 3660000 gives "1 hour and 1 minute"; whole seconds and minutes are
     * truncated, not rounded.
     */
    private static String formatDuration(long milliseconds) {
        if(milliseconds < 1000) {
            return String.format("%1.3f seconds", milliseconds / 1000.0);
        }
        else if(milliseconds < 60*1000) {
            return String.format("%1.2f seconds", milliseconds / 1000.0);
        }
        else if(milliseconds < 3600*1000) {
            long seconds = milliseconds / 1000;
            return String.format("%d minute%s and %d second%s", seconds/60, plural(seconds/60), seconds%60, plural(seconds%60));
        }
        else {
            long minutes = milliseconds / 1000 / 60;
            return String.format("%d hour%s and %d minute%s", minutes/60, plural(minutes/60), minutes%60, plural(minutes%60));
        }
    }
    /**
     * Returns "" only for exactly 1, so 0 and 2 both give "s".
     */
    private static String plural(long number) {
        return number == 1 ? "" : "s";
    }


    /**
     * Enforces the algorithm's declared output: ConsensusOnly needs a consensus and no contig,
     * ContigsOnly a contig and no consensus, ContigsAndConsensus both; any other value is not
     * checked.
     */
    private void assertOutputIsWhatAlgorithmSaidItWouldBe(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus, AssemblyOptions assemblyOptions) {
        Assembler.ContigOutputSupport expectedOutputSupport = assemblyOptions.getAlgorithm().getContigOutputSupport();
        if(expectedOutputSupport == Assembler.ContigOutputSupport.ConsensusOnly) {
            if(contig != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it generated a contig");
            }
            if(contigConsensus == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
        if(expectedOutputSupport == Assembler.ContigOutputSupport.ContigsOnly) {
            if(contig == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsOnly from getContigOutputSupport() yet it didn't generate a contig");
            }
            if(contigConsensus != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it generated a consensus sequence");
            }
        }
        if(expectedOutputSupport == Assembler.ContigOutputSupport.ContigsAndConsensus) {
            if(contig == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a contig");
            }
            if(contigConsensus == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
    }

    /**
     * The reference row is ignored; a contig whose only rows are the reference returns true.
     */
    private static boolean allHaveQuality(SequenceAlignmentDocument contig) {
        for(int i=0; i<contig.getNumberOfSequences(); i++) {
            if(i != contig.getContigReferenceSequenceIndex()) {
                SequenceDocument seq = contig.getSequence(i);
                if(!(seq instanceof NucleotideGraphSequenceDocument)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the source entries that are not referenced by any of the resulting contigs, or an empty list
     * if this cannot be determined.
     */
    private List<DocumentEntry> tryToBuildListOfUnassembledReads(List<AnnotatedPluginDocument> resultingContigs, List<DocumentEntry> sourceDocuments) {
        // Contig source entries are replaced by their reads; if any contig cannot be loaded as an
        // alignment or its read entries do not match its read rows, the result is undetermined and
        // an empty list is returned.
        List<DocumentEntry> unassembled = new ArrayList<DocumentEntry>();
        List<DocumentEntry> entriesToCheck = new ArrayList<DocumentEntry>();

        for (DocumentEntry sourceDocument : sourceDocuments) {
            if(sourceDocument instanceof ContigDocumentEntry) {
                ContigDocumentEntry contigEntry = (ContigDocumentEntry) sourceDocument;
                AnnotatedPluginDocument annoDoc = DocumentUtilities.getDocumentByURN(sourceDocument.getUrn());
                PluginDocument pDoc = annoDoc.getDocumentOrNull();
                if(!(pDoc instanceof SequenceAlignmentDocument)) {
                    return Collections.emptyList();
                }
                SequenceAlignmentDocument contig = (SequenceAlignmentDocument) pDoc;
                // Example: 6 rows with a reference row expects 5 read entries; 6 rows with no
                // reference (-1) expects 6.
                int expectedCount = contig.getNumberOfSequences() - (contig.getContigReferenceSequenceIndex() == -1 ? 0 : 1);
                if(expectedCount == contigEntry.getReadsWithReferences().size()) {
                    entriesToCheck.addAll(contigEntry.getReadsWithReferences());
                }
                else {
                    return Collections.emptyList();
                }
            }
            else {
                entriesToCheck.add(sourceDocument);
            }
        }
        // Each entry is matched by URN; an entry for one row inside a document is resolved to the
        // URN of the document that row references, and an unresolvable row makes the whole result
        // empty.
        for (DocumentEntry sourceDocument : entriesToCheck) {
            boolean found = false;
            URN refUrn = sourceDocument.getUrn();
            if(sourceDocument instanceof DocumentBackedDocumentEntry) {
                int index = ((DocumentBackedDocumentEntry) sourceDocument).getIndexInDocument();
                if(index != -1) {
                    refUrn = getRefUrnForIndex(refUrn, index);
                }
            }
            if(refUrn == null) {
                return Collections.emptyList();
            }
            // A read counts as assembled if any saved contig lists its URN among its referenced
            // documents; reference entries are never reported as unassembled.
            for (AnnotatedPluginDocument resultingContig : resultingContigs) {
                found |= resultingContig.getReferencedDocuments().contains(refUrn);
            }
            if(!found && !sourceDocument.isReference()) {
                unassembled.add(sourceDocument);
            }
        }
        return unassembled;
    }

    /**
     * Returns null when the URN's document is not loaded, is not an alignment, or the row at index
     * has no referenced document.
     */
    private URN getRefUrnForIndex(URN contigUrn, int index) {
            AnnotatedPluginDocument sourceContig = DocumentUtilities.getDocumentByURN(contigUrn);
            PluginDocument pDoc = sourceContig.getDocumentOrNull();
            if(pDoc instanceof SequenceAlignmentDocument) {
                AnnotatedPluginDocument ref = ((SequenceAlignmentDocument) pDoc).getReferencedDocument(index);
                if(ref != null) {
                    return ref.getURN();
                }
            }
        return null;
    }

    /**
     * Empty input gives null. One sequence is saved as a single document named prefix +
     * "Consensus"; several go into one sequence list named prefix + "Consensus Sequences". The
     * added document is returned for the batch.
     */
    private AnnotatedPluginDocument saveConsensusSequences(List<NucleotideSequenceDocument> consensusSequences, String assemblyNamePrefix, ProgressListener progressListener, OperationCallback callback, boolean shouldntSelectDocument) throws DocumentOperationException {
        if(consensusSequences.isEmpty()) {
            return null;
        }
        AnnotatedPluginDocument apd;

        // Two subtasks: creating the document, then adding it through the callback.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
        if(consensusSequences.size() == 1) {
            NucleotideSequenceDocument sequence = consensusSequences.get(0);
            apd = DocumentUtilities.createAnnotatedPluginDocument(sequence, compositeProgress);
            apd.setName(assemblyNamePrefix + "Consensus");
            compositeProgress.beginNextSubtask();
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            return callback.addDocument(apd, shouldntSelectDocument, compositeProgress);
        }
        else {
            DefaultSequenceListDocument sequenceList = DefaultSequenceListDocument.forNucleotideSequences(consensusSequences);
            apd = DocumentUtilities.createAnnotatedPluginDocument(sequenceList, compositeProgress);
            apd.setName(assemblyNamePrefix + "Consensus Sequences");
            compositeProgress.beginNextSubtask();
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            return callback.addDocument(apd, shouldntSelectDocument, compositeProgress);
        }
    }

    private void saveUnusedReads(List<AnnotatedPluginDocument> resultingUnusedReadsLists, String assemblyNamePrefix, List<AssemblerInput.Read> currentUnusedReads, ProgressListener progressListener, OperationCallback callback) throws DocumentOperationException {
        // An empty buffer saves nothing, so repeated flushes create no empty documents.
        if(currentUnusedReads.isEmpty()) {
            return;
        }
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument apd = createUnusedReadsDocument(currentUnusedReads, compositeProgress);
        // The first chunk is "Unused Reads"; later chunks are numbered from 2, e.g. "Unused Reads
        // 2", "Unused Reads 3". Each chunk is added without being selected.
        String name = assemblyNamePrefix + "Unused Reads";
        if(resultingUnusedReadsLists.size() > 0) {
            name += " "+(resultingUnusedReadsLists.size()+1);
        }
        apd.setName(name);
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        compositeProgress.beginNextSubtask();
        resultingUnusedReadsLists.add(callback.addDocument(apd, true, compositeProgress));
    }

    /**
     * Flattens reads in buffer order with each mate right after its read, then links pairs both
     * ways. Example: A with mate A2, B, C with mate C2 gives A, A2, B, C, C2 and mates (0,1),
     * (1,0), (3,4), (4,3).
     */
    private AnnotatedPluginDocument createUnusedReadsDocument(List<AssemblerInput.Read> currentUnusedReads, ProgressListener progressListener) {
        List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();
        for (AssemblerInput.Read read : currentUnusedReads) {
            sequences.add(read.getRead());
            NucleotideSequenceDocument mate = read.getMate();
            if(mate != null) {
                sequences.add(mate);
            }
        }
        DefaultSequenceListDocument sequenceList = DefaultSequenceListDocument.forNucleotideSequences(sequences);

        int currentIndex = 0;
        for(AssemblerInput.Read read : currentUnusedReads) {
            NucleotideSequenceDocument mate = read.getMate();
            if(mate != null) {
                sequenceList.setMates(currentIndex, currentIndex+1, read.getExpectedMateDistanceForRead());
                sequenceList.setMates(currentIndex+1, currentIndex, read.getExpectedMateDistanceForMate());
                // The extra increment skips past the mate so currentIndex stays on the next read
                // in the flattened list.
                currentIndex++;
            }
            currentIndex++;
        }

        return DocumentUtilities.createAnnotatedPluginDocument(sequenceList, progressListener);
    }

    private
    AnnotatedPluginDocument saveContig(SequenceAlignmentDocument contig, ProgressListener progressListener, String name, OperationCallback callback, boolean shouldntSelectDocument) throws DocumentOperationException {
        // Two subtasks: wrapping the contig as a document, then adding it.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();
        AnnotatedPluginDocument annotatedContig = DocumentUtilities.createAnnotatedPluginDocument(contig, compositeProgressListener);
        if (compositeProgressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        compositeProgressListener.beginSubtask();

        annotatedContig.setName(name);
        // Field and note copying run only when CommonUtilities.isMooreaProject() returns true,
        // after naming and before the contig is added.
        if (CommonUtilities.isMooreaProject()) {
             copyMatchingFieldsToContig(annotatedContig);
             copyMatchingDocumentNotesToContig(annotatedContig);
        }
        
        return callback.addDocument(annotatedContig, shouldntSelectDocument, compositeProgressListener);
    }

    /**
     * Keeps only notes shared by every read: the first read's notes keyed by type code form the
     * start set, and any type whose note differs, or is missing, in a later read is dropped. A
     * read with no referenced document ends the method without copying anything.
     */
    private void copyMatchingDocumentNotesToContig(AnnotatedPluginDocument annotatedContig) throws DocumentOperationException {
        SequenceAlignmentDocument contig = (SequenceAlignmentDocument)annotatedContig.getDocument();
        Map<String, DocumentNote> documentNotesToCopy = null;
        for(int i=0; i<contig.getNumberOfSequences(); i++) {
            if(i != contig.getContigReferenceSequenceIndex()) {
                AnnotatedPluginDocument referencedDocument = contig.getReferencedDocument(i);
                if(referencedDocument == null) {
                    return;
                }

                if(documentNotesToCopy == null) {
                    documentNotesToCopy = new LinkedHashMap<String, DocumentNote>();

                    AnnotatedPluginDocument.DocumentNotes documentNotes = referencedDocument.getDocumentNotes(false);
                    for (DocumentNote note : documentNotes.getAllNotes()) {
                        documentNotesToCopy.put(note.getNoteTypeCode(), note);
                    }
                }
                else {
                    // Iterates over a copy of the entries so removals from the map do not disturb
                    // the loop.
                    for (Map.Entry<String, DocumentNote> entry : new LinkedHashSet<Map.Entry<String, DocumentNote>>(documentNotesToCopy.entrySet())) {
                        DocumentNote note = referencedDocument.getDocumentNotes(false).getNote(entry.getKey());
                        if(!notesAreEqual(note, entry.getValue())) {
                            documentNotesToCopy.remove(entry.getKey());
                        }
                    }
                }
            }
        }

        // If no shared sequencingPrimer note survived, one is built by merging the reads' notes
        // field by field, keeping the first non-null value at each position; a read without such a
        // note ends the merge and no note is built.
        List values = new ArrayList();
        for(int i=0; i<contig.getNumberOfSequences(); i++) {
            if(i != contig.getContigReferenceSequenceIndex() && documentNotesToCopy.get("sequencingPrimer")==null) {
                AnnotatedPluginDocument referencedDocument = contig.getReferencedDocument(i);
                DocumentNote sequencingPrimerNote = referencedDocument.getDocumentNotes(false).getNote("sequencingPrimer");
                if(sequencingPrimerNote == null) {
                    break;
                }
                for(int j = 0; j<sequencingPrimerNote.getFields().size(); j++) {
                    DocumentNoteField field = sequencingPrimerNote.getFields().get(j);
                    Object fieldValue = sequencingPrimerNote.getFieldValue(field.getCode());

                    // The values list grows to each field position the first time it is reached,
                    // taking that read's value, which may be null.
                    if(values.size()<j+1) {
                        values.add(sequencingPrimerNote.getFieldValue(field.getCode()));
                    }
                    // A conflicting value stops scanning the rest of this read's fields only; the
                    // outer loop goes on to the next read.
                    if(values.get(j)!=null && !values.get(j).equals(fieldValue)) {
                        break;
                    }
                    if(fieldValue != null) {
                        values.set(j, fieldValue);
                    }
                }

                // The merged note is created only when the last row is a processed read, so a
                // merge cut short or ending on the reference row adds nothing.
                if(i==contig.getNumberOfSequences()-1) {
                    DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("sequencingPrimer");
                    if(noteType != null) {
                        DocumentNote note = noteType.createDocumentNote();
                        for(int j = 0; j<note.getFields().size();j++) {
                            DocumentNoteField field = note.getFields().get(j);
                            Object value = values.get(j);
                            if(value!=null) {
                                note.setFieldValue(field.getCode(), value);
                            }
                        }
                        documentNotesToCopy.put(noteType.getCode(), note);
                    }
                }
            }
        }
        // Nothing shared means no notes are written and the contig's notes are left unsaved.
        if(documentNotesToCopy==null || documentNotesToCopy.isEmpty()) {
            return;
        }

        // Notes are fetched editable, each note is set by type, and everything is written with one
        // saveNotes call.
        AnnotatedPluginDocument.DocumentNotes contigNotes = annotatedContig.getDocumentNotes(true);
        for (Map.Entry<String, DocumentNote> noteToCopy : documentNotesToCopy.entrySet()) {
            DocumentNote existingNote = noteToCopy.getValue();
            contigNotes.setNote(existingNote);
        }
        contigNotes.saveNotes();
    }

    /**
     * Compares the type code and every field of note1; fields found only in note2 are not
     * compared, and a null note never equals anything.
     */
    private static boolean notesAreEqual(DocumentNote note1, DocumentNote note2) {
        if(note1 == null || note2 == null) {
            return false;
        }
        if(!note1.getNoteTypeCode().equals(note2.getNoteTypeCode())) {
            return false;
        }
        List<DocumentNoteField> fields1 = note1.getFields();
        for (DocumentNoteField field : fields1) {
            Object value1 = note1.getFieldValue(field.getCode());
            Object value2 = note2.getFieldValue(field.getCode());
            if(!GeneralUtilities.safeEquals(value1, value2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps displayable fields whose value is non-null and equal in every read, starting from the
     * first read's values; the scan stops as soon as no field remains. A read with no referenced
     * document aborts without changes.
     */
    private void copyMatchingFieldsToContig(AnnotatedPluginDocument annotatedContig) throws DocumentOperationException {
        SequenceAlignmentDocument contig = (SequenceAlignmentDocument)annotatedContig.getDocument();
        Map<DocumentField, Object> displayableFieldsToCopy = null;
        for(int i=0; i<contig.getNumberOfSequences(); i++) {
            if(i != contig.getContigReferenceSequenceIndex()) {
                AnnotatedPluginDocument referencedDocument = contig.getReferencedDocument(i);
                if(referencedDocument == null) {
                    return;
                }
                if(displayableFieldsToCopy == null) {
                    displayableFieldsToCopy = new LinkedHashMap<DocumentField, Object>();
                    for (DocumentField field : referencedDocument.getDisplayableFields()) {
                        if(!FIELDS_TO_NOT_COPY.contains(field.getCode())) {
                            displayableFieldsToCopy.put(field, referencedDocument.getFieldValue(field));
                        }
                    }
                }
                else {
                    for (Map.Entry<DocumentField, Object> fieldToCopy : new LinkedHashSet<Map.Entry<DocumentField, Object>>(displayableFieldsToCopy.entrySet())) {
                        Object value = referencedDocument.getFieldValue(fieldToCopy.getKey());
                        if(value==null || !value.equals(fieldToCopy.getValue())) {
                            displayableFieldsToCopy.remove(fieldToCopy.getKey());
                        }
                    }
                }
                if(displayableFieldsToCopy.isEmpty()) {
                    break;
                }
            }
        }

        if(displayableFieldsToCopy == null || displayableFieldsToCopy.isEmpty()) {
            return;
        }

        for (Map.Entry<DocumentField, Object> fieldToCopy : displayableFieldsToCopy.entrySet()) {
            annotatedContig.setFieldValue(fieldToCopy.getKey(), fieldToCopy.getValue());
        }
        annotatedContig.save();

    }

    /**
     * Fields that describe an individual sequence or document, such as names, lengths, qualities
     * and dates, are never copied to the contig; "document_size" is matched by its code string.
     */
    private static final List<String> FIELDS_TO_NOT_COPY = Arrays.asList(
            DocumentField.AMBIGUITIES.getCode(),
            DocumentField.BIN.getCode(),
            DocumentField.CREATED_FIELD.getCode(),
            DocumentField.DESCRIPTION_FIELD.getCode(),
            DocumentField.FIRST_SEQUENCE_RESIDUES.getCode(),
            DocumentField.HIGH_QUALITY_PERCENT.getCode(),
            DocumentField.LOW_QUALITY_PERCENT.getCode(),
            DocumentField.MEDIMUM_QUALITY_PERCENT.getCode(),
            DocumentField.NAME_FIELD.getCode(),
            DocumentField.POST_TRIM_LENGTH.getCode(),
            DocumentField.SEQUENCE_LENGTH.getCode(),
            DocumentField.TOPOLOGY_FIELD.getCode(),
            DocumentField.UNREAD_FIELD.getCode(),

            PluginDocument.MODIFIED_DATE_FIELD.getCode(),
            "document_size",
            DocumentField.SEQUENCE_COUNT.getCode()
    );

    /**
     * Returns the AnnotatedPluginDocument resulting from this assembly if there is only one obvious result. Returns null
     * if there is no obvious single result that can be highlighted
     *
     * @param assembledContigs the resulting documents generated from the assembly
     * @return an annotated plugin document representing the most obvious result, or null if no obvious result
     */
    private static AnnotatedPluginDocument getObviousResultOrNull(Map<String, AssemblyBatch> assembledContigs) {
        // A result counts as obvious only when there is exactly one batch holding exactly one
        // saved contig.
        if(assembledContigs.size() == 1) {
            List<AnnotatedPluginDocument> results = assembledContigs.values().iterator().next().generatedContigs;
            if(results.size() == 1) {
                return results.get(0);
            }
        }
        return null;
    }

    /**
     * A saved report is added with false as the selection flag. Otherwise a non-modal dialog is
     * shown only on a client outside scripts, and only when there is no single obvious contig or
     * not every fragment assembled.
     */
    private static void addOrDisplayReport(AssemblyOptions assemblyOptions, OperationCallback callback, Map<String, AssemblyBatch> assembledContigs, AssemblyReportDocument report) throws DocumentOperationException {
        if(assemblyOptions.saveReport()) {
            AnnotatedPluginDocument annotatedReport = DocumentUtilities.createAnnotatedPluginDocument(report);
            callback.addDocument(annotatedReport, false, ProgressListener.EMPTY);
        }
        else if((getObviousResultOrNull(assembledContigs) == null || !report.allFragmentsAssembled()) && Geneious.isClient() && !CommonUtilities.isRunningFromScript()) {   //Server/Script cannot generate JComponent
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Close"}, "Assembly Report", null);
            dialogOptions.setModal(false);
            Dialogs.showDialog(dialogOptions, AssemblyReportDocumentViewerFactory.createComponentToDisplayReport(report, true));
        }
    }

    /**
     * Creates the assembly options for the selected input documents
     *
     * @return the assembly options
     * @throws DocumentOperationException if the input documents cannot be loaded
     */
    @Override
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        AnnotatedPluginDocument[] documents = operationInput.getInputDocumentsArray();
        // Chromatogram detection runs before the options are built so the options can take
        // Sanger-style input into account.
        return new AssemblyOptions(documents, hasChromatogram(documents), operationInput.getLocationOptions(), operationInput.getResultsLocation());
    }

    /**
     * Returns true at the first document with chromatogram data. Single graph documents are
     * checked directly; lists under 10,000 sequences are sampled up to their first 1,000;
     * alignments under 10,000 sequences have every row checked.
     */
    private static boolean hasChromatogram(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
            if (NucleotideGraph.class.isAssignableFrom(selectedDocument.getDocumentClass())) {
                if (isSangerSeq((NucleotideGraph) selectedDocument.getDocument())) {
                    return true;
                }
            }
            else if(DocumentType.isSequenceList(selectedDocument)) {
                // Do not look in huge sequence lists
                if(AssemblerInput.getNumberOfNucleotideSequences(selectedDocument) < 10000) {
                    List<NucleotideSequenceDocument> sequenceDocuments = ((SequenceListDocument) selectedDocument.getDocument()).getNucleotideSequences();
                    // Check only the first 1000
                    for(int i = 0; i < Math.min(1000, sequenceDocuments.size()); i++) {
                        SequenceDocument document = sequenceDocuments.get(i);
                        if(hasChromatogram(document)) {
                            return true;
                        }
                    }
                }
            }
            else if(DocumentType.isAlignment(selectedDocument) && AssemblerInput.getNumberOfNucleotideSequences(selectedDocument) < 10000) {
                for(SequenceDocument document : ((SequenceAlignmentDocument)selectedDocument.getDocument()).getSequences()) {
                    if(hasChromatogram(document)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasChromatogram(SequenceDocument sequenceDocument) {
        return sequenceDocument instanceof NucleotideGraph && isSangerSeq((NucleotideGraph) sequenceDocument);
    }

    /**
     * Data in any one of the four curves, indexes 0 to 3, is enough.
     */
    private static boolean isSangerSeq(NucleotideGraph doc) {
        // simple approach here, if any of the 4 curves have data, then it is likely Sanger
        return doc.hasChromatogramValues(0) || doc.hasChromatogramValues(1) || doc.hasChromatogramValues(2) || doc.hasChromatogramValues(3);
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // Returning false lets the options be built without loading documents first;
        // hasChromatogram skips lists and alignments of 10,000 or more sequences and loads only
        // the documents it checks.
        return false;
    }

    /**
     * If 10,000 or more read sequences were selected to assemble, calls <code>DocumentUtilities.unselectDocuments()</code>
     * unless running a test, from a script or on a server.
     *
     * @param assemblyInput the assembly input to check
     */
    public void unselectDocumentsIfTooMuchSelected(AssemblerInput assemblyInput) {
        if (TestGeneious.isRunningTest()) {
            return;
        }
        if(CommonUtilities.isRunningFromScript()) {
            return;
        }
        if (assemblyInput.getNumberOfReadSequences() >= 10000) {
            // Runs on the UI thread and waits; the server check inside means a server run never
            // clears the selection.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    if (!Geneious.isServer()) {
                        DocumentUtilities.unselectDocuments();
                    }
                }
            });
        }
    }
    @Override
    public boolean canRunOnLocalGeneious() {
        // Enabled locally if at least one installed assembler can run locally; the same rule
        // applies for the server below.
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if(assembler.canRunOnLocalGeneious()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if(assembler.canRunOnGeneiousServer()) {
                return true;
            }
        }
        return false;
    }
}
