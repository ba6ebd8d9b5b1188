/*
 * Copies the files referenced by a document's xmlFileData attributes into the document_file_data
 * table and reads them back out. updateFileData brings the rows for one URN in line with a map
 * from local file path to ref id. Rows whose id is not in the map are deleted, rows whose id is
 * present are overwritten, and new ids are inserted. On PostgreSQL the data column holds large
 * object ids, so writes, reads and deletes go through the driver's large object API.
 * exportFileDataToXml reads each referenced row into a temp file and rewrites the XML attributes
 * to those paths; each method releases its pooled connection in a finally block.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/**
 * Stores and retrieves the file data referenced by document XML in the document_file_data table.
 */
class DocumentFileData {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private DocumentFileData() {
    }

    /**
     * xmlFileDataToRefId maps a local file path to a row id written as a decimal string. An empty
     * map returns at once and leaves the existing rows untouched.
     */
    static void updateFileData(final ConnectionPool connectionPool, URN urn, Map<String, String> xmlFileDataToRefId) throws SQLException, DatabaseServiceException {
        if(xmlFileDataToRefId.isEmpty()) {
            return;
        }
        try {
            // PostgreSQL takes the large object path and returns. Its IOException is wrapped, so
            // callers see only SQL and service exceptions.
            if(connectionPool.getVendor() == DatabaseVendor.POSTGRESQL) {
                updateLargeObjectFileData(connectionPool, urn, xmlFileDataToRefId);
                return;
            }
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        ManagedConnection connection = null;
        try {
            connection = connectionPool.acquireConnection();
            final StatementWrapper fileDataSelect = connection.prepareStatement("SELECT * FROM document_file_data WHERE document_urn = ?");
            fileDataSelect.setParameter(1, urn.toString());
            final ResultSet allFileData = fileDataSelect.executeQuery();
            List<Integer> toDelete = new ArrayList<Integer>();
            List<Integer> toUpdate = new ArrayList<Integer>();
            while(allFileData.next()) {
                int id = allFileData.getInt("id");
                // The map values are strings, so the int id is made into a string before lookup.
                // Rows whose id is absent belong to data the document no longer references.
                if(xmlFileDataToRefId.containsValue("" + id)) {
                    toUpdate.add(id);
                }
                else {
                    toDelete.add(id);
                }
            }
            if(!toDelete.isEmpty()) {
                // buildInClause produces the id IN clause for toDelete.size() placeholders,
                // bounded by the vendor's IN parameter limit.
                StatementWrapper deleteStmt = connection.prepareStatement("DELETE FROM document_file_data" + DatabaseFolder.buildInClause("id", toDelete.size(), DatabaseFolder.getMaxInParameters(connectionPool.getVendor())));
                int i = 1;
                for(Integer id : toDelete) {
                    deleteStmt.setParameter(i++, id);
                }
                int deleted = deleteStmt.executeUpdate();
                // A short delete count only logs a warning, and processing continues.
                if(deleted != toDelete.size()) {
                    Logs.warning("Tried to delete " + toDelete.size() + " file_data entries, but only deleted " + deleted);
                }
            }

            // Positional insert: parameter 1 is the ref id, 2 the URN and 3 the file bytes. The
            // URN is bound once and reused for every inserted row.
            StatementWrapper insertFileData = connection.prepareStatement("INSERT INTO document_file_data VALUES(?,?,?)");
            insertFileData.setParameter(2, urn.toString());
            StatementWrapper updateFileData = connection.prepareStatement("UPDATE document_file_data SET data = ? WHERE id = ?");
            for(Map.Entry<String, String> fileDataInsert : xmlFileDataToRefId.entrySet()) {
                File file = new File(fileDataInsert.getKey());
                try {
                    int refId = Integer.parseInt(fileDataInsert.getValue());
                    StatementWrapper statementToUse;
                    int fileDataParamaterIndex;
                    // Ids already in the table are updated in place and others are inserted. The
                    // stream goes to parameter 1 of the UPDATE but parameter 3 of the INSERT.
                    if(!toUpdate.contains(refId)) {
                        statementToUse = insertFileData;
                        insertFileData.setParameter(1, refId);
                        fileDataParamaterIndex = 3;
                    }
                    else {
                        statementToUse = updateFileData;
                        updateFileData.setParameter(2, refId);
                        fileDataParamaterIndex = 1;
                    }
                    // The file length is cast to int, so each file's size must fit in an int.
                    statementToUse.setBinaryStream(fileDataParamaterIndex, new BufferedInputStream(new FileInputStream(file)), (int)file.length());
                    int inserted = statementToUse.executeUpdate();
                    // Exactly one row must change for each file; zero or several throws
                    // IllegalStateException.
                    if(inserted > 1) {
                        throw new IllegalStateException("Inserted multiple rows when trying to insert one");
                    }
                    else if(inserted == 0) {
                        throw new IllegalStateException("Did not insert row");
                    }
                } catch (FileNotFoundException e) {
                    // A path in the map that no longer exists on disk aborts the rest of the
                    // update.
                    throw new IllegalStateException("Plugin document referenced a file that did not exist:" + e.getMessage(), e);
                }
            }
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    /**
     * Returns the id of every file data row for the URN, in result order, or an empty list if
     * there are none.
     */
    static List<Integer> getFileDataIds(ConnectionPool connectionPool, URN urn) throws SQLException {
        List<Integer> fileDataIds = new ArrayList<Integer>();
        ManagedConnection connection = null;
        try {
            connection = connectionPool.acquireConnection();
            StatementWrapper s = connection.prepareStatement("SELECT id FROM document_file_data WHERE document_urn = ?");
            s.setParameter(1, urn.toString());
            ResultSet result = s.executeQuery();
            while(result.next()) {
                fileDataIds.add(result.getInt("id"));
            }

        }
        finally {
            connectionPool.releaseConnection(connection);
        }
        return fileDataIds;
    }

    /**
     * Here the data column holds large object ids, not bytes. Rows still referenced keep their
     * large object, which is reopened and written to. For unreferenced rows, both the large object
     * and the row are removed.
     */
    private static void updateLargeObjectFileData(ConnectionPool connectionPool, URN urn, Map<String, String> xmlFileDataToRefId) throws SQLException, IOException {
        ManagedConnection connection = null;
        try {
            connection = connectionPool.acquireConnection();
            StatementWrapper select = connection.prepareStatement("SELECT id, data FROM document_file_data WHERE document_urn = ?");
            select.setParameter(1, urn.toString());
            List<Long> toDelete = new ArrayList<Long>();
            Map<String, Long> toReplace = new HashMap<String, Long>();
            ResultSet result = select.executeQuery();
            while(result.next()) {
                long objectId = result.getLong("data");
                String refId = "" + result.getInt("id");
                if(xmlFileDataToRefId.containsValue(refId)) {
                    toReplace.put(refId, objectId);
                }
                else {
                    toDelete.add(objectId);
                }
            }
            LargeObjectManager largeObjectManager = ((PGConnection)connection.getConnection()).getLargeObjectAPI();
            // Large objects are deleted first, while their ids are in hand; the rows pointing at
            // them are then matched by data rather than by id.
            for(long objectToDelete : toDelete) {
                largeObjectManager.delete(objectToDelete);
            }
            if(!toDelete.isEmpty()) {
                StatementWrapper deleteRefs = connection.prepareStatement("DELETE FROM document_file_data" + DatabaseFolder.buildInClause("data", toDelete.size(), DatabaseFolder.getMaxInParameters(connectionPool.getVendor())));
                int i = 1;
                for(long objectToDelete : toDelete) {
                    deleteRefs.setParameter(i++, objectToDelete);
                }
                deleteRefs.executeUpdate();
            }

            StatementWrapper insertFileDataRecord = connection.prepareStatement("INSERT INTO document_file_data VALUES(?,?,?)");
            insertFileDataRecord.setParameter(2, urn.toString());
            
            for(Map.Entry<String, String> fileDataInfo : xmlFileDataToRefId.entrySet()) {
                String refId = fileDataInfo.getValue();
                Long loid = toReplace.get(refId);
                // A ref id with no row gets a new large object and a row pointing at it; an
                // existing one reuses the large object id found in toReplace.
                if(loid == null) {
                    loid = largeObjectManager.createLO();
                    insertFileDataRecord.setParameter(1, Integer.parseInt(refId));
                    insertFileDataRecord.setParameter(3, loid);
                    if(insertFileDataRecord.executeUpdate() != 1) {
                        throw new IllegalStateException("Could not insert file data record");
                    }
                }
                // Copies the file into the object from its start in 1024-byte chunks.
                LargeObject obj = largeObjectManager.open(loid, LargeObjectManager.WRITE);
                byte[] buf = new byte[1024];
                File file = new File(fileDataInfo.getKey());

                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                int length;
                while((length = in.read(buf)) > 0) {
                    obj.write(buf, 0, length);
                }
                obj.close();
            }
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    
    /**
     * keys are ref ids as decimal strings; the result maps each id found to a temp file path. Ids
     * with no row are absent from the result, which replaceFileDataKeys later rejects.
     */
    private static Map<String, String> retrieveFileDataToTempFiles(ConnectionPool connectionPool, List<String> keys) throws SQLException, IOException {
        Map<String, String> tempFiles = new HashMap<String, String>(keys.size());
        ManagedConnection conn = null;
        try {
            conn = connectionPool.acquireConnection();
            StatementWrapper s = conn.prepareStatement("SELECT id, data FROM document_file_data" + DatabaseFolder.buildInClause("id", keys.size(), DatabaseFolder.getMaxInParameters(connectionPool.getVendor())));
            int i = 1;
            for(String key : keys) {
                s.setParameter(i++, Integer.parseInt(key));
            }
            ResultSet result = s.executeQuery();

            while(result.next()) {
                InputStream in;
                // PostgreSQL rows hold a large object id that is streamed through
                // LargeObjectInputStream; other vendors stream the binary column directly.
                if(connectionPool.getVendor() == DatabaseVendor.POSTGRESQL) {
                    in = openLargeObjectStream(conn, result.getLong("data"));
                }
                else {
                    in = result.getBinaryStream("data");
                }
                File tempFile = FileUtilities.createTempFile("tmp", ".data");
                BufferedOutputStream tempOut = new BufferedOutputStream(new FileOutputStream(tempFile));
                // A null stream still leaves an empty temp file recorded in the map for that id.
                if(in != null) {
                    byte[] buf = new byte[1024];
                    int length;
                    while((length = in.read(buf)) > 0) {
                        tempOut.write(buf, 0, length);
                    }
                    tempOut.close();
                    in.close();
                }
                tempFiles.put("" + result.getInt("id"), tempFile.getPath());
            }
        }
        finally {
            connectionPool.releaseConnection(conn);
        }
        return tempFiles;
    }

    /**
     * Only PostgreSQL does anything here: it deletes the large objects that the documents' rows
     * point at. The rows themselves are not touched.
     */
    static void deleteFileData(ConnectionPool connectionPool, List<AnnotatedPluginDocument> documents) throws SQLException {
        if(connectionPool.getVendor() == DatabaseVendor.POSTGRESQL) {
            deleteLargeObjects(connectionPool, documents);
        }
    }
    private static void deleteLargeObjects(ConnectionPool connectionPool, List<AnnotatedPluginDocument> documents) throws SQLException {
        ManagedConnection connection = null;
        try {
            connection = connectionPool.acquireConnection();
            // Asserts that the acquired connection is already in a transaction; the check runs
            // only with assertions enabled.
            assert connection.isInTransaction();
            LargeObjectManager largeObjectManager = ((PGConnection)connection.getConnection()).getLargeObjectAPI();
            // One prepared statement is reused for every document, with the URN rebound each time.
            StatementWrapper retrieveLargeObjectIds = connection.prepareStatement("SELECT data FROM document_file_data WHERE document_urn = ?");
            for(AnnotatedPluginDocument document : documents) {
                retrieveLargeObjectIds.setParameter(1, document.getURN().toString());
                ResultSet results = retrieveLargeObjectIds.executeQuery();
                while(results.next()) {
                    long largeObjectId = results.getLong("data");
                    largeObjectManager.delete(largeObjectId);
                }
            }
        }
        finally {
            connectionPool.releaseConnection(connection);
        }
    }

    private static InputStream openLargeObjectStream(ManagedConnection connection, long objectId) throws SQLException {
        return new LargeObjectInputStream(connection, objectId);
    }


    /**
     * An InputStream over a PostgreSQL large object.
     *
     * Begins a transaction if none is open and commits it when the stream is closed.
     */
    private static class LargeObjectInputStream extends InputStream {
        /**
         * The connection whose transaction the large object reads run in.
         */
        private ManagedConnection connection;
        private LargeObject largeObject;
        /**
         * Set only when this stream began the transaction, so close commits that one and leaves a
         * caller's own transaction open.
         */
        private boolean ownsTransaction = false;
        LargeObjectInputStream(ManagedConnection connection, long id) throws SQLException {
            this.connection = connection;
            // Large object access runs inside a transaction, so one is begun if the connection has
            // none.
            if(!connection.isInTransaction()) {
                connection.beginTransaction();
                ownsTransaction = true;
            }
            LargeObjectManager manager = ((PGConnection)connection.getConnection()).getLargeObjectAPI();
            largeObject = manager.open(id, LargeObjectManager.READ);
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads are refused; InputStream.read(byte[]) still works because it
            // delegates to the three-argument form below.
            throw new UnsupportedOperationException("Use read(byte[], int, len) instead");
        }

        @Override
        public int read(byte[] buf, int offset, int length) throws IOException {
            assert connection.isInTransaction();
            try {
                // Any SQLException is rethrown as an IOException that keeps only the message.
                return largeObject.read(buf, offset, length);
            }
            catch (SQLException e) {
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public void close() throws IOException {
            try {
                // Commit failures are printed, not thrown, so close still completes.
                if(ownsTransaction) {
                    connection.commitTransaction();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            super.close();
        }
    }

    /**
     * No SQL runs when the XML has no xmlFileData attributes.
     */
    static void exportFileDataToXml(ConnectionPool connectionPool, Element documentXml) throws SQLException, IOException {
        List<String> fileDataKeys = getFileDataKeys(documentXml);
        if(!fileDataKeys.isEmpty()) {
            Map<String, String> fileDataToTempFiles = retrieveFileDataToTempFiles(connectionPool, fileDataKeys);
            replaceFileDataKeys(fileDataToTempFiles, documentXml);
        }
    }

    /**
     * @param documentXml The document xml to find file data keys in
     * @return the keys for each element pointing to that element's file data (if any)
     */
    static List<String> getFileDataKeys(Element documentXml) {
        List<String> dataFiles = new NullIgnoringList<String>();
        // Walks the tree depth first, parent before children, adding each element's attribute
        // value.
        collectFileDataKeys(documentXml, dataFiles);
        return dataFiles;
    }

    private static void collectFileDataKeys(Element element, List<String> keys) {
        keys.add(element.getAttributeValue("xmlFileData"));
        for(Element child : (List<Element>)element.getChildren()) {
            collectFileDataKeys(child, keys);
        }
    }

    /**
     * Every xmlFileData value must have a temp file in the map. A key whose row was not found
     * throws IllegalStateException rather than leaving a database key in the XML.
     */
    private static void replaceFileDataKeys(Map<String, String> keysToFileNames, Element element) {
        Attribute keyAtt = element.getAttribute("xmlFileData");
        if(keyAtt != null) {
            String localFile = keysToFileNames.get(keyAtt.getValue());
            if(localFile == null) {
                throw new IllegalStateException("There was no local file created for the file data associated with " + keyAtt.getValue());
            }
            element.setAttribute("xmlFileData", localFile);
        }
        for(Element child : (List<Element>)element.getChildren()) {
            replaceFileDataKeys(keysToFileNames, child);
        }
    }

    /**
     * Unlike replaceFileDataKeys, this leaves the Element unchanged and swaps values only while
     * printing.
     */
    static XMLOutputter createFileDataXmlOutputter(Map<String, String> keysToFileData) {
        return new FileDataXmlOutputter(keysToFileData);
    }
    private static class FileDataXmlOutputter extends XMLOutputter {
        private Map<String, String> localFiles;
        FileDataXmlOutputter(Map<String, String> localFiles) {
            // Pretty format with preserved text mode, so whitespace inside element text is printed
            // as stored.
            super(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
            this.localFiles = localFiles;
        }

        @Override
        protected void printAttributes(Writer out, List attributes, Element parent, NamespaceStack namespaces) throws IOException {
            List fixedAttributes = new ArrayList();
            for(Object attObj : attributes) {
                if(attObj instanceof Attribute) {
                    Attribute att = (Attribute)attObj;
                    if(att.getName().equals("xmlFileData")) {
                        String key = localFiles.get(att.getValue());
                        if(key != null) {
                            att = new Attribute("xmlFileData", key);
                        }
                    }
                    fixedAttributes.add(att);
                }
            }
            super.printAttributes(out, fixedAttributes, parent, namespaces);
        }
    }


}
