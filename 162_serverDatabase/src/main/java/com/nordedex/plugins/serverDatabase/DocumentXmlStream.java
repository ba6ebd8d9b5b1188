/*
 * Opens a document's stored XML column as a byte stream that keeps hold of a pooled connection,
 * together with the length the database reports for that XML. open runs one query that selects the
 * vendor's length function and the column for the given condition. On a match, the connection
 * passes to the returned stream; otherwise it is released here and null is returned.
 */
package com.nordedex.plugins.serverDatabase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;

import unnamed.ReaderInputStream;

class DocumentXmlStream extends ConnectionBoundStream {
    private int xmlLength;

    private DocumentXmlStream(ConnectionPool pool, DatabaseConnection connection, int xmlLength, InputStream xmlStream) throws SQLException {
        super(pool, connection, xmlStream);
        this.xmlLength = xmlLength;
    }

    int getXmlLength() {
        return xmlLength;
    }

    static DocumentXmlStream open(ConnectionPool connectionPool, String urnCondition) throws SQLException {
        DatabaseConnection connection = null;
        try {
            connection = connectionPool.getConnection();
            ResultSet resultSet = connection.executeQuery("SELECT " + connectionPool.getVendor().getLengthFunction() + "(plugin_document_xml), " +
                    "plugin_document_xml FROM " + "annotated_document" + " WHERE " + urnCondition);
            if(resultSet.next()) {
                int xmlLength = resultSet.getInt(1);
                Reader xmlStream = resultSet.getCharacterStream("plugin_document_xml");
                // The column's characters are re-encoded to UTF-8 bytes, and from here the stream
                // owns the connection.
                return new DocumentXmlStream(connectionPool, connection, xmlLength, new ReaderInputStream(xmlStream, "UTF-8"));
            } else {
                // With no row, no stream takes over the connection, so it must go back to the pool
                // here.
                connectionPool.releaseConnection(connection);
            }
        } catch (SQLException e) {
            // The connection is handed back before the exception is rethrown, so a failed query
            // does not hold a pooled connection.
            connectionPool.releaseConnection(connection);
            throw e;
        }
        return null;
    }
}
