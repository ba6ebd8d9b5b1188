/*
 * Holds the shared state of a sequence viewer. It turns the input documents (standalone sequences,
 * sequence lists, or one alignment or alignment list) into three parallel collections: a flat
 * array of sequence documents, the document each one came from, and each one's position inside
 * that document. A separate display order maps view rows onto those arrays. Most helpers are built
 * with a back reference to this model. parseDocuments fills the arrays, setSequences and
 * reloadSequences rebuild every per-row helper, and applySettings and updateVisibleRange drive
 * layout and painting. Row sorts, moves and removals are passed to every per-row helper in one
 * call so their row indexes stay aligned.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.plugins.sequenceviewer.actions.SequenceSorterMenu;
import com.nordedex.plugins.sequenceviewer.actions.ZoomShortcuts;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationUtils;
import com.nordedex.plugins.sequenceviewer.annotations.FeatureHandler;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationManager;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeManager;
import com.nordedex.plugins.sequenceviewer.colors.PlainColorScheme;
import com.nordedex.plugins.sequenceviewer.colors.QualityColorScheme;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.editing.EditState;
import com.nordedex.plugins.sequenceviewer.rendering.DefaultRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.PainterHolder;
import com.nordedex.plugins.sequenceviewer.rendering.PlainRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.ProteinRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.Renderer;
import com.nordedex.plugins.sequenceviewer.rendering.RepaintController;
import com.nordedex.plugins.sequenceviewer.rendering.RowRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.SequencePainter;
import com.nordedex.plugins.sequenceviewer.translation.TranslationManager;
import com.nordedex.utilities.ArrayListInteger;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;

import unnamed.DelayedAction;
import unnamed.RefreshHelper;
import unnamed.SelectionRange;
import unnamed.SequenceViewerStatistics;
import unnamed.UndoManager;

public final class SequenceViewerModel {

    /**
     * Acts only the first time the canvas reports a positive viewport width. It restores the saved
     * zoom and sets canvasReady before calling updateVisibleRange, because that method returns at
     * once while canvasReady is false. Edit finishing and the refresh helper are deferred to a
     * later event through Utils.invokeLaterReal. Later canvas updates skip the whole block.
     */
    private SequenceCanvas.CanvasListener canvasListener = new SequenceCanvas.CanvasListener() {
        public void canvasUpdated() {
            if(canvas.getViewPortWidth()>0 && !canvasReady) {
                scrollController.restoreZoom(zoomLevel,zoomPoint);
                canvasReady = true;
                updateVisibleRange();
                repaintCanvas();
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        onEditFinished();
                        refreshHelper.refresh();
                    }
                });
            }
        }
    };

    /**
     * Shared by all models. A model is added in onOpened and removed in close.
     */
    public static final List<SequenceViewerModel> openInstances = new ArrayList<SequenceViewerModel>();
    public final ViewSettings settings = new ViewSettings();
    public final ConsensusBuilder consensusBuilder = new ConsensusBuilder(this);
    public final AlignmentSequenceData sequenceStore = new AlignmentSequenceData(this);
    public final TranslationManager translationManager = new TranslationManager(this);
    public final AnnotationUtils annotationEditor;
    public NameProvider nameProvider;
    public final SequenceSearcher rowSelection = new SequenceSearcher(this);
    public final UndoManager undoManager = new UndoManager(this);
    public final ClipboardHandler clipboardHandler = new ClipboardHandler(this);
    public final ViewCursorController cursorController;
    public final ZoomShortcuts actionHandler = new ZoomShortcuts(this, undoManager);
    final PainterHolder painterHolder = new PainterHolder(this);

    /**
     * The listener field is declared above the canvas on purpose. Field initializers run in
     * textual order, so declaring the canvas first would pass it a null listener.
     */
    public final SequenceCanvas canvas = new SequenceCanvas(canvasListener);
    public final SequenceAnnotationManager annotationSet = new SequenceAnnotationManager(this);
    public final Viewport viewport = new Viewport(this);
    public final CoordinateMapper coordinateMapper = new CoordinateMapper(this, annotationSet, viewport);
    public final RepaintController repaintManager = new RepaintController(this, coordinateMapper, viewport);
    /**
     * The same object as repaintManager. The constructor installs it as the painter on both the
     * canvas and painterHolder.
     */
    final SequencePainter painter = repaintManager;

    public final ScrollController scrollController = new ScrollController(this, undoManager, viewport);
    public final EditState editState = new EditState(this, undoManager);
    public final FeatureHandler featureHandler = new FeatureHandler(this);

    public final SequenceViewerStatistics statusUpdater = new SequenceViewerStatistics(this);
    public final RefreshHelper refreshHelper = new RefreshHelper(this);
    public final RowRenderer rowRenderer = new RowRenderer(this);
    /**
     * Created in parseDocuments once at least one sequence is parsed, so it is null before that.
     * getSequenceIndex checks for null before using it.
     */
    public SequenceFilter sequenceFilter;
    public RenderData renderData;
    public ColorSchemeManager colorScheme;
    public ColorSchemeManager altColorScheme;

    public SequenceViewerPanel panel;
    public EditController layoutHelper;
    SelectionHelper selectionHelper;
    public AnnotationIndex annotationIndex;
    public Renderer currentRenderer;

    final ScrollHelper scrollHelper = new ScrollHelper(this);

    public HighlightRange highlightRange;
    public final ColumnHelper columnHelper = new ColumnHelper(this);
    public final ZoomHelper zoomHelper = new ZoomHelper(this);

    public TranslationFrame translationFrame = new TranslationFrame(null);

    public final AlignmentOrder alignmentOrder = new AlignmentOrder(this);
    public final SequenceSorterMenu sortHelper;

    /**
     * Returned by getFirstVisibleIndex. updateVisibleRange also uses it as the row shift when a
     * circular layout wraps past its first or last column.
     */
    public int consensusCount;

    /**
     * Set only by canvasListener. Until it is true, updateVisibleRange does nothing.
     */
    public boolean canvasReady = false;

    /**
     * Number of times each alignment's sequences are appended in parseDocuments. The position
     * counter keeps running across repeats: a three-sequence alignment with a count of 2 gives six
     * rows with positions 0 to 5.
     */
    public int repeatCount = 1;

    /**
     * Maps a view row through sequenceOrder to an index in the parsed arrays, then through the
     * filter when one exists. For example, with sequenceOrder {2,0,1}, row 0 maps to 2 before
     * filtering. getReferencedDocument treats a negative result as having no document.
     */
    public int getSequenceIndex(int index) {
        int sequenceIndex = sequenceOrder[index];
        if(sequenceFilter!=null) {
            sequenceIndex = sequenceFilter.mapIndex(sequenceIndex);
        }
        return sequenceIndex;
    }

    /**
     * Reads the row's position inside its source document. This is 0 for a standalone sequence and
     * a running count for members of a list or alignment. The array is moved along with rows in
     * reorderSequences and moveSequences.
     */
    public int getAlignmentStart(int index) {
        return documentIndexes[index];
    }

    /**
     * Returns the live array, so writing to it changes the row mapping directly.
     */
    public int[] getSequenceOrder() {
        return sequenceOrder;
    }

    /**
     * Counts input documents, not sequences. A single alignment of 50 sequences returns 1.
     */
    public int getSequenceCount() {
        return originalDocuments.length;
    }

    public AnnotatedPluginDocument getDocument(int index) {
        return originalDocuments[index];
    }

    public AnnotatedPluginDocument[] getDocuments() {
        return originalDocuments;
    }

    public SequenceType getSequenceType() {
        return isAminoAcid() ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return isAminoAcid() ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    /**
     * In alignment mode every pluginDocuments entry is the one alignment document, so the row is
     * used as it stands. In other modes the row is mapped through sequenceOrder unless ignoreOrder
     * is set.
     */
    public AnnotatedPluginDocument getDocumentAt(int index, boolean ignoreOrder) {
        if(!isSequenceSet && !ignoreOrder) {
            index = sequenceOrder[index];
        }
        return pluginDocuments[index];
    }

    /**
     * In alignment mode, and for rows from a list, this returns a new annotated document wrapping
     * the sequence from getSequenceDocument. Other rows go through getEditableDocument, which may
     * return the source document itself or a detached duplicate.
     */
    public AnnotatedPluginDocument getDocumentForEditing(int index) {
        if(isSequenceSet) {
            return DocumentUtilities.createAnnotatedPluginDocument(getSequenceDocument(index));
        }
        else if(isSequenceListAt(index)) {
            return DocumentUtilities.createAnnotatedPluginDocument(getSequenceDocument(index));
        }
        else {
            return getEditableDocument(index);
        }
    }

    /**
     * Returns false in alignment mode because pluginDocuments then holds the alignment, not a
     * list.
     */
    public boolean isSequenceListAt(int index) {
        if(isSequenceSetMode()) return false;

        int documentIndex = sequenceOrder[index];
        return SequenceListDocument.class.isAssignableFrom(pluginDocuments[documentIndex].getDocumentClass());
    }

    /**
     * In alignment mode it returns the original alignment when there are no unsaved edits,
     * otherwise a new alignment built from the current rows. A row that editState does not mark as
     * detached gets back its own source document. For a detached row outside alignment mode whose
     * source is a sequence document, the source is duplicated, the duplicate is registered with
     * editState for that row and then returned. Every other case wraps the sequence built by
     * getSequenceDocument.
     */
    public AnnotatedPluginDocument getEditableDocument(int index) {
        if(isSequenceSet) {
            if(!editState.hasUnsavedEdits()) {
                return originalDocuments[0];
            } else {
                return createAlignmentDocument();
            }
        }
        if(!editState.isDetached(index)) {
            return pluginDocuments[sequenceOrder[index]];
        }
        if(index != -1 && !isAlignmentMode()) {
            AnnotatedPluginDocument document = pluginDocuments[sequenceOrder[index]];
            if(SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                AnnotatedPluginDocument duplicate = DocumentUtilities.duplicateDocument(document, false);
                // When duplicateDocument produces nothing, null goes straight back to the caller
                // and nothing is registered.
                if(duplicate==null) {
                    return null;
                }
                editState.detach(duplicate, index);
                return duplicate;
            }
        }
        SequenceDocument document = getSequenceDocument(index);
        if(document==null) return null;
        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }

    /**
     * Builds one DefaultAlignmentDocument from every row currently counted by getAlignmentCount,
     * in display order. If any row's sequence cannot be produced, the result is null. Outside
     * alignment mode it throws.
     */
    public AnnotatedPluginDocument createAlignmentDocument() {
        if(!isAlignmentMode()) {
            throw new UnsupportedOperationException("Must be an alignment document");
        }
        List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        for(int i=0; i<getAlignmentCount(); i++) {
            SequenceDocument document = getSequenceDocument(i);
            if(document==null) return null;
            documents.add(document);
        }

        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(documents.toArray(new SequenceDocument[0]), null, null, "x"));
    }

    /**
     * Row -1 stands for the consensus row: a new sequence named "Consensus" is built from
     * consensusBuilder. For other rows the stored sequence is returned unless the row is detached
     * or is a list member that cannot be wrapped. Detached list members and detached alignment
     * rows are rebuilt from the helpers' current data. A detached standalone sequence is
     * duplicated and registered, just as in getEditableDocument.
     */
    public SequenceDocument getSequenceDocument(int index) {
        if(index==-1) {
            return SequenceCreation.createSequence(isAminoAcid(), "Consensus", consensusBuilder.getConsensusSequence(), null, new Date(), null);
        }
        int documentIndex = sequenceOrder[index];
        if(isSequenceListAt(index) && !PrivateApiUtilities.isSequenceDocumentThatCanBeWrappedInsideAnAnnotatedPluginDocument(sequences[documentIndex])) {
            return createDefaultSequence(index);
        }
        else if(!editState.isDetached(index)) {
            return sequences[documentIndex];
        }
        if(isSequenceListAt(index)) {
            return createDefaultSequence(index);
        }
        if(!isAlignmentMode()) {
            AnnotatedPluginDocument document = DocumentUtilities.duplicateDocument(pluginDocuments[documentIndex], false);
            if(document==null) {
                return null;
            }
            editState.detach(document, index);
            return (SequenceDocument)document.getDocumentOrNull();
        }
        return createDefaultSequence(index);
    }

    /**
     * Assembles a fresh sequence from what the helpers hold for this row: annotations, characters,
     * name, graph and the circular flag. Edits that exist only in those helpers are therefore
     * carried into the result.
     */
    public DefaultSequenceDocument createDefaultSequence(int index) {
        List<SequenceAnnotation> annotations = annotationSet.getSequenceAnnotations2(index, false);
        CharSequence sequence = sequenceStore.getCharSequence2(index);
        String name = nameProvider.getSequenceName(index);
        DefaultSequenceDocument document = SequenceCreation.createSequence(isAminoAcid(), name, sequence, annotations, new Date(), annotationIndex.getGraph(index));
        document.setCircular(isCircular(index));
        return document;
    }

    /**
     * After translation in setSequences, this array holds the translated sequences.
     * getUnfilteredSequence returns the untranslated copy when one was kept and otherwise falls
     * back to this method.
     */
    public SequenceDocument getOriginalSequence(int index) {
        return sequences[sequenceOrder[index]];
    }

    public SequenceDocument getUnfilteredSequence(int index) {
        if(originalSequences==null) return getOriginalSequence(index);
        return originalSequences[sequenceOrder[index]];
    }

    /**
     * Replaces the stored sequence in place. No other helper is told about the change here.
     */
    public void setSequence(int index, SequenceDocument document) {
        sequences[sequenceOrder[index]] = document;
    }

    /**
     * Prefers the extended fields of the owning annotated document when getExtendedDocument
     * returns one. Otherwise it uses the sequence's own displayable fields.
     */
    public List<DocumentField> getDisplayableFields2(int index) {
        AnnotatedPluginDocument document = getExtendedDocument(index);
        if(document!=null) {
            return document.getExtendedDisplayableFields();
        }
        else {
            return sequences[sequenceOrder[index]].getDisplayableFields();
        }
    }

    /**
     * The description always comes from the sequence itself. Every other field is read from the
     * owning annotated document when getExtendedDocument returns one, and from the sequence
     * otherwise.
     */
    public Object getFieldValue(int index, String code) {
        SequenceDocument document = sequences[sequenceOrder[index]];
        if(DocumentField.DESCRIPTION_FIELD.getCode().equals(code)) {
            return document.getDescription();
        }
        AnnotatedPluginDocument annotatedDocument = getExtendedDocument(index);
        Object value;
        if(annotatedDocument!=null) {
            value = annotatedDocument.getFieldValue(code);
        }
        else {
            value = document.getFieldValue(code);
        }

        if(value==null) return null;
        return value;
    }

    /**
     * In alignment mode the row's referenced document is used. In other modes any row with a
     * nonzero position inside its source returns null, and list documents are rejected as well, so
     * only standalone sequence documents qualify.
     */
    private AnnotatedPluginDocument getExtendedDocument(int index) {
        AnnotatedPluginDocument document;
        if(isSequenceSet) {
            document = getReferencedDocument(index);
        }
        else {
            if(getAlignmentStart(index) > 0) return null;
            document = getDocumentAt(index, false);
        }
        if(document==null || SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) return null;
        return document;
    }

    public boolean resized;
    /**
     * Zoom saved with setZoom and restored by canvasListener once the canvas has width. onOpened
     * overwrites the level with the default or saved zoom from settings.
     */
    double zoomLevel = 0.0;
    CoordinateMapper.Position zoomPoint = new CoordinateMapper.Position(-1,0);

    public List<SequenceAlignmentDocument> getAlignmentList() {
        return alignments;
    }

    /**
     * For an alignment list it returns the selected entry. For a single alignment it reads the
     * original document, unwrapping a combined alignment-and-sequence document first. In any other
     * mode it throws.
     */
    public SequenceAlignmentDocument getCurrentAlignment() {
        if(alignments!=null) {
            return alignments.get(currentAlignmentIndex);
        }
        else if(isSequenceSet) {
            PluginDocument documentOrNull = originalDocuments[0].getDocumentOrNull();
            if(documentOrNull instanceof CombinedAlignmentAndSequenceDocument) {
                return ((CombinedAlignmentAndSequenceDocument)documentOrNull).getAlignmentDocument();
            }
            return (SequenceAlignmentDocument)documentOrNull;
        }
        else {
            throw new IllegalStateException("Should not call getCurrentAlignmentDocument on a sequence set");
        }
    }

    public int getCurrentAlignmentIndex() {
        if(alignments!=null) {
            return currentAlignmentIndex;
        }
        else {
            throw new IllegalStateException("Should not call getCurrentAlignmentDocument on a non alignment list document");
        }
    }

    public boolean hasAlignmentList() {
        return alignments!=null;
    }

    /**
     * When there are unsaved edits, the user is asked to save. Cancel or closing the dialog
     * returns false and leaves the selection unchanged; Yes saves first; No continues without
     * saving. The new index is written and committed to settings before reparsing, because
     * parseDocuments reads the index back from settings.alignmentIndex.
     */
    public boolean selectAlignment(int alignmentIndex) {
        if(editState.hasUnsavedEdits()) {
            int result = JOptionPane.showConfirmDialog(canvas.getRootPane().getParent(), "Before you can change the selected alignment you must " +
                    "save changes to this one. Do you want to save the changes?", "Save changes?", JOptionPane.YES_NO_CANCEL_OPTION);

            if(result==JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                return false;
            }
            if(result == JOptionPane.YES_OPTION) {
                editState.saveEdits();
            }
        }
        sequenceStore.stopBackgroundCalculations();
        currentAlignmentIndex = alignmentIndex;
        settings.alignmentIndex = alignmentIndex;
        settings.commit();
        if(panel.controls!=null) {
            panel.controls.updateAlignmentComboBox();
        }
        reparseDocuments();
        return true;
    }

    /**
     * Throws while edits are pending. After rebuilding from the original documents, it creates a
     * selection from the undo manager, applies it and restores it so the selection state matches
     * the new rows. Annotations, selection-derived data and the view are refreshed after that.
     */
    public void reparseDocuments() {
        if(editState.hasPendingEdits()) {
            throw new IllegalStateException("Shouldn't reparseOriginalDocuments when there are unsaved changes");
        }
        parseDocuments(originalDocuments);
        SelectionRange selection = undoManager.createSelection();
        selection.applyTo(this);
        undoManager.restore(selection, false, false);
        annotationSet.updateAll();
        invalidateSelection();
        refreshView();
    }

    public int getAlignmentCount() {
        return alignmentCount;
    }
    private int currentAlignmentIndex = 0;
    private List<SequenceAlignmentDocument> alignments;
    /**
     * One flag per view row. It is reordered and moved together with the rows; negative rows count
     * as flagged in isSequenceFlagged.
     */
    private boolean[] sequenceFlags;
    /**
     * The row count that resetOrder restores alignmentCount to. It is set in setSequences and
     * commitOrder.
     */
    private int sequenceCountLimit;
    /**
     * Linked documents of the alignment, indexed by the filtered sequence index that
     * getSequenceIndex returns.
     */
    private List<AnnotatedPluginDocument> referencedDocuments;
    private SequenceAlignmentDocument currentAlignment;

    private AnnotatedPluginDocument[] originalDocuments;
    private SequenceDocument[] originalSequences;
    private SequenceDocument[] sequences;
    /**
     * Revision snapshot, parallel to allDocuments, taken in updateDocumentList.
     */
    private int[] revisionNumbers;

    public final SequenceViewer viewer;
    private SequenceViewerType viewerType;
    private boolean isSequenceSet;
    private boolean closed;

    /**
     * Position of each row inside its source document, parallel to view rows.
     */
    private int[] documentIndexes;
    /**
     * The source document of each parsed sequence, parallel to sequences. In alignment mode it
     * holds the alignment once per alignment sequence.
     */
    private AnnotatedPluginDocument[] pluginDocuments;
    private boolean singleDocument;
    private boolean contigMode;
    private List<URN> documentUrns;
    /**
     * Rows currently shown. removeSequences lowers it below sequences.length, and the arrays are
     * only cut to match in commitOrder.
     */
    private int alignmentCount;
    private AnnotatedPluginDocument[] allDocuments;
    public SequenceViewerControls controls;
    /**
     * Maps a view row to an index in sequences and pluginDocuments. It starts as the identity
     * order.
     */
    private int[] sequenceOrder;

    /**
     * The canvas and painter are wired, and the helpers that need the model are created, before
     * parseDocuments runs. annotationEditor and sortHelper are only assigned after parsing, so
     * during the first parse annotationEditor is still null, which is why reloadSequences checks
     * it.
     */
    public SequenceViewerModel(SequenceViewerPanel panel, SequenceViewer viewer, AnnotatedPluginDocument[] documents, SequenceViewerType viewerType) {
        this.viewer = viewer;
        this.viewerType = viewerType;
        panel.canvas = canvas;
        canvas.setPainter(painter);
        painterHolder.setPainter(painter);
        this.panel = panel;
        layoutHelper = new EditController(this);
        selectionHelper = new SelectionHelper(this,editState, undoManager);
        cursorController = new ViewCursorController(this);
        Logs.start();
        parseDocuments(documents);
        annotationEditor = new AnnotationUtils(this);
        sortHelper = new SequenceSorterMenu(this);
    }

    /**
     * Compares every tracked document's current revision with the snapshot from updateDocumentList
     * and returns false at the first difference.
     */
    public boolean revisionsUnchanged() {
        for(int i=0; i<allDocuments.length; i++) {
            if(allDocuments[i].getRevisionNumber() != revisionNumbers[i]) {
                return false;
            }
        }
        return true;
    }

    public int getRevisionCount() {
        return allDocuments.length;
    }

    /**
     * The LinkedHashSet drops duplicates while keeping the original documents first, followed by
     * referenced documents in list order; null references are skipped. For example, an alignment
     * referencing two other documents gives three tracked entries. The revision of each entry is
     * snapshotted for revisionsUnchanged.
     */
    public void updateDocumentList() {
        Set<AnnotatedPluginDocument> allDocumentsList = new LinkedHashSet<AnnotatedPluginDocument>();
        allDocumentsList.addAll(Arrays.asList(originalDocuments));
        if(referencedDocuments != null) {
            for (AnnotatedPluginDocument document : referencedDocuments) {
                if(document==null) continue;
                allDocumentsList.add(document);
            }
        }
        List<AnnotatedPluginDocument> list = new ArrayList<AnnotatedPluginDocument>(allDocumentsList);
        final int size = list.size();
        revisionNumbers = new int[size];
        allDocuments = new AnnotatedPluginDocument[size];
        for(int i=0; i<size; i++) {
            allDocuments[i] = list.get(i);
            revisionNumbers[i] = allDocuments[i].getRevisionNumber();
        }

    }

    /**
     * Each input becomes rows. An alignment (only for alignment or contig viewer types) expands to
     * its sequences. A list expands to its nucleotide or amino acid sequences, chosen by the
     * viewer type. A sequence becomes one row, and any other document throws. Three parallel lists
     * are built: sequence, owning document and position inside the owner.
     */
    private void parseDocuments(AnnotatedPluginDocument[] documents) {
        // A URN is passed to settings only when there is exactly one input document.
        URN urn = documents.length==1 ? documents[0].getURN() : null;
        originalDocuments = documents;
        isSequenceSet = false;
        contigMode = false;
        documentUrns = new ArrayList<URN>();
        // Initially true for a single input that is not a list. Alignments overwrite it below.
        singleDocument = documents.length==1 && !SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass());
        long t = Logs.start();
        List<AnnotatedPluginDocument> documentList = new ArrayList<AnnotatedPluginDocument>();
        ArrayListInteger indexList = new ArrayListInteger();
        List<SequenceDocument> sequenceList = new ArrayList<SequenceDocument>();
        for(AnnotatedPluginDocument document : documents) {
            documentUrns.add(document.getURN());
            PluginDocument documentOrNull = document.getDocumentOrNull();
            if(viewerType.isAlignmentOrContig() && documentOrNull instanceof CombinedAlignmentAndSequenceDocument) {
                documentOrNull = ((CombinedAlignmentAndSequenceDocument)documentOrNull).getAlignmentDocument();
            }
            if(viewerType.isAlignmentOrContig() && (documentOrNull instanceof SequenceAlignmentDocument || documentOrNull instanceof SequenceAlignmentListDocument)) {
                // A second alignment in the same input throws, since the first one already set
                // isSequenceSet.
                if(isSequenceSet) {
                    throw new IllegalStateException("There should only be 1 alignment");
                }
                isSequenceSet = true;
                if(documentOrNull instanceof SequenceAlignmentDocument) {
                    currentAlignment = (SequenceAlignmentDocument)documentOrNull;
                }
                else {
                    // Uses the saved alignment index, falling back to 0 when it is out of range.
                    // For example, a saved 5 with three alignments gives 0.
                    currentAlignmentIndex = settings.alignmentIndex;
                    alignments = ((SequenceAlignmentListDocument)documentOrNull).getAlignments();
                    if(currentAlignmentIndex >= alignments.size()) {
                        currentAlignmentIndex = 0;
                    }
                    currentAlignment = alignments.get(currentAlignmentIndex);
                }
                contigMode = currentAlignment.isContig();
                t = Logs.start();
                List<SequenceDocument> sequences = currentAlignment.getSequences();
                if(sequences.size()!=currentAlignment.getNumberOfSequences()) {
                    throw new IllegalStateException("In alignment "+currentAlignment.getName()+" (class="+currentAlignment.getClass().getName()+"). getNumberOfSequences()=" + currentAlignment.getNumberOfSequences() + " getSequences.size()="+sequences.size());
                }
                Logs.duration(t, 100, "alignment.getSequences() - this should really be almost instant for a document that is already loaded");

                int size = sequences.size();
                int index = 0;
                for(int i=0; i<repeatCount; i++) {
                    for(SequenceDocument sequence : sequences) {
                        sequenceList.add(sequence);
                        indexList.addInt(index++);
                    }
                }
                // Alignments with 100 or more rows count as not single, and isEditable then
                // returns false for them.
                singleDocument = sequenceList.size() < 100;
                settings.setAlignmentInfo(true, size, singleDocument, contigMode, currentAlignment.isQueryCentricAlignment(), urn);


                // Adds the alignment document once per alignment sequence, so each of those rows
                // reports the alignment as its owner.
                for(int i=0; i<currentAlignment.getNumberOfSequences(); i++) {
                    documentList.add(document);
                }
                showContigWarning(currentAlignment);

            }
            else if(documentOrNull instanceof SequenceListDocument) {
                SequenceListDocument listDocument = (SequenceListDocument) documentOrNull;
                if(isNucleotide()) {
                    // The position counter restarts at 0 for each list, so rows from different
                    // lists can share positions.
                    int index = 0;
                    for(NucleotideSequenceDocument nucleotide : listDocument.getNucleotideSequences()) {
                        sequenceList.add(nucleotide);
                        indexList.addInt(index++);
                        documentList.add(document);
                    }
                }
                else if (isAminoAcid()) {
                    int index = 0;
                    for(AminoAcidSequenceDocument aminoAcid : listDocument.getAminoAcidSequences()) {
                        sequenceList.add(aminoAcid);
                        indexList.addInt(index++);
                        documentList.add(document);
                    }
                }
            }
            else if(documentOrNull instanceof SequenceDocument) {
                SequenceDocument sequence = (SequenceDocument)documentOrNull;
                // A standalone sequence sits at position 0 of its own document.
                indexList.addInt(0);
                sequenceList.add(sequence);
                documentList.add(document);
            }
            else {
                throw new IllegalArgumentException("document should either be a Sequence or a SequenceAlignment");
            }
        }
        pluginDocuments = documentList.toArray(new AnnotatedPluginDocument[documentList.size()]);
        documentIndexes = new int[indexList.size()];
        for(int i=0; i<documentIndexes.length; i++) {
            documentIndexes[i] = indexList.getInt(i);
        }
        // With no sequences, only the owner and position arrays are stored. sequences,
        // sequenceOrder and the filter keep their earlier values, which are null on the first
        // parse.
        if(sequenceList.size() < 1) {
            return;
        }

        if(!isAlignmentMode()) {
            settings.setAlignmentInfo(false, sequenceList.size(), singleDocument, false, false, urn);
        }
        int size = sequenceList.size();
        // The filter receives the live list and may remove entries. size is taken beforehand so
        // that a shrink can be detected and reported.
        sequenceFilter = new SequenceFilter(this, originalDocuments[0], sequenceList, settings);
        if(size > sequenceList.size()) {
            sequenceFilter.reportChange("sequences changed!");
        }

        Logs.start();
        setSequences(sequenceList.toArray(new SequenceDocument[0]));
        Logs.start();
        // Must follow setSequences, because annotationIndex is rebuilt inside reloadSequences,
        // which setSequences calls.
        settings.setContigEnabled(annotationIndex.isEnabled() && contigMode);
        settings.setNucleotide(isNucleotide());
        updateReferencedDocuments();
        updateDocumentList();
        actionHandler.refresh();
        updatePainter();
        editState.onDocumentsLoaded();
    }

    /**
     * Shows a status message only for a query-centric amino acid alignment whose reference
     * sequence is a nucleotide document. The message is posted on the Swing event thread.
     */
    private void showContigWarning(SequenceAlignmentDocument document) {
        if(document.isQueryCentricAlignment() && isAminoAcid()) {
            int contigReferenceSequenceIndex = document.getContigReferenceSequenceIndex();
            if(contigReferenceSequenceIndex >= 0) {
                AnnotatedPluginDocument referencedDocument = document.getReferencedDocument(contigReferenceSequenceIndex);
                if(referencedDocument != null && NucleotideSequenceDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
                    final String message = "Only the most common translation frame for BLASTX results is shown in the query centric view.";
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            panel.setDefaultStatusMessage(message);
                            panel.setStatus(message, true);
                        }
                    });
                }
            }
        }        
    }

    /**
     * Only in alignment mode, and only when the original document is itself a
     * SequenceAlignmentDocument. Otherwise the existing list is kept.
     */
    public void updateReferencedDocuments() {
        if(!isSequenceSet) return;
        if(originalDocuments==null) return;
        PluginDocument documentOrNull = originalDocuments[0].getDocumentOrNull();
        if(documentOrNull instanceof SequenceAlignmentDocument) {
            referencedDocuments = ((SequenceAlignmentDocument)documentOrNull).getReferencedDocuments();
        }
    }

    public boolean openReferencedDocument(int index, boolean inNewWindow) {
        return openReferencedDocuments(Collections.singletonList(index), inNewWindow);
    }

    /**
     * Referenced documents already in the local repository are collected directly. The first one
     * that is not local triggers a single yes/no question for the whole batch, and declining
     * returns false without opening anything. Non-local documents are copied inside a DelayDialog
     * task: each copy replaces its reference in the alignment, and the alignment document is saved
     * once if anything changed. The collected documents are then opened in a new window or
     * selected by URN.
     */
    public boolean openReferencedDocuments(List<Integer> indexes, boolean inNewWindow) {
        final List<AnnotatedPluginDocument> documentsToOpen = new ArrayList<AnnotatedPluginDocument>();
        final List<Integer> indexesToAdd = new ArrayList<Integer>();
        boolean asked = false;
        for(Integer index : indexes) {
            AnnotatedPluginDocument document = getReferencedDocument(index);
            if(document==null) continue;
            if(document.isInLocalRepository()) {
                documentsToOpen.add(document);
                continue;
            }
            if(!asked) {
                asked = true;
                boolean plural = indexes.size() > 1;
                if(!Dialogs.showYesNoDialog(plural ? "The documents you have selected are not in your local folders.\nAdd them?"
                        : "The document you have selected is not in your local folders.\nAdd it?",
                        plural ? "Documents not in local folder." : "Document not in local folder.", null, Dialogs.DialogIcon.QUESTION)) {
                    return false;
                }
            }
            indexesToAdd.add(index);
        }
        if(!indexesToAdd.isEmpty()) {
            DelayDialog.executeTask("Adding document" + (indexesToAdd.size() > 1 ? "s" : ""), new Runnable() {
                public void run() {
                    boolean changed = false;
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)originalDocuments[0].getDocumentOrNull();
                    for(Integer index : indexesToAdd) {
                        AnnotatedPluginDocument added = duplicateDocument(getReferencedDocument(index), false);
                        if(added != null) {
                            alignment.setReferencedDocument(index, added);
                            changed = true;
                            documentsToOpen.add(added);
                        }
                    }
                    if(changed) {
                        originalDocuments[0].saveDocument();
                    }
                }
            });
        }
        if(!documentsToOpen.isEmpty()) {
            if(inNewWindow) {
                DocumentUtilities.openDocumentsInNewWindow(documentsToOpen);
                return true;
            }
            List<URN> urns = new ArrayList<URN>();
            for(AnnotatedPluginDocument document : documentsToOpen) {
                urns.add(document.getURN());
            }
            return DocumentUtilities.selectDocuments(urns);
        }
        return false;
    }

    /**
     * The row is range-checked against the referenced list before it is mapped through
     * getSequenceIndex. A negative mapped index means the row has no referenced document, and null
     * is returned.
     */
    public AnnotatedPluginDocument getReferencedDocument(int index) {
        if(referencedDocuments==null) return null;
        if(index < 0 || index >= referencedDocuments.size()) return null;
        int sequenceIndex = getSequenceIndex(index);
        if(sequenceIndex < 0) {
            return null;
        }
        return referencedDocuments.get(sequenceIndex);
    }

    public void setZoom(double zoomLevel, CoordinateMapper.Position zoomPoint) {
        this.zoomLevel = zoomLevel;
        this.zoomPoint = zoomPoint;
    }

    /**
     * Anything the viewer type does not mark as nucleotide is treated as amino acid.
     */
    public boolean isAminoAcid() {
        return !isNucleotide();
    }

    public boolean isNucleotide() {
        return viewerType.isNucleotide();
    }

    public String getResiduesName() {
        if(isNucleotide()) return "bases";
        else return "residues";
    }

    public String getResidueName() {
        if(isNucleotide()) return "base";
        else return "residue";
    }

    public String getResiduesTitle() {
        if(isNucleotide()) return "Bases";
        else return "Residues";
    }

    public String getResidueTitle() {
        if(isNucleotide()) return "Base";
        else return "Residue";
    }


    /**
     * Restores the identity order and the full row count, which undoes removals that commitOrder
     * has not yet made permanent. For example, ten sequences with two removed go from
     * alignmentCount 8 back to 10.
     */
    private void resetOrder() {
        alignmentCount = sequenceCountLimit;
        for(int i=0; i<sequences.length; i++) {
            sequenceOrder[i] = i;
        }
    }

    /**
     * Makes the current order and row count permanent. sequences, and pluginDocuments outside
     * alignment mode, are physically reordered, then cut to alignmentCount, and sequenceOrder is
     * reset to the identity. Cutting keeps the first alignmentCount entries, which relies on
     * removeSequences having moved removed rows to the end. For example, five sequences with two
     * removed leave three entries in order 0, 1, 2.
     */
    public void commitOrder() {
        sequenceCountLimit = alignmentCount;

        ArrayUtilities.reorder(sequences, sequenceOrder);
        if(!isSequenceSet) {
            ArrayUtilities.reorder(pluginDocuments, sequenceOrder);
        }
        if(pluginDocuments.length > getAlignmentCount()) {
            AnnotatedPluginDocument[] temp = new AnnotatedPluginDocument[getAlignmentCount()];
            System.arraycopy(pluginDocuments, 0, temp, 0, getAlignmentCount());
            pluginDocuments = temp;
        }
        if(sequences.length != alignmentCount) {
            SequenceDocument[] temp = new SequenceDocument[alignmentCount];
            System.arraycopy(sequences, 0, temp, 0, alignmentCount);
            sequences = temp;
        }
        if(sequenceOrder.length != alignmentCount) {
            sequenceOrder = new int[alignmentCount];
        }
        for(int i=0; i<sequences.length; i++) {
            sequenceOrder[i] = i;
        }
    }

    /**
     * In alignment mode with a valid reference row, every sequence may be replaced in the passed
     * array by its translation in the reference's frame, and the untranslated ones are kept in
     * originalSequences. The arrays are then sized to the sequence count, the filter and order are
     * reset, and the helpers are rebuilt.
     */
    private void setSequences(SequenceDocument[] sequences) {
        if(isSequenceSetMode()) {
            alignmentOrder.setAlignment(currentAlignment);
            int index = alignmentOrder.getIndex();
            translationFrame = new TranslationFrame(null);
            originalSequences = null;
            if(index >= 0 && index < sequences.length) {
                TranslationFrame frame = new TranslationFrame(sequences[index].getCharSequence());
                // Translation is allowed only while (10 + frame length) × row count stays below
                // 1,000,000 and residues can be shown. For example, 1,000 rows with a frame length
                // of 990 give exactly 1,000,000, which is not below the limit, so translation is
                // disabled.
                translationEnabled = ((10L+frame.getLength())*sequences.length < 1000000L) && settings.canShowResidues();
                if(translationEnabled) {
                    if(settings.canTranslate()) {
                        translationFrame = frame;
                        originalSequences = new SequenceDocument[sequences.length];
                        for(int i=0; i<sequences.length; i++) {
                            originalSequences[i] = sequences[i];
                            sequences[i] = translationFrame.translate(sequences[i]);
                        }
                    }
                }
            }
        }
        this.sequences = sequences;
        alignmentCount = sequences.length;
        sequenceOrder = new int[alignmentCount];
        sequenceCountLimit = alignmentCount;
        sequenceFlags = new boolean[alignmentCount];
        sequenceFilter.reset();
        resetOrder();
        // The name provider must exist before reloadSequences, which calls setSequences on it.
        nameProvider = new NameProvider(this, sequences);
        Logs.start();
        reloadSequences();
        updateAnnotationsLayout();
        updateRenderData(true);
        updateHighlight();
    }

    /**
     * Updated only in setSequences, on the alignment path with a valid reference row. In every
     * other case it keeps its previous value.
     */
    private boolean translationEnabled = true;

    public boolean isTranslationEnabled() {
        return translationEnabled;
    }

    public boolean canTranslate() {
        return alignmentOrder.hasCustomOrder() && settings.canTranslate() && translationEnabled;
    }

    /**
     * Built only in contig mode; otherwise any earlier highlight stays in place.
     */
    public void updateHighlight() {
        if(hasSequenceGraph()) {
            highlightRange = new HighlightRange(Arrays.asList(sequenceStore.getSequences()), 10, alignmentOrder.getIndex());
        }
    }

    /**
     * Builds the colour scheme managers once; on later calls colorScheme is already set and the
     * method returns at once. The quality scheme is offered only for nucleotide views with
     * alignment graphs. The alternate manager is built with the amino-acid flag set and no extra
     * schemes.
     */
    private void updateAnnotationsLayout() {
        if(colorScheme != null) return;
        List identityList = new ArrayList();
        if(isNucleotide() && annotationIndex.hasAlignmentGraphs()) {
            identityList.add(new QualityColorScheme(this, new PlainColorScheme()));
        }
        colorScheme = new ColorSchemeManager(this, isAminoAcid(), identityList, isSequenceSetMode(), isTwoRowAlignment(), false);
        altColorScheme = new ColorSchemeManager(this, true, new ArrayList<>(), isSequenceSetMode(), isTwoRowAlignment(), true);
    }

    /**
     * Set for the duration of reloadSequences. A nested call throws, and applySettings returns
     * early while it is set.
     */
    private boolean reloadingFlag = false;
    /**
     * Stops background work and resets the order and edit state before rebuilding every per-row
     * helper from the current sequences. The annotation index gets a third argument of true only
     * when no index existed before. For an alignment list, the render data receives the selected
     * alignment rather than the list document.
     */
    public void reloadSequences() {
        if(reloadingFlag) {
            throw new IllegalStateException();
        }

        reloadingFlag = true;
        sequenceStore.stopBackgroundCalculations();
        resetOrder();
        editState.reset();
        updateReferencedDocuments();
        if(isSequenceSet) {
            alignmentOrder.setAlignment(currentAlignment);
        }
        nameProvider.setSequences(sequences);
        sequenceStore.setSequences(sequences);
        consensusBuilder.reset();
        statusUpdater.incrementVersion();
        boolean isUpdate = annotationIndex==null;
        annotationIndex = new AnnotationIndex(sequences, alignmentOrder.getIndex(),isUpdate);
        updateAnnotationsLayout();
        annotationSet.setDocuments(sequences);
        NucleotideGraph[] graphs = annotationIndex.createGraphs(sequences.length);
        PluginDocument documentOrNull = originalDocuments[0].getDocumentOrNull();
        if(hasAlignmentList()) {
            documentOrNull = getCurrentAlignment();
        }
        renderData = new RenderData(pluginDocuments, documentOrNull, isAminoAcid(), settings, graphs, isSequenceSet, !translationFrame.isEmpty(), new SequenceViewerPropertyRetriever(this));
        if(panel.controls!=null) {
            panel.controls.graphControls.refresh();
        }
        // annotationEditor is still null during the first parse inside the constructor.
        if(annotationEditor!=null) {
            annotationEditor.setSequenceCount(sequences.length);
        }
        if(colorScheme != null) {
            updateColorState();
        }
        this.reloadingFlag = false;
    }

    /**
     * Does nothing until renderData exists. Graphs and sequences are sized by the current row
     * count, not by the array length.
     */
    public void updateRenderData(boolean resetRenderCache) {
        if(renderData!=null) {
            List<NucleotideGraph> graphs = Arrays.asList(annotationIndex.createGraphs(getAlignmentCount()));
            List<SequenceCharSequence> sequences = Arrays.asList(sequenceStore.getSequences());
            renderData.update(consensusBuilder.getColumnMapping(), sequences, getAlignmentCount(), getFirstVisibleIndex(), resetRenderCache, graphs, editState.getEditState());
        }
    }

    public int getFirstVisibleIndex() {
        return consensusCount;
    }

    /**
     * Returns -1 while the consensus is reversed, otherwise 0.
     */
    public int getSortOffset() {
        return consensusBuilder.isReversed() ? -1 : 0;
    }

    /**
     * Registers the model and schedules statistics on the event thread. The zoom is set to the
     * default, or to the saved zoom when annotation types exist. Clearing initializing is what
     * allows applySettings to run.
     */
    public void onOpened() {
        openInstances.add(this);
        nameProvider.refresh();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusUpdater.recalculate();
            }
        });
        zoomLevel = settings.defaultZoom;
        if(annotationSet.getAnnotationTypes().size() > 0) {
            zoomLevel = settings.savedZoom;
        }
        initializing = false;
    }

    public void onEditFinished() {
        editState.finishEditing();
    }

    public void refreshView() {
        repaintManager.invalidate();
        applySettings(false); 
    }

    /**
     * Ignored while reloading. It throws before onOpened, but only after the coordinate and
     * viewport caches are cleared. scrollReset skips the name refresh and is passed, inverted, to
     * updateScroll. The layout helper runs only while the canvas is showing.
     */
    public void applySettings(boolean scrollReset) {
        if(reloadingFlag) return;
        coordinateMapper.clearCache();
        viewport.reset();
        if(initializing) {
            throw new IllegalStateException("Should not call settingsChanged() during initialization.");
        }
        settings.reset();
        updatePainter();
        renderData.invalidate();

        if(!scrollReset) {
            nameProvider.refresh();
        }
        scrollController.updateScroll(!scrollReset);
        if(canvas.isShowing()) {
            layoutHelper.update();
        }
        onVisibleRangeChanged();
    }

    
    private Renderer defaultPainter, plainPainter, proteinPainter;
    /**
     * Creates each renderer lazily and reuses it afterwards. The default view takes precedence
     * over the protein flag.
     */
    private void updatePainter() {
        if(settings.isDefaultView()) {
            if(defaultPainter == null) {
                defaultPainter = new DefaultRenderer();
            }
            currentRenderer = defaultPainter;
        }
        else if(settings.proteinView) {
            if(proteinPainter == null) {
                proteinPainter = new ProteinRenderer();
            }
            currentRenderer = proteinPainter;
        }
        else {
            if(plainPainter == null) {
                plainPainter = new PlainRenderer();
            }
            currentRenderer = plainPainter;
        }
    }

    private boolean initializing = true;

    /**
     * These stay null until updateVisibleRange first runs with a ready canvas.
     */
    private CoordinateMapper.Position firstVisibleRange = null;
    private CoordinateMapper.Position lastVisibleRange = null;
    private CoordinateMapper.Position visibleRange = null;

    private void onVisibleRangeChanged() {
    }

    /**
     * The canvas rectangle is shifted by the scroll offsets so that it is in layout coordinates. A
     * linear layout converts its two corners into cells. A circular layout asks the renderer for
     * the first and last columns; when it has no layout size, the full range 0 to the column count
     * is used.
     */
    public void updateVisibleRange() {
        if(!canvasReady) {
            return;
        }
        stopTimers();
        Rectangle visibleRect = canvas.getVisibleRect();
        visibleRect.translate(viewport.getScrollX(), viewport.getScrollY());
        int leftPadding = (int)visibleRect.getMinX();
        currentRenderer.setViewOrigin(leftPadding, (int)visibleRect.getMinY());

        int rowOffset = 0;
        int rowOffsetEnd = 0;
        Point point = currentRenderer.getVisibleCell(visibleRect);
        Point leftPoint;
        Point rightPoint;
        if(!currentRenderer.isCircularLayout()) {
            leftPoint = currentRenderer.toCell(visibleRect.getLocation());
            rightPoint = currentRenderer.toCell(new Point((int)visibleRect.getMaxX(), (int)visibleRect.getMaxY()));
        }
        else {
            int firstVisibleCol;
            int lastVisibleCol;
            if(currentRenderer.getLayoutSize() != 0) {
                firstVisibleCol = currentRenderer.getFirstVisibleColumn(0, 0, visibleRect);
                lastVisibleCol = currentRenderer.getLastVisibleColumn(0, 0, visibleRect);
            }
            else {
                firstVisibleCol = Integer.MIN_VALUE;
                lastVisibleCol = Integer.MAX_VALUE;
            }
            if(firstVisibleCol == Integer.MIN_VALUE) firstVisibleCol = 0;
            if(lastVisibleCol == Integer.MAX_VALUE) lastVisibleCol = viewport.getColumnCount();
            // Wraps columns that fall outside the circle. For example, with 1,000 columns a first
            // column of -50 becomes 950 and the first row shifts by -consensusCount, while a last
            // column of 1,030 becomes 30 and the last row shifts by +consensusCount.
            if(firstVisibleCol < 0) {
                firstVisibleCol += viewport.getColumnCount();
                rowOffset = -consensusCount;
            }
            if(lastVisibleCol > viewport.getColumnCount()) {
                lastVisibleCol -= viewport.getColumnCount();
                rowOffsetEnd = consensusCount;
            }
            leftPoint = new Point(firstVisibleCol, 0);
            rightPoint = new Point(lastVisibleCol,0);
        }

        // Positions come from the coordinate mapper, and the wrap row offsets are added
        // afterwards.
        visibleRange = coordinateMapper.toPosition(point, false, true);
        firstVisibleRange = coordinateMapper.toPosition(leftPoint, false, true);
        lastVisibleRange = coordinateMapper.toPosition(rightPoint, false, true);
        firstVisibleRange.row += rowOffset;
        lastVisibleRange.row += rowOffsetEnd;
        onVisibleRangeChanged();
        repaintAll();
    }

    public boolean hasVisibleRange() {
        return visibleRange != null;
    }

    public CoordinateMapper.Position getVisibleRange() {
        return visibleRange;
    }

    int getFirstVisibleRow() {
        return firstVisibleRange.row;
    }

    int getLastVisibleRow() {
        return lastVisibleRange.row;
    }

    public boolean hasSequenceGraph() {
        return contigMode;
    }

    public void repaintCanvas() {
        panel.stateChanged();
    }

    public void invalidateSelection() {
        clearSelection(false);
    }

    /**
     * Resets statistics and the consensus. With refresh, listeners are notified immediately with a
     * forced render-cache reset. Without it, the same notification is scheduled through
     * repaintTask without the forced reset, and stopTimers can cancel it.
     */
    public void clearSelection(boolean refresh) {
        sequenceStore.recalculateStatistics(false);
        consensusBuilder.reset();
        if(refresh) {
            notifySelectionChanged(true);
        }
        else {
            repaintTask.schedule();
        }
    }

    private DelayedAction repaintTask = new DelayedAction() {
        @Override
        protected void run() {
            notifySelectionChanged(false);
        }
    };

    /**
     * Bumps the statistics version before rebuilding render data, then updates menus, colours and
     * the complement/translation controls held in the controls field.
     */
    private void notifySelectionChanged(boolean isForced) {
        statusUpdater.incrementVersion();
        updateRenderData(isForced);
        actionHandler.updateMenus();
        colorScheme.update();
        controls.complementAndTranslationControls.refresh();
    }

    private void cancelRepaint() {
        repaintTask.cancel();
    }

    public void stopTimers() {
        cancelRepaint();
        annotationSet.clearCache();
        viewport.clearCache();
    }

    public boolean isSequenceSetMode() {
        return isSequenceSet;
    }

    /**
     * Counts the rows currently shown, so removing rows can change the result.
     */
    public boolean isTwoRowAlignment() {
        return isSequenceSet && getAlignmentCount() == 2;
    }

    public boolean isAlignmentMode() {
        return isSequenceSet;
    }

    public SequenceAlignmentDocument getAlignmentDocument2() {
        return currentAlignment;
    }

    public List<URN> getReferencedUrns() {
        return documentUrns;
    }

    /**
     * Each edit first invalidates selection-derived data, then updates annotations and the
     * annotation index, and finally re-lays out the viewport.
     */
    public void replaceText(int row, int column, int length, String insertedText) {
        invalidateSelection();
        annotationSet.applyInsertion(row, column, length, insertedText);
        annotationEditor.updateRange(row, column);
        annotationIndex.applyInsertion(row, column, length, insertedText);

        viewport.refreshLayout();
    }

    public void replaceCharacter(int row, int column, char c) {
        invalidateSelection();
        annotationSet.applyCharInsertion(row, column, c);
        annotationEditor.updateRange(row,row);
        viewport.refreshLayout();
    }

    /**
     * The comparator compares current row indexes. The sorted array gives, for each new position,
     * the old row: if the comparator puts row 2 first among three rows, the order is {2,0,1}.
     */
    public void sortSequences(Comparator<Integer> comparator) {
        int count = getAlignmentCount();
        Integer[] indexes = new Integer[count];
        for(int i=0; i<count; i++) {
            indexes[i] = i;
        }
        Arrays.sort(indexes, comparator);
        int[] order = new int[count];
        for(int i=0; i<count; i++) {
            order[i] = indexes[i];
        }
        reorderSequences(order);
    }

    /**
     * originalIndexes[newPosition] is the old row, and newIndexes is its inverse. For example,
     * {2,0,1} gives newIndexes {1,2,0}. Every per-row structure is reordered in the same call, and
     * the helpers that take the inverse receive newIndexes. Background calculations are stopped
     * first so that they don't run while the rows are being reordered.
     */
    public void reorderSequences(int[] originalIndexes) {
        final int[] newIndexes = new int[originalIndexes.length];
        for(int i=0; i<originalIndexes.length; i++) {
            newIndexes[originalIndexes[i]] = i;
        }
        sequenceStore.stopBackgroundCalculations();
        ArrayUtilities.reorder(sequenceFlags, originalIndexes);
        ArrayUtilities.reorder(sequenceOrder, originalIndexes);
        ArrayUtilities.reorder(documentIndexes, originalIndexes);
        sequenceStore.reorderSequences(originalIndexes);
        annotationSet.reorder(originalIndexes);
        annotationIndex.reorder(originalIndexes);

        renderData.reorder(originalIndexes, newIndexes, getAlignmentCount());
        nameProvider.reorder(originalIndexes, newIndexes);
        editState.reorder(originalIndexes);
        annotationEditor.reorder(originalIndexes);
        undoManager.reorder(newIndexes);
        viewport.onOrderChanged();

        updateRenderData(false);

        alignmentOrder.reorder(newIndexes);
        if(highlightRange!=null) {
            highlightRange.reorder(originalIndexes, newIndexes);
        }
    }

    /**
     * Clamps both ends into 0 to the last row and returns if both are negative or the block is
     * inverted. The distance is clamped so the block stays inside the rows. For example, with ten
     * rows a block 7..8 moved by 5 is limited to 1, and a block 2..3 moved by -5 is limited to -2.
     * Every per-row structure is then moved identically, and the sorter's comparator is cleared.
     */
    public void moveSequences(int row, int endRow, int distance) {
        sequenceStore.stopBackgroundCalculations();
        if(row < 0 && endRow < 0) {
            return;
        }
        if(row < 0) {
            row = 0;
        }
        if(endRow < 0) {
            endRow = 0;
        }
        final int lastRow = getAlignmentCount()- 1;
        if(row >= getAlignmentCount()) {
            row = lastRow;
        }
        if(endRow >= getAlignmentCount()) {
            endRow = lastRow;
        }
        if(row > endRow) {
            return;
        }
        if(distance < -row) {
            distance = -row;
        }
        if(distance > lastRow-endRow) {
            distance = lastRow-endRow;
        }
        if(distance == 0) return;
        ArrayUtilities.move(sequenceFlags, row, endRow, distance);
        ArrayUtilities.move(sequenceOrder, row, endRow, distance);
        ArrayUtilities.move(documentIndexes, row, endRow, distance);
        sequenceStore.moveSequences(row, endRow, distance);
        annotationSet.moveAnnotations(row, endRow, distance);
        annotationIndex.moveRange(row, endRow, distance);
        renderData.moveRange(row, endRow, distance, getAlignmentCount());
        nameProvider.moveRange(row, endRow, distance);
        editState.moveRange(row, endRow, distance);
        annotationEditor.moveRange(row, endRow, distance);
        undoManager.moveRange(row, endRow, distance);
        viewport.onOrderChanged();

        updateRenderData(false);

        alignmentOrder.moveRange(row, endRow, distance);
        if(highlightRange!=null) {
            highlightRange.moveRange(row, endRow, distance);
        }
        sortHelper.clearComparator();
    }

    public void replaceSequenceData(int row, int column, int length, int insertionStart, SequenceCharSequence[] characters) {
        invalidateSelection();
        annotationSet.applyDeletion(row, column, length, insertionStart, characters);
        annotationEditor.updateRange(row, column);
        annotationIndex.applyDeletion(row, column, length, insertionStart);
        viewport.refreshLayout();
    }

    void scrollTo(CoordinateMapper.Position position) {
        scrollToRange(position, position);
    }

    /**
     * Targets the midpoint of the two positions and wraps x when it passes the column count. With
     * vertical fit and content taller than the view, it uses the first position instead. The
     * target is centred in the visible rectangle, clamped at 0 and scrolled into view. The second
     * pass recomputes from the rectangle and scroll offsets left by the first.
     */
    public void scrollToRange(final CoordinateMapper.Position first, final CoordinateMapper.Position last) {
        onScroll();
        canvas.invalidate();
        canvas.scroll.getViewport().getView().invalidate();
        Point2D scrollPoint1 = coordinateMapper.toPoint2D(first);
        Point2D scrollPoint2 = coordinateMapper.toPoint2D(last);
        for(int i=0; i<2; i++) {
            Rectangle visibleRect = canvas.getVisibleRect();
            Point2D scrollPoint;
            if(!settings.isVerticalFit() || viewport.getTotalHeight() <= visibleRect.getHeight()) {
                double x = (scrollPoint1.getX()+scrollPoint2.getX())/2d;
                if(x > viewport.getColumnCount()) {
                    x -= viewport.getColumnCount();
                }
                double y = (scrollPoint1.getY()+scrollPoint2.getY())/2d;
                scrollPoint = new Point2D.Double(x, y);
            }
            else {
                scrollPoint = scrollPoint1;
            }
            Point p = new Point((int)scrollPoint.getX(), (int)scrollPoint.getY());
            currentRenderer.setScrollTarget(p);
            Point2D p2 = currentRenderer.toCanvasPoint(p);
            int x1 = -viewport.getScrollX();
            int y = -viewport.getScrollY();
            visibleRect.x = x1 + ((int)(p2.getX() - visibleRect.width/2));
            visibleRect.y = y + (int)(p2.getY() - visibleRect.height/2);
            if(visibleRect.y < 0) visibleRect.y = 0;
            if(visibleRect.x < 0) visibleRect.x = 0;
            canvas.scrollRectToVisible(visibleRect);
        }
        repaintAll();
        updateVisibleRange();
    }

    public void setStatus(String status) {
        this.panel.setStatus(status);
    }


    private long lastPromptTime = 0;
    private boolean promptShowing = false;
    /**
     * Returns 0 for a negative row, while scrolling, when the filter reports no conflict, while a
     * prompt is showing, or within 5,000 ms of a failed commit. Otherwise it tries to commit
     * edits. On failure it records the time and returns 0. On success it returns the conflict
     * code.
     */
    public int checkEditConflict(int row, int column, int length) {
        if(row < 0) return 0;
        if(viewport.isScrolling()) return 0;
        int result = sequenceFilter.getConflict(row, column, length);
        if(result == 0) return 0;
        if(lastPromptTime > System.currentTimeMillis() - 5000 || promptShowing) return 0;
        promptShowing = true;
        if(!editState.tryCommitEdits()) {
            promptShowing = false;
            lastPromptTime = System.currentTimeMillis();
            return 0;
        }
        promptShowing = false;
        return result;
    }

    /**
     * Moves the block to the end and then lowers the row count. For example, removing rows 3..4
     * from ten gives a distance of 10 - 1 - 4 = 5, which moves them to 8..9, and alignmentCount
     * becomes 8. The arrays keep the removed entries until commitOrder. A reference index past the
     * new count is cleared, and the selection is re-applied.
     */
    public void removeSequences(int row, int endRow) {
        int count = getAlignmentCount();
        int distance = count - 1 - endRow;
        assert distance >= 0;
        moveSequences(row, endRow, distance);
        alignmentCount = count - (endRow - row + 1);
        if(alignmentOrder.getIndex() >= alignmentCount) {
            alignmentOrder.setIndex(-1, false);
        }
        SelectionRange selection = undoManager.createSelection();
        selection.applyTo(this);
        undoManager.restore(selection, false, false);
        nameProvider.refresh();
        invalidateSelection();
        if(highlightRange!=null) {
            highlightRange.truncate(alignmentCount);
        }
        annotationEditor.setSequenceCount(alignmentCount);
    }

    public void repaintAll() {
        repaintComponents(true, true);
    }

    public void repaintNoRefresh() {
        repaintComponents(false,false);
    }

    public void repaintNoOverlay() {
        repaintComponents(true,false);
    }

    /**
     * The cache is cleared and a full repaint is requested only when forceRedraw is set, and the
     * repaint also needs the repaint flag. The canvas components are repainted in every case.
     */
    private void repaintComponents(boolean forceRedraw, boolean repaint) {
        if(forceRedraw) {
            repaintManager.clearCache();
            if(repaint) {
                repaintManager.repaint(true);
            }
        }
        for(JComponent component : panel.getCanvasComponents()) {
            component.repaint();
        }
    }

    public void onScroll() {
    }

    public void saveAndRefresh() {
        originalDocuments[0].saveDocument();
        updateReferencedDocuments();
        repaintAll();
    }

    /**
     * When the colour overlay is off, empty maps are passed so that no scheme colours are applied.
     */
    public void updateColorState() {
        Map backgroundMap = colorScheme.getBackgroundMap();
        Map foregroundMap = colorScheme.getForegroundMap();
        if(!settings.colorOverlayEnabled) {
            backgroundMap = Collections.emptyMap();
            foregroundMap = Collections.emptyMap();
        }
        renderData.setColorMaps(backgroundMap, foregroundMap);
    }

    public void close() {
        openInstances.remove(this);
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean forceEditable = false;

    /**
     * Returns false whenever the view is not a single document. Negative rows, such as the
     * consensus, are checked as row 0. The default view is editable; other views require
     * forceEditable or a circular sequence at that row.
     */
    public boolean isEditable(int t) {
        if(!singleDocument) return false;
        if(t < 0) {
            t = 0;
        }
        if(settings.isDefaultView()) return true;
        return forceEditable || editState.isCircularAt(t);
    }

    public boolean isCircular(int t) {
        if(t < 0) {
            t = 0;
        }
        return editState.isCircularAt(t);
    }

    /**
     * On editable rows with a nonzero length, x and y are wrapped by that length before the edge
     * adjustment. For example, length 100 and x 105 give 5.
     */
    public int getColumnValue(int sequence, int x, int y) {
        if(isEditable(sequence)) {
            int length = sequenceStore.getLength(sequence);
            if(length > 0) {
                x = x % length;
                assert !isSequenceSetMode();
                y = y % length;
            }
        }
        return annotationSet.adjustEdgeResidue(sequence, x, y);
    }

    /**
     * Adds the single document through DocumentUtilities and returns the first generated document,
     * or null when nothing was generated.
     */
    public static AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument sequence, boolean inBackground) {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        documents.add(sequence);
        List<AnnotatedPluginDocument> generatedDocuments = DocumentUtilities.addAndReturnGeneratedDocuments(documents, inBackground, new ArrayList<>());
        if(generatedDocuments.size() < 1) return null;
        return generatedDocuments.get(0);
    }

    public void setSequenceFlag(int index, boolean flag) {
        sequenceFlags[index] = flag;        
    }

    /**
     * A negative row counts as flagged.
     */
    public boolean isSequenceFlagged(int index) {
        if(index < 0) return true;
        return sequenceFlags[index];
    }

    /**
     * Per-document settings are stored under a node named after the URN string, beneath this
     * package's user preferences.
     */
    public static Preferences getPreferences(URN urn) {
        return Preferences.userNodeForPackage(SequenceViewerModel.class)
                .node("perDocumentProperties")
                .node(urn.toString());
    }

    public void requestFocus() {
        canvas.requestFocusInWindow();

    }

    /**
     * Colours are appended by addColor; none of the members here clear the list.
     */
    private List<Color> colors = new ArrayList<Color>();

    public void addColor(Color color) {
        colors.add(color);
    }

    public List<Color> getColors() {
        return colors;
    }

    public void requestFocusAgain() {
        canvas.requestFocusInWindow();      
    }

    /**
     * True only for exactly one input document whose class is a sequence list.
     */
    public boolean isSequenceListDocument() {
        return originalDocuments.length == 1 && SequenceListDocument.class.isAssignableFrom(originalDocuments[0].getDocumentClass());
    }

    public boolean isEditableListDocument() {
        return originalDocuments.length == 1 && EditableSequenceListDocument.class.isAssignableFrom(originalDocuments[0].getDocumentClass());
    }

    /**
     * Stores the given array itself, so later row moves and reorders change the caller's array as
     * well.
     */
    public void setAnnotationOrder(int[] documentIndexes) {
        this.documentIndexes = documentIndexes;
    }
}
