package com.nordedex.geneious.privateApi;

import com.nordedex.utilities.XmlUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * An input stream that wraps a JDOM Element.  The input stream currently uses an implementation that outputs it to a piped output stream then
 * reads it from the connected input stream.
 */
@SuppressWarnings({"ThreadStartInConstructor"})
public class ElementInputStream extends InputStream {
    private final InputStream internal;
    private final XMLOutputter outputter;
    private final Element element;
    private IOException exceptionThatOccurredDuringOutput;

    /**
     * @param element The XML Element to wrap
     * @param outputter The XMLOutputter to use when writing out the XML.
     */
    public ElementInputStream(Element element, XMLOutputter outputter) throws IOException {
        this.element = element;
        this.outputter = outputter;
        this.internal = createInternalInputStream();
    }

    // Starts a writer thread that serialises the element into the pipe while the caller reads from
    // the other end. The pipe buffer is bounded, so the writer waits until the reader drains it,
    // and it keeps waiting until the stream is read to the end or closed.
    private InputStream createInternalInputStream() throws IOException {
        final PipedOutputStream outputStream = new PipedOutputStream();
        final PipedInputStream inputStream = new PipedInputStream(outputStream);

        new Thread("Writing jdom element to PipedOutputStream") {
            public void run() {
                try {
                    outputter.output(element, outputStream);
                    // Closing the output end marks end of stream, so the reader's read returns -1
                    // once the data is consumed.
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The failure reaches the reader on its next call, not at once, and bytes
                    // already in the pipe may have been read before that.
                    exceptionThatOccurredDuringOutput = e;
                }
            }
        }.start();

        return inputStream;
    }

    /**
     * @return the number of bytes that will be written to the OutputStream when this ElementInputStream is read
     */
    public int getSize(ProgressListener progressListener) {
        // Counts by a separate pass over the element, so it does not consume or disturb this
        // stream.
        return (int)XmlUtilities.getXmlStringSize(element, outputter, progressListener, false);
    }

    public int getCharacterCount(ProgressListener progressListener) {
        return (int)XmlUtilities.getXmlCharacterCount(element, outputter, progressListener);
    }

    public int read() throws IOException {
        throwExceptionIfExists();
        return internal.read();
    }

    private void throwExceptionIfExists() throws IOException {
        if(exceptionThatOccurredDuringOutput != null) {
            throw exceptionThatOccurredDuringOutput;
        }
    }

    public int read(byte[] b) throws IOException {
        throwExceptionIfExists();
        return internal.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        throwExceptionIfExists();
        return internal.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        throwExceptionIfExists();
        return internal.skip(n);
    }

    public int available() throws IOException {
        throwExceptionIfExists();
        return internal.available();
    }

    public void close() throws IOException {
        throwExceptionIfExists();
        internal.close();
    }

    public void mark(int readlimit) {
        internal.mark(readlimit);
    }

    public void reset() throws IOException {
        throwExceptionIfExists();
        internal.reset();
    }

    public boolean markSupported() {
        return internal.markSupported();
    }
}
