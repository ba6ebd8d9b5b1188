/*
 * Implements the local BLAST service. retrieveHits launches the search through LocalBlastRunner,
 * which writes results into a pipe, while the calling thread parses the XML from that pipe into
 * hit documents with either a collating loader or a per-hit loader. After parsing, any error the
 * search thread recorded is rethrown and any load warning goes to the callback.
 * retrieveHitsFromDocuments later fetches full hit sequences for chosen hits, either from the
 * database's annotation index by stored file offsets or by scanning the database FASTA file for
 * matching headers. The remaining methods supply the fixed settings and description text that the
 * BLAST service base class asks for.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastService;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastHitDocumentFactory;
import com.nordedex.plugins.ncbi.blast.BlastHitLoader;
import com.nordedex.plugins.ncbi.blast.BlastHitUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastResultCollector;
import com.nordedex.plugins.ncbi.blast.BlastXmlReader;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.Interval;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.XmlStreamSource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;

import unnamed.DatabasePaths;
import unnamed.LocalDatabaseFiles;

public class LocalBlastService extends AbstractBlastService {

    protected LocalBlastService(GeneiousService geneiousService) {
        super(geneiousService);
    }

    protected LocalBlastService() {
    }

    @Override
    public void retrieveHits(SequenceSelectionWithDocuments query, Map<String, String> queryOptions, BlastDatabase db, BlastProgram blastProgram, RetrieveCallback callback, int hitLimit, int previousRetrievedHits, boolean includeHitMSAs, boolean collateMSAs, boolean keepExistingAlignments) throws DatabaseServiceException {
        // Checked before any dialog or process, so a canceled request starts nothing.
        if (callback.isCanceled()) {
            throw new DocumentRetrievalCanceledException();
        }

        if (includeHitMSAs) {
            // The index matters only when hit alignments were requested; the user can cancel here,
            // or go on with annotation turned off for this search.
            if (!LocalDatabaseFiles.hasAnnotationIndex(db.databaseName, blastProgram.databaseSequenceType)) {
                boolean ok = Dialogs.showOkCancelDialog("This database does not have annotations stored. Result hits will not be annotated.", "Database does not contain annotations", null, Dialogs.DialogIcon.INFORMATION);
                if (!ok) {
                    throw new DocumentRetrievalCanceledException();
                }
                // Only this method's local copy of the flag changes.
                includeHitMSAs = false;
            }
        }

        // The duplicate-name marker is stripped so the runner gets the real database name.
        String database = getDatabaseBaseName(db);

        // Reading end of the pipe; the runner connects the writing end. This thread parses while
        // the search thread writes, so both run at once.
        PipedInputStream xmlInput = new PipedInputStream();
        try {
            // The search thread is already running when this returns.
            LocalBlastRunner runner = startRunner(queryOptions, blastProgram, callback, database, xmlInput, query);

            // The weights give hit retrieval 95% of the progress and collation the last 5%.
            CompositeProgressListener progress = new CompositeProgressListener(callback, 0.95, 0.05);
            progress.beginSubtask("Retrieving hits");

            BlastHitLoader xmlToDocuments;
            try {
                if (collateMSAs) {
                    // The collating loader gathers hits into sequence lists that are added after
                    // reading; the per-hit loader also gets the database and program, and may load
                    // annotations while includeHitMSAs is still true.
                    xmlToDocuments = new CollatingHitLoader(callback, progress, hitLimit, -1, "Load", query, this);
                } else {
                    xmlToDocuments = new LocalHitLoader(callback, progress, hitLimit, -1, "Load", query, database, blastProgram, this, includeHitMSAs);
                }
                // Reads the pipe until the stream ends or the reader stops, passing hits to the
                // loader up to hitLimit.
                createStreamReader(xmlInput).read(xmlToDocuments, hitLimit, null, callback);

                progress.beginSubtask("Collating documents");

                // Collated output is added as at most two list documents; a list with no amino
                // acid or nucleotide sequences is skipped.
                if (collateMSAs) {
                    CollatingHitLoader collatingLoader = (CollatingHitLoader)xmlToDocuments;
                    DefaultSequenceListDocument collatedSequences = collatingLoader.getCollatedSequences();
                    DefaultSequenceListDocument proteinSequences = collatingLoader.getProteinSequences();
                    for (DefaultSequenceListDocument seqList : new DefaultSequenceListDocument[] {collatedSequences, proteinSequences}) {
                        int numSequences = seqList.getAminoAcidSequences().size() + seqList.getNucleotideSequences().size();
                        if(numSequences > 0) {
                            callback.add(seqList, null);
                        }
                    }
                }
            } catch (DatabaseServiceException e) {
                // A read failure is rethrown only if the search produced output. If it printed
                // nothing, the method returns quietly, skipping the stored-error check and the
                // load warnings.
                if (runner.isFinished()) {
                    throw e;
                }
                return;
            }

            // Reached only after parsing succeeds; it first rethrows any error stored by the
            // search thread, then reports the loader's warning.
            reportLoadWarnings(callback, runner, xmlToDocuments);
        } finally {
            // Closing the reading end in every case breaks the pipe, so a search thread still
            // writing gets an IOException instead of blocking on a full buffer.
            GeneralUtilities.attemptClose(xmlInput);
        }
    }

    private static LocalBlastRunner startRunner(Map<String, String> queryOptions, BlastProgram program, RetrieveCallback callback, String database, PipedInputStream xmlInput, SequenceSelectionWithDocuments query) throws DatabaseServiceException {
        LocalBlastRunner runner = new LocalBlastRunner(queryOptions, database, query.getSequences(), program, callback, xmlInput);
        runner.startExecution();
        return runner;
    }

    private static BlastXmlReader createStreamReader(InputStream xmlInput) {
        // Every read error is reported with the same fixed message, whatever path is passed.
        return new BlastXmlReader(1, new XmlStreamSource(xmlInput), "load", false) {
            @Override
            public String getErrorMessage(String executablePath) {
                return "Failed to read input";
            }
        };
    }

    private static void reportLoadWarnings(RetrieveCallback callback, LocalBlastRunner runner, BlastResultCollector xmlToDocuments) throws DatabaseServiceException {
        // Throws if the search thread has stored an error by now; otherwise the warning check
        // follows.
        runner.awaitExecution();

        // A null warning means there is nothing to report, and no warning is issued.
        String warning = xmlToDocuments.getLoadWarning(false);
        if(warning != null) {
            callback.issueWarning(warning, "Not All Hits Loaded");
        }
    }

    /**
     * Performs the same property-field setup that retrieveHitsFromDocuments does, for callers in
     * this package.
     */
    void applyPropertyFields(RetrieveCallback callback) {
        callback.setPropertyFields(getDisplayableFields(), getDefaultSortField());
    }

    /**
     * Finds the actual database name by stripping the suffix that is added to the names of duplicate databases,
     * e.g "dbname_Geneious_says_duplicate_DBNAME_#[0123456789]"
     */
    static String getDatabaseBaseName(BlastDatabase database) {
        String fullName = database.databaseName;
        String pattern = "_Geneious_says_duplicate_DBNAME_#[0123456789]";
        // Everything from the first occurrence of the marker onward is dropped, so "nt" followed
        // by the marker and a digit gives "nt"; a name without the marker is returned unchanged.
        int index = fullName.indexOf(pattern);
        String actualName;
        if (index != -1) {
            actualName = fullName.substring(0, index);
        } else {
            actualName = fullName;
        }
        return actualName;
    }

    /**
     * Retrieve more information for a document created by BLAST using the {@link #retrieveHits}
     * method.
     *
     * @param program blast program
     * @param documents documents to retrieve more information for
     * @param callback Callback through which to add documents
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException if any error occurs
     */
    @Override
    public void retrieveHitsFromDocuments(BlastProgram program, AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] downloadRequests) throws DatabaseServiceException {
        // Fields are set even for an empty array, in which case nothing else happens.
        callback.setPropertyFields(getDisplayableFields(), getDefaultSortField());
        if(documents.length > 0) {
            List<AnnotatedPluginDocument> s = new ArrayList<AnnotatedPluginDocument>();
            s.addAll(Arrays.asList(documents));

            // The database comes from the first document only, and that one database is used for
            // every document in the array.
            String databaseName = (String)documents[0].getDocumentOrThrow(DatabaseServiceException.class).getFieldValue(AbstractBlastHitDocument.DATABASE_FIELD.getCode());
            String path = LocalBlastSettings.getInstance().getBlastInstallationPath();
            String databaseBaseName = DatabasePaths.normalize(databaseName);
            // Hits are read from the annotation index when one exists for this sequence type,
            // otherwise from the FASTA file in the installation folder.
            if(LocalDatabaseFiles.hasAnnotationIndex(databaseBaseName, program.databaseSequenceType)) {
                retrieveSequencesFromIndex(program, callback, s, databaseBaseName, path);
            } else {
                retrieveSequencesFromFasta(program, callback, s, databaseBaseName, path);
            }
        }
    }

    /** Loads the annotations for this document from the local BLAST index files of the database it came from.
     * @throws HitRetrievalException if the annotations could not be read
     */
    void loadAnnotations(BlastProgram db, LocalBlastHitDocument hitDoc, String databasePath) throws HitRetrievalException {
        DataInputStream input;
        try {
            // The hit document stores the position of its own entry in the index file, so seeking
            // there and reading one sequence gives its database record.
            RandomAccessFile file = new RandomAccessFile(LocalDatabaseFiles.getIndexFile(databasePath, db.databaseSequenceType), "r");
            file.seek(Long.valueOf(hitDoc.getIndexOffset()));

            // Reads through a 64-byte buffer; only one sequence is decoded from this position.
            input = new DataInputStream(new BufferedInputStream(new com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile(file), 64));
            SequenceDocument temp = com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities.readSequence(input);
            Interval interval = hitDoc.getHitInterval();

            // Annotations from the record are copied onto the hit document's sequence at index 1,
            // relative to the hit interval.
            BlastHitUtilities.copyAnnotations(temp, (EditableSequenceDocument)hitDoc.getSequence(1), interval);
        } catch (IOException e) {
            // The failure is reported against this hit's name.
            throw new HitRetrievalException(hitDoc.getName(), "Failed to load annotations from database: " + e.getMessage(), true, false);
        }
    }

    private void retrieveSequencesFromIndex(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> s, String databaseBaseName, String rawDbPath) throws DatabaseServiceException {
        try {
            for (AnnotatedPluginDocument annotatedDocument : s) {
                // Each document must wrap a LocalBlastHitDocument; any other hit type makes the
                // cast fail.
                LocalBlastHitDocument hitDocument = (LocalBlastHitDocument)BlastHitUtilities.getHitDocument(annotatedDocument.getDocumentOrThrow(DatabaseServiceException.class));
                // A new handle is opened for each hit and positioned at that hit's stored offset.
                RandomAccessFile file = new RandomAccessFile(LocalDatabaseFiles.getIndexFile(databaseBaseName, program.databaseSequenceType), "r");
                file.seek(Long.valueOf(hitDocument.getIndexOffset()));

                DataInputStream input = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(file), 64));
                // An editable copy is made so the hit annotation can be added to it.
                DefaultSequenceDocument temp = SequenceUtilities.createSequenceCopyEditable(DataInputOutputUtilities.readSequence(input));

                Interval hitLocation = hitDocument.getHitInterval();

                // A flanking length of -1 skips the shift. Hit 100..200 with 20 flanking gives
                // offset max(0, 100-1-20) = 79, so the annotation becomes 21..121. For a hit at
                // 5..50 the offset clamps to 0 and nothing moves.
                if (hitDocument.getFlankingLength() != -1) {
                    int offset = Math.max(0, Math.min(hitLocation.getStart(), hitLocation.getEnd()) - 1 - hitDocument.getFlankingLength());
                    hitLocation = new Interval(hitLocation.getStart() - offset, hitLocation.getEnd() - offset);
                }

                SequenceAnnotation blastHit = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                blastHit.addInterval(new SequenceAnnotationInterval(hitLocation.getStart(), hitLocation.getEnd()));
                // Extra fields carry the hit ID and the original, unshifted hit coordinates with
                // the new document.
                Map<String,Object> fields = new HashMap<String,Object>();
                fields.put(AbstractBlastHitDocument.HIT_ID_FIELD.getCode(), hitDocument.getHitId());
                fields.put(AbstractBlastHitDocument.HIT_START_FIELD.getCode(), hitDocument.getHitInterval().getStart());
                fields.put(AbstractBlastHitDocument.HIT_END_FIELD.getCode(), hitDocument.getHitInterval().getEnd());


                temp.addSequenceAnnotation(blastHit);


                // A true return from add stops the whole retrieval as a cancellation.
                if(callback.add(DocumentUtilities.createAnnotatedPluginDocument(temp), fields)) {
                    throw new DocumentRetrievalCanceledException();
                }
            }
            // The working list is emptied once every hit is added; it is a copy made in
            // retrieveHitsFromDocuments, so the input array is untouched.
            s.clear();
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Error reading database file: " + e.getMessage(), false);
        }

    }

    private void retrieveSequencesFromFasta(BlastProgram program, RetrieveCallback callback, List<AnnotatedPluginDocument> s, String databaseBaseName, String rawDbPath) throws DatabaseServiceException {
        // get the path of the database (what blast uses internally)
        File file = new File(rawDbPath + File.separator + LocalDatabaseFiles.getDatabaseFileName(databaseBaseName, program.databaseSequenceType));

        BufferedReader br = null;
        // read in sequence that matches documents.
        try {
            br = new BufferedReader(new FileReader(file));
            String previousLine = br.readLine();
            while ((previousLine != null)) {
                // Skips any lines before the next header; reaching the end of the file ends the
                // scan normally, and unmatched documents get no result.
                while(previousLine != null && !previousLine.startsWith(">")) {
                    previousLine = br.readLine();
                }
                if(previousLine == null) {
                    return;
                }
                if (previousLine.startsWith(">")) {//found sequence
                    // Cancellation is checked once per header.
                    if(callback.isCanceled()) {
                        throw new DocumentRetrievalCanceledException();
                    }
                    // The header text after '>' is trimmed and matched loosely, so a document
                    // named "X1" with description "protein A" matches the header ">X1 protein A".
                    List<AnnotatedPluginDocument> docs = filterDocumentsByName(s, previousLine.substring(1).trim(), false);
                    if (docs.size() != 0) {
                        StringBuilder sequence = new StringBuilder();
                        // Sequence lines are joined until the next header, which stays in
                        // previousLine for the next pass of the outer loop.
                        while ((previousLine = br.readLine()) != null && !previousLine.startsWith(">")) {
                            sequence.append(previousLine);
                        }

                        String seqString = sequence.toString();
                        for (AnnotatedPluginDocument annotatedDocument : docs) {
                            AbstractBlastHitDocument pdoc = BlastHitUtilities.getHitDocument(annotatedDocument.getDocumentOrThrow(DatabaseServiceException.class));
                            Interval interval = pdoc.getHitInterval();

                            String hitSequence = seqString;
                            if (pdoc.getFlankingLength() != -1) {
                                int offset = Math.max(0, Math.min(interval.getStart(), interval.getEnd()) - 1 - pdoc.getFlankingLength());
                                // On a 1000-letter record, hit 100..200 with flanking 20 gives
                                // offset 79 and substring(79, 220), which is 141 letters, with the
                                // hit rebased to 21..121. The end is capped at the record length.
                                hitSequence = seqString.substring(offset, Math.min(seqString.length(), Math.max(interval.getStart(), interval.getEnd()) + pdoc.getFlankingLength()));
                                interval = new Interval(interval.getStart() - offset, interval.getEnd() - offset);
                            }

                            SequenceAnnotation blastHit = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                            blastHit.addInterval(new SequenceAnnotationInterval(interval.getStart(), interval.getEnd()));
                            
                            Map<String,Object> fields = new HashMap<String,Object>();
                            fields.put(AbstractBlastHitDocument.HIT_ID_FIELD.getCode(), pdoc.getHitId());
                            fields.put(AbstractBlastHitDocument.HIT_START_FIELD.getCode(), pdoc.getHitInterval().getStart());
                            fields.put(AbstractBlastHitDocument.HIT_END_FIELD.getCode(), pdoc.getHitInterval().getEnd());

                            Date creationDate = annotatedDocument.getCreationDate();
                            String desc = annotatedDocument.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
                            String name = annotatedDocument.getName();
                            DefaultSequenceDocument seq;
                            // The residue type comes from the program's database type, not from
                            // the record itself.
                            if(program.databaseSequenceType == SequenceType.AMINO_ACID) {
                                seq = new DefaultAminoAcidSequence(name, desc, hitSequence, creationDate);
                            } else {
                                seq = new DefaultNucleotideSequence(name, desc, hitSequence, creationDate);
                            }
                            seq.addSequenceAnnotation(blastHit);
                            // A true return from add closes the reader and cancels the retrieval.
                            if(callback.add(seq, fields)) {
                                br.close();
                                throw new DocumentRetrievalCanceledException();
                            }
                        }
                    } else {
                        // A record that matches no document is skipped line by line until the next
                        // header.
                        do {//move on to next sequence (assumes there is no '>' inside a sequence)
                            previousLine = br.readLine();
                        } while ((previousLine != null) && !previousLine.startsWith(">"));
                    }
                    // Matched documents are removed so a later record with the same header text
                    // does not produce them again.
                    s.removeAll(docs);
                    if(previousLine == null) {
                        return;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw new DatabaseServiceException("Could not find the database file: \n" + file.getAbsolutePath(), false);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Error reading database file: " + e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(br);
        }
    }

    /**
     * In exact mode only the name is compared. Otherwise the header must equal the description, or
     * the trimmed name and description joined by one space. Every document's content is loaded
     * first, so a document that cannot be loaded throws even in exact mode.
     */
    private List<AnnotatedPluginDocument> filterDocumentsByName(List<AnnotatedPluginDocument> documents, String searchName, boolean exact) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> filteredDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            String description = annotatedDocument.getDocumentOrThrow(DatabaseServiceException.class).getDescription();
            if (exact) {
                if (searchName.equals(annotatedDocument.getName())) {
                    filteredDocuments.add(annotatedDocument);
                }
            } else {
                String combinedName = annotatedDocument.getName().trim() + " " + description.trim();
                if (searchName.equals(description) || searchName.equals(combinedName)) {
                    filteredDocuments.add(annotatedDocument);
                }
            }
        }
        return filteredDocuments;
    }

    @Override
    protected int findMatchingDocumentIndex(AnnotatedPluginDocument documentToSave, AnnotatedPluginDocument[] documents) {
        // A document whose content is not loaded cannot be compared and gets -1.
        SequenceDocument s1 = (SequenceDocument)documentToSave.getDocumentOrNull();
        if(s1 == null) {
            return -1;
        }
        String name = documentToSave.getName();
        for(int i = 0; i < documents.length; i++) {
             // The first document with the same name and the same sequence wins.
             if(documents[i].getName().equals(name) && BlastHitUtilities.isSameSequence(s1, documents[i])) {
                 return i;
             }
            PluginDocument document = documents[i].getDocumentOrNull();
            // A combined alignment-and-sequence document also matches when either part carries the
            // name, without any sequence comparison.
            if(document instanceof CombinedAlignmentAndSequenceDocument) {
                CombinedAlignmentAndSequenceDocument sa = (CombinedAlignmentAndSequenceDocument)document;
                if(sa.getAlignmentDocument().getName().equals(name) || sa.getSequenceDocument().getName().equals(name)) {
                    return i;
                }
             }
        } 
        return -1;
    }

    /**
     * One factory instance is returned by every call to getDocumentFactory.
     */
    private LocalBlastHitDocumentFactory documentFactory = new LocalBlastHitDocumentFactory();
    @Override
    public BlastHitDocumentFactory getDocumentFactory() {
        return documentFactory;
    }

    @Override
    protected String getExtraArguments() {
        // No extra arguments are added for local searches.
        return "";
    }

    @Override
    public String getFilePrefix() {
        return "localblast_";
    }

    /**
     * These three flags all report that this service searches locally.
     */
    @Override
     public boolean usesLocalDatabase() {
        return true;
    }

    @Override
    public boolean isLocalSearch() {
        return true;
    }

    @Override
    public String buildServiceDescription(BlastProgram program, List<BlastDatabase> dbs) {
        // Built as HTML text: a paragraph about the program, then a heading and one bold entry per
        // database. An empty list leaves the heading with no entries.
        String description = "The <b>" + program.programName + "</b> service " + program.description + "<br><br>\n" +
                "Like all local blast services, " + program.programName + " allows you to submit a sequence to a local BLAST database.<br><br>\n";

        description += "<h2>Available databases</h2>";
        for (BlastDatabase db : dbs) {
            description += "<b>" + db.displayName + "</b>: " + db.description + "<br><br>\n";
        }

        return description;
    }

    @Override
    public boolean isLocalService() {
        return true;
    }
}
