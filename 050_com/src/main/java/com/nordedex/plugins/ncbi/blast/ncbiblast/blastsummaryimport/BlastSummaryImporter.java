/*
 * Imports BLAST XML output files as documents by reusing the NCBI BLAST hit-retrieval path. The
 * parser c supplies the program and the database name. An anonymous subclass of the ncbiblast b
 * retriever replaces its service lookup with the constant d.a and its URN mapping with the
 * identity. It then reads hits from the file path into a q retrieval. The import callback and
 * progress listener go into an a instance, which is shared by the retrieval and the retriever
 * call. Partial failures appear as a warning dialog, not an exception.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.q;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.d;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class BlastSummaryImporter  extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[]{".xml"};
    }

    public String getFileTypeDescription() {
        return "Blast output summary documents in XML format";
    }

    public String getUniqueId() {
        return "blastXml";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String suggestedExtension) {
        return suggestedExtension.contains("<BlastOutput>") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(final File file, final ImportCallback documentCreationCallback, ProgressListener progress) throws IOException, DocumentImportException {
        c parser = new c(file);

        // The program is read first because the a instance, the retriever and the retrieval all
        // take it.
        final BlastProgram program = parser.a();
        final a hitsRetrieval = new a(documentCreationCallback, progress, program);
        // a(...) returns d.a whatever the service and database name, and b(...) returns the URN
        // string unchanged.
        com.nordedex.plugins.ncbi.blast.ncbiblast.b retriever = new com.nordedex.plugins.ncbi.blast.ncbiblast.b(program) {

            @Override
            protected d a(com.nordedex.geneious.plugins.a service, String databaseName) throws IOException {
                return d.a;
            }

            @Override
            protected String b(String documentUrnString) {
                return documentUrnString;
            }
        };
        String databaseName = parser.a_4();
        try {
            q retrieval = createRetrieval(hitsRetrieval, databaseName, program);
            retriever.a(retrieval, Integer.MAX_VALUE, file.getPath(), hitsRetrieval);
            // A non-null string from retrieval.a(false) is shown as a warning dialog, after which
            // the import returns normally.
            String hasFailures = retrieval.a(false);
            if(hasFailures != null) {
                Dialogs.showMessageDialog(hasFailures, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
            }
        } catch (DatabaseServiceException e) {
            // Both the message and the cause are kept when converting to the importer's checked
            // exception.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    q createRetrieval(RetrieveCallback hitsRetrieval, String databaseName, BlastProgram program) throws DatabaseServiceException {
        // The same callback object fills both of the first two constructor arguments.
        return new b(hitsRetrieval, hitsRetrieval, "Download", program);
    }
}
