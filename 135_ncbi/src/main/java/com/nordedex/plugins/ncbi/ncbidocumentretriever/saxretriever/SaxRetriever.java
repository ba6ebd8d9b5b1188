/*
 * Base for retrievers that parse a document stream with SAX into a RetrievalTask and turn every
 * parse failure into a DatabaseServiceException. Subclasses supply only the wording of the
 * out-of-memory message. The two static instances give one shared downloader and one retriever
 * that differs only in its message.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.geneious.common.ErrorHandling;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.JDOMException;

import unnamed.RetrievalTask;

public abstract class SaxRetriever {
	public static final MemoryLoadMessage memoryMessage = new MemoryLoadMessage();

    public static final ThrottledDownloader downloader = new ThrottledDownloader();

    public abstract String memoryErrorMessage();


    /**
     * Parses documents from an InputStream via SAX, adding them to the retrieval task.
     */
    protected void parseStream(InputStream docs, RetrievalTask accumulator) throws JDOMException, IOException, DatabaseServiceException {
        try {

            // Sanitising is switched on and UTF-8 is forced, so the task receives content events
            // from the filtered stream.
            SaxDocumentParser.parse(true, "UTF-8", docs, accumulator);
        }
        catch (OutOfMemoryError e) {
            throw new DatabaseServiceException(memoryErrorMessage() + "  " + ErrorHandling.MEMORY_ADVICE, false);
        } catch (DocumentImportException e) {
            // A stream that breaks off part way shows up as this SAX message. It is reported as
            // truncated BLAST data with advice, and the second argument is true, unlike the other
            // failure paths.
            if(e.getMessage() != null && e.getMessage().contains("XML document structures must start and end within the same entity.")) {
                throw new DatabaseServiceException("NCBI's servers sent back incomplete data for this BLAST. To avoid this problem, try restricting the BLAST, for example by adding a Entrez query term (in the advanced BLAST options) to restrict the search to a taxonomic node, such as human[orgn]", true);
            } else {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        } finally {
            // The stream is closed on every path, including after any of the exceptions above.
            GeneralUtilities.attemptClose(docs);
        }
	}

}
