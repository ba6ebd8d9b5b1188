/*
 * Plugs the concrete ImportedFileOriginalText into its Factory. Once setImplementation has
 * installed an instance, the factory's hooks build a text from its format, text and ordinal
 * number, or obtain one from an XML element through ImportedFileOriginalText.get.
 */
package com.nordedex.geneious.publicapi.implementations;

import org.jdom.Element;

/**
 * The program's {@link ImportedFileOriginalText.Factory}.
 */
public class ImportedFileOriginalTextImplementation extends ImportedFileOriginalText.Factory {

    /**
     * Installs this factory; called once at start-up.
     */
    public static void setImplementation() {
        ImportedFileOriginalText.Factory.setImplementation(new ImportedFileOriginalTextImplementation());
    }

    protected ImportedFileOriginalText _create(String format, String text, int ordinalNumber) {
        return new ImportedFileOriginalText(format, text, ordinalNumber);
    }

    protected ImportedFileOriginalText _create(Element doc) {
        return ImportedFileOriginalText.get(doc);
    }
}
