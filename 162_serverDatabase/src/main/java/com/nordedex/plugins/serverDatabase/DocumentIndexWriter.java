/*
 * Maintains the per-type search value tables that index documents already stored in
 * annotated_document. buildInsertRows groups a document's field values by the value table of each
 * value's SearchFieldType. insertDocument looks up the document's id, records field definitions
 * not yet in search_field, and batch-inserts the rows using IDs reserved by
 * ConnectionPool.allocateIds. replaceDocument first deletes the document's rows from every value
 * table, within the caller's transaction.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Handles inserting, updating and deleting documents from the relevant tables
 */
class DocumentIndexWriter {

    private static final Logger log = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * One table name per SearchFieldType, in enum order; deleteDocumentRows clears each of them.
     */
    static final List<String> tableNames = Collections.unmodifiableList(new LinkedList<String>() {{
        for (SearchFieldType searchFieldType : SearchFieldType.values()) {
            add(searchFieldType.getSearchFieldValueName());
        }
    }});

    private final ConnectionPool connectionPool;

    /**
     *
     * @param connectionPool The connection pool for the server database plugin
     */
    public DocumentIndexWriter(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    void insertDocument(Connection2 connection, URN documentUrn, Set<DocumentField> knownDocumentFields,
                                Map<String, List<NamedValue>> value, ProgressListener progress) throws SQLException, DatabaseServiceException {
        // If the URN has no annotated_document row, nothing is written and no error is raised, so
        // that row must be inserted first.
        Integer docId = findDocumentId(connection, documentUrn);
        if(docId == null) {
            return;
        }
        saveSearchFields(connection, knownDocumentFields);
        insertRows(value, connection, docId, progress);
    }

    /**
     * Returns a map from table name to (field code, converted value) pairs. Fields without a
     * converter are skipped, and so are values that convert to null or to an empty string.
     */
    static Map<String, List<NamedValue>> buildInsertRows(Map<DocumentField, List<Object>> documentFields) {
        Map<String, List<NamedValue>> insertRows = new HashMap<String, List<NamedValue>>();
        for (Map.Entry<DocumentField, List<Object>> entry : documentFields.entrySet()) {
            DocumentField field = entry.getKey();
            Class javaClass = field.getValueType();
            List<Object> value = entry.getValue();

            // The converter is chosen from the field's declared type, with the class of its first
            // value as a fallback.
            SearchFieldType converter = findConverter(javaClass, value);
            if(converter == null) {
                continue;
            }
            String fieldTable = converter.getSearchFieldValueName();
            List<NamedValue> insertList = insertRows.get(fieldTable);
            if(insertList == null) {
                insertList = new ArrayList<NamedValue>();
                insertRows.put(fieldTable, insertList);
            }
            for (Object o : value) {
                // The document type field holds a comma-separated string, and each part becomes
                // its own row. For example, "a,b" gives two rows with the same field code.
                if(field.equals(DocumentType.DOCUMENT_TYPE_FIELD)) {
                    String stringObject = (String) o;
                    String[] split = stringObject.split(",");
                    for (String string : split) {
                        Object o1 = converter.toBuiltInValue(string);
                        if(o1 != null && !o1.toString().equals("")) {
                            insertList.add(new NamedValue(field.getCode(), o1));
                        }
                    }
                } else {
                    Object o1 = converter.toBuiltInValue(o);
                    if(o1 != null && !o1.toString().equals("")) {
                        insertList.add(new NamedValue(field.getCode(), o1));
                    }
                }
            }
        }
        return insertRows;
    }


    void replaceDocument(Connection2 connection, URN documentUrn, Set<DocumentField> knownDocumentFields,
                         Map<String, List<NamedValue>> value, ProgressListener progress) throws SQLException, DatabaseServiceException {
        // Requires an open transaction, so the delete and the re-insert commit or roll back
        // together.
        assert connection.isInTransaction();
        deleteDocumentRows(connection, documentUrn);
        insertDocument(connection, documentUrn, knownDocumentFields, value, progress);
    }

    private void deleteDocumentRows(Connection2 connection, URN documentUrn) throws SQLException {
        Integer docId = findDocumentId(connection, documentUrn);
        for (String tableName : tableNames) {
            // If the document is missing, docId is null and the SQL compares with null, which
            // matches no rows.
            connection.executeUpdate("DELETE FROM " + tableName + " WHERE annotated_document_id = " + docId);
        }
    }

    private static Integer findDocumentId(Connection2 connection, URN urn) throws SQLException {
        QueryStatement statement = connection.prepareStatement("SELECT id FROM annotated_document WHERE urn = ?");
        statement.setParameter(1, urn.toString());
        ResultSet result = statement.executeQuery();
        if(!result.next()) {
            result.close();
            // No row means the URN is not stored; callers treat null as "skip".
            return null;
        }
        int docId = result.getInt("id");
        result.close();
        return docId;
    }

    private void insertRows(Map<String, List<NamedValue>> inserts, Connection2 connection, int documentId, ProgressListener progress) throws SQLException {
        // The total row count across all tables is the denominator for progress.
        int nRows = 0;
        for (List<NamedValue> namedValues : inserts.values()) {
            nRows += namedValues.size();
        }

        int nInserted = 0;
        int nMaxPerBatch = 1000;

        for (Map.Entry<String, List<NamedValue>> entry : inserts.entrySet()) {
            String tableName = entry.getKey();
            // Parameters are filled as: new row ID, document id, field code, value. The document
            // id is set once per table because it is the same for every batched row.
            QueryStatement insertStatement = connection.prepareStatement("INSERT INTO " + tableName + " VALUES(?,?,?,?)");

            insertStatement.setParameter(2, documentId);

            List<NamedValue> value = entry.getValue();
            int id = 0;
            int insertedThisBatch = 0;
            // Reserves exactly one ID per value in a single allocation; the i-th ID is paired with
            // the i-th value.
            for (Integer integer : connectionPool.allocateIds(tableName, value.size())) {
                // On cancel this returns without executing the pending batch; batches already
                // executed stay in the caller's transaction.
                if(progress.isCanceled()) {
                    return;
                }

                insertStatement.setParameter(1, integer);
                NamedValue nv = value.get(id++);
                insertStatement.setParameter(3, nv.name);
                insertStatement.setParameter(4, nv.value);
                insertStatement.addBatch();
                insertedThisBatch++;

                // Flushes every 1000 rows. For example, 2500 rows in one table run as batches of
                // 1000 and 1000, then the 500 left over at the end, reporting progress 0.4, 0.8
                // and 1.0.
                if(insertedThisBatch == nMaxPerBatch) {
                    insertStatement.executeBatch();
                    nInserted += insertedThisBatch;
                    insertedThisBatch = 0;
                    progress.setProgress((double)nInserted/(double)nRows);
                }
            }

            if(insertedThisBatch > 0) {
                insertStatement.executeBatch();
                nInserted += insertedThisBatch;
                progress.setProgress((double)nInserted/(double)nRows);
            }
        }
    }

    private static SearchFieldType findConverter(Class javaClass, List<Object> examples) {
        // Logs a warning and returns null when neither the declared class nor the class of the
        // first example value maps to a SearchFieldType.
        SearchFieldType converter = SearchFieldType.forJavaClass(javaClass);
        if(converter == null) {

            log.warning("Object of Document Field type " + javaClass.toString() + " not known.  Will try to detect, but no guarantee that this field will be indexed");

            converter = SearchFieldType.forJavaClass(examples.get(0).getClass());
            if(converter == null) {
                log.warning("Object type could not be detected, field not indexed");
                return null;
            }
        }
        return converter;
    }

    private void saveSearchFields(Connection2 connection, Set<DocumentField> searchFields) throws SQLException {
        // Adds a field's XML definition only when its code is not yet in search_field; existing
        // definitions are left unchanged.
        QueryStatement fieldsQuery = connection.prepareStatement("SELECT * FROM search_field WHERE code = ?");
        QueryStatement saveFieldStatement = connection.prepareStatement("INSERT INTO search_field VALUES(?,?)");

        for (DocumentField field : searchFields) {
            fieldsQuery.setParameter(1, field.getCode());
            ResultSet results = fieldsQuery.executeQuery();
            if(!results.next()) {
                XMLOutputter longXMLOutputter = SchemaTables.createXmlOutputter();
                saveFieldStatement.setParameter(1, field.getCode());
                saveFieldStatement.setParameter(2, longXMLOutputter.outputString(field.toXML()));
                saveFieldStatement.executeUpdate();
            }
            results.close();
        }
    }

    /**
     * A fixed browse query with empty search text that answers true only for the
     * "includeSubfolders" option and has no XML form.
     */
    private static final Query browseQuery = new BasicSearchQuery() {
        @Override
        public Object getExtendedOptionValue(String key) {
            if("includeSubfolders".equals(key)) {
                return true;
            }
            return null;
        }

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

        public void fromXML(Element root) throws XMLSerializationException {
        }
    };
}
