package com.nordedex.iseek.application;

import com.nordedex.core.repository.Repository;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.util.List;

public interface InternalDocumentFileImporter extends DocumentFileImporter
{
    /**
     * The file and annotation lists are untyped; documents go straight into the given repository
     * folder.
     */
    public void importDocumentsToRepository(List files, Repository folder, List annotations);
}
