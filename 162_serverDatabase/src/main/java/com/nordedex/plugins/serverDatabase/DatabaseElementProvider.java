/*
 * Loads a document's XML root element from the remote store, selecting the row with a SQL
 * condition built from either a URN or a numeric id. loadElement fetches a sized stream and
 * refuses to parse when memory looks too low. It then parses the text as UTF-8 while reporting
 * progress, and can restore file-data attributes on the result. SQL, XML-parse and
 * database-service failures are all rethrown as IOException, so callers of getElement deal with
 * one failure type.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

class DatabaseElementProvider implements ElementProvider {
    private RemoteDatabaseApi store;
    private String condition;

    private DatabaseElementProvider(RemoteDatabaseApi store, String condition) {
        this.store = store;
        this.condition = condition;
    }

    static DatabaseElementProvider forUrn(RemoteDatabaseApi store, String urn) {
        // single quotes are doubled so the URN cannot end the SQL string literal
        return new DatabaseElementProvider(store, "urn = '" + urn.replace("'", "''") + "'");
    }

    static DatabaseElementProvider forId(RemoteDatabaseApi store, int id) {
        // The id is an int, so it goes into the condition unquoted and needs no escaping.
        return new DatabaseElementProvider(store, "id = " + id + "");
    }

    public Element getElement(ProgressListener progressListener) throws IOException {
        // The element-provider path always restores file-data attributes; loadElement with false
        // gives the element exactly as stored.
        return loadElement(progressListener, true);
    }

    Element loadElement(ProgressListener progressListener, boolean restoreFileDataUrns) throws IOException {
        try {
            SizedStream localStream = store.getDocumentByName(condition);
            // A null stream means no row matched the condition.
            if (localStream == null) {
                throw new IOException("Element was not found in database; condition was: " + condition);
            }
            FastSaxBuilder builder = new FastSaxBuilder();
            // The threshold is twice the stream length in bytes, divided down twice by 1024, plus
            // 30; for example, a 10,485,760-byte stream asks for 20 + 30 = 50.
            if(SystemUtilities.isAvailableMemoryLessThan(localStream.length * 2 / 1024 / 1024 + 30)) {
                throw new IOException("Not enough memory to load document.");
            }
            ProgressInputStream stream = new ProgressInputStream(progressListener, localStream.stream, localStream.length).setSuppressFailureOnClose(true);
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            Element toReturn;
            try {
                Document doc = builder.build(reader, localStream.length);
                toReturn = doc.getRootElement();
            } finally {
                reader.close();
            }
            if (restoreFileDataUrns) {
                FileDataStore.restoreFileDataAttributes(store, toReturn);
            }
            return toReturn;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IOException("A problem was encountered while accessing the database: " + e.getMessage());
        } catch (JDOMException e) {
            e.printStackTrace();
            throw new IOException("Element was not well formed: " + e.getMessage());
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }
}
