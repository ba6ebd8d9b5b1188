/*
 * Wraps a list of annotated documents as a clipboard or drag-and-drop Transferable and also
 * carries out the paste into a writable database. The constructors choose which flavors to offer:
 * the selection object and the raw list always, plus region, text and sequence flavors when a
 * single sequence or a region is involved. setMoving marks a cut, which needs a source list.
 * transfer runs doTransfer on a new thread, which loads the destination's names, resolves clashes
 * through a dialog, and then copies or moves. After the transfer the selection is marked finished,
 * its source is dropped and, unless disabled, its documents are cleared.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Acts as its own ClipboardOwner, so losing the clipboard can undo the moving state set by a cut.
 */
public class DocumentListSelection implements ClipboardOwner, Transferable {

    /**
     * For this flavor getTransferData hands back the selection object itself rather than a list.
     */
    public static final DataFlavor ANNOTATED_DOCUMENT_LIST_FLAVOR = new DataFlavor(A.class, "AnnotatedDocumentList");
    /**
     * Set only by the constructor taking an A. setMoving(true) needs it, doTransfer may move
     * through it, and the transfer thread nulls it when done.
     */
    private A sourceDocumentList;
    /**
     * Only changed through setMoving, which also passes the new value to every document.
     */
    private boolean moving;
    /**
     * Set only by the two-argument setMoving. When true, doTransfer makes an alias of each
     * document and skips the duplicate-name checks of the copy path.
     */
    private boolean pasteAsAliases;

    /**
     * Holds the caller's list reference. getTransferData can swap it for an empty list, and it
     * becomes null after a transfer when clearAfterTransfer is true.
     */
    private List<AnnotatedPluginDocument> documents;

    private final String sourceUniqueIdentifier;
    private final Component sourceComponent;

    /**
     * Built once by the main constructor; the order added there is the order reported to drop
     * targets.
     */
    private DataFlavor[] flavors;
    /**
     * Once set by the transfer thread, setMoving returns at once.
     */
    private boolean finished = false;
    /**
     * When false, documents survive the transfer and the new copies or moved documents are
     * selected afterwards.
     */
    private boolean clearAfterTransfer = true;
    /**
     * Makes the check in getTransferData run at most once per selection.
     */
    private boolean sizeChecked = false;

    /**
     * Either the caller's region or, for a lone sequence, one spanning the whole sequence.
     */
    private final com.nordedex.geneious.common.privateapi.r.a selectedRegion;
    /**
     * Non-null only when the caller passes a sequence, which the four-argument constructor does
     * only for a one-document list.
     */
    private final SequenceDocument singleSequence;

    /**
     * Passes a null region; the next constructor then fills in the single sequence and, through
     * it, a full-length region.
     */
    public DocumentListSelection(List<AnnotatedPluginDocument> selectionDocumentList,
                                 String sourceUniqueIdentifier, Component sourceComponent)
    {
        this(selectionDocumentList, sourceUniqueIdentifier, sourceComponent, null);
    }

    /**
     * @param selectionDocumentList The list of documents being transfered
     * @param sourceUniqueIdentifier A unique identifier for the source of the documents.
     * @param sourceComponent The component that is the source of the transfer.
     * @param selectedRegionFromDocument Can be null.  <b>At the moment, this must be specified only if <code>selectionDocumentList</code> only contains 1 document.</b>
     */
    public DocumentListSelection(List<AnnotatedPluginDocument> selectionDocumentList,
                                 String sourceUniqueIdentifier, Component sourceComponent,
                                 com.nordedex.geneious.common.privateapi.r.a selectedRegionFromDocument)
    {
        // The lone sequence is found by following aliases: for a list of exactly one document
        // whose target is a sequence, it is that document's loaded content. Any other list, such
        // as two sequences, gives null.
        this(selectionDocumentList, sourceUniqueIdentifier, sourceComponent, selectedRegionFromDocument,
                selectionDocumentList.size() == 1 && DocumentType.isSequence(AliasDocument.followAlias(selectionDocumentList.get(0))) ?
                        (SequenceDocument) AliasDocument.followAlias(selectionDocumentList.get(0)).getDocumentOrNull() : null);
    }

