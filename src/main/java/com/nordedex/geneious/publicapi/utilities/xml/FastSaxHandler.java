package com.nordedex.geneious.publicapi.utilities.xml;

import java.io.IOException;
import java.lang.reflect.Field;

import org.jdom.JDOMFactory;
import org.jdom.input.SAXHandler;
import org.xml.sax.SAXException;

/**
 * JDOM SAX handler that collects character data in a FastTextBuffer and can drop whitespace-only
 * text that sits beside other content.
 */
class FastSaxHandler extends SAXHandler {
    private FastTextBuffer textBuffer = new FastTextBuffer();
    private boolean ignoreBoundaryWhitespace = false;

    public FastSaxHandler(JDOMFactory factory, long maximumExpectedSize) {
        super(factory);
        // A value of -1 stays negative after the cast, so the buffer applies no cap.
        textBuffer.setMaximumExpectedSize((int)maximumExpectedSize);
    }


    public void setIgnoreBoundaryWhitespaceWithSiblings(boolean ignoringWhiteWithSiblings) {
        this.ignoreBoundaryWhitespace = ignoringWhiteWithSiblings;
     }

    /**
     * Used by FilteredSaxHandler, which passes no factory.
     */
    public FastSaxHandler(long maximumExpectedSize) {
        textBuffer.setMaximumExpectedSize((int)maximumExpectedSize);
    }

    /**
     * Handle the given sequence of characters. This sequence is flushed
     * before any other structure is to be created.
     *
     * @param ch     the characters used in construction of CDATA.
     * @param start  index to first valid character.
     * @param length number of valid characters.
     * @throws SAXException when things go wrong
     */
    public void characters(final char[] ch, final int start,
                           final int length) throws SAXException {

        // Suppressed content and empty chunks add nothing to the buffer.
        if (readSaxHandlerFlag(SUPPRESS) || length == 0) {
            return;
        }

        // check if we need a flush. If so, flush
        if (readSaxHandlerFlag(PREVIOUS_CDATA) != readSaxHandlerFlag(IN_CDATA)) {
            // Flushing when moving into or out of CDATA keeps the two kinds of text in separate
            // nodes.
            flushCharacters();
        }

        try {
            textBuffer.append(ch, start, length);
        } catch (OutOfMemoryError e) {
            // The size is read before the buffer is dropped so the message can report it. Once the
            // buffer is null, flushText does nothing.
            final int bufferedLength = textBuffer.size();
            textBuffer = null;
            throw new SAXException(new IOException(String.format("Out of memory parsing XML. Unable to append %,d characters to %,d existing characters", length,bufferedLength)));
        }
    }

    protected void flushCharacters() throws SAXException {
        flushText(false);
    }

    protected void flushCharactersAtElementEnd() throws SAXException {
        flushText(true);
    }

    /**
     * jdom 1.1.3's endElement flushes through flushCharacters(), so the element-end flush is made here first.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        flushCharactersAtElementEnd();
        super.endElement(namespaceURI, localName, qName);
    }

    /**
     * State flags that jdom 1.1.3 keeps private in SAXHandler.
     */
    private static final Field SUPPRESS = saxHandlerField("suppress");
    private static final Field PREVIOUS_CDATA = saxHandlerField("previousCDATA");
    private static final Field IN_CDATA = saxHandlerField("inCDATA");

    private static Field saxHandlerField(String name) {
        try {
            Field field = SAXHandler.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private boolean readSaxHandlerFlag(Field field) throws SAXException {
        try {
            return field.getBoolean(this);
        } catch (IllegalAccessException e) {
            throw new SAXException(e);
        }
    }

    /**
     * For example, with the option on, both runs in "<a> <b/> </a>" are dropped. The run in "<a>
     * </a>" is kept because it is the element's only content.
     */
    private void flushText(boolean atElementEnd) throws SAXException {

        if(textBuffer == null) {
            return;
        }

        // whitespace-only text beside sibling content is dropped without creating a string
        if(ignoreBoundaryWhitespace &&
                (!atElementEnd || getCurrentElement().getContentSize() > 0) &&
                textBuffer.isAllWhitespace()) {
            textBuffer.clear();
        }
        else if (getIgnoringBoundaryWhitespace() &&
                textBuffer.isAllWhitespace()) {
            textBuffer.clear();
        } else {
            try {
                // The string passes through the buffer's memo cache, so equal text values share
                // one instance.
                flushCharacters(textBuffer.toStringAndClear());
            } catch (OutOfMemoryError e) {
                textBuffer = null;
                throw new SAXException(new IOException("Out of memory parsing XML"));
            }
        }
    }

    /**
     * Releases every memoized string. FilteredSaxHandler calls this after each matched element.
     */
    public void clearTextBufferCache() {
        textBuffer.clearCache();
    }
}
