package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

/**
 * Why the full versions of summary documents can't be downloaded.
 */
public class SummaryDocumentUtilities extends SourceServices {

    /**
     * @return null when all the summaries came from one available service, else why not
     */
    public static SourceNotFoundReason getSourceNotFoundReason(List<AnnotatedPluginDocument> documents) {
        return findSourceService(documents, false).getNotFoundReason();
    }
}
