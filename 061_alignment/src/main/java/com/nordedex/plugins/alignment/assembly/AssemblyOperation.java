/*
 * Runs sequence assembly as a document operation. It reads the user's AssemblyOptions, optionally
 * trims the inputs, then runs the chosen Assembler once per assembly group, or once over the whole
 * selection. Contigs, consensus sequences and unused reads come back through an Assembler.Callback
 * that updates state shared across groups. After the loop it writes any leftover unused reads and
 * the combined consensus, then saves or shows a report built from the per-group AssemblyResult
 * map. Private helpers name and create the result documents, copy field values and notes that all
 * reads share onto each contig, and find inputs that no contig references.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.privateapi.a;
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
import com.nordedex.geneious.publicapi.plugin.AssemblerInput.Read;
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
import com.nordedex.utilities.P;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Accepts selections of two or more nucleotide sequences; documents are handed over unloaded, so
 * inputs are read through the options, AssemblerInput and getDocument calls as they are needed.
 */
public class AssemblyOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        // Places the action in the popup menu, the main toolbar and the Tools menu with the given
        // ordering weights, and leaves it open to non-Pro users.
        return new GeneiousActionOptions("Assembly...", "Assemble a contig from sequences or contigs",
                IconUtilities.getIcons("assembly16.png", "assembly24.png"))
                .setInPopupMenu(true, 0.23)
                .setInMainToolbar(true, 0.23)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.12).setProOnly(false);
    }

    public String getHelp() {
        // HTML help text shown to the user; it lists the three supported selection kinds: plain
        // sequences, mixed contigs and sequences, and reads plus a reference.
        return "<html>" +
                "Select two or more sequence documents to assemble them.<br>" +
                "Select any mixture of contig and/or sequence documents to assemble together.<br>" +
                "Select two or more sequences and a reference sequence to assemble to the reference.</html>";
    }

    public String getUniqueId() {
        // Returned as the operation's identifier; it is a fixed literal and is not derived from
        // the class at run time.
        return "com.nordedex.plugins.alignment.AssemblyOperation";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The single signature asks for at least two nucleotide sequences and sets no upper bound.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE, true)
        };
    }

    public boolean loadDocumentsBeforeRunningOperation() {
        // Documents are not loaded up front; AssemblerInput and the helpers below load what they
        // need.
        return false;
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        // No share of progress is reserved for saving, because results are passed to the callback
        // while the operation runs.
        return 0;
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] document, ProgressListener listener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // The three start readings are taken before any work, so the reported duration covers
        // trimming, every group and the saving of results.
        long startRealTime = SystemUtilities.currentTimeMillis();
        long startSystemTime = SystemUtilities.getJavaVirtualMachineCpuTime();
        long startCpuTime = SystemUtilities.getCurrentThreadCpuTime();

        // Progress stays indeterminate until trimming or the assembly subtasks report real
        // fractions.
        listener.setMessage("Preparing documents for assembly");
        listener.setIndeterminateProgress();

        // The cast relies on getOptions, which always builds AssemblyOptions for this operation.
        final AssemblyOptions assemblyOptions = (AssemblyOptions) options;

        setProgressTitle(listener, assemblyOptions);

        // Called before any other option is read in this run.
        assemblyOptions.initializeForRun();
        final boolean addToSubFolder = assemblyOptions.isSaveInSubFolder();
        if (addToSubFolder) {
            try {
                callback.setSubFolder(assemblyOptions.getResultsName());
            } catch (DatabaseServiceException e) {
                // The database failure is replaced by an operation error, and its cause is not
                // attached.
                throw new DocumentOperationException("Can't create results sub-folder");
            }
        }
        // With a sub-folder, the folder carries the results name and document names get no prefix;
        // without one, the results name is put in front of every result name, e.g. prefix +
        // "Contig 2".
        final String resultPrefix = addToSubFolder ? "" : assemblyOptions.getResultsName();

        // Reference mode with no reference selected fails before trimming or any result is added.
        if (assemblyOptions.isReferenceAssembly() && !assemblyOptions.hasReferenceSequenceSelected()) {
            throw new DocumentOperationException("To perform a reference sequence assembly, you need to select both the reads and the reference sequence in the document table before choosing assembly.");
        }

        final boolean assemblePerReference = assemblyOptions.isAssembleInGroups();

        final TrimOptionsForAssembly trimOptions = assemblyOptions.getTrimOptions();
        // Trimming runs unless there are no trim options, the method is UseExisting, or the method
        // is None and the options report that no trimming is required. So None still trims when
        // isTrimmingRequired is true. Trimming gets weight 10 and the rest weight 90; afterwards
        // listener points at the second subtask, so all later progress and cancel checks go
        // through it.
        if (!(trimOptions == null || trimOptions.getMethod() == TrimOptionsForAssembly.Method.UseExisting || (trimOptions.getMethod() == TrimOptionsForAssembly.Method.None && !assemblyOptions.isTrimmingRequired()))) {
            CompositeProgressListener splitProgress = new CompositeProgressListener(listener, 10, 90);
            splitProgress.beginSubtask("Trimming");
            SequenceTrimmer.trim(document, assemblyOptions.getReferenceSequences(), trimOptions, splitProgress);
            splitProgress.beginSubtask();
            listener = splitProgress;
        }

        // Counts nucleotide sequences across every input document, looking inside lists and
        // alignments.
        long numberOfNucleotideSequences = AssemblerInput.getNumberOfNucleotideSequences(Arrays.asList(document));

        // Unreferenced-input detection is allowed for fewer than 250 sequences, or when each
        // document holds exactly one sequence. For example, 1000 single-sequence documents
        // qualify, while one list of 300 does not.
        boolean addPerAssemblerGroupReports = numberOfNucleotideSequences < 250 || numberOfNucleotideSequences == document.length;

        // Without grouping, a single entry with a null key and null items stands for the whole
        // selection; a null items value later selects the whole-document input path.
        Map<String, List<SequenceItem>> inputByGroup = assemblePerReference ? assemblyOptions.getAssemblyGroups() : Collections.<String, List<SequenceItem>>singletonMap(null, null);

        // Insertion order keeps the groups in run order for the report.
        Map<String, AssemblyResult> results = new LinkedHashMap<String, AssemblyResult>();
        // Assembly gets 95% of the progress and saving results gets 5%; each group then receives
        // an equal share of the assembly part.
        CompositeProgressListener inputs = new CompositeProgressListener(listener, .95, .05);
        CompositeProgressListener assemblyProgress = new CompositeProgressListener(inputs, inputByGroup.size());
        // These holders are created once and shared by every group's callback, so contig totals,
        // lengths and report text add up across the whole loop.
        final P totalContigCount = new P(0);
        final AssemblyLengthTally lengthTally = new AssemblyLengthTally();
        final StringBuilder assemblyReportInfo = new StringBuilder();

        // With several references, contig names include the name of the reference row, so contigs
        // from different references can be told apart.
        boolean multipleReferenceSequences = assemblyOptions.isReferenceAssembly() && assemblyOptions.getReferenceSequences().size() > 1;

        List<AnnotatedPluginDocument> referenceDocuments = new ArrayList<AnnotatedPluginDocument>();
        // A set, because several reference sequences can come from one document. For example,
        // three references from one list give referenceCount 3 but only one entry here.
        Set<AnnotatedPluginDocument> allReferenceDocuments = new LinkedHashSet<AnnotatedPluginDocument>();
        int referenceCount = 0;
        if (assemblyOptions.isReferenceAssembly()) {
            List<AssemblerInput.ReferenceSequence> referenceSequences = assemblyOptions.getReferenceSequences();
            referenceCount = referenceSequences.size();
            for (AssemblerInput.ReferenceSequence ref : referenceSequences) {
                allReferenceDocuments.add(ref.getSourceAnnotatedPluginDocument());
            }
            // With several references, only the first reference's document is recorded. A single
            // reference is recorded only when its document holds exactly one nucleotide sequence.
            if (referenceSequences.size() > 1) {
                referenceDocuments.add(referenceSequences.get(0).getSourceAnnotatedPluginDocument());
            } else {
                AnnotatedPluginDocument ref = referenceSequences.get(0).getSourceAnnotatedPluginDocument();
                if (AssemblerInput.getNumberOfNucleotideSequences(ref) == 1) {
                    referenceDocuments.add(ref);
                }
            }
        }

        // Unused reads are kept separately for paired and unpaired reads. The *ReadsDocs lists
        // record the documents already written for each kind, so later documents of that kind get
        // a number suffix.
        final List<Read> unpairedUnusedReads = new ArrayList<Read>();
        final List<Read> pairedUnusedReads = new ArrayList<Read>();
        final List<NucleotideSequenceDocument> contigSequences = new ArrayList<NucleotideSequenceDocument>();
        // Unused reads are stored for writing only when saving them is enabled; otherwise they are
        // counted but never kept.
        final boolean saveUnusedProgressively = assemblyOptions.isSaveUnusedReads();
        final P unusedReadCountPaired = new P(0);
        final P unusedReadCountUnpaired = new P(0);
        final boolean addPairedState = assemblyOptions.isSeparatePairedUnusedReads();
        // saveAllContigs governs consensus output and addContigToResults governs contig alignment
        // output; the assembler is told to make unlimited contigs only when consensus sequences
        // are being saved.
        final boolean saveAllContigs = assemblyOptions.isSaveConsensusSequences();
        final boolean addContigToResults = assemblyOptions.isSaveContigs();
        final boolean showResultsOfRun = assemblyOptions.isSaveReport();
        final List<AnnotatedPluginDocument> unpairedReadsDocs = new ArrayList<AnnotatedPluginDocument>();
        final List<AnnotatedPluginDocument> pairedReadsDocs = new ArrayList<AnnotatedPluginDocument>();

        for (Map.Entry<String, List<SequenceItem>> entry : inputByGroup.entrySet()) {
            // Cancelling before a group returns without a report; documents already passed to the
            // callback stay where they are.
            if (listener.isCanceled()) {
                // User has aborted
                return;
            }
            List<SequenceItem> items = entry.getValue();
            final String referenceName = entry.getKey();
            final P contigsGeneratedThisRun = new P(0);
            // Named subtasks are used only when there is more than one group; a single run just
            // gets a status message.
            if (inputByGroup.size() > 1) {
                assemblyProgress.beginSubtask("Assembling for \"" + referenceName + "\"");
            } else {
                assemblyProgress.setMessage("Starting assembly");
            }

            CompositeProgressListener singleAssembly = new CompositeProgressListener(assemblyProgress, 1);
            // Collects this group's contig documents; its size enforces the contig limit, and its
            // contents feed unused-input detection.
            final List<AnnotatedPluginDocument> contigDocuments = new ArrayList<AnnotatedPluginDocument>();
            final P unusedReadCount = new P(0);

            // Copied into finals so that the anonymous callback below can read them.
            final int maximumNumberOfContigsToGenerate = assemblyOptions.getMaximumNumberOfContigs();
            final ConsensusOptions nucleotideConsensusOptions = assemblyOptions.getChromatogramConsensusOptions();
            final ConsensusOptions nonNucleotideConsensusOptions = assemblyOptions.getConsensusOptions();
            final boolean isReferenceSequenceAssembly = assemblyOptions.isReferenceAssembly();

            final P assemblyResultCount = new P(0);

            // Receives the assembler's output for this group. It writes into the per-group
            // collections declared above and into the state shared across groups.
            Assembler.Callback assemblerCallback = new Assembler.Callback() {

                // Handles one contig: it checks the output against the assembler's declared
                // support, works out the names, records lengths, adds the alignment document
                // within the limit, and keeps an ungapped consensus when consensus saving is on.
                public void addContigDocument(SequenceAlignmentDocument contigAlignment, NucleotideSequenceDocument consensusSequence, boolean isThisTheOnlyContigGeneratedByDeNovoAssembly, ProgressListener progress) throws DocumentOperationException {
                    // The sole-contig flag is accepted only for de novo assembly, and only on the
                    // first contig of the run.
                    if (isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                        if (isReferenceSequenceAssembly) {
                            throw new IllegalArgumentException("Shouldn't pass in isThisTheOnlyContigGeneratedByDeNovoAssembly==true for reference sequence assembly");
                        }
                        if (contigsGeneratedThisRun.a() > 0) {
                            throw new IllegalArgumentException("isThisTheOnlyContigGeneratedByDeNovoAssembly==true but this is not the first result generated");
                        }
                    }
                    validateContigOutput(contigAlignment, consensusSequence, assemblyOptions);
                    // Rows are counted without the reference row. For example, five rows with a
                    // reference adds 4. The sum is used later to work out unused reads for
                    // assemblers that don't report them.
                    if (contigAlignment != null) {
                        int seqCount = contigAlignment.getNumberOfSequences();
                        if (contigAlignment.getContigReferenceSequenceIndex() >= 0) {
                            seqCount--;
                        }
                        assemblyResultCount.a(assemblyResultCount.a() + seqCount);
                    }

                    // Name trace, no prefix, group "G", de novo, third contig: baseName "G ",
                    // contigName "G Contig", then "G Contig 3".
                    String baseName = resultPrefix;
                    if (assemblePerReference) {
                        baseName += referenceName + " ";
                    }

                    if (multipleReferenceSequences) {
                        if (contigAlignment.getContigReferenceSequenceIndex() >= 0) {
                            baseName += contigAlignment.getSequence(contigAlignment.getContigReferenceSequenceIndex()).getName() + " ";
                        }
                    }
                    String contigWord = "Contig";
                    String contigName = baseName + contigWord;

                    // A sole de novo contig drops the trailing " Contig" only when there is a
                    // group name or a prefix, e.g. "G Contig" becomes "G". Other de novo contigs
                    // are numbered from 1. Reference contigs always drop the trailing " Contig"
                    // word, e.g. "R1 Contig" becomes "R1".
                    if (!isReferenceSequenceAssembly) {
                        if (isThisTheOnlyContigGeneratedByDeNovoAssembly) {
                            if ((assemblePerReference || resultPrefix.length() > 0) && contigName.endsWith(" " + contigWord)) {
                                contigName = contigName.substring(0, contigName.length() - 1 - contigWord.length());
                            }
                        } else {
                            contigName = contigName + " " + (contigsGeneratedThisRun.a() + 1);
                        }
                    } else if (contigName.endsWith(" " + contigWord)) {
                        contigName = contigName.substring(0, contigName.length() - 1 - contigWord.length());
                    }
                    String name = contigName;

                    // The consensus name replaces the last "Contig" with "Consensus", but only for
                    // a sole de novo contig or a reference contig. For example, "Contig" becomes
                    // "Consensus", while numbered contigs such as "Contig 2" keep that name for
                    // their consensus.
                    int contigLocation = contigName.lastIndexOf(contigWord);
                    if (contigLocation >= 0 && (isThisTheOnlyContigGeneratedByDeNovoAssembly || isReferenceSequenceAssembly)) {
                        name = contigName.substring(0, contigLocation) + "Consensus" + contigName.substring(contigLocation + contigWord.length());
                    }

                    // Lengths are recorded only for de novo runs. The consensus length is used
                    // when there is one; otherwise the length of the alignment's first row.
                    if (!isReferenceSequenceAssembly) {
                        int contigLength;
                        if (consensusSequence != null) {
                            contigLength = consensusSequence.getSequenceLength();
                        } else {
                            contigLength = contigAlignment.getSequence(0).getSequenceLength();
                        }
                        lengthTally.addContigLength(contigLength);
                    }
                    totalContigCount.b();
                    contigsGeneratedThisRun.b();

                    // Two equal subtasks: adding the alignment document, then making the
                    // consensus.
                    CompositeProgressListener subProgressListener = new CompositeProgressListener(progress, 2);
                    if (addContigToResults) {
                        // Contigs beyond the maximum are still counted and still give a consensus,
                        // but no alignment document is made for them. The assembler can exceed the
                        // limit when consensus saving sets it to Integer.MAX_VALUE.
                        if (contigDocuments.size() < maximumNumberOfContigsToGenerate) {
                            // The contig is opened when consensus sequences or the report are
                            // saved.
                            AnnotatedPluginDocument rr = addAlignmentDocument(contigAlignment, subProgressListener, contigName, callback, saveAllContigs || showResultsOfRun);
                            contigDocuments.add(rr);
                        }
                    }
                    if (saveAllContigs) {
                        subProgressListener.beginNextSubtask();
                        // When recalculation is on, the consensus is rebuilt from the alignment.
                        // The chromatogram consensus options are used only when every
                        // non-reference row is a graph sequence.
                        if (assemblyOptions.isRecalculateConsensus()) {
                            assert contigAlignment != null;
                            consensusSequence = (NucleotideSequenceDocument) com.nordedex.geneious.common.consensusSequence.c.a(contigAlignment, allNonReferenceAreGraphs(contigAlignment) ? nucleotideConsensusOptions : nonNucleotideConsensusOptions, subProgressListener);
                        }
                        if (subProgressListener.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                        // Sequences that are not Renamable are first copied into an editable form,
                        // and gaps are then removed. The ungapped copy takes the consensus name
                        // and is collected for one combined consensus document.
                        if (!(consensusSequence instanceof Renamable)) {
                            consensusSequence = (NucleotideSequenceDocument) SequenceUtilities.createSequenceCopyEditable(consensusSequence);
                        }
                        DefaultNucleotideSequence doc = (DefaultNucleotideSequence) SequenceExtractionUtilities.removeGaps(consensusSequence);
                        doc.setName(name);
                        contigSequences.add(doc);
                    }
                }

                // Handles one unused read or pair: it records lengths, keeps the read for later
                // writing, and updates the paired or unpaired tally.
                public void addUnusedRead(AssemblerInput.Read unusedRead, ProgressListener progress) throws DocumentOperationException {
                    // Assemblers that declare they don't provide unused reads must never call
                    // this.
                    if (!assemblyOptions.getAssembler().providesUnusedReads()) {
                        throw new IllegalStateException("Assembler " + assemblyOptions.getAssembler().getName() + " returned false from providesUnusedReads yet it provided one");
                    }
                    // Reads that carry a contig are ignored entirely here: they are neither
                    // counted nor saved.
                    if (unusedRead.getContig() != null) {
                        return;
                    }
                    // Both mates' lengths count toward the unused total, in de novo runs only.
                    if (!isReferenceSequenceAssembly) {
                        lengthTally.addUnusedReadLength(unusedRead.getRead().getSequenceLength());
                        if (unusedRead.getMate() != null) {
                            lengthTally.addUnusedReadLength(unusedRead.getMate().getSequenceLength());
                        }
                    }
                    // Whether a mate is present decides which list, tally and document list the
                    // read goes to.
                    boolean unusedIsPaired = unusedRead.getMate() != null;
                    List<Read> unusedReads = unusedIsPaired ? pairedUnusedReads : unpairedUnusedReads;
                    final P unusedReadCount1 = unusedIsPaired ? unusedReadCountPaired : unusedReadCountUnpaired;
                    List<AnnotatedPluginDocument> unusedReadsDocs = unusedIsPaired ? pairedReadsDocs : unpairedReadsDocs;
                    if (saveUnusedProgressively) {
                        unusedReads.add(unusedRead);
                    }
                    unusedReadCount1.b();
                    unusedReadCount.b();
                    if (unusedIsPaired) {
                        unusedReadCount1.b();  // The mate
                        unusedReadCount.b();
                    }
                    // When saving as reads arrive, a batch is written as a separate document once
                    // this kind's value reaches 1000000. The list is then emptied, so each
                    // document holds one batch.
                    if (saveUnusedProgressively && unusedReadCount1.a() >= 1000000) {
                        addUnusedReadsDocument(unusedReadsDocs, resultPrefix, unusedReads, progress, callback, unusedIsPaired, addPairedState);
                        unusedReadCount1.a(0);
                        unusedReads.clear();
                    }
                }

                @Override
                public void addDocument(AnnotatedPluginDocument document, ProgressListener progress) throws DocumentOperationException {
                    callback.addDocument(document, false, progress);
                }

                @Override
                public void addAssemblyReportText(String reportFragment) {
                    // Fragments build up across all groups, but they appear in the report only
                    // when there is a single group.
                    assemblyReportInfo.append(reportFragment);
                }
            };

            // The full reference list for the whole run, used both for the input and to count
            // references per document.
            List<AssemblerInput.ReferenceSequence> referenceSequences = assemblyOptions.getReferenceSequences();
            singleAssembly.beginSubtask("Assembling");
            AssemblerInput assemblerInput;
            // The whole-document path passes the selection as it is; the group path builds reads
            // from the group's non-reference items.
            if (items == null) {
                assemblerInput = new AssemblerInput(Arrays.asList(document), referenceSequences, assemblyOptions.getReadInputSetting());
                assemblerInput.setSaveUnusedReads(saveUnusedProgressively);
            } else {
                List<NucleotideSequenceDocument> reads = new ArrayList<NucleotideSequenceDocument>();
                List<SequenceAlignmentDocument.ReferencedSequence> referenced = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
                for (SequenceItem item : items) {
                    if (!item.isReference()) {
                        // Gapped items are rebuilt as new ungapped sequences with a null link, so
                        // contigs cannot trace them back to their source. The others keep a
                        // (document, index) link. The reads and referenced lists stay parallel by
                        // position.
                        if (item.isGapRemovalRequired()) {
                            SequenceDocument seq = item.getSequence();
                            reads.add(new DefaultNucleotideSequence(seq.getName(), SequenceUtilities.removeGaps(seq.getCharSequence())));
                            referenced.add(null);
                        } else {
                            reads.add((NucleotideSequenceDocument) item.getSequence());
                            referenced.add(new SequenceAlignmentDocument.ReferencedSequence(item.getSourceDocument(), item.getSequenceIndex()));
                        }
                    }
                }
                List<AnnotatedPluginDocument> source = assemblyOptions.getInputDocuments(ProgressListener.EMPTY);
                assemblerInput = new AssemblerInput(source, reads, referenced);
            }
            // Saving consensus sequences lifts the limit, so every contig gets a consensus even
            // when only the first ones become documents.
            assemblerInput.setMaximumNumberOfContigsToGenerate(saveAllContigs ? Integer.MAX_VALUE : maximumNumberOfContigsToGenerate);
            // For large inputs this can clear the document selection before assembly starts.
            prepareForAssembly(assemblerInput);

            Assembler assembler = assemblyOptions.getAssembler();

            // The Pro check happens after the input is built and before anything is assembled.
            if (assembler.isProOnly() && !License.isProVersion()) {
                throw new DocumentOperationException("Geneious Pro is required for assembly");
            }

            // Results arrive through assemblerCallback; the code after this call reads the state
            // the callback filled in.
            assembler.assemble(assemblyOptions.getAssemblerOptions(), assemblerInput, singleAssembly, assemblerCallback);

            // If the assembler doesn't report unused reads, the unused count is total reads minus
            // reads placed in contigs. For example, 100 reads with 92 non-reference rows in
            // contigs gives 8. A consensus-only assembler gives -1, because there are no alignment
            // rows to count.
            if (!assemblyOptions.getAssembler().providesUnusedReads()) {
                int numberOfReadSequences = (int) (assemblerInput.getNumberOfReadSequences() - assemblyResultCount.a());
                if (assembler.getContigOutputSupport().equals(Assembler.ContigOutputSupport.ConsensusOnly)) {
                    unusedReadCount.a(-1);
                } else {
                    unusedReadCount.a(numberOfReadSequences);
                }
            }

            // A cancel during assembly ends the run without a report or the final consensus
            // document.
            if (listener.isCanceled()) {
                return;
            }

            List<AssemblyItem> unusedReads = new ArrayList<AssemblyItem>();

            // In the ungrouped path, leftover unused reads are written now and the lists and
            // tallies are reset. This lets the written documents be listed as unused items in this
            // group's result, and leaves nothing for the final write after the loop.
            if (items == null) {
                // Single assembly group
                if (saveUnusedProgressively) {
                    addUnusedReadsDocument(pairedReadsDocs, resultPrefix, pairedUnusedReads, ProgressListener.EMPTY, callback, true, addPairedState);
                    addUnusedReadsDocument(unpairedReadsDocs, resultPrefix, unpairedUnusedReads, ProgressListener.EMPTY, callback, false, addPairedState);
                    unusedReadCountPaired.a(0);
                    pairedUnusedReads.clear();
                    unusedReadCountUnpaired.a(0);
                    unpairedUnusedReads.clear();
                }
                for (AnnotatedPluginDocument pairedReadsDoc : pairedReadsDocs) {
                    unusedReads.add(new DocumentItem(pairedReadsDoc, 0));
                }
                for (AnnotatedPluginDocument unpairedReadsDoc : unpairedReadsDocs) {
                    unusedReads.add(new DocumentItem(unpairedReadsDoc, 0));
                }
            }

            AnnotatedPluginDocument consensusSequence = null;
            // Ungrouped runs write their consensus here. Grouped runs write one combined consensus
            // after the loop, because contigSequences is shared by all groups.
            if (!assemblePerReference) {
                if (contigSequences.size() > 0) {
                    consensusSequence = addConsensusDocument(contigSequences, resultPrefix, ProgressListener.EMPTY, callback, showResultsOfRun);
                }
            }

            // The input items are recorded for the report: group items as given, or one item per
            // selected document.
            List<AssemblyItem> input = new ArrayList<AssemblyItem>();
            if (items != null) {
                input.addAll(items);
            } else {
                for (AnnotatedPluginDocument document1 : document) {
                    if (DocumentType.isAlignment(document1)) {
                        input.add(new AlignmentItem(document1));
                    } else if (DocumentType.isSequenceList(document1)) {
                        // A sequence list records how many of the run's reference sequences come
                        // from it.
                        input.add(new DocumentItem(document1, countReferencesTo(document1, referenceSequences)));
                    } else {
                        // Index -1 marks an item that stands for a whole document rather than one
                        // sequence inside it.
                        SequenceItem item = new SequenceItem(document1, -1);
                        if (assemblyOptions.isReferenceDocument(document1)) {
                            item.markAsReference();
                        }
                        input.add(item);
                    }
                }
            }
            // Unused inputs are found from contig references only for small inputs with no
            // unused-read documents and no progressive saving. Without contig documents there is
            // nothing to match against.
            if (addPerAssemblerGroupReports && unusedReads.isEmpty() && !saveUnusedProgressively) {
                if (addContigToResults) { // If we didn't add contigs to the workspace, we can't work out which ones were unused.
                    unusedReads.addAll(findUnreferencedItems(contigDocuments, input));
                }
            }
            // Results are keyed by group name; the ungrouped run uses the null key.
            results.put(referenceName, new AssemblyResult(referenceName, input, contigDocuments, unusedReads, unusedReadCount.a(), contigsGeneratedThisRun.a(), consensusSequence));
        }
        // Writes what is left for the grouped path; in the ungrouped path the lists were already
        // emptied, so these calls return at once.
        inputs.beginNextSubtask("Saving Results");
        if (saveUnusedProgressively) {
            addUnusedReadsDocument(pairedReadsDocs, resultPrefix, pairedUnusedReads, ProgressListener.EMPTY, callback, true, addPairedState);
            addUnusedReadsDocument(unpairedReadsDocs, resultPrefix, unpairedUnusedReads, ProgressListener.EMPTY, callback, false, addPairedState);
        }
        // Every group's consensus sequences go into one document here.
        if (assemblePerReference) {
            if (contigSequences.size() > 0) {
                addConsensusDocument(contigSequences, resultPrefix, ProgressListener.EMPTY, callback, showResultsOfRun);
            }
        }

        if (listener.isCanceled()) {
            // User has aborted
            return;
        }

        // With no contigs, no report is made; progress is completed and a message may be shown.
        if (totalContigCount.a() == 0) {
            listener.setProgress(1.0);
            if (!((com.nordedex.geneious.common.privateapi.a) null).c()) {
                Dialogs.showMessageDialog("No Contigs found", "Assembly Results", null, Dialogs.DialogIcon.INFORMATION);
            }
        } else {
            // The time elapsed since the start readings, for the report.
            long duration = SystemUtilities.currentTimeMillis() - startRealTime;
            long adjustedCpuTime = SystemUtilities.getCurrentThreadCpuTime() - startCpuTime;
            long systemTime = SystemUtilities.getJavaVirtualMachineCpuTime() - startSystemTime;

            String reportString = buildTimingReport(duration, adjustedCpuTime, systemTime);

            // Length statistics and the assembler's report text are added only when a single group
            // ran, and the length summary only for de novo runs.
            if (inputByGroup.size() == 1) {
                if (!assemblyOptions.isReferenceAssembly()) {
                    reportString += "<br>" + lengthTally.getSummary();
                }
                reportString += assemblyReportInfo + "<br>";
            }
            // With no prefix, the report gets a fixed default name.
            String reportDocumentName = resultPrefix.length() > 0 ? resultPrefix + "Report" : "Assembly Report";
            // The report gets the inputs, the deduplicated reference documents, the recorded
            // reference documents and the reference count, along with the per-group results.
            showOrAddReport(assemblyOptions, callback, results, new AssemblyReportDocument(
                    Arrays.asList(document), new ArrayList<AnnotatedPluginDocument>(allReferenceDocuments), referenceDocuments, referenceCount, assemblyOptions, reportDocumentName, reportString, results
            ));
        }
    }

    /**
     * Counts how many references come from this exact document, comparing by identity rather than
     * equals. For example, a list that supplied 2 of 3 references gives 2.
     */
    private int countReferencesTo(AnnotatedPluginDocument reference, List<AssemblerInput.ReferenceSequence> references) {
        int seqCnt = 0;
        for (AssemblerInput.ReferenceSequence ref : references) {
            if (ref.getSourceAnnotatedPluginDocument() == reference) {
                seqCnt++;
            }
        }
        return seqCnt;
    }

    /**
     * The assembler's name is added to the title unless it is "Geneious", e.g. "Title - Name".
     */
    private void setProgressTitle(ProgressListener listener, AssemblyOptions assemblyOptions) {
        String baseTitle = assemblyOptions.getProgressTitle();

        String algorithmName = assemblyOptions.getAssembler().getName();
        if (!"Geneious".equals(algorithmName)) {
            baseTitle += " - " + algorithmName;
        }

        listener.setTitle(baseTitle);
    }

    /**
     * Builds one HTML line showing the wall-clock duration and, as CPU time, the JVM CPU time.
     */
    private String buildTimingReport(long duration, long cpuTime, long systemTime) {
        StringBuilder stats = new StringBuilder();
        stats.append("Assembly Duration: ").append(formatDuration(duration)).append(" (").append(formatDuration(systemTime)).append(" CPU time)<br>");
        return stats.toString();
    }

    /**
     * 450 ms gives "0.450 seconds", 12340 gives "12.34 seconds", 125000 gives "2 minutes and 5
     * seconds", and 3725000 gives "1 hour and 2 minutes". Each unit is singular only for exactly
     * 1.
     */
    private static String formatDuration(long duration) {
        if (duration < 1000) {
            return String.format("%1.3f seconds", duration / 1000.0);
        }
        if (duration < 60000) {
            return String.format("%1.2f seconds", duration / 1000.0);
        }
        if (duration < 60 * 60000) {
            long second = duration / 1000;
            return String.format("%d minute%s and %d second%s", second / 60, pluralSuffix(second / 60), second % 60, pluralSuffix(second % 60));
        }
        long minute = duration / 1000 / 60;
        return String.format("%d hour%s and %d minute%s", minute / 60, pluralSuffix(minute / 60), minute % 60, pluralSuffix(minute % 60));
    }

    private static String pluralSuffix(long n) {
        return n == 1 ? "" : "s";
    }

    /**
     * Checks each contig against the assembler's declared output mode. Which of contig and
     * consensus must be present or absent depends on the mode; modes not listed here are not
     * checked.
     */
    private void validateContigOutput(SequenceAlignmentDocument contigAlignment, NucleotideSequenceDocument consensusSequence, AssemblyOptions assemblyOptions) {
        Assembler.ContigOutputSupport contigOutputSupport = assemblyOptions.getAssembler().getContigOutputSupport();
        if (contigOutputSupport == Assembler.ContigOutputSupport.ConsensusOnly) {
            if (contigAlignment != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it generated a contig");
            }
            if (consensusSequence == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }

        if (contigOutputSupport == Assembler.ContigOutputSupport.ContigsOnly) {
            if (contigAlignment == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsOnly from getContigOutputSupport() yet it didn't generate a contig");
            }
            if (consensusSequence != null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ConsensusOnly from getContigOutputSupport() yet it generated a consensus sequence");
            }
        }

        if (contigOutputSupport == Assembler.ContigOutputSupport.ContigsAndConsensus) {
            if (contigAlignment == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a contig");
            }
            if (consensusSequence == null) {
                throw new IllegalArgumentException("Assembly algorithm return Assembler.ContigOutputSupport.ContigsAndConsensus from getContigOutputSupport() yet it didn't generate a consensus sequence");
            }
        }
    }

    /**
     * The reference row is skipped, so an alignment holding only a reference counts as all graphs
     * and returns true.
     */
    private static boolean allNonReferenceAreGraphs(SequenceAlignmentDocument alignment) {
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if (i == alignment.getContigReferenceSequenceIndex()) {
                continue;
            }
            if (!(alignment.getSequence(i) instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flattens alignment items into their sequence items, then keeps the non-reference items that
     * no contig document references. An empty list is returned both when every item is used and
     * when it cannot be decided: an alignment that cannot be loaded, an item count that differs
     * from the non-reference rows, or a URN that cannot be resolved.
     */
    private List<AssemblyItem> findUnreferencedItems(List<AnnotatedPluginDocument> assemblyDocuments, List<AssemblyItem> allUnassembled) {
        List<AssemblyItem> unmatched = new ArrayList<AssemblyItem>();
        List<AssemblyItem> flattened = new ArrayList<AssemblyItem>();
        for (AssemblyItem item : allUnassembled) {
            if (item instanceof AlignmentItem) {
                AlignmentItem alignment = (AlignmentItem) item;
                PluginDocument document = DocumentUtilities.getDocumentByURN(item.getUrn()).getDocumentOrNull();
                if (document instanceof SequenceAlignmentDocument) {
                    SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) document;
                    // The reference row is left out of the row count, so the comparison is against
                    // the alignment's read rows only.
                    int trueSize = alignmentDocument.getNumberOfSequences() - (alignmentDocument.getContigReferenceSequenceIndex() == -1 ? 0 : 1);
                    if (trueSize != alignment.getSequenceItems().size()) {
                        return Collections.emptyList();
                    }
                    flattened.addAll(alignment.getSequenceItems());
                } else {
                    //We didn't get an alignment from the document URN
                    return Collections.emptyList();
                }
            } else {
                flattened.add(item);
            }
        }
        for (AssemblyItem item : flattened) {
            boolean matched = false;
            URN referenced = item.getUrn();
            if (item instanceof SequenceItem) {
                // Items inside an alignment are resolved to the document their row references,
                // because contigs reference that document rather than the alignment.
                int referenceOffset = ((SequenceItem) item).getSequenceIndex();
                if (referenceOffset != -1) {
                    referenced = getReferencedUrn(referenced, referenceOffset);
                }
            }
            if (referenced == null) {
                return Collections.emptyList();
            }
            for (AnnotatedPluginDocument assemblyDocument : assemblyDocuments) {
                // An item counts as used if any contig lists its URN among its referenced
                // documents.
                if (assemblyDocument.getReferencedDocuments().contains(referenced)) {
                    matched = true;
                    break;
                }
            }
            if (!matched && !item.isReference()) {
                unmatched.add(item);
            }
        }
        return unmatched;
    }

    /**
     * Returns the URN of the document that the given alignment row references, or null if the URN
     * is not an alignment or the row has no referenced document.
     */
    private URN getReferencedUrn(URN urn, int referenceOffset) {
        PluginDocument document = DocumentUtilities.getDocumentByURN(urn).getDocumentOrNull();
        if (document instanceof SequenceAlignmentDocument) {
            AnnotatedPluginDocument referencedDocument = ((SequenceAlignmentDocument) document).getReferencedDocument(referenceOffset);
            if (referencedDocument != null) {
                return referencedDocument.getURN();
            }
        }
        return null;
    }


    /**
     * An empty list gives null. One sequence becomes a document named prefix + "Consensus";
     * several become one list named prefix + "Consensus Sequences". Each split ends with a cancel
     * check before the callback.
     */
    private AnnotatedPluginDocument addConsensusDocument(List<NucleotideSequenceDocument> contigSequences, String resultPrefix, ProgressListener progressListener, OperationCallback callback, boolean open) throws DocumentOperationException {
        if (contigSequences.isEmpty()) {
            return null;
        }
        CompositeProgressListener splitProgress = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument consensusSequence;
        if (contigSequences.size() == 1) {
            consensusSequence = DocumentUtilities.createAnnotatedPluginDocument(contigSequences.get(0), splitProgress);
            consensusSequence.setName(resultPrefix + "Consensus");
            splitProgress.beginNextSubtask();
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            return callback.addDocument(consensusSequence, open, splitProgress);
        }
        consensusSequence = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(contigSequences), splitProgress);
        consensusSequence.setName(resultPrefix + "Consensus Sequences");
        splitProgress.beginNextSubtask();
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return callback.addDocument(consensusSequence, open, splitProgress);
    }

    /**
     * Name trace, no prefix, labels on, second paired batch: "Unused Reads", then "Unused Reads
     * (Paired)", then "Unused Reads (Paired) 2". The first batch gets no number. The document is
     * opened, and then recorded in loggedDocuments.
     */
    private void addUnusedReadsDocument(List<AnnotatedPluginDocument> loggedDocuments, String resultPrefix, List<Read> unusedReads, ProgressListener progressListener, OperationCallback callback, boolean pairs, boolean addInfo) throws DocumentOperationException {
        if (unusedReads.isEmpty()) {
            return;
        }
        CompositeProgressListener splitProgress = new CompositeProgressListener(progressListener, 2);
        AnnotatedPluginDocument unusedReadsDocument = buildReadListDocument(unusedReads, splitProgress);
        String unusedReadsLocation = resultPrefix + "Unused Reads";
        if (addInfo) {
            if (pairs) {
                unusedReadsLocation += " (Paired)";
            } else {
                unusedReadsLocation += " (Unpaired)";
            }
        }
        if (loggedDocuments.size() > 0) {
            unusedReadsLocation += " " + (loggedDocuments.size() + 1);
        }
        unusedReadsDocument.setName(unusedReadsLocation);
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        splitProgress.beginNextSubtask();
        unusedReadsDocument = callback.addDocument(unusedReadsDocument, true, splitProgress);
        loggedDocuments.add(unusedReadsDocument);
    }

    /**
     * Each mate is placed right after its read, and mate links are set in both directions. For
     * example, reads [A with mate A2, B] give the list A, A2, B with links 0 to 1 and 1 to 0, and
     * B at index 2.
     */
    private AnnotatedPluginDocument buildReadListDocument(List<Read> unusedReads, ProgressListener progressListener) {
        List<NucleotideSequenceDocument> unusedReadsDocuments = new ArrayList<NucleotideSequenceDocument>();
        for (Read unusedRead : unusedReads) {
            unusedReadsDocuments.add(unusedRead.getRead());
            NucleotideSequenceDocument mate = unusedRead.getMate();
            if (mate != null) {
                unusedReadsDocuments.add(mate);
            }
        }
        DefaultSequenceListDocument unusedReadsList = DefaultSequenceListDocument.forNucleotideSequences(unusedReadsDocuments);
        int docIndex = 0;
        for (Read unusedRead : unusedReads) {
            NucleotideSequenceDocument mate = unusedRead.getMate();
            if (mate != null) {
                unusedReadsList.setMates(docIndex, docIndex + 1, unusedRead.getExpectedMateDistanceForRead());
                unusedReadsList.setMates(docIndex + 1, docIndex, unusedRead.getExpectedMateDistanceForMate());
                // The extra step skips the mate's slot, so docIndex stays lined up with the
                // flattened list.
                docIndex++;
            }
            docIndex++;
        }
        return DocumentUtilities.createAnnotatedPluginDocument(unusedReadsList, progressListener);
    }

    /**
     * Creates the contig document in the first subtask and names it in the second. Under the
     * condition checked below, shared fields and notes are copied onto it before it goes to the
     * callback.
     */
    private AnnotatedPluginDocument addAlignmentDocument(SequenceAlignmentDocument contigAlignment, ProgressListener progressListener, String contigName, OperationCallback callback, boolean open) throws DocumentOperationException {
        CompositeProgressListener splitProgress = new CompositeProgressListener(progressListener, 2);
        splitProgress.beginSubtask();
        AnnotatedPluginDocument contigDocument = DocumentUtilities.createAnnotatedPluginDocument(contigAlignment, splitProgress);
        if (splitProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        splitProgress.beginSubtask();
        contigDocument.setName(contigName);
        if (a.d()) {
            copyCommonFields(contigDocument);
            mergePrimerNotes(contigDocument);
        }
        return callback.addDocument(contigDocument, open, splitProgress);
    }

    /**
     * Keeps the note types for which every read row carries a note matching the first read's note.
     * If sequencingPrimer is not shared, a primer note is built from per-field values. It stops
     * without writing if a read row has no referenced document.
     */
    private void mergePrimerNotes(AnnotatedPluginDocument contigDocument) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) contigDocument.getDocument();

        Map<String, DocumentNote> notesForResult = null;
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if (i == alignment.getContigReferenceSequenceIndex()) {
                continue;
            }
            AnnotatedPluginDocument doc = alignment.getReferencedDocument(i);
            if (doc == null) {
                return;
            }
            if (notesForResult == null) {
                notesForResult = new LinkedHashMap<String, DocumentNote>();
                for (DocumentNote note : doc.getDocumentNotes(false).getAllNotes()) {
                    notesForResult.put(note.getNoteTypeCode(), note);
                }
            } else {
                // The loop iterates over a copy of the entry set, so entries can be removed from
                // the map during the loop.
                for (Map.Entry<String, DocumentNote> entry : new LinkedHashSet<Map.Entry<String, DocumentNote>>(notesForResult.entrySet())) {
                    DocumentNote contigNote = doc.getDocumentNotes(false).getNote(entry.getKey());
                    if (!notesMatch(contigNote, entry.getValue())) {
                        notesForResult.remove(entry.getKey());
                    }
                }
            }
        }

        List<Object> primerFieldValues = new ArrayList<Object>();
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if (i == alignment.getContigReferenceSequenceIndex()) {
                continue;
            }
            // This primer pass runs only when some notes were collected and the shared set does
            // not already include a sequencingPrimer note.
            if (notesForResult != null && notesForResult.get("sequencingPrimer") == null) {
                AnnotatedPluginDocument doc = alignment.getReferencedDocument(i);
                DocumentNote contigNoteA = doc.getDocumentNotes(false).getNote("sequencingPrimer");
                if (contigNoteA == null) {
                    break;
                }
                for (int j = 0; j < contigNoteA.getFields().size(); j++) {
                    DocumentNoteField field = contigNoteA.getFields().get(j);
                    Object fieldValue = contigNoteA.getFieldValue(field.getCode());
                    if (primerFieldValues.size() < j + 1) {
                        primerFieldValues.add(contigNoteA.getFieldValue(field.getCode()));
                    }
                    // A field's value is kept while earlier rows had null or an equal value. A
                    // conflicting value stops the scan of this row's remaining fields.
                    if (primerFieldValues.get(j) == null || primerFieldValues.get(j).equals(fieldValue)) {
                        if (fieldValue != null) {
                            primerFieldValues.set(j, fieldValue);
                        }
                    } else {
                        break;
                    }
                }
                // Reaching the last row builds a fresh primer note and fills in the non-null
                // values collected for each field position.
                if (i == alignment.getNumberOfSequences() - 1) {
                    DocumentNoteType primer = DocumentNoteUtilities.getNoteType("sequencingPrimer");
                    if (primer != null) {
                        DocumentNote primerNote = primer.createDocumentNote();
                        for (int j = 0; j < primerNote.getFields().size(); j++) {
                            DocumentNoteField field = primerNote.getFields().get(j);
                            Object value = primerFieldValues.get(j);
                            if (value != null) {
                                primerNote.setFieldValue(field.getCode(), value);
                            }
                        }
                        notesForResult.put(primer.getCode(), primerNote);
                    }
                }
            }
        }

        // Notes are written and saved only when at least one was gathered.
        if (notesForResult == null || (notesForResult.isEmpty())) {
            return;
        }
        AnnotatedPluginDocument.DocumentNotes resultNotes = contigDocument.getDocumentNotes(true);
        for (Map.Entry<String, DocumentNote> entry : notesForResult.entrySet()) {
            resultNotes.setNote(entry.getValue());
        }
        resultNotes.saveNotes();
    }

    /**
     * Whether two document notes have the same note type and field-value pairs
     */
    private static boolean notesMatch(DocumentNote first, DocumentNote second) {
        // A missing note on either side never matches. Only the first note's fields are compared.
        if (first == null || second == null) {
            return false;
        }

        if (!first.getNoteTypeCode().equals(second.getNoteTypeCode())) {
            return false;
        }

        for (DocumentNoteField field : first.getFields()) {
            if (!GeneralUtilities.safeEquals(first.getFieldValue(field.getCode()), second.getFieldValue(field.getCode()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the displayable field values shared by every read row, except the excluded codes. A
     * null or different value in a later row drops the field. It stops early once nothing is
     * shared or a row has no referenced document; otherwise it sets the remaining values and
     * saves.
     */
    private void copyCommonFields(AnnotatedPluginDocument contigDocument) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) contigDocument.getDocument();

        Map<DocumentField, Object> resultFields = null;
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if (i == alignment.getContigReferenceSequenceIndex()) {
                continue;
            }
            AnnotatedPluginDocument doc = alignment.getReferencedDocument(i);
            if (doc == null) {
                return;
            }
            if (resultFields == null) {
                resultFields = new LinkedHashMap<DocumentField, Object>();
                for (DocumentField field : doc.getDisplayableFields()) {
                    if (excludedFieldCodes.contains(field.getCode())) {
                        continue;
                    }
                    resultFields.put(field, doc.getFieldValue(field));
                }
            } else {
                for (Map.Entry<DocumentField, Object> entry : new LinkedHashSet<Map.Entry<DocumentField, Object>>(resultFields.entrySet())) {
                    Object contigValue = doc.getFieldValue(entry.getKey());
                    if (contigValue == null || !contigValue.equals(entry.getValue())) {
                        resultFields.remove(entry.getKey());
                    }
                }
            }
            if (resultFields.isEmpty()) {
                return;
            }
        }

        if (resultFields == null || resultFields.isEmpty()) {
            return;
        }
        for (Map.Entry<DocumentField, Object> entry : resultFields.entrySet()) {
            contigDocument.setFieldValue(entry.getKey(), entry.getValue());
        }
        contigDocument.save();
    }

    /**
     * Per-sequence or generated fields such as name, length, quality percentages, dates and
     * counts, which are never copied onto a contig.
     */
    private static final List<String> excludedFieldCodes = Arrays.asList(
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
     * A sole contig exists only for exactly one group holding exactly one contig; otherwise null.
     */
    private static AnnotatedPluginDocument getSoleContig(Map<String, AssemblyResult> results) {
        if (results.size() == 1) {
            Collection<AssemblyResult> assemblyResults = results.values();
            AssemblyResult singleAssemblyResult = assemblyResults.iterator().next();
            List<AnnotatedPluginDocument> contigs = singleAssemblyResult.contigs;
            return contigs.size() == 1 ? contigs.get(0) : null;
        }
        return null;
    }

    /**
     * Adds the report as a document when saving is on. Otherwise, in the client, it shows a
     * non-modal report dialog, unless the run gave one contig and the report counts as a simple
     * result.
     */
    private static void showOrAddReport(AssemblyOptions assemblyOptions, OperationCallback callback, Map<String, AssemblyResult> results, AssemblyReportDocument reportDoc) throws DocumentOperationException {
        if (assemblyOptions.isSaveReport()) {
            callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(reportDoc), false, ProgressListener.EMPTY);
        } else {
            if (getSoleContig(results) == null || !reportDoc.isSimpleResult()) {
                if (Geneious.isClient() && !a.c()) {
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{"Close"}, "Assembly Report", null);
                    options.setModal(false);
                    Dialogs.showDialog(options, AssemblyReportDocumentViewerFactory.createViewer(reportDoc, true));
                }
            }
        }
    }

    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        // The options get the selected documents, whether any chromatograms were found, and the
        // location settings.
        AnnotatedPluginDocument[] document = operationInput.getInputDocumentsArray();
        return new AssemblyOptions(
                document,
                AssemblyOperation.hasChromatogramDocuments(document),
                operationInput.getLocationOptions(), operationInput.getResultsLocation());
    }

    /**
     * Returns true at the first chromatogram found. Lists are sampled up to their first 1000
     * sequences and alignments are scanned fully, but only when they hold fewer than 10000
     * sequences; larger ones are treated as having none.
     */
    private static boolean hasChromatogramDocuments(AnnotatedPluginDocument... doc) throws DocumentOperationException {
        for (AnnotatedPluginDocument document : doc) {
            if (NucleotideGraph.class.isAssignableFrom(document.getDocumentClass())) {
                if (hasAnyChromatogram((NucleotideGraph) document.getDocument())) {
                    return true;
                }
            } else if (DocumentType.isSequenceList(document)) {
                long count = AssemblerInput.getNumberOfNucleotideSequences(document);
                if (count < 10000) {
                    List<? extends SequenceDocument> seqs = ((SequenceListDocument) document.getDocument()).getNucleotideSequences();

                    for (int i = 0; i < Math.min(1000, seqs.size()); i++) {
                        SequenceDocument seq = seqs.get(i);
                        if (isChromatogramSequence(seq)) {
                            return true;
                        }
                    }
                }
            } else if (DocumentType.isAlignment(document)) {
                long count = AssemblerInput.getNumberOfNucleotideSequences(document);
                if (count < 10000) {
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocument();
                    for (SequenceDocument seq : alignment.getSequences()) {
                        if (isChromatogramSequence(seq)) {
                            return true;
                        }

                    }
                }

            }
        }
        return false;
    }

    /**
     * Only NucleotideGraph sequences with chromatogram data count.
     */
    private static boolean isChromatogramSequence(SequenceDocument seq) {
        if (seq instanceof NucleotideGraph) {
            NucleotideGraph graph = (NucleotideGraph) seq;
            if (hasAnyChromatogram(graph)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the four chromatogram channels, indices 0 to 3, and returns true if any of them has
     * values.
     */
    private static boolean hasAnyChromatogram(NucleotideGraph graph) {
        return graph.hasChromatogramValues(0) || graph.hasChromatogramValues(1) ||
                graph.hasChromatogramValues(2) || graph.hasChromatogramValues(3);
    }

    /**
     * Options are built from unloaded documents, and the scan above loads only what it inspects.
     */
    public boolean loadDocumentsBeforeShowingOptions() {
        return false;
    }

    /**
     * Skipped during tests and under the condition checked below. At 10000 or more read sequences,
     * the document selection is cleared through a blocking invokeNowOrWait, except in headless
     * mode.
     */
    public void prepareForAssembly(AssemblerInput ai) {
        if (TestGeneious.isRunningTest()) {
            return;
        } else if (a.c()) {
            return;
        }
        long consumedMemory = ai.getNumberOfReadSequences();
        if (consumedMemory >= 10000) {
            // Clear the document selection before assembling large inputs
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    if (!Geneious.isHeadless()) {
                        DocumentUtilities.unselectDocuments();
                    }
                }
            });
        }
    }

    /**
     * Offered locally if any installed assembler can run locally; with no assemblers this returns
     * false.
     */
    @Override
    public boolean canRunOnLocalGeneious() {
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if (assembler.canRunOnLocalGeneious()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        // Offered on the server if any installed assembler can run there; with no assemblers this
        // returns false.
        for (Assembler assembler : PluginUtilities.getAssemblers()) {
            if (assembler.canRunOnGeneiousServer()) {
                return true;
            }
        }
        return false;
    }
}
