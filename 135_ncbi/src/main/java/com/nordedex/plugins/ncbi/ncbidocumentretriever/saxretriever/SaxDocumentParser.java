package com.nordedex.plugins.ncbi.ncbidocumentretriever.saxretriever;

import com.nordedex.fileimportexport.genbank.GenBankSanitisedInputStream;
import com.nordedex.fileimportexport.genbank.SanitisedInputStream;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import unnamed.DebugLog;
import unnamed.RetrievalTask;

/**
 * Runs a SAX parse with the retrieval task as content handler.
 */
public class SaxDocumentParser {

    /**
     *
     * @param sanitise whether or not to pass the input through a sanitising stream first
     * @param encoding if non-null this will be the encoding that we tell the parser to expect
     * @param in The stream to parse to XML.
     * @param task RetrievalTask The task that will be notified of the various events that arise during parsing.
     * @throws IOException if there is a problem with the input
     * @throws DocumentImportException if there is a problem with the input
     */ 
    @SuppressWarnings("JavadocReference")
    public static void parse(boolean sanitise, String encoding, InputStream in, RetrievalTask task) throws IOException, DocumentImportException
    {
        // The content handler is set before parsing starts, so the task sees every event.
        XMLReader reader = createXmlReader();

        configureEntityResolver(reader);

        reader.setContentHandler(task);

        GenBankSanitisedInputStream sanitised = null;
        // The sanitising wrapper replaces in, so the parser only ever reads the filtered stream.
        // The same encoding is given to both.
        if(sanitise) {
            in = sanitised = new GenBankSanitisedInputStream(encoding, in, SanitisedInputStream.Filter.ANGLES_AND, task.sanitiseSettings);
        }

        try {
            InputSource source = new InputSource(in);
            if(encoding != null) {
                source.setEncoding(encoding);
            }
            reader.parse(source);
        }
        catch (SAXException e) {
            // On a SAX failure the sanitising stream is finished before the error is rethrown,
            // just as after a successful parse.
            if(sanitised != null) {
                sanitised.finish();
            }
            throw new DocumentImportException(e.getMessage(), e);
        }
        catch(ArrayIndexOutOfBoundsException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        if(sanitised != null) {
            sanitised.finish();
        }
    }

    protected static void configureEntityResolver(XMLReader reader) {
        // External entities such as DTDs are never fetched; they resolve to empty input
        reader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                // Logs every external entity the document asks for.
                DebugLog.debug("resolve ="+publicId+" system ="+systemId);
                return new InputSource(new StringReader(""));
            }
        });
    }

    /**
     * Names the JDK-internal Xerces parser class, so this depends on the runtime providing it. If
     * it is absent, the result is a DocumentImportException.
     */
    private static XMLReader createXmlReader() throws DocumentImportException {
        try {
            return XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        }
        catch (SAXException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
