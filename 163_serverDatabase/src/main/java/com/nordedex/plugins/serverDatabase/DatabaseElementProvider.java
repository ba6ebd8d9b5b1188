/*
 * Fetches one annotated_document row, chosen by urn or by id, and parses its plugin_document_xml
 * column into a JDOM element. The factories build the WHERE clause and the constructor fixes the
 * query. getElement borrows a pooled connection, checks the stored length against free memory,
 * streams the column into the parser with progress reporting, hands the element to
 * DocumentFileData and returns it. SQL and parse errors become IOException, and the connection
 * goes back to the pool on every exit.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Loads a document's XML element from the annotated_document table.
 *
 */
class DatabaseElementProvider implements ElementProvider {
    private ConnectionPool provider;
    private String query;    
 
    private DatabaseElementProvider(ConnectionPool provider, String whereClause) {
        this.provider = provider;
        // Column 1 holds the stored length from the vendor's function (DATALENGTH on SQL Server).
        // It is used for the memory check and for progress before column 2 is read.
        this.query = "SELECT " + provider.getVendor().getLengthFunction() + "(plugin_document_xml), " +
        		"plugin_document_xml FROM " + "annotated_document" + " WHERE " + whereClause;
    }
    
    static DatabaseElementProvider forUrn(ConnectionPool provider, String urn) {
        // Doubling single quotes keeps the urn inside its SQL literal, so O'x becomes 'O''x'.
        return new DatabaseElementProvider(provider, "urn = '" + String.valueOf(urn).replace("'", "''") + "'");
    }
    
    static DatabaseElementProvider forId(ConnectionPool provider, int id) { 
        return new DatabaseElementProvider(provider, "id = " + id + "");
    }
    
    public Element getElement(ProgressListener progressListener) throws IOException {
        ManagedConnection connection = null;
        try {
        	connection = provider.getConnection();            
            FastSaxBuilder builder = new FastSaxBuilder();
            ResultSet rs= connection.executeQuery(query);
            if(!rs.next()) {
                rs.close();
                throw new IOException("Element was not found in database; query was: " + query);
            }
            int length = rs.getInt(1);
            // Counts two bytes per character in whole megabytes, plus 30; a length of 10,485,760
            // requires 50 MB available.
            if(SystemUtilities.isAvailableMemoryLessThan((length*2 / 1024 / 1024) + 30)) {
                throw new IOException("Not enough memory to load document.");
            }
            ProgressInputStream progressInputStream = new ProgressInputStream(progressListener, rs.getAsciiStream("plugin_document_xml"), length).setSuppressFailureOnClose(true);
            InputStreamReader reader = new InputStreamReader(progressInputStream);
            Element element;
            try {
                element = builder.build(reader, length).getRootElement();
            }
            finally {
                reader.close();
                rs.close();
            }
            DocumentFileData.exportFileDataToXml(provider, element);
            return element;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IOException("A problem was encountered while accessing the database: " + e.getMessage());
        } catch (JDOMException e) {
            e.printStackTrace();
            throw new IOException("Element was not well formed: " + e.getMessage());
        } finally {
        	// Also reached when getConnection threw, with connection still null.
        	provider.releaseConnection(connection);
        }
    }
}
