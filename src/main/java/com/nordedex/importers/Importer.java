/*
 * Base class for importers that turn character input into a list of items of type T. Subclasses
 * supply only parse(Reader); the final URL and File overloads open the source, hand a reader to
 * that method, and turn I/O failures into ImportException. readNonBlankLine is a shared helper for
 * line-based parsers.
 */
package com.nordedex.importers;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import jebl.evolution.io.ImportException;

public abstract class Importer<T> {
    public abstract List<T> parse(Reader reader) throws ImportException;

    public final List<T> parse(URL url) throws ImportException, IOException {
        InputStream inputStream = null;
        try {
            // When assertions are enabled, fails if called on the Swing event dispatch thread,
            // because opening and reading the connection blocks.
            assert !EventQueue.isDispatchThread();

            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.connect();

            inputStream = connection.getInputStream();
            Reader reader = new InputStreamReader(new BufferedInputStream(inputStream));
            List<T> documents = parse(reader);
            inputStream.close();

            return documents;

        } catch (IOException e) {
            e.printStackTrace();
            // The stack trace is printed and the IOException is kept as the cause; the finally
            // block still closes the stream.
            throw new ImportException("IOException accessing URL '" + url + "'", e);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public final List<T> parse(File file) throws ImportException {
        try {
            Reader in = new BufferedReader(new FileReader(file));
            List<T> results = parse(in);
            in.close();
            return results;

        } catch (IOException e) {
            // The File overload keeps only the IOException's message, not the exception itself as
            // cause.
            throw new ImportException("IOException: " + e.getMessage());
        }
    }

    /**
     * Returns the next line containing a non-whitespace character, skipping empty and
     * whitespace-only lines, or null if the stream ends first.
     */
    public static String readNonBlankLine(BufferedReader in) throws IOException {
        String line = in.readLine();
        while (line != null && "".equals(line.trim())) {
            line = in.readLine();
        }
        return line;
    }
}
