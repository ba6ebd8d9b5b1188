package com.nordedex.geneious.publicapi.plugin;

/**
 * An exporter whose files can be opened in another program to view the document, e.g. PDF
 * documents in a PDF viewer.
 */
public abstract class DocumentFileExporterAndExternalViewer extends DocumentFileExporter {

    /**
     * @return the name of the environment variable that may name the program used to view the
     * exported file.
     */
    public abstract String viewerAppEnvironmentVariableName();

    /**
     * @return the programs tried, in order, on Linux when the environment variable is not set.
     */
    public abstract String[] defaultLinuxViewers();
}
