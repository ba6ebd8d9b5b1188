/*
 * Carries the Trimmage for one sequence together with the annotations produced while computing it,
 * such as vector or primer hits.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Collections;
import java.util.List;

class TrimResult {
    private final Trimmage trimmage;
    private final List<SequenceAnnotation> additionalAnnotations;

    TrimResult(Trimmage trimmage) {
        this.trimmage = trimmage;
        // Results built without annotations share an empty immutable list.
        additionalAnnotations = Collections.emptyList();
    }
    TrimResult(Trimmage trimmage, List<SequenceAnnotation> additionalAnnotations) {
        this.trimmage = trimmage;
        this.additionalAnnotations = additionalAnnotations;
    }
    /**
     * This replaces the trimmage but keeps the other result's annotations.
     */
    TrimResult(Trimmage trimmage, TrimResult trimResult) {
        this.trimmage = trimmage;
        this.additionalAnnotations = trimResult.additionalAnnotations;
    }
    Trimmage getTrimmage() throws DocumentOperationException {
        return trimmage;
    }

    /**
     * This returns the same stored trimmage as getTrimmage.
     */
    Trimmage getOriginalTrimmage() {
        return trimmage;
    }

    List<SequenceAnnotation> getAdditionalAnnotations() {
        return additionalAnnotations;
    }
}
