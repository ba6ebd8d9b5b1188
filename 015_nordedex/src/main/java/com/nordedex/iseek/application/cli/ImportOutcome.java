/*
 * Carries the documents an import hands on to the command-line run, with the .geneious import
 * result when one was made.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.LocalImportResult;

import java.util.List;

import javax.annotation.Nullable;

public class ImportOutcome {
    public final List<AnnotatedPluginDocument> documents;
    @Nullable
    public final LocalImportResult importResult;

    public ImportOutcome(List<AnnotatedPluginDocument> documents, @Nullable LocalImportResult importResult) {
        this.documents = documents;
        this.importResult = importResult;
    }
}
