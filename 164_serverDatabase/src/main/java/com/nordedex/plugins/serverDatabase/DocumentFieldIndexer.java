package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.jdom.output.XMLOutputter;

/**
 * Writes search indexes of document fields
 *
 * @see FieldStorageType the complete list of tables the fields are indexed into
 */
public class DocumentFieldIndexer {
    private static final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * One table per FieldStorageType, in getAll order. Deleting a document's index clears every
     * one of them.
     */
    static final List<String> indexTableNames = Collections.unmodifiableList(new LinkedList<String>() {{
        for (FieldStorageType fieldStorageType : FieldStorageType.getAll()) {
            add(fieldStorageType.getTableName());
        }
    }});

    private final IdAllocator store;

    /**
     * Maximum number of rows queued per executeBatch call.
     */
    private static final int batchSize = 1000;

    public DocumentFieldIndexer(IdAllocator store) {
        this.store = store;
    }

    /**
     * Indexes the values of all provided fields onto the specified annotated document id.
     *
     * @param c - db connection
     * @param urn - urn of annotated document
     * @param fields - list of fields to store
     * @param progressListener - listens for changes to the progress of indexing
     * @throws SQLException
     * @throws DatabaseServiceException
     */
    void indexDocument(DatabaseConnection c, URN urn, Map<DocumentField, List<Object>> fields, ProgressListener progressListener) throws SQLException, DatabaseServiceException {
        // When no annotated_document row exists, nothing is registered or written.
        Integer annotatedDocumentId = findAnnotatedDocumentId(c, urn);
        if(annotatedDocumentId == null) {
            return; //can't index a doc that doesn't exist...
        }
        // Fields are registered in search_field before any index rows that refer to their codes
        // are written.
        registerSearchFields(c, fields.keySet());
        insertIndexRows(fields, c, annotatedDocumentId, progressListener);
    }

    /**
     * Returns null when a value has no non-empty index form. Callers then skip it.
     */
    public static Object extractIndexValue(FieldStorageType fieldStorageType,  DocumentField field, Object value) {
        if(field.equals(DocumentType.DOCUMENT_TYPE_FIELD)) {
            String documentType = (String)value;
            // Document type values are comma separated. The first type with a non-empty index
            // value is used.
            String[] types = documentType.split(",");
            for (String type : types) {
                Object temp = fieldStorageType.toIndexValue(type);
                if(temp != null && !temp.toString().equals("")) {
                    return temp;
                }
            }
            return null;
        } else {
            Object actualValue = fieldStorageType.toIndexValue(value);
            if (actualValue == null || actualValue.toString().equals("")) {
                return null;
            }
            return actualValue;
        }
    }

    /**
     * Reindex - note that a transaction should be created before
     * attempting this operation, since otherwise it will delete and then attempt
     * to reinsert index fields in sequence.
     *
     * @param c - db connection
     * @param urn - urn of annotated document
     * @throws SQLException
     */
    void reindexDocument(DatabaseConnection c, URN urn, Map<DocumentField, List<Object>> fields, ProgressListener progressListener) throws SQLException, DatabaseServiceException {
        // The assert only runs with assertions enabled. Delete and reinsert must share one
        // transaction so the document is never left half indexed.
        assert c.isInTransaction();
        deleteIndexRows(c, urn);
        indexDocument(c, urn, fields, progressListener); //reinsert
    }

    /**
     * Removes all references to the specified document in the index tables.
     */
    private void deleteIndexRows(DatabaseConnection c, URN urn) throws SQLException {
        Integer annotatedDocumentId = findAnnotatedDocumentId(c, urn);
        for (String indexTableName : indexTableNames) {
            c.execute("DELETE FROM " + indexTableName + " WHERE annotated_document_id = " + annotatedDocumentId);
        }
    }

    /**
     * Uses the first matching row's id, or null if there is none. The ResultSet is closed on both
     * paths.
     */
    private static Integer findAnnotatedDocumentId(DatabaseConnection c, URN urn) throws SQLException {
        StatementWrapper find = c.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        find.setParameter(1, urn.toString());
        ResultSet result = find.executeQuery();
        if (!result.next()) {
            result.close();
            return null;
        }
        int annotatedDocumentId = result.getInt("id");
        result.close();
        return annotatedDocumentId;
    }

