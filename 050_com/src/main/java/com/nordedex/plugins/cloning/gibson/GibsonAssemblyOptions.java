/*
 * Builds the options panel for Gibson assembly: a single optional linear vector, an ordered list
 * of insert tags, a choice between inserting fragments separately or end-on-end, overlap length
 * and Tm limits, sub-folder saving and Tm calculation settings. The constructor rejects any input
 * document the shared filter refuses, then wires listeners so that picking a vector, adding
 * inserts and reordering them keep the insert mode's availability current. Every change to the
 * insert list also writes the tag order to user preferences, and initialInserts reads it back to
 * sort the next run's inserts. verifyOptionsAreValid and areValuesGoodEnoughToContinue both walk
 * the vector and inserts through countSequences before the operation runs.
 */
package com.nordedex.plugins.cloning.gibson;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption.FolderOrDocuments;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.TagOption;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import org.virion.jam.util.SimpleListener;

import unnamed.bO;

class GibsonAssemblyOptions extends Options {
    /**
     * Per-user preference node holding the comma-joined insert order under TAG_ORDER_KEY, shared
     * by every instance of this class.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(GibsonAssemblyOptions.class);
    private static final String TAG_ORDER_KEY = "tagOrder";
    private final IntegerOption minimumTmOption;
    private final IntegerOption minimumLengthOption;
    private final DocumentSelectionOption vectorOption;
    private final BooleanOption saveInSubfolderOption;
    private final RadioOption<OptionValue> insertModeOption;
    private final StringOption subFolderOption;
    /**
     * Ordered insert tags; getInserts turns them into documents, and their order is the order used
     * for end-on-end assembly.
     */
    private final TagOption<AnnotatedPluginDocumentTag> insertsOption;
    private TmOptions tmOptions;

    private final static OptionValue SEPARATELY = new OptionValue("separately", "Insert each fragment separately");
    private final static OptionValue SEQUENTIAL = new OptionValue("sequential", "<html>Assemble fragments end-on-end <font color=gray>(Drag to set order)</font></html>");


