/*
 * Starts only the Local Documents plugin in test mode, waits for the services to finish starting
 * and takes the primary local database. A copy of one new sequence goes into a newly created child
 * folder. A browse query on that folder must then hand back exactly that document with its name
 * and residues. Because the folder is new, the count of one does not depend on anything else the
 * database holds.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.util.ProgressListener;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The test mode runs plugin code without the window: the Local Documents source stores a
 * document, and a folder lists it again.
 */
class LocalDocumentsTest {

    @Test
    void localDocumentsStoresAndListsADocument() throws Exception {
        System.setProperty("dataLocation", Files.createTempDirectory("iseek-data").toString());
        TestGeneious.initializePlugins("com.nordedex.plugins.local.LocalDatabasePlugin");
        // The local database is asked for only after service start-up has finished; the not-null
        // check below fails if none is there.
        ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
        WritableDatabaseService local = CommonUtilities.getPrimaryLocalDatabaseService();
        assertNotNull(local);
        WritableDatabaseService folder = local.createChildFolder("Test folder");

        AnnotatedPluginDocument stored = folder.addDocumentCopy(
                DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("seq1", "ACGTTGCA")), ProgressListener.EMPTY);
        assertEquals("seq1", stored.getName());

        final List<AnnotatedPluginDocument> listed = new ArrayList<AnnotatedPluginDocument>();
        // Both _add forms put documents into one list, and a bare PluginDocument is wrapped first,
        // so the count holds whichever form the folder uses. The assertions right after rely on
        // retrieve having delivered its results by the time it returns.
        folder.retrieve(Query.Factory.createBrowseQuery(), new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                listed.add(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                listed.add(document);
            }
        }, new URN[0]);
        assertEquals(1, listed.size());
        assertEquals("seq1", listed.get(0).getName());
        assertEquals("ACGTTGCA", ((SequenceDocument) listed.get(0).getDocument()).getSequenceString());
    }
}
