/*
 * Stand-in for com.bluecast.xml.Piccolo, a SAX parser that no registry serves. FastSaxBuilder
 * names it as jdom's SAX driver class; this hands every call on to the JDK's SAX parser.
 */
package com.bluecast.xml;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * A namespace-aware SAX2 XMLReader, made by name (XMLReaderFactory.createXMLReader).
 */
public class Piccolo implements XMLReader {

    private final XMLReader reader;

    public Piccolo() {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            // A failure to obtain the JDK parser surfaces here as an unchecked exception from the
            // constructor, so making the reader by name fails at that point; the Piccolo library's
            // own class builds its own parser and does not go through a JAXP factory.
            throw new IllegalStateException("The JDK's SAX parser could not be created", e);
        }
    }

    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return reader.getFeature(name);
    }

    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
        reader.setFeature(name, value);
    }

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return reader.getProperty(name);
    }

    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        reader.setProperty(name, value);
    }

    public void setEntityResolver(EntityResolver resolver) {
        reader.setEntityResolver(resolver);
    }

    public EntityResolver getEntityResolver() {
        return reader.getEntityResolver();
    }

    public void setDTDHandler(DTDHandler handler) {
        reader.setDTDHandler(handler);
    }

    public DTDHandler getDTDHandler() {
        return reader.getDTDHandler();
    }

    public void setContentHandler(ContentHandler handler) {
        reader.setContentHandler(handler);
    }

    public ContentHandler getContentHandler() {
        return reader.getContentHandler();
    }

    public void setErrorHandler(ErrorHandler handler) {
        reader.setErrorHandler(handler);
    }

    public ErrorHandler getErrorHandler() {
        return reader.getErrorHandler();
    }

    public void parse(InputSource input) throws IOException, SAXException {
        reader.parse(input);
    }

    public void parse(String systemId) throws IOException, SAXException {
        reader.parse(systemId);
    }
}