    /**
     * @param selectionDocumentList The list of documents being transfered
     * @param sourceUniqueIdentifier A unique identifier for the source of the documents.
     * @param sourceComponent The component that is the source of the transfer.
     * @param selectedRegionFromDocument Can be null.  <b>At the moment, this must be specified only if <code>selectionDocumentList</code> only contains 1 document.</b>
     * @param sequenceDocumentIfSingleSequence The document. If it's not a sequence document this is null.
     */
    public DocumentListSelection(List<AnnotatedPluginDocument> selectionDocumentList,
                                 String sourceUniqueIdentifier, Component sourceComponent,
                                 com.nordedex.geneious.common.privateapi.r.a selectedRegionFromDocument,
                                 SequenceDocument sequenceDocumentIfSingleSequence)
    {
        // The list is stored as given, so later changes by the caller show through getDocuments.
        this.documents = selectionDocumentList;
        this.sourceUniqueIdentifier = sourceUniqueIdentifier;
        this.sourceComponent = sourceComponent;
        // With no region but a lone sequence, a selection covering the whole sequence is built on
        // sequence index 0. For a 1500-residue sequence the interval runs from 0 to 1500.
        if(selectedRegionFromDocument == null && sequenceDocumentIfSingleSequence != null) {
            SequenceSelection.SequenceIndex index = new SequenceSelection.SequenceIndex(
                    0, SequenceUtilities.getSequenceType(sequenceDocumentIfSingleSequence), SequenceSelection.SequenceDocumentType.Sequence);
            SequenceSelection selection = new SequenceSelection(new SequenceSelection.SelectionInterval[] {
                    new SequenceSelection.SelectionInterval(index, 0, sequenceDocumentIfSingleSequence.getSequenceLength())
            });
            // The region is tied to the alias-followed document, so an alias selection refers to
            // its target.
            selectedRegionFromDocument = new com.nordedex.geneious.common.privateapi.r.a(
                    AliasDocument.followAlias(selectionDocumentList.get(0)), selection);
        }
        this.selectedRegion = selectedRegionFromDocument;
        this.singleSequence = sequenceDocumentIfSingleSequence;
        // The two list flavors are always offered. Utils.a and the plain-text flavor are added
        // only when a region exists, whether given or derived, and the r.a flavor only for a lone
        // sequence.
        List<DataFlavor> flavorList = new ArrayList<DataFlavor>();
        flavorList.add(ANNOTATED_DOCUMENT_LIST_FLAVOR);
        flavorList.add(GuiUtilities.DOCUMENT_LIST_FLAVOR);
        if(selectedRegionFromDocument != null) {
            flavorList.add(Utils.a);
            flavorList.add(DataFlavor.stringFlavor);
        }
        if(sequenceDocumentIfSingleSequence != null) {
            flavorList.add(com.nordedex.geneious.common.privateapi.r.a);
        }
        flavors = flavorList.toArray(new DataFlavor[flavorList.size()]);
    }
    
    /**
     * The only way to set a source list, which a later setMoving(true) requires. A null region is
     * passed, so a lone sequence still gets a full-length region.
     */
    public DocumentListSelection(A documentList, List<AnnotatedPluginDocument> selectionDocumentList,
                                 String sourceUniqueIdentifier, Component sourceComponent)
    {
        this(selectionDocumentList, sourceUniqueIdentifier, sourceComponent, null);
        this.sourceDocumentList = documentList;
    }


    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    public Component getSourceComponent() {
        return sourceComponent;
    }

    /**
     * setMoving may return early or throw; the alias flag is set only if it returns without
     * throwing.
     */
    public void setMoving(boolean moving, boolean pasteAsAliases) {
        setMoving(moving);
        this.pasteAsAliases = pasteAsAliases;
    }

    /**
     * The checks run in order: after a finished transfer the call does nothing; moving with no
     * source throws; an unchanged value returns without touching the documents again. The cast
     * assumes every document is an AnnotatedDocumentImplementation, and a ClassCastException is
     * raised otherwise.
     */
    @SuppressWarnings({"unchecked"})
    public void setMoving(boolean moving) {
        if (finished) {
            return;
        }
        if (moving && sourceDocumentList == null) {
            throw new IllegalArgumentException("cannot move documents with no source");
        }
        if (this.moving == moving) {
            return;
        }
        this.moving = moving;
        for (AnnotatedDocumentImplementation doc : (List<AnnotatedDocumentImplementation>)(List)documents) {
            doc.b(moving);
        }
    }

