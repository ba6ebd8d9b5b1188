/*
 * Runs an external command-line program as a document operation configured by a WrapperPluginData:
 * the selected documents are exported into a fresh temporary directory, the program runs there
 * with an extended PATH and extra environment variables, and the files it leaves are imported
 * back. performOperation takes one of two routes. For the Alignment category it hands the
 * sequences to an InternalAlignmentOperation, which calls back into the inner
 * WrapperAlignmentOperation; that class runs the program through runExecution and reads the result
 * with collectOutputs. Every other category calls runExecution and collectOutputs directly, then
 * pairs imported trees with a single input alignment as phylogeny documents. Output names may
 * contain [inputNames], which is filled in from the inputs, and failures are rewrapped together
 * with the program's captured output.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.plugin.InternalAlignmentOperation;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ae;
import com.nordedex.utilities.an;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public class WrapperOperation extends DocumentOperation {
    /**
     * Read-only configuration that every method consults: name, category, options, runner,
     * exporter, outputs and environment settings.
     */
    final WrapperPluginData pluginData;
    /**
     * One string serves as the note type code, the note type name and the field code, so lookup
     * and field access in getOutputNoteType and setOutputNote must all use it.
     */
    private static final String OUTPUT_NOTE = "Output";

    public WrapperOperation(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
    }

    public GeneiousActionOptions getActionOptions() {
        Icons icon = getIcons();
        GeneiousActionOptions geneiousActionOptions = new GeneiousActionOptions(pluginData.getName(), an.a(pluginData.getDescription()), icon, pluginData.getCategory());
        // Only general operations are also placed in the Tools menu; aligners and tree builders
        // appear only under their category.
        if (pluginData.getPluginType() == WrapperPluginData.PluginType.GeneralOperation) {
            geneiousActionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        }
        geneiousActionOptions.setProOnly(true);
        return geneiousActionOptions;
    }

    private Icons getIcons() {
        // Categories other than Alignment and TreeBuilding get a null icon set.
        if (pluginData.getCategory() == GeneiousActionOptions.Category.Alignment) {
            return StandardIcons.alignment.getIcons();
        }
        if (pluginData.getCategory() == GeneiousActionOptions.Category.TreeBuilding) {
            return StandardIcons.tree.getIcons();
        }
        return null;
    }

    public String getHelp() {
        return pluginData.getDescription();
    }

    public String getUniqueId() {
        // Spaces in both name and version become underscores, e.g. name "My Tool" with version "1
        // 2" gives "My_Tool_1_2".
        return (pluginData.getName() + '_' + pluginData.getVersion()).replace(' ', '_');
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        List<DocumentSelectionSignature> signatures = pluginData.getSelectionSignatures();
        // For aligners each configured signature is rebuilt from its minimum and maximum sequence
        // counts; any signature that is not a nucleotide signature is treated as a protein one.
        if (pluginData.getPluginType() == WrapperPluginData.PluginType.Aligner) {
            List<DocumentSelectionSignature> alignmentSignatures = new ArrayList<DocumentSelectionSignature>();
            for (DocumentSelectionSignature signature : signatures) {
                if (signature.isNucleotideSequenceSignature()) {
                    alignmentSignatures.add(DocumentSelectionSignature.forNucleotideSequences(signature.getNucleotideSequenceMinimum(), signature.getNucleotideSequenceMaximum(), true));
                }
                else {
                    alignmentSignatures.add(DocumentSelectionSignature.forProteinSequences(signature.getProteinSequenceMinimum(), signature.getProteinSequenceMaximum(), true));
                }
            }
            signatures = alignmentSignatures;
        }

        return signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
    }

    private SequenceDocument.Alphabet getAlphabet(AnnotatedPluginDocument... documents) {
        // Only the first sequence type of the first document decides the alphabet, so the array
        // must hold at least one document; getOptions guards this, while performOperation relies
        // on a non-empty selection.
        return SequenceUtilities.getAlphabet(SequenceUtilities.getSequenceType(documents[0]).get(0));
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // With no documents, such as the call from getGeneralOptions, the alphabet is null and the
        // alphabet-based hiding below is skipped.
        SequenceDocument.Alphabet alphabet = documents.length > 0 ? getAlphabet(documents) : null;
        Options options = pluginData.createOptions();
        // Each entry maps an execution option name to the alphabets it applies to; the option is
        // hidden when the current alphabet is not in its list. This assumes createOptions returned
        // a WrapperPluginOptions.
        for (Map.Entry<String, List<SequenceDocument.Alphabet>> option : pluginData.getAlphabetVisibility().entrySet()) {
            if (alphabet != null && !option.getValue().contains(alphabet)) {
                ((WrapperPluginData.WrapperPluginOptions)options).getExecutionOptions().getOption(option.getKey()).setVisible(false);
            }
        }
        for (Map.Entry<String, List<ae.OS>> option : pluginData.getPlatformVisibility().entrySet()) {
            // An option is hidden when its platform list lacks the value returned by ae.a().
            if(!option.getValue().contains(ae.a())) {
                ((WrapperPluginData.WrapperPluginOptions)options).getExecutionOptions().getOption(option.getKey()).setVisible(false);
            }
        }
        setLabelsSelectable(options);

        return options;
    }

    /**
     * Recurses through child options, so label options at any nesting depth become selectable.
     */
    private static void setLabelsSelectable(Options options) {
        if(options != null) {
            for (Options.Option option : options.getOptions()) {
                if(option instanceof Options.LabelOption) {
                    ((Options.LabelOption)option).setSelectable(true);
                }
            }
            for (Options childOptions : options.getChildOptions().values()) {
                setLabelsSelectable(childOptions);
            }
        }
    }

    /**
     * Called without documents, so no option is hidden on alphabet grounds; only the platform rule
     * applies.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return getOptions();
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws DocumentOperationException {
        File tempDir = createTempDir();
        // Weights 0.9 and 0.1: the first subtask (exporting and running) covers 90% of the bar and
        // the second (collecting outputs) 10%.
        CompositeProgressListener cpl = new CompositeProgressListener(progress, .9, .1);

        cpl.beginSubtask();
        // The alphabet is taken before documents[0] may be replaced below, so it reflects the
        // original selection.
        final SequenceDocument.Alphabet alphabet = getAlphabet(documents);
        if(pluginData.getCategory() == GeneiousActionOptions.Category.TreeBuilding) {
            for (AnnotatedPluginDocument adoc : documents) {                 // save the input document if it was modified
                List<SequenceAlignmentDocument> changed = com.nordedex.geneious.common.b.a(Collections.singletonList(adoc), false, null);
                if(!changed.isEmpty()) {
                    adoc.saveDocument();
                }
            }
        }

        // Only a single input document is degapped. documents[0] is overwritten in the caller's
        // array with a new sequence list that keeps the original name, so later [inputNames]
        // substitution still shows that name.
        if (pluginData.getCategory() == GeneiousActionOptions.Category.Alignment && documents.length == 1) { // remove gaps from input
            List<? extends SequenceDocument> sequences = SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY);
            List<SequenceDocument> sequencesNoGaps = new ArrayList<SequenceDocument>();
            for (SequenceDocument sequence : sequences) {
                sequencesNoGaps.add(SequenceExtractionUtilities.removeGaps(sequence));
            }
            String name = documents[0].getName();
            documents[0] = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(sequencesNoGaps, ProgressListener.EMPTY));
            documents[0].setName(name);
        }


        String outputDirectory = pluginData.getRunner().getOutputDirectory();
        // When the runner names an output directory it is resolved inside tempDir; the prefix
        // "name: " is passed along with the progress listener.
        c output = new c(outputDirectory == null ? null : new File(tempDir, outputDirectory), cpl, pluginData.getName() + ": ");
        WrapperPluginData.WrapperPluginOptions options1 = (WrapperPluginData.WrapperPluginOptions) options;
        String executableName = options1.getExecutable().getName();
        try {
            List<AnnotatedPluginDocument> toReturn;
            if (pluginData.getCategory() == GeneiousActionOptions.Category.Alignment) {
                // The alignment path runs the program inside WrapperAlignmentOperation.align,
                // which shares tempDir, the output collector and the options with this call.
                InternalAlignmentOperation alignmentOperation = new InternalAlignmentOperation(new WrapperAlignmentOperation(pluginData.getName(), documents, tempDir, output, options1),
                        alphabet, false, 0);
                toReturn = alignmentOperation.performOperation(documents, cpl, null);
                List<WrapperPluginData.a> outputs = pluginData.getOutputs();
                // The single-output rule is checked only after the aligner has run, so a
                // misconfigured aligner fails after doing the work.
                if (outputs.size() != 1) {
                    throw new DocumentOperationException("Aligners must have only one output document");
                }
                // The first returned document is named from the output's template, e.g.
                // "[inputNames] aligned" with input "Reads" becomes "Reads aligned".
                toReturn.get(0).setName(replaceInputNames(documents, outputs.get(0).b));
            } else {
                runExecution(documents, tempDir, cpl, alphabet, output, options1);
                cpl.beginSubtask();
                toReturn = collectOutputs(documents, tempDir);
                // Rewrites toReturn in place, replacing trees with phylogeny documents where the
                // input was one matching alignment.
                replaceWithPhylogenies(documents, toReturn);
                // The note goes only on the first returned document, and only when the plugin asks
                // for notes to be saved.
                if(!toReturn.isEmpty() && pluginData.shouldSaveNotes()) {
                    setOutputNote(toReturn.get(0), output.a_3());
                }
            }

            // Cancellation is checked once more after either path so a cancelled run never returns
            // partial results.
            if (cpl.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            cpl.setProgress(1.0);
            return toReturn;
        } catch (DocumentOperationException e) {
            // Every DocumentOperationException inside the try, including cancellations, passes
            // through wrapFailure; a failure in createTempDir above is thrown unwrapped.
            throw wrapFailure(e, cpl, output, executableName);
        }
    }

    /**
     * Synchronized so that two first-time callers cannot both create and register the note type;
     * later calls find the registered type by its code.
     */
    private static synchronized DocumentNoteType getOutputNoteType() {
        DocumentNoteType outputNoteType = DocumentNoteUtilities.getNoteType(OUTPUT_NOTE);
        if(outputNoteType == null) {
            List<DocumentNoteField> fields = new ArrayList<DocumentNoteField>();
            // The note type has exactly one text field, keyed by the same constant as the type.
            fields.add(DocumentNoteField.createTextNoteField(OUTPUT_NOTE, null, OUTPUT_NOTE, Collections.<String>emptyList(), true));
            outputNoteType = DocumentNoteUtilities.createNewNoteType(OUTPUT_NOTE, OUTPUT_NOTE, "The output from a command line program", fields, true);
            DocumentNoteUtilities.setNoteType(outputNoteType);
        }
        return outputNoteType;
    }

    private void setOutputNote(AnnotatedPluginDocument document, String output) {
        // Empty output adds no note at all.
        if(output.isEmpty()) {
            return;
        }
        final int maxLength = 50000;
        // Output longer than 50000 characters is trimmed so the stored note stays bounded.
        output = StringUtilities.trimToLength(output, maxLength, true);
        DocumentNoteType outputNoteType = getOutputNoteType();
        AnnotatedPluginDocument.DocumentNotes existingNote = document.getDocumentNotes(true);
        DocumentNote note = outputNoteType.createDocumentNote();
        note.setFieldValue(OUTPUT_NOTE, output);
        existingNote.setNote(note);
        // The note change only persists once saveNotes is called.
        existingNote.saveNotes();
    }

    private void runExecution(AnnotatedPluginDocument[] documents, File tempDir, ProgressListener progress, SequenceDocument.Alphabet alphabet, c output, WrapperPluginData.WrapperPluginOptions options1) throws DocumentOperationException {
        // Weights 1 and 9 split this listener between writing the inputs and running the program.
        CompositeProgressListener cpl = new CompositeProgressListener(progress, 1, 9);

        // These are bare file names relative to tempDir, which becomes the program's working
        // directory.
        List<String> inputNames = writeInputs(tempDir, cpl, documents, alphabet);
        if (cpl.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        a runner = pluginData.getRunner();

        List<String> arguments = new ArrayList<String>();
        try {
            // The argument string is split on whitespace runs before "[pluginPath]" is
            // substituted, so a plugin path containing spaces still stays within one argument;
            // e.g. "-db [pluginPath]/data" becomes "-db" and "<canonical path>/data". A blank
            // string yields no arguments.
            String argsString = options1.getArguments(alphabet).trim();
            if(!argsString.isEmpty()) {
                for (String arg : ae.a(Pattern.compile("\\s+"), argsString)) {
                    arguments.add(arg.replace("[pluginPath]", pluginData.getPluginPath().getCanonicalPath()));
                }
            }
        } catch (IOException e) {
            // getCanonicalPath can fail with an IOException, which is converted here.
            throw new DocumentOperationException(e);
        }

        Execution execution = new Execution(
                runner.a(options1.getExecutable().getAbsolutePath(), inputNames, options1.getExecutionOptions(), arguments, pluginData.d(), tempDir),
                cpl,
                output,
                "",
                false
        );
        cpl.beginSubtask("Running " + pluginData.getName() + "...");
        // The external program reports no progress, so the bar is set to indeterminate while it
        // runs.
        cpl.setIndeterminateProgress();
        executeWithPath(pluginData, tempDir, execution, pluginData.getPluginPath(), pluginData.getEnvironmentPaths());
        output.a();

        if (cpl.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
    }

    private DocumentOperationException wrapFailure(DocumentOperationException e, ProgressListener cpl, c output, String executableName) {
        // A cancelled listener overrides whatever error occurred, so the user sees a cancellation
        // instead of a failure message.
        if (cpl.isCanceled()) {
            return new DocumentOperationException.Canceled();
        }
        String message = e.getMessage();
        // executeWithPath throws with an empty message on a non-zero exit code; in that case the
        // "The error was" part is omitted and only the text from output.a_4 follows "Operation
        // failed.".
        if (!message.isEmpty()) {
            message = "The error was:\n\n" + message;
        }
        return new DocumentOperationException("Operation failed. " + message + "\n\n" + output.a_4(pluginData.getName()), e);
    }

    /**
     * Acts only when the input is exactly one alignment. Imported alignments are skipped, and so
     * are documents that are neither a rooted tree nor a set of same-taxa trees, or that hold no
     * trees. Tree taxa are first renamed to match alignment taxa where possible. An import is
     * replaced, at the same index, by a phylogeny built from its trees and the alignment's
     * sequences only when the taxon sets then agree exactly; otherwise it is left as a plain tree.
     */
    private void replaceWithPhylogenies(AnnotatedPluginDocument[] matchNames, List<AnnotatedPluginDocument> imports) throws DocumentOperationException {
        // Combine imported trees with the input alignment into phylogeny documents
        if (matchNames.length != 1 || !SequenceAlignmentDocument.class.isAssignableFrom(matchNames[0].getDocumentClass())) {
            return;
        }
        AnnotatedPluginDocument alignment = matchNames[0];
        SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument) alignment.getDocument();
        for (int i = 0; i < imports.size(); i++) {
            AnnotatedPluginDocument imported = imports.get(i);
            if(SequenceAlignmentDocument.class.isAssignableFrom(imported.getDocumentClass())) {
                continue;
            }
            List<Tree> trees = null;
            if (RootedTreeDocument.class.isAssignableFrom(imported.getDocumentClass())) {
                RootedTreeDocument treeDoc = (RootedTreeDocument) imported.getDocument();
                trees = Collections.singletonList(treeDoc.getTree());
            }
            else if (SameTaxaTreesDocument.class.isAssignableFrom(imported.getDocumentClass())) {
                trees = ((SameTaxaTreesDocument)imported.getDocument()).getTrees();
            }
            if (trees == null || trees.isEmpty()) {
                continue;
            }
            Alignment jebl = alignmentDoc.asJeblAlignment(false);
            final Set<Taxon> alignmentTaxa = new HashSet<Taxon>(jebl.getTaxa());
            // Taxa are matched against the first tree only; the other trees in the same document
            // are assumed to share its taxa, and all of them are renamed with one map.
            Map<Taxon, Taxon> taxaMap = matchTaxa(alignmentTaxa, trees.get(0).getTaxa());
            // A null map means no complete unambiguous match was found, so the trees keep their
            // names and the sameTaxa check below decides.
            if(taxaMap != null) {
                for (Tree tree : trees) {
                    renameTaxa(tree, taxaMap);
                }
            }

            List<Taxon> alignmentTaxa1 = jebl.getTaxa();
            Set<Taxon> treeTaxa = trees.get(0).getTaxa();
            if(sameTaxa(new HashSet<Taxon>(alignmentTaxa1), treeTaxa)) {
                final List<Sequence> sequences = jebl.getSequenceList();
                DefaultPhylogenyDocument phylogeny;
                try {
                    phylogeny = new DefaultPhylogenyDocument(
                            trees,
                            sequences,
                            imported.getName(),
                            "",
                            alignment,
                            false);
                } catch (IllegalArgumentException e) {
                    // The rethrow records the taxa before and after renaming to show why
                    // construction was rejected despite the sets having compared equal.
                    throw new IllegalStateException(e.getMessage() + " when original alignmentTaxa="+alignmentTaxa1+" treeTaxa="+treeTaxa+" and now alignmentTaxa="+alignmentDoc.asJeblAlignment(false).getTaxa()+" treeTaxa="+trees.get(0).getTaxa(), e);
                }

                com.nordedex.geneious.plugins.alignment.b.a(alignmentDoc, phylogeny);
                // Replacing at index i keeps the order of the imported outputs.
                imports.set(i, DocumentUtilities.createAnnotatedPluginDocument(phylogeny));
            }
        }
    }

    /**
     * Every tree taxon must be a key in taxaMap; matchTaxa only returns a map that covers all tree
     * taxa. Taxa whose names already match are left untouched.
     */
    private static void renameTaxa(Tree tree, Map<Taxon, Taxon> taxaMap) {
        for (Taxon taxon : tree.getTaxa()) {
            Taxon newTaxon = taxaMap.get(taxon);
            if(!newTaxon.getName().equals(taxon.getName())) {
                tree.renameTaxa(taxon, newTaxon);
            }
        }
    }

    /**
     * Builds a map from tree taxa to alignment taxa by comparing normalised names, e.g. alignment
     * "E. coli (K12)" and tree "E._coli__K12_" both normalise to "E._coli__K12_". Returns null if
     * two alignment taxa collide after normalisation (e.g. "a b" and "a-b" both become "a_b") or
     * if any tree taxon has no partner. Alignment taxa missing from the tree are allowed here.
     */
    private static Map<Taxon, Taxon> matchTaxa(Set<Taxon> alignmentTaxa, Set<Taxon> treeTaxa) {
        Map<String, Taxon> alignmentTaxaWithSafeNames = new LinkedHashMap<String, Taxon>();
        for (Taxon taxon : alignmentTaxa) {
            if(alignmentTaxaWithSafeNames.put(normaliseName(taxon.getName()), taxon) != null) {
                return null;
            }
        }

        Map<Taxon, Taxon> taxaMap = new LinkedHashMap<Taxon, Taxon>();
        for (Taxon taxon : treeTaxa) {
            final Taxon alignmentTaxon = alignmentTaxaWithSafeNames.get(normaliseName(taxon.getName()));
            if (alignmentTaxon == null) {
                return null;
            }
            taxaMap.put(taxon, alignmentTaxon);
        }
        return taxaMap;
    }

    /**
     * Each of space, hyphen, parentheses, colon, comma, semicolon, square brackets, newline and
     * tab becomes an underscore; other characters are kept.
     */
    private static String normaliseName(String name) {
        char[] charsToReplace = " -():,;[]\n\t".toCharArray();
        for (char c : charsToReplace) {
            name = name.replace(c, '_');
        }
        return name;
    }

    /**
     * Set equality, so taxon order does not matter; matching depends on Taxon.equals.
     */
    private static boolean sameTaxa(Set<Taxon> alignmentTaxa, Set<Taxon> treeTaxa) {
        return alignmentTaxa.equals(treeTaxa);
    }

    /**
     * Adapter through which the alignment framework invokes the external program; only getName,
     * align and getSupportedCharacters return values, and the other overrides throw.
     */
    private class WrapperAlignmentOperation extends AlignmentOperation {
        private final String name;
        /**
         * The original input documents, used only to name the result through collectOutputs.
         */
        private final AnnotatedPluginDocument[] documents;
        private final File workingDir;
        /**
         * The output collector shared with the enclosing performOperation, so output from every
         * align call accumulates in one object.
         */
        private c progress;
        private final WrapperPluginData.WrapperPluginOptions options;

        WrapperAlignmentOperation(String name, AnnotatedPluginDocument[] documents, File workingDir, c progress, WrapperPluginData.WrapperPluginOptions options) {
            this.name = name;
            this.documents = documents;
            this.workingDir = workingDir;
            this.progress = progress;
            this.options = options;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public double getTabPosition() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, Options options, ProgressListener pl) throws DocumentOperationException {
            List<SequenceDocument> documentSequences = new ArrayList<SequenceDocument>();
            for(int i = 0, sequencesSize = sequences.size(); i < sequencesSize; i++) {
                CharSequence sequence = sequences.get(i);
                // Sequences are renamed seq0, seq1, ... in list order, so the names carry no user
                // text.
                String name = "seq" + i;
                // Any alphabet other than NUCLEOTIDE builds amino-acid sequences.
                documentSequences.add(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? new DefaultNucleotideSequence(name, sequence) : new DefaultAminoAcidSequence(name, sequence));
            }
            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(documentSequences, ProgressListener.EMPTY));
            // Each call writes its inputs into the same workingDir, so files from an earlier call
            // are overwritten.
            runExecution(new AnnotatedPluginDocument[]{document}, workingDir, pl, alphabet, progress, this.options);
            // collectOutputs is given the original documents rather than the temporary list, so
            // [inputNames] resolves to the user's names.
            return toCharSequences(collectOutputs(documents, workingDir));
        }

        private List<CharSequence> toCharSequences(List<AnnotatedPluginDocument> results) throws DocumentOperationException {
            // Any result count other than one is rejected; collectOutputs has already thrown if
            // nothing was imported.
            if(results.size() != 1) {
                throw new DocumentOperationException("More than one result document!");
            } else {
                AnnotatedPluginDocument annotatedPluginDocument = results.get(0);
                if(!DocumentType.isAlignment(annotatedPluginDocument)) {
                    throw new DocumentOperationException("Result document is not an alignment!");
                }
                // Lists.transform gives a lazy view, so getCharSequence runs each time an element
                // is read, not once here.
                return Lists.transform(((SequenceAlignmentDocument) annotatedPluginDocument.getDocument()).getSequences(), new Function<SequenceDocument, CharSequence>() {
                    public CharSequence apply(SequenceDocument alignedSequence) {
                        return alignedSequence.getCharSequence();
                    }
                });
            }
        }

        @Override
        public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
            if (SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
                // IUPAC nucleotide codes including ambiguity letters, plus the gap character.
                return "ACGTMRWSYKVHDBN-";
            } else {
                // Amino-acid letters including ambiguity codes B, X and Z, plus the gap; used for
                // every non-nucleotide alphabet.
                return "ABCDEFGHIKLMNPQRSTVWXYZ-";
            }
        }

        @Override
        public boolean isProOnly() {
            throw new UnsupportedOperationException();
        }
    }

    private static void executeWithPath(
            WrapperPluginData pluginData,
            File tempDir,
            Execution execution,
            File pluginPath,
            List<String> environmentPaths) throws DocumentOperationException
    {
        execution.setWorkingDirectory(tempDir.getAbsolutePath());
        try {
            Map<String, String> environment = new HashMap<String, String>();
            // The variable is named "Path" on Windows and "PATH" elsewhere, with the matching
            // separators ";" and ":".
            String pathVariable = SystemUtilities.isWindows() ? "Path" : "PATH";
            // PATH may be unset, in which case start from an empty path
            String initialPath = System.getenv(pathVariable);
            // The new PATH begins with the inherited value, then the plugin folder, then existing
            // environmentPaths subfolders, then matching "path" entries; e.g. "/usr/bin", plugin
            // "/p" and an existing "bin" give "/usr/bin:/p:/p/bin".
            StringBuilder newPath = new StringBuilder(initialPath == null ? "" : initialPath);
            String pathSeparator = SystemUtilities.isWindows() ? ";" : ":";
            File pluginPathCanonical = pluginPath.getCanonicalFile();
            // The separator is added only when an inherited path exists, so an unset PATH does not
            // start with a separator.
            if(newPath.length() > 0) {
                newPath.append(pathSeparator);
            }
            newPath.append(pluginPathCanonical);
            for (String environmentPath : environmentPaths) {
                File relativeToPluginsFolder = new File(pluginPathCanonical, environmentPath);
                // Entries that do not resolve to an existing directory under the plugin folder are
                // skipped without error.
                if(relativeToPluginsFolder.isDirectory()) {
                    newPath.append(pathSeparator).append(relativeToPluginsFolder);
                }
            }
            for (WrapperPluginData.b environment1 : pluginData.e()) {
                // Entries whose platform list lacks the value from ae.a() are skipped.
                if(!environment1.a_3.contains(ae.a())) {
                    continue;
                }
                String placeholdersExpanded = environment1.b.replace("[pluginPath]", pluginPathCanonical.getPath());
                // An entry named "path" in any case is appended to the search path rather than
                // stored, so it cannot replace the built PATH.
                if (environment1.a.equalsIgnoreCase("path")) {
                    newPath.append(pathSeparator).append(placeholdersExpanded);
                }
                else {
                    environment.put(environment1.a, placeholdersExpanded);
                }
            }
            // PATH is put last so the combined value is the one passed to the program.
            environment.put(pathVariable, newPath.toString());
            if (execution.execute(environment) != 0) {
                // Any non-zero exit code counts as failure; the empty message lets wrapFailure
                // show only the program output.
                throw new DocumentOperationException("");
            }
        } catch (InterruptedException e) {
            throw new DocumentOperationException(e);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Imports each configured output file and names it from its template. With a single output
     * record the file must exist; with several, missing files are skipped, but at least one must
     * import or the error lists every expected file name.
     */
    private List<AnnotatedPluginDocument> collectOutputs(AnnotatedPluginDocument[] matchNames, File tempDir) throws DocumentOperationException {
        List<AnnotatedPluginDocument> imports = new ArrayList<AnnotatedPluginDocument>();
        List<WrapperPluginData.a> outputs = pluginData.getOutputs();
        Set<String> alreadyImported = new LinkedHashSet<String>();
        for (WrapperPluginData.a outputRecord : outputs) {
            // A template already used by a successful import is skipped; a record whose file was
            // missing does not block a later record with the same template.
            if (alreadyImported.contains(outputRecord.b)) { //haven't bothered to support duplicate names
                continue;
            }
            boolean isImportedRequired = outputs.size() == 1;
            List<AnnotatedPluginDocument> oneImport = importOutput(tempDir, outputRecord, isImportedRequired);
            if(oneImport.isEmpty()) {
                continue;
            }
            alreadyImported.add(outputRecord.b);
            assert oneImport.size() == 1 : "This assumption made sense when we were just implementing a tree builder.";

            // Only a single imported document is renamed; an output that imports several documents
            // keeps the importer's names.
            if(oneImport.size() == 1) {
                AnnotatedPluginDocument phylogeny = oneImport.get(0);
                phylogeny.setName(replaceInputNames(matchNames, outputRecord.b));
            }

            imports.addAll(oneImport);
        }
        if (imports.isEmpty()) {
            throw new DocumentOperationException("None of the output files exist. Maybe the operation failed. Expected to find one of " + StringUtilities.join(", ", Lists.transform(outputs, new Function<WrapperPluginData.a, Object>() {
                public Object apply(WrapperPluginData.a myself) {
                    return myself.a;
                }
            })) + " in " + tempDir);
        }
        return imports;
    }

    private String replaceInputNames(AnnotatedPluginDocument[] inputs, String s) {
        return s.replace("[inputNames]", describeInputs(inputs));
    }

    /**
     * Examples: one input gives its name; "A" and "B" give "A and B"; five sequence documents give
     * "5 sequences", and any non-sequence among them gives "5 documents". An empty array gives "0
     * sequences".
     */
    private String describeInputs(AnnotatedPluginDocument[] inputs) {
        if(inputs.length == 1) {
            return inputs[0].getName();
        }
        if(inputs.length == 2) {
            return inputs[0].getName() + " and " + inputs[1].getName();
        }
        else {
            boolean allSequences = true;
            for (AnnotatedPluginDocument input : inputs) {
                if(!SequenceDocument.class.isAssignableFrom(input.getDocumentClass())) {
                    allSequences = false;
                }
            }
            return inputs.length + (allSequences ? " sequences" : " documents");
        }
    }

    /**
     * The file is looked up by the record's file name inside tempDir; a missing file throws only
     * when isImportedRequired, otherwise an empty list is returned.
     */
    private static List<AnnotatedPluginDocument> importOutput(File tempDir, WrapperPluginData.a outputRecord, boolean isImportedRequired) throws DocumentOperationException {
        File outputFile = new File(tempDir, outputRecord.a);
        if(!outputFile.exists()) {
            if(isImportedRequired) {
                throw new DocumentOperationException("Output file " + outputFile.getAbsolutePath() + " did not exist.  Maybe the operation failed.");
            }
            return Collections.emptyList();
        }
        try {
            // "autoDetect" lets the importer framework choose the format; any other value names
            // the importer to use.
            if ("autoDetect".equals(outputRecord.c)) {
                return PluginUtilities.importDocuments(outputFile, ProgressListener.EMPTY);
            }
            else {
                Element messingWithElements = null;
                // The optional record text is parsed as XML for importer options; if parsing
                // fails, the importer is called with null options.
                if(outputRecord.d != null && !outputRecord.d.isEmpty()) {
                    try {
                        messingWithElements = StringUtilities.parseElement(outputRecord.d);
                    } catch (JDOMException e) {
                        //ignore it, its probably not XML
                    }
                }
                // Invalid bases in the imported sequences are replaced rather than causing the
                // import to fail.
                return ImportUtilitiesImplementation.importDocuments(outputFile, PluginUtilities.getDocumentFileImporter(outputRecord.c), messingWithElements, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases, ProgressListener.EMPTY);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } catch (DocumentImportException e) {
            throw new DocumentOperationException("Could not import " + outputFile + ":" + e.getMessage(), e);
        }
    }

    private File createTempDir() throws DocumentOperationException {
        try {
            return FileUtilities.createTempDir(true);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Base file name for exported inputs; split inputs become input1, input2, ..., each followed
     * by the exporter's default extension.
     */
    static final String INPUT_NAME = "input";

    private List<String> writeInputs(File tempDir, ProgressListener progress, AnnotatedPluginDocument[] docs, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        List<String> result = new ArrayList<String>();
        DocumentFileExporter exporter = pluginData.getExporter();
        // With split inputs every sequence in the whole selection gets its own file, numbered from
        // 1 in list order; otherwise all documents go into one file.
        if(pluginData.splitInputs()) {
            List<? extends SequenceDocument> sequences = SequenceUtilities.getSequences(docs, alphabet, ProgressListener.EMPTY);
            int i = 1;
            for (SequenceDocument sequence : sequences) {
                String name = INPUT_NAME + i++;
                result.add(writeInput(tempDir, name, progress, new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(sequence)}, exporter));
            }
        }
        else {
            result.add(writeInput(tempDir, INPUT_NAME, progress, docs, exporter));
        }
        return result;
    }

    private String writeInput(File tempDir, String name, ProgressListener progress, AnnotatedPluginDocument[] documents, DocumentFileExporter exporter) throws DocumentOperationException {
        // Existing files of the same name in tempDir are overwritten by the export.
        File file = new File(tempDir, name + exporter.getDefaultExtension());
        try {
            exporter.export(file, documents, progress, pluginData.getExportOptions());
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        // Only the bare name is returned, since the program runs with tempDir as its working
        // directory.
        return file.getName();
    }

    /**
     * Determines if this operation can run on Geneious server
     *
     * @return true if this operation can run on server, false otherwise
     */
    @Override
    public boolean canRunOnGeneiousServer() {
        // The answer depends only on whether a non-empty Linux command is configured for the
        // plugin.
        String linuxCommand = (String) pluginData.getPlatformCommands().get(Utils.Platform.Linux);
        return linuxCommand != null && !linuxCommand.isEmpty();
    }
}
