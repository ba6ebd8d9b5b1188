/*
 * Exposes three operations of DefaultSequenceDocument through public static methods, each passing
 * its argument to one of the document's methods and returning that call's result unchanged.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

public class DefaultSequenceDocumentAccessor {
    public static boolean isCharSequenceValidated(DefaultSequenceDocument sequence, boolean careAboutModifications) {
        return sequence.a(careAboutModifications);
    }

    public static int getValidatedCharSequenceGapCount(DefaultSequenceDocument sequence) {
        return sequence.d();
    }

    public static DefaultSequenceDocument createCopyWithoutXmlCloning(DefaultSequenceDocument doc) {
        return doc.a(false);
    }
}