    public String getSourceUniqueIdentifier() {
        return sourceUniqueIdentifier;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    /**
     * Linear scan using DataFlavor.equals over the flavors built by the constructor.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor myFlavor : flavors) {
            if (flavor.equals(myFlavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.equals(ANNOTATED_DOCUMENT_LIST_FLAVOR)) {
            // On the first request for this flavor, the largest a_24() value across the documents
            // is found; for values 5, 12 and 3 maxSize is 12. If Utils.a then returns true, the
            // list is replaced by an empty one, so any later transfer handles no documents.
            if(!sizeChecked) {
                sizeChecked = true;
                long maxSize = 0;
                for(AnnotatedPluginDocument doc : documents) {
                    maxSize = Math.max(maxSize, ((AnnotatedDocumentImplementation)doc).a_24());
                }
                if(Utils.a(maxSize, "copy these documents")) {
                    documents = new ArrayList<AnnotatedPluginDocument>();
                }
            }
            return this;
        }
        // Returns the current list reference, which may already have been emptied above.
        if (flavor.equals(GuiUtilities.DOCUMENT_LIST_FLAVOR)) {
            return documents;
        }
        // Returns the lone sequence, which is null unless the constructor found or was given one.
        if(flavor.equals(Utils.a)) {
            return singleSequence;
        }
        // The text is the residues only up to a length limit read from preferences, 10,000,000 by
        // default. Equal lengths still copy because of <=. A 12,000,000-residue sequence gets an
        // explanatory message naming the preference key instead.
        if(flavor.equals(DataFlavor.stringFlavor)) {
            String prefKey = "CopyToClipboard.maximumSequenceLengthToCopyAsText";
            int maximumSequenceLengthToCopyAsText = UserEditablePreferences.getIntSettingIfNotPresent(prefKey, 10000000);
            if(singleSequence.getSequenceLength() <= maximumSequenceLengthToCopyAsText) {
                return singleSequence.getSequenceString();
            }
            return "Large sequences can lock up Geneious if they are copied to the clipboard as text. " +
                    "This sequence has length " + StringUtilities.commaFormat(singleSequence.getSequenceLength()) + " which is larger than the threshold of " +
                    StringUtilities.commaFormat(maximumSequenceLengthToCopyAsText) +
                    " which you can configure from Preferences->General->Advanced->" + prefKey;
        }
        if(flavor.equals(com.nordedex.geneious.common.privateapi.r.a)) {
            return selectedRegion;
        }
        // Flavors outside the constructor's list are rejected here.
        throw new UnsupportedFlavorException(flavor);
    }

    public String toString() {
        return "DocumentListFlavour: " + documents.size();
    }

    /**
     * Clears the cut state first, which does nothing if a transfer already finished. The transfer
     * handler is told the URNs only when isInLocalRepository holds for the first document.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        setMoving(false, false);
        if(!isInLocalRepository()) {
            return;
        }
        DocumentTransferHandler.documentLostOwnershipOfClipbaord(getDocumentUrns());
    }

    /**
     * Same as the three-argument form with a callback that does nothing.
     */
    public void transfer(final WritableDatabaseService destination,
                         final DocumentImporter.DuplicateNamePolicy replacePolicyParam) {
        transfer(destination, replacePolicyParam, new SimpleListener() {
            public void objectChanged() {
                //do nothing
            }
        });
    }

    /**
     * The work runs off the calling thread. The callback fires in the finally block even if
     * doTransfer throws, but the cleanup after it runs only on a normal return.
     */
    public void transfer(final WritableDatabaseService destination, final DocumentImporter.DuplicateNamePolicy replacePolicyParam,
                         final SimpleListener callback) {
        new Thread("Transfer documents to " + destination.getName()) {
            public void run() {
                try {
                    doTransfer(destination, replacePolicyParam);
                }
                finally {
                    callback.objectChanged();
                }
                // Must come before finished is set, because setMoving returns without effect once
                // finished is true.
                setMoving(false, false);

                finished = true;
                sourceDocumentList = null;
                if (isClearAfterTransfer()) {
                    // With clearing on, any later call that reads documents sees null.
                    documents = null;
                }
            }
        }.start();

    }

    /**
     * The user's answer to a duplicate-name prompt. The repeat flag records "apply to all", so
     * later clashes reuse the answer without asking again.
     */
    private static enum ReplacePolicy {
        REPLACE(false),
        KEEP_SAME_NAME(false),
        MAKE_NAME_UNIQUE(false),
        CANCEL(false);

        private boolean repeat;

        private ReplacePolicy(boolean repeat) {
            this.repeat = repeat;
        }

        boolean isRepeat() {
            return repeat;
        }

        void setRepeat(boolean repeat) {
            this.repeat = repeat;
        }
    }

    /**
     * Reads the destination's existing names, then takes one of two paths. The copy path is used
     * for copies and for moves the source cannot perform, and it removes the moved originals from
     * the source list afterwards. The move path asks the source to move the documents. Both paths
     * prompt on name clashes when asked to.
     */
    private void doTransfer(final WritableDatabaseService destination, final DocumentImporter.DuplicateNamePolicy replacePolicyParam) {
        // Aliases win over moving, and moving over copying, when picking the progress text.
        String progressMessage = pasteAsAliases ? "Pasting aliases" : moving ? "Moving documents" : "Copying documents";
        final ProgressFrame progressFrame = new ProgressFrame(progressMessage, progressMessage);
        progressFrame.setCancelButtonLabel("Stop");
        // The source is non-null only when the source list is an aa; otherwise a move falls back
        // to the copy path.
        aa source = null;
        if (sourceDocumentList instanceof aa) {
            source = (aa) sourceDocumentList;
        }

        // A multimap, because a destination folder can already hold several documents with one
        // name.
        final Multimap<String, AnnotatedPluginDocument> existingByName = ArrayListMultimap.create();
        // With noAction the map stays empty, so no clash is ever found and no prompt is shown.
        if (replacePolicyParam != DocumentImporter.DuplicateNamePolicy.noAction) {
            try {
                // Browses the whole destination, stopping early if the progress frame is
                // cancelled. Each annotated result is indexed by name, and plain PluginDocument
                // results are rejected.
                destination.retrieve(Query.Factory.createBrowseQuery(),
                        new RetrieveCallback() {
                    protected boolean _isCanceled() {
                        return progressFrame.isCanceled();
                    }
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                        throw new UnsupportedOperationException("Can't add a PluginDocument");
                    }
                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        existingByName.put(document.getName(), document);
                    }
                }, new URN[0]);
            } catch (DatabaseServiceException e) {
                // A cancelled retrieval ends the transfer without changes. Other errors are
                // reported unless the destination is shutting down, and the transfer then goes on
                // with whatever names were loaded.
                if(e instanceof DocumentRetrievalCanceledException) {
                    return;
                }
                if(!destination.hasShutdownOrStartedShuttingDown()) {
                    ErrorUtilities.a("Failed to load contents of destination folder", e);
                }
            }
        }

