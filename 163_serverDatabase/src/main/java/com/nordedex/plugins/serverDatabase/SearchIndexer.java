/*
 * Maintains a database search index of document field values, with one value table per
 * SearchFieldType. To index a document, it finds the document's id in annotated_document, resolves
 * a SearchFieldType for each searchable field, and groups the normalised values by that type's
 * value table. It then records each field's XML definition in search_field if the code is not
 * there yet, and batch-inserts the value rows under keys taken from the connection pool.
 * Reindexing one document first deletes that document's rows from every value table. Reindexing
 * everything clears all value tables in one transaction, retrieves every document with a browse
 * query and indexes each one in turn.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

class SearchIndexer {

    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Holds one value-table name per SearchFieldType, in getAll order; the delete steps use this
     * list to clear every table that indexDocument may write to.
     */
    static final List<String> tableNames = Collections.unmodifiableList(new LinkedList<String>() {{
        for (SearchFieldType type : SearchFieldType.getAll()) {
            add(type.getValueFieldName());
        }
    }});

    /**
     * Supplies both the connection for reindexAll and the free primary keys for the value rows
     * inserted by insertEntries.
     */
    private final ConnectionPool connectionPool;

    public SearchIndexer(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    /**
     * Adds a search index for the given document
     *
     * @param doc        the document to index
     * @param urn        the URN of the document to index
     * @param connection the database connection to use
     * @throws SQLException             if accessing the database fails
     * @throws DatabaseServiceException if the search fields and values of the document could not be retrieved
     */
    void indexDocument(AnnotatedPluginDocument doc, URN urn, ManagedConnection connection, ProgressListener progressListener) throws SQLException, DatabaseServiceException {

        // A URN with no annotated_document row makes the method return quietly, with nothing
        // indexed and no error raised.
        Integer docId = getDocumentId(connection, urn);
        if (docId == null) return;
        try {

            Map<DocumentField, List<Object>> fields = doc.getSearchableFieldsAndValues();

            // Collect the search fields of the document
            Set<DocumentField> uniqueFields = new HashSet<DocumentField>();

            // Add the values in the field to the new index entries
            Map<String, List<IndexEntry>> entriesByType = new HashMap<String, List<IndexEntry>>();
            for (DocumentField field : fields.keySet()) {
                // Every field is added here, before its type is resolved, so search_field gets a
                // row even for fields whose values end up not indexed.
                uniqueFields.add(field);

                // Get the value type of the field
                Class fieldType = field.getValueType();

                List<Object> fieldValues = fields.get(field);

                // A null result means neither the declared type nor the first value's class maps
                // to an index table, so the whole field is skipped.
                SearchFieldType indexedFieldType = resolveIndexedFieldType(fieldType, fieldValues);
                if (indexedFieldType == null) {
                    continue;
                }
                String valueTable = indexedFieldType.getValueFieldName();
                List<IndexEntry> entries = entriesByType.get(valueTable);
                if (entries == null) {
                    entries = new ArrayList<IndexEntry>();
                    entriesByType.put(valueTable, entries);
                }
                for (Object fieldValue : fieldValues) {
                    // The document type field holds one comma-separated string, and each part is
                    // indexed on its own; for example "a,b" gives two entries with the same field
                    // code.
                    if (field.equals(DocumentType.DOCUMENT_TYPE_FIELD)) {
                        String[] split = ((String) fieldValue).split(",");
                        for (String s : split) {
                            Object value = indexedFieldType.normaliseValue(s);

                            // Values that normalise to null or to an empty string are dropped, so
                            // such values leave no row at all.
                            if (value == null || value.toString().equals("")) {
                                continue;
                            }

                            entries.add(new IndexEntry(field.getCode(), value));
                        }
                    } else {
                        Object value = indexedFieldType.normaliseValue(fieldValue);

                        if (value == null || value.toString().equals("")) {
                            continue;
                        }

                        entries.add(new IndexEntry(field.getCode(), value));
                    }
                }
            }

            // insert the new unique fields into the database
            StatementWrapper findSearchFieldsByIdStatement = connection.prepareStatement("SELECT * FROM search_field WHERE code = ?");
            StatementWrapper insertSearchFieldsStatement = connection.prepareStatement("INSERT INTO search_field VALUES(?,?)");

            for (DocumentField field : uniqueFields) {
                storeSearchField(field, findSearchFieldsByIdStatement, insertSearchFieldsStatement);
            }

            // Entries are written only after every field definition has been stored.
            insertEntries(entriesByType, connection, docId, progressListener);
        } catch (IOException e) {
            // An IOException while reading the document's fields is rethrown as a
            // DatabaseServiceException that carries the document name.
            e.printStackTrace();
            throw new DatabaseServiceException("Could not retrieve search fields and values of document " + doc.getName() + ", so it could not be indexed\n" + e.getMessage(), false);
        }
    }

    void reindexDocument(ManagedConnection connection, AnnotatedPluginDocument doc, ProgressListener listener) throws SQLException, DatabaseServiceException {
        // Running inside a transaction lets the delete and the new inserts commit together.
        assert connection.isInTransaction();
        // remove any existing index data
        deleteDocumentIndex(connection, doc.getURN());
        indexDocument(doc, doc.getURN(), connection, listener);
    }

    private void deleteDocumentIndex(ManagedConnection connection, URN urn) throws SQLException {
        Integer docId = getDocumentId(connection , urn);
        for (String tableName : tableNames) {
            // The id is joined into the SQL as text; if the URN is unknown it becomes null, and "=
            // null" matches no rows.
            connection.executeUpdate("DELETE FROM " + tableName + " WHERE annotated_document_id = " + docId);
        }
    }

    /**
     * Returns the id from the first matching annotated_document row, or null when the URN has
     * none.
     */
    private static Integer getDocumentId(ManagedConnection connection, URN urn) throws SQLException {
        StatementWrapper idStatement = connection.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        idStatement.setObject(1, urn.toString());

        ResultSet idResult = idStatement.executeQuery();
        if(!idResult.next()) {
            idResult.close();
            return null;
        }

        int docId = idResult.getInt("id");
        idResult.close();
        return docId;
    }

    /**
     * Stores the index entries using batches
     *
     * @param entriesByType the index entry by table name
     * @param connection    the connection to use
     * @param docId         the ID of the document those entries belong to
     * @throws SQLException if a SQL error occurs
     */
    private void insertEntries(Map<String, List<IndexEntry>> entriesByType, ManagedConnection connection, int docId, ProgressListener progressListener) throws SQLException {
        // The total counts entries across all tables, so progress is a fraction of the whole
        // document and not of one table.
        int total = 0;
        for (List<IndexEntry> entries : entriesByType.values()) {
            total += entries.size();
        }
        int progress = 0;
        for (Map.Entry<String, List<IndexEntry>> valueTypeEntries : entriesByType.entrySet()) {
            String valueTable = valueTypeEntries.getKey();

            // Insert field value
            StatementWrapper insertValueStatement = connection.prepareStatement("INSERT INTO "+valueTable+" VALUES(?,?,?,?)");
            insertValueStatement.setObject(2, docId);
            List<IndexEntry> entries = valueTypeEntries.getValue();

            int inserted = 0;

            // One free key is requested per entry in this table, and the loop takes exactly one
            // key for each entry.
            List<Integer> freeKeys = connectionPool.getFreeKeys(valueTable, entries.size());
            Iterator<Integer> keys = freeKeys.iterator();
            for (IndexEntry e : entries) {

                // On cancel the method returns before executing the current unsent batch; batches
                // already executed stay in the open connection.
                if (progressListener.isCanceled()){
                    return;
                }
                insertValueStatement.setObject(1, keys.next());
                insertValueStatement.setObject(3, e.code);
                insertValueStatement.setObject(4, e.value);

                insertValueStatement.addBatch();

                // Batches go out every 1000 rows; for example, 2500 entries run two full batches
                // here and a final batch of 500 below, and progress reaches 0.4, 0.8 and then 1.0.
                if(++inserted == 1000) {
                    insertValueStatement.executeBatch();
                    progress+=inserted;
                    progressListener.setProgress((double)progress/total);
                    inserted = 0;
                }
            }

            // Sends the remainder left after the last full batch of 1000.
            if (inserted > 0) {
                insertValueStatement.executeBatch();
                progress+=inserted;
                progressListener.setProgress((double)progress/total);
            }
        }
    }


    /**
     * Returns the SearchFieldType to use when indexing values of this field, or null if the field should not be indexed
     * @param docFieldType the value type declared by the document field
     * @param fieldValues the values of the field, used to detect the type if the declared one is not known
     * @return the type to index with, or null
     */
    private SearchFieldType resolveIndexedFieldType(Class docFieldType, List<Object> fieldValues){
        // Falling back to the first value's class needs at least one value in the list.
        SearchFieldType indexedFieldType = SearchFieldType.fromJavaType(docFieldType);
        if(indexedFieldType == null) {
            log.warning("Object of Document Field type " + docFieldType.toString() + " not known.  Will try to detect, but no guarantee that this field will be indexed");
            indexedFieldType = SearchFieldType.fromJavaType(fieldValues.get(0).getClass());
            if(indexedFieldType == null) {
                log.warning("Object type could not be detected, field not indexed");
                return null;
            }
        }
        return indexedFieldType;
    }

    /**
     * Struct for holding a value and the code of the field that value comes from
     */
    private static final class IndexEntry {
        final String code;
        final Object value;

        public IndexEntry(String code, Object value) {
            this.code = code;
            this.value = value;
        }
    }

    /**
     * Stores a {@link DocumentField} in the database if it is not stored already
     *
     * @param field  the search field to store
     * @param findField statement looking up a search field by its code
     * @param insert statement inserting a search field
     * @throws SQLException if a {@link SQLException} occurs
     */
    private void storeSearchField(DocumentField field, StatementWrapper findField, StatementWrapper insert) throws SQLException {

        // Looks the field up by its code, so the insert below runs only when no row exists and
        // duplicate codes are never stored twice.
        findField.setObject(1, field.getCode());

        ResultSet results = findField.executeQuery();
        if (!results.next()) {
            // The field's XML is pretty-printed with text preserved and stored next to its code.
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
            insert.setObject(1, field.getCode());
            insert.setObject(2, outputter.outputString(field.toXML()));
            insert.executeUpdate();
        }
        results.close();
    }

    /**
     * A browse query with empty search text and includeSubfolders set to TRUE, used by reindexAll
     * to retrieve the documents to index; it has no XML form.
     */
    private static final Query allDocumentsQuery = new BasicSearchQuery() {
        @Override
        public Object getExtendedOptionValue(String option) {
            return "includeSubfolders".equals(option) ? Boolean.TRUE : null;
        }

        @Override
        public String getSearchText() {
            return "";
        }
        
        @Override
        public boolean isBrowse() {
            return true;
        }

        @Override
        public Element toXML() {
            return null;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            
        }
    };

    private void indexDocuments(ManagedConnection connection, List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws SQLException, DatabaseServiceException {
        int numTasks = documents.size();
        // Each document gets an equal share of the given progress, as one subtask.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, numTasks);

        int current = 0;
        for (AnnotatedPluginDocument document : documents) {
            // Cancellation is checked before each document, so a cancel stops the loop at the next
            // document boundary.
            if (progress.isCanceled()) {
                return;
            }
            current++;
            progress.beginSubtask("Indexing "+document.getName()+" (document "+current+" of "+ numTasks +")");
            indexDocument(document, document.getURN(), connection, progress);
            progress.setComplete();
        }
    }

    void reindexAll(WritableDatabaseService database, ProgressListener progressListener) {
        // Progress weights: 5% each for getting the connection, clearing the old index and
        // retrieving documents, and 85% for indexing.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.05, 0.05, 0.05, 0.85);
        progress.beginSubtask("Acquiring connection");
        ManagedConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            connection.beginTransaction();

            progress.beginSubtask("Removing old index");
            for (String tableName : tableNames) {
                // Clears every value table, but search_field is left as it is; storeSearchField
                // then skips codes that are already stored.
                connection.prepareStatement("DELETE FROM "+tableName).executeUpdate();
            }

            progress.beginSubtask("Retrieving documents to index");
            List<AnnotatedPluginDocument> documents = database.retrieve(allDocumentsQuery, progress);
            progress.beginSubtask("Indexing "+documents.size()+" documents");
            indexDocuments(connection, documents, progress);
            // The commit comes only after all documents are indexed, so a SQL or database
            // exception before this line leaves the commit unreached.
            connection.commitTransaction();
            progress.setComplete();
        }
        catch(SQLException e) {
            e.printStackTrace();
            ErrorUtilities.displayExceptionMessage("Failed to reindex the database", e);
        }
        catch(DatabaseServiceException e) {
            e.printStackTrace();
            ErrorUtilities.displayExceptionMessage("Failed to reindex the database", e);
        }
        finally {
            // Runs on every path; connection is still null if getConnection threw.
            connectionPool.releaseConnection(connection);
        }
    }
}
