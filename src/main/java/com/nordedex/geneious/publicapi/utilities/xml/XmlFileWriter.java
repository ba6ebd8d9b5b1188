package com.nordedex.geneious.publicapi.utilities.xml;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes elements to a file one at a time between a start tag and end tag written as raw text, so
 * the whole document is never held in memory.
 */
class XmlFileWriter extends XMLOutputter {

    private OutputStream out;
    private Writer writer;

    private Format format;
    private final File file;
    private boolean compressed;
    private final String rootElementName;
    private final String rootElementAttributes;

    /**
     * Opens the file (optionally compressed) and writes the xml declaration and the opening root element.
     */
    public XmlFileWriter(final File file, boolean compressed, String rootElementName, String rootElementAttributes) throws IOException {
        super();
        this.file = file;
        this.compressed = compressed;
        this.rootElementName = rootElementName;
        this.rootElementAttributes = rootElementAttributes;
        open();
    }

      /**
       * Names ending ".gz" get gzip. Any other name gets a zip with one entry named after the
       * file, e.g. "data.zip" gives entry "data" and "data.xml" keeps "data.xml".
       */
      private void open() throws IOException {
        try {
            this.out = new FileOutputStream(file);
            if(compressed) {
                String fileName = file.getName();
                if(fileName.toLowerCase().endsWith(".gz")) {
                    out = new GZIPOutputStream(out);
                } else {
                    if(fileName.toLowerCase().endsWith(".zip")) {
                        fileName = fileName.substring(0, fileName.length() - ".zip".length());
                    }
                    ZipOutputStream zipOut = new ZipOutputStream(out);
                    zipOut.putNextEntry(new ZipEntry(fileName));
                    out = zipOut;
                }
            }
            // PluginDocumentXmlCollection reads the file back as UTF-8, so this format's encoding
            // has to match.
            format = Format.getPrettyFormat();
            String encoding = format.getEncoding();
            this.writer = new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(out), encoding));
            setFormat(format);
            printDeclaration(writer, null, encoding);
            // The attributes string is written verbatim right after the name, so a non-empty value
            // must begin with a space.
            writer.write("<"+rootElementName + rootElementAttributes+">");
            writer.write(format.getLineSeparator());
        } catch(IOException e) {
            //if anything went wrong after opening the output stream we must close it ourselves on this error path as we won't have returned the writer to the caller.
            if(out != null) {
                try {
                    // The raw stream is closed here because the caller never gets a writer to
                    // close.
                    out.close();
                } catch (IOException closeException) {
                    //Don't throw the close exception - the original cause is probably more useful
                }
            }
            throw e;
        }
    }

    /**
     * Writes the element followed by a line separator.
     *
     * @param element <code>Element</code> to write.
     * @throws IOException if there's any problem writing.
     */
    public void output(final Element element)  throws IOException {
        super.output(element, writer);
        // Each element ends with a line separator.
        writer.write(format.getLineSeparator());

    }
    
    /**
     * Writes the closing root element and closes the output stream.
     */
    public void close() throws IOException {
        // Without this call, the end tag and buffered text never reach the file.
        writer.write("</"+rootElementName+">");
        // The flush pushes the writer and its BufferedOutputStream into out before out closes,
        // which finishes the zip or gzip stream.
        writer.flush();
        out.close();
    }
}