        Set<String> namesToSet = new HashSet<String>();
        for (AnnotatedPluginDocument doc : documents) {
            namesToSet.add(doc.getName());
        }

        final int size = documents.size();
        // Held in an AtomicReference so the Runnable run on the UI thread can store the answer
        // this worker thread then reads.
        final AtomicReference<ReplacePolicy> replaceChoice = new AtomicReference<ReplacePolicy>(null);
        // Copy path: not moving, no aa source, or a source that cannot move to this destination.
        if(!moving || source == null || !source.supportsMovingTo(destination)) {
            boolean succeeded = false;
            final Set<AnnotatedPluginDocument> forSkipping = new HashSet<AnnotatedPluginDocument>();
            final Map<AnnotatedPluginDocument, AnnotatedPluginDocument> replaces = new HashMap<AnnotatedPluginDocument, AnnotatedPluginDocument>();
            final Set<AnnotatedPluginDocument> moveList = new HashSet<AnnotatedPluginDocument>();
            Set<String> defnitelyDuplicateNames = new HashSet<String>();


            try {
                // First pass: classify each document without changing anything. Aliases, and every
                // document when pasting aliases, are skipped here, so they are never prompted
                // about but are still imported in the second pass.
                for(int i=0; i<size; i++) {
                    final AnnotatedPluginDocument newDoc = documents.get(i);
                    if(AliasDocument.isAlias(newDoc) || pasteAsAliases) {
                        continue;
                    }
                    AnnotatedPluginDocument previousDoc = null;
                    // One existing match is a replace candidate. Several matches mark the name as
                    // a known duplicate, and previousDoc stays null, so no prompt follows.
                    if(existingByName.containsKey(newDoc.getName())) {
                        Collection<AnnotatedPluginDocument> matches = existingByName.get(newDoc.getName());
                        if(matches.size() == 1) {
                            previousDoc = matches.iterator().next();
                        }
                        else if(matches.size() > 1) {
                            defnitelyDuplicateNames.add(newDoc.getName());
                        }
                    }
                    if (replacePolicyParam == DocumentImporter.DuplicateNamePolicy.promptAndReplace && previousDoc != null) {
                        // Asks again unless an earlier answer was marked apply-to-all.
                        // invokeNowOrWait blocks this worker until the dialog closes, and Skip
                        // aborts before anything is deleted or imported.
                        if(replaceChoice.get() == null || !replaceChoice.get().isRepeat()) {
                            ThreadUtilities.invokeNowOrWait(new Runnable() {
                                public void run() {
                                    replaceChoice.set(showReplaceDialog(newDoc, documents.size() > 1));
                                }
                            });
                            if(replaceChoice.get() == ReplacePolicy.CANCEL) {
                                progressFrame.setComplete();
                                return;
                            }
                        }
                        // The new document is added to the name map so a later document with the
                        // same name sees two matches. For example, pasting two X documents into a
                        // folder holding one X: after the first is set to replace, the second
                        // finds two entries and is treated as a known duplicate with no prompt.
                        if(replaceChoice.get() == ReplacePolicy.REPLACE) {
                            replaces.put(newDoc, previousDoc);
                            moveList.add(newDoc);
                            existingByName.put(newDoc.getName(), newDoc);
                        }
                        else if(replaceChoice.get() == ReplacePolicy.KEEP_SAME_NAME) {
                            defnitelyDuplicateNames.add(previousDoc.getName());
                            existingByName.put(newDoc.getName(), newDoc);
                        }
                        else {
                            forSkipping.add(newDoc);
                        }
                    }
                    else {
                        moveList.add(newDoc);
                    }
                }

                List<AnnotatedPluginDocument> docsToImport = new ArrayList<AnnotatedPluginDocument>();
                // Progress is split 1:9 between preparing and copying, and preparing is split
                // evenly per document. With 10 documents each preparation step is 1% of the whole.
                CompositeProgressListener prepateThenCopyPL = new CompositeProgressListener(progressFrame,
                        new double[] { 1, 9 });
                CompositeProgressListener prepareToCopyPL = new CompositeProgressListener(prepateThenCopyPL, size);
                String copyingOrAliasing = pasteAsAliases ? "alias" : "copy";
                prepateThenCopyPL.beginSubtask("Preparing to " + copyingOrAliasing);
                for(int i=0; i<size; i++) {
                    prepareToCopyPL.beginSubtask("Preparing to " + copyingOrAliasing + " document " + (i + 1) + " of " + size);
                    if (prepareToCopyPL.isCanceled()) {
                        return;
                    }
                    AnnotatedPluginDocument oldDoc = documents.get(i);
                    // When pasting aliases, each document is turned into a new alias before it is
                    // checked and queued.
                    if(pasteAsAliases) {
                        oldDoc = AliasDocument.createAlias(oldDoc);
                    }
                    if(!forSkipping.contains(oldDoc)) {
                        // A replaced document's name is dropped from the map and the old document
                        // is deleted before import. A cancel during the delete stops before
                        // anything is imported.
                        if(replaces.containsKey(oldDoc)) {
                            AnnotatedPluginDocument replaced = replaces.get(oldDoc);
                            existingByName.removeAll(replaced.getName());
                            destination.removeDocument(replaced, prepareToCopyPL);
                            if (prepareToCopyPL.isCanceled()) {
                                return;
                            }
                        }
                        else if(defnitelyDuplicateNames.contains(oldDoc.getName())) {
                            for(Iterator<String> iterator = existingByName.keySet().iterator(); iterator.hasNext();) {
                                if(iterator.next().equals(oldDoc.getName())) {
                                    iterator.remove();
                                }
                            }
                        }
                        docsToImport.add(oldDoc);
                    }
                }
                // Starts the copy share of the progress; the builder gets this listener and the
                // names still left in existingByName.
                prepateThenCopyPL.beginSubtask("");
                W.a builder = new W.a();
                builder.a(prepateThenCopyPL);
                builder.a(existingByName.keySet());
                List<AnnotatedPluginDocument> copiedDocuments = W.a(
                        docsToImport, destination, builder);
                // Copies are selected only when the selection keeps its documents.
                if(!isClearAfterTransfer()) {
                    selectDocuments(copiedDocuments);
                }
                succeeded = true;
            } catch (DatabaseServiceException e) {
                if (progressFrame.isCanceled()) return;
                ErrorUtilities.a("Failed to import documents", e);
            }
            progressFrame.setComplete();
            // Only documents queued in moveList are removed, and only after the import succeeded.
            if (moving && succeeded) {
                sourceDocumentList.removeAll(moveList);
            }
            return;
        }


