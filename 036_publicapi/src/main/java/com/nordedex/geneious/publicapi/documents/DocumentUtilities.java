package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.core.URN;

import java.util.List;

public class DocumentUtilities {

    /**
     * Holds null until setUtilities runs, and getUtilities returns null until then.
     */
    static Utilities xutilities = null;

    public static Utilities getUtilities() {
        return xutilities;
    }

    public static void setUtilities(Utilities utilities) {
        // Can be set only once. A second call throws even if the same instance is passed.
        if (xutilities != null) {
            throw new IllegalArgumentException("utilities can be set only once.");
        }
        xutilities = utilities;
    }

    public static interface Utilities {

        public AnnotatedPluginDocument getDocumentByURN(URN urn);

        public void documentsGenerated(List<PluginDocument> document, boolean reveal);

    }
}
