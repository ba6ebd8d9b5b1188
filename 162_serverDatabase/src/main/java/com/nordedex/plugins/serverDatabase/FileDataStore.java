/*
 * Copies the files that a document's XML refers to into the document_file_data table, and back out
 * again. On PostgreSQL each file becomes a large object, and its oid is kept in the data column;
 * on other vendors the bytes go straight into that column. Saving compares the rows already stored
 * under the document URN with the ids being saved, then drops, updates or inserts rows. Restoring
 * walks the XML for xmlFileData attributes, downloads each id to a temp file and points the
 * attribute at that local path. PathRewritingXmlOutputter makes the same rewrite while printing,
 * and leaves the element tree unchanged.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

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
import java.util.logging.Logger;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/**
 * Stores and retrieves the file data attached to documents, using Postgres large objects where the database supports them.
 */
public class FileDataStore {

    /**
     * Uses the plugin class's logger name, so the finest-level timing messages below appear under
     * the plugin's logger.
     */
    private static Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());

    /**
     * Only static members; never instantiated.
     */
    private FileDataStore() {
        // no construct
    }

    /**
     * Each map entry is a local file path (key) and the file-data id it is stored under (value).
     * PostgreSQL goes to saveLargeObjects, and other vendors store the bytes in the row. Example:
     * stored rows have ids 1 and 2 and the map values are "2" and "3". Row 1 is deleted, row 2's
     * data is updated from its file, and row 3 is inserted.
     */
    static void saveFileData(ConnectionPool pool, URN documentUrn, Map<String, String> fileIdToPath) throws SQLException, DatabaseServiceException {
        // With nothing to save, no connection is taken and existing rows stay as they are.
        if(fileIdToPath.isEmpty()) {
            return;
        }
        try {
            if(pool.getVendor() == DatabaseVendor.POSTGRESQL) {
                saveLargeObjects(pool, documentUrn, fileIdToPath);
                return;
            }
        } catch (IOException e) {
            // IOException from reading local files in saveLargeObjects is rewrapped as a
            // DatabaseServiceException.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        DatabaseConnection connection = null;
        try {
            connection = pool.getConnection();
            DatabaseStatement getExistingIds = connection.prepareStatement("SELECT * FROM document_file_data WHERE document_urn = ?");
            getExistingIds.setString(1, documentUrn.toString());
            ResultSet existingFileIdsResultSet = getExistingIds.executeQuery();

            List<Integer> idsToDelete = new ArrayList<Integer>();
            List<Integer> idsToUpdate = new ArrayList<Integer>();
            while(existingFileIdsResultSet.next()) {
                int fileId = existingFileIdsResultSet.getInt("id");
                // Rows are matched by comparing the id, as text, with the map values, so a value
                // such as "07" does not match row 7.
                if(fileIdToPath.containsValue("" + fileId)) {
                    idsToUpdate.add(fileId);
                } else {
                    idsToDelete.add(fileId);
                }
            }

            if(!idsToDelete.isEmpty()) {
                DatabaseStatement deleteFileDataStatement = connection.prepareStatement("DELETE FROM document_file_data" + FolderDocumentDatabase.buildInClause("id", idsToDelete.size(), FolderDocumentDatabase.getMaxInListSize(pool.getVendor())));
                int i = 1;
                for (Integer id : idsToDelete) {
                    deleteFileDataStatement.setObject(i++, id);
                }
                int updateCount = deleteFileDataStatement.executeUpdate();
                // A shortfall is only logged; the save carries on.
                if(updateCount != idsToDelete.size()) {
                    Logs.warning("Tried to delete " + idsToDelete.size() + " file_data entries, but only deleted " + updateCount);
                }
            }

            // Columns are filled by position: id, document URN, data. The URN is bound once and
            // reused for every insert in the loop below.
            DatabaseStatement insertStatement = connection.prepareStatement("INSERT INTO document_file_data VALUES(?,?,?)");
            insertStatement.setString(2, documentUrn.toString());

            DatabaseStatement updateStatement = connection.prepareStatement("UPDATE document_file_data SET data = ? WHERE id = ?");

            for (Map.Entry<String, String> entry : fileIdToPath.entrySet()) {
                File file = new File(entry.getKey());
                try {
                    DatabaseStatement statementToUse;
                    int fileDataParamIndex;
                    String oldId = entry.getValue();
                    // A value that is not a decimal integer throws NumberFormatException here.
                    int id = Integer.parseInt(oldId);
                    // An update binds data at 1 and id at 2, while an insert binds id at 1 and
                    // data at 3, hence the index chosen per branch.
                    if(idsToUpdate.contains(id)) {
                        statementToUse = updateStatement;
                        fileDataParamIndex = 1;
                        updateStatement.setObject(2, id);
                    } else {
                        statementToUse = insertStatement;
                        fileDataParamIndex = 3;
                        insertStatement.setObject(1, id);
                    }
                    // The length passed to the driver is the file length cast to int, so it is
                    // exact only for files under 2 GiB.
                    statementToUse.setBinaryStream(fileDataParamIndex, new BufferedInputStream(new FileInputStream(file)), (int)file.length());
                    int updated = statementToUse.executeUpdate();
                    // Any result other than exactly one row aborts the save with
                    // IllegalStateException.
                    if(updated > 1) {
                        throw new IllegalStateException("Inserted multiple rows when trying to insert one");
                    }
                    if(updated == 0) {
                        throw new IllegalStateException("Did not insert row");
                    }
                } catch (FileNotFoundException e) {
                    // A missing local file surfaces as an unchecked IllegalStateException rather
                    // than a DatabaseServiceException.
                    throw new IllegalStateException("Plugin document referenced a file that did not exist:" + e.getMessage(), e);
                }
            }
        } finally {
            pool.releaseConnection(connection);
        }
    }

    /**
     * Returns the ids stored under the URN in result-set order, or an empty list when there are
     * none.
     */
    static List<Integer> getFileDataIds(ConnectionPool pool, URN documentUrn) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        DatabaseConnection connection = null;
        try {
            connection = pool.getConnection();
            DatabaseStatement getFileDataStatement = connection.prepareStatement("SELECT id FROM document_file_data WHERE document_urn = ?");
            getFileDataStatement.setString(1, documentUrn.toString());
            ResultSet resultSet = getFileDataStatement.executeQuery();
            while (resultSet.next()) {
                int id = resultSet.getInt("id");
                ids.add(id);
            }
        } finally {
            pool.releaseConnection(connection);
        }
        return ids;
    }

    /**
     * Rows whose id is among the map values keep their large object, which is reopened and written
     * over. All other rows lose both their large object and their row. New ids get a fresh large
     * object and a row pointing to it, and then every file is streamed in.
     */
    private static void saveLargeObjects(ConnectionPool pool, URN documentUrn, Map<String, String> fileIdToPath) throws SQLException, IOException {
        DatabaseConnection connection = null;
        try {
            connection = pool.getConnection();
            DatabaseStatement getExistingOids = connection.prepareStatement("SELECT id, data FROM document_file_data WHERE document_urn = ?");
            getExistingOids.setString(1, documentUrn.toString());
            long time = System.currentTimeMillis();
            List<Long> oldOidsToDelete = new ArrayList<Long>();
            Map<String, Long> existingOids = new HashMap<String, Long>();
            ResultSet resultSet = getExistingOids.executeQuery();
            while (resultSet.next()) {
                long oid = resultSet.getLong("data");
                String id = "" + resultSet.getInt("id");
                if(fileIdToPath.containsValue(id)) {
                    existingOids.put(id, oid);
                } else {
                    oldOidsToDelete.add(oid);
                }
            }
            logger.finest("Took " + (System.currentTimeMillis() - time) + " ms to detect old large objects to delete");
            time = System.currentTimeMillis();

            // The large-object API needs the driver's own connection, so the pooled wrapper's raw
            // connection is cast to PGConnection.
            LargeObjectManager largeObjectManager = ((PGConnection) connection.getRawConnection()).getLargeObjectAPI();
            // Large objects are removed before their rows, and the rows are then deleted by
            // matching the oid in the data column rather than the id.
            for (Long oidToDelete : oldOidsToDelete) {
                largeObjectManager.delete(oidToDelete);
            }
            if(!oldOidsToDelete.isEmpty()) {
                DatabaseStatement deleteFileDataStatement = connection.prepareStatement("DELETE FROM document_file_data" + FolderDocumentDatabase.buildInClause("data", oldOidsToDelete.size(), FolderDocumentDatabase.getMaxInListSize(pool.getVendor())));
                int i = 1;
                for (Long id : oldOidsToDelete) {
                    deleteFileDataStatement.setObject(i++, id);
                }
                deleteFileDataStatement.executeUpdate();
            }

            logger.finest("Took " + (System.currentTimeMillis() - time) + " ms to delete old large objects");
            logger.finest("About to insert " + fileIdToPath.size() + " large objects into database");

            DatabaseStatement insertStatement = connection.prepareStatement("INSERT INTO document_file_data VALUES(?,?,?)");
            insertStatement.setString(2, documentUrn.toString());

            for (Map.Entry<String, String> entry : fileIdToPath.entrySet()) {
                time = System.currentTimeMillis();
                String id = entry.getValue();
                Long loid = existingOids.get(id);
                // Only ids with no existing row get a new large object and an insert; an existing
                // large object is written from its start.
                if(loid == null) {
                    loid =  largeObjectManager.createLO();
                    insertStatement.setObject(1, Integer.parseInt(id));
                    insertStatement.setObject(3, loid);
                    int count = insertStatement.executeUpdate();
                    if(count != 1) {
                        throw new IllegalStateException("Could not insert file data record"); //shouldn't happen
                    }
                }
                LargeObject obj =  largeObjectManager.open(loid, LargeObjectManager.WRITE);
                File file = new File(entry.getKey());
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                try {
                    // Copies in 1 MiB chunks; the loop ends when read returns -1 at end of file.
                    byte[] buffer = new byte[1024*1024];
                    int len;
                    while((len = bis.read(buffer)) > 0) {
                        obj.write(buffer,0,len);
                    }
                    obj.close();
                } finally {
                    GeneralUtilities.attemptClose(bis);
                }
                logger.finest("Took " + (System.currentTimeMillis() - time) + " ms to insert large object");
            }
        } finally {
            pool.releaseConnection(connection);
        }
    }

    /**
     * Opens a stream for each id by its integer value and writes it to a temp file. Ids whose
     * stream is null are left out of the map, so replaceFileDataPaths later throws for them.
     */
    private static Map<String, String> downloadFileData(RemoteDatabaseApi api, List<String> fileIds) throws SQLException, IOException, DatabaseServiceException {
        Map<String, String> idToPathMap = new HashMap<String, String>(fileIds.size());
        for (String fileId : fileIds) {
            InputStream fileStream = api.openFolderStream(Integer.parseInt(fileId));
            if(fileStream != null) {
                idToPathMap.put(fileId, writeToTempFile(fileStream).getPath());
            }
        }
        return idToPathMap;
    }

    /**
     * Copies the stream into a new temp file in 1 MiB chunks and closes both streams, including
     * the caller's, even when copying fails.
     */
    public static File writeToTempFile(InputStream inputStream) throws IOException {
        File tempFile = FileUtilities.createTempFile("tmp", ".data", true);
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            byte[] buffer = new byte[1024*1024];
            int len;
            while((len = inputStream.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
        } finally {
            GeneralUtilities.attemptClose(os);
            GeneralUtilities.attemptClose(inputStream);
        }
        return tempFile;
    }

    /**
     * Only PostgreSQL is handled, because there the file bytes live in separate large objects that
     * deleting the rows does not remove; for other vendors this method does nothing.
     */
    static void deleteFileData(ConnectionPool pool, List<URN> urns) throws SQLException {
        if(pool.getVendor() == DatabaseVendor.POSTGRESQL) {
            deleteLargeObjects(pool, urns);
        }
    }

    /**
     * Deletes the large objects referenced by each URN's rows but leaves the rows themselves. The
     * assert expects an open transaction on the pooled connection, since PostgreSQL large-object
     * calls must run inside one.
     */
    private static void deleteLargeObjects(ConnectionPool pool, List<URN> urns) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection =  pool.getConnection();
            assert(connection.isInTransaction());
            LargeObjectManager largeObjectManager = ((PGConnection) connection.getRawConnection()).getLargeObjectAPI();
            DatabaseStatement getOids = connection.prepareStatement("SELECT data FROM document_file_data WHERE document_urn = ?");

            for (URN urn : urns) {
                getOids.setString(1, urn.toString());
                ResultSet resultSet = getOids.executeQuery();
                while(resultSet.next()) {
                    largeObjectManager.delete(resultSet.getLong("data"));
                }
            }
        } finally {
            pool.releaseConnection(connection);
        }
    }

    /**
     * The stream reads over the given connection; closing the stream never releases that
     * connection.
     */
    static InputStream openLargeObject(DatabaseConnection connection, long oid) throws SQLException {
        return new LargeObjectInputStream(connection, oid);
    }

    /**
     * Reads one large object through the connection it was opened on. If no transaction was open
     * it starts one, and it commits that transaction on close.
     */
    private static class LargeObjectInputStream extends InputStream {
        private LargeObject largeObject;
        private DatabaseConnection connection;
        private boolean ownsTransaction = false;

        LargeObjectInputStream(DatabaseConnection connection, long oid) throws SQLException {
            this.connection = connection;
            // PostgreSQL large-object descriptors are valid only inside a transaction, so one is
            // begun if the caller has none.
            if(!connection.isInTransaction()) {
                connection.beginTransaction();
                ownsTransaction = true;
            }
            this.largeObject = ((PGConnection) connection.getRawConnection()).getLargeObjectAPI().open(oid, LargeObjectManager.READ);
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads are rejected, so callers must use the array form, directly or
            // through a wrapper that reads in blocks.
            throw new UnsupportedOperationException("Use read(byte[], int, len) instead");
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            assert(connection.isInTransaction());
            try {
                return largeObject.read(buffer, offset, length);
            } catch (SQLException e) {
                // Only the message is carried over; the SQLException is not attached as the cause.
                throw new IOException(e.getMessage());
            }
        }

        @Override
        public void close() throws IOException {
            // Commits only a transaction this stream began. A commit failure is printed and not
            // rethrown, so close still completes.
            try {
                if(ownsTransaction) {
                    connection.commit();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            super.close();
        }
    }

    /**
     * Rewrites the element in place, so that every xmlFileData id becomes the path of a freshly
     * downloaded temp file. Nothing is downloaded when no id is found.
     */
    static void restoreFileDataAttributes(RemoteDatabaseApi api, Element element) throws SQLException, IOException, DatabaseServiceException {
        List<String> fileDataIds = collectFileDataIds(element);
        if(!fileDataIds.isEmpty()) {
            Map<String, String> idToPathMap = downloadFileData(api, fileDataIds);
            replaceFileDataPaths(idToPathMap, element);
        }
    }

    public static List<String> collectFileDataIds(Element element) {
        List<String> fileDataIds = new NullIgnoringList<String>(new String[0]);
        collectFileDataIdsFrom(element, fileDataIds);
        return fileDataIds;
    }

    /**
     * Visits this element and then each child recursively, adding its xmlFileData value;
     * getAttributeValue gives null where the attribute is absent.
     */
    private static void collectFileDataIdsFrom(Element xml, List<String> fileDataIds) {
        fileDataIds.add(xml.getAttributeValue("xmlFileData"));
        for (Element child : (List<Element>)xml.getChildren()) {
            collectFileDataIdsFrom(child, fileDataIds);
        }
    }

    /**
     * Changes the tree in place, depth-first. An xmlFileData value missing from the map throws
     * IllegalStateException, so the map must cover every id that collectFileDataIds finds.
     */
    public static void replaceFileDataPaths(Map<String, String> idToPathMap, Element xml) {
        Attribute attribute = xml.getAttribute("xmlFileData");
        if(attribute != null) {
            String newFilePath = idToPathMap.get(attribute.getValue());
            if(newFilePath == null) {
                throw new IllegalStateException("There was no local file created for the file data associated with " + attribute.getValue());
            }
            xml.setAttribute("xmlFileData", newFilePath);
        }
        for (Element child : (List<Element>)xml.getChildren()) {
            replaceFileDataPaths(idToPathMap, child);
        }
    }

    static XMLOutputter createXmlOutputter(Map<String, String> idToPathMap) {
        return new PathRewritingXmlOutputter(idToPathMap);
    }

    /**
     * Rewrites xmlFileData values only in the printed output, leaving the element tree untouched.
     */
    private static class PathRewritingXmlOutputter extends XMLOutputter {
        private Map<String, String> idToPathMap;

        PathRewritingXmlOutputter(Map<String, String> idToPathMap) {
            super(XmlFormats.getOutputFormat());
            this.idToPathMap = idToPathMap;
        }

        @Override
        protected void printAttributes(Writer out, List attributes, Element parent, NamespaceStack namespaces) throws IOException {
            // Builds a new list rather than altering the element's attributes. Values not in the
            // map are printed as they are, unlike in replaceFileDataPaths, which throws. Items
            // that are not Attribute objects are left out.
            List attributesToPrint = new ArrayList();
            for (Object a : attributes) {
                if(a instanceof Attribute) {
                    Attribute attribute = (Attribute) a;
                    if(attribute.getName().equals("xmlFileData")) {
                        String newPath = idToPathMap.get(attribute.getValue());
                        if(newPath != null) {
                            attribute = new Attribute("xmlFileData", newPath);
                        }
                    }
                    attributesToPrint.add(attribute);
                }
            }

            super.printAttributes(out, attributesToPrint, parent, namespaces);
        }
    }
}