        // Move path. A document already in the destination under its own name is not treated as
        // clashing with itself. Unlike the copy path, aliases are not skipped and several matches
        // need no extra handling.
        List<AnnotatedPluginDocument> forSkipping = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> trash = new ArrayList<AnnotatedPluginDocument>();
        for(int i=0; i<size; i++) {
            final AnnotatedPluginDocument newDoc = documents.get(i);
            AnnotatedPluginDocument previousDoc = null;
            if(existingByName.containsKey(newDoc.getName())) {
                Collection<AnnotatedPluginDocument> matches = existingByName.get(newDoc.getName());
                if(matches.size() == 1) {
                    previousDoc = matches.iterator().next();
                }
                if(previousDoc == newDoc) {
                    previousDoc = null;
                }
            }            
            // Same prompt rules as the copy path: a repeat answer is reused, and Skip aborts the
            // whole transfer.
            if (replacePolicyParam == DocumentImporter.DuplicateNamePolicy.promptAndReplace && previousDoc != null) {
                if(replaceChoice.get() == null || !replaceChoice.get().isRepeat()) {
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            replaceChoice.set(showReplaceDialog(newDoc, documents.size() > 1));
                        }
                    });
                    if(replaceChoice.get() == ReplacePolicy.CANCEL) {
                        progressFrame.setComplete();
                        return;
                    }
                }
                // The old document is deleted before the move, and the new one is indexed so later
                // same-name documents see two matches.
                if(replaceChoice.get() == ReplacePolicy.REPLACE) {
                    trash.add(previousDoc);
                    existingByName.put(newDoc.getName(), newDoc);
                }
                else if(replaceChoice.get() == ReplacePolicy.KEEP_SAME_NAME) {
                    existingByName.put(newDoc.getName(), newDoc);
                }
                else {
                    forSkipping.add(newDoc);
                }
            }
        }
        // Each delete failure is reported and the loop goes on, but a cancel stops before anything
        // is moved.
        for(AnnotatedPluginDocument rubbish : trash) {
            try {
                destination.removeDocument(rubbish, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                ErrorUtilities.a("Failed to replace document", e);
            }
            if (progressFrame.isCanceled()) {
                return;
            }
        }

        // All documents except skipped ones, kept in their original order.
        List<AnnotatedPluginDocument> docsToMove = new ArrayList<AnnotatedPluginDocument>();
        docsToMove.addAll(documents);
        docsToMove.removeAll(forSkipping);
        try {
            // A move failure is reported, and the documents are still selected and the frame
            // completed unless cancelled.
            source.moveDocuments(docsToMove, destination, progressFrame);
        } catch (DatabaseServiceException e) {
            ErrorUtilities.a("Failed to update Local Documents", e);
        }
        if (progressFrame.isCanceled()) {
            return;
        }
        if(!isClearAfterTransfer()) {
            selectDocuments(docsToMove);
        }
        progressFrame.setComplete();
    }

    /**
     * Collects the URNs in list order and selects them all in one call.
     */
    private static void selectDocuments(List<? extends AnnotatedPluginDocument> newDocs) {
        List<URN> selectedDocs = new ArrayList<URN>();
        for(AnnotatedPluginDocument doc : newDocs) {
            selectedDocs.add(doc.getURN());
        }
        DocumentUtilities.selectDocuments(selectedDocs);
    }

    /**
     * Every document must sit in a writable database that is either local along with the
     * destination or shares the destination's root ID. One failing document gives false, and an
     * empty list gives true.
     */
    public boolean canTransferTo(WritableDatabaseService destination) {
        for(AnnotatedPluginDocument doc : documents) {
            DatabaseService source = doc.getDatabase();
            if(!(source instanceof WritableDatabaseService)) {
                return false;
            }
            WritableDatabaseService realSource = (WritableDatabaseService)source;
            if(realSource.isLocal() && destination.isLocal()) {
                continue;
            }
            if(realSource.getDatabaseRoot().getUniqueID().equals(destination.getDatabaseRoot().getUniqueID())) {
                continue;
            }
            return false;
        }
        return true;
    }

    public void setClearAfterTransfer(boolean clearAfterTransfer) {
        this.clearAfterTransfer = clearAfterTransfer;
    }

    public boolean isClearAfterTransfer() {
        return clearAfterTransfer;
    }

    /**
     * Offers Keep Both, Replace and Cancel. With more than one document an apply-to-all option is
     * shown and its answer becomes the repeat flag. Cancel maps to CANCEL, which both callers
     * treat as stopping the whole transfer. Any other result throws.
     */
    private static ReplacePolicy showReplaceDialog(AnnotatedPluginDocument docToReplace, boolean hasMorethanOneDoc) {
        String title = "Duplicates found";
        Dialogs.DialogAction keep = new Dialogs.DialogAction("Keep Both") {
            public boolean performed(GDialog options) {
                return true;
            }
        };
        Dialogs.DialogAction replace = new Dialogs.DialogAction("Replace") {
            public boolean performed(GDialog options) {
                return true;
            }
        };
        Dialogs.DialogAction skip = Dialogs.CANCEL;

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                new Dialogs.DialogAction[] { keep, replace, skip }, title, null,
                Dialogs.DialogIcon.WARNING);
        String message = String.format(
                "<html>A document named <b>%1$s</b> already exists in this " +
                        "folder.<br><br>Do you want to replace it?</html>",
                docToReplace.getName());
        ReplacePolicy replacePolicy = null;

        boolean repeatAnswer = false;
        Object result;
        if (hasMorethanOneDoc) {
            Dialogs.Result r = Dialogs.showApplyToAllDialog(options, message);
            result = r.button;
            repeatAnswer = r.applyToAll;
        }
        else {
            result = Dialogs.showDialog(options, message, null);
        }

        if (result.equals(keep)) {
            replacePolicy = ReplacePolicy.KEEP_SAME_NAME;
            replacePolicy.setRepeat(repeatAnswer);
            return replacePolicy;
        }
        else if (result.equals(replace)) {
            replacePolicy = ReplacePolicy.REPLACE;
            replacePolicy.setRepeat(repeatAnswer);
            return replacePolicy;
        }
        else if (result.equals(skip)) {
            replacePolicy = ReplacePolicy.CANCEL;
            replacePolicy.setRepeat(repeatAnswer);
            return replacePolicy;
        }
        else {
            throw new IllegalStateException("Dialogs returned funny result: " + result);
        }
    }

    /**
     * URN strings in the same order as the documents.
     */
    public String[] getDocumentUrns(){
        String[] result = new String[documents.size()];
        for (int i = 0; i < documents.size(); i++) {
            result[i] = documents.get(i).getURN().toString();
        }
        return result;
    }

    /**
     * Decides from the first document alone.
     */
    public boolean isInLocalRepository(){
        return documents.get(0).isInLocalRepository();
    }

    public boolean isEmpty() {
        return documents.size() == 0;
    }
}
