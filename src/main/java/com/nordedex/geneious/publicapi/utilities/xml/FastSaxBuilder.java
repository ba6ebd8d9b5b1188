package com.nordedex.geneious.publicapi.utilities.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.JDOMFactory;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.XMLReader;

/**
 * SAX builder that parses with the Piccolo reader, named by class, into FastSaxHandler text
 * buffers. It keeps static totals of time spent and number of builds.
 */
public class FastSaxBuilder extends SAXBuilder {
    private JDOMFactory factory = new DefaultJDOMFactory();
    private long maximumExpectedSize;

    public FastSaxBuilder() {
        // The parser class is given by name, and false turns validation off.
        super("com.bluecast.xml.Piccolo", false);
        // Entity references are kept as references rather than replaced by their text.
        setExpandEntities(false);
        // Notation and unparsed entity declarations from a DTD are accepted and ignored.
        setDTDHandler(new NoOpDTDHandler());
    }

    private static class NoOpDTDHandler implements DTDHandler {
        /**
         * Receive notification of a notation declaration. Does nothing.
         *
         * @param name     The notation name.
         * @param publicId The notation's public identifier, or null if
         *                 none was given.
         * @param systemId The notation's system identifier, or null if
         *                 none was given.
         * @see #unparsedEntityDecl
         */
        public void notationDecl(String name, String publicId, String systemId) {
            // no-op
        }

        /**
         * Receive notification of an unparsed entity declaration. Does nothing.
         *
         * @param name         The entity name.
         * @param publicId     The entity's public identifier, or null if none
         *                     was given.
         * @param systemId     The entity's system identifier.
         * @param notationName The name of the associated notation.
         * @see #notationDecl
         */
        public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
            // no-op
        }
    }

    /**
     * A new handler is made for each parse. It reads maximumExpectedSize, so that field must be
     * set before super.build runs.
     */
    protected SAXHandler createContentHandler() {
        FastSaxHandler context = new FastSaxHandler(factory, maximumExpectedSize);
        context.setExpandEntities(false);
        // Whitespace-only text next to sibling content is dropped (see FastSaxHandler.flushText).
        context.setIgnoreBoundaryWhitespaceWithSiblings(true);
        return context;
    }

    public Document build(InputStream in, long maximumExpectedSize) throws JDOMException, IOException {
        // Set before parsing because createContentHandler reads it during super.build.
        this.maximumExpectedSize = maximumExpectedSize;
        Document document = null;
        long t = System.currentTimeMillis();
        try {
            document = super.build(in);
        } finally {
            // buildMillis covers the real parse only. buildMillisWithClear below also includes the
            // two clear parses.
            buildMillis += (System.currentTimeMillis() - t);
            // The clear parses run only after a successful build. When super.build throws,
            // document stays null and they are skipped.
            if(document != null) {
                //make the XML parser release references to text we don't care about. i.e. anything except the 'document' element
                clearParser();
            }
            buildMillisWithClear += (System.currentTimeMillis() - t);
            buildCount ++;
        }
        return document;
    }

    public Document build(Reader characterStream, long maximumExpectedSize) throws JDOMException, IOException {
        this.maximumExpectedSize = maximumExpectedSize;
        Document document = null;
        long t = System.currentTimeMillis();
        try {
            document = super.build(characterStream);
        } finally {
            buildMillis += (System.currentTimeMillis() - t);
            if(document != null) {
                //make the XML parser release references to text we don't care about. i.e. anything except the 'document' element
                clearParser();
            }
            buildMillisWithClear += (System.currentTimeMillis() - t);
            buildCount ++;
        }
        return document;
    }

    public Document build(InputStream in) throws JDOMException, IOException {
        // -1 means no known size. FastTextBuffer caps growth only for sizes above zero.
        return build(in, -1);
    }

    public Document build(Reader characterStream) throws JDOMException, IOException {
        return build(characterStream, -1);
    }

    public Document build(File file) throws JDOMException, IOException {
        // The file length in bytes serves as the expected text size.
        maximumExpectedSize = file.length();
        Document document = null;
        long t = System.currentTimeMillis();
        try {
            document = super.build(file);
        } finally {
            buildMillis += (System.currentTimeMillis() - t);
            if(document != null) {
                clearParser();
            }
            buildMillisWithClear += (System.currentTimeMillis() - t);
            buildCount ++;
        }
        return document;
    }

    //make the XML parser release references to text we don't care about. i.e. anything except the 'document' element
    private void clearParser() throws JDOMException, IOException {
        // The same tiny document is parsed through both a Reader and an InputStream, so state kept
        // by either input path refers to it rather than to the last real document.
        String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><clear/>";
        // This also calls createContentHandler, with maximumExpectedSize still holding the last
        // value.
        super.build( new StringReader(s));
        ByteArrayInputStream is = new ByteArrayInputStream(s.getBytes("UTF-8"));
        super.build(is);
    }

    /**
     * Shared by all instances and never reset, so they accumulate for the life of the class.
     */
    private static long buildMillis = 0;
    private static long buildMillisWithClear = 0;
    private static long buildCount = 0;

    public static String getTotalBuildTimes() {
        // For example "SAX build time = 1,234/1,290 millis, count=7".
        return String.format("SAX build time = %,d/%,d millis, count=%,d",buildMillis,buildMillisWithClear,buildCount);
    }

    /**
     * Configure the parser: sets the content handler, entity resolver and DTD handler.
     */
    protected void configureParser(XMLReader parser,
                                   SAXHandler contentHandler) {
        // Only these three handlers are set on the reader in this method.
        parser.setContentHandler(contentHandler);
        parser.setEntityResolver(getEntityResolver());
        parser.setDTDHandler(getDTDHandler());
    }
}