    //column order must be equal to the ordering of the columns in each of the tables for this to work
    //normally it just goes (id, document_id, search_field_id, value)
    private void insertIndexRows(Map<DocumentField, List<Object>> fields, DatabaseConnection c, int annotatedDocumentId, ProgressListener progressListener) throws SQLException {
        // This total includes values that are later skipped, so progress can stay below 1.
        int totalRowsToWrite = 0;
        for (List<Object> values : fields.values()) {
            totalRowsToWrite += values.size();
        }
        // Groups fields by storage type so that each index table gets a single prepared insert.
        Multimap<FieldStorageType, DocumentField> registeredFieldStorageTypes = ArrayListMultimap.create();
        for (Map.Entry<DocumentField, List<Object>> entry : fields.entrySet()) {
            DocumentField field = entry.getKey();
            FieldStorageType fieldStorageType = getFieldStorageType(field.getValueType(), entry.getValue());
            // Fields whose storage type cannot be resolved are not indexed at all.
            if (fieldStorageType == null) continue;
            registeredFieldStorageTypes.put(fieldStorageType, field);
        }

        int rowsWrittenSoFar = 0;
        for (Map.Entry<FieldStorageType, Collection<DocumentField>> entry : registeredFieldStorageTypes.asMap().entrySet()) {
            FieldStorageType fieldStorageType =  entry.getKey();
            String indexTableName = fieldStorageType.getTableName();
            StatementWrapper indexInsert = c.prepareStatement("INSERT INTO " + indexTableName + " VALUES(?,?,?,?)");
            // The annotated document id is the same for every row in this table.
            indexInsert.setParameter(2, Integer.valueOf(annotatedDocumentId));
            Iterator indexTableKeyIterator;
            int numValuesToIndex = 0;
            for (DocumentField field : entry.getValue()) {
                List<Object> values = fields.get(field);
                numValuesToIndex += values.size();
            }
            // One id is allocated per value up front, including values that are later skipped, so
            // the iterator never runs out.
            indexTableKeyIterator = store.allocateIds(indexTableName, numValuesToIndex).iterator();
            int currentBatchSize = 0;
            int untilFlush = batchSize;
            for (DocumentField field : entry.getValue()) {
                List<Object> values = fields.get(field);
                for (Object value : values) {
                    // Returning here leaves queued rows unexecuted. Batches already executed
                    // remain.
                    if(progressListener.isCanceled()) {
                        return;
                    }
                    // The id is consumed before the null check, so skipped values use up an id and
                    // the iterator stays aligned with numValuesToIndex.
                    indexInsert.setParameter(1, indexTableKeyIterator.next());
                    indexInsert.setParameter(3, field.getCode());
                    Object actualValue = extractIndexValue(fieldStorageType, field, value);
                    //values without an index representation are not written
                    if (actualValue == null) continue;

                    indexInsert.setParameter(4, actualValue);
                    indexInsert.addBatch();
                    currentBatchSize++;
                    // For example, 2500 written values flush at 1000 and 2000, and the final flush
                    // writes 500.
                    if (currentBatchSize == untilFlush) {
                        //reset the batch size every 'batchsize' indexes, so that we don't have mega batches
                        indexInsert.executeBatch();
                        rowsWrittenSoFar += currentBatchSize;
                        progressListener.setProgress(((double)rowsWrittenSoFar) / totalRowsToWrite);
                        currentBatchSize = 0;
                    }
                }
            }
            if (currentBatchSize > 0) { //final flush
                indexInsert.executeBatch();
                rowsWrittenSoFar += currentBatchSize;
                progressListener.setProgress(((double)rowsWrittenSoFar) / totalRowsToWrite);
            }
        }
    }

    /**
     * Get the supported type of a value of a given field
     * @param valueListClass the class of value that this field supports
     * @param values a list of values to detect the type
     * @return the corresponding type, or null if the type couldn't be resolved
     */
    public static FieldStorageType getFieldStorageType(Class valueListClass, List<Object> values) {
        // If the declared class is unknown, this falls back to the class of the first value.
        // values must then be non-empty, or get(0) throws.
        FieldStorageType out = FieldStorageType.forClass(valueListClass);
        if(out == null) {
            logger.warning("Object of Document Field type "+valueListClass.toString()+" not known.  Will try to detect, but no guarantee that this field will be indexed");
            Object val = values.get(0);
            out = FieldStorageType.forClass(val.getClass());
            if(out == null) {
                logger.warning("Object type could not be detected from "+val.getClass().toString()+", field not indexed");
                return null;
            }
        }
        return out;
    }

    //registers all given fields that aren't registered yet so that they may be searched
    private void registerSearchFields(DatabaseConnection c, Set<DocumentField> fields) throws SQLException {
        // An empty set skips the search_field query entirely.
        if(fields.isEmpty()) return;
        // Reads all existing codes once so each field needs only an in-memory lookup.
        StatementWrapper findExistingFields = c.prepareStatement("SELECT code FROM search_field");
        Set<String> registered = new HashSet<String>();
        ResultSet result = findExistingFields.executeQuery();
        while(result.next()) {
            String code = result.getString("code");
            registered.add(code);
        }
        result.close();
        StatementWrapper insertField = c.prepareStatement("INSERT INTO search_field VALUES(?,?)");
        for (DocumentField field : fields) {
            if(registered.contains(field.getCode())) continue;
            XMLOutputter output = XmlUtils.getXmlOutputter();
            insertField.setParameter(1, field.getCode());
            // The second column stores the field's XML form.
            insertField.setParameter(2, output.outputString(field.toXML()));
            insertField.executeUpdate();
        }
    }
}
