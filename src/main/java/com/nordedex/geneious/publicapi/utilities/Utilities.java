package com.nordedex.geneious.publicapi.utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;

import org.jdom.Element;

/**
 * Static utility methods.
 *
 */
public final class Utilities
{

    /**
     * Converts the contents of a Reader to a String.
     */
    public static String readerToString(Reader reader) throws IOException
    {
        // Reads one character at a time until -1; closing the reader is left to the caller.
        StringBuilder sb = new StringBuilder();
        while (true) {
          int c = reader.read();
          if (c == -1) {
            return sb.toString();
          }
          sb.append((char) c);
        }
    }

    /**
    * Helper function to add a Text Element to the given element
    */
    public static void addTextElement(Element root, String name, String value)
    {
        Element element = new Element(name);
        element.setText(value);
        root.addContent(element);
    }
    /**
     * Creates a description string listing the given file extensions.
     * @param fileTypeDescription A short name for this file type, e.g. GENBANK
     * @param extensions the file extensions to include in the description, e.g. ".gb", ".gbf", ".gbk"
     */
    public static String fileTypeDescriptionWithExtensions(String fileTypeDescription, String... extensions) {
        // For example, ("GENBANK", ".gb", ".gbk") gives "GENBANK (*.gb; *.gbk)", and no extensions
        // gives "GENBANK ()".
        StringBuffer description = new StringBuffer(fileTypeDescription);
        description.append(" (");
        boolean first = true;
        for(String ext : extensions) {
            if(!first) {
                description.append("; ");
            }
            first = false;
            description.append("*");
            description.append(ext);
        }
        description.append(")");
        return description.toString();
    }

    /**
     * Returns a file type filter based on the filename's extension.
     * @param extensions The extensions to accept, in the ".gb", ".gbf" format.
     */
    public static FilenameFilter simpleFileTypeFilter(final String[] extensions) {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // A case-sensitive suffix match, so "X.GB" is rejected for ".gb". An empty array
                // accepts nothing, and dir is ignored.
                for(String ext : extensions) {
                    if(name.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Returns a file type filter based on the filename's extension.
     * @param extension The extension to accept, in the ".gb" format.
     */
    public static FilenameFilter simpleFileTypeFilter(final String extension) {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // A case-sensitive suffix match; dir is ignored.
                return name.endsWith(extension);
            }
        };
    }
}
