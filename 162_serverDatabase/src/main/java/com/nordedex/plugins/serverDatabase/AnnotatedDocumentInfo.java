/*
 * Holds the id, URN and modification time of one annotated document row, and lists every such row
 * in a given folder. listAnnotatedDocuments takes a connection from the source, runs the
 * parameterised folder query, turns each row into an entry and hands the connection back in
 * finally, even when getConnection failed and it is still null.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class AnnotatedDocumentInfo {
    public final int documentId;
    public final String urn;
    public final Timestamp modified;

    public AnnotatedDocumentInfo(int documentId, String urn, Timestamp modified) {
        this.documentId = documentId;
        this.urn = urn;
        this.modified = modified;
    }

    static List<AnnotatedDocumentInfo> listAnnotatedDocuments(ConnectionSource connectionSource, int folderId) throws SQLException {
        Connection2 connection = null;
        try {
            connection = connectionSource.getConnection();
            QueryStatement queryStatement = prepareAnnotatedDocumentsQuery(connection, folderId);
            ResultSet results = queryStatement.executeQuery();
            List<AnnotatedDocumentInfo> annotatedDocumentInfos = new ArrayList<AnnotatedDocumentInfo>();
            while (results.next()) {
                // Columns are read by name, so they must match the query's select list; a folder
                // with no rows gives an empty list.
                annotatedDocumentInfos.add(new AnnotatedDocumentInfo(results.getInt("id"), results.getString("urn"), results.getTimestamp("modified")));
            }
            return annotatedDocumentInfos;
        }
        finally {
            connectionSource.releaseConnection(connection);
        }
    }

    private static QueryStatement prepareAnnotatedDocumentsQuery(Connection2 connection, int folderId) throws SQLException {
        QueryStatement queryStatement = connection.prepareStatement(
            "SELECT id, urn, modified FROM annotated_document WHERE folder_id = ?");
        queryStatement.setParameter(1, folderId);
        return queryStatement;
    }
}
