package com.nordedex.core.services;

import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the database service that summary documents came from, from which their full documents
 * can be downloaded.
 */
public class SourceServices {

    public enum SourceNotFoundReason {
        /** no summary, or a summary that was never linked to a service */
        NoSourceService,
        DifferentSourceServices,
        SourceServiceNotAvailable
    }

    public static class SourceServiceResult {
        private final DatabaseService service;
        private final SourceNotFoundReason notFoundReason;

        SourceServiceResult(DatabaseService service, SourceNotFoundReason notFoundReason) {
            this.service = service;
            this.notFoundReason = notFoundReason;
        }

        /**
         * @return the source service, or null when it was not found
         */
        public DatabaseService getService() {
            return service;
        }

        /**
         * @return why the service was not found, or null when it was
         */
        public SourceNotFoundReason getNotFoundReason() {
            return notFoundReason;
        }
    }

    /**
     * @return the summary documents of the list, in a new list
     */
    public static List<AnnotatedPluginDocument> getSummaryDocuments(DocumentList documents) {
        List<AnnotatedPluginDocument> summaries = new ArrayList<AnnotatedPluginDocument>();
        for (int i = 0; i < documents.size(); i++) {
            AnnotatedPluginDocument document = documents.getDocument(i);
            if (SummaryDocument.class.isAssignableFrom(document.getDocumentClass())) {
                summaries.add(document);
            }
        }
        return summaries;
    }

    /**
     * The one available service that all summary documents of the list came from. Documents
     * that are not summaries are left out.
     */
    public static SourceServiceResult findSourceService(DocumentList documents) {
        return findSourceService(getSummaryDocuments(documents), true);
    }

    static SourceServiceResult findSourceService(List<AnnotatedPluginDocument> documents, boolean summariesOnly) {
        String sourceId = null;
        for (AnnotatedPluginDocument document : documents) {
            if (!summariesOnly && !SummaryDocument.class.isAssignableFrom(document.getDocumentClass())) {
                continue;
            }
            String id = ServiceSourceLinker.getSourceServiceId(document);
            if (id == null) {
                return new SourceServiceResult(null, SourceNotFoundReason.NoSourceService);
            }
            if (sourceId != null && !sourceId.equals(id)) {
                return new SourceServiceResult(null, SourceNotFoundReason.DifferentSourceServices);
            }
            sourceId = id;
        }
        if (sourceId == null) {
            return new SourceServiceResult(null, SourceNotFoundReason.NoSourceService);
        }
        ServiceHandle handle = ServiceRegistry.getServiceById(sourceId);
        if (handle == null || !handle.isAvailable() || !(handle.getInternalService() instanceof DatabaseService)) {
            return new SourceServiceResult(null, SourceNotFoundReason.SourceServiceNotAvailable);
        }
        return new SourceServiceResult((DatabaseService) handle.getInternalService(), null);
    }
}
