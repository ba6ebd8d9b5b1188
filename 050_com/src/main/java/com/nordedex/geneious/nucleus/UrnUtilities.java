package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public class UrnUtilities {

    /**
     * Utility method to run some sanity checks on the documents Urn
     * @param document The document to check
     * @param documentId the {@link UUID} the document is uploaded to. This should be the same as found in
     *                   the Urn of the document.
     * @return A user friendly description of any problem. Return null if there are no problems.
     */
    public static String getDocumentUrnProblems(AnnotatedPluginDocument document, @Nullable UUID documentId) {
        URN urn = document.getURN();
        UUID idFromUrn;
        try {
            // Checks stop at the first problem, so a non-UUID element is reported even when the
            // namespace and assigner are also wrong.
            idFromUrn = UUID.fromString(urn.element);
        } catch (IllegalArgumentException e) {
            return "Element must be a UUID, got: '" + urn.element + "'";
        }


        if (!urn.namespace.equals("local")) {
            return "Urn namespace must be 'local', got: '" + urn.namespace + "'";
        }

        if (!urn.assigner.equals("nucleus")) {
            return "Urn assigner must be 'nucleus', got: '" + urn.assigner + "'";
        }

        // A null documentId skips the ID comparison.
        if (documentId != null && !idFromUrn.equals(documentId)) {
            return "Urn element must be '" + documentId + "', got: '" + urn.element + "'";
        }
        return null;
    }

    public static void fixupReferenceDocumentAssigners(AnnotatedPluginDocument document) {
        Map<URN, URN> replacements = new HashMap<>();

        // The identity comparison works because coerceToCorrectStyle returns the same instance
        // when it makes no change; only replaced URNs enter the map.
        for (URN referencedDocument : document.getReferencedDocuments()) {
            URN replacementUrn = coerceToCorrectStyle(referencedDocument);
            if (referencedDocument != replacementUrn) {
                replacements.put(referencedDocument, replacementUrn);
            }
        }
        // The map may be empty when every reference is already in the correct style.
        document.changeReferencedDocumentURNs(replacements);
    }

    /**
     * Coerces the Urn towards the criteria listed in {@link #getDocumentUrnProblems(AnnotatedPluginDocument, UUID)}.
     * If the Urn element is not a UUID, or the assigner is already 'nucleus', the input urn is returned.
     * Otherwise a new 'local:nucleus:' Urn is made from the UUID in the element.
     * @param inputUrn an {@link URN} to be fixed
     * @return the input Urn, or a new Urn that begins with 'local:nucleus:'
     */
    public static URN coerceToCorrectStyle(URN inputUrn) {
        UUID idFromUrn;
        try {
            idFromUrn = UUID.fromString(inputUrn.element);
        } catch (IllegalArgumentException e) {
            return inputUrn;
        }

        // The namespace is not checked, so a UUID URN whose assigner is nucleus is returned
        // unchanged whatever its namespace.
        if (inputUrn.assigner.equals("nucleus")) {
            return inputUrn;
        }
        // For example, a UUID element with another assigner becomes local:nucleus: followed by
        // that UUID.
        return makeFromUuid(idFromUrn);
    }

    public static URN makeFromUuid(UUID documentId) {
        return new URN("local", "nucleus", documentId.toString());
    }
}
