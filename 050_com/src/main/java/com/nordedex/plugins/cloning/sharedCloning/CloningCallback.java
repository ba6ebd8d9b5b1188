package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * An {@link DocumentOperation.OperationCallback} wrapper that provides methods for dealing with pending results
 */
public class CloningCallback extends DocumentOperation.OperationCallback.Wrapper {
    /**
     * Every document passed through addDocument is recorded here, so removeIntermediateDocuments
     * can delete it later.
     */
    List<URN> addedUrns = new ArrayList<>();
    /**
     * All group maps are keyed by groupId. buildGroupDocuments reads ids 0 to n-1, so groups must
     * be initialized with consecutive ids starting at 0.
     */
    HashMap<Integer,ArrayList<SequenceDocument>> pendingSequencesByGroup = new HashMap<>();
    HashMap<Integer,String> namesByGroup = new HashMap<>();
    HashMap<Integer,String> descriptionsByGroup = new HashMap<>();
    HashMap<Integer,URN> urnsByGroup = new HashMap<>();
    HashMap<Integer, ArrayList<SequenceListOnDisk<SequenceDocument>>> flushedListsByGroup = new HashMap<>();
    List<SequenceDocument> pendingPrimers = new ArrayList<>();
    List<SequenceDocument> pendingIntermediates = new ArrayList<>();
    List<SequenceListOnDisk<SequenceDocument>> primerLists = new ArrayList<>();
    List<SequenceListOnDisk<SequenceDocument>> intermediateLists = new ArrayList<>();
    private final int maxSequences;
    /**
     * This counts sequences added to any group since the last flush, so all groups share one
     * memory budget.
     */
    private int sequenceCount = 0;

    /**
     * Constructor for this wrapper
     * @param callback the callback to delegate addDocument() calls to
     * @param sequencesPerMemoryList the number of pending sequences to keep in memory before flushing to a temp file on disk
     */
    public CloningCallback(DocumentOperation.OperationCallback callback, int sequencesPerMemoryList) {
        super(callback);
        this.maxSequences = sequencesPerMemoryList;
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean dontSelectDocumentWhenComplete, ProgressListener progress) throws DocumentOperationException {
        // The URN is taken from the returned document, not from the one passed in.
        AnnotatedPluginDocument result = super.addDocument(document, dontSelectDocumentWhenComplete, progress);
        addedUrns.add(result.getURN());
        return result;
    }

    /**
     * create the group and initialize storage
     * @param groupId an index of the group
     * @param name the name for the resulting SequenceListDocument
     * @param description the description for the resulting SequenceListDocument
     */
    public void initGroup(int groupId, String name, String description){
        namesByGroup.put(groupId,name);
        descriptionsByGroup.put(groupId,description);
        flushedListsByGroup.put(groupId, new ArrayList<>());
        pendingSequencesByGroup.put(groupId,new ArrayList<>());
        urnsByGroup.put(groupId, URN.generateUniqueLocalURN("cloning"));
    }

