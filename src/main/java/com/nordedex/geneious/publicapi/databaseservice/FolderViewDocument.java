package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

/**
 * A document that decides how a folder shows its contents: set with
 * {@link WritableDatabaseService#setFolderViewDocument}, its {@link FolderView} gives the columns and the
 * per-document values shown, e.g. for search results.
 */
public interface FolderViewDocument extends PluginDocument {

    FolderView getFolderView();
}