    public GibsonAssemblyOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        this(documents, false, false);
    }

    /**
     * When setValuesOnly is true, the insert-mode listeners are not attached and the vector and
     * inserts are assigned directly; selectFirst then makes documents[0] the vector, so it needs a
     * non-empty array.
     */
    public GibsonAssemblyOptions(AnnotatedPluginDocument[] documents, boolean selectFirst, boolean setValuesOnly) throws DocumentOperationException {
        // Columns shown in both the vector chooser and the insert search dialog.
        final List<DocumentField> documentFields = Arrays.asList(DocumentField.SEQUENCE_LENGTH, DocumentField.DESCRIPTION_FIELD, DocumentField.ORGANISM_FIELD,
                DocumentField.SEQUENCE_COUNT);
        FolderOrDocuments emptySelection = FolderOrDocuments.EMPTY;

        final Set<DocumentType> documentTypes = new HashSet<DocumentType>();
        documentTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE);
        documentTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        
        
        // Accepts nucleotide sequences, nucleotide sequence lists and oligos, but refuses any
        // document whose topology field is exactly "circular"; the sequences inside a list are
        // checked later in countSequences.
        final DocumentFilter filter = new DocumentFilter() {
            public boolean accepts(AnnotatedPluginDocument document) {
                if(!DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(document) &&
                        !DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE.matches(document) &&
                        !DocumentType.OLIGO_DOC_TYPE.matches(document)) {
                    return false;
                }
                if("circular".equals(document.getFieldValue(DocumentField.TOPOLOGY_FIELD))) {
                    return false;
                }
                return true;
            }
        };

        // Fails the whole operation on the first refused document rather than dropping it.
        for(AnnotatedPluginDocument document : documents) {
            if(!filter.accepts(document)) {
                throw new DocumentOperationException("The selected document " + document.getName() + " is not a valid document for Gibson assembly. Only " +
                        "linear nucleotide sequences are valid.");
            }
        }

        vectorOption = addDocumentSelectionOption("vectorOption", "Vector:", emptySelection,
                documentTypes, filter, "linear sequences", documentFields, false, Arrays.asList(documents));
        vectorOption.setDescription("Linear vector(s) into which to insert the sequence(s). Select 'None' to create a linear product.");
        // One-element array so the anonymous listener below can remember the previous vector
        // between calls.
        final AnnotatedPluginDocument[] vectorHolder = new AnnotatedPluginDocument[]{getVector()};

        insertModeOption = addRadioOption("insertSeparatelyVsSequential", "", new OptionValue[]{SEPARATELY, SEQUENTIAL}, SEQUENTIAL,
                Alignment.VERTICAL_ALIGN);
        insertModeOption.setDisabledValue(SEQUENTIAL);

        // If the newly chosen vector is also an insert, its tag is dropped when there was no
        // previous vector, or replaced by a tag for the previous vector, so the two documents swap
        // roles instead of appearing in both places.
        vectorOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                insertModeOption.setEnabled(isSequentialAvailable());

                AnnotatedPluginDocument v = getVector();
                if(v != null) {
                    List<AnnotatedPluginDocument> inserts = getInserts();
                    //Only do something if we've actually selected the same document for insert and vector
                    if(inserts.contains(v)) {
                        for(AnnotatedPluginDocumentTag tag : insertsOption.getValue()) {
                           // Matches by reference identity, as contains and the button handler
                           // also do.
                           if(tag.a() == v) {
                               if(vectorHolder[0] == null) {
                                   insertsOption.b(tag);
                               } else {
                                   insertsOption.a(tag, new AnnotatedPluginDocumentTag(vectorHolder[0]));
                               }
                               break;
                           }
                        }
                    }
                    // Recorded for every non-null selection so the next swap has the right
                    // document; choosing 'None' leaves the old value in place.
                    vectorHolder[0] = v;
                }
            }
        });

        insertsOption = new TagOption<AnnotatedPluginDocumentTag>("insertNames", AnnotatedPluginDocumentTag.class, "Click \"Choose Insert...\" below to add inserts",
                true);
        addCustomOption(insertsOption);
        // The default list is built from the documents minus whatever vector the option holds at
        // this point.
        insertsOption.setDefaultValue(initialInserts(documents));
        insertsOption.setDescription("Preview of how the inserts are going to be ligated. Drag and drop to arrange the inserts.");
        insertsOption.setPreferredHeight(70);
        insertsOption.setShouldSaveValue(false);

        // Captured once here, so the search dialog always opens with the inserts present at
        // construction.
        final FolderOrDocuments insertSelection = new FolderOrDocuments(getInserts());
        ButtonOption insertButtonOption = addButtonOption("insertButton", "", "Choose Insert...", null, 2);
        insertButtonOption.setSpanningComponent(true);
        insertButtonOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FolderOrDocuments newInsertSelection = PluginUtilities.displayDocumentSearchDialog("gibsonInsertChooser", null, documentTypes, filter,
                        "linear sequences", Collections.<DocumentField>emptyList(), insertSelection, documentFields,
                        true, true, null);
                // A null result means the dialog was dismissed, and the inserts stay as they were.
                if (newInsertSelection == null) {
                    return;
                }
                AnnotatedPluginDocument vector = getVector();
                // Snapshot taken before the loop; each chosen document is refused if it is the
                // vector or already an insert, otherwise appended to the end of the tag list.
                List<AnnotatedPluginDocument> inserts = getInserts();
                for(AnnotatedPluginDocument newInsert : newInsertSelection.getDocuments()) {
                    if(newInsert == vector) {
                        Dialogs.showMessageDialog(
                                "The selected insert " + newInsert.getName() +
                                " is already set as vector. To set it as insert choose another vector first.");
                    } else if(inserts.contains(newInsert)) {
                        Dialogs.showMessageDialog(
                                "The selected insert " + newInsert.getName() +
                                " is already set as insert and can't be added a second time.");
                    } else {
                        insertsOption.a(new AnnotatedPluginDocumentTag(newInsert));
                    }
                }
            }
        });



        Options settingOptions = new Options(GibsonAssemblyOptions.class);

        settingOptions.addLabel("<html><i><font color=gray>To perform batch cloning, create sequence lists " +
                "for each set of alternates.</font></i></html>", true, true);

        settingOptions.addLabel("<html><i><font color=gray>Hint: Add annotations of type 'Gibson Primer Extension' to add bases via Primer Extension.</font></i></html>", true, true);

        settingOptions.addLabel(" ", true, true);

        // Default 18 bp, range 2 to 99; countSequences rejects any sequence shorter than twice
        // this value.
        minimumLengthOption = settingOptions.addIntegerOption("minimumLength", "Min Overlap Length: ", 18, 2, 99);
        minimumLengthOption.setUnits("bp");
        minimumLengthOption.setDescription("<html>Minimum length of complementary bases between two sequences after chewing back.<br>" +
                "The extension length between inserts will be half of this value, between insert and vector it will be the full" +
                " length.</html>");

        // Default 48, range 0 to 99.
        minimumTmOption = settingOptions.addIntegerOption("minimumTm", "Min Overlap Tm: ", 48, 0, 99);
        minimumTmOption.setDescription("<html>Minimum annealing temperature that the final overlap between two sequences should have.<br>" +
                "Calculated using the <i>Tm Calculation</i> formula specified in the Design Extension Primer Options.</html>");
        minimumTmOption.setUnits("\u00B0C");

        // Checked by default only when the first input document is a sequence list.
        saveInSubfolderOption = settingOptions.addBooleanOption("saveInSubfolder", "Save in sub-folder",
                (documents.length != 0) && (documents[0].getDocument() instanceof SequenceListDocument));

        subFolderOption = settingOptions.addStringOption("subFolder", "", "Gibson Assembly", "Name of the Subfolder");
        subFolderOption.setFillHorizontalSpace(false);
        // Ties the sub-folder name field to the check box.
        saveInSubfolderOption.addDependent(subFolderOption, true, true);

        addChildOptions("settingOptions", "", "", settingOptions);

        addLabel(" ");

        tmOptions = new TmOptions(getClass());
        addCollapsibleChildOptions("saltConcentrationOptions", "Tm Calculation", "", tmOptions, false, true);

        
        // In separate mode the tag list is disabled and empty strings go to its a and b methods;
        // in sequential mode it is enabled and receives "5'-" and "-3'".
        final SimpleListener insertModeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if(insertModeOption.getValue() == SEPARATELY) {
                    insertsOption.setEnabled(false);
                    insertsOption.a("");
                    insertsOption.b("");
                } else {
                    insertsOption.setEnabled(true);
                    insertsOption.a("5'-");
                    insertsOption.b("-3'");
                }
            }
        };
        
        // Each change to the inserts, including a drag reorder, persists the new order and
        // recomputes whether sequential mode can be offered.
        insertsOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                saveTagOrder(insertsOption.getValue());
                insertModeOption.setEnabled(isSequentialAvailable());
            }
        });
        
        if (!setValuesOnly) {
        	insertModeOption.addChangeListener(insertModeListener);
        	// Runs the listener once so the tag list's state matches the initial mode before the
        	// user changes anything.
        	insertModeListener.objectChanged(); // trigger state now
        	insertModeOption.setEnabled(isSequentialAvailable());
        }
        else {
            if (selectFirst)
                vectorOption.setValue(new FolderOrDocuments(documents[0]));
            else
                vectorOption.setValue(FolderOrDocuments.EMPTY);
            
            // Runs after the vector is set because initialInserts leaves the current vector out;
            // with selectFirst, documents[0] is therefore not listed as an insert.
            insertsOption.setValue(initialInserts(documents));
        }
    }

    /**
     * Returns null when the settings can run, otherwise the message to show: at least one insert
     * is needed, and a lone insert also needs a vector; countSequences then supplies any
     * circular-sequence or length error.
     */
    public String verifyOptionsAreValid() {
        List<AnnotatedPluginDocument> inserts = getInserts();
        if(inserts.isEmpty()) {
            return "Please choose at least one insert fragment with the 'Choose Insert...' button";
        } else if(inserts.size() == 1 && getVector() == null) {
            return "Please choose a vector or a second linear insert fragment";
        }
        try {
            countSequences(Collections.singletonList(getVector()));
            countSequences(inserts);
        } catch(DocumentOperationException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * Re-counts sequences and asks for confirmation only above 1000; for example a vector plus two
     * lists of 600 sequences each gives 1201 and shows the continue-or-cancel dialog. A counting
     * error is shown in a message dialog, after which this method still returns true.
     */
    public boolean areValuesGoodEnoughToContinue() {
        List<AnnotatedPluginDocument> inserts = getInserts();
        int totalSequences = 0;
        try {
            totalSequences += countSequences(Collections.singletonList(getVector()));
            totalSequences += countSequences(inserts);
        } catch(DocumentOperationException e) {
            Dialogs.showMessageDialog(e.getMessage());
            return true;
        }
        if(totalSequences > 1000) {
            return Dialogs.showContinueCancelDialog("You chose to assemble " + totalSequences + " sequences.\n" +
                    "This is likely to be very slow.\nDo you want to continue anyway?", "Many sequences provided", null, Dialogs.DialogIcon.WARNING);
        }
        return true;
    }

    /**
     * Counts the sequences across the given documents, throwing with a readable message on the
     * first circular or too-short sequence. Null entries are skipped, which lets callers pass a
     * singleton list holding a null vector.
     */
    private int countSequences(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        int totalSequences = 0;
        for(AnnotatedPluginDocument v : docs) {
            // Kept so the check at the end can tell whether this document added any sequence.
            int countBefore = totalSequences;
            if(v == null) {
                continue;
            }
            
            PluginDocument vecDoc = v.getDocument();
            if(vecDoc instanceof SequenceListDocument) {
                SequenceListSummary summary = null;
                List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)vecDoc).getNucleotideSequences();
                // A list's summary is used when available to avoid looking at each sequence;
                // otherwise every sequence is checked in turn.
                if(sequences instanceof SequenceListSummary.Provider) {
                    summary = ((SequenceListSummary.Provider)sequences).getSummary();
                }
                if(summary != null) {
                    if(summary.getNumberOfCircularSequences() > 0) {
                        throw new DocumentOperationException("The sequence list " + v.getName() + " contains circular sequences");
                    }
                    totalSequences += sequences.size();
                    // Uses the shortest gap-free length in the list; with a minimum overlap of 18
                    // bp, a list whose shortest sequence is 30 bp fails because 30 is below 36.
                    if (summary.getSequenceLengthsExcludingGaps().getMin() < (getMinimumLength() * 2)) {
                        throw new DocumentOperationException("Some sequence(s) are too short. Only sequences with at least twice the specified minimum overlap length (" + (2 * getMinimumLength()) + "bp) can be assembled");
                    }
                }
                else {
                    for(NucleotideSequenceDocument doc : sequences) {
                        if(doc.isCircular()) {
                            throw new DocumentOperationException(doc.getName() + " in " + v.getName() + " is not linear");
                        }
                        if(doc.getSequenceLength() < getMinimumLength() * 2) {
                            throw new DocumentOperationException(doc.getName() + " in " + v.getName() +
                                    " is too short. Only sequences with at least twice the specified minimum overlap length (" + (2 * getMinimumLength()) + "bp) can be assembled");
                        }
                        totalSequences++;
                    }
                }
            } else if(vecDoc instanceof NucleotideSequenceDocument) {
                if(((NucleotideSequenceDocument) vecDoc).isCircular()) {
                    throw new DocumentOperationException(vecDoc.getName() + " is not linear");
                }
                if(((NucleotideSequenceDocument) vecDoc).getSequenceLength() < getMinimumLength() * 2) {
                    throw new DocumentOperationException(vecDoc.getName() +
                            " is too short. Only sequences with at least twice the specified minimum overlap length (" + (2 * getMinimumLength()) + "bp) can be assembled");
                }
                totalSequences++;
            }
            // Reached by an empty list or by a document that is neither a sequence list nor a
            // nucleotide sequence, so such a document never silently contributes zero sequences.
            if(totalSequences == countBefore) {
                throw new DocumentOperationException(v.getName() + " doesn't have any sequence that can be assembled");
            }
        }
        return totalSequences;
    }

    /**
     * End-on-end assembly is offered only with a vector, at least two inserts, and no insert that
     * is a sequence list.
     */
    private boolean isSequentialAvailable() {
        if(getVector() == null) {
            return false;
        }
        List<AnnotatedPluginDocument> inserts = getInserts();
        if(inserts.size() <= 1) {
            return false;
        }
        for(AnnotatedPluginDocument insert : inserts) {
            if(SequenceListDocument.class.isAssignableFrom(insert.getDocumentClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one tag per input document except the current vector, compared by reference, then
     * sorts them by the saved order unless a test is running.
     */
    private List<AnnotatedPluginDocumentTag> initialInserts(AnnotatedPluginDocument[] documents) {
        List<AnnotatedPluginDocument> vec = ((FolderOrDocuments)vectorOption.getValue()).getDocuments();
        AnnotatedPluginDocument vector = null;
        if(!vec.isEmpty()) {
            // The vector option holds at most one document.
            assert vec.size() == 1;
            vector = vec.get(0);
        }
        List<AnnotatedPluginDocumentTag> inserts = new ArrayList<AnnotatedPluginDocumentTag>();
        for(AnnotatedPluginDocument document : documents) {
            if(document != vector) {
                inserts.add(new AnnotatedPluginDocumentTag(document));
            }
        }

        if(!TestGeneious.isRunningTest()) {
            restoreTagOrder(inserts);
        }

        return inserts;
    }

    /**
     * Sorts the tags by their position in the saved comma-separated order; commas are stripped
     * from each tag's b() string so it matches how saveTagOrder stored it.
     */
    protected void restoreTagOrder(List<AnnotatedPluginDocumentTag> tags) {
        final List<String> savedOrder = Arrays.asList(prefs.get(TAG_ORDER_KEY, "").split(","));
        bO.a("restoring order: " + savedOrder);

        Collections.sort(tags, new Comparator<AnnotatedPluginDocumentTag>() {
            public int compareTags(AnnotatedPluginDocumentTag o1, AnnotatedPluginDocumentTag o2) {
                String name1 = o1.b().replace(",", "");
                String name2 = o2.b().replace(",", "");

                // A tag missing from the saved order returns Integer.MIN_VALUE when it is the
                // first argument, and a missing second tag returns Integer.MAX_VALUE.
                if (!savedOrder.contains(name1)) {
                    return Integer.MIN_VALUE;
                } else if(!savedOrder.contains(name2)) {
                    return Integer.MAX_VALUE;
                }
                // Both tags are known, so the difference of their saved positions orders them.
                return savedOrder.indexOf(name1) - savedOrder.indexOf(name2);
            }

            public int compare(AnnotatedPluginDocumentTag o1, AnnotatedPluginDocumentTag o2) {
                return compareTags(o1, o2);
            }
        });
    }

    /**
     * Merges the current tag order into the stored order without losing names absent from this
     * run. For example, with "A,B,C" stored and tags [C, A, D]: C is at index 2, so prevIdx
     * becomes 2; A at index 0 is before prevIdx, so indices 0 and 2 swap, giving [C, B, A]; D is
     * unknown, so it is inserted at index 3, and "C,B,A,D" is stored.
     */
    protected void saveTagOrder(List<AnnotatedPluginDocumentTag> tags) {
        List<String> storedOrder = new ArrayList<String>(Arrays.asList(prefs.get(TAG_ORDER_KEY, "").split(",")));
        int prevIdx = -1;
        for(AnnotatedPluginDocumentTag tag : tags) {
            String name = tag.b();
            // Commas are removed because the stored order is itself joined and split on commas.
            name = name.replace(",", "");
            int index = storedOrder.indexOf(name);
            if (index != -1) {
                // A name found before the previous one swaps places with it, and prevIdx stays
                // where it was.
                if (prevIdx > index) {
                    //swap indices
                    Collections.swap(storedOrder, index, prevIdx);
                } else {
                    prevIdx=index;
                }
            } else {
                //insert after previous element
                prevIdx++;
                storedOrder.add(prevIdx, name);
            }
        }
        prefs.put(TAG_ORDER_KEY, StringUtilities.join(",", storedOrder));
    }

    public int getMinimumTm() {
        // The integer option's value is unboxed here, as in getMinimumLength.
        return (Integer)minimumTmOption.getValue();
    }

    public int getMinimumLength() {
        return (Integer)minimumLengthOption.getValue();
    }

    /**
     * Compared by reference against the shared constant.
     */
    public boolean isSeparately() {
        return insertModeOption.getValue() == SEPARATELY;
    }

    /**
     * Returns null when no vector is selected.
     */
    public AnnotatedPluginDocument getVector() {
        List<AnnotatedPluginDocument> vec = ((FolderOrDocuments)vectorOption.getValue()).getDocuments();
        if(vec.isEmpty()) {
            return null;
        }
        assert vec.size() == 1;
        return vec.get(0);
    }

    /**
     * Returns a new list on each call, so changing it does not affect the options.
     */
    public List<AnnotatedPluginDocument> getInserts() {
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocumentTag doc : insertsOption.getValue()) {
            docs.add(doc.a());
        }
        return docs;
    }

    public boolean shouldSaveInSubfolder() {
        // Always false while a test is running, whatever the check box says.
        return TestGeneious.isRunningTest() ? false : saveInSubfolderOption.getValue();
    }

    /**
     * Takes the database from the vector, or from the first insert when there is no vector, so
     * with no vector at least one insert must exist. Returns null unless that database is writable
     * and a sub-folder name is set.
     */
    public String getSubfolderPath() {
        DatabaseService db = getVector() != null ? getVector().getDatabase() : getInserts().get(0).getDatabase();
        if (db instanceof WritableDatabaseService && subFolderOption.getValue() != null) {
            return com.nordedex.utilities.T.a(subFolderOption.getValue(), (WritableDatabaseService)db, false);
        }
        return null;
    }

    public Options getTmOptions() {
        return tmOptions;
    }
    
    public void setMinimumLength(int ol) {
        minimumLengthOption.setValue(ol);
    }
    
    public void setMinimumTm(int tm) {
        minimumTmOption.setValue(tm);
    }
    
    /**
     * Replaces the selection with this single document, which fires the vector change listener.
     */
    public void setVector(AnnotatedPluginDocument vector) {
        vectorOption.setValue(new FolderOrDocuments(vector));
    }
}