    /**
     * add a resulting sequence to its group.
     * might throw a DocumentOperationException after writing pending groups to temp files
     * @param groupId the resulting sequence doc's group's index
     * @param sequenceDocument the sequence
     * @param progressListener the progress listener
     * @throws DocumentOperationException
     */
    public void addSequenceToGroup(int groupId, SequenceDocument sequenceDocument, ProgressListener progressListener) throws DocumentOperationException {
        // The count spans all groups. When it passes maxSequences, every group is flushed before
        // the new sequence is stored. With maxSequences 100, the 101st call flushes 100 and keeps
        // 1. Because the count restarts at 0 after that, later flushes can hold up to 101 pending.
        sequenceCount++;
        if(sequenceCount > maxSequences){
            sequenceCount = 0;
            CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, pendingSequencesByGroup.size());
            for (int i : pendingSequencesByGroup.keySet()) {
                subProgress.beginSubtask();
                flushGroup(i, subProgress);
            }
        }
        // groupId must have gone through initGroup first, or get returns null here.
        pendingSequencesByGroup.get(groupId).add(sequenceDocument);
    }

    /**
     * add a primer to the primers doc.
     * might throw a DocumentOperationException after writing pending primers to a temp file
     * @param primer the primer to add
     * @throws DocumentOperationException
     */
    public void addPrimer(SequenceDocument primer) throws DocumentOperationException {
        pendingPrimers.add(primer);
        // Primers and intermediates each have their own threshold, separate from the group count.
        if(pendingPrimers.size() > maxSequences){
            flushPrimers();
        }
    }
    /**
     * add an intermediate sequence to the intermediates doc
     * might throw a DocumentOperationException after writing pending intermediates to a temp file
     * @param intermediate the intermediate sequence to add
     * @throws DocumentOperationException
     */
    public void addIntermediate(SequenceDocument intermediate) throws DocumentOperationException {
        pendingIntermediates.add(intermediate);
        if(pendingIntermediates.size() > maxSequences){
            flushIntermediates();
        }
    }

    private void flushPrimers() throws DocumentOperationException {
        if(pendingPrimers.size() > 0){
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for (SequenceDocument pendingPrimer : pendingPrimers) {
                builder.addSequence(pendingPrimer, ProgressListener.EMPTY);
            }
            builder.toSequenceList(ProgressListener.EMPTY);
            primerLists.add(builder.getSequenceList());
        }
        pendingPrimers.clear();
    }
    private void flushIntermediates() throws DocumentOperationException {
        if(pendingIntermediates.size() > 0){
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for (SequenceDocument pendingPrimer : pendingIntermediates) {
                builder.addSequence(pendingPrimer, ProgressListener.EMPTY);
            }
            builder.toSequenceList(ProgressListener.EMPTY);
            intermediateLists.add(builder.getSequenceList());
        }
        pendingIntermediates.clear();
    }

    /**
     * save the primers and intermediates lists to documents
     * might throw a DocumentOperationException or DatabaseServiceException
     * @param cloningFolder the folder whose Primers and Intermediates subfolders receive the results
     * @param sourceDocName the name used in the descriptions of the saved documents
     * @throws DocumentOperationException
     * @throws DatabaseServiceException
     */
    public void saveResults(String cloningFolder, String sourceDocName) throws DocumentOperationException, DatabaseServiceException {
        // With a null cloningFolder the subfolders sit at the top level. For example, "Clones"
        // gives "Clones/Primers", and null gives "Primers".
        String prefix = cloningFolder == null ? "" : cloningFolder + "/";
        String primersFolder = prefix + "Primers";
        String intermediatesFolder = prefix + "Intermediates";
        // Flushing first puts any sequences still in memory into the temp lists merged below.
        flushPrimers();
        flushIntermediates();
        if(primerLists.size() > 0){
            setSubFolder(primersFolder);
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            // All temp lists are merged, in order, into a single Primers document.
            for(SequenceListOnDisk<SequenceDocument> list : primerLists){
                for(SequenceDocument seq : list){
                    builder.addSequence(seq, ProgressListener.EMPTY);
                }
            }
            DefaultSequenceListDocument doc = builder.toSequenceListDocument(ProgressListener.EMPTY);
            doc.setName("Primers");
            doc.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Primers from " + sourceDocName);
            // This goes through this class's addDocument, so the saved document's URN is also
            // recorded in addedUrns.
            addDocument(doc, true, ProgressListener.EMPTY);
            // The subfolder is restored so that later documents land in the cloning folder and not
            // in Primers.
            setSubFolder(cloningFolder);
        }
        if(intermediateLists.size() > 0){
            // This follows the same steps as the primers block, writing into the Intermediates
            // subfolder.
            setSubFolder(intermediatesFolder);
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for(SequenceListOnDisk<SequenceDocument> list : intermediateLists){
                for(SequenceDocument seq : list){
                    builder.addSequence(seq, ProgressListener.EMPTY);
                }
            }
            DefaultSequenceListDocument doc = builder.toSequenceListDocument(ProgressListener.EMPTY);
            doc.setName("Intermediates");
            doc.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Intermediates from " + sourceDocName);
            addDocument(doc, true, ProgressListener.EMPTY);
            setSubFolder(cloningFolder);
        }
    }

    /**
     * build sequenceListDocuments for each group;
     * might throw a DocumentOperationException
     * @param progressListener the progress listener
     * @return the resulting sequence list documents
     * @throws DocumentOperationException
     */
    public ArrayList<DefaultSequenceListDocument> buildGroupDocuments(final ProgressListener progressListener) throws DocumentOperationException {
        ArrayList<DefaultSequenceListDocument> result = new ArrayList<>();
        // Each group gets two subtasks, one for adding sequences and one for building the
        // document. Empty groups still use up both so the progress total stays correct.
        final CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, namesByGroup.size() * 2);
        // The ids are read as 0 to size-1, which relies on initGroup being called with consecutive
        // ids.
        for (int i = 0; i < namesByGroup.size(); i++) {
            String name = namesByGroup.get(i);
            String description = descriptionsByGroup.get(i);
            compositeProgress.beginSubtask();
            // The flushed part counts lists, not sequences. This is still sound because flushGroup
            // never stores an empty list.
            if(flushedListsByGroup.get(i).size()+ pendingSequencesByGroup.get(i).size() > 0){
                int count = flushedListsByGroup.get(i).stream().map(AbstractCollection::size)
                        .reduce(0, Integer::sum) + pendingSequencesByGroup.get(i).size();
                CompositeProgressListener subProgress = new CompositeProgressListener(compositeProgress, count);
                // The alphabet comes from the first sequence, so a group is treated as having one
                // alphabet throughout.
                SequenceDocument firstSequence = flushedListsByGroup.get(i).size() > 0 ? flushedListsByGroup.get(i).get(0).get(0) :
                        pendingSequencesByGroup.get(i).get(0);
                SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false,
                        firstSequence instanceof NucleotideSequenceDocument ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false);
                // Flushed lists are added before pending sequences, which keeps the order in which
                // sequences were added.
                for(SequenceListOnDisk<SequenceDocument> list : flushedListsByGroup.get(i)){
                    for (SequenceDocument sequenceDocument : list) {
                        subProgress.beginSubtask();
                        builder.addSequence(sequenceDocument, subProgress);
                    }
                }
                for (SequenceDocument sequenceDocument : pendingSequencesByGroup.get(i)) {
                    subProgress.beginSubtask();
                    builder.addSequence(sequenceDocument, subProgress);
                }
                compositeProgress.beginSubtask();
                DefaultSequenceListDocument doc = builder.toSequenceListDocument(compositeProgress);
                doc.setName(name);
                doc.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
                result.add(doc);
            }
            else {
                // An empty group produces no document but still moves progress forward.
                compositeProgress.beginSubtask();
            }
        }
        return result;
    }

    private void flushGroup(int groupId, ProgressListener progressListener) throws DocumentOperationException {
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 1);
        subProgress.beginSubtask();
        // Returning early here keeps empty lists out of flushedListsByGroup, which
        // buildGroupDocuments depends on.
        if(pendingSequencesByGroup.get(groupId).size() < 1){
            subProgress.setComplete();
            return;
        }
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false,
                pendingSequencesByGroup.get(groupId).get(0) instanceof NucleotideSequenceDocument
                        ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false);
        for (SequenceDocument sequenceDocument : pendingSequencesByGroup.get(groupId)) {
            builder.addSequence(sequenceDocument, subProgress);
        }
        builder.toSequenceList(subProgress);
        flushedListsByGroup.get(groupId).add(builder.getSequenceList());
        // A fresh list replaces the old one instead of clearing it.
        pendingSequencesByGroup.put(groupId, new ArrayList<>());
    }

    /**
     * remove the intermediate documents created in this run
     * might throw a DatabaseServiceException or DocumentOperationException
     * @param dbs        the database service
     * @param callback   the progress listener
     * @throws DatabaseServiceException
     * @throws DocumentOperationException
     */
    public void removeIntermediateDocuments(WritableDatabaseService dbs, final ProgressListener callback) throws DatabaseServiceException, DocumentOperationException {
        // This removes every document added through this callback, including the Primers and
        // Intermediates documents from saveResults.
        List<AnnotatedPluginDocument> docsToRemove = DocumentUtilities.getDocumentsByURN(addedUrns, false);
        // Documents that can no longer be found are dropped. The assertion fails only when
        // assertions are enabled; otherwise the case is logged and the rest are still removed.
        if (docsToRemove.removeIf(Objects::isNull)) {
            assert false : "Intermediate documents shouldn't be null";
            Logs.info("Tried to clean up intermediate document,s but some were null");
        }
        dbs.removeDocuments(docsToRemove, callback);
    }
}
