package com.nordedex.geneious.publicapi.documents;

/**
 * A document standing for a larger one that hasn't been downloaded yet, e.g. a search hit. The database
 * service that returned it retrieves the full document on request
 * ({@link com.nordedex.geneious.publicapi.databaseservice.DatabaseService#retrieve(AnnotatedPluginDocument[],
 * com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback, URN[])}).
 */
public interface SummaryDocument extends PluginDocument {
}
