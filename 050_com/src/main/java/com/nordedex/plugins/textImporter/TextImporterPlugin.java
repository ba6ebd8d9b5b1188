/*
 * Registers a plugin that supplies a text importer, an HTML importer, a text exporter and a
 * new-text-document operation, alongside fixed name, description, author and version strings.
 */
package com.nordedex.plugins.textImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class TextImporterPlugin extends GeneiousPlugin {

    public String getName() {
        return "Text Document Importer";
    }

    public String getDescription() {
        return "Import simple text files.";
    }

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Example Software Company";
    }

    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a dotted string while the maximum above is the bare int 4, so both bounds
        // sit on major version 4.
        return "4.202407";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds fresh importer objects, text before HTML, instead of caching them.
        return new DocumentFileImporter[]{new TextDocumentImporter(), new HtmlDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{
                new TextDocumentExporter()
        };
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new NewTextDocumentOperation() };
    }
}
