package com.nordedex.geneious.publicapi.runtime.config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads and writes the runtime configuration file as a JDOM document.
 */
class Utils {
    private Utils() {
    }

    /**
     * Parses the file into a document.
     */
    static Document a(File file) {
        try {
            return new SAXBuilder().build(file);
        } catch (JDOMException e) {
            throw new PersistencyException("Exception when reading " + file, e);
        } catch (IOException e) {
            throw new PersistencyException("Exception when reading " + file, e);
        }
    }

    /**
     * Writes the document to the file, replacing what it held.
     */
    static void a(File file, Document document) {
        try (Writer writer = new FileWriter(file)) {
            new XMLOutputter(Format.getPrettyFormat()).output(document, writer);
        } catch (IOException e) {
            throw new PersistencyException("Exception when writing " + file, e);
        }
    }
}
